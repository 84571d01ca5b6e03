/*
 * Tests the game's time rules by moving GameStore.startTime back and then waiting until the play
 * screen has processed the added time. board() starts one new game for the whole class; each call
 * then writes 20 to save byte 1, which holds the speed, and resets the board. fish deals a fish
 * into a pile and returns its Tank, so that its stats can be read after time passes. pass and
 * weeksAt switch the speed in between (22 pauses the clock). Tests run in name order, so the egg
 * test runs first, on the fresh game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Time and its rules: weeks by speed, ageing, hunger, health, births, research, rare species. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeTest extends MidletTest
{
	/**
	 * Static, so the new game is created once and its board is reused by every later test.
	 */
	static boolean started;

	/** From the main menu: a new game without the tutorial, once for the class. */
	static Board board() throws Exception
	{
		if (!started)
		{
			started = true;
			toMainMenu();
			press(FIRE);
			press(SOFT_LEFT);
			press(SOFT_RIGHT);
			waitUntil(() -> canvas.screen.mode == 0);
			Thread.sleep(500);
		}
		// Sets the speed back to 20 before the reset, so each test starts at the same rate
		// whatever the last test left behind.
		GameStore.writeSaveByte(20, 1);
		canvas.screen.board.reset();
		return canvas.screen.board;
	}

	/** Sets the clock forward and waits until the play screen has worked out the time. */
	static void pass(int seconds) throws Exception
	{
		// idleUntil is a private field, read by reflection; due is 300 seconds past the current
		// elapsed time. The loop polls at most 100 times, 50 ms apart (about 5 s), and the
		// assertion fails if the screen has not reached due by then.
		GameStore.startTime -= seconds * 1000L;
		long due = GameStore.elapsedSeconds() + 300;
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("idleUntil");
		f.setAccessible(true);
		for (int i = 0; i < 100 && f.getLong(canvas.screen) < due; i++)
			Thread.sleep(50);
		assertTrue(f.getLong(canvas.screen) >= due);
	}

	static Tank fish(int pile, int gene1, int gene2, int age) throws Exception
	{
		Board board = canvas.screen.board;
		// The slot is taken before dealCard, because dealCard fills the first empty slot; the
		// returned Tank is therefore the new fish.
		Tank tank = board.cards[pile][board.firstEmptySlot(pile)];
		board.dealCard(pile, gene1, gene2, gene1, gene2, age);
		return tank;
	}

	static int count(int pile, int gene1, int gene2, int age)
	{
		int n = 0;
		// Counts, in a pile's 18 slots, the live fish whose stats 1 and 2 (genes) and stat 0 (age)
		// match.
		for (int i = 0; i < 18; i++)
		{
			Tank t = canvas.screen.board.cards[pile][i];
			if (t.isAlive() && t.getStat(1) == gene1 && t.getStat(2) == gene2 && t.getStat(0) == age)
				n++;
		}
		return n;
	}

	@Test
	public void aEggsGrowIntoAdultsAsTheClockRunsAndTheStarterIsARareSpecies() throws Exception
	{
		Board board = board();
		// Eight RIGHT presses, two LEFT presses and FIRE buy the starting eggs: seven fish aged
		// 19. After 6000 s they are 29 with stat 7 at 80, save byte 5 goes from 0 to 1, and
		// prices[20][16] is set.
		press(RIGHT, 8);
		press(LEFT, 2);
		press(FIRE);
		waitUntil(() -> board.cardCounts[0] == 7);
		assertEquals(7, board.cardCounts[0]);
		for (int i = 0; i < 7; i++)
			assertEquals(19, board.cards[0][i].getStat(0));
		assertEquals(0, GameStore.readSaveByte(5));
		pass(6000);
		for (int i = 0; i < 7; i++)
		{
			assertEquals(29, board.cards[0][i].getStat(0));
			assertEquals(80, board.cards[0][i].getStat(7));
		}
		assertEquals(1, GameStore.readSaveByte(5));
		assertTrue(CropField.prices[20][16] > 0);
	}

	/** A new baby's age after the clock runs on at a speed (save byte 1). */
	static int weeksAt(int speed, int seconds) throws Exception
	{
		board();
		Tank baby = fish(0, 4, 8, 0);
		GameStore.writeSaveByte(speed, 1);
		pass(seconds);
		GameStore.writeSaveByte(20, 1);
		return baby.getStat(0);
	}

	@Test
	public void weeksFollowTheSpeedUpToItsCapAndStopWhenPaused() throws Exception
	{
		// At 3000 s, speeds 19, 20 and 21 give 3, 5 and 10 weeks, and 22 gives none. The longer
		// runs (20, 42, 108) do not grow in proportion to the time.
		assertEquals(3, weeksAt(19, 3000));
		assertEquals(5, weeksAt(20, 3000));
		assertEquals(10, weeksAt(21, 3000));
		assertEquals(0, weeksAt(22, 3000));
		assertEquals(20, weeksAt(19, 20000));
		assertEquals(42, weeksAt(20, 30000));
		assertEquals(108, weeksAt(21, 34000));
	}

	@Test
	public void foodFallsAndHealthFollowsGenesFoodAndSickness() throws Exception
	{
		board();
		// After 6000 s (10 weeks): fed goes from 50 to 60 on stat 6; hungry, with stat 7 at 3,
		// empties it and drops to 40; weak (gene 2) and sick (stat 4 set to 1) also end at 40.
		Tank fed = fish(0, 4, 8, 0), hungry = fish(0, 4, 8, 0), weak = fish(0, 2, 8, 0), frail = fish(0, 5, 8, 0), sick = fish(0, 4, 8, 30);
		fed.setStat(6, 50);
		hungry.setStat(6, 50);
		hungry.setStat(7, 3);
		weak.setStat(6, 50);
		sick.setStat(6, 50);
		sick.setStat(4, 1);
		pass(6000);
		assertEquals(10, fed.getStat(0));
		assertEquals(15, fed.getWidth());
		assertEquals(80, fed.getStat(7));
		assertEquals(60, fed.getStat(6));
		assertEquals(0, hungry.getStat(7));
		assertEquals(40, hungry.getStat(6));
		assertEquals(40, weak.getStat(6));
		assertEquals(40, sick.getStat(6));
		assertEquals(1, sick.getStat(4));
		// -19 a week: dead in the sixth week, emptied of food and sinking
		assertEquals(false, frail.isAlive());
		assertEquals(0, frail.getStat(7));
		assertEquals(true, frail.moving);
	}

	@Test
	public void aPairedMotherGivesBirthWhenDueWithBothParentsGenes() throws Exception
	{
		Board board = board();
		Tank early = fish(0, 4, 8, 20), father = fish(0, 12, 16, 20);
		// pairCard gets the partner's genes as stat 2 and then stat 1; after 1800 s pile 0 still
		// holds only its two fish.
		board.pairCard(early, father.getStat(2), father.getStat(1));
		pass(1800);
		assertEquals(2, board.cardCounts[0]);
		Tank mother = fish(0, 4, 8, 20), other = fish(0, 0, 20, 20);
		board.pairCard(mother, other.getStat(2), other.getStat(1));
		// a grown rare species 0 in the sale tank makes twins there
		Tank twinMother = fish(2, 4, 8, 20);
		fish(2, 20, 16, 25);
		board.pairCard(twinMother, father.getStat(2), father.getStat(1));
		// The expected genes are the means of the parents' genes: (4+0)/2=2 and (8+20)/2=14 for
		// mother; (4+12)/2=8 and (8+16)/2=12 for each twin.
		pass(2400);
		assertEquals(1, count(0, 2, 14, 1));
		// After the birth, mother's stat 4 is 3 and stat 3 is 0.
		assertEquals(3, mother.getStat(4));
		assertEquals(0, mother.getStat(3));
		assertEquals(2, count(2, 8, 12, 1));
	}

	@Test
	public void researchProgressesWithTimeButNotWhenPausedAndThenRaisesTheLevel() throws Exception
	{
		board();
		IconBar unlocks = GameScreen.unlocks;
		assertEquals(1, unlocks.countOf(8));
		int value = CropField.values[10][10];
		// 3000 s brings progress to 13. With speed 22, 30000 s leaves it at 13. Back at 20, it
		// reaches 100, the level becomes 2, and values[10][10] gains a seventh by integer
		// division.
		unlocks.buy(8);
		pass(3000);
		assertEquals(13, unlocks.progress[0]);
		GameStore.writeSaveByte(22, 1);
		pass(30000);
		assertEquals(13, unlocks.progress[0]);
		GameStore.writeSaveByte(20, 1);
		pass(30000);
		assertTrue(unlocks.progress[0] >= 100);
		assertEquals(2, unlocks.countOf(8));
		assertEquals(value + value / 7, CropField.values[10][10]);
	}

	@Test
	public void aRareSpeciesGrownUpIsPricedMarkedInTheCollectionAndSaved() throws Exception
	{
		board();
		// Genes 7,7 at age 19 grow up within 600 s. Save byte 11 goes from 0 to 1, slotValues[10]
		// rises by one, and the price goes from -1 to within a fifth of the value, e.g. 80 to 120
		// for a value of 100.
		fish(0, 7, 7, 19);
		int found = GameStore.slotValues[10];
		assertEquals(0, GameStore.readSaveByte(11));
		assertEquals(-1, CropField.prices[7][7]);
		pass(600);
		assertEquals(1, GameStore.readSaveByte(11));
		assertEquals(found + 1, GameStore.slotValues[10]);
		int value = CropField.values[7][7];
		assertTrue(Math.abs(CropField.prices[7][7] - value) <= value / 5);
		GameStore.saveGame();
		RecordStore store = RecordStore.openRecordStore("ObrFishTycoonDat", false);
		// In saved record 1 the save bytes follow versionKey, so save byte 11 is found at
		// versionKey.length + 11.
		assertEquals(1, store.getRecord(1)[GameStore.versionKey.length + 11]);
		store.closeRecordStore();
	}
}
