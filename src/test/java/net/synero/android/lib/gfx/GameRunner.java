package net.synero.android.lib.gfx;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import net.synero.android.game.GameApp;
import net.synero.android.lib.sys.Application;

/**
 * Starts the game with Robolectric as its host and plays a script of steps (-Dscript=FILE). Robolectric
 * cannot lock a canvas, so this runs the render loop's body itself: each frame advances the clock by
 * one fixed step, runs the app's tick and paints the current screen into the Display's bitmap.
 * Not part of the test run: start it with -Dtest=GameRunner (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.synero.android", shadows = HostSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRunner {
    static final long FRAME_MS = 33;

    ActivityController<GameApp> controller;
    Display display;
    int width;
    int height;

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

    void step(String[] a) throws Exception {
        switch (a[0]) {
            case "size":
                start(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                break;
            case "frames":
                frames(Integer.parseInt(a[1]));
                break;
            case "tap":
                touch(MotionEvent.ACTION_DOWN, num(a[1]), num(a[2]));
                frames(1);
                touch(MotionEvent.ACTION_UP, num(a[1]), num(a[2]));
                frames(1);
                break;
            case "drag":
                drag(num(a[1]), num(a[2]), num(a[3]), num(a[4]), Integer.parseInt(a[5]));
                break;
            case "key":
                key(KeyEvent.keyCodeFromString("KEYCODE_" + a[1]));
                break;
            case "shot":
                shot(a[1]);
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "stop":
                controller.stop();
                break;
            case "start":
                controller.restart();
                break;
            case "rotate":
                rotate();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + a[0]);
        }
    }

    static float num(String s) {
        return Float.parseFloat(s);
    }

    /** Creates the activity, gives its Display a surface of the asked size and runs the loading step. */
    void start(int w, int h) {
        width = w;
        height = h;
        // a phone 320 dp wide, as the ad banner sizes assume
        RuntimeEnvironment.setQualifiers("w320dp-h" + (h * 320 / w) + "dp-port-" + (w / 2) + "dpi");
        givePlayersMedia();
        controller = Robolectric.buildActivity(GameApp.class).setup();
        display = Application.display;
        display.surfaceChanged(display.getHolder(), PixelFormat.RGB_565, w, h);
        if (!Application.loaded) {
            Application.instance.loadGame();
        }
    }

    /** Robolectric's MediaPlayer plays only sources it has been told about: tell it about all. */
    static void givePlayersMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** The render loop's body, once per frame. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            if (Display.ready) {
                Application.instance.tick();
                display.touchInput.reset();
                Display.resources.paint(display.touchInput);
            }
        }
    }

    void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        display.dispatchTouchEvent(e);
        e.recycle();
    }

    void drag(float x1, float y1, float x2, float y2, int n) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(1);
        for (int i = 1; i <= n; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / n, y1 + (y2 - y1) * i / n);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(1);
    }

    void key(int code) {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(1);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(1);
    }

    void shot(String file) throws Exception {
        File f = new File(file);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        // the Display's bitmap with the views laid over it, such as the ad banner
        Bitmap screen = display.touchInput.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(screen);
        ViewGroup parent = (ViewGroup) display.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v != display && v.getVisibility() == View.VISIBLE) {
                canvas.save();
                canvas.translate(v.getLeft(), v.getTop());
                canvas.clipRect(0, 0, v.getWidth(), v.getHeight());
                v.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    void rotate() {
        boolean toLandscape = Application.resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(toLandscape ? "+land" : "+port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }
}
