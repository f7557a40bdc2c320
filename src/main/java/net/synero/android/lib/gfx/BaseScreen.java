/*
 * Base for app screens, holding static state that every screen shares: screen size and scale
 * factors, a stack of clip rectangles, fonts, touch-drag tracking and on-screen arrow hit areas.
 * Subclasses supply paintContent and onPause. paint wraps paintContent with an overlay, a loading
 * bar and a landscape warning, and input stops while that warning shows. onPress, onDrag and
 * onRelease turn touches into bits in InputState.keyDownBits and keyUpBits, and a touch outside
 * every arrow is treated as a drag. The constructor reads the Display size and replaces all hit
 * areas, so only the areas of the last-constructed screen are live.
 */
package net.synero.android.lib.gfx;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import net.synero.android.R;
import net.synero.android.lib.ui.BitmapFont;
import net.synero.android.lib.ui.widget.HitArea;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.gfx.draw.Image;
import net.synero.android.lib.gfx.draw.TextPaint;
import net.synero.android.lib.resources.LanguageManager;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.sys.InputState;

public abstract class BaseScreen {
	public static BaseScreen currentScreen = null;

	public static Bitmap backBuffer = null;
	public static ImageSet menuFont;
	public static ImageSet badSizeFont;

	public static BitmapFont loadingFont = null;
	public static BitmapFont textFont = null;
	public static BitmapFont smallFont = null;
	public static BitmapFont tinyFont = null;

	/**
	 * Touch state shared by onPress, onDrag and onRelease: the press start, the previous and
	 * current points, the movement summed since the press, and, on release, that sum as a fraction
	 * of the screen size.
	 */
	public static float pressStartX = 0.0F;
	public static float pressStartY = 0.0F;
	public static float dragX = 0.0F;
	public static float dragY = 0.0F;
	public static float lastTouchX = 0.0F;
	public static float lastTouchY = 0.0F;
	public static float totalDragX = 0.0F;
	public static float totalDragY = 0.0F;
	public static float dragRatioX = 0.0F;
	public static float dragRatioY = 0.0F;

	/**
	 * Overwritten from Display by the constructor. usableHeight is used to centre the overlay
	 * image vertically and to place the loading bar.
	 */
	public static int screenWidth = 800;
	public static int screenHeight = 1280;
	public static int usableHeight = 1280;

	public static boolean needsRepaint = true;

	/**
	 * Current clip area, narrowed by pushVisibleRect and restored by popVisibleRect; paint pops
	 * the stack until it is empty at the start of each frame.
	 */
	public static ShortRect visibleRect = new ShortRect(0, 0, screenWidth,
			screenHeight);

	private static int MAX_RECT_STACK = 5;

	private static ShortRect[] rectStack = new ShortRect[MAX_RECT_STACK];
	private static int rectStackSize = 0;

	/**
	 * Fixed-point factors set by updateScale; FixedPoint.fixedOne means no scaling.
	 */
	public static int scaledXFactor = FixedPoint.fixedOne; 
	public static int scaledYFactor = FixedPoint.fixedOne;
	public static int frameCount = 0;
	public static boolean cheatArmed = false;
	public static boolean cheatsEnabled = false;
	public static int cheatTimer = 0;
	/**
	 * The values are the bits onPress assigns to touchArrows 0 to 3 (2, 4, 1, 8), so the sequence
	 * is arrows 0, 1, 2, 3, 1, 2. It is matched only while cheatArmed is set.
	 */
	public static final int[] CHEAT_SEQUENCE = { 2, 4, 1, 8, 4, 1 };
	public static int cheatIndex = 0;
	/**
	 * onPress maps indexes 0, 1, 2, 3 to keyDownBits bits 1, 2, 0, 3; the constructor fills the
	 * array.
	 */
	public static HitArea[] touchArrows = new HitArea[4];
	public boolean active = false;

	public Image overlayImage = null;
	public int overlayColor = -1;
	public int backgroundColor = -1439250727;
	/**
	 * Loading bar box; paint grows its width and height until they fit the loading text, keeping
	 * the box against the right edge and against usableHeight.
	 */
	public int loadingBarWidth = screenWidth;
	public int loadingBarX = 0;
	public int loadingBarHeight = screenHeight;
	public int loadingBarY = 0;
	/**
	 * onPress sets keyDownBits bit 15 for index 0 and bit 16 for index 1, and onRelease clears the
	 * same bits.
	 */
	public static HitArea[] sideArrows = new HitArea[2];
	public static boolean draggingLeft;
	public static boolean draggingRight;
	public static boolean draggingUp;
	public static boolean draggingDown;
	public static boolean dragStarted;
	public static boolean flickDetected;

	public static boolean dragging;

	public static long pressTime;
	public static ShortRect fullScreenRect = new ShortRect(0, 0, screenHeight,
			screenWidth);
	/**
	 * True while the landscape warning shows; paint then skips normal drawing, and all three touch
	 * handlers ignore input.
	 */
	public static boolean sizeTooSmall = false;
	public static boolean wasSizeTooSmall = false;

	public static void setTouchArrow(int side, int x, int y, int w, int h) {
		if (side < touchArrows.length && touchArrows[side] != null) {
			touchArrows[side].setBounds(x, y, w, h);
			touchArrows[side].tag = "touchArrow " + side;
		}
	}

	public static void setCurrent(BaseScreen screen) {
		if (currentScreen != screen) {
			currentScreen = screen;
			Display.screen = screen;
		}
		requestRepaint();
	}

	/**
	 * Saves a copy of visibleRect, then sets visibleRect to its intersection with r. Example: a
	 * visible rect of (0,0,800,1280) and r of (700,0,300,100) give (700,0,100,100). Rects that do
	 * not overlap give a zero or negative size. Each push should be paired with popVisibleRect.
	 */
	public static void pushVisibleRect(ShortRect r) {
		if (rectStackSize >= MAX_RECT_STACK) {
			try {
				throw new Exception();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		rectStack[rectStackSize] = new ShortRect(visibleRect.x, visibleRect.y,
				visibleRect.width, visibleRect.height);

		// The old right and bottom edges are read before x and y are overwritten below.
		int right = r.x + r.width;
		int bottom = r.y + r.height;
		int oldRight = visibleRect.x + visibleRect.width;
		int oldBottom = visibleRect.y + visibleRect.height;

		visibleRect.x = (short) Math.max(r.x, visibleRect.x);
		visibleRect.y = (short) Math.max(r.y, visibleRect.y);
		visibleRect.width = (short) (Math.min(right, oldRight) - visibleRect.x);
		visibleRect.height = (short) (Math.min(bottom, oldBottom) - visibleRect.y);

		++rectStackSize;
	}

	/**
	 * Multiplies x by scaledXFactor in fixed point and converts back to an int; with a screenWidth
	 * of 400, scaleX(20) is 10.
	 */
	public static int scaleX(int x) {
		return FixedPoint.toInt(FixedPoint.multiplySigned(scaledXFactor, FixedPoint.fromInt(x)));
	}

	public static int scaleY(int y) {
		return FixedPoint.toInt(FixedPoint.multiplySigned(scaledYFactor, FixedPoint.fromInt(y)));
	}

	/**
	 * Divides the screen size by 800 and 1232. For a 600 by 1024 screen this gives factors of 0.75
	 * and about 0.83. Call it again after screenWidth or screenHeight changes.
	 */
	public static void updateScale() {
		scaledXFactor = FixedPoint.divide(FixedPoint.fromInt(screenWidth), FixedPoint.fromInt(800));
		scaledYFactor = FixedPoint.divide(FixedPoint.fromInt(screenHeight), FixedPoint.fromInt(1232));
	}

	/**
	 * Copies the saved fields into the same visibleRect object, so references to it stay valid; an
	 * empty stack is only logged.
	 */
	public static void popVisibleRect() {
		if (rectStackSize > 0) {
			--rectStackSize;
			visibleRect.x = rectStack[rectStackSize].x;
			visibleRect.y = rectStack[rectStackSize].y;
			visibleRect.width = rectStack[rectStackSize].width;
			visibleRect.height = rectStack[rectStackSize].height;
		} else {
			Log.e("BaseScreen", "\n\n*******************************************************\nCan't pop visible rect, stack empty!\n*******************************************************\n\n");
		}
	}

	public final void resetHighlight() {
		overlayColor = -1;
	}
	
	public abstract void paintContent(Graphics g);
	public abstract void onPause();
	protected void updateOverlay() { }	
	
	/**
	 * Always returns true. While a press is dragging, it moves the current point to (eX, eY) and
	 * adds the step to the totals; for example, going from dragX 100 to eX 130 adds 30. The
	 * direction flags then follow the signs of the totals, with zero counting as right and down.
	 */
	protected boolean onDrag(float eX, float eY) {
		if (!Application.inputEnabled || Application.loading || sizeTooSmall || !active)
			return true;
		if (dragging) { 
			dragStarted = true;

			lastTouchX = dragX;
			lastTouchY = dragY;

			dragX = eX;
			dragY = eY;

			totalDragX += dragX - lastTouchX;
			totalDragY += dragY - lastTouchY;
		}

		{
			if (totalDragX < 0) {
				draggingLeft = true;
				draggingRight = false;
			} else {
				draggingRight = true;
				draggingLeft = false;
			}

			if (totalDragY < 0) {
				draggingUp = true;
				draggingDown = false;
			} else {
				draggingUp = false;
				draggingDown = true;
			}
		}

		return true;
	}

	/**
	 * Per frame, it clears leftover clips, paints the content or overlay, resets the side arrow
	 * colours, draws the loading bar while loading, and then checks the orientation. needsRepaint
	 * is cleared and frameCount advanced on every call.
	 */
	public final void paint(Graphics g) {
		if (!sizeTooSmall) {
			while (rectStackSize > 0) {
				popVisibleRect();
			}

			if (!Application.loading) {
				if (backBuffer != null) {
					backBuffer = null;
				}
				if (active) {
					try {
						// An exception from paintContent is logged so that the rest of the frame
						// still draws.
						paintContent(g);
						// The banner shows for cheatTimer more frames, and the timer counts down
						// by one per frame.
						if (cheatTimer > 0) {
							g.setColor(-2013265920);
							g.fillRect(0, (screenHeight / 2) + 6,
									screenHeight, textFont.getHeight());
							textFont.drawText(g, "CHEATS ENABLED", 2,
									(screenHeight / 2) + 6, visibleRect);
							cheatTimer -= 1;
						}
					} catch (Exception e) {
						Log.e(
										"BaseScreen",
										"\n\n*******************************************************\nBaseScreen.paint() Exception in paintInternal()! "
												+ e
												+ "\n*******************************************************\n\n");
						e.printStackTrace();
					}
				} else if (this.overlayImage != null
						&& !Application.loadingGrid) {
					// Inactive screens fill the screen with overlayColor and centre overlayImage,
					// horizontally in screenWidth and vertically in usableHeight; for example, a
					// 200-wide image on an 800-wide screen goes at x 300.
					g.setColor(this.overlayColor);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(this.overlayImage,
							(screenWidth - this.overlayImage.getWidth()) / 2,
							(usableHeight - this.overlayImage.getHeight()) / 2,
							20);
				}
			}
			
			if (sideArrows[1] != null) sideArrows[1].resetColor();
			if (sideArrows[0] != null) sideArrows[0].resetColor();

			if (Application.loading) {
				if (Application.loadingGrid) {
					GfxUtil.drawGrid(g, -15652515, 0, screenWidth, screenHeight);
				}
				g.setColor(this.backgroundColor);
				String loadingString = LanguageManager.getLocalizedString(R.string.menu_loading);
				int stringWidth;
				int stringHeight;
				if (textFont != null) {
					stringWidth = textFont.measure(loadingString);
					stringHeight = textFont.getHeight();
				} else {
					stringWidth = TextPaint.createDefault().measureWidth(loadingString);
					stringHeight = TextPaint.createDefault().getAscent();
				}
				// The box grows 4 pixels per frame, so it reaches the text size over several
				// frames, and each time it is moved to stay flush with the right edge and with
				// usableHeight.
				if (this.loadingBarHeight < stringHeight) {
					this.loadingBarHeight += 4;
					this.loadingBarY = (usableHeight - this.loadingBarHeight);
				}
				if (this.loadingBarWidth < stringWidth) {
					this.loadingBarWidth += 4;
					this.loadingBarX = (screenWidth - this.loadingBarWidth);
				}
				g.fillRect(this.loadingBarX, this.loadingBarY,
						this.loadingBarWidth, this.loadingBarHeight);
				// Subtraction binds tighter than >>, so this is half of (box - text); a 120-wide
				// box and 100-wide text give an offset of 10.
				int textX = this.loadingBarX
						+ (this.loadingBarWidth - stringWidth >> 1);
				int textY = this.loadingBarY
						+ (this.loadingBarHeight - stringHeight >> 1);
				if (textFont != null) {
					textFont.drawText(g, loadingString, textX, textY,
							visibleRect);
				} else {
					g.setFont(TextPaint.createDefault());
					g.drawString(loadingString, textX, textY);
				}
				Application.loadingBarShown = true;
			} else {
				Application.loadingBarShown = false;
			}
		}
		// landscape is not supported: show a warning box instead
		if (Application.resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	BitmapFont font = textFont;
    		int scrW = screenWidth;
        	int scrH = screenHeight;
        	if (font != null) {
	    		int appBgHoverCol = 0xffc67000;
	    		String str0 = LanguageManager.getLocalizedString(R.string.badscreensize_0);
	    		String str1 = LanguageManager.getLocalizedString(R.string.badscreensize_1);
	    		String str2 = LanguageManager.getLocalizedString(R.string.badscreensize_2);
	    		short str0Width = font.measure(str0);
	    		short str1Width = font.measure(str1);
	    		short str2Width = font.measure(str2);
	    		int strs01Width = Math.max(str0Width, str1Width);
	    		short lineHeight = font.getHeight();
	    		int textHeight = lineHeight*3;
	    		int rectWidth = 16 + strs01Width;
	    		int rectHeight = 8 + textHeight;
	    		int rectX = (scrW - rectWidth)/2;
	    		int rectY = (scrH/2) - (textHeight/2);
	
	    		g.setColor(0x88ffffff);
	        	g.fillRect(0, 0, scrW, scrH);
	    		g.setColor(appBgHoverCol);
	    		g.fillRect(rectX, rectY - 4, rectWidth, rectHeight);
	
	    		g.setColor(0xffff0000);
	    		g.drawRect(rectX, rectY - 4, rectWidth, rectHeight);
	    		g.drawRect(rectX - 1, rectY - 1 - 4, rectWidth + 2, rectHeight + 2);
	    		
	    		font.drawText(g, str0, (scrW - str0Width)/2, rectY, fullScreenRect);
	    		font.drawText(g, str1, (scrW - str1Width)/2, rectY + lineHeight, fullScreenRect);
	    		font.drawText(g, str2, (scrW - str2Width)/2, rectY + 2*lineHeight, fullScreenRect);
        	}
        	// onLandscape runs only on the frame where the warning first appears, because
        	// sizeTooSmall is set afterwards.
        	if (!sizeTooSmall) Application.instance.onLandscape();
        	sizeTooSmall = true;
        } else {
        	sizeTooSmall = false;
        }
		needsRepaint = false;
		++frameCount;
	}

	/**
	 * Always returns true. Side arrows are tested first and end the press. A direction arrow sets
	 * its bit and feeds the cheat matcher. Anywhere else sets bit 11 and starts a drag, resetting
	 * the totals and the press time.
	 */
	protected boolean onPress(float x, float y) {
		int bit = 0;
		if (!Application.inputEnabled || Application.loading || sizeTooSmall || !active)
			return true;
		if (sideArrows[0].contains(x, y)) {
			InputState.keyDownBits = InputState.keyDownBits | 32768;
			cheatIndex = 0; 
			return true;
		} else if (sideArrows[1].contains(x, y)) {
			InputState.keyDownBits = InputState.keyDownBits | 65536;
			cheatIndex = 0; 
			return true;
		}
		if (touchArrows[0] != null && touchArrows[0].contains(x, y)) {
			InputState.keyDownBits = InputState.keyDownBits | 1 << 1;
			bit = 2;
		} else if (touchArrows[1] != null && touchArrows[1].contains(x, y)) {
			InputState.keyDownBits = InputState.keyDownBits | 1 << 2;
			bit = 4;
		} else if (touchArrows[2] != null && touchArrows[2].contains(x, y)) {
			InputState.keyDownBits = InputState.keyDownBits | 1 << 0;
			bit = 1;
		} else if (touchArrows[3] != null && touchArrows[3].contains(x, y)) {
			InputState.keyDownBits = InputState.keyDownBits | 1 << 3;
			bit = 8;
		} else {
			InputState.keyDownBits = InputState.keyDownBits | 1 << 11;
			dragging = true;
			lastTouchX = x;
			pressStartX = x;
			dragX = x;
			lastTouchY = y;
			pressStartY = y;
			dragY = y;
			dragStarted = false;
			flickDetected=false;
			pressTime = System.currentTimeMillis();
			totalDragX = 0;
			totalDragY = 0;
			cheatIndex = 0; 
			return true;
		}
		// Each matching arrow advances cheatIndex, while a mismatch, a drag start or a side-arrow
		// press resets it; the sixth match enables cheats and starts a 1000-frame banner.
		if (cheatArmed) {
			if (cheatIndex >= CHEAT_SEQUENCE.length)
				cheatIndex = 0;
			if (bit == CHEAT_SEQUENCE[cheatIndex]) {
				cheatIndex = cheatIndex + 1;
				if (cheatIndex == CHEAT_SEQUENCE.length) {
					cheatIndex = 0;
					Log.d("BaseScreen", "CHEAT: ENABLED!");
					cheatTimer = 1000;
					cheatsEnabled = true;
				}
			} else {
				cheatIndex = 0;
			}
		}
		return true;
	}
	
	/**
	 * Always returns true. Clears the bit for the area under the release point. A drag release
	 * also records the drag ratios and the flick flag, then zeroes the totals.
	 */
	protected boolean onRelease(float x, float y) {
		int previousDownBits;
		if (!Application.inputEnabled || Application.loading || sizeTooSmall || !active)
			return true;
		previousDownBits = InputState.keyDownBits;
		if (sideArrows[0] != null && sideArrows[0].contains(x, y)) {
			InputState.keyDownBits = InputState.keyDownBits & ~(1 << 15);
		} else if (sideArrows[1] != null && sideArrows[1].contains(x, y)) {
			InputState.keyDownBits = InputState.keyDownBits & ~(1 << 16);
		} else {
			if (touchArrows[0] != null && touchArrows[0].contains(x, y)) {
				InputState.keyDownBits = InputState.keyDownBits & ~(1 << 1);
			} else if (touchArrows[1] != null && touchArrows[1].contains(x, y)) {
				InputState.keyDownBits = InputState.keyDownBits & ~(1 << 2);
			} else if (touchArrows[2] != null && touchArrows[2].contains(x, y)) {
				InputState.keyDownBits = InputState.keyDownBits & ~(1 << 0);
			} else if (touchArrows[3] != null && touchArrows[3].contains(x, y)) {
				InputState.keyDownBits = InputState.keyDownBits & ~(1 << 3);
			} else {
				InputState.keyDownBits = InputState.keyDownBits & ~(1 << 11);
				dragX = x;
				dragY = y;
				// The distance runs from the press start to where the finger lifts. A flick means
				// under 500 ms and within scaleX(20)*scaleY(20) squared pixels, which is 400 (a 20
				// pixel radius) at the reference size.
				float dx = pressStartX - dragX;
				float dy = pressStartY - dragY;
				// For example, a totalDragX of -200 on an 800-wide screen gives -0.25.
				dragRatioX = totalDragX / screenWidth;
				dragRatioY = totalDragY / screenHeight;
				int dragDistance = scaleX(20) * scaleY(20);
				flickDetected = ((int)(System.currentTimeMillis() - pressTime) < 500 && ((dx*dx + dy*dy) <= dragDistance));
				 
				totalDragX = 0.0f;
				totalDragY = 0.0f;
				dragging = false;
				lastTouchX = x;
				lastTouchY = y;
			}
		}

		// XOR finds the bits just cleared: old 0b1010 and new 0b1000 give 0b0010. These bits are
		// added to keyUpBits unless any of them is latched.
		int upBits = (previousDownBits ^ InputState.keyDownBits);
		if (upBits != 0 && (InputState.latchedDownBits & upBits) == 0) {
			InputState.keyUpBits = InputState.keyUpBits | upBits;
		}
		return true;
	}	
	
	/**
	 * Copies the Display size into the shared statics, rebuilds both clip rects and replaces every
	 * hit area with a new, unbounded one, so arrows set up for an earlier screen are dropped.
	 */
	public BaseScreen() {
		screenWidth = Display.width;
		screenHeight = Display.height;

		visibleRect = new ShortRect(0, 0, screenWidth, screenHeight);
		fullScreenRect = new ShortRect(0, 0, screenHeight, screenWidth);

		active = false;
		InputState.latched = false;

		sideArrows = new HitArea[2];
		sideArrows[0] = new HitArea();
		sideArrows[1] = new HitArea();

		touchArrows = new HitArea[4];
		touchArrows[0] = new HitArea();
		touchArrows[1] = new HitArea();
		touchArrows[2] = new HitArea();
		touchArrows[3] = new HitArea();

		InputState.resetInput();
	}

	/**
	 * Flags a repaint only while the display surface is valid; otherwise needsRepaint keeps its
	 * old value.
	 */
	public static void requestRepaint() {
		if (Application.display != null && Application.display.getHolder().getSurface().isValid()){
			needsRepaint = true;
			Application.display.postInvalidate();
		}
	}
	
	public static void resetTouchArrows() {
		touchArrows[0].bounded = false;
		touchArrows[1].bounded = false;
		touchArrows[2].bounded = false;
		touchArrows[3].bounded = false;
	}

}
