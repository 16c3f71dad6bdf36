/*
 * Stand-in for the Google Play licensing client (not served by any package registry).
 * The stand-in licence server always refuses, so this policy keeps no answer.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
