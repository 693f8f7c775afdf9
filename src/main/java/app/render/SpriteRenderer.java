package app.render;

import app.graphics.Canvas2;

/**
 * Adds to TileRenderer the screen hooks, as no-ops that screens override where they need them.
 */
public abstract class SpriteRenderer extends TileRenderer {
    public void load() {
    }

    public void unload() {
    }

    // 0 = stay on this screen.
    public byte handleInput() {
        return 0;
    }

    public void render(Canvas2 canvas) {
    }
}
