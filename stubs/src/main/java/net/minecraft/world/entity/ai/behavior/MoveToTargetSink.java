// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.MoveToTargetSink (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import com.google.common.collect.ImmutableMap;

import net.minecraft.world.entity.Mob;

public class MoveToTargetSink extends Behavior<Mob> {
    public MoveToTargetSink() {
        this(150, 250);
    }

    public MoveToTargetSink(int minDuration, int maxDuration) {
        // The body is empty here, unlike the game, which moves the mob along a path to its
        // WALK_TARGET memory.
        super(ImmutableMap.of(), minDuration, maxDuration);
    }
}
