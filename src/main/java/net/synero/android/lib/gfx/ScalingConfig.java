package net.synero.android.lib.gfx;

import android.util.Log;

import java.io.IOException;
import java.util.Vector;

import net.synero.android.lib.sys.Application;

/**
 * Picks the asset resolution directory closest to the target size and derives the width and height
 * scale factors from it. The constructor sets the static flags that the rest of the gfx code
 * reads.
 */
public final class ScalingConfig {
	
	/** Ids to be scaled using height scale */
	public static int[] heightScaledIds;
	
	/** Ids to be scaled using height scale in both getScale and getScaleForId */
	public static int[] widthScaledIds;
	
	/** Indicates the width that resources were created for */
	public static float designWidth = 800;
	
	/** Indicates the height that resources were created for */
	public static float designHeight = 1200+32;
	
	/** Indicate if we are auto-scaling at the moment */
	public static boolean autoScaling = false;

	/** Indicate if we are using resources at the moment */
	public static boolean useAssetsRes = false;
	
	/** name of subdirectory to be appended to asset names
	 * so we load proper size of images
	 */
	public static String assetSubdir = "";
	
	private String logTag = "ScalingConfig";
	
	/** Scale factor to be applied to horizontal resources */
	private float widthScale = 1;
	/** Scale factor to be applied to vertical resources */
	private float heightScale = 1;
	
	/** Constructor which receives target resolution
	 * 
	 * @param w
	 * @param h
	 */
	public ScalingConfig(int w, int h)
	{
		// Runs before getAssets() is used below.
		Application.instance.prepare();
		//Now scan assets directory to find a matching res dir
		
		int indexStart;
		int assetWidth = Integer.MAX_VALUE;
		int assetHeight = Integer.MAX_VALUE;
		
		try {
			// Top-level asset directories named "<w>x<h>" are candidate resolutions.
			String[] sizes = Application.instance.getAssets().list("");
			
			Vector possibleWidths = new Vector();
			Vector possibleHeights = new Vector();
			
			// The design size is always a candidate, so the list is never empty and index 0 is
			// always valid.
			possibleWidths.add((int) designWidth);
			possibleHeights.add((int) designHeight);
					
			for(String curDir : sizes) {
				// Names without an "x", or whose parts don't parse as ints, are skipped.
				indexStart = curDir.indexOf("x");
				int dirWidth = -1;
				int dirHeight = -1;
				int index = 0;
				
				if(indexStart != -1) {
					try {
						dirWidth = Integer.parseInt(curDir.substring(0, indexStart));						
						dirHeight = Integer.parseInt(curDir.substring(indexStart+1, curDir.length()));
					}
					catch(Exception ex) {
						dirWidth = -1;
						dirHeight = -1;
					}
					
					if(dirWidth != -1 && dirHeight != -1) {
						// Keep the candidate lists sorted from largest to smallest
						while(  index < possibleWidths.size()
							 && (dirWidth < ((Integer)possibleWidths.elementAt(index)).intValue())
						     ) {
							index++;
						}
						
						while(  index < possibleWidths.size()
						 	 && (dirHeight < ((Integer)possibleHeights.elementAt(index)).intValue())
							 ) {
							 index++;
						}
						
						if(index > possibleWidths.size()) {
							possibleWidths.add(dirWidth);
							possibleHeights.add(dirHeight);
						}
						else {
							// add(index, ...) with index equal to size appends.
							possibleWidths.add(index, dirWidth);
							possibleHeights.add(index, dirHeight);							
						}
					}
				}
			}
			
			// Walks from largest down, keeping the last candidate at least w by h, and stops at
			// the first smaller one. Screen 480x800 picks 480x800; 720x1280 fails at 800x1232, so
			// index 0 stays.
			int chosen = 0;
			for(int i = 0; i < possibleWidths.size(); i++) {
				if(  ((Integer)possibleWidths.elementAt(i)).intValue() 
				   >= w &&  
				     (((Integer)possibleHeights.elementAt(i)).intValue() 
				    >= h)
				) 
				{
					chosen = i;
				}
				else {
					break;
				}

			}
		
			assetWidth = ((Integer)possibleWidths.elementAt(chosen)).intValue();
			assetHeight = ((Integer)possibleHeights.elementAt(chosen)).intValue();

			// The subdirectory is only used off the design size, for example "480x800/".
			if( assetWidth != designWidth || assetHeight != designHeight) {
				assetSubdir = assetWidth+"x"+assetHeight+"/";
				useAssetsRes = true;
			} else {
				assetSubdir = "";
				useAssetsRes = false;
			}

			// Resampling is needed whenever the chosen assets don't match the screen exactly.
			autoScaling = assetWidth != w || assetHeight != h;
		
			Log.d(logTag, "ASSETS CHOSEN " +" width = "+assetWidth+" height = "+assetHeight+" USE_RES_IN_ASSETS "+useAssetsRes+" USE_AUTO_SCALING "+autoScaling);

		}
		catch (IOException ex) {
			Log.e(logTag, "can't get list of asset directories");
		}		
		
		// Example: w 720 over assetWidth 800 gives 0.9.
		widthScale = w / (float) assetWidth;
		heightScale = h / (float) assetHeight;
	}
	
	/** Calculate scale for given resource
	 * 
	 * @param resId numeric constant of resource for which to get scale
	 * @return scale factor for given resource
	 */
	public final float getScale(int resId)
	{
		// widthScale unless resId is in widthScaledIds. That array must be assigned before this is
		// called.
		float rv = widthScale;
		
		for(int id : widthScaledIds)
		{
			if(id == resId)
				rv = heightScale;
		}
		
		return rv;
	}
	
	/** Return a dimension of a resource, i.e. re-calculate this so that a dimension
	 * set for its appropriate resolution will be converted to resolution of the device,
	 * which can be anything
	 * @param orig - the original dimension of a resource,
	 * @param resId - numeric constant of resource, which dimension is to be changed
	 * @return scaled dimension of resource
	 */
	
	public final int scaleDimension(int orig, int resId)
	{
		// The cast truncates: 301 * 0.9 = 270.9 becomes 270.
		return (int) (orig * getScale(resId));	
	}
	
	/** Calculate scale for given resource
	 * 
	 * @param id numeric constant of resource for which to get scale
	 * @return scale factor for given resource
	 */
	public final float getScaleForId(int id)
	{
		 // heightScale if id is in widthScaledIds or heightScaledIds; both arrays must be assigned
		 // first.
		 float scale = widthScale;
		 for ( int sid : widthScaledIds ) {
			if (sid == id) {
			  scale = heightScale;
			}
		 }
			
		for ( int sid : heightScaledIds ) {
			if (sid == id) {
				scale = heightScale;
			}
		}

		return scale;
	}	
	
	/** Return a dimension of a resource, i.e. re-calculate this so that a dimension
	 * set for its appropriate resolution will be converted to resolution of the device,
	 * which can be anything
	 * @param orig - the original dimension of a resource,
	 * @param id - numeric constant of resource, which dimension is to be changed
	 * @return scaled dimension of resource
	 */
	
	public final int scaleDimensionById(int orig, int id)
	{
		return (int) (orig * getScaleForId(id));
	}	
}
