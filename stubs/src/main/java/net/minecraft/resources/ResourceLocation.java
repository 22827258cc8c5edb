// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: only what the mod and host call.
package net.minecraft.resources;

public final class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String name) {
        int colon = name.indexOf(':');
        namespace = colon < 0 ? "minecraft" : name.substring(0, colon);
        path = name.substring(colon + 1);
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
