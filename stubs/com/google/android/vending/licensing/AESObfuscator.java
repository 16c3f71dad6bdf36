/*
 * Stand-in for the Google Play licensing client (not served by any package registry).
 * Nothing is stored by the stand-in licence check, so this obfuscator only keeps its arguments.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
