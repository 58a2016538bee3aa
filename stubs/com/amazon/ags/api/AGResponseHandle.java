/*
 * Stand-in for Amazon GameCircle's com.amazon.ags.api.AGResponseHandle (outside SDK): hands the
 * (failed) response of a request to the callback.
 */
package com.amazon.ags.api;

public class AGResponseHandle<T extends RequestResponse> {
	private final T response;

	public AGResponseHandle(T response) {
		this.response = response;
	}

	public void setCallback(AGResponseCallback<T> callback) {
		callback.onComplete(response);
	}
}
