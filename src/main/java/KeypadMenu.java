/*
 * Runs a shop screen laid out as a 3-by-9 grid of 27 item cells, where cells 24 and 25 form one
 * wide item, above a description panel and two soft-key tiles. Key presses move the cursor, open
 * confirmation or message states through setMode, spend GameStore.money and record purchases in
 * GameScreen.unlocks, and a seven-key service code enables extra keys. Each change ORs bits into
 * dirtyFlags, and paintScreen redraws only the flagged regions before clearing them, while -1
 * forces a full repaint. onCommand computes the layout used by paintScreen, and onTimer drives a
 * scrolling hint overlay and the periodic unlock timers.
 */
import javax.microedition.lcdui.Graphics;

public class KeypadMenu extends BaseScreen {

    /**
     * Grid fill colours: entries 0 to 2 belong to grid rows 0 to 2, and entry 3 is used for the
     * ninth column of every row.
     */
    public static final int[] palette = {0x434343, 0x340094, 0x447100, 0x950000};
    /**
     * Base price for each item number 0 to 26, indexed like the grid cells. Items 8, 17 and 26
     * read this table only at level 1; their other levels use the fixed prices in priceOf.
     */
    private static final int[] prices = new int[] {
        30, 40, 140, 380, 650, 120, 450, 1200, 350, 70, 175,
        80, 1300, 200, 350, 650, 1250, 200, 20, 50, 350, 950, 1500,
        3500, 450, 0, 500
    };
    
    private GameCanvas canvas;
    
    private ByteHasher resources;
    
    /**
     * Grid cell 0 to 26 under the cursor, with row = cursor / 9 and column = cursor % 9; cell 25
     * is the right half of item 24.
     */
    private int cursor;

    /**
     * Cursor drawn by the previous paint, used to erase its box; -1 means there is no box to
     * erase.
     */
    private int lastCursor;
    
    /**
     * Wrapped lines for the description panel, replaced by updateLabels and by setMode for the
     * message and confirmation states.
     */
    private byte[][] descriptionLines;
    
    private byte[] headerText;
    
    private byte[] statusText;
    
    private byte[] subText;
    
    /**
     * Vertical space between the top bar, the grid and the description panel, computed in
     * onCommand.
     */
    private int gap;
    
    private int topY;
    
    /**
     * Height of the description body, recomputed in onCommand from a wrapped sample text.
     */
    private int rowHeight;

    /**
     * Screen state: 0 browsing, 1 purchase confirmation, 2 message, 3 replace confirmation; 4 and
     * 5 are actions inside setMode that end back in 0.
     */
    private int mode;
    
    private int listY;
    
    private int panelY;
    
    private int panelEndY;

    private byte[][] leftLines;
    
    private byte[][] rightLines;
    
    /**
     * Current height of the hint overlay; it grows toward scrollTarget while opening and shrinks
     * to 0 while closing.
     */
    private int scrollPos;
    
    private int lineStartY;
    
    private int scrollSpeed;
    
    private int scrollTarget;
    
    /**
     * True while the hint overlay is on screen; key presses then only dismiss it.
     */
    private boolean scrolling;
    
    /**
     * True while scrollPos is still moving; the hint text is drawn only once this is false.
     */
    private boolean animating;
    
    /**
     * Text ids for the two soft-key labels: iconLeft is drawn when panelVisible is set, iconRight
     * when frameVisible is set.
     */
    private int iconLeft;
    
    private int iconRight;
    
    /**
     * Regions to repaint: bit 1 money box, bit 2 icon cells, bit 4 description panel, bit 8 soft
     * keys, bits 5 and 6 a grid row number 1 to 3; a negative value repaints everything.
     */
    private int dirtyFlags;
    
    private boolean panelVisible;
    
    private boolean frameVisible;

    /**
     * Last seven key codes as characters, oldest first, compared against the service code.
     */
    private String codeBuffer;

    /**
     * Set once the service code has been typed; it enables the '*', '#' and '0' keys while
     * browsing.
     */
    private boolean unlocked;

    /**
     * GameStore.elapsedSeconds value at which onTimer next calls unlocks.updateTimers; starting at
     * 0 makes the first tick call it.
     */
    private long nextTick;

    /**
     * Time after which hint 15 may open and the new-game grid rules apply; onCommand sets it 3
     * seconds ahead when done[15] is set.
     */
    private long deadline;
    
    int counter;

    long now;
    
    public KeypadMenu(GameCanvas gameCanvas) {
        cursor = 0;
        lastCursor = 0;
        descriptionLines = null;
        headerText = null;
        statusText = null;
        subText = null;
        topY = 30;
        rowHeight = 40;
        leftLines = null;
        rightLines = null;
        scrollPos = 0;
        lineStartY = 0;
        scrollSpeed = 0;
        scrollTarget = 0;
        scrolling = false;
        animating = false;
        iconLeft = 46;
        iconRight = 48;
        // -1 has every bit set, so the first paint redraws the whole screen.
        dirtyFlags = -1;
        // Seven spaces, the length of the service code, so substring(1) always keeps six
        // characters.
        codeBuffer = "       ";
        unlocked = false;
        counter = 0;
        nextTick = 0L;
        deadline = 0L;
        now = 0L;
        canvas = gameCanvas;
        resources = GameMidlet.instance.resources;
        reset();
    }
    
    /**
     * Returns to browsing at cell 0 with both soft keys shown and no overlay. lastCursor -1 makes
     * paintScreen skip the erase pass, because -1 / 9 is 0 but -1 % 9 is -1.
     */
    public void reset() {
        cursor = 0;
        lastCursor = -1;
        mode = 0;
        panelVisible = true;
        frameVisible = true;
        scrolling = false;
    }
    
    /**
     * key is the raw key code and GameCanvas.lastKey the action used for movement and selection;
     * key -1 or action 8 selects, and key -4 cancels or leaves. The code buffer is updated first,
     * then the current mode decides what the key means.
     */
    protected void onKeyPressed(int key) {
        int action = GameCanvas.lastKey;

        // While the overlay is up, only select acts; every other key is swallowed, and the code
        // buffer is not updated either.
        if (scrolling) {
            if ((key == -1) || (action == 8)) {
                // While done[16] is still set and done[14] is clear, dismissing opens hint 16
                // instead of closing. Because scrolling is already true, startAnimation resizes
                // the open overlay at once rather than animating it.
                if ((!GameScreen.done[14]) && GameScreen.done[16]) {
                    int hintIndex = 16;
                    int bodyId = 189;
                    int titleId = 188;

                    startAnimation(titleId, bodyId, hintIndex);
                } else {
                    // Otherwise closing starts: onTimer shrinks scrollPos by 10 per tick until it
                    // reaches 0.
                    animating = true;
                    scrollSpeed = -10;
                    // In a new game both soft-key tiles stay hidden after the hint; otherwise both
                    // return.
                    if (GameScreen.newGame) {
                        iconRight = 48;
                        iconLeft = 46;
                        panelVisible = false;
                        frameVisible = false;
                    } else {
                        panelVisible = true;
                        frameVisible = true;
                        iconLeft = 46;
                        iconRight = 48;
                    }
                    dirtyFlags = -1;
                }
            }

            return;
        }

        // Keep the last seven keys to recognise the service code
        StringBuffer buffer = new StringBuffer();

        // Drops the oldest character and appends this key, so right after typing '*#1397#' the
        // buffer equals it exactly.
        buffer.append(codeBuffer.substring(1));
        codeBuffer = buffer.append((char) key).toString();
        if ((codeBuffer.charAt(0) == 42) && (codeBuffer
                                                    .compareTo("*#1397#") == 0)) {

            unlocked = true;
            return;
        }

        // Cells 24 and 25 both resolve to item 24.
        int item = currentItem();

        switch (mode) {
            case 0: {
                int progressIndex;

                // Service keys: '*' grants the item for free, '#' takes it away, '0' adds 5000
                // money. Only '*' ends handling for this press; the other two still fall through
                // to the select and movement checks below.
                if (unlocked && key == 42) {
                    GameScreen.unlocks.buy(item);
                    GameScreen.unlocks.setSlot(item);
                    progressIndex = 0;
                    // Items 8, 17 and 26 use progress slots 0, 1 and 2
                    switch (item) {
                        // Cases fall through: item 26 increments twice and item 17 once before the
                        // shared store, so item 26 writes progress[2].
                        case 26:
                            progressIndex += 1;

                        case 17:
                            progressIndex += 1;

                        case 8:
                            GameScreen.unlocks.progress[progressIndex] = 99;
                            break;

                        default:
                            break;
                    }
                    setMode(0, 0);
                    break;
                } else if (unlocked && (key == 35)) {
                    GameScreen.unlocks.remove(item);
                    GameScreen.unlocks.clearSlot(item);
                    setMode(0, 0);
                } else if (unlocked && key == 48) {
                    GameStore.money = GameStore.money + 5000;
                    dirtyFlags = dirtyFlags | 1;
                    statusText = resources.loadPackText(145);
                    statusText = resources.appendByte(statusText, (byte) 5);
                    statusText = resources
                                         .concat(statusText, ByteHasher
                                                                .toBytes("$"));
                    StringBuffer amount = new StringBuffer();

                    amount.append("");
                    statusText = resources.concat(statusText, ByteHasher
                                                                 .toBytes(amount
                                                                            .append(GameStore.money)
                                                                            .toString()));
                }
                int level;

                // Select opens a state for the item. The checks run in order, so an owned ordinary
                // item shows message 152 even when money is short.
                if ((key == -1) || (action == 8)) {
                    // In a new game only item 1 can be chosen, and only once deadline has passed.
                    // Other selections break out of the whole case, which also skips cursor
                    // movement for this press.
                    if (GameScreen.newGame && ((item != 1) || (deadline >= GameStore
                                                                             .elapsedSeconds()))) {
                        break;
                    }

                    // Tiered items: at level 3 only message 146 is shown, progress must reach 100
                    // before the next level can be bought, and only then is the price compared
                    // with money.
                    if ((item == 8) || (item == 17) || (item == 26)) {
                        level = GameScreen.unlocks.countOf(item);

                        int progress = GameScreen.unlocks.getProgress(item);

                        if (level == 3) {
                            setMode(2, 146);
                        } else if (progress < 100) {
                            setMode(2, 147);
                        } else if (priceOf(item) > GameStore.money) {
                            setMode(2, 154);
                        } else {
                            setMode(1, 149);
                        }
                    } else if (GameScreen.unlocks.isOwned(item)) {
                        setMode(2, 152);
                    } else if (prices[item] > GameStore.money) {
                        setMode(2, 154);
                    } else if (GameScreen.unlocks.hasStarted(item)) {
                        setMode(3, 0);
                    } else if (GameScreen.unlocks.canUse(item)) {
                        setMode(1, 150);
                    } else {
                        setMode(2, 214);
                    }
                } else if (key == -4) {
                    // In a new game, leaving this screen is blocked until item 1 is owned.
                    if (GameScreen.newGame && !GameScreen.unlocks.isOwned(1)) {
                        return;
                    }

                    GameCanvas.nextScreen = 2;
                }

                // Cursor movement on the 27-cell grid wraps around, and cells 24 and 25 act as a
                // single stop.
                switch (action) {
                    case 1:
                        // Up: cell 0 jumps to 26, and other cells move back 9, wrapping by adding
                        // 26. For example, 3 - 9 = -6 becomes 20, and 26 goes to 17.
                        if (cursor == 0) {
                            cursor = 26;
                        } else {
                            cursor = cursor - 9;
                        }
                        if (cursor < 0) {
                            cursor = cursor + 26;
                        }
                        updateLabels();
                        break;

                    case 2:
                        // Left from the wide item's right half skips its left half, so 25 goes to
                        // 23; left from 0 goes to 26.
                        if (cursor == 25) {
                            cursor = cursor - 2;
                        } else {
                            cursor = cursor - 1;
                        }
                        if (cursor < 0) {
                            cursor = 26;
                        }
                        updateLabels();
                        break;

                    case 6:
                        // Down: 17 goes to 26 and 26 goes back to 0. Other cells add 9 modulo 26,
                        // so 20 becomes 3 and 24 becomes 7.
                        if (cursor == 17) {
                            cursor = 26;
                        } else if (cursor == 26) {
                            cursor = 0;
                        } else {
                            cursor = cursor + 9;
                            cursor = cursor % 26;
                        }
                        updateLabels();
                        break;

                    case 5:
                        // Right from 24 skips the right half and lands on 26; 26 wraps to 0
                        // through the modulo 27.
                        if (cursor == 24) {
                            cursor = cursor + 2;
                        } else {
                            cursor = cursor + 1;
                            cursor = cursor
                                    % 27;
                        }
                        updateLabels();
                        break;

                    default:
                        break;
                }

                break;
            }

            // Purchase confirmation: select buys through mode 4, and back returns to browsing.
            case 1:
                if ((key == -1) || (action == 8)) {
                    setMode(4, 0);
                    return;
                }

                if ((key == -4)) {
                    setMode(0, 0);
                    return;
                }
                break;

            // Message state: only select closes it, and other keys are ignored.
            case 2:
                if ((key == -1) || (action == 8)) {
                    setMode(0, 0);
                    return;
                }

                break;

            // Replace confirmation: select removes the item the slot currently holds, then buys as
            // in mode 1.
            case 3:
                if ((key == -1) || (action == 8)) {
                    GameScreen.unlocks
                                 .remove(GameScreen.unlocks.slotItem(item));
                    setMode(4, 0);
                    return;
                }

                if ((key == -4)) {
                    setMode(0, 0);
                    return;
                }
                break;
            default:
                break;
        }

    }


    /**
     * Switches state and prepares what paintScreen needs; textId 0 keeps the current description
     * lines. Modes 4 and 5 perform an action and then call setMode(0, 0), so mode never stays at 4
     * or 5.
     */
    private void setMode(int newMode, int textId) {
        mode = newMode;
        switch (newMode) {

            // Browsing: restores both soft-key labels and refreshes the header, description and
            // price line for the cursor cell.
            case 0: {
                iconRight = 48;
                iconLeft = 46;
                panelVisible = true;
                frameVisible = true;
                updateLabels();
                dirtyFlags = dirtyFlags | 8;
                break;
            }
            case 1: {
                iconRight = 42;
                iconLeft = 43;
                panelVisible = true;
                frameVisible = true;
                if (textId != 0) {
                    descriptionLines = resources.wrapText(resources.loadPackText(textId), 126, 2);
                }
                dirtyFlags = dirtyFlags | 8;
                dirtyFlags = dirtyFlags | 4;
                break;
            }
            // The message state leaves iconLeft as it is but hides its tile.
            case 2: {
                iconRight = 47;
                panelVisible = false;
                if (textId != 0) {
                    descriptionLines = resources.wrapText(resources.loadPackText(textId), 126, 2);
                }
                dirtyFlags = dirtyFlags | 8;
                dirtyFlags = dirtyFlags | 4;
                break;
            }
            case 3: {
                iconRight = 42;
                iconLeft = 43;
                byte[] text = resources.loadPackText(151);

                StringBuffer buffer = new StringBuffer();
                // Inserts the 1-based slot number followed by '?' into text 151; for example, slot
                // 0 shows as "1?".
                text = resources.compose(text, ByteHasher
                                                  .toBytes(buffer.append(GameScreen.unlocks
                                                                        .slotFor(currentItem()) + 1).append("?")
                                                               .toString()), (byte) 5);
                descriptionLines = resources.wrapText(text, 126, 2);
                dirtyFlags = dirtyFlags | 8;
                dirtyFlags = dirtyFlags | 4;
                break;
            }
            // Completes a purchase: the price is taken from money and added to
            // GameStore.slotValues[4], the money text is rebuilt, and the item is recorded as
            // bought and slotted.
            case 4: {
                int item = currentItem();

                GameStore.money = GameStore.money - priceOf(item);
                GameStore.slotValues[4] += priceOf(item);
                statusText = resources.loadPackText(145);
                statusText = resources.appendByte(statusText, (byte) 5);
                statusText = resources.concat(statusText, ByteHasher
                                                             .toBytes("$"));
                StringBuffer buffer = new StringBuffer();

                buffer.append("");
                statusText = resources.concat(statusText, ByteHasher
                                                             .toBytes(buffer.append(GameStore.money).toString()));
                GameScreen.unlocks.buy(item);
                GameScreen.unlocks.setSlot(item);
                // setMode(0, 0) refreshes the labels so the price line shows the new state; bits 1
                // and 2 then repaint the money box and icon cells.
                setMode(0, 0);
                dirtyFlags = dirtyFlags | 1;
                dirtyFlags = dirtyFlags | 2;
                // Each purchase made during a new game advances GameScreen.stage by one.
                if (GameScreen.newGame) {
                    ++GameScreen.stage;
                }

                break;
            }
            // Puts the cursor back on cell 0 and returns to browsing.
            case 5: {
                cursor = 0;
                setMode(0, 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Auto-repeat applies only to the four movement actions; holding select or any other key does
     * nothing.
     */
    protected void onKeyHeld(int key) {
        int action = GameCanvas.lastKey;

        if (action == 1) {
            onKeyPressed(key);
        } else if (action == 6) {
            onKeyPressed(key);
        } else if (action == 2) {
            onKeyPressed(key);
        } else if (action == 5) {
            onKeyPressed(key);
        }
    }
    
    protected int getStateId() {
        return mode;
    }
    
    /**
     * Rebuilds the header, description and price line for the cursor item. Text ids come in pairs,
     * with 93 + 2 * item as the header and the next id as the description, so item 3 uses 99 and
     * 100. Also sets soft-key visibility for new games and marks bits 4 and 16.
     */
    private void updateLabels() {
        int item = currentItem();

        headerText = resources.loadPackText(93 + (item << 1));
        if ((item == 8) || (item == 17) || (item == 26)) {
            int level = GameScreen.unlocks.countOf(item);

            int progress = GameScreen.unlocks.getProgress(item);
            byte[] description;

            // Item 26 shares the texts of item 25, so its header is text 143 and its description
            // text 144.
            if (item == 26) {
                --item;
                headerText = resources.loadPackText(93 + (item << 1));
            }
            // Below 100 percent, text 147 is appended to the description, and the price line shows
            // the percentage instead of a price.
            if (progress < 100) {
                description = resources.joinTexts(93 + (item << 1) + 1, 147, (byte) 5);
                subText = ByteHasher.toBytes(progress + "%");
            } else {
                byte[] baseText = resources
                                      .joinTexts(93 + (item << 1) + 1, 148, (byte) 5);
                StringBuffer buffer = new StringBuffer();

                buffer.append("");
                description = resources.compose(baseText, ByteHasher.toBytes(buffer.append(level).toString()),
                                        (byte) 5);
                // Restores 26 for the price lookup. At level 3, text 146 replaces the price.
                if (item == 25) {
                    ++item;
                }
                if (level == 3) {
                    subText = resources.loadPackText(146);
                } else {
                    subText = resources.loadPackText(294);
                    subText = resources.appendByte(subText, (byte) 5);
                    subText = resources.concat(subText, ByteHasher
                                                         .toBytes("$"));
                    StringBuffer price = new StringBuffer();

                    price.append("");
                    subText = resources.concat(subText, ByteHasher
                                                         .toBytes(price.append(priceOf(item))
                                                                    .toString()));
                }
            }
            descriptionLines = resources.wrapText(description, 126, 2);
        } else {
            // Other items: when owned, the price line is text 295; otherwise it is text 294, byte
            // 5, '$' and the base price.
            descriptionLines = resources.wrapText(resources
                                              .loadPackText(93 + (item << 1) + 1), 126, 2);
            if (GameScreen.unlocks.isOwned(item)) {
                subText = resources.loadPackText(295);
            } else {
                subText = resources.loadPackText(294);
                subText = resources.appendByte(subText, (byte) 5);
                subText = resources.concat(subText, ByteHasher
                                                     .toBytes("$"));
                StringBuffer price = new StringBuffer();

                price.append("");
                subText = resources.concat(subText, ByteHasher
                                                     .toBytes(price.append(prices[item])
                                                                .toString()));
            }
        }

        // New-game visibility takes effect only once deadline has passed. On any cell but 1 the
        // iconRight tile hides; on cell 1 it shows unless done[15] is set. The iconLeft tile shows
        // only once item 1 is owned, and before the deadline nothing changes.
        if (GameScreen.newGame && (item != 1) && (deadline < GameStore
                            .elapsedSeconds())) {

            iconRight = 48;
            iconLeft = 46;
            frameVisible = false;
            if (!GameScreen.unlocks.isOwned(1)) {
                panelVisible = false;
            } else {
                panelVisible = true;
            }
            dirtyFlags |= 8;
        } else if (GameScreen.newGame) {

            if (item != 1) {
                ;
            } else {
                if (deadline < GameStore.elapsedSeconds()) {
                    iconRight = 48;
                    iconLeft = 46;
                    frameVisible = true;
                    if (GameScreen.done[15]) {
                        frameVisible = false;
                    }
                    if (!GameScreen.unlocks.isOwned(1)) {
                        panelVisible = false;
                    } else {
                        panelVisible = true;
                    }
                    dirtyFlags |= 8;
                }
            }

        } else if (!GameScreen.newGame) {
            frameVisible = true;
        }

        // An open overlay always keeps the iconRight tile, with label 47.
        if (scrolling) {
            iconRight = 47;
            frameVisible = true;
        }

        dirtyFlags |= 4;
        dirtyFlags |= 16;

    }

    /**
     * Repaints only the regions whose dirtyFlags bit is set, going down the screen: the top bar at
     * topY, the grid at panelY, then the description panel. At the end it clears dirtyFlags and
     * records lastCursor, so each change is drawn once.
     */
    protected void paintScreen(Graphics graphics) {
        int y = topY;
        int index = 0;
        SpriteImage uiSprites = GameCanvas.sprites;
        SpriteImage itemSprites = GameCanvas.itemImage;

        // A full repaint starts from the off-screen background in GameCanvas.buffer; anchor 20 is
        // TOP | LEFT.
        if (dirtyFlags < 0) {
            graphics.drawImage(GameCanvas.buffer, 0, 0, 20);
        }

        // With bits 1 and 2 both set, only the strip above the grid is restored from the buffer.
        if (((dirtyFlags & 2) >> 1) == 1) {
            if (((dirtyFlags & 1) >> 0) == 1) {
                int srcX = 0;
                int srcY = 0;
                int width = 128;
                int height = panelY - 0;
                int transform = 0;
                int destX = 0;
                int destY = 0;
                int anchor = 20;

                graphics.drawRegion(GameCanvas.buffer, srcX, srcY, width, height, transform, destX, destY,
                              anchor);
            }
        }

        // The 16-pixel top bar backdrop is refilled on a full repaint, or when bits 1 and 2 are
        // both set.
        if ((dirtyFlags < 0) || ((((dirtyFlags & 2) >> 1) == 1) && (((dirtyFlags & 1) >> 0) == 1))) {
            graphics.setColor(12289791);
            int rectX = 1;
            int rectY = y;
            int rectWidth = 128;
            int rectHeight = 16;

            graphics.fillRect(rectX, rectY, rectWidth, rectHeight);
            graphics.setColor(4598380);
        }

        ++y;
        // Money box: the text is centred vertically in its 14-pixel height, so with a font height
        // of 10 it starts 2 pixels below y.
        if ((dirtyFlags < 0) || ((((dirtyFlags & 1) >> 0) == 1))) {
            graphics.setColor(4598380);
            int rectX = 2;
            int rectY = y;
            int rectWidth = 69;
            int rectHeight = 14;

            graphics.fillRect(rectX, rectY, rectWidth, rectHeight);
            resources.setFace(2);
            resources.setStyle(1);
            int textX = 8;
            int textY = y;

            textY += ((6 + 8) - resources.getHeight() >> 1);
            resources.drawText(graphics, statusText, textX, textY, 20);
        }

        // Four black cells at x 72, 86, 100 and 114, each 13 wide with 1-pixel gaps, then
        // IconBar.drawQueue draws into them.
        if ((dirtyFlags < 0) || (((dirtyFlags & 2) >> 1) == 1)) {
            graphics.setColor(0);

            for (index = 0; index < 4; ++index) {
                int rectX = 71 + (index + 1) * 1;
                int rectY = y;
                int cellWidth = 13;
                int cellHeight = 14;
                graphics.fillRect(rectX + index * cellWidth, rectY, cellWidth, cellHeight);
            }

            IconBar.drawQueue(graphics, y);
        }

        // The grid starts at topY + 16 + gap, which equals panelY as computed in onCommand.
        y += 15 + gap;
        if (dirtyFlags < 0) {
            graphics.setColor(12289791);
            int rectX = 1;
            int rectY = y;
            int rectWidth = 128;
            int rectHeight = 46;

            graphics.fillRect(rectX, rectY, rectWidth, rectHeight);
        }

        ++y;
        int rowCount = 3;

        for (index = 0; index < rowCount; ++index) {
            int rowY = y;

            // A row's background is cleared when bits 5 and 6 hold its number 1 to 3, as set by
            // updateHighlight.
            if (((dirtyFlags >> 5) & 3) == (index + 1)) {
                graphics.setColor(12289791);
                int rectX = 1;
                int rectY = y - 1;
                int rectWidth = 128;
                int rectHeight = 16;

                graphics.fillRect(rectX, rectY, rectWidth, rectHeight);
            }

            for (int column = 0; column < 9; ++column) {
                int cell = index * 9 + column;

                // Cells are skipped unless something forces them: a full repaint, a cursor move or
                // a flagged row. Any cursor move redraws all 27 cells.
                if ((dirtyFlags >= 0) && (cursor == lastCursor) && (((dirtyFlags & 255) >> 5) != (index + 1))) {
                    continue;
                }

                if (column == 8) {
                    graphics.setColor(palette[3]);
                } else {
                    graphics.setColor(palette[index]);
                }

                // Cell x is 2 + 14 * column; cell 25 gets no fill of its own.
                if (cell == 25) {
                    ;
                } else {
                    int rectX = 1 + (column + 1) * 1;
                    int rectY = rowY;
                    int cellWidth = 13;
                    int cellHeight = 14;

                    graphics.fillRect(rectX + column * cellWidth, rectY, cellWidth, cellHeight);
                }

                // Item 24 spans two cells, cell 25 is its right half
                if (cell == 24) {
                    // A bridge fill from x 99 joins cells 24 and 25 into one block spanning x 86
                    // to 112, and its sprite is centred in those 27 pixels.
                    int rectX = 1 + (column + 2) * 1 + (column + 1) * 13 - 1;
                    int rectY = rowY;
                    int rectWidth = 14;
                    int rectHeight = 14;

                    graphics.fillRect(rectX, rectY, rectWidth, rectHeight);
                    // The source position comes from GameStore.soundIds and soundPriorities and
                    // the size from soundLengths and soundGains, all indexed by cell.
                    itemSprites.draw(graphics, GameStore.soundIds[cell], GameStore.soundPriorities[cell], 1 + (column + 1) * 1 + column
                                       * 13 + (27 - GameStore.soundLengths[cell] >> 1) + 0, rowY + (14 - GameStore.soundGains[cell] >> 1), GameStore.soundLengths[cell], GameStore.soundGains[cell]);
                    // In a new game, every cell except item 1 is covered with
                    // GameScreen.drawPlate.
                    if (GameScreen.newGame) {
                        if ((index * 9 + column) != 1) {
                            GameScreen.drawPlate(graphics, 1 + (column + 1) * 1 + column
                                                        * 13 + 0, rowY, 26, 14);
                        }
                    }

                } else if ((index * 9 + column) != 25) {
                    itemSprites.draw(graphics, GameStore.soundIds[cell], GameStore.soundPriorities[cell], 1 + (column + 1) * 1 + column
                                       * 13 + (13 - GameStore.soundLengths[cell] >> 1), rowY + (14 - GameStore.soundGains[cell] >> 1), GameStore.soundLengths[cell], GameStore.soundGains[cell]);
                    if (GameScreen.newGame) {
                        if ((index * 9 + column) != 1) {
                            GameScreen.drawPlate(graphics, 1 + (column + 1) * 1 + column
                                                        * 13, rowY, 13, 14);
                        }
                    }

                }

            }

            y += 15;
        }

        // After reset, lastCursor -1 gives row 0 but column -1, so the erase pass is skipped.
        int cursorRow = lastCursor / 9;
        int cursorColumn = lastCursor % 9;
        int highlightIndex = 0;

        // First pass erases the old cursor box, second pass draws the new one
        graphics.setColor(12289791);
        for (int pass = 0; pass < 2; ++pass) {
            if (pass == 1) {
                cursorRow = cursor / 9;
                cursorColumn = cursor % 9;
                graphics.setColor(16776960);
            }

            if ((cursorRow < 0) || (cursorColumn < 0)) {
                continue;
            }

            // Box tops follow the grid rows at panelY + 1 + 15 * row.
            int boxY = panelY + 1 + cursorRow * 15;

            // Without a full repaint or a cursor move, the box is redrawn only when some row was
            // flagged, because clearing a row also erases its box.
            if ((dirtyFlags < 0) || (cursor != lastCursor)) {
                ;
            } else if (((dirtyFlags & 255) >> 5) == 0) {
                continue;
            }

            int boxX;
            int boxWidth;

            // Either half of the wide item gets a single box 28 wide at x 85.
            if ((cursorRow * 9 + cursorColumn == 24) || ((cursorRow * 9 + cursorColumn) == 25)) {
                boxX = 85;
                boxWidth = 28;
            } else {
                boxWidth = 14;
                boxX = 1 + (cursorColumn + 1) * 1 + cursorColumn * 13 - 1;
            }
            graphics.drawRect(boxX, boxY - 1, boxWidth, 15);
        }

        // Description panel: a header bar one font height plus 2 pixels tall, with the header
        // centred at x 65, then a body rowHeight tall.
        if ((dirtyFlags < 0) || (((dirtyFlags & 4) >> 2) == 1)) {
            resources.setFace(2);
            resources.setStyle(1);
            graphics.setColor(4598380);
            int rectX = 1;
            int rectY = y;
            int rectWidth = 128;
            int rectHeight = 2 + resources.getHeight();
            graphics.fillRect(rectX, rectY, rectWidth, rectHeight);
            resources.drawText(graphics, headerText, 65, y + 1, 17);

            y += 2 + resources.getHeight();
            graphics.setColor(14730495);
            int bodyX = 1;
            int bodyY = y;
            int bodyWidth = 128;
            int bodyHeight = rowHeight;

            graphics.fillRect(bodyX, bodyY, bodyWidth, bodyHeight);
            resources.setFace(2);
            resources.setStyle(0);
            // Browsing shows the lines top-left with the price line right-aligned at the bottom.
            // The other states centre the lines, and only purchase confirmation keeps the price
            // line.
            switch (mode) {
                case 0: {
                    resources.drawLines(graphics, descriptionLines, 2, y + 1, 20, 0);
                    resources.drawText(graphics, subText, 128, y + rowHeight - resources.getHeight(), 24);
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    resources.drawLines(graphics, descriptionLines, 65, y + (rowHeight >> 1), 3, 0);
                    if (mode == 1) {
                        resources.drawText(graphics, subText, 128, y + rowHeight - resources.getHeight(), 24);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // The overlay is drawn 20 pixels higher by translating the origin, which is restored
        // afterwards; its text appears only once the size animation has stopped.
        if (scrolling) {
            int textY = 0;

            graphics.translate(0, -20);
            GameScreen.drawFrame(graphics, scrollPos, 3);
            if (!animating) {
                textY = lineStartY;
                resources.setFace(0);
                resources.setStyle(0);
                int linesEnd = resources
                                    .drawLines(graphics, leftLines, 65, textY, 17, 0);

                textY = linesEnd;
                // Stage 16 is set by hint 16, whose height in startAnimation includes 14 extra
                // pixels for this item 1 sprite.
                if (GameScreen.stage == 16) {
                    itemSprites
                            .draw(graphics, GameStore.soundIds[1], GameStore.soundPriorities[1], (130 - GameStore.soundLengths[1] >> 1), textY + (14 - GameStore.soundGains[1] >> 1), GameStore.soundLengths[1], GameStore.soundGains[1]);
                    textY = textY + 14;
                }

                resources.setFace(2);
                resources.setStyle(1);
                resources.drawLines(graphics, rightLines, 65, textY, 17, 0);
            }

            graphics.translate(0, 20);
        }

        // The soft-key tiles sit volumeTable[5] pixels above y 130.
        int softKeyY = 130 - GameStore.volumeTable[5];

        if ((dirtyFlags < 0) || (((dirtyFlags & 8) >> 3) == 1)) {
            GameCanvas
                              .drawTile(graphics, uiSprites, GameStore.stepCounts[5], GameStore.pitchOffsets[5], 0, 130
                                                              - GameStore.heightTable[2],
                                              130, GameStore.volumeTable[5], GameStore
                                                                                     .durationTable[5],
                                              GameStore.volumeTable[5], GameStore.durationTable[5]);
        }

        // Label tiles are drawn only while visible and when bit 8 is set, on top of the bar drawn
        // just above.
        if (panelVisible) {
            if ((dirtyFlags < 0) || ((dirtyFlags & 8) >> 3 == 1)) {
                GameCanvas
                                  .drawTile(graphics, uiSprites, 130, softKeyY, 40, 2, 3, resources
                                                                                   .loadPackText(iconLeft),
                                                  1, 1);
            }
        }

        if (frameVisible
                    && ((dirtyFlags < 0) || (((dirtyFlags & 8) >> 3) == 1))) {
            GameCanvas
                              .drawTile(graphics, uiSprites, 0, softKeyY, 40, 0, 2, resources
                                                                             .loadPackText(iconRight),
                                              -1, 1);
        }

        // All regions are now current, so any later change must set its bits again.
        dirtyFlags = 0;
        lastCursor = cursor;
    } 

    /**
     * Prepares the screen when it opens: music, sprite groups, the background drawn into
     * GameCanvas.buffer, the requested mode, the money text and the layout. Every layout value
     * paintScreen uses is set here.
     */
    protected void onCommand(int newMode) {
        canvas.music.queueTrack(GameStore.readSaveByte(4), true);
        GameCanvas.loadGroup(0);
        GameCanvas.loadGroup(1);
        drawBackground(GameCanvas.buffer.getGraphics());
        setMode(newMode, 0);
        statusText = resources.loadPackText(145);
        statusText = resources.appendByte(statusText, (byte) 5);
        statusText = resources.concat(statusText, ByteHasher
                                                     .toBytes("$"));
        StringBuffer buffer = new StringBuffer();

        buffer.append("");
        statusText = resources.concat(statusText, ByteHasher
                                                     .toBytes(buffer.append(GameStore.money).toString()));
        // While hint 15 is pending, both that hint and the new-game selection rules wait 3
        // seconds.
        if (GameScreen.done[15]) {
            deadline = GameStore.elapsedSeconds() + 3L;
        }
        // Texts 128 and 147 joined give a sample that sizes the body: one line more than the
        // sample wraps to, plus 1 pixel.
        byte[][] sampleLines = resources.wrapText(resources.joinTexts(128, 147, (byte) 5), 126, 2);

        rowHeight = (1 + sampleLines.length) * resources.lineSpacing(2) + 1;
        // 62 is the 16-pixel top bar plus the 46-pixel grid; the description adds a header of
        // lineSpacing + 2 and the body.
        int contentHeight = 62 + resources.lineSpacing(2) + 2 + rowHeight;

        // Spread the free space above the soft keys evenly between the panels
        gap = (130 - GameStore.volumeTable[5] - contentHeight) / 3;

        // For example, if volumeTable[5] were 14 and contentHeight 113, gap = (130 - 14 - 113) / 3
        // = 1, giving topY 1, listY 17, panelY 18 and panelEndY 64.
        int top = 0 + gap;

        topY = top;

        int listTop = top + (2 + 14);

        listY = listTop;

        int panelTop = listTop + gap;

        panelY = panelTop;

        int panelBottom = panelTop + 46;

        panelEndY = panelBottom;

        // A new layout needs a full repaint.
        dirtyFlags = -1;
    }
    
    /**
     * After the base class handles activation, GameCanvas.nextScreen is set to 3.
     */
    public void setActive(boolean active) {
        super.setActive(active);
        GameCanvas.nextScreen = 3;
    }
    
    protected void onHide() {
    }

    /**
     * Advances the overlay by scrollSpeed, may open hint 15, and updates the unlock timers every
     * 300 elapsed seconds.
     */
    protected void onTimer(long time) {
        if (animating) {
            scrollPos += scrollSpeed;
            // Opening stops exactly at scrollTarget. Closing ends the overlay once scrollPos
            // reaches 0 and asks for the soft keys and bit 256 again.
            if (scrollPos >= scrollTarget && scrollSpeed >= 1) {
                scrollPos = scrollTarget;
                animating = false;
            } else if (scrollPos <= 0 && scrollSpeed <= -1) {
                animating = false;
                scrolling = false;
                if (currentItem() == 1) {
                    frameVisible = true;
                }
                dirtyFlags |= 256;
                dirtyFlags |= 8;
            }
            // While closing, marks the region of the screen the shrinking overlay has just
            // uncovered.
            if (scrollSpeed <= -1) {
                updateHighlight();
            }
        }

        now = GameStore.elapsedSeconds();
        // Once deadline has passed this runs on every tick, but startAnimation returns at once
        // unless done[15] is set, so hint 15 opens once until done[15] is set again.
        if (deadline <= now) {
            int hintIndex = 15;
            int bodyId = 187;
            int titleId = 186;

            startAnimation(titleId, bodyId, hintIndex);
        }
        if (nextTick <= now) {
            nextTick = now + 300L;
            GameScreen.unlocks.updateTimers();
        }
        
    }
    /**
     * Fills the top 20 rows and asks canvas.screen to draw scene 0; onCommand calls this on the
     * off-screen buffer.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(2723316);
        graphics.fillRect(0, 0, 130, 20);
        canvas.screen.setScene(graphics, (byte) 0, false);
    }
    
    /**
     * Maps the wide item's right half, cell 25, to item 24; every other cell is its own item.
     */
    private int currentItem() {
        return cursor == 25 ? 24 : cursor;
    }
    
    /**
     * Opens a hint with text titleId as the title and bodyId as the body, but only if
     * GameScreen.done[hintIndex] is set; clearing that flag makes each hint show once. Also sets
     * GameScreen.stage to hintIndex.
     */
    public void startAnimation(int titleId, int bodyId, int hintIndex) {
        if (!GameScreen.done[hintIndex]) {
            return;
        }
        GameScreen.done[hintIndex] = false;
        panelVisible = false;
        frameVisible = true;
        iconRight = 47;
        dirtyFlags |= 8;
        leftLines = resources.wrapTextById(titleId, 120, 0);
        rightLines = resources.wrapTextById(bodyId, 120, 1);
        GameScreen.stage = hintIndex;
        // An overlay that is already open is not animated again, and it jumps straight to the new
        // size below.
        if (!scrolling) {
            scrolling = true;
            animating = true;
        }
        scrollSpeed = 10;
        // The target height is the title lines plus one blank line at font 0 spacing, 14 pixels
        // for hint 16's sprite, and the body lines at font 2 spacing. For example, 2 title lines
        // and 3 body lines at 12 pixels give 36 + 36 = 72.
        scrollPos = (leftLines.length + 1) * resources.lineSpacing(0);
        if (hintIndex == 16) {
            scrollPos = scrollPos + 14;
        }
        scrollPos += rightLines.length * resources.lineSpacing(2);
        lineStartY = 20 + (resources.lineSpacing(2) >> 1);
        scrollTarget = scrollPos;
        // A new animation starts at 10 pixels, and onTimer grows it by 10 per tick.
        if (animating) {
            scrollPos = 10;
        }
    }
    
    /**
     * Tiered items charge the table price only at level 1 and a fixed amount otherwise: item 8
     * costs 350 then 1500, item 17 costs 200 then 650, and item 26 costs 500 then 1750.
     */
    private int priceOf(int item) {
        int level = GameScreen.unlocks.countOf(item);

        return item == 8 ? (level == 1 ? prices[item] : 1500) : (item == 17 ? (level == 1 ? prices[item]
                             : 650) : (item == 26 ? (level == 1 ? prices[item] : 1750)
                               : prices[item]));
    }

    /**
     * Maps the overlay's lower edge, scrollPos + 10, to the screen region it has just passed and
     * sets that region's dirty bits so paintScreen repaints it.
     */
    private void updateHighlight() {
        int base = 0;
        int edge = base + scrollPos;
        edge += 10;
        // Above the grid, the money box and icon cells are repainted; within the grid, rows 1, 2
        // and 3 are flagged as 32, 64 and 96; below the grid, the description panel is repainted.
        if (edge < panelY) {
            dirtyFlags |= 1;
            dirtyFlags |= 2;
        } else if (edge < panelY + 14+1) {
            dirtyFlags |= 32;
        } else if (edge < panelY+30) {
            dirtyFlags |= 64;
        } else if (edge < panelEndY) {
            dirtyFlags |= 96;
        } else {
            dirtyFlags |= 4;
        }
    }
}
