package com.eldetia.jni;

/**
 * The bridge to the game's native code. The two callbacks are implemented by the game in C++.
 */
public class NativeHelper {
	private static NativeHelper instance = null;

	public static synchronized NativeHelper getInstance() {
		if (instance == null) {
			instance = new NativeHelper();
		}
		return instance;
	}

	public native void onRequestSuccess(int curtime, String content, String url, String address, String tag);

	public native void onRequestFailed(int curtime, String url, String address, String tag);
}
