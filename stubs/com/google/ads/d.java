// Stand-in for the AdMob ad service (outside code): a banner request.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public final class d {
	/** the id that marks the emulator as a test device */
	public static final String a = "TEST_EMULATOR";

	final Set<String> testDevices = new HashSet<String>();

	/** marks a device id as a test device */
	public final void a(String deviceId) {
		testDevices.add(deviceId);
	}
}
