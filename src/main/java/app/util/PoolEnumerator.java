/*
 * Walks an ObjectPool from its tail back through each slot's previous link, links[i][1], so
 * elements come newest first. It reads the pool's arrays directly, so adds or removes during a
 * walk change what it returns.
 */
package app.util;

import java.util.Enumeration;

// Package-local enumerator backing an ObjectPool iteration, newest element first.
final class PoolEnumerator implements Enumeration {
   private ObjectPool pool;
   private int index;

   PoolEnumerator(ObjectPool pool) {
      this.pool = pool;
      this.index = pool.tail;
   }

   public final boolean hasMoreElements() {
      if (this.index < 0) {
         return false;
      } else {
         return true;
      }
   }

   public final Object nextElement() {
      if (this.index < 0) {
         return null;
      } else {
         Object item = this.pool.items[this.index];
         this.index = this.pool.links[this.index][1];
         return item;
      }
   }
}
