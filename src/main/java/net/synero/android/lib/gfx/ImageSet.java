/*
 * Builds named ImageSequence groups from a binary ".idx" index, with each frame getting a resource
 * id and rectangle data read from the stream. The constructor opens the index from assets or raw
 * resources and passes it to loadIndex, then registers the set in a static table by its parsed
 * name. loadIndex reads a header, then frame records whose layout depends on per-frame format bits
 * and the set-wide formatFlags, and optionally a trailing block of rectangle-only groups. reload
 * and release walk every group. With autoScaling on, reload then evicts each sequence's pending
 * ids from ImageCache, and decodeCoords splits such a rewritten id back into its parts.
 */
package net.synero.android.lib.gfx;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.synero.android.R;
import net.synero.android.lib.gfx.draw.Image;
import net.synero.android.lib.resources.ResourceLoader;
import net.synero.android.lib.sys.Application;

public final class ImageSet 
{
	/**
	 * Filled only when name was set, which needs a stream that opened, and emptied by
	 * clearInstances.
	 */
	private static Hashtable instances = new Hashtable();// <String, ImageSet>
	public static int defaultResId = R.raw.america2;
	/**
	 * Added to every auto-scaled frame id in loadIndex and subtracted again in decodeCoords.
	 */
	public static int baseOffset = 0x10000000;
	public static int defaultFlags = 0;

    private String[] fileNames;
    /**
     * Bit 1 means each frame carries a character code for text, and bit 4 means a block of
     * rectangle-only groups follows the frames.
     */
    public byte formatFlags;
    private Hashtable groups;// <String, ImageSequence>
    private String name;
    /**
     * Gets one character per frame, in read order, when formatFlags bit 1 is set.
     */
    public String text;

    public ImageSet(String str, boolean reloadNow) {
    	fileNames = null;
        groups = new Hashtable();
        text = "";

        InputStream stream;
        
		Application.keepAlive();
		// Either way the opened name is str plus ".idx", for example "x" opens "x.idx".
		if(ScalingConfig.useAssetsRes)
		{
			stream = Application.loader.openAsset((new StringBuilder()).append(str).append(".").append("idx").toString());
		}else
		{
			stream = Application.loader.openRawResource((new StringBuilder()).append(str).append(".").append("idx").toString());
		}
        
        // On a null stream name stays null, so the set is not registered and keeps no groups.
        if(stream != null){
        	loadIndex(str, stream, reloadNow);
        }else{
        	Log.e("ImageSet", "\n\n*******************************************************\n" +
            "Error: Unable to open "+str+"\n" +
            "*******************************************************\n\n");  	
        }
        
        if(name != null){
        	instances.put(name, this);
        }
        Application.keepAlive();
    }

    public static Image findTexture(String fileName) {
        return Image.loadByName(fileName);
    }

	public static void clearInstances() {
		instances.clear();
	}
    
    public final ImageSequence getGroup(String key) {
		return (ImageSequence)groups.get(key);
	}
    
    private void loadIndex(String str, InputStream stream, boolean reloadNow){
    	DataInputStream data = new DataInputStream(stream);
		Application.keepAlive();
        // Drops the first character and everything from the first dot, so "/city.idx" gives
        // "city"; a str with no dot makes substring(1, -1) throw here, outside the try.
        name = str.substring(1, str.indexOf("."));
        try {
        	
            // counts images across all groups and also bounds the group loop below
            int imgIdx = 0;

            // These two header shorts are read only to keep the stream aligned; their values are
            // unused.
            data.readShort();
            formatFlags = data.readByte();
            data.readShort();
            int groupCount = data.readShort();
            while(imgIdx < groupCount) 
            {
                int frameCount = data.readShort();
                String name = data.readUTF();
                // A repeated group name reuses the existing sequence, and init runs only the first
                // time, so a later frameCount is not applied to it.
                ImageSequence imgSeqOut = (ImageSequence)groups.get(name);
                if(imgSeqOut == null)
                {
                    imgSeqOut = new ImageSequence();
                    groups.put(name, imgSeqOut);
                    imgSeqOut.init(formatFlags, frameCount, name);
                }

                int k = 0;
                while(k < frameCount) 
                {
                    byte imgFormat = data.readByte();
                    byte imgNo = data.readByte();
                    int dimensionX = 0;
                    int dimensionY = 0;
                    int extra0X = 0;
                    int extra0Y = 0;
                    int extra1X = 0;
                    int extra1Y = 0;
                    int extra2X = 0;
                    int extra2Y = 0;
                    int imgCharacter = -1;

                    {
                	 String imgFileName = null;

                     // Pads single digits to two, so imgNo 3 gives "city_03.png" and 12 gives
                     // "city_12.png".
                     if(imgNo > 9)
                     {
                         imgFileName = this.name + "_" + imgNo+ ".png";
                     } else
                     {
                         imgFileName = this.name + "_" + 0 + imgNo+ ".png";
                     }
                     int fidRef = ResourceLoader.getResourceIdByName(imgFileName);
                     int fid = fidRef;
    				if(ScalingConfig.autoScaling){
    					// Replaces the high 16 bits' nOff with nOff + imgIdx and adds baseOffset;
    					// for a fidRef whose high half equals nOff, with imgIdx 2, decodeCoords
    					// later returns {2, fidRef}.
    					int nOff = defaultResId >> 16;
    				    fid = fid - (nOff << 16) + ((nOff + imgIdx) << 16) + baseOffset;
                    }
                     imgSeqOut.setFrameKey(k, fid);
                                          
                     // With format bit 4, extra0 comes from two bytes and three shorts are
                     // skipped, leaving the dimensions at 0; otherwise four shorts are read.
                     if((imgFormat & 4) != 0)
                     {
                    	 extra0X = data.readByte();
                    	 extra0Y = data.readByte();
                         for(int l1 = 0; l1 < 3; l1++)
                        	 data.readShort();

                     } else
                     {
                    	 dimensionX = data.readShort();
                    	 dimensionY = data.readShort();
                    	 extra0X = data.readShort();
                    	 extra0Y = data.readShort();
                     }
                     
                     // Bits 1 and 2 each add one optional short pair after the base fields, and
                     // the read order must follow the writer's layout.
                     if((imgFormat & 1) != 0)
                     {
                    	 extra1X = data.readShort();
                    	 extra1Y = data.readShort();
                     } 
                     if((imgFormat & 2) != 0)
                     {
                    	 extra2X = data.readShort();
                    	 extra2Y = data.readShort();
                     }
                     if((formatFlags & 1) != 0)
                    	 imgCharacter = data.readShort();
                     
                     if(ScalingConfig.autoScaling)
                     {
                    	 imgSeqOut.setSourceFrameRect(k , dimensionX, dimensionY, extra0X, extra0Y, extra1X, extra2X, extra1Y, extra2Y);                    	 
                    	 // Scale lookups use the unrewritten fidRef, not the shifted fid stored in
                    	 // the frame.
                    	 imgSeqOut.scaleFrame(k, Display.settings.getScale(fidRef), Display.settings.getScaleForId(fidRef));
                     }else{
                    	 imgSeqOut.setFrameRectExtended(k , dimensionX, dimensionY, extra0X, extra0Y, extra1X, extra2X, extra1Y, extra2Y);
                     }                     
                    }
                     if((formatFlags & 1) != 0)
                     {
                         if(!(imgCharacter != -1))
                         {
                            Log.e("ImageSet", new StringBuilder().append("Assertion Failure: ").append(imgCharacter != -1).append("\n").append("ImageSet.java[184]").toString());
                            try
                            {
                                throw new Exception();
                            }
                            catch(Exception exception)
                            {
                                exception.printStackTrace();
                            }
                         }
                         text += (char)imgCharacter;
                     }
                     // imgIdx is never reset between groups, so every frame in the set gets a
                     // distinct id offset.
                     imgIdx++;
                     k++;
                }
            }            
            // Groups in this block always replace any same-named sequence, with format 0 and only
            // a rectangle per frame.
            if((formatFlags & 4) != 0) 
            {
                groupCount = data.readShort();
                int l = 0;
                while(l < groupCount) 
                {
                    int frameCount = data.readShort();
                    String groupName = data.readUTF();
                    groups.get(groupName);
                    ImageSequence group = new ImageSequence();
                    groups.put(groupName, group);
                    group.init((byte)0, frameCount, groupName);
                    
                    int x;
                    int y;
                    int width;
                    int height;
                    
                    for(int k2 = 0; k2 < frameCount; k2++)
                    {
                        x = data.readShort();
                        y = data.readShort();
                        width = data.readShort();
                        height = data.readShort();
                        group.setFrameRectExtended(k2, x, y, width, height, 0, 0, 0, 0);
                        l++;
                    }
                }                
            }
            data.close();
        }
        catch(IOException ioexception)
        {
            Log.e("ImageSet", "\n\n*******************************************************\n" +
            "Failed reading imageset "+ioexception.toString()+" "+name+"\n" +
            "*******************************************************\n\n");  	
            // The close error is ignored; the IOException itself was already logged.
            try {
                data.close();
            } catch (IOException e) { }
        }
        // This runs even after a failed read, over whatever groups were built before the error.
        if(reloadNow){
        	reload();
        }
        Application.keepAlive();
	}

	public static int[] decodeCoords(int fid) {
		int imageColumn;
		int imageRow;
		int[] refCoord = new int[2];

		// Ids whose top byte is 127 are returned as {0, fid}; others reverse the loadIndex rewrite
		// into {image index, original id}.
		if ((fid >> 24) != 127) {
			fid -= baseOffset;
			int nOff = defaultResId >> 16;
			imageColumn = (fid >> 16) - nOff;
			// The char cast keeps the low 16 bits, and adding nOff << 16 rebuilds an id in the
			// default resource's range.
			imageRow = (char) (fid) + (nOff << 16);
			refCoord[0] = imageColumn;
			refCoord[1] = imageRow;
		} else {
			refCoord[0] = 0;
			refCoord[1] = fid;
		}

		return refCoord;
	}
    
    
	public static void init() 
    {
	}
	
	public final void release() {			
		// The check only logs, so with null groups the elements call below still throws.
		if(!(groups != null))
        {
            Log.w("ImageSet", new StringBuilder().append("Assertion Failure: ").append(groups != null).append("\n").append("ImageSet.java[352]").toString());
            try
            {
                throw new Exception();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
        
        
        // Every sequence is released, and groups stay in the table so reload can bring them back.
        Enumeration elements = groups.elements();
        do {
			if (!elements.hasMoreElements()) {
				break;
			}
			
			ImageSequence img = (ImageSequence)elements.nextElement();
				
			img.release();
        }while (true);
    }
	
	public final void reload() {
    	
    	// Any exception here is logged and ends the pass, so later sequences are not reloaded or
    	// evicted.
    	try {    	
    		if(!(groups != null)){
                Log.w("ImageSet", new StringBuilder().append("Assertion Failure: ").append(groups != null).append("\n").append("ImageSet.java[364]").toString());
                try
                {
                    throw new Exception();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        	
        	Enumeration elements = groups.elements();
        	do {
				if (!elements.hasMoreElements()) {
					break;
				}
				ImageSequence img = (ImageSequence)elements.nextElement();
	        	img.reload();
        	}while (true);
        	
        	// Eviction runs only after every sequence has finished reload.
        	if(ScalingConfig.autoScaling){
        		Enumeration gps = groups.elements();
        		do {
    				if (!gps.hasMoreElements()) {
    					break;
    				}
    				ImageSequence img = (ImageSequence)gps.nextElement();
    				// pendingIds is cast to Vector<Integer>, and each id is evicted from
    				// ImageCache for this sequence.
    				for( Integer fid:(Vector<Integer>)img.pendingIds){
    					ImageCache.evictFrom(fid.intValue(), img);
    				}
            	}while (true);
        	}        	
    	}catch(Exception e)
    	{
    		Log.e("ImageSet", "Exception in ImageSet.reloadImages()"+name, e);
    	}
    }
}
