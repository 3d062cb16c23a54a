/*
 * Checks single boss and boss-attack behaviours against the host's overworld: a projectile and a
 * surge surviving a save-and-load round trip, the vessel releasing a stunned player when removed,
 * a special attack finishing once, a rune revive not used on a survived hit, and the Boogieman's
 * boss bar tracking its health. Each test builds its entities directly, and where it spawns an
 * owner or changes the player it undoes that in a finally block.
 */
package selnenor.vault.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.entity.boss.ArtifactBossEntity;
import selnenor.vault.entity.boss.MagicProjectileEntity;
import selnenor.vault.entity.boss.SpecialAttackHandler;
import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.entity.boss.trait.ModifierType;
import selnenor.vault.entity.boss.trait.RuneReviveTrait;
import selnenor.vault.entity.entity.BoogiemanEntity;
import selnenor.vault.init.ModEntities;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Boss entities and attacks.
 */
class BossEntitiesTest {

    @Test
    void aMagicProjectileWithoutTargetIsSavedAndLoaded() {
        ServerLevel level = TestHost.get().getServer().m_129783_();
        // A projectile built with no target is written to a tag and read into a fresh instance;
        // loading must accept the missing target and leave it null.
        MagicProjectileEntity projectile = new MagicProjectileEntity(ModEntities.MAGIC_PROJECTILE, level);

        CompoundTag tag = projectile.m_20240_(new CompoundTag());
        MagicProjectileEntity loaded = new MagicProjectileEntity(ModEntities.MAGIC_PROJECTILE, level);
        loaded.m_20258_(tag);

        assertNull(loaded.getTarget());
    }

    @Test
    void aSurgeReloadedMidExpansionStillEnds() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel level = TestHost.get().getServer().m_129783_();
        Zombie owner = EntityType.f_20501_.m_20615_(level);
        owner.m_6027_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        level.m_7967_(owner);
        try {
            // The surge is tied to its owner only through the owner's UUID; the numeric arguments
            // are passed as given.
            EarthSurgeEntity surge = new EarthSurgeEntity(level, owner.m_142081_(), 2, 10, 1.0F, 2.0F, 1.05F);
            // Placed ten blocks above its owner, the surge must still be alive after one tick, so
            // the save below catches it mid-run.
            surge.m_6027_(owner.m_20185_(), owner.m_20186_() + 10, owner.m_20189_());
            surge.m_8119_();
            assertFalse(surge.m_146910_());

            // The reloaded copy gets at most 100 ticks to remove itself; the bound keeps the loop
            // finite if the loaded state never ends it.
            EarthSurgeEntity loaded = new EarthSurgeEntity(ModEntities.EARTH_SURGE, level);
            loaded.m_20258_(surge.m_20240_(new CompoundTag()));
            for (int i = 0; i < 100 && !loaded.m_146910_(); i++) {
                loaded.m_8119_();
            }

            assertTrue(loaded.m_146910_());
        } finally {
            owner.m_146870_();
        }
    }

    @Test
    void aVesselRemovedWhileStunningReleasesThePlayer() {
        ServerPlayer player = TestHost.get().getPlayer();
        TheVesselEntity vessel = ModEntities.THE_VESSEL.m_20615_(TestHost.get().getServer().m_129783_());
        // The stun is applied before the try, so the finally block only has to reset the player
        // whatever the assertion found.
        vessel.stunPlayer(player);
        try {
            vessel.m_146870_();

            assertFalse(player.m_20068_());
        } finally {
            player.m_20242_(false);
        }
    }

    @Test
    void anAttackFinishedOnItsLastTickFinishesOnce() {
        // A one-slot array serves as a counter the anonymous subclass can change, since captured
        // locals must be effectively final.
        int[] finishes = new int[1];
        // A handler with no entity, a two-tick duration and an onTick that calls finish itself
        // once two ticks have elapsed, so the explicit finish and the end of the duration fall on
        // the same tick.
        SpecialAttackHandler handler = new SpecialAttackHandler(null) {
            public int getDuration() { return 2; }
            public boolean canTrigger() { return true; }
            protected void onStart() { }
            protected void onTick() { if (this.elapsedTicks >= 2) this.finish(); }
            protected void onFinish() { finishes[0]++; }
            protected void onReset() { }
        };
        // Start and then two ticks: on the second, elapsedTicks is expected to reach 2, onTick
        // finishes, and the duration also runs out; onFinish must still run only once.
        handler.start();
        handler.tick();
        handler.tick();

        assertEquals(1, finishes[0]);
    }

    @Test
    void aHitThatArmorKeepsFromKillingUsesNoRevive() {
        ArtifactBossEntity boss = ModEntities.ARTIFACT_BOSS.m_20615_(TestHost.get().getServer().m_129783_());
        // With armor 10 and health 10, an 11-point player hit is cut by armor below 10, so the
        // boss survives; health strictly between 0 and 10 shows the hit landed and no revive
        // replaced the result.
        boss.addTrait(new RuneReviveTrait(1, 1.0F, 40), ModifierType.NONE);
        boss.m_21051_(Attributes.f_22284_).m_22100_(10.0D);
        boss.m_21153_(10.0F);

        boss.m_6469_(DamageSource.m_19370_(TestHost.get().getPlayer()), 11.0F);

        assertTrue(boss.m_21223_() > 0.0F && boss.m_21223_() < 10.0F, "health " + boss.m_21223_());
    }

    @Test
    void theBoogiemansBarFollowsItsHealth() throws ReflectiveOperationException {
        BoogiemanEntity boogieman = ModEntities.BOOGIEMAN.m_20615_(TestHost.get().getServer().m_129783_());
        // Half of max health should show as bar progress 0.5 after one tick; BossEvent keeps that
        // progress in a private field, so it is read by reflection under its field name.
        boogieman.m_21153_(boogieman.m_21233_() / 2);

        boogieman.m_8119_();

        Field progress = BossEvent.class.getDeclaredField("f_146638_");
        progress.setAccessible(true);
        assertEquals(0.5F, progress.getFloat(boogieman.getServerBossInfo()), 0.01F);
    }
}
