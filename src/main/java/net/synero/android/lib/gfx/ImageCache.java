package net.synero.android.lib.gfx;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import net.synero.android.lib.gfx.draw.Image;

/**
 * Process-wide cache of ImageCacheEntry objects keyed by Integer image id. An entry can be shared
 * by several ImageSequences, which register on it as pointers.
 */
public final class ImageCache {
	/** A hashtable holding image loaders */
	private static Hashtable cache = new Hashtable();
	
	/**
	 * Returns the image for imageId, or null if the source image is missing or any step throws.
	 * With auto-scaling, the source pixels are cached under dims[1], and the cropped, scaled copy
	 * is cached under imageId.
	 */
	public static final Image getScaledImage(int frameNum, int imageId, ImageSequence ref)
	{
		Image rv = null;
		
		try
		{
			if(ScalingConfig.autoScaling) //Non-original resolution.  Image must be resized.
			{
				int dims[] = ImageSet.decodeCoords(imageId);
				
				// dims[1] names the image that holds the pixels. When it differs from imageId, the
				// frame is a region of that image.
				int resId = dims[1];
				
				/** Check if this image is already in the cache */
				ImageCacheEntry ice = findLoader(resId);
				
				Image sourceImage;
				
				if(ice == null)
				{
					// The source id goes into the sequence's pendingIds before the load adds it to
					// the cache.
					ref.pendingIds.add(resId);
					sourceImage = ImageCacheEntry.addImageToCache(cache, resId, ref);
				}
				else
				{
					sourceImage = ice.getImage();
				}

				/** At this point we should have the image for resId.
				 *  A scaled copy of the needed region is cached under imageId. */
				Rect srcRect = null;
				if(sourceImage != null)
				{
					/** Pick the source region */
					if(dims[1] != imageId )
					{
						// Comes from sourceFrameData, which init only allocates when autoScaling
						// was already on.
						srcRect	= ref.getSourceRect(frameNum);					
					}
					else
					{
						srcRect = new Rect(0, 0, sourceImage.getWidth(), sourceImage.getHeight());
					}
					
					int oldW = srcRect.width();
					int oldH = srcRect.height();
					
					/* Clip srcRect dimensions to actual image dimensions */
					int clippedW = Math.min(oldW + srcRect.left, sourceImage.getWidth()) - srcRect.left;
					// Keeps the region inside the bitmap. Example: left 100, width 300, image 350
					// wide gives min(400, 350) - 100 = 250.
					int clippedH = Math.min(oldH + srcRect.top,	 sourceImage.getHeight()) - srcRect.top;
						
					// Width uses getScale and height uses getScaleForId, which also checks
					// heightScaledIds.
					int scaledOldW = Display.settings.scaleDimension(clippedW, resId);
					int scaledOldH = Display.settings.scaleDimensionById(clippedH, resId);
										
					/* Create bitmap from clipped srcRect */
					Bitmap croppedBitmap = Bitmap.createBitmap(sourceImage.getBitmap(),
							srcRect.left,srcRect.top, clippedW,	clippedH);
					
					/* Resize if necessary */
					Bitmap scaledBitmap;
					// Only resample when the scaled size differs; otherwise the cropped bitmap is
					// used as is.
					if(scaledOldW != clippedW || scaledOldH != clippedH) {
						scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap,
								scaledOldW, scaledOldH, true);
					}
					else {
						scaledBitmap = croppedBitmap;
					}
					
					Image scaledImage = new Image(scaledBitmap, imageId);
					rv = ImageCacheEntry.addImageToCache(cache, scaledImage, imageId, ref);
				}
				else
					Log.e("ImageCache", "THINGS HAVE GONE TITS UP");
			}
			else //Default resolution is required.  No resizing needed.
			{	
				// An existing entry gets ref registered through addPointer. A null ref returns the
				// image without registering, and a missing entry is loaded and cached.
				ImageCacheEntry ice = findLoader(imageId);
				rv = (ice != null ? (ref != null ? ice.addPointer(ref) : ice.getImage()) 
				  			   	  : ImageCacheEntry.addImageToCache(cache, imageId, ref));
			}
		}
		catch (Exception ex)
		{
			Log.e("ImageCache", "cannot load image " + imageId, ex);
		}
		
		return rv;
	}

	/** Find given image in cache.  Return image loader.
	 * 
	 * @param imageId image to look up
	 * @return image loader
	 */
	private static final ImageCacheEntry findLoader(int imageId)
	{
		// Linear scan comparing int values. Returns null when the id is absent or the scan throws.
		ImageCacheEntry ice = null;
		
		try
		{
			/** Check if this image is already in the cache */
			Iterator iter = cache.keySet().iterator();
			 
			while(iter.hasNext())
			{
				Integer curKey = (Integer)iter.next();
				if(curKey.intValue() == imageId)
				{
					ice = (ImageCacheEntry)cache.get(curKey);
					break;
				}
			}
		}
		catch(Exception ex) { }
		
		return ice;
	}

	/** Clear image cache */
	public static void clearCache() {
		cache.clear();
	}
	
	/** Mark given resource for eviction.  Invoked by
	 * the owner of this resource.
	 * 
	 * @param imageId id of resource to evict
	 */
	public static final boolean evictFrom(int imageId, ImageSequence ref)
	{
		// Always returns true. A null ref removes the entry outright; otherwise it goes only when
		// removePointer returns true. Unknown ids do nothing.
		boolean rc = true;
		ImageCacheEntry ice = findLoader(imageId);
		if(ice != null) {
			if(ref == null)
			{
				// removeFromCache takes the Integer key instance as stored in the table.
				Integer rid = findKey(imageId);
				ice.removeFromCache(cache, rid);
			}
			else if(ice.removePointer(ref))
			{
				Integer rid = findKey(imageId);
				ice.removeFromCache(cache, rid);				
			}
		}
		return rc;
	}

	/** Return how much memory this cache uses */
	public static int getMemoryUsage() {
		// Sums getImage().getMemoryUsage() over every cached entry.
		int totalUsage = 0;
		String user = "";
		String users = "";
		for(ImageCacheEntry entry : (Collection<ImageCacheEntry>)cache.values())
		{
			totalUsage += entry.getImage().getMemoryUsage();
			users = "";
			for (ImageSequence seq : (Set<ImageSequence>)entry.getPointers()) {
				if (seq != null) {
					user = seq.name;
					users += (user + " ");
				} else {
					users += " null";
				}
			}
		}
		return totalUsage;
	}	
	
	/** Attempt to retrieve key for given value.
	 * 
	 */
	private static final Integer findKey(int val)
	{
		// Returns the stored Integer key equal to val, or null.
		Integer rv = null;
		try
		{
			/** Check if this image is already in the cache */
			Iterator iter = cache.keySet().iterator();
			 
			while(iter.hasNext())
			{
				Integer curKey = (Integer)iter.next();
				if(curKey.intValue() == val)
				{
					rv = curKey;
					break;
				}
			}
		}
		catch(Exception ex) { }
		
		return rv;
	}	
}
