/* Stand-in for Amazon GameCircle's UpdateProgressResponse (outside SDK). */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

public class UpdateProgressResponse extends RequestResponse {
}
