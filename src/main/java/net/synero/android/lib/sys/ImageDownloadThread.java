/*
 * Fetches a banner image on its own thread from the URL that AdManager's banner callback provides.
 * It decodes the image into manager.bitmap and reports to manager.handler: 0 on success, and 1
 * when decoding returns null, the URL is malformed or the connection fails.
 */
package net.synero.android.lib.sys;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

final class ImageDownloadThread extends Thread {

	final AdManager manager;
	final URL url;

	ImageDownloadThread(AdManager manager, URL url) {
		super();
		this.manager = manager;
		this.url = url;
	}

	@Override
	public final void run() {
		try {
			// Open a connection
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();

			// Parse the result with the BitmapFactory
			manager.bitmap = BitmapFactory.decodeStream(is);
			if (manager.bitmap == null) {
				manager.handler.sendEmptyMessage(1);
				return;
			}
			// manager.bitmap is written on this thread and read by AdMessageHandler only after
			// message 0 arrives.
			manager.handler.sendEmptyMessage(0);

		} catch (MalformedURLException mue) {
			manager.handler.sendEmptyMessage(1);
		} catch (IOException ioe) {
			manager.handler.sendEmptyMessage(1);
		}
	}
}
