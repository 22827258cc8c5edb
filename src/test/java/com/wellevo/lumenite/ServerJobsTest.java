/*
 * Drives the server-side light jobs through a dedicated-server host started once for the class,
 * issuing console commands and reading their output and results. It checks initial lighting
 * against the vanilla oracle on two seeds, relighting after block changes, unload and reload,
 * publishing while another thread reads, mismatch reporting, stats, relight and recheck, and the
 * behaviour when a conflicting mod is present or the server has stopped. assertVerified and ground
 * are also used by ClientJobsTest with its own host. Tests share one world, so a test that changes
 * light restores it or tolerates earlier changes, for example by checking ticket counts with >=
 * 81.
 */
package com.wellevo.lumenite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lumenite.mixin.LevelLightEngineAccessor;
import com.wellevo.lumenite.mixin.LightEngineAccessor;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The server jobs, through the stand-in launcher's dedicated server as the game drives it. */
class ServerJobsTest {
  /**
   * Group 1 is the chunks lit by the oracle, group 2 the chunks compared, and groups 3 and 4 the
   * block and sky mismatches.
   */
  private static final Pattern SUMMARY = Pattern.compile(
      "vanilla oracle lit (\\d+) chunks in \\d+ ms; compared (\\d+) chunks: block mismatches (\\d+), sky mismatches (\\d+)");

  private static Host host;

  @BeforeAll
  static void start() throws Exception {
    Host.constructMod(Set.of());
    host = Host.start(1, 4);
  }

  @AfterAll
  static void stop() {
    host.stop();
  }

  private static Host.Output run(String line) {
    return host.command(line);
  }

  /** Runs a verify and checks that it found no mismatch. */
  static void assertVerified(Host on, String line) {
    Host.Output output = on.command(line);
    Matcher summary = SUMMARY.matcher(output.lines().get(0));
    assertTrue(summary.matches(), output.text());
    // The verify result must be 0; verifyPrintsSamplesAndCountsMismatches shows it equals block
    // plus sky mismatches.
    assertEquals("0 0", summary.group(3) + " " + summary.group(4), output.text());
    assertEquals(0, output.result());
  }

  /** Block and sky light read with the host's light command. */
  private static int[] light(BlockPos pos) {
    // find rather than matches, because the command output may carry other text.
    Matcher m = Pattern.compile("block light (\\d+), sky light (\\d+)").matcher(run("light " + coords(pos)).text());
    assertTrue(m.find());
    return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
  }

  private static String coords(BlockPos pos) {
    return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
  }

  private static boolean air(BlockPos pos) {
    return host.level().m_8055_(pos).m_60795_();
  }

  /** The highest non-air block of a column on the server. */
  static int ground(Host on, int x, int z) {
    // Scans down from y 200 and stops at the first non-air block.
    int y = 200;
    while (on.level().m_8055_(new BlockPos(x, y, z)).m_60795_()) {
      y--;
    }
    return y;
  }

  @Test
  void modLoadsAndItsCommandsReachTheConsole() {
    Host.Output stats = run("lumenite stats");
    assertEquals(1, stats.result());
    assertTrue(stats.lines().get(0).contains("chunk lights"), stats.text());
    assertTrue(SUMMARY.matcher(run("lumenite verify 1").lines().get(0)).matches());
    // The extra argument is the permission level; at 0 the lumenite root is not usable, so the
    // command reads as unknown.
    Host.Output denied = host.command("lumenite stats", 0);
    assertEquals("Unknown or incomplete command, see below for error", denied.lines().get(0));
  }

  @Test
  void conflictingModDisablesTheCommands() throws Exception {
    // The child runs the same java executable with the same -javaagent arguments and classpath,
    // launching with starlight as an installed mod.
    List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java")));
    ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
        .filter(arg -> arg.startsWith("-javaagent")).forEach(command::add);
    command.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.Launcher", "--radius=1",
        "--mods=starlight"));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Closing stdin after "stop" ends the child's console input.
    process.getOutputStream().write("lumenite stats\nstop\n".getBytes(StandardCharsets.UTF_8));
    process.getOutputStream().close();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The output is read on another thread, so a full pipe cannot block the child before waitFor
    // returns.
    CompletableFuture<Void> read = CompletableFuture.runAsync(() -> {
      try {
        process.getInputStream().transferTo(out);
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
    });
    assertTrue(process.waitFor(120, TimeUnit.SECONDS));
    read.get(10, TimeUnit.SECONDS);
    String text = out.toString(StandardCharsets.UTF_8);
    assertTrue(text.contains("Lumenite is disabled: another light engine mod (starlight) is installed"), text);
    // The echoed prompt followed by "Unknown or incomplete command" shows the lumenite commands
    // were never registered.
    assertTrue(text.contains("> lumenite stats\nUnknown or incomplete command"), text);
  }

  @Test
  void everyLoadedChunkIsLitAndMatchesTheOracleOnTwoSeeds() {
    ServerLevel level = host.level();
    assertTrue(level.m_7726_().loaded().stream().allMatch(LevelChunk::isLightCorrect));
    // A radius-4 world loads 9 by 9 = 81 chunks. Other tests in the class may add tickets, so at
    // least 81 is required here, while the fresh host below must give exactly 81.
    assertTrue(level.m_7726_().chunkMap.releasedLightTickets() >= 81);
    assertVerified(host, "lumenite verify 4");
    Host other = Host.start(2, 4);
    try {
      assertEquals(81, other.level().m_7726_().chunkMap.releasedLightTickets());
      assertVerified(other, "lumenite verify 4");
    } finally {
      other.stop();
    }
  }

  @Test
  void blockChangesAreRelit() {
    // A cave: air with stone below and air above, lit by nothing.
    BlockPos cave = null;
    // i & 15 is x, i >> 4 & 15 is z and i / 256 - 50 is y, which covers y -50..39. For example, i
    // 300 gives (12, -49, 2).
    for (int i = 0; cave == null && i < 256 * 90; i++) {
      BlockPos pos = new BlockPos(i & 15, i / 256 - 50, i >> 4 & 15);
      if (air(pos) && air(new BlockPos(pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_()))
          && !air(new BlockPos(pos.m_123341_(), pos.m_123342_() - 1, pos.m_123343_()))
          && host.level().m_5518_().m_75814_(LightLayer.BLOCK).m_7768_(pos) == 0) {
        cave = pos;
      }
    }
    assertNotNull(cave);
    BlockPos above = new BlockPos(cave.m_123341_(), cave.m_123342_() + 1, cave.m_123343_());
    run("setblock " + coords(cave) + " glowstone");
    // The glowstone emits 15, so the block above reads 14. Stone placed there next must read 0.
    assertEquals(14, light(above)[0]);
    assertVerified(host, "lumenite verify 2");
    run("setblock " + coords(above) + " stone");
    assertEquals(0, light(above)[0]);
    assertVerified(host, "lumenite verify 2");

    // A roof over open ground, then its removal.
    int top = Math.max(ground(host, 8, 8), Math.max(ground(host, 7, 8), ground(host, 9, 8)));
    BlockPos under = new BlockPos(8, top + 1, 8);
    assertEquals(15, light(under)[1]);
    // A 7 by 7 stone roof two blocks above the probe, centred on column (8, 8).
    for (int x = 5; x <= 11; x++) {
      for (int z = 5; z <= 11; z++) {
        run("setblock " + x + " " + (top + 3) + " " + z + " stone");
      }
    }
    assertTrue(light(under)[1] < 15);
    assertVerified(host, "lumenite verify 2");
    for (int x = 5; x <= 11; x++) {
      for (int z = 5; z <= 11; z++) {
        run("setblock " + x + " " + (top + 3) + " " + z + " air");
      }
    }
    assertEquals(15, light(under)[1]);
    assertVerified(host, "lumenite verify 2");
  }

  @Test
  void chunksUnloadAndReloadWithTheirLight() {
    BlockPos probe = new BlockPos(-20, ground(host, -20, -20) + 1, -20);
    int[] before = light(probe);
    int tickets = host.level().m_7726_().chunkMap.releasedLightTickets();
    // Moving far away unloads chunk (0, 0), shown by the null lookup.
    run("tp 400 400");
    assertEquals(null, host.level().m_7726_().m_7131_(0, 0));
    run("tp 0 0");
    assertNotNull(host.level().m_7726_().m_7131_(0, 0));
    // The round trip adds 162 = 2 × 81 released tickets, one full radius-4 load at each end.
    assertEquals(tickets + 162, host.level().m_7726_().chunkMap.releasedLightTickets());
    // The light read before unloading must survive the reload unchanged.
    assertEquals(Arrays.toString(before), Arrays.toString(light(probe)));
    assertVerified(host, "lumenite verify 4");
  }

  @Test
  void publishingKeepsOneVisibleMapWithSharedMapsAndReadsNeverFail() throws Exception {
    LevelLightEngine engine = host.level().m_5518_();
    LayerLightSectionStorage<?> sky = ((LightEngineAccessor) ((LevelLightEngineAccessor) engine).lumenite$skyEngine()).lumenite$storage();
    // Reaches the sky storage's visible map reflectively and checks that its inner maps are the
    // shared map types.
    Field visible = LayerLightSectionStorage.class.getDeclaredField("f_75731_");
    visible.setAccessible(true);
    Object before = visible.get(sky);
    Field map = before.getClass().getSuperclass().getDeclaredField("map");
    map.setAccessible(true);
    Field tops = before.getClass().getDeclaredField("topSections");
    tops.setAccessible(true);
    assertTrue(map.get(before) instanceof SharedLayerMap);
    assertTrue(tops.get(before) instanceof SharedTopMap);

    AtomicBoolean reading = new AtomicBoolean(true);
    List<Throwable> failures = new ArrayList<>();
    // Sweeps x = i % 48 - 24, y = i % 200 - 64 and z = i / 48 % 48 - 24. The first throwable is
    // recorded and ends the thread; the list is read only after join.
    Thread reader = new Thread(() -> {
      BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
      for (int i = 0; reading.get(); i++) {
        try {
          pos.m_122178_(i % 48 - 24, i % 200 - 64, i / 48 % 48 - 24);
          engine.m_75814_(LightLayer.SKY).m_7768_(pos);
          engine.m_75814_(LightLayer.BLOCK).m_7768_(pos);
        } catch (Throwable t) {
          failures.add(t);
          return;
        }
      }
    });
    reader.start();
    run("lumenite relight 3");
    assertVerified(host, "lumenite verify 3");
    reading.set(false);
    reader.join();
    assertEquals(List.of(), failures);
    // The same visible-map object after a relight shows publishing changed the map in place rather
    // than swapping it.
    assertSame(before, visible.get(sky));
  }

  @Test
  void verifyPrintsSamplesAndCountsMismatches() {
    // Section y -4 holds blocks -64..-49. 0xFF sets both 4-bit cells of every byte to 15, so every
    // block-light cell reads 15.
    SectionPos section = SectionPos.m_123173_(0, -4, 0);
    byte[] bright = new byte[2048];
    Arrays.fill(bright, (byte) 0xFF);
    ThreadedLevelLightEngine engine = host.level().m_7726_().m_7827_();
    // A copy of the original layer, queued back at the end so later tests verify clean.
    DataLayer original = engine.visibleLayer(LightLayer.BLOCK, section).copy();
    engine.queueSectionData(LightLayer.BLOCK, section, new DataLayer(bright));
    run("light 0 -60 0");
    Host.Output output = run("lumenite verify 2");
    Matcher summary = SUMMARY.matcher(output.lines().get(0));
    assertTrue(summary.matches(), output.text());
    int block = Integer.parseInt(summary.group(3));
    assertTrue(block > 0);
    assertEquals(block + Integer.parseInt(summary.group(4)), output.result());
    // The summary plus five more lines; the first sample is the section's lowest corner, reading
    // 15 here against the oracle's 0.
    assertEquals(6, output.lines().size(), output.text());
    assertTrue(output.lines().get(1).startsWith("BLOCK 0,-64,0 lumenite=15 vanilla=0"), output.text());
    engine.queueSectionData(LightLayer.BLOCK, section, original);
    run("light 0 -60 0");
    assertVerified(host, "lumenite verify 2");
  }

  @Test
  void statsCountChunksBlockUpdatesAndUncachedBlocks() {
    BlockPos pos = new BlockPos(-8, ground(host, -8, -8) + 2, -8);
    run("setblock " + coords(pos) + " torch");
    Host.Output stats = run("lumenite stats");
    Matcher counts = Pattern.compile("(\\d+) chunk lights, .*; (\\d+) block updates, .*").matcher(stats.lines().get(0));
    assertTrue(counts.matches(), stats.text());
    assertTrue(Long.parseLong(counts.group(1)) >= 81 && Long.parseLong(counts.group(2)) > 0, stats.text());
    // Exactly one of twelve blocks must be listed as uncached, grouped under one namespace.
    assertEquals("uncached block light: 1 of 12 blocks {standin=1}", stats.lines().get(1));
  }

  @Test
  void relightAndRecheckHandBackTheChunksInRange() {
    Host.Output relight = run("lumenite relight 2");
    // Radius 2 covers 5 by 5 = 25 chunks, and the command's result is that count.
    assertEquals(List.of("relighting 25 chunks"), relight.lines());
    assertEquals(25, relight.result());
    assertEquals(List.of("relighting 25 chunks"), run("lumenite recheck 2").lines());
    assertVerified(host, "lumenite verify 3");
    // Position 17 is where "0" starts: "lumenite " is 9 characters and "relight " adds 8.
    assertEquals("Integer must not be less than 1, found 0 at position 17: ...e relight <--[HERE]",
        run("lumenite relight 0").lines().get(0));
    assertEquals("Unknown or incomplete command, see below for error", run("lumenite relight").lines().get(0));
  }

  @Test
  void dedicatedServerHasNoClientMixinOrClientCommand() {
    // Method names added by the mixins: the client-side one must be absent on a dedicated server
    // and the server-side one present.
    assertFalse(Arrays.stream(LevelLightEngine.class.getDeclaredMethods())
        .anyMatch(method -> method.getName().contains("lumenite$sectionReceived")));
    assertTrue(Arrays.stream(ThreadedLevelLightEngine.class.getDeclaredMethods())
        .anyMatch(method -> method.getName().contains("lumenite$sectionLoaded")));
    assertEquals("Unknown or incomplete command, see below for error", run("lumeniteclient verify").lines().get(0));
  }

  @Test
  void stoppingTheServerClosesTheEngine() throws Exception {
    Host other = Host.start(3, 1);
    LevelLighting lighting = ((LightingHost) other.level().m_5518_()).lumenite$lighting();
    LevelChunk chunk = other.level().m_7726_().m_7131_(0, 0);
    other.stop();
    // The engine is closed by the stop, so a chunk light requested afterwards must still be
    // pending 500 ms later.
    CompletableFuture<?> future = lighting.lightChunk(chunk, true);
    Thread.sleep(500);
    assertFalse(future.isDone());
  }
}
