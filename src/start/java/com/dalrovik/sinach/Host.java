/*
 * Sets up a Robolectric run of the app's services. The constructor clears static state left by an
 * earlier run, installs the media player's fake durations, and creates and binds the services.
 * Tests call settle after each action to deliver started intents and wait out background work.
 * Services live in one map, created on first use by service, so binding, starting and direct test
 * access all reach the same instance.
 */
package com.dalrovik.sinach;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part that Robolectric leaves to its caller: one real instance per service
 * class, each started intent handed to it, the bound services registered, the main looper idled,
 * and the media player told that every data source plays for a minute.
 */
public final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name; one created service per class, never destroyed.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Registered under the "media" authority, so the app's media store calls land in this
	 * in-memory provider.
	 */
	final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	/**
	 * Start ids begin at 1 and grow by one per delivered intent for the Host's whole life, across
	 * all services.
	 */
	private int startId;

	public Host() throws ReflectiveOperationException {
		// a new app starts without what an earlier run in this JVM left in static fields
		clear(LocalBroadcastManager.class, "mInstance");
		clear(AudioCacheService.class, "cacheMaps");
		Audio539050_PlaylistManager.setCurrentPlaylist(null);
		// Every data source reports a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Binding creates each service now, before any activity starts.
		bind(AudioCacheService.class, "com.dalrovik.sinach.AudioCache.action.START");
		bind(AudioService.class, "com.dalrovik.sinach.audio.action.PLAY");
		bind(AudioService.class, "com.dalrovik.sinach.audio.action.START");
	}

	private static void clear(Class<?> type, String staticField) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(staticField);
		field.setAccessible(true);
		field.set(null, null);
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		Service service = services.get(type.getName());
		if (service == null) {
			// Only onCreate runs here; onBind and onStartCommand come later through bind and
			// settle.
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return (T) service;
	}

	// the last one bound also answers any other bind
	private void bind(Class<? extends Service> type, String action) {
		Intent intent = new Intent(action, null, app, type);
		ComponentName name = new ComponentName(app, type);
		IBinder binder = service(type).onBind(intent);
		// The binder is registered both for this exact intent and for the component name.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
	}

	/**
	 * Hands each started intent to its service and idles the main looper until nothing is left,
	 * waiting for worker threads (IntentService, AsyncTask) on the way.
	 */
	public void settle() throws Exception {
		// quiet counts consecutive passes with no started intent and no running work; five in a
		// row, each after a 40 ms sleep, end the loop.
		int quiet = 0;
		// The 3 s deadline is measured from the start of settle; after it, busy work no longer
		// resets quiet, so settle returns about 200 ms later.
		long deadline = System.currentTimeMillis() + 3000;
		while (quiet < 5) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				quiet = 0;
				service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
			} else {
				// running background work holds quiet off, for up to 3 s
				quiet = busy() && System.currentTimeMillis() < deadline ? 0 : quiet + 1;
				Thread.sleep(40);
			}
		}
	}

	// an AsyncTask running, or an IntentService handling an intent
	private boolean busy() {
		for (Service service : services.values()) {
			if (service instanceof IntentService && ((Looper) ReflectionHelpers.getField(service, "mServiceLooper"))
					.getThread().getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		// getActiveCount covers tasks running on AsyncTask's shared pool; tasks still queued are
		// not counted.
		return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
	}
}
