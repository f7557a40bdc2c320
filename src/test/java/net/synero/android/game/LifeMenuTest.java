package net.synero.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.ads.AdView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

import net.synero.android.lib.gfx.Host;
import net.synero.android.lib.gfx.HostedTest;
import net.synero.android.lib.screen.ScreenManager;
import net.synero.android.lib.screen.ScrollTextLayout;
import net.synero.android.lib.sys.AdManager;
import net.synero.android.lib.sys.Application;

/** What the main menu shows beside its own entries: the ad banner and the operator's link. */
public class LifeMenuTest extends HostedTest {

    /** The banner view of the given kind in the layout, or null. */
    private View banner(Class<?> kind) {
        ViewGroup parent = (ViewGroup) host.display.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (kind.isInstance(parent.getChildAt(i))) {
                return parent.getChildAt(i);
            }
        }
        return null;
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.frames(2);
    }

    /** Gives the descriptor these lines instead of the shipped ones, for the next instance. */
    private static void descriptor(String... lines) throws Exception {
        Hashtable<String, String> keys = new Hashtable<>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            keys.put(line.substring(0, colon), line.substring(colon + 1).trim());
        }
        Field field = Application.class.getDeclaredField("descriptor");
        field.setAccessible(true);
        field.set(null, keys);
    }

    @Test
    public void bannerShowsAtTopHidesOnShortCharacterSelectAndFallsBack() {
        host = new Host(320, 470);
        host.toMainMenu();
        View adView = banner(AdView.class);
        assertEquals(1, AdManager.adMode);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(0, adView.getTop());
        int top = MainMenuScreen.mainMenu.bounds.y;

        // hidden, the layout gives the banner's room back; shown again, the menus move down
        Application.adManager.setAdMode((byte) 0);
        host.frames(1);
        Application.instance.updateLayout();
        assertEquals(top - AdManager.adHeight, MainMenuScreen.mainMenu.bounds.y);
        Application.adManager.setAdMode((byte) 1);
        host.frames(2);
        assertEquals(top, MainMenuScreen.mainMenu.bounds.y);

        // short screens: no banner in character select, not even after a pause
        host.tap(160, 125);
        host.frames(30);
        host.tap(160, 166);
        host.frames(30);
        host.tap(30, 455);
        host.frames(30);
        assertSame(MainMenuScreen.characterSelectMenu, ScreenManager.current);
        host.controller.pause();
        host.controller.resume();
        host.frames(2);
        assertEquals(0, AdManager.adMode);
        assertEquals(View.GONE, adView.getVisibility());
        host.tap(300, 455);
        host.frames(30);
        assertEquals(View.VISIBLE, adView.getVisibility());

        // a new banner is asked for on the refresh timer
        long asked = AdManager.lastRequestTime;
        idle(31);
        assertTrue(AdManager.lastRequestTime > asked + 30000);

        // the banner service fails: the other source takes its place, and after it fails too,
        // the first comes back
        Application.adManager.b();
        host.frames(1);
        assertNull(banner(AdView.class));
        assertNotNull(banner(ImageView.class));
        idle(6);
        assertNull(banner(ImageView.class));
        assertSame(adView, banner(AdView.class));
    }

    @Test
    public void gameLinkAddsMenuEntryThatOpensTheStore() throws Exception {
        descriptor("MIDlet-Version: 1.0.0", "GameLinkEnabled: true", "GameLinkName: More games",
                "GameUrl: http://games.example.com");
        host = new Host(480, 800);
        host.toMainMenu();
        assertSame(MainMenuScreen.getMoreGamesItem, MainMenuScreen.mainMenu.items.lastElement());
        host.tap(240, 390); // focus, then choose
        host.frames(10);
        host.tap(240, 390);
        host.frames(10);
        Intent store = shadowOf(host.controller.get()).getNextStartedActivity();
        assertEquals("market://details?id=net.synero.android", store.getDataString());
    }

    @Test
    public void operatorModeThreeShowsItsMessage() throws Exception {
        descriptor("MIDlet-Version: 1.0.0", "Operator-Mode: 3", "Operator-Message: More games at our site",
                "Operator-URL: http://games.example.com", "Operator-Logo:");
        host = new Host(480, 800);
        host.toMainMenu(); // the sound prompt's answer leads to the message
        assertTrue(ScreenManager.current instanceof ScrollTextLayout);
        host.tap(60, 770);
        host.frames(30);
        assertSame(MainMenuScreen.mainMenu, ScreenManager.current);
    }

    @After
    public void backToShippedDescriptor() {
        MainMenuScreen.operatorMode = 0; // mode 3 outlives an instance that read it
    }
}
