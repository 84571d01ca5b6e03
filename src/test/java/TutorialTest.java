/*
 * Plays the tutorial with keys: test a starts a new game through menu states 35 and 36 and closes
 * the panels of events 0 to 5 in order, with the moves that events 2 and 3 wait for in between.
 * Test b reuses the screen s that test a left behind, saves it at stage 8, and loads it back. The
 * helpers read GameScreen's private panel flags by reflection, and waitFor follows waitUntil with
 * an assertion whose message shows the stage, mode, panel flags and busy time left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game with the tutorial: its first steps through the keys, then resuming a save made mid-way. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest extends MidletTest
{
	static GameScreen s;

	static void waitFor(BooleanSupplier c) throws Exception
	{
		waitUntil(c);
		assertTrue("stage " + GameScreen.stage + " mode " + s.mode + " open " + flag("panelOpen") + " closing " + flag("panelClosing") + " busy " + (GameScreen.busyUntil - GameStore.elapsedSeconds()), c.getAsBoolean());
	}

	static boolean flag(String name) throws Exception
	{
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getBoolean(s);
	}

	static boolean panelOpen() throws Exception
	{
		// A panel counts as open only when it is open and not also closing.
		return flag("panelOpen") && !flag("panelClosing");
	}

	/** Waits for the panel of event e to open fully and closes it with the left soft key. */
	static void closeEvent(int e) throws Exception
	{
		waitFor(() -> { try { return GameScreen.stage == e && panelOpen(); } catch (Exception x) { return false; } });
		// The key is pressed only after busyUntil has passed the elapsed seconds.
		waitFor(() -> GameScreen.busyUntil <= GameStore.elapsedSeconds());
		press(SOFT_LEFT);
	}

	@Test
	public void a_firstStepsFollowTheFocus() throws Exception
	{
		toMainMenu();
		press(FIRE);
		waitForMenuState(35);
		press(SOFT_LEFT);
		waitForMenuState(36);
		press(SOFT_LEFT);
		s = canvas.screen;
		waitFor(() -> GameScreen.newGame && s.mode == 0);
		closeEvent(0);
		closeEvent(1);
		closeEvent(2);
		waitFor(() -> { try { return !flag("panelOpen"); } catch (Exception x) { return false; } });
		/* away from the flashing egg slot, fire does nothing */
		press(FIRE);
		assertEquals(0, s.board.cardCounts[0]);
		// Six RIGHT presses and FIRE place two cards in pile 0, which is the condition event 3
		// waits for.
		press(RIGHT, 6);
		press(FIRE);
		waitFor(() -> s.board.cardCounts[0] == 2);
		closeEvent(3);
		waitFor(() -> { try { return !flag("panelOpen"); } catch (Exception x) { return false; } });
		press(LEFT, 3);
		press(FIRE);
		closeEvent(4);
		closeEvent(5);
		assertTrue(s.showHint);
		assertTrue(GameScreen.newGame);
	}

	@Test
	public void b_aSaveMidWayResumesAtTheStepsStart() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GameScreen.stage = 8;
		s.save(new DataOutputStream(out));
		// newGame is cleared before load, so the assertion shows that load sets it again. The game
		// then reopens event 5, and done[6] becomes true once that panel is closed.
		GameScreen.newGame = false;
		s.load(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
		assertTrue(GameScreen.newGame);
		closeEvent(5);
		assertTrue(GameScreen.done[6]);
	}
}
