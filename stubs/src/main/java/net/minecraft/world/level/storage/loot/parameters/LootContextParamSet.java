// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.loot.parameters.LootContextParamSet (only what the mod uses).
package net.minecraft.world.level.storage.loot.parameters;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class LootContextParamSet {
    private final Set<LootContextParam<?>> required;
    private final Set<LootContextParam<?>> all;

    LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) {
        this.required = ImmutableSet.copyOf(required);
        this.all = ImmutableSet.<LootContextParam<?>>builder().addAll(required).addAll(optional).build();
    }

    public Set<LootContextParam<?>> m_81394_() {
        return this.required;
    }

    public Set<LootContextParam<?>> m_81399_() {
        return this.all;
    }
}
