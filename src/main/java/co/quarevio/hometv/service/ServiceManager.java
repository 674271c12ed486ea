package co.quarevio.hometv.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import co.quarevio.hometv.application.App;

/**
 * Starts and stops the app's services from anywhere, through the application context.
 */
public final class ServiceManager {

	private ServiceManager() {
	}

	public static void startService(Class<? extends Service> service) {
		Context context = App.getContext();
		context.startService(new Intent(context, service));
	}

	public static void stopService(Class<? extends Service> service) {
		Context context = App.getContext();
		context.stopService(new Intent(context, service));
	}
}
