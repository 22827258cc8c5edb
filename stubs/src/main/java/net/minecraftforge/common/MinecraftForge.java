// Stand-in of Forge 47 for the Lumenite stand-in host.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new IEventBus();

    private MinecraftForge() {
    }
}
