import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sale mode: customers buy priced adult fish from the sale tank (pile 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaleTest extends MidletTest
{
	// Species whose value is values[x][x]: 16 is worth 15, 8 is worth 20; neither gives a hint panel
	static final int CHEAP = 16, DEAR = 8;

	@BeforeClass
	public static void newGame() throws Exception
	{
		toMainMenu();
		press(FIRE);
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		// This gives the new game time to reach the tank view.
		Thread.sleep(1000);
	}

	static Board board()
	{
		return canvas.screen.board;
	}

	/** Puts a fish of species (x, x) and the age into the sale tank, the species priced. */
	static Tank fish(int x, int age, int price)
	{
		// The slot is read before dealing, because the fish goes into the first empty slot.
		int slot = board().firstEmptySlot(2);
		board().dealCard(2, x, x, x, x, age);
		CropField.prices[x][x] = price;
		return board().cards[2][slot];
	}

	@Test
	public void a_customersBuyTheCheapFishAndLeaveTheDearOne() throws Exception
	{
		Tank cheap = fish(CHEAP, 30, 3);
		// The dear fish is priced at twice its value, 40.
		fish(DEAR, 30, 2 * CropField.values[DEAR][DEAR]);
		int money = GameStore.money;
		// Slot 8 of the toolbar starts sale mode (6) on the sale tank.
		press(RIGHT, 8);
		press(FIRE);
		assertEquals(6, canvas.screen.mode);
		assertEquals(2, board().activePile);
		// A customer is given up to 15 s.
		for (int i = 0; i < 150 && board().cardCounts[2] == 2; i++)
			Thread.sleep(100);
		assertEquals(1, board().cardCounts[2]);
		assertFalse(cheap.isAlive());
		assertEquals(CHEAP, canvas.screen.target.getStat(1));
		// The price of 3 is added to the money and to slotValues 3, 5 and 9; slotValues[0] counts
		// sales.
		assertEquals(money + 3, GameStore.money);
		assertEquals(1, GameStore.slotValues[0]);
		assertEquals(3, GameStore.slotValues[3]);
		assertEquals(3, GameStore.slotValues[5]);
		assertEquals(3, GameStore.slotValues[9]);
		press(SOFT_LEFT);
		assertEquals(0, canvas.screen.mode);
	}

	@Test
	public void b_priceAgainstValueDecidesSalesAndRemarks() throws Exception
	{
		CropField field = new CropField(canvas.screen.game);
		clear();
		int remarks = 0;
		for (int i = 0; i < 1500; i++)
			if (field.rollEvent(10, board(), 2) != -1)
				remarks++;
		// at a count under 11 a call brings a remark 25 times in 1500, on average
		assertTrue("remarks " + remarks, remarks < 100);
		// An empty sale tank brings 259, a young fish 257 and a dead one 322.
		assertEquals(259, remark(field));
		fish(DEAR, 5, 1);
		assertEquals(257, remark(field));
		clear();
		fish(DEAR, 30, 1).setStat(6, 0);
		assertEquals(322, remark(field));

		clear();
		fish(DEAR, 30, 2 * CropField.values[DEAR][DEAR]);
		for (int i = 0; i < 200; i++)
		{
			int r = remark(field);
			// An overpriced adult brings one of 246-248 or 251-254.
			assertTrue("remark " + r, r >= 246 && r <= 248 || r >= 251 && r <= 254);
		}
		fish(CHEAP, 5, 1);
		fish(CHEAP, 30, 1).setStat(6, 0);
		// Young, dead and overpriced fish never sell.
		for (int i = 0; i < 3000; i++)
			assertFalse(field.trySale(10, board(), 2));

		clear();
		// Money is capped: 999990 + 12 would be 1000002, but it ends at 999999.
		GameStore.money = 999990;
		int sold = GameStore.slotValues[0];
		fish(CHEAP, 30, 12);
		boolean sale = false;
		for (int i = 0; i < 3000 && !sale; i++)
			sale = field.trySale(10, board(), 2);
		assertTrue(sale);
		assertEquals(999999, GameStore.money);
		assertEquals(sold + 1, GameStore.slotValues[0]);
		assertEquals(0, board().cardCounts[2]);
	}

	static void clear()
	{
		// A tank has 18 slots, and a negative seed marks an empty one.
		for (int i = 0; i < 18; i++)
			if (board().cards[2][i].seed >= 0)
				board().removeCard(i, 2);
	}

	/** A customer's remark about the sale tank, asked until one comes. */
	static int remark(CropField field)
	{
		int r = -1;
		// Up to 100000 rolls are made; the result is -1 if none brings a remark.
		for (int i = 0; i < 100000 && r == -1; i++)
			r = field.rollEvent(10, board(), 2);
		return r;
	}
}
