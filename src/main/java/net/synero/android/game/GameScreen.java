package net.synero.android.game;

import android.util.Log;

import net.synero.android.R;
import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.Camera;
import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.ImageSet;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.resources.LanguageManager;
import net.synero.android.lib.screen.Container;
import net.synero.android.lib.screen.FocusGroup;
import net.synero.android.lib.sys.AdManager;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.sys.InputState;
import net.synero.android.lib.sys.VectorMath;
import net.synero.android.lib.ui.BitmapFont;
import net.synero.android.lib.ui.cell.CompositeCell;
import net.synero.android.lib.ui.widget.WidgetGroup;
import net.synero.android.lib.ui.widget.WidgetListener;

/**
 * The match screen. GameLogic holds the rules and the ball; this screen runs its phases (0 info,
 * 1 serve, 2 in play, 3 replay, 4 outcome, 5 match summary), moves the human's paddle (side 0)
 * from touch and keys and the computer's (side 1) toward GameLogic's targets, answers the hooks
 * GameLogic calls, and draws the table in 3D through Camera with the HUD over it. A level is won
 * by the first to win GAMES_TO_WIN games.
 */
public final class GameScreen extends BaseScreen
{
    public static final String TAG = "GameScreen";

    static final int PHASE_INFO = 0;
    static final int PHASE_SERVE = 1;
    static final int PHASE_PLAY = 2;
    static final int PHASE_REPLAY = 3;
    static final int PHASE_OUTCOME = 4;
    static final int PHASE_SUMMARY = 5;

    /** Games a player must win to take the level. */
    public static final int GAMES_TO_WIN = 2;

    /** gameMenu.state: hidden while the match runs, shown while it waits. */
    public static final int MENU_HIDDEN = 1;
    public static final int MENU_SHOWN = 2;

    /**
     * Ranges that GameLogic.updateShotAngles lerps by a character's skill into shotAngles: the
     * sideways speed and the depth speed toward or away from the net, in control units a second;
     * the reaction rate a second (planAiShot allows its quick shots when half of its inverse fits
     * in the time the ball needs); the height speed up and down, in control units a second.
     */
    public static final int sideSpeedMin = FixedPoint.parse("0.6");
    public static final int sideSpeedMax = FixedPoint.parse("1.8");
    public static final int depthSpeedMin = FixedPoint.parse("0.6");
    public static final int depthSpeedMax = FixedPoint.parse("1.8");
    public static final int reactionRateMin = FixedPoint.fixedTwo;
    public static final int reactionRateMax = FixedPoint.fixedSix;
    public static final int heightSpeedMin = FixedPoint.parse("0.8");
    public static final int heightSpeedMax = FixedPoint.parse("2.4");

    public static GameLogic gameState;
    public static GameSaveHandler quickGameTracker;
    public static GameSaveHandler challengeTracker;
    public static GameMenu gameMenu;

    /** Set by GameSaveHandler while it restores a match, so startLevel keeps the saved sides. */
    public static boolean loadingGame = false;
    /** Set on resume: the camera and the menu are laid out again before the next paint. */
    public static boolean screenDirty = true;
    /** True from startLevel until the level is decided. */
    public static boolean matchResultPending = false;
    /** The forced-win cheat: GameLogic titles the outcome FORCED WIN. */
    public static boolean forceWinUsed = false;
    /** The unlock-all cheat; MainMenuScreen consumes it on the new-opponent screen. */
    public static boolean unlockAllUsed = false;
    /** The human's smash is ready (shown) and, once hit, flying (trail). */
    public static boolean smashShown = false;
    public static boolean smashTrail = false;

    /** 0 Japan, 1 Hawaii, 2 London: the world-map location of the level. */
    public static int stageId = 0;
    /** The longest rally ever played, saved with the options. */
    public static int bestRally = 0;
    /** Returns in the current rally; GameLogic counts them. */
    public static int rallyCount = 0;
    /** Games won in this level by each side. */
    public static int[] setScores = new int[2];

    /**
     * The shot of the next hit: 0 plain, 1 smash, 2 left, 3 right (as the hitter faces), 4
     * topspin, 5 backspin. The computer's comes from planAiShot's shotKind, the human's from the
     * gesture at the hit.
     */
    public static int shotVariant = 0;
    /** Per side, the sideways lean of a smash, -1 to 1. */
    public static int[] smashLean = new int[2];
    /** The sideways speed of the side being moved or planned, read by planAiShot. */
    public static int playerSpeed = FixedPoint.fixedOne;
    /**
     * The human's recent gesture, one total per shot variant (2 left, 3 right, 4 up, 5 down), in
     * swipe units of 100 layout pixels. Each fades within a fraction of a second.
     */
    public static int[] gestureTotals = new int[6];
    /** Per side, the time left of the swing shown after a hit. */
    public static int[] swingTimes = new int[2];

    /** The language-dependent art: the SMASH (frame 0) and REPLAY (frame 1) banners. */
    public static ImageSet localizedSheet = null;
    public static ImageSequence localizedSprites = null;

    private static final int SERVE_DELAY = FixedPoint.fixedOne;
    /** The server's spinRate: its paddle just above the table, from where a serve clears the net. */
    private static final int SERVE_HEIGHT = FixedPoint.fixedSixteenth;
    private static final int OUTCOME_TIME = FixedPoint.parse("2.5");
    private static final int MIN_WAIT = FixedPoint.fixedHalf;
    private static final int SWING_TIME = FixedPoint.fixedQuarter;
    private static final int REPLAY_SAMPLES = 48;
    /** History samples a second in the replay: recorded at 16, so it runs at half speed. */
    private static final int REPLAY_RATE = FixedPoint.fixedEight;
    private static final int TRAIL_LENGTH = 8;

    private static final int SPIN_LIMIT = FixedPoint.parse("1.2");
    private static final int ANGLE_MIN = FixedPoint.parse("-2.0");
    private static final int ANGLE_MAX = FixedPoint.fixedOne;
    private static final int RATE_MIN = FixedPoint.parse("-0.3");
    private static final int RATE_MAX = FixedPoint.fixedOne;

    /** A drag across the whole width or height moves the paddle this far in control units. */
    private static final int DRAG_SPAN_X = FixedPoint.parse("2.4");
    private static final int DRAG_SPAN_Y = FixedPoint.fixedThree;
    private static final int KEY_SPEED = FixedPoint.parse("1.5");
    private static final int KEY_GESTURE = FixedPoint.fixedSix;
    private static final int GESTURE_DECAY = FixedPoint.fixedSix;
    private static final int SHOT_THRESHOLD = FixedPoint.parse("0.35");
    private static final int FULL_SWIPE = FixedPoint.parse("1.2");
    private static final int SMASH_LEVEL = FixedPoint.parse("1.2");
    /** A smash needs the ball this high where the paddle meets it. */
    private static final int SMASH_HEIGHT = GameLogic.tableHeight + GameLogic.netHeightAboveTable + FixedPoint.fixedTwo;

    private static final int BALL_RADIUS = FixedPoint.parse("0.35");
    private static final int TABLE_THICKNESS = FixedPoint.parse("0.6");
    private static final int LINE_HALF_WIDTH = FixedPoint.parse("0.1");

    private static final int[] EYE = { 0, FixedPoint.fromInt(-58), FixedPoint.fromInt(56) };
    private static final int[] LOOK_AT = { 0, FixedPoint.fromInt(6), 0 };
    private static final int[] CAMERA_SIDE = { -FixedPoint.fixedOne, 0, 0 };
    /** 40 degrees in 256ths of a turn. */
    private static final int FIELD_OF_VIEW = FixedPoint.parse("28.44");
    private static final int FAR_CLIP = FixedPoint.fromInt(400);

    private static final int[] stageMusic = { R.raw.china2, R.raw.america2, R.raw.europe2 };
    private static final int[] floorColours = { 0xFF4A3020, 0xFFC8B078, 0xFF3C3C44 };
    private static final int SEA_FRAMES = 8;
    private static final int SCENE_PERIOD = FixedPoint.fromInt(1000);

    private static final short[] QUAD = { 0, 1, 2, 0, 2, 3 };
    private static final int[][] tablePoints = new int[6 + 5 * 4][];
    private static final short[] tableTop = { 0, 1, 2, 0, 2, 3 };
    private static final short[] tableFront = { 4, 5, 1, 4, 1, 0 };
    private static final short[] tableLines = new short[5 * 6];

    private static boolean levelActive = false;
    private static boolean matchOver = true;
    private static boolean gameEnded = false;
    private static boolean replayShown = false;
    private static boolean musicPending = false;
    private static int matchBestRally = 0;

    private static String messageTitle = null;
    private static String messageBody = null;

    private static int replayStart = 0;
    private static int replayLength = 0;
    private static int replayPosition = 0;

    private static boolean fingerDown = false;
    private static float fingerX = 0;
    private static float fingerY = 0;

    private static int[][] trail = new int[TRAIL_LENGTH][3];
    private static int trailHead = 0;
    private static int trailCount = 0;

    private static ImageSequence backdrop = null;
    private static ImageSequence waterLayer = null;
    private static ImageSequence[] seaFrames = null;
    private static ImageSequence boat = null;
    private static ImageSequence boatMask = null;
    private static int artStage = -1;
    private static int sceneTime = 0;
    private static int boatX = 0;

    private static int[][] projectionMatrix = new int[4][4];
    private static int[][] viewMatrix = new int[4][4];
    private static int[] cameraForward = new int[3];
    private static int[] cameraUp = new int[3];
    private static int[] projected = new int[4];
    private static int[] scratch = new int[3];
    private static int[] groundPoint = new int[3];
    private static int horizonY = 0;

    static
    {
        int hw = GameLogic.halfCourtWidth;
        int hl = GameLogic.halfCourtLength;
        int top = GameLogic.tableHeight;
        tablePoints[0] = new int[] { -hw, -hl, top };
        tablePoints[1] = new int[] { hw, -hl, top };
        tablePoints[2] = new int[] { hw, hl, top };
        tablePoints[3] = new int[] { -hw, hl, top };
        tablePoints[4] = new int[] { -hw, -hl, top - TABLE_THICKNESS };
        tablePoints[5] = new int[] { hw, -hl, top - TABLE_THICKNESS };
        // the white lines: both ends, both sides and the centre line
        addLine(0, -hw, -hl, hw, -hl);
        addLine(1, -hw, hl, hw, hl);
        addLine(2, -hw, -hl, -hw, hl);
        addLine(3, hw, -hl, hw, hl);
        addLine(4, 0, -hl, 0, hl);
    }

    /**
     * A strip LINE_HALF_WIDTH either side of a line along x or y on the table top.
     */
    private static void addLine(int line, int x0, int y0, int x1, int y1)
    {
        int base = 6 + line * 4;
        int dx = (y0 == y1) ? 0 : LINE_HALF_WIDTH;
        int dy = (y0 == y1) ? LINE_HALF_WIDTH : 0;
        int top = GameLogic.tableHeight;
        tablePoints[base] = new int[] { x0 - dx, y0 - dy, top };
        tablePoints[base + 1] = new int[] { x1 - dx, y1 - dy, top };
        tablePoints[base + 2] = new int[] { x1 + dx, y1 + dy, top };
        tablePoints[base + 3] = new int[] { x0 + dx, y0 + dy, top };
        for (int i = 0; i < 6; i++)
        {
            tableLines[line * 6 + i] = (short)(base + QUAD[i]);
        }
    }

    public GameScreen()
    {
        gameState = new GameLogic();
        quickGameTracker = new GameSaveHandler(this, Application.context, "quickgame");
        challengeTracker = new GameSaveHandler(this, Application.context, "challenge");
        gameMenu = new GameMenu();
        setupCamera();
        // GameApp only makes this screen current, so it takes input and paints from the start.
        active = true;
    }

    // ========== Level ==========

    /**
     * Starts a level at a world-map location with the two characters chosen on character select.
     * GameSaveHandler calls it with loadingGame set and then puts the saved values back.
     */
    public static void startLevel(int location)
    {
        stageId = location;

        if (!loadingGame)
        {
            GameLogic.setSides(CharacterSelectScreen.p1Index, CharacterSelectScreen.p2Index);
        }

        setScores[0] = 0;
        setScores[1] = 0;
        matchBestRally = 0;
        gameEnded = false;
        replayShown = false;
        unlockAllUsed = false;
        matchResultPending = true;
        matchOver = false;
        levelActive = true;
        musicPending = true;
        gameState.setupRally();
    }

    /**
     * A level has been started and not left through its summary.
     */
    public static boolean isLevelActive()
    {
        return levelActive;
    }

    /**
     * No undecided match is held: none was started, or the level has been decided.
     */
    public static boolean isMatchOver()
    {
        return matchOver;
    }

    /**
     * GameApp calls this last on entering the game. Without a level started (resuming from the
     * menu), the saved match of the current mode is loaded.
     */
    public static void restartState()
    {
        if (!levelActive)
        {
            if (MainMenuScreen.currentMode == 1)
            {
                challengeTracker.load();
            }
            else
            {
                quickGameTracker.load();
            }

            loadStageArt();
        }

        musicPending = true;
        fingerDown = false;
        trailCount = 0;
        screenDirty = true;
        // the About screen's corner arrows would take touches meant for the paddle
        resetTouchArrows();
    }

    /**
     * Called on pause: the location music starts again when the match next updates.
     */
    public static void requestStageMusic()
    {
        musicPending = true;
    }

    // ========== Hooks GameLogic calls ==========

    public static void showMessage(String body, String title)
    {
        messageBody = body;
        messageTitle = title;
    }

    public static void onStateChange(int newPhase)
    {
        GameLogic gs = gameState;

        switch (newPhase)
        {
            case PHASE_INFO:
                showMessage(null, LanguageManager.getLocalizedString(R.string.game_info_game) + " " + (setScores[0] + setScores[1] + 1));

                if (stageId == 1 && !loadingGame)
                {
                    Application.soundBank.playSound(GameApp.sfxIds[7]);
                }
                break;
            case PHASE_SERVE:
                replayShown = false;
                trailCount = 0;
                // Both sides go back to their places, and the server steps up to its end line
                // and holds its paddle low; the human can still step sideways to aim.
                gs.initState();
                gs.spinAngle[gs.activeSide] = 0;
                gs.spinRate[gs.activeSide] = SERVE_HEIGHT;

                if (GameLogic.isAiSide(gs.activeSide))
                {
                    showMessage(null, null);
                }
                else
                {
                    showMessage(LanguageManager.getLocalizedString(R.string.game_info_tap_to_serve), null);
                }
                break;
            case PHASE_PLAY:
                showMessage(null, null);
                break;
            case PHASE_REPLAY:
                showMessage(null, null);
                replayLength = Math.min(gs.historyCount, REPLAY_SAMPLES);
                replayStart = gs.historyHead - replayLength;

                if (replayStart < 0)
                {
                    replayStart += gs.historyPos.length;
                }

                replayPosition = 0;
                break;
            case PHASE_OUTCOME:
                // The message comes from GameLogic just before this call.
                if (rallyCount > matchBestRally)
                {
                    matchBestRally = rallyCount;
                }

                if (rallyCount > bestRally)
                {
                    bestRally = rallyCount;
                }
                break;
            case PHASE_SUMMARY:
                showMessage(null, null);
                matchResultPending = false;
                matchOver = true;

                if (!loadingGame)
                {
                    int jingle = (setScores[0] > setScores[1]) ? R.raw.win : R.raw.lose;
                    Application.soundBank.playMusic(jingle, GameApp.soundLoopFor(jingle));
                }
                break;
            default:
                break;
        }
    }

    /**
     * GameLogic has ended a game, won by winningSide. The level ends once a side has
     * GAMES_TO_WIN; in challenge mode a won level clears the opponent.
     */
    public static void recordMatchWin()
    {
        int winner = gameState.winningSide;
        setScores[winner] += 1;
        gameEnded = true;

        if (setScores[winner] >= GAMES_TO_WIN)
        {
            matchResultPending = false;
            matchOver = true;

            if (winner == 0 && MainMenuScreen.currentMode == 1)
            {
                clearOpponent();
            }

            MainMenuScreen.optionsStore.save();
        }
    }

    /**
     * Marks the beaten opponent cleared and unlocks the next one; with every opponent cleared,
     * character select shows its trophy and the credits follow.
     */
    private static void clearOpponent()
    {
        CharacterSelectScreen.cleared[CharacterSelectScreen.p2Index] = true;
        boolean allCleared = true;

        for (int i = 0; i < CharacterSelectScreen.cleared.length; i++)
        {
            if (!CharacterSelectScreen.cleared[i])
            {
                allCleared = false;
            }
        }

        if (allCleared)
        {
            CharacterSelectScreen.state = 6;
            CharacterSelectScreen.creditsPending = true;
        }
        else
        {
            for (int i = 0; i < CharacterSelectScreen.unlocked.length; i++)
            {
                if (CharacterSelectScreen.unlocked[i] == 0)
                {
                    MainMenuScreen.unlockOpponent(i);
                    break;
                }
            }
        }
    }

    /**
     * The ball has bounced on the receiver's side: the gesture that picks the return starts
     * afresh.
     */
    public static void resetGesture()
    {
        for (int i = 0; i < gestureTotals.length; i++)
        {
            gestureTotals[i] = 0;
        }
    }

    /**
     * The ball has crossed the net into side's half (and, at the toss, is in the server's hand):
     * the computer plans its shot.
     */
    public static void onBallIncoming(int side)
    {
        if (GameLogic.isAiSide(side))
        {
            int[] angles = GameLogic.getShotAngles(side);
            playerSpeed = angles[0];
            gameState.planAiShot(side);
            // planAiShot's kinds are the shot variants.
            shotVariant = GameLogic.shotKind;

            if (GameLogic.secondaryShotKind == 2)
            {
                smashLean[side] = -angles[4];
            }
            else if (GameLogic.secondaryShotKind == 3)
            {
                smashLean[side] = angles[4];
            }
            else
            {
                smashLean[side] = 0;
            }
        }
    }

    /**
     * side is hitting now: its shot is settled. The computer's kind has been in shotVariant since
     * it planned, as the rules before this call may have changed it; the human's comes from the
     * gesture.
     */
    public static void settleShot(int side)
    {
        if (GameLogic.isAiSide(side))
        {
            GameLogic.lastShotDistance = FixedPoint.multiply(GameLogic.shotParam, GameLogic.getShotAngles(side)[2]);
            return;
        }

        int variant = 0;
        int amount = SHOT_THRESHOLD;

        for (int v = 2; v < 6; v++)
        {
            if (gestureTotals[v] > amount)
            {
                variant = v;
                amount = gestureTotals[v];
            }
        }

        if (smashShown)
        {
            variant = 1;
            amount = Math.max(amount, gestureTotals[4]);
            smashLean[side] = FixedPoint.clamp(FixedPoint.divide(gestureTotals[3] - gestureTotals[2], Math.max(gestureTotals[4], FixedPoint.fixedOne)), -FixedPoint.fixedOne, FixedPoint.fixedOne);
        }

        shotVariant = variant;
        GameLogic.lastShotDistance = FixedPoint.clamp(FixedPoint.divide(amount, FULL_SWIPE), 0, FixedPoint.fixedOne);
    }

    /**
     * side has just hit: its swing shows, and the human's gesture starts afresh.
     */
    public static void onPlayerHit(int side)
    {
        swingTimes[side] = SWING_TIME;

        if (!GameLogic.isAiSide(side))
        {
            resetGesture();
        }
    }

    /**
     * Moves a computer side toward the target GameLogic.updateHistory gives it, at its
     * character's speeds. Once it has taken in the incoming ball (its cooldown over), its depth
     * and height follow the ball through GameLogic's tracking flags.
     */
    public static void updatePlayer(int step, int side)
    {
        GameLogic gs = gameState;
        gs.updateHistory(side);
        int[] target = GameLogic.lastPositions[side];
        int[] angles = GameLogic.getShotAngles(side);
        int[] pos = gs.positions[side];
        playerSpeed = angles[0];

        boolean receiving = (gs.phase == PHASE_PLAY) && (gs.servingSide == side) && (gs.hitCount >= 0);
        boolean tracking = receiving && (gs.cooldown[side] <= 0);
        gs.netFlags[side] = tracking;
        gs.pointFlags[side] = tracking;

        // The server stays put while its toss is in the air.
        if (!((gs.phase == PHASE_PLAY) && (gs.hitCount == -2) && (gs.activeSide == side)))
        {
            int width = FixedPoint.lerp(FixedPoint.divide(FixedPoint.abs(pos[1]), GameLogic.courtLength), GameLogic.halfCourtWidth, GameLogic.courtWidth);
            int wanted = FixedPoint.clamp(FixedPoint.divide(target[0], width), -SPIN_LIMIT, SPIN_LIMIT);
            int reach = FixedPoint.multiply(playerSpeed, step);
            int diff = wanted - gs.accumulatedSpin[side];
            gs.accumulatedSpin[side] += FixedPoint.clamp(diff, -reach, reach);

            // time spent ready for the coming ball
            if (receiving && FixedPoint.abs(diff) <= reach)
            {
                GameLogic.idleTicks += step;
            }
        }

        if (!tracking)
        {
            // Targets are taken by their distance from the net.
            int wanted = FixedPoint.clamp(FixedPoint.divide(GameLogic.halfCourtLength - FixedPoint.abs(target[1]), GameLogic.quarterCourtLength), ANGLE_MIN, ANGLE_MAX);
            int reach = FixedPoint.multiply(angles[1], step);
            gs.spinAngle[side] += FixedPoint.clamp(wanted - gs.spinAngle[side], -reach, reach);

            wanted = FixedPoint.clamp(FixedPoint.divide(target[2] - GameLogic.defaultHeight, GameLogic.defaultHeight), RATE_MIN, RATE_MAX);
            reach = FixedPoint.multiply(angles[5], step);
            gs.spinRate[side] += FixedPoint.clamp(wanted - gs.spinRate[side], -reach, reach);
        }
    }

    /**
     * The human's side 0: dragging or the D-pad moves the paddle, and the same movement, with
     * fire for the smash, builds the gesture settleShot reads at the hit. While the ball comes
     * in, the paddle's depth and height follow it; before its own serve it only moves sideways,
     * and while its toss is in the air it holds still.
     */
    public final void updatePlayerInput(int step)
    {
        GameLogic gs = gameState;

        if (!GameLogic.isHumanTurn())
        {
            return;
        }

        boolean receiving = (gs.phase == PHASE_PLAY) && (gs.servingSide == 0) && (gs.hitCount >= 0);
        boolean tossing = (gs.phase == PHASE_PLAY) && (gs.hitCount == -2) && (gs.activeSide == 0);
        boolean serving = (gs.phase == PHASE_SERVE) && (gs.activeSide == 0);
        gs.netFlags[0] = receiving;
        gs.pointFlags[0] = receiving;

        int keep = Math.max(0, FixedPoint.fixedOne - FixedPoint.multiply(step, GESTURE_DECAY));

        for (int i = 0; i < gestureTotals.length; i++)
        {
            gestureTotals[i] = FixedPoint.multiply(gestureTotals[i], keep);
        }

        // The finger's movement since the last call.
        float x = dragX;
        float y = dragY;
        int dx = 0;
        int dy = 0;

        if (InputState.isHeld(2048))
        {
            if (fingerDown)
            {
                dx = (int)(x - fingerX);
                dy = (int)(y - fingerY);
            }

            fingerDown = true;
        }
        else
        {
            fingerDown = false;
        }

        fingerX = x;
        fingerY = y;

        int spinMove = FixedPoint.multiplySigned(FixedPoint.divide(FixedPoint.fromInt(dx), FixedPoint.fromInt(screenWidth)), DRAG_SPAN_X);
        int angleMove = FixedPoint.multiplySigned(FixedPoint.divide(FixedPoint.fromInt(-dy), FixedPoint.fromInt(screenHeight)), DRAG_SPAN_Y);
        int swipeX = FixedPoint.divide(FixedPoint.fromInt(dx), FixedPoint.fromInt(scaleX(100)));
        int swipeY = FixedPoint.divide(FixedPoint.fromInt(-dy), FixedPoint.fromInt(scaleY(100)));

        if (swipeX < 0)
        {
            gestureTotals[2] -= swipeX;
        }
        else
        {
            gestureTotals[3] += swipeX;
        }

        if (swipeY > 0)
        {
            gestureTotals[4] += swipeY;
        }
        else
        {
            gestureTotals[5] -= swipeY;
        }

        int keyMove = FixedPoint.multiply(KEY_SPEED, step);
        int keyGesture = FixedPoint.multiply(KEY_GESTURE, step);

        if (InputState.isHeld(2))
        {
            spinMove -= keyMove;
            gestureTotals[2] += keyGesture;
        }

        if (InputState.isHeld(4))
        {
            spinMove += keyMove;
            gestureTotals[3] += keyGesture;
        }

        if (InputState.isHeld(1))
        {
            angleMove += keyMove;
            gestureTotals[4] += keyGesture;
        }

        if (InputState.isHeld(8))
        {
            angleMove -= keyMove;
            gestureTotals[5] += keyGesture;
        }

        if (!tossing)
        {
            gs.accumulatedSpin[0] = FixedPoint.clamp(gs.accumulatedSpin[0] + spinMove, -SPIN_LIMIT, SPIN_LIMIT);

            if (!receiving && !serving && angleMove != 0)
            {
                gs.spinAngle[0] = FixedPoint.clamp(gs.spinAngle[0] + angleMove, ANGLE_MIN, ANGLE_MAX);
            }
        }

        // A hard upward swipe, or fire, on a high ball readies the smash.
        if (receiving && !smashShown && (gs.positions[0][2] > SMASH_HEIGHT) && ((gestureTotals[4] >= SMASH_LEVEL) || InputState.isHeld(0x10)))
        {
            smashShown = true;

            if (gestureTotals[4] < SMASH_LEVEL)
            {
                gestureTotals[4] = SMASH_LEVEL;
            }
        }
    }

    // ========== Frame update ==========

    public final void updateGame()
    {
        try
        {
            GameLogic gs = gameState;

            if (musicPending && gs.phase != PHASE_SUMMARY)
            {
                int music = stageMusic[stageId];
                Application.soundBank.playMusic(music, GameApp.soundLoopFor(music));
            }

            musicPending = false;

            if (gameMenu.state == MENU_SHOWN)
            {
                gameMenu.update();
                return;
            }

            // back, menu or the right soft key: the match waits under the menu
            if (InputState.isJustPressed(0x40000 | 0x80000 | 65536))
            {
                openMenu();
                return;
            }

            if (cheatsEnabled)
            {
                checkCheats();
            }

            int delta = Application.frameDelta;
            // wraps after 1000 seconds, so the scenery offsets stay within range
            sceneTime = (sceneTime + delta) % SCENE_PERIOD;
            updateScenery(delta);

            for (int side = 0; side < 2; side++)
            {
                swingTimes[side] = Math.max(0, swingTimes[side] - delta);
            }

            switch (gs.phase)
            {
                case PHASE_INFO:
                    gs.updateFrame();

                    if (gs.phaseTime >= gs.phaseLimit)
                    {
                        gs.setPhase(PHASE_SERVE);
                    }
                    break;
                case PHASE_SERVE:
                    // places both sides from their control values first, so that a computer
                    // server holds the stance it took, and holds the ball in the server's hand
                    gs.updateFrame();

                    for (int side = 0; side < 2; side++)
                    {
                        if (GameLogic.isAiSide(side))
                        {
                            updatePlayer(delta, side);
                        }
                        else
                        {
                            updatePlayerInput(delta);
                        }
                    }

                    if (GameLogic.isAiSide(gs.activeSide) ? (gs.phaseTime >= SERVE_DELAY) : confirmed())
                    {
                        gs.prepareServe();
                        gs.setPhase(PHASE_PLAY);
                    }
                    break;
                case PHASE_PLAY:
                    // GameLogic steps the ball, calls updatePlayerInput and updatePlayer, and ends
                    // the rally itself.
                    gs.updateFrame();
                    updateTrail();
                    break;
                case PHASE_REPLAY:
                    replayPosition += FixedPoint.multiply(delta, REPLAY_RATE);

                    if (FixedPoint.toInt(replayPosition) >= replayLength || confirmed())
                    {
                        endOutcome();
                    }
                    break;
                case PHASE_OUTCOME:
                    gs.updateFrame();

                    if (gs.phaseTime >= OUTCOME_TIME || (gs.phaseTime >= MIN_WAIT && confirmed()))
                    {
                        endOutcome();
                    }
                    break;
                case PHASE_SUMMARY:
                    gs.updateFrame();

                    if (gs.phaseTime >= MIN_WAIT && confirmed())
                    {
                        leaveLevel();
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "\n\n*******************************************************\n EXP updateGame() " + e.toString() + "\n*******************************************************\n\n");
            e.printStackTrace();
        }
    }

    /**
     * A tap, fire or the left soft key.
     */
    private static boolean confirmed()
    {
        return InputState.isJustPressed(32768 | 0x10) || (InputState.isJustReleased(2048) && flickDetected);
    }

    /**
     * After the outcome: a replay after a winning smash, then the summary once the level is
     * decided, else the next game or the next serve.
     */
    private static void endOutcome()
    {
        GameLogic gs = gameState;

        if (!replayShown && smashTrail && gs.lastWinner == 0 && gs.historyCount > 0)
        {
            replayShown = true;
            gs.setPhase(PHASE_REPLAY);
        }
        else if (!matchResultPending)
        {
            gs.setPhase(PHASE_SUMMARY);
        }
        else if (gameEnded)
        {
            gameEnded = false;
            gs.setupRally();
        }
        else
        {
            gs.setPhase(PHASE_SERVE);
        }
    }

    /**
     * Leaves the summary: the record of this mode is saved without the match, and the menu takes
     * over (a challenge winner goes on, a loser gets the retry message).
     */
    private static void leaveLevel()
    {
        levelActive = false;
        GameApp.saveProgress(MainMenuScreen.currentMode);
        GameApp.menuScreen.returnFromMatch();
    }

    private static void openMenu()
    {
        gameMenu.state = MENU_SHOWN;
        gameMenu.refresh();
    }

    /**
     * With cheats on: the star key or a tap on your own name and score forces a win; the hash key
     * or a tap on the opponent's unlocks every opponent (and forces the win too).
     */
    private static void checkCheats()
    {
        if (!matchResultPending || gameState.phase > PHASE_PLAY)
        {
            return;
        }

        boolean hudTap = InputState.isJustPressed(2048) && (pressStartY < hudTop() + hudHeight());

        if (InputState.isJustPressed(0x4000) || (hudTap && pressStartX < screenWidth / 4))
        {
            forceWin();
        }
        else if (InputState.isJustPressed(0x2000) || (hudTap && pressStartX > screenWidth - screenWidth / 4))
        {
            int last = -1;

            for (int i = 0; i < CharacterSelectScreen.unlocked.length; i++)
            {
                if (CharacterSelectScreen.unlocked[i] == 0)
                {
                    CharacterSelectScreen.unlocked[i] = 1;
                    last = i;
                }
            }

            // In challenge mode the new-opponent screen shows one of them.
            if (last != -1 && MainMenuScreen.currentMode == 1)
            {
                MainMenuScreen.unlockOpponent(last);
            }

            unlockAllUsed = true;
            forceWin();
        }
    }

    /**
     * Gives the human the point that wins this game and, with it, the level.
     */
    private static void forceWin()
    {
        GameLogic gs = gameState;
        forceWinUsed = true;
        setScores[0] = GAMES_TO_WIN - 1;
        gs.scoreCount[0] = 10;
        gs.scoreCount[1] = Math.min(gs.scoreCount[1], 9);
        gs.lastWinner = 0;
        gs.lastOutcome = 4;
        gs.setPhase(PHASE_OUTCOME);
    }

    private static void updateTrail()
    {
        if (smashTrail)
        {
            int[] ball = gameState.ballPosition;
            trail[trailHead][0] = ball[0];
            trail[trailHead][1] = ball[1];
            trail[trailHead][2] = ball[2];
            trailHead = (trailHead + 1) % TRAIL_LENGTH;

            if (trailCount < TRAIL_LENGTH)
            {
                trailCount++;
            }
        }
        else
        {
            trailCount = 0;
        }
    }

    /**
     * The London boat crosses from right to left, sounding its horn as it sets off.
     */
    private static void updateScenery(int delta)
    {
        if (boat != null)
        {
            boatX -= FixedPoint.multiply(delta, FixedPoint.fromInt(scaleX(60)));

            if (FixedPoint.toInt(boatX) < -boat.getWidth(0))
            {
                boatX = FixedPoint.fromInt(screenWidth + scaleX(200));
                Application.soundBank.playSound(GameApp.sfxIds[6]);
            }
        }
    }

    // ========== Art ==========

    public final void initMenus()
    {
        gameMenu.build();
    }

    public final void releaseArt()
    {
        Application.flushFrame();

        if (localizedSheet != null)
        {
            localizedSheet.release();
        }

        releaseStageArt();
    }

    public final void reloadArt()
    {
        if (GameApp.currentState != GameApp.STATE_GAME)
        {
            return;
        }

        try
        {
            Application.beginFrame();

            if (localizedSheet == null)
            {
                localizedSheet = new ImageSet("/gametext_" + LanguageManager.getCurrentLanguage() + ".is", true);
                localizedSprites = localizedSheet.getGroup("gametext");
            }
            else
            {
                localizedSheet.reload();
            }

            loadStageArt();
        }
        catch (Exception e)
        {
            Log.e(TAG, "\n\n*******************************************************\n EXP reloadArt() " + e.toString() + "\n*******************************************************\n\n");
            e.printStackTrace();
        }

        screenDirty = true;
    }

    /**
     * The backdrop of the stage and its water, sea or boat layers.
     */
    private static void loadStageArt()
    {
        if (backdrop != null && artStage == stageId)
        {
            return;
        }

        releaseStageArt();
        artStage = stageId;
        backdrop = ImageSequence.loadNamed("/bg_" + stageId + ".png");

        switch (stageId)
        {
            case 0:
                waterLayer = ImageSequence.loadNamed("/bg_water_0.png");
                break;
            case 1:
                seaFrames = new ImageSequence[SEA_FRAMES];

                for (int i = 0; i < SEA_FRAMES; i++)
                {
                    seaFrames[i] = ImageSequence.loadNamed("/beachsea_0" + i + ".png");
                }
                break;
            case 2:
                waterLayer = ImageSequence.loadNamed("/bg_water_2.png");
                boat = ImageSequence.loadNamed("/londonboat.png");
                boatMask = ImageSequence.loadNamed("/londonmask.png");
                boatX = FixedPoint.fromInt(screenWidth);
                break;
            default:
                break;
        }
    }

    private static void releaseStageArt()
    {
        if (backdrop != null)
        {
            backdrop.release();
        }

        if (waterLayer != null)
        {
            waterLayer.release();
        }

        if (seaFrames != null)
        {
            for (int i = 0; i < seaFrames.length; i++)
            {
                seaFrames[i].release();
            }
        }

        if (boat != null)
        {
            boat.release();
            boatMask.release();
        }

        backdrop = null;
        waterLayer = null;
        seaFrames = null;
        boat = null;
        boatMask = null;
        artStage = -1;
    }

    // ========== Drawing ==========

    /**
     * Draws text centred across the screen with its top at y.
     */
    public static void drawTextLine(Graphics g, BitmapFont font, String text, int y)
    {
        font.drawText(g, text, (screenWidth - font.measure(text)) / 2, y, visibleRect);
    }

    private static void setupCamera()
    {
        VectorMath.subtract(cameraForward, LOOK_AT, EYE);
        VectorMath.normalize3(cameraForward, cameraForward);
        // up is the forward direction turned a quarter turn about the x axis
        cameraUp[0] = 0;
        cameraUp[1] = -cameraForward[2];
        cameraUp[2] = cameraForward[1];
        Camera.setViewport(0, screenWidth, screenHeight);
        Camera.setProjection(projectionMatrix, FixedPoint.fixedOne, FAR_CLIP, FIELD_OF_VIEW, FixedPoint.divide(FixedPoint.fromInt(screenWidth), FixedPoint.fromInt(screenHeight)));
        Camera.setAxes(viewMatrix, EYE, CAMERA_SIDE, cameraUp, cameraForward);
        Camera.setCameraView(viewMatrix, projectionMatrix, EYE);
        project(tablePoints[3]);
        horizonY = projected[1];
    }

    /**
     * Projects a world point; the screen position lands in projected[0] and [1] as pixels.
     */
    private static void project(int[] point)
    {
        Camera.projectPoint(projected, point);
        projected[0] = FixedPoint.toInt(projected[0]);
        projected[1] = FixedPoint.toInt(projected[1]);
    }

    /**
     * The on-screen size in pixels of a length across the view at a world point.
     */
    private static int pixelSize(int[] point, int size)
    {
        scratch[0] = point[0] + size;
        scratch[1] = point[1];
        scratch[2] = point[2];
        project(scratch);
        int x = projected[0];
        project(point);
        return Math.max(1, Math.abs(x - projected[0]));
    }

    private static void fillCircle(Graphics g, int x, int y, int radius, int colour)
    {
        g.setColor(colour);
        g.fillArc(x - radius, y - radius, radius * 2, radius * 2);
    }

    @Override
    public final void paintContent(Graphics g)
    {
        if (screenDirty)
        {
            screenDirty = false;
            setupCamera();
            gameMenu.refresh();
        }

        GameLogic gs = gameState;
        drawBackdrop(g);

        if (gs.phase == PHASE_REPLAY)
        {
            int length = gs.historyPos.length;
            int sample = Math.min(FixedPoint.toInt(replayPosition), Math.max(0, replayLength - 1));
            int index = (replayStart + sample) % length;
            drawScene(g, gs.historyPos[index], gs.historyA[index], gs.historyB[index], true);

            for (int k = TRAIL_LENGTH - 1; k > 0; k--)
            {
                int old = (index - k + length) % length;

                if (k <= sample && gs.historyKind[old] != 0)
                {
                    drawTrailPoint(g, gs.historyPos[old], k);
                }
            }

            drawBanner(g, 1, R.string.game_replay);
        }
        else
        {
            boolean showBall = gs.phase >= PHASE_SERVE && gs.phase <= PHASE_OUTCOME;
            drawScene(g, gs.ballPosition, gs.positions[0], gs.positions[1], showBall);

            for (int k = trailCount - 1; k > 0; k--)
            {
                drawTrailPoint(g, trail[(trailHead - 1 - k + TRAIL_LENGTH) % TRAIL_LENGTH], k);
            }

            if (smashShown && !smashTrail && gs.phase == PHASE_PLAY)
            {
                drawBanner(g, 0, R.string.game_smash);
            }
        }

        drawHud(g);

        if (gs.phase == PHASE_SUMMARY)
        {
            drawSummary(g);
        }
        else
        {
            drawMessage(g);
        }

        if (gameMenu.state == MENU_SHOWN)
        {
            gameMenu.draw(g);
        }

        drawSoftKeys(g);
    }

    /**
     * The floor colour, the stage backdrop, and its water (scrolling), sea (animated) or river
     * with the boat under its mask, sitting on the far end of the table.
     */
    private static void drawBackdrop(Graphics g)
    {
        g.setColor(floorColours[stageId]);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (backdrop != null)
        {
            backdrop.draw(g, 0, 0, 0);
        }

        ImageSequence layer = waterLayer;

        if (seaFrames != null)
        {
            layer = seaFrames[FixedPoint.toInt(FixedPoint.multiply(sceneTime, FixedPoint.fixedSix)) % SEA_FRAMES];
        }

        if (layer != null)
        {
            int y = horizonY - layer.getHeight(0);

            if (stageId == 0)
            {
                int width = layer.getWidth(0);
                int offset = FixedPoint.toInt(FixedPoint.multiply(sceneTime, FixedPoint.fromInt(scaleX(20)))) % width;
                layer.draw(g, 0, -offset, y);
                layer.draw(g, 0, width - offset, y);
            }
            else
            {
                layer.draw(g, 0, 0, y);
            }

            if (boat != null)
            {
                boat.draw(g, 0, FixedPoint.toInt(boatX), y + (layer.getHeight(0) - boat.getHeight(0)) / 2);
                boatMask.draw(g, 0, 0, y);
            }
        }
    }

    /**
     * The table, the net, the paddles with their shadows and the ball with its shadow, back to
     * front.
     */
    private static void drawScene(Graphics g, int[] ball, int[] near, int[] far, boolean showBall)
    {
        g.setColor(0xFF142C4C);
        Camera.drawTriangles(g, tablePoints, tableFront);
        g.setColor(0xFF1F4F8F);
        Camera.drawTriangles(g, tablePoints, tableTop);
        g.setColor(0xFFFFFFFF);
        Camera.drawTriangles(g, tablePoints, tableLines);

        drawShadow(g, far, 0, GameLogic.hitHalfRange);
        drawShadow(g, near, 0, GameLogic.hitHalfRange);

        if (showBall)
        {
            boolean overTable = FixedPoint.abs(ball[0]) < GameLogic.halfCourtWidth && FixedPoint.abs(ball[1]) < GameLogic.halfCourtLength;
            int surface = overTable ? GameLogic.tableHeight : 0;

            if (ball[2] >= surface)
            {
                drawShadow(g, ball, surface, BALL_RADIUS);
            }
        }

        drawPaddle(g, far, 1);

        if (showBall && ball[1] > 0)
        {
            drawBall(g, ball);
        }

        g.setColor(0x90D8D8D8);
        Camera.drawTriangles(g, GameLogic.netCorners, QUAD);
        g.setColor(0xFFFFFFFF);
        Camera.drawTriangles(g, GameLogic.netTapeCorners, QUAD);

        if (showBall && ball[1] <= 0)
        {
            drawBall(g, ball);
        }

        drawPaddle(g, near, 0);
    }

    /**
     * A dark oval on the surface under a point: the table or the floor.
     */
    private static void drawShadow(Graphics g, int[] point, int surface, int size)
    {
        groundPoint[0] = point[0];
        groundPoint[1] = point[1];
        groundPoint[2] = surface;
        int radius = pixelSize(groundPoint, size);
        g.setColor(0x60000000);
        g.fillArc(projected[0] - radius, projected[1] - radius / 2, radius * 2, radius);
    }

    /**
     * A paddle is drawn as its reach: a disc of GameLogic's hit range, red for the human and blue
     * for the computer, lighter and larger while it swings.
     */
    private static void drawPaddle(Graphics g, int[] pos, int side)
    {
        int radius = pixelSize(pos, GameLogic.hitHalfRange);
        int x = projected[0];
        int y = projected[1];
        boolean swinging = swingTimes[side] > 0;

        if (swinging)
        {
            radius += radius / 5;
        }

        fillCircle(g, x, y, radius, (side == 0) ? 0xC0801818 : 0xC0182C80);
        fillCircle(g, x, y, radius - Math.max(2, radius / 8), swinging ? 0xC0FFFFFF : ((side == 0) ? 0xB0E03030 : 0xB03050E0));
    }

    private static void drawBall(Graphics g, int[] ball)
    {
        int radius = pixelSize(ball, BALL_RADIUS);
        fillCircle(g, projected[0], projected[1], radius, 0xFFFFF0D0);
    }

    /**
     * One point of the smash trail, k frames behind the ball: smaller and fainter the older it is.
     */
    private static void drawTrailPoint(Graphics g, int[] point, int k)
    {
        int radius = pixelSize(point, BALL_RADIUS) * (TRAIL_LENGTH - k) / TRAIL_LENGTH;
        int alpha = 0xC0 * (TRAIL_LENGTH - k) / TRAIL_LENGTH;
        fillCircle(g, projected[0], projected[1], Math.max(1, radius), (alpha << 24) | 0xFFA020);
    }

    /**
     * The SMASH (frame 0) or REPLAY (frame 1) banner from the localized art, or its text.
     */
    private static void drawBanner(Graphics g, int frame, int textId)
    {
        int y = screenHeight / 4;

        if (localizedSprites != null)
        {
            localizedSprites.draw(g, frame, (screenWidth - localizedSprites.getWidth(frame)) / 2, y);
        }
        else
        {
            drawTextLine(g, loadingFont, LanguageManager.getLocalizedString(textId), y);
        }
    }

    private static int hudTop()
    {
        return AdManager.bannerShown ? AdManager.adHeight : 0;
    }

    private static int hudHeight()
    {
        return textFont.getHeight() + MainMenuScreen.gameFont.getHeight() + scaleY(24);
    }

    /**
     * Both names, their points and games won (a dot each), a ball beside the server, and the
     * rally count between them.
     */
    private static void drawHud(Graphics g)
    {
        GameLogic gs = gameState;
        int top = hudTop();
        int pad = scaleX(16);
        int nameY = top + scaleY(8);
        int scoreY = nameY + textFont.getHeight() + scaleY(4);
        int dot = Math.max(2, scaleX(8));
        BitmapFont scoreFont = MainMenuScreen.gameFont;

        g.setColor(0x90000000);
        g.fillRect(0, top, screenWidth, hudHeight());

        for (int side = 0; side < 2; side++)
        {
            String name = CharacterSelectScreen.characterName(GameLogic.playerSkill[side]);
            String score = "" + gs.scoreCount[side];
            int nameWidth = textFont.measure(name);
            int scoreWidth = scoreFont.measure(score);
            int nameX = (side == 0) ? pad : screenWidth - pad - nameWidth;
            int scoreX = (side == 0) ? pad : screenWidth - pad - scoreWidth;
            textFont.drawText(g, name, nameX, nameY, visibleRect);
            scoreFont.drawText(g, score, scoreX, scoreY, visibleRect);

            if (gs.activeSide == side)
            {
                int ballX = (side == 0) ? nameX + nameWidth + dot * 2 : nameX - dot * 2;
                fillCircle(g, ballX, nameY + textFont.getHeight() / 2, dot / 2 + 1, 0xFFFFF0D0);
            }

            int dotY = scoreY + scoreFont.getHeight() / 2;

            for (int i = 0; i < GAMES_TO_WIN; i++)
            {
                int step = dot * 3 * (i + 1);
                int dotX = (side == 0) ? scoreX + scoreWidth + step : scoreX - step;
                fillCircle(g, dotX, dotY, dot, (i < setScores[side]) ? 0xFFFFD040 : 0x60FFFFFF);
            }
        }

        if (rallyCount > 0 && (gs.phase == PHASE_PLAY || gs.phase == PHASE_OUTCOME))
        {
            drawTextLine(g, tinyFont, LanguageManager.getLocalizedString(R.string.game_hud_rally), nameY);
            drawTextLine(g, scoreFont, "" + rallyCount, scoreY);
        }
    }

    /**
     * The message from showMessage: its title over its body, across the middle of the screen.
     */
    private static void drawMessage(Graphics g)
    {
        if (messageTitle == null && messageBody == null)
        {
            return;
        }

        int height = scaleY(16);

        if (messageTitle != null)
        {
            height += loadingFont.getHeight();
        }

        if (messageBody != null)
        {
            height += textFont.getHeight();
        }

        int y = screenHeight * 9 / 20 - height / 2;
        g.setColor(0x90000000);
        g.fillRect(0, y, screenWidth, height);
        y += scaleY(8);

        if (messageTitle != null)
        {
            drawTextLine(g, loadingFont, messageTitle, y);
            y += loadingFont.getHeight();
        }

        if (messageBody != null)
        {
            drawTextLine(g, textFont, messageBody, y);
        }
    }

    /**
     * The result, the games of each side, and the best rally of the match and of all time.
     */
    private static void drawSummary(Graphics g)
    {
        String[] lines = new String[5];
        lines[0] = LanguageManager.getLocalizedString((setScores[0] > setScores[1]) ? R.string.game_summary_won : R.string.game_summary_lost);

        for (int side = 0; side < 2; side++)
        {
            lines[1 + side] = CharacterSelectScreen.characterName(GameLogic.playerSkill[side]) + " " + setScores[side];
        }

        lines[3] = LanguageManager.getLocalizedString(R.string.game_summary_bestrally) + " " + matchBestRally;
        lines[4] = LanguageManager.getLocalizedString(R.string.game_summary_record) + " " + bestRally;

        int gap = scaleY(12);
        int height = loadingFont.getHeight() + textFont.getHeight() * 4 + gap * 4;
        int y = (usableHeight - height) / 2;
        g.setColor(0xB0000000);
        g.fillRect(0, y - gap, screenWidth, height + gap * 2);
        drawTextLine(g, loadingFont, lines[0], y);
        y += loadingFont.getHeight() + gap * 2;

        for (int i = 1; i < lines.length; i++)
        {
            drawTextLine(g, textFont, lines[i], y);
            y += textFont.getHeight() + ((i == 2) ? gap * 2 : 0);
        }
    }

    /**
     * OK (left) whenever a tap or fire goes on, BACK (right) for the menu, or out of it.
     */
    private static void drawSoftKeys(Graphics g)
    {
        GameLogic gs = gameState;
        MainMenuScreen.barSprite.draw(g, 0, 0, MainMenuScreen.barImageY);
        boolean humanServe = gs.phase == PHASE_SERVE && !GameLogic.isAiSide(gs.activeSide);

        if (gameMenu.state == MENU_SHOWN || humanServe || gs.phase >= PHASE_REPLAY)
        {
            MainMenuScreen.drawButtonLabel(g, 0, LanguageManager.getLocalizedString(R.string.menu_button_ok), MainMenuScreen.menuButtonY, 0);
        }

        MainMenuScreen.drawButtonLabel(g, 1, LanguageManager.getLocalizedString(R.string.menu_button_back), MainMenuScreen.menuButtonY, 2);
    }

    /**
     * GameApp calls this on pause: the match waits under the menu.
     */
    @Override
    public final void onPause()
    {
        if (levelActive)
        {
            openMenu();
        }
    }

    // ========== In-game menu ==========

    /**
     * The menu over a waiting match: resume, or leave for the main menu with the match saved.
     * initMenus builds its entries in the current language and refresh lays them out.
     */
    static final class GameMenu implements WidgetListener
    {
        public int state = MENU_HIDDEN;
        final FocusGroup list = new FocusGroup();
        WidgetGroup resumeItem;
        WidgetGroup quitItem;

        GameMenu()
        {
            list.manager = this;
            build();
        }

        final void build()
        {
            list.items.removeAllElements();
            WidgetGroup titleItem = new WidgetGroup(false);
            titleItem.child = new CompositeCell(MainMenuScreen.gameFont, LanguageManager.getLocalizedString(R.string.game_menu_title), MainMenuScreen.titleBarCell);
            resumeItem = new WidgetGroup(true);
            resumeItem.child = new CompositeCell(smallFont, LanguageManager.getLocalizedString(R.string.game_menu_resume), MainMenuScreen.itemBarCell);
            quitItem = new WidgetGroup(true);
            quitItem.child = new CompositeCell(smallFont, LanguageManager.getLocalizedString(R.string.game_menu_quit), MainMenuScreen.itemBarAltCell);
            list.append(resumeItem);
            list.append(quitItem);
            list.insertFirst(titleItem);
        }

        public final void refresh()
        {
            list.bounds.x = 0;
            list.bounds.width = (short) screenWidth;
            list.bounds.y = (short) (usableHeight / 4);
            list.bounds.height = (short) (usableHeight / 2);
            // sizes the entries, lays them out and focuses the first one after the title
            list.focusIndex = 0;
            list.onEnter();
        }

        final void draw(Graphics g)
        {
            g.setColor(0xA0000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            list.draw(g);

            // a ball at each end of the focused entry
            WidgetGroup item = (WidgetGroup) list.items.elementAt(list.focusIndex);
            int y = item.bounds.y + item.bounds.height / 2;
            int radius = scaleX(10);
            fillCircle(g, item.bounds.x + scaleX(40), y, radius, 0xFFFFF0D0);
            fillCircle(g, item.bounds.x + item.bounds.width - scaleX(40), y, radius, 0xFFFFF0D0);
        }

        /**
         * Back, menu or the right soft key resume; a tap or the keys pick an entry.
         */
        final void update()
        {
            if (InputState.isJustPressed(0x40000 | 0x80000 | 65536))
            {
                state = MENU_HIDDEN;
            }
            else if (InputState.isJustPressed(2048))
            {
                list.pointerPressed(dragX, dragY);
            }
            else
            {
                list.handleKey();
            }
        }

        @Override
        public final void onChanged(Container container, boolean animate)
        {
        }

        @Override
        public final boolean onPress(Container container, WidgetGroup group)
        {
            state = MENU_HIDDEN;

            if (group == quitItem)
            {
                GameApp.saveProgress(MainMenuScreen.currentMode);
                GameApp.showMenu();
            }

            return true;
        }
    }
}
