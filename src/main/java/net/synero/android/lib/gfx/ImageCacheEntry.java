/*
 * Cache entry pairing a loaded image with the set of ImageSequence users, stored in a
 * caller-supplied Hashtable keyed by resource id. addImageToCache creates and stores an entry,
 * addPointer and removePointer track users, and removeFromCache disposes of the image and drops
 * the entry only when no users remain.
 */
package net.synero.android.lib.gfx;

import android.util.Log;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import net.synero.android.lib.gfx.draw.Image;

final class ImageCacheEntry {
    private Image  image;
    private Set   pointers;

    /**
     * Loads the resource unscaled, then stores it as the overload below does.
     */
    protected static Image addImageToCache ( final Hashtable cache, final int resID, final ImageSequence pointer ) {
        return ImageCacheEntry.addImageToCache( cache, Image.loadUnscaled(resID), resID, pointer );
    }

    /**
     * Throws NullPointerException when the image is null. Any existing entry under resID is
     * replaced, and a null pointer leaves the set empty.
     */
    protected static Image addImageToCache ( final Hashtable cache, final Image img, final int resID, final ImageSequence pointer ) {
        final ImageCacheEntry entry =  new ImageCacheEntry();
         
        entry.image = img;
        
        if ( entry.image == null ) {
            Log.e( "ImageCache", "addImageToCache Image could not be created resID : " + Integer.toHexString( resID ) );
            throw new NullPointerException( "createCachedImage () :: Image could not be created resID : " + Integer.toHexString( resID ) );
        }

        entry.pointers = new HashSet();

        if ( pointer != null ) {
            entry.pointers.add( pointer );            
        }        
        
        cache.put( resID, entry );        
        
        return entry.image;
    }    
        
    protected final Image getImage() {
        return image;
    }
    
    protected final Image addPointer( final ImageSequence pointer )  {
        if ( this.pointers.contains( pointer ) != true ) {
            this.pointers.add ( pointer );
        }
        
        return image; //returning image for ease of use. 
    } 
    
    /**
     * Returns false and keeps the entry while users remain. Otherwise it disposes of the image,
     * clears the removed entry's fields and returns true, even when nothing was stored under
     * resID.
     */
    protected final boolean removeFromCache( final Hashtable cache, final Integer resID ) {
        boolean empty = true;
        
        if ( this.pointers.isEmpty() ) {        
            //free up the Image
            final ImageCacheEntry entry =  (ImageCacheEntry) cache.remove( resID );
            
            if ( entry != null ) {
                entry.image.dispose();
            
                entry.image = null;
                entry.pointers = null;
                              
            }                       
        } else {
        	empty = false;
        }
        
        return empty;
    }            
    
    protected final Set getPointers() {
    	return this.pointers;
    }
    
    /**
     * Returns false only when pointer was present and other users remain; a pointer not in the set
     * returns true even if the set is not empty.
     */
    protected final boolean removePointer( final ImageSequence pointer ) {
        boolean empty = true;
        
        if ( this.pointers.contains ( pointer ) ) {
            this.pointers.remove( pointer );
            
            if ( !this.pointers.isEmpty() ) {
                empty = false;
            }            
        }
        
        return empty;
    }                
}
