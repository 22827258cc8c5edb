// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: f_223549_ is hasSkyLight.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_223549_) {
}
