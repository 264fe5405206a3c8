// Stand-in for the Unity Ads SDK. No ad is fetched: it is ready once initialised, and show logs
// under the tag "UnityAds" and tells the listener that the video started and finished.
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public final class UnityAds {

	public enum FinishState { ERROR, SKIPPED, COMPLETED }

	public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

	private static final String PLACEMENT = "video";
	private static IUnityAdsListener listener;

	private UnityAds() {
	}

	public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener) {
		listener = adsListener;
		Log.i("UnityAds", "initialize " + gameId);
		listener.onUnityAdsReady(PLACEMENT);
	}

	public static boolean isReady() {
		return listener != null;
	}

	/**
	 * Finishes as COMPLETED at once with no video, where the real SDK plays an ad first.
	 */
	public static void show(Activity activity) {
		if (!isReady()) {
			return;
		}
		Log.i("UnityAds", "show " + PLACEMENT);
		listener.onUnityAdsStart(PLACEMENT);
		listener.onUnityAdsFinish(PLACEMENT, FinishState.COMPLETED);
	}
}
