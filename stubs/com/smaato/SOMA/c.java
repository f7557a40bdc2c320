// Stand-in for the Smaato ad service (outside code): the download listener AdManager implements.
package com.smaato.SOMA;

public interface c {
	/** the download failed */
	void a(a error, d info);

	/** a banner was downloaded */
	void a(t banner);
}
