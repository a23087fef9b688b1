/*
 * Static helpers that read and change the shared GameState for a word-placement board: neighbour
 * and link checks, state-flag bits, a trie dictionary lookup, weighted rack letters, view
 * scrolling, path target choice, resource and level loading, and the hint search in tryPlaceWord.
 * tryPlaceWord takes a direction and anchor from placedPath, builds a pattern with buildHint,
 * collectLettersBackward and collectLetters, and fills crossing letters with computeMask, whose
 * buildWordAt calls store candidate lists. It then steps through those lists until
 * GameState.findMatchingWord accepts a pattern. placedPath must first be built by
 * rebuildPlacedList, which selectBestMove and preselectBestTarget call after probing targets with
 * GameLogic.findPathTo. isWordInDictionary needs loadWordIndex and loadWordEndBits to have run,
 * and errorCode is a stop signal shared by buildHint, computeMask and tryPlaceWord.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Every member is static and keeps no state of its own; all data lives in GameState fields, so
 * calls change global state and their order matters.
 */
public final class PuzzleUtils {

    /**
     * Looks for locked letters next to the given cell. Axis 10 checks the
     * horizontal neighbours, 11 the vertical ones and 12 both.
     */
    static int findConnection(int x, int y, int axis, boolean unused) {
        // The result stays -1 when the requested axis has no locked, lettered neighbour.
        // Horizontal results are 9 for both sides, 4 for left only and 0 for right only; vertical
        // results are 8 for both, 6 for above only and 2 for below only. With axis 12 the vertical
        // block runs second and overwrites any horizontal code, so a cell with a locked left and a
        // locked lower neighbour returns 2, not 4.
        int connection = -1;

        // A neighbour counts only if it is non-null, holds a letter and is locked. The lower edge
        // is tested against 0 and the upper edge against a fixed 40, so x must already lie inside
        // the 40-column board.
        if ((axis == 10 || axis == 12)
                && (x - 1 >= 0
                && GameState.board[x - 1][y] != null
                && GameState.board[x - 1][y].hasLetter(false)
                && GameState.board[x - 1][y].locked
                || x + 1 < 40
                && GameState.board[x + 1][y] != null
                && GameState.board[x + 1][y].hasLetter(false)
                && GameState.board[x + 1][y].locked)) {

            // The outer test only decides whether any side qualifies; these flags repeat the
            // per-side tests so that both sides, or one, can be told apart when choosing the code.
            boolean left = false;
            boolean right = false;

            if (x - 1 >= 0
                    && GameState.board[x - 1][y] != null
                    && GameState.board[x - 1][y].hasLetter(false)
                    && GameState.board[x - 1][y].locked) {
                left = true;
            }
            if (x + 1 < 40
                    && GameState.board[x + 1][y] != null
                    && GameState.board[x + 1][y].hasLetter(false)
                    && GameState.board[x + 1][y].locked) {
                right = true;
            }
            if (left && right) {
                connection = 9;
            } else if (left) {
                connection = 4;
            } else if (right) {
                connection = 0;
            }
        }
        // Same pattern as the horizontal block, along y and against the same fixed bound of 40
        // rows.
        if ((axis == 11 || axis == 12)
                && (y - 1 >= 0
                && GameState.board[x][y - 1] != null
                && GameState.board[x][y - 1].hasLetter(false)
                && GameState.board[x][y - 1].locked
                || y + 1 < 40
                && GameState.board[x][y + 1] != null
                && GameState.board[x][y + 1].hasLetter(false)
                && GameState.board[x][y + 1].locked)) {

            boolean above = false;
            boolean below = false;

            if (y - 1 >= 0
                    && GameState.board[x][y - 1] != null
                    && GameState.board[x][y - 1].hasLetter(false)
                    && GameState.board[x][y - 1].locked) {
                above = true;
            }
            if (y + 1 < 40
                    && GameState.board[x][y + 1] != null
                    && GameState.board[x][y + 1].hasLetter(false)
                    && GameState.board[x][y + 1].locked) {
                below = true;
            }
            if (above && below) {
                connection = 8;
            } else if (above) {
                connection = 6;
            } else if (below) {
                connection = 2;
            }
        }

        return connection;
    }

    /**
     * True when any bit of mask is set in stateFlags, so a mask of several bits passes if just one
     * of them is on.
     */
    static boolean isFlagSet(int mask) {
        if ((GameState.stateFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    static void setFlag(int mask) {
        // Bits already set stay set; clearFlag is the only way shown here to turn one off.
        GameState.stateFlags |= mask;
    }

    /**
     * Walks backward from the cell before the word's first cell, skipping lettered cells and
     * counting free playable cells up to maxBlanks, then needs one more free playable cell to stop
     * with success. Reaching the board's lower edge, a null cell or an empty unplayable cell first
     * gives false. Example: word "ab*" (one blank), maxBlanks 2, rackSlots 3, cells before the
     * word free: two cells are counted, the third ends the loop, and 1 + 2 = 3 does not exceed 3,
     * so the result is true.
     */
    private static boolean canPlaceWord(int direction, int x, int y, int length, int maxBlanks, String word) {
        int blankCount = 0;
        int slots = GameState.rackSlots;

        for (int i = 0; i < word.length(); i++) {
            // Both '*' and '-' in the pattern take a rack letter, so both count against the rack
            // slots.
            if (word.charAt(i) == '*' || word.charAt(i) == '-') {
                blankCount++;
            }
        }

        int extraBlanks = 0;
        boolean canPlace = true;

        if (direction == 4 || direction == 0) {
            // x is taken as the word's last cell, so x - (length - 1) is its first cell; the
            // pre-decrement inside the loop means the first cell tested is the one before the
            // word.
            int pos = x - (length - 1);
            boolean done = false;
            while (!done) {
                pos--;
                if (pos < GameState.boardMinX) {
                    done = true;
                    canPlace = false;
                    continue;
                }
                if (GameState.board[pos][y] == null) {
                    done = true;
                    canPlace = false;
                    continue;
                }
                if (GameState.board[pos][y].hasLetter(false)) {
                    continue;
                }
                if (!GameState.board[pos][y].isPlayable()) {
                    done = true;
                    canPlace = false;
                    continue;
                }
                // Once maxBlanks free cells are counted, the next free playable cell ends the walk
                // with canPlace still true; with maxBlanks 0 the first free cell does so.
                if (extraBlanks < maxBlanks) {
                    extraBlanks++;
                    continue;
                }
                done = true;
            }
        } else if (direction == 6 || direction == 2) {
            int pos = y - (length - 1);
            boolean done = false;
            while (!done) {
                pos--;
                if (pos < GameState.boardMinY) {
                    done = true;
                    canPlace = false;
                    continue;
                }
                if (GameState.board[x][pos] == null) {
                    done = true;
                    canPlace = false;
                    continue;
                }
                if (GameState.board[x][pos].hasLetter(false)) {
                    continue;
                }
                if (!GameState.board[x][pos].isPlayable()) {
                    done = true;
                    canPlace = false;
                    continue;
                }
                if (extraBlanks < maxBlanks) {
                    extraBlanks++;
                    continue;
                }
                done = true;
            }
        }
        // Even when the walk succeeds, the word's own blanks plus the extra cells must fit in the
        // rack.
        if (blankCount + extraBlanks > slots) {
            canPlace = false;
        }
        return canPlace;
    }

    private static void clearCandidateLists() {
        // Fresh arrays sized by maxCandidateLists replace the old ones, and index -1 means no list
        // is stored yet, so the next buildWordAt writes list 0. tryPlaceWord calls this on its
        // computeMask error path and at its end.
        GameState.candidateWordLists = new String[GameState.maxCandidateLists][];
        GameState.candidateListIndex = -1;
        GameState.candidateCursors = new int[GameState.maxCandidateLists];
        GameState.candidateListSizes = new int[GameState.maxCandidateLists];
        GameState.candidateCharOffsets = new int[GameState.maxCandidateLists];
    }

    /**
     * For axis 10 the run is taken along x, from startX to endX, at row startY. Otherwise it is
     * taken along y, from startY to endY, at column startX.
     */
    static int scoreRun(int startX, int startY, int endX, int endY, int axis) {
        // The arguments are rearranged so getCellRun always gets the varying range first and the
        // fixed row or column last. Example: axis 10, startX 3, endX 5, startY 7 gives
        // board[3][7], board[4][7] and board[5][7].
        Cell[] cells = getCellRun(axis == 10 ? startX : startY, axis == 10 ? endX : endY,
                axis == 10 ? startY : startX, axis);

        // All cells of the run are scored, so the count passed is the array length.
        return GameState.scoreCells(cells, cells.length);
    }

    static Cell[] getCellRun(int from, int to, int fixed, int axis) {
        // The run is inclusive at both ends, so from 2 to 4 gives three cells; to must be at least
        // from - 1, where from = to + 1 gives an empty array and anything lower a negative size.
        Cell[] cells = new Cell[to - from + 1];

        if (axis == 10) {
            for (int i = 0; i < cells.length; i++) {
                // Null board cells are copied as they are, so callers get nulls wherever the run
                // crosses a missing cell.
                cells[i] = GameState.board[from + i][fixed];
            }
        } else {
            for (int i = 0; i < cells.length; i++) {
                cells[i] = GameState.board[fixed][from + i];
            }
        }
        return cells;
    }

    static boolean addWord(String word) {
        // Words are appended at foundWordCount; the result is false when the array is full or the
        // word already exists, and true only when it was stored.
        boolean isNew = true;

        if (GameState.foundWordCount >= GameState.maxFoundWords) {
            return false;
        }
        // Linear scan over the stored words; compareTo returning 0 means the strings are equal, so
        // duplicates are found by content.
        for (int i = 0; i < GameState.foundWordCount; i++) {
            if (word.compareTo(GameState.foundWords[i]) == 0) {
                isNew = false;
                break;
            }
        }
        if (isNew) {
            GameState.foundWords[GameState.foundWordCount] = word;
            GameState.foundWordCount++;
            return true;
        }
        return false;
    }

    /** Picks the candidate target reachable by the shortest path with the fewest turns. */
    static void selectBestMove() {
        // preselectBestTarget sets this flag after it has already chosen and built a path, so the
        // first call afterwards only consumes the flag and keeps that path and placedPath
        // unchanged.
        if (GameState.pathPreselected) {
            GameState.pathPreselected = false;
            return;
        }

        boolean found = false;
        int originX = GameState.pathStartX;
        int originY = GameState.pathStartY;
        int oldX = GameState.targetX;
        int oldY = GameState.targetY;

        // On the first call no target exists yet, so the anchor cell becomes the target without
        // probing and the current path is kept.
        if (GameState.targetX == -1) {
            GameState.targetX = GameState.anchorCell.x;
            GameState.targetY = GameState.anchorCell.y;
        } else {
            byte bestX = -1;
            byte bestY = -1;

            // The current path is the baseline, so a candidate must be strictly shorter, or
            // equally long with no more turns. Because ties use <=, a later candidate equal in
            // both length and turns replaces an earlier one.
            int bestLength = GameState.path.size();
            int bestTurns = countTurns();

            for (int i = 0; i < GameState.candidateTargets.length; i++) {
                // Rows set to -1 by collectPieceTargets mark pieces with no cell and are skipped.
                if (GameState.candidateTargets[i] != null
                        && GameState.candidateTargets[i][0] != -1
                        && GameState.candidateTargets[i][1] != -1) {
                    byte candidateX = GameState.candidateTargets[i][0];
                    byte candidateY = GameState.candidateTargets[i][1];

                    GameState.probeX = candidateX;
                    GameState.probeY = candidateY;
                    // The path search overwrites GameState.path for each probe. length and turns
                    // are therefore read right after the call.
                    GameLogic.findPathTo(originX, originY, false);
                    // A probe counts only when the path search leaves pending moves, meaning a
                    // path to the probed cell exists.
                    if (GameLogic.hasPendingMoves()) {
                        int length = GameState.path.size();
                        int turns = countTurns();

                        if (length < bestLength) {
                            bestLength = length;
                            bestX = candidateX;
                            bestY = candidateY;
                            bestTurns = turns;
                            found = true;
                        } else if (length == bestLength && turns <= bestTurns) {
                            bestLength = length;
                            bestX = candidateX;
                            bestY = candidateY;
                            bestTurns = turns;
                            found = true;
                        }
                    }
                }
            }
            // The final path search rebuilds the path for the chosen cell, because the probing
            // loop left the last probed path in place. If nothing won, the old target's path is
            // recomputed.
            if (found) {
                GameState.probeX = bestX;
                GameState.probeY = bestY;
                GameLogic.findPathTo(originX, originY, false);
                GameState.targetX = bestX;
                GameState.targetY = bestY;
            } else {
                // With no better candidate the path to the old target is rebuilt, because the
                // probing loop left the last probed path in GameState.path.
                GameState.probeX = oldX;
                GameState.probeY = oldY;
                GameLogic.findPathTo(originX, originY, false);
                GameState.targetX = oldX;
                GameState.targetY = oldY;
            }
        }
        // placedPath is dropped first and rebuilt only when a path exists, so a failed search
        // leaves it null and tryPlaceWord then reports 4000.
        GameState.placedPath = null;
        if (GameLogic.hasPendingMoves()) {
            rebuildPlacedList();
        }
    }

    static void collectPieceTargets() {
        // Every row must already be allocated; each is reset to -1 so pieces without a cell leave
        // a marker that selectBestMove skips.
        for (int i = 0; i < GameState.candidateTargets.length; i++) {
            GameState.candidateTargets[i][0] = -1;
            GameState.candidateTargets[i][1] = -1;
        }

        // Row i always belongs to piece i, so candidateTargets needs at least as many rows as
        // pieces; coordinates are narrowed to byte.
        for (int i = 0; i < GameState.pieces.length; i++) {
            if (GameState.pieces[i] != null && GameState.pieces[i].cell != null) {
                GameState.candidateTargets[i][0] = (byte) GameState.pieces[i].cell.x;
                GameState.candidateTargets[i][1] = (byte) GameState.pieces[i].cell.y;
            }
        }
    }

    static void generateLetters(int mode) {
        // The rack is allocated only when absent; an existing array is reused as it is.
        if (GameState.rackLetters == null) {
            GameState.rackLetters = new char[GameState.rackLength];
        }
        // Mode 0 draws every letter by weight from the whole set, mode 1 balances vowels and
        // consonants, mode 2 leaves the rack unchanged, modes 3 and 4 copy presetRack, and any
        // other mode does nothing.
        switch (mode) {
            case 0:
                for (int i = 0; i < GameState.rackLength; i++) {
                    GameState.rackLetters[i] = pickWeightedChar(GameState.letterSet, GameState.letterWeights);
                }
                return;

            case 1: {
                // The number of vowels wanted for this rack is drawn once, before any slot is
                // filled.
                int vowelTarget = GameState.randomRange(2, 5);
                int vowelCount = 0;

                for (int i = 0; i < GameState.rackLength; i++) {
                    // Each slot leans toward a vowel when the roll falls below the target, so
                    // larger targets give more early vowels.
                    int roll = GameState.randomRange(0, GameState.rackLength + 1);
                    boolean pickVowel = roll < vowelTarget;
                    // Once the target is reached, later slots are kept as consonants.
                    if (pickVowel && vowelCount == vowelTarget) {
                        pickVowel = false;
                    }
                    // force the remaining slots to vowels when the target would be missed
                    if (!pickVowel
                            && vowelCount < vowelTarget
                            && GameState.rackLength - i == vowelTarget - vowelCount) {
                        pickVowel = true;
                    }
                    if (pickVowel) {
                        char[] rack = GameState.rackLetters;
                        int[] weights = GameState.letterWeights;
                        // The vowel letters and their weights are gathered into new arrays on
                        // every slot. pickWeightedChar treats the last entry of these arrays as it
                        // treats the last entry of the full set, so that entry can come out as '*'
                        // when blanks are enabled.
                        char[] chars = new char[GameState.vowelIndices.length];
                        int[] subWeights = new int[GameState.vowelIndices.length];
                        for (int k = 0; k < chars.length; k++) {
                            chars[k] = GameState.letterSet[GameState.vowelIndices[k]];
                            subWeights[k] = weights[GameState.vowelIndices[k]];
                        }
                        rack[i] = pickWeightedChar(chars, subWeights);
                        vowelCount++;
                    } else {
                        char[] rack = GameState.rackLetters;
                        int[] weights = GameState.letterWeights;
                        // The consonant subset is built the same way from consonantIndices and
                        // shares that rule for its last entry.
                        char[] chars = new char[GameState.consonantIndices.length];
                        int[] subWeights = new int[GameState.consonantIndices.length];
                        for (int k = 0; k < chars.length; k++) {
                            chars[k] = GameState.letterSet[GameState.consonantIndices[k]];
                            subWeights[k] = weights[GameState.consonantIndices[k]];
                        }
                        rack[i] = pickWeightedChar(chars, subWeights);
                    }
                }
                return;
            }

            case 2:
                return;

            case 3:
                applyPresetRack();
                return;

            case 4:
                applyPresetRack();
                break;

            default:
                break;
        }
    }

    /** Walks the word trie fragment by fragment and checks the end marker of the last node. */
    static boolean isWordInDictionary(String word) {
        // Words of fewer than two characters are always rejected.
        if (word.length() < 2) {
            return false;
        }

        String remaining = word;
        // Node 0 is the trie root; each step consumes one edge fragment from the front of the
        // remaining text.
        int node = 0;

        while (remaining.length() > 0) {
            boolean matched = false;
            // countEntries gives the child count and readInts the child node numbers; a node with
            // no children ends the walk with false unless the text is already used up.
            if (BoardUtils.countEntries(node) != 0) {
                int childCount = BoardUtils.countEntries(node);
                int[] children = BoardUtils.readInts(node);

                for (int i = 0; i < childCount; i++) {
                    int child = children[i];
                    // getFragmentBytes gives the child's edge label; it is tried only when it fits
                    // in the remaining text.
                    int length = getFragmentBytes(child).length;
                    if (length <= remaining.length()) {
                        boolean equal = true;

                        for (int k = 0; k < length; k++) {
                            // Characters are cast to byte, so only their low 8 bits are compared
                            // with the stored fragment bytes.
                            if (getFragmentBytes(child)[k] != (byte) remaining.charAt(k)) {
                                equal = false;
                                break;
                            }
                        }

                        // The first sibling whose label is a prefix of the remaining text is taken
                        // and there is no backtracking, so sibling labels must not share a first
                        // match. Example: "cat" with a root child "ca" and its child "t" ends at
                        // the "t" node with nothing left.
                        if (equal) {
                            remaining = remaining.substring(length);
                            node = child;
                            matched = true;
                            break;
                        }
                    }
                }
            }
            if (!matched) {
                return false;
            }
        }
        // Reaching a node is not enough; the word is valid only when that node's bit in
        // wordEndBits is set, so "ca" fails if only "cat" is marked.
        return SaveManager.isBitSet(node, GameState.wordEndBits);
    }

    private static char pickWeightedChar(char[] chars, int[] weights) {
        // The weights must be non-negative for the running sums below to form ordered buckets.
        int total = 0;

        for (int i = 0; i < weights.length; i++) {
            total += weights[i];
        }

        int roll = GameState.randomRange(0, total + 1);
        int sum = 0;

        int chosen = -999999;
        // The first index whose running sum exceeds the roll wins. Example: weights {3, 1, 2},
        // total 6: roll 3 gives index 1 (3 is not above 3, 4 is), and roll 5 gives index 2.
        for (int i = 0; i < weights.length; i++) {
            sum += weights[i];
            if (roll < sum) {
                chosen = i;
                break;
            }
        }

        // If no running sum exceeds the roll, the last index is used, which lands on the blank
        // rule below.
        if (chosen == -999999) {
            chosen = weights.length - 1;
        }
        // the last weight stands for the blank tile
        if (chosen == weights.length - 1) {
            if (GameState.blanksEnabled) {
                return '*';
            }
            return chars[weights.length - 2];
        }
        return chars[chosen];
    }

    /**
     * Builds a pattern from the letters on one line with a single '*' for the cell being filled,
     * looks up a match, and stores every found word as a new candidate list for computeMask. count
     * and flag do not change the result.
     */
    private static String buildWordAt(int x, int y, int direction, int count, boolean flag) {
        String pattern = "";
        int curX = x;
        int curY = y;

        // If the start cell is empty the scan begins one cell off it (direction 0: left, 2: up, 4:
        // right, 6: down), so the run starts on letters.
        if (GameState.board[x][y] != null && !GameState.board[x][y].hasLetter(false)) {
            switch (direction) {
                case 0:
                    curX--;
                    break;

                case 2:
                    curY--;
                    break;

                case 4:
                    curX++;
                    break;

                case 6:
                    curY++;
                    break;

                default:
                    break;
            }
        }
        // Directions 0 and 2 put the '*' after the scanned letters, 4 and 6 put it before them,
        // and 8 (vertical) and 9 (horizontal) put it between two runs, skipping the one cell
        // between them. Example: letters "ca" with direction 0 give "ca*".
        switch (direction) {
            case 0:
                for (; GameState.board[curX][curY] != null && GameState.board[curX][curY].hasLetter(false); curX++) {
                    pattern = pattern + GameState.board[curX][curY].getLetter(false);
                }
                for (int i = 0; i < 1; i++) {
                    pattern = pattern + '*';
                }
                break;

            case 2:
                for (; GameState.board[curX][curY] != null && GameState.board[curX][curY].hasLetter(false); curY++) {
                    pattern = pattern + GameState.board[curX][curY].getLetter(false);
                }
                for (int i = 0; i < 1; i++) {
                    pattern = pattern + '*';
                }
                break;

            case 4:
                for (; GameState.board[curX][curY] != null && GameState.board[curX][curY].hasLetter(false); curX++) {
                    pattern = pattern + GameState.board[curX][curY].getLetter(false);
                }
                for (int i = 0; i < 1; i++) {
                    pattern = '*' + pattern;
                }
                break;

            case 6:
                for (; GameState.board[curX][curY] != null && GameState.board[curX][curY].hasLetter(false); curY++) {
                    pattern = pattern + GameState.board[curX][curY].getLetter(false);
                }
                for (int i = 0; i < 1; i++) {
                    pattern = '*' + pattern;
                }
                break;

            // The first run must stop at an empty cell that is not null; that cell becomes the
            // '*', and the scan resumes after it. Example: "ca", a gap, then "t" gives "ca*t".
            case 8:
                for (; GameState.board[curX][curY] != null && GameState.board[curX][curY].hasLetter(false); curY++) {
                    pattern = pattern + GameState.board[curX][curY].getLetter(false);
                }
                pattern = pattern + "*";
                curY++;
                for (; GameState.board[curX][curY] != null && GameState.board[curX][curY].hasLetter(false); curY++) {
                    pattern = pattern + GameState.board[curX][curY].getLetter(false);
                }
                break;

            case 9:
                for (; GameState.board[curX][curY] != null && GameState.board[curX][curY].hasLetter(false); curX++) {
                    pattern = pattern + GameState.board[curX][curY].getLetter(false);
                }
                pattern = pattern + "*";
                curX++;
                for (; GameState.board[curX][curY] != null && GameState.board[curX][curY].hasLetter(false); curX++) {
                    pattern = pattern + GameState.board[curX][curY].getLetter(false);
                }
                break;

            default:
                break;
        }
        String result = GameState.findMatchingWord(pattern, false);

        // Only the leading non-null entries of foundWords are counted after the lookup; the first
        // null ends the count.
        int candidateCount = 0;
        if (GameState.foundWords != null) {
            for (int i = 0; i < GameState.foundWords.length && GameState.foundWords[i] != null; i++) {
                candidateCount++;
            }
        }
        // keep the matches as a new candidate list
        if (candidateCount > 0 && GameState.candidateListIndex < GameState.maxCandidateLists - 1) {
            GameState.candidateListIndex++;
            GameState.candidateWordLists[GameState.candidateListIndex] = new String[candidateCount];
            LoadingSteps.copySafely(GameState.foundWords, 0,
                    GameState.candidateWordLists[GameState.candidateListIndex], 0,
                    GameState.candidateWordLists[GameState.candidateListIndex].length);
            // The cursor of the new list starts at its first word, which is where the odometer in
            // tryPlaceWord begins counting.
            GameState.candidateCursors[GameState.candidateListIndex] = 0;
            GameState.foundWords = new String[GameState.maxFoundWords];
        }
        return result;
    }

    private static char randomLetter() {
        // Draws from the whole letter set, so the blank rule of pickWeightedChar applies to the
        // set's last entry.
        return pickWeightedChar(GameState.letterSet, GameState.letterWeights);
    }

    static boolean updateViewScroll() {
        // A pressed direction key always takes priority and selects mode 0; without one, an active
        // flag 4 selects mode 4.
        if (GameState.readDirectionKey() != -1) {
            GameState.inputMode = 0;
        } else if (isFlagSet(4)) {
            GameState.inputMode = 4;
        }
        // Every mode other than 2 and 4 zeroes the delta, so only those two modes carry movement
        // into this frame.
        switch (GameState.inputMode) {
            case 2:
            case 4:
                break;

            default:
                setMoveDelta(0, 0);
                break;
        }
        // The previous view is saved before any change so the moved result can compare against it.
        GameState.prevViewX = GameState.viewX;
        GameState.prevViewY = GameState.viewY;

        boolean moved;
        if (GameState.moveDeltaX != 0
                || GameState.moveDeltaY != 0
                || isFlagSet(4)) {
            // Flag 2 mirrors whether a non-zero delta is being applied this frame.
            if (GameState.moveDeltaX == 0
                    && GameState.moveDeltaY == 0) {
                clearFlag(2);
            } else {
                setFlag(2);
            }
            // Mode 1 adds the delta as it is; other modes pass it and scrollSpeed through
            // LoadingSteps.scaleByThousandths before adding.
            if (GameState.inputMode == 1) {
                GameState.viewX += GameState.moveDeltaX;
                GameState.viewY += GameState.moveDeltaY;
            } else {
                GameState.viewX += LoadingSteps.scaleByThousandths(GameState.moveDeltaX, GameState.scrollSpeed);
                GameState.viewY += LoadingSteps.scaleByThousandths(GameState.moveDeltaY, GameState.scrollSpeed);
            }
            // On screen state 8 with both target coordinates non-zero, the view jumps to the
            // target instead of moving toward it.
            if (GameState.screenState == 8
                    && GameState.scrollTargetX != 0
                    && GameState.scrollTargetY != 0) {
                GameState.viewX = GameState.scrollTargetX;
                GameState.viewY = GameState.scrollTargetY;
            }
            // stop at the scroll target instead of overshooting it
            if (isFlagSet(4)) {
                if (GameState.scrollTargetX != GameState.viewX
                        && (GameState.moveDeltaX > 0
                        && GameState.viewX > GameState.scrollTargetX
                        || GameState.moveDeltaX < 0
                        && GameState.viewX < GameState.scrollTargetX
                        || GameState.moveDeltaX == 0
                        && GameState.viewX != GameState.scrollTargetX)) {
                    GameState.viewX = GameState.scrollTargetX;
                }
                if (GameState.scrollTargetY != GameState.viewY
                        && (GameState.moveDeltaY > 0
                        && GameState.viewY > GameState.scrollTargetY
                        || GameState.moveDeltaY < 0
                        && GameState.viewY < GameState.scrollTargetY
                        || GameState.moveDeltaY == 0
                        && GameState.viewY != GameState.scrollTargetY)) {
                    GameState.viewY = GameState.scrollTargetY;
                }
                // Arriving on both axes ends the scroll: flags 2 and 4 are cleared and the delta
                // is zeroed, so the next frame stays put.
                if (GameState.viewX == GameState.scrollTargetX
                        && GameState.viewY == GameState.scrollTargetY) {
                    clearFlag(2);
                    clearFlag(4);
                    setMoveDelta(0, 0);
                }
            }
            // Flag 1 turns off clamping, letting the view leave the range enforced by
            // GameScreen.clampViewport.
            if (!isFlagSet(1)) {
                GameScreen.clampViewport();
            }
            if (GameState.viewX != GameState.prevViewX
                    || GameState.viewY != GameState.prevViewY) {
                moved = true;
            } else {
                moved = false;
            }
        } else {
            moved = false;
        }
        if (moved) {
            GameState.viewDirty = true;
        }
        // The view is redrawn whenever its bottom edge lies within 3840 units of mapBounds[1] +
        // mapBounds[3], even if it did not move.
        if (GameState.viewY + GameState.viewportHeight >= GameState.mapBounds[1] + GameState.mapBounds[3] - 3840) {
            GameState.viewDirty = true;
        }
        // The mode is reset every call, so the next frame picks its mode again from fresh input or
        // flag 4.
        GameState.inputMode = -1;

        return moved;
    }

    /**
     * Sums the bonus tier of each cell type over the first count cells.
     */
    static int sumBonusTiers(Cell[] cells, int count) {
        // cells must hold at least count non-null entries, since each one's type is read.
        int total = 0;

        for (int i = 0; i < count; i++) {
            total += GameHelper.getBonusTier(cells[i].getType());
        }
        return total;
    }

    public static int countTurns() {
        int turns = 0;
        // Each pair of consecutive path points gives a step direction: 0 for rising x, 4 for
        // falling x, 2 for rising y and 6 for falling y.
        int points = GameState.path.size();
        int prevDirection = -1;

        for (int i = 0; i < points; i++) {
            int curX = GameState.path.getX(i);
            int curY = GameState.path.getY(i);
            if (i + 1 < points) {
                int nextX = GameState.path.getX(i + 1);
                int nextY = GameState.path.getY(i + 1);

                int direction = -1;
                if (curX < nextX) {
                    direction = 0;
                } else if (curX > nextX) {
                    direction = 4;
                }
                // The y test runs after the x test, so a diagonal step counts as vertical; a
                // repeated point gives -1.
                if (curY < nextY) {
                    direction = 2;
                } else if (curY > nextY) {
                    direction = 6;
                }
                // A turn is any change from the previous step's direction. Example: (0,0) to (1,0)
                // to (2,0) to (2,1) gives directions 0, 0, 2 and one turn. A step after a repeated
                // point is never a turn, since the previous direction is then -1.
                if (direction != prevDirection && prevDirection != -1) {
                    turns++;
                }
                prevDirection = direction;
            }
        }
        return turns;
    }

    /**
     * Counts the unbroken run of lettered cells after (x, y) along one axis, stopping at the first
     * gap or at boardMaxX or boardMaxY. The anchor cell counts as lettered even when empty.
     * Example: letters at x+1 and x+2, anchor at x+3, empty x+4: the result is 3. With neither
     * axis flag set the result is 0.
     */
    private static int countLettersAhead(boolean horizontal, boolean vertical, int x, int y) {
        int count = 0;
        boolean stop = false;

        if (horizontal) {
            x++;
            while (x < GameState.boardMaxX && !stop) {
                // Cells in the run must be non-null to count; a null cell ends the run.
                if (GameState.board[x][y] != null
                        && GameState.board[x][y].hasLetter(false)
                        || x == GameState.anchorCell.x
                        && y == GameState.anchorCell.y) {
                    count++;
                    if (x + 1 < GameState.boardMaxX
                            && GameState.board[x + 1][y] != null
                            && GameState.board[x + 1][y].hasLetter(false)
                            || x + 1 == GameState.anchorCell.x
                            && y == GameState.anchorCell.y) {
                        x++;
                        continue;
                    }
                    stop = true;
                    continue;
                }
                stop = true;
            }
        } else if (vertical) {
            y++;
            while (y < GameState.boardMaxY && !stop) {
                if (GameState.board[x][y] != null
                        && GameState.board[x][y].hasLetter(false)
                        || x == GameState.anchorCell.x
                        && y == GameState.anchorCell.y) {
                    count++;
                    if (y + 1 < GameState.boardMaxY
                            && GameState.board[x][y + 1] != null
                            && GameState.board[x][y + 1].hasLetter(false)
                            || x == GameState.anchorCell.x
                            && y + 1 == GameState.anchorCell.y) {
                        y++;
                        continue;
                    }
                    stop = true;
                    continue;
                }
                stop = true;
            }
        }
        return count;
    }

    /** Loads the word fragment index table. */
    public static void loadWordIndex() {
        // Resource 5 starts with two shorts whose sum is the entry count, followed by that many
        // shorts. On an IOException the method returns quietly, and wordIndex keeps zeros for the
        // entries not read.
        byte[] data = GameState.loadResource(5);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            int count = dataStream.readShort() + dataStream.readShort();
            GameState.wordIndex = new short[count];
            for (int i = 0; i < count; i++) {
                GameState.wordIndex[i] = dataStream.readShort();
            }
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Counts path points, walking back from the second-to-last, whose predecessor lies on the same
     * row (directions 0 and 4) or column (2 and 6). It stops at the first turn, at index 0, which
     * is never counted, or when empty cells would exceed rackSlots - 1. Example: five points in a
     * row, all empty, slots 7: indices 3, 2 and 1 count, giving 3. With slots 2, index 2 is the
     * second empty cell, so the result is 1.
     */
    private static int countValidPlacements(int direction) {
        int count = 0;
        int index = GameState.placedPath.length - 1 - 1;

        // A placedPath of fewer than two points has no second-to-last point, so nothing can be
        // counted.
        if (index < 0) {
            return 0;
        }
        boolean stop = false;
        int blanks = 0;
        int slots = GameState.rackSlots;

        for (; index >= 0 && !stop; index--) {
            short curX = GameState.placedPath[index][0];
            short curY = GameState.placedPath[index][1];
            int prevIndex = index - 1;
            if (prevIndex >= 0) {
                short prevX = GameState.placedPath[prevIndex][0];
                short prevY = GameState.placedPath[prevIndex][1];
                if (curX != prevX && (direction == 6 || direction == 2)
                        || curY != prevY && (direction == 0 || direction == 4)) {
                    stop = true;
                }
            } else {
                stop = true;
            }
            if (!stop) {
                // Lettered cells are counted without using a rack slot; only empty cells add to
                // blanks.
                if (!GameState.board[curX][curY].hasLetter(false)) {
                    blanks++;
                    if (blanks > slots - 1) {
                        stop = true;
                        continue;
                    }
                }
                count++;
            }
        }
        return count;
    }

    static void setViewport(int width, int height) {
        // Both sizes are stored shifted left by 8, so a height of 320 is kept as 81920.
        GameState.viewportWidth = 240 << 8;
        GameState.viewportHeight = height << 8;
    }

    /**
     * Copies the first pathSteps points of path into placedPath. With pathSteps below 1,
     * placedPath keeps its previous value.
     */
    static void rebuildPlacedList() {
        // path must hold at least pathSteps points; each coordinate is narrowed to short, and
        // GameState.path is left as it was.
        if (GameState.pathSteps >= 1) {
            GameState.placedPath = new short[GameState.pathSteps][2];
            for (int i = 0; i < GameState.pathSteps; i++) {
                GameState.placedPath[i][0] = (short) GameState.path.getX(i);
                GameState.placedPath[i][1] = (short) GameState.path.getY(i);
            }
        }
    }

    /**
     * Returns the target's position within the run, counted from the run's first cell, or 0 when
     * the target is not a lettered cell on the run. When turned is set, the scanned row or column
     * shifts one step: turnDirection 6 adds 1 to y, 2 subtracts 1, 4 adds 1 to x and 0 subtracts
     * 1.
     */
    private static int targetPosition(boolean horizontal, boolean vertical, int endX, int endY, int behind,
            int ahead, int anchorX, int anchorY, int placed, int direction, int turnDirection, boolean turned) {
        int offset = 0;
        int shiftY = 0;
        int shiftX = 0;

        if (turned) {
            if (turnDirection == 6) {
                shiftY++;
            } else if (turnDirection == 2) {
                shiftY--;
            }
            if (turnDirection == 4) {
                shiftX++;
            } else if (turnDirection == 0) {
                shiftX--;
            }
        }
        if (horizontal) {
            if (direction == 0) {
                // Direction 0 covers anchor - behind through anchor + placed + ahead, so offset i
                // + behind is 0 at the first cell. Example: behind 2 and the target at anchor + 1
                // give 3.
                for (int i = behind * -1; i < placed + ahead + 1; i++) {
                    if (GameState.board[anchorX + i][endY + shiftY] != null
                            && GameState.board[anchorX + i][endY + shiftY].hasLetter(false)
                            && anchorX + i == GameState.targetX
                            && endY + shiftY == GameState.targetY) {
                        offset = i + behind;
                    }
                }
            } else if (direction == 4) {
                // Direction 4 covers anchor - placed - behind through anchor + ahead; adding
                // placed and behind again makes the first cell offset 0.
                for (int i = -1 * (placed + behind + 1); i < ahead; i++) {
                    if (GameState.board[anchorX + (i + 1)][endY + shiftY] != null
                            && GameState.board[anchorX + (i + 1)][endY + shiftY].hasLetter(false)
                            && anchorX + (i + 1) == GameState.targetX
                            && endY + shiftY == GameState.targetY) {
                        offset = i + 1 + behind + placed;
                    }
                }
            }
        } else if (vertical) {
            if (direction == 2) {
                for (int i = behind * -1; i < placed + ahead + 1; i++) {
                    if (GameState.board[endX + shiftX][anchorY + i] != null
                            && GameState.board[endX + shiftX][anchorY + i].hasLetter(false)
                            && endX + shiftX == GameState.targetX
                            && anchorY + i == GameState.targetY) {
                        offset = i + behind;
                    }
                }
            } else if (direction == 6) {
                for (int i = -1 * (placed + behind + 1); i < ahead; i++) {
                    if (GameState.board[endX + shiftX][anchorY + (i + 1)] != null
                            && GameState.board[endX + shiftX][anchorY + (i + 1)].hasLetter(false)
                            && endX + shiftX == GameState.targetX
                            && anchorY + (i + 1) == GameState.targetY) {
                        offset = i + 1 + placed + behind;
                    }
                }
            }
        }
        return offset;
    }

    /**
     * A negative style id means the glyph has no sprite, so nothing is requested; loading and
     * releasing pass different argument sets to GameState.requestSprite.
     */
    static void requestGlyphSprite(int index, boolean load) {
        if (load) {
            if (GameState.glyphStyleIds[index] > -1) {
                byte styleId = GameState.glyphStyleIds[index];
                GameState.requestSprite(styleId, 1, 0, 24);
                return;
            }
        } else if (GameState.glyphStyleIds[index] > -1) {
            GameState.requestSprite(GameState.glyphStyleIds[index], 65535, 1, 0);
        }
    }

    /**
     * Mirror of countLettersAhead toward lower coordinates, bounded by boardMinX or boardMinY, and
     * again treating the anchor cell as lettered.
     */
    private static int countLettersBehind(boolean horizontal, boolean vertical, int x, int y) {
        int count = 0;
        boolean stop = false;

        if (horizontal) {
            x--;
            while (x >= GameState.boardMinX && !stop) {
                if (GameState.board[x][y] != null
                        && GameState.board[x][y].hasLetter(false)
                        || x == GameState.anchorCell.x
                        && y == GameState.anchorCell.y) {
                    count++;
                    if (x - 1 >= GameState.boardMinX
                            && GameState.board[x - 1][y] != null
                            && GameState.board[x - 1][y].hasLetter(false)
                            || x - 1 == GameState.anchorCell.x
                            && y == GameState.anchorCell.y) {
                        x--;
                        continue;
                    }
                    stop = true;
                    continue;
                }
                stop = true;
            }
        } else if (vertical) {
            y--;
            while (y >= GameState.boardMinY && !stop) {
                if (GameState.board[x][y] != null
                        && GameState.board[x][y].hasLetter(false)
                        || x == GameState.anchorCell.x
                        && y == GameState.anchorCell.y) {
                    count++;
                    if (y - 1 >= GameState.boardMinY
                            && GameState.board[x][y - 1] != null
                            && GameState.board[x][y - 1].hasLetter(false)
                            || x == GameState.anchorCell.x
                            && y - 1 == GameState.anchorCell.y) {
                        y--;
                        continue;
                    }
                    stop = true;
                    continue;
                }
                stop = true;
            }
        }
        return count;
    }

    /**
     * Builds the pattern along the run: placed letters as themselves, free cells as '*'
     * (or '-' once three blanks are used). Sets error 5000 on too many crossing words.
     */
    private static String buildHint(boolean horizontal, boolean vertical, int endX, int endY, int behind,
            int ahead, int anchorX, int anchorY, int placed, int direction) {
        // crossings counts cells in the run with a lettered neighbour across the line; blanks
        // counts the '*' slots handed out so far.
        int crossings = 0;
        int blanks = 0;
        String hint = "";

        if (horizontal) {
            if (direction == 0) {
                // Direction 0 covers anchor - behind through anchor + placed + ahead. Null cells
                // are skipped, so the hint can be shorter than the range.
                for (int i = behind * -1; i < placed + ahead + 1; i++) {
                    int x = anchorX + i;
                    if (GameState.board[x][endY] != null) {
                        if (GameState.board[x][endY].hasLetter(false)) {
                            hint = hint + GameState.board[x][endY].getLetter(false);
                        } else if (blanks < 3) {
                            hint = hint + '*';
                            blanks++;
                        } else if (x > anchorX) {
                            hint = hint + '-';
                        } else {
                            hint = hint + '*';
                            blanks++;
                        }
                        // Any cell, lettered or not, with a letter directly above or below counts
                        // as a crossing. Up to three are allowed; the fourth sets error 5000 and
                        // returns an empty hint. The cells above and below must be non-null.
                        boolean crossed = false;
                        int above = endY - 1;
                        int below = endY + 1;
                        if (above >= GameState.boardMinY && GameState.board[x][above].hasLetter(false)) {
                            crossed = true;
                        }
                        if (below < GameState.boardMaxY && GameState.board[x][below].hasLetter(false)) {
                            crossed = true;
                        }
                        boolean allowed = true;
                        if (crossed) {
                            if (crossings > 2) {
                                allowed = false;
                            } else {
                                crossings++;
                            }
                        }
                        if (!allowed) {
                            GameState.errorCode = 5000;
                            return "";
                        }
                    }
                }
            } else if (direction == 4) {
                // Direction 4 covers anchor - placed - behind through anchor + ahead, so the loop
                // index is shifted by one to reach the cells.
                for (int i = -1 * (placed + behind + 1); i < ahead; i++) {
                    int x = anchorX + i + 1;
                    if (GameState.board[x][endY] != null) {
                        if (GameState.board[x][endY].hasLetter(false)) {
                            hint = hint + GameState.board[x][endY].getLetter(false);
                        } else if (blanks < 3) {
                            hint = hint + '*';
                            blanks++;
                        } else if (x > anchorX) {
                            hint = hint + '-';
                        } else {
                            hint = hint + '*';
                            blanks++;
                        }
                        boolean crossed = false;
                        int above = endY - 1;
                        int below = endY + 1;
                        if (above >= GameState.boardMinY && GameState.board[x][above].hasLetter(false)) {
                            crossed = true;
                        }
                        if (below < GameState.boardMaxY && GameState.board[x][below].hasLetter(false)) {
                            crossed = true;
                        }
                        boolean allowed = true;
                        if (crossed) {
                            if (crossings > 2) {
                                allowed = false;
                            } else {
                                crossings++;
                            }
                        }
                        if (!allowed) {
                            GameState.errorCode = 5000;
                            return "";
                        }
                    }
                }
            }
        } else if (vertical) {
            if (direction == 2) {
                // Vertical form of the same rules, keyed on anchorY and checking the left and
                // right neighbours for crossings.
                for (int i = behind * -1; i < placed + ahead + 1; i++) {
                    int y = anchorY + i;
                    if (GameState.board[endX][y] != null) {
                        if (GameState.board[endX][y].hasLetter(false)) {
                            hint = hint + GameState.board[endX][y].getLetter(false);
                        } else if (blanks < 3) {
                            hint = hint + '*';
                            blanks++;
                        } else if (y > anchorY) {
                            hint = hint + '-';
                        } else {
                            hint = hint + '*';
                            blanks++;
                        }
                        boolean crossed = false;
                        int left = endX - 1;
                        int right = endX + 1;
                        if (left >= GameState.boardMinX && GameState.board[left][y].hasLetter(false)) {
                            crossed = true;
                        }
                        if (right < GameState.boardMaxX && GameState.board[right][y].hasLetter(false)) {
                            crossed = true;
                        }
                        boolean allowed = true;
                        if (crossed) {
                            if (crossings > 2) {
                                allowed = false;
                            } else {
                                crossings++;
                            }
                        }
                        if (!allowed) {
                            GameState.errorCode = 5000;
                            return "";
                        }
                    }
                }
            } else if (direction == 6) {
                // Vertical form of the direction-4 range, shifted by one just as in the horizontal
                // case.
                for (int i = -1 * (placed + behind + 1); i < ahead; i++) {
                    int y = anchorY + (i + 1);
                    if (GameState.board[endX][y] != null) {
                        if (GameState.board[endX][y].hasLetter(false)) {
                            hint = hint + GameState.board[endX][y].getLetter(false);
                        } else if (blanks < 3) {
                            hint = hint + '*';
                            blanks++;
                        } else if (y > anchorY) {
                            hint = hint + '-';
                        } else {
                            hint = hint + '*';
                            blanks++;
                        }
                        boolean crossed = false;
                        int left = endX - 1;
                        int right = endX + 1;
                        if (left >= GameState.boardMinX && GameState.board[left][y].hasLetter(false)) {
                            crossed = true;
                        }
                        if (right < GameState.boardMaxX && GameState.board[right][y].hasLetter(false)) {
                            crossed = true;
                        }
                        boolean allowed = true;
                        if (crossed) {
                            if (crossings > 2) {
                                allowed = false;
                            } else {
                                crossings++;
                            }
                        }
                        if (!allowed) {
                            GameState.errorCode = 5000;
                            return "";
                        }
                    }
                }
            }
        }
        return hint;
    }

    /** Finds the target with the shortest, least-turning path from the start point. */
    static void preselectBestTarget() {
        // Starts a fresh search: one new PathList serves as both path and pathFinder, and the path
        // grid is rebuilt before any probe.
        GameState.pathPreselected = false;
        GameState.pathActive = true;
        GameState.path = GameState.pathFinder = new PathList();
        GameState.pathNodes = null;
        GameLogic.buildPathGrid();
        // A chosen start point overrides the player's cell as the path origin.
        if (GameState.startPointIndex > -1) {
            GameState.pathStartX = GameState.startPoints[GameState.startPointIndex][0];
            GameState.pathStartY = GameState.startPoints[GameState.startPointIndex][1];
        } else {
            GameState.pathStartX = GameState.playerCell.x;
            GameState.pathStartY = GameState.playerCell.y;
        }
        // The 99999 baselines let the first reachable cell win; after that the same rule as
        // selectBestMove applies, shorter first and then no more turns, with later ties winning.
        int bestLength = 99999;
        int bestX = -1;
        int bestY = -1;
        int bestTurns = 99999;
        for (int x = GameState.boardMinX; x < GameState.boardMaxX; x++) {
            for (int y = GameState.boardMinY; y < GameState.boardMaxY; y++) {
                // Every board cell from boardMinX to boardMaxX and boardMinY to boardMaxY must be
                // non-null; only lettered cells and the anchor cell are probed.
                if (GameState.board[x][y].hasLetter(false)
                        || x == GameState.anchorCell.x && y == GameState.anchorCell.y) {
                    GameState.probeX = x;
                    GameState.probeY = y;
                    GameLogic.findPathTo(GameState.pathStartX, GameState.pathStartY, false);
                    if (GameLogic.hasPendingMoves()) {
                        boolean blocked = false;
                        // Cells listed in blockedTargets are skipped even when reachable.
                        if (GameState.blockedTargetCount > 0) {
                            int probeX = GameState.probeX;
                            int probeY = GameState.probeY;
                            boolean hit = false;
                            for (int k = 0; k < GameState.blockedTargetCount; k++) {
                                if (GameState.blockedTargets[k] != null
                                        && GameState.blockedTargets[k][0] == probeX
                                        && GameState.blockedTargets[k][1] == probeY) {
                                    hit = true;
                                    break;
                                }
                            }
                            blocked = hit;
                        }
                        if (!blocked) {
                            int length = GameState.path.size();
                            int turns = countTurns();
                            if (length < bestLength) {
                                bestLength = length;
                                bestX = GameState.probeX;
                                bestY = GameState.probeY;
                                bestTurns = turns;
                            } else if (length == bestLength && turns <= bestTurns) {
                                bestLength = length;
                                bestX = GameState.probeX;
                                bestY = GameState.probeY;
                                bestTurns = turns;
                            }
                        }
                    }
                }
            }
        }
        // Probing overwrote the path, so the winner's path is rebuilt, and pathPreselected makes
        // the next selectBestMove keep it. While targetX is still -1, the target becomes the
        // anchor cell, matching selectBestMove's first-call rule.
        if (bestX != -1) {
            GameState.probeX = bestX;
            GameState.probeY = bestY;
            GameLogic.findPathTo(GameState.pathStartX, GameState.pathStartY, false);
            if (GameLogic.hasPendingMoves()) {
                GameState.pathPreselected = true;
                if (GameState.targetX == -1) {
                    GameState.targetX = GameState.anchorCell.x;
                    GameState.targetY = GameState.anchorCell.y;
                } else {
                    GameState.targetX = bestX;
                    GameState.targetY = bestY;
                }
                rebuildPlacedList();
            }
        }
    }

    static void setLevel(int level) {
        GameState.level = level;
    }

    /**
     * Sums the pixel widths of the first count cells: an occupant's character is params[2], halved
     * with integer division when params[5] is 1, so width 9 becomes 4; an empty letter ' ' adds 0.
     */
    static int measureWidth(Cell[] cells, int count) {
        int width = 0;
        for (int i = 0; i < count; i++) {
            Cell cell = cells[i];
            int cellWidth;
            if (cell.occupant != null) {
                int charWidth = Actor.getCharWidth((char) cell.occupant.params[2]);
                if (cell.occupant.params[5] == 1) {
                    charWidth /= 2;
                }
                cellWidth = charWidth;
            } else {
                cellWidth = cell.letter != ' ' ? Actor.getCharWidth(cell.letter) : 0;
            }
            width = width + cellWidth;
        }

        return width;
    }

    static byte[] getFragmentBytes(int index) {
        // wordIndex maps a trie node to a fragment number, and fragmentOffsets[entry] and [entry +
        // 1] bound its bytes in fragmentData. Masking with 0xffff reads the offsets as 0 to 65535.
        // Example: offsets 10 and 13 give the three bytes at 10, 11 and 12.
        short entry = GameState.wordIndex[index];
        int start = GameState.fragmentOffsets[entry] & 0xffff;
        int length = (GameState.fragmentOffsets[entry + 1] & 0xffff) - (GameState.fragmentOffsets[entry] & 0xffff);
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = GameState.fragmentData[start + i];
        }
        return bytes;
    }

    /**
     * Records are a 1-byte type, a 2-byte id, 2-byte x and y and one skipped byte. Then come 15
     * bytes for type 0, 7 for type 1 and 6 for type 2. Unknown types read no extra bytes. The hole
     * and switch tables have fixed capacities of 10 and 100. levelId selects resource levelId <<
     * 1.
     */
    static void loadLevelData(int levelId, boolean unused) {
        int switchCapacity = 100;
        int holeCapacity = 10;

        GameState.holeCount = 0;
        GameState.switchCount = 0;
        GameState.objectCount = 0;
        // holes and linkSources share one array, and switches and linkTargets another, so writes
        // through either name are seen by both.
        GameState.holes = GameState.linkSources = new int[holeCapacity][4];
        // A -1 in column 0 marks an unused row; loading then fills rows from index 0 upward.
        for (int i = 0; i < GameState.holes.length; i++) {
            GameState.holes[i][0] = -1;
        }
        GameState.switches = GameState.linkTargets = new byte[switchCapacity][5];
        for (int i = 0; i < GameState.switches.length; i++) {
            GameState.switches[i][0] = -1;
        }

        byte[] data = GameState.loadResource(levelId << 1);
        int pos = 0;

        // Each record begins with an 8-byte header. pos must land exactly on the next record, so a
        // record shorter than its type's layout makes the reads run past the data.
        while (pos < data.length) {
            int type = GameState.readByte(data, pos) & 0xff;
            pos++;
            int id = GameState.readShort(data, pos) & 0xffff;
            pos += 2;
            short posX = GameState.readShort(data, pos);
            pos += 2;
            short posY = GameState.readShort(data, pos);
            pos += 2;
            pos++;

            int extraLength;
            switch (type) {
                case 0:
                    extraLength = 12;
                    break;

                case 1:
                    extraLength = 9;
                    break;

                case 2:
                    extraLength = 6;
                    break;

                default:
                    extraLength = 0;
                    break;
            }
            // fields holds id, x and y first, then the payload; its size differs from the bytes
            // read (15 slots for type 0 while reading 15 bytes, 12 slots for type 1 while reading
            // 7).
            int[] fields = new int[extraLength + 3];
            fields[0] = id;
            fields[1] = posX;
            fields[2] = posY;

            switch (type) {
                case 0:
                    // level header
                    fields[3] = GameState.readByte(data, pos);
                    pos++;
                    fields[4] = GameState.readShort(data, pos);
                    pos += 2;
                    fields[5] = GameState.readShort(data, pos);
                    pos += 2;
                    fields[6] = GameState.readShort(data, pos);
                    pos += 2;
                    fields[7] = GameState.readShort(data, pos);
                    pos += 2;
                    fields[8] = GameState.readShort(data, pos);
                    pos += 2;
                    fields[9] = GameState.readByte(data, pos);
                    pos++;
                    fields[10] = GameState.readByte(data, pos);
                    pos++;
                    fields[11] = GameState.readShort(data, pos);
                    pos += 2;

                    GameState.levelId = fields[3];
                    // In game mode 2 the level id read from the file is replaced by 99 and
                    // GameHelper.setRemaining is called with 99.
                    if (GameState.gameMode == 2) {
                        GameState.levelId = 99;
                        GameHelper.setRemaining(99, true);
                    }
                    GameState.levelParams = new int[4];
                    GameState.levelParams[0] = fields[4];
                    GameState.levelParams[1] = fields[5];
                    GameState.levelParams[2] = fields[6];
                    // The fourth level parameter is always 0 here, whatever the file holds.
                    GameState.levelParams[3] = 0;
                    GameState.blanksEnabled = fields[9] != 0;
                    GameState.levelValue = fields[11];
                    GameState.forceBlank = fields[10] != 0;
                    break;

                case 1: {
                    // actor
                    fields[3] = GameState.readShort(data, pos);
                    pos += 2;
                    fields[4] = GameState.readByte(data, pos);
                    pos++;
                    fields[5] = GameState.readByte(data, pos);
                    pos++;
                    fields[6] = GameState.readByte(data, pos);
                    pos++;
                    // The file stores the byte for fields[8] before the one for fields[7], so the
                    // read order does not follow the index order.
                    fields[8] = GameState.readByte(data, pos);
                    pos++;
                    fields[7] = GameState.readByte(data, pos);
                    pos++;

                    int x = fields[1];
                    int y = fields[2];
                    // fields[7] of 1 converts the position through tile space. The phase test on
                    // fields[8] picks the second argument of toFixedX.
                    if (fields[7] == 1) {
                        if (LoadingSteps.isPhaseInRange(fields[8])) {
                            x = GameState.toPixel(GameHelper.toFixedX(GameState.toTileX(x, 0, true), true));
                            y = GameState.toPixel(GameHelper.toFixedX(GameState.toTileY(y, 0, true), true));
                        } else {
                            x = GameState.toPixel(GameHelper.toFixedX(GameState.toTileX(x, 0, true), false));
                            y = GameState.toPixel(GameHelper.toFixedX(GameState.toTileY(y, 0, true), false));
                        }
                    }
                    // Note the argument order: fields[6] comes before fields[5] in the call.
                    Actor.spawn(x, y, fields[3], fields[4], fields[6], fields[5], fields[8], 0);
                    break;
                }

                case 2: {
                    // hole or switch
                    pos += 2;
                    pos++;
                    fields[3] = GameState.readByte(data, pos);
                    pos++;
                    fields[4] = GameState.readByte(data, pos);
                    pos++;
                    fields[5] = GameState.readByte(data, pos);
                    pos++;

                    // The pixel position becomes a tile and is then moved one tile along each axis
                    // before the board is looked up.
                    int tileX = GameState.toTileX(fields[1], 0, true);
                    int tileY = GameState.toTileY(fields[2], 0, true);
                    tileX++;
                    tileY++;
                    // Only board types 2048 and 4096 are stored; records on any other cell are
                    // dropped. There is no capacity check, so a level must list at most 10 holes
                    // and 100 switches.
                    if (GameState.board[tileX][tileY].getType() == 2048) {
                        GameState.holes[GameState.holeCount][0] = fields[3];
                        GameState.holes[GameState.holeCount][3] = fields[5];
                        GameState.holes[GameState.holeCount][1] = tileX;
                        GameState.holes[GameState.holeCount][2] = tileY;
                        GameState.holeCount++;
                        break;
                    }
                    if (GameState.board[tileX][tileY].getType() == 4096) {
                        // Switch rows are [id, fields[4], tileX, tileY], each narrowed to byte;
                        // the fifth column is not written here.
                        GameState.switches[GameState.switchCount][0] = (byte) fields[3];
                        GameState.switches[GameState.switchCount][2] = (byte) tileX;
                        GameState.switches[GameState.switchCount][3] = (byte) tileY;
                        GameState.switches[GameState.switchCount][1] = (byte) fields[4];
                        GameState.switchCount++;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    private static void applyPresetRack() {
        // presetRack must hold at least rackLength letters.
        for (int i = 0; i < GameState.rackLength; i++) {
            GameState.rackLetters[i] = GameState.presetRack[i];
        }
    }

    /**
     * Fills the blank positions of the pattern with letters that also complete the
     * crossing words. Error codes: 1000 + index when no crossing word fits,
     * 2000 + index when all candidates failed.
     */
    private static char[] computeMask(int direction, int endX, int endY, int length, int anchorX, int anchorY,
            int extra, String word) {
        // The 25-character mask starts as all '*', meaning no forced letter; computed letters
        // replace entries, '9' marks a cell with no candidate, and '$' marks the cut-off of
        // optional trailing cells.
        char[] mask = new char[25];
        for (int i = 0; i < mask.length; i++) {
            mask[i] = '*';
        }

        // The range runs from start = endX - (length - 1) to endX + extra; the loop ends as soon
        // as errorCode is non-zero, so it must be 0 on entry.
        if (direction == 4 || direction == 0) {
            int end = endX + extra;
            int start = endX - (length - 1);
            for (int x = start; x <= end && GameState.errorCode == 0; x++) {
                int index = x - start;
                int connection;
                // Only unlocked cells with a locked, lettered neighbour above or below need a
                // crossing letter; every other cell keeps '*'.
                if (GameState.board[x][anchorY] != null
                        && !GameState.board[x][anchorY].locked
                        && (connection = findConnection(x, anchorY, 11, true)) != -1) {
                    // Connection 8 (both sides) asks buildWordAt for a middle blank, 6 (letter
                    // above only) for a trailing blank with direction 2, and 2 (letter below only)
                    // for a leading blank with direction 6.
                    int crossDirection = -1;
                    if (connection == 8) {
                        crossDirection = 8;
                    } else if (connection == 6) {
                        crossDirection = 2;
                    } else if (connection == 2) {
                        crossDirection = 6;
                    }
                    int wordStart = GameState.findWordStartY(x, anchorY, false);
                    String crossWord = buildWordAt(x, wordStart, crossDirection, 1, false);
                    if (crossWord != null && crossWord != "") {
                        boolean found = false;
                        int candidate = 0;
                        // Candidates come from the list just stored, indexed up to foundWordCount.
                        // Each gives the letter at the first empty cell of the crossing word,
                        // which is appended to the main pattern's prefix and must pass
                        // matchPrefix.
                        while (!found) {
                            if (candidate < GameState.foundWordCount) {
                                String candidateWord = GameState.candidateWordLists[GameState.candidateListIndex][candidate];
                                int y;
                                // The first empty cell below the crossing word's start is the cell
                                // being filled; its offset picks the letter from each candidate
                                // word.
                                for (y = wordStart; GameState.board[x][y].hasLetter(false); y++) {
                                }
                                int offset = y - wordStart;
                                char letter = candidateWord.charAt(offset);
                                // The offset is stored per index so the odometer in tryPlaceWord
                                // can later read other candidates' letters from the same place.
                                GameState.candidateCharOffsets[index] = offset;
                                String prefix = word.substring(0, index) + letter;
                                if (GameState.matchPrefix(prefix, 0) == -1) {
                                    found = false;
                                    candidate++;
                                    continue;
                                }
                                // At the last cell, a prefix with no '*' or '-' left must also be
                                // a dictionary word, not just a valid prefix.
                                if (x == end && prefix.indexOf('*') == -1 && prefix.indexOf('-') == -1
                                        && !isWordInDictionary(prefix)) {
                                    found = false;
                                    candidate++;
                                    continue;
                                }
                                found = true;
                                mask[index] = letter;
                                continue;
                            }
                            // When every candidate fails, error 2000 + index is set and the mask
                            // gets '9'. Example: start 4 and x 6 give index 2 and error 2002. If
                            // that pattern position is '-', an optional trailing cell, the error
                            // is cleared and the mask is cut there with '$'.
                            GameState.errorCode = index + 2000;
                            found = true;
                            mask[index] = '9';
                            int dashPos = x - start;
                            if (word.charAt(dashPos) == '-') {
                                GameState.errorCode = 0;
                                for (int i = dashPos; i < mask.length; i++) {
                                    mask[i] = '$';
                                }
                            }
                        }
                        // Saving the cursor lets the odometer continue from the accepted
                        // candidate.
                        GameState.candidateCursors[index] = candidate;
                    } else {
                        // No crossing word could be built, so error 1000 + index is set, with the
                        // same '-' exception that cuts the mask instead.
                        GameState.errorCode = index + 1000;
                        int dashPos = x - start;
                        if (word.charAt(dashPos) == '-') {
                            GameState.errorCode = 0;
                            for (int i = dashPos; i < mask.length; i++) {
                                mask[i] = '$';
                            }
                        }
                    }
                }
            }
        } else if (direction == 6 || direction == 2) {
            // Vertical form: the range runs along y at column anchorX, and crossings are checked
            // with left and right neighbours (axis 10).
            int end = endY + extra;
            int start = endY - (length - 1);
            for (int y = start; y <= end && GameState.errorCode == 0; y++) {
                int index = y - start;
                int connection;
                if (GameState.board[anchorX][y] != null
                        && !GameState.board[anchorX][y].locked
                        && (connection = findConnection(anchorX, y, 10, true)) != -1) {
                    // Connection 9 asks for a middle blank, 4 (letter on the left) for a trailing
                    // blank with direction 0, and 0 (letter on the right) for a leading blank with
                    // direction 4.
                    int crossDirection = -1;
                    if (connection == 9) {
                        crossDirection = 9;
                    } else if (connection == 4) {
                        crossDirection = 0;
                    } else if (connection == 0) {
                        crossDirection = 4;
                    }
                    int wordStart = GameState.findWordStartX(anchorX, y, false);
                    String crossWord = buildWordAt(wordStart, y, crossDirection, 1, false);
                    if (crossWord != null && crossWord != "") {
                        boolean found = false;
                        int candidate = 0;
                        while (!found) {
                            if (candidate < GameState.foundWordCount) {
                                String candidateWord = GameState.candidateWordLists[GameState.candidateListIndex][candidate];
                                int x;
                                for (x = wordStart; GameState.board[x][y].hasLetter(false); x++) {
                                }
                                int offset = x - wordStart;
                                char letter = candidateWord.charAt(offset);
                                GameState.candidateCharOffsets[index] = offset;
                                String prefix = word.substring(0, index) + letter;
                                if (GameState.matchPrefix(prefix, 0) == -1) {
                                    found = false;
                                    candidate++;
                                    continue;
                                }
                                if (y == end && prefix.indexOf('*') == -1 && prefix.indexOf('-') == -1
                                        && !isWordInDictionary(prefix)) {
                                    found = false;
                                    candidate++;
                                    continue;
                                }
                                found = true;
                                mask[index] = letter;
                                continue;
                            }
                            GameState.errorCode = index + 2000;
                            found = true;
                            mask[index] = '9';
                            int dashPos = y - start;
                            if (word.charAt(dashPos) == '-') {
                                GameState.errorCode = 0;
                                for (int i = dashPos; i < mask.length; i++) {
                                    mask[i] = '$';
                                }
                            }
                        }
                        GameState.candidateCursors[index] = candidate;
                    } else {
                        GameState.errorCode = index + 1000;
                        int dashPos = y - start;
                        if (word.charAt(dashPos) == '-') {
                            GameState.errorCode = 0;
                            for (int i = dashPos; i < mask.length; i++) {
                                mask[i] = '$';
                            }
                        }
                    }
                }
            }
        }
        return mask;
    }

    static void clearFlag(int mask) {
        GameState.stateFlags &= ~mask;
    }

    /** True when the longest common substring covers more than half of the second string. */
    public static boolean isSimilar(String first, String second) {
        // Null or empty strings are never similar.
        if (first != null && second != null && first.compareTo("") != 0 && second.compareTo("") != 0) {
            int longest = 0;
            int firstLength = first.length();
            int secondLength = second.length();
            // runs[i][k] is the length of the common run ending at first[i] and second[k], taken
            // from the diagonal predecessor plus one; memory grows with the product of both
            // lengths.
            int[][] runs = new int[firstLength][secondLength];
            for (int i = 0; i < firstLength; i++) {
                for (int k = 0; k < secondLength; k++) {
                    if (first.charAt(i) == second.charAt(k)) {
                        if (i != 0 && k != 0) {
                            runs[i][k] = runs[i - 1][k - 1] + 1;
                        } else {
                            runs[i][k] = 1;
                        }
                        if (runs[i][k] > longest) {
                            longest = runs[i][k];
                        }
                    }
                }
            }
            // Both sides are shifted by 8 before halving, so odd lengths are compared without
            // losing the half. Example: "planet" against "plan" gives 4, and 1024 > 512 is true;
            // "ab" against "xbyz" gives 1, and 256 > 512 is false.
            if (longest << 8 > (secondLength << 8) / 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    static void propagateConnections(int x, int y) {
        // Out-of-range cells are ignored. The centre cell itself must be non-null, while
        // neighbours are checked for null.
        if (x >= 0 && x < 40 && y >= 0 && y < 40) {
            // A neighbour links when it holds a letter or has type 65536. Both cells get paired
            // codes: 0 above and 2 below, 1 right and 3 left, 4 above-right with 6 below-left, and
            // 5 below-right with 7 above-left.
            if (y - 1 >= 0
                    && GameState.board[x][y - 1] != null
                    && (GameState.board[x][y - 1].hasLetter(false)
                    || GameState.board[x][y - 1].getType() == 65536)) {
                GameState.board[x][y].addLink(0);
                GameState.board[x][y - 1].addLink(2);
            }
            if (x + 1 < 40
                    && GameState.board[x + 1][y] != null
                    && (GameState.board[x + 1][y].hasLetter(false)
                    || GameState.board[x + 1][y].getType() == 65536)) {
                GameState.board[x][y].addLink(1);
                GameState.board[x + 1][y].addLink(3);
            }
            if (x - 1 >= 0
                    && GameState.board[x - 1][y] != null
                    && (GameState.board[x - 1][y].hasLetter(false)
                    || GameState.board[x - 1][y].getType() == 65536)) {
                GameState.board[x][y].addLink(3);
                GameState.board[x - 1][y].addLink(1);
            }
            if (y + 1 < 40
                    && GameState.board[x][y + 1] != null
                    && (GameState.board[x][y + 1].hasLetter(false)
                    || GameState.board[x][y + 1].getType() == 65536)) {
                GameState.board[x][y].addLink(2);
                GameState.board[x][y + 1].addLink(0);
            }
            if (y - 1 >= 0
                    && x + 1 < 40
                    && GameState.board[x + 1][y - 1] != null
                    && (GameState.board[x + 1][y - 1].hasLetter(false)
                    || GameState.board[x + 1][y - 1].getType() == 65536)) {
                GameState.board[x][y].addLink(4);
                GameState.board[x + 1][y - 1].addLink(6);
            }
            if (y + 1 < 40
                    && x + 1 < 40
                    && GameState.board[x + 1][y + 1] != null
                    && (GameState.board[x + 1][y + 1].hasLetter(false)
                    || GameState.board[x + 1][y + 1].getType() == 65536)) {
                GameState.board[x][y].addLink(5);
                GameState.board[x + 1][y + 1].addLink(7);
            }
            if (y + 1 < 40
                    && x - 1 >= 0
                    && GameState.board[x - 1][y + 1] != null
                    && (GameState.board[x - 1][y + 1].hasLetter(false)
                    || GameState.board[x - 1][y + 1].getType() == 65536)) {
                GameState.board[x][y].addLink(6);
                GameState.board[x - 1][y + 1].addLink(4);
            }
            if (y - 1 >= 0
                    && x - 1 >= 0
                    && GameState.board[x - 1][y - 1] != null
                    && (GameState.board[x - 1][y - 1].hasLetter(false)
                    || GameState.board[x - 1][y - 1].getType() == 65536)) {
                GameState.board[x][y].addLink(7);
                GameState.board[x - 1][y - 1].addLink(5);
            }
            return;
        }
    }

    /**
     * Walks forward from the cell after (x, y), appending existing letters and '-' for free
     * playable cells until the word's blanks reach rackSlots. Only one free cell with a lettered
     * neighbour across the line is allowed. With neither axis flag set the suffix is empty.
     */
    private static String collectLetters(boolean horizontal, boolean vertical, int x, int y, String word) {
        int crossings = 0;
        String suffix = "";
        int blanks = 0;
        int slots = GameState.rackSlots;

        // Blanks already in the word count against the rack before any new cell is added.
        for (int i = 0; i < word.length(); i++) {
            if (word.charAt(i) == '*' || word.charAt(i) == '-') {
                blanks++;
            }
        }

        boolean stop = false;
        int curX;
        int curY;
        if (vertical) {
            curX = x;
            curY = y + 1;
        } else {
            if (!horizontal) {
                return suffix;
            }
            curX = x + 1;
            curY = y;
        }
        // set when the rack is full but the next cell still holds a letter
        boolean finishWord = false;

        // Once the rack is full, the loop goes on only while finishWord is set, so a run of
        // letters touching the last blank is taken in whole.
        while ((blanks < slots || finishWord) && !stop) {
            if (vertical) {
                if (curY < GameState.boardMaxY
                        && GameState.board[curX][curY] != null
                        && (GameState.board[curX][curY].isPlayable()
                        || GameState.board[curX][curY].hasLetter(false))) {
                    if (GameState.board[curX][curY].hasLetter(false)) {
                        suffix = suffix + GameState.board[curX][curY].getLetter(false);
                    } else if (blanks < slots) {
                        boolean crossed = false;
                        int left = curX - 1;
                        int right = curX + 1;
                        if (left >= GameState.boardMinX && GameState.board[left][curY].hasLetter(false)) {
                            crossed = true;
                        }
                        if (right < GameState.boardMaxX && GameState.board[right][curY].hasLetter(false)) {
                            crossed = true;
                        }
                        boolean allowed = true;
                        if (crossed) {
                            if (crossings > 0) {
                                allowed = false;
                            } else {
                                crossings++;
                            }
                        }
                        if (allowed) {
                            suffix = suffix + '-';
                            blanks++;
                        } else {
                            stop = true;
                        }
                    } else if (finishWord) {
                        return suffix;
                    }
                    if (!stop
                            && curY + 1 < GameState.boardMaxY
                            && GameState.board[curX][curY + 1] != null
                            && (GameState.board[curX][curY + 1].isPlayable()
                            || GameState.board[curX][curY + 1].hasLetter(false))) {
                        // The flag turns on only when the rack has just filled and the next cell
                        // already holds a letter.
                        if (blanks == slots && GameState.board[curX][curY + 1].hasLetter(false)) {
                            finishWord = true;
                        }
                        curY++;
                        continue;
                    }
                    stop = true;
                    continue;
                }
                stop = true;
                continue;
            }
            if (horizontal) {
                if (curX < GameState.boardMaxX
                        && GameState.board[curX][curY] != null
                        && (GameState.board[curX][curY].isPlayable()
                        || GameState.board[curX][curY].hasLetter(false))) {
                    if (GameState.board[curX][curY].hasLetter(false)) {
                        suffix = suffix + GameState.board[curX][curY].getLetter(false);
                    } else if (blanks < slots) {
                        boolean crossed = false;
                        int above = curY - 1;
                        int below = curY + 1;
                        if (above >= GameState.boardMinY && GameState.board[curX][above].hasLetter(false)) {
                            crossed = true;
                        }
                        if (below < GameState.boardMaxY && GameState.board[curX][below].hasLetter(false)) {
                            crossed = true;
                        }
                        boolean allowed = true;
                        if (crossed) {
                            if (crossings > 0) {
                                allowed = false;
                            } else {
                                crossings++;
                            }
                        }
                        if (allowed) {
                            suffix = suffix + '-';
                            blanks++;
                        } else {
                            stop = true;
                        }
                    } else if (finishWord) {
                        return suffix;
                    }
                    if (!stop
                            && curX + 1 < GameState.boardMaxX
                            && GameState.board[curX + 1][curY] != null
                            && (GameState.board[curX + 1][curY].isPlayable()
                            || GameState.board[curX + 1][curY].hasLetter(false))) {
                        if (blanks == slots && GameState.board[curX + 1][curY].hasLetter(false)) {
                            finishWord = true;
                        }
                        curX++;
                        continue;
                    }
                    stop = true;
                    continue;
                }
                stop = true;
            }
        }
        return suffix;
    }

    public static void loadWordEndBits() {
        // Resource 6 holds an int count followed by that many ints. On an IOException the method
        // returns quietly, and wordEndBits keeps zeros for the entries not read.
        byte[] data = GameState.loadResource(6);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            int count = dataStream.readInt();
            GameState.wordEndBits = new int[count];
            for (int i = 0; i < count; i++) {
                GameState.wordEndBits[i] = dataStream.readInt();
            }
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Builds the text before the word's first cell by walking backward: letters are prepended, and
     * free playable cells become '*' up to maxBlanks with at most one crossing. The walk stops at
     * an edge, a null or unplayable empty cell, a second crossing, a free cell after maxBlanks, or
     * when blanks reach rackSlots. Example: free, 'a', free cells before the word with maxBlanks 2
     * give "*a*".
     */
    private static String collectLettersBackward(int direction, int x, int y, int length, int maxBlanks, String word) {
        int blanks = 0;
        int slots = GameState.rackSlots;
        for (int i = 0; i < word.length(); i++) {
            if (word.charAt(i) == '*' || word.charAt(i) == '-') {
                blanks++;
            }
        }
        int crossings = 0;
        int added = 0;
        String prefix = "";

        if (direction == 4 || direction == 0) {
            // As in canPlaceWord, pos starts on the word's first cell and is decremented before
            // use.
            int pos = x - (length - 1);
            boolean stop = false;
            while (!stop && blanks < slots) {
                pos--;
                if (pos >= GameState.boardMinX) {
                    if (GameState.board[pos][y] != null) {
                        if (GameState.board[pos][y].hasLetter(false)) {
                            prefix = GameState.board[pos][y].getLetter(false) + prefix;
                            continue;
                        }
                        if (!GameState.board[pos][y].isPlayable()) {
                            stop = true;
                            continue;
                        }
                        if (added < maxBlanks) {
                            boolean crossed = false;
                            int above = y - 1;
                            int below = y + 1;
                            if (above >= GameState.boardMinY && GameState.board[pos][above].hasLetter(false)) {
                                crossed = true;
                            }
                            if (below < GameState.boardMaxY && GameState.board[pos][below].hasLetter(false)) {
                                crossed = true;
                            }
                            boolean allowed = true;
                            if (crossed) {
                                if (crossings > 0) {
                                    allowed = false;
                                } else {
                                    crossings++;
                                }
                            }
                            if (allowed) {
                                added++;
                                prefix = '*' + prefix;
                                blanks++;
                                continue;
                            }
                            stop = true;
                            continue;
                        }
                        stop = true;
                        continue;
                    }
                    stop = true;
                    continue;
                }
                stop = true;
            }
        } else if (direction == 6 || direction == 2) {
            int pos = y - (length - 1);
            boolean stop = false;
            while (!stop && blanks < slots) {
                pos--;
                if (pos >= GameState.boardMinY) {
                    if (GameState.board[x][pos] != null) {
                        if (GameState.board[x][pos].hasLetter(false)) {
                            prefix = GameState.board[x][pos].getLetter(false) + prefix;
                            continue;
                        }
                        if (!GameState.board[x][pos].isPlayable()) {
                            stop = true;
                            continue;
                        }
                        if (added < maxBlanks) {
                            boolean crossed = false;
                            int left = x - 1;
                            int right = x + 1;
                            if (left >= GameState.boardMinX && GameState.board[left][pos].hasLetter(false)) {
                                crossed = true;
                            }
                            if (right < GameState.boardMaxX && GameState.board[right][pos].hasLetter(false)) {
                                crossed = true;
                            }
                            boolean allowed = true;
                            if (crossed) {
                                if (crossings > 0) {
                                    allowed = false;
                                } else {
                                    crossings++;
                                }
                            }
                            if (allowed) {
                                added++;
                                prefix = '*' + prefix;
                                blanks++;
                                continue;
                            }
                            stop = true;
                            continue;
                        }
                        stop = true;
                        continue;
                    }
                    stop = true;
                    continue;
                }
                stop = true;
            }
        }
        return prefix;
    }

    /**
     * Looks for a word along the placed path, builds the rack from it and marks the
     * cells it covers. Error codes: 3000 no word, 4000 no path.
     */
    static boolean tryPlaceWord(int maxBlanks) {
        if (GameState.placedPath == null) {
            GameState.errorCode = 4000;
            return false;
        }
        // Rack slots start at 7 and lose one for each slot whose state is 0 or 1, but only when
        // rackSlotStates has exactly 7 entries. Example: states {1, 2, 2, 0, 2, 2, 2} leave 5
        // slots.
        GameState.rackSlots = 7;
        if (GameState.rackSlotStates != null && GameState.rackSlotStates.length == 7) {
            for (int i = 0; i < 7; i++) {
                if (GameState.rackSlotStates[i] == 1 || GameState.rackSlotStates[i] == 0) {
                    GameState.rackSlots--;
                }
            }
        }
        boolean canPlace = true;
        int pathRun = 0;
        int runOffset = -1;
        GameState.errorCode = 0;
        String pattern = "";
        boolean simpleMode = GameState.simpleHintMode;
        boolean turned = false;
        int direction = -1;
        int turnDirection = -1;
        int prefixLength = -1;
        String match;

        // Simple mode ignores letters on the board: it uses the path's straight tail and the free
        // cells after it.
        if (simpleMode) {
            int last = GameState.placedPath.length - 1;
            short prevX = -1;
            short prevY = -1;
            int prevIndex = last - 1;
            if (last > 0) {
                prevX = GameState.placedPath[prevIndex][0];
                prevY = GameState.placedPath[prevIndex][1];
            }
            // The direction comes from the last step into the target; a y change overrides an x
            // change.
            if (GameState.targetX < prevX) {
                direction = 0;
            } else if (GameState.targetX > prevX) {
                direction = 4;
            }
            if (GameState.targetY < prevY) {
                direction = 2;
            } else if (GameState.targetY > prevY) {
                direction = 6;
            }
            int startX = GameState.targetX;
            int startY = GameState.targetY;
            int run = 1;
            boolean stop = false;
            int slots = GameState.rackSlots;
            // The run length counts path points back from the end while they stay on prevX's
            // column or prevY's row, starting at 1 and stopping once it reaches the rack size.
            for (int i = last; i >= 0 && !stop; i--) {
                int before = i - 1;
                if (before >= 0) {
                    short beforeX = GameState.placedPath[before][0];
                    short beforeY = GameState.placedPath[before][1];
                    if (beforeX != prevX && (direction == 6 || direction == 2)
                            || beforeY != prevY && (direction == 0 || direction == 4)) {
                        stop = true;
                    }
                } else {
                    stop = true;
                }
                if (!stop && ++run == slots) {
                    stop = true;
                }
            }
            pathRun = run;
            for (int i = 0; i < run; i++) {
                pattern = pattern + '*';
            }
            int blanks = 0;
            for (int i = 0; i < pattern.length(); i++) {
                if (pattern.charAt(i) == '*') {
                    blanks++;
                }
            }
            int limit = GameState.rackSlots;
            boolean end = false;
            boolean alongX = false;
            boolean alongY = false;
            int x = startX;
            int y = startY;
            // For directions 0 and 2 the extension starts run - 1 cells past the target; for 4 and
            // 6 it starts at the target.
            switch (direction) {
                case 0:
                    alongX = true;
                    x += run - 1;
                    break;

                case 2:
                    alongY = true;
                    y += run - 1;
                    break;

                case 4:
                    alongX = true;
                    break;

                case 6:
                    alongY = true;
                    break;

                default:
                    break;
            }
            // extend the pattern with free cells after the path
            while (blanks < limit && !end) {
                if (alongY) {
                    if (y + 1 < GameState.boardMaxY
                            && GameState.board[x][y + 1] != null
                            && GameState.board[x][y + 1].isPlayable()) {
                        y++;
                    } else {
                        end = true;
                    }
                    if (!end
                            && y < GameState.boardMaxY
                            && GameState.board[x][y] != null
                            && GameState.board[x][y].isPlayable()) {
                        pattern = pattern + '-';
                        blanks++;
                        continue;
                    }
                    end = true;
                    continue;
                }
                if (alongX) {
                    if (x + 1 < GameState.boardMaxX
                            && GameState.board[x + 1][y] != null
                            && GameState.board[x + 1][y].isPlayable()) {
                        x++;
                    } else {
                        end = true;
                    }
                    if (!end
                            && x < GameState.boardMaxX
                            && GameState.board[x][y] != null
                            && GameState.board[x][y].isPlayable()) {
                        pattern = pattern + '-';
                        blanks++;
                        continue;
                    }
                    end = true;
                }
            }
            match = GameState.findMatchingWord(pattern, true);
        } else {
            int last = GameState.placedPath.length - 1;
            short prevX = -1;
            short prevY = -1;
            int prevIndex = last - 1;
            if (last > 0) {
                prevX = GameState.placedPath[prevIndex][0];
                prevY = GameState.placedPath[prevIndex][1];
            }
            int stepX = -1;
            int stepY = -1;
            // The last step sets both the direction and turnDirection; with no earlier point they
            // stay equal.
            if (GameState.targetX < prevX) {
                stepX = 0;
                turnDirection = 0;
                direction = 0;
            } else if (GameState.targetX > prevX) {
                stepX = 4;
                turnDirection = 4;
                direction = 4;
            }
            if (GameState.targetY < prevY) {
                stepY = 2;
                turnDirection = 2;
                direction = 2;
            } else if (GameState.targetY > prevY) {
                stepY = 6;
                turnDirection = 6;
                direction = 6;
            }
            int earlierIndex = -1;
            short earlierX = -1;
            short earlierY = -1;
            if (prevIndex > 0) {
                earlierIndex = prevIndex - 1;
                earlierX = GameState.placedPath[earlierIndex][0];
                earlierY = GameState.placedPath[earlierIndex][1];
            }
            // When there is an earlier point, direction takes the step before the last one and
            // turnDirection the final step. Example: earlier (3,5), prev (4,5), target (4,6): the
            // last step is 6, and the earlier step rising in x makes direction 4.
            if (earlierIndex != -1) {
                if (stepX != -1) {
                    if (prevY != earlierY) {
                        if (prevX < GameState.targetX) {
                            turnDirection = 4;
                        } else {
                            turnDirection = 0;
                        }
                        if (earlierY < prevY) {
                            direction = 6;
                        } else {
                            direction = 2;
                        }
                    } else if (earlierX < prevX) {
                        direction = 4;
                    } else {
                        direction = 0;
                    }
                }
                if (stepY != -1) {
                    if (prevX != earlierX) {
                        if (prevY > GameState.targetY) {
                            turnDirection = 2;
                        } else {
                            turnDirection = 6;
                        }
                        if (earlierX < prevX) {
                            direction = 4;
                        } else {
                            direction = 0;
                        }
                    } else if (earlierY < prevY) {
                        direction = 6;
                    } else {
                        direction = 2;
                    }
                }
            }
            // A horizontal direction with a vertical final step, or the reverse, means the path
            // turned at prev.
            if ((direction == 4 || direction == 0) && (turnDirection == 6 || turnDirection == 2)) {
                turned = true;
                GameState.pathTurned = true;
            }
            if ((direction == 6 || direction == 2) && (turnDirection == 4 || turnDirection == 0)) {
                turned = true;
                GameState.pathTurned = true;
            }
            // Moving back against the final step makes the anchor the cell the path came from,
            // which is prev when the step is one cell.
            int anchorX = GameState.targetX;
            int anchorY = GameState.targetY;
            switch (turnDirection) {
                case 0:
                    anchorX++;
                    break;

                case 2:
                    anchorY++;
                    break;

                case 4:
                    anchorX--;
                    break;

                case 6:
                    anchorY--;
                    break;

                default:
                    break;
            }
            // placed counts the path cells along direction, while behind and ahead count the
            // letters around the anchor.
            int placed = countValidPlacements(direction);
            boolean horizontal = false;
            boolean vertical = false;
            if (direction == 0 || direction == 4) {
                horizontal = true;
            }
            if (direction == 6 || direction == 2) {
                vertical = true;
            }
            int endX = anchorX;
            int endY = anchorY;
            int behind = countLettersBehind(horizontal, vertical, endX, endY);
            int ahead = countLettersAhead(horizontal, vertical, endX, endY);
            // endX or endY is first set to the end of the lettered run after the anchor, before
            // buildHint uses it.
            if (horizontal) {
                endX = anchorX + ahead;
            } else if (vertical) {
                endY = anchorY + ahead;
            }
            String hint = buildHint(horizontal, vertical, endX, endY, behind, ahead, anchorX, anchorY, placed, direction);
            // Error 5000 from buildHint ends the attempt with false at once.
            if (GameState.errorCode != 0) {
                return false;
            }
            runOffset = targetPosition(horizontal, vertical, endX, endY, behind, ahead, anchorX, anchorY, placed,
                    direction, turnDirection, turned);
            // The end is then recomputed to cover the placed path cells too: for direction 0 they
            // extend the run past the anchor, for direction 4 they do not.
            if (direction == 0) {
                endX = anchorX + placed + ahead;
            } else if (direction == 4) {
                endX = anchorX + ahead;
            }
            if (direction == 2) {
                endY = anchorY + placed + ahead;
            } else if (direction == 6) {
                endY = anchorY + ahead;
            }
            int hintLength = hint.length();
            String prefix = collectLettersBackward(direction, endX, endY, hintLength, maxBlanks, hint);
            // An empty prefix is stored as -1 so the later checks, which test prefixLength > 0,
            // skip it.
            if ((prefixLength = prefix.length()) == 0) {
                prefixLength = -1;
            }
            canPlace = canPlaceWord(direction, endX, endY, hintLength, maxBlanks, hint);
            String extended = prefix + hint;
            int extendedLength = extended.length();
            if (direction != 4 && direction != 0) {
                if (direction == 6 || direction == 2) {
                    endY = endY - (hintLength - 1) + (hintLength - 1);
                }
            } else {
                endX = endX - (hintLength - 1) + (hintLength - 1);
            }
            // The suffix counts against the rack together with the blanks already in prefix +
            // hint, so the full pattern is prefix + hint + suffix.
            String suffix = collectLetters(horizontal, vertical, endX, endY, extended);
            int suffixLength = suffix.length();
            pattern = extended + suffix;
            // computeMask gets the prefix + hint length plus the suffix length, so its mask covers
            // every position of the full pattern.
            char[] mask = computeMask(direction, endX, endY, extendedLength, anchorX, anchorY, suffixLength, pattern);
            // On a mask error the candidate lists are cleared and the placement check's result is
            // returned, not false.
            if (GameState.errorCode != 0) {
                clearCandidateLists();
                return canPlace;
            }
            // blankSlots marks the '-' positions, which are optional, so the odometer can shorten
            // the pattern to them. Pattern positions above 49 cannot be marked.
            int[] blankSlots = new int[50];
            for (int i = 0; i < blankSlots.length; i++) {
                blankSlots[i] = -1;
            }
            int patternLength = pattern.length();
            String filled = "";
            // Mask letters replace pattern characters wherever the mask is not '*', and the first
            // '$' cuts the pattern. At index prefixLength the mask is used only when the pattern
            // has a '*' there.
            for (int i = 0; i < patternLength && mask[i] != '$'; i++) {
                if (prefixLength > 0 && i == prefixLength) {
                    if (pattern.charAt(i) == '*' && mask[i] != '*') {
                        filled = filled + mask[i];
                    } else {
                        filled = filled + pattern.charAt(i);
                    }
                } else if (pattern.charAt(i) == '-') {
                    blankSlots[i] = 1;
                    if (mask[i] != '*') {
                        filled = filled + mask[i];
                    } else {
                        filled = filled + pattern.charAt(i);
                    }
                } else if (mask[i] != '*') {
                    filled = filled + mask[i];
                } else {
                    filled = filled + pattern.charAt(i);
                }
            }
            // The odometer needs each list's size to know when a cursor wraps.
            for (int i = 0; i <= GameState.candidateListIndex; i++) {
                if (GameState.candidateWordLists[i] != null) {
                    GameState.candidateListSizes[i] = GameState.candidateWordLists[i].length;
                }
            }
            match = GameState.findMatchingWord(filled, true);
            int usedLength = filled.length();
            if (match == "" || match == null) {
                boolean done = false;
                boolean exhausted = false;
                if (GameState.candidateListIndex < 0) {
                    exhausted = true;
                }
                // step through the candidate combinations like an odometer
                while (!done && !exhausted) {
                    int list = GameState.candidateListIndex;
                    for (int i = list; i >= 0; i--) {
                        GameState.candidateCursors[list]++;
                        if (GameState.candidateCursors[list] < GameState.candidateListSizes[list]) {
                            break;
                        }
                        GameState.candidateCursors[list] = 0;
                        // When the first list wraps too, every combination has been tried, so the
                        // pattern is cut at the last '-' before usedLength and all cursors
                        // restart; with no such '-' the search stops.
                        if (list == 0) {
                            exhausted = true;
                            if (usedLength > 0) {
                                for (int k = usedLength - 1; k > 0; k--) {
                                    if (blankSlots[k] == 1) {
                                        usedLength = k;
                                        exhausted = false;
                                        list = GameState.candidateListIndex;
                                        for (int r = list; r >= 0; r--) {
                                            GameState.candidateCursors[r] = 0;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        list--;
                    }
                    // The mask is rebuilt from the current cursors, each non-'*' position taking
                    // its letter from the next list at the offset computeMask recorded.
                    int listIndex = 0;
                    for (int i = 0; i < mask.length; i++) {
                        if (mask[i] != '*') {
                            int cursor = GameState.candidateCursors[listIndex];
                            if (GameState.candidateWordLists != null && GameState.candidateWordLists[listIndex] != null) {
                                String candidate = GameState.candidateWordLists[listIndex][cursor];
                                int offset = GameState.candidateCharOffsets[i];
                                listIndex++;
                                mask[i] = candidate.charAt(offset);
                            }
                        }
                    }
                    // Only the first usedLength positions are rebuilt, so trimmed optional cells
                    // drop out of the retry pattern.
                    String retry = "";
                    for (int i = 0; i < usedLength; i++) {
                        if (prefixLength > 0 && i == prefixLength) {
                            if (pattern.charAt(i) == '*' && mask[i] != '*') {
                                retry = retry + mask[i];
                            } else {
                                retry = retry + pattern.charAt(i);
                            }
                        } else if (mask[i] != '*') {
                            retry = retry + mask[i];
                        } else {
                            retry = retry + pattern.charAt(i);
                        }
                    }
                    if ((match = GameState.findMatchingWord(retry, true)) != "" && match != null) {
                        done = true;
                    } else {
                        done = false;
                    }
                }
            }
        }
        if (match != "") {
            char[] letters = new char[7];
            int count = 0;
            // Only letters that land on '*' or '-' positions need rack tiles, and at most 7 are
            // kept; the pattern must be at least as long as the match.
            for (int i = 0; i < match.length(); i++) {
                if (pattern.charAt(i) == '*' || pattern.charAt(i) == '-') {
                    char letter = match.charAt(i);
                    if (count >= letters.length) {
                        break;
                    }
                    letters[count] = letter;
                    count++;
                }
            }
            int letterCount = count;
            // Six needed letters leave one slot, which becomes a blank when blanks are enabled or
            // a random letter otherwise; with fewer, every free slot gets a random letter.
            if (count != 7) {
                if (count == 6) {
                    if (GameState.blanksEnabled) {
                        letters[6] = '*';
                    } else {
                        letters[6] = randomLetter();
                    }
                } else {
                    for (; count < letters.length; count++) {
                        letters[count] = randomLetter();
                    }
                }
            }
            // With blanks enabled, a roll below 3 of 100, or every time when forceBlank is set,
            // turns one of the first count letters into '*'.
            if (GameState.blanksEnabled && GameState.randomRange(0, 100) < (GameState.forceBlank ? 100 : 3)) {
                letters[GameState.randomRange(0, count)] = '*';
            }
            // move the surplus letters into the slots that are already taken
            if (GameState.rackSlots != 7) {
                int[] taken = new int[7];
                for (int i = 0; i < taken.length; i++) {
                    taken[i] = 0;
                }
                for (int i = 0; i < 7; i++) {
                    if (GameState.rackSlotStates[i] == 1 || GameState.rackSlotStates[i] == 0) {
                        taken[i] = 1;
                    }
                }
                char[] copy = new char[7];
                for (int i = 0; i < 7; i++) {
                    copy[i] = letters[i];
                }
                int front = 0;
                int back = 6;
                for (int i = 6; i >= 0; i--) {
                    if (taken[i] == 1) {
                        letters[i] = copy[back];
                        back--;
                    } else {
                        letters[i] = copy[front];
                        front++;
                    }
                }
            }
            // The letters become the preset rack and are copied into rackLetters, which must
            // already exist with at most 7 slots.
            GameState.presetRack = letters;
            applyPresetRack();
            // Only a full rack is shuffled, and never the first one, because rackInitialized is
            // set after the check; shuffle mode 0 transposes with 2, mode 1 with 3, and mode 2
            // shuffles the whole rack.
            if (GameState.rackSlots == 7) {
                if (GameState.rackInitialized) {
                    if (GameState.rackShuffleMode == 0) {
                        SaveManager.transposeChars(GameState.rackLetters, 2);
                    }
                    if (GameState.rackShuffleMode == 1) {
                        SaveManager.transposeChars(GameState.rackLetters, 3);
                    }
                    if (GameState.rackShuffleMode == 2) {
                        GameState.shuffleChars(GameState.rackLetters, 0, GameState.rackLetters.length, false, 1);
                    }
                }
                GameState.rackInitialized = true;
            }
            GameState.hintWord = match;
            if (letterCount > 0) {
                int x = GameState.targetX;
                int y = GameState.targetY;
                // In simple mode for directions 4 and 6 the offset is the run length minus one, so
                // the highlight starts at the run's far end.
                if (simpleMode && (direction == 4 || direction == 6)) {
                    runOffset = pathRun - 1;
                }
                // The start cell moves back past the prefix and the run offset, then one cell
                // along the final step when the path turned.
                if (prefixLength > 0) {
                    switch (direction) {
                        case 0:
                        case 4:
                            x -= prefixLength;
                            break;

                        case 2:
                        case 6:
                            y -= prefixLength;
                            break;

                        default:
                            break;
                    }
                }
                if (runOffset > 0) {
                    switch (direction) {
                        case 0:
                        case 4:
                            x -= runOffset;
                            break;

                        case 2:
                        case 6:
                            y -= runOffset;
                            break;

                        default:
                            break;
                    }
                }
                if (turned) {
                    if (turnDirection == 6) {
                        y--;
                    } else if (turnDirection == 2) {
                        y++;
                    }
                    if (turnDirection == 4) {
                        x--;
                    } else if (turnDirection == 0) {
                        x++;
                    }
                }
                // cellCount grows by one for each lettered cell passed, so the highlight spans the
                // new letters plus any existing letters between them. Example: three letters with
                // cells empty, lettered, empty, empty give 4.
                int steps = 0;
                int scanX = x;
                int scanY = y;
                int cellCount = letterCount;
                while (scanX >= GameState.boardMinX && scanX < GameState.boardMaxX
                        && scanY >= GameState.boardMinY && scanY < GameState.boardMaxY
                        && steps < cellCount) {
                    if (GameState.board[scanX][scanY].hasLetter(false)) {
                        cellCount++;
                    }
                    steps++;
                    switch (direction) {
                        case 0:
                        case 4:
                            scanX++;
                            break;

                        case 2:
                        case 6:
                            scanY++;
                            break;

                        default:
                            break;
                    }
                }
                // The old highlight loses flag bit 2 before the array is replaced, so no cell
                // stays marked.
                if (GameState.highlightedCells != null) {
                    for (int i = 0; i < GameState.highlightedCells.length; i++) {
                        if (GameState.highlightedCells[i] != null) {
                            GameState.highlightedCells[i].clearFlags(2);
                        }
                    }
                }
                GameState.highlightedCells = null;
                // highlightedCells and selectedCells share one array.
                GameState.highlightedCells = GameState.selectedCells = new Cell[cellCount];
                int stored = 0;
                // Filling stops at a board edge, so trailing entries can stay null, which the null
                // checks below allow for.
                while (x >= GameState.boardMinX && x < GameState.boardMaxX
                        && y >= GameState.boardMinY && y < GameState.boardMaxY
                        && stored < cellCount) {
                    GameState.highlightedCells[stored] = GameState.board[x][y];
                    stored++;
                    switch (direction) {
                        case 0:
                        case 4:
                            x++;
                            break;

                        case 2:
                        case 6:
                            y++;
                            break;

                        default:
                            break;
                    }
                }
                if (GameState.highlightedCells != null) {
                    for (int i = 0; i < GameState.highlightedCells.length; i++) {
                        if (GameState.highlightedCells[i] != null) {
                            GameState.highlightedCells[i].flags |= 2;
                        }
                    }
                }
            }
        } else {
            GameState.errorCode = 3000;
        }
        // Candidate lists are cleared on both the success and the no-match paths, so the next
        // search starts with none.
        clearCandidateLists();
        return canPlace;
    }

    static void setMoveDelta(int deltaX, int deltaY) {
        // The delta is read by updateViewScroll, which zeroes it for modes other than 2 and 4 and
        // when a scroll target is reached.
        GameState.moveDeltaX = deltaX;
        GameState.moveDeltaY = deltaY;
    }
}
