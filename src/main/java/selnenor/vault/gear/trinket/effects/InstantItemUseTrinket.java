/*
 * For a player wearing a usable trinket of this type, cuts the remaining use time to a single tick
 * for items where m_41614_() is true or whose use animation is DRINK.
 */
package selnenor.vault.gear.trinket.effects;

import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class InstantItemUseTrinket extends TrinketEffect.Simple {

    public static final int EXTRA_POTION_CHARGES = 2;

    public InstantItemUseTrinket(ResourceLocation id) {
        super(id);
    }

    @SubscribeEvent
    public static void onItemUse(LivingEntityUseItemEvent.Tick event) {
        if (!(event.getEntityLiving() instanceof Player player)) {
            return;
        }

        if (!InstantItemUseTrinket.isWornAndUsable(player)) {
            return;
        }

        ItemStack inUse = event.getItem();

        // Qualifying item uses finish after a single tick
        if (inUse.m_41614_() || inUse.m_41780_() == UseAnim.DRINK) {
            // This overwrites the remaining duration on every use tick, whatever the item's normal
            // use time is.
            event.setDuration(1);
        }
    }

    /**
     * True if any worn trinket of this type is usable; with none worn the stream is empty and the
     * result is false.
     */
    public static boolean isWornAndUsable(Player player) {
        return TrinketHelper.getTrinkets(player, InstantItemUseTrinket.class)
                .stream()
                .anyMatch(trinket -> trinket.isUsable(player));
    }
}
