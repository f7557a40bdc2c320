package net.synero.android.lib.sys;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.AdView;
import com.google.ads.c_2;
import com.smaato.SOMA.o;
import com.smaato.SOMA.t;

import java.net.URL;

import net.synero.android.R;
import net.synero.android.lib.gfx.BaseScreen;

/**
 * Keeps state for two banner sources, the adMobView and the smaato downloader, and switches to the
 * other source when one fails. Most state is static, so it is shared by all instances.
 */
public final class AdManager implements View.OnTouchListener, c_2, com.smaato.SOMA.c {

	/** banner sizes, adapted to the display width */
	public static int[][] bannerSizes;

	public static long lastRequestTime;

	private static String adMobPublisherId = "YOUR_ADMOB_PUBLISHER_ID";
	
	private static int smaatoPublisherId = 0;
	
	private static int smaatoAdSpaceId = 0;
	
	/**
	 * 0 hides the banner, 1 uses the top-centred params, and any other value uses the
	 * bottom-centred params.
	 */
	public static byte adMode = 0;

	/** height of default banner size */
	public static int adHeight = 0;

	/** width of default banner size */
	public static int adWidth = 0;

	/**
	 * List of available banner respectively their sizes.
	 */
	public static final int[][] defaultBannerSizes = { { 320, 50 },
			{ 300, 250 }, { 468, 60 }, { 728, 90 } };

	/**
	 * Set by AdShowTask to the active source's index into bannerSizes.
	 */
	public static int sizeIndex = 0;
	
	/**
	 * True while adMode is nonzero and refreshVisibility has shown the banner.
	 */
	public static boolean bannerShown = false;

	public static boolean awaitingBanner = false;

	/**
	 * last time banner has been refreshed.
	 */
	public static long lastRefreshTime;

	/** use smaato at all */
	static boolean useSmaato = false;

	Bitmap bitmap;

	/**
	 * index in banner array for smaato.
	 */
	static int smaatoSizeIndex = 0;

	static boolean useAdMob = false;

	/**
	 * index in banner array for admob.
	 */
	static int adMobSizeIndex = 0;

	com.smaato.SOMA.o smaatoDownloader;

	ImageView smaatoView;

	RelativeLayout.LayoutParams smaatoParams;

	RelativeLayout.LayoutParams smaatoBottomParams;

	AdView adMobView;

	RelativeLayout.LayoutParams adMobParams;

	RelativeLayout.LayoutParams adMobBottomParams;

	private boolean enabled = false;

	boolean failed = false;

	private int retryLimit = 5;

	int adMobRetries = 0;

	int smaatoRetries = 0;

	boolean smaatoActive = false;

	boolean adMobActive = false;

	private t currentBanner;

	final Handler handler;

	public AdManager(boolean adMob, boolean smaato) {
		super();

		// A Handler built from a Callback uses the constructing thread's Looper. That thread must
		// have a Looper, and AdMessageHandler runs on it.
		handler = new Handler(new AdMessageHandler(this));

		useAdMob = adMob;
		useSmaato = smaato;
		// With neither source requested, enabled stays false and setupAds and destroyAds do
		// nothing.
		if (useAdMob || useSmaato) {
			enabled = true;
		}
	}

	final void scheduleAdLoad() {
		// Posted to the UI thread because AdSetupTask touches views.
		Application.instance.runOnUiThread(new AdSetupTask(this));
	}

	final void refreshVisibility() {
		if (Application.adsDisabled || !Application.started) {
			return;
		}
		awaitingBanner = false;
		// Restarts the 30-second refresh window used by checkRefresh.
		lastRequestTime = System.currentTimeMillis();
		if (adMode == 0) {
			failed = false;
			bannerShown = false;
			if (smaatoActive) {
				smaatoView.setEnabled(false);
				smaatoView.setVisibility(View.GONE);
			} else if (adMobActive) {
				adMobView.setEnabled(false);

				adMobView.setVisibility(View.GONE);
			}
			Application.instance.updateLayout();
			BaseScreen.requestRepaint();
		} else {
			// A banner refreshed in place keeps the layout: laying the screen out again would send
			// a scrolling text back to its start.
			boolean shown = bannerShown;
			bannerShown = true;
			if (smaatoActive) {
				Application.instance.updateLayout();
				BaseScreen.requestRepaint();
				smaatoView.setEnabled(true);
				smaatoView.setVisibility(View.VISIBLE);
			} else if (adMobActive) {
				// For adMobView the size comes from bannerSizes. For smaato it was set from the
				// downloaded bitmap before this call. Either way it is set before updateLayout
				// runs.
				adWidth = bannerSizes[sizeIndex][0];
				adHeight = bannerSizes[sizeIndex][1];
				if (!shown) {
					Application.instance.updateLayout();
				}
				BaseScreen.requestRepaint();
				adMobView.setEnabled(true);
				adMobView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Callback for new banners from admob
	 * */
	@Override
	public final void a() {
		refreshVisibility();

	}

	/**
	 * Changes the type of advertising (is used when switching to the game)
	 * 
	 * @param mode
	 *            New ad mode(plS see AdManager-vars for detail mapping)
	 */
	public final void setAdMode(byte mode) {
		if (Application.adsDisabled)
			return;

		// Repeating the same mode does nothing unless the last load failed. A failure forces
		// AdShowTask to reattach the view.
		if ((adMode != mode) || failed) {
			adMode = mode;
			bannerShown = false;
			Application.instance.runOnUiThread(new AdShowTask(this));
		}
	}

	/**
	 * Called by logic to request the automatic refresh of advertisments. (runs
	 * in game thread)
	 * 
	 * @param now
	 *            System.currentTimeMillis() to check for expired time spans.
	 */
	public final void checkRefresh(long now) {
		if (!(Application.started && !Application.adsDisabled)) {
			return;
		}
		// Reloads when a banner is awaited but not shown and more than 5000 ms have passed since the
		// last refresh, or when it is shown and more than 30000 ms have passed since the last
		// request. Both stamps are reset to now.
		final long timeSinceRefresh = now - lastRefreshTime;
		final long timeSinceRequest = now - lastRequestTime;
		if ((awaitingBanner && !bannerShown && timeSinceRefresh > 5000)
				|| (bannerShown && timeSinceRequest > 30000)) {
			lastRefreshTime = now;
			lastRequestTime = now;
			// The adMobView reloads only when adMobView.b() returns false. The smaato source
			// reloads whenever it is active.
			if ((adMobActive && !adMobView.b()) || smaatoActive) {
				scheduleAdLoad();
			}
		}
	}

	/**
	 * Called if a Smaato banner download failed.
	 * 
	 * @param error
	 *            The reason for the failed download
	 * @param info
	 *            Additional information to the error
	 */
	@Override
	public final void a(com.smaato.SOMA.a error,
			com.smaato.SOMA.d info) {
		// Clearing currentBanner makes later touches on smaatoView do nothing.
		failed = true;
		bannerShown = false;
		awaitingBanner = false;
		currentBanner = null;
		if (smaatoActive) {

			Application.instance.runOnUiThread(new AdHideTask(this));
		}
		Application.instance.updateLayout();
	}

	/**
	 * Called if a Smaato banner download finished.
	 * 
	 * @param banner
	 *            The banner that was downloaded.
	 */
	@Override
	public final void a(t banner) {
		// The image is fetched on its own thread, and the result comes back through handler.
		URL bannerURL = banner.a();
		lastRefreshTime = System.currentTimeMillis();
		new ImageDownloadThread(this, bannerURL).start();
		currentBanner = banner;
	}

	/**
	 * Called when admob fails to deliver an ad.
	 */
	@Override
	public final void b() {
		// AdRemoveTask switches to smaato when it is configured. Otherwise it retries or sets mode
		// 0.
		failed = true;
		bannerShown = false;
		awaitingBanner = false;
		// show smaato
		if (adMobActive) {

			Application.instance.runOnUiThread(new AdRemoveTask(this));
		}
		Application.instance.updateLayout();
	}

	/**
	 * Initializes ad stuff (needs display and application to be setup!!!)
	 */
	public final void setupAds() {
		// Any exception is logged and swallowed, which can leave setup half done. This needs
		// displayView's parent to be a RelativeLayout.
		try {
			if (enabled) {
				bannerShown = false;
				failed = false;
				adMode = 0;
				adMobActive = false;
				smaatoActive = false;
				adMobRetries = retryLimit;
				smaatoRetries = retryLimit;

				// A deep copy, so rescaling entry 0 never changes defaultBannerSizes.
				bannerSizes = new int[defaultBannerSizes.length][];
				for (int i = 0; i < defaultBannerSizes.length; i++) {
					bannerSizes[i] = new int[defaultBannerSizes[i].length];
					System.arraycopy(defaultBannerSizes[i], 0, bannerSizes[i],
							0, defaultBannerSizes[i].length);
				}
				// Example: a width of 480 gives scale 1.5, so entry 0 becomes 480x75.
				float scale = Application.displayMetrics.widthPixels / 320f;
				bannerSizes[0][0] = (int) (320 * scale);
				bannerSizes[0][1] = (int) (50 * scale);

				adWidth = 0;
				adHeight = 0;

				if (useAdMob) {
					adMobPublisherId = Application.resources
							.getString(R.string.admob_publisher_id);
					adMobActive = true;
					smaatoActive = false;
					adMobRetries = retryLimit;

					// Displays wider than 728 pixels use index 3 (728x90). All others use index 0.
					if (Application.displayMetrics.widthPixels > 728) {
						adMobView = new AdView(Application.instance, com.google.ads.g.e,
								adMobPublisherId);
						adMobSizeIndex = 3;
					} else {
						adMobView = new AdView(Application.instance, com.google.ads.g.b,
								adMobPublisherId);
						adMobSizeIndex = 0;
					}
					if (adMobView == null) {
						throw new NullPointerException("adMobView is Null!!");
					}

					adMobView.a(this); // set listener
					((RelativeLayout) Application.display.getParent())
							.addView(adMobView);

					// The top params only centre horizontally. The bottom params also align to the
					// parent bottom.
					adMobParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					adMobParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					adMobBottomParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					adMobBottomParams
							.addRule(RelativeLayout.CENTER_HORIZONTAL);
					adMobBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}

				if (useSmaato) {
					smaatoRetries = retryLimit;
					smaatoPublisherId = Application.resources
							.getInteger(R.integer.smaato_publishier_id);
					smaatoAdSpaceId = Application.resources
							.getInteger(R.integer.smaato_adspace_id);
					smaatoSizeIndex = 0;

					smaatoDownloader = new o(Application.instance);

					if (smaatoDownloader == null) {
						throw new NullPointerException(
								"smaatoBannerDownloader is null!!");
					}
					smaatoDownloader.b(smaatoPublisherId);
					smaatoDownloader.a(smaatoAdSpaceId);

					// set listener
					smaatoDownloader.a(this);
					smaatoView = new ImageView(Application.instance);
					if (smaatoView == null) {
						throw new NullPointerException("smaatoBanner is null!!");
					}

					smaatoView.setOnTouchListener(this);
					// Displays wider than 600 pixels use LEADER and index 3. All others use IMG
					// and index 0.
					if (Application.displayMetrics.widthPixels > 600) {
						smaatoDownloader.a(com.smaato.SOMA.b.LEADER);
						smaatoSizeIndex = 3;
					} else {
						smaatoDownloader.a(com.smaato.SOMA.b.IMG);
						smaatoSizeIndex = 0;
					}

					// When adMobView is also used, smaatoView stays detached until a failure makes
					// AdShowTask add it.
					if (!useAdMob) {
						((RelativeLayout) Application.display.getParent())
								.addView(smaatoView);
						smaatoActive = true;
						adMobActive = false;
					}

					smaatoParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					smaatoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					smaatoBottomParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					smaatoBottomParams
							.addRule(RelativeLayout.CENTER_HORIZONTAL);
					smaatoBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}

			}
		} catch (Exception e) {
			Log.e("AdvertManager", "Exception Caught in setupAds ::" + e, e);
		}
	}

	/**
	 * Destroys banners and their views
	 */
	public final void destroyAds() {
		if (!enabled)
			return;
		RelativeLayout parent = (RelativeLayout) Application.display.getParent();
		if (useSmaato) {
			parent.removeView(smaatoView);
			smaatoView = null;
			smaatoDownloader = null;
			currentBanner = null;
		}
		if (useAdMob) {
			parent.removeView(adMobView);
			adMobView.a();
			adMobView = null;
		}
	}

	/**
	 * Will be called by device on click
	 * 
	 * @param view
	 *            View in which the click occurred
	 * @param event
	 *            Touch event for the click
	 */
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		// Only smaatoView reacts, and only on ACTION_UP with a current banner. Returning true
		// consumes every touch.
		if (view.equals(smaatoView)) {
			if (event.getAction() == MotionEvent.ACTION_UP
					&& currentBanner != null) {
				currentBanner.a(Application.context);
			}
		}
		return true;
	}
}
