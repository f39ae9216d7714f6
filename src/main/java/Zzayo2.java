/*
 * MIDlet entry point: it creates the GameCanvas and starts it on its own thread from the
 * constructor, leaving the lifecycle callbacks empty.
 */
import javax.microedition.midlet.MIDlet;

public class Zzayo2 extends MIDlet {
    public GameCanvas game = new GameCanvas(this);
    public Zzayo2() {
        game.gameThread = new Thread(game);
        game.gameThread.start();
    }
    public void startApp() {
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
    }
    /**
     * Calls destroyApp, then notifyDestroyed to ask the platform to end the application, and
     * ignores any exception.
     */
    public final void quit() {
        try {
            destroyApp(false);
            this.notifyDestroyed();
        } catch (Exception ex) {
        }
    }
}
