/*
 * Keeps an image strip or animation as per-frame rectangles in frameData, with frameIndex mapping
 * each frame to a slot that holds an image id in imageKeys and its loaded image in images. Images
 * arrive through ImageCache.getScaledImage, which records this sequence as a user of each id;
 * release hands those uses back with evictFrom and reload fetches them again, so every frame needs
 * a key from setFrameKey before loading. With auto-scaling on, sourceFrameData keeps design-size
 * rectangles that getSourceRect gives the cache for cropping, while frameData keeps device-size
 * ones. draw and drawClipped clip a frame's region against bounds and draw only while loaded.
 */
package net.synero.android.lib.gfx;

import android.graphics.Rect;
import android.util.Log;

import java.util.Vector;

import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.gfx.draw.Image;
import net.synero.android.lib.resources.ResourceLoader;

public final class ImageSequence
{
	public String name;
	private int frameIndex[];
	public int frameCount;
	/**
	 * Number of shorts per frame: 4 (x, y, width, height), or 8 when flag bit 1 is set, adding
	 * offsetX and offsetY at 4 and 5 and, at 6 and 7, the width and height that getWidth and
	 * getHeight report.
	 */
	public byte stride;
	public short frameData[];
	/**
	 * Allocated only when auto-scaling is on at init; getSourceRect, scaleFrame and
	 * setSourceFrameRect need it.
	 */
	public short sourceFrameData[];
	/** Loaded images and their image ids, kept as parallel vectors indexed through frameIndex. */
	private Vector images = new Vector();
	private Vector imageKeys = new Vector();
	/** Clients can place resources in here in case images are to be shared. */
	public Vector pendingIds = new Vector();
	/**
	 * Set by setFrameKey; decides whether release evicts through the cache or disposes images
	 * directly, and whether reload can work at all.
	 */
	private boolean keyed = false;
	private boolean loaded = false;

	public static boolean reloadEnabled = false;
	public static boolean preloadEnabled = false;

	byte flags;

	/**
	 * Scratch arrays shared by every instance, so their values only hold during a single draw
	 * call.
	 */
	private static int drawBounds[] = {0, 0, 0, 0};
	private static int clipBounds[] = {0, 0, 0, 0};

	/**
	 * When set, the next frame that actually draws first widens the clip to twice the screen size,
	 * then clears the flag.
	 */
	public static boolean clearPending = false;

	public final void init(byte flags, int frameCount, String name)
	{
		this.flags = flags;
		this.frameCount = frameCount;
		this.name = name;

		// Example: flags 2 sets bit 1, giving stride 8, so 3 frames need 24 shorts.
		stride = (flags & (1 << 1)) != 0 ? (byte)8 : 4;
		frameData = new short[this.frameCount * stride];
		
		if (ScalingConfig.autoScaling) {
			sourceFrameData = new short[this.frameCount * stride];
		}
		
		// Several frames may point at the same slot when they share an image id.
		frameIndex = new int[frameCount];
	}

	protected final void scaleFrame(int frameNum, float wScale, float hScale)
	{
		// Scaled frames start at 0,0 because the cache stores the cropped region as an image of
		// its own; only the sizes scale. Example: source width 200 with wScale 0.9 gives 180.
		frameData[frameNum * stride + 0] = 0;
		frameData[frameNum * stride + 1] = 0;
		frameData[frameNum * stride + 2] = (short)(sourceFrameData[frameNum * stride + 2] * wScale);
		frameData[frameNum * stride + 3] = (short)(sourceFrameData[frameNum * stride + 3] * hScale);

		//If image sequence uses extended format, scale those coordinates
		if((flags & (1 << 1)) != 0)
		{
			frameData[frameNum * stride + 4] = (short)(sourceFrameData[frameNum * stride + 4] * wScale);
			frameData[frameNum * stride + 5] = (short)(sourceFrameData[frameNum * stride + 5] * hScale);
			frameData[frameNum * stride + 6] = (short)(sourceFrameData[frameNum * stride + 6] * wScale);
			frameData[frameNum * stride + 7] = (short)(sourceFrameData[frameNum * stride + 7] * hScale);
		}
	}

	/**
	 * Associate a frame with an image id, registering the id if it is new.
	 *
	 * @param frameNum frame number
	 * @param imageId id of image
	 */
	public final void setFrameKey(int frameNum, int imageId)
	{
		keyed = true;
		int index = 0;
		boolean found = false;
		// A missed search leaves index at imageKeys.size(), which is exactly the slot the new key
		// takes. Example: keys [5, 9] and id 7 give the frame index 2, then 7 is appended.
		for (Object key : imageKeys)
		{
			Integer curRes = (Integer)key;
			if (curRes.intValue() == imageId)
			{
				frameIndex[frameNum] = index;
				found = true;
				break;
			}	
			index++;
		}
		if (!found) {
			frameIndex[frameNum] = index;
			imageKeys.add(Integer.valueOf(imageId));
			// So the vectors are always the same size.
			images.add(null);
		}
	}

	public final void setFrameRect(int frameNum, int x, int y, int width, int height)
	{
		frameData[frameNum * stride + 0] = (short)x;
		frameData[frameNum * stride + 1] = (short)y;
		frameData[frameNum * stride + 2] = (short)width;
		frameData[frameNum * stride + 3] = (short)height;
	}

	public final void setFrameRectExtended(int frameNum, int old_x, int old_y, int old_w, int old_h, int offsetX, int offsetY, int w, int h)
	{
		// Without the extended flag the offsets and the w/h pair are dropped, and old_w/old_h
		// become the frame size.
		if((flags & (1 << 1)) != 0)
		{
			frameData[frameNum * stride + 0] = (short)old_x;
			frameData[frameNum * stride + 1] = (short)old_y;
			frameData[frameNum * stride + 4] = (short)offsetX;
			frameData[frameNum * stride + 5] = (short)offsetY;
			frameData[frameNum * stride + 2] = (short)w;
			frameData[frameNum * stride + 3] = (short)h;
			frameData[frameNum * stride + 6] = (short)old_w;
			frameData[frameNum * stride + 7] = (short)old_h;
		}
		else
		{
			frameData[frameNum * stride + 0] = (short)old_x;
			frameData[frameNum * stride + 1] = (short)old_y;
			frameData[frameNum * stride + 2] = (short)old_w;
			frameData[frameNum * stride + 3] = (short)old_h;
		}
	}

	/**
	 * Same layout as setFrameRectExtended, written into sourceFrameData, so init must have run
	 * with auto-scaling on.
	 */
	public final void setSourceFrameRect(int frameNum, int old_x, int old_y, int old_w, int old_h, int offsetX, int offsetY, int w, int h)
	{
		if((flags & (1 << 1)) != 0)
		{
			sourceFrameData[frameNum * stride + 0] = (short)old_x;
			sourceFrameData[frameNum * stride + 1] = (short)old_y;
			sourceFrameData[frameNum * stride + 4] = (short)offsetX;
			sourceFrameData[frameNum * stride + 5] = (short)offsetY;
			sourceFrameData[frameNum * stride + 2] = (short)w;
			sourceFrameData[frameNum * stride + 3] = (short)h;
			sourceFrameData[frameNum * stride + 6] = (short)old_w;
			sourceFrameData[frameNum * stride + 7] = (short)old_h;
		}
		else
		{
			sourceFrameData[frameNum * stride + 0] = (short)old_x;
			sourceFrameData[frameNum * stride + 1] = (short)old_y;
			sourceFrameData[frameNum * stride + 2] = (short)old_w;
			sourceFrameData[frameNum * stride + 3] = (short)old_h;
		}
	}

	private short getOffsetX(int frame) {
		return (flags & (1 << 1)) != 0 ? frameData[frame * stride + 4] : 0;
	}

	private short getOffsetY(int frame) {
		return (flags & (1 << 1)) != 0 ? frameData[frame * stride + 5] : 0;
	}

	public final short getWidth(int frame) {
		return (flags & (1 << 1)) != 0 ? frameData[frame * stride + 6] : frameData[frame * stride + 2];
	}

	public final short getHeight(int frame) {
		return (flags & (1 << 1)) != 0 ? frameData[frame * stride + 7] : frameData[frame * stride + 3];
	}

	/**
	 * Nulls every vector and array, so afterwards this instance can no longer be drawn, reloaded
	 * or keyed.
	 */
	private void releaseImages() {
		if(keyed)
		{
			release();
		}
		else
		{
			for (Object i : images)
			{
				Image image = (Image)i;
				image.dispose();
			}
		}
		loaded = false;
		imageKeys = null;
		images = null;
		frameData = null;
		frameIndex = null;
	}

	private Image loadImage(int frameNum, int imageId)
	{
		// Frames that share an image id write into the same slot.
		Image rv = ImageCache.getScaledImage(frameNum, imageId, this);
		images.set(frameIndex[frameNum], rv);
		loaded = true;
		return rv;
	}

	public final boolean reload()
	{
		boolean changed = false;
		// A true result only means images are present; nothing was fetched again.
		if (loaded) {
			return true;
		}
		if(keyed)
		{
			int index=0;
			// Walking frameIndex in frame order keeps index equal to the frame number passed to
			// loadImage.
			for (int i : frameIndex)
			{
				Integer imageKey = (Integer)imageKeys.get(i);
				loadImage(index++, imageKey.intValue());
			}
			loaded = true;
			changed = true;
		}
		else
		{
			Log.e("ImageSequence","reload() name: " + name + " can't be reloaded and must be recreated");
		}
		return changed;
	}

	/**
	 * Release the images of this sequence if they are loaded,
	 * evicting keyed images from the cache.
	 */
	public final void release()
	{
		if (loaded) {
			if(keyed)
			{
				// A fresh vector padded with nulls keeps images the same length as imageKeys, so a
				// later reload can set slots by index.
				images = new Vector();
				for (int i = 0; i < imageKeys.size(); i++) {
					images.add(null);
				}
				for (Object o : imageKeys)
				{
					Integer key = (Integer)o;
					// The cache drops its entry for a key only when removePointer returns true for
					// this sequence.
					ImageCache.evictFrom(key, this);
				}
				loaded = false;
			}
			else
			{
				releaseImages();
			}
		}
	}

	/**
	 * usePool loads through the cache now and sizes frame 0 from the image. Otherwise only
	 * dimensions are recorded and nothing draws until reload.
	 */
	public static ImageSequence fromResource(int resourceId, boolean usePool)
	{
		ImageSequence rv = new ImageSequence();
		int numSeq = 1;

		rv.init((byte)0, numSeq, ResourceLoader.getResourceEntryName(resourceId));
		rv.setFrameKey(0, resourceId);

		if (usePool)
		{
			// The rectangle comes from the loaded, possibly scaled, image so it matches the real
			// bitmap; if loading fails the frame rect stays all zeros.
			Image img = rv.loadImage(0, resourceId);
			if(img != null)
			{
				int width = img.getWidth();
				int height = img.getHeight();

				rv.setFrameRect(0, 0, 0, width, height);
			}
			// Marked loaded even if the image is null; draw still checks getFrameImage before
			// drawing.
			rv.loaded = true;
		}
		else
		{
			// Reads the size without loading pixels. With auto-scaling, width uses getScale and
			// height getScaleForId: 400x600 with scales 0.9 and 0.8 gives a 360x480 frame.
			int dim[] = Image.getDimensions(resourceId);
			if(ScalingConfig.autoScaling)
			{
				int source_w = dim[0];
				int source_h = dim[1];

				rv.setSourceFrameRect(0, 0, 0, source_w, source_h, 0, 0, source_w, source_h);
				rv.scaleFrame(0, Display.settings.getScale(resourceId), Display.settings.getScaleForId(resourceId));
			}
			else
			{
				rv.setFrameRect(0, 0, 0, dim[0], dim[1]);
			}
		}

		return rv;
	}

	public static ImageSequence loadNamed(String imageName)
	{
		int imageId = ResourceLoader.getResourceIdByName(imageName);
		return fromResource(imageId, true);
	}

	public static ImageSequence loadNamedUncached(String imageName)
	{
		int imageId = ResourceLoader.getResourceIdByName(imageName);
		return fromResource(imageId, false);
	}

	/**
	 * Get the image for this frame
	 *
	 * @param frameNum frame number
	 * @return image corresponding to frameNum
	 */
	public final Image getFrameImage(int frameNum)
	{
		Image rv = null;

		// Throws if frameNum is out of range or after releaseImages has nulled the vectors.
		Object img = images.get(frameIndex[frameNum]);
		if (img != null)
			rv = (Image)img;
		else {
			Log.e("ImageSequence", " IMAGE FRAME IS NULL for "+name+" frameNum = "+frameNum);
		}

		return rv;
	}

	public final void draw(Graphics g, int frameNum, int x, int y)
	{
		if (loaded && getFrameImage(frameNum) != null)
		{
			// Offsets exist only in the extended layout.
			if ((flags & (1 << 1)) != 0)
			{
				x += getOffsetX(frameNum);
				y += getOffsetY(frameNum);
			}
			// Draw bounds default to the visible screen rectangle.
			drawBounds[0] = BaseScreen.visibleRect.x;
			drawBounds[1] = BaseScreen.visibleRect.y;
			drawBounds[2] = BaseScreen.visibleRect.width;
			drawBounds[3] = BaseScreen.visibleRect.height;
			drawClipped(g, frameNum, x, y, drawBounds);
		}
	}

	public final void drawClipped(Graphics g, int frameNum, int x, int y, int bounds[])
	{
		try
		{
			if (loaded && getFrameImage(frameNum) != null)
			{
				// Example: x -10, bounds [0, 0, 100, 100], frame x 0 and width 50 on a 50-wide
				// image give clipBounds x 0 and width 40, and the source x becomes 10, skipping
				// the 10 columns that lie off-screen.
				clipBounds[0] = Math.max(x, bounds[0]);
				clipBounds[1] = Math.max(y, bounds[1]);
				// The visible size is limited by the real image size, so a frame rect larger than
				// its bitmap is cut to what exists.
				int visibleWidth = Math.min(getFrameX(frameNum) + getBaseWidth(frameNum), getFrameImage(frameNum).getWidth()) - getFrameX(frameNum);
				int visibleHeight = Math.min(getFrameY(frameNum) + getBaseHeight(frameNum), getFrameImage(frameNum).getHeight()) - getFrameY(frameNum);
				clipBounds[2] = Math.min(visibleWidth + x, bounds[0] + bounds[2]) - clipBounds[0];
				clipBounds[3] = Math.min(visibleHeight + y, bounds[1] + bounds[3]) - clipBounds[1];

				// A zero or negative size means the frame lies wholly outside the bounds or the
				// image, so nothing is drawn.
				if(clipBounds[2] > 0 && clipBounds[3] > 0)
				{
					if (clearPending)
					{
						g.setClip(0, 0, 2 * BaseScreen.screenWidth, 2 * BaseScreen.screenHeight);
						clearPending = false;
					}
					g.drawImageRegion(
							getFrameImage(frameNum),
							getFrameX(frameNum) + clipBounds[0] - x,
							getFrameY(frameNum) + clipBounds[1] - y,
							clipBounds[2],
							clipBounds[3],
							clipBounds[0],
							clipBounds[1]
					);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("ImageSequence","\n\n*******************************************************\n" +
             "drawImageClipped " + e +
             "\n*******************************************************\n\n");
		}
	}

	public final void copyFrame(ImageSequence source, int frame)
	{
		try
		{

			// For an extended source the reported width and height (slots 6 and 7) fill
			// old_w/old_h; for a plain source both pairs equal its base size, so either argument
			// order gives the same frame.
			if((source.flags & (1 << 1)) != 0)
			{
				setFrameRectExtended(0, 0, 0, source.getWidth(frame), source.getHeight(frame), source.getOffsetX(frame), source.getOffsetY(frame), source.getBaseWidth(frame), source.getBaseHeight(frame));
			}
			else
			{
				setFrameRectExtended(0, 0, 0, source.getBaseWidth(frame), source.getBaseHeight(frame), source.getOffsetX(frame), source.getOffsetY(frame), source.getWidth(frame), source.getHeight(frame));
			}

			boolean reload = false;

			// A source frame that is not loaded is reloaded here and released again below, leaving
			// its loaded state as it was.
			if(source.getFrameImage(frame) == null)
			{
				source.reload();
				reload = true;
			}

			if(source.getFrameImage(frame) != null)
			{
				// Draws into this sequence's frame-0 image, so it must already hold one, as
				// createBlank gives; source.draw clips to the visible screen, so only that part of
				// the source is copied.
				source.draw(getFrameImage(0).getGraphics(), frame, getFrameX(0), getFrameY(0));

				loaded = true;
			}

			//If we had to reload the source, unload it now.
			if(reload)
			{
				source.release();
			}
		}
		catch (Exception e)
		{
			Log.e("ImageSequence","\n\n*******************************************************\n" +
            "ImageSequence.copyFrame() - Exception: " + e +
            "\n*******************************************************\n\n");

			e.printStackTrace();
		}

	}

	public final static ImageSequence createBlank(int width, int height)
	{
		ImageSequence rv = null;
		try
		{
			rv = new ImageSequence();
			int numFrames = 1;
			rv.init((byte)0, numFrames, "blank_" + width + "x" + height);

			// Covers frame 0 only; with numFrames 1 it sets x 0, full width and full height.
			for (int i = 0; i <= 0; i++) {
				rv.frameData[i * rv.stride + 0] = (short)(width * i / numFrames);
				rv.frameData[i * rv.stride + 1] = 0;
				rv.frameData[i * rv.stride + 2] = (short)(width / numFrames);
				rv.frameData[i * rv.stride + 3] = (short)height;
			}

			Image img = Image.createBlank(width, height);
			// Key 0 is added without setFrameKey, so keyed stays false and release disposes this
			// image directly instead of evicting it from the cache.
			rv.frameIndex[0] = 0;
			rv.imageKeys.add(Integer.valueOf(0));
			rv.images.add(img);

			rv.loaded = true;
		}
		catch (Exception e)
		{
			Log.e("ImageSequence","\n\n*******************************************************\n" +
             "ImageSequence.createBlank() - Exception: " + e +
             "\n*******************************************************\n\n");

			e.printStackTrace();
			rv = null;
		}

		return rv;
	}

	/** Get width of this particular frame.
	 * @param frame
	 * @return
	 */
	public final short getBaseWidth(int frame)
	{
		return frameData[frame * stride + 2];
	}

	/** Get height of this particular frame
	 * @param frame
	 * @return
	 */
	public final short getBaseHeight(int frame)
	{
		return frameData[frame * stride + 3];
	}

	/** Get x coordinate of frame.
	 * @param frame
	 * @return
	 */
	public final short getFrameX(int frame)
	{
		return frameData[frame * stride + 0];
	}

	/** Get y coordinate of frame.
	 * @param frame
	 * @return
	 */
	public final short getFrameY(int frame)
	{
		return frameData[frame * stride + 1];
	}
	
	/** Return rect for source of this frame */
	public final Rect getSourceRect(int frame)
	{
		Rect rv = null;

		short fX = sourceFrameData[frame * stride + 0];
		short fY = sourceFrameData[frame * stride + 1];
		short w = sourceFrameData[frame * stride + 2];
		short h = sourceFrameData[frame * stride + 3]; 
		
		// Rect takes right and bottom, so they are x + w and y + h; only the first four slots are
		// used, so extended offsets never enter the crop.
		rv = new Rect(fX, fY, w + fX, h + fY);
		
		return rv;
	}

	public final int getMemoryUsage() {
		int totalMemory = 0;
		for(Object i : images)
		{
			Image image = (Image)i;
			// Null slots are images not yet loaded or already released, so they add nothing.
			if (image != null)
				totalMemory += image.getMemoryUsage();
		}
		Log.d("ImageSequence", "imageSequence = "+name +" memory used = " + (totalMemory/1024)+"Kb");
		return totalMemory;
	}
}
