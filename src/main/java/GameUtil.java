/*
 * Shared helpers: an inclusive rectangle overlap test, a percent roll, loading length-prefixed
 * images and drawing small sprites cut from two sheets. chance reads the value stored by the last
 * rollRandom, so rollRandom has to run first.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
	public static Random random = new Random();
	public static int randomRoll;
	public static Image hudImage;

	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, 
			int h2) {
		// Edges count as touching: a box at x 0 with width 10 overlaps one starting at x 10.
		if(x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 <= y2 + h2)
			return true;
		else
			return false;
	}

	public static void rollRandom() {
		randomRoll = random.nextInt();
		// Gives 0 to 99, except that Math.abs leaves Integer.MIN_VALUE negative, which yields -48.
		randomRoll = Math.abs(randomRoll) % 100;
	}

	public static boolean chance(int percent) {
		// chance(30) is true for 30 of the 100 possible rolls.
		if(randomRoll < percent)
			return true;
		else
			return false;
	}

	public static Image loadImage(String path) {
		InputStream in = null;
		int length = 0;
		byte[] data = null;
		try {
			// the image data is prefixed with its length as a big-endian int
			in = GameUtil.class.getResourceAsStream(path);
			length |= (0xff & in.read()) << 24;
			length |= (0xff & in.read()) << 16;
			length |= (0xff & in.read()) << 8;
			length |= 0xff & in.read();
			data = new byte[length];
			// readFully reads until length bytes arrive; exceptions are caught and ignored, and
			// finally closes the stream.
			new DataInputStream(in).readFully(data, 0, length);
		} catch(Exception exception) {
		} finally {
			try { in.close(); } catch(Exception exception) { }
		}
		return Image.createImage(data, 0, length);
	}

	
	/**
	 * x and y are world coordinates made screen-relative by the camera. Types 0-3 are cut from
	 * hudImage and 4-7 from itemImage in 24-pixel steps. Enemy.render takes its sprite from
	 * hudImage once this has loaded it.
	 */
	public static void drawProjectile(Graphics g, int type, int x, int y) {
		int camX = Ninja.mc.cameraX;
		int camY = Ninja.mc.cameraY;
		if(hudImage == null)
			hudImage = loadImage("/Resource/re");
		switch(type)
		{
		default:
			break;

		// Each case clips to a small on-screen box and shifts the sheet so that region falls
		// inside it.
		case 0:
			g.setClip(x - camX, y - camY, 18, 19);
			g.drawImage(hudImage, (x - camX) - 65, (y - camY) - 80, 20);
			break;

		case 1:
			g.setClip(x - camX, y - camY, 17, 17);
			g.drawImage(hudImage, (x - camX) - 65, (y - camY) - 99, 20);
			break;

		case 2:
			g.setClip(x - camX, y - camY, 13, 13);
			g.drawImage(hudImage, (x - camX) - 65, (y - camY) - 67, 20);
			break;

		case 3:
			g.setClip(x - camX, y - camY, 28, 11);
			g.drawImage(hudImage, (x - camX) - 78, (y - camY) - 58, 20);
			break;

		case 4:
			g.setClip(x - camX, y - camY, 24, 24);
			g.drawImage(Ninja.mc.itemImage, (x - camX) - 24, y - camY, 20);
			break;

		case 5:
			g.setClip(x - camX, y - camY, 24, 24);
			g.drawImage(Ninja.mc.itemImage, (x - camX) - 48, y - camY, 20);
			break;

		case 6:
			g.setClip(x - camX, y - camY, 24, 24);
			g.drawImage(Ninja.mc.itemImage, (x - camX) - 72, y - camY, 20);
			break;

		case 7:
			g.setClip(x - camX, y - camY, 24, 24);
			g.drawImage(Ninja.mc.itemImage, (x - camX) - 96, y - camY, 20);
			break;
		}
		g.setClip(0, 0, 176, 208);
	}

}
