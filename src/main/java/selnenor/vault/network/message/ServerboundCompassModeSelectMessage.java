/*
 * Picks the compass mode a player asked for and charges the in-vault penalty for switching. select
 * needs the mode to be unlocked. Inside a vault, a change to a different mode must also pass
 * switchInVault. That check lets the first switch through for free, then enforces a cooldown and,
 * where the vault demands it, adds a −10% MULTIPLY_BASE modifier named "compass_mode_penalty" and
 * counts it as a stack in the player's CompassInfo. onLeftVault strips those modifiers and resets
 * the counters. reapplyCompassModePenalty rebuilds the modifiers from the stored stack count.
 */
package selnenor.vault.network.message;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.event.event.VaultLeaveEvent;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.CompassAccess;
import selnenor.vault.item.CompassItem;
import selnenor.vault.item.VaultCompassMode;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultPlayerCompassData;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ServerboundCompassModeSelectMessage {
    private final VaultCompassMode mode;

    /**
     * Client-side helper; the server acts on the mode only through handle and select.
     */
    public static void send(VaultCompassMode mode) {
        ModNetwork.CHANNEL.sendToServer(new ServerboundCompassModeSelectMessage(mode));
    }

    public ServerboundCompassModeSelectMessage(VaultCompassMode mode) {
        this.mode = mode;
    }

    public static void encode(ServerboundCompassModeSelectMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.mode);
    }

    public static ServerboundCompassModeSelectMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundCompassModeSelectMessage(buffer.m_130066_(VaultCompassMode.class));
    }

    public static void handle(ServerboundCompassModeSelectMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }

            select(player, message.mode);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Returns without any change if the mode is locked. Outside a vault (vault is null) any
     * unlocked mode is applied with no cost or cooldown.
     */
    private static void select(ServerPlayer player, VaultCompassMode mode) {
        if (!CompassAccess.isUnlocked(player, mode)) {
            return;
        }

        VaultPlayerCompassData data = VaultPlayerCompassData.get();
        VaultPlayerCompassData.CompassInfo compassInfo = data.get(player.m_142081_());
        Vault vault = ServerVaults.get(player.f_19853_).orElse(null);

        // Choosing the mode already selected skips switchInVault, so it neither starts a cooldown
        // nor adds a stack.
        if (vault != null
                && CompassAccess.selectedMode(player, compassInfo) != mode
                && !switchInVault(player, vault, compassInfo)) {
            return;
        }

        // The mode is saved to the player first, so CompassItem.updateCompassMode and the
        // action-bar text reflect the stored choice.
        compassInfo.setMode(mode);
        data.saveToPlayer(player, compassInfo);
        CompassItem.updateCompassMode(player);
        player.m_5661_(new TextComponent("Compass Mode: " + mode.getDisplayName()), true);
    }

    /**
     * Returns whether the switch may proceed and, when it may, records it with markVaultSwitch.
     * Only switches after the first one in a vault face the cooldown and the possible health cost.
     */
    private static boolean switchInVault(ServerPlayer player, Vault vault, VaultPlayerCompassData.CompassInfo compassInfo) {
        long gameTime = player.f_19853_.m_46467_();

        if (compassInfo.hasSwitchedInVault()) {
            if (compassInfo.switchCooldownTicksLeft(gameTime) > 0L) {
                return false;
            }

            if (CompassAccess.switchCostsMaxHealth(vault)) {
                // The switch is refused at or below 2.0. Each MULTIPLY_BASE stack adds base ×
                // −0.10, so for example three stacks on a base of 20 give 20 − 6 = 14.
                if (player.m_21233_() <= 2.0F) {
                    player.m_5661_(new TextComponent("Your max health is too low to switch compass mode!"), true);
                    return false;
                }

                // A stack is counted only when a modifier was really added. If the attribute
                // instance is missing, the switch still goes ahead with no charge.
                if (addCompassPenaltyModifier(player)) {
                    compassInfo.incrementPenaltyStacks();
                }
            }
        }

        // Every allowed switch is recorded, including the first, so the next switch sees
        // hasSwitchedInVault and pays.
        compassInfo.markVaultSwitch(gameTime);
        return true;
    }

    @SubscribeEvent
    public static void onVaultLeave(VaultLeaveEvent event) {
        onLeftVault(event.getPlayer());
    }

    /**
     * Modifiers are always removed, but the data is only saved when there were stacks or switches
     * to reset, which avoids a needless write.
     */
    public static void onLeftVault(ServerPlayer player) {
        if (player == null) {
            return;
        }

        clearCompassPenaltyModifiers(player);
        VaultPlayerCompassData data = VaultPlayerCompassData.get();
        VaultPlayerCompassData.CompassInfo compassInfo = data.get(player.m_142081_());

        if (compassInfo.getPenaltyStacks() > 0 || compassInfo.hasSwitchedInVault()) {
            compassInfo.resetPenaltyStacks();
            compassInfo.resetVaultSwitches();
            data.saveToPlayer(player, compassInfo);
        }
    }

    /**
     * Outside a vault level this behaves like leaving the vault. Inside one, it clears the
     * modifiers before adding one per stored stack, so repeated calls never pile up extras. Stored
     * 2 with 2 present still ends at exactly 2.
     */
    public static void reapplyCompassModePenalty(ServerPlayer player, VaultPlayerCompassData.CompassInfo info) {
        if (player == null || info == null) {
            return;
        }

        if (!VaultUtils.isVaultLevel(player.f_19853_)) {
            onLeftVault(player);
            return;
        }

        int penaltyStacks = info.getPenaltyStacks();

        if (penaltyStacks <= 0) {
            return;
        }

        clearCompassPenaltyModifiers(player);

        for (int i = 0; i < penaltyStacks; i++) {
            addCompassPenaltyModifier(player);
        }
    }

    /**
     * Convenience overload that looks up the player's stored CompassInfo and delegates.
     */
    public static void reapplyCompassModePenalty(ServerPlayer player) {
        if (player == null) {
            return;
        }

        VaultPlayerCompassData data = VaultPlayerCompassData.get();
        reapplyCompassModePenalty(player, data.get(player.m_142081_()));
    }

    private static boolean addCompassPenaltyModifier(ServerPlayer player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22276_);

        if (attr == null) {
            return false;
        }

        // Each modifier gets a random UUID, so the only way to find them all again is by the name
        // "compass_mode_penalty", which is what clearCompassPenaltyModifiers filters on.
        var mod = new AttributeModifier(UUID.randomUUID(), "compass_mode_penalty", -0.10D, AttributeModifier.Operation.MULTIPLY_BASE);
        attr.m_22118_(mod);
        return true;
    }

    private static void clearCompassPenaltyModifiers(ServerPlayer player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22276_);

        if (attr == null) {
            return;
        }

        // The matches are collected into a list before any are removed, so removal does not happen
        // while the stream is still reading the attribute's modifiers.
        List<AttributeModifier> modifiers = attr.m_22122_().stream()
                .filter(mod -> "compass_mode_penalty".equals(mod.m_22214_()))
                .toList();

        modifiers.forEach(attr::m_22130_);
    }
}
