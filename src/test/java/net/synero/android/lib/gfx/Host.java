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
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import net.synero.android.game.GameApp;
import net.synero.android.lib.sys.Application;

/**
 * The host's part of running the game under Robolectric, which cannot lock a canvas: it creates
 * GameApp, gives its Display a surface of the asked size, and runs the render loop's body frame by
 * frame, advancing the clock by one fixed step a frame.
 */
public final class Host {
    public static final long FRAME_MS = 33;

    public final ActivityController<GameApp> controller;
    public final Display display;
    private final int width;
    private final int height;

    /** Creates the activity, gives its Display a w x h surface and runs the loading step. */
    public Host(int w, int h) {
        width = w;
        height = h;
        // a phone 320 dp wide, as the ad banner sizes assume
        RuntimeEnvironment.setQualifiers("w320dp-h" + (h * 320 / w) + "dp-port-" + (w / 2) + "dpi");
        // Robolectric's MediaPlayer plays only sources it has been told about: tell it about all.
        // Its own end of a looping track starts the track again and its handler schedules the next
        // end as well, doubling the queued ends with every loop: this end winds the track back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.events.clear();
            info.scheduleEventAtOffset(2000, (player, shadow) -> {
                if (player.isLooping()) {
                    ReflectionHelpers.setField(shadow, "startTime", SystemClock.uptimeMillis());
                    shadow.setCurrentPosition(0);
                } else {
                    shadow.doStop();
                    shadow.invokeCompletionListener();
                }
            });
            return info;
        });
        controller = Robolectric.buildActivity(GameApp.class).setup();
        display = Application.display;
        display.surfaceChanged(display.getHolder(), PixelFormat.RGB_565, w, h);
        if (!Application.loaded) {
            Application.instance.loadGame();
        }
    }

    /** Past the title with a tap, to the sound prompt that follows it while the music plays. */
    public void passTitle() {
        frames(43);
        tap(width / 2, height / 2);
        frames(20);
    }

    /** Past the title and the sound prompt (yes, the left soft key) to the main menu. */
    public void toMainMenu() {
        passTitle();
        tap(width / 8, height - 15);
        frames(30);
    }

    /** The render loop's body, once per frame. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            if (Display.ready) {
                Application.instance.tick();
                display.offscreenGraphics.reset();
                Display.screen.paint(display.offscreenGraphics);
            }
        }
    }

    public void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        display.dispatchTouchEvent(e);
        e.recycle();
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(1);
    }

    /** Presses at x1,y1, moves to x2,y2 over n frames and lets go. */
    public void drag(float x1, float y1, float x2, float y2, int n) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(1);
        for (int i = 1; i <= n; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / n, y1 + (y2 - y1) * i / n);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(1);
    }

    public void key(int code) {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(1);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(1);
    }

    /** The screen as drawn: the Display's bitmap with the views laid over it (the ad banner). */
    public Bitmap screen() {
        Bitmap screen = display.offscreenGraphics.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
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
        return screen;
    }

    public void shot(String file) throws Exception {
        File f = new File(file);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Turns the device between portrait and landscape; the surface keeps its size. */
    public void rotate() {
        boolean toLandscape = Application.resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(toLandscape ? "+land" : "+port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }
}
