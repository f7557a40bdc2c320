// Stand-in for the AdMob ad service (outside code): the banner listener AdManager implements.
package com.google.ads;

public interface c_2 {
	/** a banner was received */
	void a();

	/** no banner could be received */
	void b();
}
