/*
 * Stand-in for the Google Play licensing client (not served by any package registry):
 * the type of the object that a policy keeps its stored answers with.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
