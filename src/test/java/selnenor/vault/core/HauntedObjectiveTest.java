package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.config.HauntedObjectiveConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.HauntedObjective;
import selnenor.vault.entity.entity.guardian.AbstractGuardianEntity;
import selnenor.vault.init.ModEffects;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job "haunted objective" (no creator in the tree): a vault holding the objective wakes one immortal guardian
 * at the first runner who joins and no second one for later runners; rage starts at zero and rises every 200 ticks
 * while nothing has lowered it.
 */
class HauntedObjectiveTest {

    @Test
    void theFirstRunnerWakesOneImmortalGuardian() {
        TestHost.get();
        HauntedObjective.HauntedValuesMap values = new HauntedObjective.HauntedValuesMap();
        values.put(HauntedObjectiveConfig.Type.KILL, 0.5F);
        HauntedObjective haunted = HauntedObjective.create(values, 1.0F);
        ServerPlayer first = HostPlayers.join("haunted_first");
        ServerPlayer second = HostPlayers.join("haunted_second");
        try (Runs run = Runs.open(CrystalData.empty().setObjective(new MonolithCrystalObjective()),
                vault -> vault.get(Vault.OBJECTIVES).add(haunted))) {
            assertFalse(haunted.has(HauntedObjective.ENTITY_ID));
            run.join(first);
            UUID guardianId = haunted.get(HauntedObjective.ENTITY_ID);
            Entity guardian = run.world().m_8791_(guardianId);
            assertInstanceOf(AbstractGuardianEntity.class, guardian);
            assertTrue(((AbstractGuardianEntity) guardian).m_21023_(ModEffects.IMMORTALITY));

            run.join(second);
            assertEquals(guardianId, haunted.get(HauntedObjective.ENTITY_ID));

            run.tick(200);
            assertFalse(haunted.has(HauntedObjective.HAUNTED));
            assertEquals(0.1F, haunted.get(HauntedObjective.RAGE));
        } finally {
            HostPlayers.leave(first);
            HostPlayers.leave(second);
        }
    }
}
