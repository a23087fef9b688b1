/** Third name of the central class {@link Game}: its static members are reached as Engine.x. */
final class Engine extends Game {

    // ===== dialog text =====
    // Engine only: hides Game.cursorX/cursorY (the board cursor); the dialog text's origin (LoadingSteps.setCursor)
    static int cursorX;
    static int cursorY;

    // ===== state stack =====
    // Clears the stack and enters id; lastState = the bottom entry left. The flag is not read.
    static boolean setState(int id, boolean clear) {
        // Records the bottom of the old stack before it is emptied; -1 when the stack was empty.
        lastState = stateTop < 0 ? -1 : stateStack[0][0];
        // The stack is emptied first, so pushState puts id at index 0 and runs its entry actions.
        stateTop = -1;
        elapsedTime = 0;
        pushState(id);
        // Runs after pushState, so these setups see the new state as screen.
        if (id == 4) {
            LoadingSteps.resetRun();
        }
        if (id == 21) {
            openChallengeMenu();
        }
        return true;
    }
}
