package com.wellevo.lumenite;

import com.mojang.logging.LogUtils;

import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * Mod entry point: stays disabled when a conflicting light engine mod is present, otherwise
 * registers the verify commands on the server and, on the client, the client verify command.
 */
@Mod(Lumenite.MODID)
public class Lumenite {
  public static final String MODID = "lumenite";

  public static final Logger LOGGER = LogUtils.getLogger();

  /**
   * Volatile, so a value written on one thread is seen by reads on other threads; it starts as
   * NONE.
   */
  public static volatile ExtraLight extraLight = ExtraLight.NONE;

  public Lumenite() {
    // null means no conflicting mod was found.
    String conflict = ConflictingLightMods.firstPresent();
    if (conflict != null) {
      LOGGER.warn("Lumenite is disabled: another light engine mod ({}) is installed", conflict);
      // Returning here leaves every command unregistered.
      return;
    }
    MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
        VerifyCommand.register(event.getDispatcher()));
    // Server verify commands are registered on every side; the client command only on a client
    // dist.
    if (FMLEnvironment.dist.isClient()) {
      MinecraftForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) ->
          ClientVerifyCommand.register(event.getDispatcher()));
    }
  }
}
