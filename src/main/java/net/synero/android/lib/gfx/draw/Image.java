/*
 * Wraps an Android Bitmap together with its width and height, a resource id and an entry name, and
 * builds instances either from blank ARGB_8888 bitmaps or from decoded resources. Resources are
 * decoded as RGB_565, either from a stream opened by Application.loader when
 * ScalingConfig.useAssetsRes is set or from Application.resources otherwise. loadScaled can then
 * resize the result through Display.settings when ScalingConfig.autoScaling is on. dispose
 * recycles the bitmap, after which getBitmap returns null and getMemoryUsage logs and returns 0.
 */
package net.synero.android.lib.gfx.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import net.synero.android.lib.resources.ResourceLoader;
import net.synero.android.lib.gfx.Display;
import net.synero.android.lib.gfx.ScalingConfig;
import net.synero.android.lib.sys.Application;

public final class Image {

	/**
	 * automatically counting
	 */
	private static int idCounter = -1;

	protected Bitmap bitmap;

	/**
	 * bytes per pixel, currently unused.
	 */
	private byte bytesPerPixel = 4;

	private String name = "";
	
	private int resourceId = -1;
	
	/**
	 * Both are read from the bitmap once, in the constructor, and feed getWidth, getHeight and
	 * getMemoryUsage.
	 */
	protected int width,
						height;

	private Image(Bitmap bitmap) {
		// The pre-incremented counter is passed as the resource id, so the entry-name lookup below
		// runs on that number.
		this(bitmap, ++idCounter);
	}

	public Image(Bitmap bitmap, int resId){

		// A failed decode in loadUnscaled reaches this point with a null bitmap, which is logged
		// and rejected.
		if (bitmap == null) {
			Log.e("Image","Bitmap null");
			throw new NullPointerException();
		}
		
		name = ResourceLoader.getResourceEntryName(resId);

		// Only a found entry name advances idCounter; otherwise name becomes the text "null".
		if( name == null ){
			name = "null";
		}else{
			++idCounter;
		}
		
		resourceId = resId;
		this.bitmap = bitmap;
		
		this.width = this.bitmap.getWidth();
		this.height = this.bitmap.getHeight();
	}

	/**
	 * ARGB_8888 takes four bytes per pixel, which matches the default branch of getMemoryUsage.
	 */
	public static Image createBlank(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		return new Image(bitmap);
	}
	
	/**
	 * Going through loadScaled makes images loaded by name subject to autoScaling.
	 */
	public static Image loadByName(String resName) {
		int resId = ResourceLoader.getResourceIdByName(resName);
		return loadScaled(resId);
	}
	
	public static int[] getDimensions( int resId ){
				
		InputStream stream = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inPreferredConfig = Bitmap.Config.RGB_565;
	    opts.inScaled = false;
	    // With inJustDecodeBounds set, BitmapFactory fills only outWidth and outHeight and
	    // allocates no pixels.
	    opts.inJustDecodeBounds = true;
	    
	    int[] dimensions = new int[2];
	    
	    	// try to get it from the assets folder
	    if( ScalingConfig.useAssetsRes ){
	    	try {
		   		stream = Application.loader.openResourceById(resId);
		   		if( stream != null ){
		    	    BitmapFactory.decodeStream(stream, null, opts);
		    	    stream.close();
		   		}
		   	} catch (IOException e) {
		   		Log.e("Image", "cannot get "+Integer.toHexString(resId)+" from assets dir");
		   		if( stream != null ){
		   			try{
		   				stream.close();
		   			}catch(IOException ex){}
		   		}
		   	}
	    	
	    }else{
	    	BitmapFactory.decodeResource(Application.resources,resId,opts);	
	    }
	    dimensions[0] = opts.outWidth;
	    dimensions[1] = opts.outHeight;
	    
	    return dimensions;
	}
	
	public static Image loadUnscaled(int resId) {
		Bitmap bitmap = null;
		InputStream stream = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inPreferredConfig = Bitmap.Config.RGB_565;
	    opts.inScaled = false;
	    // With both densities at 1 and inScaled off, the bitmap keeps the pixel size stored in the
	    // file.
	    opts.inDensity = 1;
    	opts.inTargetDensity = 1;
    	
	    if( ScalingConfig.useAssetsRes ){
	    	try {
		   		stream = Application.loader.openResourceById(resId);
		   		if( stream != null ){
		   			bitmap = BitmapFactory.decodeStream(stream, null, opts);
		    	    stream.close();
		   		}
		   	} catch (IOException e) {
		   		Log.e("Image", "cannot close stream for "+Integer.toHexString(resId)+" from assets dir");
		   	}
		   	
		   	// A null bitmap is only logged here, so the constructor call below then throws.
		   	if( bitmap == null ){
		   		Log.e("Image", "cannot open "+Integer.toHexString(resId)+" from assets dir");
		   	}
	    }else{
	    
    		bitmap = BitmapFactory.decodeResource(Application.resources,resId,opts);	
    	}
    	
		return new Image(bitmap,resId);
	}

	public static Image loadScaled(int resId) {
		Bitmap bitmap = null;
		InputStream stream = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inPreferredConfig = Bitmap.Config.RGB_565;
	    opts.inScaled = false;
	    
	    if( ScalingConfig.useAssetsRes ){
	    	try {
		   		stream = Application.loader.openResourceById(resId);
		   		if( stream != null ){
		   			bitmap = BitmapFactory.decodeStream(stream, null, opts);
		    	    stream.close();
		   		}
		   	} catch (IOException e) {
		   		Log.e("Image", "cannot close stream for "+Integer.toHexString(resId)+" from assets dir");
		   	}
		   	
		   	if( bitmap == null ){
		   		Log.e("Image", "cannot open "+Integer.toHexString(resId)+" from assets dir");
		   	}
	    }else{
	    
    		bitmap = BitmapFactory.decodeResource(Application.resources,resId,opts);	
    	}
    	
	    Image image = null;
	    // If the scaled sizes equal the decoded ones, the decoded bitmap is kept as it is. For
	    // example, a 100x50 bitmap that scales to 150 and 75 is replaced by a filtered 150x75
	    // copy.
	    if( ScalingConfig.autoScaling ){
    		int newWidth = Display.settings.scaleDimension(bitmap.getWidth(), resId ); 
    		int newHeight = Display.settings.scaleDimensionById(bitmap.getHeight(), resId ); 
    		
    		if( newWidth == bitmap.getWidth() && newHeight == bitmap.getHeight() ){
    			image = new Image(bitmap,resId);
    		}else{
	    		Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	    		image = new Image(newBitmap,resId);
	    	}
	    }else{
	    	image = new Image(bitmap,resId);
	    }
		
		return image;
	}

	/**
	 * Each call makes a new Graphics object that draws straight into this image's bitmap.
	 */
	public final Graphics getGraphics() {
		return new Graphics(bitmap);
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public final void dispose() {

		this.name = null;
				
		// After recycle the pixels must not be drawn; a second dispose throws, because bitmap is
		// then null.
		bitmap.recycle();
		bitmap = null;
	}

	public final Bitmap getBitmap(){
		return bitmap;
	}
	
	/** 
	 * Should return the memory size in bytes for the image.
	 */
	public final int getMemoryUsage() {
		
		int memory = 0;
		try{
			Bitmap.Config conf = bitmap.getConfig();
			if( conf != null ){
				// The byte count is pixels times bytes per pixel. For example, 100x50 in RGB_565
				// gives 2*5000 = 10000; ALPHA_8 counts one byte per pixel.
				switch( conf ){
				case ALPHA_8:
					memory = width * height;
					break;
				case RGB_565:
					memory  = 2*(width * height);
					break;
				case ARGB_4444:
					memory = 2*(width * height);
					break;
				case ARGB_8888:
				default:
					memory = 4*(width * height);
					break;
				}
			}else{
				memory = 4*(width * height);
			}
		}catch( Exception e ){
			// This is reached when bitmap is null after dispose; the method then returns 0.
			Log.e("Image","ImageMemory name : BITMAP IS NULL!!"+name+" ID = "+Integer.toHexString(resourceId));
		}

		return memory;
	}
}
