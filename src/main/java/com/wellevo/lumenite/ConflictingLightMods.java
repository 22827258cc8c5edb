package com.wellevo.lumenite;

import net.minecraftforge.fml.ModList;

/** Other mods that replace the game's light engine on Forge 1.20.1. */
final class ConflictingLightMods {
  private static final String[] MOD_IDS = {"starlight", "phosphor", "scalablelux"};

  private ConflictingLightMods() {}

  /** The id of the first one installed, or null when none is. */
  static String firstPresent() {
    for (String id : MOD_IDS) {
      if (ModList.get().isLoaded(id)) {
        return id;
      }
    }
    return null;
  }
}
