import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Zzayo2 in MicroEmulator with no window, as org.microemu.app.Headless does, and drives its canvas.
// Tests hold the canvas's lock while they act, so that its own thread does not tick in between.
final class Emulator {
    static Zzayo2 midlet;
    static GameCanvas game;

    static synchronized GameCanvas start() {
        // Only the first call launches the emulator; later tests share this MIDlet and canvas.
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "Zzayo2"});
            midlet = (Zzayo2) MIDletBridge.getCurrentMIDlet();
            game = midlet.game;
            game.soundMode = 1;
        }
        return game;
    }

    static void keys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            game.keyPressed(keys[i]);
        }
    }

    static void paint() {
        // Paints onto a throwaway 240 by 320 image, so only the canvas's state changes remain.
        game.paint(Image.createImage(240, 320).getGraphics());
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }

    static String text() {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < game.lines.length; i++) {
            all.append(new String(game.lines[i])).append('\n');
        }
        return all.toString();
    }

    static void deleteStore(String name) {
        try {
            // A missing store throws; that is ignored so tests can clear stores unconditionally.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    // main menu, Play, New game, skip the story, Start: the farm of a new game
    static GameCanvas newGame() {
        start();
        synchronized (game) {
            // Clears what earlier tests left on the shared canvas before driving the menu.
            game.inGame = false;
            game.popupVisible = false;
            game.state = 6;
            game.selection = 0;
            keys(-6);
            // Reset before the next keys so they act on the first entry.
            game.selection = 0;
            keys(-6, -6, -7);
        }
        return game;
    }
}
