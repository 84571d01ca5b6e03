/*
 * Walks each row of the main menu of a freshly started MIDlet with no saved game. It checks menu
 * state ids, private PreviewScreen fields and save bytes. Each test ends on state 32, so openRow
 * can begin the next test from there. The last test plays, quits, and then clears the saved game
 * through the New game warning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each row of the main menu (no saved game yet: New game is row 0, Exit row 6), then New game over a saved game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends MidletTest
{
	static void openRow(int row) throws Exception
	{
		// toMainMenu waits for the splash, so it is needed only by the first test; later tests
		// start at 32.
		if (menuState() != 32)
			toMainMenu();
		// Eight UP presses are more than the seven rows need to reach the top, and DOWN then
		// counts out the row.
		press(UP, 8);
		press(DOWN, row);
		press(FIRE);
	}

	static String text(byte[][] lines)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			sb.append(ByteHasher.decode(lines[i])).append(' ');
		return sb.toString();
	}

	static byte[][] pageText() throws Exception
	{
		// pageImages is private; only its first element, the page's lines, is read.
		return ((byte[][][]) ScreenFlowTest.field(canvas.menu, "pageImages"))[0];
	}

	@Test
	public void a_optionsToggleHintsAndSoundAndSetTheSpeed() throws Exception
	{
		openRow(1);
		assertEquals(2, menuState());
		byte[][] rows = (byte[][]) ScreenFlowTest.field(PreviewScreen.class, "msgData");
		// Column 1 of each msgData row shows that row's toggle. Hints reads 2 before FIRE and 3
		// after it, and sound reads 2 once it is on.
		assertEquals(2, rows[0][1]);
		press(FIRE);
		assertEquals(0, GameStore.readSaveByte(2));
		assertEquals(3, ((byte[][]) ScreenFlowTest.field(PreviewScreen.class, "msgData"))[0][1]);
		press(DOWN);
		press(SOFT_LEFT);
		assertEquals(true, GameStore.soundOn);
		assertEquals(2, ((byte[][]) ScreenFlowTest.field(PreviewScreen.class, "msgData"))[1][1]);
		press(DOWN);
		press(FIRE);
		// State 22 is the speed list; its second entry stores 21 in save byte 1.
		assertEquals(22, menuState());
		press(DOWN);
		press(FIRE);
		assertEquals(2, menuState());
		assertEquals(21, GameStore.readSaveByte(1));
		press(SOFT_RIGHT);
		assertEquals(32, menuState());
	}

	@Test
	public void b_collectionShowsFoundAndUnknownSpecies() throws Exception
	{
		// writeSaveByte takes the value first, so this sets byte 5 + 1 to 1. Species 1 then counts
		// as found, while page 0 stays without text.
		GameStore.writeSaveByte(1, 5 + 1);
		openRow(2);
		assertEquals(3, menuState());
		Thread.sleep(200);
		assertNull(pageText());
		press(RIGHT);
		assertEquals(1, PreviewScreen.pageIndex);
		Thread.sleep(200);
		ByteHasher res = GameMidlet.instance.resources;
		long info = GameStore.rareSpecies[1];
		// The expected text id is bits 40 to 51 of rareSpecies[1], and the text is wrapped at
		// width 98.
		assertEquals(text(res.wrapTextById((int) (info >> 40) & 0xfff, 98, 1)), text(pageText()));
		assertTrue(ByteHasher.decode((byte[]) ScreenFlowTest.field(canvas.menu, "levelTitle")).length() > 0);
		press(LEFT);
		assertEquals(0, PreviewScreen.pageIndex);
		press(SOFT_RIGHT);
		assertEquals(32, menuState());
	}

	@Test
	public void c_statisticsShowTheCountsAndHours() throws Exception
	{
		GameStore.slotValues[0] = 17;
		GameStore.slotValues[12] = 5;
		openRow(3);
		assertEquals(4, menuState());
		// Three pages: slotValues[0]'s 17 appears on page 0, and slotValues[12]'s 5 appears on
		// page 2.
		assertEquals(3, PreviewScreen.pageRows.length);
		assertEquals("17", ByteHasher.decode(PreviewScreen.pageRows[0][1]));
		assertEquals("0", ByteHasher.decode(PreviewScreen.pageRows[1][5]));
		assertEquals("5", ByteHasher.decode(PreviewScreen.pageRows[2][5]));
		press(DOWN);
		assertEquals(1, PreviewScreen.currentPage);
		press(SOFT_RIGHT);
		assertEquals(32, menuState());
	}

	@Test
	public void d_helpTurnsItsSixPages() throws Exception
	{
		openRow(4);
		assertEquals(5, menuState());
		assertEquals(6, PreviewScreen.pageRows.length);
		// Seven DOWN presses over six pages stop at the last page, 5, without wrapping.
		press(DOWN, 7);
		assertEquals(5, PreviewScreen.currentPage);
		press(UP);
		assertEquals(4, PreviewScreen.currentPage);
		press(SOFT_RIGHT);
		assertEquals(32, menuState());
	}

	@Test
	public void e_aboutShowsTheVersion() throws Exception
	{
		openRow(5);
		assertEquals(6, menuState());
		// The version comes from the JAD the MIDlet was started with.
		assertTrue(text(pageText()).indexOf(GameMidlet.instance.getAppProperty("MIDlet-Version")) >= 0);
		press(SOFT_RIGHT);
		assertEquals(32, menuState());
	}

	@Test
	public void f_exitAsksAndNoGoesBack() throws Exception
	{
		openRow(6);
		assertEquals(8, menuState());
		press(SOFT_RIGHT);
		assertEquals(32, menuState());
		// At the main menu, SOFT_RIGHT itself opens the exit question.
		press(SOFT_RIGHT);
		assertEquals(8, menuState());
		press(SOFT_RIGHT);
		assertEquals(32, menuState());
	}

	@Test
	public void g_newGameOverASaveWarnsClearsAndStartsTheTutorial() throws Exception
	{
		openRow(0);
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		assertTrue(ScreenFlowTest.waitForScreen(canvas.screen));
		press(SOFT_RIGHT);
		// UP three times, then DOWN three times, puts the pause cursor on row 3, Quit, and
		// SOFT_LEFT confirms its question.
		press(UP, 3);
		press(DOWN, 3);
		press(FIRE);
		press(SOFT_LEFT);
		assertEquals(32, menuState());

		// Byte 5 is set and slot 3 holds 99, so that the reset can be seen.
		GameStore.writeSaveByte(1, 5);
		GameStore.slotValues[3] = 99;
		// With a save present, New game sits one row lower, so DOWN and FIRE open the warning,
		// state 1.
		press(DOWN);
		press(FIRE);
		assertEquals(1, menuState());
		press(SOFT_RIGHT);
		assertEquals(32, menuState());
		// Declining the warning keeps the data as it was.
		assertEquals(1, GameStore.readSaveByte(5));
		press(FIRE);
		press(SOFT_LEFT);
		assertEquals(35, menuState());
		assertEquals(0, GameStore.readSaveByte(5));
		assertEquals(0, GameStore.slotValues[3]);
		// The save bytes are the last 64 bytes of record 1 in this store, so byte 5 is at length -
		// 64 + 5.
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("ObrFishTycoonDat", false);
		byte[] saved = rs.getRecord(1);
		rs.closeRecordStore();
		assertEquals(0, saved[saved.length - 64 + 5]);
		press(SOFT_LEFT);
		assertEquals(36, menuState());
		// SOFT_LEFT at state 36 starts play with the tutorial, unlike SOFT_RIGHT.
		press(SOFT_LEFT);
		assertTrue(ScreenFlowTest.waitForScreen(canvas.screen));
		assertEquals(true, GameScreen.newGame);
		assertEquals(0, canvas.screen.mode);
	}
}
