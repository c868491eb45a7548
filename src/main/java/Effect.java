/**
 * One frame of a hit, spark or tile effect. type is the GameUtil.drawProjectile icon, x and y are
 * world coordinates.
 */
public final class Effect {
	public int type;
	public int x;
	public int y;

	public Effect(int type, int x, int y) {
		this.type = type;
		this.x = x;
		this.y = y;
	}
}
