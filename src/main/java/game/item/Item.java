package game.item;

import app.graphics.Canvas2;
import app.core.GameEngine;
import game.sprite.SpriteSet;

public abstract class Item {
    public byte layer;

    public Item() {
        this.layer = -1;
    }

    public abstract int getCount();

    public abstract int getMaxCooldown();

    public abstract int getCooldown();

    public abstract String getName();

    public abstract String getDescription();

    public abstract byte[] getIcon();

    public abstract byte getCategory();

    public abstract void tickCooldown();

    public abstract int getPrice();

    /**
     * Draws this item's sprite at (x, y). Byte 0 of getIcon() indexes the engine's spriteIds
     * and byte 1 goes to drawAction. When the sprite lookup gives null, nothing is drawn.
     */
    public final void draw(Canvas2 canvas, int x, int y) {
        byte[] data = getIcon();
        short spriteId = GameEngine.getInstance().spriteIds[data[0]];
        SpriteSet sprite;
        if ((sprite = GameEngine.getInstance().getSprite(spriteId)) != null) {
            sprite.drawAction(canvas, data[1], 0, x, y, false);
        }

    }
}
