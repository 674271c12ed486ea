package co.quarevio.hometv.widget;

/**
 * Packages of the profile, as the server sends them.
 */
public class SpectarData {
	public static String packages;
}
