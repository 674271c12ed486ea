/*
 * Setup helpers: one reads and logs the SQLite version, the other logs the network status and
 * opens the Wi-Fi chooser when there is no connection.
 */
package co.quarevio.hometv.activity;

import android.util.Log;

import co.quarevio.hometv.client.Network;
import co.quarevio.hometv.utilities.SoftwareVersion;
import co.quarevio.hometv.utilities.Utilities;

public class Func {
	
	
	
	public SoftwareVersion determineSQLiteVersion ( ) {
		SoftwareVersion ver = Utilities.getSQLiteVersion(  );
		Log.d( "MobileTV", "sqlite version dump: " + ver.dumpToString(  ) );
		return ver;
	}
	
	public void networkSetup() {
		Network.ConnectionStatus status = Network.getConnectionStatus( null );
		
		Log.d( "MobileTV", "Network status: " + Network.getConnectionStatus( null ) );
		
		if ( status == Network.ConnectionStatus.NO_CONNECTION) {
			Network.openWifiChooser( null );
		}
	}
	
}
