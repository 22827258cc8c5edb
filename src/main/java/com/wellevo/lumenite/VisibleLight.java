package com.wellevo.lumenite;

import net.minecraft.world.level.chunk.DataLayer;

// Gives access to the layer that is shown for a section.
public interface VisibleLight {

   /**
    * Each implementation decides what to return for a section with no shown layer.
    */
   DataLayer lumenite$visibleLayer(long sectionKey);
}
