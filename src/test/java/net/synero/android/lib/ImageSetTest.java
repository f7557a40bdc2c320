/*
 * Checks how image sets are loaded. A set read from its index gives named groups with frame counts
 * and sizes. Releasing the set empties their frame images, and reloading a group loads them again.
 * Frames keyed by hand share one image when their keys repeat. A frame's width and height are
 * scaled by separate factors.
 */
package net.synero.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import net.synero.android.R;
import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.ImageSet;
import net.synero.android.lib.gfx.ScalingConfig;

public class ImageSetTest extends LibTest {
    @Test
    public void theIndexGivesEachGroupItsFramesAndTheirImages() {
        ImageSet menu = new ImageSet("/menu.is", true);
        ImageSequence icons = menu.getGroup("button-icon");
        // ok, no and back
        assertEquals(3, icons.frameCount);
        ImageSequence playerBar = menu.getGroup("player-bar");
        assertEquals(2, playerBar.frameCount);
        // Frame 1 of the player bar is 360 by 32.
        assertEquals(360, playerBar.getWidth(1));
        assertEquals(32, playerBar.getHeight(1));
        assertNotNull(playerBar.getFrameImage(1));
        // An unknown group name gives null.
        assertNull(menu.getGroup("no-such-group"));

        menu.release();
        // Release also reaches groups handed out before it.
        assertNull(icons.getFrameImage(0));
        icons.reload();
        assertNotNull(icons.getFrameImage(2));
    }

    @Test
    public void framesKeepTheirOwnImagesAndScaleEachAxisByItsFactor() {
        // frames sharing an image, not side by side
        ImageSequence stars = new ImageSequence();
        // Three frames, then a key for each: frames 0 and 2 use the same resource.
        stars.init((byte) 0, 3, "stars");
        stars.setFrameKey(0, R.raw.pngstar_00);
        stars.setFrameKey(1, R.raw.pngstar_01);
        stars.setFrameKey(2, R.raw.pngstar_00);
        stars.reload();
        // The repeated key yields the very same bitmap object, while a different key yields
        // another one.
        assertSame(stars.getFrameImage(0), stars.getFrameImage(2));
        assertNotSame(stars.getFrameImage(0), stars.getFrameImage(1));

        // an extended frame halved in height and doubled in width
        ScalingConfig.autoScaling = true;
        ImageSequence frame = new ImageSequence();
        frame.init((byte) 2, 1, "frame");
        ScalingConfig.autoScaling = false;
        frame.setSourceFrameRect(0, 0, 0, 100, 40, 10, 20, 100, 40);
        // scaleFrame is private and is called by reflection for frame 0, with x factor 2 and y
        // factor 0.5. The 100 by 40 frame becomes 200 by 20.
        ReflectionHelpers.callInstanceMethod(frame, "scaleFrame", ClassParameter.from(int.class, 0),
                ClassParameter.from(float.class, 2f), ClassParameter.from(float.class, 0.5f));
        assertEquals(200, frame.getWidth(0));
        assertEquals(20, frame.getHeight(0));
    }
}
