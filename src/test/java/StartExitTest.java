/*
 * This test checks the path from start through the splash and title screens to the menu, and then
 * exits the app. It polls outside the lock while the canvas leaves state 0 and again while the
 * MIDlet shuts down, so the app's own thread can advance meanwhile. The key steps run under the
 * canvas's monitor.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartExitTest {
    @Test
    public void startReachesTheMainMenuAndExitQuits() throws Exception {
        GameCanvas game = Emulator.start();
        // Waits up to 100 × 100 ms for the canvas to leave state 0, without holding the lock.
        for (int i = 0; i < 100 && game.state == 0; i++) {
            Thread.sleep(100);
        }
        synchronized (game) {
            assertEquals(3, game.state);
            assertTrue(game.splashTicks > 30);
            Emulator.keys(-4);
            assertEquals(1, game.optionIndex);
            // On the start screen -4 moves to option 1, and -3 then -6 pick sound mode 0 and open
            // the title in state 5.
            Emulator.keys(-3, -6);
            assertEquals(0, game.soundMode);
            assertEquals(5, game.state);
            // Key code -5 leaves the title in place, while 53 opens the main menu in state 6.
            Emulator.keys(-5);
            assertEquals("only 5 leaves the title", 5, game.state);
            Emulator.keys(53);
            assertEquals(6, game.state);
            assertEquals("Play", new String(game.labels[0]));
            game.selection = 4;
            Emulator.keys(-6);
            assertEquals(62, game.state);
            // -7 cancels state 62 and resets the selection to 0, and four -2 presses reach
            // selection 4 again.
            Emulator.keys(-7);
            assertEquals(6, game.state);
            assertEquals(0, game.selection);
            Emulator.keys(-2, -2, -2, -2, -6);
            assertEquals(62, game.state);
            // The MIDlet still has a context before the last -6 confirms the exit.
            assertNotNull(MIDletBridge.getMIDletContext(Emulator.midlet));
            Emulator.keys(-6);
        }
        // Waits outside the lock, up to 3 seconds, for the context to disappear, which shows the
        // MIDlet was destroyed.
        for (int i = 0; i < 30 && MIDletBridge.getMIDletContext(Emulator.midlet) != null; i++) {
            Thread.sleep(100);
        }
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(Emulator.midlet));
    }
}
