/*
 * Lets a player set, on the server, which collected unique is displayed in its equipment slot, or
 * clear that slot. The handler checks the sender has collected the unique and maps it to a slot
 * through getEquipmentSlotForUnique. It then updates UniqueWardrobeCollectionData and syncs it to
 * the player. If a wardrobe menu with a tile is open, the handler also copies the player's full
 * displayed set into the tile. Requests for uncollected or unconfigured uniques are ignored.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.UniqueWardrobeTileEntity;
import selnenor.vault.config.UniqueGearConfig;
import selnenor.vault.container.UniqueWardrobeContainer;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.UniqueWardrobeCollectionData;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShieldItem;
import net.minecraftforge.network.NetworkEvent;

public record UniqueWardrobeDisplayMessage(ResourceLocation uniqueKey, boolean remove) {

    public static void encode(UniqueWardrobeDisplayMessage message, FriendlyByteBuf buffer) {
        buffer.m_130085_(message.uniqueKey);
        buffer.writeBoolean(message.remove);
    }

    public static UniqueWardrobeDisplayMessage decode(FriendlyByteBuf buffer) {
        return new UniqueWardrobeDisplayMessage(buffer.m_130281_(), buffer.readBoolean());
    }

    public static void handle(UniqueWardrobeDisplayMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            UniqueWardrobeCollectionData data = UniqueWardrobeCollectionData.get(player.m_183503_());
            // This check also guards removal, so a slot can only be cleared by naming a unique the
            // player owns.
            if (!data.hasCollected(player.m_142081_(), message.uniqueKey)) {
                return;
            }

            EquipmentSlot slot = getEquipmentSlotForUnique(message.uniqueKey);
            if (slot == null) {
                return;
            }

            // Removal clears the whole slot, whichever unique is shown there; the key only selects
            // the slot.
            if (message.remove) {
                data.clearDisplayedUnique(player.m_142081_(), slot);
            } else {
                data.setDisplayedUnique(player.m_142081_(), slot, message.uniqueKey);
            }

            data.syncTo(player);

            AbstractContainerMenu menu = player.f_36096_;
            if (menu instanceof UniqueWardrobeContainer wardrobeContainer) {
                UniqueWardrobeTileEntity tile = wardrobeContainer.getTileEntity();
                if (tile != null) {
                    // The tile receives every displayed unique of this player, not just the
                    // changed slot.
                    tile.setDisplayedUniques(data.getDisplayedUniques(player.m_142081_()));
                    tile.sendUpdates();
                }
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Returns null when ModConfigs.UNIQUE_GEAR has no entry for the key. Otherwise an ArmorItem
     * yields its own slot via m_40402_, a ShieldItem, FOCUS or WAND yields OFFHAND, and any other
     * item, a sword for instance, yields MAINHAND.
     */
    public static EquipmentSlot getEquipmentSlotForUnique(ResourceLocation key) {
        Optional<UniqueGearConfig.Entry> entryOpt = ModConfigs.UNIQUE_GEAR.getEntry(key);
        if (entryOpt.isEmpty()) {
            return null;
        }

        Item item = entryOpt.get().getItem();
        if (item instanceof ArmorItem armorItem) {
            return armorItem.m_40402_();
        }

        if (item instanceof ShieldItem || item == ModItems.FOCUS || item == ModItems.WAND) {
            return EquipmentSlot.OFFHAND;
        }

        return EquipmentSlot.MAINHAND;
    }
}
