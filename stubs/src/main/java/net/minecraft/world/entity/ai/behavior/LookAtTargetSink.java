// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.LookAtTargetSink (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import com.google.common.collect.ImmutableMap;

import net.minecraft.world.entity.Mob;

public class LookAtTargetSink extends Behavior<Mob> {
    public LookAtTargetSink(int minDuration, int maxDuration) {
        super(ImmutableMap.of(), minDuration, maxDuration);
    }
}
