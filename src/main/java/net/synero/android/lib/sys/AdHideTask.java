/*
 * Runs on the UI thread after a smaatoView banner fails to download. With useAdMob set, it takes
 * smaatoView out of the display's parent, makes AdMob the active network and reapplies the current
 * adMode. Otherwise it either waits for a retry or turns ads off.
 */
package net.synero.android.lib.sys;

import android.view.View;
import android.widget.RelativeLayout;

import net.synero.android.R;

final class AdHideTask implements Runnable {

	final AdManager manager;
	
	AdHideTask(AdManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public final void run() {
		if (AdManager.useAdMob) {
			RelativeLayout parent = (RelativeLayout) (Application.instance
					.findViewById(R.id.display).getParent());
			manager.smaatoView.setEnabled(false);
			manager.smaatoView.setVisibility(View.GONE);

			parent.removeView(manager.smaatoView);
			manager.adMobActive = true;
			manager.smaatoActive = false;
			// The mode is unchanged, so setAdMode posts AdShowTask only because the failure
			// callback left failed set to true.
			manager.setAdMode(AdManager.adMode);
		} else {
			// While retries remain, the view is hidden and marked awaitingBanner for checkRefresh's
			// next reload. Otherwise ads switch to mode 0.
			if (manager.smaatoRetries > 0) {
				manager.smaatoView.setEnabled(false);
				manager.smaatoView.setVisibility(View.GONE);
				AdManager.lastRefreshTime = System.currentTimeMillis();

				AdManager.awaitingBanner = true;
				manager.failed = false;
			} else {
				manager.setAdMode((byte) 0);
			}
		}
	}
}
