package net.synero.android.lib.gfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.sys.InputState;

/**
 * A thread used to call the run method for the Display. Allows the renderings to continually occur without halting the main thread. 
 *
 */
public final class RenderThread extends Thread {
	
	final Display display;
	
	/**
	 * A flag to determine if this thread is running.	
	 */
	private volatile boolean running = false;
	
	/**
	 * The holder of the Canvas we draw to.
	 */
	public SurfaceHolder holder;
		
	/**
	 * The context reference.
	 */
	private Context context;
	
	
	
	/**
	 * Constructor
	 * 
	 * @param display The display instance creating the Thread
	 * @param holder The SurfaceHolder instance
	 * @param ctx The context
	 */
	public RenderThread(Display display, SurfaceHolder holder, Context ctx) {
		super();
		
		this.display = display;
		this.holder = holder;
		this.context = ctx;
	}
	
	/**
	 * Passes a key press on to InputState.
	 * 
	 * @param keyCode
	 * @return true if key is held, otherwise false
	 */
	public static boolean keyDown(int keyCode) {
		// Reads InputState.keyPressed. keyUp below reads keyReleased.
		return InputState.keyPressed(keyCode);
	}

	/**
	 * Passes a key release on to InputState.
	 * 
	 * @param keyCode
	 * @return true if key press occurred, otherwise false.
	 */
	public static boolean keyUp(int keyCode) {
		return InputState.keyReleased(keyCode);
	}
	
	
	/**
	 * Entry point for Android Touch events.
	 * 
	 * @param event
	 * @return always true.
	 */
	public static boolean handleTouch(final MotionEvent event) {
		// Raw screen coordinates are passed on. CANCEL counts as a release so held bits get
		// cleared. Events are dropped while no screen is set.
		if ( Display.screen != null && event != null ) {
			final float rawX = event.getRawX();					
			final float rawY = event.getRawY();
			
			switch ( event.getAction() ) {			
				case MotionEvent.ACTION_MOVE: {
					Display.screen.onDrag( rawX, rawY );
				} break;
				
				case MotionEvent.ACTION_DOWN: {
					Display.screen.onPress( rawX, rawY );
				} break;
				
				case MotionEvent.ACTION_UP: {
					Display.screen.onRelease( rawX, rawY );
				} break;
			
				case MotionEvent.ACTION_CANCEL: {
					Display.screen.onRelease( rawX, rawY );
				} break;								
			}			
		}
		return true;
	}

	/**
	 * Sets the surface size; the Kindle Fire always gets a fixed size.
	 * 
	 * @param width The width to set the Surface
	 * @param height The height to set the Surface
	 */
	public final void setSurfaceSize( final int width, final int height ) {
		// Locks the same holder that run() holds while painting, so the size and bitmap never
		// change mid-frame.
		synchronized (holder) {
			
			try{
				int currentWidth = 0, currentHeight = 0;
				
				
				//read the current display size from the WindowManager
				if ( Application.instance != null ) {																																											
				    final WindowManager wm = Application.instance.getWindowManager();
				    
				    if ( wm != null ) {
				    	final android.view.Display d = wm.getDefaultDisplay();
				    	
				    	if ( d != null ) {
				    		currentWidth = d.getWidth();
				    		currentHeight = d.getHeight();				    	
				    	}
				    }
				}
			
				// Both being zero means no display was found. Display.ready stays false and run()
				// keeps waiting.
				if ( currentWidth == 0 && currentHeight == 0 ) {
					Log.e ( display.TAG, "Cannot Set Surface Size android.view.Display cannot be found at this time" );
				} else {
										
					// This one model always gets 600 by 1024, whatever was requested. usableHeight
					// comes from the view bottom, minus 20 when that equals the full height.
					if (Build.MODEL.equals("Kindle Fire")) {
						Display.width = 600;
						Display.height = 1024;
						BaseScreen.screenWidth = Display.width;
						BaseScreen.screenHeight = Display.height;
						BaseScreen.usableHeight = display.getBottom();
						if (BaseScreen.usableHeight == Display.height) BaseScreen.usableHeight -= 20;
						holder.setFixedSize(Display.width,Display.height);
						Display.settings = new ScalingConfig ( Display.width,  Display.height );
						display.offscreenGraphics = new Graphics( Bitmap.createBitmap ( Display.width,  Display.height, Bitmap.Config.RGB_565 ) );				
					} else {
						holder.setFixedSize( width, height );
						Display.settings = new ScalingConfig ( width,  height );
						display.offscreenGraphics = new Graphics( Bitmap.createBitmap ( width,  height, Bitmap.Config.RGB_565 ) );				
						Display.width = width;
						Display.height = height;
						BaseScreen.screenWidth = Display.width;
						BaseScreen.screenHeight = Display.height;
						BaseScreen.usableHeight = BaseScreen.screenHeight;
					}
					
					// Set last, so run() starts drawing only after the bitmap and scaling exist.
					Display.ready = true;
				}
			} catch ( Exception e ) {
				Log.e( display.TAG, "Exception Caught setting Surface size " + e ,e );
			}
		}
	}
	
	/**
	 * Clears ready either way, so setSurfaceSize must run again before frames draw.
	 */
	public final void setRunning( boolean flag ) {
		running = flag;
		Display.ready = false;
	}
	
	
	/**
	 * Main run method called in the thread. This contains the actual rendering call.
	 */
	@Override
	public final void run() {
		Canvas canvas;
		
		//wait for display to be correctly set, unless stopped first.
		while (running && !Display.ready) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}	
		
		if (running && !Application.loaded) {
			Application.instance.loadGame();		
		}
		while (running) {	

		// An invalid surface skips the frame and retries at once.
		if ( holder == null || !holder.getSurface().isValid() ) {
			continue;
		}
			
		canvas = null;
		
		try {		
			canvas = holder.lockCanvas();
			
			if ( canvas != null ) { 
				synchronized ( holder ) {
					if (Display.ready) {
						Application.instance.tick();
						//draw current screen
						synchronized ( holder ) {
							try{
								// The screen paints into the offscreen bitmap, which is then
								// copied to the canvas at 0,0.
								if ( canvas != null && display.offscreenGraphics != null) {									
									display.offscreenGraphics.reset();
									//paint current screen
									Display.screen.paint( display.offscreenGraphics );
									
									//screen gfx to canvas
									canvas.drawBitmap( display.offscreenGraphics.getBitmap(), 0, 0, null );
								}
							} catch (Exception e) {
								Log.e (display.TAG,  "EXP in currentDisplayable.paint(_graphics)");
							}
						}
					}
				}
				
			}			
		}
		finally {
			// Unlocking in finally posts the canvas even if painting throws.
			if ( canvas != null ) {
				holder.unlockCanvasAndPost( canvas );
			}
		}			
		}
	}
	
}
