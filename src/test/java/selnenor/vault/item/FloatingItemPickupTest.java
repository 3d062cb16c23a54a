/*
 * Spawns a FloatingItemEntity holding an Items.f_41837_ stack at the shared player's position. It
 * registers a listener on CommonEvents.FLOATING_ITEM_PICKUP, then passes the player to the
 * entity's m_6123_. The listener must have recorded exactly that one entity.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.entity.entity.FloatingItemEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 4/18: a player who picks up a floating item (duel cannon, companion egg) fires its pickup for the listeners. */
class FloatingItemPickupTest {

    @Test
    void touchingAFloatingItemFiresItsPickup() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel level = player.m_183503_();
        FloatingItemEntity floating = new FloatingItemEntity(level, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                new ItemStack(Items.f_41837_));
        List<Entity> picked = new ArrayList<>();
        Object owner = new Object();
        // A fresh Object is the owner key, so release(owner) in the finally block removes only
        // this test's listener.
        CommonEvents.FLOATING_ITEM_PICKUP.register(owner, data -> picked.add(data.getEntity()));
        try {
            floating.m_6123_(player);
            assertEquals(List.of(floating), picked);
        } finally {
            CommonEvents.FLOATING_ITEM_PICKUP.release(owner);
            // Every inventory slot holding Items.f_41837_ is emptied and the entity is removed, so
            // the shared player and level are left as they were found, whether or not the pickup
            // happened.
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                if (player.m_150109_().m_8020_(slot).m_150930_(Items.f_41837_)) {
                    player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                }
            }
            floating.m_146870_();
        }
    }
}
