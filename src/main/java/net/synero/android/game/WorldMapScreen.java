/*
 * Builds a column of title, action label, location background, location name and a status widget,
 * and lets the player step through three locations with wrap-around. onEnter() reloads the
 * background images, picks a random location, sets texts by mode and enables drawing. onHide()
 * disables drawing and releases the images. Stepping runs through changeLocation() and
 * layoutItems(), which update the name, background and description. confirmSelection() passes on
 * to MainMenuScreen.startSelectedLevel(). The chosen location is a static field that
 * GameSaveHandler also writes and reads.
 */
package net.synero.android.game;

import net.synero.android.R;
import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.ImageSet;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.resources.LanguageManager;
import net.synero.android.lib.sys.AdManager;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.sys.InputState;
import net.synero.android.lib.ui.cell.ScrollingCell;
import net.synero.android.lib.ui.cell.TextCell;
import net.synero.android.lib.screen.LinearLayout;
import net.synero.android.lib.screen.ScreenManager;
import net.synero.android.lib.screen.TextLayout;
import net.synero.android.lib.ui.widget.Widget;

/**
 * Lets the player pick one of three locations, 0 to 2, each shown with its own background. In
 * challenge mode (currentMode 1) the arrows and keys are off.
 */
final class WorldMapScreen extends LinearLayout {

    private static String screenTag = "WorldMap";
    /**
     * Static and shared: GameSaveHandler saves and restores it, and changeLocation() wraps it back
     * into 0 to 2.
     */
    public static int selectedLocation = 0;
    ScrollingCell[] locationSprites = new ScrollingCell[3];
    /**
     * Holds the location shown before each left or right step in handleKey().
     */
    public int previousLocation = 0;
    /**
     * Set by randomizeLocation() and confirmSelection() and cleared by onEnter(). While it is set,
     * draw() shows frame 1 of the bottom bar instead of 0.
     */
    public boolean selectionPending = false;

    int paddingX = BaseScreen.scaleX(8);
    int paddingY = BaseScreen.scaleY(10);
    /**
     * Gate for draw(): true from the end of onEnter() until onHide().
     */
    private static boolean active = false;
    TextLayout descriptionText = new TextLayout();
    int slideTime = 0, slideDuration = FixedPoint.fixedThird, idleTimer = 0;
    /**
     * animTimer climbs by frame time; once past animLimit it jumps back to -animLimit.
     */
    int animTimer = 0, animThreshold = 50, animLimit = 200;
    private int wobbleSide = 0;
    /**
     * Counts down by frame time. Each time it drops below zero it gains 200 and wobbleSide flips
     * between 0 and 1.
     */
    private int wobbleTimer = 200;
    int cursorOffset = 0;

    /**
     * The three backgrounds and the preview are loaded in the constructor, reloaded in onEnter()
     * and released in onHide().
     */
    public static ImageSequence bgJapan, bgLondon, bgHawaii, sharedBackground, previewImage;
    public static ImageSet arenaData;
    ScrollingCell mapSprite;
    TextCell quickMatchLabel, actionLabel, locationLabel;
    int buttonStartY, buttonTopA, buttonTopB, mapY, locationRowY, statusBarY;
    Widget mapWidget;

    public static final int getSelectedLocation() {
        return selectedLocation;
    }

    /**
     * The result depends only on the arguments: end - start is scaled by the fixed-point
     * position, then start is added.
     */
    public static final int interpolate(final int position, final int start, final int end) {
        return FixedPoint.toInt(FixedPoint.multiplySigned(position, FixedPoint.fromInt(end - start))) + start;
    }

    /**
     * Out-of-range locations give an empty string; the "" + turns each localized result into a
     * String.
     */
    private static String getLocationName(int location) {
        String str;

        switch (location) {
            case 0:
                str = "" + LanguageManager.getLocalizedString(R.string.mapscreen_location_0);
                break;

            case 1:
                str = "" + LanguageManager.getLocalizedString(R.string.mapscreen_location_1);
                break;

            case 2:
                str = "" + LanguageManager.getLocalizedString(R.string.mapscreen_location_2);
                break;

            default:
                str = "";
                break;
        }

        return str;
    }

    public static void loadAssets() {
        // syncFrame() runs before the images are reloaded. An exception from one image skips those
        // after it and is only printed.
        Application.syncFrame();

        try {
            bgJapan.reload();
            bgHawaii.reload();
            bgLondon.reload();
            previewImage.reload();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void releaseAssets() {
        // Releases the same four images as loadAssets() reloads, again after syncFrame().
        Application.syncFrame();

        try {
            bgJapan.release();
            bgHawaii.release();
            bgLondon.release();
            previewImage.release();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void scheduleDelayedEvent() {
        // Queues timer id 7 with 2000 through MainMenuScreen.addTimer(), the same call
        // randomizeLocation() makes with id 6.
        MainMenuScreen.addTimer(7, 2000);
        Application.syncFrame();
    }

    /**
     * Rows stack top down, and addCell() gets each row's centre. Example with bar height 20,
     * scaleY(4) 4, scaleY(6) 6 and map height 100: buttonTopA 24, buttonTopB 30, mapY 50,
     * locationRowY 150, statusBarY 170, with quickMatchLabel centred at 12.
     */
    public WorldMapScreen() {
        super(2);

        label = screenTag;
        bgJapan = ImageSequence.loadNamedUncached("/bg_japan.png");
        bgHawaii = ImageSequence.loadNamedUncached("/bg_hawaii.png");
        bgLondon = ImageSequence.loadNamedUncached("/bg_london.png");

        arenaData = new ImageSet("/arenas.is", false);

        previewImage = arenaData.getGroup("preview");

        mapSprite = new ScrollingCell(bgJapan, 0);

        quickMatchLabel = new TextCell(MainMenuScreen.loadingFont, "" + LanguageManager.getLocalizedString(R.string.mapscreen_title_quickmatch));
        actionLabel = new TextCell(MainMenuScreen.textFont, "" + LanguageManager.getLocalizedString(R.string.mapscreen_action_select));
        locationLabel = new TextCell(MainMenuScreen.loadingFont, "" + LanguageManager.getLocalizedString(R.string.mapscreen_location_0));

        locationSprites[0] = new ScrollingCell(MainMenuScreen.barSprite, 0);
        locationSprites[1] = new ScrollingCell(MainMenuScreen.barSprite, 0);
        locationSprites[2] = new ScrollingCell(MainMenuScreen.barSprite, 0);

        // All three bar sprites share this height, used as the row height of the layout below.
        short spriteHeight = MainMenuScreen.barSprite.getHeight(0);

        buttonStartY = 2;
        buttonTopA = spriteHeight + BaseScreen.scaleY(4);
        buttonTopB = buttonTopA + BaseScreen.scaleY(6);
        mapY = buttonTopB + spriteHeight;
        locationRowY = mapY + bgJapan.getHeight(0);
        statusBarY = locationRowY + spriteHeight;

        // A null preview group gives the status widget a size of 0 by 0.
        short previewWidth = previewImage == null ? 0 : previewImage.getWidth(0);
        short previewHeight = previewImage == null ? 0 : previewImage.getHeight(0);

        mapWidget = new GameStatusBar(this, previewHeight, previewWidth);
        mapWidget.update();

        addCell(quickMatchLabel, buttonStartY + spriteHeight / 2 + 0);
        addCell(actionLabel, buttonTopB + spriteHeight / 2 + 0);
        addCell(mapSprite, mapY + mapSprite.tileSet.getHeight(0) / 2);
        addCell(locationLabel, locationRowY + spriteHeight / 2 + 0);
        addCell(mapWidget, statusBarY + mapWidget.bounds.height / 2);

        layoutItems();
    }

    @Override
    public final void draw(Graphics context) {
        // Nothing is drawn until onEnter() sets active; onHide() clears it.
        if (active) {
            locationSprites[0].draw(context);
            locationSprites[1].draw(context);
            // The bottom bar shows frame 1 once a selection is pending, frame 0 otherwise.
            locationSprites[2].index = selectionPending ? 1 : 0;
            locationSprites[2].draw(context);

            // The bars are drawn before super.draw(), so the cells are painted over them.
            super.draw(context);

            // Example with animLimit 200: a timer at 190 plus a frame time of 20 gives 210, which
            // wraps to -200.
            animTimer += Application.frameTime;

            if (animTimer > animLimit) {
                animTimer = -animLimit;
            }

            // arrows beside the location name, blinking while the screen is idle
            if (ScreenManager.isIdle() && MainMenuScreen.currentMode != 1) {
                // Example: at 20 with a frame time of 30 it drops to -10, becomes 190, and the
                // arrows switch frame.
                wobbleTimer -= GameApp.frameTime;

                if (wobbleTimer < 0) {
                    wobbleTimer += 200;
                    wobbleSide = 1 - wobbleSide;
                }

                short softKeyWidth = MainMenuScreen.leftSoftKey.getWidth(0);
                short triangleWidth = MainMenuScreen.leftTriImage.getWidth(0);
                int adOffset = AdManager.bannerShown ? AdManager.adHeight : 0;
                // Minus binds tighter than >>, so this centres the button on the label: label
                // height 40 and button height 16 give an offset of 12. adOffset holds the ad height
                // and is added to y values.
                int bY = locationLabel.bounds.y + adOffset + (locationLabel.bounds.height - MainMenuScreen.leftSoftKey.getHeight(0) >> 1);
                int tY = locationLabel.bounds.y + adOffset + (locationLabel.bounds.height - MainMenuScreen.leftTriImage.getHeight(0) >> 1);
                int touchY = adOffset + locationLabel.bounds.y;
                // tX centres the triangle in the soft key: key width 20 and triangle width 10 give
                // 5.
                int tX = softKeyWidth - triangleWidth >> 1;
                // The left button sits two key widths left of the label, the right one a key width
                // past the label's end. Label x 100, width 80 and key width 20 give lX 60 and rX
                // 200.
                int lX = locationLabel.bounds.x - (softKeyWidth << 1);
                int rX = locationLabel.bounds.x + locationLabel.bounds.width + softKeyWidth;
                MainMenuScreen.leftSoftKey.draw(context, 0, lX, bY);
                MainMenuScreen.leftTriImage.draw(context, wobbleSide, lX + tX, tY);
                MainMenuScreen.leftSoftKey.draw(context, 0, rX, bY);
                MainMenuScreen.rightTriImage.draw(context, wobbleSide, rX + tX, tY);
                // Each touch area starts half a key width before its button, is two key widths
                // wide and is as tall as the label: 50 to 90 and 190 to 230 in the example above.
                BaseScreen.setTouchArrow(0, lX - (softKeyWidth >> 1), touchY, softKeyWidth << 1, locationLabel.bounds.height);
                BaseScreen.setTouchArrow(1, rX - (softKeyWidth >> 1), touchY, softKeyWidth << 1, locationLabel.bounds.height);
            }
        }
    }

    /**
     * Passes each of the eight elements this screen draws (three bars, three labels, the map and
     * the status widget) to MainMenuScreen.addEffect(), one call each.
     */
    public final void layoutElements() {
        MainMenuScreen.addEffect(locationSprites[0], 16, 0, 300);
        MainMenuScreen.addEffect(quickMatchLabel, 18, 700, 300);
        MainMenuScreen.addEffect(locationSprites[1], 16, 200, 300);
        MainMenuScreen.addEffect(locationSprites[2], 16, 400, 300);
        MainMenuScreen.addEffect(mapWidget, 19, 1500, 750);
        MainMenuScreen.addEffect(actionLabel, 16, 1200, 500);
        MainMenuScreen.addEffect(mapSprite, 16, 700, 500);
        MainMenuScreen.addEffect(locationLabel, 17, 1200, 500);
    }

    @Override
    public final void onEnter() {

        // The backgrounds are reloaded before a location is chosen and its image assigned.
        loadAssets();

        // The screen starts at the ad height when a banner is shown, at 0 otherwise.
        if (AdManager.bannerShown) {
            bounds.y = (short) AdManager.adHeight;
        } else {
            bounds.y = 0;
        }

        selectionPending = false;

        selectedLocation = GameLogic.randomInt(0, 2);


        // Integer division by 100 turns a draw of 0 to 299 into a location: 0 to 99 gives 0, 100
        // to 199 gives 1, 200 to 299 gives 2. For example, 157 gives 1.
        selectedLocation = (GameLogic.randomInt(0, 299) / 100);

        // The background follows the chosen location, as in changeLocation() and
        // randomizeLocation().
        switch (selectedLocation) {
            case 0:
                mapSprite.tileSet = bgJapan;
                break;

            case 1:
                mapSprite.tileSet = bgHawaii;
                break;

            case 2:
                mapSprite.tileSet = bgLondon;
                break;
        }

        // Challenge mode (currentMode 1) swaps in the challenge title and the next-action text.
        if (MainMenuScreen.currentMode == 1) {
            quickMatchLabel.setText("" + LanguageManager.getLocalizedString(R.string.mapscreen_title_challenge));
            actionLabel.setText("" + LanguageManager.getLocalizedString(R.string.mapscreen_action_next));
        } else {
            quickMatchLabel.setText("" + LanguageManager.getLocalizedString(R.string.mapscreen_title_quickmatch));
            actionLabel.setText("" + LanguageManager.getLocalizedString(R.string.mapscreen_action_select));
        }

        locationLabel.setText(getLocationName(selectedLocation));
        // layoutItems() runs after the texts change, so the description matches the new location.
        layoutItems();
        super.onEnter();

        MainMenuScreen.pendingSoundId = R.raw.charselect;
        // Set last, so draw() does nothing until the assets, texts and layout are ready.
        active = true;
    }

    @Override
    public final void onHide() {
        // Cleared before the images are released, so draw() stops using them first.
        active = false;
        super.onHide();
        releaseAssets();
    }

    private void changeLocation() {
        // Wraps any step into 0 to 2: -1 becomes 2 and 3 becomes 0.
        while (selectedLocation < 0) {
            selectedLocation += 3;
        }

        while (selectedLocation > 2) {
            selectedLocation -= 3;
        }

        locationLabel.setText(getLocationName(selectedLocation));

        switch (selectedLocation) {
            case 0:
                mapSprite.tileSet = bgJapan;
                break;

            case 1:
                mapSprite.tileSet = bgHawaii;
                break;

            case 2:
                mapSprite.tileSet = bgLondon;
                break;
        }

        // slideTime restarts at 0 on every change.
        slideTime = 0;
        layoutItems();
        // Touch arrows are reset after each change; draw() sets them again while the screen is
        // idle.
        BaseScreen.resetTouchArrows();
    }

    @Override
    public final void layoutItems() {
        super.layoutItems();

        // The bar rows take the constructor's y values plus the ad height when a banner shows.
        int adOffset = AdManager.bannerShown ? AdManager.adHeight : 0;

        locationSprites[0].bounds.x = 0;
        locationSprites[0].bounds.y = (short) (buttonStartY + adOffset);
        locationSprites[1].bounds.x = 0;
        locationSprites[1].bounds.y = (short) (buttonTopB + adOffset);
        locationSprites[2].bounds.x = 0;
        locationSprites[2].bounds.y = (short) (locationRowY + adOffset);
        descriptionText.reset();
        // A location outside 0 to 2 leaves the description empty.
        String str = "";

        switch (selectedLocation) {
            case 0:
                str = "" + LanguageManager.getLocalizedString(R.string.mapscreen_location_desc_0);
                break;

            case 1:
                str = "" + LanguageManager.getLocalizedString(R.string.mapscreen_location_desc_1);
                break;

            case 2:
                str = "" + LanguageManager.getLocalizedString(R.string.mapscreen_location_desc_2);
                break;
        }

        descriptionText.setText(MainMenuScreen.textFont, str);
        descriptionText.layoutItems();
    }

    @Override
    public final boolean handleKey() {
        // Keys act only outside challenge mode and while errorCode is not 2; the method returns
        // true either way.
        if (MainMenuScreen.currentMode != 1 && MainMenuScreen.errorCode != 2) {
            // Input 2 steps to the previous location and input 4 to the next; changeLocation()
            // wraps the result.
            if(InputState.isJustPressed(2)) {
                previousLocation = selectedLocation;
                selectedLocation--;
                changeLocation();
            }

            if(InputState.isJustPressed(4)) {
                previousLocation = selectedLocation;
                selectedLocation++;
                changeLocation();
            }
            
            // Input 32784 confirms the location shown.
            if(InputState.isJustPressed(32784)) {
                confirmSelection();
            }
        }

        return true;
    }

    /**
     * Picks a location, marks the selection pending and swaps the background, then queues
     * MainMenuScreen timer 6 with 2000.
     */
    public final void randomizeLocation() {
        selectedLocation = GameLogic.randomInt(0, 2);
        selectionPending = true;

        switch (selectedLocation) {
            case 0:
                mapSprite.tileSet = bgJapan;
                break;

            case 1:
                mapSprite.tileSet = bgHawaii;
                break;

            case 2:
                mapSprite.tileSet = bgLondon;
                break;
        }

        MainMenuScreen.addTimer(6, 2000);
    }

    /**
     * Marks the selection pending, so draw() shows frame 1 of the bottom bar, then starts the
     * selected level and clears the touch arrows.
     */
    public final void confirmSelection() {
        selectionPending = true;

        MainMenuScreen.startSelectedLevel();

        BaseScreen.resetTouchArrows();
    }
}
