package zok.android.numbers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the Android host does with the app's services and Robolectric leaves to the test: creates a
 * service on its first start or bind, hands it each startService intent, and binds clients to it.
 */
public class ServiceHost {

	private final Application mApp;
	private final Map<String, Service> mRunning = new HashMap<String, Service>();
	private int mStartId;

	public ServiceHost(Application app) {
		mApp = app;
	}

	/** The running service of the class, created as the host would; binds go to it from now on. */
	public synchronized <T extends Service> T service(Class<T> serviceClass) {
		Service service = mRunning.get(serviceClass.getName());
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			mRunning.put(serviceClass.getName(), service);
			ComponentName name = new ComponentName(mApp, serviceClass);
			shadowOf(mApp).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
		}
		return serviceClass.cast(service);
	}

	/**
	 * Hands the intents given to startService since the last call to their services. Robolectric
	 * lists bindService intents among them too; the services ignore actions they don't know.
	 */
	public synchronized void deliverStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(serviceClass).onStartCommand(intent, 0, ++mStartId);
		}
	}

	/** Lets every background looper (the services' worker threads) finish what it was given. */
	public static void idleBackgroundLoopers() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
	}
}
