/*
 * Supplies integer-only trig and random helpers. Sine and cosine fold the angle into 0..90, read
 * one quarter-wave table scaled by 4096, then apply a sign. atan2 is a binary search over a
 * tangent table. A shared Random drives the chance and range helpers.
 */
package app.util;

import java.util.Random;

// Fixed-point trig helpers backed by fixed lookup tables.
public final class TrigUtil {
   // Quarter-period sine table (0..90 degrees) scaled by 4096 so runtime can derive full cycles by symmetry.
   private static final int[] sinTable = new int[]{0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};
   // Tangent table in the same 4096-scaled format, searched by atan2Degrees with a binary search.
   private static final int[] tanTable = new int[]{0, 71, 142, 214, 285, 358, 430, 502, 575, 649, 722, 795, 870, 945, 1020, 1097, 1173, 1251, 1330, 1410, 1489, 1572, 1654, 1738, 1822, 1908, 1997, 2086, 2177, 2269, 2364, 2461, 2559, 2659, 2762, 2867, 2975, 3085, 3199, 3316, 3436, 3559, 3688, 3819, 3955, 4096, 4241, 4392, 4548, 4713, 4881, 5059, 5243, 5437, 5637, 5850, 6072, 6307, 6555, 6816, 7094, 7391, 7706, 8039, 8399, 8788, 9203, 9651, 10138, 10666, 11261, 11897, 12611, 13403, 14296, 15286, 16441, 17749, 19281, 21083, 23233, 25847, 29146, 33367, 38978, 46811, 58723, 78283, 118062, 236241};
   private static Random random = new Random();

   private TrigUtil() {
   }

   // Fast hypotenuse approximation.
   public static final int approxHypot(int dx, int dy) {
      dx = dx >= 0 ? dx : -dx;

      int absDy;
      dy = (absDy = dy >= 0 ? dy : -dy) < dx ? absDy : dx;
      // Sums both magnitudes and subtracts about five eighths of the smaller; for (30, 40) this is
      // 70 - 15 - 7 + 3 = 51, against an exact 50.
      return dx + absDy - (dy >> 1) - (dy >> 2) + (dy >> 3);
   }

   // Fixed-point sine/cosine helpers that wrap degrees into 0..360 first.
   public static int scaledSin(int amount, int degrees) {
      degrees %= 360;
      if (degrees < 0) {
         degrees += 360;
      }

      int sign = 1;
      if (degrees > 180) {
         sign = -1;
         degrees -= 180;
      }

      if (degrees > 90) {
         degrees = 180 - degrees;
      }

      // The multiply happens before the shift; for scaledSin(100, 210) the angle folds to 30 with
      // sign -1, giving -(100 * 2048) >> 12 = -50.
      return amount * (sinTable[degrees] * sign) >> 12;
   }

   public static int scaledCos(int amount, int degrees) {
      degrees %= 360;
      if (degrees < 0) {
         degrees += 360;
      }

      int sign = 1;
      if (degrees > 90 && degrees < 270) {
         sign = -1;
      }

      if (degrees >= 270) {
         degrees = 360 - degrees;
      }

      if (degrees >= 180) {
         degrees -= 180;
      }

      if (degrees >= 90) {
         degrees = 180 - degrees;
      }

      // The steps above fold any angle into 0..90 before the sine table is read at 90 - degrees;
      // for 120 the sign is -1 and degrees becomes 60, so amount 100 gives -(100 * 2048) >> 12 =
      // -50.
      return amount * (sinTable[90 - degrees] * sign) >> 12;
   }

   // atan2 replacement returning integer degrees in the 0..360 range.
   public static final int atan2Degrees(int dx, int dy) {
      boolean negX = dx < 0;
      boolean negY = dy < 0;
      if (dx == 0) {
         // A vertical vector gives 90 or 270; a zero vector counts as 90.
         return dy >= 0 ? 90 : 270;
      } else {
         dy = dy >= 0 ? dy : -dy;
         dx = dx >= 0 ? dx : -dx;
         // Tangent of the folded first-quadrant angle, scaled by 4096 to match tanTable, whose
         // indices are whole degrees.
         int ratio = (dy << 12) / dx;
         int low = 0;
         int high = tanTable.length - 1;
         int span = tanTable.length;

         int angle;
         while(true) {
            if (span <= 2) {
               // Once the range is two entries, the nearer one wins and a tie goes to high; for
               // (10, 10) the ratio is 4096, which lands on index 45.
               angle = ratio - tanTable[low] < tanTable[high] - ratio ? low : high;
               break;
            }

            int mid = low + (span >> 1);
            if (tanTable[mid] == ratio) {
               angle = mid;
               break;
            }

            if (ratio > tanTable[mid]) {
               low = mid;
               span = high - low + 1;
            } else {
               high = mid;
               span = mid - low + 1;
            }
         }

         // Maps the first-quadrant angle into the right quadrant, so (-10, 10) gives 135 and (-10,
         // -10) gives 225.
         if (negX || negY) {
            if (negX && !negY) {
               angle = 180 - angle;
            } else if (negX && negY) {
               angle += 180;
            } else if (!negX && negY) {
               angle = 360 - angle;
            }
         }

         return angle;
      }
   }

   public static final boolean rollPercent(int pct) {
      return rollChance(pct, 100);
   }

   // Returns true with roughly pct percent chance; base is not used.
   public static final boolean rollChance(int pct, int base) {
      if (pct <= 0) {
         return false;
      } else if (pct >= 100) {
         return true;
      } else {
         return Math.abs(random.nextInt()) % 100 < pct;
      }
   }

   public static final int randomBelow(int bound) {
      // A zero bound returns 0 rather than dividing by zero.
      return bound == 0 ? 0 : Math.abs(random.nextInt()) % bound;
   }

   public static final int randomInRange(int min, int max) {
      // For max above min this picks from min up to but not including max; randomInRange(5, 8)
      // yields 5, 6 or 7.
      return randomBelow(max - min) + min;
   }
}
