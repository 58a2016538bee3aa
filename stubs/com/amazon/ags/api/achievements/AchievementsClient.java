/* Stand-in for Amazon GameCircle's achievements client (outside SDK): nobody is signed in. */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;

public class AchievementsClient {
	public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId,
			float percentComplete, Object... userData) {
		// Sends nothing, unlike GameCircle; the handed-back response always reports an error.
		return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse());
	}
}
