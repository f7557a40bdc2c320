package net.synero.android.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import net.synero.android.R;
import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.Host;
import net.synero.android.lib.gfx.HostedTest;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.sys.FixedPoint;

/** A match as the game runs it: GameScreen driving GameLogic, from the menus to the summary. */
public class MatchTest extends HostedTest {
    /** Starts the game and passes the title and the sound prompt. */
    private void boot() {
        host = new Host(480, 800);
        GameLogic.random.setSeed(7);
        BaseScreen.cheatsEnabled = false;
        host.toMainMenu();
    }

    /** The left soft key (OK, GO, YES) on the focused entry. */
    private void ok(int frames) {
        host.tap(30, 770);
        host.frames(frames);
    }

    private void down(int times) {
        for (int i = 0; i < times; i++) {
            host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
    }

    /** The choices of character select and the world map, then what MainMenuScreen.startSelectedLevel does. */
    private GameLogic startLevel(int mode, int opponent, int location) {
        MainMenuScreen.currentMode = mode;
        MainMenuScreen.isResumeA = false;
        MainMenuScreen.isResumeB = false;
        CharacterSelectScreen.p1Index = 14;
        CharacterSelectScreen.p2Index = opponent;
        WorldMapScreen.selectedLocation = location;
        MainMenuScreen.startSelectedLevel();
        return GameScreen.gameState;
    }

    private GameLogic start(int mode, int opponent, int location) {
        boot();
        return startLevel(mode, opponent, location);
    }

    private boolean until(int frames, BooleanSupplier done) {
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
            host.frames(1);
        }
        return done.getAsBoolean();
    }

    /** The point GameLogic scores when a ball gets past the loser. */
    private static void point(GameLogic g, int winner) {
        g.lastOutcome = 4;
        g.lastWinner = winner;
        g.setPhase(GameScreen.PHASE_OUTCOME);
    }

    private static void lockAllBut(int open) {
        Arrays.fill(CharacterSelectScreen.cleared, false);
        Arrays.fill(CharacterSelectScreen.unlocked, (byte) 0);
        Arrays.fill(CharacterSelectScreen.unlocked, 0, open, (byte) 1);
    }

    // ========== One per job ==========

    @Test
    public void aLevelStartsAtTheWorldMapChoice() {
        boot();
        ok(30); // Play
        ok(30); // Quick Match
        ok(40); // the game description
        ok(40); // character select
        int location = (WorldMapScreen.getSelectedLocation() + 1) % 3;
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.frames(30);
        ok(5);

        assertEquals(GameApp.STATE_GAME, GameApp.currentState);
        assertEquals(location, GameScreen.stageId);
        int[] music = { R.raw.china2, R.raw.america2, R.raw.europe2 };
        assertEquals(music[location], Application.soundBank.getCurrentMusic());
        assertArrayEquals(new int[] { 14, CharacterSelectScreen.p2Index }, GameLogic.playerSkill);
        assertArrayEquals(new int[2], GameScreen.setScores);
        assertArrayEquals(new int[2], GameScreen.gameState.scoreCount);
        assertEquals(GameScreen.PHASE_INFO, GameScreen.gameState.phase);
    }

    @Test
    public void aServedBallCrossesIsReturnedAndAPointIsScored() {
        GameLogic g = start(0, 0, 1);
        GameScreen.bestRally = 0;
        assertTrue(until(60, () -> g.phase == GameScreen.PHASE_SERVE));
        host.tap(240, 500);
        assertEquals(GameScreen.PHASE_PLAY, g.phase);
        // the computer returns the serve
        assertTrue(until(120, () -> GameScreen.rallyCount == 1));

        // the human drags under the coming ball, which the paddle then hits back
        float x = 240;
        host.touch(MotionEvent.ACTION_DOWN, x, 500);
        while (g.phase == GameScreen.PHASE_PLAY && GameScreen.rallyCount == 1) {
            if (g.servingSide == 0 && g.hitCount >= 0) {
                x += Math.max(-25, Math.min(25, (g.predictedPosition[0] - g.positions[0][0]) * 15f / FixedPoint.fixedOne));
                host.touch(MotionEvent.ACTION_MOVE, x, 500);
            }
            host.frames(1);
        }
        host.touch(MotionEvent.ACTION_UP, x, 500);
        assertEquals(2, GameScreen.rallyCount);

        assertTrue(until(600, () -> g.phase == GameScreen.PHASE_OUTCOME));
        assertEquals(1, g.scoreCount[0] + g.scoreCount[1]);
        assertTrue(GameScreen.bestRally >= 2);
    }

    @Test
    public void aGameEndsAtElevenWithATwoPointLeadAndCountsTowardTheLevel() {
        GameLogic g = start(0, 0, 0);
        g.scoreCount[0] = 10;
        g.scoreCount[1] = 10;
        point(g, 0);
        assertEquals(11, g.scoreCount[0]);
        assertArrayEquals(new int[2], GameScreen.setScores);
        point(g, 0);
        assertArrayEquals(new int[] { 1, 0 }, GameScreen.setScores);
        assertFalse(GameScreen.isMatchOver());

        // the second game starts from 0-0
        assertTrue(until(150, () -> g.phase == GameScreen.PHASE_INFO));
        assertArrayEquals(new int[2], g.scoreCount);
        g.scoreCount[0] = 10;
        g.scoreCount[1] = 9;
        point(g, 0);
        assertArrayEquals(new int[] { 2, 0 }, GameScreen.setScores);
        assertTrue(GameScreen.isMatchOver());
        assertTrue(until(150, () -> g.phase == GameScreen.PHASE_SUMMARY));
    }

    @Test
    public void aWonChallengeLevelUnlocksTheNextOpponent() {
        lockAllBut(2);
        GameLogic g = start(1, 0, 2);
        GameScreen.setScores[0] = GameScreen.GAMES_TO_WIN - 1;
        g.scoreCount[0] = 10;
        point(g, 0);
        assertTrue(CharacterSelectScreen.cleared[0]);
        assertEquals(1, CharacterSelectScreen.unlocked[2]);
        assertEquals(0, CharacterSelectScreen.unlocked[3]);

        // past the summary, the new opponent is shown
        assertTrue(until(150, () -> g.phase == GameScreen.PHASE_SUMMARY));
        host.frames(20);
        host.tap(240, 500);
        host.frames(20);
        assertSame(MainMenuScreen.opponentMenu, MainMenuScreen.current);
    }

    @Test
    public void aSavedMatchRestoresItsScore() {
        GameLogic g = start(0, 3, 2);
        g.scoreCount[0] = 4;
        g.scoreCount[1] = 2;
        GameScreen.setScores[1] = 1;
        host.frames(5);
        // the in-game menu's MAIN MENU
        host.key(KeyEvent.KEYCODE_MENU);
        down(1);
        ok(2);
        assertEquals(GameApp.STATE_OVERLAY, GameApp.currentState);

        // the next run of the app offers it, and YES restores it
        host.controller.destroy();
        GameScreen.setScores[1] = 0;
        GameScreen.stageId = 0;
        boot();
        ok(30); // Play
        ok(30); // Quick Match: continue the saved game?
        ok(5);
        assertEquals(GameApp.STATE_GAME, GameApp.currentState);
        assertArrayEquals(new int[] { 4, 2 }, GameScreen.gameState.scoreCount);
        assertArrayEquals(new int[] { 0, 1 }, GameScreen.setScores);
        assertEquals(2, GameScreen.stageId);
        assertEquals(3, GameLogic.playerSkill[1]);
    }

    // ========== The rules they rest on ==========

    @Test
    public void theComputerServesFromItsEndLineWhereverTheLastRallyLeftIt() {
        GameLogic g = start(0, 0, 0);
        assertTrue(until(60, () -> g.phase == GameScreen.PHASE_SERVE));
        // the rally left the computer over the table, off centre, still following a ball there
        g.activeSide = 1;
        g.servingSide = 1;
        g.accumulatedSpin[1] = FixedPoint.fixedHalf;
        g.spinAngle[1] = FixedPoint.fixedOne;
        GameLogic.lastPositions[1][1] = FixedPoint.fromInt(7);
        GameLogic.lastPositions[1][2] = FixedPoint.fromInt(11);
        g.netFlags[1] = true;
        g.pointFlags[1] = true;
        g.setPhase(GameScreen.PHASE_SERVE);
        // the human stands aside and cannot return
        host.drag(240, 500, 0, 500, 6);

        // its serve is good: the point is the computer's
        assertTrue(until(300, () -> g.phase == GameScreen.PHASE_OUTCOME));
        assertEquals(1, g.lastWinner);
        assertArrayEquals(new int[] { 0, 1 }, g.scoreCount);
    }

    @Test
    public void dragsMoveThePaddleFireServesAndTheSwipeAtTheHitPicksTheShot() {
        GameLogic g = start(0, 0, 0);
        assertTrue(until(60, () -> g.phase == GameScreen.PHASE_SERVE));
        // a drag right and down: before its serve the paddle only steps sideways
        host.drag(240, 500, 300, 560, 5);
        host.frames(1);
        assertTrue(g.positions[0][0] > 0);
        // one quick long move is a drag as well, not a tap: no serve
        host.drag(300, 560, 420, 560, 1);
        host.drag(420, 560, 300, 560, 1);
        assertEquals(GameScreen.PHASE_SERVE, g.phase);

        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(GameScreen.PHASE_PLAY, g.phase);
        // swiping up while the toss comes down: a topspin serve
        float y = 700;
        host.touch(MotionEvent.ACTION_DOWN, 300, y);
        while (g.servingSide == 0) {
            y -= 20;
            host.touch(MotionEvent.ACTION_MOVE, 300, y);
            host.frames(1);
        }
        host.touch(MotionEvent.ACTION_UP, 300, y);
        assertEquals(4, GameScreen.shotVariant);
        assertTrue(GameLogic.lastShotDistance > 0);
        // a good serve: the computer returns it or misses it
        assertTrue(until(300, () -> g.phase == GameScreen.PHASE_OUTCOME));
        assertTrue(GameScreen.rallyCount > 0 || g.lastWinner == 0);
    }

    @Test
    public void theComputerRollsOnlyTheShotsAllowedNow() {
        GameLogic g = start(0, 12, 0); // skilled enough for every shot
        assertTrue(until(60, () -> g.phase == GameScreen.PHASE_SERVE));
        g.ballVelocity[1] = FixedPoint.fixedOne;
        int[] choice = ReflectionHelpers.getStaticField(GameLogic.class, "shotTypeChoice");
        // planAiShot keeps the point it aimed from; the matches of later tests start from theirs
        int[] last = GameLogic.lastPositions[1].clone();

        // spin on the human's side allows shot 3; once the spin is gone no roll picks it
        g.accumulatedSpin[0] = FixedPoint.fixedOne;
        choice[1] = -1;
        g.planAiShot(1);
        g.accumulatedSpin[0] = 0;
        for (int i = 0; i < 100; i++) {
            choice[1] = -1;
            g.planAiShot(1);
            assertNotEquals(3, choice[1]);
        }

        choice[1] = -1;
        GameLogic.lastPositions[1] = last;
    }

    @Test
    public void pausingOpensTheMenuOverAWaitingMatchAndTheMusicComesBack() {
        GameLogic g = start(0, 0, 1);
        assertTrue(until(60, () -> g.phase == GameScreen.PHASE_SERVE));
        host.controller.pause();
        host.controller.resume();
        host.frames(2);
        assertEquals(GameScreen.MENU_SHOWN, GameScreen.gameMenu.state);
        assertEquals(R.raw.america2, Application.soundBank.getCurrentMusic());
        assertTrue(Application.soundBank.isMusicPlaying());

        int waited = g.phaseTime;
        host.frames(5);
        assertEquals(waited, g.phaseTime);
        host.key(KeyEvent.KEYCODE_BACK);
        host.frames(2);
        assertEquals(GameScreen.MENU_HIDDEN, GameScreen.gameMenu.state);
        assertTrue(g.phaseTime > waited);
    }

    @Test
    public void cheatsFromTheAboutCornersForceAWinAndTheSummaryLeavesNoSavedMatch() {
        boot();
        down(3);
        ok(30); // About
        int[][] corners = { { 60, 135 }, { 420, 135 }, { 60, 683 }, { 420, 683 }, { 420, 135 }, { 60, 683 } };
        for (int[] c : corners) {
            host.tap(c[0], c[1]);
        }
        assertTrue(BaseScreen.cheatsEnabled);

        // a tap on the human's own name and score, where the About screen's corner arrow was
        GameLogic g = startLevel(0, 0, 0);
        host.frames(2);
        host.tap(40, 100);
        assertTrue(GameScreen.forceWinUsed);
        assertArrayEquals(new int[] { 2, 0 }, GameScreen.setScores);

        assertTrue(until(150, () -> g.phase == GameScreen.PHASE_SUMMARY));
        host.frames(20);
        host.tap(240, 500);
        host.frames(5);
        assertEquals(GameApp.STATE_OVERLAY, GameApp.currentState);
        assertFalse(GameApp.hasSavedGame(0));
    }

    @Test
    public void unlockAllOpensEveryOpponentAndWinsTheLevel() {
        lockAllBut(2);
        start(0, 0, 0);
        BaseScreen.cheatsEnabled = true;
        host.frames(2);
        host.key(KeyEvent.KEYCODE_POUND);
        byte[] all = new byte[CharacterSelectScreen.unlocked.length];
        Arrays.fill(all, (byte) 1);
        assertArrayEquals(all, CharacterSelectScreen.unlocked);
        assertTrue(GameScreen.unlockAllUsed);
        assertArrayEquals(new int[] { 2, 0 }, GameScreen.setScores);
    }

    @Test
    public void clearingTheLastOpponentShowsTheTrophy() {
        lockAllBut(15);
        Arrays.fill(CharacterSelectScreen.cleared, 0, 14, true);
        CharacterSelectScreen.state = 2;
        CharacterSelectScreen.creditsPending = false;
        GameLogic g = start(1, 14, 0);
        GameScreen.setScores[0] = GameScreen.GAMES_TO_WIN - 1;
        g.scoreCount[0] = 10;
        point(g, 0);
        assertTrue(CharacterSelectScreen.cleared[14]);
        assertEquals(6, CharacterSelectScreen.state);
        assertTrue(CharacterSelectScreen.creditsPending);
    }
}
