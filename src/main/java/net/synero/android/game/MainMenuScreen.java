/*
 * Runs the game's menu layer. loadMenus loads fonts, sprite sheets, title art and operator
 * settings, and assembles the focus groups and text screens. paintContent then draws either the
 * sliding title intro or the current menu, with its title sprite, paddle-and-ball rally and
 * soft-key bar. Presses arrive through onPress and dialog answers through handleCommand; both move
 * between screens with onChanged, goBack and the GameApp state calls, while push sets the soft-key
 * flags and rebuilds text for the screen being entered. Much of the state is static and shared
 * with GameApp, GameScreen, CharacterSelectScreen and WorldMapScreen, notably currentMode,
 * pendingSelect, gameWon and pendingSoundId, which updateOverlay turns into music each frame.
 * resourcesLoaded gates drawing and per-frame work, and releaseResources and reloadResources work
 * as a pair around the loss and return of graphics memory.
 */
package net.synero.android.game;

import android.util.Log;

import java.util.Vector;

import net.synero.android.R;
import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.ImageCache;
import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.ImageSet;
import net.synero.android.lib.gfx.ShortRect;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.gfx.draw.Image;
import net.synero.android.lib.resources.LanguageManager;
import net.synero.android.lib.sys.AdManager;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.sys.InputState;
import net.synero.android.lib.ui.BitmapFont;
import net.synero.android.lib.ui.cell.CompositeCell;
import net.synero.android.lib.ui.cell.FramedCell;
import net.synero.android.lib.ui.cell.ScrollingCell;
import net.synero.android.lib.ui.cell.TextCell;
import net.synero.android.lib.ui.widget.WidgetGroup;
import net.synero.android.lib.screen.Container;
import net.synero.android.lib.screen.FocusGroup;
import net.synero.android.lib.screen.LinearLayout;
import net.synero.android.lib.screen.ScreenManager;
import net.synero.android.lib.screen.ScrollTextLayout;
import net.synero.android.lib.screen.TextLayout;

public final class MainMenuScreen extends ScreenManager {
    /**
     * Tag used by every Log call in this class.
     */
    static String logTag = "Options";
    /**
     * Frame time in milliseconds, summed by checkPromptInput and updateOverlay and wrapped back
     * below 1000. paintContent shows the touch prompt only while it is above 500, so the prompt
     * blinks with a one-second period.
     */
    private static int elapsedMs = 0;
    /**
     * Fixed-point offset that drawRally advances by scrollSpeed times 10 for each visible item,
     * keeping it wrapped between zero and the screen width in fixed point.
     */
    public static int scrollOffset = 0;
    public MainMenuScreen selfMenu;
    public static OptionsSaveHandler optionsStore;
    /**
     * A nonzero value after a match makes returnFromMatch show the retry message even outside
     * challenge mode.
     */
    public static int errorCode = 0;
    /**
     * Both resume flags are cleared whenever a fresh quick match or challenge is started from the
     * game mode menu.
     */
    public static boolean isResumeA = false;
    public static boolean isResumeB = false;
    /**
     * Mode of the game being played. 0 selects the quick-match texts, saved game and tracker; 1
     * selects the challenge texts and tracker, plus the feature screen after a win.
     */
    public static int currentMode = 0;
    /**
     * Mode chosen while a saved-game confirmation is open; commands 21 and 22 copy it into
     * currentMode once the player answers.
     */
    public static int selectedMode = 0;
    public static boolean loaded = true;
    /**
     * These containers are created empty in the constructor and filled in loadMenus; worldMapMenu
     * and characterSelectMenu stay null if their constructors throw there.
     */
    public static FocusGroup mainMenu;
    public static FocusGroup optionsMenu;
    public static FocusGroup helpMenu;
    public static FocusGroup gameModeMenu;
    public static WorldMapScreen worldMapMenu;
    public static CharacterSelectScreen characterSelectMenu;
    public static ScrollTextLayout gameDescMenu;
    public static TextLayout opponentMenu;
    public static FocusGroup languageMenu;
    public static ScrollTextLayout aboutMenu;
    public static TextLayout creditsMenu;
    private static ScrollTextLayout controlsHelp;
    private static ScrollTextLayout howToPlayHelp;

    /**
     * Each item's child cell is assigned in buildMainMenu, which runs again on a language change,
     * so every label is rebuilt in the new language.
     */
    public static WidgetGroup startItem;
    private static WidgetGroup aboutItem;
    private static WidgetGroup controlsItem;
    private static WidgetGroup howToPlayItem;
    private static WidgetGroup creditsItem;
    private static WidgetGroup languageTitleItem;
    private static WidgetGroup languageItem;
    /**
     * One entry per supported language, index-aligned with LanguageManager's names and with the
     * index onPress passes to setLanguage.
     */
    private static WidgetGroup[] languageItems;
    private static WidgetGroup gameModeTitleItem;
    private static WidgetGroup quickMatchItem;
    private static WidgetGroup challengeItem;
    private static WidgetGroup optionsItem;
    private static WidgetGroup helpItem;
    private static WidgetGroup optionsTitleItem;
    public static WidgetGroup soundItem;
    private static WidgetGroup helpTitleItem;
    private static WidgetGroup spareItem;
    private static WidgetGroup spareHelpItem;

    /**
     * Frame 0 of the indicator shows sound on and frame 1 sound off; paintContent resyncs it from
     * soundOn every frame.
     */
    public static ScrollingCell soundIndicator;
    private static TextCell soundLabel;

    /**
     * Backgrounds shared by many items: titles use the bar sprite, and list rows alternate between
     * frames 0 and 1 of the menu-bar sprite.
     */
    public static ScrollingCell titleBarCell;
    public static ScrollingCell itemBarCell, itemBarAltCell;
    private static ScrollingCell leftArrowCell, rightArrowCell, leftArrowSelectedCell, rightArrowSelectedCell;

    /**
     * Sprites and sheets loaded in loadMenus. releaseResources releases the sheets and
     * reloadResources reloads them in place, so these references stay in use across that pair.
     */
    public static ImageSequence menuBarSprite, barSprite;
    public static ImageSet menuBarSheet;
    public static ImageSet menuSheet;
    public static ImageSequence menuTitleSprite;
    public static ImageSequence playerBarSprite;
    public static ImageSet smallFontSheet, gameFontSheet;
    public static BitmapFont gameFont, gameFontTight, smallFontTight;

    /**
     * Sprites for the rally that drawRally plays around the focused menu item.
     */
    public static ImageSequence rPaddleSprite, paddleSprite, ballSprite;
    /**
     * Scrolling background strip drawn by drawGradientOverlay. It is loaded in loadMenus, dropped
     * in releaseResources, and looked up again by reloadResources when it is null.
     */
    private Image gradientOverlay;
    private Image cachedBackground = null;
    /**
     * Advances by 3 per draw and wraps to 0 once it passes the overlay image width.
     */
    static int gradientOffset = 0;

    /**
     * Rally state kept across frames. The left paddle sits at paddleMinX and the right one at
     * paddleMaxX, which loadMenus resets to the screen width minus the paddle width. Each paddle's
     * frame moves by its step once its counter reaches its delay, so a delay of 1 advances one
     * frame on every draw.
     */
    static int paddleMinX = 0;
    static int paddleOffsetY = 0;
    static int rPaddleFrameCounter = 0;
    static int rPaddleStep = 1;
    static int rPaddleDelay = 1;
    static int rPaddleFrame = 0;
    static int paddleMaxX = screenWidth;
    static int rPaddleOffsetY = 0;
    static int paddleFrameCounter = 0;
    static int paddleStep = 1;
    static int paddleDelay = 1;
    static int paddleFrame = 0;
    /**
     * The ball starts at a scaled x of 50 and moves ballSpeed pixels per draw; drawRally negates
     * ballSpeed at either end of the court.
     */
    static int ballX = BaseScreen.scaleX(50); // ball x pos
    static int ballSpacing = BaseScreen.scaleX(40);
    static int ballSpeed = BaseScreen.scaleX(40);
    /**
     * Vertical bob of the ball, doubled or halved on each draw according to ballOffsetDirection: 1
     * while growing, 0 while shrinking.
     */
    static int ballOffsetY = 1;
    static int ballOffsetDirection = 1;
    public static ImageSequence shadowImage, shadowBorderImage;
    public static ImageSequence leftTriImage, rightTriImage;

    /**
     * Copied from the sound bank in layoutItems, and flipped by the sound item and by commands 17
     * and 18.
     */
    public static boolean soundOn = false;
    /**
     * Set by openMenu and cleared when the credits finish scrolling. While set, the credits add a
     * congratulation and get flags 2, with no back label. Screens with flag bit 2 also label the
     * left key OK instead of Go.
     */
    public static boolean gameWon = false;
    /**
     * When true, leaving character select returns to the game mode menu; when false, it steps back
     * twice through the menu stack. setupFeatureScreen sets it once no queued opponent is left to
     * show.
     */
    private boolean pendingSelect = false;
    public boolean useWideList = false;
    private int pendingIndex = 0;
    /**
     * Set once the title text has slid to the centre; without touch input, paintContent then sets
     * Application.skipIntro.
     */
    private boolean introSequenceFinished = false;
    /** Set once loadMenus has built the menu images, cleared while releaseResources has them released. */
    private boolean resourcesLoaded = false;
    /**
     * Music requested for the next updateOverlay: a positive resource id is played once and then
     * replaced by -1.
     */
    public static int pendingSoundId = 0;

    /**
     * Positions computed by setMenuClips. barImageY and menuButtonY are the bar image and button
     * tops inside the button bar. menuTop and menuHeight give the list area under the title, and
     * the Wide pair gives the larger area used when the title is not drawn.
     */
    public static short barImageY;
    public static short menuButtonY;
    public static short menuTop;
    public static short menuHeight;
    public static short menuTopWide;
    public static short menuHeightWide;
    /** Top and height of the soft-key button bar at the bottom of the usable height (setMenuClips). */
    public static short buttonBarY;
    /**
     * The larger of the button height and the bar sprite height, set in setMenuClips.
     */
    public static int buttonBarHeight;
    /**
     * The constructor sizes this area from usableHeight, and loadMenus resizes it from the small
     * font height.
     */
    public static int touchBarX, touchBarY, touchBarWidth, touchBarHeight;

    public static ImageSequence cachedImage = null;

    /**
     * Title art loaded per language by loadTitleScreen and disposed by checkPromptInput when the
     * player leaves the title.
     */
    private Image titleTextImage;
    private Image titleBoyImage;
    private Image explosionImage;

    /**
     * Queue of opponent ids waiting for the feature screen; opponentCount is its length, and
     * setupFeatureScreen reads it from the top.
     */
    protected static int[] newOpponents = new int[2];
    private static int opponentCount = 0;
    private static long startTime = 0L;
    private static int[] roundScores = new int[5];

    public static ImageSet paddleSheet;
    public static ImageSet rPaddleSheet;

    /**
     * Scratch rectangle shared by every drawButtonLabel call; each call overwrites all four fields
     * before drawing.
     */
    private static ShortRect textBounds = new ShortRect(0, 0, 0, 0);

    /**
     * 0 disables the operator link. 1 and 2 add a menu entry that opens the store, and mode 1 also
     * quits after a successful open. 3 shows a logo or a message instead.
     */
    public static int operatorMode = 0;
    /**
     * Operator texts filled by loadOperatorText. Prompt, message and menu name are upper-cased,
     * and any of them stays null when no matching property is set.
     */
    public static String operatorUrl = null;
    public static String operatorPrompt = null;
    public static String operatorLogo = null;
    public static String operatorMessage = null;
    public static String operatorMenuName = null;

    /**
     * Its child stays null unless loadMenus adds the entry to the main menu, which happens only
     * for operator modes 1 and 2 with a nonempty name and URL.
     */
    public static WidgetGroup getMoreGamesItem = new WidgetGroup(true);

    /**
     * Screen that updateOverlay opens once the opponent screen has no more opponents to show; set
     * by setupFeatureScreen.
     */
    private Container returnMenu;

    /**
     * Top-left of the explosion image, centred in loadTitleScreen and pushed below the ad banner
     * when the two would overlap.
     */
    int titleX; // Title X
    int titleY; // Title Y
    int slideOffset = 0;
    int slideSpeed = -FixedPoint.parse("35.0");
    /**
     * loadMenus resets this to minus the title sprite height.
     */
    int titleSlideY = -50;

    public MainMenuScreen()
    {
        // The options store is created before any menu and is given this screen as its first
        // argument.
        optionsStore = new OptionsSaveHandler(this, Application.context, "options");
        mainMenu = new FocusGroup();
        optionsMenu = new FocusGroup();
        helpMenu = new FocusGroup();
        gameModeMenu = new FocusGroup();
        languageMenu = new FocusGroup();
        controlsHelp = new ScrollTextLayout();
        howToPlayHelp = new ScrollTextLayout();
        aboutMenu = new ScrollTextLayout();
        aboutMenu.label = "textAbout";
        gameDescMenu = new ScrollTextLayout();
        opponentMenu = new TextLayout();
        creditsMenu = new TextLayout();
        creditsMenu.label = "textCredits";
        // Items that lead to another screen are constructed with that screen's container. The
        // others get a boolean: false for the title rows and spare rows, true for the selectable
        // entries.
        languageItem = new WidgetGroup(languageMenu);
        languageTitleItem = new WidgetGroup(false);
        spareItem = new WidgetGroup(false);
        startItem = new WidgetGroup(true);
        gameModeTitleItem = new WidgetGroup(false);
        quickMatchItem = new WidgetGroup(true);
        challengeItem = new WidgetGroup(true);
        optionsItem = new WidgetGroup(optionsMenu);
        helpItem = new WidgetGroup(helpMenu);
        optionsTitleItem = new WidgetGroup(false);
        soundItem = new WidgetGroup(true);
        helpTitleItem = new WidgetGroup(false);
        controlsItem = new WidgetGroup(controlsHelp);
        spareHelpItem = new WidgetGroup(false);
        howToPlayItem = new WidgetGroup(howToPlayHelp);
        creditsItem = new WidgetGroup(creditsMenu);
        aboutItem = new WidgetGroup(aboutMenu);
        selfMenu = this;
        overlayColor = -1154038055;
        touchBarWidth = screenWidth;
        touchBarX = 0;
        // The touch bar starts as the bottom eighth of the usable height; loadMenus later makes
        // it three small-font lines high.
        touchBarHeight = usableHeight >> 3;
        touchBarY = usableHeight - touchBarHeight;
    }

    public static void unlockOpponent(int opponentId)
    {
        // newOpponents holds two entries, and setupFeatureScreen takes them last-in first-out.
        // Callers must not queue a third before one is consumed, or the store goes past the array.
        newOpponents[opponentCount] = opponentId;
        opponentCount++;
        // After the id is queued, the opponent is marked unlocked and allUnlocked is recomputed,
        // so character select sees it straight away.
        CharacterSelectScreen.unlocked[opponentId] = 1;
        CharacterSelectScreen.allUnlocked = CharacterSelectScreen.allUnlocked();
    }

    /**
     * Scrolls a text screen while a direction input is held and keeps its scrollbar in step;
     * updateOverlay calls it every frame, and onDrag calls it after a drag the base class did not
     * use.
     */
    private static void adjustSlider(ScrollTextLayout slider)
    {
        // Text that fits inside the screen's bounds is never scrolled and its scrollbar is left
        // untouched.
        if (slider.textLayout.contentRect.height <= slider.bounds.height)
        {
            return;
        }
        // The step is the slider scroll rate scaled by the vertical screen factor and then by the
        // per-frame scroll speed, all in fixed point, so the distance per frame follows both
        // screen height and frame speed.
        int step = FixedPoint.multiplySigned(FixedPoint.sliderScrollRate, BaseScreen.scaledYFactor);
        int amount = FixedPoint.multiplySigned(GameApp.scrollSpeed, step);
        // One held input scrolls by the positive amount and the other by the negative; with
        // neither held, the position stays put but the scrollbar is still resynced.
        if (InputState.isHeld(1))
        {
            slider.textLayout.scrollBy(amount);
        }
        else if (InputState.isHeld(8))
        {
            slider.textLayout.scrollBy(-amount);
        }
        slider.scrollbar.setPosition(-slider.textLayout.scrollY);
    }

    /**
     * Draws a shadow band of height h starting at y: a border image at the top and the bottom,
     * with the shadow tile repeated between them.
     */
    public static void drawTiledBar(Graphics g, int y, int h)
    {
        // The tile count rounds up past the inner height. With h 105, a 10-pixel border and
        // 20-pixel tiles, (105 - 20) / 20 + 1 = 5 tiles cover 100 pixels of an 85-pixel gap, and
        // the clip below cuts off the overflow.
        int tile_count = (h - (shadowBorderImage.getHeight(0)<<1)) / shadowImage.getHeight(0) + 1;
        short borderHeight = shadowBorderImage.getHeight(0);
        shadowBorderImage.draw(g, 0,0,y);
        shadowBorderImage.draw(g, 0,0,y+h-borderHeight);
        y += borderHeight;

        // The clip is the inner area only, so the last tile cannot paint over the bottom border.
        int clip[] = {0,y,screenWidth,h-(borderHeight<<1)};
        for(int i=0; i<tile_count; i++)
        {
            shadowImage.drawClipped(g,0,0,y,clip);
            y+=shadowImage.getHeight(0);
        }
    }

    /**
     * Draws one soft key. Index 0 puts the button image at the left edge and any other index at
     * the right edge. It then draws the label beside the button and icon frame buttonType centred
     * on it, and sets that side's touch arrow to a third of the screen width across the button
     * bar.
     */
    public static void drawButtonLabel(Graphics g, int index, String label, int y, int buttonType)
    {
        short buttonHeight = leftSoftKey.getHeight(0);
        BitmapFont font = smallFont;
        // Text and icon are centred vertically in the button: with a 40-pixel button and a
        // 16-pixel font, textY is y + 12.
        int textY = y + (buttonHeight - font.getHeight()) / 2;
        int iconY = y + (buttonHeight - rightSoftKey.getHeight(buttonType)) / 2;

        short barW = leftSoftKey.getWidth(0);
        textBounds.width = font.measure(label);
        textBounds.height = font.getHeight();

        textBounds.y = (short)textY;
        if (index == 0) // Left pos
        {
            leftSoftKey.draw(g,0,0,y);
            int labelOffset;
            if (textBounds.width * 0 < 0)
            {
                labelOffset = -(-(textBounds.width * 0) >> 16);
            }
            else
            {
                labelOffset = (textBounds.width * 0) >> 16;
            }
            // On the left, the label starts just right of the button image, at x = barW.
            textBounds.x = barW;
            font.drawText(g, label, barW - labelOffset, textY, textBounds);
            short iconWidth = rightSoftKey.getWidth(buttonType);
            rightSoftKey.draw(g, buttonType, (barW - iconWidth) / 2, iconY);
            sideArrows[0].setBounds(0, buttonBarY, screenWidth / 3, buttonBarHeight);
        }
        else    // Right pos
        {
            leftSoftKey.draw(g,0,screenWidth-barW,y);

            // On the right, the label ends barW pixels from the right edge: with a 320-pixel
            // screen, 60-pixel text and a 40-pixel button, it starts at x = 220.
            textBounds.x = (short)(screenWidth - textBounds.width - barW);
            int labelOffset;
            if (textBounds.width * 0 < 0)
            {
                labelOffset = -(-(textBounds.width * 0) >> 16);
            }
            else
            {
                labelOffset = (textBounds.width * 0) >> 16;
            }

            font.drawText(g, label, screenWidth - textBounds.width - barW + labelOffset, textY, textBounds);
            short iconWidth = rightSoftKey.getWidth(buttonType);
            rightSoftKey.draw(g, buttonType, (barW - iconWidth) / 2 + (screenWidth - barW), iconY);
            sideArrows[1].setBounds(screenWidth - (screenWidth/3), buttonBarY, screenWidth/3, buttonBarHeight);
        }
    }

    // Replaces backslash-u escape sequences with the characters they encode
    private static String decodeUnicodeEscapes(String input)
    {
        int len = input.length();
        StringBuffer result = new StringBuffer();

        int i = 0;
        while(i < len)
        {
            char c = input.charAt(i);
            // An escape needs a backslash, a 'u' and four more characters, so a truncated escape
            // at the end is copied as is. The four characters are parsed as hex, so 0041 becomes
            // 'A'. Non-hex text throws NumberFormatException, which getLocalizedProperty catches.
            if(c=='\\' && i + 6 <= len && input.charAt(i+1)=='u')
            {
                result.append((char)Integer.parseInt(input.substring(i+2,i+6),16));
                i+=6;
            }
            else
            {
                result.append(c);
                i++;
            }
        }
        return (result.toString());
    }

    /**
     * Starts the level at the location chosen on the world map, then switches GameApp into the
     * game state.
     */
    public static void startSelectedLevel()
    {
        GameScreen.startLevel(WorldMapScreen.getSelectedLocation());
        GameApp.changeState(GameApp.STATE_GAME);
    }

    private void openCharacterSelect(boolean levelStarting)
    {
        // Acts only when no level is starting; with true it does nothing.
        if (!levelStarting) {
        	// On screens under 480 pixels tall the ad mode is set to 0 for character select;
        	// onPress sets it back to 1 when that screen is left.
        	if (BaseScreen.screenHeight < 480) {
        		Application.adManager.setAdMode((byte) 0);
        	}
        	// The screen is marked inactive before the manager switches to it.
        	characterSelectMenu.active = false;
            onChanged(characterSelectMenu, false);
        }
    }

    /**
     * Creates every item's cell from the current language's strings and rebuilds the sound row.
     * loadMenus calls it once, after languageItems exists, and onPress calls it after each
     * language change.
     */
    private static void buildMainMenu()
    {
        // The empty-string prefix makes the label a String whatever getLocalizedString returns.
        startItem.child = new CompositeCell(smallFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_main_start),itemBarCell);
        optionsItem.child = new CompositeCell(smallFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_main_options),itemBarAltCell);

        helpItem.child = new CompositeCell(smallFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_main_help),itemBarCell);
        aboutItem.child = new CompositeCell(smallFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_help_about), itemBarAltCell);
        gameModeTitleItem.child = new CompositeCell(gameFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_gamemode_title),titleBarCell);

        quickMatchItem.child = new CompositeCell(smallFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_gamemode_quickmatch),itemBarCell);
        challengeItem.child = new CompositeCell(smallFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_gamemode_challenge),itemBarAltCell);

        // Operator texts are reread too, so the more-games entry follows the new language.
        loadOperatorText();

        int i = 0;
        while (i < LanguageManager.supportedCount)
        {
            // Language rows alternate background frames, even rows on frame 0 and odd rows on
            // frame 1; their names come from languageNames and are not localized.
            languageItems[i].child = new CompositeCell(smallFont, LanguageManager.languageNames[i], (i % 2 == 0) ? itemBarCell : itemBarAltCell);
            i++;
        }
        languageTitleItem.child = new CompositeCell(gameFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_options_language),titleBarCell);
        languageItem.child = new CompositeCell(smallFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_options_language),itemBarCell);
        optionsTitleItem.child = new CompositeCell(gameFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_main_options),titleBarCell);

        // The sound row places label and indicator side by side by their centres. With an 80-pixel
        // label and a 20-pixel indicator, they sit at x 40 and 90, and the row is 100 wide and as
        // tall as the taller of the two.
        soundLabel = new TextCell(smallFont, LanguageManager.getLocalizedString(R.string.menu_options_sound)+" ");
        soundIndicator = new ScrollingCell(rightSoftKey, !soundOn ? 1:0);

        LinearLayout soundRow = new LinearLayout(1);
        soundRow.addCell(soundLabel,soundLabel.bounds.width/2);
        soundRow.addCell(soundIndicator,soundLabel.bounds.width+soundIndicator.bounds.width/2);
        soundRow.bounds.width=(short)(soundLabel.bounds.width+soundIndicator.bounds.width);
        soundRow.bounds.height=soundLabel.bounds.height > soundIndicator.bounds.height ? soundLabel.bounds.height : soundIndicator.bounds.height;
        soundRow.layoutItems();
        soundItem.child = new CompositeCell(soundRow,itemBarCell);

        helpTitleItem.child = new CompositeCell(gameFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_main_help),titleBarCell);

        controlsItem.child = new CompositeCell(smallFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_help_controls),itemBarCell);
        howToPlayItem.child = new CompositeCell(smallFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_help_how_to_play),itemBarAltCell);
        controlsHelp.textLayout.alignment = 1;
        howToPlayHelp.textLayout.alignment = 1;
        creditsItem.child = new CompositeCell(smallFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_help_credits),itemBarCell);
        creditsMenu.alignment = 1;
        aboutMenu.textLayout.alignment = 1;
    }

    /**
     * Rebuilds the credits text on each entry; push calls it, so gameWon at that moment decides
     * whether the congratulation line appears.
     */
    private static void buildCredits()
    {
        String placeholder = "";

        // placeholder becomes enough newlines to fill the area between the title sprite and the
        // button bar. With 300 pixels there and a 16-pixel font, the loop runs 19 times (304
        // pixels), so the text starts and ends a screenful of blank lines away from view.
        int endY = usableHeight - menuTitleSprite.getHeight(0) - buttonBarHeight;
        int yPos = 0;

        // Blank lines so the credits scroll in from below the visible area
        while(yPos < endY)
        {
            yPos += gameFont.getHeight();
            placeholder += "\n";
        }

        // Clears text from an earlier visit before the new lines are appended.
        creditsMenu.reset();

        creditsMenu.setText(gameFont, placeholder);
        creditsMenu.setText(smallFont, "***\n\n");

        creditsMenu.setText(gameFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_help_credits_game));

        creditsMenu.setText(smallFont, "\n\n***\n\n");

        creditsMenu.setText(smallFont, ""+
        		LanguageManager.getLocalizedString(R.string.menu_help_credits_by));

        creditsMenu.setText(smallFont, "\n\n***\n\n");

        if (gameWon) {
        	creditsMenu.setText(smallFont, LanguageManager.getLocalizedString(
        			R.string.menu_help_credits_well_done)+"\n\n");
        }

        creditsMenu.setText(gameFont, LanguageManager.getLocalizedString(
        		R.string.menu_help_credits)+"\n\n");
        creditsMenu.setText(smallFont, LanguageManager.getLocalizedString(
        		R.string.menu_help_credits_programming)+"\n\n");
        creditsMenu.setText(gameFont, "ALEX MORGAN\n\n\n");
        creditsMenu.setText(smallFont, LanguageManager.getLocalizedString(
        		R.string.menu_help_credits_art)+"\n\n");
        creditsMenu.setText(gameFont, "SAM TAYLOR\n\n\n");
        creditsMenu.setText(smallFont, LanguageManager.getLocalizedString(
        		R.string.menu_help_credits_sound)+"\n\n");
        creditsMenu.setText(gameFont, "JORDAN REED\n\n\n");
        creditsMenu.setText(smallFont, LanguageManager.getLocalizedString(
        		R.string.menu_help_credits_producer)+"\n\n");
        creditsMenu.setText(gameFont, "CHRIS PALMER\n\n\n");
        creditsMenu.setText(smallFont, LanguageManager.getLocalizedString(
        		R.string.menu_help_credits_qa)+"\n\n");

        creditsMenu.setText(gameFont, "ROBIN HAYES\n");
        creditsMenu.setText(gameFont, "JAMIE FORD\n");
        creditsMenu.setText(gameFont, "DREW ELLIS\n");
        // The trailing blank screen lets the last name scroll out before updateOverlay's scrollBy
        // reports the end and returns to the main menu.
        creditsMenu.setText(gameFont, placeholder);
    }

    /**
     * Fills the opponent screen for the most recently unlocked opponent and returns true. With
     * nothing queued, it points returnMenu at character select and returns false. updateOverlay
     * calls it on each confirm, so several unlocks are shown one after another.
     */
    private boolean setupFeatureScreen()
    {
        boolean opponentShown = false;
        opponentMenu.alignment = 3;
        opponentMenu.reset();
        opponentMenu.setText(gameFont, LanguageManager.getLocalizedString(
        		R.string.feature_title) + "\n\n");

        switch(opponentCount)
        {
            case 0:
            {
                // Nothing left to show, so the next exit from character select goes to the game
                // mode menu.
                pendingSelect = true;
                returnMenu = characterSelectMenu;
                break;
            }
            default:
                {
                    // Decrementing first makes opponentCount the index of the last queued id, so
                    // ids come out last in, first out.
                    opponentCount--;

                    // Portraits are reloaded here because releaseResources may have unbound the
                    // character select sprites.
                    CharacterSelectScreen.portraitSheet.reload();

                    opponentMenu.setText(smallFont,
                        "\n"+LanguageManager.getLocalizedString(R.string.feature_opponent)+"\n\n");
                    ImageSequence portrait = CharacterSelectScreen.portraits;
                    int opponentId = newOpponents[opponentCount];

                    // A missing portrait sequence only drops the picture; the heading and the name
                    // are still shown.
                    if(portrait != null)
                    {
                        opponentMenu.addWidget(new FramedCell(portrait, opponentId));
                    }

                    opponentMenu.setText(smallFont, "\n"+CharacterSelectScreen.characterName(
                    		newOpponents[opponentCount]));
                    returnMenu = opponentMenu;

                    // After an unlock-all, the queue array is replaced once it has emptied, and
                    // the flag is cleared.
                    if (GameScreen.unlockAllUsed) {
                    	if (opponentCount == 0) {
                    		newOpponents = new int[2];
                    	}
                    	GameScreen.unlockAllUsed = false;
                    }

                    // Layout is redone after the widget and text are added, so the new content is
                    // measured.
                    opponentMenu.layoutItems();
                    opponentShown = true;
                    break;
                }
        }

        return opponentShown;
    }

    /**
     * Loads the title art for the current language, centres it, and places the sliding parts off
     * screen for paintContent to animate in.
     */
    private void loadTitleScreen()
    {
        Application.beginFrame();
        Application.endFrame();
        titleTextImage = ImageSet.findTexture("/title_text_" + LanguageManager.getCurrentLanguage() + ".png");
        titleBoyImage = ImageSet.findTexture("/title_boy.png");
        explosionImage = ImageSet.findTexture("/title_explosion.png");

        // Example: a 400-pixel usable height and a 300-pixel explosion give titleY 50. With an
        // 80-pixel banner shown, titleY moves to 80, and offset 30 shifts the text and the boy
        // down by the same amount.
        titleX = ((BaseScreen.screenWidth) - explosionImage.getWidth()) >> 1;
        titleY = ((BaseScreen.usableHeight) - explosionImage.getHeight()) >> 1;

        int offset;
        if(AdManager.bannerShown && titleY < AdManager.adHeight)
        {
            offset = (AdManager.adHeight - titleY);
            titleY = AdManager.adHeight;
        }
        else
        {
            offset = 0;
        }
        if (titleTextImage != null && titleBoyImage != null)
        {
            // The text starts fully off the left edge and the boy at the right edge; paintContent
            // slides the boy in first and then the text.
            titleTextPos[0] = -titleTextImage.getWidth();
            titleTextPos[1] = ((BaseScreen.usableHeight - titleTextImage.getHeight()) >> 1) + offset;
            titleBoyPos[0] = BaseScreen.screenWidth;
            titleBoyPos[1] = offset + ((BaseScreen.usableHeight - titleBoyImage.getHeight()) >> 1);
        }

        // Flag bit 4 makes updateOverlay go back on any press while in the overlay state.
        flags = 4;
        BaseScreen.requestRepaint();
        // Ad mode 1 is set for the title, and the clip layout is recomputed because it depends on
        // whether the banner is shown.
        Application.adManager.setAdMode((byte) 1);
        setMenuClips();
    }

    /**
     * Reads the operator texts for the current language. The URL falls back to GameUrl and the
     * menu name to GameLinkName when the operator-specific property is absent.
     */
    private static void loadOperatorText()
    {
        try {
			if ((operatorUrl = getLocalizedProperty("Operator-URL")) == null) {
				operatorUrl = getLocalizedProperty("GameUrl");
			}

			// The assignment sits inside the test, so upper-casing runs only when a value was
			// found and null is left as null.
			if ((operatorPrompt = getLocalizedProperty("Operator-Prompt")) != null) {
				operatorPrompt = operatorPrompt.toUpperCase();
			}

			if ((operatorMessage = getLocalizedProperty("Operator-Message")) != null) {
				operatorMessage = operatorMessage.toUpperCase();
			}

			if ((operatorMenuName = getLocalizedProperty("Operator-Menu")) == null) {
				operatorMenuName = getLocalizedProperty("GameLinkName");
			}

			if (operatorMenuName != null) {
				operatorMenuName = operatorMenuName.toUpperCase();
			}

			// Only relabels an entry that loadMenus already created, so a language change
			// updates its text. This never creates the entry.
			if (getMoreGamesItem.child != null) {
				getMoreGamesItem.child = new TextCell(smallFontTight,
						operatorMenuName);
			}
		} catch (Exception e) {
			// An exception is logged, and the fields already set before it keep their values.
			Log.e(logTag,
					"\n\n*******************************************************\n"
							+ " EXP setupGetMoreGamesText()" + e.toString()
							+ "\n*******************************************************\n\n");
		}
    }

    private boolean checkOperatorMessage()
    {
        // Only mode 3 without a logo image is handled here. With a message, it is shown and true
        // is returned; without one, the mode drops to 0, so the check does nothing on later calls.
        if (operatorMode == 3 && (operatorLogo == null || operatorLogo.length() == 0))
        {
            if (operatorMessage != null && operatorMessage.length() != 0)
            {
                // With relayoutOnClose the message uses command 20, which lays out the menu once
                // it is dismissed. Callers then skip their own layoutItems.
                showOperatorMessage(true);
                return true;
            }
            else
            {
                operatorMode = 0;
            }
        }

        return false;
    }

    /**
     * Returns true when Application.initStore completes, and false, after logging, when it throws;
     * case 19 of handleCommand picks its next step from this.
     */
    private static boolean tryExecuteUrl()
    {
        try
        {
            Application.initStore();
            return true;
        }
        catch (Exception e)
        {
            Log.e(logTag,
                "\n\n*******************************************************\n"+e.toString()
                +"\n*******************************************************\n\n");
        }
        return false;
    }

    /**
     * Asks whether to try again after a loss. The answers come back to handleCommand as command
     * 11, which restarts the same stage, or 12, which returns to the game mode menu; menu music is
     * queued meanwhile.
     */
    private void showRetryMessage()
    {
        showMessage(""+
        		LanguageManager.getLocalizedString(R.string.game_retry_lost), 11, 12, 12, true);
        pendingSoundId = R.raw.menu;
    }

    public static boolean isLocked() {
    	return false;
    }

    /**
     * Looks a property up for the current language, then a generic -gn variant, then the plain
     * key. For key GameUrl and language code xx, it tries GameUrl-xx, GameUrl-gn and GameUrl in
     * turn. A found value has its unicode escapes decoded; null comes back when nothing is found
     * or any step throws.
     */
    private static String getLocalizedProperty(String propId)
    {
        String property = null;
        try
        {
            String currentLanguageCode = LanguageManager.getCurrentLanguage();
            String value = Application.instance.getProperty(propId + "-" + currentLanguageCode);

            if(value == null)
            {
                value = Application.instance.getProperty(propId + "-gn");
            }

            if(value == null)
            {
                value = Application.instance.getProperty(propId);
            }

            if (value != null)
            {
                property = decodeUnicodeEscapes(value);
            }
        }
        catch (Exception e)
        {
            Log.e(logTag,
                "\n\n*******************************************************\n"
                +" EXP getLocalisedGetMoreGamesProperty()"+e.toString()
                +"\n*******************************************************\n\n");
        }

        return property;
    }

    /**
     * Called after a match to bring the menu back and choose what follows, from currentMode and
     * the set scores.
     */
    public final void returnFromMatch()
    {
        GameApp.showMenu();
        // pendingSelect is cleared first; setupFeatureScreen, or the branch with no opponent to
        // show, sets it again when needed.
        pendingSelect = false;
        sideArrows[0].bounded = false;
        sideArrows[1].bounded = false;
        // In challenge mode, a win (the player's set score above the opponent's) leads to the
        // feature screen or to character select; a loss offers a retry.
        if (currentMode == 1)
        {
            if (GameScreen.setScores[0] > GameScreen.setScores[1])
            {
                pendingSoundId = R.raw.charselect;
                if (BaseScreen.screenHeight < 480) {
                	Application.adManager.setAdMode((byte) 0);
                }

                // With nothing newly unlocked, go straight to character select; otherwise show the
                // unlocked opponent and switch to the win music.
                if (!setupFeatureScreen())
                {
                    pendingSelect = true;
                    onChanged(characterSelectMenu, false);
                }
                else
                {
                	onChanged(opponentMenu, false);
                	pendingSoundId = R.raw.win;
                }
            }
            else {
            	showRetryMessage();
            }
        }
        else if (errorCode != 0)
        {
        	// Outside challenge mode, the retry message appears only when errorCode is nonzero.
        	showRetryMessage();
        }
    }

    /**
     * Shows the given menu: from any other game state through GameApp.showOverlay, and from the
     * overlay state by switching to it directly. gameWon is set in both cases, which changes the
     * labels and flags that push and paintContent choose.
     */
    public final void openMenu(Container menu)
    {
        gameWon = true;
        if (GameApp.currentState != GameApp.STATE_OVERLAY)
        {
            GameApp.showOverlay(menu);
            return;
        }
        onChanged(menu, true);
    }

    /**
     * Draws the overlay menus when resources are loaded and the game is in the overlay state;
     * otherwise draws the title intro while in the menu state.
     */
    @Override
    public final void paintContent(Graphics g)
    {
        // Resynced every frame, so sound changes made elsewhere show on the indicator.
        soundIndicator.index = soundOn ? 0 : 1;
        if (resourcesLoaded && GameApp.currentState == GameApp.STATE_OVERLAY && barSprite != null)
        {
            drawGradientOverlay(g);
            if (current instanceof FocusGroup || current == aboutMenu || current == controlsHelp || current == howToPlayHelp || current == creditsMenu)
            {
                // The title sprite sits 2 pixels from the top, or 2 pixels under the ad banner
                // when it is shown.
                int adOffset = 2;
                if(AdManager.bannerShown)
                {
                    adOffset = AdManager.adHeight + 2;
                }

                if (!useWideList || current != languageMenu) { // the wide language list covers the title
                	menuTitleSprite.draw(g, 0,(screenWidth - menuTitleSprite.getWidth(0)) / 2,adOffset);
                }

                // The rally is drawn before super.paintContent draws the screen itself.
                if (current instanceof FocusGroup)
                {
                    drawRally(g, (FocusGroup)current);
                }
            }

            super.paintContent(g);

            // softMenuType is 2 for focus lists, 3 for text too tall to fit, and -1 otherwise;
            // only 2 and -1 allow the OK or Go label further down.
            int softMenuType;

            if (current instanceof FocusGroup)
            {
            	softMenuType = 2;
            }
            else
            {
            	softMenuType = -1;
            }

            if(current instanceof ScrollTextLayout)
            {
                ScrollTextLayout slider = (ScrollTextLayout) current;
                if (slider.textLayout.contentRect.height > slider.bounds.height)
                {
                	softMenuType = 3;
                }
            }

            // A message with no second action (secondaryAction -1) gets only OK; otherwise it gets
            // Yes on the left and No on the right.
            if(current == messageScreen)
            {
                barSprite.draw(g,0,0,barImageY);
                if(secondaryAction == -1)
                {
                    drawButtonLabel(g,0, ""+
                    		LanguageManager.getLocalizedString(R.string.menu_button_ok), menuButtonY,0);
                }
                else
                {
                    drawButtonLabel(g,0, ""+
                    		LanguageManager.getLocalizedString(R.string.menu_button_yes), menuButtonY,0);
                    drawButtonLabel(g,1, ""+
                    		LanguageManager.getLocalizedString(R.string.menu_button_no), menuButtonY,1);
                }
            }
            else if (current == worldMapMenu && currentMode == 1)
            {
                // The world map in challenge mode shows the bar with no labels.
                barSprite.draw(g,0,0,barImageY);
            }
            else if (current == opponentMenu)
            {
                barSprite.draw(g,0,0,barImageY);
                drawButtonLabel(g,0,""+
                		LanguageManager.getLocalizedString(R.string.menu_button_ok), menuButtonY,0);
            }
            else if (current == creditsMenu)
            {
                barSprite.draw(g, 0, 0, barImageY);
                // While gameWon is set, no back label is drawn on the credits; they end by
                // scrolling out.
                if (!gameWon) {
                	drawButtonLabel(g, 1, ""+
                			LanguageManager.getLocalizedString(R.string.menu_button_back), menuButtonY, 2);
                }
            }
            else if (current == characterSelectMenu)
            {
                // In state 6 only an empty left label is drawn, which still sets the left touch
                // area. In any other state, OK appears only when the chosen opponent's unlocked
                // value is 1, and Back only when flags has bit 1.
                if (CharacterSelectScreen.state != 6)
                {
                    barSprite.draw(g,0,0,barImageY);
                    if (CharacterSelectScreen.unlocked[CharacterSelectScreen.p2Index] == 1)
                    {
                        drawButtonLabel(g,0,""+
                        		LanguageManager.getLocalizedString(R.string.menu_button_ok), menuButtonY,0);
                    }
                    if ((flags & 1) != 0)
                    {
                        drawButtonLabel(g,1,""+
                        		LanguageManager.getLocalizedString(R.string.menu_button_back), menuButtonY,2);
                    }
                }
                else if (current == gameDescMenu)
                {
                    barSprite.draw(g,0,0,barImageY);
                    drawButtonLabel(g,0,""+
                    		LanguageManager.getLocalizedString(R.string.menu_button_ok), menuButtonY,0);
                    drawButtonLabel(g,1,""+
                    		LanguageManager.getLocalizedString(R.string.menu_button_back), menuButtonY,2);
                }
                else
                {
                    drawButtonLabel(g,0," ", menuButtonY,0);
                }
            }
            else
            {
                // Other screens: the bar appears when flags has bit 1 or 2, bit 1 adds Back on the
                // right, and bit 2 adds OK (after a win) or Go on the left for lists and for text
                // that does not scroll.
                if ((flags & 3) != 0)
                {
                    barSprite.draw(g, 0, 0, barImageY);
                }
                if ((flags & 1) != 0)
                {
                    drawButtonLabel(g,1,""+
                    		LanguageManager.getLocalizedString(R.string.menu_button_back), menuButtonY,2);
                }
                else if (current == mainMenu)
                {
                    // The main menu's right soft key has no label; its touch area asks to quit.
                    sideArrows[1].setBounds(screenWidth - (screenWidth/3), buttonBarY, screenWidth/3, buttonBarHeight);
                }
                if ((flags & 2) != 0)
                {
                    if (softMenuType == -1 || softMenuType == 2)
                    {
                        if (gameWon) {
                        	drawButtonLabel(g,0,""+
                        			LanguageManager.getLocalizedString(R.string.menu_button_ok),
                                               menuButtonY,0);
                        } else {
                        	drawButtonLabel(g,0,""+
                        			LanguageManager.getLocalizedString(R.string.menu_button_go),
                                               menuButtonY,0);
                        }
                    }
                }
            }
        }
        else
        {
            // Title intro. The explosion is drawn in place, then the boy slides left by a scaled
            // 20 pixels per frame until centred, and only then does the text slide right. With a
            // 320-pixel screen and a 120-pixel boy, the target x is 100, reached from 320 in 11
            // frames; any overshoot is snapped back to the target.
            if (GameApp.currentState == GameApp.STATE_MENU)
            {
                drawGradientOverlay(g);

                int slideStep = BaseScreen.scaleX(20);

                g.drawImage(explosionImage, titleX, titleY, 20);
                if(titleBoyImage != null && titleTextImage != null)
                {
                    int titleBoyX = (BaseScreen.screenWidth- titleBoyImage.getWidth()) >> 1;
                    if(titleBoyPos[0] > titleBoyX)
                    {
                        titleBoyPos[0] -= slideStep;
                        if(titleBoyPos[0] < titleBoyX)
                        {
                            titleBoyPos[0] = (BaseScreen.screenWidth - titleBoyImage.getWidth()) >> 1;
                        }
                    }
                    else
                    {
                        int titleTextX = (BaseScreen.screenWidth - titleTextImage.getWidth()) >> 1;
                        if(titleTextPos[0] < titleTextX)
                        {
                            titleTextPos[0] += slideStep;
                            if(titleTextPos[0] > titleTextX)
                            {
                                titleTextPos[0] = (BaseScreen.screenWidth - titleTextImage.getWidth()) >> 1;
                                // The intro counts as finished only when the text lands, which
                                // comes after the boy has.
                                introSequenceFinished = true;
                            }
                        }
                    }

                    g.drawImage(titleBoyImage,titleBoyPos[0], titleBoyPos[1], 20);
                    g.drawImage(titleTextImage,titleTextPos[0], titleTextPos[1], 20);
                }
                else
                {
                    // Without both title images, the main menu is widened to the full screen.
                    mainMenu.bounds.x = 0;
                    mainMenu.bounds.width = (short)screenWidth;
                }
                // Without touch input, the intro is skipped as soon as it has finished.
                if (!Application.touchEnabled && introSequenceFinished)
                {
                    Application.skipIntro = true;
                }

                // With touch input, the prompt is drawn centred under the title text, a scaled 20
                // pixels lower, during the second half of each second counted by elapsedMs, so it
                // blinks.
                if (Application.touchEnabled && elapsedMs > 500)
                {
                    short strWidth = smallFont.measure(""+
                    		LanguageManager.getLocalizedString(R.string.menu_title_pressanykey));
                    String prompt = ""+LanguageManager.getLocalizedString(R.string.menu_title_pressanykey);
                    int promptX = (screenWidth - strWidth) / 2;
                    int promptY = titleTextPos[1] + titleTextImage.getHeight();

                    smallFont.drawText(g, prompt, promptX, scaleY(20) + promptY, visibleRect);
                }
            }
        }
    }

    int[] titleTextPos = new int[2];
    int[] titleBoyPos = new int[2];

    private boolean paddleHitLeft = false;
    private boolean paddleHitRight = false;

    // Animates the paddles and the ball around the focused menu item
    public final void drawRally(Graphics g, FocusGroup root)
    {
        // itemCount counts hidden items as well, so it matches focusIndex, which indexes the full
        // items vector.
        int itemCount = -1;
        for (WidgetGroup item : (Vector<WidgetGroup>)root.items)
        {
            itemCount++;
            if (!item.hidden)
            {
                // The offset advances once per visible item each frame and is wrapped back into
                // range by whole screen widths plus one fixed-point unit.
                scrollOffset += GameApp.scrollSpeed * 10;
                while (scrollOffset < 0)
                {
                    scrollOffset += FixedPoint.fromInt(screenWidth) + 1;
                }
                while (scrollOffset > FixedPoint.fromInt(screenWidth))
                {
                    scrollOffset -= FixedPoint.fromInt(screenWidth) + 1;
                }

                // Only the focused item gets the rally, and both paddles are centred vertically in
                // its bounds.
                if (root.focusIndex == itemCount)
                {
                    paddleOffsetY = (item.bounds.height - paddleSprite.getHeight(0)) >> 1;
                    rPaddleOffsetY = (item.bounds.height - rPaddleSprite.getHeight(0)) >> 1;

                    // A paddle starts its swing animation once the ball comes within about two
                    // paddle widths of it; the flag stays set until that animation has run back to
                    // frame 0.
                    if (ballX >= (paddleMaxX + (paddleSprite.getWidth(0) >> 1) - (paddleSprite.getWidth(0) << 1)))
                    {
                        paddleHitRight = true;
                    }
                    if(ballX <= (paddleMinX + (paddleSprite.getWidth(0) >> 1) + (rPaddleSprite.getWidth(0) << 1)))
                    {
                        paddleHitLeft = true;
                    }

                    rPaddleSprite.draw(g, rPaddleFrame, paddleMinX, item.bounds.y + rPaddleOffsetY);

                    // Left paddle animation
                    if(paddleHitLeft)
                    {
                        // The swing plays forward to the last frame, reverses, and stops on frame
                        // 0 with the step restored. With four frames and delay 1, frames 1, 2, 3,
                        // 2, 1, 0 take six draws.
                        rPaddleFrameCounter++;
                        if(rPaddleFrameCounter == rPaddleDelay)
                        {
                            rPaddleFrameCounter = 0;
                            rPaddleFrame += rPaddleStep;
                            if(rPaddleFrame == rPaddleSprite.frameCount - 1)
                            {
                                rPaddleStep = -rPaddleStep;
                            }
                            if(rPaddleFrame == 0)
                            {
                                rPaddleFrameCounter = 0;
                                rPaddleStep = -rPaddleStep;
                                paddleHitLeft = false;
                            }
                        }
                    }

                    // The right paddle is drawn at paddleMaxX and animates with its own counter
                    // and step in the same way.
                    paddleSprite.draw(g, paddleFrame, paddleMaxX, item.bounds.y + paddleOffsetY);

                    // Right paddle animation
                    if(paddleHitRight)
                    {
                        paddleFrameCounter++;
                        if(paddleFrameCounter == paddleDelay)
                        {
                            paddleFrameCounter = 0;
                            paddleFrame += paddleStep;
                            if(paddleFrame == paddleSprite.frameCount - 1)
                            {
                                paddleStep = -paddleStep;
                            }

                            if(paddleFrame == 0)
                            {
                                paddleFrameCounter = 0;
                                paddleStep = -paddleStep;
                                paddleHitRight = false;
                            }
                        }
                    }

                    // Ball animation
                    ballSprite.draw(g, 0, ballX, item.bounds.y + ballOffsetY);
                    // The ball bounces by reversing ballSpeed at either limit. With paddleMaxX
                    // 280, a 40-pixel paddle and a 10-pixel ball, the right limit is 280 + 20 - 10
                    // = 290, and the left limit is paddleMinX plus half a paddle width.
                    ballX += ballSpeed;

                    if(ballX >= (paddleMaxX + (paddleSprite.getWidth(0) >> 1) - ballSprite.getWidth(0)) ||
                            ballX <= (paddleMinX + (paddleSprite.getWidth(0) >> 1)))
                    {
                        ballSpeed = -ballSpeed;
                    }

                    // ballOffsetY is the ball's vertical offset and goes 1, 2, 4, 8, 16 then back
                    // down to 1, so the ball bobs.
                    if(ballOffsetDirection == 1)
                    {
                        ballOffsetY <<= 1;
                        if(ballOffsetY == 16)
                        {
                            ballOffsetDirection = 0;
                        }
                    }
                    else
                    {
                        ballOffsetY >>= 1;
                        if(ballOffsetY == 1)
                        {
                            ballOffsetDirection = 1;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean onDrag(float dx, float dy)
    {
        // Drags are ignored on screens flagged as too small.
        if (sizeTooSmall) {
        	return false;
        }
        // When the base class does not use the drag, text screens scroll from the held input and
        // the input state is reset afterwards; the drag is reported as consumed either way.
        boolean consumed = super.onDrag(dx,dy);
        if (!consumed)
        {
            if(current instanceof ScrollTextLayout)
            {
                adjustSlider((ScrollTextLayout)current);
                InputState.resetInput();
            }
            return true;
        }
        return consumed;
    }

    @Override
    public final boolean onPress(Container currMenu, WidgetGroup selectedItem)
    {
        // Only the quit prompt and the language branch return early. For every other press the
        // last if/else chain decides the result, so it is true only in the character select and
        // opponent screen branches.
        boolean actionHandled = true;

        // While the overlay is up, presses are taken only in state 1; setState's states 0, 2 and 3
        // start the menu transition effects.
        if (state != 1 && GameApp.currentState == GameApp.STATE_OVERLAY)
        {
            return false;
        }

        if (currMenu == mainMenu)
        {
            if(selectedItem == startItem)
            {
                onChanged(gameModeMenu, true);
            }

            // The left command on the main menu asks whether to quit; command 2 quits if the
            // player confirms.
            if(selectedItem == leftCmd)
            {
                showMessage(""+
                		LanguageManager.getLocalizedString(R.string.menu_confirm_quit), 2, 3, 2, false);
                return actionHandled;
            }
        }

        // In modes 1 and 2, the more-games entry asks with the operator prompt when one exists and
        // otherwise runs command 19 at once; mode 3 shows the operator message instead.
        if (selectedItem == getMoreGamesItem)
        {
            if (operatorMode == 1 || operatorMode == 2)
            {
                if(operatorPrompt != null && operatorPrompt.length() != 0)
                {
                    showMessage(operatorPrompt, 19, 3, 3, true);
                }
                else
                {
                    handleCommand(19);
                }
            }
            else if (operatorMode == 3)
            {
                showOperatorMessage(false);
            }
        }

        if(currMenu == gameModeMenu)
        {
            if(selectedItem == quickMatchItem)
            {
                // With a saved game in the chosen mode, the player is asked whether to start over:
                // command 21 continues that game and 22 deletes it. Without one, a fresh game
                // starts at the mode description screen.
                if (GameApp.hasSavedGame(0))
                {
                    selectedMode = 0;
                    showMessage(""+
                    		LanguageManager.getLocalizedString(R.string.menu_confirm_new_game), 21, 22, 25, true);
                }
                else
                {
                    currentMode = 0;
                    isResumeB = false;
                    isResumeA = false;
                    pendingSelect = false;
                    characterSelectMenu.resetSelection();
                    onChanged(gameDescMenu,true);
                }
            }
            if(selectedItem == challengeItem)
            {
                if (GameApp.hasSavedGame(1))
                {
                    selectedMode = 1;
                    showMessage(""+
                    		LanguageManager.getLocalizedString(R.string.menu_confirm_new_game), 21, 22, 25, true);
                }
                else
                {
                    currentMode = 1;
                    isResumeA = false;
                    isResumeB = false;
                    pendingSelect = false;
                    characterSelectMenu.resetSelection();
                    onChanged(gameDescMenu,true);
                }
            }
        }

        if(currMenu == gameDescMenu && selectedItem == rightCmd)
        {
            openCharacterSelect(false);
        }

        // Toggling sound also starts the menu music looped (-1) or stops the music.
        if(currMenu == optionsMenu && selectedItem == soundItem)
        {
            soundOn = !soundOn;
            soundIndicator.index = soundOn ? 0 : 1;
            GameApp.soundBank.setEnabled(soundOn);
            if (soundOn)
            {
                GameApp.soundBank.playMusic(R.raw.menu, -1);
            }
            else
            {
                GameApp.soundBank.stopMusic();
            }
        }

        if (currMenu == languageMenu)
        {
            int languageIndex = 0;
            // Choosing a different language rebuilds all labels, frees the title sprite and the
            // game's localized sprites, and loads the title sprite for the new language; choosing
            // the current one only goes back.
            while (languageIndex < LanguageManager.languageCodes.length)
            {
                if (selectedItem == languageItems[languageIndex])
                {
                    if (LanguageManager.currentIndex != languageIndex)
                    {
                        LanguageManager.setLanguage(languageIndex);
                        buildMainMenu();
                        if (menuTitleSprite != null)
                        {
                            menuTitleSprite.release();
                            menuTitleSprite = null;
                        }
                        if (GameScreen.localizedSprites != null)
                        {
                            GameScreen.localizedSprites.release();
                            GameScreen.localizedSprites = null;
                            GameScreen.localizedSheet.release();
                            GameScreen.localizedSheet = null;
                        }
                        // endFrame runs before the new title texture is loaded.
                        Application.endFrame();
                        menuTitleSprite = ImageSequence.loadNamed("/menu_title_" + LanguageManager.getCurrentLanguage() + ".png");
                    }
                    goBack(true);
                    return actionHandled;
                }
                languageIndex++;
            }
        }

        if (currMenu == characterSelectMenu && (selectedItem == fireCmd || selectedItem == leftCmd))
        {
            if(CharacterSelectScreen.state == 6)
            {
                CharacterSelectScreen.exitScreen();
            }
            else
            {
                // After a feature screen, or with nothing to show, the player returns to the game
                // mode menu with the played mode focused. focusIndex is currentMode + 1 because
                // the title row is item 0, so challenge (1) focuses item 2.
                if (pendingSelect)
                {
                    GameApp.showMenu();
                    onChanged(gameModeMenu, false);
                    gameModeMenu.focusIndex = currentMode + 1;
                    pendingSoundId = R.raw.menu;
                }
                else
                {
                    // Otherwise, two steps back leave both character select and the description
                    // screen.
                    goBack(true);
                    goBack(true);
                    pendingSoundId = R.raw.menu;
                }
            }
            // Brings back the ad mode that openCharacterSelect turned off on screens under 480 px
            // tall.
            if (BaseScreen.screenHeight < 480) {
            	Application.adManager.setAdMode((byte) 1);
            }
        }
        else if(currMenu == opponentMenu && selectedItem == leftCmd)
        {
            // Confirming the opponent screen opens character select on the first unlocked
            // character.
            pendingSelect = true;
            characterSelectMenu.selectFirstUnlocked();
            onChanged(characterSelectMenu,true);
        }
        else
        {
            actionHandled = false;
        }

        return actionHandled;
    }

    @Override
    public final void handleCommand(int cmdId)
    {
        // The loop runs once except when case 19 throws. Its catch replaces the command with 2 and
        // repeats, so the base handler and then the quit case run for command 2.
        while (true)
        {
            super.handleCommand(cmdId);
            switch(cmdId)
            {
                case 2:
                {
                    // Command 2 quits the application.
                    Application.instance.quit();
                    break;
                }
                case 6:
                {
                    WorldMapScreen.scheduleDelayedEvent();
                    break;
                }
                case 7:
                {
                    worldMapMenu.confirmSelection();
                    break;
                }
                case 10:
                {
                    goBack(true);
                    break;
                }
                case 11:
                {
                    openCharacterSelect(true);
                    GameScreen.startLevel(GameScreen.stageId);
                    GameApp.changeState(GameApp.STATE_GAME);
                    break;
                }
                case 12:
                {
                	GameApp.showMenu();
                    onChanged(gameModeMenu, true);
                    break;
                }
                // Answers to the sound prompt: 17 turns sound on and 18 turns it off. Then either
                // the mode-3 operator message appears or the menu is laid out again.
                case 17:
                {
                    soundOn = true;
                    soundIndicator.index = soundOn ? 0 : 1;
                    GameApp.soundBank.setEnabled(soundOn);
                    if (!checkOperatorMessage())
                    {
                        layoutItems();
                    }
                    break;
                }
                case 18:
                {
                    soundOn = false;
                    soundIndicator.index = !soundOn ? 1 : 0;
                    GameApp.soundBank.setEnabled(soundOn);
                    GameApp.soundBank.stopMusic();
                    if (!checkOperatorMessage())
                    {
                        layoutItems();
                    }
                    break;
                }
                // Command 19 opens the store, stopping the music first. On success, mode 1 also
                // quits; on failure, the operator message is shown when there is one.
                case 19:
                {
                    GameApp.soundBank.stopMusic();
                    GameApp.initialized = true;
                    try
                    {
                        if (tryExecuteUrl())
                        {
                            if (operatorMode == 1)
                            {
                                handleCommand(2);
                            }
                            break;
                        }
                        if (operatorMessage != null && operatorMessage.length() != 0)
                        {
                        	showOperatorMessage(false);
                        }
                        break;
                    }
                    catch (Exception ex)
                    {
                        Log.e(logTag,
                            "\n\n*******************************************************\n EXP executeGotoUrl()"+ex.toString()+"\n*******************************************************\n\n");
                        cmdId = 2;
                        continue;
                    }
                }
                case 20:
                {
                    layoutItems();
                    break;
                }
                // Command 21 continues the saved game in the selected mode; 22 deletes that mode's
                // saved progress and starts a fresh game from the description screen.
                case 21:
                {
                    currentMode = selectedMode;
                    GameApp.changeState(GameApp.STATE_GAME);
                    break;
                }
                case 22:
                {
                    currentMode = selectedMode;
                    if (currentMode == 0) {
                    	GameScreen.quickGameTracker.delete();
                    }
                    else {
                    	GameScreen.challengeTracker.delete();
                    }
                    pendingSelect = false;
                    characterSelectMenu.resetSelection();
                    onChanged(gameDescMenu,true);
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Runs as each screen is entered. It clears the side touch areas and the cheat flag, sets
     * flags (bit 1 back label, bit 2 OK or Go label, bit 4 back on any press), and rebuilds text
     * screens. Later checks override earlier ones, so creditsMenu, for example, takes its flags
     * from its own check.
     */
    @Override
    public final void push(Container menu)
    {
        sideArrows[0].bounded = false;
        sideArrows[1].bounded = false;
        cheatArmed = false;
        if (menu instanceof FocusGroup)
        {
            FocusGroup root = (FocusGroup)menu;
            // Focus is reset to -1 and then advanced, so each entry starts from the front of the
            // list.
            root.focusIndex = -1;
            root.focusNext();
            // The main menu draws no Back label, so it gets only bit 2.
            flags = (root == mainMenu) ? 2 : 3;
        }

        if (menu instanceof ScrollTextLayout || menu instanceof TextLayout)
        {
            flags =  gameWon ? 2 : 1;
        }

        // The About text is rebuilt on each entry with the version property, the cheat input is
        // armed, and four square touch areas a quarter of the screen wide go in the corners. The
        // top ones sit under the ad banner and the bottom ones above the button bar. On a
        // 320-pixel screen with buttonBarY 440, they are 80 by 80, with the bottom ones at y 360.
        if (menu == aboutMenu)
        {
            flags = 1;
            aboutMenu.textLayout.reset();
            aboutMenu.textLayout.setText(gameFont, ""+
            		LanguageManager.getLocalizedString(R.string.menu_help_about_title));
            aboutMenu.textLayout.setText(smallFont, LanguageManager.getLocalizedString(
            		R.string.menu_help_about_game_name)+"V"+
                                Application.instance.getProperty("MIDlet-Version")+"\n\n\n");
            aboutMenu.textLayout.setText(smallFont, ""+
            		LanguageManager.getLocalizedString(R.string.menu_help_about_slg));
            aboutMenu.textLayout.setText(smallFont, LanguageManager.getLocalizedString(
            		R.string.menu_help_about_slg_web)+"\n\n");

            cheatArmed = true;

            int ARROW_WID = (screenWidth >> 2);
            int ARROW_HGT = ARROW_WID;

            int adShift = AdManager.bannerShown ? AdManager.adHeight : 0;
            setTouchArrow(0, 0, adShift, ARROW_WID, ARROW_HGT);
            setTouchArrow(1, (screenWidth-ARROW_WID), adShift, ARROW_WID, ARROW_HGT);
            setTouchArrow(2,0, (buttonBarY - ARROW_HGT), ARROW_WID, ARROW_HGT);
            setTouchArrow(3, (screenWidth - ARROW_WID), (buttonBarY - ARROW_HGT), ARROW_WID, ARROW_HGT);
        }

        if (menu == controlsHelp)
        {
            flags = 1;
            // Help text is rebuilt on each entry, so it follows the current language.
            Application.beginFrame();
            controlsHelp.textLayout.reset();
            controlsHelp.textLayout.setText(gameFont, "\n"+
            		LanguageManager.getLocalizedString(R.string.menu_help_controls)+"\n");
            controlsHelp.textLayout.setText(smallFont, "\n"+
            		LanguageManager.getLocalizedString(R.string.menu_help_controls_text_touch));
            controlsHelp.textLayout.setText(smallFont, "\n\n");
        }
        if (menu == howToPlayHelp)
        {
            flags = 1;
            Application.beginFrame();
            howToPlayHelp.textLayout.reset();
            howToPlayHelp.textLayout.setText(gameFont, "\n"+
            		LanguageManager.getLocalizedString(R.string.menu_help_how_to_play)+"\n");
            howToPlayHelp.textLayout.setText(smallFont, ""+
            		LanguageManager.getLocalizedString(R.string.menu_help_how_to_play_general));
            howToPlayHelp.textLayout.setText(smallFont, ""+
            		LanguageManager.getLocalizedString(R.string.menu_help_how_to_play_serving));
            howToPlayHelp.textLayout.setText(smallFont, ""+
            		LanguageManager.getLocalizedString(R.string.menu_help_how_to_play_returning));
            howToPlayHelp.textLayout.setText(smallFont, ""+
            		LanguageManager.getLocalizedString(R.string.menu_help_how_to_play_shottypes));
            howToPlayHelp.textLayout.setText(smallFont, ""+
            		LanguageManager.getLocalizedString(R.string.menu_help_how_to_play_directional));
            howToPlayHelp.textLayout.setText(smallFont, ""+
            		LanguageManager.getLocalizedString(R.string.menu_help_how_to_play_spinshots));
            howToPlayHelp.textLayout.setText(smallFont, LanguageManager.getLocalizedString(
            		R.string.menu_help_how_to_play_smash)+"\n\n");
        }

        if (menu == creditsMenu)
        {
            flags = gameWon ? 2 : 1;
            buildCredits();
        }

        if (menu == messageScreen)
        {
            // Message screens always get the bit for the OK or Yes label, and the back bit too
            // when a second action exists.
            flags = (secondaryAction != -1 ? 1 : 0) | 2;
        }

        // World map: quick match gets both bits, challenge only bit 2.
        if (menu == worldMapMenu)
        {
            if (currentMode == 0)
            {
            	flags = 3;
            }
            else {
            	flags = 2;
            }
        }
        if (menu == characterSelectMenu)
        {
            if (CharacterSelectScreen.state != 6)
            {
                flags = 3;
            }
            else
            {
                flags = 2;
            }
        }

        if (menu == gameDescMenu)
        {
            // The description depends on currentMode, which onPress or command 22 sets before this
            // screen is entered.
            gameDescMenu.textLayout.alignment = 3;
            gameDescMenu.textLayout.reset();
            switch(currentMode)
            {
                case 0:
                {
                    gameDescMenu.textLayout.setText(gameFont,
                    		LanguageManager.getLocalizedString(R.string.gamedesc_quickmatch_title)+"\n");
                    gameDescMenu.textLayout.setText(smallFont, ""+
                    		LanguageManager.getLocalizedString(R.string.gamedesc_quickmatch_text));
                    break;
                }
                case 1:
                {
                    gameDescMenu.textLayout.setText(gameFont,
                    		LanguageManager.getLocalizedString(R.string.gamedesc_challenge_title)+"\n");
                    gameDescMenu.textLayout.setText(smallFont, ""+
                    		LanguageManager.getLocalizedString(R.string.gamedesc_challenge_text));
                    break;
                }
                default:
                    break;
            }
            gameDescMenu.layoutItems();
            flags = 3;
        }

        if (menu == opponentMenu)
        {
            flags = 2;
        }
    }

    /**
     * Starts a transition effect for the new state and a timer 1 for when it ends. Screens that
     * are not focus lists get the timer at once, except the world map in state 0.
     */
    @Override
    public final int setState(int val)
    {
        super.setState(val);
        switch (val)
        {
            case 0:
            {
                if (current instanceof FocusGroup)
                {
                    FocusGroup root = (FocusGroup)current;
                    root.layoutItems();
                    // Entering: items appear 75 ms apart for 250 ms each, with effect 17 on the
                    // main menu and 16 elsewhere. With 4 items, the delays are 0, 75, 150 and 225
                    // ms, and the timer fires at 475 ms.
                    int count = 0;
                    while (true)
                    {
                        if (count >= root.items.size())
                        {
                            addTimer(1, (count - 1) * 75 + 250);
                            break;
                        }
                        WidgetGroup item = (WidgetGroup)root.items.elementAt(count);
                        if (root == mainMenu)
                        {
                            addEffect(item, 17, count * 75, 250);
                        }
                        else
                        {
                            addEffect(item,16,count * 75,250);
                        }
                        count++;
                    }
                    break;
                }
                if (current == worldMapMenu)
                {
                    // The world map lays out its elements and waits 750 ms.
                    worldMapMenu.layoutElements();
                    addTimer(1, 750);
                    break;
                }
                addTimer(1, 0);
                break;
            }
            case 2:
            {
                if (current instanceof FocusGroup)
                {
                    FocusGroup root = (FocusGroup)current;
                    root.layoutItems();
                    int farthest;
                    // farthest is the larger of focusIndex and items.size() - focusIndex. It sets
                    // the longest delay and the timer length.
                    if (root.focusIndex > (root.items.size() - root.focusIndex))
                    {
                        farthest = root.focusIndex;
                    }
                    else
                    {
                        farthest = (root.items.size() - root.focusIndex);
                    }
                    int offset = 0;
                    while (true)
                    {
                        if (offset >= root.items.size())
                        {
                            addTimer(1,farthest * 75 + 250);
                            break;
                        }
                        WidgetGroup item = (WidgetGroup)root.items.elementAt(offset);
                        if (root.focusIndex != offset)
                        {
                            // Items farther from the focus start earlier; the focused item gets no
                            // effect. With 4 items and focus 1, farthest is 3: items 0 and 2 wait
                            // 150 ms and item 3 waits 75 ms. The timer is 475 ms.
                            addEffect(item,33,(farthest - Math.abs(root.focusIndex - offset)) * 75, 250);
                        }
                        offset++;
                    }
                    break;
                }
                addTimer(1, 0);
                break;
            }
            case 3:
            {
                // State 3 runs effect 32 in reverse order, last item first. With 4 items, item 3
                // starts at 0 ms and item 0 at 225 ms, and the timer is again 475 ms.
                if (current instanceof FocusGroup)
                {
                    FocusGroup root = (FocusGroup)current;
                    root.layoutItems();
                    int count = 0;
                    while (true)
                    {
                        if (count >= root.items.size())
                        {
                            addTimer(1, (count - 1) * 75 + 250);
                            break;
                        }
                        WidgetGroup item = (WidgetGroup)root.items.elementAt(count);
                        addEffect(item, 32, ((root.items.size() - count) - 1) * 75, 250);
                        ++count;
                    }
                    break;
                }
                addTimer(1, 0);
                break;
            }
            default:
                break;
        }
        // The return value is 0 in every case.
        return 0;
    }

    /**
     * Loads everything the menus need and assembles them. It must run before paintContent or
     * updateOverlay do any work, since both check resourcesLoaded, which is set only at the end.
     */
    public final void loadMenus()
    {
        smallFontSheet = new ImageSet("/display_small.is", true);
        smallFont = new BitmapFont(smallFontSheet, "display-small");
        gameFontSheet = new ImageSet("/gamefont.is", true);
        // If the game font sheet lacks its group, the small font is used for titles too, and the
        // spacing lines below then apply to that one font.
        if (gameFontSheet.getGroup("gamefont") != null)
        {
            gameFont = new BitmapFont(gameFontSheet, "gamefont");
            gameFont.ascent = 0;
            gameFont.descent = 0;
        }
        else
        {
            gameFont = smallFont;
        }
        gameFont.charSpacing = 0;
        smallFont.charSpacing = 0;
        // The touch bar height depends on the small font, so the fonts are loaded first.
        touchBarHeight = smallFont.getHeight()*3; // Touch bar is three text lines high
        touchBarY = usableHeight - touchBarHeight;

        // Copies with one pixel less spacing are used for long labels, such as the more-games
        // entry.
        gameFontTight = new BitmapFont(gameFont);
        gameFontTight.charSpacing=-1;

        smallFontTight = new BitmapFont(smallFont);
        smallFontTight.charSpacing=-1;
        loadingFont = gameFont; // titles
        textFont = smallFont; // names, messages and the loading text
        tinyFont = smallFontTight; // labels too long for textFont
        Application.beginFrame();
        menuBarSheet = new ImageSet("/menubars.is", true);
        barSprite = menuBarSheet.getGroup("bar");
        menuBarSprite = menuBarSheet.getGroup("menu-bar");
        shadowImage = menuBarSheet.getGroup("shadow");
        shadowBorderImage = menuBarSheet.getGroup("shadowborder");
        paddleSheet = new ImageSet("/paddle.is", true);
        paddleSprite = paddleSheet.getGroup("paddle");
        // paddleMaxX depends on the paddle width, so it is set right after the paddle sprite
        // loads.
        paddleMaxX = screenWidth - paddleSprite.getWidth(0);
        rPaddleSheet = new ImageSet("/rpaddle.is", true);
        rPaddleSprite = rPaddleSheet.getGroup("rpaddle");
        titleBarCell = new ScrollingCell(barSprite, 0);
        itemBarCell = new ScrollingCell(menuBarSprite, 0);
        itemBarAltCell = new ScrollingCell(menuBarSprite, 1);
        // The title sprite's file name includes the language code, and titleSlideY is taken from
        // its height.
        menuTitleSprite = ImageSequence.loadNamed("/menu_title_" + LanguageManager.getCurrentLanguage() + ".png");
        titleSlideY = -menuTitleSprite.getHeight(0);
        menuSheet = new ImageSet("/menu.is", true);
        playerBarSprite = menuSheet.getGroup("player-bar");
        leftSoftKey = menuSheet.getGroup("button");
        rightSoftKey = menuSheet.getGroup("button-icon");
        leftTriImage = menuSheet.getGroup("left-tri");
        rightTriImage = menuSheet.getGroup("right-tri");
        ballSprite = menuSheet.getGroup("menuball");
        leftArrowCell = new ScrollingCell(leftTriImage, 0);
        rightArrowCell = new ScrollingCell(rightTriImage, 0);
        leftArrowSelectedCell = new ScrollingCell(leftTriImage, 1);
        rightArrowSelectedCell = new ScrollingCell(rightTriImage, 1);
        GameApp.freeMemory();
        gradientOverlay = ImageSet.findTexture("/gradient_overlay.png");
        loadTitleScreen();
        // setMenuClips needs the soft-key, bar and title sprites loaded above.
        setMenuClips();
        // A failure building the world map or character select is logged and leaves the field
        // null; releaseResources and reloadResources check for null.
        try
        {
            worldMapMenu = new WorldMapScreen();
        }
        catch (Exception e)
        {
            Log.e(logTag,
                "\n\n*******************************************************\n EXP startup()  loading WorldMap"
                + e.toString() + "\n*******************************************************\n\n");
            e.printStackTrace();
        }
        try
        {
            characterSelectMenu = new CharacterSelectScreen();
        }
        catch (Exception e)
        {
            Log.e(logTag,
                "\n\n*******************************************************\n EXP startup()  loading CharacterSelect"
                + e.toString() + "\n*******************************************************\n\n");
            e.printStackTrace();
        }
        // languageItems must exist before buildMainMenu, which assigns their cells.
        languageItems = new WidgetGroup[LanguageManager.supportedCount];
        for (int i = 0; i < LanguageManager.supportedCount; i++)
        {
            languageItems[i] = new WidgetGroup(true);
        }
        buildMainMenu();
        // The main menu order is start, options, help, about, with the more-games entry appended
        // last when it is enabled.
        mainMenu.append(startItem);
        mainMenu.append(optionsItem);
        mainMenu.append(helpItem);
        mainMenu.append(aboutItem);
        try
        {
            // Operator-Mode is searched for a digit, with 0 taking precedence over 1, 1 over 2,
            // and 2 over 3. So "3" gives mode 3 but "23" gives 2, and a value with none of them
            // leaves the mode at 0. Without the property, a GameLinkEnabled value containing true
            // in any of three spellings gives mode 2.
            String mode = Application.instance.getProperty("Operator-Mode");
            if (mode != null)
            {
                if (mode.indexOf("0") != -1)
                {
                    operatorMode = 0;
                }
                else if (mode.indexOf("1") != -1)
                {
                    operatorMode = 1;
                }
                else if (mode.indexOf("2") == -1)
                {
                    if (mode.indexOf("3") != -1)
                    {
                        operatorMode = 3;
                    }
                }
                else
                {
                    operatorMode = 2;
                }
            }
            else
            {
                String linkEnabled = Application.instance.getProperty("GameLinkEnabled");
                if (linkEnabled != null && (linkEnabled.indexOf("TRUE") != -1 || linkEnabled.indexOf("True") != -1
                        || linkEnabled.indexOf("true") != -1))
                {
                    operatorMode = 2;
                }
            }
            if (operatorMode != 0)
            {
                loadOperatorText();
                // The logo name falls back to a default file when no operator logo property is
                // set.
                if ((operatorLogo = getLocalizedProperty("Operator-Logo")) == null)
                {
                    operatorLogo = "gmg.png";
                }
                // Mode 3 loads the logo as the overlay resource; if none loads, operatorLogo is
                // cleared so checkOperatorMessage shows the text message instead.
                if (operatorMode == 3)
                {
                    GameApp.freeMemory();
                    backgroundColor = -16777216;
                    setResourceName("/" + operatorLogo);
                    if (overlayImage == null)
                    {
                        operatorLogo = null;
                    }
                }
                if (operatorMode == 1 || operatorMode == 2)
                {
                    // Modes 1 and 2 need both a name and a URL; without them the mode drops to 0
                    // and no entry is added.
                    if (operatorMenuName != null && operatorUrl != null && operatorMenuName.length() != 0
                            && operatorUrl.length() != 0)
                    {
                        getMoreGamesItem.child = new TextCell(smallFontTight, operatorMenuName);
                        mainMenu.append(getMoreGamesItem);
                    }
                    else
                    {
                        operatorMode = 0;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(logTag,
                "\n\n*******************************************************\nException in startup() loading setupGetMoreGames()\n*******************************************************\n\n");
        }
        mainMenu.label = "MainMenu";
        // Each submenu puts its title row first, and the remaining items are appended in the order
        // they appear.
        gameModeMenu.insertFirst(gameModeTitleItem);
        gameModeMenu.append(quickMatchItem);
        gameModeMenu.append(challengeItem);
        gameModeMenu.label = "MenuGameType";
        optionsMenu.insertFirst(optionsTitleItem);
        optionsMenu.append(soundItem);
        optionsMenu.label = "MenuOptions";
        optionsMenu.append(languageItem);
        languageMenu.insertFirst(languageTitleItem);
        for (int i = 0; i < LanguageManager.supportedCount; i++)
        {
            languageMenu.append(languageItems[i]);
        }
        languageMenu.label = "MenuOptionsLanguage";
        helpMenu.insertFirst(helpTitleItem);
        helpMenu.append(controlsItem);
        helpMenu.append(howToPlayItem);
        helpMenu.label = "MenuHelp";
        helpMenu.append(creditsItem);
        if (overlayImage != null) overlayImage.dispose();
        overlayImage = null;
        backgroundColor = -12665345;
        resourcesLoaded = true;
    }

    /**
     * Computes the button bar and list areas from sprite sizes, usableHeight and the ad banner,
     * and applies them to every menu; it needs leftSoftKey, barSprite and menuTitleSprite loaded.
     */
    public final void setMenuClips()
    {
        short buttonHeight = leftSoftKey.getHeight(0);
        short barHeight = barSprite.getHeight(0);
        int barOffset;
        int buttonOffset;
        // The taller of button and bar sets the bar height, and the shorter is centred in it. With
        // a 40-pixel button, a 30-pixel bar and usableHeight 480, buttonBarY is 440, barImageY 445
        // and menuButtonY 440.
        if (buttonHeight > barHeight)
        {
            buttonBarHeight = buttonHeight;
            barOffset = (buttonHeight - barHeight) >> 1;
            buttonBarY = (short) buttonBarHeight;
            buttonOffset = 0;
        }
        else
        {
            buttonBarHeight = barHeight;
            buttonOffset = (barHeight - buttonHeight) >> 1;
            barOffset = 0;
        }
        buttonBarY = (short) (usableHeight - buttonBarHeight);
        Log.d(logTag, "--- setMenuClips(BB) menuButtonBarYPos = " + buttonBarY + ", menuButtonBarHeight = " + buttonBarHeight);
        barImageY = (short) (barOffset + buttonBarY);
        menuButtonY = (short) (buttonBarY + buttonOffset);
        mainMenu.bounds.x = 0;
        mainMenu.bounds.width = (short) screenWidth;
        if (AdManager.bannerShown)
        {
            // The list starts below the title sprite, 2 pixels and a scaled 20-pixel gap, and ends
            // about a scaled 20 pixels above the button bar. A shown banner moves the top down by
            // its height and shortens the list to match.
            mainMenu.bounds.y = (short) (menuTitleSprite.getHeight(0) + 2 + scaleY(20) + AdManager.adHeight);
            mainMenu.bounds.height = (short) (usableHeight - menuTitleSprite.getHeight(0) - scaleY(20) - scaleY(20)
                    - buttonBarHeight - AdManager.adHeight);
            menuTopWide = (short) (scaleY(20) + AdManager.adHeight);
            menuHeightWide = (short) (usableHeight - scaleY(20) - scaleY(20) - buttonBarHeight - AdManager.adHeight);
        }
        else
        {
            mainMenu.bounds.y = (short) (menuTitleSprite.getHeight(0) + 2 + scaleY(20));
            mainMenu.bounds.height = (short) (usableHeight - menuTitleSprite.getHeight(0) - scaleY(20) - scaleY(20)
                    - buttonBarHeight);
            menuTopWide = (short) scaleY(20);
            menuHeightWide = (short) (usableHeight - scaleY(20) - scaleY(20) - buttonBarHeight);
        }
        menuTop = mainMenu.bounds.y;
        menuHeight = mainMenu.bounds.height;
        // On wider screens the language list uses the area of the title as well
        if ((float) screenWidth / screenHeight > 0.6666667F)
        {
            // A 360 by 480 screen (ratio 0.75) uses the wide area; a 320 by 568 one (about 0.56)
            // keeps the normal list area.
            useWideList = true;
            languageMenu.bounds.y = menuTopWide;
            languageMenu.bounds.height = menuHeightWide;
        }
        else
        {
            languageMenu.bounds.y = menuTop;
            languageMenu.bounds.height = menuHeight;
        }
        short top = menuTop;
        helpMenu.bounds.y = top;
        optionsMenu.bounds.y = top;
        gameModeMenu.bounds.y = top;
        aboutMenu.bounds.y = top;
        controlsHelp.bounds.y = top;
        howToPlayHelp.bounds.y = top;
        short height = menuHeight;
        helpMenu.bounds.height = height;
        optionsMenu.bounds.height = height;
        gameModeMenu.bounds.height = height;
        aboutMenu.bounds.height = height;
        controlsHelp.bounds.height = height;
        howToPlayHelp.bounds.height = height;
        creditsMenu.bounds.y = menuTop;
        creditsMenu.bounds.height = menuHeight;
        // The opponent and description screens get a height 4 pixels more than the space above the
        // button bar.
        opponentMenu.bounds.height = gameDescMenu.bounds.height = (short) (usableHeight - buttonBarHeight + 4);
    }

    /**
     * Frees the menu sheets, fonts and title images when graphics memory must be given up. The
     * resourcesLoaded check makes a second call do nothing until reloadResources has run.
     */
    public final void releaseResources()
    {
        if (resourcesLoaded)
        {
            resourcesLoaded = false;
            Application.flushFrame();
            menuSheet.release();
            menuBarSheet.release();
            paddleSheet.release();
            rPaddleSheet.release();
            menuTitleSprite.release();
            // Sub-screen assets are released only for screens that loadMenus managed to construct.
            if (characterSelectMenu != null) {
            	CharacterSelectScreen.unbindSprites();
            }
            if (worldMapMenu != null) {
            	WorldMapScreen.releaseAssets();
            }
            smallFontSheet.release();
            gameFontSheet.release();
            if(gradientOverlay != null)
            {
                // Plain images are dropped rather than released; reloadResources and
                // loadTitleScreen look them up again.
                gradientOverlay = null;
            }
            cachedBackground = null;
            if(titleTextImage != null)
            {
                titleTextImage = null;
            }
            if(titleBoyImage != null)
            {
                titleBoyImage = null;
            }
            if(explosionImage != null)
            {
                explosionImage = null;
            }
            Application.flushFrame();
        }
    }

    /**
     * Restores what releaseResources freed, loading the fonts first. Title art is reloaded only
     * while the title is showing, and sub-screen sprites only for the screen that is current.
     */
    public final void reloadResources()
    {
        if (!resourcesLoaded)
        {
            smallFontSheet.reload();
            gameFontSheet.reload();
            Application.beginFrame();
            Application.flushFrame();
            if(gradientOverlay == null)
            {
                gradientOverlay = ImageSet.findTexture("/gradient_overlay.png");
            }
            if (GameApp.currentState == GameApp.STATE_MENU)
            {
                loadTitleScreen();
            }
            if(characterSelectMenu != null && current == characterSelectMenu)
            {
                CharacterSelectScreen.bindSprites();
            }
            if(worldMapMenu != null && current == worldMapMenu)
            {
                WorldMapScreen.loadAssets();
            }
            menuSheet.reload();
            menuBarSheet.reload();
            paddleSheet.reload();
            rPaddleSheet.reload();
            menuTitleSprite.reload();
            Application.flushFrame();
            // resourcesLoaded is set last, so drawing and updates resume only after every sheet is
            // back.
            resourcesLoaded = true;
        }
    }

    /**
     * Resets the manager to the main menu, takes the sound setting from the sound bank, queues the
     * menu music, and clears the side touch areas.
     */
    @Override
    public final void layoutItems()
    {
        super.setRoot(mainMenu);
        soundOn = GameApp.soundBank.isEnabled();
        pendingSoundId = R.raw.menu;
        BaseScreen.sideArrows[0].bounded=false;
        BaseScreen.sideArrows[1].bounded=false;
    }

    @Override
    public final void onPause()
    {
    }

    /**
     * Input check for the title screen: it keeps elapsedMs ticking for the blinking prompt, quits
     * on one input, and with touch input lets any other press leave the title.
     */
    public final void checkPromptInput()
    {
        elapsedMs += GameApp.frameTime;
        if(elapsedMs > 1000)
        {
            elapsedMs -= 1000;
        }

        if(InputState.isJustPressed(262144))
        {
            Application.instance.quit();
        }
        else if(Application.touchEnabled && InputState.isJustPressed(1048575))
        {
            startTime = System.currentTimeMillis();

            titleTextImage.dispose();
            titleTextImage = null;
            titleBoyImage.dispose();
            titleBoyImage = null;
            explosionImage.dispose();
            explosionImage = null;

            ImageCache.getMemoryUsage();

            GameApp.showMenu();
            // If music is already playing, the player is asked whether to keep sound on; the
            // answers come back as commands 17 and 18.
            if (GameApp.soundBank.isMusicPlaying())
            {
                showMessage(""+
                		LanguageManager.getLocalizedString(R.string.menu_soundprompt), 17, 18, 23, true);
            }
        }
    }

    @Override
    public final void updateOverlay()
    {
        super.updateOverlay();
        elapsedMs += GameApp.frameTime;
        if (elapsedMs > 1000)
        {
            elapsedMs -= 1000;
        }

        try {
            // All menu logic here runs only with touch input, loaded resources and the intro not
            // skipped; any exception is logged and the rest of that frame's work is skipped.
            if (GameApp.touchEnabled && resourcesLoaded && !GameApp.skipIntro)
            {
                if (!Application.suspended)
                {
                    // GameApp.currentMusicId takes priority over pendingSoundId and is cleared
                    // after playing. Setting pendingSoundId to -1 marks it as consumed, so each
                    // request starts only once.
                    if (GameApp.currentMusicId > 0)
                    {
                        GameApp.soundBank.playMusic(GameApp.currentMusicId, GameApp.soundLoopFor(GameApp.currentMusicId));
                        GameApp.currentMusicId = -1;
                    }
                    else
                    {
                        if (pendingSoundId > 0)
                        {
                            if (GameApp.soundLoopFor(pendingSoundId) == 1)
                            {
                            	GameApp.soundBank.playMusic(pendingSoundId, 1);
                            } else {
                            	GameApp.soundBank.playMusic(pendingSoundId, -1);
                            }
                            pendingSoundId = -1;
                        }

                        // When the win jingle has finished on the opponent screen, the character
                        // select music is queued.
                        if (GameApp.soundBank.getCurrentMusic() == R.raw.win && current == opponentMenu
                                && !GameApp.soundBank.isMusicPlaying())
                        {
                            pendingSoundId = R.raw.charselect;
                        }
                    }
                }

                if (GameApp.currentState == GameApp.STATE_OVERLAY)
                {
                    // With flag bit 4, set for the title, any press goes back one screen.
                    if ((flags & 4) != 0 && InputState.isJustPressed(1048575))
                    {
                        goBack(true);
                    }
                    // On the opponent screen, each confirm shows the next queued opponent. When
                    // none remain, setupFeatureScreen has already pointed returnMenu at character
                    // select, which is then opened; if returnMenu is null, GameApp's menu is shown
                    // instead.
                    if (current == opponentMenu && InputState.isJustPressed(32784) && !setupFeatureScreen())
                    {
                        if (returnMenu != null)
                        {
                            onChanged(returnMenu, true);
                        }
                        else
                        {
                           GameApp.showMenu();
                        }
                    }
                }

                if(current instanceof ScrollTextLayout)
                {
                    adjustSlider((ScrollTextLayout)current);
                }

                if (current == creditsMenu)
                {
                    TextLayout text = (TextLayout) current;
                    // Credits scroll by the credits rate scaled by screen height and scroll speed.
                    // Screens narrower than narrowAspectLimit scroll 1.5 times as fast, so an
                    // amount of 4 becomes 6, and the value is negated before scrollBy.
                    int step = FixedPoint.multiplySigned(FixedPoint.creditsScrollRate,BaseScreen.scaledYFactor);
                    int amt = FixedPoint.multiplySigned(GameApp.scrollSpeed, step);
                    int val = -(FixedPoint.divide(screenWidth,screenHeight) < FixedPoint.narrowAspectLimit ? amt + (amt >>1) : amt);

                    // scrollBy returning false marks the end of the text; gameWon is then cleared,
                    // so the next visit to the credits shows the back label.
                    if (!text.scrollBy(val))
                    {
                        goBack(true); // Return to MainMenu
                        gameWon = false;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(logTag,
                "\n\n*******************************************************\n EXP process()"+e.toString()
                +"\n*******************************************************\n\n");
            e.printStackTrace();
        }
    }

    /**
     * Draws the gradient strip twice at a moving offset with two anchor values; on screens flagged
     * as too small, it adds two more copies one image width to either side.
     */
    private void drawGradientOverlay(Graphics g)
    {
        if(gradientOverlay != null)
        {
            gradientOffset+=3;
            if((gradientOffset) > gradientOverlay.getWidth())
            {
                gradientOffset = 0;
            }

            g.drawImage(gradientOverlay, gradientOffset, 0, 20);
            g.drawImage(gradientOverlay, gradientOffset, 0, 24);

            if(sizeTooSmall)
            {
                g.drawImage(gradientOverlay, gradientOffset + gradientOverlay.getWidth(), 0, 20);
                g.drawImage(gradientOverlay, gradientOffset - gradientOverlay.getWidth(), 0, 24);
            }
        }
    }

    
    /**
     * Characters at which showOperatorMessage may break the URL.
     */
    String[] urlSeparators = {"/","?","."};
    
    /**
     * Returns the first position after startFrom of any separator, or -1 when none follows. For
     * "AB.C/D" it returns 2 from 0 and 4 from 2; index 0 itself is never found.
     */
    private int findSeparator(String tmp, int startFrom) {
    	int nextIndex = -1;
    	
    	for (int sepIdx=0; sepIdx<urlSeparators.length; ++sepIdx) {
    		int currIndex = tmp.indexOf(urlSeparators[sepIdx], startFrom + 1);
    		if (currIndex != -1 && (currIndex < nextIndex || nextIndex == -1)) {
    			nextIndex = currIndex;
    		}
    	}
    	return nextIndex;
    }
    
    /** Shows the operator message followed by the URL, wrapped at URL separators **/
    private void showOperatorMessage(boolean relayoutOnClose)
    {
        try
        {
            // A null operatorUrl makes toUpperCase throw, so no message is shown and the error is
            // logged.
            String tmp = operatorUrl.toUpperCase();
            String vString = "";

            // Break it into lines
            int startFrom = 0;
            while(tmp != null)
            {
                // For each line, the search walks from separator to separator while the text
                // before it fits in the screen width less a scaled 16 pixels, and keeps the last
                // one that fitted.
                int vLengthLimit = findSeparator(tmp, startFrom);
                int vTempLengthLimit = -1;
                while(vLengthLimit != -1 && smallFont.measure(tmp.substring(0, vLengthLimit))
                		< screenWidth - scaleX(16))
                {
                    vTempLengthLimit = vLengthLimit;
                    vLengthLimit = findSeparator(tmp, vLengthLimit);
                }
                vLengthLimit = vTempLengthLimit; // Revert

                // A break is made only when the remainder is too wide and a fitting separator
                // exists; the line then ends with that separator and a space, and the rest goes on
                // to the next pass. Otherwise the remainder, however wide, is appended whole and
                // the loop ends.
                if (vLengthLimit != -1 && smallFont.measure(tmp) > screenWidth - scaleX(16))
                    {
                        vString += tmp.substring(0, vLengthLimit + 1) + " "; // Add with space
                        vLengthLimit++;   // Include the separator
                        tmp = tmp.substring(vLengthLimit, tmp.length()); // Trim from the original
                    }
                    else
                    {
                        vString += tmp;
                        tmp = null; // Exit
                    }
            }
            // With relayoutOnClose, command 20 re-lays out the menu; otherwise the message uses
            // command 3. No second button (-1).
            showMessage(operatorMessage + "\n\n" + vString, relayoutOnClose ? 20 : 3, -1, 25, true);
        }
        catch (Exception e)
        {
            Log.e(logTag,
                "\n\n*******************************************************\n EXP showGetMoreGamesMessage()"+e.toString()
                +"\n*******************************************************\n\n");
        }
    }
}
