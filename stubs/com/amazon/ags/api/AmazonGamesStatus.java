/* Stand-in for Amazon GameCircle's com.amazon.ags.api.AmazonGamesStatus (outside SDK). */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
}
