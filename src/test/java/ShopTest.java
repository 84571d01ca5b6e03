/*
 * Tests the shop by pressing the phone's keys, in test-name order, with all tests sharing one open
 * shop and one tracked cursor position. inShop opens the shop only when at is negative, then
 * brings the HUD state back to 0 before every test. moveTo presses RIGHT and applies the same wrap
 * rule to at, and buy reads the state its choice opened before answering. The tests depend on each
 * other: c replaces the item that a bought, and g leaves the shop and sets at back to -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop (KeypadMenu) of a new game without tutorial, driven by the phone's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends MidletTest
{
	/** Where the shop's cursor is, followed as the arrows move it; -1 before the shop opened. */
	static int at = -1;

	/**
	 * The shared unlocks bar, where the assertions check ownership, quick slots, levels and
	 * research progress.
	 */
	static IconBar items()
	{
		return GameScreen.unlocks;
	}

	/**
	 * The tests use these values: 0 for the list, 1 for the question before a purchase, 2 for a
	 * message where nothing is bought, and 3 for the question before a quick-slot item is
	 * replaced.
	 */
	static int shopMode()
	{
		return canvas.hudScreen.getStateId();
	}

	@Before
	public void inShop() throws Exception
	{
		// at is static, so it keeps its value between tests, and the key sequence below runs only
		// once per session.
		if (at < 0)
		{
			toMainMenu();
			press(FIRE);
			press(SOFT_LEFT);
			press(SOFT_RIGHT);
			Thread.sleep(1000);
			press(RIGHT, 7);
			press(FIRE);
			// Checks that the expected screen mode was reached before the cursor is counted from
			// 0.
			assertEquals(26, canvas.screen.mode);
			at = 0;
		}
		// A question or message left open by an earlier test is closed with SOFT_LEFT if the state
		// is 2, and with SOFT_RIGHT otherwise; the assertion then makes sure every test starts in
		// the list.
		if (shopMode() != 0)
			press(shopMode() == 2 ? SOFT_LEFT : SOFT_RIGHT);
		assertEquals(0, shopMode());
	}

	/** Moves the cursor right to the item, as RIGHT does: 24 spans two cells, so 24 goes to 26. */
	static void moveTo(int item) throws Exception
	{
		// Example: from 23, the cursor goes to 24 and then to 26, skipping 25; from 26, (26+1)%27
		// wraps to 0. The item must be a reachable position, 0 to 24 or 26.
		while (at != item)
		{
			press(RIGHT);
			at = at == 24 ? 26 : (at + 1) % 27;
		}
	}

	/** Chooses the item under the cursor and answers the question with the key; returns the question's mode. */
	static int buy(int answer) throws Exception
	{
		// The state is read after the choice and before the answer, so it records what the choice
		// opened.
		press(SOFT_LEFT);
		int mode = shopMode();
		press(answer);
		return mode;
	}

	@Test
	public void a_buyingTakesThePriceAndFillsTheQuickSlot() throws Exception
	{
		// Item 0 costs 30: declining leaves the money at 1000, and accepting brings it to 970 and
		// adds the same 30 to slot value 4.
		GameStore.money = 1000;
		int spent = GameStore.slotValues[4];
		moveTo(0);
		assertEquals(1, buy(SOFT_RIGHT));
		assertEquals(1000, GameStore.money);
		assertEquals(1, buy(SOFT_LEFT));
		assertEquals(0, shopMode());
		assertEquals(970, GameStore.money);
		assertEquals(spent + 30, GameStore.slotValues[4]);
		assertTrue(items().isOwned(0));
		assertEquals(0, items().slotItem(0));
		assertTrue(items().hasStarted(0));
		// owned already: a message, nothing taken
		assertEquals(2, buy(SOFT_LEFT));
		assertEquals(970, GameStore.money);
	}

	@Test
	public void b_tooLittleMoneyBuysNothing() throws Exception
	{
		// Item 3 costs exactly 380: with 379 a message comes up, and with 380 the purchase goes
		// through and leaves 0.
		GameStore.money = 379;
		moveTo(3);
		assertEquals(2, buy(SOFT_LEFT));
		assertEquals(379, GameStore.money);
		assertFalse(items().isOwned(3));
		GameStore.money = 380;
		assertEquals(1, buy(SOFT_LEFT));
		assertEquals(0, GameStore.money);
		assertTrue(items().isOwned(3));
	}

	@Test
	public void c_aFullQuickSlotAsksBeforeItsItemIsReplaced() throws Exception
	{
		// Item 1 needs the quick slot that item 0 filled in test a, so the game asks first.
		// Declining keeps item 0; accepting removes item 0 and takes 40 (1000 to 960).
		GameStore.money = 1000;
		moveTo(1);
		assertEquals(3, buy(SOFT_RIGHT));
		assertTrue(items().isOwned(0));
		assertEquals(1000, GameStore.money);
		assertEquals(3, buy(SOFT_LEFT));
		assertFalse(items().isOwned(0));
		assertTrue(items().isOwned(1));
		assertEquals(1, items().slotItem(1));
		assertEquals(960, GameStore.money);
	}

	@Test
	public void d_twoDecorationsOfAGroupLockTheThirdUntilTheSecondTank() throws Exception
	{
		// Items 18 and 19 together cost 70 (5000 to 4930), after which item 20 is refused. Buying
		// 24 lets 20 through, and items 24 and 20 together cost 800 (4930 to 4130).
		GameStore.money = 5000;
		moveTo(18);
		assertEquals(1, buy(SOFT_LEFT));
		moveTo(19);
		assertEquals(1, buy(SOFT_LEFT));
		moveTo(20);
		assertEquals(2, buy(SOFT_LEFT));
		assertFalse(items().isOwned(20));
		assertEquals(4930, GameStore.money);
		moveTo(24);
		assertEquals(1, buy(SOFT_LEFT));
		// Four LEFT presses take the cursor from 24 to 20, so at is set by hand; moveTo only moves
		// right.
		press(LEFT, 4);
		at = 20;
		assertEquals(1, buy(SOFT_LEFT));
		assertTrue(items().isOwned(18) && items().isOwned(19) && items().isOwned(20));
		assertEquals(4130, GameStore.money);
	}

	/** Lets the research clock run on by the given hours. */
	static void passHours(int hours) throws Exception
	{
		// Moving startTime back by hours × 3600000 ms makes the game count that many more hours;
		// the sleep gives the screen time to catch up.
		GameStore.startTime -= hours * 3600000L;
		Thread.sleep(500);
	}

	@Test
	public void e_anUpgradeIsResearchedLevelByLevel() throws Exception
	{
		// Level 2 costs 350 (1849 to 1499). A second purchase while research is running only shows
		// a message. After ten hours the level is 2 and values[7][7] has gained a seventh by
		// integer division, e.g. 70 to 80.
		GameStore.money = 1849;
		int value = CropField.values[7][7];
		moveTo(8);
		assertEquals(1, items().countOf(8));
		assertEquals(1, buy(SOFT_LEFT));
		assertEquals(1499, GameStore.money);
		assertEquals(1, items().getProgress(8));
		assertEquals(2, buy(SOFT_LEFT));
		passHours(1);
		int progress = items().getProgress(8);
		assertTrue("progress " + progress, progress > 1 && progress < 100);
		passHours(9);
		assertEquals(2, items().countOf(8));
		assertEquals(value + value / 7, CropField.values[7][7]);
		// level 3 costs 1500
		assertEquals(2, buy(SOFT_LEFT));
		GameStore.money = 1500;
		assertEquals(1, buy(SOFT_LEFT));
		assertEquals(0, GameStore.money);
		passHours(10);
		assertEquals(3, items().countOf(8));
		GameStore.money = 5000;
		assertEquals(2, buy(SOFT_LEFT));
		assertEquals(5000, GameStore.money);
	}

	@Test
	public void f_theServiceCodeGivesTakesAndPays() throws Exception
	{
		GameStore.money = 0;
		moveTo(9);
		// Without the code typed first, '0' and '*' change neither the money nor item 9.
		press('0');
		press('*');
		assertEquals(0, GameStore.money);
		assertFalse(items().isOwned(9));
		// After this key sequence, '0' sets the money to 5000, '*' gives item 9, and '#' takes it
		// away again without changing the money.
		String code = "*#1397#";
		for (int i = 0; i < code.length(); i++)
			press(code.charAt(i));
		press('0');
		assertEquals(5000, GameStore.money);
		press('*');
		assertTrue(items().isOwned(9));
		press('#');
		assertFalse(items().isOwned(9));
		assertEquals(5000, GameStore.money);
	}

	@Test
	public void g_theRightSoftKeyLeavesTheShop() throws Exception
	{
		press(SOFT_RIGHT);
		Thread.sleep(300);
		assertEquals(0, canvas.screen.mode);
		// Setting at to -1 makes the next inShop open the shop again from the main menu.
		at = -1;
	}
}
