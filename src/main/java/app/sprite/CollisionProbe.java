/*
 * Declares the checks a sprite answers about collisions and the map: tests against another Brain,
 * tests at a cell coordinate (some also take a layer), and tests over an x, y, width, height
 * rectangle. Every member returns a boolean except applyTo, which takes a Brain and returns
 * nothing.
 */
package app.sprite;

// Boolean queries against other sprites and integer coordinates.
public interface CollisionProbe {
   boolean collidesWith(Brain other);

   boolean overlaps(Brain other);

   boolean isInside(Brain other);

   boolean isAbove(Brain other);

   boolean isBelow(Brain other);

   boolean isSolidAt(int cellX, int cellY, int layer);

   boolean isLadderAt(int cellX, int cellY, int layer);

   boolean isHazardAt(int cellX, int cellY, int layer);

   /**
    * Returns only a boolean, not an angle or direction value, despite its name.
    */
   boolean getDirectionTo(int targetX, int targetY);

   boolean isClearRect(int x, int y, int width, int height);

   boolean isWaterAt(int cellX, int cellY, int layer);

   boolean isSpikeAt(int cellX, int cellY, int layer);

   boolean isWallAt(int cellX, int cellY);

   boolean isBlockedRect(int x, int y, int width, int height);

   /**
    * Takes both endpoints, a velocity and a mode value, and gives back a single boolean.
    */
   boolean checkSweep(int fromX, int fromY, int toX, int toY, int velX, int velY, int mode);

   boolean isTouchingRect(int x, int y, int width, int height);

   boolean isOverlappingRect(int x, int y, int width, int height);

   boolean isCrumbling(int cellX);

   boolean isFallingRect(int x, int y, int width, int height);

   boolean isPushableRect(int x, int y, int width, int height);

   boolean isCeilingAt(int cellX, int cellY);

   boolean isFloorAt(int cellX, int cellY);

   boolean isDeadly(int cellY);

   boolean checkRegion(int x, int y, int width, int height, int layer);

   boolean isPassable(int cellY);

   boolean isGrounded();

   boolean isAnimating(int cellX);

   boolean isBounded(int cellX, int cellY, int layer);

   boolean isWithin(int cellX, int cellY, int layer);

   boolean isHidden(int cellX);

   boolean isEmpty();

   boolean isInsideBounds(int cellX, int cellY);

   boolean isReady();

   boolean isAlignedWith(int cellX, int cellY);

   boolean isFlagged(int cellX);

   boolean isOccupied(int cellX, int cellY, int layer);

   boolean isOffsetBy(int cellX, int cellY);

   boolean isTriggered(int cellX);

   boolean isDirty();

   /**
    * Takes one int array instead of separate coordinate arguments.
    */
   boolean anyBlocked(int[] rects);

   boolean isLocked(int cellX);

   void applyTo(Brain other);
}
