/* Stand-in for Amazon GameCircle's leaderboards client (outside SDK): nobody is signed in. */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponseHandle;

public class LeaderboardsClient {
	public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score,
			Object... userData) {
		// Sends no score, unlike GameCircle; the handed-back response always reports an error.
		return new AGResponseHandle<SubmitScoreResponse>(new SubmitScoreResponse());
	}
}
