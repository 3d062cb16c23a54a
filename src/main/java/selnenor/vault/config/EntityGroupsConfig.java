/*
 * Keeps a map from group id to a set of entity filters; reset fills it with default groups through
 * put, which parses each filter string. Lookups find a group by id and test its filters one by
 * one, either against a live entity wrapped in LiveEntityView or against stored position and NBT
 * data. An unknown group id answers false instead of failing.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.LiveEntityView;
import selnenor.vault.core.world.data.entity.PartialEntity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Named groups of entities (hordes, assassins, tanks...). A group holds entity filters; an entity
 * belongs to the group when any filter matches it. Filters can name other groups with "@id".
 */
public class EntityGroupsConfig extends Config {

    @Expose
    private Map<ResourceLocation, Set<EntityPredicate>> groups;

    @Override
    public String getName() {
        return "entity_groups";
    }

    @Override
    protected void reset() {
        // A LinkedHashMap, so the groups iterate in the order they are put here.
        this.groups = new LinkedHashMap<>();
        this.put("horde", "minecraft:zombie", "minecraft:husk", "minecraft:drowned", "minecraft:zombie_villager");
        this.put("assassin", "minecraft:spider", "minecraft:cave_spider", "minecraft:silverfish", "the_vault:vault_spider", "the_vault:vault_spider_baby");
        this.put("tank", "minecraft:ravager", "minecraft:iron_golem", "minecraft:zoglin");
        this.put("fighter", "minecraft:skeleton", "minecraft:stray", "minecraft:pillager", "minecraft:vindicator", "the_vault:fighter", "the_vault:vault_fighter");
        this.put("elite", "minecraft:wither_skeleton", "minecraft:evoker", "minecraft:witch");
        this.put("greed_assassin", "@the_vault:assassin");
        this.put("mob_type/dungeon", "the_vault:dungeon_spider", "the_vault:dungeon_black_widow_spider", "the_vault:dungeon_skeleton",
                "the_vault:dungeon_pillager", "the_vault:dungeon_vindicator", "the_vault:dungeon_piglin", "the_vault:dungeon_piglin_brute", "the_vault:dungeon_witch");
    }

    /**
     * A later put with the same group name replaces the earlier set.
     */
    private void put(String group, String... filters) {
        Set<EntityPredicate> predicates = new LinkedHashSet<>();
        for (String filter : filters) {
            // A filter string that EntityPredicate.of cannot turn into a predicate is dropped
            // without notice. A group whose filters all fail is still stored, as an empty set that
            // matches nothing.
            EntityPredicate.of(filter, true).ifPresent(predicates::add);
        }
        this.groups.put(VaultMod.id(group), predicates);
    }

    @Override
    protected boolean isValid() {
        // Only the map itself is checked, not the sets it holds.
        return this.groups != null;
    }

    /**
     * Returns the stored map itself, so changes made through it affect later lookups.
     */
    public Map<ResourceLocation, Set<EntityPredicate>> getGroups() {
        return this.groups;
    }

    public boolean isInGroup(ResourceLocation group, Entity entity) {
        // Wraps the entity and delegates to the LiveEntityView overload.
        return this.isInGroup(group, new LiveEntityView(entity));
    }

    public boolean isInGroup(ResourceLocation group, LiveEntityView entity) {
        Set<EntityPredicate> predicates = this.groups.get(group);
        if (predicates == null) {
            return false;
        }
        // Returns on the first filter that matches; an empty set falls through to false.
        for (EntityPredicate predicate : predicates) {
            if (predicate.test(entity)) {
                return true;
            }
        }
        return false;
    }

    /** Tests stored entity data, without a live entity. */
    public boolean isInGroup(ResourceLocation group, PartialEntity entity) {
        Set<EntityPredicate> predicates = this.groups.get(group);
        if (predicates == null) {
            return false;
        }
        for (EntityPredicate predicate : predicates) {
            // Stored data has no entity object, so the predicate gets the position, block position
            // and NBT separately.
            if (predicate.test(entity.getPos(), entity.getBlockPos(), entity.getNbt())) {
                return true;
            }
        }
        return false;
    }
}
