package com.app.lib.json;

import java.io.IOException;

/**
 * Thrown when a reader encounters malformed JSON.
 */
public final class JsonParseException extends IOException {
  /**
   * As an IOException, it is caught by callers already handling read failures.
   */
  public JsonParseException(String message) {
    super(message);
  }
}
