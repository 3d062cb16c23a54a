/*
 * Handles a client request to trade Vault Scrap for absolute proficiency at the Vault Forge. The
 * client builds the message with one of two factories, and encode and decode carry the amount and
 * the mode flag across the network. handle does the work on the server thread, and only when the
 * sender has a VaultForgeContainer with a tile open. putScrapIn limits the amount to the cap and
 * to the scrap the player holds, and removes the scrap first. Only then does it add proficiency,
 * send the new total to the client and refresh the forge.
 */
package selnenor.vault.network.message;

import selnenor.vault.config.gear.VaultGearCraftingConfig;
import selnenor.vault.container.VaultForgeContainer;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.world.data.PlayerProficiencyData;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Feeds Vault Scraps into the Vault Forge to raise the player's absolute proficiency in
 * {@link PlayerProficiencyData}.
 *
 * <p>Two flavours share one message: {@link #putIn(int)} adds a specific amount (capped to what the
 * player can afford and to the remaining headroom under the Blacksmithing cap), and
 * {@link #toNextStep()} fills up to the next step as given by
 * {@link selnenor.vault.config.gear.VaultGearCraftingConfig#getNextStepProficiency}.
 */
public class ServerboundBlacksmithingMessage {
    /**
     * The requested amount. It is read only when toNextStep is false; the toNextStep factory
     * leaves it at 0.
     */
    private final int amount;
    private final boolean toNextStep;

    private ServerboundBlacksmithingMessage(int amount, boolean toNextStep) {
        this.amount = amount;
        this.toNextStep = toNextStep;
    }

    public static ServerboundBlacksmithingMessage putIn(int amount) {
        return new ServerboundBlacksmithingMessage(amount, false);
    }

    public static ServerboundBlacksmithingMessage toNextStep() {
        return new ServerboundBlacksmithingMessage(0, true);
    }

    /**
     * Writes the amount, then the flag; decode must read them in that same order.
     */
    public static void encode(ServerboundBlacksmithingMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.amount);
        buffer.writeBoolean(message.toNextStep);
    }

    public static ServerboundBlacksmithingMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundBlacksmithingMessage(buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(ServerboundBlacksmithingMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork runs the body on the server's main thread, where the player and world data
        // can be touched. The packet is marked handled straight away.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            AbstractContainerMenu menu = player.f_36096_;
            if (menu instanceof VaultForgeContainer forge) {
                if (forge.getTile() == null) return;
                putScrapIn(player, forge, message);
            }
        });
        context.setPacketHandled(true);
    }

    private static void putScrapIn(ServerPlayer player, VaultForgeContainer forge, ServerboundBlacksmithingMessage message) {
        PlayerProficiencyData data = PlayerProficiencyData.get(player.m_183503_());
        int current = data.getAbsoluteProficiency(player.m_142081_());
        int cap = VaultGearCraftingConfig.getBlacksmithingCap(SidedHelper.getVaultLevel(player));
        // Headroom under the cap for the player's vault level. For example, a cap of 100 with
        // current 40 gives room 60.
        int room = cap - current;
        if (room <= 0) return; // Capped out: the forge takes nothing.

        // In step mode the wanted amount is the gap to the next step. If the next step from 40 is
        // 50, it wants 10.
        int wanted = message.toNextStep
            ? ModConfigs.VAULT_GEAR_CRAFTING_CONFIG.getNextStepProficiency(current, cap) - current
            : message.amount;
        // With room 60, putIn(80) pays 60. A negative amount stays negative and is rejected below.
        int paid = Math.min(wanted, room);

        ItemStack scrap = new ItemStack(ModItems.VAULT_SCRAP);
        // Unless m_7500_ reports true, payment is also limited to the scrap counted in the
        // player's inventory, so holding 25 scrap turns 60 into 25.
        if (!player.m_7500_()) {
            paid = Math.min(paid, InventoryUtil.countCraftingMatches(player, List.of(scrap)).get(0));
        }
        if (paid <= 0) return; // Nothing to pay in.
        // Proficiency is added only after the scrap is consumed; if consuming fails, nothing
        // changes.
        if (!InventoryUtil.consumeInputs(List.of(new ItemStack(ModItems.VAULT_SCRAP, paid)),
            player.m_150109_(), false)) {
            return;
        }

        data.addAbsoluteProficiency(player.m_142081_(), paid);
        // Sent after the add so the client receives the new total.
        data.sendProficiencyInformation(player);
        forge.refreshStockNow(player);
    }
}
