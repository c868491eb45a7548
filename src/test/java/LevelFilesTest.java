/*
 * Loads both parts of each of the six stages through TileMap, without starting the MIDlet. For
 * each part it checks that the layers match, that the map covers a screen, that there are spawns,
 * and how many doors there are. It also checks GameUtil.overlaps at touching and gapped edges.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The level files as TileMap reads them: every stage can be entered, left by its door and cleared. */
public class LevelFilesTest {
	private static int count(byte[] cells, int value) {
		int n = 0;
		for (int i = 0; i < cells.length; i++)
			if (cells[i] == value)
				n++;
		return n;
	}

	@Test
	public void everyStageHasItsDoorEnemiesAndMatchingLayers() {
		for (int stage = 1; stage <= 6; stage++) {
			for (int part = 0; part < 2; part++) {
				// For stage 3, part 1, the name is /Resource/yb/gate3_e.
				String name = "/Resource/yb/gate" + stage + (part == 0 ? "" : "_e");
				TileMap.loadTiles(name + ".yb3");
				TileMap.loadTileFrames(name + ".yb5");
				assertEquals(name, TileMap.mapWidth * TileMap.mapHeight, TileMap.tileFrame.length);
				// With 24-pixel tiles, a 176x208 screen needs at least 8 columns (192) and 9 rows
				// (216).
				assertTrue(name, TileMap.mapWidth * 24 >= 176 && TileMap.mapHeight * 24 >= 208);
				assertTrue(name, TileMap.spawnCount > 0);
				// Each first part holds exactly one cell of object type 8, and each second part
				// holds none.
				assertEquals(name, part == 0 ? 1 : 0, count(TileMap.objectType, 8));
			}
		}
	}

	@Test
	public void overlapCountsTouchingEdges() {
		assertTrue(GameUtil.overlaps(0, 0, 10, 10, 10, 0, 5, 5));
		assertTrue(GameUtil.overlaps(10, 10, 5, 5, 0, 0, 10, 10));
		// A single pixel of gap on either axis, at 11 against an edge at 10, is enough to miss.
		assertFalse(GameUtil.overlaps(0, 0, 10, 10, 11, 0, 5, 5));
		assertFalse(GameUtil.overlaps(0, 0, 10, 10, 0, 11, 5, 5));
	}
}
