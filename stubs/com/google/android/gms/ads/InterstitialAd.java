// Stand-in for a Google Mobile Ads interstitial. No ad is fetched: a load finishes later on the
// main looper, loaded when the device has an active network connection and failed with a network
// error otherwise. show() of a loaded ad logs under the tag "Ads" and uses the ad up.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

	private final Context context;
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo network = manager.getActiveNetworkInfo();
				loaded = network != null && network.isConnected();
				if (listener == null) {
					return;
				}
				if (loaded) {
					listener.onAdLoaded();
				} else {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
				}
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Never calls onAdOpened or onAdClosed, unlike the real SDK, so code waiting for a close never
	 * runs.
	 */
	public void show() {
		if (loaded) {
			loaded = false;
			Log.i("Ads", "show " + adUnitId);
		}
	}
}
