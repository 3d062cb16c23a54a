package selnenor.vault.item;

import selnenor.vault.container.modifier.DiscoverableModifier;
import selnenor.vault.world.data.DiscoveredModelsData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * A scroll that teaches one gear model the player picks (a modifier of the gear workbench) and is
 * used up doing so.
 */
public class ModifierScrollItem extends BasicItem {
    public ModifierScrollItem(ResourceLocation id) {
        super(id);
    }

    /** Teaches the picked model unless the player knows it already; the scroll is then used. */
    public static void discover(ServerPlayer player, ItemStack scroll, DiscoverableModifier modifier) {
        DiscoveredModelsData data = DiscoveredModelsData.get(player.f_8924_);
        if (data.getDiscoveredModels(player.m_142081_()).contains(modifier.modifierId())) {
            return;
        }
        data.discoverModelAndBroadcast(modifier.item(), modifier.modifierId(), player);
        if (!player.m_7500_()) {
            scroll.m_41774_(1);
        }
    }
}
