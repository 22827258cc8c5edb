package com.wellevo.lumenite;

import it.unimi.dsi.fastutil.HashCommon;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.function.BiConsumer;

/**
 * An open-addressing table from long keys to objects with lock-free reads.
 *
 * <p>Readers probe with acquire loads and never lock; writers must not run concurrently with each
 * other. Removals tombstone; growing builds a complete new table and publishes it with a single
 * volatile write.
 */
final class SectionTable {
  /**
   * Tombstone: keeps a removed slot non-null so that probe chains passing through it stay intact.
   */
  private static final Object REMOVED = new Object();
  private static final VarHandle VALUES =
      MethodHandles.arrayElementVarHandle(Object[].class);

  private static final class Table {
    final long[] keys;
    final Object[] values;
    final int mask;
    /**
     * Counts occupied slots, tombstones included; live counts only current entries.
     */
    int used;

    Table(int capacity) {
      keys = new long[capacity];
      values = new Object[capacity];
      mask = capacity - 1;
    }
  }

  private volatile Table table = new Table(16);
  private int live;

  /** Lock-free; safe from any thread. */
  Object get(long key) {
    Table t = table;
    int i = (int) HashCommon.mix(key) & t.mask;
    while (true) {
      Object value = VALUES.getAcquire(t.values, i);
      // An empty slot ends the probe, meaning the key is absent.
      if (value == null) return null;
      // The key is read after the acquire load, and put writes it before the release store, so a
      // seen value always comes with its key.
      if (t.keys[i] == key) return value == REMOVED ? null : value;
      i = (i + 1) & t.mask;
    }
  }

  /** Writer side. */
  void put(long key, Object value) {
    Table t = table;
    int i = (int) HashCommon.mix(key) & t.mask;
    while (true) {
      Object old = t.values[i];
      if (old == null) {
        // used counts tombstones too, so they also force a rebuild, which drops them. With 16
        // slots, the ninth occupied slot triggers it.
        if ((t.used + 1) * 2 > t.keys.length) { // keep the table at most half full
          // The new table gets four slots per expected entry: 9 entries give 64 slots.
          t = rebuild(live + 1);
          i = (int) HashCommon.mix(key) & t.mask;
          while (t.values[i] != null) i = (i + 1) & t.mask;
        }
        t.keys[i] = key;
        VALUES.setRelease(t.values, i, value);
        t.used++;
        live++;
        return;
      }
      if (t.keys[i] == key) {
        // Reusing this key's tombstone revives it without taking a new slot.
        if (old == REMOVED) live++;
        VALUES.setRelease(t.values, i, value);
        return;
      }
      i = (i + 1) & t.mask;
    }
  }

  /** Writer side. */
  void remove(long key) {
    Table t = table;
    int i = (int) HashCommon.mix(key) & t.mask;
    while (true) {
      Object old = t.values[i];
      if (old == null) return;
      if (t.keys[i] == key) {
        if (old != REMOVED) {
          VALUES.setRelease(t.values, i, REMOVED);
          live--;
        }
        return;
      }
      i = (i + 1) & t.mask;
    }
  }

  /** Writer side. */
  int size() {
    return live;
  }

  /** Lock-free walk over the current table. */
  void forEach(BiConsumer<Long, Object> action) {
    Table t = table;
    for (int i = 0; i < t.keys.length; i++) {
      Object value = VALUES.getAcquire(t.values, i);
      if (value != null && value != REMOVED) action.accept(t.keys[i], value);
    }
  }

  private Table rebuild(int expected) {
    Table old = table;
    Table fresh = new Table(Math.max(16, HashCommon.nextPowerOfTwo(expected * 4)));
    for (int j = 0; j < old.keys.length; j++) {
      Object value = old.values[j];
      if (value == null || value == REMOVED) continue;
      int i = (int) HashCommon.mix(old.keys[j]) & fresh.mask;
      while (fresh.values[i] != null) i = (i + 1) & fresh.mask;
      fresh.keys[i] = old.keys[j];
      // Plain writes suffice, because readers cannot see fresh until the volatile write below.
      fresh.values[i] = value;
      fresh.used++;
    }
    // Readers still holding the old table keep a consistent, if stale, view.
    table = fresh;
    return fresh;
  }
}
