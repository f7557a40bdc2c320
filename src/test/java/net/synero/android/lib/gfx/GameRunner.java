package net.synero.android.lib.gfx;

import android.view.KeyEvent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game with Robolectric as its host and plays the script of steps given by -Dscript=FILE,
 * printing each step and the app's log. Not part of the test run: the README tells how to start it.
 * Steps: size W H (first), frames N, tap X Y, drag X1 Y1 X2 Y2 N, key NAME (an Android key name
 * such as DPAD_LEFT, BACK, MENU, 5, STAR), shot FILE.png, pause, resume, stop, start, rotate.
 */
public class GameRunner extends HostedTest {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            String[] a = line.trim().split("\\s+");
            if (a[0].isEmpty() || a[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            step(a);
        }
    }

    private void step(String[] a) throws Exception {
        switch (a[0]) {
            case "size":
                host = new Host(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                break;
            case "frames":
                host.frames(Integer.parseInt(a[1]));
                break;
            case "tap":
                host.tap(num(a[1]), num(a[2]));
                break;
            case "drag":
                host.drag(num(a[1]), num(a[2]), num(a[3]), num(a[4]), Integer.parseInt(a[5]));
                break;
            case "key":
                host.key(KeyEvent.keyCodeFromString("KEYCODE_" + a[1]));
                break;
            case "shot":
                host.shot(a[1]);
                break;
            case "pause":
                host.controller.pause();
                break;
            case "resume":
                host.controller.resume();
                break;
            case "stop":
                host.controller.stop();
                break;
            case "start":
                host.controller.restart();
                break;
            case "rotate":
                host.rotate();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + a[0]);
        }
    }

    private static float num(String s) {
        return Float.parseFloat(s);
    }
}
