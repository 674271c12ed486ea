/*
 * Holds the app's custom permission name as a string constant.
 */
package co.quarevio.hometv;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "co.quarevio.hometv.permission.C2D_MESSAGE";
	}
}
