/*
 * Applies each random god modifier from the sender's gear attributes to the vault they are in and
 * announces it to everyone in that vault. The message carries no data, so encode writes nothing
 * and decode returns the shared INSTANCE. handle first checks, in order, that the sender is in a
 * vault, holds a charm that is a VaultCharmItem and usable, has not used it in this vault before,
 * and that the vault allows temporal modifiers. It then adds every registered modifier with its
 * count and optional duration, plays a sound and sends a message to each listener for each
 * modifier, and marks the charm used for this vault.
 */
package selnenor.vault.network.message;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.gear.attribute.custom.RandomGodVaultModifierAttribute;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.gear.VaultCharmItem;
import selnenor.vault.item.gear.VaultUsesHelper;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundUseGodCharmTemporalMessage {
    /**
     * One shared instance is enough, because every message is identical and holds no state.
     */
    public static final ServerboundUseGodCharmTemporalMessage INSTANCE = new ServerboundUseGodCharmTemporalMessage();

    public static void encode(ServerboundUseGodCharmTemporalMessage message, FriendlyByteBuf packetBuffer) {
        // NO-OP
    }

    public static ServerboundUseGodCharmTemporalMessage decode(FriendlyByteBuf packetBuffer) {
        return INSTANCE;
    }

    public static void handle(ServerboundUseGodCharmTemporalMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context networkContext = contextSupplier.get();
        networkContext.enqueueWork(() -> {
            ServerPlayer messageSender = networkContext.getSender();
            if (messageSender == null) {
                return;
            }

            // Nothing happens unless ServerVaults finds a vault for the sender's f_19853_.
            ServerVaults.get(messageSender.f_19853_)
                    .ifPresent(currentVault -> {
                        VaultCharmItem.getCharm(messageSender)
                                .ifPresent(charmItemStack -> {
                                    // Rejects a found stack whose item is not a VaultCharmItem
                                    // before any use check reads it.
                                    if (!(charmItemStack.m_41720_() instanceof VaultCharmItem)) {
                                        return;
                                    }

                                    if (!VaultUsesHelper.isUsable(charmItemStack, messageSender)) {
                                        return;
                                    }

                                    UUID currentVaultId = currentVault.get(Vault.ID);
                                    // Each charm works only once per vault, keyed by the vault's
                                    // ID; markTemporalUsed at the end records that use.
                                    if (VaultCharmItem.hasUsedTemporalIn(charmItemStack, currentVaultId)) {
                                        return;
                                    }

                                    // The vault does not allow temporal modifiers
                                    if (VaultUtils.hasNoTemporalModifier(currentVault)) {
                                        // Returns before markTemporalUsed, so a blocked attempt
                                        // does not spend the charm's use in this vault.
                                        messageSender.m_5661_(new TranslatableComponent("message.the_vault.temporal_modifiers_blocked").m_130940_(ChatFormatting.RED), true);
                                        return;
                                    }

                                    AttributeSnapshot playerAttributeSnapshot = AttributeSnapshotHelper.getInstance()
                                            .getSnapshot(messageSender);

                                    // asList merges every RANDOM_VAULT_GOD_MODIFIER value in the
                                    // player's snapshot into one list, and the loop below applies
                                    // each entry.
                                    List<RandomGodVaultModifierAttribute> godModifierAttributes = playerAttributeSnapshot
                                            .getAttributeValue(ModGearAttributes.RANDOM_VAULT_GOD_MODIFIER, VaultGearAttributeTypeMerger.asList());

                                    for (RandomGodVaultModifierAttribute godModifierAttribute : godModifierAttributes) {
                                        VaultModifier<?> vaultModifier = VaultModifierRegistry.get(godModifierAttribute.getModifier());
                                        // An id the registry does not know is skipped without
                                        // notice: no modifier and no message, and the loop moves
                                        // on to the next attribute.
                                        if (vaultModifier == null) {
                                            continue;
                                        }

                                        // Zero or a negative value means the modifier gets no
                                        // TICKS_LEFT and the message shows no time.
                                        int modifierDurationTicks = godModifierAttribute.getTime();

                                        // Adds the modifier with the attribute's count and a
                                        // random seeded from nano time; the callback sets
                                        // TICKS_LEFT only for a positive duration.
                                        currentVault.get(Vault.MODIFIERS)
                                                .addModifier(vaultModifier,
                                                        godModifierAttribute.getCount(), true, JavaRandom.ofNanoTime(), modifierContext -> {
                                                            if (modifierDurationTicks > 0) {
                                                                modifierContext.set(ModifierContext.TICKS_LEFT, modifierDurationTicks);
                                                            }
                                                        });

                                        MutableComponent blessingMessage =
                                                new TextComponent("")
                                                        .m_7220_(new TextComponent(godModifierAttribute.getVaultGod().getName())
                                                                .m_130940_(godModifierAttribute.getVaultGod().getChatColor()))
                                                        .m_7220_(new TextComponent(" blessed this vault with "))
                                                        .m_7220_(vaultModifier.getChatDisplayNameComponent(godModifierAttribute.getCount()));
                                        if (modifierDurationTicks > 0) {
                                            // Integer division by 20 truncates, e.g. 1210 ticks
                                            // gives 60 seconds and 19 ticks gives 0 seconds.
                                            int durationSeconds = modifierDurationTicks / 20;
                                            blessingMessage = blessingMessage
                                                    .m_7220_(new TextComponent(" for "))
                                                    .m_7220_(new TextComponent(durationSeconds + " seconds"));
                                        }
                                        // The finished text reads, e.g., the god's name in its
                                        // chat colour, " blessed this vault with ", the modifier's
                                        // name for the count, " for 60 seconds" and ".".
                                        blessingMessage = blessingMessage.m_7220_(new TextComponent("."));

                                        for (Listener vaultListener : currentVault.get(Vault.LISTENERS).getAll()) {
                                            // A lambda can capture only effectively final locals,
                                            // and blessingMessage is reassigned above, so it is
                                            // copied here first.
                                            MutableComponent finalBlessingMessage = blessingMessage;
                                            // Listeners with no present player are skipped; each
                                            // present player hears the sound at their own position
                                            // and receives the message.
                                            vaultListener.getPlayer()
                                                    .ifPresent(vaultPlayer -> {
                                                        vaultPlayer.f_19853_.m_6263_(
                                                                null,
                                                                vaultPlayer.m_20185_(),
                                                                vaultPlayer.m_20186_(),
                                                                vaultPlayer.m_20189_(),
                                                                SoundEvents.f_12210_,
                                                                SoundSource.PLAYERS,
                                                                0.9F,
                                                                1.2F
                                                        );
                                                        vaultPlayer.m_5661_(finalBlessingMessage, false);
                                                    });
                                        }
                                    }

                                    // Runs once after the loop, even if no attribute produced a
                                    // modifier, so an empty or entirely unknown list still uses up
                                    // the charm for this vault.
                                    VaultCharmItem.markTemporalUsed(charmItemStack, currentVaultId);
                                });
                    });
        });
        networkContext.setPacketHandled(true);
    }
}
