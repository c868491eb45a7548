/*
 * Writes a stage number to the "ninja" record and enters that stage through Continue. It then
 * checks how linked map actors behave, the door into the second part, the end of stages 2 and 6, a
 * deadly fall, a patrolling enemy, and walking or rolling on diagonal slopes. The helpers find the
 * first actor of a type, walk right while tracking the largest one-frame change of posY, and test
 * whether an actor object has left game.enemies.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;

/** Continue into a saved stage, the map actors that join its parts, and the flow between stages. */
public class StageTest extends GameHarness {
	@Before
	public void atMenu() throws Exception {
		// Every test enters from the main menu, so a test that ended elsewhere is first walked
		// back there.
		if (GameCanvas.state != 1)
			toMenu();
	}

	private static void resume(int stage) throws Exception {
		// The record decides which stage Continue loads. play(1) moves the cursor to item 1 before
		// selecting.
		writeRecord("ninja", stage);
		play(1);
		assertEquals(stage, game.stage);
	}

	private static Enemy actor(int type) {
		// Returns the first non-null actor of that type in slot order, or null if none remains.
		for (int i = 0; i < game.enemies.length; i++)
			if (game.enemies[i] != null && game.enemies[i].type == type)
				return game.enemies[i];
		return null;
	}

	/** Holds 6 until the player's x has passed x; returns the largest change of the feet in a frame. */
	private static int walkRight(int x) throws Exception {
		int step = 0;
		game.keyPressed(54);
		while (game.player.posX < x) {
			int y = game.player.posY;
			frames(1);
			// step keeps the largest one-frame change of posY, which the slope tests require to
			// stay below one 24 px tile.
			step = Math.max(step, Math.abs(game.player.posY - y));
		}
		game.keyReleased(54);
		await("the key to decay", 2000, () -> game.keys[0] == 0);
		return step;
	}

	private static boolean gone(Enemy a) {
		// Tests identity, so the actor counts as gone once no slot holds that object, even if
		// another actor of its type remains.
		for (int i = 0; i < game.enemies.length; i++)
			if (game.enemies[i] == a)
				return false;
		return true;
	}

	@Test
	public void continueResumesTheSavedStage() throws Exception {
		resume(3);
		assertEquals(2, GameCanvas.state);
		assertEquals(3, readRecord("ninja"));
		assertEquals(0, game.player.state);
		// Stage 3 starts with the feet 2 px into row 16, at 386.
		assertEquals(16 * 24 + 2, game.player.posY);
	}

	@Test
	public void continueWithNothingSavedStartsStageOne() throws Exception {
		try {
			// Deleting the store leaves Continue with no saved stage. The catch covers a store
			// that is already absent.
			RecordStore.deleteRecordStore("ninja");
		} catch (RecordStoreNotFoundException e) {
		}
		play(1);
		assertEquals(1, game.stage);
	}

	@Test
	public void plateOpensItsBarrier() throws Exception {
		resume(3);
		Enemy plate = actor(5), barrier = actor(3);
		// The shared objectId is the link. Stepping on the plate puts the first idle type 3 actor
		// with that id into state 1. There its height falls by one each frame, from 72 to 0, which
		// puts it in state 9.
		assertEquals(plate.objectId, barrier.objectId);
		// A 20x40 box at the barrier's x + 10 and the feet row must be solid before the plate and
		// clear after.
		assertTrue(game.hitsSolid(barrier.x + 10, game.player.posY, 20, 40));
		walkTo(plate.x + 20);
		assertEquals(1, plate.state);
		assertEquals(1, barrier.state);
		await("the barrier to sink away", 5000, () -> gone(barrier));
		assertFalse(game.hitsSolid(barrier.x + 10, game.player.posY, 20, 40));
	}

	@Test
	public void carrierTakesThePlayerAndBreaksItsWall() throws Exception {
		resume(4);
		Enemy carrier = actor(1), wall = actor(2);
		assertEquals(carrier.objectId, wall.objectId);
		press(52);
		walkTo(carrier.x + 30);
		press(53);
		await("the ride", 2000, () -> carrier.state == 1);
		assertFalse(game.player.started);
		// At a kind 30 tile the carrier reverses into state 2 and puts each idle linked type 2
		// wall into state 1. The wall blinks for 1.5 s in render before it goes. After 1.5 s more
		// the carrier ends, sets started and puts the player in state 4.
		await("the turn on kind 30", 5000, () -> carrier.state == 2);
		assertEquals(30, TileMap.getTileKind((carrier.x + 18) / 24, (carrier.y + 50) / 24));
		assertEquals(1, wall.state);
		await("the wall to break", 5000, () -> gone(wall));
		await("the end of the ride", 5000, () -> gone(carrier));
		assertTrue(game.player.started);
		assertEquals(4, game.player.state);
	}

	@Test
	public void doorLeadsToSecondPartAndOnToTheNextStory() throws Exception {
		resume(2);
		Enemy door = actor(8);
		// Stopping 10 px short of the door puts the door's box at door.x - 5 to door.x + 5, inside
		// it. Standing still there for over 1.5 s continuously sets doorReached.
		walkTo(door.x - 10);
		await("the opening", 5000, () -> GameCanvas.state == 5);
		await("the second part", 5000, () -> GameCanvas.state == 2);
		assertTrue(GameCanvas.inSecondPart);
		assertNull(actor(8));
		Enemy3 guard = game.spawns[0];
		guard.health = 10;
		// Beating the second part's guard clears stage 2 and leads to the story of stage 3.
		defeat(guard);
		await("the next story", 2000, () -> GameCanvas.state == 3);
		assertEquals(3, game.stage);
	}

	@Test
	public void clearingStageSixEndsTheGame() throws Exception {
		resume(6);
		walkTo(actor(8).x - 10);
		await("the second part", 10000, () -> GameCanvas.state == 2 && GameCanvas.inSecondPart);
		Enemy3 guard = game.spawns[0];
		guard.health = 10;
		defeat(guard);
		// Clearing stage 6 leads to state 17 instead of another story, and -7 returns from it to
		// the menu.
		await("the ending", 2000, () -> GameCanvas.state == 17);
		press(-7);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void hardLandingKills() throws Exception {
		resume(2);
		// x = 580 is 20 px before column 25. Walking right from there falls (state 10), and the
		// landing gives state 6 with zero health.
		game.player.posX = 25 * 24 - 20;
		game.keyPressed(54);
		await("the fall", 5000, () -> game.player.state == 10);
		game.keyReleased(54);
		await("the landing", 5000, () -> game.player.state == 6);
		assertEquals(0, game.player.health);
		await("the retry menu", 5000, () -> GameCanvas.state == 7);
		press(-7);
	}

	@Test
	public void nunchakuNinjaPatrolsWhileThePlayerIsAway() throws Exception {
		resume(5);
		Enemy3 ninja = game.spawns[0];
		assertEquals(3, ninja.kind);
		// it stands at its spawn cell, column 12, until it walks
		await("the patrol", 5000, () -> ninja.x != 12 * 24);
		// nearPlayer stays false, so this movement happens without the player near.
		assertFalse(ninja.nearPlayer);
	}

	@Test
	public void diagonalsAreWalkedAlongTheirSlopeToTheDoor() throws Exception {
		resume(5);
		game.player.posX = 473;
		// down the falling diagonal (image 82, mirrored) to the lower floor, less than a tile a frame
		assertTrue(walkRight(24 * 24) < 24);
		// The lower floor puts the feet at 25 * 24 + 2 = 602.
		assertEquals(25 * 24 + 2, game.player.posY);
		Enemy3 guard = game.spawns[1];
		guard.health = 10;
		defeat(guard);
		// a jump from the lower floor lands on the rising one (image 82, not mirrored), on its line
		game.player.posX = 680;
		game.player.facingRight = true;
		press(50);
		await("the landing", 5000, () -> game.player.state == 0);
		frames(2);
		// On the rising diagonal, the feet go up one pixel per pixel of x, measured from posX + 10
		// against column 32 (768). For example, posX 770 gives 602 - 12 = 590.
		assertEquals(25 * 24 + 2 - (game.player.posX + 10 - 32 * 24), game.player.posY);
		// down it and up again to the upper floor and into the door
		walkTo(31 * 24);
		assertTrue(walkRight(actor(8).x - 10) < 24);
		// The upper floor puts the feet at 22 * 24 + 2 = 530.
		assertEquals(22 * 24 + 2, game.player.posY);
		await("the second part", 10000, () -> GameCanvas.state == 2 && GameCanvas.inSecondPart);
	}

	@Test
	public void rollGoesDownTheFallingDiagonal() throws Exception {
		resume(5);
		game.player.posX = 473;
		press(56);
		game.keyPressed(54);
		// 8 then 6 starts a roll (state 9), and the check below rejects any frame that shows a
		// fall (state 10).
		await("the roll", 2000, () -> game.player.state == 9);
		game.keyReleased(54);
		int[] lowest = {0};
		await("the end of the roll", 5000, () -> {
			assertNotEquals(10, game.player.state);
			lowest[0] = Math.max(lowest[0], game.player.posY);
			return game.player.state != 9;
		});
		// The lowest feet point must pass 552, the top of row 23, so the roll went down the slope
		// below the upper floor.
		assertTrue(lowest[0] > 22 * 24 + 24);
	}
}
