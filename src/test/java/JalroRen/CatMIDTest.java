/*
 * Runs the whole MIDlet through its screens by key presses and checks the state numbers the canvas
 * reports: 24 on the splash, 21 in the menu, 23 in stage select, 22 in play and 3 in settings.
 * Many steps wait on the canvas's own thread with waitFor rather than running frames directly.
 * Tests that change static values, such as GameScreen.maxLevel or the key bindings, set them first
 * or put them back.
 */
package JalroRen;

import static JalroRen.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CatMIDTest {

    @Test
    public void theSplashCountsDownAndAKeyCutsItShortToTheMenu() {
        // A fresh start opens on the splash, whose countdown must have begun before a key cuts it
        // short to the menu with the first entry selected.
        MainGameCanvas canvas = restart();
        assertEquals(24, state());
        waitFor(() -> (Integer) get(canvas, "splashTimer") < 55);
        press(OTHER);
        waitFor(() -> state() == 21 && (Boolean) get(canvas, "menuOpen"));
        assertEquals(0, get(canvas, "menuSelection"));
    }

    @Test
    public void newGameTellsLevelOnesStoryLineByLineThenPlays() {
        // With only level one reached, New Game skips stage select and shows the first story line;
        // a key moves to the second, and play starts with 20 energy.
        GameScreen.maxLevel = 1;
        choose(MainGameCanvas.menuNewGame);
        waitFor(() -> state() == 22 && GameScreen.storyLines[0][0].equals(get(game(), "message")));
        assertEquals(0, GameScreen.levelIndex);
        press(OTHER);
        waitFor(() -> GameScreen.storyLines[0][1].equals(get(game(), "message")));
        assertEquals(20, playing().energy);
    }

    @Test
    public void onceALaterLevelWasReachedNewGameOpensTheStageSelect() {
        GameScreen.maxLevel = 3;
        choose(MainGameCanvas.menuNewGame);
        assertEquals(23, state());
        // Three downs wrap back to the first of the three reachable stages, a fourth picks the
        // second, and F1 starts it as level index 1.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(0, get(canvas(), "selectedStage"));
        press(DOWN);
        press(F1);
        playing();
        assertEquals(1, GameScreen.levelIndex);
        choose(MainGameCanvas.menuNewGame);
        // F2 on the stage list goes back to the menu.
        press(F2);
        assertEquals(21, state());
    }

    @Test
    public void continueRestoresTheSavedGameOrStartsLevelOne() throws Exception {
        // Deleting the record store means Continue finds no save and starts level one.
        try {
            RecordStore.deleteRecordStore("ajp");
        } catch (Exception e) {
        }
        choose(MainGameCanvas.menuContinue);
        GameScreen game = playing();
        assertEquals(0, GameScreen.levelIndex);
        int start = game.heroX;
        canvas().keyPressed(RIGHT);
        waitFor(() -> game.heroX > start + 30);
        canvas().keyReleased(RIGHT);
        // The pause lets the hero come to rest, so the saved x is the one Continue must bring
        // back.
        canvas().sleepFor(200);
        canvas().saveToStore(false);
        int saved = game.heroX;
        canvas().keyPressed(RIGHT);
        waitFor(() -> game.heroX > saved + 30);
        canvas().keyReleased(RIGHT);
        choose(MainGameCanvas.menuContinue);
        waitFor(() -> state() == 22);
        assertEquals(saved, game.heroX);
    }

    @Test
    public void settingsRebindAKeyAndToggleTheSoundAndTheBindingDrivesTheGame() {
        choose(MainGameCanvas.menuSettings);
        assertEquals(3, state());
        // After these presses the second binding, keys[1], holds OTHER.
        press(DOWN);
        press(F2);
        press(OTHER);
        press(F2);
        int[] keys = (int[]) get(canvas(), "keyCodes");
        assertEquals(OTHER, keys[1]);
        // Selection 6 is the sound switch, which each F2 toggles; F1 leaves settings for the
        // screen they were opened from.
        press(UP);
        press(UP);
        assertEquals((short) 6, get(canvas(), "selectedIndex"));
        press(F2);
        assertFalse(MainGameCanvas.soundEnabled);
        press(F2);
        assertTrue(MainGameCanvas.soundEnabled);
        press(F1);
        assertEquals(get(canvas(), "previousState"), state());
        try {
            GameScreen game = play(FLAT);
            // OTHER now walks right: five frames of three pixels from 36 give 51.
            canvas().keyPressed(OTHER);
            frames(5);
            assertEquals(51, game.heroX);
        } finally {
            // RIGHT is written back into the binding array so later tests walk with it.
            keys[1] = RIGHT;
        }
    }

    @Test
    public void helpShowsTheFormAndItsCommandReturnsToTheGame() {
        choose(MainGameCanvas.menuHelp);
        Display display = Display.getDisplay(canvas().midlet);
        waitFor(() -> display.getCurrent() instanceof Form);
        Displayable help = display.getCurrent();
        assertEquals("帮助", help.getTitle());
        // The help form's command hands the display back to the canvas, and its thread resumes.
        canvas().commandAction(null, help);
        waitFor(() -> display.getCurrent() == canvas() && !(Boolean) get(canvas(), "threadPaused"));
    }

    @Test
    public void exitSavesSettingsAndGameAndTheNextStartReadsThemBack() {
        GameScreen.maxLevel = 1;
        choose(MainGameCanvas.menuNewGame);
        GameScreen game = playing();
        canvas().keyPressed(RIGHT);
        waitFor(() -> game.heroX > 60);
        canvas().keyReleased(RIGHT);
        canvas().sleepFor(200);
        int x = game.heroX;
        // Settings and the top level are changed before exit and overwritten after it, so only
        // what exit saved can restore them on restart.
        MainGameCanvas.soundEnabled = false;
        GameScreen.maxLevel = 4;
        MainGameCanvas old = canvas();
        choose(MainGameCanvas.menuExit);
        // The old canvas must reach phase 5 before the restart reads the store.
        waitFor(() -> (Byte) get(old, "phase") == 5);
        MainGameCanvas.soundEnabled = true;
        GameScreen.maxLevel = 0;
        restart();
        assertFalse(MainGameCanvas.soundEnabled);
        assertEquals(4, GameScreen.maxLevel);
        MainGameCanvas.soundEnabled = true;
        choose(MainGameCanvas.menuContinue);
        waitFor(() -> state() == 22);
        assertEquals(x, game().heroX);
    }

    @Test
    public void f1OpensTheMenuOverTheFrozenGameAndF2ClosesIt() {
        GameScreen game = play(
                "..............................",
                "..............................",
                "..............................",
                ".@............................",
                "##############################");
        set(canvas(), "threadPaused", false);
        // Right is still held when F1 opens the menu; while it is open the hero stays put, and
        // after F2 the held key walks him on.
        canvas().keyPressed(RIGHT);
        canvas().keyPressed(F1);
        assertTrue((Boolean) get(canvas(), "menuOpen"));
        int x = game.heroX;
        canvas().sleepFor(300);
        assertEquals(x, game.heroX);
        canvas().keyPressed(F2);
        assertFalse((Boolean) get(canvas(), "menuOpen"));
        waitFor(() -> game.heroX > x);
        canvas().keyReleased(RIGHT);
    }

    @Test
    public void finishingTheLastLevelEndsTheGameInTheMenu() {
        play(FLAT);
        // Level index 6 is taken as the last level: finishing it returns to the menu, which must
        // still be showing 300 ms later.
        GameScreen.levelIndex = 6;
        set(canvas(), "threadPaused", false);
        waitFor(() -> {
            press(OTHER);
            return state() == 21;
        });
        canvas().sleepFor(300);
        assertEquals(21, state());
    }
}
