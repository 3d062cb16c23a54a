package selnenor.vault.event.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted when a player's worn or held vault gear changes, so effects tied to the old gear can be
 * cleared.
 */
public class VaultGearEquipmentChangeEvent extends Event {
    private final ServerPlayer player;
    private final EquipmentSlot slot;
    private final ItemStack from;
    private final ItemStack to;

    public VaultGearEquipmentChangeEvent(ServerPlayer player, EquipmentSlot slot, ItemStack from, ItemStack to) {
        this.player = player;
        this.slot = slot;
        this.from = from;
        this.to = to;
    }

    public ServerPlayer getPlayer() {
        return this.player;
    }

    public EquipmentSlot getSlot() {
        return this.slot;
    }

    public ItemStack getFrom() {
        return this.from;
    }

    public ItemStack getTo() {
        return this.to;
    }
}
