// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host.
package net.minecraft.util.thread;

public interface ProcessorHandle<T> {
    /** tell */
    void m_6937_(T task);
}
