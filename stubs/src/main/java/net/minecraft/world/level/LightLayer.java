// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
