/*
 * Keeps a fixed set of entity type ids that a dummy may imitate and converts types to and from a
 * string stored under SAVE_KEY. resolve returns the first entry of ModEntities.VAULT_FIGHTER_TYPES
 * for any name that fails to parse, is not in the set, or is not in the Forge entity registry.
 * This means read and resolve give that fallback instead of an unknown type. supports checks a
 * type's registry id against the same set.
 */
package selnenor.vault.entity.dummy;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModEntities;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public final class TrainingDummyAppearance {
    public static final String SAVE_KEY = "DummyAppearance";
    /**
     * Built once when the class loads; Set.copyOf makes it unmodifiable.
     */
    private static final Set<ResourceLocation> SUPPORTED = supportedTypes();

    private TrainingDummyAppearance() {
    }

    public static boolean supports(EntityType<?> type) {
        return SUPPORTED.contains(EntityType.m_20613_(type));
    }

    public static EntityType<?> read(CompoundTag tag) {
        return resolve(tag.m_128461_(SAVE_KEY));
    }

    public static EntityType<?> resolve(String name) {
        ResourceLocation identifier = ResourceLocation.m_135820_(name);
        // All three checks must pass: the name parses, the id is supported, and the id is
        // registered.
        if (identifier != null && SUPPORTED.contains(identifier) && ForgeRegistries.ENTITIES.containsKey(identifier)) {
            return ForgeRegistries.ENTITIES.getValue(identifier);
        }
        return ModEntities.VAULT_FIGHTER_TYPES.get(0);
    }

    public static void write(CompoundTag tag, EntityType<?> type) {
        tag.m_128359_(SAVE_KEY, EntityType.m_20613_(type).toString());
    }

    private static Set<ResourceLocation> supportedTypes() {
        Set<ResourceLocation> types = new HashSet<>();
        types.add(VaultMod.id("vault_fighter"));
        // vault_fighter plus vault_fighter_1 through vault_fighter_9, ten ids in all.
        for (int tier = 1; tier < 10; tier++) {
            types.add(VaultMod.id("vault_fighter_" + tier));
        }
        // Four families times tiers 1 to 3 give twelve ids such as t2_husk.
        for (String family : new String[]{"zombie", "husk", "skeleton", "wither_skeleton"}) {
            for (int tier = 1; tier <= 3; tier++) {
                types.add(VaultMod.id("t" + tier + "_" + family));
            }
        }
        // Tiers 0 to 5 for four more families add 24 ids, for a total of 46 supported ids.
        for (int tier = 0; tier <= 5; tier++) {
            types.add(VaultMod.id("miner_zombie_t" + tier));
            types.add(VaultMod.id("overgrown_zombie_t" + tier));
            types.add(VaultMod.id("skeleton_pirate_t" + tier));
            types.add(VaultMod.id("t" + tier + "_cave_skeleton"));
        }
        return Set.copyOf(types);
    }
}
