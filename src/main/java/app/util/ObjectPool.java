package app.util;

import java.util.Enumeration;

// Doubly-linked reusable storage pool with enumeration support.
public final class ObjectPool {
   // Capacity is fixed at 10 slots; the constructor argument is not used.
   // Stored object slots, link arrays, and free-slot tracking arrays.
   Object[] items;
   /**
    * links[i][0] points to the next newer slot and links[i][1] to the next older one, with -1
    * ending either direction. Shorts are enough for 10 slots.
    */
   short[][] links;
   private boolean[] freeFlags;
   // Tail (newest), head (oldest), current free slot, and current element count.
   int tail;
   private int head;
   private int freeIndex;
   private int size;

   // Creates an empty pool with a fixed slot capacity.
   public ObjectPool(int capacity) {
      this.items = new Object[10];
      this.links = new short[10][2];
      this.freeFlags = new boolean[10];
      this.head = -1;
      this.tail = -1;

      for(int i = 0; i < this.links.length; ++i) {
         this.links[i][0] = this.links[i][1] = -1;
         this.freeFlags[i] = true;
      }
   }

   // Adds an object to the pool; when full, the oldest slot is overwritten.
   public final void add(Object value) {
      this.freeIndex = -1;

      int i;
      // Takes the lowest free slot, so array order says nothing about age; only the links keep the
      // order.
      for(i = 0; i < this.links.length; ++i) {
         if (this.freeFlags[i]) {
            this.freeIndex = i;
            break;
         }
      }

      // When full, the oldest slot is reused for value and relinked as the newest, and size stays
      // at 10.
      if (this.freeIndex < 0) {
         this.freeIndex = this.head;
         this.items[this.head] = value;
         if ((i = this.links[this.head][0]) >= 0) {
            this.links[i][1] = -1;
            this.head = i;
         }

         this.links[this.tail][0] = (short)this.freeIndex;
         this.links[this.freeIndex][1] = (short)this.tail;
         this.links[this.freeIndex][0] = -1;
         this.tail = this.freeIndex;
      } else {
         this.items[this.freeIndex] = value;
         this.freeFlags[this.freeIndex] = false;
         if (this.tail >= 0) {
            this.links[this.tail][0] = (short)this.freeIndex;
            this.links[this.freeIndex][1] = (short)this.tail;
            this.links[this.freeIndex][0] = -1;
            this.tail = this.freeIndex;
         } else {
            this.links[this.freeIndex][0] = -1;
            this.links[this.freeIndex][1] = -1;
            this.tail = this.head = this.freeIndex;
         }

         ++this.size;
      }
   }

   // Removes and returns the oldest element.
   public final Object removeHead() {
      if (this.head != -1 && this.tail != -1) {
         Object item = this.items[this.head];
         // Clears the slot so the pool no longer refers to the removed object. Its links are left
         // as they are because add rewrites both links of any slot it reuses.
         this.items[this.head] = null;
         this.freeFlags[this.head] = true;
         int next;
         if ((next = this.links[this.head][0]) >= 0) {
            this.links[next][1] = -1;
            this.head = next;
         } else {
            this.tail = -1;
            this.head = -1;
         }

         --this.size;
         return item;
      } else {
         return null;
      }
   }

   // Returns a live enumeration over the pool.
   public final Enumeration elements() {
      return new PoolEnumerator(this);
   }
}
