/* Stand-in for Amazon GameCircle's com.amazon.ags.api.AmazonGamesCallback (outside SDK). */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
	void onServiceReady(AmazonGamesClient client);

	void onServiceNotReady(AmazonGamesStatus status);
}
