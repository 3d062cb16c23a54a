package selnenor.vault.event.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Posted before a shop pedestal purchase so listeners can change what it costs. The cost starts as
 * the pedestal's currency; the original stays available.
 */
public class ShopPedestalPriceEvent extends PlayerEvent {
    private final ItemStack offer;
    private final ItemStack originalCost;
    private ItemStack cost;

    public ShopPedestalPriceEvent(Player player, ItemStack offer, ItemStack cost) {
        super(player);
        this.offer = offer;
        this.originalCost = cost;
        this.cost = cost.m_41777_();
    }

    public ItemStack getOffer() {
        return this.offer;
    }

    public ItemStack getOriginalCost() {
        return this.originalCost;
    }

    public ItemStack getCost() {
        return this.cost;
    }

    public void setCost(ItemStack cost) {
        this.cost = cost;
    }
}
