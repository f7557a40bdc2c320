/*
 * Receives ImageDownloadThread's results on the handler's thread. Message 0 sizes the ad from the
 * downloaded bitmap, shows the bitmap in smaatoView and refreshes visibility; other codes,
 * including 1 for failure, do nothing.
 */
package net.synero.android.lib.sys;

import android.os.Handler;
import android.os.Message;

final class AdMessageHandler implements Handler.Callback {

	final AdManager manager;
	
	AdMessageHandler(AdManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			AdManager.adWidth = manager.bitmap.getWidth();
			AdManager.adHeight = manager.bitmap.getHeight();
			manager.smaatoView.setImageBitmap(manager.bitmap);
			manager.refreshVisibility();
			break;
		}
		return true;
	}
}
