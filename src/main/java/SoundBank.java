/*
 * Keeps prefetched MMAPI players in a slot array indexed by sound id, filled from the open pack or
 * from class resources, with at most one player sounding at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Sound players by id. A device without audio keeps no players and plays nothing. */
final class SoundBank {
    static Player[] players = new Player[50];
    static Player current;
    static boolean silent;
    static String type;

    static void init(int count) {
        // Closes the old array's players before it is replaced, so none stay open outside the new
        // slots.
        unloadAll();
        players = new Player[count];
    }

    /** Loads sound id from the open pack. */
    static void load(int id) {
        make(id, new ByteArrayInputStream(Game.getPackData(id)));
    }

    static void loadSound(String pack, int id, boolean unused) {
        make(id, SoundBank.class.getResourceAsStream(pack + "/" + id));
    }

    private static void make(int id, InputStream in) {
        try {
            Player p = Manager.createPlayer(in, type);
            p.prefetch();
            players[id] = p;
        } catch (Throwable e) {
            // Any failure to create or prefetch marks the bank silent, after which isSoundLoaded
            // reports true for every id.
            silent = true;
        }
    }

    static boolean isSoundLoaded(int id) {
        return silent || players[id] != null;
    }

    static void unloadSound(int id) {
        if (players[id] != null) {
            players[id].close();
            players[id] = null;
        }
    }

    static void unloadAll() {
        stop();
        for (int i = 0; i < players.length; i++) {
            unloadSound(i);
        }
        current = null;
    }

    static void play(int id, boolean loop) {
        // Stopping first keeps one sound at a time; current is set even to an empty slot, so a
        // later stop finds nothing.
        stop();
        try {
            if ((current = players[id]) != null) {
                current.setLoopCount(loop ? -1 : 1);
                current.start();
            }
        } catch (Throwable e) {
        }
    }

    static void stop() {
        try {
            if (current != null) current.stop();
        } catch (Throwable e) {
        }
    }
}
