// Stand-in for Mojang Brigadier: com.mojang.brigadier.context.ParsedCommandNode (only what the mod uses).
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/**
 * Identity equality here; Brigadier compares node and range.
 */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final StringRange range;

    public ParsedCommandNode(CommandNode<S> node, StringRange range) {
        this.node = node;
        this.range = range;
    }

    public CommandNode<S> getNode() {
        return this.node;
    }

    public StringRange getRange() {
        return this.range;
    }
}
