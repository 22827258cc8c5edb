// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: only the message type that the
// light engine's constructor names.
package net.minecraft.server.level;

public class ChunkTaskPriorityQueueSorter {
    public static final class Message<T> {
    }
}
