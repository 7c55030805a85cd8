/*
 * Loads every game image from the 240x320 resource folder on a background thread and passes each
 * to static setters on GameScreen, deriving the ball radius, cell size and bonus sizes from loaded
 * image widths. After a two-second sleep it sets the state timer to 50. Any exception, such as a
 * missing resource, ends the thread silently without setting that timer.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AssetLoader extends Thread{

	public final void run() {
		try {
			GameScreen.setButtonIdle(Image.createImage("/res240x320/menuText.png"));
			GameScreen.setButtonSelected(Image.createImage("/res240x320/menuText1.png"));
			GameScreen.setDeveloperLogo(Image.createImage("/res240x320/logonwm.png"));
			GameScreen.setCursorLeft(Image.createImage("/res240x320/leftArrow.png"));
			GameScreen.setCursorRight(Image.createImage("/res240x320/rightArrow.png"));
			GameScreen.setBottomBar(Image.createImage("/res240x320/menuBottomStripe.png"));
			GameScreen.setDigitImage(Image.createImage("/res240x320/nums.png"));
			GameScreen.setWipeTile(Image.createImage("/res240x320/band.png"));
			GameScreen.setBallImage(Image.createImage("/res240x320/ball.png"));
			
			// Radius is half the image width minus 2, so a 20-pixel ball gives 10 - 2 = 8.
			GameScreen.setBallRadius((GameScreen.getBallImage().getWidth() >> 1) - 2);
			GameScreen.setGridTiles(new Image[2]);
			
			// index 0 of the tile array stays empty
			for(byte b = 1; b < GameScreen.getGridTiles().length; b++)
				GameScreen.getGridTiles()[b] = Image.createImage("/res240x320/tile" + b + ".png");
			
			// Cell size comes from tile1, the only tile loaded, since the array has two slots and
			// index 0 is skipped.
			GameScreen.setCellWidth(GameScreen.getGridTiles()[1].getWidth());
			GameScreen.setCellHeight(GameScreen.getGridTiles()[1].getHeight());
			GameScreen.setItemImages(new Image[1]);
			
			for(byte b = 0; b < GameScreen.getItemImages().length; b++)
				GameScreen.getItemImages()[b] = Image.createImage("/res240x320/star" + b + ".png");
			
			GameScreen.setBonusImages(new Image[1]);
			GameScreen.setBonusSizes(new int[GameScreen.getBonusImages().length]);
			
			for(byte b = 0; b < GameScreen.getBonusImages().length; b++){
				GameScreen.getBonusImages()[b] = Image.createImage("/res240x320/box" + b + ".png");
				// Each bonus size is its box image's width.
				GameScreen.getBonusSizes()[b] = GameScreen.getBonusImages()[b].getWidth();
			}
			
			GameScreen.setAimSprite(new Sprite(Image.createImage("/res240x320/arrow.png"),9,10));
			GameScreen.setTimeBar(Image.createImage("/res240x320/timeBar.png"));
			GameScreen.setDecorSprite(new Sprite(Image.createImage("/res240x320/optionTop.png")));
			GameScreen.setTileImage(Image.createImage("/res240x320/optionStripe.png"));
			GameScreen.setBallShadow(Image.createImage("/res240x320/ballShadow.png"));
			
			// The timer is only set once every image has loaded and this sleep has finished.
			Thread.sleep(2000L);
			GameScreen.setStateTimer(50);
		} catch(Exception e){}
	}
}
