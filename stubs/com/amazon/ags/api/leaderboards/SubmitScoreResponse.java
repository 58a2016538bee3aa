/* Stand-in for Amazon GameCircle's SubmitScoreResponse (outside SDK). */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

public class SubmitScoreResponse extends RequestResponse {
}
