/*
 * Applies the current adMode on the UI thread after setAdMode posts it. It picks the active banner
 * view and its size index; for a nonzero mode it places the view at the top (mode 1) or at the
 * bottom, then either loads an ad or waits. Mode 0 hides the view.
 */
package net.synero.android.lib.sys;

import android.view.View;
import android.widget.RelativeLayout;

final class AdShowTask implements Runnable {

	final AdManager manager;
	
	AdShowTask(AdManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public final void run() {
		View bannerView = null;
		// AdMob is chosen when both networks are flagged active; with neither active, run does
		// nothing.
		if (AdManager.useAdMob && manager.adMobActive) {
			bannerView = manager.adMobView;
			AdManager.sizeIndex = AdManager.adMobSizeIndex;
		} else if (AdManager.useSmaato && manager.smaatoActive) {
			bannerView = manager.smaatoView;
			AdManager.sizeIndex = AdManager.smaatoSizeIndex;
		}

		if (bannerView != null) {
			RelativeLayout parent = (RelativeLayout) (Application.display.getParent());
			if (AdManager.adMode != 0) {
				// With failed set, the view is attached to the display's parent first, so that the
				// layout params below apply to a view in the layout.
				if (manager.failed) {
					parent.addView(bannerView);
				}
				if (manager.adMobActive) {
					if (AdManager.adMode == 1) {
						bannerView.setLayoutParams(manager.adMobParams);
					} else {
						bannerView.setLayoutParams(manager.adMobBottomParams);
					}
				} else if (manager.smaatoActive) {
					if (AdManager.adMode == 1) {
						bannerView.setLayoutParams(manager.smaatoParams);
					} else {
						bannerView.setLayoutParams(manager.smaatoBottomParams);
					}
				}
				// A re-attached view is marked awaitingBanner and left for checkRefresh's 5-second path.
				// Otherwise a load starts now.
				if (manager.failed) {
					manager.failed = false;
					AdManager.awaitingBanner = true;
				} else {
					manager.scheduleAdLoad();
				}
			} else {
				manager.failed = false;
				bannerView.setEnabled(false);
				bannerView.setVisibility(View.GONE);
			}
		}
	}
}
