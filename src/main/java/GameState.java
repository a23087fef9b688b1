/** Second name of the central class {@link Game}: its static members are reached as GameState.x. */
final class GameState extends Game {

    // ===== drawing basics =====
    // GameState only: hides Game.drawText(String,font,x,y,anchor); draws at layouts[set][row]
    static void drawText(String s, int set, int row, int dx, int dy) {
        // Passes the shared Game.graphics, so callers need no Graphics object of their own.
        drawText(graphics, s, set, row, dx, dy);
    }

    // ===== letter carousel =====
    // GameState only: hides Game.selectedUnit (an int slot in BoardUtils)
    static Actor selectedUnit;
}
