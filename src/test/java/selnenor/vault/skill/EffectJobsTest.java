package selnenor.vault.skill;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.effect.VulnerableEffect;
import selnenor.vault.init.ModEffects;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The mod's own effects (jobs 32-33 of items-gear-skills), seen through the events the game posts. */
class EffectJobsTest {

    private Zombie zombie;

    @BeforeAll
    static void start() {
        TestHost.get();
    }

    static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    static ServerLevel level() {
        return TestHost.get().getServer().m_129783_();
    }

    Zombie zombie() {
        zombie = EntityType.f_20501_.m_20615_(level());
        zombie.m_6034_(player().m_20185_() + 3, player().m_20186_(), player().m_20189_());
        level().m_7967_(zombie);
        return zombie;
    }

    @AfterEach
    void clear() {
        if (zombie != null) {
            zombie.m_146870_();
        }
        player().m_21219_();
    }

    static float hurt(net.minecraft.world.entity.LivingEntity target, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(target, DamageSource.m_19344_(player()), amount);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    // Job 32: each stack of Vulnerable adds a tenth to the damage its bearer takes.
    @Test
    void vulnerableRaisesDamageTakenPerStack() {
        TestHost.get().tick(); // gear an earlier test took off stays in the player's snapshot until a tick
        Zombie target = zombie();
        assertEquals(10.0F, hurt(target, 10.0F), 0.001F);
        target.m_7292_(VulnerableEffect.withStacks(3, 200));
        assertEquals(13.0F, hurt(target, 10.0F), 0.001F);
    }

    // Job 33: the mod's Jump Boost takes one block off a fall per level, never below nothing.
    @Test
    void jumpBoostShortensFalls() {
        player().m_7292_(new MobEffectInstance(ModEffects.JUMP_BOOST, 200, 2));
        LivingFallEvent fall = new LivingFallEvent(player(), 5.0F, 1.0F);
        MinecraftForge.EVENT_BUS.post(fall);
        assertEquals(2.0F, fall.getDistance(), 0.001F);

        LivingFallEvent shortFall = new LivingFallEvent(player(), 2.0F, 1.0F);
        MinecraftForge.EVENT_BUS.post(shortFall);
        assertEquals(0.0F, shortFall.getDistance(), 0.001F);
    }

    // Job 32: a burning mob takes its fire's damage once a second as the level ticks, credited to the player who lit it,
    // and none on the tick it was lit.
    @Test
    void burningDealsDamageEverySecond() {
        Zombie target = zombie();
        float full = target.m_21223_();
        selnenor.vault.effect.Burning.ignite(target, player(), 3.0F, selnenor.vault.effect.Burning.ticksForBurns(2));
        TestHost.get().tick();
        assertEquals(full, target.m_21223_(), 0.001F);

        for (int tick = 1; tick < selnenor.vault.effect.Burning.TICKS_BETWEEN_BURNS; tick++) {
            TestHost.get().tick();
        }
        float afterOne = target.m_21223_();
        org.junit.jupiter.api.Assertions.assertTrue(afterOne < full, afterOne + " < " + full);
        org.junit.jupiter.api.Assertions.assertSame(player(), target.m_21188_());
    }
}
