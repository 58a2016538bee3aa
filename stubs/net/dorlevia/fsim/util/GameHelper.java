/*
 * Stand-in for the Google Play games sign-in helper (GameHelper over play-services GamesClient),
 * outside code that can't be had. A sign-in service is not rebuilt: this helper never signs in and
 * never reports a service ready; every sign-in attempt ends in onSignInFailed().
 * It offers both call forms the project uses (FsimActivity: setup(String), setListener, connect,
 * setActivity, disconnect; MenuActivity: setLogTag, setup(listener), onStart, onStop).
 */
package net.dorlevia.fsim.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GameHelper {

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/** The games client of a signed-in player; with nobody signed in its calls do nothing. */
	public static class GamesClient {
		public Intent getAllLeaderboardsIntent() {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}

		public Intent getAchievementsIntent() {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}

		public String getCurrentPlayerId() {
			return null;
		}

		/** Submits a score (not signed in: dropped). */
		public void a(com.a.a.k.a listener, String leaderboardId, long score) {
			Log.v("GameHelper", "not signed in, score not submitted to " + leaderboardId);
		}

		/** Unlocks an achievement (not signed in: dropped). */
		public void a(String achievementId) {
			Log.v("GameHelper", "not signed in, achievement not unlocked: " + achievementId);
		}
	}

	private Activity activity;
	private GameHelperListener listener;
	private String tag = "GameHelper";
	private final GamesClient gamesClient = new GamesClient();

	public GameHelper(Activity activity) {
		this.activity = activity;
	}

	public void setup(String logTag) {
		setLogTag(logTag);
	}

	public void setup(GameHelperListener listener) {
		setListener(listener);
	}

	public void setLogTag(String logTag) {
		tag = logTag;
	}

	public void setListener(GameHelperListener listener) {
		this.listener = listener;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Context getContext() {
		return activity;
	}

	public GamesClient getGamesClient() {
		return gamesClient;
	}

	public boolean isSignedIn() {
		return false;
	}

	/**
	 * The listener's onSignInFailed runs at once, inside this call, unlike the Play games helper,
	 * which reports the outcome only after the games client answers.
	 */
	public void connect() {
		signInFailed();
	}

	public void beginUserInitiatedSignIn() {
		signInFailed();
	}

	public void onStart(Activity activity) {
		this.activity = activity;
	}

	public void onStop() {
	}

	public void disconnect() {
	}

	public void onActivityResult(int requestCode, int responseCode) {
	}

	private void signInFailed() {
		Log.v(tag, "no games service here: sign-in failed");
		if (listener != null)
			listener.onSignInFailed();
	}
}
