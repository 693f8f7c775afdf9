package app.sprite;

import app.actor.Actor;

// The per-level script record that drives one actor; SpriteLoader builds one per block.
public final class Brain {
   // The actor driven, and its attributes 10-13, bound by GameEngine through attribute 5.
   public Actor actor;
   public short[] bounds;
   // The record's two byte chunk arrays.
   private byte[][] frames;
   private byte[][] masks;
   // Set while the driven actor runs a scripted move or animation.
   private boolean waiting;

   public Brain() {
   }

   public void loadFrames(byte[][] frames, byte[][] masks) {
      this.frames = frames;
      this.masks = masks;
   }

   // The driven actor finished its scripted move or animation.
   public void reset() {
      this.waiting = false;
   }
}
