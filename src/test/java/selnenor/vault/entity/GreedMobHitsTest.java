/*
 * Checks what hits from two greed-faction mobs do to their targets. The spawn helper places each
 * mob at the given x, with y 64 and z 8000.5, and records it so the AfterEach step removes every
 * spawned entity even after a failed assert. The Death test uses a separate player from
 * HostPlayers, which a finally block releases.
 */
package selnenor.vault.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.entity.entity.greed.acid.AcidFiendEntity;
import selnenor.vault.entity.entity.greed.death.DeathGuardEntity;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 38 (greed faction mobs): an Acid mob's hit goes past absorption straight to health; a Death mob's hit on a
 * player shatters their armour.
 */
class GreedMobHitsTest {

    /**
     * JUnit builds a new test instance for each test, so this list holds only the current test's
     * spawns.
     */
    private final List<net.minecraft.world.entity.Entity> spawned = new ArrayList<>();

    private ServerLevel level() {
        return TestHost.get().getServer().m_129783_();
    }

    private <T extends net.minecraft.world.entity.Entity> T spawn(EntityType<T> type, double x) {
        T entity = type.m_20615_(level());
        entity.m_6027_(x, 64, 8000.5);
        level().m_7967_(entity);
        spawned.add(entity);
        return entity;
    }

    @AfterEach
    void tearDown() {
        spawned.forEach(net.minecraft.world.entity.Entity::m_146870_);
    }

    @Test
    void acidHitsBypassAbsorption() {
        AcidFiendEntity fiend = spawn(ModEntities.ACID_FIEND, 8000.5);
        Zombie target = spawn(EntityType.f_20501_, 8001.5);
        target.m_21051_(Attributes.f_22284_).m_22100_(0.0);
        // With 4.0 set here and a 6.0 hit, the asserts need m_6103_ still at 4.0 and health down
        // by the full 6.0, for example 20.0 to 14.0.
        target.m_7911_(4.0F);
        float health = target.m_21223_();

        target.m_6469_(DamageSource.m_19370_(fiend), 6.0F);

        assertEquals(4.0F, target.m_6103_(), 1e-4);
        assertEquals(health - 6.0F, target.m_21223_(), 1e-4);
    }

    @Test
    void deathHitsShatterAPlayersArmour() {
        DeathGuardEntity guard = spawn(ModEntities.DEATH_GUARD, 8010.5);
        Player player = HostPlayers.join("ShatterTarget");
        try {
            player.m_6027_(8011.5, 64, 8000.5);
            // The hit must land (true) before the effect on the player means anything.
            assertTrue(player.m_6469_(DamageSource.m_19370_(guard), 2.0F));

            assertNotNull(player.m_21124_(ModEffects.ARMOR_SHATTERING));
            // A single hit must leave the effect with m_19564_ at 0.
            assertEquals(0, player.m_21124_(ModEffects.ARMOR_SHATTERING).m_19564_());
        } finally {
            // leave is given the same player, cast to ServerPlayer.
            HostPlayers.leave((net.minecraft.server.level.ServerPlayer) player);
        }
    }
}
