import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Stage 1 from New game: the player, the HUD's rules, the energy pickup, combat, death and the menus of play. */
public class PlayTest extends GameHarness {
	@Before
	public void newGame() throws Exception {
		if (GameCanvas.state != 1)
			toMenu();
		play(0);
	}

	@Test
	public void newGameStartsStageOneAndSavesIt() throws Exception {
		assertEquals(1, game.stage);
		assertEquals(1, readRecord("ninja"));
		assertEquals(0, game.player.state);
		assertEquals(5 * 24 + 13, game.player.posY);
		assertEquals(100, game.player.delay);
	}

	@Test
	public void energyPickup() throws Exception {
		Enemy pickup = game.enemies[0];
		assertEquals(7, pickup.type);
		game.player.delay = 40;
		walkTo(pickup.x - 12);
		await("the pickup", 2000, () -> game.player.delay == 90);
		frames(2);
		assertNull(game.enemies[0]);
	}

	@Test
	public void swordHitsAndBeatenEnemyGivesExperience() throws Exception {
		Enemy3 guard = game.projectiles[0];
		assertEquals(1, guard.kind);
		walkTo(guard.x - 90);
		await("the guard to come near", 20000, () -> guard.nearPlayer);
		long end = System.currentTimeMillis() + 20000;
		while (guard.health == 100) {
			assertTrue(System.currentTimeMillis() < end);
			press(guard.x > game.player.posX ? 54 : 52);
			press(53);
		}
		// a combo hit at level 1 (originX 0) costs a guard 10
		assertEquals(90, guard.health);
		guard.health = 10;
		game.player.originY = 980;
		int spawns = TileMap.spawnCount;
		defeat(guard);
		assertEquals(spawns - 1, TileMap.spawnCount);
		// the guard's 40 experience passes 1000: level 2 and full health
		assertEquals(0, game.player.originY);
		assertEquals(1, game.player.originX);
		assertEquals(100, game.player.delay);
	}

	@Test
	public void enemyHurtsUntilTheRetryMenu() throws Exception {
		walkTo(game.projectiles[0].x - 90);
		game.player.delay = 5;
		await("a hit", 30000, () -> game.player.delay <= 0);
		await("the retry menu", 5000, () -> GameCanvas.state == 7);
		press(-6);
		assertEquals(3, GameCanvas.state);
		assertEquals(1, game.stage);
		press(53);
		press(50);
		await("play again", 10000, () -> GameCanvas.state == 2);
		assertEquals(100, game.player.delay);
		walkTo(game.projectiles[0].x - 90);
		game.player.delay = 5;
		await("the retry menu", 40000, () -> GameCanvas.state == 7);
		press(-7);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void pauseOptionsAndFreeLook() throws Exception {
		press(-6);
		assertEquals(4, GameCanvas.state);
		int tick = game.tick;
		frames(3);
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
		assertEquals(4, game.player.repeatCount);
		frames(3);
		assertTrue(game.player.projectileActive);
		assertTrue(game.player.projectileX > game.player.posX + 47);
	}
}
