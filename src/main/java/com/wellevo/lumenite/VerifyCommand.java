/*
 * Registers the lumenite command tree and implements its handlers. verify collects the loaded
 * chunks in a square around the source and has a freshly built LevelLightEngine light them from
 * the same chunks and level. It then compares both light layers cell by cell against the level's
 * live engine over every chunk whose eight neighbours are also loaded. The first few differences
 * per layer are described in detail, and all output is sent to the source and the log. relight and
 * recheck pass each loaded chunk of the square to the level's light handling, and stats prints
 * engine statistics and a count of blocks that PositionIndependence rejects.
 */
package com.wellevo.lumenite;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The {@code /lumenite} commands: {@code verify} lights the loaded area through Minecraft's own
 * {@link LevelLightEngine} and compares it cell by cell with the live light, {@code stats} reports
 * engine statistics, and {@code relight} / {@code recheck} re-light the loaded chunks around the source.
 */
public final class VerifyCommand {

   /**
    * Only static members; no instances are made.
    */
   private VerifyCommand() {
   }

   /**
    * verify uses a radius of 8 when none is given. Every radius argument is limited to 1..32 by
    * IntegerArgumentType, and relight and recheck both call relight, differing only in the
    * keepLight flag (false and true).
    */
   public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
      dispatcher.register(Commands.m_82127_("lumenite").requires(s -> s.m_6761_(2))
         .then(Commands.m_82127_("verify")
            .executes(ctx -> verify(ctx.getSource(), 8))
            .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 32))
               .executes(ctx -> verify(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius")))))
         .then(Commands.m_82127_("stats").executes(ctx -> {
            // The object reached through the source is cast to LightingHost, so it must implement
            // that interface or the cast throws ClassCastException.
            String stats = ((LightingHost)ctx.getSource().m_81372_().m_7726_().m_7827_()).lumenite$lighting().stats();
            ctx.getSource().m_288197_(() -> Component.m_237113_(stats), false);
            // This walks the whole block registry on every call to stats.
            String uncached = uncachedBlocks();
            ctx.getSource().m_288197_(() -> Component.m_237113_(uncached), false);
            return 1;
         }))
         .then(Commands.m_82127_("relight")
            .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 32))
               .executes(ctx -> relight(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), false))))
         .then(Commands.m_82127_("recheck")
            .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 32))
               .executes(ctx -> relight(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), true)))));
   }

   /**
    * Counts the registered blocks that {@link PositionIndependence} does not accept, grouped by
    * registry namespace.
    */
   private static String uncachedBlocks() {
      // TreeMap keeps namespaces in sorted order in the printed map.
      Map<String, Integer> byMod = new TreeMap<>();
      int total = 0;
      int uncached = 0;

      for (Block block : BuiltInRegistries.f_256975_) {
         total++;
         if (!PositionIndependence.check(block)) {
            uncached++;
            // merge starts a namespace at 1 and adds 1 for each further rejected block, so two
            // rejected blocks from one namespace give ns=2.
            byMod.merge(BuiltInRegistries.f_256975_.m_7981_(block).m_135827_(), 1, Integer::sum);
         }
      }

      // Example result: "uncached block light: 3 of 1000 blocks {a=1, b=2}".
      return "uncached block light: " + uncached + " of " + total + " blocks " + byMod;
   }

   /**
    * Hands every loaded chunk within {@code radius} of the source back to the level's light engine
    * for lighting, passing {@code keepLight} through.
    */
   private static int relight(CommandSourceStack source, int radius, boolean keepLight) {
      ServerLevel level = source.m_81372_();
      ServerChunkCache cache = level.m_7726_();
      ChunkPos centre = new ChunkPos(BlockPos.m_274446_(source.m_81371_()));
      int count = 0;

      // The square covers (2 * radius + 1)^2 chunk positions, so radius 1 gives 9, and positions
      // with no chunk are skipped and not counted.
      for (int x = centre.f_45578_ - radius; x <= centre.f_45578_ + radius; x++) {
         for (int z = centre.f_45579_ - radius; z <= centre.f_45579_ + radius; z++) {
            LevelChunk chunk = cache.m_7131_(x, z);
            if (chunk != null) {
               cache.m_7827_().m_9353_(chunk, keepLight);
               count++;
            }
         }
      }

      // count is reassigned in the loop, so the lambda captures this effectively final copy
      // instead.
      int total = count;
      source.m_288197_(() -> Component.m_237113_("relighting " + total + " chunks"), false);

      // The command result is the number of chunks handed over, so 0 when none are loaded.
      return count;
   }

   private static int verify(CommandSourceStack source, int radius) {
      // Uses the source's own level and that level's chunk source.
      return verify(source, radius, source.m_81372_(), source.m_81372_().m_7726_());
   }

   /** Compares the live light of {@code level} around the source with a vanilla oracle over the chunks of {@code cache}. */
   static int verify(CommandSourceStack source, int radius, Level level, ChunkSource cache) {
      // loaded holds the packed position of each chunk found, so the neighbour test below can ask
      // about positions inside or outside the square.
      ChunkPos centre = new ChunkPos(BlockPos.m_274446_(source.m_81371_()));
      List<LevelChunk> chunks = new ArrayList<>();
      Set<Long> loaded = new HashSet<>();

      for (int x = centre.f_45578_ - radius; x <= centre.f_45578_ + radius; x++) {
         for (int z = centre.f_45579_ - radius; z <= centre.f_45579_ + radius; z++) {
            LevelChunk chunk = cache.m_7131_(x, z);
            if (chunk != null) {
               chunks.add(chunk);
               loaded.add(ChunkPos.m_45589_(x, z));
            }
         }
      }

      // The oracle engine reads chunks through the same chunk source and blocks through the same
      // level as the live one, so both see identical terrain.
      LightChunkGetter getter = new LightChunkGetter() {
         @Override
         public LightChunk m_6196_(int x, int z) {
            return cache.m_6196_(x, z);
         }

         @Override
         public BlockGetter m_7653_() {
            return level;
         }
      };

      // oracleMillis covers building the oracle, the per-section and per-chunk setup calls and the
      // drain loop below.
      long start = System.nanoTime();
      LevelLightEngine vanilla = new LevelLightEngine(getter, true, level.m_6042_().f_223549_());

      for (LevelChunk chunk : chunks) {
         LevelChunkSection[] sections = chunk.m_7103_();

         for (int i = 0; i < sections.length; i++) {
            if (!sections[i].m_188008_()) {
               vanilla.m_6191_(SectionPos.m_123196_(chunk.m_7697_(), chunk.m_151568_(i)), false);
            }
         }
      }

      for (LevelChunk chunk : chunks) {
         vanilla.m_142519_(chunk.m_7697_());
      }

      // The second call repeats as long as the first returns true, and the comparison runs only
      // after the loop ends.
      while (vanilla.m_75808_()) {
         vanilla.m_9323_();
      }

      long oracleMillis = (System.nanoTime() - start) / 1_000_000;

      LevelLightEngine live = level.m_5518_();
      int compared = 0;
      int[] mismatches = new int[2];
      List<String> samples = new ArrayList<>();
      BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

      // Chunks on the outer ring of the square never have all eight neighbours loaded, so with
      // radius 8 at most 15 x 15 = 225 of the 289 positions are compared.
      for (LevelChunk chunk : chunks) {
         ChunkPos cp = chunk.m_7697_();
         boolean interior = true;

         // Only chunks whose eight neighbours are loaded too are compared.
         for (int dx = -1; dx <= 1 && interior; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
               if (!loaded.contains(ChunkPos.m_45589_(cp.f_45578_ + dx, cp.f_45579_ + dz))) {
                  interior = false;
                  // break leaves only the dz loop; the && interior test in the dx loop's condition
                  // stops the outer loop.
                  break;
               }
            }
         }

         if (!interior) {
            continue;
         }

         // compared counts chunks, not cells.
         compared++;

         for (LightLayer layer : LightLayer.values()) {
            LayerLightEventListener ours = live.m_75814_(layer);
            LayerLightEventListener theirs = vanilla.m_75814_(layer);

            // y runs from 16 below the first bound to 16 past the second, so cells just outside
            // the two bounds are compared as well.
            for (int y = level.m_141937_() - 16; y < level.m_151558_() + 16; y++) {
               for (int z = cp.m_45605_(); z <= cp.m_45609_(); z++) {
                  for (int x = cp.m_45604_(); x <= cp.m_45608_(); x++) {
                     pos.m_122178_(x, y, z);
                     int a = ours.m_7768_(pos);
                     int b = theirs.m_7768_(pos);

                     if (a != b) {
                        // Only the first five mismatches of each layer build a sample, but every
                        // mismatch is still counted below.
                        if (mismatches[layer.ordinal()] < 5) {
                           StringBuilder sample = new StringBuilder(layer + " " + x + "," + y + "," + z
                              + " lumenite=" + a + " vanilla=" + b + " " + level.m_8055_(pos).m_60734_().m_49954_().getString());

                           // Each of the six neighbours is appended as live/oracle light plus its
                           // block name.
                           for (Direction direction : Direction.values()) {
                              BlockPos n = pos.m_121945_(direction);
                              sample.append(" | ").append(direction.m_122433_()).append(' ')
                                 .append(ours.m_7768_(n)).append('/').append(theirs.m_7768_(n))
                                 .append(' ').append(level.m_8055_(n).m_60734_().m_49954_().getString());
                           }

                           SectionPos section = SectionPos.m_123199_(pos);
                           sample.append(" | section live=").append(live.m_75816_(layer, section))
                              .append(" oracle=").append(vanilla.m_75816_(layer, section));
                           sample.append(" lowestSource=").append(chunk.m_284400_().m_284402_(x & 15, z & 15));

                           // For the first mismatch of a layer, follow the brightest vanilla neighbour
                           // back towards the source while the two engines still disagree.
                           if (mismatches[layer.ordinal()] == 0) {
                              // mismatches is still 0 here because the increment comes after this
                              // block, so only a layer's first mismatch gets the trace.
                              BlockPos cursor = pos.m_7949_();

                              // The walk takes at most 16 steps and stops as soon as both engines
                              // agree at the cursor.
                              for (int step = 0; step < 16 && ours.m_7768_(cursor) != theirs.m_7768_(cursor); step++) {
                                 BlockPos best = cursor;

                                 for (Direction direction : Direction.values()) {
                                    BlockPos n = cursor.m_121945_(direction);
                                    // Strict comparison means a neighbour must be brighter than
                                    // the current best, so on equal values the earlier candidate
                                    // or the cursor itself is kept.
                                    if (theirs.m_7768_(n) > theirs.m_7768_(best)) {
                                       best = n;
                                    }
                                 }

                                 // No neighbour is brighter in the oracle, so there is nothing
                                 // further to follow; for example, a cursor at 12 with all
                                 // neighbours at 12 or below ends the trace.
                                 if (best.equals(cursor)) {
                                    break;
                                 }

                                 cursor = best;
                                 sample.append(" >> ").append(cursor.m_123341_()).append(',').append(cursor.m_123342_()).append(',')
                                    .append(cursor.m_123343_()).append(' ').append(level.m_8055_(cursor).m_60734_().m_49954_().getString())
                                    .append(" opacity ").append(level.m_8055_(cursor).m_60739_(level, cursor))
                                    .append(" emits ").append(level.m_8055_(cursor).getLightEmission(level, cursor))
                                    .append(' ').append(ours.m_7768_(cursor)).append('/').append(theirs.m_7768_(cursor))
                                    .append(" section ").append(live.m_75816_(layer, SectionPos.m_123199_(cursor)));
                              }
                           }

                           samples.add(sample.toString());
                        }

                        // Indexing by ordinal relies on LightLayer having exactly the two values
                        // SKY and BLOCK.
                        mismatches[layer.ordinal()]++;
                     }
                  }
               }
            }
         }
      }

      // Example: "vanilla oracle lit 289 chunks in 540 ms; compared 225 chunks: block mismatches
      // 0, sky mismatches 3".
      String summary = "vanilla oracle lit " + chunks.size() + " chunks in " + oracleMillis + " ms; compared "
         + compared + " chunks: block mismatches " + mismatches[LightLayer.BLOCK.ordinal()] + ", sky mismatches "
         + mismatches[LightLayer.SKY.ordinal()];

      source.m_288197_(() -> Component.m_237113_(summary), false);

      for (String sample : samples) {
         source.m_288197_(() -> Component.m_237113_(sample), false);
      }

      Lumenite.LOGGER.info(summary);
      samples.forEach(Lumenite.LOGGER::info);

      // The command result is the total mismatch count over both layers, so a matching area
      // returns 0.
      return mismatches[0] + mismatches[1];
   }
}
