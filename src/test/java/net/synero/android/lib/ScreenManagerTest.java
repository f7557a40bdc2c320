package net.synero.android.lib;

import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import net.synero.android.lib.screen.Container;
import net.synero.android.lib.screen.FocusGroup;
import net.synero.android.lib.screen.ScreenManager;
import net.synero.android.lib.sys.InputState;
import net.synero.android.lib.ui.widget.WidgetGroup;

public class ScreenManagerTest extends LibTest {
    private static final int LEFT_SOFT_KEY = 32768;
    private static final int RIGHT_SOFT_KEY = 65536;

    static final class Menus extends ScreenManager {
        final List<WidgetGroup> pressed = new ArrayList<WidgetGroup>();

        @Override
        public void push(Container container) {
        }

        @Override
        public void layoutItems() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public boolean onPress(Container container, WidgetGroup group) {
            pressed.add(group);
            return true;
        }
    }

    /** the first command a key press sends (the focused item may follow it) */
    private static WidgetGroup press(Menus menus, int key) {
        menus.pressed.clear();
        InputState.resetInput();
        InputState.keyDownBits = key;
        InputState.latch();
        menus.updateOverlay();
        InputState.unlatch();
        return menus.pressed.get(0);
    }

    @Test
    public void eachSoftKeyReachesTheCommandItsLabelShows() {
        Menus menus = new Menus();
        FocusGroup menu = new FocusGroup();
        menu.append(new WidgetGroup(true));
        menus.setRoot(menu);
        ScreenManager.state = 1;
        ScreenManager.transitioning = false;

        // the left key carries OK, GO or YES, which the menus handle as rightCmd
        assertSame(ScreenManager.rightCmd, press(menus, LEFT_SOFT_KEY));
        // the right key carries BACK or NO: leftCmd
        assertSame(ScreenManager.leftCmd, press(menus, RIGHT_SOFT_KEY));
        // the device's back key
        assertSame(ScreenManager.fireCmd, press(menus, 0x40000));
    }
}
