// Stand-in for the Play Games sign-in helper. Sign-in is answered by the host: it starts a plain
// sign-in screen for result on the activity, and the answer, passed back through onActivityResult,
// connects the API client (RESULT_OK) or records the sign-in error.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

	public static final int CLIENT_GAMES = 0x01;
	private static final int RC_SIGN_IN = 9001;
	private static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

	public interface GameHelperListener {
		void onSignInSucceeded();

		void onSignInFailed();
	}

	public static class SignInFailureReason {
	}

	private final Activity activity;
	private final GoogleApiClient client = new GoogleApiClient();
	private GameHelperListener listener;
	private SignInFailureReason signInError;
	private boolean debugLog;

	/**
	 * clientsToUse is ignored here; the real helper uses it to pick which APIs it connects.
	 */
	public GameHelper(Activity activity, int clientsToUse) {
		this.activity = activity;
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
	}

	/**
	 * Always starts this intent; the real helper connects first and shows a sign-in resolution
	 * only when that fails.
	 */
	public void beginUserInitiatedSignIn() {
		signInError = null;
		activity.startActivityForResult(new Intent(ACTION_SIGN_IN), RC_SIGN_IN);
	}

	public void onActivityResult(int request, int response, Intent data) {
		if (request != RC_SIGN_IN) {
			return;
		}
		if (debugLog) {
			Log.d("GameHelper", "sign-in answered " + response);
		}
		if (response == Activity.RESULT_OK) {
			client.connect();
			listener.onSignInSucceeded();
		} else {
			signInError = new SignInFailureReason();
			listener.onSignInFailed();
		}
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	public String getInvitationId() {
		return null;
	}

	public void reconnectClient() {
		if (client.isConnected()) {
			client.disconnect();
			client.connect();
		}
	}

	public boolean hasSignInError() {
		return signInError != null;
	}

	public SignInFailureReason getSignInError() {
		return signInError;
	}
}
