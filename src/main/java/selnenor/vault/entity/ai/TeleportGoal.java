/*
 * Runs a one-shot teleport. The start predicate decides when it runs. Start then asks the
 * destination function for a spot and tries a teleport there with particles. The after-action
 * fires only when that teleport succeeds. The continue check is always false, so every run ends
 * right after start, and the next run needs the predicate to pass again.
 */
package selnenor.vault.entity.ai;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A one-shot goal: when the start condition holds, the mob teleports to the position the
 * destination function gives, then the after-action runs (a sound, particles). Built with
 * builder(mob).start(...).to(...).then(...).build().
 */
public class TeleportGoal<T extends LivingEntity> extends GoalTask<T> {

    private final Predicate<T> start;
    private final Function<T, Vec3> destination;
    private final Consumer<T> after;

    protected TeleportGoal(T entity, Predicate<T> start, Function<T, Vec3> destination, Consumer<T> after) {
        super(entity);
        this.start = start;
        this.destination = destination;
        this.after = after;
    }

    public static <T extends LivingEntity> Builder<T> builder(T entity) {
        return new Builder<>(entity);
    }

    @Override
    public boolean m_8036_() {
        return this.start.test(this.getEntity());
    }

    @Override
    public boolean m_8045_() {
        return false;
    }

    @Override
    public void m_8056_() {
        Vec3 to = this.destination.apply(this.getEntity());
        // A null destination skips the attempt, and the teleport itself may fail; either way the
        // mob stays put and the after-action does not run.
        if (to != null && this.getEntity().m_20984_(to.f_82479_, to.f_82480_, to.f_82481_, true)) {
            this.after.accept(this.getEntity());
        }
    }

    public static class Builder<T extends LivingEntity> {
        private final T entity;
        /**
         * The defaults are a start that never passes, the current position as destination and an
         * empty after-action, so a goal built without calling start never runs.
         */
        private Predicate<T> start = entity -> false;
        private Function<T, Vec3> destination = LivingEntity::m_20182_;
        private Consumer<T> after = entity -> {
        };

        private Builder(T entity) {
            this.entity = entity;
        }

        public Builder<T> start(Predicate<T> start) {
            this.start = start;
            return this;
        }

        public Builder<T> to(Function<T, Vec3> destination) {
            this.destination = destination;
            return this;
        }

        public Builder<T> then(Consumer<T> after) {
            this.after = after;
            return this;
        }

        public TeleportGoal<T> build() {
            return new TeleportGoal<>(this.entity, this.start, this.destination, this.after);
        }
    }
}
