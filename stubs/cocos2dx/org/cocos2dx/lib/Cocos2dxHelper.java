package org.cocos2dx.lib;

/**
 * Stand-in for the cocos2d-x engine's helper, which no registry serves. There is no GL thread
 * here, so runOnGLThread runs the task at once on the calling thread.
 */
public class Cocos2dxHelper {
	public static void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
