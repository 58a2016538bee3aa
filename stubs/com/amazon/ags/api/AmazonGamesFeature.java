/* Stand-in for Amazon GameCircle's com.amazon.ags.api.AmazonGamesFeature (outside SDK). */
package com.amazon.ags.api;

public enum AmazonGamesFeature {
	Achievements, Leaderboards
}
