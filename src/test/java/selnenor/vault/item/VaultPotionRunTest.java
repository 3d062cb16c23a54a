/*
 * Follows a worn bottle through a vault run. A joined player wears a fresh bottle in
 * BottleItem.SLOT, and a vault is created, registered and given that player as a Runner before the
 * player is moved into its world. The bottle must then be bound to the vault's id and be the
 * player's active potion. A zombie killed by the player's damage must add fill or charges. The
 * finally block empties the slot, marks the world for deletion, runs an end-phase server tick and
 * lets the player leave.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.bottle.ActivePotion;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 1: the worn potion binds to the vault its runner enters, so it is the run's potion, and the runner's kills fill it. */
class VaultPotionRunTest {

    @Test
    void theWornPotionBindsOnEntryAndFillsFromKills() {
        // Called only so the shared host is running before a player joins.
        TestHost.get();
        ServerPlayer player = HostPlayers.join("potion_runner");
        assertTrue(IntegrationCurios.setCurioItemStack(player, BottleItem.create(), BottleItem.SLOT, 0));
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);

            ItemStack potion = BottleItem.getSlotted(player);
            assertEquals(Optional.of(vault.get(Vault.ID)), BottleItem.getBoundVault(potion));
            assertSame(potion, ActivePotion.of(player));

            // Charges start at zero, so any positive charge count after the kill comes from that
            // kill.
            BottleItem.setCharges(potion, 0);
            Zombie zombie = EntityType.f_20501_.m_20615_(world);
            zombie.m_6034_(1.5, 80, 0.5);
            world.m_7967_(zombie);
            // A thousand damage from a player-sourced damage source kills the zombie in one hit
            // and credits the kill to the player.
            zombie.m_6469_(DamageSource.m_19344_(player), 1000.0F);
            assertTrue(BottleItem.getFill(potion) > 0.0F || BottleItem.getCharges(player, potion) > 0);
        } finally {
            IntegrationCurios.setCurioItemStack(player, ItemStack.f_41583_, BottleItem.SLOT, 0);
            world.markForDeletion();
            // The end-phase tick gives ServerVaults its chance to act on the deletion mark set
            // just above.
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            HostPlayers.leave(player);
        }
    }
}
