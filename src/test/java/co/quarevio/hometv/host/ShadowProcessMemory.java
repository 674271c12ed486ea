package co.quarevio.hometv.host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part that Robolectric leaves out: a phone answers getProcessMemoryInfo with one
 * MemoryInfo per pid, where Robolectric's ActivityManager gives null.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends org.robolectric.shadows.ShadowActivityManager {
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++)
			infos[i] = new Debug.MemoryInfo();
		return infos;
	}
}
