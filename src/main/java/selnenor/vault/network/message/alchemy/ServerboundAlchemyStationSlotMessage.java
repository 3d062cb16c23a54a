/*
 * Carries a client's request to set or clear one effect slot on the potion in an alchemy table,
 * naming the table by block position. encode and decode move the position, slot and effect id in
 * one order, with EMPTY_SLOT standing for no effect. On the server, handle queues apply. apply
 * checks the player's container, the position, edit rights and placement rules before write
 * updates the potion slot and sounds play at the station.
 */
package selnenor.vault.network.message.alchemy;

import selnenor.vault.container.AlchemyTableContainer;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.bottle.PotionEffect;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundAlchemyStationSlotMessage {

    private static final String EMPTY_SLOT = "";
    private static final float PLACE_VOLUME = 0.5f;
    private static final float PLACE_PITCH = 1.5f;
    private static final float CHIME_VOLUME = 0.8f;
    private static final float CHIME_PITCH = 1.2f;
    private static final float EMPTY_VOLUME = 0.6f;
    private static final float EMPTY_PITCH = 1.0f;

    private final BlockPos pos;
    private final int slot;
    private final String effectId;

    /**
     * A null effect is sent as EMPTY_SLOT, and apply reads that id as a request to clear the slot.
     */
    public ServerboundAlchemyStationSlotMessage(BlockPos pos, int slot, @Nullable PotionEffect effect) {
        this(pos, slot, effect == null ? EMPTY_SLOT : effect.getId());
    }

    private ServerboundAlchemyStationSlotMessage(BlockPos pos, int slot, String effectId) {
        this.pos = pos;
        this.slot = slot;
        this.effectId = effectId;
    }

    /**
     * The write order here must match the argument order read back in decode.
     */
    public static void encode(ServerboundAlchemyStationSlotMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.m_130130_(message.slot);
        buffer.m_130070_(message.effectId);
    }

    public static ServerboundAlchemyStationSlotMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundAlchemyStationSlotMessage(buffer.m_130135_(), buffer.m_130242_(), buffer.m_130277_());
    }

    /**
     * The sender is looked up inside the queued task, and a message with no sending player is
     * dropped.
     */
    public static void handle(ServerboundAlchemyStationSlotMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                message.apply(player);
            }
        });
        context.setPacketHandled(true);
    }

    private void apply(ServerPlayer player) {
        // Every check below returns without action, so a rejected request changes nothing and
        // plays no sound.
        if (!(player.f_36096_ instanceof AlchemyTableContainer station)) {
            return;
        }
        // The position must equal the open station's tile position, so a message naming another
        // table is refused, and m_6875_ must also accept the player.
        if (!station.getTilePos().equals(this.pos) || !station.m_6875_(player)) {
            return;
        }
        ItemStack potion = station.getPotion();
        if (!AlchemyTableContainer.canEdit(player, potion, this.slot)) {
            return;
        }
        // An id that matches no effect is ignored unless it is EMPTY_SLOT and the slot already
        // holds an effect; clearing a slot that is already empty plays no sound.
        Optional<PotionEffect> effect = PotionEffect.byId(this.effectId);
        if (effect.isEmpty()) {
            // An empty id clears an occupied slot.
            if (this.effectId.equals(EMPTY_SLOT) && !BottleItem.getSlotEffect(potion, this.slot).isEmpty()) {
                this.write(station, potion, null);
                player.f_19853_.m_5594_(null, this.pos, SoundEvents.f_11769_, SoundSource.BLOCKS, EMPTY_VOLUME, EMPTY_PITCH);
            }
            return;
        }
        if (!AlchemyTableContainer.canPlace(player, potion, this.slot, effect.get())) {
            return;
        }
        // A placement plays two sounds, the placing sound and then a chime, while a clear plays
        // only one.
        this.write(station, potion, effect.get());
        player.f_19853_.m_5594_(null, this.pos, SoundEvents.f_11772_, SoundSource.BLOCKS, PLACE_VOLUME, PLACE_PITCH);
        player.f_19853_.m_5594_(null, this.pos, SoundEvents.f_144243_, SoundSource.BLOCKS, CHIME_VOLUME, CHIME_PITCH);
    }

    private void write(AlchemyTableContainer station, ItemStack potion, @Nullable PotionEffect effect) {
        // The edit is made on the stack returned by m_41777_, not on potion itself; that stack
        // then goes to the potion slot through m_5852_, and m_38946_ is called on the station.
        ItemStack changed = potion.m_41777_();
        BottleItem.setSlotEffect(changed, this.slot, effect);
        station.getPotionSlot().m_5852_(changed);
        station.m_38946_();
    }
}
