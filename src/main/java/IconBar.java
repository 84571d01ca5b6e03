/*
 * Tracks owned items by type in a 27-entry state table, three timed upgrades, a four-slot use bar,
 * a wandering companion unit and a column of rising sparks, and draws them. Each slotState byte
 * holds a state in its low nibble and a count in its high nibble. Each slots entry packs an item
 * type in bits 0-7, remaining uses in bits 8-15 and a flag at bit 16. buy and remove change
 * ownership, and updateTimers turns GameStore elapsed seconds into upgrade progress. useSlot
 * starts a use animation that update steps through, and finishUse ends it by queueing an item on
 * the game screen; save and load write and read the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class IconBar implements UnitTable {

    private int frame;
    private int tick;
    /**
     * Per spark: [0] x, [1] y, [2] alive when above zero, [3] variant index into the bubble
     * tables, [4] countdown before respawning.
     */
    private int [][] sparks;
    /**
     * Static, so all IconBar instances share one bar, and the static drawQueue can read it without
     * an instance.
     */
    private static int [] slots;
    /**
     * Indexed directly by item type, so only types 0-26 fit; isOwned, levelOf and countOf all read
     * this byte.
     */
    private byte[] slotState;
    /**
     * Progress of types 8, 17 and 26, in that order; only values 1-99 are advanced by
     * updateTimers, and 100 marks idle or finished.
     */
    public int[] progress;
    /**
     * times[0][i] is the elapsed-seconds mark of the last update, and times[1][i] is the seconds
     * accumulated but not yet turned into progress.
     */
    private long[][] times;
    public BaseUnit unit;
    private boolean active;
    private int current;
    private int drawX;
    private int drawY;

    public IconBar() {
        sparks = new int[10][5];
        slotState = new byte[27];
        progress = new int[3];

        times = new long[2][3];

        slots = new int[4];
        reset();
    }

    public void reset() {
        for (int i = 0; i < 27; ++i) {
            slotState[i] = 0;
        }
        // These three types start owned with state 4 and count 1 (20 = 4 | 1 << 4), the same state
        // that stateOf gives them.
        slotState[26] = 20;
        slotState[17] = 20;
        slotState[8] = 20;

        for (int i = 0; i < 3; ++i) {
            progress[i] = 100;
            times[0][i] = 0;
            times[1][i] = 0;
        }

        for (int i = 0; i < 4; ++i) {
            slots[i] = 0;
        }
        // set up the starting slots.
        setSlot(26);
        // Through slotFor, type 26 lands in slot 0 and type 50 in slot 3, each with one use.
        setSlot(50);
        active = false;

        for (int i = 0; i < sparks.length; ++i) {
            // Staggers the spark countdowns by 16 frames per index so the sparks do not all appear
            // together.
            sparks[i][4] = i << 4;
        }
    }

    public void remove(int type) {
        int slot = 0;
        if (type == 50) {
            return;
        }
        // The fall-through turns 26 into progress slot 2, 17 into 1 and 8 into 0. These types are
        // not dropped: they go back to idle with state 4 and their count lowered by one, never
        // below 1 (count 3 gives 2, count 1 stays 1); any other type is simply cleared.
        if (isOwned(type)) {
            int increase = countOf(type);
            switch (type) {
            case 26:
                ++slot;
            case 17:
                ++slot;
            case 8:
                progress[slot] = 100;
                times[0][slot] = 0;
                times[1][slot] = 0;


                if (--increase <= 0) {
                    increase = 1;
                }
                slotState[type] = 4;
                slotState[type] |= increase << 4;
                break;
            default:
                slotState[type] = 0;
                break;
            }
        }
    }

    /**
     * Layout: 27 state bytes, then an int and two longs for each upgrade, then four slot ints;
     * load must read exactly this order.
     */
    public void save(DataOutputStream out) throws Exception {
        int i = 0;
        for (i = 0; i < 27; ++i) {
            out.writeByte(slotState[i]);
        }
        for (i = 0; i < 3; ++i) {
            out.writeInt(progress[i]);
            out.writeLong(times[0][i]);
            out.writeLong(times[1][i]);
        }
        for (i = 0; i < 4; ++i) {
            out.writeInt(slots[i]);
        }
    }

    public void load(DataInputStream in) throws Exception {
        int i = 0;
        for (i = 0; i < 27; ++i) {
            slotState[i] = in.readByte();
        }
        for (i = 0; i < 3; ++i) {
            progress[i] = in.readInt();
            times[0][i] = in.readLong();
            times[1][i] = in.readLong();
        }
        /**
         * Set up the unit on demand.
         */
        if (isOwned(12) && unit == null) {
            GameStore r = GameMidlet.instance.canvas.screen.game;
            unit = new BaseUnit(r);
            unit.initBody(r.nextInt( 103) << 16,
                            (20 + r.nextInt(61)) << 16,
                            884736,
                            589824,
                            20000,
                            6380);
        }
        for (i = 0; i < 4; ++i) {
            slots[i] = in.readInt();
        }
    }

    public void buy(int type) {
        int slot = 0;
        byte state = stateOf(type);
        int level = 1;
        if (isOwned(type)) {
            // Buying an owned item keeps its count, and the low nibble is replaced with the
            // current stateOf result; counts only rise in updateTimers.
            level = countOf(type);
        }
        switch (type) {
        case 26:
            ++slot;
        case 17:
            ++slot;
        case 8:
            // Progress 1 puts the upgrade into the 1-99 range that updateTimers advances.
            progress[slot] = 1; // start
            // initialize timing
            times[0][slot] = GameStore.elapsedSeconds() - 61 * GameStore.getSpeedFactor();
            times[1][slot] = 0;
            break;
        case 12:
            if (unit == null) {
                // set up the unit.
                GameStore r = GameMidlet.instance.canvas.screen.game;
                unit = new BaseUnit(r);
                unit.initBody(r.nextInt( 103) << 16,
                                (20 + r.nextInt(61)) << 16,
                                884736,
                                589824,
                                20000,
                                6380);
            }
            break;
        default:
            break;
        }

        slotState[type] = state;
        slotState[type] |= level << 4;
    }

    public void updateTimers() {
        long delta = 0;
        int d = GameStore.getSpeedFactor();
        for (int i = 0; i < 3; ++i) {
            if (progress[i] <= 0 || progress[i] >= 100) {
                continue;
            }

            // If the clock has not moved forward past the mark, the mark is reset to now so the
            // added span cannot be negative.
            if (GameStore.elapsedSeconds() <= times[0][i]) {
                times[0][i] = GameStore.elapsedSeconds();
            }
            times[1][i] += GameStore.elapsedSeconds() - times[0][i];
            // A speed factor of 10000 discards the accumulated time, so that upgrade makes no
            // progress.
            if (d == 10000 || times[1][i] < 0) {
                times[1][i] = 0;
            }
            times[0][i] = GameStore.elapsedSeconds();
            // Every 60 * d seconds buys 2 points, and only the seconds spent are removed. For
            // example, d = 2 and 250 s: 250 / 60 = 4, 4 / 2 = 2, times 2 gives 4 points, 4 * 60 *
            // 2 / 2 = 240 s is consumed and 10 s carries over.
            delta = (times[1][i] / 60) / d * 2;
            progress[i] += delta;
            times[1][i] -= delta * 60 * d / 2;
            if (times[1][i] < 0) {
                times[1][i] = 0;
            }

            // On reaching 100, the upgrade stops being advanced, an event is queued, and the
            // matching type's count rises by one with state 4.
            if (progress[i] >= 100) {
                int level = 0;
                switch (i) {
                case 0:
                    GameScreen.queueEvent(45);
                    level = countOf(8) + 1;
                    slotState[8] = (byte)(4 | (level << 4));
                    // increase fish values
                    level = 1;
                    // Divisor for the boost below: count 2 adds a seventh, count 3 a tenth, and
                    // any other count doubles each value. Integer division means values below the
                    // divisor gain nothing.
                    if (countOf(8) == 2) {
                        level = 7;
                    } else if (countOf(8) == 3) {
                        level = 10;
                    }
                    for (int col = 0; col < 21; ++col) {
                        for (int row = 0; row < 21; ++row) {
                            CropField.values[col][row] += CropField.values[col][row] / level;
                        }
                    }
                    break;
                case 1:
                    GameScreen.queueEvent(44);
                    level = countOf(17) + 1;
                    slotState[17] = (byte)(4 | (level << 4));

                    break;
                case 2:
                    GameScreen.queueEvent(43);
                    level = countOf(26) + 1;
                    slotState[26] = (byte)(4 | (level << 4));

                    break;
                }
            }
        }
    }

    public int getProgress(int type) {
        switch (type) {
        case 8:
            return progress[0];
        case 17:
            return progress[1];
        case 26:
            return progress[2];
        }
        return 0;
    }

    public boolean isOwned(int type) {
        if (((slotState[type] & 0xf) >> 0) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the low nibble minus one for nibbles 0-4, so an unowned type gives -1; a larger
     * nibble is returned unchanged.
     */
    public int levelOf(int type) {
        int l = (slotState[type] & 0xf) >> 0;
        switch (l) {
        case 0:
            return -1;
        case 1:
            return 0;
        case 2:
            return 1;
        case 3:
            return 2;
        case 4:
            return 3;
        }
        return l;
    }

    /**
     * Owning type 24 allows everything. Otherwise types 18-20 and 21-23 form two groups of three,
     * and a type is blocked only when both of its partners are owned; all other types are allowed.
     */
    public boolean canUse(int type) {
        if (isOwned(24)) {
            return true;
        }

        int related1 = 0;
        int related2 = 0;
        switch (type) {
        case 18:
            related1 = 20;
            related2 = 19;
            break;
        case 19:
            related1 = 20;
            related2 = 18;
            break;
        case 20:
            related1 = 19;
            related2 = 18;
            break;
        case 21:
            related1 = 22;
            related2 = 23;
            break;
        case 22:
            related1 = 21;
            related2 = 23;
            break;
        case 23:
            related1 = 22;
            related2 = 21;
            break;
        default:
            // does not matter.
            return true;
        }
        if (isOwned(related1) && isOwned(related2)) {
            return false;
        }
        return true;
    }

    /**
     * Type 12 gets 1 and types outside the two groups get 4. Within a group the result is 1 when
     * neither partner is owned, 3 when one is, and 2 when both are.
     */
    public byte stateOf(int type) {
        int related1 = 0;
        int related2 = 0;
        switch (type) {
        case 12:
            return 1;
        case 18:
            related1 = 20;
            related2 = 19;
            break;
        case 19:
            related1 = 20;
            related2 = 18;
            break;
        case 20:
            related1 = 19;
            related2 = 18;
            break;
        case 21:
            related1 = 22;
            related2 = 23;
            break;
        case 22:
            related1 = 21;
            related2 = 23;
            break;
        case 23:
            related1 = 22;
            related2 = 21;
            break;
        default:
            // does not matter.
            return 4;
        }
        if (isOwned(related1) && isOwned(related2)) {
            return 2;
        }
        if (!isOwned(related1) && !isOwned(related2)) {
            return 1;
        }
        return 3;
    }

    public int countOf(int type) {
        return (slotState[type] & 0xf0) >> 4;
    }

    public void useSlot(int index) {
        int tries = (slots[index] & 0xff00) >> 8;
        if (active) {
            // A running animation is finished first, so its item is queued before current moves to
            // the new slot.
            finishUse();
        }
        current = index;

        tick = 0;
        GameScreen s = GameMidlet.instance.canvas.screen;

        // Slot 0 needs no uses: it queues its item at once, and finishUse queues item 11 when the
        // animation ends.
        if (index == 0) {
            frame = 0;
            active = true;
            // Centres the animation over the slot: the slot starts at 34 + index * 16, 7 is half
            // of a 15-pixel cell, and half the width of animation frame 4 is subtracted.
            drawX = 34 + index * 16 + 7 - (GameStore.useFrameWidths[4] >> 1);
            drawY = 20;
            // instant hit.
            s.queueItem((slots[index] & 0xff) >> 0);
        } else {
            // Other slots spend one use per press, and a slot with no uses left does nothing.
            if (tries >= 1) {
                frame = 0;
                active = true;
                drawX = 34 + index * 16 + 7 - (GameStore.useFrameWidths[4] >> 1);
                drawY = 20;
                --tries;
                // set slot tries.
                slots[index] = slots[index] & ~0xff00;
                slots[index] = slots[index] | (tries << 8);
                if (tries == 0) {
                    // On the last use the item type is removed and the bit-16 flag cleared. The
                    // type stays in bits 0-7 so finishUse can still queue it.
                    remove((slots[index] & 0xff) >> 0);
                    slots[index] &= ~0xff0000;
                }
            }
        }
    }

    /**
     * Types up to 1 (negatives included) map to slot 1, 2-4 to slot 2, 5-7 and 50 to slot 3, and
     * 26-28 to slot 0. Types 8-25 and those above 28 other than 50 give -1.
     */
    public int slotFor(int type) {
        int slot = -1;
        if (type <= 1) {
            slot = 1;
        } else if (type <= 4) {
            slot = 2;
        } else if (type > 7 && type != 50) {
            if (type >= 26 && type <= 28) {
                slot = 0;
            }
        } else {
            slot = 3;
        }
        return slot;
    }

    public boolean hasStarted(int type) {
        int slot = slotFor(type);
        if (slot == -1) {
            return false;
        }
        // True when the type's slot has any use left, whichever item that slot currently holds.
        return ((slots[slot] & 0xff00) >> 8) >= 1;
    }

    public int slotItem(int type) {
        int slot = slotFor(type);
        if (slot == -1) {
            return -1;
        }
        return ((slots[slot] & 0xff) >> 0);
    }

    /**
     * Overwrites the whole slot with the type, the bit-16 flag and 3 uses for types 0-3 or 1 use
     * for the rest; e.g. type 2 gives 0x10302.
     */
    public void setSlot(int type) {
        int slot = slotFor(type);
        if (slot == -1) {
            return;
        }

        slots[slot] = type;
        slots[slot] = slots[slot] | (1 << 16);
        switch (type) {
        default:
            slots[slot] = slots[slot] | (1 << 8);
            break;
        case 0:
        case 1:
        case 2:
        case 3:
            slots[slot] = slots[slot] | (3 << 8);
        }
    }

    public void clearSlot(int type) {
        int slot = slotFor(type);
        if (slot == -1) {
            return;
        }
        slots[slot] = 0;
    }

    public void paint(Graphics g, boolean showUnit) {
        if (active) {
            // The animation frame picks the source column and width, while the slot index picks
            // the source row and height.
            GameCanvas.sprites.draw(g,
                                       GameStore.useFrameX[frame],
                                       GameStore.useFrameY[current],
                                       drawX,
                                       drawY,
                                       GameStore.useFrameWidths[frame],
                                       GameStore.useFrameHeights[current]);
        }
        if (isOwned(12) && showUnit) {
            int dx = 83;
            int dy = 43;
            // The sign of the unit's velX chooses between two source images, so a reversed
            // direction flips the drawn facing.
            if (this.unit.velX < 0) {
                dx = 98;
                dy = 43;
            }
            GameCanvas.unitImage.draw(g, dx, dy, this.unit.posX >> 16, this.unit.posY >> 16, 15, 34);
        }

        if (isOwned(9)) {
            for (int i = 0; i < sparks.length; ++i) {
                if (sparks[i][2] <= 0) {
                    continue;
                }
                int s = sparks[i][3];
                // Only live sparks are drawn, and the variant in [3] chooses the source rectangle
                // from the bubble tables.
                GameCanvas.unitImage.draw(g,
                                          bubbleX[s],
                                          bubbleY[s],
                                          sparks[i][0],
                                          sparks[i][1],
                                          bubbleWidths[s],
                                          bubbleHeights[s]);
            }
        }
    }

    /**
     * Draws slots 1-3 that still have uses, centred in 15 by 17 cells at x = 34 + 16 * i, with
     * type 50 drawn as type 5. Unless all is set, only slots named by shown1 or shown2 are drawn,
     * and index 0 draws a fixed sprite.
     */
    public void drawSlotItems(Graphics g, int shown1, int shown2, boolean all) {
        int dx;
        for (int i = 1; i < 4; ++i) {
            dx = 34 + i * 16;
            // check remaining uses.
            if (((slots[i] & 0xff00) >> 8) >= 1) {
                int type = ((slots[i] & 0xff) >> 0);
                if (type == 50) {
                    type = 5;
                }

                if (all || i == shown1 || i == shown2) {
                    GameCanvas.itemImage.draw(g,
                                          GameStore.soundIds[type],
                                          GameStore.soundPriorities[type],
                                          dx + ((15 - GameStore.soundLengths[type]) >> 1),
                                          1 + ((17 - GameStore.soundGains[type]) >> 1),
                                          GameStore.soundLengths[type],
                                          GameStore.soundGains[type]);
                }
            }
        }
        // cursor at 0.
        if (all || 0 == shown1 || 0 == shown2) {
            GameCanvas.sprites.draw(g, 66, 109, 38, 4, 7, 11);
        }
    }

    /**
     * Static variant drawn at a given y: cells are 13 by 14 at x = 72 + 14 * i, so slot 1 sits at
     * 86, and the fixed sprite is always drawn at x 75.
     */
    public static void drawQueue(Graphics g, final int y) {
        int dx;
        for (int i = 1; i < 4; ++i) {
            // check remaining uses.
            if (((slots[i] & 0xff00) >> 8) >= 1) {
                int type = ((slots[i] & 0xff) >> 0);
                if (type == 50) {
                    type = 5;
                }
                dx =  71 + (i+1)*1 + i*13;
                GameCanvas.itemImage.draw(g,
                                          GameStore.soundIds[type],
                                          GameStore.soundPriorities[type],
                                          dx + ((13 - GameStore.soundLengths[type]) >> 1),
                                          y + ((14 - GameStore.soundGains[type]) >> 1),
                                          GameStore.soundLengths[type],
                                          GameStore.soundGains[type]);

            }
        }
        GameCanvas.sprites.draw(g, 66, 109, 66 + 9, y + 1, 7, 11);
    }

    public void update() {
        if (active) {
            ++tick;
            // Steps the animation every 7 ticks. After frame 5 it reaches 6 and finishUse ends it,
            // so a use lasts 42 ticks, and each step moves drawY down by half the row height.
            if (tick % 7 == 0) {
                ++frame;
                if (frame == 6) {
                    finishUse();
                } else {
                    drawY += GameStore.useFrameHeights[current] >> 1;
                }
            }
        }
        if (isOwned(9)) {
            for (int i = 0; i < sparks.length; ++i) {

                // A live spark below row 21 rises one pixel per update. Otherwise its countdown
                // runs, and once it goes negative the spark respawns alive at y 76 with x set to 9
                // minus a random value and a random variant.
                if (sparks[i][2] > 0 && sparks[i][1] - 1 > 20) {
                    --sparks[i][1];
                    continue;
                }
                --sparks[i][4];
                if (sparks[i][4] < 0) {
                    sparks[i][1] = 76;
                    sparks[i][2] = 1;
                    GameStore r = GameMidlet.instance.canvas.screen.game;
                    int x = r.nextInt(9 + 1);
                    sparks[i][0] = 9 - x;
                    sparks[i][3] = r.nextInt(3);
                }
            }
        }
    }

    public void finishUse() {
        // Does nothing unless an animation is running. Slot 0 queues item 11, and other slots
        // queue the type held in bits 0-7.
        if (active) {
            active = false;
            if (current == 0) {
                GameMidlet.instance.canvas.screen.queueItem(11);
            } else {
                GameMidlet.instance.canvas.screen.queueItem((slots[current] & 0xff) >> 0);

            }
        }
    }

}
