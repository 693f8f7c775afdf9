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

   public Brain() {
   }

   public void loadFrames(byte[][] frames, byte[][] masks) {
      this.frames = frames;
      this.masks = masks;
   }

   // Called by the driven actor when its scripted move or animation ends. Nothing runs the
   // records as scripts, so nothing waits for that signal.
   public void reset() {
   }
}
