// Stand-in of Mojang's brigadier for the Lumenite stand-in host: only what the mod and host call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /**
     * Returns the node found under the name after adding it, while brigadier returns the node it
     * built.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public RootCommandNode<S> getRoot() { return root; }

    /**
     * Only literal and argument children are followed here, with no redirects, forks or result
     * consumers as in brigadier. An argument not followed by a space or the end of input is
     * skipped here, where brigadier raises an error.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        boolean more = !input.isEmpty();
        while (more) {
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            CommandNode<S> next = node.getChild(word);
            if (!(next instanceof LiteralCommandNode) || !next.canUse(source)) {
                next = null;
            }
            CommandSyntaxException argumentError = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (next != null) {
                    break;
                }
                if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                    reader.setCursor(start);
                    try {
                        Object value = argument.getType().parse(reader);
                        if (!reader.canRead() || reader.peek() == ' ') {
                            arguments.put(child.getName(), value);
                            next = child;
                        }
                    } catch (CommandSyntaxException e) {
                        argumentError = argumentError == null ? e : argumentError;
                    }
                }
            }
            if (next == null && argumentError != null) {
                throw argumentError;
            } else if (next == null) {
                throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, start);
            }
            node = next;
            more = reader.canRead();
            if (more) {
                reader.skip(); // the single separating space; an empty word after it matches nothing
            }
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown command", input, input.length());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
