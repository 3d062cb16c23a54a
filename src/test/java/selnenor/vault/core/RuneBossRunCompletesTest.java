/*
 * Starts a rune-boss vault from an altar crystal and joins the host player as a runner. It
 * generates the grid room picked from the vault's facing and moves the player beside that room's
 * central rune pillar. The hoard is filled until its fury reaches the pillar's minimum, the pillar
 * is used three times and a boss is summoned from the hoard's counts through the opened altar
 * container. Once the fight reaches its fighting phase, the boss is struck until it dies. The test
 * expects the runner's completion and a rune-boss crate among the rewards; finally resets the
 * player and deletes the world.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.BossRunePillarTileEntity;
import selnenor.vault.container.RuneAltarContainer;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.objective.rune.RuneBossFight;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.VaultRuneBossCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The boss room's pillar counts the runner standing in the room, so killing the summoned boss completes the run with its crate. */
class RuneBossRunCompletesTest {

    @Test
    void killingTheSummonedBossInTheBossRoomCompletesTheRunWithTheRuneBossCrate() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vec3 at = player.m_20182_();
        VaultRuneBossCrystalObjective objective = new VaultRuneBossCrystalObjective();
        // The objective reads an empty tag, so it starts from an empty NBT state before it goes
        // into the crystal.
        objective.readNbt(new CompoundTag());
        CrystalData crystal = CrystalData.read(ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow());
        Vault vault = VaultFactory.create(Version.latest(), crystal.setObjective(objective), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        RuneBossObjective rune = vault.get(Vault.OBJECTIVES).getAll(RuneBossObjective.class).get(0);
        try {
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            Direction facing = vault.get(Vault.WORLD).get(WorldManager.FACING);
            // The room's region comes from the vault's facing, doubled, with a 47x47 size;
            // generating it directly places the boss room without exploring the vault.
            RegionPos room = RegionPos.of(facing.m_122429_() * 2, facing.m_122431_() * 2, 47, 47);
            ((GridGenerator) vault.get(Vault.WORLD).get(WorldManager.GENERATOR)).generate(vault, world, room);
            // An offset of 23 on each axis is the middle of the 47-block region (cells 0 to 46),
            // where the pillar is looked up.
            BlockPos pos = room.toBlockPos().m_142082_(23, 23, 23);
            // 3.5 blocks along x from the pillar cell puts the player in the room but off the
            // pillar block.
            player.m_8999_(world, pos.m_123341_() + 3.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
            player.m_20331_(true);
            TestHost.get().tick();
            BossRunePillarTileEntity pillar = (BossRunePillarTileEntity) world.m_7702_(pos);
            // Picks the first configured strength with positive fury, so every add below raises
            // the hoard's fury; a zero-fury strength would keep the while loop running forever.
            String strength = ModConfigs.RUNE_BOSS.getStrengths().stream().filter(s -> s.getFury() > 0).findFirst().orElseThrow().getKey();
            // Adds one unit at a time until the fury reaches the pillar's minimum; a minimum of 10
            // at 2 fury per unit would stop after 5 adds.
            while (rune.getHoard().fury(ModConfigs.RUNE_BOSS) < pillar.getFuryMinimum()) {
                rune.getHoard().add(strength, 1);
            }
            for (int use = 0; use < 3; use++) { // primes, locks the fight, opens the altar
                ModBlocks.RUNE_PILLAR.m_6227_(world.m_8055_(pos), world, pos, player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            }
            ((RuneAltarContainer) player.f_36096_).summon(player, new HashMap<>(rune.getHoard().getCounts()), List.of());
            // Fights are found by pillar position, so the one the three pillar uses locked is
            // looked up at pos.
            RuneBossFight fight = rune.get(RuneBossObjective.FIGHTS).getFightAt(pos).orElseThrow();
            // Ticks up to 600 times and stops as soon as the phase is FIGHTING, so the boss entity
            // exists before it is looked up by id.
            for (int i = 0; i < 600 && fight.getPhase() != RuneBossFight.Phase.FIGHTING; i++) TestHost.get().tick();
            LivingEntity boss = (LivingEntity) world.m_8791_(fight.getBossId());
            // At most 200 hits of 5000 damage each; the loop ends as soon as the boss is no longer
            // alive.
            for (int hit = 0; hit < 200 && boss.m_6084_(); hit++) {
                boss.f_19802_ = 0;
                boss.m_6469_(DamageSource.m_19344_(player), 5000F);
            }
            // Five ticks let the kill turn into a completion and rewards before the stats are
            // read.
            for (int i = 0; i < 5; i++) TestHost.get().tick();

            // Stats are looked up here by the player's UUID rather than by the Runner object.
            StatCollector stats = vault.get(Vault.STATS).get(player.m_142081_());
            assertEquals(Completion.COMPLETED, stats.getCompletion());
            assertTrue(stats.get(StatCollector.REWARD).stream().anyMatch(s -> s.m_150930_(ModBlocks.VAULT_CRATE_RUNE_BOSS.m_5456_())), "no rune boss crate");
        } finally {
            // Undoes the player flag that was set before the fight.
            player.m_20331_(false);
            player.m_6915_();
            player.m_8999_(TestHost.get().getServer().m_129783_(), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
