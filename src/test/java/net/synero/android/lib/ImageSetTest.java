package net.synero.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.ImageSet;

public class ImageSetTest extends LibTest {
    @Test
    public void theIndexGivesEachGroupItsFramesAndTheirImages() {
        ImageSet menu = new ImageSet("/menu.is", true);
        ImageSequence icons = menu.getGroup("button-icon");
        // ok, no and back
        assertEquals(3, icons.frameCount);
        ImageSequence playerBar = menu.getGroup("player-bar");
        assertEquals(2, playerBar.frameCount);
        assertEquals(360, playerBar.getWidth(1));
        assertEquals(32, playerBar.getHeight(1));
        assertNotNull(playerBar.getFrameImage(1));
        assertNull(menu.getGroup("no-such-group"));

        menu.release();
        assertNull(icons.getFrameImage(0));
        icons.reload3();
        assertNotNull(icons.getFrameImage(2));
    }
}
