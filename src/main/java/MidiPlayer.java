/*
 * Plays MIDI resources with the MIDP media API on a background thread. play runs on the caller's
 * thread: it stops the current player, loads /snd/<n>.mid into a new prefetched Player and sets
 * ready. The worker thread started by the constructor waits on this object's monitor and, when
 * woken, starts that player with the requested loop count. Every media error is swallowed, so a
 * resource that fails to load simply leaves nothing playing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements Runnable, PlayerListener {
    public Player player;
    public boolean ready = false;
    public Thread worker;
    private int loopCount;

    public MidiPlayer() {
        startWorker();
    }

    private void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                try {
                    // Waiting in a loop on ready guards against spurious wakeups. Because ready is
                    // cleared under the lock, each play call starts playback at most once.
                    while (!ready) {
                        wait();
                    }
                } catch (Exception ex) {
                }
            }
            try {
                synchronized (this) {
                    ready = false;
                    if (player != null) {
                        // loopCount is -1 for endless looping and 1 to play once, as set by play.
                        player.setLoopCount(loopCount);
                        player.prefetch();
                        player.start();
                    }
                }
            } catch (Exception ex1) {
            }
        }
    }

    public final void playerUpdate(Player player, String event,
                                   Object eventData) {
    }

    private void loadMusic(int n) {
        InputStream stream = null;
        try {
            if (player != null) {
                // The previous player is closed and dropped before loading, so a failed load
                // leaves player null and the worker skips it.
                player.close();
                player = null;
            }
            stream = getClass().getResourceAsStream("/snd/" + n + ".mid");
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
        } catch (Exception ex) {
        }
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Synchronized so that loopCount, player and ready are all set before notify wakes the worker,
     * which must take this same monitor to read them.
     */
    public final synchronized void play(int n, boolean loop) {
        loopCount = loop ? -1 : 1;
        try {
            stop();
            loadMusic(n);
            ready = true;
            notify();
        } catch (Exception ex) {
        }
    }

    public final void stop() {
        try {
            if (player == null) {
                return;
            }
            player.stop();
            player.deallocate();
        } catch (Exception ex) {
        }
    }
}
