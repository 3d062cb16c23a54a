package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.client.data.ClientDiscoveredEntriesData;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.world.data.DiscoveredTrinketsData;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Forges a trinket. The output is the trinket stack itself, holding its trinket effect; the
 * recipe is known by that effect's id (the id the forge marks as seen), and is made only once that
 * effect is discovered.
 */
public class TrinketForgeRecipe extends VaultForgeRecipe {
    public TrinketForgeRecipe(ResourceLocation id, ItemStack output) {
        super(ForgeRecipeType.TRINKET, id, output);
    }

    public TrinketForgeRecipe(ResourceLocation id, ItemStack output, List<ItemStack> inputs) {
        super(ForgeRecipeType.TRINKET, id, output, inputs);
    }

    /** The id of the trinket effect the output holds, or the recipe's id when it holds none. */
    public ResourceLocation getTrinketId() {
        ItemStack output = this.getRawOutput();
        if (AttributeGearData.hasData(output)) {
            TrinketEffect<?> effect = AttributeGearData.read(output).getFirstValue(ModGearAttributes.TRINKET_EFFECT).orElse(null);
            if (effect != null) {
                return effect.getRegistryName();
            }
        }
        return this.getId();
    }

    /** Only a trinket whose effect the player has discovered can be forged. */
    @Override
    public boolean canCraft(Player player, int level) {
        if (player instanceof ServerPlayer serverPlayer) {
            return DiscoveredTrinketsData.get(serverPlayer.m_183503_()).getDiscoveredTrinkets(player.m_142081_()).contains(this.getTrinketId());
        }
        return ClientDiscoveredEntriesData.Trinkets.getObserverTrinkets().get().contains(this.getTrinketId());
    }
}
