/*
 * Releases a companion from a terrarium slot into the world as its own entity, at the request of
 * the player viewing that terrarium. The client sends the block position and a slot index. handle
 * checks, in order, that the open menu is a terrarium at that same position, that the slot is 0 to
 * 3, that the block still holds a terrarium tile, and that the slot holds a companion item owned
 * by this player. Only then does it spawn a releasing companion, play a sound, empty the slot and
 * close the menu.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.CompanionTerrariumTileEntity;
import selnenor.vault.container.CompanionTerrariumContainer;
import selnenor.vault.entity.entity.ReleasingCompanionEntity;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionPetManager;
import selnenor.vault.item.CompanionSeries;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundTerrariumReleaseMessage {
    private final BlockPos pos;
    private final int companionSlot;

    public ServerboundTerrariumReleaseMessage(BlockPos pos, int companionSlot) {
        this.pos = pos;
        this.companionSlot = companionSlot;
    }

    public static void encode(ServerboundTerrariumReleaseMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.writeInt(message.companionSlot);
    }

    public static ServerboundTerrariumReleaseMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundTerrariumReleaseMessage(buffer.m_130135_(), buffer.readInt());
    }

    public static void handle(ServerboundTerrariumReleaseMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();

            if (player == null) {
                return;
            }
            
            AbstractContainerMenu containerMenu = player.f_36096_;

            if (!(containerMenu instanceof CompanionTerrariumContainer container)) {
                return;
            }
            // The position comes from the client, so it must equal the position of the menu the
            // player actually has open before anything at that position is touched.
            if (!container.getPos().equals(message.pos)) {
                return;
            }

            // Validate slot index
            if (message.companionSlot < 0 || message.companionSlot >= 4) {
                return;
            }

            // Get the tile entity
            BlockEntity be = player.f_19853_.m_7702_(message.pos);
            if (!(be instanceof CompanionTerrariumTileEntity tile)) {
                return;
            }

            // Get the companion item
            ItemStack companionStack = tile.getCompanion(message.companionSlot);
            // An empty slot or a slot holding a non-companion item ends the request without any
            // effect.
            if (companionStack.m_41619_() || !(companionStack.m_41720_() instanceof CompanionItem)) {
                return;
            }

            // Ownership is checked last, after the stack is known to be a companion item.
            if (!CompanionItem.isOwner(companionStack, player)) {
                return;
            }

            // Create the releasing companion entity facing the same way as the terrarium
            ReleasingCompanionEntity releaseEntity = new ReleasingCompanionEntity(ModEntities.RELEASING_COMPANION, player.f_19853_);

            Direction direction = (Direction) tile.m_58900_().m_61143_((Property) FacedBlock.FACING);
            // The facing's angle is negated before use, and that one value feeds every rotation
            // call and field below, so all of the entity's stored angles start out equal.
            float yaw = -direction.m_122435_();

            releaseEntity.m_146922_(yaw);
            releaseEntity.f_19859_ = yaw;
            releaseEntity.m_5618_(yaw);
            releaseEntity.m_5616_(yaw);

            // Spawn just above the terrarium block
            releaseEntity.m_6034_(message.pos.m_123341_() + 0.5, message.pos.m_123342_() + 1.0, message.pos.m_123343_() + 0.5);

            releaseEntity.setCompanionData(companionStack);

            CompanionSeries series = CompanionItem.getPetSeries(companionStack);

            // Skins are applied only for the LEGEND series; companions of any other series spawn
            // with just the companion data.
            if (series == CompanionSeries.LEGEND) {
                CompanionPetManager.applySkinsToEntity(releaseEntity, companionStack);
            }

            // Add entity to world
            player.f_19853_.m_7967_(releaseEntity);

            // Play the bye bye sound
            player.f_19853_.m_5594_(null, player.m_142538_(), ModSounds.BYE_BYE, SoundSource.MASTER, 0.5f, 1.0f);

            // Clear the slot
            tile.setCompanion(message.companionSlot, ItemStack.f_41583_);
            // The slot is cleared only after the entity is in the world, and the tile is then
            // marked dirty so the emptied slot is kept.
            tile.m_6596_();

            // Close the open menu
            player.m_6915_();
        });
        context.setPacketHandled(true);
    }
}
