/*
 * Collects how much an objective target should grow. invoke wraps the world, the vault and the
 * starting increase in a Data and runs it through the inherited invoke. The returned Data holds
 * whatever increase the listeners left. increase is the only field that can change.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.Vault;

import net.minecraft.world.level.Level;

/**
 * Asks how much an objective's target should grow in a vault: listeners add to increase,
 * which starts at the value given to invoke.
 */
public class ObjectiveTargetEvent extends Event<ObjectiveTargetEvent, ObjectiveTargetEvent.Data> {

    public ObjectiveTargetEvent() {
    }

    protected ObjectiveTargetEvent(ObjectiveTargetEvent parent) {
        super(parent);
    }

    @Override
    public ObjectiveTargetEvent createChild() {
        return new ObjectiveTargetEvent(this);
    }

    public Data invoke(Level world, Vault vault, double increase) {
        return this.invoke(new Data(world, vault, increase));
    }

    public static class Data {
        private final Level world;
        private final Vault vault;
        /**
         * Not final, so it can be changed through setIncrease; for example, a listener calling
         * setIncrease(getIncrease() + 1.0) on a start of 2.0 leaves 3.0.
         */
        private double increase;

        public Data(Level world, Vault vault, double increase) {
            this.world = world;
            this.vault = vault;
            this.increase = increase;
        }

        public Level getWorld() {
            return this.world;
        }

        public Vault getVault() {
            return this.vault;
        }

        public double getIncrease() {
            return this.increase;
        }

        /**
         * Replaces the value outright, so adding to it means reading it first.
         */
        public void setIncrease(double increase) {
            this.increase = increase;
        }
    }
}
