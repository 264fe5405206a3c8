// Stand-in for Google Play services' API client: it only knows whether it is connected.
package com.google.android.gms.common.api;

public class GoogleApiClient {

	private boolean connected;

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Connects at once, with no callbacks; in Play services connect is asynchronous.
	 */
	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}
}
