package net.synero.android.lib.sys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import net.synero.android.R;
import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.Display;
import net.synero.android.lib.gfx.ImageCache;
import net.synero.android.lib.gfx.Preparable;
import net.synero.android.lib.resources.ResourceLoader;
import net.synero.android.lib.sound.SoundBank;

/**
 * The activity a game extends. It owns the shared statics the rest of the code reads, maps the
 * Android lifecycle onto the game's hooks, and runs the loading step and the per-frame tick that
 * the render thread calls.
 */
public abstract class Application extends Activity implements Preparable
{
	public static Application instance;
	public static Context context;
	public static Context appContext;
	public static Resources resources;
	public static DisplayMetrics displayMetrics;
	public static Display display;
	public static ResourceLoader loader;
	public static SoundBank soundBank;
	public static AdManager adManager;

	public static String appCode = "";
	public static String savePrefix = "";

	public static boolean suspended = false;
	public static boolean loaded = false;
	public static boolean paused = false;
	public static boolean running = false;
	public static boolean started = false;
	public static boolean muted = false;
	public static boolean adsDisabled = false;
	public static boolean skipBackground = false;
	public static boolean skipIntro = false;
	public static boolean touchEnabled = false;
	/** input is taken once loading has finished */
	public static boolean inputEnabled = false;
	/** BaseScreen draws the loading bar while this is set */
	public static boolean loading = false;
	/** set by BaseScreen once a frame has shown the loading bar */
	public static boolean loadingBarShown = false;
	/** draws a grid behind the loading bar instead of the overlay image */
	public static boolean loadingGrid = false;

	/** milliseconds of the last frame */
	public static int frameTime = 0;
	/** seconds of the last frame, 16.16 fixed point */
	public static int frameDelta = 0;
	/** the last frame as a share of a 30 fps frame, 16.16 fixed point */
	public static int scrollSpeed = FixedPoint.fixedOne;
	private static long lastFrameTime = 0;
	private static int splashFrame = 0;
	/** init has run: the screens exist */
	private static boolean gameInitialized = false;

	private static Hashtable descriptor = null;

	/** spares the sound from one pause */
	public boolean keepSound = false;

	public abstract void init();

	public abstract void load();

	public abstract void restore();

	public abstract void update();

	public abstract void doPause();

	public abstract void doResume();

	public abstract void configureScaling();

	public abstract void checkLock();

	public abstract void refreshScreen();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		context = this;
		appContext = getApplicationContext();
		resources = getResources();
		displayMetrics = resources.getDisplayMetrics();
		savePrefix = getPackageName();
		touchEnabled = resources.getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;

		setContentView(R.layout.main);
		display = (Display) findViewById(R.id.display);
		loader = new ResourceLoader(this);
		soundBank = new SoundBank(this);
		adManager = new AdManager(true, true);
		adManager.setupAds();
	}

	/**
	 * ScalingConfig calls this before it reads the scaling tables.
	 */
	@Override
	public void prepare()
	{
		configureScaling();
	}

	/**
	 * The render thread calls this once the display has its size: the game is set up and shows
	 * its splash, and tick loads the rest once a frame has shown the loading bar.
	 */
	public final void loadGame()
	{
		init();
		gameInitialized = true;
		loadingBarShown = false;
		splashFrame = BaseScreen.frameCount;
		BaseScreen.requestRepaint();
	}

	/**
	 * The render thread calls this before it paints each frame.
	 */
	public final void tick()
	{
		if (!running)
		{
			return;
		}
		long now = SystemClock.uptimeMillis();
		frameTime = (int) (now - lastFrameTime);
		lastFrameTime = now;
		frameDelta = FixedPoint.divide(frameTime, 1000);
		scrollSpeed = frameDelta * 30;

		if (!loaded)
		{
			// one frame shows the splash, the next the loading bar over it, then the rest loads
			if (BaseScreen.frameCount > splashFrame)
			{
				loading = true;
			}
			if (loadingBarShown)
			{
				load();
				loading = false;
				loaded = true;
				inputEnabled = true;
				// the screen shown while loading (its logo) comes to life
				BaseScreen.currentScreen.active = true;
				checkLock();
				syncFrame();
			}
			return;
		}

		adManager.checkRefresh(System.currentTimeMillis());
		if (BaseScreen.sizeTooSmall)
		{
			// in landscape BaseScreen shows its warning: the game waits until turned back
			return;
		}
		InputState.latch();
		update();
		InputState.unlatch();
	}

	/**
	 * Called once on turning to landscape, where BaseScreen shows its warning and takes no input.
	 */
	public final void onLandscape()
	{
		InputState.resetInput();
	}

	/**
	 * Lays the screen out again after the ad banner shows or hides.
	 */
	public final void updateLayout()
	{
		if (gameInitialized)
		{
			refreshScreen();
		}
		BaseScreen.requestRepaint();
	}

	public static void startRendering()
	{
		running = true;
		syncFrame();
		BaseScreen.requestRepaint();
	}

	public static void stopRendering()
	{
		running = false;
	}

	/**
	 * Starts the frame clock again, so time spent loading or switching screens is not counted as
	 * one long frame.
	 */
	public static void syncFrame()
	{
		lastFrameTime = SystemClock.uptimeMillis();
	}

	public static void beginFrame()
	{
		syncFrame();
	}

	public static void endFrame()
	{
		syncFrame();
	}

	public static void keepAlive()
	{
		syncFrame();
	}

	public static void syncResources()
	{
		syncFrame();
	}

	/**
	 * Lets the memory of released images go.
	 */
	public static void freeMemory()
	{
		System.gc();
	}

	public static void flushFrame()
	{
		freeMemory();
	}

	/**
	 * Opens this game's page in the store.
	 */
	public static void initStore()
	{
		instance.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + instance.getPackageName())));
	}

	/**
	 * A value from the shipped descriptor (lines of "Key: value"), or null.
	 */
	public final String getProperty(String key)
	{
		if (descriptor == null)
		{
			descriptor = new Hashtable();
			try
			{
				InputStream is = loader.openRawResource("/app.jad");
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null)
				{
					int colon = line.indexOf(':');
					if (colon > 0)
					{
						descriptor.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
					}
				}
				reader.close();
			}
			catch (Exception e)
			{
				android.util.Log.e("Application", "cannot read the descriptor " + e);
			}
		}
		return (String) descriptor.get(key);
	}

	public final void quit()
	{
		finish();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		started = true;
		if (loaded)
		{
			restore();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		suspended = false;
		if (loaded)
		{
			startRendering();
		}
		doResume();
	}

	@Override
	protected void onPause()
	{
		stopRendering();
		suspended = true;
		doPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		started = false;
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		adManager.destroyAds();
		soundBank.releaseMusic();
		gameInitialized = false;
		loaded = false;
		loading = false;
		inputEnabled = false;
		running = false;
		started = false;
		paused = false;
		suspended = false;
		descriptor = null;
		// the cache outlives the activity: a new one would scale the scaled images again
		ImageCache.clearCache();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return InputState.keyPressed(keyCode);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return InputState.keyReleased(keyCode);
	}
}
