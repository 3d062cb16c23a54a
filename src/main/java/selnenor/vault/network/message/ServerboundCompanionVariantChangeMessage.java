/*
 * Carries a requested companion type string and a block position to the server, where handle
 * changes the pet type of the companion held by the CompanionHomeTileEntity at that position.
 * Nothing happens unless the sender's menu is a CompanionHomeContainer whose position equals the
 * message position. LEGEND companions accept any type string and are checked only against unlock
 * data. Every other series must name a known pet variant and pass the rewards, unlock and patreon
 * checks before the type changes.
 */
package selnenor.vault.network.message;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.CompanionHomeTileEntity;
import selnenor.vault.container.CompanionHomeContainer;
import selnenor.vault.entity.entity.pet.PetHelper;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionSeries;
import selnenor.vault.world.data.CompanionVariantUnlockData;
import selnenor.vault.www.Reward;
import selnenor.vault.www.RewardsManager;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundCompanionVariantChangeMessage {
    private final String newType;
    private final BlockPos pos;

    public ServerboundCompanionVariantChangeMessage(String newType, BlockPos pos) {
        this.newType = newType;
        this.pos = pos;
    }

    /**
     * Writes the type string and then the position, and decode reads them back in that order, so
     * the two methods must change together.
     */
    public static void encode(ServerboundCompanionVariantChangeMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.newType);
        buffer.m_130064_(message.pos);
    }

    public static ServerboundCompanionVariantChangeMessage decode(FriendlyByteBuf buffer) {
        String newType = buffer.m_130277_();
        BlockPos pos = buffer.m_130135_();
        return new ServerboundCompanionVariantChangeMessage(newType, pos);
    }

    public static void handle(ServerboundCompanionVariantChangeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The checks and edits run later inside enqueueWork, while setPacketHandled below marks
        // the packet handled straight away, whether or not any check passes.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            AbstractContainerMenu menu = player.f_36096_;
            if (!(menu instanceof CompanionHomeContainer container)) return;
            // A message naming any block other than the container's own position is dropped.
            if (!container.getPos().equals(message.pos)) return;

            if (CompanionItem.getPetSeries(container.getCompanionStack()).equals(CompanionSeries.LEGEND)) {
                // The fixed legend types (eternal, giant, ...) are no pet variants; a pet variant still needs its unlock.
                Optional<PetHelper.PetVariant> legendVariant = PetHelper.getVariant(message.newType);
                // A type is rejected only when it names a variant that needs an unlock the sender
                // lacks; a string naming no variant passes and is stored exactly as sent.
                if (legendVariant.isPresent() && legendVariant.get().requiresUnlock() && !(CompanionVariantUnlockData.get((ServerLevel) player.f_19853_).isUnlocked(player.m_142081_(), legendVariant.get().type()))) return;
                BlockEntity blockEntity = player.f_19853_.m_7702_(message.pos);
                if (blockEntity instanceof CompanionHomeTileEntity te) {
                    ItemStack stack = te.getCompanion();
                    CompanionItem.setPetType(stack, message.newType);
                    te.setCompanion(stack);
                    te.m_6596_();
                }
                return;
            }

            // An unknown type string makes getVariant empty, so ifPresent skips the whole change
            // without any reply.
            PetHelper.getVariant(message.newType).ifPresent((variant) -> {
                // Check if user has rewards for this variant
                if (variant.requiresRewards()) {
                    if (!(RewardsManager.getInstance().getRewardData(player.m_142081_()).hasModel(Reward.ArmorPiece.COMPANION, VaultMod.id(variant.type())))) {
                        return;
                    }
                }

                // Check if user has unlocked this variant
                if (variant.requiresUnlock() && !(CompanionVariantUnlockData.get((ServerLevel) player.f_19853_).isUnlocked(player.m_142081_(), variant.type()))) {
                    return;
                }

                // Check if user has patreon for this variant
                if (variant.isPatreonLocked(player.m_142081_())) return;

                BlockEntity be = player.f_19853_.m_7702_(message.pos);
                if (be instanceof CompanionHomeTileEntity home) {
                    ItemStack stack = home.getCompanion();

                    String previousType = CompanionItem.getPetType(stack);
                    Optional<PetHelper.PetVariant> previousVariant = PetHelper.getVariant(previousType);

                    // Renaming applies only when the old type is a known variant and the companion
                    // has no name or still bears that variant's display name, ignoring case. With
                    // an old display name "Fox", the name "fox" becomes the new variant's display
                    // name, but "Biscuit" stays.
                    if (previousVariant.isPresent()) {
                        String companionName = CompanionItem.getPetName(stack);
                        if (companionName == null || companionName.equalsIgnoreCase(previousVariant.get().displayName())) {
                            CompanionItem.setPetName(stack, variant.displayName());
                        }
                    }

                    // The stored type is variant.type(), not the raw string from the message.
                    CompanionItem.setPetType(stack, variant.type());
                    home.setCompanion(stack);
                    home.m_6596_();
                }
            });
        });
        context.setPacketHandled(true);
    }
}
