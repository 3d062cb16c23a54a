/*
 * Runs at highest priority when a server-side player picks up an item entity holding a fury rune.
 * It finds the rune boss objectives of the vault in the player's level and offers the stack to the
 * first one. If that objective accepts it, the item entity is consumed and removed, and the pickup
 * event is cancelled.
 */
package selnenor.vault.core.vault.objective.rune;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class FuryRunePickups {
    private FuryRunePickups() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFuryRunePickup(EntityItemPickupEvent event) {
        // Players other than server players are ignored, so nothing runs on the logical client.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        ItemEntity rune = event.getItem();
        ItemStack stack = rune.m_32055_();
        if (!stack.m_150930_(ModItems.FURY_RUNE)) {
            return;
        }

        // This is an empty list when the level has no vault.
        List<RuneBossObjective> objectives = ServerVaults.get(player.f_19853_)
                .map(vault -> vault.get(Vault.OBJECTIVES).getAll(RuneBossObjective.class))
                .orElse(List.of());
        if (objectives.isEmpty()) {
            return;
        }
        // Only the first objective is asked. When it refuses, the event is left alone and the rune
        // is picked up normally.
        if (objectives.get(0).pickUpRune(player, stack)) {
            player.m_7938_(rune, stack.m_41613_());
            rune.m_32045_(ItemStack.f_41583_);
            rune.m_146870_();
            // Cancelling keeps the default pickup from also adding the stack to the inventory.
            event.setCanceled(true);
        }
    }
}
