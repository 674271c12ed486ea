/*
 * Keeps user settings in static fields and in the app's key-value storage. Setters write both,
 * while getters read storage and fall back to the field, or to an empty string for the rating, so
 * a stored value wins over the in-memory one.
 */
package co.quarevio.hometv;

import co.quarevio.hometv.application.App;

public class JustData {
	
	public	static String adultEnable, pin, purchasePin;
	
	private static String rating;
	
	public 
		static int
								homeImgWidth,
								homeImgHeight;
	public 
		static boolean
								hidePrograms = false;
	
	public
		static boolean
									pinEntered = false;
	
	public static 
		String					subscriberID = null;
	
	public static boolean rating18 = false, networkListenerInactive = true;
	
	
	public static void setAdultEnable(String adultEnable){
		App.getStorage().storeString("adultEnable", adultEnable);
		JustData.adultEnable = adultEnable;
	}
	
	public static boolean isAdultEnable(){
		// Returns true only when the stored value, or the field used as fallback, is exactly "1";
		// null or any other string gives false.
		return "1".equals(App.getStorage().readString("adultEnable", adultEnable)); 
	}
	
	
	public static boolean isPinEntered() {
		return App.getStorage().readBoolean("pinEntered", pinEntered);
	}

	
	public static void setRating(String rating) {
		App.getStorage().storeString("userRating", rating);
		JustData.rating = rating;
	}
	
	public static String getRating() {
		return App.getStorage().readString("userRating", "");
	}
	
	
	public static boolean hidePrograms(){
		return App.getStorage().readBoolean("hidePrograms", hidePrograms);
	}
	
	public static void setHidePrograms(boolean hide){
		JustData.hidePrograms = hide;
		App.getStorage().storeBoolean("hidePrograms", hide);
	}
	
}
