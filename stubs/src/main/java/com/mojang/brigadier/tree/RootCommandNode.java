// Stand-in of Mojang's brigadier for the Lumenite stand-in host: only what the mod and host call.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super("", null, s -> true);
    }
}
