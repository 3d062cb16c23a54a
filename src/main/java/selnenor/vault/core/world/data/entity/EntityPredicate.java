/*
 * Entity filters parsed from text by of. Each alternative from PredicateText.split becomes TRUE, a
 * Group or a PartialEntity, wrapped in NotEntityPredicate when negated, and several alternatives
 * are joined in Any, which matches when one of them does. Each predicate tests either raw position
 * and NBT data or a LiveEntityView, and the Entity and PartialEntity overloads convert to those
 * two. toString gives back the text form, which Adapter uses to store predicates.
 */
package selnenor.vault.core.world.data.entity;

import selnenor.vault.VaultMod;
import selnenor.vault.core.world.data.PredicateText;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A filter on entities. Text form: {@code namespace:entity{nbt}} (the type, and NBT the entity's
 * save must hold), {@code @namespace:group} (a member of the entity group, the_vault when no
 * namespace is given), '!' to negate, '|' between alternatives, and empty or '*' for any entity.
 */
public interface EntityPredicate {

    /**
     * Matches everything and prints as "*", so it parses back to itself.
     */
    EntityPredicate TRUE = new EntityPredicate() {
        @Override
        public boolean test(Vec3 pos, BlockPos blockPos, PartialCompoundNbt nbt) {
            return true;
        }

        @Override
        public boolean test(LiveEntityView entity) {
            return true;
        }

        @Override
        public String toString() {
            return "*";
        }
    };

    /**
     * The negation of TRUE, matching nothing.
     */
    EntityPredicate FALSE = new NotEntityPredicate(TRUE);

    /**
     * Tests entity data without a live entity, from its position, block position and partial NBT.
     */
    boolean test(Vec3 pos, BlockPos blockPos, PartialCompoundNbt nbt);

    boolean test(LiveEntityView entity);

    /**
     * Wraps the live entity in a LiveEntityView and defers to that overload.
     */
    default boolean test(Entity entity) {
        return this.test(new LiveEntityView(entity));
    }

    /**
     * Tests entity data, such as a spawner's mob.
     */
    default boolean test(PartialEntity entity) {
        return this.test(entity.getPos(), entity.getBlockPos(), entity.getNbt());
    }

    /**
     * One bad alternative rejects the whole text: the result is then empty rather than a predicate
     * built from the alternatives that did parse.
     */
    static Optional<EntityPredicate> of(String text, boolean logErrors) {
        List<EntityPredicate> alternatives = new ArrayList<>();

        for (String part : PredicateText.split(text)) {
            // The body is trimmed after '!' is removed, so "! *" is a negated TRUE and matches
            // nothing.
            boolean negate = part.startsWith("!");
            String body = negate ? part.substring(1).trim() : part;
            EntityPredicate predicate;

            // An empty body (for example a lone "!") is treated like "*".
            if (body.isEmpty() || body.equals("*")) {
                predicate = TRUE;
            } else if (body.startsWith("@")) {
                ResourceLocation group;

                try {
                    // Groups are the mod's own: a name without a namespace is in the_vault.
                    String name = body.substring(1);
                    // "@boss" resolves through VaultMod.id, while "@minecraft:x" keeps its
                    // namespace; a malformed name throws and is caught below.
                    group = name.contains(":") ? new ResourceLocation(name) : VaultMod.id(name);
                } catch (RuntimeException e) {
                    PredicateText.logError(logErrors, "entity filter", text, e);
                    // The error is logged with the full filter text, not just the failing part.
                    return Optional.empty();
                }

                predicate = new Group(group);
            } else {
                // Any other body is read as an entity type with optional NBT; if it fails, the
                // whole text fails.
                Optional<PartialEntity> entity = PartialEntity.parse(body, logErrors);

                if (entity.isEmpty()) {
                    return Optional.empty();
                }

                predicate = entity.get();
            }

            alternatives.add(negate ? new NotEntityPredicate(predicate) : predicate);
        }

        // A single alternative is returned unwrapped, so "@boss" becomes a bare Group whose text
        // is its full namespaced id. Several alternatives keep the trimmed source text for
        // toString.
        return Optional.of(alternatives.size() == 1 ? alternatives.get(0) : new Any(alternatives, text.trim()));
    }

    /**
     * Delegates group membership to ModConfigs.ENTITY_GROUPS; the data overload first rebuilds a
     * PartialEntity from its arguments.
     */
    record Group(ResourceLocation group) implements EntityPredicate {
        @Override
        public boolean test(Vec3 pos, BlockPos blockPos, PartialCompoundNbt nbt) {
            return ModConfigs.ENTITY_GROUPS.isInGroup(this.group, PartialEntity.of(pos, blockPos, nbt));
        }

        @Override
        public boolean test(LiveEntityView entity) {
            return ModConfigs.ENTITY_GROUPS.isInGroup(this.group, entity);
        }

        @Override
        public String toString() {
            return "@" + this.group;
        }
    }

    /**
     * source is used only by toString and is left out of equality and hashing.
     */
    record Any(List<EntityPredicate> alternatives, String source) implements EntityPredicate {
        @Override
        public boolean test(Vec3 pos, BlockPos blockPos, PartialCompoundNbt nbt) {
            return this.alternatives.stream().anyMatch(p -> p.test(pos, blockPos, nbt));
        }

        @Override
        public boolean test(LiveEntityView entity) {
            return this.alternatives.stream().anyMatch(p -> p.test(entity));
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares only the alternatives, so "a|b" and "a | b", which split into the
            // same parts, produce equal predicates.
            return o instanceof Any other && Objects.equals(this.alternatives, other.alternatives);
        }

        @Override
        public int hashCode() {
            return this.alternatives.hashCode();
        }

        @Override
        public String toString() {
            return this.source;
        }
    }

    /**
     * Reads through of and writes through toString, so a stored predicate round-trips through its
     * text.
     */
    class Adapter extends PredicateText.TextAdapter<EntityPredicate> {
        public Adapter() {
            super(EntityPredicate::of, EntityPredicate::toString);
        }
    }
}
