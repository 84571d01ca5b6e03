/*
 * Runs one interactive game screen: a top toolbar of three pile tabs, four item slots and two
 * action buttons, a board of cards (Tank objects) for the current pile, a pop-up info panel, a
 * sales view and a price-setting view. onKeyPressed reads the key, moves cursors and calls
 * setMode. setMode stores the new mode and does that mode's entry work; several modes are one-shot
 * actions that end by setting mode back to 0 or 1. onTimer applies queued items, runs the board,
 * icon bar and scheduler, animates the panel and pops tutorial events from a static ring buffer;
 * paintScreen redraws only what the dirty flags and prevCursor say changed. The done flags, stage,
 * newGame, board, icon bar, carried card and scheduler are written by save and read back by load
 * in the same fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen
{		
	/** The game state. */
	public GameStore game;
	/**
	 * Card held outside the board; board slot index 18 stands for it, and seed < 0 means nothing
	 * is carried.
	 */
	public Tank carried;
	/**
	 * Card shown with its price in the mode 6 details view while its seed is >= 0; it is discarded
	 * when that view is left.
	 */
	public Tank target;
	
	/** The interface font. */
	public ByteHasher	font;				
						
	/**
	 * Static so that the static hasUnlock can query it; the constructor creates it and reset
	 * clears it.
	 */
	public static IconBar	unlocks			= null;
	
	public Board board;
	/**
	 * Game rules: growth, sickness, hatching, feeding and sales are all delegated to it.
	 */
	private CropField scheduler;
	
	protected GameCanvas	host		= null;
	
	/**
	 * Current pile, 0 to 2; pile 1 stays unselectable until unlock 24 is owned.
	 */
	private byte			tab			= 0;
	/**
	 * Toolbar position: 0-2 tabs, 3-6 item slots, 7-8 action buttons, 9 the header plate used in
	 * mode 2. savedCursor keeps the value that mode 0 restores.
	 */
	private byte 			cursor 		= 0, savedCursor = 0;
	/**
	 * Cursor value at the last paint; partial redraws compare against it, and -1 or -2 force the
	 * affected positions to redraw.
	 */
	private byte 			prevCursor	= 0;
	
	/**
	 * Header text; savedText holds the text to restore when a timed text from setText expires.
	 */
	private byte[]			text 		= null;
	private byte[]			savedText 	= null;
	
	/**
	 * Wrapped title lines of the panel; pages holds the body split into pages of wrapped lines.
	 */
	private byte[][] 		lines 		= null;
	private byte[][][]		pages 		= null;
	
	/**
	 * Text ids of the two soft key labels, filled by setPanel from its fourth and second arguments
	 * respectively.
	 */
	private int messageId;
	private int hintId;
	
	/**
	 * One flag per tutorial event id 0-35: true means the event may still be queued, and
	 * queueEvent clears it so each event is queued once.
	 */
	public static boolean[] done		= null;
	
	/** Redraw flags: negative redraws everything, bit 0 the header, bit 1 the soft keys. */
	public int dirty = -1;	
	/**
	 * Toolbar position that blinks while a tutorial panel points at it; -1 for none.
	 */
	public int highlight = -1;
	/**
	 * Tick counter for the blink; blinkOn flips each time it is a multiple of 5.
	 */
	private int blink = -1;
	/**
	 * Price being edited in mode 5, kept between 1 and a limit.
	 */
	private int amount = 0;
	int baseY = 157;
	
	/**
	 * True while the tutorial runs; it restricts which toolbar positions respond and is cleared
	 * when event 27 is dismissed.
	 */
	public static boolean newGame = true;
	
	/**
	 * Current drawn panel height, animated toward panelHeight; textY is the top of the panel text.
	 */
	private int panelY = 0;
	private int textY = 0;
	/**
	 * Panel kind: 1 is a short label with an arrow under the cursor and no title, 3 a paged
	 * tutorial message that takes over key input.
	 */
	private int subMode = 0;
	/**
	 * Current mode; returnMode keeps the mode active when onHide ran, for mode 26 to restore.
	 */
	public int mode;
	public int returnMode;	
	/**
	 * Id of the last panel opened, which also serves as the tutorial step; handleTimeout acts on
	 * it and load rewinds it.
	 */
	public static int stage = 0;
	/**
	 * Pixels panelY changes per tick: +10 while opening, -10 while closing.
	 */
	private int animStep = 0;
	private int pageIndex = 0;
	/**
	 * Full height the opening animation stops at.
	 */
	private int panelHeight = 0;
	/**
	 * Counts mode 2 entries outside the tutorial; at 5 or more, leaving mode 1 can queue event 34.
	 */
	private int failCount = 0;
	
	/**
	 * Elapsed seconds at which onTimer next runs the slow simulation step.
	 */
	private long idleUntil = 0;
	/**
	 * Millisecond deadlines for the mode 6 meter or sale step and for the tip bubble.
	 */
	private long pageTimer = 0;
	private long portraitTimer = 0;
	/**
	 * Elapsed seconds after which onTimer drops back to mode 0; 0 disables it and every key press
	 * pushes it 15 s ahead.
	 */
	private long autoAdvance = 0;
	/**
	 * Elapsed seconds at which timed header text reverts to savedText; -1 or 0 means no timed
	 * text.
	 */
	public long textTimeout = 0;
	/**
	 * Events are not popped before this elapsed-second value; callers set it 3 s ahead to space
	 * tutorial messages.
	 */
	public static long busyUntil = 0;
	/**
	 * Time and count of recent presses in mode 5, used to speed up price changes.
	 */
	private long lastTap = 0;
	private int tapCount = 0;
	/**
	 * panelClosing is true while the panel animates in either direction; panelOpen stays true
	 * until the closing animation reaches 0.
	 */
	private boolean panelOpen = false;
	private boolean panelClosing = false;
	/**
	 * Set by queueItem and cleared by applyItem; queuedItem holds the pending item id.
	 */
	private boolean itemQueued = false;
	/**
	 * Whether the right soft key is shown and accepted; showHint does the same for the left one.
	 */
	private boolean canChoose = false;
	public boolean showHint = false;
	/**
	 * True while the mode 6 meter is still filling.
	 */
	private boolean pagesRunning = false;
	public boolean blinkOn = false;
	
	/**
	 * Text id of the tip bubble in the details view, -1 when hidden.
	 */
	public int tipItem;
	public int portraitId;
	/**
	 * Number of filled meter segments in the details view.
	 */
	public int fillCount;
	public int tipWidth;
	/**
	 * The only toolbar position the tutorial lets the player select; -1 blocks all of them.
	 */
	private int focus = 6;
	private int queuedItem;
	/**
	 * Sale budget computed on entering mode 6; maxPages / 6 is the number of meter segments that
	 * fill.
	 */
	public int maxPages;
	public int spare;
	
	String title = "";
	
	/**
	 * Holds elapsed seconds, but during the mode 6 block of onTimer it temporarily holds
	 * milliseconds.
	 */
	long now = 0;	
	
	/** Ring buffer of queued tutorial events. */
	private static int[] queue = new int[10];
	private static int queueTail;
	private static int queueCount;
	
	/**
	 * Constructor.
	 *
	 * @param host		A reference to the owning <code>GameCanvas</code>.
	 * @param mode		The initial mode.
	 */
	public GameScreen( GameCanvas host, int mode ) 
	{			
		// The screen starts inactive; GameStore is seeded from elapsedSeconds.
		active = false;
		
		this.host 	= host;
		this.mode 	= mode;
		
		font 				= GameMidlet.instance.resources;
		game 		= new GameStore(GameStore.elapsedSeconds());
		board 		= new Board(this, 18);
		carried 	= new Tank(game);
		target 		= new Tank(game);

		// Every event starts queueable.
		done 				= new boolean[36];
		for (int i = 0; i < 36; i++) 
		{
			done[i] = true;
		}			
						
		scheduler 		= new CropField(game);
		unlocks 		= new IconBar( );	
		GameStore.writeSaveByte(20, 1);
		focus = 6;
		// Soft keys depend on whether the current pile has cards or something is carried.
		setPanel(board.cardCounts[tab] > 0 || carried.seed >= 0, 293, true, 40);
	}	

	private void reset()
	{
		for (int i = 0; i < 36; i++)
		{
			// A new game re-arms every event; otherwise only ids 29 to 35 are re-armed, so the
			// early tutorial steps do not come back.
			done[i] = newGame || i > 28;
		}
		GameStore.money = 300;
		board.reset();
		focus = 6;
		unlocks.reset();
		scheduler.init();
		// Both held cards are emptied through the board so their slots are released.
		board.discard(carried);
		board.discard(target);
		tab = 0;
		idleUntil = 0;		
		cursor = 0;
		stage = 0;
		panelOpen = false;
		itemQueued = false;
		failCount = 0;
		// Empties the event ring without clearing its contents.
		queueCount = 0;
		queueTail = 0;
		// The first three tutorial messages are queued, and the 3 s delay makes the first appear
		// only after a pause; focus -1 blocks the toolbar meanwhile.
		if (newGame) 
		{ 
			busyUntil = game.elapsedSeconds() + 3; 
			focus = -1;
			queueEvent(0); 
			queueEvent(1); 
			queueEvent(2); 
		}
		showHint = false;
		GameStore.writeSaveByte(20, 1);
	}	
	
		
	public void setText(byte[] text, long duration) 
	{
		// Null text is ignored, so a restore with no savedText keeps the current text.
		if (text 	== null) return;
		
		// A positive duration makes the text temporary; the text shown before it is copied only
		// when no timed text is already running, so stacked timed messages still revert to the
		// original. Example: duration 3 at elapsed 100 gives textTimeout 103.
		if (duration > 0)
		{
			if (textTimeout <= 0 && this.text != null)
			{
				savedText = new byte[this.text.length];
				System.arraycopy(this.text, 0, savedText, 0, savedText.length);
			}
			this.textTimeout = duration + this.game.elapsedSeconds();
		}
		else
		{
			// Zero or negative duration makes the text permanent until replaced.
			textTimeout = -1;
		}
		this.text 	= text;
	   	// Full redraw so the header picks up the new text.
	   	dirty = -1;
	} 
	
	/**
	 * Draws the screen.
	 *
	 * @param g	The <code>Graphics</code> to draw with.
	 */
	protected void paintScreen(Graphics g) 
	{		
		// Copies the 130x98 scene that setScene pre-rendered into the buffer (its rows from y 20)
		// to the screen, with TOP|LEFT anchoring.
		g.drawRegion(GameCanvas.buffer, 0, 20, 130, 98, 0, 0, 20, 20);			
		drawBackground( g );
		
		if (mode == 5)
		{
			// The price view replaces the board entirely.
			drawSummary(g);
		}	
		else
		{						
			// The icon bar and board are active only while the panel is not fully open; icon items
			// respond only on pile 0.
			unlocks.paint(g, (tab == 0 && (!panelOpen || panelClosing)));					
			
			board.paint(g, (!panelOpen || panelClosing || board.dealing));
				
			if (mode == 6)
			{
				drawDetails(g);			
			}							
		}							
			
		if (panelOpen)
		{
			if (mode == 5)
			{
				// The price view draws its panel 20 px higher, so the translation is undone right
				// after.
				g.translate(0, -20);
			}
			drawPanel(g);
			if (mode == 5)
			{
				g.translate(0, 20);
			}
		}			
					
		// After a paint nothing is dirty and the current cursor becomes the baseline for the next
		// partial redraw.
		dirty = 0;
		prevCursor = cursor;
	}
	
	private void drawPanel(Graphics g) 
	{
		drawFrame(g, panelY, 3);
		// Content is drawn only once the open animation has finished.
		if (!panelClosing)				
		{  				
			int y = textY;
			// Short labels get an arrow under the selected toolbar item, using the same x layout
			// as drawCursor. Example: cursor 4 gives x = 34 + (4 - 3) * 16 + 3 = 53.
			if ((subMode == 1))
			{			
				int x = 0;
				int top = 15;
				if (cursor <= 2)
				{
					x = 1 + cursor * 10;
				}					
				else if (cursor <= 6)
				{
					x = 34 + (cursor - 2 - 1) * 16 + 3;
				}
				else if (cursor <= 8)
				{
					x = 100 + (cursor - 6 - 1) * 14 + 2;
				}
				else if (cursor == 9)
				{
					x = 61;
					top = 18;
				}
				GameCanvas.sprites.draw(g, 41, 142, x, top, 9, 5);
				y = textY;
			}
			
			font.setFace(0);
			font.setStyle(0);
			if (subMode != 1)
			{
				// Title lines first, then drawRow adds the illustration for the current stage and
				// returns the y where the body starts.
				y = drawRow(g, font.drawLines(g, lines, 65, y, 17, 0), stage);	
			}			
	        font.setFace(2);
	        font.setStyle(1);
	        
	        // Up arrow when earlier pages exist, down arrow when later pages exist.
	        if (pageIndex > 0) GameCanvas.sprites.draw(g, 64, 135, 63, y - 4, 5, 4);
	        y = font.drawLines(g, pages[pageIndex], 65, y, 17, 0);
	        if (pageIndex < pages.length - 1) GameCanvas.sprites.draw(g, 59, 135, 63, y, 5, 4);
	    }			
	}
	
	private void drawDetails(Graphics g)
	{
		int y = 96;
	
		g.setColor(0x8353C2);
		g.fillRect(3, 36, 11, 66);
		g.setColor(0);
		g.drawRect(3, 36, 10, 66);
		
		// Eleven 6 px meter segments drawn upward from y 96; filled segments use styles 0 for the
		// first two, then (i + 1) / 3, so i = 5 gives 2 and i = 10 gives 3; unfilled ones use
		// style 4.
		for (int i = 0; i < 11; i++)
		{
			int k;
			if (i < 2 && i < fillCount)
			{
				k = 0;
			}
			else if (i < fillCount)
			{
				k = (i + 1) / 3;
			}
			else
			{
				k = 4;
			}
			GameCanvas.sprites.draw(g, GameStore.meterX[k], GameStore.meterY[k], 3, y, 11, 6);
			y -= 6;
		}
		
		if (tipItem != -1)
		{
			// After the loop y is 30; this puts the 11 px face and bubble at y 25.
			y += 6;
			y -= 11;
			GameCanvas.unitImage.draw(g, GameStore.faceX[portraitId], GameStore.faceY[portraitId], 3 + ((11 - GameStore.faceWidths[portraitId]) >> 1), y, GameStore.faceWidths[portraitId], 11);
							
			g.setColor(0xFFFFFF);
			g.fillRect(29, y, tipWidth, font.lineSpacing(0));	
			g.setColor(0x8353C2);
			g.drawRect(29, y, tipWidth, font.lineSpacing(0));
		
			GameCanvas.sprites.draw(g, 56, 111, 20, y + ((font.lineSpacing(0) - 12) >> 1) + 1, 10, 12);
			GameCanvas.sprites.draw(g, 66, 78, 29 + tipWidth, y + ((font.lineSpacing(0) - 12) >> 1) + 1, 6, 12);		
		
			font.setFace(2);
			font.setStyle(0);
			font.drawText(g, tipItem, 29 + (font.charWidth(5) << 1), y + ((font.lineSpacing(0) - font.getHeight()) >> 1), 20);		
		}		
		
		if (target.seed >= 0)
		{
			// Centres the target card in a 29x28 box before printing its label and price.
			int tx = 39 + ((29 - target.getWidth()) >> 1);
			int ty = 102 + ((28 - target.getHeight()) >> 1);
		
			board.paintCard(g, tx, ty, target);

			font.setFace(1);
			font.setStyle(0);
			font.drawText(g, 263, ((91) - font.charWidth(5)), 104, 24); 						
			font.setFace(2);
			font.setStyle(1);
			// Price is looked up by the card's stats 1 and 2.
			font.drawText(g, ByteHasher.toBytes("$" + CropField.prices[target.getStat(1)][target.getStat(2)]), ((91) - font.charWidth(5)),  104 + font.lineSpacing(1), 24);      
		}
	}
	
	private void drawSummary(Graphics g)
	{
		g.setColor(0x298DF4);
		g.fillRect(0, 0, 130, 20);			
									
		SpriteImage icons 	= GameCanvas.sprites;
						
		// The card the board cursor points at is the one being priced.
		Tank pick = board.cardAt(tab);
		
		font.setFace(2);
	    font.setStyle(1);
	    int h = font.getHeight();
	   			
	    // Price row sits just above the bottom soft key bar.
	    int y = 130 - GameStore.volumeTable[5] - h;
	    
		g.setColor(0xCAA2FE);
		g.fillRect(0, y - 2, 130, h + 2);
		g.setColor(0x2D1A47);
		g.fillRect(0, y - 1, 130, h + 1);
			
		// The amount is centred inside the width of five digits so its position does not jump as
		// the number grows.
		int tw = font.textWidth(ByteHasher.toBytes("00000"));
		
		font.drawText(g, 36, 5, y, 20);  
		font.drawText(g, ByteHasher.toBytes("" + amount), (120 - (tw >> 1)), y, 17);  
			
		GameCanvas.sprites.draw(g, 64, 135, 120, y + ((h - 4) >> 1), 5, 4);
		GameCanvas.sprites.draw(g, 59, 135, 125 - tw - 10, y + ((h - 4) >> 1), 5, 4);
		
		int sc = 4;
		int XIcon = 31;
		int XIcon2 = 99;		
		int h2 = h << 1;
		int w2 = 56;
		int h3 = h2 + 28 - 1;
		
		// Vertically centres two rows of boxes in the space above the price row; the connecting
		// lines join both upper boxes to the lower one.
		y = ((130 - GameStore.volumeTable[5] - h - sc) >> 1) - h3;
		int y2 = y + sc + h3;
		int y3 = h3 + sc + (h2 >> 1);
		
		g.setColor(0x2B87FE);
		g.fillRect(XIcon - 2, y, 3, y3);
		g.fillRect(XIcon2 - 2, y, 3, y3);
		g.fillRect(XIcon - 2, y + y3 - 2, XIcon2 + 3 - XIcon, 3);
		
		g.setColor(0x96D2FA);
		g.fillRect(XIcon - 1, y, 1, y3);
		g.fillRect(XIcon2 - 1, y, 1, y3);
		g.fillRect(XIcon - 1, y + y3 - 1, XIcon2 + 1 - XIcon, 1);
		
		// Upper boxes show parts of the picked card at bit shifts 24, 16, 8 and 0; the lower box
		// shows its stats 2 and 1.
		drawBox(g, XIcon, y, w2, h2, pick.getPart(24), pick.getPart(16));
		drawBox(g, XIcon2, y, w2, h2, pick.getPart(8), pick.getPart(0));
		drawBox(g, 65, y2, w2, h2, pick.getStat(2), pick.getStat(1));
	}
	
	private void drawBox(Graphics g, int x, int y, int w, int h, int icon, int i)
	{
		g.setColor(0x4FD0FE);
		g.fillRect(x - (w >> 1), y, w, h);
		g.setColor(0x26163D);
		g.fillRect(x - (w >> 1) + 1, y + 1, w - 2, h - 2);
		
		GameCanvas.sprites.draw(g, 0, 50, x - 26, y + h - 1, 52, 28);
		// Icon 19 has no symbol image, so only the bar is drawn.
		if (icon != 19)
		{
			GameCanvas.symbols.draw(g, GameStore.baselineTable[icon] + 13, GameStore.kerningTable[icon], x - 6, y + h - 1 + 5 + ((18 - GameStore.advanceTable[icon]) >> 1), 13, GameStore.advanceTable[icon]);
		}
		GameCanvas.bars.draw(g, GameStore.scoreSlots[i] + 27, GameStore.glyphOffsets[2][i], x - 13, y + h - 1 + 5 + GameStore.shiftTable[i], 27, GameStore.glyphBits[2][i]);
		
		// When the font says reverseOrder, the two label lines are swapped.
		if (ByteHasher.reverseOrder)
		{
			font.drawText(g, 51 + i, x, y, 17);		
			font.drawText(g, 72 + icon, x, y + font.getHeight() - 1, 17);		
		}
		else
		{
			font.drawText(g, 72 + icon, x, y, 17);		
			font.drawText(g, 51 + i, x, y + font.getHeight() - 1, 17);    
		}
	}
	
	/**
	 * Scenery size per pile index, used by setScene to centre it and sit it on y 118.
	 */
	static final int[] heights2 	= new int[] { 56, 64, 61 };
	static final int[] widths2 	= new int[] { 126, 121, 126 };
	
	/**
	 * Draws the panel background of height h starting at y 20, with side borders reaching i px
	 * above it.
	 */
	public static void drawFrame(Graphics g, int h, int i)
	{
		g.setColor(0x298DF4);
		g.fillRect(1, 20, 128, h);			
		
		g.setColor(0xBA86FE);
		g.fillRect(1, 20 - i, 2, h + i);
		g.setColor(0x0);
		g.drawLine(3, 20 - i, 3, 20 + h - 1);
		g.setColor(0xBA86FE);
		g.fillRect(127, 20 - i, 2, h + i);
		g.setColor(0x0);
		g.drawLine(126, 20 - i, 126, 20 + h - 1);
		g.setColor(0xBA86FE);
		g.fillRect(1, 20 + h - 2, 128, 2);
		g.setColor(0x0);
		g.drawLine(3, 20 + h - 2 - 1, 126, 20 + h - 2 - 1); 		
	}
	
	private int drawRow(Graphics g, int y, int i) 
	{
		// Quarter-line gap before the illustration.
		y += (font.getHeight() >> 2);
		
		// Stages with a picture draw an 18 px high row; other stages only add the quarter-line gap
		// below.
		switch (i)
		{
			case 2:
				GameCanvas.itemImage.draw(g, 
					GameStore.soundIds[5], GameStore.soundPriorities[5], 
					(130 - GameStore.soundLengths[5]) >> 1, y + ((18 - GameStore.soundGains[5]) >> 1),
					GameStore.soundLengths[5], GameStore.soundGains[5]);
				break;
			case 3:
				GameCanvas.sprites.draw(g, 
					66, 109, 
					61, y + 3,
					7, 11);
				break;
			case 20:
				GameCanvas.sprites.draw(g, 									
						39, 129, 
						61, y + 6,
						8, 6);
				break;
			case 22:
			case 21:
				int k = 0;
				// Both stages draw the same tab icon, index 2.
				if (i == 21 || i == 22) k = 2;
				
				GameCanvas.sprites.draw(g, 									
						0, 135, 
						60,
						y + 2,
						10,
						14);
				GameCanvas.sprites.draw(g,
							GameStore.tabIconX[k], GameStore.tabIconY[k], 
							60, y + 2,
							6, 7);
				break;
			case 7:
			case 9:
			case 19:
			case 24:	
				
				int h;
				
				// Picks which of the toolbar button images to show for the stage: 24 -> 1, 7 -> 4,
				// 9 -> 5, 19 -> 2.
				if (i == 24) 
				{
					h = 1;
				}
				else if (i == 7)
				{
					h = 4;
				}
				else if (i == 9)
				{
					h = 5;
				}
				else
				{
					h = 2;
				}
				
				GameCanvas.drawTile(g, GameCanvas.sprites, 58, y + 2, 13, 0, 9, null);
				GameCanvas.sprites.draw(g, 
						GameStore.animationFrames[h], GameStore.animationDelays[h], 
						59, y + 1 + 2,
						GameStore.frameCounts[h], GameStore.frameRates[h]);				
					
				break;				
			case 31:
				GameCanvas.bars.draw(g, 58, 130, 60, y + 7, 10, 3);
				break;
				
			case 55:
			case 14:
								
				Tank pick; 
				// Stage 55 shows the card under the board cursor, stage 14 the second card of the
				// current pile.
				if (i == 55)
				{
					pick = board.cardAt(tab);
				}
				else
				{
					pick = board.cards[tab][1];
				}
				
				if (pick != null)
				{
					board.paintCard(g, (130 - pick.getWidth()) >> 1, y + ((18 - pick.getHeight()) >> 1), pick);									
				}
				break;
				
			case 46:	
				int tx = 4 + GameStore.widthTable[7];
				// Seven tiles spaced 16 px apart, starting after the width in widthTable[7].
				for (int l = 0; l < 7; l++)
				{
					GameCanvas.sprites.draw(g, 39, 122, tx, y + 5, 13, 7);
					tx += 16;
				}
				break;
			case 36:
			case 37:
			case 38:
			case 39:	
			case 40:	
			case 41:	
			case 42:
				
				// Each entry packs a bar index in bits 8-15 and a symbol index in bits 16-23.
				long item = GameStore.rareSpecies[i - 36];										
				
				int ti = (int) ((item >> 8) & 0xFF);
				int n  = (int) ((item >> 16) & 0xFF);  
				
				GameCanvas.symbols.draw(g, GameStore.baselineTable[n] + 13, GameStore.kerningTable[n], 58, y + ((18 - GameStore.advanceTable[n]) >> 1), 13, GameStore.advanceTable[n]);
						
				GameCanvas.bars.draw(g, GameStore.scoreSlots[ti] + 27, GameStore.glyphOffsets[2][ti], 51, y + GameStore.shiftTable[ti], 27, GameStore.glyphBits[2][ti]);				
				
				break;
				
			default: return y + (font.getHeight() >> 2);									
		}
		
		// Illustration rows advance y by 18 plus the gap below.
		return y + 18 + (font.getHeight() >> 2);
	}
	
	public void onKeyPressed(final int keyCode_) 
	{	
		// lastKey holds a Canvas game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), while
		// keyCode carries the soft keys.
		int k = GameCanvas.lastKey;
		int keyCode = keyCode_;
		// Codes 1 and 4 are negated so the soft keys always compare as -1 and -4.
		if (keyCode_ == 1 || keyCode_ == 4) keyCode *= -1;
				
		// Any press while a timeout is armed postpones the drop back to mode 0.
		if (autoAdvance != 0)
		{
			autoAdvance = game.elapsedSeconds() + 15;
		}
		
		// A paged tutorial message takes every key: up and down turn pages, the left soft key or
		// fire dismisses it; presses during the animation are dropped.
		if (panelOpen && subMode == 3)
		{
			if (panelClosing) return;							
			if (k == 1 && pageIndex > 0)
			{
				pageIndex--;
			}
			else if (k == 6 && pageIndex < pages.length - 1)
			{
				pageIndex++;
			}
			if (keyCode == -1 || k == 8)
			{
				handleTimeout();
			}
			return;
		}
			
		switch (mode)
		{
			case 0:
				
				if (keyCode == -1)
				{
					// The left soft key deals the board only when it is offered and no deal is
					// running.
					if (showHint && !board.dealing)
					{
						setMode(7);	
					}						
				}
				else if (keyCode == -4)
				{				
					setActive(true);
				}
				
				// Navigation is ignored while a deal is animating.
				if (board.dealing) return;
				
				switch (k)
				{
					case 2:	
						
						if (cursor > 0)
						{	
							// prevCursor is only replaced when a forced redraw marker is set, so
							// the old position still gets repainted.
							if (prevCursor == -1) prevCursor = cursor;
							cursor--;
						}
						break;
					case 5:
						
						if (cursor < 8)
						{
							if (prevCursor == -1) prevCursor = cursor;
							cursor++;
						}
						break;
					case 8:
						
						if (prevCursor == cursor) prevCursor = -1;
						// During the tutorial only the highlighted focus position can be
						// activated.
						if (newGame && cursor != focus) return;
						switch (cursor)
						{
							case 0:
							case 1:
							case 2:
								setMode(8);								
								break;
							case 3:
							case 4:
							case 5:
							case 6:
								// Slots 3 to 6 map to icon bar slots 0 to 3.
								unlocks.useSlot(cursor - 2 - 1);
								break;
							case 7:
								setMode(12);														
								break;
							case 8:
								setMode(6);										
								break;
						}
						break;					
				} 					
				break;
				
			case 1:
			
				// Leaving the board with the right soft key may also advance the tutorial; each
				// branch checks a pair of flags so it fires only between one event being queued
				// and the next.
				if (canChoose && keyCode == -4)
				{
					setMode(0);
					
					if (!done[9] && done[11])
					{
						scheduler.growUp(board.cards[tab], 1);
						showHint = false;
						dirty |= 2;							
						stage++;											
					}
					else if (done[14] && !done[13])	
					{
						busyUntil = game.elapsedSeconds() + 3;												
						scheduler.rollSickness(board.cards[tab][1], 0);
						canChoose = true;
						showHint = false;
						dirty |= 2;							
						stage++;																		
					}
					else if (!done[20] && done[21])	
					{
						busyUntil = game.elapsedSeconds() + 3;												
						queueEvent(21);
						focus = -1;
						showHint = false;
					}
					else if (!done[21] && done[22])	
					{
						busyUntil = game.elapsedSeconds() + 3;																	
						queueEvent(22);
						focus = -1;
						showHint = false;
					}		
					else if (!newGame && failCount >= 5 && GameStore.readSaveByte(2) == 1)
					{
						queueEvent(34);
					}					
					break;
				}						
				else if (showHint && (keyCode == -1 || k == 8))
				{
					// The left soft key or fire opens the action menu on the selected card.
					setMode(2);								
					break;
				}
				switch (k)
				{
					case 1:	
					case 2:
					case 5:
					case 6:
						dirty |= 1;
						board.moveCursor(k);											
						setText(board.cardAt(tab).getDescription((byte) 70), -1);
						
						// In the tutorial the hint appears only when the selection is on or off
						// the carried slot 18, as the current step expects.
						if (newGame)
						{
							dirty |= 2;
							if ((!done[9] && done[11] && board.selected != 18) ||
							(!done[19] && done[20] && board.selected == 18)) 
							{
								showHint = false;
							}
							else if ((!done[9] && done[11] && board.selected == 18 && busyUntil <= game.elapsedSeconds()) ||
							(!done[19] && done[20] && board.selected != 18)) 
							{
								showHint = true;
							}			
						}
						
						break;
				}
				break;
				
			case 2:
				
				if (canChoose && keyCode == -4)			
				{					
					setMode(1);
					break;
				}
				else if (showHint && (keyCode == -1 || k == 8))
				{					
					// Menu order is 0, 1, 2, 9, 7, 8; during the tutorial only focus is accepted.
					if (newGame && cursor != focus) return;
					
					switch (cursor)
					{
						case 9:
	
							// Only a live adult can be priced for sale; otherwise the board
							// returns with a timed message explaining why.
							if (board.cardAt(tab).isAdult() && board.cardAt(tab).isAlive()) 
							{
								setMode(5);		
							}
							else
							{
								setMode(1);	
								setText(font.loadPackText(244), 3);	
							}
							if (!board.cardAt(tab).isAdult()) 
							{
								setText(font.loadPackText(244), 3);	
							}
							else if (!board.cardAt(tab).isAlive()) 
							{
								setText(font.loadPackText(322), 3);	
							}
							
							break;						
						case 0:
						case 1:
						case 2:
							
							byte pick = cursor;	

							// Moving back to mode 1 first; the card then moves to pile pick if it
							// has room.
							setMode(1);
							
							if (pick == 1 && !unlocks.isOwned(24))
							{
								setText(font.loadPackText(214), 3);

								break;
							}
							else if (pick == tab && board.selected != 18)
							{
								return;
							}
							else if (board.hasRoom(pick))
							{									
								Tank source;
								// Slot 18 means the carried card is the one moved.
								if (board.selected == 18) source = carried; else source = board.cards[tab][board.selected];
								board.addCard(source, pick);										
								// Moving a live juvenile into pile 2 queues event 30.
								if (pick == 2 && !source.isAdult() && source.isAlive()) { queueEvent(30); }
								board.removeCard(board.selected, tab);										
								board.moveCursor(5);
								setText(board.cardAt(tab).getDescription((byte) 70), -1);
					
								if (newGame) stage = 22;
								
								// If that emptied the pile and nothing is carried, the board
								// closes back to the toolbar.
								if (board.cardCounts[tab] == 0 && carried.seed < 0)
								{
									setMode(0);
									if (!done[21] && done[22])	
									{
										busyUntil = game.elapsedSeconds() + 3;																	
										queueEvent(22);
										focus = -1;
										showHint = false;
									}		
								}
							}
							else
							{
								setText(font.loadPackText(220), 3);					
							}
							break;
							
						case 7:
						
							setMode(1);
							// Mode 9 puts the carried card on the board, mode 10 pairs it with the
							// selected card, mode 11 takes the selected card when nothing is
							// carried.
							if (carried.seed >= 0)		
							{
								if (board.selected == 18) 
								{
									setMode(9);
								}
								else	
								{
									setMode(10);
								}
							}
							else
							{
								setMode(11);
							}
							break;
						case 8:			
							
							setMode(13);			
							break;							
					}
					break;
				}
			
				// Left and right follow the menu order, wrapping through 9 between 2 and 7; the
				// label for the new position is shown each time.
				switch (k)
				{
					case 2:
						if (cursor == 9) { cursor = 2; }
						else if (cursor == 7) { cursor = 9; }
						else if (cursor > 0) { cursor--; }
						showMessage(1, getIconIndex());
						dirty = -1;
						break;
					case 5:
						if (cursor == 2) { cursor = 9; }
						else if (cursor == 9) { cursor = 7; }
						else if (cursor < 8) { cursor++; }
						showMessage(1, getIconIndex());
						dirty = -1;
						break;
			
				}
				break;
					
			
			case 4:
				if (keyCode == -1)
				{			
					// Confirmed removal; slotValues[1] counts removed cards.
					board.removeCard(board.selected, tab);
					board.moveCursor(5);
					
					GameStore.slotValues[1]++;
					if (board.cardCounts[tab] == 0 && carried.seed < 0) 
					{ 
						setMode(0); 
						break; 
					}
					setMode(1); 
					break;
				}
				else if (keyCode == -4)
				{
					setMode(1);
				}			
				break;	
				
			case 5:
				
				// Fire or the left soft key stores the amount as the new price; the right soft key
				// cancels. Either way the scene is rebuilt with scenery.
				if (keyCode == -1 || keyCode == -4 || k == 8)
				{
					if (keyCode != -1 && k != 8)
					{
						if (newGame)
						{
							showHint = false;
						}												
					}
					else
					{
						CropField.prices[board.cardAt(tab).getStat(1)][board.cardAt(tab).getStat(2)] = amount;
					}											
					setMode(1);		
					setScene(GameCanvas.buffer.getGraphics(), tab, (mode != 5));
				}
				
				int step = 1;

				// Presses less than 500 ms apart keep counting; after more than 10 such presses
				// each step is 2 instead of 1.
				if (k == 1 || k == 6)
				{					
					if (lastTap + 500 > System.currentTimeMillis())
					{
						if (tapCount > 10) step = 2;
					}
					else
					{
						tapCount = 0;
					}
					lastTap 		= System.currentTimeMillis();
					tapCount++;
				}
				switch (k)
				{
					case 1:
						int limit = 999;
						if (newGame)
						{
							// During the tutorial the price is capped at twice the base value
							// minus one. Example: value 40 gives at most 79.
							limit = (2 * CropField.values[board.cardAt(tab).getStat(1)][board.cardAt(tab).getStat(2)]) - 1;
						}
						if (amount + step <= limit) 
						{ 
							amount += step;
						}
						else
						{
							amount = limit;
						}
						break;
					case 6:
						// Never goes below 1.
						if (amount - step >= 1) 
						{ 
							amount -= step;
						}
						else
						{
							amount = 1;
						}
						break;
				}
				break;
				
			case 6:	
				
				if (keyCode == -1 && showHint)
				{
					// Closes the sales view; the tutorial then queues events 26 and 27.
					setMode(0);
					board.discard(target);
					if (newGame) 
					{ 
						queueEvent(26); 
						queueEvent(27); 
					}
				}		
				break;
				
			case 27:
				
				if (keyCode == -4)
				{
					setActive(true);
				}
							
				// This restricted toolbar only moves between the three pile tabs.
				switch (k)
				{
					case 2:
						if (cursor > 0) { if (prevCursor == -1) prevCursor = cursor; cursor--; }
						break;		
					case 5:
						if (cursor < 2) { if (prevCursor == -1) prevCursor = cursor; cursor++; }
						break;
					case 8:
					
						if (prevCursor == cursor) prevCursor = -1;
					
						switch (cursor)
						{
							case 0:			
							case 1:							
							case 2:
									
								if (cursor == 1 && !unlocks.isOwned(24))
								{
									showMessage(3, 29);
								}
								else
								{		
									if (tab != cursor)
									{
										tab = cursor;
										board.activePile = tab;
										setScene(GameCanvas.buffer.getGraphics(), tab, true);
									}										
								}
								dirty = -1;								
								break;
						}																				
						break;
				}	
				break;
			}
	}	

	public void setMode(int mode_)
	{
		// The mode is stored before the switch; one-shot cases overwrite it at their end, usually
		// with 0 or 1.
		this.mode = mode_;				
				
		switch (mode)
		{						
			case 0:	
				if (GameStore.soundOn)
				{
					host.music.queueTrack(GameStore.readSaveByte(4), true);
				}					
				// Ending a deal moves dead cards to row y 77, keeping their x from the 16.16
				// fixed-point posX.
				if (board.dealing)
				{
					board.dealing = false;
					for (int i = 0; i < board.cards[tab].length; i++)
					{
						Tank pick = board.cards[tab][i];
						if (pick.seed >= 0 && !pick.isAlive())
						{
							pick.placeAt(pick.posX >> 16, 77, 30);
						}
					}
				}
				if (board.cardCounts[tab] > 0 || carried.seed >= 0)
				{
					setPanel(true, 293, true, 40);						
				}
				else
				{
					setPanel(false, 293, true, 40);
				}
				// Back on the toolbar: restore its cursor, clear the board selection and close any
				// open panel.
				cursor = savedCursor;
				autoAdvance = 0;
				board.selected = -1;
				if (panelOpen)
				{
					panelClosing = true;
					animStep = -10;
				}		
				dirty = -1;
				break;	
				
			case 1:	
				setText(board.cardAt(tab).getDescription((byte) 70), -1);				
				board.highlightColor = 0xFFFF00;
				setPanel(true, 50, true, 46);				
				if (panelOpen && (subMode == 1 || subMode == 0))
				{
					panelClosing = true;
					animStep = -10;
				}					
				// An empty pile with nothing carried has no board to show, so this falls through
				// to mode 0.
				if (board.cardCounts[tab] == 0 && carried.seed < 0)
				{
					this.setMode(0);
				}
				autoAdvance = game.elapsedSeconds() + 15;
				dirty = -1;
				break;
		
			case 2:
				
				setText(font.loadPackText(35), -1);	
				board.highlightColor = 0xB6B6B6;
				
				// The menu opens on the header plate, position 9.
				cursor = 9;
			
				// Tutorial steps queue their events or set focus; otherwise the label for position
				// 9 is shown.
				if (done[7])
				{
					queueEvent(7);
				}
				else if (done[12] && board.cardAt(tab).isAdult())
				{
					queueEvent(12);					
				}
				else if (!done[18] && done[19])
				{
					focus = 7;					
				}				
				else if (!done[21] && done[22])
				{
					focus = 2;								
				}
				else
				{
					showMessage(1, 50);
				}
				if (!newGame)
				{
					failCount++;
				}					
				dirty = -1;
				break;
		
			case 4:
				
				// Confirmation panel with text ids 318 and 39; stage 55 makes drawRow show the
				// selected card.
				openPanel(0, 318, 39, 55);
				setPanel(true, 42, true, 43);
				break;
				
			case 5:			
				
				setPanel(true, 47, true, 307);
				// The price view uses a scene without scenery, and the price is loaded from the
				// current entry.
				setScene(GameCanvas.buffer.getGraphics(), tab, false);
				
				amount = CropField.prices[board.cardAt(tab).getStat(1)]
						                        [board.cardAt(tab).getStat(2)];				
				if (panelOpen)
				{		
					panelClosing = true;			
					animStep = -10;	 					
				}							
				queueEvent(13);
				autoAdvance = 0;
				break;
				
			case 6:	
				
				unlocks.finishUse();				
				// A pending item is applied before the view changes pile.
				applyItem();
				savedCursor = cursor;				
				if (GameStore.soundOn)
				{
					host.music.queueTrack(4, true);
				}			
				if (done[26])
				{
					setPanel(false, 49, false, 46);						
				}
				else
				{
					setPanel(true, 49, false, 46);						
				}
				setText(font.loadPackText(206), -1);	
				queueEvent(25);
				busyUntil = game.elapsedSeconds() + 3;												
				pagesRunning = true;
				fillCount = 0;
				// Sales always run on pile 2.
				tab = 2;
				board.activePile = tab;
				pageTimer = System.currentTimeMillis() + 350;
				portraitTimer = 0;
				tipItem = -1;
				setScene(GameCanvas.buffer.getGraphics(), tab, true);
				int count = 0;
				for (int i = 0; i < board.cards[tab].length; i++)
				{
					if (board.cards[tab][i].isAdult() && board.cards[tab][i].isAlive())
					{
						count++;
					}
				}
				// Budget grows with owned unlocks and, when unlock 8 is counted, with the adults
				// in pile 2. Example: no other unlocks, countOf(8) = 1, 3 adults, nextInt(2) = 0:
				// 4 + (0 + 2 + 1) * 2 = 10, so 10 / 6 = 1 meter segment.
				maxPages = 4 +	
				(hasUnlock(18) + 
				hasUnlock(19) +
				hasUnlock(20) +
				hasUnlock(22) +
				hasUnlock(21) +
				hasUnlock(23) + hasUnlock(12) * 2 
				) + (game.nextInt(2) + 2 + count / 3) * (unlocks.countOf(8) * 2);  
				
				break;
				
			case 7:
				
				// Starts a deal; board and unit animate in onTimer until setMode(0) clears
				// dealing.
				board.dealing = true;
								
				unlocks.finishUse();							
				applyItem();
								
				board.rebuildSlots();
				board.selected = -1;
				board.cursor = -1;
				if (unlocks.isOwned(12))
				{						
					int x;
					// The unit leaves on the side it is nearer to: x under 65 goes to -15,
					// otherwise to 145.
					if ((unlocks.unit.posX >> 16) < 130 - (unlocks.unit.posX >> 16)) 
					{						
						x =  -15;					  
					}							
					else 
					{ 
						x = 145; 
					}					
					unlocks.unit.placeAt(x, 84, 10);		
				}					
				mode = 0;
				break;
				
			case 8:
										
				// Pile 1 is refused with message 29 until unlock 24 is owned.
				if (cursor == 1 && !unlocks.isOwned(24))
				{
					showMessage(3, 29);
				}
				else
				{		
					if (tab != cursor)
					{
						unlocks.finishUse();
						applyItem();
						tab = cursor;
						board.activePile = tab;
						setScene(GameCanvas.buffer.getGraphics(), tab, true);
						// During the tutorial the soft keys are hidden after a pile change.
						if ((board.cardCounts[tab] > 0 || carried.seed >= 0) && !newGame)
						{
							setPanel(true, 293, true, 40);						
						}
						else
						{
							setPanel(false, 293, true, 40);
						}										
						// Entering pile 2 or 0 queues its tutorial event after the usual 3 s
						// delay.
						if (tab == 2)
						{ 
							busyUntil = game.elapsedSeconds() + 3; 
							queueEvent(23); 
						}
						else if (tab == 0)
						{ 
							busyUntil = game.elapsedSeconds() + 3; 
							queueEvent(28); 
						}		
						dirty = -1;
					}					
				}
				mode = 0;
				break;
				
			case 9:
									
				setText(board.cardAt(tab).getDescription((byte) 70), -1);
				
				if (board.hasRoom(tab))
				{
					// The carried card joins the pile, becomes the selection, and slot 18 is
					// emptied.
					board.selected = board.addCard(carried, tab);	
					board.highlightColor = 0xFFFF00;
					board.removeCard(18, tab);
					board.cursor = board.selected;
					if (!done[9] && done[11])
					{
						canChoose = true;
						showHint = false;
						dirty |= 2;	
						focus = -1;
					}
				}
				else
				{
					setText(font.loadPackText(220), 3);					
				}							
				queueEvent(10);

				mode = 1;
				break;		
				
			case 10:	
				
				setText(carried.getDescription((byte) 70), -1);
								 
				// Checks run in order: sick, pregnant, then both adult and both alive; only then
				// is the pair made and event 20 queued.
				if (carried.isSick())
				{
					setText(font.loadPackText(323), 3);					
				}				
				else if (carried.isPregnant())
				{
					setText(font.loadPackText(258), 3);					
				}
				else if (carried.isAdult() && board.cards[tab][board.selected].isAdult())
				{									
					if (carried.isAlive() && board.cards[tab][board.selected].isAlive())
					{
						Tank pick = board.cards[tab][board.selected];					
						if (pick.isAdult()) 
						{ 
							board.pairCard(carried, pick.getStat(2), pick.getStat(1)); 
							queueEvent(20);							
						}
					}			
					else
					{
						setText(font.loadPackText(322), 3);					
					}
				}
				else
				{
					setText(font.loadPackText(244), 3);					
				}
				
				mode = 1;
				// Selection returns to the carried slot.
				board.selected = board.cursor = 18;		
				break;
				
			case 11:
				
				// Takes the selected card into the carried slot.
				board.placeCard(carried, tab);
				setText(carried.getDescription((byte) 70), -1);
				
				board.selected = 18;
				if (done[8])
				{
					queueEvent(8);
					busyUntil = game.elapsedSeconds() + 3; 
					showHint = false;
					canChoose = false;
					dirty |= 2;	
				}
				else if (done[19] && carried.isAdult())
				{
					queueEvent(19);
					showHint = false;
					dirty |= 2;	
				}				
				mode = 1;
				break;				
			
			case 12:
				
				unlocks.finishUse();				
				applyItem();																			
				// Hands control to screen 6 on the next canvas step.
				GameCanvas.nextScreen = 6;		
				savedCursor = cursor;
				mode = 0;
				break;
	
			case 13:						
				// Dead cards are removed at once and counted; live ones go to the confirmation in
				// mode 4.
				if (!board.cardAt(tab).isAlive())
				{
					GameStore.slotValues[1]++;
					if (board.selected == 18)
					{
						board.discard(carried);
					}
					else
					{
						board.removeCard(board.selected, tab);
					}
					board.moveCursor(5);
					if (board.cardCounts[tab] == 0 && carried.seed < 0) 
					{
						setMode(0); 
					} 
					else
					{
						setMode(1); 
					}
				}
				else
				{
					setMode(4);
				}
				break;
			case 25:
				reset();
				mode = 0;
				break;
			case 26:
				// Resumes the mode saved by onHide; mode 27 is kept only while save byte 1 is 22.
				mode = returnMode;
				if (mode == 27)
				{
					if (GameStore.readSaveByte(1) == 22)
					{
						setText(font.loadPackText(22), -1);	
						mode = 27;									
						dirty = -1;
						showHint = false;
					}
					else
					{
						setMode(0);
					}
				} 						
				break;						
			case 27:
				
				// Resets to the toolbar first, then narrows it to the pile-only mode while save
				// byte 1 is 22.
				setMode(0);	
				if (GameStore.readSaveByte(1) == 22)
				{
					setText(font.loadPackText(22), -1);	
					mode = 27;			
					cursor = 0;
					showHint = false;
				}
				break;
		}
	}		
		
	private int getIconIndex()
	{
		int k;
		// Maps the menu cursor to a message index: tabs 47-49, header 50, remove 53, and the carry
		// button 52, 54 or 51 depending on what is carried and selected. A locked pile 1 closes
		// the panel and returns -1, which showMessage ignores.
		if (cursor <= 2)
		{
			if (cursor == 1 && !unlocks.isOwned(24))
			{				
				panelClosing = true;
				animStep = -10;
				k = -1;
			}
			else
			{
				k = 47 + cursor; 	
			}
		}
		else if (cursor == 9)
		{
			k = 50;
		}
		else if (cursor == 8)
		{
			k = 53;
		}				
		else if (board.selected == 18)
		{
			k = 52; 	
		}										
		else if (carried.seed >= 0)
		{
			k = 54; 	
		}										
		else 
		{
			k = 51;
		}
		return k;
	}
	
	private void drawBackground(Graphics g) 
	{		
		drawUi(g);			
						
		int y = 130 - GameStore.volumeTable[5];
						
		// Bit 1 of dirty, or a full redraw, repaints the soft key bar and its labels.
		if (dirty < 0 || ((dirty & 2) >> 1) == 1)
		{
			GameCanvas.drawTile(g, GameCanvas.sprites, GameStore.stepCounts[5], GameStore.pitchOffsets[5], 0, 130 - GameStore.heightTable[2], 130, GameStore.volumeTable[5], GameStore.durationTable[5], GameStore.volumeTable[5], GameStore.durationTable[5]);
		}		
				
		if (canChoose && (dirty < 0 || ((dirty & 2) >> 1) == 1))
		{
			GameCanvas.drawTile(g, GameCanvas.sprites, 130, y, 40, 2, 3, font.loadPackText(messageId), 1, 1);
		}
				
		if (this.showHint && (dirty < 0 || ((dirty & 2) >> 1) == 1))
		{									
			GameCanvas.drawTile(g, GameCanvas.sprites, 0, y, 40, 0, 2, font.loadPackText(hintId), -1, 1);								
		}				
	}
	
	private void drawTabs(Graphics g)
	{									
		// d counts toolbar positions 0 to 8 across the three loops, so only changed, previous or
		// highlighted ones are repainted.
		int d = 0;
		
		if (dirty < 0)
		{
			GameCanvas.drawTile(g, GameCanvas.sprites, 0, 0, 130, 0, 0, null);
			GameCanvas.drawTile(g, GameCanvas.sprites, 31, 0, 68, 0, 6, null);
		}
				
		for (int i = 0; i < 3; i++)
		{
			if (dirty < 0 || (cursor != prevCursor && (d == cursor || d == prevCursor || d == highlight)))
			{				
				GameCanvas.sprites.draw(g, 0, 135, 1 + i * 10, 1, 10, 14);				
				/* second tab stays locked until unlock 24 */
				if (!unlocks.isOwned(24) && i == 1)
				{
					GameCanvas.sprites.draw(g, 10, 135, 1 + i * 10, 1, 10, 14);
				}
				GameCanvas.sprites.draw(g, 
						GameStore.tabIconX[i], GameStore.tabIconY[i], 
						1 + i * 10 + 1, 2, 
						6, 7);
			}
			d++;
		} 		
		for (int i = 0; i < 4; i++)
		{
			if (dirty < 0 || (cursor != prevCursor && (d == cursor || d == prevCursor || d == highlight)))
			{
				GameCanvas.drawTile(g, 
						GameCanvas.sprites, 34 + i * 16, 1, 15, 0, 5, null);
			}
			d++;
		}
		for (int i = 0; i < 2; i++)
		{
			if (dirty < 0 || (cursor != prevCursor && (d == cursor || d == prevCursor || d == highlight)))
			{
				GameCanvas.drawTile(g, 
						GameCanvas.sprites, 
						100 + i * 14, 1, 13, 0, 9, null);
			}
			d++;
		}		
	}
	
	public void drawUi(Graphics g)
	{
		SpriteImage overlays 	= GameCanvas.sprites;			
		byte tabIndex = tab;
		
		if (dirty < 0)
		{
			g.setColor(0x298DF4);
			g.fillRect(0, 0, 1, 20);
			g.fillRect(129, 0, 1, 20);
		}
		// The board mode shows only the header text, repainted on bit 0 of dirty.
		if (mode == 1)
		{					
			if (dirty < 0 || (((dirty & 1) >> 0) == 1))
			{		
				drawHeader(g);
			}
		}
		else
		{
			drawTabs(g);
						
			if (dirty < 0 || prevCursor != cursor)
			{		
				drawHeader(g);
			
				if (mode == 0)
				{
					if (highlight != -1)
					{
						unlocks.drawSlotItems(g, cursor - 3, highlight - 3, dirty < 0);		
					}
					else
					{
						unlocks.drawSlotItems(g, prevCursor - 3, cursor - 3, dirty < 0);					
					}
				}				
					
				if (dirty < 0 || (cursor == tabIndex) || prevCursor == tabIndex || highlight == tabIndex)
				{
					overlays.draw(g, 56, 105, 1 + tab * 10 + 2, 9, 6, 5);				
				}		
				
				// The sales view shows the money in place of the two action buttons and skips the
				// rest.
				if (mode == 6)
				{
					GameCanvas.drawTile(g, GameCanvas.sprites, 100, 1, 27, 0, 9, null);
					font.drawText(g, 145, 113, 0, 17);
					int k = GameStore.money;
					font.drawText(g, ByteHasher.toBytes("" + k), 113, 1 + font.getHeight() - font.getAscent(2) - 2, 17);
					return;
				}		
			}
					
			if (dirty < 0 || prevCursor != cursor || highlight != -1)
			{
				int u1, u2;
				switch (mode)
				{
					// Action button images depend on what is carried and selected in the board and
					// menu modes.
					case 1:
					case 2: 
						if (carried.seed < 0)
						{
							u1 = 4;
						}
						else if (mode == 2 && board.selected == 18)
						{
							u1 = 5;
						}
						else
						{
							u1 = 2;
						}							
						u2 = 3;
						break;
					default:
						u1 = 0;
						u2 = 1;
						break;
				}					
				
				if (dirty < 0 || ((cursor != prevCursor) && (cursor == 7 || prevCursor == 7)) || highlight == 7)
				{
					overlays.draw(g, GameStore.animationFrames[u1], GameStore.animationDelays[u1], 101, 2, GameStore.frameCounts[u1], GameStore.frameRates[u1]);
				}
				if (dirty < 0 || ((cursor != prevCursor) && (cursor == 8 || prevCursor == 8)) || highlight == 8)
				{
					overlays.draw(g, GameStore.animationFrames[u2], GameStore.animationDelays[u2], 115, 2, GameStore.frameCounts[u2], GameStore.frameRates[u2]);
				}
				
				// During the tutorial, or in the pile-only mode, blocked positions are covered.
				if (newGame || (mode == 27))
				{
					drawSlots(g);
				}
				
				// A blinking white frame marks the highlighted item while a panel is open; the
				// yellow frame marks the cursor in the toolbar, menu and pile-only modes.
				if ((mode != 2 && mode != 0 && mode != 27) || (panelOpen && subMode != 1))
				{
					if (panelOpen && blinkOn)
					{
						g.setColor(0xFFFFFF);
						drawCursor(g, highlight);
					}
				} 
				else
				{
					g.setColor(0xFFFF00);
					drawCursor(g, cursor);
				}				
			}
		}
	}
	
	private void drawCursor(Graphics g, int highlight)
	{
		// Same x layout as the toolbar: tabs 10 px apart from x 1, slots 16 px apart from x 34,
		// buttons 14 px apart from x 100, header 62 px wide at x 34.
		if (highlight <= 2)
		{
			g.drawRect(1 + highlight * 10, 1, 9, 13);
		}
		else if (highlight <= 6)
		{
			g.drawRect(34 + (highlight - 2 - 1) * 16, 1, 14, 16);
		}
		else if (highlight <= 8)
		{
			g.drawRect(100 + (highlight - 6 - 1) * 14, 1, 12, 13);
		}
		else if (highlight == 9)
		{
			g.drawRect(34, 1, 62, 16);
		}
	}
	
	private void drawSlots(Graphics g)
	{
		int d = 0;
			
		for (int i = 0; i < 3; i++)
		{
			// Positions other than focus and highlight get a cover plate; in mode 27 the tabs stay
			// uncovered.
			if ((dirty < 0 || (cursor != prevCursor && (d == cursor || d == prevCursor))) &&
					(d != focus && d != highlight) && mode != 27)
			{	
				drawPlate(g, 1 + i * 10 + 1, 2, 8, 12);
			}
			d++;
		} 		
		// The menu and pile-only modes skip the item slots but still advance d past them.
		if (mode == 2 || mode == 27)
		{
			d += 4;
		}
		else
		{			
			for (int i = 0; i < 4; i++)
			{
				if ((dirty < 0 || (cursor != prevCursor && (d == cursor || d == prevCursor))) &&
						(d != focus && d != highlight))
				{	
					drawPlate(g, 34 + i * 16 + 1, 2, 13, 15);				
				}
				d++;
			}
		}
		for (int i = 0; i < 2; i++)
		{
			if ((dirty < 0 || (cursor != prevCursor && (d == cursor || d == prevCursor))) &&
					(d != focus && d != highlight))
			{
				drawPlate(g, 100 + i * 14 + 1, 2, 11, 12);
			}
			d++;
		}
	}
	
	public static void drawPlate(Graphics g, int x, int y, int w, int h)
	{
		GameCanvas.drawTile(g, GameCanvas.sprites, 
			74, 
			109, 
			x, 
			y, 
			w, 
			h, 
			8, 
			12,
			0);
	}
	
	/** Draws the header plate with the current text. */
	private void drawHeader(Graphics g)
	{			
		// The header is drawn in the sales and pile-only modes, or when a board slot 0 to 18 is
		// selected.
		if (mode == 6 || mode == 27 ||
		board.selected >= 0 && board.selected <= 18)
		{
			switch (mode)
			{
				default:
					GameCanvas.drawTile(g, GameCanvas.sprites, 34, 1, 63, 0, 5, null);						
					break;
				case 1:				
					
					GameCanvas.drawTile(g, GameCanvas.sprites, 0, 0, 17, 0, 0, null);						
					GameCanvas.drawTile(g, GameCanvas.sprites, 113, 0, 17, 0, 0, null);
					GameCanvas.drawTile(g, GameCanvas.sprites, 1, 0, 128, 0, 6, null);						
					GameCanvas.drawTile(g, GameCanvas.sprites, 
					1 + GameStore.widthTable[6] - 3, 
					1, 
					128 - (GameStore.widthTable[6] << 1) + 6, 
					0, 
					1, 
					null);
					
					break;
			}
				
			font.setFace(2);
			font.setStyle(1);
		
			if (text != null)
			{
				// Header text wraps to at most 2 lines of width 63.
				font.drawLines(g, font.wrapText(text, 63, 2), 
					65, 9, 3, -2);
			}
			
			// In the tutorial the header is covered unless it is the focus.
			if (newGame && mode != 1 && mode != 27 && mode != 6 && 9 != focus)
			{
				drawPlate(g, 35, 2, 61, 15);
			}
		}				
	}				
	
	/** Handles dismissal of the info panel. */
	private void handleTimeout()
	{
		// The stage is captured first because popEvent may open the next panel and change stage.
		int k = stage;
		blinkOn = false;
		highlight = -1;
		
		// The panel closes only once the delay has passed and no further event was waiting;
		// otherwise the next message replaces it.
		if (busyUntil <= game.elapsedSeconds() && !popEvent())
		{
			panelClosing = true;
			animStep = -10;
			
			// Restores the soft keys for the mode the panel was covering.
			switch (mode)
			{
				case 0:	
					if (board.cardCounts[tab] <= 0 && carried.seed < 0)
					{
						setPanel(false, 293, true, 40);						
					}
					else
					{
						setPanel(true, 293, true, 40);
					}	
					break;							
				case 1:				
				case 2:
					setPanel(true, 50, true, 46);
					break;	
				case 5:
					setPanel(true, 47, true, 307);
					break;		
				case 6:
					setPanel(true, 49, false, 46);
					break;
				case 27:
					setPanel(false, 47, true, 40);
					break;
			}
		}
		
		// Dismissing a tutorial step triggers its follow-up: growth, a next event, hint or focus
		// changes.
		switch (k)
		{
			// Stage 25 also delays the next event before hiding the hint like the cases below it.
			case 25:
				busyUntil = game.elapsedSeconds() + 3; 
			case 3:
			case 10:
			case 14:
			case 17:
			case 22:
			case 24:
				showHint = false;
				break;
			case 4:
				busyUntil = game.elapsedSeconds() + 3;
				queueEvent(5);
				scheduler.growUp(board.cards[tab], 9);
				showHint = false;
				break;
			case 6:
				canChoose = false;
				dirty = -1;
			case 5:
				scheduler.growUp(board.cards[tab], 3);
				showHint = true;
				break;
			case 19:
				showHint = false;
			case 7:
			case 12:
				canChoose = false;
				break;
			case 8:
				scheduler.growUp(board.cards[tab], 3);
				// Ages the carried card by 3, capped at 19 once it is adult.
				carried.setStat(0, carried.getStat(0) + 3);
				if (carried.isAdult())
				{
					carried.setStat(0, 19);
				}
				busyUntil = game.elapsedSeconds() + 3; 
				focus = -1;
				queueEvent(9);
				showHint = false;
				canChoose = false;
				dirty = -1;
				break;
			case 9:			
				focus = 7;								
				canChoose = false;
				showHint = false;
				if (board.selected == 18)
				{
					showHint = true;
				}
				dirty |= 2;
				break;
			case 11:
				showHint = true;
				break;
			case 18:
				focus = -1;
				showHint = true;
				break;
			case 23:
				busyUntil = game.elapsedSeconds() + 3; 
				focus = -1;
				queueEvent(24);
				showHint = false;				
				break;
			case 27:
				
				// End of the tutorial: starter stock is added, the save clock is set 5 minutes
				// back and the next simulation step is scheduled.
				newGame = false;
				scheduler.addStarterFish(board, 0);
				
				if (GameStore.readSaveByte(1) == 22)
				{
					setMode(27);
				}				
				host.lastSaveTime = System.currentTimeMillis() - 5 * 60000;
				idleUntil = game.elapsedSeconds() + 60 * GameStore.getSpeedFactor();
				break;
			case 36:
			case 37:
			case 38:
			case 39:	
			case 40:	
			case 41:	
			case 42:
				// Stages 36 to 42 open screen 9 on page stage - 36.
				super.setActive(true);				
				PreviewScreen.pageIndex = k - 36;
				GameCanvas.nextScreen = 9;
				break;			
		}		
	}
	
	public void startPlay()
	{	
		// Selects the first card, or the carried slot when the pile is empty.
		if (board.cardCounts[tab] > 0)
		{
			board.selected = board.cursor = 0;
		}
		else
		{
			board.selected = board.cursor = 18;
		}
		setText(board.cardAt(tab).getDescription((byte) 70), -1);
		
		// Outside the tutorial the soft keys show at once; the tutorial step 6 hides them while
		// its message waits.
		if (!newGame)
		{
			setPanel(true, 50, true, 46);					
		}
		else if (done[6])
		{
			busyUntil = game.elapsedSeconds() + 3;
			queueEvent(6);
			setPanel(false, 50, false, 46);					
		}
		else
		{
			setPanel(true, 50, false, 46);					
		}
		mode	= 1;
		board.highlightColor = 0xFFFF00;
		
		savedCursor = cursor;
		// cursor -1 hides the toolbar cursor while the board has input.
		cursor = -1;
		
		if (!newGame)
		{
			autoAdvance = game.elapsedSeconds() + 15;
		}	
		dirty = -1;
	}
	
	protected void onCommand(int mode_) 
	{
		setMode(mode_);	
		
		// Resource groups 0 and 1 are loaded before the scene is rebuilt.
		GameCanvas.loadGroup(0);
		GameCanvas.loadGroup(1);
		
		// Owning unlock 1 triggers tutorial event 17 once event 16 has been queued.
		if (!done[16] && done[17] && unlocks.isOwned(1))
		{
			busyUntil = game.elapsedSeconds() + 3; 
			showHint = false;
			focus = -1;
			queueEvent(17);					
		}
		
		setScene(GameCanvas.buffer.getGraphics(), tab, (mode != 5));
		
		dirty = -1;	
		
		if (GameStore.soundOn)
		{
			// Returning to the sales view resumes track 4; otherwise the saved track is played.
			if (mode_ == 26 && returnMode == 6)
			{
				host.music.queueTrack(4, true);
			}
			else
			{
				host.music.queueTrack(GameStore.readSaveByte(4), true);
			}							
		}	
		board.computeLayout();
	}

	protected void onHide() 
	{	
		// Keeps the current mode so mode 26 can restore it.
		returnMode = mode;
		mode = 26;		
	}
		
	/**
	 * Advances the screen state by one tick.
	 *
	 * @param delta	The elapsed time.
	 */
	protected void onTimer( long delta ) 
	{	
		// A pending item is applied first so this tick sees its effect.
		applyItem();
		
		// Board and unit animate only while the panel is not fully open.
		if (!panelOpen || panelClosing)
		{
			board.update();

			if (unlocks.isOwned(12) && (!board.dealing || unlocks.unit.moveSteps > 0) && tab == 0)
			{							
				unlocks.unit.wander(30000, 16760, 200, 20000, 34, 61, true);		
				unlocks.unit.advance(65536);				
			}
		}
		unlocks.update();
		
		now = game.elapsedSeconds();						
		// The slow simulation runs every 300 elapsed seconds; during a deal it is retried 10 s
		// later instead.
		if (idleUntil <= now)
 		{
 			idleUntil = now + 300;
 			if (!board.dealing)
 			{
	 			if (carried.isAlive())
	 			{
	 				scheduler.advance(carried);
	 			}						
	 			scheduler.updateAll(board);				
	 			unlocks.updateTimers();
	 		}
 			else
 			{
 				idleUntil = now + 10; 
 			}
 		}
 		
 		// Outside the tutorial the board times out to the toolbar, except in the price view or
 		// while a panel other than a label is open.
 		if (!newGame && autoAdvance != 0 && autoAdvance < now &&
			(!panelOpen || subMode == 1))
		{
			if (mode != 5)
			{
				setMode(0);
			}
		}
 		
 		// The mode 6 timers use milliseconds, so now is switched to currentTimeMillis here.
 		if (mode == 6)
 		{
 			now = System.currentTimeMillis();
 			if (!panelOpen)
 			{
 				if (pagesRunning)
 				{
 					 if (pageTimer < now)
 					 {
 						fillCount++;							
 						// The meter stops after maxPages / 6 segments, or at once when that is 0,
 						// then waits 5 s before sales start.
 						if (fillCount == maxPages / 6 || maxPages / 6 == 0)
 						{
 							pagesRunning = false;
 							pageTimer = now + 5000;
 						}
 						else
 						{
 							pageTimer = now + 350; 
 						}
 					 }
 				}
 				else if (pageTimer <= now && scheduler.trySale(maxPages, board, 2))
 				{									
 					pageTimer = 5000 + now;
 		
 					setText(target.getDescription((byte) 70), -1);
 				 		
 					if (game.nextInt(3) == 0)
 					{
 						tipItem++;
 						tipItem %= 263;
 		        		if (tipItem == 0) tipItem = 246;	
 		        		portraitTimer = 5000 + now;
 		        		font.setFace(2);
 		        		tipWidth = font.textWidth(font.loadPackText(tipItem)) + (font.charWidth(5) << 2);
 					}			        	
 				}
 			
 				if (!pagesRunning && portraitTimer <= now)
 		    	{		        						
   		        	// After a tip expires, the next one is rolled after a random 1 to 8 s gap;
   		        	// until then it is hidden.
   		        	if ((now - portraitTimer) >= 1000 + (game.nextInt(8)) * 1000)
 		        	{
 		        		tipItem = scheduler.rollEvent(maxPages, board, 2);
 		        		if (tipItem != -1)
 		        		{
 		        			portraitId = game.nextInt(6);
 			        		portraitTimer = 5000 + now;
 			        		font.setFace(2);
 			        		tipWidth = font.textWidth(font.loadPackText(tipItem)) + (font.charWidth(5) << 2);
 		        		}		        						        		
 		        	}
 		        	else
 		        	{
 		        		tipItem = -1;
 		        	}
 		    	}			        			        	
 			}			
 		}
 		
 		// Back to elapsed seconds for the remaining checks.
 		now = game.elapsedSeconds();
 		
		if (panelClosing)
		{
			panelY += (animStep);						
			// Opening stops at the full height; closing at 0 closes the panel and forces a full
			// redraw.
			if (panelY >= panelHeight && animStep >= 1)
			{
				panelY = panelHeight;												
				panelClosing = false;
			}
			else if (panelY <= 0 && animStep <= -1)
			{									
				panelClosing = false;
				panelOpen = false;
				dirty = -1;
			}										
		}
		else if (panelOpen)				
		{
			if (highlight != -1)
			{
				if (blink % 5 == 0)
				{
					blinkOn = !blinkOn;	
					// -2 never equals a cursor, so the toolbar repaints the blinking item.
					prevCursor = -2;
				}
				blink ++;
			}						
		}
		else if (busyUntil <= now)
		{
			// Queued events are shown only when no panel is open and the delay has passed.
			popEvent();			
		}
		
		if (textTimeout > 0)
		{
			// Timed header text reverts to the saved text.
			if (now >= textTimeout)
			{
				textTimeout = -1;
				this.setText(savedText, -1);
			}
		}
	}
		
	public void setScene(Graphics g, byte tank, boolean withScenery) 
	{				
		SpriteImage icons 	= GameCanvas.sprites;			
		
	    g.setColor(0x298DF4);
	    // Renders the static scene into the buffer that paintScreen copies each frame.
	    g.fillRect(0, 20, 130, 110 - GameStore.volumeTable[5]);

	    GameCanvas.drawTile(g, icons, GameStore.stepCounts[2], GameStore.pitchOffsets[2], 0, 118 - GameStore.volumeTable[2],
	    130, GameStore.volumeTable[2], GameStore.durationTable[2],
	    GameStore.volumeTable[2], GameStore.durationTable[2]);
  		
  		if (withScenery)
  		{
	  		GameCanvas.drawTile(g, icons, GameStore.stepCounts[3], GameStore.pitchOffsets[3], 0, 118 - GameStore.volumeTable[2] - GameStore.volumeTable[3],
	    	130, GameStore.volumeTable[3], GameStore.durationTable[3],
	    	GameStore.volumeTable[3], GameStore.durationTable[3]);
  		}
    	if (withScenery)
    	{
	    	// Pile 2 reuses scenery image 0, read from source y 56.
	    	GameCanvas.scenery[(tank == 2) ? 0 : tank].draw(g, 0, (tank == 2) ? 56 : 0, (130 - widths2[tank]) >> 1, 118 - heights2[tank], widths2[tank], heights2[tank]);
	    	
			for (int i = 0; i < 15; i++)
			{
				// Decoration id 17 is never drawn.
				if (i + 9 == 17) continue;
				int m1 = unlocks.levelOf(i + 9);
				// A decoration appears on the pile named by its level, or on every pile when the
				// level is 3.
				if (m1 == tank || m1 == 3)
				{
					// Right-anchored decorations are shifted left by their width.
					int i2 = GameStore.decorFromLeft[i] ? 0 : GameStore.decorWidths[i];
					GameCanvas.unitImage.draw(g, GameStore.decorSrcX[i], GameStore.decorSrcY[i], GameStore.decorX[i] - i2, GameStore.decorBottom[i] - GameStore.decorHeights[i], GameStore.decorWidths[i], GameStore.decorHeights[i]);
				}
			}
		}																			
	}
	
	public synchronized void queueItem(int k)
	{
		// A pending item is applied before being replaced, so none is lost.
		if (itemQueued)
		{
			applyItem();
		}
		itemQueued = true;
		queuedItem = k;
	}
	
	public synchronized void applyItem()
	{
		if (itemQueued)
		{
			// Effect by item id: 0-4 cure or treat, 5-7 and 50 hatch, 11 clears board flags, 26-28
			// feed.
			switch (queuedItem)
			{
				case 0:
					scheduler.cure(board, 1, tab); 
					break;
				case 1:
					scheduler.cure(board, 2, tab);
					stage++;
					break;
				case 2:
				case 3:
				case 4:
					scheduler.treat(board, queuedItem, tab);
					break;
				// Id 50 is also a tutorial step; it queues event 3 and then hatches like 5-7.
				case 50:
					busyUntil = game.elapsedSeconds() + 3; 
					queueEvent(3);
					stage++;
					idleUntil = game.elapsedSeconds() + 60 * GameStore.getSpeedFactor();
				case 5:
				case 6:
				case 7:
					scheduler.hatchEggs(board, queuedItem, tab);
					setPanel(false, 293, true, 40);
					// After hatching, the soft keys return only outside the tutorial and when save
					// byte 1 is not 22.
					if (!newGame && GameStore.readSaveByte(1) != 22)
					{
						setPanel(true, 293, true, 40);	
					}
					break;
				case 11:
					board.clearFlags();
					if (done[4] && board.cardCounts[tab] > 0)
					{
						queueEvent(4);
						busyUntil = game.elapsedSeconds() + 3; 
					}
					break;										
				case 26:
					// Id 26 also sets the stage to 4 before feeding.
					stage = 4;
				case 27:
				case 28:
					board.moveCardsTo(41 - GameStore.useFrameWidths[4], 0, 35);			
					scheduler.feed(board, tab);
					break;
			}
			itemQueued = false;
		}
	}
	
	protected void onKeyHeld(int k)
	{		
		// Key repeat matters only in the price view, where held directions keep changing the
		// amount.
		if (mode != 5)
		{
			return;
		}
		int k0 = GameCanvas.lastKey;
		switch (k0)
		{			
			case 1:			
			case 6:	
			case 2:			
			case 5:	
				onKeyPressed(k);
				break;
		}
	}
	
	/**
	 * Activates or deactivates the screen and hides the icon bar.
	 *
	 * @param active	<code>true</code> to make active, <code>false</code>
	 *					to make inactive.
	 */
	public void setActive( boolean active ) 
	{
		super.setActive(active);					
		unlocks.finishUse();					
		// Screen 3 is shown next.
		GameCanvas.nextScreen = 3;					
		if (active)
		{
			host.music.stopMusic(false);
		}
	}
	
	public static int hasUnlock(int id)
	{
		// Returns 1 or 0 so results can be summed, as the mode 6 budget does.
		return (unlocks.isOwned(id)) ? 1 : 0;
	}
	
	protected int getStateId()
	{
		return mode;
	}
	
	public void showMessage(final int subMode, final int idx) 
	{	
		// Out-of-range indexes, including -1 from getIconIndex, are ignored.
		if (idx >= GameStore.messageTexts.length || idx < 0) return;
		// Each entry packs two 16-bit text ids, title in the low half and body in the high half,
		// both offset by 156.
		openPanel(subMode, 156 + (GameStore.messageTexts[idx] & 0xFFFF), 156 + ((GameStore.messageTexts[idx] >> 16) & 0xFFFF), idx); 							
	}
	
	public void openPanel(int subMode, int x, int y, int idx)
	{	
		// Short labels are suppressed during the tutorial and while save byte 2 is 0.
		if ((newGame || GameStore.readSaveByte(2) == 0) && subMode == 1) { return; }	
		if (subMode == 3)
		{
			if (idx < 36)
			{
				// Showing an event marks it done so it is not queued again.
				done[idx] = false;
			}
			setPanel(true, 47, false, 40);	
			dirty = -1;
		}
		if (subMode == -1)
		{
			setPanel(true, 47, false, 40);
			prevCursor = -2;
		}
		
		pageIndex = 0;		
		stage = idx;
	
		this.subMode = subMode;
	
		// Labels have no title: one line of height. Otherwise the height is the title lines plus
		// one line and a half.
		panelY = font.lineSpacing(0);
		if (subMode != 1)
		{		
			lines = font.wrapTextById(x, 120, 0);		
			panelY = 0 + ((lines.length + 1) * font.lineSpacing(0)) + (font.lineSpacing(0) >> 1);	
		}
	
		blinkOn = true;
			
		// Stages with an illustration add 18 px, matching the row drawRow draws; some also set the
		// blinking highlight and the tutorial focus.
		switch (stage)
		{
			case 17:
				
				highlight = 4;
				focus = 4;
				blink = 0;
				break;	
			case 22:
				
				focus = 2;
			case 21:
				
				highlight = 2;
				blink = 0;
				panelY += 0 + 18;
				
				if (stage == 21) focus = -1;
				break;
			case 24:			
				panelY += 0 + 18;
				
				focus = 8;
				highlight = 8;
				blink = 0;
				break;
			case 2:
				
				panelY += 0 + 18;
				
				focus = 6;
				highlight = 6;
				blink = 0;
				break;
			case 3:
				
				panelY += 0 + 18;
				
				focus = 3;
				highlight = 3;
				blink = 0;
				break;
			case 7:
				
				panelY += 0 + 18;
			
				focus = 7;
			
				highlight = 7;
				blink = 0;
				break;			
			case 12:
				
				highlight = 9;
				focus = 9;
			
				blink = 0;
				break;
			case 9:
			case 55:
				
				panelY += 0 + 18;
				blinkOn = false;
				break;
			case 8:
				
				highlight = 18;
				blink = 0;
				break;
			case 20:
				
				panelY += 0 + 18;
				blinkOn = false;
				break;
			case 19:				
							
				panelY += 0 + 18;
				blinkOn = false;
				break;			
										
			case 31:					
				panelY += 0 + 18;
				blinkOn = false;
				break;				
			case 46:
				
				panelY += 0 + 18;
				blinkOn = false;
				break;				
			case 36:
			case 37:
			case 38:
			case 39:	
			case 40:	
			case 41:	
			case 42:
			
				panelY += 0 + 18;
				blinkOn = false;
				break;	
			case 14:
			
				highlight = 7;
				focus = 7;				
				blink = 0;				
				cursor = 3;
				panelY += 0 + 18;
				break;
			default :							
				blinkOn = false;
				break;		
		}				
	
		// The body is paged to fit the height left of 82 px, and the first page's lines are added
		// to the height.
		pages = font.layout(120, 82 - panelY, y, 1, 0);	

		panelY += pages[0].length * font.lineSpacing(2);	
		if (pages.length > 1)
		{
			// Room for page arrows when there are several pages.
			panelY += 0 + 7;
		}	
				
		textY = 0 + 20 + (font.lineSpacing(0) >> 1);	
		
		panelHeight = panelY;				
		panelClosing = false;
		// A closed panel starts its opening animation at 10 px; an open one keeps its current
		// height.
		if (!panelOpen)
		{
			panelOpen = true;
			panelClosing = true;
			animStep = 10;
			panelY = 10;
		}
	}
	
	public synchronized static void queueEvent(int e)
	{
		// Ids below 36 are queued at most once; higher ids are always queued.
		if (e < 36)
		{
			if (!done[e]) return;			
			done[e] = false;
		}

		// When more than 10 are queued, the oldest entries are overwritten; popEvent caps the
		// count.
		queue[queueTail] = e;
		queueTail = (queueTail + 1) % 10;
		queueCount++;
	}
	
	/**
	 * Shows the oldest queued event.
	 * 
	 * @return <code>true</code> if an event was shown
	 */
	private synchronized boolean popEvent()
	{
		// Caps the count after an overflow so the head index stays inside the ring.
		if (queueCount > 10)
		{
			queueCount = 10;
		}
		if (queueCount > 0)
		{
			// Example: tail 3 and count 2 give head (10 + 3 - 2) % 10 = 1.
			int head = (10 + queueTail - queueCount) % 10;
			showMessage(3, queue[head]);
			queueCount--;
			return true;
		}
		return false;
	}
	
	/**
	 * Sets both soft keys and their label ids, then marks the soft key bar for redraw.
	 */
	private void setPanel(boolean show, int message, boolean canChoose_, int hint)
	{
		this.showHint = show;
		this.hintId = message;
		this.canChoose = canChoose_;
		this.messageId = hint;
		
		dirty |= 2;
	}	
		
	public void save(DataOutputStream dos)
	{
		try
		{
			// Field order here must match load exactly.
			for (int i = 0; i < 36; i++)
			{
				dos.writeBoolean(done[i]);				
			}
			dos.writeBoolean(newGame);
			dos.writeInt(stage);
			board.saveState(dos);
			unlocks.save(dos);
			carried.save(dos);
			scheduler.save(dos);
		}
		catch (Exception e)
		{
		}
	}
	
	public void load(DataInputStream dis)
	{
		try
		{							
			for (int i = 0; i < 36; i++)
			{
				done[i] = dis.readBoolean();							
			}
			newGame = dis.readBoolean();
			stage = dis.readInt();
					
			board.loadState(dis);
			unlocks.load(dis);
			carried.load(dis);
			scheduler.load(dis);
			// A loaded carried card is recentred at (53, 116) in 16.16 fixed point and given a
			// positive x speed and a fixed y speed.
			if (carried.seed != -1)
			{
				carried.posX = ((53) - (carried.getWidth() >> 1)) << 16;
				carried.posY = ((116) - (carried.getHeight() >> 1)) << 16;
				if (carried.velX < 0)
				{
					carried.velX *= -1;
				}
				carried.velY = 4190;
			}
			
			// A tutorial save rewinds stage to the start of its step group, puts a carried card
			// back on the board where needed, re-arms that step and all later ones, and requeues
			// it.
			if (newGame)
			{
				focus = -1;
				
				switch (stage)
				{
					case 15:
					case 16:
						
						stage = 14;
						break;
					case 19:
						
						stage = 18;
						if (carried.seed > -1)
						{
							board.addCard(carried, tab);
							board.discard(carried);
						}						
						break;
					case 20:	
						stage++;
						break;
					case 23:
					case 24:
					case 26:
					case 27:
						tab = 2;
						board.activePile = 2;
						break;
					case 25:
						stage = 24;
						tab = 2;
						board.activePile = 2;
						break;
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
						
						stage = 5;
						if (carried.seed > -1)
						{
							board.addCard(carried, tab);
							board.discard(carried);
						}	
						break;
					case 12:
					case 13:
						stage = 11;
						break;
				}					
				
				// Re-arms stage and every later event so queueEvent accepts them.
				for (int i = stage; i < 36; i++)
				{
					done[i] = true;
				}			
				
				queueEvent(stage);
				if (stage == 0)
				{
					queueEvent(1);
					queueEvent(2);
				}				
				if (stage == 1)
				{
					queueEvent(2);
				}
				if (stage == 26)
				{
					queueEvent(27);
				}								
			}
			else
			{
				// Outside the tutorial the pile 0 event is queued.
				queueEvent(28);
			}						
			
			if (!newGame && GameStore.readSaveByte(1) == 22)
			{
				mode = 27;
			}
		}
		
		catch (Exception e)
		{
			// Any read failure starts the game state over.
			reset();
		}
	}	
}
