/*
 * Checks the screen switches of GameCanvas from a new game: pause and continue, the toolbar
 * screen, and the pause menu's options, help and quit. It also covers continuing from the main
 * menu, the five-minute autosave and a pause from the phone. Saves are proven by comparing a
 * record rebuilt from the live game with the one in RMS. Tests share one MIDlet and run in name
 * order, each starting on the screen the last one left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screen switches of GameCanvas, the pause menu, its saving and the way back to the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenFlowTest extends MidletTest
{
	static Object field(Object o, String name) throws Exception
	{
		// A Class argument reads a static field. getDeclaredField sees only fields declared by
		// that exact class, not inherited ones.
		Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	/** Waits until the canvas shows the screen, at most about five seconds. */
	static boolean waitForScreen(BaseScreen s) throws Exception
	{
		// current is private, and the screens are compared by identity.
		for (int i = 0; i < 100 && field(canvas, "current") != s; i++)
			Thread.sleep(50);
		return field(canvas, "current") == s;
	}

	/** The game record as GameStore.saveGame writes it from the play screen now. */
	static byte[] gameRecord() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		canvas.screen.save(dos);
		dos.writeInt(GameStore.money);
		dos.writeLong(GameStore.startTime);
		return bos.toByteArray();
	}

	static byte[] savedRecord() throws Exception
	{
		// The store is opened without creating it, so this throws if no game has been saved yet.
		RecordStore rs = RecordStore.openRecordStore("ObrFishTycoonGame", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return b;
	}

	@Test
	public void a_newGameReachesPlayPauseResumeShopAndBack() throws Exception
	{
		toMainMenu();
		press(FIRE);
		assertEquals(35, menuState());
		press(SOFT_LEFT);
		assertEquals(36, menuState());
		press(SOFT_RIGHT);
		assertTrue(waitForScreen(canvas.screen));
		assertFalse(GameScreen.newGame);
		assertEquals(0, canvas.screen.mode);
		assertEquals(1, GameStore.readSaveByte(3));

		press(SOFT_RIGHT);
		assertTrue(waitForScreen(canvas.menu));
		assertEquals(40, menuState());
		press(FIRE);
		assertTrue(waitForScreen(canvas.screen));
		assertEquals(0, canvas.screen.mode);
		// After continue, the play screen is left inactive, which d_ needs for the autosave.
		assertFalse(canvas.screen.isActive());

		// Toolbar slot 7 switches the canvas to hudScreen.
		press(RIGHT, 7);
		press(FIRE);
		assertTrue(waitForScreen(canvas.hudScreen));
		press(SOFT_RIGHT);
		assertTrue(waitForScreen(canvas.screen));
		assertEquals(0, canvas.screen.mode);
	}

	@Test
	public void b_pauseMenuSavesAndItsOptionsHelpAndQuitWork() throws Exception
	{
		GameStore.money = 4321;
		press(SOFT_RIGHT);
		assertEquals(40, menuState());
		// Entering the pause menu saved the game, money 4321 included.
		assertArrayEquals(gameRecord(), savedRecord());

		int hints = GameStore.readSaveByte(2);
		press(DOWN);
		press(FIRE);
		assertEquals(42, menuState());
		press(FIRE);
		assertEquals(42, menuState());
		// FIRE on the hints row flips save byte 2 between 0 and 1.
		assertEquals(1 - hints, GameStore.readSaveByte(2));
		press(DOWN, 2);
		press(FIRE);
		// Row 2 of the pause options opens state 47; its second entry stores 1 in save byte 4.
		assertEquals(47, menuState());
		press(DOWN);
		press(FIRE);
		assertEquals(42, menuState());
		assertEquals(1, GameStore.readSaveByte(4));
		press(SOFT_RIGHT);
		assertEquals(40, menuState());

		press(DOWN);
		press(FIRE);
		assertEquals(43, menuState());
		press(DOWN);
		assertEquals(1, PreviewScreen.currentPage);
		press(SOFT_RIGHT);
		assertEquals(40, menuState());

		press(DOWN);
		press(FIRE);
		assertEquals(44, menuState());
		press(SOFT_RIGHT);
		assertEquals(40, menuState());
		// The cursor is still on Quit, so FIRE reopens its question and SOFT_LEFT returns to the
		// main menu.
		press(FIRE);
		press(SOFT_LEFT);
		assertEquals(32, menuState());
		assertFalse(canvas.screen.isActive());
	}

	@Test
	public void c_continueReturnsToTheGameAsItWas() throws Exception
	{
		byte[] before = gameRecord();
		press(FIRE);
		assertTrue(waitForScreen(canvas.screen));
		assertEquals(0, canvas.screen.mode);
		assertEquals(4321, GameStore.money);
		// Continuing from the main menu rebuilds the same record bytes as before.
		assertArrayEquals(before, gameRecord());
	}

	@Test
	public void d_phonePauseOpensThePauseMenuAndTheClockAutosaves() throws Exception
	{
		GameStore.money = 777;
		// Backdating by exactly 300000 ms meets the loop's test now - lastSaveTime >= 300000. That
		// test also needs the play screen to be current, inactive and not a new game.
		canvas.lastSaveTime = System.currentTimeMillis() - 300000;
		for (int i = 0; i < 40 && !java.util.Arrays.equals(gameRecord(), savedRecord()); i++)
			Thread.sleep(50);
		assertArrayEquals(gameRecord(), savedRecord());
		// The loop resets lastSaveTime when it saves.
		assertTrue(System.currentTimeMillis() - canvas.lastSaveTime < 5000);

		GameStore.money = 778;
		// pauseApp is expected to end on the pause menu with a fresh save, money 778 included.
		GameMidlet.instance.pauseApp();
		assertTrue(waitForScreen(canvas.menu));
		assertEquals(40, menuState());
		assertArrayEquals(gameRecord(), savedRecord());
		press(SOFT_RIGHT);
		assertTrue(waitForScreen(canvas.screen));
		assertEquals(0, canvas.screen.mode);
	}
}
