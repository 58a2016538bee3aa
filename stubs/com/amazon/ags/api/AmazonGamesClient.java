/*
 * Stand-in for Amazon GameCircle's com.amazon.ags.api.AmazonGamesClient (outside SDK that can't be
 * had). A sign-in service is not rebuilt: this client never initializes and never reports the
 * service ready, so isInitialized() stays false and the callback is never told it is ready.
 */
package com.amazon.ags.api;

import android.app.Activity;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;

import java.util.EnumSet;

public class AmazonGamesClient {

	public static boolean isInitialized() {
		return false;
	}

	/** Never connects: the callback gets no onServiceReady. */
	public static AmazonGamesClient initialize(Activity activity, AmazonGamesCallback callback,
			EnumSet<AmazonGamesFeature> features) {
		return null;
	}

	/** Null while not initialized, which is always. */
	public static AmazonGamesClient getInstance() {
		return null;
	}

	public static void release() {
	}

	public static void shutdown() {
	}

	/**
	 * Shows nothing, unlike GameCircle, which opens its overlay here.
	 */
	public void showGameCircle(Object... userData) {
	}

	public LeaderboardsClient getLeaderboardsClient() {
		return new LeaderboardsClient();
	}

	public AchievementsClient getAchievementsClient() {
		return new AchievementsClient();
	}
}
