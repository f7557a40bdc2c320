/*
 * Hosts the drawing surface and ties one static render thread to the surface's life.
 * surfaceCreated starts the thread, and surfaceChanged passes the new size on to it.
 * surfaceDestroyed stops and joins the thread, then clears the shared static state so that the
 * next creation builds a fresh thread. Key and touch events go to the renderer while it exists.
 */
package net.synero.android.lib.gfx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.sys.Application;

public class Display extends SurfaceView implements SurfaceHolder.Callback
{
	public static int flags = 0;
	String TAG = "Display";
	public static BaseScreen screen;
	public static RenderThread renderer;
	public static int width;
	public static int height;
	public static volatile boolean ready = false;
	public static ScalingConfig settings;

	public Display(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		initRenderer();
	}

	private void initRenderer()
	{
		// The flag is reset here and in surfaceDestroyed; it is volatile, so other threads see the
		// reset.
		ready = false;
		final SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		renderer = new RenderThread(this, holder, getContext());
		setFocusable(true); // make sure we get key events
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		if (renderer != null)
		{
			handled |= renderer.keyDown(keyCode);
		}
		// The non-short-circuit | means the base class sees every key, even one the renderer
		// handled.
		return handled | super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		if (renderer != null)
		{
			handled |= renderer.keyUp(keyCode);
		}
		return handled | super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Lays out with a zero origin and the static width and height, not the bounds passed in.
		super.onLayout(changed, 0,0 , width, height);
	}

	Graphics offscreenGraphics;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{	
		if (renderer != null)
		{
			renderer.handleTouch(event);
		}
		super.onTouchEvent(event);
		// Returning true for every event keeps the rest of each touch gesture coming to this view.
		return true;
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height)
	{
		renderer.holder = holder;
		renderer.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder)
	{
		Application.display = this;
		if (renderer != null)
		{
			renderer.holder = holder;
			renderer.setRunning(true);
			// surfaceDestroyed sets renderer to null, so after a teardown the else branch builds a
			// new thread before starting it.
			renderer.start();
		}
		else
		{
			initRenderer();
			renderer.setRunning(true);
			renderer.start();
		}
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder)
	{
		boolean retry = true;
		renderer.setRunning(false);
		// Retries after each interrupt, so shared state is cleared only once the thread has really
		// ended.
		while (retry)
		{
			try
			{
				renderer.join();
				retry = false;
			}
			catch (final InterruptedException e)
			{
			}
		}
		ready = false;
		offscreenGraphics.dispose();
		offscreenGraphics = null;
		renderer = null;
		settings = null;
	}
}
