/*
 * Negates another entity predicate in both of its test forms, the position-plus-NBT form and the
 * live-entity form, by inverting whatever the wrapped predicate returns. The wrapped predicate
 * must be non-null, and equality and hashing delegate to it so negations of equal predicates
 * compare equal.
 */
package selnenor.vault.core.world.data.entity;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class NotEntityPredicate implements EntityPredicate {

    private final EntityPredicate predicate;

    public NotEntityPredicate(EntityPredicate predicate) {
        this.predicate = Objects.requireNonNull(predicate, "predicate");
    }

    public EntityPredicate getPredicate() {
        return this.predicate;
    }

    @Override
    public boolean test(Vec3 pos, BlockPos blockPos, PartialCompoundNbt nbt) {
        return !this.predicate.test(pos, blockPos, nbt);
    }

    @Override
    public boolean test(LiveEntityView entity) {
        return !this.predicate.test(entity);
    }

    @Override
    public String toString() {
        // The constants are compared by identity: a negated TRUE prints as "!", a negated FALSE as
        // "!!", and any other inner predicate prints as "!" followed by its own string.
        if (this.predicate == EntityPredicate.TRUE) {
            return "!";
        }

        if (this.predicate == EntityPredicate.FALSE) {
            return "!!";
        }

        return "!" + this.predicate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof NotEntityPredicate that) {
            return this.predicate.equals(that.predicate);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Returning the inner hash gives equal negations equal hash codes, matching equals above.
        return this.predicate.hashCode();
    }
}
