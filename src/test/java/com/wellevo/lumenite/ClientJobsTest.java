/*
 * Runs the client-side light jobs on a singleplayer host started once for the class. It checks
 * three things: the client's own lighting relights a placed lamp and a stone roof, the client
 * verify command parses and works alongside server commands, and a client started with the
 * vanillaclient property has no lighting of its own yet still matches the oracle.
 */
package com.wellevo.lumenite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Host;

/**
 * The client jobs, through the stand-in launcher's singleplayer run (client dist). The vanilla
 * client's world comes last: a game has one client, and the newest world's is it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {
  private static Host host;

  @BeforeAll
  static void start() throws Exception {
    Host.constructMod(Set.of());
    host = Host.start(1, 3);
  }

  @AfterAll
  static void stop() {
    host.stop();
  }

  @Test
  void clientLightsItsOwnBlockChecksAndTakesTheServersSections() {
    ServerJobsTest.assertVerified(host, "lumeniteclient verify 2");
    // The client engine must carry its own LevelLighting here; the vanilla-client test expects
    // null instead.
    LevelLighting client = ((LightingHost) host.clientLevel().m_5518_()).lumenite$lighting();
    assertNotNull(client);
    // Three above ground keeps the lamp in open air above the surface.
    int top = ServerJobsTest.ground(host, 4, 4) + 3;
    BlockPos lamp = new BlockPos(4, top, 4);
    host.command("setblock 4 " + top + " 4 glowstone");
    // Glowstone emits 15, so the block beside it reads 14.
    assertEquals(14, host.clientLevel().m_5518_().m_75814_(LightLayer.BLOCK).m_7768_(new BlockPos(5, top, 4)));
    // Exactly one block update must appear in the client's own stats, counted by its own lighting.
    assertTrue(client.stats().contains(" 1 block updates"), client.stats());
    ServerJobsTest.assertVerified(host, "lumeniteclient verify 2");
    // A 5 by 5 stone roof two blocks above the lamp's cell, so the removed lamp's cell is shaded
    // from the sky.
    for (int x = 2; x <= 6; x++) {
      for (int z = 2; z <= 6; z++) {
        host.command("setblock " + x + " " + (top + 2) + " " + z + " stone");
      }
    }
    host.command("setblock 4 " + top + " 4 air");
    assertEquals(0, host.clientLevel().m_5518_().m_75814_(LightLayer.BLOCK).m_7768_(lamp));
    // Sky light below 15 shows that the roof's shade reached the client's light.
    assertTrue(host.clientLevel().m_5518_().m_75814_(LightLayer.SKY).m_7768_(lamp) < 15);
    ServerJobsTest.assertVerified(host, "lumeniteclient verify 2");
  }

  @Test
  void clientVerifyPrintsTheSummaryAndServerCommandsStillReachTheServer() {
    ServerJobsTest.assertVerified(host, "lumeniteclient verify");
    ServerJobsTest.assertVerified(host, "lumeniteclient verify 1");
    // The argument accepts 1..32. Position 22 is where "0" starts: "lumeniteclient " is 15
    // characters and "verify " adds 7.
    assertEquals("Integer must not be less than 1, found 0 at position 22: ...nt verify <--[HERE]",
        host.command("lumeniteclient verify 0").lines().get(0));
    // The server's lumenite root must still reach the server, because the client registers only
    // lumeniteclient.
    assertTrue(host.command("lumenite stats").lines().get(0).contains("chunk lights"));
  }

  @Test
  @Order(2)
  void vanillaClientTakesItsLightFromTheServerAlone() {
    // The property is set only for this start and cleared in finally, so no later host starts as a
    // vanilla client, even if this start throws.
    System.setProperty("lumenite.vanillaclient", "true");
    Host vanilla;
    try {
      vanilla = Host.start(2, 2);
    } finally {
      System.clearProperty("lumenite.vanillaclient");
    }
    try {
      // No LevelLighting on the client engine, so any light it shows came from the server's
      // sections.
      assertNull(((LightingHost) vanilla.clientLevel().m_5518_()).lumenite$lighting());
      int top = ServerJobsTest.ground(vanilla, 3, 3) + 2;
      vanilla.command("setblock 3 " + top + " 3 glowstone");
      // One above the lamp reads 14, received from the server.
      assertEquals(14, vanilla.clientLevel().m_5518_().m_75814_(LightLayer.BLOCK).m_7768_(new BlockPos(3, top + 1, 3)));
      ServerJobsTest.assertVerified(vanilla, "lumeniteclient verify 1");
    } finally {
      vanilla.stop();
    }
  }
}
