package game.item;

import app.graphics.Canvas2;
import app.core.GameEngine;
import game.sprite.SpriteSet;

public abstract class Item {
    public byte layer;

    public Item() {
        this.layer = -1;
    }

    public abstract int clearAttributes();

    public abstract int isEmpty();

    public abstract int isAlive();

    public abstract String getX();

    public abstract String getOriginX();

    public abstract byte[] getOriginY();

    public abstract byte getY();

    public abstract void getHealth();

    public abstract int getDirection();

    /**
     * Draws this item's sprite at (x, y). Byte 0 of getOriginY() indexes the engine's spriteIds
     * and byte 1 goes to drawAction. When the sprite lookup gives null, nothing is drawn.
     */
    public final void collidesWith(Canvas2 canvas, int x, int y) {
        byte[] data = getOriginY();
        short spriteId = GameEngine.getInstance().spriteIds[data[0]];
        SpriteSet sprite;
        if ((sprite = GameEngine.getInstance().getSprite(spriteId)) != null) {
            sprite.drawAction(canvas, data[1], 0, x, y, false);
        }

    }
}
