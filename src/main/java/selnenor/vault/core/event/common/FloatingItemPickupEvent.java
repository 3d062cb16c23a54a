/*
 * Hands a player's pickup of a floating item entity to listeners in an immutable Data and returns
 * whatever the inherited invoke returns.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.entity.entity.FloatingItemEntity;

import lombok.Getter;

import net.minecraft.world.entity.player.Player;

public class FloatingItemPickupEvent extends Event<FloatingItemPickupEvent, FloatingItemPickupEvent.Data> {
    public FloatingItemPickupEvent() {}
    protected FloatingItemPickupEvent(FloatingItemPickupEvent parent) { super(parent); }

    @Override
    public FloatingItemPickupEvent createChild() { return new FloatingItemPickupEvent(this); }

    public Data invoke(FloatingItemEntity entity, Player player) {
        // Each call gets its own Data object, so listeners of one pickup never see the Data of
        // another.
        return this.invoke(new Data(entity, player));
    }

    @Getter
    public static class Data {
        private final FloatingItemEntity entity;
        private final Player player;

        public Data(FloatingItemEntity entity, Player player) {
            this.entity = entity;
            this.player = player;
        }
    }
}
