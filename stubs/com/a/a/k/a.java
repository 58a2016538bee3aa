/*
 * Stand-in for the Google Play games library's (obfuscated) score-submitted listener type that
 * Score passes to GameHelper's games client; nothing is ever reported to it.
 */
package com.a.a.k;

public interface a {
}
