/*
 * These tests drive the menu canvas from `Emulator.start()` through settings, help and about
 * pages, Continue with no save, and the new-game story. Each test sets `inGame`, `state` and
 * `selection` by hand to reach a given menu, then sends key codes and checks the state and page
 * fields or the drawn text.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MenuTest {
    @Test
    public void settingsAreSavedAndReadAtStart() {
        GameCanvas game = Emulator.start();
        synchronized (game) {
            // Deleting the "settings" store means the values read back later can only come from
            // the store written in this test.
            Emulator.deleteStore("settings");
            game.soundMode = 0;
            game.inGame = false;
            game.state = 6;
            game.selection = 1;
            Emulator.keys(-6);
            assertEquals(37, game.state);
            // On the settings screen (state 37) these keys change the sound mode to 1 and the
            // level setting to 2, and one more -4 wraps the level back to 0.
            Emulator.keys(-4, -2, -4);
            assertEquals(1, game.soundMode);
            assertEquals(2, game.levelSetting);
            Emulator.keys(-4);
            assertEquals("the level wraps round", 0, game.levelSetting);
            // Key code -3 moves the level back to 2, and -6 leaves the screen to state 6 and
            // stores the settings.
            Emulator.keys(-3, -6);
            assertEquals(6, game.state);
            // A new `GameCanvas` on the same MIDlet shows the stored values, which is how the test
            // sees that they were saved.
            GameCanvas restarted = new GameCanvas(Emulator.midlet);
            assertEquals(1, restarted.soundMode);
            assertEquals(2, restarted.levelSetting);
            assertFalse(restarted.needsStartPopup());
            // The shared canvas is set as the display's current one again after the second canvas
            // has been built.
            Display.getDisplay(Emulator.midlet).setCurrent(game);
            game.soundMode = 1;
            game.levelSetting = 1;
        }
    }

    @Test
    public void helpAndAboutPagesTurnAndReturn() {
        GameCanvas game = Emulator.start();
        synchronized (game) {
            game.inGame = false;
            game.state = 6;
            game.selection = 2;
            Emulator.keys(-6);
            assertEquals(28, game.state);
            Emulator.keys(-6);
            assertEquals(30, game.state);
            Emulator.keys(-6);
            assertEquals(32, game.state);
            assertTrue(game.pageCount > 1);
            // After three presses of -4 the page is the last one, and -3 steps back by one.
            Emulator.keys(-4, -4, -4);
            assertEquals(game.pageCount - 1, game.currentPage);
            Emulator.keys(-3);
            assertEquals(game.pageCount - 2, game.currentPage);
            // From the help page list this reaches state 34, whose text mentions "business"; -7
            // goes back to state 30.
            Emulator.keys(-7, -2, -2, -6);
            assertEquals(34, game.state);
            assertTrue(Emulator.text().indexOf("business") >= 0);
            Emulator.keys(-7);
            assertEquals(30, game.state);
            assertEquals("Business", new String(game.labels[5]));
            Emulator.keys(-7, -2, -6);
            assertEquals(31, game.state);
            assertEquals("Controls", new String(game.labels[2]));
            // Two presses of -7 climb from state 31 back to the main menu in state 6.
            Emulator.keys(-7, -7);
            assertEquals(6, game.state);
            game.selection = 3;
            Emulator.keys(-6);
            assertEquals(38, game.state);
            assertEquals("About", new String(game.titleText));
            // The about page (state 38) turns with -4 and closes with a single -7.
            Emulator.keys(-4);
            assertEquals(1, game.currentPage);
            Emulator.keys(-7);
            assertEquals(6, game.state);
        }
    }

    @Test
    public void continueWithNoSaveShowsThePopup() {
        GameCanvas game = Emulator.start();
        synchronized (game) {
            // With no save slots stored, Continue cannot load anything, so the menu stays on New
            // game and pressing Continue shows a popup.
            Emulator.deleteStore("slots");
            game.inGame = false;
            game.state = 6;
            game.selection = 0;
            Emulator.keys(-6);
            assertEquals(7, game.state);
            assertEquals("New game is chosen when there is no save", 0, game.selection);
            Emulator.keys(-2, -6);
            assertTrue(game.popupVisible);
            assertEquals(7, game.state);
            assertTrue(Emulator.text().startsWith("No saved"));
            // The first -7 only closes the popup, and the second -7 leaves state 7.
            Emulator.keys(-7);
            assertFalse(game.popupVisible);
            Emulator.keys(-7);
            assertEquals(6, game.state);
        }
    }

    @Test
    public void newGameTypesTheStoryThenHelpStartsTheFarm() {
        GameCanvas game = Emulator.start();
        synchronized (game) {
            game.inGame = false;
            game.state = 7;
            game.selection = 0;
            Emulator.keys(-6);
            assertEquals(25, game.state);
            assertTrue(game.pageCount > 1);
            // The redraw flag is set so that each paint types the story, and two paints put the
            // character index at 2.
            game.redrawAll = true;
            Emulator.paint();
            Emulator.paint();
            assertEquals("a character a frame", 2, game.menu.charIndex);
            // The first -5 stops the typing and shows the whole page, and the second -5 turns to
            // page 1.
            Emulator.keys(-5);
            assertFalse("fire shows the whole page", game.menu.typing);
            Emulator.keys(-5);
            assertEquals(1, game.currentPage);
            Emulator.keys(-6);
            assertEquals(28, game.state);
            // After the story, help opens in state 28 with `fromNewGame` set, and leaving it with
            // -7 starts the farm in state 4 with `inGame` true.
            assertTrue(game.fromNewGame);
            Emulator.keys(-7);
            assertEquals(4, game.state);
            assertTrue(game.inGame);
        }
    }
}
