import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host, once per test JVM (surefire forks one
 * per test class), and drives it through GameCanvas.keyPressed as the phone would.
 */
public abstract class GameHarness {
	protected static GameCanvas game;
	/** When the main menu was first seen. */
	protected static long menuAt;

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
		menuAt = System.currentTimeMillis();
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

	/**
	 * From the main menu: the purchase flag, menu item 0 (New game) or 1 (Continue), the story, the
	 * stage title and the loading steps, until play has begun and the camera has settled.
	 */
	protected static void play(int item) throws Exception {
		setPurchaseFlag();
		if (item == 1)
			press(54);
		press(53);
		await("the story", 10000, () -> GameCanvas.state == 3 && GameCanvas.subState == 99);
		press(53);
		assertEquals(-1, GameCanvas.subState);
		press(50);
		await("play", 10000, () -> GameCanvas.state == 2);
		frames(2);
		await("the camera", 20000, () -> game.cameraX == game.targetX && game.cameraY == game.targetY);
	}

	/** Back to the main menu through the options menu of play (a story is played through first). */
	protected static void toMenu() throws Exception {
		if (GameCanvas.state == 3) {
			await("the story", 2000, () -> GameCanvas.subState == 99);
			press(53);
			press(50);
			await("play", 10000, () -> GameCanvas.state == 2);
		}
		press(-7);
		assertEquals(18, GameCanvas.state);
		press(56);
		press(56);
		press(56);
		press(53);
		assertEquals(1, GameCanvas.state);
	}

	/** Walks (4/6) until the player's x has passed x. */
	protected static void walkTo(int x) throws Exception {
		int key = x > game.player.posX ? 54 : 52;
		game.keyPressed(key);
		await("the player to reach x " + x, 20000, () -> key == 54 ? game.player.posX >= x : game.player.posX <= x);
		game.keyReleased(key);
		await("the key to decay", 2000, () -> game.keys[0] == 0);
	}

	/** Faces the enemy and strikes (5) until it is beaten and removed. */
	protected static void defeat(Enemy3 e) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (indexOf(e) >= 0) {
			assertTrue("the enemy still stands", System.currentTimeMillis() < end);
			int d = e.x - game.player.posX;
			boolean right = d >= 10;
			if (game.player.state != 0)
				frames(1);
			else if (d > 60 || d < -40)
				walkTo(right ? e.x - 50 : e.x + 30);
			else if (right != game.player.facingRight)
				press(right ? 54 : 52);
			else
				press(53);
		}
	}

	protected static int indexOf(Enemy3 e) {
		for (int i = 0; i < game.spawns.length; i++)
			if (game.spawns[i] == e)
				return i;
		return -1;
	}

	/** Writes the purchase flag "v" as VerifyScreen would after an accepted code. */
	protected static void setPurchaseFlag() throws Exception {
		writeRecord("v", 0);
	}

	/** The first record of a store: the purchase flag of "v", the stage of "ninja". */
	protected static void writeRecord(String store, int value) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		if (rs.getNumRecords() == 0)
			rs.addRecord(new byte[] {(byte) value}, 0, 1);
		else
			rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), new byte[] {(byte) value}, 0, 1);
		rs.closeRecordStore();
	}

	protected static int readRecord(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		int value = rs.getNumRecords() == 0 ? -1 : rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())[0];
		rs.closeRecordStore();
		return value;
	}
}
