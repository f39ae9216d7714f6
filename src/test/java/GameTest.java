import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest {
    @Test
    public void startsGame() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "Zzayo2"});
        Zzayo2 midlet = (Zzayo2) MIDletBridge.getCurrentMIDlet();
        GameCanvas game = midlet.game;
        Thread.sleep(4000);
        assertEquals(3, game.state);
    }
}
