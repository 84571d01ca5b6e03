/*
 * Drives the play screen with key presses through its toolbar and fish action menu, then checks
 * the board, fish stats, prices and counters after each step. All tests share one game, started in
 * the @BeforeClass method, and run in name order, so each test begins where the last one stopped.
 * Tank 0 holds seven fish after a_, six after g_ and h_, and four after j_. The static helpers
 * wrap the key sequences, and waitFor polls before it asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play screen's tank view and fish actions, on a new game without the tutorial. Runs in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FishActionsTest extends MidletTest
{
	static GameScreen s;

	@BeforeClass
	public static void newGameWithoutTutorial() throws Exception
	{
		toMainMenu();
		press(FIRE);
		waitForMenuState(35);
		press(SOFT_LEFT);
		waitForMenuState(36);
		press(SOFT_RIGHT);
		s = canvas.screen;
		waitFor(() -> !GameScreen.newGame && s.mode == 0 && s.board.cardCounts[0] == 0);
	}

	static void waitFor(BooleanSupplier c) throws Exception
	{
		waitUntil(c);
		// The message dumps screen fields so that a timeout shows where the flow stopped.
		assertTrue("mode " + s.mode + " dealing " + s.board.dealing + " hint " + s.showHint + " pile " + s.board.activePile + " sel " + s.board.selected, c.getAsBoolean());
	}

	/** Closes an event panel with the left soft key once the screen takes keys again. */
	static void closePanel() throws Exception
	{
		// panelOpen is private, so it is read by reflection on every pass.
		java.lang.reflect.Field open = GameScreen.class.getDeclaredField("panelOpen");
		open.setAccessible(true);
		for (int i = 0; i < 6 && open.getBoolean(s); i++)
		{
			// Keys are sent only once busyUntil is no later than elapsedSeconds. There are at most
			// six tries, half a second apart.
			waitFor(() -> GameScreen.busyUntil <= GameStore.elapsedSeconds());
			press(SOFT_LEFT);
			Thread.sleep(500);
		}
		assertTrue(!open.getBoolean(s));
	}

	/** Moves the toolbar cursor of the tank view to slot n and presses fire there. */
	static void fireAt(int n) throws Exception
	{
		// Nine LEFT presses park the cursor at slot 0 wherever an earlier test left it, so n RIGHT
		// presses land on slot n.
		press(LEFT, 9);
		press(RIGHT, n);
		press(FIRE);
	}

	/** From the tank view, lines the fish up and selects the first (mode 1), then opens the action menu (mode 2). */
	static void actionMenu() throws Exception
	{
		if (s.mode == 0)
		{
			// Any open panel is closed first, so the soft key reaches the tank view.
			closePanel();
			press(SOFT_LEFT);
			waitFor(() -> s.mode == 1);
		}
		press(SOFT_LEFT);
		// This is checked at once because press already waited 250 ms, and the loop runs a frame
		// about every 80 ms.
		assertEquals(2, s.mode);
	}

	static void toTankView() throws Exception
	{
		// Backs out until the mode is neither 1 nor 2; ending anywhere but 0 fails the assert.
		while (s.mode == 1 || s.mode == 2)
			press(SOFT_RIGHT);
		assertEquals(0, s.mode);
	}

	static Tank selected()
	{
		// The tests treat cardAt(0) as the selected fish, including after the UP presses in h_.
		return s.board.cardAt(0);
	}

	@Test
	public void a_eggsStockTheTankAndEmptyTheSlot() throws Exception
	{
		// Slot 50 is started in a fresh game. Using the eggs stocks tank 0 with seven fish and
		// clears the slot.
		assertTrue(GameScreen.unlocks.hasStarted(50));
		fireAt(6);
		waitFor(() -> s.board.cardCounts[0] == 7);
		assertTrue(!GameScreen.unlocks.hasStarted(50));
	}

	@Test
	public void b_tabsSwitchTanksButTheMiddleIsLocked() throws Exception
	{
		// Tab 1 leaves pile 0 active and sets stage 29, whose panel must be closed before the next
		// key.
		fireAt(1);
		assertEquals(0, s.board.activePile);
		assertEquals(29, GameScreen.stage);
		closePanel();
		fireAt(2);
		assertEquals(2, s.board.activePile);
		fireAt(0);
		assertEquals(0, s.board.activePile);
	}

	@Test
	public void c_selectAFishAndMoveBetweenFish() throws Exception
	{
		press(SOFT_LEFT);
		waitFor(() -> s.mode == 1);
		// Selection starts at the first fish, RIGHT moves it to index 1, and leaving the tank view
		// resets it to -1.
		assertEquals(0, s.board.selected);
		press(RIGHT);
		assertEquals(1, s.board.selected);
		toTankView();
		assertEquals(-1, s.board.selected);
	}

	@Test
	public void d_foodFillsTheFoodBars() throws Exception
	{
		// Stat 7 starts at 10, so the food has to bring it to exactly 60.
		s.board.cards[0][0].setStat(7, 10);
		fireAt(3);
		waitFor(() -> s.board.cards[0][0].getStat(7) == 60);
	}

	@Test
	public void e_medicineCuresAndItsSlotEmpties() throws Exception
	{
		// setSlot(0) stocks the medicine, and all seven fish are made sick with stat 4 set to 1.
		GameScreen.unlocks.setSlot(0);
		for (int i = 0; i < 7; i++)
			s.board.cards[0][i].setStat(4, 1);
		for (int i = 0; i < 3; i++)
		{
			fireAt(4);
			// Three tries, 3.5 seconds apart. Only some fish need to come out cured (stat 4 equal
			// to 3), but the slot must be used up.
			Thread.sleep(3500);
		}
		int cured = 0;
		for (int i = 0; i < 7; i++)
			cured += s.board.cards[0][i].getStat(4) == 3 ? 1 : 0;
		assertTrue(cured > 0);
		assertTrue(!GameScreen.unlocks.hasStarted(0));
	}

	@Test
	public void f_healthTreatmentRaisesHealth() throws Exception
	{
		GameScreen.unlocks.setSlot(2);
		s.board.cards[0][0].setStat(6, 50);
		fireAt(5);
		waitFor(() -> s.board.cards[0][0].getStat(6) > 50);
	}

	@Test
	public void g_moveAFishToTheSaleTankButNotToTheLockedOne() throws Exception
	{
		// From mode 2, two LEFT presses pick the locked middle tank and nothing moves. One LEFT
		// picks the sale tank, pile 2, which takes the fish.
		actionMenu();
		press(LEFT, 2);
		press(SOFT_LEFT);
		assertEquals(7, s.board.cardCounts[0]);
		actionMenu();
		press(LEFT);
		press(SOFT_LEFT);
		waitFor(() -> s.board.cardCounts[2] == 1);
		assertEquals(6, s.board.cardCounts[0]);
		toTankView();
	}

	@Test
	public void h_netTakesPairsAndPutsBack() throws Exception
	{
		actionMenu();
		press(RIGHT);
		press(SOFT_LEFT);
		assertEquals(5, s.board.cardCounts[0]);
		// A non-negative seed marks a fish in the net; the selection then reads 18.
		assertTrue(s.carried.seed >= 0);
		assertEquals(18, s.board.selected);
		/* the young in the net cannot pair, though both are healthy (medicine left some sick) */
		s.carried.setStat(4, 3);
		press(UP);
		selected().setStat(4, 3);
		actionMenu();
		press(RIGHT);
		press(SOFT_LEFT);
		assertEquals(0, s.carried.stats[3]);
		/* two healthy adults pair: the netted fish is due three weeks on */
		s.carried.setStat(0, 20);
		press(UP);
		selected().setStat(0, 20);
		selected().setStat(4, 3);
		actionMenu();
		press(RIGHT);
		press(SOFT_LEFT);
		assertEquals(23, s.carried.stats[3]);
		/* the net fish goes back */
		actionMenu();
		press(RIGHT);
		press(SOFT_LEFT);
		// Netting with the net full puts the fish back: the seed turns negative and tank 0 returns
		// to six.
		assertTrue(s.carried.seed < 0);
		assertEquals(6, s.board.cardCounts[0]);
		toTankView();
	}

	@Test
	public void i_priceKeepsOnOkAndNotOnBack() throws Exception
	{
		closePanel();
		press(SOFT_LEFT);
		waitFor(() -> s.mode == 1);
		selected().setStat(0, 20);
		// g is the live price row for stat 1, indexed by stat 2, so it sees edits made through the
		// menu.
		int[] g = CropField.prices[selected().getStat(1)];
		int c = selected().getStat(2), before = g[c];
		actionMenu();
		press(SOFT_LEFT);
		assertEquals(5, s.mode);
		// Each UP raises the price by one. SOFT_RIGHT leaves without keeping it, and SOFT_LEFT
		// keeps it, giving before + 3.
		press(UP, 3);
		press(SOFT_RIGHT);
		assertEquals(1, s.mode);
		assertEquals(before, g[c]);
		actionMenu();
		press(SOFT_LEFT);
		press(UP, 3);
		press(SOFT_LEFT);
		assertEquals(before + 3, g[c]);
		toTankView();
	}

	@Test
	public void j_releaseAskesForALiveFishNotForADeadOne() throws Exception
	{
		// slotValues[1] counts releases; two fish go below, so it must rise by 2.
		int released = GameStore.slotValues[1];
		actionMenu();
		press(RIGHT, 2);
		press(SOFT_LEFT);
		assertEquals(4, s.mode);
		// Mode 4 is the question asked for a live fish. SOFT_RIGHT declines it and the count stays
		// 6.
		press(SOFT_RIGHT);
		assertEquals(6, s.board.cardCounts[0]);
		press(SOFT_LEFT);
		press(RIGHT, 2);
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		assertEquals(5, s.board.cardCounts[0]);
		// Health 0 makes the fish dead, and its release then goes through with no question, one
		// SOFT_LEFT fewer.
		selected().setStat(6, 0);
		press(SOFT_LEFT);
		press(RIGHT, 2);
		press(SOFT_LEFT);
		assertEquals(4, s.board.cardCounts[0]);
		assertEquals(released + 2, GameStore.slotValues[1]);
		toTankView();
	}
}
