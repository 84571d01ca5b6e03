/*
 * Checks that start-up reaches menu state 34, and that SOFT_LEFT and then FIRE lead to states 31
 * and 32 with sound on and item images loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends MidletTest
{
	@Test
	public void startReachesTheMainMenu() throws Exception
	{
		assertEquals(true, waitForMenuState(34));
		press(SOFT_LEFT);
		assertEquals(31, menuState());
		assertEquals(true, GameStore.soundOn);
		press(FIRE);
		assertEquals(32, menuState());
		assertNotNull(GameCanvas.itemImage);
	}
}
