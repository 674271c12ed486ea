/*
 * Keeps a process-wide map from category id to a Category that holds a name and an icon file name.
 * addCategory fills the map, and lookups by id return null for ids never added. Icons are stored
 * as a relative name and become full URLs by putting AppData.categoryIconsBaseUrl in front of
 * them.
 */
package co.quarevio.hometv.davor;

import co.quarevio.hometv.AppData;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Programme categories of the EPG database, keyed by id.
 */
public class Categories {

	public static ConcurrentHashMap<Integer, Category> categoriesMap = new ConcurrentHashMap<Integer, Category>();

	public static Category addCategory(Integer id, String name, String icon) {
		Category category = new Category(name, icon);
		// A second call with the same id replaces the earlier category.
		categoriesMap.put(id, category);
		return category;
	}

	/**
	 * null for a programme without a known category.
	 */
	public static String getCategoryNameById(int id) {
		Category category = categoriesMap.get(id);
		return category == null ? null : category.name;
	}

	public static String getCategoryIconById(int id) {
		Category category = categoriesMap.get(id);
		return category == null ? null : category.getIcon();
	}

	public static class Category {
		private String name;
		private String icon;

		Category(String name, String icon) {
			this.name = name;
			this.icon = icon;
		}

		public String getIcon() {
			return icon == null ? null : AppData.categoryIconsBaseUrl + icon;
		}

		public String getIcon(int size) {
			// For icon "x.png" and size 64 this gives the base URL followed by
			// "x.png/tasks/thumbnail_h/height/64".
			return icon == null ? null : getIcon() + "/tasks/thumbnail_h/height/" + size;
		}
	}
}
