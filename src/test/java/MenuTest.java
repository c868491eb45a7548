/*
 * Drives the main menu by key presses. It checks that the splash has passed with its images
 * dropped, that 4 and 6 move and wrap the cursor, that the help and about screens return to the
 * menu, and that New game opens the verify form while no purchase flag exists.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MenuTest extends GameHarness {
	@Test
	public void splashThenMenu() {
		// the harness waited through the splash; its images were loaded and then dropped
		assertEquals(1, GameCanvas.state);
		assertTrue(game.splashEnd > 0 && menuAt >= game.splashEnd);
		assertNull(game.bgImage1);
		assertNotNull(game.menuBg);
	}

	@Test
	public void cursorMovesAndWraps() throws Exception {
		press(54);
		press(54);
		// From item 2, three presses of 4 step to 1, then 0, then wrap to 4. A press of 6 then
		// wraps from 4 back to 0.
		assertEquals(2, GameCanvas.subState);
		press(52);
		press(52);
		press(52);
		assertEquals(4, GameCanvas.subState);
		press(54);
		assertEquals(0, GameCanvas.subState);
	}

	@Test
	public void helpAndAboutReturnToMenu() throws Exception {
		// Setting subState directly places the cursor without key presses. Item 2 opens state 9,
		// item 3 opens state 16, and -7 returns from each.
		GameCanvas.subState = 2;
		press(53);
		assertEquals(9, GameCanvas.state);
		press(-7);
		assertEquals(1, GameCanvas.state);
		GameCanvas.subState = 3;
		press(53);
		assertEquals(16, GameCanvas.state);
		press(-7);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void newGameWhileUnverifiedOpensTheForm() throws Exception {
		GameCanvas.subState = 0;
		press(53);
		assertEquals(19, GameCanvas.state);
		assertSame(game.info.form, Display.getDisplay(Ninja.ninja).getCurrent());
		// This class never calls play, which is what writes the flag, so the form opens and no
		// flag is stored.
		assertEquals(-1, VerifyScreen.loadFlag());
		// commandAction is called directly with a type 3 (Command.CANCEL) command, which leads
		// back to the menu.
		game.info.commandAction(new javax.microedition.lcdui.Command("返回", 3, 1), game.info.form);
		assertEquals(1, GameCanvas.state);
	}
}
