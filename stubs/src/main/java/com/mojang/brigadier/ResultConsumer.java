// Stand-in for Mojang Brigadier: com.mojang.brigadier.ResultConsumer (only what the mod uses).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface ResultConsumer<S> {
    void onCommandComplete(CommandContext<S> context, boolean success, int result);
}
