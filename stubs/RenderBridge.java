/*
 * Stand-in for the promotion ("more games") service of the phone's host, which can't be had here.
 * It keeps what the game hands it and offers no games: the menu item that would open it stays away.
 */
final class RenderBridge {
    static Object midlet;
    static Object data;

    static void init(Object m, Object d, int width, int height) {
        midlet = m;
        data = d;
    }

    static boolean isAvailable() {
        return false;
    }
}
