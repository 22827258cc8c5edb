// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: only what the mod and host call.
package net.minecraft.server;

public class MinecraftServer {
    private final Thread serverThread;

    public MinecraftServer(Thread serverThread) {
        this.serverThread = serverThread;
    }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }
}
