// Stand-in for Forge 1.18.2: net.minecraftforge.client.event.FOVModifierEvent.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class FOVModifierEvent extends Event {
    private final Player entity;
    private final float fov;
    private float newfov;

    public FOVModifierEvent(Player entity, float fov) {
        this.entity = entity;
        this.fov = fov;
        this.newfov = fov;
    }

    public Player getEntity() {
        return this.entity;
    }

    public float getFov() {
        return this.fov;
    }

    public float getNewfov() {
        return this.newfov;
    }

    public void setNewfov(float newfov) {
        this.newfov = newfov;
    }
}
