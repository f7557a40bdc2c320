// Stand-in for the Smaato ad service (outside code): the banner downloader. There is no server to
// ask, so every request reports a failed download to the listener on the main thread.
package com.smaato.SOMA;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class o {
	private c listener;
	private int publisherId;
	private int adSpaceId;
	private b format = b.IMG;

	public o(Context context) {
	}

	/** sets the publisher id */
	public final void b(int publisherId) {
		this.publisherId = publisherId;
	}

	/** sets the ad space id */
	public final void a(int adSpaceId) {
		this.adSpaceId = adSpaceId;
	}

	/** sets the listener */
	public final void a(c listener) {
		this.listener = listener;
	}

	/** sets the banner format */
	public final void a(b format) {
		this.format = format;
	}

	/** asks for a banner */
	public final void b() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.a(new a(), new d());
				}
			}
		});
	}
}
