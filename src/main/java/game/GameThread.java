package game;

final class GameThread extends Thread {
	
	private final GameCanvas game;

	GameThread(GameCanvas game) {
		super();
		this.game = game;
	}
	
	/**
	 * Loads the level (and a save being loaded), then reports progress as 100.
	 */
	public final void run() {
		this.game.prepareLevel();
		GameCanvas.setProgress(this.game, (byte) 100);
	}

}
