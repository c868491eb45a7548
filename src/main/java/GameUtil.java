import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
	public static Random random = new Random();
	public static int randomRoll;
	public static Image hudImage;

	/**
	 * Overlap test of two x, y, width, height rectangles. Edges are inclusive, so (0,0,10,10) and
	 * (10,0,5,5) count as touching.
	 */
	public static boolean overlaps(int i, int j, int k, int l, int i1, int j1, int k1, 
			int l1) {
		if(i + k >= i1 && i <= i1 + k1 && j + l >= j1 && j <= j1 + l1)
			return true;
		else
			return false;
	}

	public static void rollRandom() {
		randomRoll = random.nextInt();
		// This reduces the roll to a percentage, so isRollBelow(n) is true about n percent of the
		// time.
		randomRoll = Math.abs(randomRoll) % 100;
	}

	public static boolean chance(int i) {
		if(randomRoll < i)
			return true;
		else
			return false;
	}

	/**
	 * Resource format: a 4-byte big-endian length, then that many bytes of image data.
	 */
	public static Image loadImage(String s) {
		InputStream inputstream = null;
		int i = 0;
		byte abyte0[] = null;
		try {
			// the image data is prefixed with its length as a big-endian int
			inputstream = (new GameUtil()).getClass().getResourceAsStream(s);
			i = 0;
			i |= (0xff & inputstream.read()) << 24;
			i |= (0xff & inputstream.read()) << 16;
			i |= (0xff & inputstream.read()) << 8;
			i |= 0xff & inputstream.read();
			abyte0 = new byte[i];
			new DataInputStream(inputstream).readFully(abyte0, 0, i);
		} catch(Exception exception) {
		} finally {
			try { inputstream.close(); } catch(Exception exception) { }
		}
		return Image.createImage(abyte0, 0, i);
	}

	
	/**
	 * j and k are world coordinates made screen-relative by the camera. Types 0-3 are cut from
	 * hudImage and 4-7 from itemImage in 24-pixel steps. Enemy.render takes its sprite from
	 * hudImage once this has loaded it.
	 */
	public static void drawProjectile(Graphics g, int i, int j, int k) {
		int i1 = Ninja.mc.cameraX;
		int j1 = Ninja.mc.cameraY;
		if(hudImage == null)
			hudImage = loadImage("/Resource/re");
		switch(i)
		{
		default:
			break;

		case 0:
			// The clip selects the icon. The whole sheet is drawn shifted, so only the 18x19 area
			// at (65, 80) shows.
			g.setClip(j - i1, k - j1, 18, 19);
			g.drawImage(hudImage, (j - i1) - 65, (k - j1) - 80, 20);
			break;

		case 1:
			g.setClip(j - i1, k - j1, 17, 17);
			g.drawImage(hudImage, (j - i1) - 65, (k - j1) - 99, 20);
			break;

		case 2:
			g.setClip(j - i1, k - j1, 13, 13);
			g.drawImage(hudImage, (j - i1) - 65, (k - j1) - 67, 20);
			break;

		case 3:
			g.setClip(j - i1, k - j1, 28, 11);
			g.drawImage(hudImage, (j - i1) - 78, (k - j1) - 58, 20);
			break;

		case 4:
			g.setClip(j - i1, k - j1, 24, 24);
			g.drawImage(Ninja.mc.itemImage, (j - i1) - 24, k - j1, 20);
			break;

		case 5:
			g.setClip(j - i1, k - j1, 24, 24);
			g.drawImage(Ninja.mc.itemImage, (j - i1) - 48, k - j1, 20);
			break;

		case 6:
			g.setClip(j - i1, k - j1, 24, 24);
			g.drawImage(Ninja.mc.itemImage, (j - i1) - 72, k - j1, 20);
			break;

		case 7:
			g.setClip(j - i1, k - j1, 24, 24);
			g.drawImage(Ninja.mc.itemImage, (j - i1) - 96, k - j1, 20);
			break;
		}
		g.setClip(0, 0, 176, 208);
	}

}
