/*
 * Keeps three piles of Tank entities plus the one carried Tank that the owning GameScreen holds.
 * Only activePile is animated, drawn, navigated and arranged. A slot is empty while its seed is
 * -1, and cardCounts tracks the occupied slots. The static slotMap turns a cursor position 0–19
 * (row cursor/4, column cursor%4) into a pile index, or into 18 for the carried tank. rebuildSlots
 * fills slotMap after arrangeCards packs the living cards to the front, and moveCursor walks it.
 * update runs once per tick: it moves each card, and while dealing it counts animTicks down, then
 * snaps the cards to their cells and calls game.startPlay.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Board
    implements UnitTable
{

    /**
     * Creates i Tank objects per pile up front; cards are later copied into and out of these
     * objects rather than replaced.
     */
    public Board(GameScreen gamescreen, int i)
    {
        dealing = false;
        selected = -1;
        highlightColor = 0xffff00;
        slotOf = new byte[18];
        labelLeft = 0;
        labelTop = 0;
        animFrame = 0;
        tickCount = 0;
        cards = new Tank[3][i];
        cardCounts = new int[3];
        // The GameStore is used here only as a source of nextInt.
        random = gamescreen.game;
        game = gamescreen;
        for(int j = 0; j < 3; j++)
        {
            for(int k = 0; k < i; k++)
                cards[j][k] = new Tank(random);

            cardCounts[j] = 0;
        }

        activePile = 0;
    }

    /**
     * Discards exactly the first 18 slots of each pile, so every pile must hold at least 18;
     * slotMap and the carried tank are left unchanged.
     */
    public void reset()
    {
        dealing = false;
        for(int i = 0; i < 3; i++)
            cardCounts[i] = 0;

        for(int j = 0; j < 3; j++)
        {
            for(int k = 0; k < 18; k++)
                discard(cards[j][k]);

        }

        highlightColor = 0xffff00;
        selected = -1;
        dealing = false;
        activePile = 0;
    }

    /**
     * Writes every slot of every pile, empty ones included, in pile-then-slot order; loadState
     * must read them back in the same order with the same pile sizes.
     */
    public void saveState(DataOutputStream dataoutputstream)
        throws Exception
    {
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < cards[i].length; j++)
                cards[i][j].save(dataoutputstream);

        }

    }

    /**
     * Counts a slot as occupied when its loaded seed is non-negative, adding to cardCounts without
     * zeroing it first, so it expects a board that has been reset.
     */
    public void loadState(DataInputStream datainputstream)
        throws Exception
    {
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < cards[i].length; j++)
            {
                cards[i][j].load(datainputstream);
                if(cards[i][j].seed >= 0L)
                    cardCounts[i]++;
            }

        }

    }

    public boolean hasRoom(int i)
    {
        return cardCounts[i] < cards[i].length;
    }

    /**
     * Empty means seed exactly -1, which is what discard leaves; returns -1 when the pile is full.
     */
    public int firstEmptySlot(int i)
    {
        for(int j = 0; j < cards[i].length; j++)
            if(cards[i][j].seed == -1L)
                return j;

        return -1;
    }

    /**
     * selected 18 means the carried tank, and the pile argument is then ignored.
     */
    public Tank cardAt(int i)
    {
        if(selected == 18)
            return game.carried;
        else
            return cards[i][selected];
    }

    /**
     * Moves the selected pile card into tank: copies it, turns it to face right, empties its slot
     * and gives it cursor positions 17 and 18.
     */
    public void placeCard(Tank tank, int i)
    {
        copyCard(tank, cards[i][selected]);
        if(tank.velX < 0)
            tank.velX *= -1;
        // removeCard clears the slotMap entry under the current cursor, so it must run before
        // cursor is moved to 18.
        removeCard(selected, i);
        setSlot(18, 18, true);
        setSlot(17, 18, true);
        // positions are 16.16 fixed point
        tank.posX = 0x350000 - ((tank.getWidth() >> 1) << 16);
        tank.posY = 0x740000 - ((tank.getHeight() >> 1) << 16);
        // Matches the velY limit that updateCards passes to driftCard for the carried tank.
        tank.velY = 4190;
        cursor = 18;
    }

    /**
     * Codes 1 and 6 search along columns with prevSlot and nextSlot, wrapping to the previous or
     * next column. Codes 2 and 5 step one position back or forward in row order, wrapping between
     * 19 and 0. Positions 17 and 18 both hold the carried tank, so each branch skips its second
     * half to avoid stopping on it twice.
     */
    public void moveCursor(int i)
    {
        int j = 0;
        int k = -1;
        switch(i)
        {
        case 1:
            int k1 = prevSlot(cursor / 4, cursor);
            if(k1 == -1)
            {
                // prevSlot takes its starting column from the cursor field, so cursor is set to 19
                // first to restart from the bottom of the last column.
                cursor = 19;
                k1 = prevSlot(4, -1);
            } else
            if(k1 == 17 && cursor == 18)
            {
                cursor = 17;
                k1 = prevSlot(cursor / 4, 17);
                if(k1 == -1)
                {
                    cursor = 19;
                    k1 = prevSlot(4, -1);
                }
            }
            cursor = k1;
            selected = slotMap[cursor / 4][cursor % 4];
            break;

        case 5:
            j = 1;
            // fall through

        case 2:
            if(i == 2)
                j = -1;
            // Going forward from 17, or back from 18, first hops to the other half so the step
            // below leaves the carried tank; for example, 17 going forward becomes 18 and then 19.
            if(cursor == 17 && j == 1)
                cursor = 18;
            else
            if(cursor == 18 && j == -1)
                cursor = 17;
            if(cardCounts[activePile] > 0)
            {
                // Adding 20 keeps the modulo non-negative when stepping back from 0 to 19; the
                // loop stops only on a non-empty position.
                for(cursor = (cursor + j + 20) % 20; slotMap[cursor / 4][cursor % 4] == -1; cursor = (cursor + j + 20) % 20);
                selected = slotMap[cursor / 4][cursor % 4];
            } else
            if(game.carried.seed >= 0L)
            {
                // With the pile empty, the carried tank is the only thing that can be selected.
                selected = 18;
                cursor = 18;
            }
            break;

        case 6:
            int l = nextSlot(cursor / 4, cursor);
            if(l == -1)
            {
                // nextSlot also starts from the cursor field's column, so cursor is reset to 0 to
                // restart at the top of the first column.
                cursor = 0;
                l = nextSlot(0, -1);
            } else
            if(l == 18 && cursor == 17)
            {
                cursor = 18;
                l = nextSlot(cursor / 4, 18);
                if(l == -1)
                {
                    cursor = 0;
                    l = nextSlot(0, -1);
                }
            }
            cursor = l;
            selected = slotMap[cursor / 4][cursor % 4];
            break;
        }
    }

    /**
     * Scans the cursor's column from row i down to row 4, then each later column from row 0, and
     * returns the first non-empty position other than j, or -1. For example, cursor 5 with i 1
     * checks positions 9, 13 and 17, then 2, 6 and onward.
     */
    public int nextSlot(int i, int j)
    {
        for(int k = cursor % 4; k < 4; k++)
        {
            for(int l = i; l < 5; l++)
                if(slotMap[l][k] != -1 && l * 4 + k != j)
                    return l * 4 + k;

            i = 0;
        }

        return -1;
    }

    /**
     * Mirror of nextSlot: scans up from row i in the cursor's column, then each earlier column
     * from row 4.
     */
    public int prevSlot(int i, int j)
    {
        for(int k = cursor % 4; k >= 0; k--)
        {
            for(int l = i; l >= 0; l--)
                if(slotMap[l][k] != -1 && l * 4 + k != j)
                    return l * 4 + k;

            i = 4;
        }

        return -1;
    }

    /**
     * The pile (drawn only when flag is set) and the selection frame are offset 20 px down; the
     * carried panel is drawn after the offset is undone. Mode 1 uses a gold-and-yellow double
     * frame, and other modes a grey one.
     */
    public void paint(Graphics g, boolean flag)
    {
        g.translate(0, 20);
        if(flag)
        {
            for(int i = 0; i < cards[activePile].length; i++)
            {
                Tank tank = cards[activePile][i];
                int k = tank.posX >> 16;
                int i1 = tank.posY >> 16;
                if(game.mode == 2 && i == selected)
                {
                    g.setColor(0);
                    // cellX and cellY are cell centres; subtracting 13 and 9 gives the top-left of
                    // a 27x18 cell.
                    g.fillRect(GameStore.cellX[selected] - 13, GameStore.cellY[selected] - 9, 27, 18);
                }
                paintCard(g, k, i1, tank);
            }

        }
        if(selected >= 0 && selected != 18)
        {
            int j = GameStore.cellX[selected] - 13;
            int l = GameStore.cellY[selected] - 9;
            if(game.mode == 1)
            {
                g.setColor(0x95880e);
                g.drawRect(j - 2, l, 31, 18);
                g.setColor(0xffff00);
                g.drawRect(j - 1, l + 1, 29, 16);
            } else
            {
                g.setColor(0xb6b6b6);
                g.drawRect(j, l, 27, 18);
            }
        }
        g.translate(0, -20);
        GameCanvas.sprites.draw(g, 0, 50, 39, 102, 52, 28);
        // Mode 6 hides the carried panel. While blinking on it, a white frame is drawn; otherwise,
        // when it is selected, mode 1 gets a triple frame and other cases a highlightColor frame.
        if(game.mode != 6 && game.carried.seed >= 0L)
        {
            if(game.blinkOn && game.highlight == 18)
            {
                g.setColor(0xffffff);
                g.drawRect(39, 102, 51, 27);
            } else
            if(selected == 18)
                if(game.highlight != 18 && game.mode == 1)
                {
                    g.setColor(0x95880e);
                    g.drawRect(39, 102, 51, 25);
                    g.setColor(0xffff00);
                    g.drawRect(38, 101, 53, 27);
                    g.setColor(0x95880e);
                    g.drawRect(37, 100, 55, 29);
                } else
                {
                    g.setColor(highlightColor);
                    g.drawRect(39, 102, 51, 27);
                }
            paintCardInfo(g, game.carried, true);
        }
        // The selected card's stats are shown in the top strip only in mode 1 and only while
        // textTimeout is -1.
        if(selected >= 0 && selected != 18 && game.mode == 1 && game.textTimeout == -1L)
            paintCardInfo(g, cards[activePile][selected], false);
    }

    /**
     * Draws bars for stats 7 and 6 and the number for stat 0. flag selects the carried-panel
     * layout (texts 297–299, rows 1 px apart). Otherwise it uses the top-strip layout (texts
     * 300–302), where the number row goes back to the top in a second column at labelTop.
     */
    private void paintCardInfo(Graphics g, Tank tank, boolean flag)
    {
        if(tank.seed < 0L)
            return;
        ByteHasher bytehasher = game.font;
        bytehasher.setFace(2);
        bytehasher.setStyle(1);
        int i;
        int j;
        int k;
        int l;
        int i1;
        int j1;
        int i2;
        int j2;
        int k2;
        if(flag)
        {
            i2 = 104 - bytehasher.getAscent(2);
            j2 = 68;
            // Bars start one and a half label widths past x 68; a label 20 px wide gives 68 + 30 =
            // 98.
            k2 = j2 + (bytehasher.textWidth(bytehasher.loadPackText(297)) * 3 >> 1);
            k = j2;
            l = j2 + (bytehasher.textWidth(bytehasher.loadPackText(299)) * 3 >> 1);
            j = 1;
            i = 297;
            i1 = 298;
            j1 = 299;
        } else
        {
            i2 = 9 - bytehasher.getTopMargin();
            j2 = 4;
            k2 = labelLeft;
            k = labelTop;
            l = labelTop + bytehasher.textWidth(bytehasher.loadPackText(302)) + 2;
            j = bytehasher.lineSpacing(2) - bytehasher.getLineHeight(2);
            i = 300;
            i1 = 301;
            j1 = 302;
        }
        int k1 = 20;
        bytehasher.drawText(g, i, j2, i2, k1);
        // Scales a 0–100 stat to a 13 px bar, rounding down but never to zero for a positive stat:
        // 50 gives 6, and 5 gives 0, which is raised to 1.
        int l1 = (13 * tank.getStat(7)) / 100;
        if(tank.getStat(7) > 0 && l1 == 0)
            l1++;
        paintBar(g, 0x0dfe00, k2, i2 + bytehasher.getAscent(2), l1);
        i2 += j + bytehasher.getLineHeight(2);
        bytehasher.drawText(g, i1, j2, i2, k1);
        l1 = (13 * tank.getStat(6)) / 100;
        if(tank.getStat(6) > 0 && l1 == 0)
            l1++;
        paintBar(g, 0xfdaa03, k2, i2 + bytehasher.getAscent(2), l1);
        i2 += j + bytehasher.getLineHeight(2);
        if(!flag)
            i2 = 9 - bytehasher.getTopMargin();
        bytehasher.drawText(g, j1, k, i2, k1);
        int value = tank.getStat(0);
        // Capped so the number fits the width that computeLayout reserves for "9999".
        if(value > 9999)
            value = 9999;
        bytehasher.drawText(g, ByteHasher.toBytes(value + ""), l, i2, k1);
        i2 += j + bytehasher.getLineHeight(2);
        if(flag)
        {
            i2 += bytehasher.getAscent(2);
            if(tank.isPregnant())
                GameCanvas.sprites.draw(g, 39, 129, j2, i2, 8, 6);
            else
            if(tank.isSick())
                GameCanvas.sprites.draw(g, 47, 130, j2, i2, 5, 5);
            paintCard(g, tank.posX >> 16, tank.posY >> 16, tank);
        } else
        if(tank.isPregnant())
            bytehasher.drawText(g, 303, k, i2, k1);
        else
        if(tank.isSick())
            bytehasher.drawText(g, 304, k, i2, k1);
        else
        if(!tank.isAlive())
            bytehasher.drawText(g, 305, k, i2, k1);
    }

    /**
     * Sets labelLeft and labelTop, which top-strip info needs, so it must run before that is
     * painted. Bars start 1 px past the wider of texts 300 and 301 drawn from x 4. The second
     * column is right-aligned at x 127 to its widest item: text 303, text 304 plus 2, or text 302
     * plus "9999" plus 2.
     */
    public void computeLayout()
    {
        ByteHasher bytehasher = game.font;
        bytehasher.setFace(2);
        bytehasher.setStyle(1);
        int i = bytehasher.textWidth(bytehasher.loadPackText(301));
        if(i < bytehasher.textWidth(bytehasher.loadPackText(300)))
            i = bytehasher.textWidth(bytehasher.loadPackText(300));
        labelLeft = i + 4 + 1;
        i = bytehasher.textWidth(bytehasher.loadPackText(303));
        if(i < bytehasher.textWidth(bytehasher.loadPackText(304)) + 2)
            i = bytehasher.textWidth(bytehasher.loadPackText(304)) + 2;
        if(i < bytehasher.textWidth(bytehasher.loadPackText(302)) + bytehasher.textWidth(ByteHasher.toBytes("9999")) + 2)
            i = bytehasher.textWidth(bytehasher.loadPackText(302)) + bytehasher.textWidth(ByteHasher.toBytes("9999")) + 2;
        labelTop = 127 - i;
    }

    /**
     * Draws a 13x4 grey frame around a black 11x2 interior, then fills l-2 px in colour i, so l of
     * 13 fills the interior exactly.
     */
    private void paintBar(Graphics g, int i, int j, int k, int l)
    {
        g.setColor(0xb4b4b4);
        g.drawRect(j, k, 12, 3);
        g.setColor(0);
        g.fillRect(j + 1, k + 1, 11, 2);
        g.setColor(i);
        g.fillRect(j + 1, k + 1, l - 2, 2);
    }

    /**
     * Draws one tank with its top-left at i,j: its symbol (living adults only), the body, a sick
     * overlay and, when CropField finds a slot for it, an animated marker. The sign of velX
     * decides which way it faces.
     */
    public void paintCard(Graphics g, int i, int j, Tank tank)
    {
        SpriteImage spriteimage = GameCanvas.bars;
        SpriteImage spriteimage1 = GameCanvas.symbols;
        if(tank.seed < 0L)
            return;
        if(tank.isAdult() && tank.isAlive())
        {
            // The right-facing symbol lies 13 px further along the sheet; a stat 2 value of 19
            // draws no symbol.
            int k = GameStore.baselineTable[tank.getStat(2)] + 13;
            if(tank.velX < 0)
                k = GameStore.baselineTable[tank.getStat(2)];
            if(tank.getStat(2) != 19)
                spriteimage1.draw(g, k, GameStore.kerningTable[tank.getStat(2)], i + 7, j + (18 - GameStore.advanceTable[tank.getStat(2)] >> 1), 13, GameStore.advanceTable[tank.getStat(2)]);
        }
        int l;
        // Living right-facing tanks use the frame one width to the right on the sheet; dead tanks
        // always use the first frame.
        if(tank.velX < 0 || !tank.isAlive())
            l = tank.getSpriteX();
        else
            l = tank.getSpriteX() + tank.getWidth();
        spriteimage.draw(g, l, tank.getSpriteY(), i, j + tank.getYOffset(), tank.getWidth(), tank.getSpriteHeight());
        // The overlay column steps 14 px per stat 4 level: level 1 is at x 55, level 2 at x 69.
        if(tank.isSick())
            spriteimage.draw(g, 55 + (tank.getStat(4) - 1) * 14, 133, i + (tank.getWidth() - 14 >> 1), j + tank.getYOffset() + (tank.getSpriteHeight() - 5 >> 1), 14, 5);
        if(CropField.findSlot(tank) != -1 && tank.isAdult() && tank.isAlive())
        {
            // The marker is drawn on the side the tank faces away from, using the matching half of
            // the 30 px source strip.
            if(tank.velX < 0)
            {
                l = 0;
                i += 13;
            } else
            {
                l = 15;
                i -= 2;
            }
            spriteimage.draw(g, GameStore.sizeClasses[animFrame] + l, GameStore.offsetClasses[animFrame], i, j + tank.getYOffset() + (tank.getSpriteHeight() - 6 >> 1), 15, 6);
        }
    }

    /**
     * animFrame moves every 5 ticks, giving a 15-tick cycle over 3 frames. Each pile card then
     * advances by 0x10000, one whole unit in 16.16. While dealing, all motion stops once animTicks
     * reaches 0.
     */
    public void update()
    {
        tickCount++;
        if(tickCount % 5 == 0)
            animFrame = (animFrame + 1) % 3;
        updateCards();
        if(!dealing || animTicks > 0)
            advanceCards(0x10000);
    }

    private void updateCards()
    {
        for(int i = 0; i < cards[activePile].length; i++)
            if(!dealing || animTicks > 0)
                animateCard(cards[activePile][i]);

        // The carried tank is not in the pile, so its position is advanced here instead of in
        // advanceCards.
        if(game.carried.seed >= 0L && (!dealing || animTicks > 0))
        {
            driftCard(game.carried, 30000, 4190, 200, 20000, 0, true);
            game.carried.posY += GameStore.multiplyFixed(game.carried.velY, 0x10000);
        }
        // When the 10 ticks set by rebuildSlots run out, cards snap to their exact cells and
        // slotOf returns to 0, the unplaced mark arrangeCards expects, before play starts.
        if(dealing && animTicks > 0)
        {
            animTicks--;
            if(animTicks == 0)
            {
                clearFlags();
                for(int j = 0; j < cards[activePile].length; j++)
                {
                    slotOf[j] = 0;
                    cards[activePile][j].posX = GameStore.cellX[j] - (cards[activePile][j].getWidth() >> 1) << 16;
                    cards[activePile][j].posY = GameStore.cellY[j] - (cards[activePile][j].getHeight() >> 1) << 16;
                }

                game.carried.posX = 0x350000 - ((game.carried.getWidth() >> 1) << 16);
                game.carried.posY = 0x740000 - ((game.carried.getHeight() >> 1) << 16);
                game.startPlay();
            }
        }
    }

    public void advanceCards(int i)
    {
        for(int j = 0; j < cards[activePile].length; j++)
            cards[activePile][j].advance(i);

    }

    /**
     * Greedy assignment: for each cell up to the count, picks the unplaced card whose top-left is
     * nearest the cell's by squared pixel distance, sends it there and swaps it into that index.
     * This leaves the occupied cards at the lowest indices. The k dead cards may take only the
     * last k cells, which keeps them behind the living ones.
     */
    public void arrangeCards()
    {
        // 33800 is 130² + 130², so only distances below that are accepted.
        int i = 33800;
        int j = 0;
        int k = 0;
        for(int l = 0; l < cards[activePile].length; l++)
            if(cards[activePile][l].seed >= 0L && !cards[activePile][l].isAlive())
                k++;

        // for each target cell, pick the nearest unplaced card and swap it into that cell
        for(int i1 = 0; i1 < cardCounts[activePile]; i1++)
        {
            for(int j1 = 0; j1 < cards[activePile].length; j1++)
                if(cards[activePile][j1].seed >= 0L && slotOf[j1] != -1 && (cards[activePile][j1].isAlive() || i1 >= cardCounts[activePile] - k))
                {
                    int k1 = (GameStore.cellX[i1] - (cards[activePile][j1].getWidth() >> 1) - (cards[activePile][j1].posX >> 16)) * 1;
                    int l1 = (GameStore.cellY[i1] - (cards[activePile][j1].getHeight() >> 1) - (cards[activePile][j1].posY >> 16)) * 1;
                    int i2 = k1 * k1 + l1 * l1;
                    if(i2 < i)
                    {
                        i = i2;
                        j = j1;
                    }
                }

            // Restores the distance limit for the next cell.
            i = 33800;
            slotOf[j] = -1;
            cards[activePile][j].placeAt(GameStore.cellX[i1] - (cards[activePile][j].getWidth() >> 1), GameStore.cellY[i1] - (cards[activePile][j].getHeight() >> 1), 10);
            Tank tank = cards[activePile][j];
            cards[activePile][j] = cards[activePile][i1];
            cards[activePile][i1] = tank;
            // slotOf is swapped with the card so that the -1 mark moves with it; for example,
            // placing index 5 in cell 0 sets slotOf[0] to -1 and gives slotOf[5] the old
            // slotOf[0].
            byte byte0 = slotOf[j];
            slotOf[j] = slotOf[i1];
            slotOf[i1] = byte0;
        }

    }

    public void clearFlags()
    {
        for(int i = 0; i < cards[activePile].length; i++)
            cards[activePile][i].moving = false;

    }

    /**
     * Sends every living card to a random point within a 68x25 box from i,j, with the third
     * placeAt argument between k and k+29.
     */
    public void moveCardsTo(int i, int j, int k)
    {
        for(int l = 0; l < cards[activePile].length; l++)
            if(cards[activePile][l].isAlive())
                cards[activePile][l].placeAt(i + random.nextInt(68), j + random.nextInt(25), k + random.nextInt(30));

    }

    /**
     * Writes j at cursor position i, or -1 when flag is false; for example, position 18 is row 4,
     * column 2.
     */
    public void setSlot(int i, int j, boolean flag)
    {
        if(flag)
            slotMap[i / 4][i % 4] = (byte)j;
        else
            slotMap[i / 4][i % 4] = -1;
    }

    /**
     * After packing, position p maps to index p while that slot is occupied. A full pile of 18
     * moves index 17 from position 17 to 19, so 17 and 18 are free for the carried tank, which
     * takes both when it is present.
     */
    public void rebuildSlots()
    {
        arrangeCards();
        for(byte byte0 = 0; byte0 < 5; byte0++)
        {
            for(byte byte1 = 0; byte1 < 4; byte1++)
                if(byte0 * 4 + byte1 < cards[activePile].length && cards[activePile][byte0 * 4 + byte1].seed >= 0L)
                    slotMap[byte0][byte1] = (byte)(byte0 * 4 + byte1);
                else
                    slotMap[byte0][byte1] = -1;

        }

        if(cardCounts[activePile] == 18)
        {
            slotMap[4][1] = -1;
            slotMap[4][3] = 17;
        }
        if(game.carried.seed >= 0L)
        {
            slotMap[4][1] = 18;
            slotMap[4][2] = 18;
        }
        animTicks = 10;
    }

    /**
     * Copies tank into the first empty slot of pile i and returns the index, or -1 once 18 are
     * held. cardCounts is raised first, so it must match the occupied slots for an empty slot to
     * exist.
     */
    public int addCard(Tank tank, int i)
    {
        if(cardCounts[i] >= 18)
            return -1;
        cardCounts[i]++;
        int j = firstEmptySlot(i);
        copyCard(cards[i][j], tank);
        // While the visible pile is being dealt, the card gets a cursor position at once; indices
        // 17 and 18 use position 19, since 17 and 18 belong to the carried tank.
        if(dealing && i == activePile)
        {
            int k = j;
            if(k == 17 || k == 18)
                k = 19;
            setSlot(k, j, true);
        }
        cards[i][j].posX = GameStore.cellX[j] - (cards[i][j].getWidth() >> 1) << 16;
        cards[i][j].posY = GameStore.cellY[j] - (cards[i][j].getHeight() >> 1) << 16;
        // 0x4d0000 is y 77, which is 95 − 18, the lowest top that bounceCard allows, so dead cards
        // added outside a deal start at the bottom.
        if((!dealing || activePile != i) && !cards[i][j].isAlive())
            cards[i][j].posY = 0x4d0000;
        return j;
    }

    /**
     * Spawns a tank in the first empty slot from the five position arguments, or queues event 32
     * when 18 are already held. It raises counter 12 in GameStore.slotValues, and counter 11 too
     * when CropField finds a slot.
     */
    public void dealCard(int i, int j, int k, int l, int i1, int j1)
    {
        if(cardCounts[i] >= 18)
        {
            GameScreen.queueEvent(32);
            return;
        }
        cardCounts[i]++;
        int k1 = firstEmptySlot(i);
        cards[i][k1].spawnAt(j, k, l, i1, j1);
        GameStore.slotValues[12]++;
        if(CropField.findSlot(cards[i][k1]) != -1)
            GameStore.slotValues[11]++;
        if(GameScreen.done[33])
        {
            // For averages 0 to 19, the test holds unless both are multiples of 4: averages 4 and
            // 8 queue nothing, while 6 and 8 queue event 33.
            int l1 = (j + l) / 2;
            int i2 = (k + i1) / 2;
            if(l1 % 2 == 1 || i2 % 2 == 1 || l1 == 2 || l1 == 6 || l1 == 10 || l1 == 14 || l1 == 18 || i2 == 2 || i2 == 6 || i2 == 10 || i2 == 14 || i2 == 18)
                GameScreen.queueEvent(33);
        }
    }

    /**
     * Index 18 empties the carried tank and frees positions 17 and 18. Any other index empties
     * that slot of pile j and clears the slotMap entry under the cursor, so the cursor must be on
     * that card.
     */
    public void removeCard(int i, int j)
    {
        if(i == 18)
        {
            discard(game.carried);
            setSlot(18, 18, false);
            setSlot(17, 18, false);
        } else
        {
            discard(cards[j][i]);
            cardCounts[j]--;
            setSlot(cursor, i, false);
        }
    }

    public void pairCard(Tank tank, int i, int j)
    {
        tank.setCell(i, j);
        // Stat 3 becomes stat 0 plus three; for example, 5 gives 8.
        tank.stats[3] = tank.stats[0] + 3;
        tank.stats[4] = 0;
    }

    /**
     * Bits 16–23 give the stat 2 value and bits 8–15 the stat 1 value; for example, 0x030500 gives
     * 3 and 5. Returns true when any living adult in pile i has both values.
     */
    public boolean hasMatch(long l, int i)
    {
        int j = (int)(l >> 16) & 0xff;
        int k = (int)(l >> 8) & 0xff;
        for(int i1 = 0; i1 < cards[i].length; i1++)
        {
            Tank tank = cards[i][i1];
            if(tank.isAdult() && tank.isAlive() && tank.getStat(2) == j && tank.getStat(1) == k)
                return true;
        }

        return false;
    }

    /**
     * Copies tank2 into tank1, destination first; frames, timer, moving and moveSteps are not
     * copied.
     */
    public void copyCard(Tank tank1, Tank tank2)
    {
        System.arraycopy(tank2.stats, 0, tank1.stats, 0, tank2.stats.length);
        tank1.seed = tank2.seed;
        tank1.sizeX = tank2.sizeX;
        tank1.sizeY = tank2.sizeY;
        tank1.velX = tank2.velX;
        tank1.velY = tank2.velY;
        tank1.posX = tank2.posX;
        tank1.posY = tank2.posY;
        tank1.elapsed = tank2.elapsed;
    }

    /**
     * Setting seed to -1 is what marks the slot empty for the seed tests in this class.
     */
    public void discard(Tank tank)
    {
        tank.setup(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L);
        tank.seed = -1L;
    }

    /**
     * Skips empty tanks and tanks flagged moving. Living tanks wander fast and re-aim on their
     * timer; dead tanks drift slowly below a ceiling of 95 minus volumeTable[3]. frames rises here
     * and again in bounceCard, so it goes up by two per call.
     */
    public void animateCard(Tank tank)
    {
        if(tank.moving || tank.seed < 0L)
            return;
        tank.frames++;
        if(tank.isAlive())
            bounceCard(tank, 30000, 16760, 200, 20000, 0, true);
        else
            bounceCard(tank, 1500, 800, 50, 50, 95 - GameStore.volumeTable[3], false);
    }

    /**
     * Keeps a pile tank inside a 130x95 area. i and j are the speeds below which boosts apply, l
     * and k are the X and Y boosts given every 25 frames, i1 is the top limit, and flag turns on
     * the timed re-aim and the rare jump.
     */
    public void bounceCard(Tank tank, int i, int j, int k, int l, int i1, boolean flag)
    {
        tank.frames++;
        if(flag && tank.frames % 25 == 0)
        {
            if(tank.velX < i && tank.velX > -i)
                tank.velX = tank.velX >= 0 ? tank.velX + l : tank.velX - l;
            if(tank.velY < j && tank.velY > -j)
                tank.velY = tank.velY >= 0 ? tank.velY + k : tank.velY - k;
            tank.frames = 0;
        }
        tank.timer--;
        if(flag && tank.timer == 0)
        {
            tank.velX = (tank.velX >= 0 ? 1 : -1) * random.nextInt(i);
            // At y 80 or more (past row 4 of 16 px rows) the tank heads up, otherwise down, at a
            // speed from j to 3j−1; the timer restarts at 150 to 399.
            tank.velY = (((tank.posY >> 16) / 16 > 4) ? -1 : 1) * (random.nextInt(j) + j * 2);
            tank.timer = 150 + random.nextInt(250);
        }
        // nextInt(8000) <= 3 is 4 chances in 8000, about one call in 2000: the tank jumps to the
        // mirrored point of the area and the rest of the method is skipped.
        if(flag && random.nextInt(8000) <= 3)
        {
            tank.placeAt(130 - tank.getWidth() - (tank.posX >> 16), 95 - tank.getHeight() - (tank.posY >> 16), 32);
            tank.moveSteps = 12;
            tank.timer = 150 + random.nextInt(250);
            return;
        }
        // Landing exactly on an edge (right side at 130 or left at 0) has an even chance of
        // slowing to ±1. Passing 143 or going below −13 reverses. Otherwise the direction flips
        // now and then at random.
        if((tank.velX > 0 && (tank.posX + GameStore.multiplyFixed(tank.velX, 0x10000) >> 16) + tank.getWidth() == 130) || (tank.velX < 0 && (tank.posX + GameStore.multiplyFixed(tank.velX, 0x10000) >> 16) == 0))
        {
            if(random.nextInt(2) == 0)
            {
                if(tank.velX < 0)
                    tank.velX = -1;
                else
                    tank.velX = 1;
            }
        } else
        if((tank.velX > 0 && (tank.posX + GameStore.multiplyFixed(tank.velX, 0x10000) >> 16) + tank.getWidth() > 143) || (tank.velX < 0 && (tank.posX + GameStore.multiplyFixed(tank.velX, 0x10000) >> 16) < -13))
            tank.velX = -tank.velX;
        else
        if((flag && tank.timer % 100 == 0) || (!flag && random.nextInt(30) == 0))
            tank.velX *= random.nextInt(2) != 0 ? 1 : -1;
        // Reverses at the bottom (top plus 18 reaching 95) or at the top limit i1; otherwise it
        // keeps its direction with odds of 2 in 3.
        if((tank.velY > 0 && (tank.posY + GameStore.multiplyFixed(tank.velY, 0x10000) >> 16) + 18 >= 95) || (tank.velY < 0 && (tank.posY + GameStore.multiplyFixed(tank.velY, 0x10000) >> 16) <= i1))
            tank.velY = -tank.velY;
        else
        if((flag && tank.timer % 25 == 0) || (!flag && random.nextInt(30) == 0))
            tank.velY *= random.nextInt(3) != 0 ? 1 : -1;
    }

    /**
     * Vertical-only form of bounceCard for the carried tank. It reverses when the predicted top
     * leaves a band about 2 px either side of 116 minus half the height, which is where placeCard
     * rests the tank; the timer restarts at 75 to 324.
     */
    public void driftCard(Tank tank, int i, int j, int k, int l, int i1, boolean flag)
    {
        tank.frames++;
        if(flag && tank.frames % 25 == 0)
        {
            if(tank.velY < j && tank.velY > -j)
                tank.velY = tank.velY >= 0 ? tank.velY + k : tank.velY - k;
            tank.frames = 0;
        }
        tank.timer--;
        if(flag && tank.timer == 0)
        {
            tank.velY = (((tank.posY >> 16) / 16 > 4) ? -1 : 1) * (random.nextInt(j) + j * 2);
            tank.timer = 75 + random.nextInt(250);
        }
        if((tank.velY > 0 && (tank.posY + GameStore.multiplyFixed(tank.velY, 0x10000) >> 16) + tank.getHeight() >= (116 + (tank.getHeight() >> 1)) + 2) || (tank.velY < 0 && (tank.posY + GameStore.multiplyFixed(tank.velY, 0x10000) >> 16) <= (116 - (tank.getHeight() >> 1)) - 2))
            tank.velY = -tank.velY;
    }

    /**
     * True while a deal is running; once animTicks reaches 0 it freezes all motion.
     */
    public boolean dealing;
    private GameStore random;
    /**
     * Position 0–19 in slotMap.
     */
    public int cursor;
    /**
     * Pile index under the cursor, 18 for the carried tank, or -1 for none.
     */
    public int selected;
    /**
     * Ticks left in the arrangement animation that rebuildSlots starts.
     */
    public int animTicks;
    /**
     * Indexed by pile, then slot; a slot is empty while its seed is -1.
     */
    protected Tank cards[][];
    protected int cardCounts[];
    public GameScreen game;
    public int highlightColor;
    /**
     * Per index, -1 once arrangeCards has placed a card there during the current pass.
     */
    private byte slotOf[];
    public int activePile;
    /**
     * x of the top-strip bars, set by computeLayout.
     */
    private int labelLeft;
    /**
     * x of the second top-strip column, set by computeLayout.
     */
    private int labelTop;
    /**
     * Marker frame 0–2, advanced every 5 ticks by update.
     */
    int animFrame;
    int tickCount;
    // 5 rows x 4 columns of cursor positions, each holding a card index or -1
    private static final byte slotMap[][] = new byte[5][4];

}
