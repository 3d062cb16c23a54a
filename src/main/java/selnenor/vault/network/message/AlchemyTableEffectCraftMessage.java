/*
 * Carries a client request to apply one configured effect to the bottle in an alchemy table, and
 * carries it out on the server thread. The message holds the table position and an effect id that
 * may be null. The handler runs a chain of checks: distance, table entity, input stack, known
 * effect, prerequisites, an effect valid for the bottle type, not already applied, and cost
 * available. It stops silently at the first check that fails, and only when all pass are items
 * taken, crafting started and the bottle's effect replaced.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.AlchemyTableTileEntity;
import selnenor.vault.config.AlchemyTableConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.bottle.BottleEffect;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class AlchemyTableEffectCraftMessage {
    private final BlockPos pos;
    private final String effectId;

    public AlchemyTableEffectCraftMessage(BlockPos pos, @Nullable String effectId) {
        this.pos = pos;
        this.effectId = effectId;
    }

    public static void encode(AlchemyTableEffectCraftMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        // A null effectId is written as an empty Optional, and decode's orElse(null) turns that
        // back into null, so null survives the round trip.
        buffer.m_182687_(Optional.ofNullable(message.effectId), FriendlyByteBuf::m_130070_);
    }

    public static AlchemyTableEffectCraftMessage decode(FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        String effectId = buffer.m_182698_(FriendlyByteBuf::m_130277_).orElse(null);
        return new AlchemyTableEffectCraftMessage(pos, effectId);
    }

    public static void handle(AlchemyTableEffectCraftMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            BlockPos pos = message.pos;
            // The measurement is taken to the block's centre, each coordinate plus 0.5; a result
            // above 64.0 drops the request with nothing changed.
            if (player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64.0) {
                return;
            }
            BlockEntity tile = player.m_183503_().m_7702_(pos);
            if (tile instanceof AlchemyTableTileEntity alchemyTableTile) {
                ItemStack input = alchemyTableTile.getInventory().m_8020_(0);
                if (!input.m_41619_()) {
                    AlchemyTableConfig cfg = ModConfigs.VAULT_ALCHEMY_TABLE;
                    ItemStack inputCopy = input.m_41777_();
                    List<ItemStack> cost = new ArrayList<>();
                    AlchemyTableConfig.EffectEntry effectConfig = cfg.getConfig(message.effectId);
                    if (effectConfig != null) {
                        if (effectConfig.hasPrerequisites(player)) {
                            // Try to create the effect to ensure it is valid
                            BottleEffect createdEffect = BottleItem.getType(input)
                                    .flatMap(effectConfig::createEffect).orElse(null);
                            if (createdEffect == null) {
                                // No bottle type, or no effect for that type
                                return;
                            }
                            // Make sure that there isn't an effect on the bottle that already matches
                            BottleEffect currentEffect = BottleItem.getEffect(input).orElse(null);
                            // Asking for the effect the bottle already has ends here, before any
                            // cost is built, so nothing is consumed.
                            if (currentEffect != null && currentEffect.getEffectId().equals(createdEffect.getEffectId())) {
                                return;
                            }
                            // Take the items
                            cost.addAll(effectConfig.createCraftingCost(inputCopy));
                            List<ItemStack> missing = InventoryUtil.getMissingInputs(cost, player.m_150109_());
                            if (missing.isEmpty()) {
                                // The same cost list goes to consumeInputs twice, first with true
                                // and then with false; a false result from the first call stops
                                // before the second, and startCrafting and setEffect run only when
                                // the second call returns true.
                                if (!InventoryUtil.consumeInputs(cost, player.m_150109_(), true)) {
                                    return;
                                }
                                if (InventoryUtil.consumeInputs(cost, player.m_150109_(), false)) {
                                    alchemyTableTile.startCrafting();
                                    // Update the item
                                    BottleItem.setEffect(input, createdEffect);
                                }
                            }
                        }
                    }
                }
            }
        });
        context.setPacketHandled(true);
    }
}
