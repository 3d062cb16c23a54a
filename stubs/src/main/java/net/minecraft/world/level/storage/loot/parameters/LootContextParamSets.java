// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.loot.parameters.LootContextParamSets (only what the mod uses).
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSets {
    public static final LootContextParamSet f_81411_ = new LootContextParamSet(Set.of(LootContextParams.f_81460_), Set.of(LootContextParams.f_81455_));
    public static final LootContextParamSet f_81421_ = new LootContextParamSet(Set.of(LootContextParams.f_81461_, LootContextParams.f_81460_, LootContextParams.f_81463_),
        Set.of(LootContextParams.f_81455_, LootContextParams.f_81462_, LootContextParams.f_81464_));
}
