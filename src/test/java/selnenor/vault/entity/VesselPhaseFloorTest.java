/*
 * Builds a monolith vault for the host player, spawns TheVesselEntity in its virtual world,
 * attaches a VesselFight configured for greed tier 0, and hits the Vessel for ten times its max
 * health. The expected floor is the larger of 1.0 and lowestHealthShare times max. Both the
 * entity's health and the fight's exact health must land on that floor within 0.01. The finally
 * block marks the world for deletion and runs ServerVaults' end-of-tick handler, so the vault
 * closes even when an assert fails.
 */
package selnenor.vault.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.entity.boss.vessel.VesselFight;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 41 (the Vessel): with its fight attached as the rebirth objective attaches it, a player's overkill hit cannot
 * take the Vessel below the floor of its current phase; the fight keeps the same exact health.
 */
class VesselPhaseFloorTest {

    @Test
    void anOverkillHitStopsAtThePhaseFloor() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            TheVesselEntity vessel = new TheVesselEntity(ModEntities.THE_VESSEL, world);
            vessel.m_6027_(20.5, 70, 20.5);
            world.m_7967_(vessel);
            // The fight is given the same point the Vessel was spawned at, and is attached
            // directly with setFight.
            VesselFight fight = new VesselFight(world, vessel, ModConfigs.VESSEL_FIGHT.forGreedTier(0), 0,
                    new Vec3(20.5, 70, 20.5), 0, 0);
            vessel.setFight(fight);
            float max = vessel.m_21233_();
            double floor = Math.max(1.0, fight.lowestHealthShare() * max);
            // This guards the test itself: a floor of 1.0 or of max would let the overkill assert
            // pass with no phase floor at work.
            assertTrue(floor > 1.0 && floor < max);

            // Ten times max health would kill the Vessel outright if nothing held it at the floor.
            vessel.m_6469_(DamageSource.m_19344_(player), max * 10);

            assertTrue(vessel.m_6084_());
            assertEquals(floor, vessel.m_21223_(), 1e-2);
            assertEquals(floor, fight.getExactHealth(), 1e-2);
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
