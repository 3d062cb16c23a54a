/*
 * Picks a loot table location for a living entity from an ordered map of entity predicates, where
 * the first predicate that matches wins.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.world.data.entity.EntityPredicate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class VaultMobLoot extends Config {

    /**
     * Insertion order is test order, so an earlier predicate hides any later one that also
     * matches.
     */
    @Expose private Map<EntityPredicate, ResourceLocation> LOOT = new LinkedHashMap<>();

    @Override
    public String getName() {
        return "vault_mobs_loot";
    }

    @Override
    protected void reset() {
        this.LOOT = new LinkedHashMap<>();

        // The entry is added only if EntityPredicate.of yields a predicate for the horde selector.
        // Otherwise the default map stays empty, and getLoot returns empty for every entity.
        EntityPredicate.of("@the_vault:horde", false)
                .ifPresent(ep -> this.LOOT.put(ep, VaultMod.id("ornate_strongbox_lvl65")));
    }

    public Map<EntityPredicate, ResourceLocation> getLootMap() {
        return this.LOOT;
    }

    public Optional<ResourceLocation> getLoot(LivingEntity entity) {
        for (Map.Entry<EntityPredicate, ResourceLocation> entry : this.LOOT.entrySet()) {
            if (entry.getKey().test(entity)) {
                return Optional.of(entry.getValue());
            }
        }

        return Optional.empty();
    }

}
