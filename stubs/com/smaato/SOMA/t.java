// Stand-in for the Smaato ad service (outside code): a downloaded banner.
package com.smaato.SOMA;

import android.content.Context;

import java.net.URL;

public interface t {
	/** where the banner image is */
	URL a();

	/** opens the banner's target */
	void a(Context context);
}
