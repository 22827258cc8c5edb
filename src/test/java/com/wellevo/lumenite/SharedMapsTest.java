/*
 * Pins the map behaviour that in-place publishing relies on. SharedLayerMap copies its source
 * once, and its put and remove return the previous values. SharedTopMap keeps the source's default
 * value for missing columns in get, put, remove and snapshot.
 */
package com.wellevo.lumenite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Set;

import net.minecraft.world.level.chunk.DataLayer;

import org.junit.jupiter.api.Test;

/** The map semantics that in-place publishing rests on. */
class SharedMapsTest {

  @Test
  void layerMapCopiesItsSourceOnceAndMutatesInPlace() {
    DataLayer a = new DataLayer();
    DataLayer b = new DataLayer();
    Long2ObjectOpenHashMap<DataLayer> source = new Long2ObjectOpenHashMap<>();
    source.put(1L, a);
    SharedLayerMap map = new SharedLayerMap(source);
    // Added after construction, so the map must not see it.
    source.put(2L, b);
    assertSame(a, map.get(1L));
    assertNull(map.get(2L));
    // put returns the value it replaced, and remove returns the value removed.
    assertSame(a, map.put(1L, b));
    assertSame(b, map.remove(1L));
    assertFalse(map.containsKey(1L));
    map.put(3L, a);
    map.put(4L, b);
    assertEquals(Set.of(3L, 4L), Set.copyOf(map.keySet()));
    map.clear();
    assertEquals(0, map.size());
  }

  @Test
  void topMapKeepsTheSourcesDefaultForMissingColumns() {
    Long2IntOpenHashMap source = new Long2IntOpenHashMap();
    // A default of -7, so a missing column is told apart from a stored 0.
    source.defaultReturnValue(-7);
    source.put(5L, 3);
    SharedTopMap map = new SharedTopMap(source);
    assertEquals(3, map.get(5L));
    assertEquals(-7, map.get(6L));
    // An explicit default overrides the source's default.
    assertEquals(9, map.getOrDefault(6L, 9));
    assertEquals(3, map.put(5L, 4));
    assertEquals(-7, map.put(6L, 1));
    assertEquals(4, map.remove(5L));
    // Removing a column that is already gone gives the default.
    assertEquals(-7, map.remove(5L));
    assertEquals(-7, map.snapshot().get(5L));
    // Only column 6 remains once column 5 is removed.
    assertEquals(1, map.size());
  }
}
