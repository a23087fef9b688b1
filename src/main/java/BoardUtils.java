/*
 * Static helpers for a game's world map, menus and puzzle board. They build a code string from a
 * name through a character table, load a world's door and box records from a packed resource and
 * link them by index, and draw the map, door labels and board cells. They also turn key presses
 * into commands that move cursors, place or pick up units and choose doors. Most methods read and
 * write shared static fields on Game, so call order matters: loadWorldMap must fill doorData and
 * boxData before drawMap, drawLabel, pickSprite, pickFrame or hasFlag index them. selectCommand
 * sets Game.command, which processInput, moveCursor and drawBoardCursor then read, and renderScene
 * draws cells through drawCell and queues some for a second pass over the frame image.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Declares no fields; all state its methods change lives in static fields of other classes,
 * chiefly Game.
 */
public final class BoardUtils {
  /**
   * Maps each character of the lowercased name through Game.charTable to the byte at the same
   * position in Game.charCodes, drops characters not found in the table, adds 65 to each code and
   * returns the bytes as a String in the default charset. Example: if 'a' sits at table position 3
   * and charCodes[3] is 2, an 'a' yields byte 67, which is 'C' in ASCII-compatible charsets.
   */
  static String toCodeString(String fullName) {
    // toLowerCase uses the default locale, so the table is matched against lowercase characters
    // only.
    String lowerName = fullName.toLowerCase();

    // Receives a copy of the filled prefix of codes.
    byte[] usedCodes;

    // Sized at twice the name length and pre-filled with -1; only the first codeCount slots are
    // ever written, so the -1 fill marks unused space.
    byte[] codes = new byte[lowerName.length() << 1];

    for (int i = 0; i < codes.length; i++) {
      codes[i] = -1;
    }
    // Number of codes written so far, which is also the next free slot in codes.
    int codeCount = 0;

    for (int j = 0; j < lowerName.length(); j++) {
      // Stays -1 when the character is not in the table, and that character is then skipped.
      byte tableIndex = -1;
      char currentCharacter = lowerName.charAt(j);

      // Linear search; the first matching table position wins when a character appears more than
      // once. tableIndex is a byte, so only the first 128 table entries can be matched as
      // non-negative ids.
      for (int k = 0; k < Game.charCount; k++) {
        if (currentCharacter == Game.charTable[k]) {
          tableIndex = (byte) k;
          break;
        }
      }
      // Only matched characters are stored, so codeCount can be smaller than the name length; at
      // most one code is written per character, so codes is never filled past its first half.
      if (tableIndex >= 0) {
        // charCodes is indexed by table position, so it needs an entry for every table position
        // that can match.
        codes[codeCount] = Game.charCodes[tableIndex];
        codeCount++;
      }
    }
    // Copies the used prefix out and back, leaving codes exactly codeCount long so the
    // resulting String has no trailing bytes.
    usedCodes = new byte[codeCount];
    for (int k = 0; k < codeCount; k++) {
      usedCodes[k] = codes[k];
    }
    codes = new byte[codeCount];
    for (int m = 0; m < codeCount; m++) {
      codes[m] = usedCodes[m];
    }
    // The loop ends at the first code equal to -1, so that code and every later one keep their raw
    // value.
    for (int n = 0; n < codeCount && codes[n] != -1; n++) {
      // Compound byte addition wraps: a code of 63 becomes 128, which is stored as -128.
      codes[n] += 65;
    }
    // An empty name, or one with no characters in the table, gives an empty String.
    return new String(codes);
  }

  /**
   * Marks the box as occupied (column 3 = 1). With chainOnly false it records the box against the
   * placement and starts a selector animation there; with chainOnly true it only walks the chain of
   * linked boxes through column 5, marking each one.
   */
  static void placeObject(int placement, int box, boolean chainOnly) {
    // Column 3 is set before the branch, so the direct call and every recursive chain call mark
    // their own box.
    Game.boxData[box][3] = 1;

    int selectorSlot = -1;
    if (!chainOnly) {
      // Placement column 1 records the box index and column 3 is reset to 0.
      Game.placements[placement][1] = (short) box;
      Game.placements[placement][3] = 0;

      // First free or finished selector slot.
      for (int i = 0; i < Game.selectors.length; i++) {
        if (Game.selectors[i] == null || Game.selectors[i].isFinished()) {
          selectorSlot = i;
          break;
        }
        // Reset on every slot that is taken, so selectorSlot stays -1 when no slot is free; the
        // Game.selectors store below then indexes with -1 and throws.
        selectorSlot = -1;
      }
      // Box column 7 records which selector slot animates this box.
      Game.boxData[box][7] = (short) selectorSlot;
      // The new selector uses sprite 16 at the origin and replaces a finished selector if that
      // slot held one.
      Game.selectors[selectorSlot] = new Selector(Game.sprites[16], 0, 0);
      Game.selectors[selectorSlot].setAnimation(0, 1);
    } else {
      // Follow the chain of linked boxes.
      if (Game.boxData[box][5] > -1) {
        // Recursion passes chainOnly true, so only the first call assigns the placement and a
        // selector; the walk ends at a box whose column 5 is -1, which loadWorldMap leaves on
        // boxes with no link.
        placeObject(placement, Game.boxData[box][5], true);
      }
    }
  }

  /**
   * Always calls Game.redraw with true as its first argument; flag2 and flag3 are passed through
   * unchanged.
   */
  static void refreshMap(boolean useBackground, boolean flag2, boolean flag3) {
    Game.redraw(true, flag2, flag3);
  }

  /**
   * Turns a pending scroll request into the camera-moved flag; with no request pending it changes
   * nothing, so calling it again has no effect.
   */
  static void clearPendingScroll() {
    if (Game.scrollRequested) {
      Game.scrollRequested = false;
      Game.cameraMoved = true;
    }
  }

  /**
   * Draws the world map: every layer-0 tile at 16-pixel spacing, then tile frames 0 and 1 a second
   * time, then the world's name text, then each loaded door with its letter.
   */
  static void drawMap() {
    // Columns 2 and 3 of layer 0 give the map size in tiles.
    int horizontalTiles = Selector.layerInfo[0][2];
    int verticalTiles = Selector.layerInfo[0][3];
    int i;
    int y;
    int index;
    int px;
    int py;

    for (i = 0; i < horizontalTiles; i++) {
      for (y = 0; y < verticalTiles; y++) {
        index = Selector.getTile(0, i, y);
        // Shifting by 4 multiplies by 16: tile (3, 2) is drawn at (48, 32).
        px = i << 4;
        py = y << 4;

        Game.sprites[Game.levelTileSprites[Game.mapWorld]].drawFrame(
          Game.graphics, index, px, py, 0, 0, 0
        );
      }
    }

    // The second pass draws frames 0 and 1 again at the same positions, after every other tile of
    // the layer has been drawn.
    for (i = 0; i < horizontalTiles; i++) {
      for (y = 0; y < verticalTiles; y++) {
        index = Selector.getTile(0, i, y);

        if (index == 0 || index == 1) {
          px = i << 4;
          py = y << 4;

          Game.sprites[Game.levelTileSprites[Game.mapWorld]].drawFrame(
            Game.graphics, index, px, py, 0, 0, 0
          );
        }
      }
    }

    // Text id is 159 plus the selected world, so world 2 reads text 161.
    index = 159 + Game.selectedWorld;

    // Drawn with sprite 33 and centred on the point (120, 15).
    Game.drawString(Game.getText(index, true), 33, 120, 15, Graphics.HCENTER | Graphics.VCENTER);

    for (int door = 0; door < Game.doorData.length; door++) {
      // Rows left unfilled by loadWorldMap hold -1 in column 4, while loading sets 0 or 4, so only
      // loaded doors are drawn.
      if (Game.doorData[door][4] > -1) {
        Game.drawDoor(door, true, false, false);
        // Labels here are drawn without the selector-layer offset.
        drawLabel(door, false, false);
      }
    }
  }

  /**
   * Draws one map cell: a checkerboard ground frame, then the tile frame chosen by type.
   * largeTiles selects 32-pixel cells instead of 16-pixel ones, and everything is shifted by the
   * layer-0 unit offset.
   */
  private static void drawCell(int column, int row, int type, int variant, int frame,
                               boolean largeTiles, boolean drawTail) {
    Graphics g2d = Game.graphics;

    // Only its sign is used below: spriteIndex above -1 is required before the type frame is
    // drawn.
    int spriteIndex = Cell.spriteFor(type, Game.levelWorld, largeTiles);
    int typeFrame = Cell.frameFor(type);
    // The ground frames and the type frame all come from this one per-world sprite.
    byte spriteId = Game.tileSpriteIds[Game.levelWorld];
    // The layer-0 unit offset is added to every draw position in this method.
    int shiftX = Actor.offsetX(0, true);
    int shiftY = Actor.offsetY(0, true);
    // Example: column 3 gives x 48 with 16-pixel cells and 96 with 32-pixel cells, before the
    // offset.
    int posX = column * (largeTiles ? 32 : 16);
    int posY = row * (largeTiles ? 32 : 16);

    // Checkerboard ground pattern.
    if (column % 2 == 0) {
      // Cells whose column and row parity match get frame 4; mismatched cells get frame 3, and
      // only with 16-pixel cells, so 32-pixel mismatched cells get no ground frame.
      if (row % 2 == 0) {
        Game.sprites[spriteId].drawFrame(g2d, 4, posX + shiftX, posY + shiftY, 0, 0, 0);
      } else if (!largeTiles) {
        Game.sprites[spriteId].drawFrame(g2d, 3, posX + shiftX, posY + shiftY, 0, 0, 0);
      }
    } else if (row % 2 == 0) {
      if (!largeTiles) {
        Game.sprites[spriteId].drawFrame(g2d, 3, posX + shiftX, posY + shiftY, 0, 0, 0);
      }
    } else {
      Game.sprites[spriteId].drawFrame(g2d, 4, posX + shiftX, posY + shiftY, 0, 0, 0);
    }

    // A type frame of 3 or 4, or type 8192, stops after the ground; those types draw nothing more.
    if (typeFrame != 4 && typeFrame != 3) {
      if (type != 8192) {
        // Type 16384 draws frame 5 (32-pixel cells, shifted by half a cell) or frame 6 (16-pixel
        // cells) from sprite 7 and returns.
        if (type == 16384) {
          posX = column * (largeTiles ? 32 : 16) + (largeTiles ? 16 : 0);
          posY = row * (largeTiles ? 32 : 16) + (largeTiles ? 16 : 0);
          int arrowType = largeTiles ? 5 : 6;
          Game.sprites[7].drawFrame(g2d, arrowType, posX + shiftX, posY + shiftY, 0, 0, 0);
          return;
        }
        // Both lookups must succeed for the type frame to be drawn; otherwise the variant fallback
        // below is tried.
        if (spriteIndex > -1 && typeFrame > -1) {
          posX = column * (largeTiles ? 32 : 16);
          posY = row * (largeTiles ? 32 : 16);

          // Nothing is drawn when either the cell's status or the passed type equals 256.
          if (Game.cells[column][row].status != 256 && type != 256) {
            Game.sprites[spriteId].drawFrame(
              g2d, typeFrame, posX + shiftX, posY + shiftY, 0, 0, 0
            );
          }
        } else if (variant > 1) {
          posX = column * (largeTiles ? 32 : 16);
          posY = row * (largeTiles ? 32 : 16);

          // With no sprite or type frame and a variant above 1, the frame argument is drawn
          // instead, and only with 32-pixel cells.
          if (largeTiles) {
            Game.sprites[spriteId].drawFrame(
              g2d, frame, posX + shiftX, posY + shiftY, 0, 0, 0
            );
          }
        }
      }
    }
  }

  /**
   * Plays sound 10 once on every call. Keys 1 and 3 also open the overlay of that type; the 400 timer
   * and changed flag are set even for other keys. i is not used.
   */
  static void openOverlay(int key, int i) {
    GameHelper.playSoundOnce(10);

    switch (key) {
      case 1:
        Game.overlayOpen = true;
        Game.overlayType = 1;
        break;
      case 3:
        Game.overlayOpen = true;
        Game.overlayType = 3;
        break;
    }
    // The 400 timer is set on every call, so a repeated key restarts it at 400.
    Game.overlayTimer = 400;
    Game.overlayChanged = true;
  }

  /**
   * Turns door column 8 into a one-letter String by adding 65: a value of 0 gives "A" and 2 gives
   * "C".
   */
  static String getLetter(int door) {
    String letter = "";

    letter += (char) (65 + Game.doorData[door][8]);

    return letter;
  }

  /**
   * Reads countEntries(table) unsigned 16-bit values, high byte first, from Game.tableData,
   * starting one entry past the table's offset.
   */
  static int[] readInts(int table) {
    int count;
    // The length is the offset difference to the next table, so tableOffsets needs an entry at
    // table + 1.
    int[] ints = new int[count = countEntries(table)];

    // Offsets are read as unsigned 16-bit values.
    int startIndex = 0xffff & Game.tableOffsets[table];
    for (int j = 0; j < count; j++) {
      // Shift binds looser than addition, so this is (start + 1 + j) * 2: offsets count 2-byte
      // entries and entry 0 of each table is skipped. Example: offset 10 and j 0 give byte 22.
      int index = startIndex + 1 + j << 1;

      // Each byte is masked to 0..255 before combining, so results range over 0..65535; bytes 0x12
      // and 0x34 give 4660.
      ints[j] = 0 | (Game.tableData[index] & 0xff) << 8 | Game.tableData[index + 1] & 0xff;
    }

    return ints;
  }

  /**
   * Maps both ports to menu slots 27..29 and swaps in newPort's slot at oldPort's slot. If oldPort
   * is negative nothing happens. If newPort is outside 0..2 its slot is -1, and the replacement is
   * skipped.
   */
  static void replaceSettingItem(int oldPort, int newPort) {
    int oldSlot = -1;
    // newSlot is only read after oldPort passed the check above, and then it has been overwritten.
    int newSlot = 0;

    if (oldPort > -1) {
      oldSlot = settingItemId(oldPort);
      newSlot = settingItemId(newPort);
    }

    if (oldSlot > -1 && newSlot > -1) {
      LoadingSteps.replaceItem(oldSlot, newSlot);
    }
  }

  /**
   * Ports 0, 1 and 2 map to the consecutive ids 27, 28 and 29; any other port gives -1, which
   * replaceSettingItem treats as no slot.
   */
  private static int settingItemId(int port) {
    switch (port) {
      case 0:
        return 27;
      case 1:
        return 28;
      case 2:
        return 29;
    }
    return -1;
  }

  /**
   * Moves every item box and label vertically by 44 pixels per step: down when up is false, up
   * when it is true. Example: steps = 1 with up true gives -44.
   */
  static void shiftRows(int steps, boolean up) {
    byte direction = 1;
    if (up) {
      direction = -1;
    }
    // The product is stored in a byte, so it wraps when |steps| exceeds 127.
    direction = (byte) (steps * direction);

    for (int j = 0; j < Game.itemCount; j++) {
      // Only the first itemCount rows move; column 3 is the vertical position, so steps 2 downward
      // adds 88.
      Game.itemBoxes[j][3] += direction * 44;
      Game.itemLabels[j][3] += direction * 44;
    }
  }

  /**
   * Sets the request flag that clearPendingScroll later turns into Game.cameraMoved; if the flag
   * is already set nothing changes.
   */
  static void requestScroll() {
    if (!Game.scrollRequested) {
      Game.scrollRequested = true;
    }
  }

  /**
   * Picks the door's sprite for animations 0 and 3 to 5; other animation indexes return -1. Flag 8
   * picks the second sprite of each pair, and a bonus door in animations 3 to 5 uses the 26/25
   * pair instead of 21/24. Example: a bonus door with flag 8 in animation 4 gives 25.
   */
  static int pickSprite(int door, int animIndex) {
    int sprite = -1;

    switch (animIndex) {
      case 0:
        sprite = !hasFlag(door, 8) ? 27 : 28;
        break;
      case 3:
      case 4:
      case 5:
        if (isBonus(door)) {
          sprite = !hasFlag(door, 8) ? 26 : 25;
        } else {
          sprite = !hasFlag(door, 8) ? 21 : 24;
        }
        break;
    }
    return sprite;
  }

  /**
   * Picks the frame for animation indexes 0 to 5 from the same flag 8 and bonus tests as
   * pickSprite, and -1 for any other index. Animation 3 also reads the door's state in the
   * selected world: state 0 gives frames 5, 9, 14 or 10, and any other state the frames of
   * animations 4 and 5. Example: a plain door without flag 8 in animation 3 with state 1 gives 7.
   */
  static int pickFrame(int door, int animIndex) {
    int frame = -1;

    switch (animIndex) {
      case 0:
        frame = !hasFlag(door, 8) ? 6 : 12;
        break;
      case 1:
        frame = !hasFlag(door, 8) ? 6 : 12;
        break;
      case 2:
        if (isBonus(door)) {
          frame = !hasFlag(door, 8) ? 13 : 4;
        } else {
          frame = !hasFlag(door, 8) ? 2 : 3;
        }
        break;
      case 3:
        // doorStates is indexed by selectedWorld, so a world must be selected; resetProgress sets
        // it to -1.
        if (Game.doorStates[Game.selectedWorld][door] == 0) {
          if (isBonus(door)) {
            frame = !hasFlag(door, 8) ? 14 : 10;
          } else {
            frame = !hasFlag(door, 8) ? 5 : 9;
          }
        } else if (isBonus(door)) {
          frame = !hasFlag(door, 8) ? 15 : 11;
        } else {
          frame = !hasFlag(door, 8) ? 7 : 8;
        }
        break;
      case 4:
      case 5:
        if (isBonus(door)) {
          frame = !hasFlag(door, 8) ? 15 : 11;
        } else {
          frame = !hasFlag(door, 8) ? 7 : 8;
        }
        break;
    }
    return frame;
  }

  /**
   * Draws the door's letter centred on the position in door columns 1 and 2, optionally shifted by
   * the selector layer's offset.
   */
  static void drawLabel(int door, boolean selectorOpened, boolean vcenter) {
    int x = Game.doorData[door][1];
    int y = Game.doorData[door][2];
    String text = getLetter(door);

    if (selectorOpened) {
      // Horizontal and vertical offset of the selector layer.
      int offsetX = Selector.layerInfo[0][13];
      int offsetY = Selector.getOffsetY(0);

      // The layout set here is undone by resetting ImageSprite.layout to 0 right after the draw,
      // so it applies to this label only.
      ImageSprite.setLayout(0, vcenter);
      Game.drawString(text, 33, x + offsetX, y + offsetY, Graphics.HCENTER | Graphics.VCENTER);
      ImageSprite.layout = 0;
    } else {
      Game.drawString(text, 33, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  /**
   * Clears every rival state, gives rival 0 state 4 and clears the level, world and rival
   * selections to -1.
   */
  static void resetProgress() {
    for (int i = 0; i < Game.rivalStates.length; i++) {
      Game.rivalStates[i] = 0;
    }
    // mapState gives state 4 no animation, and canChallenge refuses any rival not in state 0, so
    // rival 0 cannot be challenged after a reset.
    Game.rivalStates[0] = 4;
    Game.challengeEnded = false;
    Game.selectedLevel = -1;
    Game.selectedWorld = -1;
    Game.rivalStage = -1;
    Game.activeRival = -1;
  }

  /**
   * Reloads only when no door table exists or another world was loaded before. The tables
   * are refilled with -1 first, so -1 in column 0 marks an unused row.
   */
  static void loadWorldMap(int world) {
    if (Game.doorData == null || Game.loadedWorld != Game.mapWorld) {
      // Door columns: 0 id, 1 x, 2 y, 3 flag bits, 4 either 0 or 4, 5 box id then box index, 6 set
      // to 1 once column 5 holds an index, 7 and 10 entry fields, 8 letter value, 9 door id then
      // door index. There is room for 10 doors.
      Game.doorData = new short[10][11];
      for (int i = 0; i < Game.doorData.length; i++) {
        for (int j = 0; j < Game.doorData[i].length; j++) {
          Game.doorData[i][j] = -1;
        }
      }
      // Box columns: 0 id, 1 x, 2 y, 3 placed mark, 4 id of the linked box, 5 index of the linked
      // box, 6 entry byte, 7 selector slot. There is room for 150 boxes.
      Game.boxData = new short[150][8];
      for (int i = 0; i < Game.boxData.length; i++) {
        for (int j = 0; j < Game.boxData[i].length; j++) {
          Game.boxData[i][j] = -1;
        }
      }
      int dataIndex = world;
      // Worlds 0 and 1 both read data entry 0, and world n reads entry n-1 for n >= 1.
      Game.openPack("/15");
      if (dataIndex > 0) {
        dataIndex--;
      }
      byte[] data = Game.getPackData(dataIndex);
      int pos = 0;
      Game.doorCount = 0;
      Game.boxCount = 0;
      Game.markerCount = 0;
      // Each entry starts with an 8-byte header: type byte, id short, x short, y short and one
      // skipped byte.
      while (pos < data.length) {
        // Type and id are masked to unsigned values; x and y keep their sign.
        int entryType = Game.readByte(data, pos) & 0xff;
        pos++;
        int entryId = Game.readShort(data, pos) & 0xffff;
        pos += 2;
        short entryX = Game.readShort(data, pos);
        pos += 2;
        short entryY = Game.readShort(data, pos);
        pos += 2;
        pos++;
        int fieldCount;
        // fieldCount only sizes the fields array: 12 slots for types 0 and 2, 8 for type 1.
        switch (entryType) {
          case 0:
            fieldCount = 9;
            break;
          case 1:
            fieldCount = 5;
            break;
          case 2:
            fieldCount = 9;
            break;
          default:
            fieldCount = -1;
            break;
        }
        int[] fields = new int[fieldCount + 3];
        fields[0] = entryId;
        fields[1] = entryX;
        fields[2] = entryY;
        switch (entryType) {
          case 0: {
            // Door entry.
            pos += 3;
            fields[3] = Game.readByte(data, pos);
            pos++;
            fields[4] = Game.readShort(data, pos);
            pos += 2;
            fields[5] = Game.readShort(data, pos);
            pos += 2;
            fields[6] = Game.readByte(data, pos);
            pos++;
            fields[7] = Game.readShort(data, pos);
            pos += 2;
            fields[8] = Game.readShort(data, pos);
            pos += 2;
            int door = Game.doorCount;
            Game.doorData[door][0] = (short) fields[0];
            Game.doorData[door][1] = (short) fields[1];
            Game.doorData[door][2] = (short) fields[2];
            // The low 8 bits are cleared and one bit set from the entry's byte, so a value of 3
            // sets bit 0x08; the bits above the low byte keep the 1s from the -1 fill, except bit
            // 0x200, which is set or cleared below.
            Game.doorData[door][3] &= ~0xff;
            Game.doorData[door][3] |= 1 << fields[3];
            // hasFlag reads the column 3 just written, so a door whose entry byte is 1 (bit 0x02)
            // starts with column 4 at 4, and other doors at 0.
            Game.doorData[door][4] = (short) (hasFlag(door, 2) ? 4 : 0);
            Game.doorData[door][5] = (short) fields[4];
            Game.doorData[door][7] = (short) fields[5];
            Game.doorData[door][8] = (short) fields[6];
            Game.doorData[door][9] = (short) fields[7];
            Game.doorData[door][10] = (short) fields[8];
            // A positive last field marks the door as bonus through bit 0x200, which isBonus
            // tests.
            if (fields[8] > 0) {
              Game.doorData[door][3] |= 0x200;
            } else {
              Game.doorData[door][3] &= ~0x200;
            }
            Game.doorCount++;
            break;
          }
          case 1: {
            // Box entry.
            pos += 3;
            fields[3] = Game.readShort(data, pos);
            pos += 2;
            fields[4] = Game.readByte(data, pos);
            pos++;
            int box = Game.boxCount;
            Game.boxData[box][0] = (short) fields[0];
            Game.boxData[box][1] = (short) fields[1];
            Game.boxData[box][2] = (short) fields[2];
            Game.boxData[box][4] = (short) fields[3];
            Game.boxData[box][6] = (short) fields[4];
            Game.boxCount++;
            break;
          }
          case 2:
            // Marker entries are only counted; their 8 body bytes are skipped.
            pos += 8;
            Game.markerCount++;
            break;
          default:
            break;
        }
      }
      // Replace entry ids by table indexes.
      for (int i = 0; i < Game.boxData.length; i++) {
        if (Game.boxData[i][0] != -1) {
          for (int j = 0; j < Game.doorData.length; j++) {
            // Column 6 marks a door whose column 5 already holds an index, so a later box whose id
            // equals that index cannot rewrite it.
            if (Game.doorData[j][0] != -1 && Game.doorData[j][6] != 1
                && Game.doorData[j][5] == Game.boxData[i][0]) {
              Game.doorData[j][5] = (short) i;
              Game.doorData[j][6] = 1;
            }
          }
          for (int j = 0; j < Game.boxData.length; j++) {
            // Every box whose link id in column 4 equals this box's id gets this box's index in
            // column 5; placeObject follows these links, and boxes with no match keep -1.
            if (Game.boxData[j][0] != -1 && Game.boxData[j][4] == Game.boxData[i][0]) {
              Game.boxData[j][5] = (short) i;
            }
          }
        }
      }
      // Door column 9 holds another door's id and is replaced by that door's row index; the first
      // matching row wins.
      for (int i = 0; i < Game.doorData.length; i++) {
        if (Game.doorData[i][0] != -1) {
          for (int j = 0; j < Game.doorData.length; j++) {
            if (Game.doorData[i][9] == Game.doorData[j][0]) {
              Game.doorData[i][9] = (short) j;
              break;
            }
          }
        }
      }
      Game.closePack();
      // Recorded as the world argument, but the reload check compares against Game.mapWorld; the
      // two must match for the cache to hold.
      Game.loadedWorld = world;
    }
  }

  /**
   * Creates the menu icon once, from frame 2 of sprite 10, then rebuilds the main menu list from
   * Game.menuItems, resets scroll and cursor, and replaces or removes entries 56, 59, 54 and 100
   * depending on the current progress.
   */
  static void setupMenu() {
    if (Game.menuIcon == null) {
      Game.menuIcon = Game.sprites[10].createFrameImage(2, 0);
      Game.sprites[10].createFrameImage(23, 0);
    }
    // setItems runs before the replace and remove calls, which edit the list it builds.
    LoadingSteps.setItems(0, Game.menuItems, 9);
    Game.scrollOffset = 0;
    Game.cursor = 0;
    Game.menuDirty = true;
    // Entry 56 is swapped for another item id when the challenge is available, and removed
    // otherwise; entry 59 likewise depends on loaded data.
    if (GameLogic.isChallengeAvailable()) {
      LoadingSteps.replaceItem(56, 1610612792);
    } else {
      LoadingSteps.removeItem(56, true);
    }
    if (!GameLogic.hasLoadedData()) {
      LoadingSteps.removeItem(59, true);
    } else {
      LoadingSteps.replaceItem(59, 536870971);
    }
    // With a level and world selected, or a rival and stage active, entry 54 is removed, otherwise
    // entry 100; the -1 values from resetProgress count as nothing selected.
    if (Game.selectedLevel >= 0 && Game.selectedWorld >= 0 || Game.activeRival >= 0 && Game.rivalStage >= 0) {
      LoadingSteps.removeItem(54, true);
    } else {
      LoadingSteps.removeItem(100, true);
    }
    Game.configureMenu(0, 2, 0, 3, 0, 1, 0, -10);
  }

  /**
   * Fills two rounded boxes, a 48-pixel one at the top and a 266-pixel one from y 51, in a color
   * chosen by victory, then outlines both in a fixed color.
   */
  static void drawBorder(boolean victory) {
    int color;

    color = victory ? 7060223 : 14512495;
    int outlineColor = 15066597;

    Game.graphics.setColor(color);
    Game.fillRoundBox(Game.graphics, 2, 0, 235, 48, 6, 6);
    Game.fillRoundBox(Game.graphics, 2, 51, 235, 266, 6, 6);

    // The outlines are drawn after both fills so neither fill covers them.
    Game.graphics.setColor(outlineColor);
    Game.drawRoundBox(Game.graphics, 2, 0, 235, 48, 6, 6);
    Game.drawRoundBox(Game.graphics, 2, 51, 235, 266, 6, 6);
  }

  /**
   * True once the total found reaches the rival's threshold while its state is still 0. Example:
   * threshold 5 with 5 found and state 0 gives true; state 2, set by startWait, gives false.
   */
  static boolean canChallenge(int rival) {
    if (LoadingSteps.totalFound() >= Game.rivalThresholds[rival] && Game.rivalStates[rival] == 0) {
      return true;
    }
    return false;
  }

  /**
   * Resets the message scroll offset and sets textHeight and textRemaining to the pixel height of
   * the wrapped message.
   */
  static void measureMessage() {
    short wrapWidth;
    short[] wrapped;
    short lineCount;

    // The wrap width is read from layout 13.
    wrapWidth = Game.layouts[13][3][5];
    Game.textOffset = 0;

    // Messages sit at every second text id from 165: messageIndex 2 reads text 169.
    wrapped = Game.measureText(Game.getText(165 + (Game.messageIndex << 1), true), 33, 0, wrapWidth);
    // Element 0 of the measure result is the number of wrapped lines.
    lineCount = wrapped[0];

    // Height is line height plus spacing, times the line count: 12 plus 2 with 3 lines gives 42.
    Game.textRemaining = Game.textHeight =
      (Game.sprites[33].getLineHeight() + Game.sprites[33].getLineSpacing()) * lineCount;
  }

  /**
   * Translates Game.readKey() into Game.command, with several key codes sharing a command. Keys
   * not listed leave the command as it was, which processInput sets to -1 just before the call.
   */
  static void selectCommand() {
    switch (Game.readKey()) {
      case 1:
      case 8:
        Game.command = 3;
        break;
      case 2:
      case 14:
        Game.command = 4;
        break;
      case 3:
      case 10:
        Game.command = 5;
        break;
      case 4:
      case 12:
        Game.command = 6;
        break;
      case 5:
      case 11:
        Game.command = 2;
        break;
      case 6:
        Game.command = 7;
        break;
      case 7:
        Game.command = 10;
        break;
      case 9:
        Game.command = 11;
        break;
      case 13:
        Game.command = 12;
        break;
      case 15:
        Game.command = 13;
        break;
      case 16:
        Game.command = 8;
        break;
      case 17:
        Game.command = 9;
        break;
      // Key 18 gives command 0 or 2 depending on the screen and dialog, and only while keyRepeat
      // is 0.
      case 18:
        switch (Game.screen) {
          case 15:
          case 21:
          case 16:
          case 22:
          case 31:
          case 17:
          case 20:
          case 19:
          case 5:
          case 4:
            if (Game.keyRepeat == 0) {
              Game.command = 0;
            }
            break;
          default:
            // Dialog 182 on any screen, or dialog 93 on screen 10, gives command 0; other dialogs
            // give command 2 when keyRepeat is 0.
            if ((Game.screen == 10 && Game.dialogId == 93) || Game.dialogId == 182) {
              if (Game.keyRepeat == 0) {
                Game.command = 0;
              }
            } else if ((Game.screen == 10 && Game.dialogId == 182) || Game.keyRepeat != 0) {
              // Do nothing.
            } else {
              Game.command = 2;
            }
            break;
        }
        break;
      // Key 19 gives command 1, also only while keyRepeat is 0.
      case 19:
        if (Game.keyRepeat == 0) {
          Game.command = 1;
        }
        break;
    }
  }

  /**
   * Tests a bit mask against door column 3.
   */
  static boolean hasFlag(int door, int mask) {
    // Any overlapping bit counts: mask 0x0C is true when bit 0x04 or bit 0x08 is set.
    if ((Game.doorData[door][3] & mask) != 0) {
      return true;
    }
    return false;
  }

  /**
   * The entry count is the difference of two consecutive unsigned offsets: offsets 10 and 14 give
   * 4, so tableOffsets needs a closing entry after the last table.
   */
  static int countEntries(int table) {
    int endIndex = Game.tableOffsets[table + 1] & 0xffff;
    int startIndex = Game.tableOffsets[table] & 0xffff;
    return endIndex - startIndex;
  }

  /**
   * Moves a list or grid cursor one step and returns the new index. scrolling turns scrolling on, and
   * is inverted on screen 10. rows is the wrap limit for each screen. Moving past either end wraps
   * to the other end, or clamps when scrolling, or on the board grid.
   */
  private static int moveCursor(int index, int minIndex, boolean forward, boolean scrolling) {
    // index = position of the cursor, minIndex = lowest index, forward = direction of movement.

    if (Game.screen == 10) {
      scrolling = !scrolling;
    }

    // Kept to tell whether this call moved the scroll window, which then calls shiftRows.
    int oldScrollOffset = Game.scrollOffset;
    int rows;

    switch (Game.screen) {
      case 10:
        rows = 2;
        break;
      case 15:
        if (Game.selectingUnit) {
          rows = 7;
        } else {
          // Commands 5 and 6, and the diagonal commands 10 to 13 when index equals cursorX, use
          // gridWidth - 1 as the limit; all other board moves use gridHeight - 2.
          if (Game.command != 5 && Game.command != 6 && (Game.command != 10 && Game.command != 12
              && Game.command != 11 && Game.command != 13 || index != Game.cursorX)) {
            rows = Game.gridHeight - 2;
          } else {
            rows = Game.gridWidth - 1;
          }
        }
        break;
      case 22:
        rows = Game.entryCount;
        break;

      default:
        // On other screens the limit is the number of visible rows, capped at itemCount.
        if (Game.itemCount < Game.visibleItems) {
          rows = Game.itemCount;
        } else {
          rows = Game.visibleItems;
        }
        break;
    }

    // Number of entries in view without needing to move the slider.
    int visibleRows;

    if (Game.itemCount < Game.visibleItems) {
      visibleRows = Game.itemCount;
    } else {
      visibleRows = Game.visibleItems;
    }

    if (forward) {
      index++;

      int firstShown = 0;

      if (scrolling) {
        // Scrolls when the cursor would pass the last visible row; the offset never exceeds
        // itemCount - visibleRows. Example: 10 items with 4 visible and offset 6 leaves the offset
        // at 6.
        if (index - Game.scrollOffset >= visibleRows) {
          if (Game.itemCount - visibleRows < Game.scrollOffset + 1) {
            Game.scrollOffset = Game.itemCount - visibleRows;
          } else {
            Game.scrollOffset++;
          }
          Game.listDirty = true;
        }

        if (oldScrollOffset != Game.scrollOffset) {
          // The view moved one row, so every item box and label shifts 44 pixels up.
          shiftRows(1, true);
        }
        firstShown = Game.scrollOffset;
      }
      // Reaching rows + firstShown wraps to minIndex, or pins at the last item when scrolling, or
      // clamps to rows - 1 on the board grid. Example: unit selection has rows 7, so index 6 moved
      // forward becomes 7 and wraps to minIndex.
      if (index == (rows + firstShown)) {
        if (Game.screen != 15 || Game.selectingUnit) {
          if (scrolling) {
            index = Game.itemCount - 1;
          } else {
            index = minIndex;
          }
        } else {
          index = rows - 1;
        }
      }
    } else {
      index--;

      if (scrolling) {
        if (index < Game.scrollOffset) {
          Game.listDirty = true;
          // The offset never drops below 0.
          Game.scrollOffset = (0 > Game.scrollOffset - 1) ? 0 : Game.scrollOffset - 1;
        }

        if (oldScrollOffset != Game.scrollOffset) {
          // The rows shift 44 pixels down to match the smaller offset.
          shiftRows(1, false);
        }
      }
      // Below minIndex the board grid and scrolling lists stay at minIndex, and other lists wrap
      // to the last row, rows - 1.
      if (index < minIndex) {
        if (Game.screen == 15 && !Game.selectingUnit) {
          index = minIndex;
        } else {
          int firstShown;

          if (scrolling) {
            firstShown = Game.scrollOffset;
          } else {
            firstShown = 0;
          }

          if (!scrolling) {
            index = rows - 1 + firstShown;
          } else {
            index = minIndex;
          }
        }
      }
    }

    // The main menu skips entry 1.
    if (Game.screen == 21) {
      if (forward) {
        if (index == 1) {
          index = 2;
        }
      } else {
        if (index == 1) {
          index = 0;
        }
      }
    }

    // Every call marks the menu for redraw, even when the index did not change.
    Game.menuDirty = true;

    return index;
  }

  /**
   * Bit 0x200 of door column 3 is set by loadWorldMap when the entry's last field is positive;
   * pickSprite and pickFrame use it to choose bonus sprites and frames.
   */
  static boolean isBonus(int door) {
    int bonusFlag = 512;
    if ((Game.doorData[door][3] & bonusFlag) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Resets the command, reads it from the key, applies the repeat delay to commands 0 to 2, then
   * acts on it for the current screen. Screens 15 and 20 fall through to the shared handling of
   * commands 0 and 2 at the end; every other screen returns inside the switch.
   */
  static void processInput() {
    Game.command = -1;

    // In this one state (event step 0, dialog 112, game phase 2, board screen 15) input is ignored
    // and the command stays -1.
    if (Game.eventStep == 0 && Game.dialogId == 112 && Game.gamePhase == 2 && Game.screen == 15) {
      return;
    }

    selectCommand();

    boolean accepted = false;

    // After an accepted command 0, 1 or 2, keyRepeat goes 1, then 2, then back to 0 on the
    // following call, so the next such command is held for one call; other commands are never
    // held.
    if (Game.keyRepeat > 0 && ++Game.keyRepeat > 2) {
      Game.keyRepeat = 0;
    }

    if (Game.command != 1 && Game.command != 0 && Game.command != 2) {
      accepted = true;
    } else if (Game.keyRepeat == 0) {
      accepted = true;
    }

    if (accepted) {
      // Only commands 0 to 2 arm the delay, and only when it is idle.
      if (Game.keyRepeat == 0 && (Game.command == 2 || Game.command == 1 || Game.command == 0)) {
        Game.keyRepeat = 1;
      }

      switch (Game.screen) {
        case 4:
          return;
        case 11:
        case 33:
          return;
        case 15: {
          // The old cursor is kept so the diagonal moves can check that both axes moved by exactly
          // one.
          int oldCursorX = Game.cursorX;
          int oldCursorY = Game.cursorY;

          // Board input other than command 0 is dropped while placement mode waits on turn state
          // 0, in tutorial stages 1 and 4, or while a scroll is pending with 32-pixel tiles.
          if (Game.turnState == 0 && Game.command != 0 && Game.placementMode
              || (Game.tutorialStage == 4 || Game.tutorialStage == 1) && Game.command != 0
              || Game.scrollRequested && Game.command != 0 && Game.largeTiles) {
            return;
          }
          switch (Game.command) {
            // Outside unit selection, command 1 only preselects a unit and sets selectionLimited;
            // inside it, command 1 closes the selection and counts it.
            case 1:
              if (Game.largeTiles) {
                if (!Game.selectingUnit) {
                  Game.selectionLimited = true;
                  byte lastPlaced = 0;

                  // Scans from the end for the most recently placed unit; 0 when none is placed.
                  for (int i = Game.unitOrder.length - 1; i >= 0; i--) {
                    if (Game.unitOrder[i] != -1) {
                      lastPlaced = Game.unitOrder[i];
                      break;
                    }
                  }

                  for (int i2 = 0; i2 < Game.units.length; i2++) {
                    if (Game.units[i2].cell == null) {
                      // The smaller of the two indexes wins: last placed 2 and first unit off the
                      // board 4 give 2.
                      if (lastPlaced < i2) {
                        Game.selectedUnit = lastPlaced;
                      } else {
                        Game.selectedUnit = i2;
                      }
                      break;
                    }
                  }
                  break;
                }
                Game.selectingUnit = !Game.selectingUnit;
                Game.selectionLimited = false;
                Game.hudMode = 8;
                Game.selectionCount++;
              }
              break;
            // With a unit selected, command 2 tries to place it at the cursor; without one, it
            // picks up the unit under the cursor or, on empty floor, opens selection.
            case 2:
              if (Game.largeTiles) {
                if (Game.selectingUnit) {
                  Game.redrawBackground = 1;
                  Game.hudMode = 8;

                  // Only empty floor takes the unit; on other cells nothing is placed, but
                  // selection still closes at the end.
                  if (GameHelper.isEmptyFloorAt(Game.cursorX, Game.cursorY)) {
                    // A locked unit (unitLocked 1) is not moved, though the cursor still advances
                    // below.
                    if (Game.unitLocked[Game.selectedUnit] != 1) {
                      Actor unit = Game.units[Game.selectedUnit];
                      int column = Game.cursorX;
                      int row = Game.cursorY;

                      // A unit already on the board leaves its old cell first, and its stored
                      // position is cleared to -1.
                      if (Game.units[Game.selectedUnit].cell != null) {
                        Game.units[Game.selectedUnit].leaveCell();
                        if (Game.unitPositions[Game.selectedUnit] != null) {
                          Game.unitPositions[Game.selectedUnit][0] = -1;
                          Game.unitPositions[Game.selectedUnit][1] = -1;
                        }
                      }
                      // The path buffer and all effects are cleared before the board changes.
                      Game.pathBuffer[0] = -1;
                      GameLogic.clearAllEffects();

                      // The cell and unit point at each other: cell.occupant is the unit and
                      // unit.cell is the cell.
                      Cell target = Game.cells[column][row];
                      target.occupant = unit;
                      unit.setSurfaceHeight(target.getSurfaceHeight());
                      unit.cell = target;

                      int sound;
                      // The sound depends on unit attribute 4; a negative result means no sound.
                      if ((sound = Game.soundForType(unit.attributes[4])) >= 0) {
                        GameHelper.playSoundOnce(sound);
                      }

                      // Fixed-point position from the cell's column and row.
                      unit.fx = GameHelper.toFixedX(column, false);
                      unit.fy = GameHelper.toFixedY(row, false);

                      unit.setState(2);
                      unit.setDirection(1);
                      unit.setLargeTiles(Game.largeTiles);

                      // The effect is spawned for every unit except one with attribute 3 equal to
                      // 1 and attribute 2 equal to 42; that unit shows hint 3 below instead.
                      if (unit.attributes[3] != 1 || (unit.attributes[3] == 1
                          && unit.attributes[2] != 42)) {
                        Actor.spawnEffect(
                          Game.fromFixed(unit.fx),
                          Game.fromFixed(unit.fy),
                          6,
                          47,
                          0,
                          1
                        );
                      }

                      // These calls run after the unit is on the cell, so they see the new
                      // occupant.
                      GameHelper.clearLinesThrough(column, row);
                      GameLogic.evaluatePlacement();
                      GameHelper.notifyLinked(Game.cells[column][row], true);
                      Game.activeUnit = unit;

                      if (unit.attributes[3] == 1 && unit.attributes[2] == 42) {
                        Game.activeUnit = unit;
                        Game.showHint(3, 0, false);
                      }

                      // Placing on the goal cell closes the goal.
                      if (Game.cells[column][row] == Game.goalCell) {
                        Game.goalOpen = false;
                      }

                      // A unit not yet in unitOrder is appended and orderCount is capped at the
                      // array length; a unit already in the order keeps its slot.
                      int unitIndex = GameScreen.indexOfUnit(unit);
                      int currentOrderEntry = Game.findOrder(GameScreen.indexOfUnit(unit));

                      if (unitIndex > -1 && currentOrderEntry <= -1
                          && Game.orderCount < Game.unitOrder.length) {
                        Game.unitOrder[Game.orderCount] = (byte) unitIndex;
                        Game.orderCount = Game.orderCount + 1 < Game.unitOrder.length
                          ? Game.orderCount + 1 : Game.unitOrder.length;
                      }
                      Game.unitMoved = true;
                    }

                    // After a placement the cursor steps one cell on along the last move: down
                    // when it moved down in the same column, right when it moved right in the same
                    // row. Example: last (2, 3), cursor (2, 4) moves the cursor to (2, 5);
                    // otherwise only the position is recorded.
                    int tileSize = Game.largeTiles ? 32 : 16;
                    if (Game.cursorX == Game.lastCursorX && Game.cursorY > Game.lastCursorY) {
                      Game.lastCursorY = (byte) Game.cursorY;
                      if (Game.cursorY < Game.gridRows - 1) {
                        Game.cursorY++;
                        Game.scrollToY(Game.cursorY * tileSize + Actor.offsetY(0, true), Game.largeTiles);
                      }
                    } else if (Game.cursorY == Game.lastCursorY && Game.cursorX > Game.lastCursorX) {
                      Game.lastCursorX = (byte) Game.cursorX;
                      if (Game.cursorX < Game.gridColumns - 1) {
                        Game.cursorX++;
                        Game.scrollToX(Game.cursorX * tileSize + Actor.offsetX(0, true), Game.largeTiles);
                      }
                    } else {
                      Game.lastCursorX = (byte) Game.cursorX;
                      Game.lastCursorY = (byte) Game.cursorY;
                    }
                    Game.updateCamera();
                    // The pending effect is released only when unitMoved is set.
                    if (Game.unitMoved && Game.pendingEffect != null) {
                      Game.pendingEffect.release();
                      Game.pendingEffect = null;
                    }

                    // Option 4 is cleared once every deployed unit stands on an allowed cell.
                    if (Game.placementMode && GameMenuUtil.hasMissionFlag(4)) {
                      boolean allPlaced = true;

                      // Checks deployment slots 0 to 6; a slot with -1 in column 0 is empty and
                      // skipped.
                      for (int slot = 0; slot < 7; slot++) {
                        byte unitIndex;
                        if (Game.deployment[slot][0] > -1 && !GameMenuUtil.canPlaceAt(
                            unitIndex = Game.deployment[slot][0],
                            Game.units[unitIndex].cell)) {
                          allPlaced = false;
                          break;
                        }
                      }
                      if (allPlaced) {
                        GameMenuUtil.clearMissionFlags(4);
                        Game.showHint(6, 0, false);
                      }
                    }

                    Game.clearUnitMarker(Game.selectedUnit);

                    int selected = Game.selectedUnit;
                    int column = Game.cursorX;
                    int row = Game.cursorY;

                    // The per-unit position table, 7 rows of 2, is created on first use.
                    if (Game.unitPositions == null) {
                      Game.unitPositions = new byte[7][2];
                    }
                    if (Game.unitPositions[selected] != null) {
                      Game.unitPositions[selected][0] = (byte) column;
                      Game.unitPositions[selected][1] = (byte) row;
                    }

                    // Selection returns to unit 3 after each placement attempt on empty floor.
                    Game.selectedUnit = 3;
                  }
                } else {
                  Game.redrawBackground = 1;
                  Game.hudMode = 10;

                  // No pick-up while placement waits on turn state 0, or in tutorial stage 6 on
                  // turn state 0.
                  if (Game.placementMode && Game.turnState == 0
                      || Game.turnState == 0 && Game.tutorialStage == 6) {
                    return;
                  }
                  Game.selectedUnit = 3;
                  // An occupied cell's unit is found among units 0 to 6 by its cell position, sent
                  // back to the rack and removed from unitOrder; the break skips the toggle, so
                  // selection stays closed.
                  if (Game.cells[Game.cursorX][Game.cursorY].occupant != null) {
                    int unitIndex = -1;
                    for (int i = 0; i < 7; i++) {
                      if (Game.units[i].cell != null && Game.units[i].cell.column == Game.cursorX
                          && Game.units[i].cell.row == Game.cursorY) {
                        unitIndex = i;
                        break;
                      }
                    }

                    // A unit with attribute 3 equal to 1 gets attribute 2 reset to 42, and
                    // pendingCode becomes a space.
                    if (Game.cells[Game.cursorX][Game.cursorY].occupant.attributes[3] == 1) {
                      Game.cells[Game.cursorX][Game.cursorY].occupant.attributes[2] = 42;
                      Game.pendingCode = ' ';
                    }
                    GameScreen.returnUnitToRack(Game.cells[Game.cursorX][Game.cursorY].occupant, false);

                    // Removing from the order sets the slot to -1, decrements the count and closes
                    // the gap with compactOrder unless the slot was the last.
                    int orderSlot = Game.orderSlotOf(unitIndex);
                    Game.unitOrder[orderSlot] = -1;
                    Game.orderCount--;

                    if (orderSlot != Game.orderCount) {
                      Game.compactOrder(orderSlot);
                    }
                    break;
                  }
                  // On empty floor the default pick is unit 3, or unit 2 when 3 is locked, or unit
                  // 4 when both are locked.
                  if (Game.unitLocked[3] == 1) {
                    Game.selectedUnit = 2;
                    if (Game.unitLocked[2] == 1) {
                      Game.selectedUnit = 4;
                    }
                  }
                  if (!GameHelper.isEmptyFloorAt(Game.cursorX, Game.cursorY)) {
                    break;
                  }
                }
                // Toggles selection for both paths that reach here: a placement attempt closes it,
                // and an empty-floor pick opens it.
                Game.selectingUnit = !Game.selectingUnit;
              }
              break;
            // Commands 3 and 4 move cursorY back or forward with row 1 as the lowest index, so row
            // 0 is never reached.
            case 3:
              if (Game.largeTiles && !Game.selectingUnit) {
                Game.cursorY = moveCursor(Game.cursorY, 1, false, false);
              }
              break;
            case 4:
              if (Game.largeTiles && !Game.selectingUnit) {
                Game.cursorY = moveCursor(Game.cursorY, 1, true, false);
              }
              break;
            case 5:
              if (Game.largeTiles) {
                // With a unit selected, commands 5 and 6 step through the units instead and skip
                // locked ones, wrapping between 0 and 6. Example: from unit 2 moving back with
                // unit 1 locked ends on unit 0.
                if (Game.selectingUnit) {
                  Game.selectedUnit = moveCursor(Game.selectedUnit, 0, false, false);

                  while (Game.unitLocked[Game.selectedUnit] == 1) {
                    Game.selectedUnit--;
                    if (Game.selectedUnit < 0) {
                      Game.selectedUnit = 6;
                    }
                  }
                } else {
                  // Otherwise cursorX moves, with column 1 as the lowest index.
                  Game.cursorX = moveCursor(Game.cursorX, 1, false, false);
                }
              }
              break;
            case 6:
              if (Game.largeTiles) {
                if (Game.selectingUnit) {
                  Game.selectedUnit = moveCursor(Game.selectedUnit, 0, true, false);

                  while (Game.unitLocked[Game.selectedUnit] == 1) {
                    Game.selectedUnit++;
                    if (Game.selectedUnit > 6) {
                      Game.selectedUnit = 0;
                    }
                  }
                } else {
                  Game.cursorX = moveCursor(Game.cursorX, 1, true, false);
                }
              }
              break;
            // Diagonal moves compute both new coordinates with moveCursor and apply them only when
            // each axis changed by exactly one, so a wrap or clamp on either axis cancels the
            // move. Example: from (3, 3) to (2, 2) passes; from (1, 3) the new x 0 fails the test
            // above 0.
            case 10:
              if (Game.largeTiles && !Game.selectingUnit) {
                int newX = moveCursor(Game.cursorX, 0, false, false);
                int newY = moveCursor(Game.cursorY, 0, false, false);
                if (newX > 0 && newY > 0) {
                  if (!(newX != oldCursorX - 1 || newY != oldCursorY - 1)) {
                    Game.cursorX = newX;
                    Game.cursorY = newY;
                  }
                }
              }
              break;
            case 11:
              if (Game.largeTiles && !Game.selectingUnit) {
                int newX = moveCursor(Game.cursorX, 0, true, false);
                int newY = moveCursor(Game.cursorY, 0, false, false);
                if (newX < Game.gridColumns && newY > 0) {
                  if (!(newX != oldCursorX + 1 || newY != oldCursorY - 1)) {
                    Game.cursorX = newX;
                    Game.cursorY = newY;
                  }
                }
              }
              break;
            case 12:
              if (Game.largeTiles && !Game.selectingUnit) {
                int newX = moveCursor(Game.cursorX, 0, false, false);
                int newY = moveCursor(Game.cursorY, 0, true, false);
                if (newX > 0 && newY < Game.gridRows) {
                  newX = moveCursor(Game.cursorX, 0, false, false);
                  newY = moveCursor(Game.cursorY, 0, true, false);
                  if (!(newX != oldCursorX - 1 || newY != oldCursorY + 1)) {
                    Game.cursorX = newX;
                    Game.cursorY = newY;
                  }
                }
              }
              break;
            case 13:
              if (Game.largeTiles && !Game.selectingUnit) {
                int newX = moveCursor(Game.cursorX, 0, true, false);
                int newY = moveCursor(Game.cursorY, 0, true, false);
                if (newX < Game.gridColumns && newY < Game.gridRows) {
                  if (!(newX != oldCursorX + 1 || newY != oldCursorY + 1)) {
                    Game.cursorX = newX;
                    Game.cursorY = newY;
                  }
                }
              }
              break;
          }
          break;
        }
        // Result screen: commands 0 and 1 act only once menuTimer reaches 15.
        case 16:
          switch (Game.command) {
            case 0:
              // Command 0 sets the save flag and moves to state 12.
              if (Game.menuTimer >= 15) {
                LoadingSteps.setSaveFlag(true);
                LoadingSteps.setNextState(12);
              }
              return;
            case 1:
              if (Game.menuTimer >= 15) {
                GameHelper.playSoundOnce(10);

                // The loop body is empty; fadeStep ends at 7.
                for (Game.fadeStep = 0; Game.fadeStep < 7; Game.fadeStep++) {
                }

                // Level 9 of world 3 ends the game instead of showing the result.
                if (Game.selectedLevel == 9 && Game.selectedWorld == 3) {
                  // endingType 0 runs the ending script in state 30; endingType 1 saves system
                  // data and opens screen 22 with the map steps.
                  if (Game.endingType == 0) {
                    LoadingSteps.startRun(Game.endingScript, 30, true);
                  } else if (Game.endingType == 1) {
                    SaveManager.saveSystem();
                    Game.changeState(1, 22, Game.mapSteps);
                  }
                  return;
                }
                // After a challenge the challenge menu opens on screen 21 and mapWorld advances by
                // one.
                if (Game.challengeEnded) {
                  LoadingSteps.startRun(Game.challengeMenuSteps, 21, true);
                  Game.mapWorld++;
                  return;
                }
                LoadingSteps.startRun(Game.mapSteps, 22, true);
                Game.resultShown = 1;
                return;
              }
              break;
            case 2:
              if (Game.menuTimer >= 15) {
                return;
              }
              break;
            default:
              return;
          }
          // Reached only by commands 1 and 2 before menuTimer reaches 15.
          Game.confirmed = true;
          return;
        case 17:
          switch (Game.command) {
            case 2:
              // Command 2 picks the unit shown in slot pickerIndex while the picker is in state 1:
              // sound 24, an effect at the slot's point, pendingCode from attribute 2, then picker
              // state 3.
              if (Game.pickerState == 1 && !Game.selectingUnit) {
                GameHelper.playSoundOnce(24);
                int[] point = GameLogic.makePoint(Game.pickerIndex, 0, 140);

                Game.pickEffect = Actor.spawnEffect(point[0], point[1], 6, 49, 1, 5);

                Game.pendingCode = (char) Game.pickerUnits[Game.pickerIndex].attributes[2];

                Game.pickerState = 3;
              }
              break;
            case 1:
              // Command 1 cancels with pendingCode '9' and pops the current state.
              Game.pendingCode = '9';
              LoadingSteps.requestPop();
              break;
            case 5:
              if (Game.pickerState == 1) {
                if (Game.pickerIndex > 0) {
                  Game.pickerIndex--;
                } else {
                  // The picker has 5 visible slots; at the edges the selection wraps and the row of
                  // shown units shifts.
                  GameLogic.cycleSelection(1);
                  Game.pickerIndex = 4;
                }
              }
              break;
            case 6:
              if (Game.pickerState == 1) {
                // Moving past slot 4 cycles the row the other way and selects slot 0.
                if (Game.pickerIndex < 4) {
                  Game.pickerIndex++;
                } else {
                  GameLogic.cycleSelection(-1);
                  Game.pickerIndex = 0;
                }
              }
              break;
            case 8:
              break;
          }
          return;
        case 19:
          switch (Game.command) {
            case 0:
              // Command 0 saves and moves to state 12 unless state 30 is on top; command 2 sets
              // the skip request.
              if (!LoadingSteps.isTopState(30)) {
                GameHelper.playSoundOnce(10);
                LoadingSteps.setSaveFlag(true);
                LoadingSteps.setNextState(12);
              }
              break;
            case 2:
              Game.skipRequested = true;
              break;
          }
          return;
        case 20:
          // Screen 20 only uses the shared handling of commands 0 and 2 after the switch.
          break;
        case 21:
          // The main menu ignores every command but 0 until menuPhase is 4.
          if (Game.command != 0 && Game.menuPhase != 4) {
            return;
          }
          switch (Game.command) {
            case 0:
              GameHelper.playSoundOnce(10);

              // Command 0 sets exiting and moves to state 12.
              Game.exiting = true;
              LoadingSteps.setNextState(12);
              break;
            case 2:
              Game.chosenItem = Game.cursor;
              break;
            // Commands 4 and 5 move the cursor back and 3 and 6 forward, without scrolling;
            // moveCursor skips entry 1 on this screen.
            case 4:
            case 5:
              Game.previousCursor = Game.cursor;
              Game.cursor = moveCursor(Game.cursor, 0, false, false);
              Game.menuSelection = (byte) Game.cursor;
              break;
            case 3:
            case 6:
              Game.previousCursor = Game.cursor;
              Game.cursor = moveCursor(Game.cursor, 0, true, false);
              Game.menuSelection = (byte) Game.cursor;
              break;
          }
          return;
        case 22:
          // Input is ignored unless transitionX and transitionY are both -1.
          if (Game.transitionX != -1 || Game.transitionY != -1) {
            return;
          }

          switch (Game.command) {
            case 3:
            case 4:
            case 5:
            case 6: {
              int newSelection = Game.selectedDoor;
              // 0 marks that no candidate coordinate has been found yet.
              short nearestY = 0;
              short nearestX = 0;
              // Door column 1 is x and column 2 is y. "nearestY" holds the nearest y in the same
              // column, and "nearestX" the nearest x in the same row.
              short selectedX = Game.doorData[Game.selectedDoor][1];
              short selectedY = Game.doorData[Game.selectedDoor][2];

              // Nearest door in the pressed direction.
              for (int i = 0; i < 10; i++) {
                short currentX = Game.doorData[i][1];
                short currentY = Game.doorData[i][2];

                switch (Game.command) {
                  case 3:
                    // Commands 3 and 5 keep the largest coordinate below the selected one, 4 and 6
                    // the smallest above it. Example: selected y 80 with doors in its column at y
                    // 20 and 50 and command 3 gives 50.
                    if (selectedX == currentX && currentY < selectedY) {
                      nearestY = nearestY > currentY ? nearestY : currentY;
                    }
                    break;
                  case 4:
                    if (selectedX == currentX && currentY > selectedY) {
                      if (nearestY == 0) {
                        nearestY = currentY;
                      } else {
                        nearestY = nearestY < currentY ? nearestY : currentY;
                      }
                    }
                    break;
                  case 5:
                    if (selectedY == currentY && currentX < selectedX) {
                      nearestX = nearestX > currentX ? nearestX : currentX;
                    }
                    break;
                  case 6:
                    if (selectedY == currentY && currentX > selectedX) {
                      if (nearestX != 0) {
                        nearestX = nearestX < currentX ? nearestX : currentX;
                      } else {
                        nearestX = currentX;
                      }
                    }
                    break;
                }
              }

              // The second pass picks the door at that coordinate in the same column or row, but
              // only if its progress in this world is neither -1 nor 0; otherwise the selection
              // stays as it was.
              for (int i = 0; i < 10; i++) {
                short currentX = Game.doorData[i][1];
                short currentY = Game.doorData[i][2];

                switch (Game.command) {
                  case 3:
                  case 4:
                    if (selectedX == currentX && currentY == nearestY) {
                      if (Game.doorProgress[Game.mapWorld][i] != -1
                          && Game.doorProgress[Game.mapWorld][i] != 0) {
                        newSelection = i;
                      }
                    }
                    break;
                  case 5:
                  case 6:
                    if (selectedY == currentY && currentX == nearestX) {
                      if (Game.doorProgress[Game.mapWorld][i] != -1
                          && Game.doorProgress[Game.mapWorld][i] != 0) {
                        newSelection = i;
                      }
                    }
                    break;
                }
              }

              Game.selectedDoor = newSelection;

              break;
            }
          }
          return;
        default:
          // Other screens: commands 3 and 4 move the list cursor with scrolling (inverted on
          // screen 10), and command 2 chooses the item except on screens 11 and 24.
          switch (Game.command) {
            case 3:
              Game.previousCursor = Game.cursor;
              Game.cursor = moveCursor(Game.cursor, 0, false, true);
              break;
            case 4:
              Game.previousCursor = Game.cursor;
              Game.cursor = moveCursor(Game.cursor, 0, true, true);
              break;
            case 2:
              if (Game.screen != 11 && Game.screen != 24) {
                Game.chosenItem = Game.cursor;
                // Selecting an item plays sound 10 once, except on screens 10 and 31, for item id 90
                // (upper flag bits masked) or without click feedback.
                if (!(Game.screen == 10 || Game.screen == 31
                    || (Game.items[Game.cursor] & 268435455) == 90 || Selector.soundSetting == 0)) {
                  GameHelper.playSoundOnce(10);
                }
              }
              break;
          }
          return;
      }

      // Shared end for screens 15 and 20: command 0 pauses sound, saves and moves to state 12;
      // command 2 moves tutorial progress from 6 to 7.
      switch (Game.command) {
        case 0:
          Game.pauseSound();
          LoadingSteps.setSaveFlag(true);
          LoadingSteps.setNextState(12);
          break;
        case 2:
          if (Game.tutorialProgress == 6) {
            Game.tutorialProgress = 7;
            Game.tutorialAdvance = true;
          }
          break;
      }
    }
  }

  /**
   * Starts a match with the rival: state 2, its icon animation from mapState (11), menu phase 1, a
   * wait of 1500, and rival stage and level set to 0. canChallenge refuses this rival afterwards
   * because its state is no longer 0.
   */
  static void startWait(int rival) {
    GameHelper.playSoundOnce(18);

    Game.rivalStates[rival] = 2;
    Game.rivalIcons[rival].setAnimation(mapState(Game.rivalStates[rival]), 1);

    Game.menuPhase = 1;
    Game.waitTime = 1500;
    Game.activeRival = rival;
    Game.rivalStage = 0;
    Game.selectedLevel = 0;
  }

  /**
   * Returns the first rival in state 1, skipping rivals 1 and 4; -1 when none is.
   */
  static int findReadyIndex() {
    for (int i = 0; i < Game.rivalStates.length; i++) {
      if (!(i == 1 || i == 4) && Game.rivalStates[i] == 1) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Draws the cursor image at the cell's screen position, then, with the cursor near an edge,
   * moves the view one tile along the current command. When Game.largeTiles is set and no scroll
   * is pending, the camera target is set in 8.8 fixed point and clamped to the map; otherwise a
   * scroll is requested and, in state 15, scrollX or scrollY moves.
   */
  static void drawBoardCursor(int column, int row, boolean largeTiles) {
    // The view origin is the negated camera position, converted from fixed point.
    int viewX = Game.fromFixed(0 - Game.cameraX);
    int viewY = Game.fromFixed(0 - Game.cameraY);

    int tileSize = largeTiles ? 32 : 16;
    // Half-tile shift for an even number of small columns.
    int halfTileShift = 0;
    if (Game.gridWidth % 2 == 0 && !largeTiles) {
      halfTileShift = tileSize / 2;
    }

    int marginX = Game.marginX;
    int marginY = Game.marginY;

    // Example: column 2 with margin 1, 32-pixel tiles and the camera at 0 gives x 96; with
    // 16-pixel tiles and an even gridWidth, 8 is subtracted.
    int screenX = ((column + marginX) * tileSize + viewX) - halfTileShift;
    int screenY = (row + marginY) * tileSize + viewY;

    Game.graphics.drawImage(Game.cursorImage, screenX, screenY, 0);

    // The camera stays put during a pending scroll after a direction command, while placement
    // waits on turn state 0, or while a unit is selected; the cursor is still drawn.
    if (Game.largeTiles) {
      if ((Game.command == 6 || Game.command == 5 || Game.command == 4 || Game.command == 3
          || Game.command == 10 || Game.command == 11 || Game.command == 12 || Game.command == 13)
          && Game.scrollRequested) {
        return;
      }
      if (Game.turnState == 0 && Game.command != 0 && Game.placementMode && !Game.scrollRequested) {
        return;
      }
      if (Game.selectingUnit) {
        return;
      }
    }

    // Moving the camera.
    if (Game.largeTiles && !Game.scrollRequested) {
      // Edge test: the cursor is within one tile of the left or top edge, or within two tiles of
      // the right edge at 240 or the bottom at 288.
      if ((screenX - tileSize < 0
          || screenX + (tileSize << 1) > 240
          || screenY - tileSize < 0 || screenY + (tileSize << 1) > 288)
          && !Game.cameraLocked) {
        switch (Game.command) {
          case 3:
            if (screenY - tileSize < 0) {
              Game.cameraTargetX = Game.cameraX;
              // One tile in 8.8 fixed point is tileSize << 8; 32-pixel tiles give 8192.
              Game.cameraTargetY = Game.cameraY - (tileSize << 8);
              Game.cameraMoved = true;

              // Top clamp: a target y of one tile or less becomes two thirds of a tile; 32-pixel
              // tiles give 22, stored as 5632.
              if (Game.fromFixed(Game.cameraTargetY) <= tileSize) {
                Game.cameraTargetY = (tileSize - tileSize / 3) << 8;
              }
            }
            break;
          // Commands 6 and 4 hand the cursor's screen position to scrollToX and scrollToY.
          case 6:
            Game.scrollToX(screenX, largeTiles);
            break;
          case 4:
            Game.scrollToY(screenY, largeTiles);
            break;
          case 5:
            if (screenX - tileSize < 0) {
              Game.cameraTargetX = Game.cameraX - (tileSize << 8);
              Game.cameraTargetY = Game.cameraY;
              Game.cameraMoved = true;

              if (Game.fromFixed(Game.cameraTargetX) <= tileSize) {
                Game.cameraTargetX = (tileSize - tileSize / 3) << 8;
              }
            }
            break;
          case 10:
            if (screenX - tileSize < 0) {
              Game.cameraTargetX = Game.cameraX - (tileSize << 8);
              Game.cameraMoved = true;

              if (Game.fromFixed(Game.cameraTargetX) <= tileSize) {
                Game.cameraTargetX = (tileSize - tileSize / 3) << 8;
              }
            }

            if (screenY - tileSize < 0) {
              Game.cameraTargetY = Game.cameraY - (tileSize << 8);
              Game.cameraMoved = true;

              if (Game.fromFixed(Game.cameraTargetY) <= tileSize) {
                Game.cameraTargetY = (tileSize - tileSize / 3) << 8;
              }
            }
            break;
          case 11:
            if (screenX + (tileSize << 1) > 240) {
              Game.cameraTargetX = Game.cameraX + (tileSize << 8);
              Game.cameraMoved = true;

              // Right clamp: when target + 240 reaches (gridWidth - 1) tiles plus a third of a
              // tile, the overshoot is subtracted. Example: gridWidth 10 with 32-pixel tiles gives
              // a limit of 298; a target of 80 gives 320, so 22 pixels are removed.
              if (Game.fromFixed(Game.cameraTargetX) + 240 >= (Game.gridWidth - 1) * tileSize + tileSize
                  / 3) {
                int offset = Game.fromFixed(Game.cameraTargetX) + 240 - ((Game.gridWidth - 1) * tileSize
                    + tileSize / 3);
                Game.cameraTargetX -= (offset << 8);
              }
            }
            if (screenY - tileSize < 0) {
              Game.cameraTargetY = Game.cameraY - (tileSize << 8);
              Game.cameraMoved = true;

              if (Game.fromFixed(Game.cameraTargetY) <= tileSize) {
                Game.cameraTargetY = (tileSize - tileSize / 3) << 8;
              }
            }
            break;
          case 12:
            if (screenX - tileSize < 0) {
              Game.cameraTargetX = Game.cameraX - (tileSize << 8);
              Game.cameraMoved = true;

              if (Game.fromFixed(Game.cameraTargetX) <= tileSize) {
                Game.cameraTargetX = (tileSize - tileSize / 3) << 8;
              }
            }
            if (screenY + (tileSize << 1) > 288) {
              Game.cameraTargetY = Game.cameraY + (tileSize << 8);
              Game.cameraMoved = true;

              // The bottom clamp uses gridHeight - 2 rows and the 288-pixel height.
              if (Game.fromFixed(Game.cameraTargetY) + 288 >= (Game.gridHeight - 2) * tileSize + tileSize
                  / 3) {
                int offset = Game.fromFixed(Game.cameraTargetY) + 288 - ((Game.gridHeight - 2) * tileSize
                    + tileSize / 3);
                Game.cameraTargetY -= (offset << 8);
              }
            }
            break;
          case 13:
            if (screenX + (tileSize << 1) > 240) {
              Game.cameraTargetX = Game.cameraX + (tileSize << 8);
              Game.cameraMoved = true;

              if (Game.fromFixed(Game.cameraTargetX) + 240 >= (Game.gridWidth - 1) * tileSize + tileSize
                  / 3) {
                int offset = Game.fromFixed(Game.cameraTargetX) + 240 - ((Game.gridWidth - 1) * tileSize
                    + tileSize / 3);
                Game.cameraTargetX -= (offset << 8);
              }
            }
            if (screenY + (tileSize << 1) > 288) {
              Game.cameraTargetY = Game.cameraY + (tileSize << 8);
              Game.cameraMoved = true;

              if (Game.fromFixed(Game.cameraTargetY) + 288 >= (Game.gridHeight - 2) * tileSize + tileSize
                  / 3) {
                int offset = Game.fromFixed(Game.cameraTargetY) + 288 - ((Game.gridHeight - 2) * tileSize
                    + tileSize / 3);
                Game.cameraTargetY -= (offset << 8);
              }
            }
            break;
        }
      }
    } else {
      // In state 15 each direction moves scrollX or scrollY by one tile only while the grid still
      // extends past the screen on that side.
      requestScroll();
      if (LoadingSteps.getCurrentId() == 15) {
        switch (Game.command) {
          case 3:
            if (viewY < -(Game.marginY - 1) * tileSize) {
              Game.scrollY -= tileSize;
              Game.cameraMoved = true;
            }
            break;
          case 6:
            if (viewX + Game.gridWidth * tileSize > 240 - (tileSize << 1)) {
              Game.scrollX += tileSize;
              Game.cameraMoved = true;
            }
            break;
          case 4:
            if (viewY + (Game.gridHeight + Game.marginY) * tileSize > 320) {
              Game.scrollY += tileSize;
              Game.cameraMoved = true;
            }
            break;
          case 5:
            if (viewX < -tileSize * (Game.marginX - 1)) {
              Game.scrollX -= tileSize;
              Game.cameraMoved = true;
            }
            break;
        }
      }
    }
    // The camera is updated on every path that reaches this point.
    Game.updateCamera();
  }

  /**
   * Maps a rival state to its icon animation: states 0 and 1 give 10, state 2 gives 11, and state
   * 4 or any other state gives -1.
   */
  static int mapState(int state) {
    switch (state) {
      case 1:
        return 10;
      case 0:
        return 10;
      case 2:
        return 11;
      case 4:
        return -1;
    }
    return -1;
  }

  /**
   * Maps 2, 4 and 5 to 0, 2 and 3; any other value gives -1.
   */
  static int mapKind(int i) {
    switch (i) {
      case 2:
        return 0;
      case 4:
        return 2;
      case 5:
        return 3;
    }
    return -1;
  }

  /**
   * Worlds 0, 2 and 3 have their own color value; world 1 and any other world share the last one.
   */
  static int getPaletteColor(int world) {
    switch (world) {
      case 0:
        return 995341;
      case 2:
        return 146269;
      case 3:
        return 863280;
    }
    return 5870552;
  }

  /**
   * Draws the visible part of the board: fills the strip below 288 pixels, optionally redraws each
   * cell's ground and tile into the back buffer, draws the frame image, then draws queued cells on
   * top. A cell is queued when it holds a letter, contents or marker, or when its row reaches
   * below 288.
   */
  static void renderScene(boolean largeTiles) {
    int[] viewRect = new int[4];
    int size = largeTiles ? 32 : 16;

    // viewRect starts as the whole grid and is clipped to the visible cells; elements 2 and 3 are
    // exclusive ends.
    Game.setRect(viewRect, 0, 0, Game.gridWidth, Game.gridHeight);
    Game.clipToView(viewRect, largeTiles);

    Graphics savedGraphics = Game.graphics;

    // Fill the area below the play field, keeping the current clip.
    if (Game.hasBorder()) {
      Game.graphics.setColor(Game.backgroundColor());
      // The clip is saved so the strip can be filled under its own clip and the old one restored.
      int clipX = Game.clipX(Game.graphics);
      int clipY = Game.clipY(Game.graphics);
      int clipWidth = Game.clipWidth(Game.graphics);
      int clipHeight = Game.clipHeight(Game.graphics);
      Game.setClip(Game.graphics, 0, 288, Game.screenWidth, Game.screenHeight - 288);
      Game.fillArea(Game.graphics, 0, 288, Game.screenWidth, Game.screenHeight - 288);
      Game.setClip(Game.graphics, clipX, clipY, clipWidth, clipHeight);
    }

    if (Game.redrawBackground != 0) {
      // While the background is redrawn, all drawing goes to the back buffer, and the original
      // graphics are restored after the cell loop.
      Game.graphics = Game.backBuffer;
      Game.backBuffer.setColor(Game.backgroundColor());
      Game.backBuffer.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

    // overlayCount restarts on every call; the overlay arrays hold one entry per queued cell.
    Game.overlayCount = 0;
    for (int x = viewRect[0]; x < viewRect[2]; x++) {
      for (int y = viewRect[1]; y < viewRect[3]; y++) {
        boolean empty;
        int variant, type;
        int xParity, yParity;

        xParity = x % 2;
        yParity = y % 2;

        // A non-zero status replaces the cell's kind as the type used for drawing.
        if (Game.cells[x][y].status != 0) {
          type = Game.cells[x][y].status;
        } else {
          type = Game.cells[x][y].kind;
        }
        variant = Game.cells[x][y].variant;

        int rowBottom = 0;

        if (Game.largeTiles) {
          if (Game.exiting || (Game.tutorialStage == 5 && Game.tutorialProgress < 12) || Game.tutorialStage == 9) {
            // The row's bottom edge on screen is y * 32 + 32 minus the camera: with the camera at
            // 0, row 8 gives 288, which is not queued, and row 9 gives 320, which is.
            rowBottom = ((y << 5) + 32) + Game.fromFixed(0 - Game.cameraY);
          }
        }
        char letter = Game.cells[x][y].getLetter(false);

        // Cells are redrawn only in a redraw pass and with letter 32 (a space). Ground of type 2
        // is drawn on only half the checkerboard unless its variant is non-zero.
        if (Game.cells[x][y] != null && ((xParity == yParity || type != 2) || variant != 0)
            && letter == 32 && Game.redrawBackground != 0) {
          int frame = Game.cells[x][y].frame;

          // Types 8, 16 and 4 skip the cell draw in this pass.
          if (!(type == 8 || type == 16 || type == 4)) {
            drawCell(x, y, type, variant, frame, largeTiles, true);
          }
        }

        empty = Game.isEmptyCell(Game.cells[x][y], letter);

        boolean queued = false;

        // Empty type-2 cells are queued only with flag 2; other cells are queued when they hold a
        // letter or a marker.
        if (type == 2 && letter == 32 && Game.cells[x][y].itemId == -1) {
          if ((Game.cells[x][y].flags & 2) != 0) {
            Game.overlayX[Game.overlayCount] = (byte) x;
            Game.overlayY[Game.overlayCount] = (byte) y;
            queued = true;
          }
        } else if (!empty) {
          Game.overlayX[Game.overlayCount] = (byte) x;
          Game.overlayY[Game.overlayCount] = (byte) y;
          queued = true;
        }

        // Rows reaching below 288 are always queued and flagged so the second pass draws their
        // cell again over the frame image.
        if (rowBottom > 288) {
          if (!queued) {
            Game.overlayX[Game.overlayCount] = (byte) x;
            Game.overlayY[Game.overlayCount] = (byte) y;
            queued = true;
          }
          Game.overlayRedraw[Game.overlayCount] = 1;
        }

        // The count grows only after the slot is filled, so each queued cell is written at the
        // current count.
        if (queued) {
          Game.overlayCount++;
        }

        // During a redraw, empty cells draw their contents into the current target, centred in the
        // cell.
        if (empty) {
          int originX = Actor.offsetX(0, true);
          int originY = Actor.offsetY(0, true);

          int cellX = originX + x * size;
          int cellY = originY + y * size;

          if (Game.redrawBackground != 0 && (letter == 32 || Game.cells[x][y]
              .alwaysDraw)) {
            Game.cells[x][y].drawContents(cellX + size / 2, cellY + size / 2, Game.levelWorld, -1, true);
          }
        }
      }
    }
    // The frame image is drawn at the origin on the restored graphics before the queued cells, so
    // they appear above it.
    Game.graphics = savedGraphics;
    savedGraphics.drawImage(Game.frameImage, 0, 0, 0);

    // The redraw request is used up; the next call skips the background pass unless it is set
    // again.
    Game.redrawBackground = 0;

    // Queued cells drawn above the background.
    for (int i2 = 0; i2 < Game.overlayCount; i2++) {
      int drawX, drawY, type, variant;
      int originX = Actor.offsetX(0, true);
      int originY = Actor.offsetY(0, true);

      drawX = originX + Game.overlayX[i2] * size;
      drawY = originY + Game.overlayY[i2] * size;

      if (Game.cells[Game.overlayX[i2]][Game.overlayY[i2]].status != 0) {
        type = Game.cells[Game.overlayX[i2]][Game.overlayY[i2]].status;
      } else {
        type = Game.cells[Game.overlayX[i2]][Game.overlayY[i2]].kind;
      }

      variant = Game.cells[Game.overlayX[i2]][Game.overlayY[i2]].variant;

      int frame = Game.cells[Game.overlayX[i2]][Game.overlayY[i2]].frame;

      // Only cells flagged in this pass get their ground and tile drawn again here.
      if (Game.overlayRedraw[i2] == 1) {
        drawCell(Game.overlayX[i2], Game.overlayY[i2], type, variant, frame, largeTiles, true);
      }

      // Every queued cell's contents are drawn at the cell centre, offset by size / 2, which is 16
      // or 8 pixels.
      Game.cells[Game.overlayX[i2]][Game.overlayY[i2]].drawContents(
        drawX + size / 2, drawY + size / 2, Game.levelWorld, -1, true
      );
    }
  }
}
