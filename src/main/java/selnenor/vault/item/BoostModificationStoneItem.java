/*
 * Vault item that keeps a loot boost number in its stack tag under LootBoost, read and written
 * through the static getter and setter. When vault loot is set up in a vault with a Royale
 * objective, the boost is raised using that objective's loot multiplier. The tooltip shows the
 * current boost, or a translated empty-state line when there is none.
 */
package selnenor.vault.item;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.objective.RoyaleObjective;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.core.VaultLevelItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class BoostModificationStoneItem extends BasicItem implements VaultLevelItem {
    public static final String BOOSTER_TAG = "LootBoost";

    public BoostModificationStoneItem(ResourceLocation id) {
        super(id, new Item.Properties()
                .m_41487_(1)
                .m_41491_(ModItems.VAULT_MOD_GROUP));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        super.m_7373_(stack, worldIn, tooltip, flagIn);

        int boost = getLootBoost(stack);
        // Only a positive boost gets the explanatory lines; zero or a negative stored value falls
        // through to the translated empty-state text.
        if (boost > 0) {
            tooltip.add(new TextComponent("Applying this to a Royale crystal in an anvil will multiply the rewards by ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(
                            new TextComponent(String.valueOf(boost)).m_130940_(ChatFormatting.GOLD)
                    ));
            tooltip.add(
                    new TextComponent("You can increase this multiplier by completing that Royale vault and picking the crown again")
                            .m_130940_(ChatFormatting.GRAY)
            );
        } else {
            tooltip.add(
                    new TranslatableComponent("item.vault.boost_modification_stone.tooltip.empty")
            );
        }
    }

    public static void setLootBoost(ItemStack stack, int boost) {
        stack.m_41784_().m_128405_(BOOSTER_TAG, boost);
    }

    public static int getLootBoost(ItemStack stack) {
        return stack.m_41784_().m_128451_(BOOSTER_TAG);
    }

    @Override
    public void initializeVaultLoot(int vaultLevel, ItemStack stack, @Nullable BlockPos pos, @Nullable Vault vault) {
        // Without a vault there is no objective to read, so the stack keeps whatever boost it
        // already has.
        if (vault == null) {
            return;
        }

        if (VaultUtils.hasObjective(vault, RoyaleObjective.class)) {
            // When several Royale objectives exist, only the first one's multiplier is used.
            RoyaleObjective objective = vault.get(Vault.OBJECTIVES)
                    .getAll(RoyaleObjective.class)
                    .get(0);

            objective.ifPresent(RoyaleObjective.LOOT_MULTIPLIER, multiplier -> {
                int boost = getLootBoost(stack);
                // The new boost sums the old boost, the multiplier and one, so it grows on every
                // pass: with multiplier 2, a fresh stone goes from 0 to 3, then from 3 to 6.
                setLootBoost(stack, multiplier + boost + 1);
            });
        }
    }
}
