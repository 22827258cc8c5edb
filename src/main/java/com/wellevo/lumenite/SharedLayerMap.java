/*
 * Presents a SectionTable as a Long2ObjectOpenHashMap of DataLayer values, so code typed against
 * the fastutil map reads and writes the table. Single-key calls read or change the table in place.
 * Clear, clone and the entry, key and value views first copy the table into an ordinary map
 * through snapshot, so changes made to a returned view or clone reach only that copy.
 */
package com.wellevo.lumenite;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongConsumer;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectCollection;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.world.level.chunk.DataLayer;

/**
 * A drop-in replacement for a section-keyed layer map whose entries live in a {@link SectionTable}.
 * Lookups and single-key mutations go straight to the table; views, copies and clear work on a
 * snapshot of it.
 */
public final class SharedLayerMap extends Long2ObjectOpenHashMap<DataLayer> {

   /**
    * The overridden methods keep their entries here rather than in the inherited hash storage,
    * which super(0) creates at its smallest size.
    */
   private final SectionTable table = new SectionTable();

   public SharedLayerMap(Long2ObjectOpenHashMap<DataLayer> source) {
      super(0);
      ObjectIterator<Long2ObjectMap.Entry<DataLayer>> it = source.long2ObjectEntrySet().iterator();

      while (it.hasNext()) {
         Long2ObjectMap.Entry<DataLayer> entry = it.next();
         // Entries are copied once at construction, so later changes to source are not seen by
         // this map.
         this.table.put(entry.getLongKey(), entry.getValue());
      }
   }

   @Override
   public DataLayer get(long key) {
      return (DataLayer)this.table.get(key);
   }

   @Override
   public DataLayer getOrDefault(long key, DataLayer dflt) {
      DataLayer v = this.get(key);

      return v == null ? dflt : v;
   }

   @Override
   public boolean containsKey(long key) {
      return this.table.get(key) != null;
   }

   @Override
   public DataLayer put(long key, DataLayer layer) {
      // The previous value is read before the write so that the usual previous-value-or-null
      // result can be returned.
      DataLayer old = this.get(key);

      this.table.put(key, layer);

      return old;
   }

   @Override
   public DataLayer remove(long key) {
      DataLayer old = this.get(key);

      // An absent key returns null without calling the table.
      if (old != null) {
         this.table.remove(key);
      }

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
      // Keys come from a snapshot so the table is not changed while its own forEach is running;
      // each key is then removed one at a time.
      this.snapshot().keySet().forEach((LongConsumer)key -> this.table.remove(key));
   }

   public Long2ObjectOpenHashMap<DataLayer> snapshot() {
      Long2ObjectOpenHashMap<DataLayer> copy = new Long2ObjectOpenHashMap<>(this.table.size());

      this.table.forEach((key, value) -> copy.put(key, (DataLayer)value));

      return copy;
   }

   @Override
   public Long2ObjectOpenHashMap<DataLayer> clone() {
      return this.snapshot();
   }

   @Override
   public Long2ObjectMap.FastEntrySet<DataLayer> long2ObjectEntrySet() {
      return this.snapshot().long2ObjectEntrySet();
   }

   @Override
   public LongSet keySet() {
      return this.snapshot().keySet();
   }

   @Override
   public ObjectCollection<DataLayer> values() {
      return this.snapshot().values();
   }
}
