/*
 * Drives the purchase form end to end: class setup starts the local licence server and points the
 * JVM's HTTP proxy at it, then each test opens the form, types a code and fires commands by label.
 * A five-character code stays on state 19 with nothing posted; a twelve-character code is posted,
 * refused, and reaches state 22.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** The purchase form against the licence stand-in, reached through the JVM's proxy setting. */
public class VerifyTest extends GameHarness {
	@BeforeClass
	public static void startLicenceServer() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back for the proxy
		// setting.
		int port = LicenceServer.start(0).getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	private static void openForm() throws Exception {
		GameCanvas.subState = 1;
		press(53);
		assertEquals(19, GameCanvas.state);
	}

	private static void command(String label) {
		game.info.commandAction(new Command(label, Command.CANCEL, 1), game.info.form);
	}

	@Test
	public void shortCodePostsNothing() throws Exception {
		openForm();
		game.info.codeField.setString("12345");
		command("验证");
		assertEquals(19, GameCanvas.state);
		assertNull(game.info.requestBody);
		command("返回");
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void fullCodeIsRefused() throws Exception {
		openForm();
		game.info.codeField.setString("ABCDEF123456");
		command("验证");
		assertEquals(20, GameCanvas.state);
		// The answer arrives asynchronously after the post, so the test polls for up to ten
		// seconds.
		await("the answer", 10000, () -> game.info.responseText.length() > 0);
		assertEquals("验证码ABCDEF123456无效", game.info.responseText);
		assertEquals(-1, VerifyScreen.loadFlag());
		await("the failure screen", 25000, () -> GameCanvas.state == 22);
		press(-7);
		assertEquals(1, GameCanvas.state);
	}
}
