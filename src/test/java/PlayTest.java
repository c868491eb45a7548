/*
 * Plays stage 1 from New game with real key presses. Each test starts from a fresh stage. It
 * checks the start values and the save, the overlap box of the energy pickup, sword damage and the
 * experience rollover, and the retry menu after death. It also covers pause, the options menu and
 * free look, the throw count, ledges, platforms and ropes, blocking, and tile animation.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Stage 1 from New game: the player, the HUD's rules, the energy pickup, combat, death and the menus of play. */
public class PlayTest extends GameHarness {
	@Before
	public void newGame() throws Exception {
		// A test that ended in play, the retry flow or a story is first walked back to the menu.
		if (GameCanvas.state != 1)
			toMenu();
		play(0);
	}

	@Test
	public void newGameStartsStageOneAndSavesIt() throws Exception {
		assertEquals(1, game.stage);
		assertEquals(1, readRecord("ninja"));
		assertEquals(0, game.player.state);
		// The feet start 13 px into row 5, at 133.
		assertEquals(5 * 24 + 13, game.player.posY);
		assertEquals(100, game.player.health);
	}

	@Test
	public void energyPickup() throws Exception {
		Enemy pickup = game.enemies[0];
		assertEquals(7, pickup.type);
		game.player.health = 40;
		// The pickup's box starts 10 px right of posX, from posX + 10 to posX + 20. Stopping 12 px
		// short of its x gives x - 2 to x + 8, which overlaps the pickup's x to x + 10.
		walkTo(pickup.x - 12);
		// 40 + 50 = 90 stays below the cap of 100, so the exact value shows that the pickup fired
		// once.
		await("the pickup", 2000, () -> game.player.health == 90);
		frames(2);
		assertNull(game.enemies[0]);
	}

	@Test
	public void swordHitsAndBeatenEnemyGivesExperience() throws Exception {
		Enemy3 guard = game.spawns[0];
		assertEquals(1, guard.kind);
		walkTo(guard.x - 90);
		await("the guard to come near", 20000, () -> guard.nearPlayer);
		long end = System.currentTimeMillis() + 20000;
		// Turns toward the guard and strikes, repeating until its health first drops from 100.
		while (guard.health == 100) {
			assertTrue(System.currentTimeMillis() < end);
			press(guard.x > game.player.posX ? 54 : 52);
			press(53);
		}
		// a combo hit at level 0 (shown as 1) costs a guard 10
		assertEquals(90, guard.health);
		guard.health = 10;
		// Health 10 makes one more hit enough. 980 is 20 short of 1000, so the guard's reward must
		// cross the threshold.
		game.player.experience = 980;
		int spawns = TileMap.spawnCount;
		defeat(guard);
		// Beating the guard lowers TileMap.spawnCount by one as well as removing it from spawns.
		assertEquals(spawns - 1, TileMap.spawnCount);
		// the guard's 40 experience passes 1000: level 2 and full health
		assertEquals(0, game.player.experience);
		assertEquals(1, game.player.level);
		assertEquals(100, game.player.health);
	}

	@Test
	public void enemyHurtsUntilTheRetryMenu() throws Exception {
		walkTo(game.spawns[0].x - 90);
		game.player.health = 5;
		// With 5 health, any blow that lands brings health to 0 or below.
		await("a hit", 30000, () -> game.player.health <= 0);
		await("the retry menu", 5000, () -> GameCanvas.state == 7);
		// -6 on the retry menu goes to the same stage's story, and 5 then 2 restart it at full
		// health. The second death leaves through -7.
		press(-6);
		assertEquals(3, GameCanvas.state);
		assertEquals(1, game.stage);
		press(53);
		press(50);
		await("play again", 10000, () -> GameCanvas.state == 2);
		assertEquals(100, game.player.health);
		walkTo(game.spawns[0].x - 90);
		game.player.health = 5;
		await("the retry menu", 40000, () -> GameCanvas.state == 7);
		press(-7);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void pauseOptionsAndFreeLook() throws Exception {
		// -6 pauses (state 4) and resumes. In the options menu, 8, 8, 5 turns sound off, and 2, 2,
		// 5 returns to play.
		press(-6);
		assertEquals(4, GameCanvas.state);
		press(-6);
		assertEquals(2, GameCanvas.state);

		press(-7);
		assertEquals(18, GameCanvas.state);
		press(56);
		press(56);
		press(53);
		assertFalse(game.soundOn);
		press(50);
		press(50);
		press(53);
		assertEquals(2, GameCanvas.state);

		// 7 enters free look (state 8), where holding 6 moves cameraX right. Pressing 7 again
		// leaves it.
		press(55);
		assertEquals(8, GameCanvas.state);
		int x = game.cameraX;
		hold(54, 10);
		assertTrue(game.cameraX > x);
		press(55);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void shurikenThrowCostsOne() throws Exception {
		press(57);
		assertEquals(4, game.player.shurikens);
		frames(3);
		// Within three frames the thrown projectile is active and more than 47 px ahead of posX.
		assertTrue(game.player.projectileActive);
		assertTrue(game.player.projectileX > game.player.posX + 47);
	}

	@Test
	public void movesOverLedgesFloorsAndRopes() throws Exception {
		Enemy3 guard = game.spawns[0];
		guard.health = 10;
		walkTo(guard.x - 90);
		defeat(guard);
		// walking off the ledge (image 1, mirrored) hangs from it, 8 lets go
		game.keyPressed(54);
		await("the hang", 5000, () -> game.player.state == 11);
		game.keyReleased(54);
		// Hanging snaps x to 13 * 24 + 12 = 324.
		assertEquals(13 * 24 + 12, game.player.posX);
		press(56);
		// The feet rest 13 px into their row: 229 on the row 9 ground, and 181 on the row 7
		// platform.
		await("the landing", 2000, () -> game.player.state == 0 && game.player.posY == 9 * 24 + 13);
		// a jump lands on the platform, whose image-6 floor lets a crouching player drop through
		walkTo(400);
		press(50);
		await("the platform", 5000, () -> game.player.state == 0 && game.player.posY == 7 * 24 + 13);
		press(56);
		assertEquals(4, game.player.state);
		press(56);
		await("the ground", 2000, () -> game.player.posY == 9 * 24 + 13);
		// a jump on from there catches the image-21 rope; 6 moves along it
		press(50);
		press(50);
		await("the rope", 5000, () -> game.player.state == 15);
		int x = game.player.posX;
		hold(54, 5);
		assertTrue(game.player.posX > x);
	}

	@Test
	public void blockFacingTheAttackerCostsNothing() throws Exception {
		Enemy3 guard = game.spawns[0];
		walkTo(guard.x - 90);
		await("the guard to come near", 20000, () -> guard.nearPlayer);
		game.keyPressed(51);
		// blows from behind hurt; the first one met face to face pushes the player 13 px at no cost
		long end = System.currentTimeMillis() + 40000;
		while (true) {
			assertTrue("no blocked blow", System.currentTimeMillis() < end);
			// The guard counts as on the right when its centre is past posX + 10. If the player
			// blocks (state 5) facing away, the block is released, the player turns with a tap,
			// and the block starts again.
			boolean right = guard.x + guard.width / 2 > game.player.posX + 10;
			if (right != game.player.facingRight && game.player.state == 5) {
				game.keyReleased(51);
				await("the guard", 2000, () -> game.player.state == 0);
				press(right ? 54 : 52);
				game.keyPressed(51);
			}
			int x = game.player.posX, health = game.player.health;
			frames(1);
			// A frame moving the player exactly 13 px marks the blocked blow, and health must be
			// unchanged across it.
			if (Math.abs(game.player.posX - x) == 13) {
				assertEquals(health, game.player.health);
				break;
			}
		}
		game.keyReleased(51);
	}

	@Test
	public void animatedTilesSwapTheirPairs() throws Exception {
		// Cell (2, 2) in row-major order. Over 15 frames it must show both frame 47 and frame 51.
		int cell = 2 + 2 * TileMap.mapWidth;
		boolean[] seen = new boolean[128];
		for (int i = 0; i < 15; i++) {
			seen[TileMap.tileFrame[cell]] = true;
			frames(1);
		}
		assertTrue(seen[47] && seen[51]);
	}
}
