/*
 * Runs the game's top level. init() builds the language manager and the menu screen, then starts
 * rendering. load() then loads sounds, saved options and the game screen. update() sends each
 * step, by currentState, to the menu prompt, the menu overlay or the game. changeState() moves
 * between states: it releases game art when leaving STATE_GAME and reloads it, with the game
 * menus, when entering it. The lifecycle hooks save an unfinished match, release and restore
 * screen images, and stop or record menu music. Screens, state and music choices live in static
 * fields that the other screens read and write.
 */
package net.synero.android.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import net.synero.android.R;
import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.Display;
import net.synero.android.lib.gfx.ScalingConfig;
import net.synero.android.lib.resources.LanguageManager;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.sys.InputState;
import net.synero.android.lib.screen.Container;

public class GameApp extends Application {

    // game states
    public static final int STATE_MENU = 0;
    public static final int STATE_OVERLAY = 1;
    public static final int STATE_GAME = 2;

    /**
     * Wall-clock milliseconds, recorded in init() once the menu screen is current.
     */
    public static long startTime;
    private static String logTag = "GameApp";

    public static GameScreen gameScreen = null;
    public static MainMenuScreen menuScreen = null;
    public static int currentState = STATE_MENU;
    private static int lastState = -1;

    public static boolean initialized = false;

    public static final int[] deltaTable = {
        -1, 1, -1, 1, 1, -1, -1, -1, -1, -1, -1
    };

    public static final int[] musicIds = {
        R.raw.menu, R.raw.win, R.raw.charselect, R.raw.lose, R.raw.confirm,
        R.raw.china2, R.raw.america2, R.raw.europe2
    };
    /**
     * Sound effect resources handed to soundBank.loadSounds() in load().
     */
    public static final int[] sfxIds = {
        R.raw.amr_ball_bounce_01, R.raw.amr_ball_bounce_02, R.raw.amr_ball_bounce_03, R.raw.amr_paddle_02,
        R.raw.amr_paddle_07, R.raw.amr_paddle_08, R.raw.horn, R.raw.waves
    };

    /**
     * Menu track to resume, chosen in doPause(): R.raw.charselect on the character select or world
     * map menu, R.raw.menu elsewhere. It stays -1 until the first such pause.
     */
    public static int currentMusicId = -1;
    /**
     * Loop count for currentMusicId, taken from soundLoopFor(); that gives -1 for both tracks
     * doPause() can choose.
     */
    public static int currentMusicLoop = -1;

    /**
     * Created in init() before the menu screen is built.
     */
    public static LanguageManager languageManager;

    /**
     * Saves the tracker for the mode, then the options. It returns true while a level is active or
     * the match is not over; for example, an inactive level with an unfinished match still returns
     * true.
     */
    public static boolean saveProgress(int mode) {
        // Only one tracker is saved: the challenge tracker for mode 1, the quick-game tracker
        // for any other mode. A null tracker is skipped.
        if (mode == 1) {
            if (GameScreen.challengeTracker != null) {
                GameScreen.challengeTracker.save();
            }
        } else if (GameScreen.quickGameTracker != null) {
            GameScreen.quickGameTracker.save();
        }

        // Options are saved on every call, whatever the mode and even when the tracker is null.
        MainMenuScreen.optionsStore.save();

        return GameScreen.isLevelActive() || !GameScreen.isMatchOver();
    }

    /**
     * Loads the tracker of the given mode (1 challenge, any other the quick game), which restores
     * its match, and reports whether the record held a match in progress.
     */
    public static boolean hasSavedGame(int mode) {
        GameSaveHandler tracker = (mode == 1) ? GameScreen.challengeTracker : GameScreen.quickGameTracker;
        if (tracker == null) {
            return false;
        }
        // Cleared first so that, if load() never reaches readFrom(), a value left by an earlier
        // load is not reported.
        tracker.inProgress = false;
        tracker.load();
        return tracker.inProgress;
    }

    public static void showOverlay(Container root) {
        // changeState() makes the menu screen current before it receives the new root.
        changeState(STATE_OVERLAY);
        menuScreen.setRoot(root);
    }

    /**
     * Also uses STATE_OVERLAY, so update() then runs updateOverlay() rather than
     * checkPromptInput().
     */
    public static void showMenu() {
        changeState(STATE_OVERLAY);
        menuScreen.layoutItems();
    }

    /**
     * Stops rendering unless already suspended. When loaded, it saves a match in progress, then
     * releases menu and game images while holding the renderer holder's lock, so this never
     * overlaps other code synchronized on that object.
     */
    @Override
    public void onStop() {
        try {
            // suspended is set true below when loaded, so a repeated stop skips stopRendering().
            if (!suspended) {
                stopRendering();
            }

            if (loaded) {
                // doPause() reads this flag and then asks GameScreen for the stage music.
                suspended = true;
                if (currentState == STATE_GAME) {
                    // a match stopped midway is saved, as leaving it through its menu saves it
                    saveProgress(MainMenuScreen.currentMode);
                }

                if (Display.renderer != null) {
                    synchronized (Display.renderer.holder) {
                        if (menuScreen != null) {
                            menuScreen.releaseResources();
                        }

                        if (gameScreen != null) {
                            gameScreen.releaseArt();
                        }
                    }
                }

            }
        } catch (Exception e) {
            Log.e(logTag, "\n\n***********\n EXP onStop() " + e.toString() + "\n***********\n\n");
            e.printStackTrace();
        }

        // Exceptions above are caught and logged, so super.onStop() is reached even if saving or
        // releasing fails.
        super.onStop();
    }

    /**
     * Initialize the application.
     */
    @Override
    public final void init() {
        appCode = "spp";
        // Loaded first, ahead of the screens that compute with FixedPoint.
        FixedPoint.loadTables();

        // Scale is updated before the menu screen exists, since screen fields are sized with
        // scaleX() and scaleY(), as WorldMapScreen's are.
        BaseScreen.updateScale();
        languageManager = new LanguageManager();

        menuScreen = new MainMenuScreen();

        menuScreen.loadMenus();

        BaseScreen.setCurrent(menuScreen);
        menuScreen.setResourceName("/plr1logo.png");

        startTime = System.currentTimeMillis();

        BaseScreen.requestRepaint();
        // Rendering starts last, after the menu screen is current and a repaint has been
        // requested.
        startRendering();
    }

    /**
     * Loads the saved options and creates the game screen.
     */
    @Override
    public final void load() {
        // Each of the three loading steps has its own try block. A failure in sound, options or
        // the game screen is logged, and the later steps still run.
        try {
            Runtime.getRuntime().freeMemory();
            soundBank.loadSounds(sfxIds);
            // Sound is on until the player first answers the sound prompt, which the title asks
            // while the menu music plays.
            if (soundBank.isSoundUnset()) {
                soundBank.setEnabled(true);
            }
            // -1 matches soundLoopFor(R.raw.menu), the loop value this track gets elsewhere.
            soundBank.playMusic(R.raw.menu, -1);
        } catch (Exception e) {
            Log.e(logTag, "\n\n***********\n EXP load() loading sound " + e.toString() + "\n***********\n\n");
            e.printStackTrace();
        }

        // load the saved options
        try {
            MainMenuScreen.optionsStore.load();
        } catch (Exception e) {
            Log.e(logTag, "\n\n***********\n EXP load() options startup " + e.toString() + "\n***********\n\n");
            e.printStackTrace();
        }

        Runtime.getRuntime().freeMemory();

        // create the game screen ahead of play
        try {
            // If construction throws, the field is not assigned; restore() and onStop() both
            // null-check gameScreen.
            gameScreen = new GameScreen();
        } catch (Exception e) {
            Log.e(logTag, "\n\n***********\n EXP load() loading GameScreen() " + e.toString() + "\n***********\n\n");
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // Restarts rendering only once loaded is set; init() calls startRendering() on its own.
        if (loaded) {
            startRendering();
        }

        super.onStart();
    }

    /**
     * Reloads the images that onStop() releases; each screen is null-checked, as one may not exist
     * yet.
     */
    @Override
    public final void restore() {
        if (menuScreen != null) {
            menuScreen.reloadResources();
        }

        if (gameScreen != null) {
            gameScreen.reloadArt();
        }
    }

    /**
     * Runs one step of the current state; a value other than the three states does nothing.
     */
    @Override
    public final void update() {
        switch (currentState) {
            case STATE_MENU:
                menuScreen.checkPromptInput();
                break;

            case STATE_OVERLAY:
                menuScreen.updateOverlay();
                break;

            case STATE_GAME:
                gameScreen.updateGame();
                break;
        }
    }

    @Override
    public final void doPause() {
        // suspended is set by onStop() while loaded, so a pause after a stop requests the stage
        // music first.
        if (Application.suspended) {
            GameScreen.requestStageMusic();
        }

        if (soundBank != null) {
            // Unless keepSound is set, the menu track to resume is recorded, but only while the
            // menu screen is current. Then all sound stops and the music is released.
            if (!instance.keepSound) {
                if (BaseScreen.currentScreen != null && BaseScreen.currentScreen == menuScreen) {
                    if (MainMenuScreen.current == MainMenuScreen.characterSelectMenu || MainMenuScreen.current == MainMenuScreen.worldMapMenu) {
                        currentMusicId = R.raw.charselect;
                    } else {
                        currentMusicId = R.raw.menu;
                    }

                    currentMusicLoop = soundLoopFor(currentMusicId);
                }


                soundBank.stopAllSounds();
                soundBank.releaseMusic();
            }

            // Cleared on every pause that has a sound bank, so a keepSound request covers one
            // pause only.
            keepSound = false;
        } else {
            Log.w(logTag, "SoundBank is Null");
        }


        // The screen's onPause() runs only on the first of repeated pause calls; paused stays true
        // until doResume().
        if (paused == false) {
            try {
                if (BaseScreen.currentScreen != null) {
                    BaseScreen.currentScreen.onPause();
                }

            } catch (Exception e) {
                Log.e(logTag, "\n\n***********\n EXP doPause()  " + e.toString() + "\n***********\n\n");
                e.printStackTrace();
            }
        }

        paused = true;

    }

    @Override
    public final void doResume() {
        if (paused) {
            paused = false;
            // Set on each resume that follows a pause; repeated resumes skip this block.
            GameScreen.screenDirty = true;

            // Precedence makes this height >= 480 OR (neither character select nor world map is
            // current). A screen 320 high on the world map skips the ad call; the same screen on
            // another menu makes it.
            if (BaseScreen.screenHeight >= 480
                    || MainMenuScreen.current != MainMenuScreen.characterSelectMenu && MainMenuScreen.current != MainMenuScreen.worldMapMenu) {
                if (adManager != null) {
                    adManager.setAdMode((byte) 1);
                }
            }
        }
    }

    @Override
    public final void configureScaling() {
        // With inJustDecodeBounds, BitmapFactory fills outWidth and outHeight without decoding
        // pixels, so the cutscene image's size becomes the design size.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(Application.resources, R.raw.pngcutscene_0, opts);
        ScalingConfig.designWidth = opts.outWidth;
        ScalingConfig.designHeight = opts.outHeight;

        ScalingConfig.heightScaledIds = new int[]{
            R.raw.pngbg_hawaii, R.raw.pngbg_japan, R.raw.pngbg_london, R.raw.pngcutscene_0, R.raw.pngcutscene_1, R.raw.pngcutscene_2, R.raw.pnggradient_overlay
        };

        ScalingConfig.widthScaledIds = new int[]{
            R.raw.pngbeachsea_00, R.raw.pngbeachsea_01, R.raw.pngbeachsea_02, R.raw.pngbeachsea_03,
            R.raw.pngbeachsea_04, R.raw.pngbeachsea_05, R.raw.pngbeachsea_06, R.raw.pngbeachsea_07,
            R.raw.pngbg_0, R.raw.pngbg_1, R.raw.pngbg_2, R.raw.pngbg_water_0, R.raw.pngbg_water_2, R.raw.pnglondonboat,
            R.raw.pnglondonmask
        };

    }

    @Override
    public final void checkLock() {
        if (menuScreen != null) {
            menuScreen.isLocked();
        }
    }

    @Override
    public final void refreshScreen() {
        // Clips are reset before the current menu, if there is one, lays its items out again.
        menuScreen.setMenuClips();

        if (MainMenuScreen.current != null) {
            MainMenuScreen.current.layoutItems();
        }
    }

    /**
     * Returns the loop value for a music id: 1 for win, lose and confirm, and -1 for every other
     * id, listed or not. For example, R.raw.charselect reaches the default and gets -1.
     */
    public static int soundLoopFor(final int soundId) {
        int loopCount;

        switch (soundId) {
            case R.raw.menu:
            case R.raw.america2:
            case R.raw.china2:
            case R.raw.europe2:
            default:
                loopCount = -1;
                break;

            case R.raw.win:
            case R.raw.lose:
                loopCount = 1;
                break;
            case R.raw.confirm:
                loopCount = 1;
                break;
        }

        return loopCount;
    }

    @Override
    protected void onDestroy() {
        // These fields are static and outlive the activity, so they are cleared here and a later
        // start does not see the old screens or state.
        menuScreen = null;
        gameScreen = null;
        currentState = STATE_MENU;

        super.onDestroy();
    }

    public static void changeState(int state) {
        // syncFrame() runs before any image is released or the screen is swapped.
        syncFrame();

        switch (currentState) {
            case STATE_GAME:
                // Game images are dropped whenever STATE_GAME is left, even when changing to
                // STATE_GAME again; reloadArt() below brings them back.
                gameScreen.releaseArt();
                break;

            case STATE_MENU:
            case STATE_OVERLAY:
                break;
        }

        // Garbage collection is requested after game art is released and before the new state's
        // art is loaded.
        System.gc();

        currentState = state;
        // Both side arrows are unbounded on every change, whatever the target state.
        BaseScreen.sideArrows[0].bounded = false;
        BaseScreen.sideArrows[1].bounded = false;

        switch (currentState) {

            case STATE_MENU:
                BaseScreen.setCurrent(menuScreen);
                // Both menu states queue the menu track in MainMenuScreen.pendingSoundId.
                MainMenuScreen.pendingSoundId = R.raw.menu;
                break;

            case STATE_OVERLAY:
                BaseScreen.setCurrent(menuScreen);
                MainMenuScreen.pendingSoundId = R.raw.menu;
                break;

            case STATE_GAME:
                // Screens under 480 high set ad mode 1 on entering a game.
                if (BaseScreen.screenHeight < 480) {
                    adManager.setAdMode((byte) 1);
                }

                // Set before reloadArt(), initMenus() and refresh(), so all three see MENU_HIDDEN.
                GameScreen.gameMenu.state = GameScreen.MENU_HIDDEN;

                gameScreen.reloadArt();
                gameScreen.initMenus();
                GameScreen.gameMenu.refresh();
                BaseScreen.setCurrent(gameScreen);

                // restartState() runs after the game screen is current and its art and menus are
                // ready.
                GameScreen.restartState();

                break;
        }

        // Input is reset after every change, whatever the target state.
        InputState.resetInput();
    }
}
