/*
 * MIDlet that shows a single GameScreen, created with this MIDlet, whenever the app starts, and
 * lets other screens switch the current display or vibrate the device.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class AcornHunt extends MIDlet {

	private Display display = Display.getDisplay(this);

	private GameScreen gameScreen = new GameScreen(this);

	public void startApp() {
		display.setCurrent(gameScreen);
	}

	public void pauseApp() {
		display.setCurrent(null);
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void setDisplayable(Displayable displayable) {
		display.setCurrent(displayable);
	}

	public void vibe() {
		// Vibrates for 200 milliseconds.
		display.vibrate(200);
	}

}
