package com.wellevo.lumenite;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stress check for the section table: a single-threaded comparison against a reference map, then
 * concurrent readers of stable keys while one writer adds and removes keys in a disjoint range.
 * A lost stable entry or an exception in a reader fails the check.
 */
public final class SectionTableCheck {

   public static void main(String[] args) throws Exception {
      // Single-threaded differential against a reference HashMap.
      SectionTable table = new SectionTable();
      HashMap<Long, Object> model = new HashMap<>();
      Random random = new Random(42);
      for (int i = 0; i < 2_000_000; i++) {
         // Multiplying by an odd constant wraps on overflow but keeps the keys distinct, so the
         // 5000 small ints become 5000 different keys spread over the whole long range.
         long key = (long)random.nextInt(5000) * 0x9E3779B97F4A7C15L;
         // Case 0 removes and cases 1 and 2 put, so puts come twice as often as removes.
         switch (random.nextInt(3)) {
            case 0 -> {
               table.remove(key);
               model.remove(key);
            }
            default -> {
               Object v = new Object();
               table.put(key, v);
               model.put(key, v);
            }
         }
         // Runs at i = 0 and every 50,000 steps. These asserts only run when the JVM has
         // assertions enabled.
         if (i % 50_000 == 0) {
            for (int k = 0; k < 5000; k++) {
               // k is promoted to long before the multiply, so these are exactly the keys produced
               // above.
               long kk = k * 0x9E3779B97F4A7C15L;
               // Compares identity: the table must return the very object that was put, and both
               // sides give null for an absent key.
               assert table.get(kk) == model.get(kk) : "mismatch";
            }
            assert table.size() == model.size() : "size " + table.size() + " " + model.size();
         }
      }

      // Stable keys that no writer ever touches, plus one writer churning add/remove over a disjoint
      // range. Readers look up stable keys at the same time — a stable key must never vanish, and no
      // read may throw.
      long[] stable = new long[20_000];
      Object[] stableValues = new Object[stable.length];
      for (int i = 0; i < stable.length; i++) {
         // The largest stable key is 0x10000000000 + 19,999 × 7919. This stays far below the
         // writer's range starting at 0x2_0000000000, so no writer operation touches a stable key.
         stable[i] = 0x10000000000L + i * 7919L;
         stableValues[i] = new Object();
         table.put(stable[i], stableValues[i]);
      }
      AtomicBoolean stop = new AtomicBoolean();
      AtomicLong reads = new AtomicLong();
      Thread[] readers = new Thread[6];
      // One shared slot: if several readers fail, the last write wins. It is read only after join,
      // which makes the write visible.
      Throwable[] failure = new Throwable[1];
      for (int r = 0; r < readers.length; r++) {
         readers[r] = new Thread(() -> {
            try {
               // Each reader has its own Random, so only the main thread uses the seeded one.
               Random rr = new Random();
               long n = 0;
               while (!stop.get()) {
                  int i = rr.nextInt(stable.length);
                  if (table.get(stable[i]) != stableValues[i]) {
                     throw new AssertionError("stable key lost " + i);
                  }
                  n++;
               }
               // Reached only when a reader stops normally; a failed reader adds nothing to the
               // read total.
               reads.addAndGet(n);
            } catch (Throwable t) {
               failure[0] = t;
            }
         });
         readers[r].start();
      }
      long end = System.nanoTime() + 6_000_000_000L;
      long ops = 0;
      while (System.nanoTime() < end) {
         long key = 0x2_0000000000L + random.nextInt(400_000);
         if (random.nextBoolean()) {
            table.put(key, Boolean.TRUE);
         } else {
            table.remove(key);
         }
         ops++;
      }
      // Set stop before joining, or the readers never leave their loop.
      stop.set(true);
      for (Thread t : readers) {
         t.join();
      }
      if (failure[0] != null) {
         throw new AssertionError(failure[0]);
      }
      System.out.println("ok writer ops " + ops + " reads " + reads.get() + " size " + table.size());
   }
}
