package app.render;

/**
 * Adds nothing to TileRenderer; it only inherits its static helpers and fields.
 */
public abstract class SpriteRenderer extends TileRenderer {
}
