// Stand-in for the Unity engine's player view. It renders no game: it is a focusable view that
// logs each call under the tag "Unity" and takes input events while it runs (resumed, not paused
// or quit).
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	private static final String TAG = "Unity";
	private boolean running;

	public UnityPlayer(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * Only logs; in Unity the message goes to the named GameObject's method.
	 */
	public static void UnitySendMessage(String object, String method, String message) {
		Log.i(TAG, "UnitySendMessage " + object + "." + method + "(" + message + ")");
	}

	public void pause() {
		running = false;
		Log.i(TAG, "pause");
	}

	public void resume() {
		running = true;
		Log.i(TAG, "resume");
	}

	public void quit() {
		running = false;
		Log.i(TAG, "quit");
	}

	public void configurationChanged(Configuration config) {
		Log.i(TAG, "configurationChanged " + config.orientation);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "windowFocusChanged " + hasFocus);
	}

	public boolean injectEvent(InputEvent event) {
		Log.i(TAG, "injectEvent " + event);
		return running;
	}
}
