package net.synero.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import net.synero.android.lib.gfx.Camera;
import net.synero.android.lib.gfx.Display;
import net.synero.android.lib.gfx.RenderThread;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.sys.FixedPoint;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GfxTest extends LibTest {
    private static final int ONE = FixedPoint.fixedOne;
    private static final int WHITE = 0xFFFFFFFF;

    /** Draws one triangle through a camera that looks along z, with the near plane at z = 1. */
    private static Bitmap draw(int viewX, int[][] triangle) {
        Camera.viewMatrix = new int[][] { { ONE, 0, 0, 0 }, { 0, ONE, 0, 0 }, { 0, 0, ONE, ONE }, { 0, 0, 0, 0 } };
        Camera.worldPlane.normal = new int[] { 0, 0, ONE };
        Camera.worldPlane.offset = 0;
        Camera.setTransform(null);
        Camera.setViewport(viewX, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(viewX + 200, 200, Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(bitmap);
        g.setColor(WHITE);
        Camera.drawTriangles(g, triangle, new short[] { 0, 1, 2 });
        return bitmap;
    }

    @Test
    public void theCameraDrawsAClippedTriangleWholeAndAViewportOffTheLeftEdge() {
        // one corner behind the near plane: the rest is a four-sided shape, filled to its cut edge
        Bitmap cut = draw(0, new int[][] { { 0, 0, -ONE }, { -2 * ONE, -2 * ONE, 9 * ONE }, { 2 * ONE, -2 * ONE, 9 * ONE } });
        assertEquals(WHITE, cut.getPixel(100, 136));

        // a viewport that starts at x 200 shows a triangle in front of it
        Bitmap shifted = draw(200, new int[][] { { 0, ONE, 2 * ONE }, { -ONE, ONE, 2 * ONE }, { -ONE / 2, -ONE, 2 * ONE } });
        assertEquals(WHITE, shifted.getPixel(325, 60));
    }

    @Test
    public void aRendererStoppedBeforeItsSurfaceHasASizeEnds() throws InterruptedException {
        Display.ready = false;
        RenderThread renderer = new RenderThread(null, null, activity);
        renderer.setDaemon(true);
        renderer.setRunning(true);
        renderer.start();
        renderer.setRunning(false);
        renderer.join(5000);
        assertFalse(renderer.isAlive());
    }
}
