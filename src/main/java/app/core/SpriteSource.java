/*
 * Supplies collision box values and raw frame bytes for a sprite.
 */
package app.core;

public interface SpriteSource {
    short[] getCollisionBoxes();

    byte[] getFrameData();
}
