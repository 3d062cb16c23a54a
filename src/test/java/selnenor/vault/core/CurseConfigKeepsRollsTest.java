/*
 * Reads a fresh ChallengeCurseConfig and checks that two of its curses still roll inside their
 * default ranges after the config file is written and read. One check is the reduced_damage stat
 * value; the other is the weakening_aura duration.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import selnenor.vault.TestHost;
import selnenor.vault.config.ChallengeCurseConfig;
import selnenor.vault.config.Config;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.challenge.curse.MobEffectChallengeCurse;
import selnenor.vault.core.vault.challenge.curse.PlayerStatChallengeCurse;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;

class CurseConfigKeepsRollsTest {

    /** The curses file written from the defaults reads back with the defaults' rolls (the next start's load). */
    @Test
    void curseRollsSurviveTheConfigFile() {
        TestHost.get();
        ChallengeCurseConfig config = new ChallengeCurseConfig().readConfig();
        // The instance is taken back out of Config.CONFIGS so this test's copy does not stay in
        // the shared list.
        Config.CONFIGS.remove(config);
        PlayerStatChallengeCurse damage = (PlayerStatChallengeCurse) config.getCurse(new ResourceLocation("the_vault", "reduced_damage")).orElseThrow();
        MobEffectChallengeCurse aura = (MobEffectChallengeCurse) config.getCurse(new ResourceLocation("the_vault", "weakening_aura")).orElseThrow();

        // Both rolls use seed 7, so a failing value comes out the same on every run.
        float value = damage.getConfig().value.get(JavaRandom.ofInternal(7L));
        assertTrue(value >= -5F && value <= -1.5F, "reduced damage rolls " + value);
        aura.onPopulate(JavaRandom.ofInternal(7L), 0);
        // The duration is read from the curse's JSON form after onPopulate, so the check covers
        // the value that would be written out.
        int duration = Adapters.CHALLENGE_CURSE.writeJson(aura).orElseThrow().getAsJsonObject().get("duration").getAsInt();
        assertTrue(duration >= 160 && duration <= 220, "weakening aura lasts " + duration);
    }
}
