package com.eldetia.robospice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.eldetia.jni.NativeHelper;
import com.octo.android.robospice.JacksonGoogleHttpClientSpiceService;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the game's native side: starts the app, sends the requests given as -Dreq.1, -Dreq.2, ...
 * ("GET url storage cacheTimeout" or "POST url json") in order, with -DuserId, -DuserToken,
 * -DapiVersion and -DappId, and prints every callback that native code would receive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoboSpiceExample.NativeShadow.class, instrumentedPackages = "com.eldetia.jni")
public class RoboSpiceExample {

	/** Stands in for the game's native code: prints and keeps every callback. */
	@Implements(NativeHelper.class)
	public static class NativeShadow {
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected void onRequestSuccess(int curtime, String content, String url, String address, String tag) {
			record("onRequestSuccess " + curtime + ": " + content + " | " + url + " | " + address + " | " + tag);
		}

		@Implementation
		protected void onRequestFailed(int curtime, String url, String address, String tag) {
			record("onRequestFailed " + curtime + ": " + url + " | " + address + " | " + tag);
		}

		private static void record(String call) {
			System.out.println(call);
			synchronized (calls) {
				calls.add(call);
			}
		}
	}

	/** Starts the launcher activity and binds RoboSpice's service, as Android would. */
	static void startApp() {
		Robolectric.buildActivity(AppActivity.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		JacksonGoogleHttpClientSpiceService service = Robolectric.setupService(JacksonGoogleHttpClientSpiceService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, JacksonGoogleHttpClientSpiceService.class), service.onBind(null));
		RoboSpiceManager.roboSpiceManager = null;
	}

	/**
	 * Runs the main looper until native code has received a callback of the given kind (a pattern)
	 * for the given id and RoboSpice has nothing left to do, as the cache write that follows a
	 * reply, and returns what follows the id.
	 */
	static String await(String kind, int id) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (RoboSpiceManager.spiceManager.getPendingRequestCount() + RoboSpiceManager.spiceManager.getRequestToLaunchCount() > 0) {
				continue;
			}
			synchronized (NativeShadow.calls) {
				for (String call : NativeShadow.calls) {
					if (call.matches("(?s)" + kind + " " + id + ": .*")) {
						NativeShadow.calls.remove(call);
						return call.substring(call.indexOf(": ") + 2);
					}
				}
			}
		}
		throw new AssertionError("no " + kind + " for " + id);
	}

	@Test
	public void run() throws InterruptedException {
		startApp();
		String user = System.getProperty("userId", ""), token = System.getProperty("userToken", "");
		String version = System.getProperty("apiVersion", ""), app = System.getProperty("appId", "");
		for (int i = 1; System.getProperty("req." + i) != null; i++) {
			String[] req = System.getProperty("req." + i).split(" ", 3);
			String tag = "req." + i;
			RoboSpiceManager manager = RoboSpiceManager.getInstance();
			int id;
			if (req[0].equals("POST")) {
				id = manager.startPostRequest(req[1], req[2], tag, user, token, version, app, "example");
			} else {
				String[] cache = req[2].split(" ");
				id = manager.startGetRequest(req[1], true, Integer.decode(cache[0]), tag,
						user, token, version, app, Integer.parseInt(cache[1]), "example");
			}
			await("onRequest\\w+", id);
		}
	}
}
