// Stand-in for Google Play Games' leaderboards. No server is reached: the leaderboard screen is a
// plain intent carrying the id, and a submitted score is logged under the tag "Games".
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

	private static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	private static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

	private Games() {
	}

	public static final class Leaderboards {

		private Leaderboards() {
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			checkConnected(client);
			return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
		}

		/**
		 * Only logs the score; Play Games would send it to its servers.
		 */
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			checkConnected(client);
			Log.i("Games", "submitScore " + leaderboardId + " " + score);
		}

		private static void checkConnected(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient is not connected");
			}
		}
	}
}
