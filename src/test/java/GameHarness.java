import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host, once per test JVM (surefire forks one
 * per test class), and drives it through GameCanvas.keyPressed as the phone would.
 */
public abstract class GameHarness {
	protected static GameCanvas game;

	public interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		if (game != null)
			return;
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Ninja"});
		await("the canvas", 10000, () -> Ninja.mc != null);
		game = Ninja.mc;
		await("the main menu", 10000, () -> GameCanvas.state == 1);
	}

	protected static void await(String what, long ms, Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			assertTrue("timed out waiting for " + what + " (state " + GameCanvas.state + ")", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Waits until the game loop has run n more frames. */
	protected static void frames(int n) throws InterruptedException {
		int end = game.tick + n;
		await(n + " frames", 60000, () -> game.tick >= end);
	}

	/** One press: held for two frames, then released and left to decay. */
	protected static void press(int key) throws InterruptedException {
		hold(key, 2);
	}

	/** Holds a key for n frames; the game keeps it for 300 ms after the release. */
	protected static void hold(int key, int n) throws InterruptedException {
		game.keyPressed(key);
		frames(n);
		game.keyReleased(key);
		await("the key to decay", 2000, () -> game.keys[0] == 0);
	}

	/** Writes the purchase flag "v" as VerifyScreen would after an accepted code. */
	protected static void setPurchaseFlag() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("v", true);
		if (rs.getNumRecords() == 0)
			rs.addRecord(new byte[] {0}, 0, 1);
		rs.closeRecordStore();
	}
}
