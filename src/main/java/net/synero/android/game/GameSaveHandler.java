/*
 * Stores and restores one match record. writeTo() writes a leading flag and, when a match is worth
 * keeping, a second flag, then scores, sides, stage, world-map location, mode, two resume flags
 * and the character-select state. readFrom() reads them back in the same order, starts level 0 and
 * sets the match phase. GameApp.hasSavedGame() clears inProgress and calls load(), so readFrom()
 * reports whether a match was saved; GameApp.saveProgress() calls save(). All match data lives in
 * static fields of GameScreen and other screens.
 */
package net.synero.android.game;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import net.synero.android.lib.resources.persistence.SaveGame;

final class GameSaveHandler extends SaveGame {

    final GameScreen gameScreen;
    /** Set by readFrom() from the record's first flag: a match in progress was saved. */
    boolean inProgress = false;

    public GameSaveHandler(final GameScreen screen, final Context context, final String storageId) {
        super(context, storageId);
        this.gameScreen = screen;
    }

    /**
     * Reads fields in exactly the order writeTo() writes them; a change to one method must be
     * mirrored in the other.
     */
    @Override
    public final void readFrom(DataInputStream istream) {
        try {
            inProgress = istream.readBoolean();
            // writeTo stores the second flag only with a match in progress.
            boolean resultPending = inProgress && istream.readBoolean();

            if (inProgress) {

                // loadingGame stays true from before startLevel(0) until the fields are read, and
                // is cleared on both the success and the failure path.
                GameScreen.loadingGame = true;
                // The level starts before the fields are read, so the values read next replace
                // whatever startLevel(0) set.
                GameScreen.startLevel(0);

                GameScreen.gameState.winningSide = istream.readInt();
                GameScreen.gameState.scoreCount[0] = istream.readInt();
                GameScreen.gameState.scoreCount[1] = istream.readInt();
                GameScreen.setScores[0] = istream.readInt();
                GameScreen.setScores[1] = istream.readInt();


                GameScreen.gameState.sameSideHits = istream.readInt();
                GameScreen.gameState.activeSide = istream.readInt();
                // These two ints are the ones writeTo() stores from playerSkill[0] and
                // playerSkill[1], and are passed here to setSides().
                int leftPlayer = istream.readInt();
                int rightPlayer = istream.readInt();
                GameScreen.gameState.setSides(leftPlayer, rightPlayer);
                GameScreen.stageId = istream.readInt();

                // Restores static fields of other screens, so the world map and menu show the
                // saved location and mode.
                WorldMapScreen.selectedLocation = istream.readInt();
                MainMenuScreen.currentMode = istream.readInt();

                MainMenuScreen.isResumeA = istream.readBoolean();
                MainMenuScreen.isResumeB = istream.readBoolean();

                // CharacterSelectScreen reads its own part last, matching saveState() at the end
                // of writeTo().
                CharacterSelectScreen.loadState(istream);

                // No pending result gives PHASE_SUMMARY; a pending result gives PHASE_INFO.
                if (!resultPending) {
                    GameScreen.gameState.setPhase(GameScreen.PHASE_SUMMARY);
                } else {
                    GameScreen.gameState.setPhase(GameScreen.PHASE_INFO);
                }
            }

            GameScreen.loadingGame = false;
        } catch (Exception e) {
            Log.e(GameScreen.TAG, "\n\n*******************************************************\n EXP loadGame() " + e.toString() + "\n*******************************************************\n\n");
            e.printStackTrace();
            // a record that cannot be read whole holds no match to go on with
            inProgress = false;
            GameScreen.loadingGame = false;
        }
    }

    @Override
    public final void writeTo(DataOutputStream ostream) {
        try {

            // && binds tighter than ||. The match is written when a level is active with errorCode
            // 0, or whenever the match is not over. An active level with errorCode 1 and a
            // finished match writes only false.
            if (GameScreen.isLevelActive() && MainMenuScreen.errorCode == 0 || !GameScreen.isMatchOver()) {
                ostream.writeBoolean(true);
                ostream.writeBoolean(GameScreen.matchResultPending);
                ostream.writeInt(GameScreen.gameState.winningSide);


                ostream.writeInt(GameScreen.gameState.scoreCount[0]);
                ostream.writeInt(GameScreen.gameState.scoreCount[1]);
                ostream.writeInt(GameScreen.setScores[0]);
                ostream.writeInt(GameScreen.setScores[1]);
                ostream.writeInt(GameScreen.gameState.sameSideHits);
                ostream.writeInt(GameScreen.gameState.activeSide);
                // Stored in the slots that readFrom() hands to setSides().
                ostream.writeInt(GameScreen.gameState.playerSkill[0]);
                ostream.writeInt(GameScreen.gameState.playerSkill[1]);
                ostream.writeInt(GameScreen.stageId);
                ostream.writeInt(WorldMapScreen.selectedLocation);

                ostream.writeInt(MainMenuScreen.currentMode);

                ostream.writeBoolean(MainMenuScreen.isResumeA);
                ostream.writeBoolean(MainMenuScreen.isResumeB);

                CharacterSelectScreen.saveState(ostream);

            } else {
                // A record with no match is this single false flag, and readFrom() then reads
                // nothing more.
                ostream.writeBoolean(false);
            }

        } catch (Exception e) {
            // A failure is logged and not rethrown, so the record holds whatever was written
            // before it.
            Log.e(GameScreen.TAG, "\n\n*******************************************************\n EXP saveGame() " + e.toString() + "\n*******************************************************\n\n");
            e.printStackTrace();
        }
    }
}
