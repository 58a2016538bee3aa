/* Stand-in for Amazon GameCircle's com.amazon.ags.api.AGResponseCallback (outside SDK). */
package com.amazon.ags.api;

public interface AGResponseCallback<T extends RequestResponse> {
	void onComplete(T result);
}
