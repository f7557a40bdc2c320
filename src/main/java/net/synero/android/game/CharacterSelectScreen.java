package net.synero.android.game;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import net.synero.android.R;
import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.GfxUtil;
import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.ImageSet;
import net.synero.android.lib.gfx.ShortRect;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.resources.LanguageManager;
import net.synero.android.lib.sys.AdManager;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.sys.InputState;
import net.synero.android.lib.sys.ScreenInsets;
import net.synero.android.lib.ui.BitmapFont;
import net.synero.android.lib.screen.Container;
import net.synero.android.lib.ui.cell.TextCell;
import net.synero.android.lib.ui.widget.HitArea;

public final class CharacterSelectScreen extends Container {

    // --- Image assets ---
    public static ImageSequence portraits;
    /**
     * Smaller portrait frames, one per slot index, used by the staggered layout; frame 0 gives the
     * size used for every slot.
     */
    public static ImageSequence smallPortraits;
    /**
     * A single-frame copy of the chosen slot's small portrait, filled by buildSmallPortraitBuffer
     * so it stays usable after smallPortraits is released.
     */
    public static ImageSequence smallPortraitBuffer;
    /**
     * Animated highlight drawn behind the selected portrait in the strip layout; starFrame walks
     * through its frames.
     */
    public static ImageSequence star;
    /**
     * Lock image drawn in place of a locked portrait in the strip layout; lockSmall plays the same
     * role in the staggered layout.
     */
    public static ImageSequence lockLarge;
    public static ImageSequence lockSmall;
    /**
     * Drawn centred on the completion screen (state 6).
     */
    public static ImageSequence trophy;
    /**
     * Confetti strips for state 6; tickerTypes picks which of these three a strip uses.
     */
    public static ImageSequence redTicker;
    public static ImageSequence blueTicker;
    public static ImageSequence yellowTicker;
    /**
     * Line pieces drawn beside small portraits: slots 0 to 4 get left-up and left-down pieces at
     * their right edge, slots 9 to 14 get right pieces at their left edge, and slots 5 to 8 get
     * none.
     */
    public static ImageSequence tableLeftUp;
    public static ImageSequence tableLeftDown;
    public static ImageSequence tableRightUp;
    public static ImageSequence tableRightDown;

    /**
     * The image sets the sequences above were taken from, kept as static fields next to their
     * groups.
     */
    public static ImageSet portraitSheet;
    public static ImageSet smallPortraitSheet;
    public static ImageSet starSheet;
    public static ImageSet tableLinesSheet;
    public static ImageSet redTickerSheet;
    public static ImageSet blueTickerSheet;
    public static ImageSet yellowTickerSheet;

    private static String logTag = "CharacterSelect";

    /**
     * Column of each slot in the staggered layout, multiplied by cellSpacing; the columns hold 2,
     * 3, 4, 3, 2 and 1 slots, starting at slots 0, 2, 5, 9, 12 and 14, which is what the up and
     * down wrap cases in moveSelection rely on.
     */
    private static int[] columnOffsets = new int[] { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5 };
    /**
     * Row of each slot in half cell heights, so neighbouring columns interleave. Slot 6, for
     * example, has column 2 and row -1 and is drawn at originX + 2 * cellSpacing, originY -
     * cellHeight / 2; within a column the row grows with the index, so a lower index is higher on
     * screen.
     */
    private static int[] rowOffsets = new int[] { -1, 1, -2, 0, 2, -3, -1, 1, 3, -2, 0, 2, -1, 1, 0 };

    /**
     * Slot indices from 0 to 14; p2Index is the one moved by input on this screen. Rows and
     * columns come from index / 15 and index % 15, so for a valid index the row is 0 and the
     * column equals the index.
     */
    static int p1Index = 0;
    static int p2Index = 0;
    public static int p1Row = 0;
    public static int p1Col = 0;
    public static int p2Row = 0;
    public static int p2Col = 0;

    /**
     * Colours for the rings around the selected small portrait, one per ring, starting at
     * ringPhases[1] and wrapping after the sixth.
     */
    public static final int[] flameColours = new int[] {
            -20992, -92160, -100096, -108032, -181760, -255232
    };

    /**
     * Only this array's length is used here, to wrap the ring phase; it has the same length as
     * flameColours.
     */
    public static final int[] ringColours = new int[] {
            -10034950, -10828805, -11887876, -13012740, -14071810, -15196674
    };

    /**
     * Per-strip state for the 12 confetti strips of state 6: current frame, fall speed per draw,
     * position, and colour type cycling 0, 1, 2.
     */
    public static int[] tickerFrames = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static int[] tickerSpeeds = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static int[] tickerTypes = new int[] { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2 };
    public static int[] tickerXs = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static int[] tickerYs = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Screen phase: 0 while portraits slide in, 2 once all have settled and a pick can be
     * confirmed, 1 for a first-player pick, 4 freezes the ring colours, and 6 shows the completion
     * screen; draw handles 0 to 4 in one branch and 6 in another and draws nothing for other
     * values.
     */
    public static int state = 0;
    public static boolean started = false;
    /**
     * Scratch rectangle reused for text widths and x positions while drawing; only its x and width
     * are used.
     */
    private static ShortRect labelBox = new ShortRect((short)0, (short)0, (short)0, (short)0);

    /**
     * 1 marks a playable slot; slots 0 and 1 start unlocked. cleared flags slots that get a marker
     * drawn with the rightSoftKey image in mode 1.
     */
    public static byte[] unlocked = new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static boolean[] cleared = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
    /** Last result of allUnlocked(), kept by MainMenuScreen.unlockOpponent after each unlock. */
    public static boolean allUnlocked = false;
    /**
     * Consumed once by exitScreen, which opens the credits menu and clears it.
     */
    public static boolean creditsPending = false;

    /**
     * The star advances one frame after starFrameDelay draws of the selected slot; onEnter sets
     * the delay to 3 and confirmSelection to 1, so the star spins faster after a confirm.
     */
    static int starFrame = 0;
    static int starTimer = 0;
    static int starFrameDelay = 3;

    /**
     * Set in onEnter: bannerHeight is the leftSoftKey height, bottomY is the top of the name
     * banner, and the two offsets centre the text and arrow images inside that banner.
     */
    private int bannerHeight;
    private int bottomY;
    private int labelOffsetY;
    private int infoOffsetY;

    /**
     * Computed in onEnter only when shadowImage is present; without it they stay 0.
     */
    int rowHeightTotal;        // total height of the stat panel
    int itemHeight;            // height of each stat row
    int itemGap;               // vertical gap between stat rows
    int barOffset;             // vertical centering offset for the stat bar
    int labelOffset;           // vertical centering offset for text labels

    int targetX;               // easing target for the stat offsets
    int drawY;                 // top of the stat panel

    /** Cleared by MainMenuScreen before the screen is shown again. */
    public boolean active = false;
    /**
     * Flips every 250 ms of accumulated frame time in draw.
     */
    boolean blinkOn = false;
    int blinkTimer = 0;

    /**
     * Placeholder values, replaced in the constructor whenever playerBarSprite is present.
     */
    public int minBarWidth = (BaseScreen.screenWidth * 100) / 10;
    public int barWidth    = (BaseScreen.screenWidth * 100) / 40;

    /**
     * First-player title; onEnter replaces it with the second-player title before the first draw.
     */
    String title = LanguageManager.getLocalizedString(R.string.characterselect_title_p1select) + "";

    /**
     * Widest character name and its slot, measured once in the constructor for arrow placement.
     */
    public int bestIndex = 0;
    public int bestWidth = 0;

    int[] scrollPos    = new int[2];     // horizontal anim positions
    int[] leftTargets  = new int[4];     // off-screen left  target X per slot
    int[] rightTargets = new int[4];     // off-screen right target X per slot
    /**
     * Current animated position of each slot, eased halfway toward its home position on every
     * draw; layoutPortraits puts them off-screen to the left.
     */
    int[] xPositions = new int[15];
    int[] yPositions = new int[15];
    /**
     * Touch targets per slot, rebuilt by layoutPortraits and refreshPortraits; pointerPressed
     * skips null entries.
     */
    public HitArea[] portraitElements = new HitArea[15];

    /**
     * Counts draws; bit 3 drives the title flash while hintCountdown is above zero.
     */
    int frameCounter = 0;
    /**
     * Cell pitch and height, set in onEnter from the portrait size plus a scaled gap; both are 0
     * before the first onEnter.
     */
    int cellSpacing = 0;
    int cellHeight = 0;
    /**
     * Shift binds looser than minus, so this is (screenWidth - cellSpacing * 4) / 2. cellSpacing
     * is still 0 here, and onEnter sets the real origin.
     */
    int originX = BaseScreen.screenWidth - cellSpacing * 4 >> 1;
    /**
     * Field initialisers run in order and drawY is still 0 here, so originY starts at 0 until
     * onEnter sets it.
     */
    int originY = drawY;
    boolean hovered = false;
    /**
     * Frames left in the title flash; onEnter sets 60 and draw counts down by one per frame.
     */
    int hintCountdown = 0;
    private int idleTimer = 0;
    private boolean introDone = false;

    /**
     * Arrow image frame, switched between 0 and 1 whenever blinkCountdown runs below zero, every
     * 200 ms of frame time.
     */
    private int blinkPhase = 0;
    private int blinkCountdown = 200;

    /**
     * Start index into the ring colours; draw reads slot 1, and slot 0 only moves in state 1.
     */
    int[] ringPhases = new int[2];
    int ringTick = 0;
    private int playerCount;
    int slideStep = 0;

    public int hoverIndex = 0;

    TextCell titleLabel;
    TextCell p1NameLabel;
    TextCell p2NameLabel;

    /**
     * Position and width of frame 1 of playerBarSprite, read in the constructor when that sprite
     * exists.
     */
    int barFrameX, barFrameY, barFrameWidth;

    /**
     * Loads every image set and group this screen draws, builds the three text cells with fonts
     * from MainMenuScreen (so those fonts must exist before construction), sizes the stat bar from
     * playerBarSprite when present, and measures all 15 names to find the widest.
     */
    public CharacterSelectScreen() {
        label = "CharacterSelect";

        // Load portrait assets
        portraitSheet = new ImageSet("/portraits.is", false);
        portraits = portraitSheet.getGroup("portrait");

        smallPortraitSheet = new ImageSet("/smlportraits.is", false);
        smallPortraits = smallPortraitSheet.getGroup("smlportrait");

        starSheet = new ImageSet("/star.is", false);
        star = starSheet.getGroup("star");

        tableLinesSheet = new ImageSet("/tablelines.is", false);
        tableLeftUp = tableLinesSheet.getGroup("left-up");
        tableLeftDown = tableLinesSheet.getGroup("left-down");
        tableRightUp = tableLinesSheet.getGroup("right-up");
        tableRightDown = tableLinesSheet.getGroup("right-down");

        // Both lock images are loaded by file name through the uncached loader, unlike the image
        // sets above.
        lockLarge = ImageSequence.loadNamedUncached("/lockbig.png");
        lockSmall = ImageSequence.loadNamedUncached("/locksmall.png");

        trophy = ImageSequence.fromResource(R.raw.pngtrophy, false);

        redTickerSheet = new ImageSet("/redtickertape.is", false);
        redTicker = redTickerSheet.getGroup("redticker");

        blueTickerSheet = new ImageSet("/bluetickertape.is", false);
        blueTicker = blueTickerSheet.getGroup("blueticker");

        yellowTickerSheet = new ImageSet("/yellowtickertape.is", false);
        yellowTicker = yellowTickerSheet.getGroup("yellowticker");

        // The second-player label starts on whatever p2Index holds at construction time, while the
        // first uses slot 0.
        titleLabel = new TextCell(MainMenuScreen.loadingFont, title);
        p1NameLabel = new TextCell(MainMenuScreen.textFont, characterName(0));
        p2NameLabel = new TextCell(MainMenuScreen.textFont, characterName(p2Index));

        // Frame 1's width is taken as the full bar width (barWidth), and minBarWidth as a fifth
        // of it. For example, 200 gives a minimum bar width of 40.
        if (MainMenuScreen.playerBarSprite != null) {
            barFrameX = MainMenuScreen.playerBarSprite.getFrameX(1);
            barFrameY = MainMenuScreen.playerBarSprite.getFrameY(1);
            barFrameWidth = MainMenuScreen.playerBarSprite.getWidth(1);
            barWidth = barFrameWidth;
            minBarWidth = barWidth / 5;
        }

        // playerCount is fixed at 2 and p1Index resets to slot 0 on each construction.
        p1Index = 0;
        playerCount = 2;

        // Finds the widest name in textFont. The arrows beside the name are placed from
        // bestWidth, so they do not shift as the selection changes.
        for (int i = 0; i < 15; i++) {
            // measure returns a short, which widens to int for the comparison; a tie keeps the
            // earlier slot as bestIndex.
            short w = MainMenuScreen.textFont.measure(characterName(i));
            if (w > bestWidth) {
                bestWidth = w;
                bestIndex = i;
            }
        }
    }

    // ========== Pure Data Accessors ==========

    public static final String characterName(int i) {
        String name = "";
        switch (i) {
            case 0:  name = ("" + LanguageManager.getLocalizedString(R.string.character_0_name));  break;
            case 1:  name = ("" + LanguageManager.getLocalizedString(R.string.character_1_name));  break;
            case 2:  name = ("" + LanguageManager.getLocalizedString(R.string.character_2_name));  break;
            case 3:  name = ("" + LanguageManager.getLocalizedString(R.string.character_3_name));  break;
            case 4:  name = ("" + LanguageManager.getLocalizedString(R.string.character_4_name));  break;
            case 5:  name = ("" + LanguageManager.getLocalizedString(R.string.character_5_name));  break;
            case 6:  name = ("" + LanguageManager.getLocalizedString(R.string.character_6_name));  break;
            case 7:  name = ("" + LanguageManager.getLocalizedString(R.string.character_7_name));  break;
            case 8:  name = ("" + LanguageManager.getLocalizedString(R.string.character_8_name));  break;
            case 9:  name = ("" + LanguageManager.getLocalizedString(R.string.character_9_name));  break;
            case 10: name = ("" + LanguageManager.getLocalizedString(R.string.character_10_name)); break;
            case 11: name = ("" + LanguageManager.getLocalizedString(R.string.character_11_name)); break;
            case 12: name = ("" + LanguageManager.getLocalizedString(R.string.character_12_name)); break;
            case 13: name = ("" + LanguageManager.getLocalizedString(R.string.character_13_name)); break;
            case 14: name = ("" + LanguageManager.getLocalizedString(R.string.character_14_name)); break;
        }
        return name;
    }

    /**
     * Reads the six selection ints in the same order saveState writes them. Any exception is
     * logged and swallowed, so fields read before the failure keep their new values and the rest
     * keep their old ones.
     */
    public static void loadState(DataInputStream dis) {
        try {
            p1Index = dis.readInt();
            p2Index = dis.readInt();
            p1Row = dis.readInt();
            p1Col = dis.readInt();
            p2Row = dis.readInt();
            p2Col = dis.readInt();
        } catch (Exception ex) {
            Log.e(logTag, "\n\n*******************************************************\n EXP loadFromRMS " + ex.toString() + "\n*******************************************************\n\n");
        }
    }

    /**
     * Writes the six selection ints; the order must match loadState. A failure is only logged, so
     * the stream may end with a partial record.
     */
    public static void saveState(DataOutputStream dos) {
        try {
            dos.writeInt(p1Index);
            dos.writeInt(p2Index);
            dos.writeInt(p1Row);
            dos.writeInt(p1Col);
            dos.writeInt(p2Row);
            dos.writeInt(p2Col);
        } catch (Exception ex) {
            Log.e(logTag, "\n\n*******************************************************\n EXP saveToRMS " + ex.toString() + "\n*******************************************************\n\n");
        }
    }

    // ========== Drawing Helpers ==========

    private void drawStatBar(Graphics g, int unlockedFlag, int percent, int y) {
        // Converts a percentage to a width clamped to [minBarWidth, barWidth]. With barWidth 200,
        // minBarWidth is 40, and percent 50 gives 0.5 × 200 = 100. Percent 10 gives 20, which is
        // raised to 40. Values above 100 stop at 200.
        int w = FixedPoint.clamp(
                FixedPoint.toInt(FixedPoint.multiplySigned((percent << FixedPoint.fractionBits) / 100, FixedPoint.fromInt(barWidth))),
                minBarWidth, barWidth);
        // Flag 0 draws frame 0 unchanged at the screen centre, so the computed width w has no
        // effect for that case.
        if (unlockedFlag == 0) {
            MainMenuScreen.playerBarSprite.draw(g, 0, BaseScreen.screenWidth >> 1, y);
        } else {
            // Frame 1 is narrowed to w pixels while its right edge stays put: with frameX 10, base
            // width 200 and w 100, cropX is 110 and the frame spans 110 to 210. Working from
            // getBaseWidth rather than the current crop means each call sets the rectangle afresh
            // on the shared sprite.
            int cropX = MainMenuScreen.playerBarSprite.getFrameX(1)
                      + MainMenuScreen.playerBarSprite.getBaseWidth(1) - w;
            MainMenuScreen.playerBarSprite.setFrameRect(1, cropX,
                    MainMenuScreen.playerBarSprite.getFrameY(1), w,
                    MainMenuScreen.playerBarSprite.getBaseHeight(1));
            MainMenuScreen.playerBarSprite.draw(g, 1, BaseScreen.screenWidth >> 1, y);
        }
    }

    // ========== Lifecycle ==========

    public static void bindSprites() {
        Application.syncResources();
        if (MainMenuScreen.currentMode != 0
            && BaseScreen.screenHeight >= 480) {
            smallPortraits.reload();
            tableLeftUp.reload();
            tableLeftDown.reload();
            tableRightUp.reload();
            tableRightDown.reload();
            lockSmall.reload();
        } else {
            portraits.reload();
            star.reload();
            lockLarge.reload();
        }
        if (MainMenuScreen.currentMode != 0
            && state == 6) {
            trophy.reload();
            redTicker.reload();
            blueTicker.reload();
            yellowTicker.reload();
        }
    }

    /**
     * Conditions must match bindSprites. If currentMode, height or state changes between the two
     * calls, a different set is released than was loaded.
     */
    public static void unbindSprites() {
        Application.syncResources();
        if (MainMenuScreen.currentMode != 0
            && BaseScreen.screenHeight >= 480) {
            // Releases the same groups bindSprites reloads under the same conditions, in reverse
            // order within each group.
            lockSmall.release();
            tableLeftUp.release();
            tableLeftDown.release();
            tableRightUp.release();
            tableRightDown.release();
            smallPortraits.release();
        } else {
            lockLarge.release();
            star.release();
            portraits.release();
        }
        if (MainMenuScreen.currentMode != 0
            && state == 6) {
            trophy.release();
            redTicker.release();
            blueTicker.release();
            yellowTicker.release();
        }
    }

    // ========== Grid Navigation ==========

    // Direction helpers: 0=left, 1=right, 2=up, 3=down
    private void moveSelection(int direction) {
        int oldRow = p2Row;
        int oldCol = p2Col;
        int newIdx = oldCol;

        switch (direction) {
            case 0: // left
                newIdx = oldCol - 1;
                if (newIdx < 0) newIdx = 14;
                if (MainMenuScreen.currentMode == 0
                    || BaseScreen.screenHeight < 480) {
                    originX = (BaseScreen.screenWidth >> 1)
                            - (cellSpacing >> 1)
                            - (cellSpacing * newIdx);
                } else {
                    originX = (BaseScreen.screenWidth >> 1)
                            - (cellSpacing >> 1)
                            - (cellSpacing * columnOffsets[newIdx]);
                }
                break;
            case 1: // right
                newIdx = oldCol + 1;
                if (newIdx > 14) newIdx = 0;
                if (MainMenuScreen.currentMode == 0
                    || BaseScreen.screenHeight < 480) {
                    originX = (BaseScreen.screenWidth >> 1)
                            - (cellSpacing >> 1)
                            - (cellSpacing * newIdx);
                } else {
                    originX = (BaseScreen.screenWidth >> 1)
                            - (cellSpacing >> 1)
                            - (cellSpacing * columnOffsets[newIdx]);
                }
                break;
            // Up lowers the index within a column, and from a column's top slot jumps to its
            // bottom: slot 5 goes to 8 and slot 6 goes to 5. Slot 14 is alone in its column and
            // stays put.
            case 2: // up, wrapping to the bottom of the column
                if (MainMenuScreen.currentMode == 1
                    && BaseScreen.screenHeight >= 480) {
                    switch (oldCol) {
                        case 0:  newIdx = 1;  break;
                        case 2:  newIdx = 4;  break;
                        case 5:  newIdx = 8;  break;
                        case 9:  newIdx = 11; break;
                        case 12: newIdx = 13; break;
                        case 14: /* single cell column */ break;
                        default: newIdx = oldCol - 1; break;
                    }
                }
                break;
            // Down is the mirror case: slot 8 wraps to 5 and slot 7 goes to 8. Vertical moves
            // leave originX alone, because every slot in a column shares the same column offset.
            case 3: // down, wrapping to the top of the column
                if (MainMenuScreen.currentMode == 1
                    && BaseScreen.screenHeight >= 480) {
                    switch (oldCol) {
                        case 1:  newIdx = 0;  break;
                        case 4:  newIdx = 2;  break;
                        case 8:  newIdx = 5;  break;
                        case 11: newIdx = 9;  break;
                        case 13: newIdx = 12; break;
                        case 14: /* single cell column */ break;
                        default: newIdx = oldCol + 1; break;
                    }
                }
                break;
        }

        // The row is kept and the index is rebuilt as row * 15 + col, which equals the column
        // while the row is 0.
        p2Row = oldRow;
        p2Col = newIdx;
        p2Index = p2Row * 15 + p2Col;
        // Hit areas depend on originX, so they are rebuilt after every move.
        refreshPortraits();
    }

    // ========== Stat Bar Grid Rendering ==========

    private void drawStatPanel(Graphics g, int charIndex, int targetX, int drawY) {
        // When clearPending is set, the clip is widened to twice the screen size and the flag is
        // cleared, so the reset happens once per request.
        if (ImageSequence.clearPending) {
            g.setClip(0, 0, BaseScreen.screenWidth * 2, BaseScreen.screenHeight * 2);
            ImageSequence.clearPending = false;
        }

        this.drawY = drawY;
        this.targetX = targetX;

        // With a shadow image the panel is a tiled bar; otherwise it falls back to a grid outlined
        // by lines at its top and bottom edges.
        if (MainMenuScreen.shadowImage != null) {
            MainMenuScreen.drawTiledBar(g, this.drawY, rowHeightTotal);
        } else {
            GfxUtil.drawGrid(g, 0, this.drawY, BaseScreen.screenWidth, rowHeightTotal);
            g.setColor(-231);
            g.drawLine(0, this.drawY, BaseScreen.screenWidth, this.drawY);
            g.drawLine(0, this.drawY + rowHeightTotal,
                    BaseScreen.screenWidth, this.drawY + rowHeightTotal);
        }

        // 4 stat rows, drawn from top to bottom
        int sy = this.drawY + MainMenuScreen.shadowBorderImage.getHeight(0);
        int statY = sy + itemGap;
        // rightTargets is aliased here and eased halfway toward targetX on each call: from 600
        // toward 240 it goes 420, 330, 285 and so on.
        int[] offsetsX = rightTargets;
        int statMinWidth = BaseScreen.scaleX(15);

        // Ease stat offsets toward the target
        for (int i = 0; i < offsetsX.length; i++) {
            offsetsX[i] += ((this.targetX - offsetsX[i]) >> 1);
        }

        // Draw the 4 stat rows
        for (int i = 0; i < 4; i++) {
            // The value from skillModifier is used as a percentage for drawStatBar.
            int statPercent = GameLogic.skillModifier(charIndex, i);

            // Unlocked slots get the cropped frame-1 bar; locked ones get frame 0 drawn whole.
            if (unlocked[charIndex] == 1) {
                drawStatBar(g, 1, statPercent, statY + barOffset);
            } else {
                drawStatBar(g, 0, statPercent, statY + barOffset);
            }

            // Label ids are reached by adding the row number to the speed label's id, so the other
            // three stat labels must have the next three resource ids.
            String label = ("" + LanguageManager.getLocalizedString(
                    R.string.characterselect_stat_speed + i));
            // If a textFont label plus the margin would pass the screen centre, tinyFont is used
            // instead. With width 480 (half 240) and a 15-pixel margin, a 230-pixel label gives
            // 245 and switches font.
            if (MainMenuScreen.textFont.measure(label) + statMinWidth > BaseScreen.screenWidth >> 1) {
                MainMenuScreen.tinyFont.drawText(
                        g, label,
                        (BaseScreen.screenWidth >> 1) - MainMenuScreen.tinyFont.measure(label) - statMinWidth,
                        statY + labelOffset,
                        BaseScreen.visibleRect);
            } else {
                MainMenuScreen.textFont.drawText(
                        g, label,
                        (BaseScreen.screenWidth >> 1) - MainMenuScreen.textFont.measure(label) - statMinWidth,
                        statY + labelOffset,
                        BaseScreen.visibleRect);
            }

            statY += itemHeight + itemGap;
        }
    }

    // ========== Control ==========

    public static void exitScreen() {
        state = 0;
        GameApp.showMenu();

        if (creditsPending) {
            creditsPending = false;
            GameApp.menuScreen.openMenu(MainMenuScreen.creditsMenu);
        }
    }

    /**
     * True only when no slot holds 0; any unlocked value other than 0 counts as unlocked.
     */
    public static boolean allUnlocked() {
        for (int i = 0; i < unlocked.length; i++) {
            if (unlocked[i] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reloads smallPortraits briefly, copies frame p2Index into a blank image the size of frame 0,
     * then releases smallPortraits; does nothing if the group was never loaded.
     */
    public static void buildSmallPortraitBuffer() {
        if (smallPortraits != null) {
            smallPortraitBuffer = null;
            smallPortraits.reload();
            smallPortraitBuffer = ImageSequence.createBlank(
                    smallPortraits.getWidth(0), smallPortraits.getHeight(0));
            smallPortraitBuffer.copyFrame(smallPortraits, p2Index);
            smallPortraits.release();
        }
    }

    // ========== Layout ==========

    private void layoutPortraits() {
        state = 0;
        // The row loop runs once, so idx equals col.
        for (int row = 0; row <= 0; row++) {
            for (int col = 0; col < 15; col++) {
                int idx = col + 0;
                int offScreenX = -((col + 1) * 2 * cellSpacing);
                int targetY = originY + (cellHeight * 0);
                xPositions[idx] = offScreenX;
                yPositions[idx] = targetY;

                if (unlocked[idx] == 1) {
                    if (MainMenuScreen.currentMode == 1
                        && BaseScreen.screenHeight >= 480) {
                        // Staggered hit areas match the small portrait at its grid position.
                        int colLocal = originX + (columnOffsets[idx] * cellSpacing);
                        int rowLocal = originY + (rowOffsets[idx] * (cellHeight >> 1));
                        portraitElements[idx] = new HitArea(colLocal, rowLocal,
                                smallPortraits.getWidth(0), smallPortraits.getHeight(0));
                        portraitElements[idx].tag = "Portrait " + idx;
                    } else {
                        // Strip hit areas span from below the title bar (and the ad inset) down to
                        // bottomY, so a tap anywhere in a portrait's column area selects it.
                        int gridY = MainMenuScreen.barSprite.getHeight(0);
                        if (ScreenInsets.enabled) {
                            gridY += ScreenInsets.top;
                        }
                        int fieldY = bottomY - gridY;
                        portraitElements[idx] = new HitArea(
                                originX + (col * cellSpacing), gridY,
                                portraits.getWidth(0), fieldY);
                        portraitElements[idx].tag = "Portrait " + idx;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the hit areas for all 15 slots, locked ones included, from the current originX,
     * without touching positions or state; touch arrows are cleared first and draw sets them
     * again.
     */
    private void refreshPortraits() {
        BaseScreen.resetTouchArrows();
        for (int row = 0; row <= 0; row++) {
            for (int col = 0; col < 15; col++) {
                int idx = col + 0;
                portraitElements[idx] = null;
                if (MainMenuScreen.currentMode == 1
                    && BaseScreen.screenHeight >= 480) {
                    int colLocal = originX + (columnOffsets[idx] * cellSpacing);
                    int rowLocal = originY + (rowOffsets[idx] * (cellHeight >> 1));
                    portraitElements[idx] = new HitArea(colLocal, rowLocal,
                            smallPortraits.getWidth(0), smallPortraits.getHeight(0));
                    portraitElements[idx].tag = "Portrait " + idx;
                } else {
                    int gridY = MainMenuScreen.barSprite.getHeight(0);
                    if (ScreenInsets.enabled) {
                        gridY += ScreenInsets.top;
                    }
                    int fieldY = bottomY - gridY;
                    portraitElements[idx] = new HitArea(
                            originX + (col * cellSpacing), gridY,
                            portraits.getWidth(0), fieldY);
                    portraitElements[idx].tag = "Portrait " + idx;
                }
            }
        }
    }

    // ========== Confirm Selection ==========

    private static void confirmSelection() {

        // In state 2 only an unlocked slot proceeds: both indices go to setSides, the star speeds
        // up, mode 1 also stores the portrait copy and randomises the map location, and then the
        // world map menu is shown. A locked slot leaves everything as it was.
        if (state == 2) {
            if (unlocked[p2Index] == 1) {
                GameLogic.setSides(p1Index, p2Index);
                starFrameDelay = 1;
                BaseScreen.resetTouchArrows();
                if (MainMenuScreen.currentMode == 1) {
                    buildSmallPortraitBuffer();
                    MainMenuScreen.worldMapMenu.randomizeLocation();
                }
                GameApp.menuScreen.onChanged(MainMenuScreen.worldMapMenu, false);
            }
        } else if (state == 6) {
            exitScreen();
        } else if (state == 2) {
            state = 4;
            GameLogic.setSides(p1Index, p2Index);
        }
    }

    // ========== Drawing ==========

    @Override
    public final void draw(Graphics g) {
        int pad_h = 0;

        try {
            // blinkOn flips each time 250 ms of frame time has built up, with the overflow kept.
            blinkTimer += GameApp.frameTime;
            if (blinkTimer > 250) {
                blinkTimer -= 250;
                blinkOn = !blinkOn;
            }

            switch (state) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    int starInset;
                    short height = MainMenuScreen.barSprite.getHeight(0);
                    BitmapFont bitmapFont = MainMenuScreen.loadingFont;
                    short fontHeight = MainMenuScreen.loadingFont.getHeight();
                    if (ScreenInsets.enabled) {
                        pad_h = ScreenInsets.top;
                    }
                    // Centres the title vertically in the top bar, below the ad inset when one
                    // applies.
                    int barY = (height - fontHeight) / 2 + pad_h;
                    MainMenuScreen.barSprite.draw(g, 0, 0, pad_h);
                    labelBox.width = bitmapFont.measure(title);
                    // Shift binds looser than minus, so this is (screenWidth - width) / 2: with
                    // width 480 and title 200 the title starts at 140.
                    labelBox.x = (short)(GameScreen.screenWidth - labelBox.width >> 1);
                    if (hintCountdown > 0) {
                        hintCountdown--;
                    }
                    // For the 60 frames after onEnter, the title flashes. It is hidden while
                    // bit 3 of frameCounter is set, which means 8 frames on and 8 frames off.
                    if (hintCountdown <= 0 || (frameCounter & 8) <= 0) {
                        bitmapFont.drawText(g, title, labelBox.x, barY,
                                BaseScreen.visibleRect);
                    }
                    int selectedX = 0;
                    int selectedY = 0;
                    int numSettled = 0;
                    int row = 0;
                    while (row <= 0) {
                        int col = 0;
                        while (col < 15) {
                            int idx = col + 0;
                            // Home position of each slot in the strip; every slot shares originY.
                            int homeX = originX + (cellSpacing * col);
                            int homeY = originY + (cellHeight * 0);
                            // Each frame halves the distance to home: from -400 toward 100 the x
                            // goes -150, -25, 37, 68 and so on, and it snaps once within 2 pixels,
                            // which also absorbs the rounding of the shift.
                            xPositions[idx] += (homeX - xPositions[idx]) >> 1;
                            yPositions[idx] += (homeY - yPositions[idx]) >> 1;
                            if (Math.abs(xPositions[idx] - homeX) <= 2) {
                                xPositions[idx] = homeX;
                                numSettled++;
                            }
                            int gx = xPositions[idx];
                            int gy = yPositions[idx];
                            // The staggered layout draws at the fixed grid position, while
                            // xPositions still ease and still count toward numSettled.
                            if (MainMenuScreen.currentMode == 1
                                && BaseScreen.screenHeight >= 480) {
                                gx = originX + (columnOffsets[idx] * cellSpacing);
                                gy = originY + (rowOffsets[idx] * (cellHeight >> 1));
                            }
                            if (unlocked[idx] != 1) {
                                if (MainMenuScreen.currentMode != 0
                                    && BaseScreen.screenHeight >= 480) {
                                    lockSmall.draw(g, 0, gx, gy);
                                    // Slots 0 to 4 (the first two columns) get lines on their
                                    // right side, and slots 9 to 14 on their left.
                                    if (idx <= 4) {
                                        tableLeftUp.draw(g, 0,
                                                gx + smallPortraits.getWidth(0), gy);
                                        tableLeftDown.draw(g, 0,
                                                gx + smallPortraits.getWidth(0),
                                                gy + smallPortraits.getHeight(0) - tableLeftDown.getHeight(0));
                                    } else if (idx >= 9) {
                                        tableRightDown.draw(g, 0,
                                                gx - tableRightDown.getWidth(0), gy);
                                        tableRightUp.draw(g, 0,
                                                gx - tableRightDown.getWidth(0),
                                                gy + smallPortraits.getHeight(0) - tableLeftDown.getHeight(0));
                                    }
                                } else {
                                    if (idx == p2Index) {
                                        // Shift binds looser than minus, so the star is offset by
                                        // (starHeight - portraitWidth) / 2 to centre it; a
                                        // 120-pixel star on an 80-pixel portrait gives 20. The
                                        // star only advances while the selected slot is drawn.
                                        starInset = star.getHeight(0) - portraits.getWidth(0) >> 1;
                                        star.draw(g, starFrame, gx - starInset, gy - starInset);
                                        starTimer++;
                                        if (starTimer >= starFrameDelay) {
                                            starTimer = 0;
                                            starFrame++;
                                            if (starFrame >= star.frameCount) {
                                                starFrame = 0;
                                            }
                                        }
                                    }
                                    lockLarge.draw(g, 0, gx, gy);
                                }
                            } else if (MainMenuScreen.currentMode != 0
                                       && BaseScreen.screenHeight >= 480) {
                                smallPortraits.draw(g, idx, gx, gy);
                                if (idx <= 4) {
                                    tableLeftUp.draw(g, 0,
                                            gx + smallPortraits.getWidth(0), gy);
                                    tableLeftDown.draw(g, 0,
                                            gx + smallPortraits.getWidth(0),
                                            gy + smallPortraits.getHeight(0) - tableLeftDown.getHeight(0));
                                } else if (idx >= 9) {
                                    tableRightDown.draw(g, 0,
                                            gx - tableRightDown.getWidth(0), gy);
                                    tableRightUp.draw(g, 0,
                                            gx - tableRightDown.getWidth(0),
                                            gy + smallPortraits.getHeight(0) - tableLeftDown.getHeight(0));
                                }
                            } else {
                                if (idx == p2Index) {
                                    starInset = star.getHeight(0) - portraits.getWidth(0) >> 1;
                                    star.draw(g, starFrame, gx - starInset, gy - starInset);
                                    starTimer++;
                                    if (starTimer >= starFrameDelay) {
                                        starTimer = 0;
                                        starFrame++;
                                        if (starFrame >= star.frameCount) {
                                            starFrame = 0;
                                        }
                                    }
                                }
                                portraits.draw(g, idx, gx, gy);
                                // Cleared markers in the strip appear only on screens under 480
                                // high in mode 1; the staggered case draws them below.
                                if (BaseScreen.screenHeight < 480
                                    && MainMenuScreen.currentMode == 1
                                    && cleared[idx]) {
                                    MainMenuScreen.rightSoftKey.draw(g, 0,
                                            gx + portraits.getWidth(0) - MainMenuScreen.rightSoftKey.getWidth(0) - 1,
                                            gy + portraits.getHeight(0) - MainMenuScreen.rightSoftKey.getHeight(0) - 1);
                                }
                            }
                            boolean isCleared = cleared[idx];
                            if (ImageSequence.clearPending) {
                                g.setClip(0, 0, BaseScreen.screenWidth * 2,
                                        BaseScreen.screenHeight * 2);
                                ImageSequence.clearPending = false;
                            }
                            // Outlines each small portrait with an inner and an outer rectangle
                            // and puts the cleared marker in its lower-right corner.
                            if (MainMenuScreen.currentMode == 1
                                && BaseScreen.screenHeight >= 480) {
                                g.setColor(-4606752);
                                g.drawRect(gx, gy,
                                        smallPortraits.getWidth(0), smallPortraits.getWidth(0));
                                g.setColor(-12897915);
                                g.drawRect(gx - 1, gy - 1,
                                        smallPortraits.getWidth(0) + 2, smallPortraits.getWidth(0) + 2);
                                if (isCleared) {
                                    MainMenuScreen.rightSoftKey.draw(g, 0,
                                            gx + smallPortraits.getWidth(0) - MainMenuScreen.rightSoftKey.getWidth(0) - 1,
                                            gy + smallPortraits.getHeight(0) - MainMenuScreen.rightSoftKey.getHeight(0) - 1);
                                }
                            }

                            // Keeps the selected slot's drawn position for the ring border below.
                            if (p2Col == col && p2Row == 0) {
                                selectedX = gx;
                                selectedY = gy;
                            }
                            col++;
                        }
                        row++;
                    }
                    // The slide-in ends only in a frame where all 15 slots snapped home, and only
                    // moves state 0 to 2.
                    if (numSettled == xPositions.length && state == 0) {
                        state = 2;
                    }
                    if (MainMenuScreen.currentMode == 1
                        && BaseScreen.screenHeight >= 480) {
                        int[] colours = flameColours;
                        short portraitWidth = smallPortraits.getWidth(0);
                        short portraitHeight = smallPortraits.getHeight(0);
                        if (ImageSequence.clearPending) {
                            g.setClip(0, 0, BaseScreen.screenWidth * 2,
                                    BaseScreen.screenHeight * 2);
                            ImageSequence.clearPending = false;
                        }
                        int scaledBorder = BaseScreen.scaleX(12);
                        int colorIdx = ringPhases[1];
                        // Draws scaledBorder rectangles, each one pixel further out, walking
                        // through the colours from ringPhases[1] with wraparound: starting at 4 of
                        // 6, the rings take colours 4, 5, 0, 1 and so on.
                        for (int ring = 0; ring < scaledBorder; ring++) {
                            g.setColor(colours[colorIdx]);
                            g.drawRect(selectedX - ring, selectedY - ring,
                                    portraitWidth + (ring << 1), portraitHeight + (ring << 1));
                            colorIdx++;
                            if (colorIdx > colours.length - 1) {
                                colorIdx = 0;
                            }
                        }
                        // Every second frame the start index drops by one with wraparound, so each
                        // colour moves one ring outward; state 4 freezes the rings and state 1
                        // moves slot 0 instead of slot 1.
                        if (state != 4) {
                            int phaseIndex = state != 1 ? 1 : 0;
                            ringTick++;
                            if (ringTick > 1) {
                                ringTick = 0;
                                ringPhases[phaseIndex] = ringPhases[phaseIndex] - 1;
                                if (ringPhases[phaseIndex] < 0) {
                                    ringPhases[phaseIndex] = ringColours.length - 1;
                                }
                            }
                        }
                    }
                    int scaledPad = GameScreen.scaleX(24);
                    labelBox.x = (short) scaledPad;
                    labelBox.width = MainMenuScreen.textFont.measure(characterName(p1Index));
                    // The name banner and arrows show once selection is open (state above 1) or
                    // always in mode 1; the name is centred on the screen, or the locked text when
                    // the slot is locked.
                    boolean showSprites = state > 1 || MainMenuScreen.currentMode == 1;
                    if (showSprites) {
                        labelBox.x = (short)(BaseScreen.screenWidth >> 1);
                        if (unlocked[p2Index] == 1) {
                            labelBox.width = MainMenuScreen.textFont.measure(characterName(p2Index));
                            int x = labelBox.x - (labelBox.width >> 1);
                            MainMenuScreen.textFont.drawText(g, characterName(p2Index), x, bottomY + labelOffsetY,
                                    BaseScreen.visibleRect);
                        } else {
                            labelBox.width = MainMenuScreen.textFont.measure(
                                ("" + LanguageManager.getLocalizedString(R.string.mapscreen_location_desc_locked)));
                            String lockedText = ("" + LanguageManager.getLocalizedString(R.string.mapscreen_location_desc_locked));
                            int x = labelBox.x - (labelBox.width >> 1);
                            MainMenuScreen.textFont.drawText(g, lockedText, x, bottomY + labelOffsetY,
                                    BaseScreen.visibleRect);
                        }
                        blinkCountdown -= GameApp.frameTime;
                        if (blinkCountdown < 0) {
                            blinkCountdown += 200;
                            blinkPhase = 1 - blinkPhase;
                        }
                        short softKeyW = MainMenuScreen.leftSoftKey.getWidth(0);
                        // Shift binds looser than minus: the arrow image is centred on the soft
                        // key background by (keyWidth - arrowWidth) / 2.
                        int triWInset = softKeyW - MainMenuScreen.leftTriImage.getWidth(0) >> 1;
                        // Arrows are placed from bestWidth so they stay fixed: with centre 240,
                        // bestWidth 160 and key width 40, the left key is at 100 and the right at
                        // 340; each touch area is twice the key width, spanning 80 to 160 and 320
                        // to 400.
                        int leftTriX = labelBox.x - (bestWidth >> 1) - (softKeyW >> 1) - softKeyW;
                        int rightTriX = labelBox.x + (bestWidth >> 1) + (softKeyW >> 1);
                        int leftTriY = bottomY + infoOffsetY;
                        MainMenuScreen.leftSoftKey.draw(g, 0, leftTriX, bottomY);
                        MainMenuScreen.leftTriImage.draw(g, blinkPhase, leftTriX + triWInset, leftTriY);
                        MainMenuScreen.leftSoftKey.draw(g, 0, rightTriX, bottomY);
                        MainMenuScreen.rightTriImage.draw(g, blinkPhase, triWInset + rightTriX, leftTriY);
                        BaseScreen.setTouchArrow(0, leftTriX - (softKeyW >> 1), bottomY,
                                softKeyW << 1, bannerHeight);
                        BaseScreen.setTouchArrow(1, rightTriX - (softKeyW >> 1), bottomY,
                                softKeyW << 1, bannerHeight);
                    }
                    // Eases halfway toward a point barWidth plus the padding in from the right
                    // edge.
                    scrollPos[1] += (BaseScreen.screenWidth - (barWidth + scaledPad) - scrollPos[1]) >> 1;
                    // The stat panel sits just below the name banner and shows the second player's
                    // slot.
                    int gridY = bottomY + bannerHeight;
                    int gridX = BaseScreen.screenWidth >> 1;
                    drawStatPanel(g, p2Index, gridX, gridY);
                    break;
                }
                case 6: {
                    if (ScreenInsets.enabled) {
                        pad_h = ScreenInsets.top;
                    }
                    // Three title lines start 5 pixels down (plus the inset); the trophy is
                    // centred between them and the soft key row. With usable height 800, key
                    // height 60, y 100 and trophy 200, trophyY is 100 + 220 = 320.
                    int y = MainMenuScreen.loadingFont.getHeight() * 3 + 5 + pad_h;
                    int x = (BaseScreen.screenWidth - trophy.getWidth(0)) >> 1;
                    int trophyY = y + (((BaseScreen.usableHeight - MainMenuScreen.leftSoftKey.getHeight(0)) - y - trophy.getHeight(0)) >> 1);
                    trophy.draw(g, 0, x, trophyY);
                    GameScreen.drawTextLine(g, MainMenuScreen.loadingFont,
                        ("" + LanguageManager.getLocalizedString(R.string.characterselect_win_welldone)),
                        5 + pad_h);
                    int line2Y = MainMenuScreen.loadingFont.getHeight() + 5 + pad_h;
                    GameScreen.drawTextLine(g, MainMenuScreen.loadingFont,
                        ("" + LanguageManager.getLocalizedString(R.string.characterselect_win_completed1)),
                        line2Y);
                    int line3Y = line2Y + MainMenuScreen.loadingFont.getHeight();
                    GameScreen.drawTextLine(g, MainMenuScreen.loadingFont,
                        ("" + LanguageManager.getLocalizedString(R.string.characterselect_win_completed2)),
                        line3Y);
                    int ticker = 0;
                    while (ticker < 12) {
                        switch (tickerTypes[ticker]) {
                            case 0:
                                redTicker.draw(g, tickerFrames[ticker], tickerXs[ticker], tickerYs[ticker]);
                                break;
                            case 1:
                                blueTicker.draw(g, tickerFrames[ticker], tickerXs[ticker], tickerYs[ticker]);
                                break;
                            case 2:
                                yellowTicker.draw(g, tickerFrames[ticker], tickerXs[ticker], tickerYs[ticker]);

                                break;
                        }
                        // Every strip wraps at redTicker's frame count, whatever its colour.
                        tickerFrames[ticker] = tickerFrames[ticker] + 1;
                        if (tickerFrames[ticker] >= redTicker.frameCount) {
                            tickerFrames[ticker] = 0;
                        }
                        tickerYs[ticker] = tickerYs[ticker] + tickerSpeeds[ticker];
                        // A strip that falls below the screen restarts at a random x, 10 to 50
                        // pixels above the top, with a new speed of 2 to 4 per draw.
                        if (tickerYs[ticker] > GameScreen.screenHeight) {
                            tickerXs[ticker] = GameLogic.randomInt(0, GameScreen.screenWidth);
                            tickerYs[ticker] = -GameLogic.randomInt(10, 50);
                            tickerSpeeds[ticker] = GameLogic.randomInt(2, 4);
                        }
                        ticker++;
                    }
                    break;
                }
            }
            frameCounter++;
        } catch (Exception ex) {
            Log.e(logTag, "Error in character Select", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public final boolean pointerPressed(float fX, float fY) {
        boolean touched = false;

        int hoverIdx = -1;
        if (state == 1) {
            hoverIdx = p1Index;
        } else if (state == 2) {
            hoverIdx = p2Index;
        }

        for (int index = 0; index < portraitElements.length; index++) {
            if (portraitElements[index] != null && portraitElements[index].contains(fX, fY)) {
                touched = true;
                if (hoverIdx == index) {
                    confirmSelection();
                } else {
                    if (state == 1) {
                        if (p1Index != index) {
                            p1Index = index;
                            p1Row = p1Index / 15;
                            p1Col = p1Index % 15;
                        } else {
                            break;
                        }
                    } else if (state == 2) {
                        if (p2Index != index) {
                            p2Index = index;
                            p2Row = p2Index / 15;
                            p2Col = p2Index % 15;
                        } else {
                            break;
                        }
                    }

                    if (MainMenuScreen.currentMode != 0
                        && BaseScreen.screenHeight >= 480) {
                        originX = (BaseScreen.screenWidth >> 1)
                                - (cellSpacing >> 1)
                                - (cellSpacing * columnOffsets[p2Col]);
                    } else {
                        originX = (BaseScreen.screenWidth >> 1)
                                - (cellSpacing >> 1)
                                - (cellSpacing * p2Col);
                    }
                    refreshPortraits();
                }
                break;
            }
        }
        return touched;
    }

    /**
     * Starts a fresh pick in state 0 with the first player on slot 14 and the second on the first
     * unlocked, uncleared slot in mode 1 (slot 0 otherwise), and clears all hit areas so
     * layoutPortraits adds only unlocked ones.
     */
    public final void resetSelection() {
        state = 0;
        // P1 starts on the last slot
        p1Index = 14;
        if (MainMenuScreen.currentMode == 1) {
            selectFirstUnlocked();
        } else {
            p2Index = 0;
        }
        p1Row = p1Index / 15;
        p1Col = p1Index % 15;
        p2Row = p2Index / 15;
        p2Col = p2Index % 15;
        for (int i = 0; i < portraitElements.length; i++) {
            portraitElements[i] = null;
        }
    }

    /**
     * In mode 1, scans for the first slot that is unlocked and not cleared, falling back to slot
     * 14 when none qualifies; other modes use slot 0. originX is recentred with the current
     * cellSpacing, which onEnter recomputes afterwards.
     */
    public final void selectFirstUnlocked() {
        int slot = 0;
        // First unlocked slot that is not cleared yet
        if (MainMenuScreen.currentMode == 1) {
            while (slot < cleared.length && (cleared[slot] || unlocked[slot] != 1)) {
                slot++;
            }
        }
        if (slot >= cleared.length) {
            slot = cleared.length - 1;
        }
        p2Index = slot >= 0 ? slot : 0;
        p2Row = p2Index / 15;
        p2Col = p2Index % 15;
        if (MainMenuScreen.currentMode != 0
            && BaseScreen.screenHeight >= 480) {
            originX = (BaseScreen.screenWidth >> 1)
                    - (cellSpacing >> 1)
                    - (cellSpacing * columnOffsets[p2Col]);
        } else {
            originX = (BaseScreen.screenWidth >> 1)
                    - (cellSpacing >> 1)
                    - (cellSpacing * p2Col);
        }
    }

    @Override
    public final void onEnter() {
        bindSprites();
        // The layout starts below the ad banner while it shows.
        ScreenInsets.enabled = AdManager.bannerShown;
        ScreenInsets.top = AdManager.adHeight;

        selectFirstUnlocked();
        idleTimer = 0;
        starFrameDelay = 3;
        // 60 frames of title flashing, counted down in draw.
        hintCountdown = 60;
        title = LanguageManager.getLocalizedString(R.string.characterselect_title_p2select)+"";

        int gapX;

        // The staggered layout uses a wider scaled horizontal gap (80) and a smaller vertical gap
        // (12) than the strip (24 and 24).
        if (MainMenuScreen.currentMode != 0
            && BaseScreen.screenHeight >= 480) {
            gapX = GameScreen.scaleX(80);
            int gapY = GameScreen.scaleY(12);
            this.cellSpacing = smallPortraits.getWidth(0) + gapX;
            cellHeight = smallPortraits.getHeight(0) + gapY;
        } else {
            gapX = GameScreen.scaleX(24);
            int gapY = GameScreen.scaleY(24);
            this.cellSpacing = portraits.getWidth(0) + gapX;
            cellHeight = portraits.getHeight(0) + gapY;
        }

        // Initial off-screen positions
        scrollPos[0] = -barWidth;
        // With barWidth 200 the left targets are -200, -400, -600 and -800, and the right targets
        // sit the same distances past the right edge.
        for (int i = 0; i < leftTargets.length; i++) {
            leftTargets[i] = -(barWidth * (i + 1));
            rightTargets[i] = BaseScreen.screenWidth + (barWidth * (i + 1));
        }
        scrollPos[1] = BaseScreen.screenWidth;

        // Compute stat row layout from the player bar image and font
        if (MainMenuScreen.shadowImage != null) {
            short barHeight = MainMenuScreen.playerBarSprite.getHeight(0);
            short fontHeight = MainMenuScreen.textFont.getHeight();
            // Rows are as tall as the taller of the bar and the font. The panel is 7 rows high on
            // screens above 480 and 5 otherwise, and the spare height is split into 5 gaps: with
            // itemHeight 30 and 7 rows, (210 - 120) / 5 gives 18.
            itemHeight = Math.max(barHeight, fontHeight);
            if (BaseScreen.screenHeight > 480) {
                rowHeightTotal = itemHeight * 7;
            } else {
                rowHeightTotal = itemHeight * 5;
            }
            itemGap = (rowHeightTotal - itemHeight * 4) / 5;
            barOffset = itemHeight - barHeight >> 1;
            labelOffset   = itemHeight - fontHeight >> 1;
        }

        // Vertical space left for portraits after two bar heights, the stat panel, the soft key
        // row and any ad inset.
        int totalH = BaseScreen.usableHeight - MainMenuScreen.barSprite.getHeight(0)
                   - rowHeightTotal - MainMenuScreen.barSprite.getHeight(0)
                   - MainMenuScreen.leftSoftKey.getHeight(0);
        if (ScreenInsets.enabled) {
            totalH -= ScreenInsets.top;
        }

        int col = p2Col;

        if (MainMenuScreen.currentMode != 0
            && BaseScreen.screenHeight >= 480) {
            int ox = (BaseScreen.screenWidth >> 1) - (cellSpacing >> 1);
            ox -= cellSpacing * columnOffsets[col];
            originX = ox;
            // Centres the portrait row in the space below the top bar: with totalH 400 and
            // cellHeight 120, originY is the bar height plus 140.
            originY = MainMenuScreen.barSprite.getHeight(0)
                    + ((totalH - smallPortraits.getHeight(0)) >> 1);
        } else {
            originX = (BaseScreen.screenWidth >> 1) - (cellSpacing >> 1)
                    - (col * cellSpacing);
            originY = MainMenuScreen.barSprite.getHeight(0)
                    + ((totalH - cellHeight) >> 1);
        }
        if (ScreenInsets.enabled) {
            originY += ScreenInsets.top;
        }
        bannerHeight = MainMenuScreen.leftSoftKey.getHeight(0);
        // The banner sits directly above the stat panel, and the panel ends margin pixels above
        // the usable height.
        bottomY = BaseScreen.usableHeight - MainMenuScreen.margin
                - rowHeightTotal - bannerHeight;
        labelOffsetY = bannerHeight - MainMenuScreen.textFont.getHeight() >> 1;
        infoOffsetY  = bannerHeight - MainMenuScreen.leftTriImage.getHeight(0) >> 1;

        if (state == 6) {
            // Ticker x positions are drawn from a fixed 0 to 240 range here, unlike the
            // screen-width range used when a strip restarts.
            for (int i = 0; i < 12; i++) {
                tickerSpeeds[i] = GameLogic.randomInt(1, 3);
                tickerXs[i] = GameLogic.randomInt(0, 240);
                tickerYs[i] = -GameLogic.randomInt(10, 50);
            }
        } else {
            // Otherwise the slot layout restarts, which also sets state to 0.
            layoutPortraits();
        }
        MainMenuScreen.pendingSoundId = R.raw.charselect;
    }

    @Override
    public final void onHide() {
        // Releases the set chosen by the same mode, height and state tests bindSprites used on
        // entry.
        unbindSprites();
    }

    @Override
    public final void layoutItems() {
        // Rebuilds all hit areas from the current originX.
        refreshPortraits();
    }

    @Override
    public final boolean handleKey() {
        // Up, down, left and right keys map to directions 2, 3, 0 and 1; the else-if chain handles
        // one key per call, checked in this order, and every call reports the key as handled.
        if (InputState.isJustPressed(1)) {
            moveSelection(2);
        } else if (InputState.isJustPressed(8)) {
            moveSelection(3);
        } else if (InputState.isJustPressed(2)) {
            moveSelection(0);
        } else if (InputState.isJustPressed(4)) {
            moveSelection(1);
        } else if (InputState.isJustPressed(32784)) {
            confirmSelection();
        }
        return true;
    }
}
