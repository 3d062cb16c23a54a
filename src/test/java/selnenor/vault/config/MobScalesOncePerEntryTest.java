/*
 * Installs a single level override that gives zombies an add of 10 and a multiply by 2 on max
 * health. It then scales a zombie whose base health is set to 20 through VaultMobsConfig.scaleAs
 * and checks the result is 60. The previous LEVEL_OVERRIDES list is put back in the finally block.
 */
package selnenor.vault.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import selnenor.vault.TestHost;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.init.ModConfigs;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

class MobScalesOncePerEntryTest {

    /** A type listing an add and a multiply for health gets each applied once: (20 + 10) * 2. */
    @Test
    void twoHealthEntriesApplyOnceEach() {
        TestHost.get();
        ResourceLocation type = new ResourceLocation("minecraft", "zombie");
        VaultMobsConfig.Level level = new VaultMobsConfig.Level(0);
        ResourceLocation health = Attributes.f_22276_.getRegistryName();
        level.ATTRIBUTES.put(type, List.of(
            new VaultMobsConfig.AttributeScale(health, 10.0, 10.0, "add"),
            new VaultMobsConfig.AttributeScale(health, 2.0, 2.0, "multiply")));
        LevelEntryList<VaultMobsConfig.Level> before = ModConfigs.VAULT_MOBS.LEVEL_OVERRIDES;
        // Replacing the whole list leaves only this level, so no shipped override changes the
        // result.
        ModConfigs.VAULT_MOBS.LEVEL_OVERRIDES = new LevelEntryList<>();
        ModConfigs.VAULT_MOBS.LEVEL_OVERRIDES.add(level);
        try {
            Zombie zombie = EntityType.f_20501_.m_20615_(TestHost.get().getPlayer().m_183503_());
            // The base is set to 20 explicitly, so the expected 60 does not depend on the zombie's
            // own default.
            zombie.m_21051_(Attributes.f_22276_).m_22100_(20.0);
            VaultMobsConfig.scaleAs(null, zombie, 0, type);
            assertEquals(60.0, zombie.m_21051_(Attributes.f_22276_).m_22115_(), 1.0E-6);
        } finally {
            ModConfigs.VAULT_MOBS.LEVEL_OVERRIDES = before;
        }
    }
}
