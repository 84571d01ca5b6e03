/*
 * Saves a game, overwrites every saved part with other values and loads it back, comparing the
 * record byte for byte and value by value. It then exits from the main menu and checks that the
 * exit wrote the latest state to RMS. b_ relies on a_ leaving the play screen current.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A save and load round trip through RMS, then exit from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends MidletTest
{
	@Test
	public void a_loadRestoresWhatWasSaved() throws Exception
	{
		toMainMenu();
		press(FIRE);
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		assertTrue(ScreenFlowTest.waitForScreen(canvas.screen));
		press(SOFT_RIGHT);
		assertTrue(ScreenFlowTest.waitForScreen(canvas.menu));

		GameScreen s = canvas.screen;
		// Distinct values go into both tanks, the net, the unlocks, money, a price, a counter and
		// save byte 7, so that each part of the record is checked.
		s.board.cards[0][0].spawnAt(1, 2, 3, 4, 25);
		s.board.cards[2][3].spawnAt(5, 6, 7, 8, 30);
		s.board.cards[2][3].stats[4] = 1;
		s.carried.spawnAt(2, 2, 2, 2, 21);
		GameScreen.unlocks.buy(5);
		GameStore.money = 1234;
		CropField.prices[3][4] = 77;
		GameStore.slotValues[4] = 55;
		GameStore.writeSaveByte(1, 5 + 2);
		GameStore.saveGame();
		byte[] saved = ScreenFlowTest.gameRecord();

		// Each value is changed or cleared, so only loadGame can restore it.
		s.board.reset();
		s.board.discard(s.carried);
		GameScreen.unlocks.reset();
		GameStore.money = 1;
		CropField.prices[3][4] = -1;
		GameStore.slotValues[4] = 0;
		GameStore.writeSaveByte(0, 5 + 2);
		GameStore.loadGame();

		assertArrayEquals(saved, ScreenFlowTest.gameRecord());
		assertEquals(1234, GameStore.money);
		assertEquals(25, s.board.cards[0][0].stats[0]);
		assertEquals(1, s.board.cards[2][3].stats[4]);
		assertTrue(s.carried.seed >= 0);
		assertTrue(GameScreen.unlocks.isOwned(5));
		assertEquals(77, CropField.prices[3][4]);
		assertEquals(55, GameStore.slotValues[4]);
		assertEquals(1, GameStore.readSaveByte(5 + 2));

		press(FIRE);
		assertTrue(ScreenFlowTest.waitForScreen(canvas.screen));
		assertEquals(0, s.mode);
	}

	@Test
	public void b_exitYesSavesAndCloses() throws Exception
	{
		press(SOFT_RIGHT);
		press(DOWN, 3);
		press(FIRE);
		press(SOFT_LEFT);
		assertEquals(32, menuState());
		// Money is set after quitting, so the record can match only if the exit saves again.
		GameStore.money = 4242;
		press(SOFT_RIGHT);
		assertEquals(8, menuState());
		press(SOFT_LEFT);
		Thread.sleep(1000);
		// running is private and volatile; false means the game loop has ended.
		assertFalse(((Boolean) ScreenFlowTest.field(canvas, "running")).booleanValue());
		assertArrayEquals(ScreenFlowTest.gameRecord(), ScreenFlowTest.savedRecord());
	}
}
