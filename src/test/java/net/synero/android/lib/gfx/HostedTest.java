package net.synero.android.lib.gfx;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs with Robolectric as the game's host: real pixels, a SurfaceView with a surface, and the
 * game's own clock calls (System.currentTimeMillis) following the host's clock, so runs repeat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.synero.android", shadows = HostSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostedTest {
    protected Host host;

    @After
    public void destroyGame() {
        if (host != null) {
            host.controller.destroy();
        }
    }
}
