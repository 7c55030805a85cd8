import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RollerBallMidlet extends MIDlet{

	/**
	 * The display is fetched once, when the MIDlet is constructed, and every screen is shown
	 * through it.
	 */
	public Display display = Display.getDisplay(this);
	public GameScreen canvas;
	
	public void startApp(){
		// a resume after pauseApp keeps the game that was paused
		if(canvas == null)
			canvas = new GameScreen(this);
		display.setCurrent(canvas);
	}
	
	public void pauseApp(){}
	
	public void destroyApp(boolean unconditional){}
	
	/**
	 * Calls destroyApp itself, because notifyDestroyed does not invoke it.
	 */
	public void quit(){
		destroyApp(true);
		notifyDestroyed();
	}
}
