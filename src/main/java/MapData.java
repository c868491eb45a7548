/*
 * Loads a level in four steps chosen by buildLevel's second argument: tile images, the packed map
 * file, the animated tile layer, then the actors and objects spawned from map cells. Step 4 reads
 * counts and arrays that step 2 fills and then drops objectTypes and objectIds, so the steps run
 * in order once per level. Each per-cell array is row-major, indexed x + y * mapWidth, and the
 * draw methods visit only the cells under the 176 by 208 screen.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapData {
	
	/**
	 * Per-cell values unpacked by loadMapFile, one entry per map cell.
	 */
	public static boolean solid[];
	public static boolean special[];
	public static byte tileTypes[];
	public static byte imageIndexes[];

	public static byte objectIds[];
	public static byte objectTypes[];
	public static boolean mirrored[];
	public static byte animStates[];

	public static byte objectCount;
	public static int entityCount = 0;
	public static byte mapWidth;
	public static byte mapHeight;
	public static byte tileWidth;
	public static byte tileHeight;
	public static Image tileImages[] = null;
	public static int currentTile;
	
	public static void buildLevel(int i, int k){
		switch(k){
		case 1:
			// Loads 1.t to 82.t; cell image indexes are 1-based into this array and 0 means empty.
			tileImages = new Image[82];
			for(int l = 0; l < tileImages.length; l++)
				tileImages[l] = GameUtils.loadImage("/Resource/Map/" + (l + 1) + ".t");
			break;
		case 2:
			loadMapFile("/Resource/yb/gate" + i + ".yb3");
			break;
		case 3:
			loadTileFile("/Resource/yb/gate" + i + ".yb5");
			break;
		case 4:
		{
			GameScreen gamescreen = Ninja.mc;
			// entityCount counts every nonzero object type, while only types 1 to 8 and 11 spawn
			// here, so other codes leave null slots at the end.
			gamescreen.actors = new GameActor[entityCount];
			gamescreen.objects = new MapObject[objectCount];
			int actorIndex = 0;
			int objectIndex = 0;
			for(int cell = 0; cell < mapWidth * mapHeight; cell++){
				byte byte1 = objectTypes[cell];
				byte byte0 = objectIds[cell];
				// Cell to pixel: with mapWidth 20, cell 53 is column 13, row 2, giving (312, 48);
				// each type then gets its own vertical offset from the row's top edge.
				int j = (cell % mapWidth) * 24;
				int l = (cell / mapWidth) * 24;
				switch(byte1){
				case 1:
				case 11:
					gamescreen.actors[actorIndex++] = new GameActor(byte1, byte0, j, l - 46);
					break;
				case 2:
				case 3:
					gamescreen.actors[actorIndex++] = new GameActor(byte1, byte0, j, l - 70);
					break;
				case 4:
					gamescreen.actors[actorIndex++] = new GameActor(byte1, byte0, j, l + 4);
					break;
				case 5:
					gamescreen.actors[actorIndex++] = new GameActor(byte1, byte0, j, l - 5);
					break;
				case 6:
					gamescreen.actors[actorIndex++] = new GameActor(byte1, byte0, j, l - 47);
					break;
				case 7:
					gamescreen.actors[actorIndex++] = new GameActor(byte1, byte0, j, l - 20);
					break;
				case 8:
					if(gamescreen.level == 1)
						gamescreen.actors[actorIndex++] = new GameActor(byte1, byte0, j, l - 40);
					else
						gamescreen.actors[actorIndex++] = new GameActor(byte1, byte0, j, l - 50);
					break;
				default:
					break;
				}
				// The same 1 to 9 test that counted objectCount, so the objects array fits
				// exactly.
				if(byte0 > 0 && byte0 < 10){
					MapObject gamesprite = new MapObject(byte0, 0, gamescreen.player);
					gamesprite.x = j;
					if(gamescreen.level != 1 && gamescreen.level != 6)
						gamesprite.y = l + 2;
					else
						gamesprite.y = l + 13;
					gamescreen.objects[objectIndex++] = gamesprite;
				}
			}
			// Freed once spawned; running step 4 again needs step 2 first.
			objectTypes = null;
			objectIds = null;
			break;
		}
		default:
			break;
		}
	}
	
	public static void loadMapFile(String s) {
		InputStream inputstream = null;
		try {
			inputstream = (new MapData()).getClass().getResourceAsStream(s);
			// Header: one ignored byte, then map height, map width, tile height and tile width,
			// one byte each.
			inputstream.read();
			mapHeight = (byte)inputstream.read();
			mapWidth = (byte)inputstream.read();
			tileHeight = (byte)inputstream.read();
			tileWidth = (byte)inputstream.read();
		} catch(Exception exception) {
			System.out.println(exception);
		}
		solid = new boolean[mapWidth * mapHeight];
		special = new boolean[mapWidth * mapHeight];
		tileTypes = new byte[mapWidth * mapHeight];
		imageIndexes = new byte[mapWidth * mapHeight];
		objectIds = new byte[mapWidth * mapHeight];
		objectTypes = new byte[mapWidth * mapHeight];
		entityCount = 0;
		objectCount = 0;
		for(int i = 0; i < mapWidth * mapHeight; i++)
		{
			// each cell is packed into one big-endian int
			int v = 0;
			 try {
				 v = (0xff & inputstream.read()) << 24;
				 v |= (0xff & inputstream.read()) << 16;
				 v |= (0xff & inputstream.read()) << 8;
				 v |= 0xff & inputstream.read();
			} catch(Exception exception) {
				System.out.println(exception);
			}
			// Bit layout, as for v = 0x80050302: bit 31 solid (true), bits 28 to 30 special
			// (false), bits 23 to 27 tile type (0), bits 16 to 22 image index (5), bits 8 to 15
			// object id (3), bits 0 to 7 object type (2).
			if(v < 0)
				solid[i] = true;
			else
				solid[i] = false;
			special[i] = (byte) ((v & 0x70000000) >> 28) > 0;
			tileTypes[i] = (byte) ((v & 0xf800000) >> 23);
			imageIndexes[i] = (byte) ((v & 0x7f0000) >> 16);
			// Indexes above 82 would run past the end of tileImages, so they become empty.
			if(imageIndexes[i] > 82)
				imageIndexes[i] = 0;
			objectIds[i] = (byte) ((v & 0xff00) >> 8);
			objectTypes[i] = (byte) (v & 0xff);
			if(objectIds[i] > 0 && objectIds[i] < 10)
				objectCount++;
			if(objectTypes[i] != 0)
				entityCount++;
		}

		try {
			inputstream.close();
		} catch(Exception exception) {
			System.out.println(exception);
		}
		System.gc();
	}

	public static void loadTileFile(String s) {
		InputStream inputstream = null;
		int i = 0;
		int j = i;
		try {
			inputstream = (new MapData()).getClass().getResourceAsStream(s);
			// The layer's own two size bytes only set the array length; lookups still use
			// mapWidth, so the layer must match the map's dimensions.
			i = inputstream.read();
			j = inputstream.read();
			inputstream.read();
			inputstream.read();
		} catch(Exception exception) {
			System.out.println(exception);
		}
		mirrored = new boolean[j * i];
		animStates = new byte[j * i];
		byte k = 0;
		for(int l = 0; l < j * i; l++)
		{
			try {
				k = (byte)inputstream.read();
			} catch(Exception exception) {
				System.out.println(exception);
			}
			// low 7 bits: tile image, high bit: mirrored
			animStates[l] = (byte)(k & 0x7f);
			if(k < 0)
				mirrored[l] = true;
			else
				mirrored[l] = false;
		}
		try {
			inputstream.close();
		} catch(Exception exception) {
			System.out.println(exception);
		}
		System.gc();
	}

	public static boolean isSolid(int i, int j) {
		return solid[i + j * mapWidth];
	}

	public static boolean isSpecial(int i, int j) {
		return special[i + j * mapWidth];
	}

	public static byte getTileType(int i, int j) {
		return tileTypes[i + j * mapWidth];
	}

	public static byte getImageIndex(int i, int j) {
		return imageIndexes[i + j * mapWidth];
	}

	private static byte getAnimState(int i, int j) {
		return animStates[i + j * mapWidth];
	}

	private static void setAnimState(int i, int j, byte byte0) {
		animStates[i + j * mapWidth] = byte0;
	}

	private static boolean isMirrored(int i, int j) {
		return mirrored[i + j * mapWidth];
	}

	public static void drawTiles(Graphics g, DirectGraphics dg, int i, int j) {
		// Covers the screen plus a partial tile: with 24-pixel tiles and i = 30, columns 1 to 8
		// are visited.
		for(int k = i / tileWidth; k <= (i + 176) / tileWidth; k++)
		{
			for(int l = j / tileHeight; l <= (j + 208) / tileHeight; l++)
			{
				if(k >= mapWidth || l >= mapHeight)
					continue;
				currentTile = getImageIndex(k, l);
				// 8192 is DirectGraphics.FLIP_HORIZONTAL, so special cells draw mirrored.
				if(currentTile > 0)
					if(isSpecial(k, l))
						dg.drawImage(tileImages[currentTile - 1], (k * tileWidth) - i, (l * tileHeight) - j, 20, 8192);
					else
						g.drawImage(tileImages[currentTile - 1], (k * tileWidth) - i, (l * tileHeight) - j, 20);
			}
		}
	}

	public static void drawAnimatedTiles(Graphics g, DirectGraphics dg, int i, int j) {
		for(int k = i / tileWidth; k <= (i + 176) / tileWidth; k++)
		{
			for(int l = j / tileHeight; l <= (j + 208) / tileHeight; l++)
			{
				if(k >= mapWidth || l >= mapHeight)
					continue;
				byte byte0;
				if((byte0 = getAnimState(k, l)) > 0){
					if(isMirrored(k, l))
						dg.drawImage(tileImages[byte0 - 1], (k * tileWidth) - i, (l * tileHeight) - j, 20, 8192);
					else
						g.drawImage(tileImages[byte0 - 1], (k * tileWidth) - i, (l * tileHeight) - j, 20);
					// Every fifth frame swaps 52 with 48 and 51 with 47, alternating two images;
					// the swap follows the draw, so it shows next frame, and off-screen cells stay
					// frozen.
					if(Ninja.mc.frameCount % 5 == 0)
						switch(byte0)
						{
						case 52:
							setAnimState(k, l, (byte)48);
							break;

						case 48:
							setAnimState(k, l, (byte)52);
							break;

						case 51:
							setAnimState(k, l, (byte)47);
							break;

						case 47:
							setAnimState(k, l, (byte)51);
							break;
						}
				}
			}
		}
	}

}
