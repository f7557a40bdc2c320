package net.synero.android.lib.sys;

import net.synero.android.R;

final class AdSetupTask implements Runnable {

	final AdManager manager;
	
	AdSetupTask(AdManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public final void run() {
		// Every id in TEST_DEVICE_IDS is added to a fresh request; an empty array adds none.
		if (manager.adMobActive) {
			com.google.ads.d request = new com.google.ads.d();
			request.a(com.google.ads.d.a);
			String[] deviceIds = Application.resources
					.getStringArray(R.array.TEST_DEVICE_IDS);
			
			for (String id : deviceIds) {
				request.a(id);
			}

			manager.adMobView.a(request);

		} else if (manager.smaatoActive) {
			manager.smaatoDownloader.b();
		}
		// awaitingBanner and the refresh time are set as soon as the request is issued, not when a
		// banner arrives.
		AdManager.lastRefreshTime = System.currentTimeMillis();
		manager.failed = false;
		AdManager.awaitingBanner = true;
	}
}
