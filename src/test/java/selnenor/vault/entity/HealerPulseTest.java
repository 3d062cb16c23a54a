package selnenor.vault.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.entity.entity.HealerEntity;
import selnenor.vault.init.ModEntities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 35 (special mobs): a healer that sees a hurt monster in range charges for its charge time and then heals every
 * hurt monster in range once by 15% of its max health; a monster out of range is left hurt.
 */
class HealerPulseTest {

    private static Zombie hurtZombie(ServerLevel level, double x) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6027_(x, 64, 5000.5);
        level.m_7967_(zombie);
        zombie.m_21153_(2.0F);
        return zombie;
    }

    @Test
    void aChargedPulseHealsHurtMonstersInRangeOnce() {
        ServerLevel level = TestHost.get().getServer().m_129783_();
        HealerEntity healer = ModEntities.HEALER.m_20615_(level);
        healer.m_6027_(5000.5, 64, 5000.5);
        level.m_7967_(healer);
        Zombie near = hurtZombie(level, 5003.5);
        Zombie far = hurtZombie(level, 5040.5);
        try {
            int ticks = 0;
            while (!healer.isCharging() && ticks++ < 40) {
                healer.m_8119_();
            }
            assertTrue(healer.isCharging(), "the healer never started charging");
            assertEquals(2.0F, near.m_21223_(), "healed before the charge ended");

            for (int i = 0; i < HealerEntity.CHARGE_TICKS + 10; i++) {
                healer.m_8119_();
            }

            assertFalse(healer.isCharging());
            assertEquals(2.0F + 0.15F * near.m_21233_(), near.m_21223_(), 1e-4);
            assertEquals(2.0F, far.m_21223_());
        } finally {
            healer.m_146870_();
            near.m_146870_();
            far.m_146870_();
        }
    }
}
