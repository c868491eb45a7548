/*
 * MIDlet entry point that creates one GameCanvas on the first startApp, shows it, and exposes both
 * through statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Ninja extends MIDlet{

	public static Ninja ninja = null;
	public static GameCanvas mc = null;
	
	public Ninja() {
		ninja = this;
	}
	public void startApp() {
        if(mc == null){
            mc = new GameCanvas();
            Display.getDisplay(ninja).setCurrent(mc);
        }
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	
}
