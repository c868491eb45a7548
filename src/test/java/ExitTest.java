/*
 * Checks the main menu's last item. Pressing 4 wraps the cursor to item 4, and 5 there stops the
 * game loop, so tick no longer advances.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameHarness {
	@Test
	public void exitEndsTheLoop() throws Exception {
		press(52);
		assertEquals(4, GameCanvas.subState);
		game.keyPressed(53);
		await("the loop to end", 2000, () -> !GameCanvas.running);
		int tick = game.tick;
		Thread.sleep(200);
		assertEquals(tick, game.tick);
	}
}
