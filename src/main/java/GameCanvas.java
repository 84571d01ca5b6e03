import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	/** Game action of the key being handled (0 for none or a soft key). */
	public static int			lastKey			= 0;
	/** Screen switch requested by the screens, handled by the loop; -1 for none. */
	public static int			nextScreen		= -1;
	public static boolean		busy			= false;

	public static Image			buffer;
	public static Image			backImage;
	public static Image			sceneImage;
	public static Image			overlayImage;
	public static Image			bannerImage;
	public static Image			panelImage;

	public static SpriteImage	sprites;
	public static SpriteImage	itemImage;
	public static SpriteImage	bars;
	public static SpriteImage	symbols;
	public static SpriteImage	unitImage;
	public static SpriteImage[]	scenery			= new SpriteImage[2];

	public GameScreen			screen;
	public KeypadMenu			hudScreen;
	public PreviewScreen		menu;
	public MusicPlayer			music;

	public long					startTime;
	public long					lastSaveTime;

	private BaseScreen			current;
	/** The screen suspended behind the pause menu or a trophy page. */
	private BaseScreen			suspended;
	/** The 130x130 picture the screens paint into. */
	private Image				frame			= Image.createImage(130, 130);
	/**
	 * Key events arrive on the system event thread. They are queued here as {keyCode, held 1/0}
	 * and handled oldest first, only by the loop thread.
	 */
	private Vector				keys			= new Vector();
	/**
	 * This is set before the loop thread starts. Clearing it ends the loop after the frame in
	 * progress.
	 */
	private volatile boolean	running;
	/**
	 * The hide and show callbacks only raise these flags, so the screens are touched only from the
	 * loop thread.
	 */
	private volatile boolean	hidePending;
	private volatile boolean	showPending;

	public GameCanvas()
	{
		GameMidlet.instance.resources = new ByteHasher();
		music		= new MusicPlayer();
		buffer		= Image.createImage(130, 130);
		backImage	= Image.createImage(130, 130);
		screen		= new GameScreen(this, 0);
		hudScreen	= new KeypadMenu(this);
		menu		= new PreviewScreen(this, 30);
		setFullScreenMode(true);
		// nextScreen is static, so a request left over from an earlier canvas is dropped here.
		nextScreen	= -1;
	}

	public void startGame()
	{
		// current is set before the thread starts, so the loop never sees it null.
		current = menu;
		menu.onCommand(30);
		// The autosave clock starts now, not at the first frame.
		lastSaveTime = System.currentTimeMillis();
		running = true;
		new Thread(this).start();
	}

	public void stopGame()
	{
		running = false;
	}

	protected void hideNotify()
	{
		hidePending = true;
	}

	protected void showNotify()
	{
		showPending = true;
	}

	protected void keyPressed(int keyCode)
	{
		queueKey(keyCode, false);
	}

	protected void keyRepeated(int keyCode)
	{
		queueKey(keyCode, true);
	}

	private void queueKey(int keyCode, boolean held)
	{
		synchronized (keys)
		{
			keys.addElement(new int[] { keyCode, held ? 1 : 0 });
		}
	}

	/** Translates a raw key (soft keys -6/-7 to -1/-4, other negatives to 0) and hands it to the current screen. */
	private void dispatchKey(int raw, boolean held)
	{
		// For example -6 gives -1, -7 gives -4, -3 gives 0 and 50 stays 50. The game action is
		// looked up from the raw code.
		int key = (raw == -6) ? -1 : (raw == -7) ? -4 : (raw < 0) ? 0 : raw;
		lastKey = 0;
		if (raw != -6 && raw != -7)
		{
			// getGameAction throws for a code the device does not know; lastKey then stays 0.
			try { lastKey = getGameAction(raw); } catch (Exception ex) {}
		}
		if (held)
			current.onKeyHeld(key);
		else
			current.onKeyPressed(key);
	}

	/** Handles the nextScreen code; returns false once the application exits. */
	private boolean switchScreen()
	{
		// A copy is kept because onHide or onCommand may post a new request. The request is
		// cleared below only if it is still the same, so a newly posted one runs on the next
		// frame.
		int code = nextScreen;
		BaseScreen next = null;
		int cmd = -1;
		switch (code)
		{
			case 0:		next = screen; cmd = 25; break;
			case 2:		next = screen; break;
			case 3:
				// Pausing works only from the play or keypad screen while it is active. Otherwise
				// the request is just cleared.
				if ((current == screen || current == hudScreen) && current.isActive())
				{
					suspended = current;
					next = menu;
					cmd = 40;
				}
				break;
			case 6:		next = hudScreen; cmd = 0; break;
			case 8:
				if (suspended != null)
				{
					next = suspended;
					next.active = false;
				}
				break;
			// Unlike code 3, this suspends whatever screen is current, the menu included.
			case 9:		suspended = current; next = menu; cmd = 49; break;
			case 12:
				GameMidlet.instance.exit();
				// Returning false ends run before anything else is done this frame.
				return false;
		}
		if (next != null)
		{
			current.onHide();
			current = next;
			// Without a command, the screen is re-entered in its own current state. Unknown codes
			// switch nothing and are cleared.
			next.onCommand(cmd == -1 ? next.getStateId() : cmd);
		}
		if (nextScreen == code)
			nextScreen = -1;
		return true;
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while (running)
		{
			long now = System.currentTimeMillis();
			if (hidePending)
			{
				// Hiding stops the music and marks active either the screen being played or, on
				// any other screen, the menu.
				hidePending = false;
				music.stopMusic(false);
				if (current == screen || current == hudScreen)
					current.setActive(true);
				else
					menu.setActive(true);
			}
			if (showPending)
			{
				showPending = false;
				// Showing again re-enters the menu's state only when the menu is current and
				// active.
				if (current == menu && menu.isActive())
					menu.onCommand(menu.getStateId());
			}
			while (true)
			{
				int[] k;
				// The lock is held only to take one entry, so screen code never runs under it and
				// key callbacks are not held up.
				synchronized (keys)
				{
					if (keys.isEmpty())
						break;
					k = (int[]) keys.elementAt(0);
					keys.removeElementAt(0);
				}
				dispatchKey(k[0], k[1] != 0);
			}
			// Switching comes after the keys, so a switch asked for by a key is in place before
			// this frame's timer and paint.
			if (nextScreen != -1 && !switchScreen())
				return;
			// The first frame gets close to 0 ms.
			current.onTimer(now - last);
			last = now;
			music.playPending();
			// This autosaves every 300000 ms (5 minutes) while the play screen is current, not
			// active and not a new game. Time spent on other screens still counts, because
			// lastSaveTime moves only on a save.
			if (current == screen && !screen.isActive() && !GameScreen.newGame && now - lastSaveTime >= 300000)
			{
				GameStore.saveGame();
				lastSaveTime = now;
			}
			// Screens paint into the off-screen frame; paint only copies it.
			current.paintScreen(frame.getGraphics());
			repaint();
			// This waits for paint, so the next frame is not drawn into the image while it is
			// being copied.
			serviceRepaints();
			// The target is about 80 ms a frame: a 30 ms frame sleeps 50 ms, and a frame of 75 ms
			// or more still sleeps 5 ms.
			try { Thread.sleep(Math.max(5, 80 - (System.currentTimeMillis() - now))); } catch (Exception ex) {}
		}
	}

	protected void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The shift binds after the minus, so this centres the frame: on a 176x208 screen it lands
		// at (23, 39). Anchor 20 is TOP|LEFT.
		g.drawImage(frame, getWidth() - 130 >> 1, getHeight() - 130 >> 1, 20);
	}

	/**
	 * Draws a bar of the given style: end caps of widthTable[style] from (rowOffsets, colorIndex),
	 * the right one beside the left on the sheet, and the middle tiled from (frameIndex, xPositions)
	 * unless visibleFlags[style] is 0. A title is centred on it.
	 */
	public static void drawTile(Graphics g, SpriteImage img, int x, int y, int w, int align, int style, byte[] text)
	{
		// The middle is drawn first, tiled from x + cap over w - 2 * cap and clipped there, then
		// the caps. With w 60 and cap 8 the middle spans 44 pixels.
		int cap = GameStore.widthTable[style];
		int h = GameStore.heightTable[style];
		if (GameStore.barFilled[style] != 0)
			drawTile(g, img, GameStore.barFillX[style], GameStore.barFillY[style], x + cap, y, w - 2 * cap, h, cap, h, 0);
		img.draw(g, GameStore.barCapX[style], GameStore.barCapY[style], x, y, cap, h);
		// The right cap is read cap pixels to the right of the left cap on the sheet.
		img.draw(g, GameStore.barCapX[style] + cap, GameStore.barCapY[style], x + w - cap, y, cap, h);
		if (text != null)
			GameMidlet.instance.resources.drawText(g, text, x + (w >> 1), y + (h >> 1), 3);
	}

	/** A soft key: the bar of drawTile with its text near the left (textSide -1) or the right edge, in face k. */
	public static void drawTile(Graphics g, SpriteImage img, int x, int y, int w, int align, int style, byte[] text, int textSide, int k)
	{
		// With align 2, x is taken as the right edge.
		if (align == 2)
			x -= w;
		drawTile(g, img, x, y, w, 0, style, null);
		ByteHasher res = GameMidlet.instance.resources;
		res.setFace(k);
		int cap = GameStore.widthTable[style];
		// This centres the font in the bar: a bar 16 high and a font 10 high give y + 3.
		int ty = y + (GameStore.heightTable[style] - res.getHeight() >> 1);
		if (textSide < 0)
			res.drawText(g, text, x + cap, ty, 20);
		else
			res.drawText(g, text, x + w - cap, ty, 24);
	}

	/** Tiles the source region (srcX, srcY, tileW, tileH) over (x, y, w, h), shifted left by k modulo tileW. */
	public static void drawTile(Graphics g, SpriteImage img, int srcX, int srcY, int x, int y, int w, int h, int tileW, int tileH, int k)
	{
		// Nothing is drawn for an empty area. A tile width of 0 would also make the modulo below
		// throw.
		if (tileW <= 0 || tileH <= 0 || w <= 0 || h <= 0)
			return;
		// clipRect only narrows the clip, so the old clip is saved and put back.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += tileH)
			for (int tx = x - k % tileW; tx < x + w; tx += tileW)
				img.draw(g, srcX, srcY, tx, ty, tileW, tileH);
		g.setClip(cx, cy, cw, ch);
	}

	/** Loads the images of group n that are not loaded yet. */
	public static void loadGroup(int n)
	{
		// Other group numbers load nothing.
		switch (n)
		{
			case 0:
				bars		= loadSheet(bars, "/fish.png");
				// symbols shares the bars sheet unless it is already set.
				if (symbols == null)
					symbols	= bars;
				// group 0 holds all of group 7 as well
			case 7:
				sprites		= loadSheet(sprites, "/ui.png");
				break;
			case 1:
				itemImage	= loadSheet(itemImage, "/items.png");
				unitImage	= loadSheet(unitImage, "/decor.png");
				scenery[0]	= loadSheet(scenery[0], "/tank0.png");
				scenery[1]	= loadSheet(scenery[1], "/tank1.png");
				break;
			case 3:		sceneImage		= loadImage(sceneImage, "/splash.png");		break;
			case 4:		overlayImage	= loadImage(overlayImage, "/title.png");	break;
			case 5:		bannerImage		= loadImage(bannerImage, "/banner.png");	break;
			case 6:		panelImage		= loadImage(panelImage, "/trophy.png");		break;
		}
	}

	private static SpriteImage loadSheet(SpriteImage s, String name)
	{
		// A loaded sheet is kept. If loading fails the field stays null and the next call tries
		// again.
		if (s == null)
		{
			try { s = new SpriteImage(name); } catch (Exception ex) {}
		}
		return s;
	}

	private static Image loadImage(Image i, String name)
	{
		if (i == null)
		{
			try { i = Image.createImage(name); } catch (Exception ex) {}
		}
		return i;
	}
}
