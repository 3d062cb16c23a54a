/*
 * Exercises save and reload for two entities, a per-tick aura, and a model build. The reload tests
 * write an entity with m_20240_ into a fresh CompoundTag and read that tag into a second instance
 * with m_20258_. They then tick only the copy, so what it does next can come only from the saved
 * tag. Santa and storm are never added to the level; only the shiver is.
 */
package selnenor.vault.entity;

import selnenor.vault.TestHost;
import selnenor.vault.entity.entity.SantaEntity;
import selnenor.vault.entity.entity.ShiverEntity;
import selnenor.vault.entity.entity.VaultStormEntity;
import selnenor.vault.entity.model.gloom.JackOWebModel;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Santa and a storm reloaded mid-way go on from where they were; a shiver's aura freezes a player
 * by degrees; the Jack o' web model builds.
 */
class EntityReloadAndModelTest {

    /**
     * Each call fetches the host server's level again, and nothing is cached between tests.
     */
    private static ServerLevel level() {
        return TestHost.get().getServer().m_129783_();
    }

    @Test
    void aSantaSavedWhileWavingStopsWavingAfterReload() {
        SantaEntity waving = ModEntities.SANTA.m_20615_(level());
        // waveAt is called with null. The saved tag must still carry the waving state, which the
        // loaded copy then has to leave.
        waving.waveAt(null);
        SantaEntity loaded = ModEntities.SANTA.m_20615_(level());
        loaded.m_20258_(waving.m_20240_(new CompoundTag()));
        // Within these 40 ticks the loaded Santa must be back to "DEFAULT".
        for (int i = 0; i < 40; i++) {
            loaded.m_8119_();
        }
        assertEquals("DEFAULT", loaded.m_20240_(new CompoundTag()).m_128461_("AnimationState"));
    }

    @Test
    void aStormReloadedNearItsEndLivesOnlyItsRemainder() {
        VaultStormEntity storm = ModEntities.STORM.m_20615_(level());
        // 190 ticks is just short of the 200 named in the assert message, so the original must not
        // yet pass m_146910_.
        for (int i = 0; i < 190; i++) {
            storm.m_8119_();
        }
        assertFalse(storm.m_146910_());
        VaultStormEntity loaded = ModEntities.STORM.m_20615_(level());
        loaded.m_20258_(storm.m_20240_(new CompoundTag()));
        // Twenty more ticks on the copy make 210 in all. This is past 200 only if the tag carried
        // the 190 already lived; a fresh count would reach just 20.
        for (int i = 0; i < 20; i++) {
            loaded.m_8119_();
        }
        assertTrue(loaded.m_146910_(), "a storm of 200 ticks lived 190 + 20");
    }

    @Test
    void aPlayerInAShiversAuraFreezesMoreEachTick() {
        ServerPlayer player = TestHost.get().getPlayer();
        ShiverEntity shiver = ModEntities.SHIVER.m_20615_(level());
        // The shiver sits at the player's exact position, so the player is inside whatever range
        // the aura has.
        shiver.m_6027_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        level().m_7967_(shiver);
        // Starting from 0 makes the value after the loop equal the ticks run: one per tick, 10 in
        // all.
        player.m_146917_(0);
        try {
            for (int i = 0; i < 10; i++) {
                shiver.m_8119_();
            }
            assertEquals(10, player.m_146888_());
        } finally {
            shiver.m_146870_();
            player.m_146917_(0);
            player.m_21195_(ModEffects.SLOWNESS);
        }
    }

    @Test
    void theJackOWebModelBuildsFromItsOwnLayer() {
        // The layer from createBodyLayer is baked with m_171564_ and passed straight to the
        // constructor; the test passes if nothing throws.
        assertDoesNotThrow(() -> new JackOWebModel(JackOWebModel.createBodyLayer().m_171564_()));
    }
}
