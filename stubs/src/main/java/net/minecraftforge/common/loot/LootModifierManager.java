// Stand-in for Forge 1.18.2: net.minecraftforge.common.loot.LootModifierManager (the active global loot modifiers,
// by name; ForgeHooks.modifyLoot applies them in order).
package net.minecraftforge.common.loot;

import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class LootModifierManager {
    private static final Map<ResourceLocation, IGlobalLootModifier> MODIFIERS = new LinkedHashMap<>();

    public static synchronized void register(ResourceLocation name, IGlobalLootModifier modifier) {
        MODIFIERS.put(name, modifier);
    }

    public static synchronized Collection<IGlobalLootModifier> getAllLootMods() {
        return new ArrayList<>(MODIFIERS.values());
    }
}
