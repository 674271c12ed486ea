/*
 * Maps a player type string to a configuration holding the player class, its class name and a
 * signature; unmatched types fall back to the native Android player.
 */
package co.quarevio.hometv.client;

import android.media.MediaPlayer;

public enum MediaPlayerConf
{
	NATIVE_ANDROID(MediaPlayer.class, "native_android");
	
	public final Class<?> proto;
	public final String className;
	public final String signature;
	
	public static MediaPlayerConf forType(String type)
	{
		for (MediaPlayerConf tc : values())
			if (tc.className == type)
				return tc;
		
		return NATIVE_ANDROID;
	}

	private MediaPlayerConf(Class<?> playerClass, String signature)
	{
		proto = playerClass;
		// Derived from the class, so it is the fully qualified player class name.
		className = proto.getName();
		this.signature = signature;
	}
}
