/*
 * Application lifecycle entry: first launch builds the game canvas and a splash screen wrapping
 * it, later resumes reshow the remembered screen, pause hides the game canvas, and destroy stops
 * it through the engine interface.
 */
package midlet;

import app.core.GameEngine;

import app.menu.ListMenu;
import app.splash.SplashScreen;

import game.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet{
	private static GameCanvas gameView;
	private static SplashScreen canvas;
	public static CMIDlet instance;
	public Displayable currentScreen;

	private ListMenu menu;

	public CMIDlet() {
		menu = new ListMenu();
		// GplusLinkOpener reads this to fetch app properties and open URLs.
		instance = this;
	}

	@Override
	public void startApp() {
		System.out.println("Hack KEmulator (Disable memory view)");
		if (currentScreen == null) {
            gameView = new GameCanvas(this);
            canvas = new SplashScreen(this, gameView);
            currentScreen = canvas;

		}
		Display.getDisplay(instance).setCurrent(currentScreen);
	}

	public void pauseApp() {
		gameView.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
     ((GameEngine) gameView).stop();
     gameView = null;
	}

}
