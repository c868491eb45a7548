import javax.microedition.media.Manager;

/**
 * Sound effects as short tones: 0 when a hit lands, 1 when a blow is blocked.
 */
public final class SoundPlayer {
	// note and duration in ms per sound
	private static final int[] TONES = {72, 80, 84, 40};

	public void play(int i) {
		try {
			Manager.playTone(TONES[i * 2], TONES[i * 2 + 1], 80);
		} catch(Exception exception) {
		}
	}
}
