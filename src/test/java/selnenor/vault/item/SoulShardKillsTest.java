/*
 * Checks that killing soul mobs in a vault gives the killer shards, that the vault's stats count
 * them, and that Soul Quantity multiplies the yield. The test creates a chaos vault, adds the
 * player as a runner and moves him into the vault world. It kills zombies through kill, which tags
 * a soul mob with soul_shards and hits it for 10000 from the player. It then equips an identified
 * sword carrying one 100% Soul Quantity affix, adds a pouch, and expects the next kill to put two
 * shards in it. The finally block kicks the vault, moves the player out, clears the inventory and
 * snapshot, and marks the world for deletion.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.ChaosCrystalObjective;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A runner's kill of a soul mob gives him soul shards, his run counts them, and Soul Quantity gives more. */
class SoulShardKillsTest {

    @Test
    void soulMobsGiveTheirKillerShardsDroppedOrInHisPouch() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new ChaosCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            // Adding him as a Runner is what gives the vault's stats an entry under his id to
            // count shards in.
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            int before = CoinPouchItem.getSoulShardCount(player);
            // One untagged and two tagged zombies: only the tagged ones should give a shard.
            kill(player, world, false);
            kill(player, world, true);
            kill(player, world, true);
            for (int i = 0; i < 20; i++) {
                TestHost.get().tick(); // dropped at his feet, picked up as he stands on them
            }
            // Both counts are taken from the player, so the difference from before is the kills'
            // yield.
            assertEquals(2, CoinPouchItem.getSoulShardCount(player) - before, "the untagged mob gives none, each soul mob one");
            assertEquals(2, vault.get(Vault.STATS).get(player.m_142081_()).getCollectedSoulShards());

            ItemStack sword = new ItemStack(ModItems.SWORD);
            VaultGearData data = VaultGearData.read(sword);
            data.setItemLevel(PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player).getVaultLevel());
            data.write(sword);
            player.m_21008_(InteractionHand.MAIN_HAND, sword);
            player.m_21120_(InteractionHand.MAIN_HAND).m_41682_(world, player, InteractionHand.MAIN_HAND); // identifies it
            data = VaultGearData.read(player.m_21120_(InteractionHand.MAIN_HAND));
            // a Soul Quantity affix the sword rolled would add to the 100%
            data.getModifiersFulfilling(modifier -> modifier.getAttribute() == ModGearAttributes.SOUL_QUANTITY).forEach(data::removeModifier);
            // This single affix of 1.0F then gives exactly 100% Soul Quantity, whatever the sword
            // rolled.
            data.addModifier(VaultGearModifier.AffixType.PREFIX, new VaultGearModifier<>(ModGearAttributes.SOUL_QUANTITY, 1.0F), true);
            data.write(player.m_21120_(InteractionHand.MAIN_HAND));
            // The snapshot is refreshed so the new affix counts for the next kill.
            AttributeSnapshotHelper.getInstance().refreshSnapshot(player);
            // With a pouch present the shards go into it, which is where the gain is measured.
            player.m_150109_().m_36054_(new ItemStack(ModItems.COIN_POUCH));
            ItemStack pouch = CoinPouchItem.findFirstPouch(player);
            int inPouch = CoinPouchItem.getContainedSoulShards(pouch);
            kill(player, world, true);
            int gained = CoinPouchItem.getContainedSoulShards(pouch) - inPouch;
            CoinPouchItem.addSoulShards(pouch, -gained); // the owner's pouch contents outlive the test
            // One shard doubled gives 2.
            assertEquals(2, gained, "100% Soul Quantity doubles it, into his pouch");
            // The 2 earlier shards plus 2 from this kill give 4.
            assertEquals(4, vault.get(Vault.STATS).get(player.m_142081_()).getCollectedSoulShards());
        } finally {
            TestHost.run("/the_vault vault kick");
            player.m_8999_(TestHost.get().getServer().m_129783_(), 0.5, 70, 0.5, 0, 0);
            player.m_150109_().m_6211_();
            AttributeSnapshotHelper.getInstance().refreshSnapshot(player);
            // The world is marked last, after the player has been moved out of it.
            world.markForDeletion();
        }
    }

    private static void kill(ServerPlayer player, VirtualWorld world, boolean soulMob) {
        // Each call spawns a fresh zombie at the player's feet.
        Zombie zombie = EntityType.f_20501_.m_20615_(world);
        if (soulMob) {
            zombie.m_20049_("soul_shards");
        }
        zombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        world.m_7967_(zombie);
        // 10000 damage from a source tied to the player kills it in one hit, so he is the killer.
        zombie.m_6469_(DamageSource.m_19344_(player), 10000.0F);
    }
}
