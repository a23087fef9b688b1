/**
 * Loads and saves game progress as fixed-layout byte records, decodes packed frame sets into
 * per-set short arrays, and keeps a strip of sprite selectors and its scroll position in step.
 * parseFrames fills frameTable and frameBackup for one set and marks referenced sprite tiles
 * through requestGuiSprite, so that loadGuiSprites can later load only those tiles. resetArrays
 * and resetGuiLayers clear these tables before sets are parsed. saveProgress, loadProgressState
 * and restoreProgress share one 382-byte record with the same offsets, and every loader writes a
 * fresh record when the stored one is missing or short. updateSelection advances every selector,
 * applies a pending target through setSpriteFrame, and shifts sprite positions when one of the two
 * arrow slots is chosen.
 */
final class SaveManager {

    /**
     * Decodes frame set frameSet from its raw bytes into frameTable and keeps a copy of every
     * frame in frameBackup. Each frame starts with an 8-byte header, and the header's first byte
     * selects how long the body is. When logUpdate is true the routine logs on entry and calls
     * closePack when it finishes.
     */
    static void parseFrames(final int frameSet, final boolean flag, final boolean logUpdate) {
        // openPack here is paired with closePack at the end of the method, so both calls depend on
        // logUpdate and stay balanced when the method returns normally.
        if (logUpdate) {
            GameState.openPack("/11");
        }
        final int setIndex = frameSet;
        // The bytes are loaded once and walked twice: the first pass only counts frames so the
        // arrays can be sized, and the second pass decodes them.
        final byte[] data = GameState.loadFrameData(frameSet);
        int frameCount = 0;
        int step = 0;
        // First pass: count the frames; each has an 8-byte header followed by a type-specific body
        for (int i = 0; i < data.length; i += step) {
            ++frameCount;
            // The type byte is masked to 0..255 before it is matched, so codes 201 to 210 compare
            // as unsigned values.
            final int type = GameState.readByte(data, i) & 0xFF;
            // A type not listed in the switch keeps next at i + 8, so this pass steps over the
            // header alone. For example, type 208 gives a step of 8 + 5 = 13.
            int next = i + 8;
            switch (type) {
                case 201: {
                    next += 9;
                    break;
                }
                case 202: {
                    next += 10;
                    break;
                }
                case 203: {
                    next += 14;
                    break;
                }
                case 204: {
                    next += 16;
                    break;
                }
                case 205: {
                    next += 19;
                    break;
                }
                case 206: {
                    next += 16;
                    break;
                }
                case 207: {
                    next += 23;
                    break;
                }
                case 208: {
                    next += 5;
                    break;
                }
                case 209: {
                    next += 4;
                    break;
                }
                case 210: {
                    next += 9;
                    break;
                }
            }
            // step feeds the loop increment. Counting stops once i reaches or passes data.length,
            // so a trailing partial frame is still counted.
            step = next - i;
        }
        int offset = 0;
        // Both tables for this set are replaced, which drops whatever an earlier parse of the same
        // set left there.
        GameState.frameTable[setIndex] = new short[frameCount][];
        GameState.frameBackup[setIndex] = new short[frameCount][];
        for (int index = 0; index < frameCount; ++index) {
            // In this pass offset advances only by the bytes each case reads, so each case must
            // consume exactly the body length that the first pass added for its type.
            final int type = GameState.readByte(data, offset) & 0xFF;
            // Each frame data holds 5 header slots plus frameSize(type) body slots. The highest
            // slot a case writes must stay below this size.
            final int size = 5 + GameState.frameSize(type);
            GameState.frameTable[setIndex][index] = new short[size];
            switch (type) {
                case 201: {
                    final short[] frame = GameState.frameTable[setIndex][index];
                    // Each case decodes the header into slots 0..4 and continues from the returned
                    // body offset. Type 201 then reads two shorts and five unsigned bytes, 9 bytes
                    // in all, which matches the first pass.
                    int pos = readFrameHeader(data, offset, frame);
                    frame[5] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[6] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[7] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[8] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[9] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[10] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[11] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    offset = pos;
                    break;
                }
                case 202: {
                    final short[] frame = GameState.frameTable[setIndex][index];
                    // Type 202 reads two shorts and six unsigned bytes, 10 bytes.
                    int pos = readFrameHeader(data, offset, frame);
                    frame[5] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[6] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[7] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[8] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[9] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[10] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[11] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[12] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    offset = pos;
                    break;
                }
                case 203: {
                    final short[] frame = GameState.frameTable[setIndex][index];
                    // Type 203 reads two shorts and ten unsigned bytes, 14 bytes.
                    int pos = readFrameHeader(data, offset, frame);
                    frame[5] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[6] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[7] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[8] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[9] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[10] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[11] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[12] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[13] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[14] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[15] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[16] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    offset = pos;
                    break;
                }
                case 204: {
                    final short[] frame = GameState.frameTable[setIndex][index];
                    // Type 204 reads two shorts, five unsigned bytes, three shorts and one
                    // unsigned byte, 16 bytes.
                    int pos = readFrameHeader(data, offset, frame);
                    frame[5] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[6] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[7] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[8] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[9] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[10] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[11] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[12] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[13] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[14] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[15] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    offset = pos;
                    break;
                }
                case 205: {
                    final short[] frame = GameState.frameTable[setIndex][index];
                    int pos = readFrameHeader(data, offset, frame);
                    // The addition binds before the mask, so the slot holds (22 + byte) & 0xFF.
                    // For example, a stored 3 becomes 25, which is the tile later handed to
                    // requestGuiSprite.
                    frame[5] = (short)(22 + GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[6] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[7] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[8] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[9] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[10] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[11] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[12] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[13] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[14] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[15] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[16] = GameState.readShort(data, pos);
                    pos += 2;
                    // Slot 17 is set to -1 rather than read, but its two bytes are still skipped,
                    // so the body totals 19 bytes.
                    frame[17] = -1;
                    pos += 2;
                    frame[18] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    offset = pos;
                    // requestGuiSprite subtracts 22 and marks that index in loadedFlags, so the
                    // value must lie between 22 and 22 + loadedFlags.length - 1.
                    if (GameState.frameTable[setIndex][index][5] >= 0) {
                        requestGuiSprite(GameState.frameTable[setIndex][index][5], true);
                    }
                    break;
                }
                case 206: {
                    final short[] frame = GameState.frameTable[setIndex][index];
                    int pos = readFrameHeader(data, offset, frame);
                    // Type 206 reads one unsigned byte, two shorts, seven unsigned bytes and two
                    // shorts, 16 bytes.
                    frame[5] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[6] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[7] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[8] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[9] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[10] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[11] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[12] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[13] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[14] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[15] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[16] = GameState.readShort(data, pos);
                    pos += 2;
                    offset = pos;
                    break;
                }
                case 207: {
                    final short[] frame = GameState.frameTable[setIndex][index];
                    int pos = readFrameHeader(data, offset, frame);
                    // Type 207 reads its 23 bytes without the 0xFF mask that most other cases
                    // apply, and slot 6 gets 22 added after its read.
                    frame[5] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[6] = (short)(22 + GameState.readByte(data, pos));
                    pos++;
                    frame[7] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[8] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[9] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[10] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[11] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[12] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[13] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[14] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[15] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[16] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[17] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[18] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[19] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[20] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[21] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[22] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[23] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[24] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[25] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[26] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[27] = (short)GameState.readByte(data, pos);
                    pos++;
                    offset = pos;
                    // For this type the sprite tile is in slot 6, not slot 5.
                    if (GameState.frameTable[setIndex][index][6] >= 0) {
                        requestGuiSprite(GameState.frameTable[setIndex][index][6], true);
                    }
                    break;
                }
                case 208: {
                    final short[] frame = GameState.frameTable[setIndex][index];
                    int pos = readFrameHeader(data, offset, frame);
                    // Type 208 keeps only one byte. The following four bytes are skipped so that
                    // the offset still moves by 5.
                    frame[5] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    pos += 2;
                    pos += 2;
                    offset = pos;
                    break;
                }
                case 209: {
                    final short[] frame = GameState.frameTable[setIndex][index];
                    int pos = readFrameHeader(data, offset, frame);
                    // Type 209 reads one short, then two bytes without masking, 4 bytes in all.
                    frame[5] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[6] = (short)GameState.readByte(data, pos);
                    pos++;
                    frame[7] = (short)GameState.readByte(data, pos);
                    pos++;
                    offset = pos;
                    break;
                }
                case 210: {
                    final short[] frame = GameState.frameTable[setIndex][index];
                    int pos = readFrameHeader(data, offset, frame);
                    // Type 210 reads one unsigned byte, then four shorts, 9 bytes.
                    frame[5] = (short)(GameState.readByte(data, pos) & 0xFF);
                    pos++;
                    frame[6] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[7] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[8] = GameState.readShort(data, pos);
                    pos += 2;
                    frame[9] = GameState.readShort(data, pos);
                    pos += 2;
                    offset = pos;
                    break;
                }
                default:
                    break;
            }
        }
        // Each backup row is a separate array of the same length as its table row, sized from the
        // type in slot 0 and filled slot by slot. Later writes to frameTable therefore leave the
        // decoded values in frameBackup, and the drawing and scrolling code reads from
        // frameBackup.
        for (int j = GameState.frameTable[setIndex].length - 1; j >= 0; --j) {
            final int frameLength = 5 + GameState.frameSize(GameState.frameTable[setIndex][j][0]);
            GameState.frameBackup[setIndex][j] = new short[frameLength];
            for (int k = frameLength - 1; k >= 0; --k) {
                GameState.frameBackup[setIndex][j][k] = GameState.frameTable[setIndex][j][k];
            }
        }
        if (logUpdate) {
            GameState.closePack();
        }
    }

    /**
     * -1 in pendingTarget is what updateSelection treats as nothing pending.
     */
    static void resetSelection() {
        GameState.pendingTarget = -1;
        GameState.activeTarget = -1;
    }

    /**
     * Each index marked by requestGuiSprite loads sprite i into sprites[i + 22], so tiles from 22
     * onward are filled only if a parsed frame referenced them. The frame sets that reference them
     * must be parsed before this runs.
     */
    static void loadGuiSprites() {
        for (int i = 0; i < GameState.loadedFlags.length; ++i) {
            if (GameState.loadedFlags[i]) {
                final boolean spriteOption = GameState.hasSpriteOption(i + 22);
                GameState.sprites[i + 22] = GameState.loadSprite(i, 1, spriteOption, false);
            }
        }
    }

    /**
     * Turns a sprite tile into its loadedFlags index. For example, tile 25 marks index 3. A tile
     * below 22, or one past the array length, throws.
     */
    static void requestGuiSprite(int tile, final boolean flag) {
        tile -= 22;
        GameState.loadedFlags[tile] = true;
    }

    /**
     * Reads only the header, the flag bits and the options from the gameplay record. A missing
     * record, or one shorter than 382 bytes, sets saveNeeded and writes a fresh record from the
     * current state instead.
     */
    static void loadProgress() {
        final byte[] record;
        if ((record = GameState.readRecord("WORDCRAFTER_GAMEPLAY")) == null || record.length < 382) {
            GameState.saveNeeded = true;
            saveProgress();
            return;
        }
        // The header is the five bytes at offsets 4..8, copied into stateBytes[0..4].
        final byte[] header = new byte[5];
        LoadingSteps.copySafely(record, 4, header, 0, 5);
        for (int i = 0; i < header.length; ++i) {
            GameState.stateBytes[i] = header[i];
        }
        final int[] bits = new int[5];
        // Word i of the flag bits is read from offset 109 + 4 * i, so the five words cover offsets
        // 109..128.
        for (int i = 0; i < 5; ++i) {
            bits[i] = GameState.readInt(record, 109 + (i << 2));
        }
        int bit = 0;
        // The flat bit index is j * 30 + k * 3 + l. For example, j = 1, k = 2, l = 0 gives bit 36,
        // which is bit 4 of word 1. Only 150 of the 160 stored bits are used.
        for (int j = 0; j < 5; ++j) {
            for (int k = 0; k < 10; ++k) {
                for (int l = 0; l < 3; ++l) {
                    final boolean bitSet = isBitSet(bit, bits);
                    GameState.flagBits[j][k][l] = (byte)(bitSet ? 1 : 0);
                    ++bit;
                }
            }
        }
        // Bit i of the options int sets optionFlags[i]. For example, 5 turns on flags 0 and 2.
        final int options = GameState.readInt(record, 129);
        for (int i = 0; i < GameState.optionFlags.length; ++i) {
            GameState.optionFlags[i] = (options & 1 << i) != 0;
        }
    }

    /**
     * Builds a type-205 frame in the same slot layout that parseFrames decodes for that type. The
     * sprite tile comes from template[6], and the two state-dependent values come from template[7
     * + 4 * state] and template[8 + 4 * state], so state 2 reads template[15] and template[16].
     * Slot 4 gets the body size, slot 17 the owner and slot 18 template[5]. template must be long
     * enough for the chosen state.
     */
    static short[] buildFrame(final int id, final int owner, final int x, final int y, final short[] template, final int state) {
        final int frameSize;
        final short[] frame = new short[(frameSize = GameState.frameSize(205)) + 5];
        frame[0] = 205;
        frame[1] = (short)id;
        frame[2] = (short)x;
        frame[3] = (short)y;
        frame[4] = (short)frameSize;
        frame[5] = template[6];
        frame[6] = -1;
        frame[7] = template[7 + (state << 2)];
        frame[8] = template[8 + (state << 2)];
        frame[9] = 1;
        frame[10] = 1;
        frame[11] = 0;
        frame[12] = 0;
        frame[13] = 0;
        frame[14] = 0;
        frame[15] = 0;
        frame[16] = 0;
        frame[17] = (short)owner;
        frame[18] = template[5];
        return frame;
    }

    /**
     * Forwards to placeSprite with its two trailing arguments fixed at 0.
     */
    static void drawSprite(final int slot, final int set, final int index, final int x, final int y, final int flags) {
        GameState.placeSprite(slot, set, index, x, y, flags, 0, 0);
    }

    /**
     * Each word holds 32 bits: bit / 32 picks the int and bit & 0x1F the position. For example,
     * bit 37 tests bit 5 of words[1]. A bit past words.length * 32 throws.
     */
    static boolean isBitSet(final int bit, final int[] words) {
        return (words[bit / 32] & 1 << (bit & 0x1F)) != 0;
    }

    /**
     * Replaces the selector in slot with one built on sprites[frame[5]]. The animation in frame[7]
     * is started only when it is 0 or more.
     */
    static void initSprite(final int slot, final short[] frame) {
        GameState.selectors[slot] = new Selector(GameState.sprites[frame[5]], 0, 0);
        if (frame[7] > -1) {
            GameState.selectors[slot].setAnim(frame[7], -1);
        }
    }

    /**
     * Fills an array with 0..max, shuffles it and keeps the first count entries, so the result
     * holds count distinct values from 0..max. For example, count 3 and max 9 picks three of ten.
     * A count above max + 1 throws while copying.
     */
    static int[] shuffledIndices(final int count, final int first, final int max) {
        final int[] indices = new int[max + 1];
        for (int i = 0; i < indices.length; ++i) {
            indices[i] = i + 0;
        }
        shuffle(indices);
        final int[] result = new int[count];
        for (int j = 0; j < result.length; ++j) {
            result[j] = indices[j];
        }
        return result;
    }

    static void transposeChars(final char[] chars, final int columns) {
        final int length;
        // A copy is taken first because chars is overwritten in place while the blocks are read.
        final char[] original = new char[length = chars.length];
        for (int i = 0; i < length; ++i) {
            original[i] = chars[i];
        }
        final int[] columnSizes = new int[columns];
        int column = 0;
        // Sizes are dealt round-robin, so 7 chars over 3 columns gives sizes 3, 2 and 2, and
        // earlier blocks are at most one longer.
        for (int j = 0; j < length; ++j) {
            columnSizes[column]++;
            if (++column >= columns) {
                column = 0;
            }
        }
        final int[] columnStarts = new int[columns];
        columnStarts[0] = 0;
        // Starts are running sums of the sizes: 0, 3 and 5 for the example above.
        for (int k = 1; k < columns; ++k) {
            columnStarts[k] = columnSizes[k - 1] + columnStarts[k - 1];
        }
        final int[] order = new int[columns];
        for (int l = 0; l < columns; ++l) {
            order[l] = l;
        }
        int shuffled = 0;
        // Reshuffle until the column order is no longer ascending
        while (shuffled == 0) {
            shuffle(order);
            // One descending neighbour pair is enough to stop, so any order other than the
            // identity is accepted. columns must be at least 2 for this loop to end.
            for (int m = 0; m < order.length - 1; ++m) {
                if (order[m] > order[m + 1]) {
                    shuffled = 1;
                }
            }
        }
        // Whole blocks are written back in shuffled order. For example, with order [2, 0, 1],
        // "ABCDEFG" becomes "FG" + "ABC" + "DE" = "FGABCDE".
        int target = 0;
        for (int n = 0; n < columns; ++n) {
            final int source = order[n];
            for (int start = columnStarts[source], p = 0; p < columnSizes[source]; ++p) {
                chars[target] = original[start + p];
                ++target;
            }
        }
    }

    /**
     * layouts and frameTable point to the same 40-entry array, so a set parsed into frameTable is
     * also visible through layouts. Set indices passed to parseFrames must be below 40.
     */
    static void resetArrays() {
        GameState.frameBackup = new short[40][][];
        GameState.layouts = GameState.frameTable = new short[40][][];
        for (int i = 0; i < 40; ++i) {
            GameState.frameBackup[i] = null;
            GameState.frameTable[i] = null;
        }
        GameState.altLayout = false;
        resetGuiLayers();
    }

    /**
     * Writes the whole 382-byte gameplay record. Layout: 4 header, 9 level states (50), 59 level
     * data (50), 109 flag bits (5 ints), 129 options, 133 stats followed by challengeScore, 377 challengeBest.
     */
    static void saveProgress() {
        final byte[] record = new byte[382];
        final byte[] header = new byte[5];
        for (int i = 0; i < header.length; ++i) {
            header[i] = GameState.stateBytes[i];
        }
        LoadingSteps.copySafely(header, 0, record, 4, 5);
        final byte[] levelStates = new byte[50];
        // The first cell of each row is always saved as 3. Other cells keep 1, 2 or 3, and any
        // other value becomes -1. Cell (i, j) lands at byte 9 + i * 10 + j, so more than five rows
        // overflow the 50-byte block and throw.
        for (int i = 0; i < GameState.gridFlags.length; ++i) {
            for (int j = 0; j < 10; ++j) {
                if (j == 0) {
                    levelStates[j + i * 10] = 3;
                }
                else {
                    byte state = -1;
                    if (GameState.gridFlags[i][j] == 3) {
                        state = 3;
                    }
                    else if (GameState.gridFlags[i][j] == 2) {
                        state = 2;
                    }
                    else if (GameState.gridFlags[i][j] == 1) {
                        state = 1;
                    }
                    levelStates[j + i * 10] = state;
                }
            }
        }
        LoadingSteps.copySafely(levelStates, 0, record, 9, 50);
        final byte[] levelData = new byte[50];
        for (int k = 0; k < GameState.gridData.length; ++k) {
            for (int l = 0; l < 10; ++l) {
                levelData[l + k * 10] = GameState.gridData[k][l];
            }
        }
        LoadingSteps.copySafely(levelData, 0, record, 59, 50);
        // The packing mirrors the loaders' bit order, j * 30 + k * 3 + l. bits starts at zero, so
        // only set flags need OR-ing in.
        final int[] bits = new int[5];
        int bit = 0;
        for (int j = 0; j < 5; ++j) {
            for (int k = 0; k < 10; ++k) {
                for (int l = 0; l < 3; ++l) {
                    if (GameState.flagBits[j][k][l] != 0) {
                        bits[bit / 32] |= 1 << (bit & 0x1F);
                    }
                    ++bit;
                }
            }
        }
        for (int i = 0; i < 5; ++i) {
            GameState.writeInt(record, 109 + (i << 2), bits[i]);
        }
        int options = 0;
        // Flag i becomes bit i of the options int, the inverse of the loaders' decoding.
        for (int i = 0; i < GameState.optionFlags.length; ++i) {
            if (GameState.optionFlags[i]) {
                options |= 1 << i;
            }
        }
        GameState.writeInt(record, 129, options);
        int statIndex = 0;
        for (int i = 0; i < GameState.statsTable.length; ++i) {
            for (int j = 0; j < GameState.statsTable[i].length; ++j) {
                // Stats are written row by row, four bytes each. challengeScore follows at the next
                // free int, and the stats plus challengeScore must end by 377 to avoid overwriting
                // challengeBest.
                GameState.writeInt(record, 133 + (statIndex << 2), GameState.statsTable[i][j]);
                ++statIndex;
            }
        }
        // challengeScore follows the last stat. For example, a table of 60 stats fills offsets
        // 133..372 and puts challengeScore at 373..376, just before challengeBest at 377.
        GameState.writeInt(record, 133 + (statIndex << 2), GameState.challengeScore);
        GameState.writeInt(record, 377, GameState.challengeBest);
        // The record is written under the same name that every loader reads.
        GameState.writeRecord("WORDCRAFTER_GAMEPLAY", record);
    }

    static void drawLayoutFrame(final int set, final int index, final int layer, final int mode) {
        // Draws the decoded copy from frameBackup, not the possibly modified frameTable row.
        GameState.drawGuiFrame(set, GameState.frameBackup[set][index], 0, mode);
    }

    /**
     * Sets a slot's kind and refreshes its sprite attributes from a level data row. Slots below
     * spriteCount use levelDataA row slot * 2 when altLayout is set, and row 0 otherwise. Higher
     * slots use levelDataB[slot - spriteCount]. Column 6 gives the sprite tile, and columns 7 + 4
     * * kind and 8 + 4 * kind give slots 7 and 8. For example, kind 1, altLayout and slot 3 read
     * row 6, columns 11 and 12.
     */
    public static void setSpriteFrame(final int index, final int kind) {
        GameState.spriteKind[index] = (short)kind;
        final short current = GameState.spriteKind[index];
        final int slot = index;
        final int layoutRow = GameState.altLayout ? slot << 1 : 0;
        if (slot < GameState.spriteCount) {
            GameState.spriteAttrs[slot][5] = GameState.levelDataA[layoutRow][6];
            GameState.spriteAttrs[slot][7] = GameState.levelDataA[layoutRow][7 + (current << 2)];
            GameState.spriteAttrs[slot][8] = GameState.levelDataA[layoutRow][8 + (current << 2)];
        }
        else {
            final int extraIndex = slot - GameState.spriteCount;
            GameState.spriteAttrs[slot][5] = GameState.levelDataB[extraIndex][6];
            GameState.spriteAttrs[slot][7] = GameState.levelDataB[extraIndex][7 + (current << 2)];
            GameState.spriteAttrs[slot][8] = GameState.levelDataB[extraIndex][8 + (current << 2)];
        }
        // The reference comparison rebuilds the selector only when its sprite changes, otherwise
        // the running selector is kept.
        if (GameState.selectors[index].sprite != GameState.sprites[GameState.spriteAttrs[index][5]]) {
            GameState.selectors[index] = new Selector(GameState.sprites[GameState.spriteAttrs[index][5]], 0, 0);
        }
        // The animation is restarted only when the frame differs. Kind 2 passes 1 as the second
        // argument, and every other kind passes -1.
        if (GameState.selectors[index].frame != GameState.spriteAttrs[index][7]) {
            GameState.selectors[index].setAnim(GameState.spriteAttrs[index][7], kind == 2 ? 1 : -1);
        }
        // Only regular slots also refresh spriteStats slots 7 and 8, from columns 9 + 4 * kind and
        // 10 + 4 * kind. For example, kind 1 reads columns 13 and 14.
        if (index < GameState.spriteCount) {
            final int row = GameState.altLayout ? index << 1 : 0;
            GameState.spriteStats[index][7] = GameState.levelDataA[row][9 + (kind << 2)];
            GameState.spriteStats[index][8] = GameState.levelDataA[row][10 + (kind << 2)];
        }
    }

    /**
     * Full load: header, grid states, grid data, flag bits, options, stats, challengeScore and challengeBest.
     * It uses the same offsets saveProgress writes. A short or missing record resets it instead.
     */
    static void loadProgressState() {
        final byte[] record;
        if ((record = GameState.readRecord("WORDCRAFTER_GAMEPLAY")) == null || record.length < 382) {
            GameState.saveNeeded = true;
            saveProgress();
            return;
        }
        final byte[] header = new byte[5];
        LoadingSteps.copySafely(record, 4, header, 0, 5);
        for (int i = 0; i < header.length; ++i) {
            GameState.stateBytes[i] = header[i];
        }
        final byte[] levelStates = new byte[50];
        LoadingSteps.copySafely(record, 9, levelStates, 0, 50);
        for (int i = 0; i < GameState.gridFlags.length; ++i) {
            for (int j = 0; j < 10; ++j) {
                // Raw bytes are stored back, so a -1 written by saveProgress comes back as -1.
                GameState.gridFlags[i][j] = levelStates[j + i * 10];
            }
        }
        final byte[] levelData = new byte[50];
        LoadingSteps.copySafely(record, 59, levelData, 0, 50);
        for (int k = 0; k < GameState.gridData.length; ++k) {
            for (int l = 0; l < 10; ++l) {
                GameState.gridData[k][l] = levelData[l + k * 10];
            }
        }
        // The grid must be loaded before this step. For the current worldIndex row, each cell in
        // state 3 or 2 whose doorData[i][5] is non-negative is placed on the board, so doorData
        // needs at least 10 rows.
        for (int i = 0; i < 10; ++i) {
            if ((GameState.gridFlags[GameState.worldIndex][i] == 3 || GameState.gridFlags[GameState.worldIndex][i] == 2) && GameState.doorData[i][5] >= 0) {
                BoardUtils.placeObject(-1, GameState.doorData[i][5], true);
            }
        }
        final int[] bits = new int[5];
        for (int i = 0; i < 5; ++i) {
            bits[i] = GameState.readInt(record, 109 + (i << 2));
        }
        int bit = 0;
        for (int j = 0; j < 5; ++j) {
            for (int k = 0; k < 10; ++k) {
                for (int l = 0; l < 3; ++l) {
                    final boolean bitSet = isBitSet(bit, bits);
                    GameState.flagBits[j][k][l] = (byte)(bitSet ? 1 : 0);
                    ++bit;
                }
            }
        }
        final int options = GameState.readInt(record, 129);
        for (int i = 0; i < GameState.optionFlags.length; ++i) {
            GameState.optionFlags[i] = (options & 1 << i) != 0;
        }
        int statIndex = 0;
        for (int i = 0; i < GameState.statsTable.length; ++i) {
            for (int j = 0; j < GameState.statsTable[i].length; ++j) {
                GameState.statsTable[i][j] = GameState.readInt(record, 133 + (statIndex << 2));
                ++statIndex;
            }
        }
        // This offset depends on the total size of statsTable, so the table must have the same
        // shape as when the record was written, or challengeScore is read from another place.
        GameState.challengeScore = GameState.readInt(record, 133 + (statIndex << 2));
        GameState.challengeBest = GameState.readInt(record, 377);
    }

    /**
     * Writes the 65-byte system record: flags at 0, 2, 4, 7 and 8, index at 9, level at 13,
     * savedCounter at 17 and savedTotal at 21.
     */
    static void saveSystem() {
        // Bytes not set below stay 0 in the new array.
        final byte[] data = new byte[65];
        data[0] = (byte)(GameState.saveNeeded ? 1 : 0);
        data[2] = (byte)(GameState.isFirstRun ? 1 : 0);
        data[4] = (byte)Selector.soundSetting;
        data[7] = (byte)GameState.settingLevel;
        data[8] = (byte)(GameState.tutorialEnabled ? 1 : 0);
        // A pending level takes precedence over the current one, so a level change not yet applied
        // is the one stored.
        if (GameState.pendingLevel > -1) {
            GameState.writeInt(data, 13, GameState.pendingLevel);
            GameState.writeInt(data, 9, GameState.pendingWorld);
        }
        else {
            GameState.writeInt(data, 13, GameState.levelIndex);
            GameState.writeInt(data, 9, GameState.worldIndex);
        }
        GameState.writeInt(data, 21, GameState.savedTotal);
        GameState.writeInt(data, 17, GameState.savedCounter);
        GameState.writeRecord("WORDCRAFTER_SYSTEM", data);
    }

    static void drawSoftKeyLabel(final int spriteId, final int x, final int index, final int y, final int flags) {
        // Looks up the text for spriteId and draws it with frame index of set 6 from frameBackup,
        // so set 6 must be parsed before this is called.
        GameState.drawFrameLabel(GameState.getText(spriteId, true), 6, GameState.frameBackup[6][index], 0, 0, -1);
    }

    private static void shuffle(final int[] array) {
        // Shuffles the whole array in place.
        GameState.shuffleArray(array, 0, array.length, false, 1);
    }

    static void restoreProgress(final boolean includeGrid) {
        byte[] record;
        if ((record = GameState.readRecord("WORDCRAFTER_GAMEPLAY")) == null || record.length < 382) {
            GameState.saveNeeded = true;
            saveProgress();
            // After a fresh record is written it is read back, so the copies below always take
            // from a stored record.
            record = GameState.readRecord("WORDCRAFTER_GAMEPLAY");
        }
        final byte[] output = new byte[382];
        final byte[] header = new byte[5];
        // The header comes from the current stateBytes, with 2 and 3 turned into 4. For example,
        // {1, 3, 0, 2, 4} is written as {1, 4, 0, 4, 4}.
        for (int i = 0; i < header.length; ++i) {
            header[i] = GameState.stateBytes[i];
            if (header[i] == 2 || header[i] == 3) {
                header[i] = 4;
            }
        }
        LoadingSteps.copySafely(header, 0, output, 4, 5);
        if (includeGrid) {
            final byte[] levelStates = new byte[50];
            for (int i = 0; i < GameState.gridFlags.length; ++i) {
                for (int j = 0; j < 10; ++j) {
                    if (j == 0) {
                        levelStates[j + i * 10] = 3;
                    }
                    else {
                        // Unlike saveProgress, cells after the first are written as they are
                        // rather than mapped to -1.
                        levelStates[j + i * 10] = (byte)GameState.gridFlags[i][j];
                    }
                }
            }
            LoadingSteps.copySafely(levelStates, 0, output, 9, 50);
            final byte[] levelData = new byte[50];
            for (int k = 0; k < GameState.gridData.length; ++k) {
                for (int l = 0; l < 10; ++l) {
                    levelData[l + k * 10] = GameState.gridData[k][l];
                }
            }
            LoadingSteps.copySafely(levelData, 0, output, 59, 50);
        }
        else {
            // Without includeGrid the stored grid blocks are carried over unchanged.
            LoadingSteps.copySafely(record, 9, output, 9, 50);
            LoadingSteps.copySafely(record, 59, output, 59, 50);
        }
        // Flag bits, options, stats with challengeScore, and challengeBest are copied unchanged
        // from the stored record. 244 bytes is 61 ints.
        LoadingSteps.copySafely(record, 109, output, 109, 20);
        LoadingSteps.copySafely(record, 129, output, 129, 4);
        LoadingSteps.copySafely(record, 133, output, 133, 244);
        LoadingSteps.copySafely(record, 377, output, 377, 4);
        GameState.writeRecord("WORDCRAFTER_GAMEPLAY", output);
    }

    /**
     * Drops the sprite of every flagged tile, using the same +22 mapping as loadGuiSprites.
     */
    static void unloadGuiSprites() {
        // Only the sprite references are cleared. The flags stay set, so loadGuiSprites reloads
        // the same tiles.
        for (int i = 0; i < GameState.loadedFlags.length; ++i) {
            if (GameState.loadedFlags[i]) {
                GameState.sprites[i + 22] = null;
            }
        }
    }

    // Reads the 8-byte frame header into slots 0..4 and returns the offset after it
    private static int readFrameHeader(final byte[] data, int offset, final short[] frame) {
        // The header is one type byte, three shorts and one more byte, 8 bytes in all.
        frame[0] = (short)(GameState.readByte(data, offset) & 0xFF);
        offset++;
        frame[1] = GameState.readShort(data, offset);
        offset += 2;
        frame[2] = GameState.readShort(data, offset);
        offset += 2;
        frame[3] = GameState.readShort(data, offset);
        offset += 2;
        frame[4] = (short)(GameState.readByte(data, offset) & 0xFF);
        offset++;
        return offset;
    }

    public static void updateSelection() {
        if (GameState.activeSlot <= -1) {
            return;
        }
        // Input is processed only when no target is pending, or when phase is 31.
        if (GameState.pendingTarget < 0 || GameState.phase == 31) {
            BoardUtils.processInput();
        }
        GameState.flushState(true);
        final int elapsed = GameState.elapsed;
        int count = GameState.spriteCount;
        // The two arrow slots after the regular sprites are updated only when both levelDataB
        // entries exist.
        if (GameState.levelDataB[0] != null && GameState.levelDataB[1] != null) {
            count += 2;
        }
        for (int i = 0; i < count; ++i) {
            GameState.selectors[i].update(elapsed);
        }
        if (GameState.pendingTarget > -1) {
            // A pending target of kind 4 cancels the selection without applying anything.
            if (GameState.spriteKind[GameState.pendingTarget] == 4) {
                resetSelection();
                return;
            }
            // Arrow slots apply at once. A regular slot waits until its selector reports isDone.
            if (GameState.pendingTarget == GameState.spriteCount || GameState.pendingTarget == GameState.spriteCount + 1
                    || (GameState.pendingTarget > -1 && GameState.selectors[GameState.pendingTarget].isDone())) {
                // The pending target becomes active and is set to kind 1. For a regular slot both
                // targets stay set after this.
                setSpriteFrame(GameState.activeTarget = GameState.pendingTarget, 1);
                // The two slots after the regular sprites are the scroll arrows
                if (GameState.activeTarget == GameState.spriteCount || GameState.activeTarget == GameState.spriteCount + 1) {
                    final boolean forward = GameState.activeTarget == GameState.spriteCount + 1;
                    final int previousScroll = GameState.scrollX;
                    // One scroll step moves sprites by the cell size plus the gap, read from slots
                    // 9 and 10 of the current frame's backup.
                    final short cellSize = GameState.frameBackup[GameState.curRow][GameState.curCol][9];
                    final short cellGap = GameState.frameBackup[GameState.curRow][GameState.curCol][10];
                    if (forward) {
                        // The step is at most 1 and never scrolls past spriteCount - viewSize. For
                        // example, with spriteCount 8, viewSize 5 and scrollX 2, step is 1 and
                        // scrollX becomes 3. At 3 the step is 0, scrollX stays put and nothing
                        // shifts.
                        final int step = 1 < GameState.spriteCount - (GameState.scrollX + GameState.viewSize) ? 1 : GameState.spriteCount - (GameState.scrollX + GameState.viewSize);
                        GameState.scrollX = GameState.spriteCount - GameState.viewSize < GameState.scrollX + step ? GameState.spriteCount - GameState.viewSize : GameState.scrollX + step;
                        if (previousScroll != GameState.scrollX) {
                            for (int i = 0; i < GameState.spriteCount; ++i) {
                                // Only the regular sprites shift, in both spriteAttrs and
                                // spriteStats slot 3. The arrow slots keep their positions.
                                final int shift = -(cellSize + cellGap) * step;
                                GameState.spriteAttrs[i][3] += shift;
                                GameState.spriteStats[i][3] += shift;
                            }
                        }
                    }
                    else {
                        // Going back, the step is min(1, scrollX), so at scrollX 0 nothing moves.
                        final int step = 1 < GameState.scrollX ? 1 : GameState.scrollX;
                        GameState.scrollX = 0 > GameState.scrollX - step ? 0 : GameState.scrollX - step;
                        if (previousScroll != GameState.scrollX) {
                            for (int i = 0; i < GameState.spriteCount; ++i) {
                                final int shift = (cellSize + cellGap) * step;
                                GameState.spriteAttrs[i][3] += shift;
                                GameState.spriteStats[i][3] += shift;
                            }
                        }
                    }
                    // dirty is set even when the scroll did not change, and both targets are
                    // cleared after an arrow press.
                    GameState.dirty = true;
                    GameState.activeTarget = -1;
                    GameState.pendingTarget = -1;
                    resetSelection();
                }
            }
        }
    }

    static void resetGuiLayers() {
        // A fresh 10-entry array means requestGuiSprite then accepts tiles 22..31 only.
        GameState.loadedFlags = new boolean[10];
        for (int i = 0; i < GameState.loadedFlags.length; ++i) {
            GameState.loadedFlags[i] = false;
        }
        GameState.spriteMap = null;
        GameState.levelDataA = null;
        // selectors and levelDataA are dropped here, so they must be rebuilt before
        // updateSelection or setSpriteFrame uses them.
        GameState.selectors = null;
    }
}
