/*
 * Presents a SectionTable as a Long2IntOpenHashMap, storing each int boxed as an Integer. A
 * missing key reads as the map's default return value, which is taken from the source map at
 * construction and copied into every snapshot. Single-key calls act on the table directly, while
 * clear, clone and the views work on a snapshot copy.
 */
package com.wellevo.lumenite;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongConsumer;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

/**
 * Long-to-int counterpart of {@link SharedLayerMap}. The source map's {@code defaultReturnValue}
 * is carried over and stands in for missing entries; a put only writes when the value changes.
 */
public final class SharedTopMap extends Long2IntOpenHashMap {

   private final SectionTable table = new SectionTable();

   public SharedTopMap(Long2IntOpenHashMap source) {
      super(0);
      this.defaultReturnValue(source.defaultReturnValue());
      ObjectIterator<Long2IntMap.Entry> it = source.long2IntEntrySet().iterator();

      while (it.hasNext()) {
         Long2IntMap.Entry entry = it.next();
         this.table.put(entry.getLongKey(), entry.getIntValue());
      }
   }

   @Override
   public int get(long key) {
      Object value = this.table.get(key);

      // With a default of -1, get on an absent key returns -1 while containsKey returns false.
      return value == null ? this.defRetValue : (Integer)value;
   }

   @Override
   public int getOrDefault(long key, int dflt) {
      Object value = this.table.get(key);

      return value == null ? dflt : (Integer)value;
   }

   @Override
   public boolean containsKey(long key) {
      return this.table.get(key) != null;
   }

   @Override
   public int put(long key, int value) {
      // old follows get, so an absent key reports the default return value rather than a stored
      // one.
      int old = this.get(key);
      Object current = this.table.get(key);

      // The table is written only for a new key or a changed value; putting 7 over a stored 7
      // leaves the table untouched.
      if (current == null || (Integer)current != value) {
         this.table.put(key, value);
      }

      return old;
   }

   @Override
   public int remove(long key) {
      int old = this.get(key);

      // Unlike SharedLayerMap.remove, the table remove runs even when the key is absent.
      this.table.remove(key);

      return old;
   }

   @Override
   public int size() {
      return this.table.size();
   }

   @Override
   public boolean isEmpty() {
      return this.table.size() == 0;
   }

   @Override
   public void clear() {
      this.snapshot().keySet().forEach((LongConsumer)key -> this.table.remove(key));
   }

   public Long2IntOpenHashMap snapshot() {
      Long2IntOpenHashMap copy = new Long2IntOpenHashMap(this.table.size());
      // Carrying the default over keeps reads of missing keys on the copy consistent with this
      // map.
      copy.defaultReturnValue(this.defRetValue);

      this.table.forEach((key, value) -> copy.put(key, (Integer)value));

      return copy;
   }

   @Override
   public Long2IntOpenHashMap clone() {
      return this.snapshot();
   }

   @Override
   public Long2IntMap.FastEntrySet long2IntEntrySet() {
      return this.snapshot().long2IntEntrySet();
   }

   @Override
   public LongSet keySet() {
      return this.snapshot().keySet();
   }

   @Override
   public IntCollection values() {
      return this.snapshot().values();
   }
}
