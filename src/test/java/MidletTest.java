import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test class (each class runs in its own JVM) in
 * MicroEmulator's headless mode, with its record store in memory, and presses the
 * phone's keys through GameCanvas.
 */
public abstract class MidletTest
{
	/**
	 * These are raw codes as the canvas receives them. The canvas maps the soft keys and looks up
	 * game actions for the rest.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		// The MIDlet is started only once per JVM.
		if (canvas != null)
			return;
		org.microemu.app.Headless.main(new String[] { "--propertiesjad", "fish-tycoon.jad", "--usesystemclassloader", "GameMidlet" });
		// This waits at most 5 s for the canvas.
		for (int i = 0; i < 100 && (GameMidlet.instance == null || GameMidlet.instance.canvas == null); i++)
			Thread.sleep(50);
		canvas = GameMidlet.instance.canvas;
	}

	/** Presses a raw key code, then lets the game loop handle it. */
	static void press(int key) throws Exception
	{
		// Called on the test thread, this only queues the key; 250 ms covers about three 80 ms
		// frames.
		canvas.keyPressed(key);
		Thread.sleep(250);
	}

	static void press(int key, int times) throws Exception
	{
		for (int i = 0; i < times; i++)
			press(key);
	}

	/** Waits until the condition holds, at most about ten seconds; returns whether it does. */
	static boolean waitUntil(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		return condition.getAsBoolean();
	}

	static boolean waitForMenuState(int state) throws Exception
	{
		return waitUntil(() -> menuState() == state);
	}

	static int menuState()
	{
		return canvas.menu.getStateId();
	}

	/** From the start: splash, the sound question (answered no), the title skipped, the main menu. */
	static void toMainMenu() throws Exception
	{
		// State 34 is the sound question: right answers no, and fire skips the title.
		waitForMenuState(34);
		press(SOFT_RIGHT);
		press(FIRE);
		waitForMenuState(32);
	}
}
