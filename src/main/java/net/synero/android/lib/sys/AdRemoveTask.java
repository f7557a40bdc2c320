/*
 * Runs on the UI thread after AdMob fails to deliver an ad. With useSmaato set, it detaches
 * adMobView, makes smaatoView active and reapplies adMode; otherwise it waits for another banner
 * while retries remain, or sets mode 0.
 */
package net.synero.android.lib.sys;

import android.view.View;
import android.widget.RelativeLayout;

import net.synero.android.R;

final class AdRemoveTask implements Runnable {

	final AdManager manager;
	
	AdRemoveTask(AdManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public final void run() {
		if (AdManager.useSmaato) {
			manager.adMobView.setEnabled(false);
			manager.adMobView.setVisibility(View.GONE);
			((RelativeLayout) (Application.instance.findViewById(R.id.display)
					.getParent())).removeView(manager.adMobView);
			manager.smaatoActive = true;
			manager.adMobActive = false;
			manager.setAdMode(AdManager.adMode);
		} else if (manager.adMobRetries > 0) {
			// A fresh lastRefreshTime together with awaitingBanner lets checkRefresh reload once
			// more than 5000 ms have passed.
			AdManager.lastRefreshTime = System.currentTimeMillis();
			AdManager.awaitingBanner = true;
			manager.failed = false;
		} else {
			manager.setAdMode((byte) 0);
		}
	}
}
