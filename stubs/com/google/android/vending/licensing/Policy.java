/*
 * Stand-in for the Google Play licensing client (not served by any package registry):
 * the policy type and the reasons the licence checker hands to its callback.
 */
package com.google.android.vending.licensing;

public interface Policy {

	int LICENSED = 1;
	int NOT_LICENSED = 2;
	int RETRY = 3;
}
