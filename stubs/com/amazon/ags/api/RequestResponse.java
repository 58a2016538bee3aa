/* Stand-in for Amazon GameCircle's com.amazon.ags.api.RequestResponse (outside SDK). */
package com.amazon.ags.api;

public class RequestResponse {
	/** Every request of the stand-in fails: no player is signed in. */
	public boolean isError() {
		return true;
	}

	@Override
	public String toString() {
		return "not signed in";
	}
}
