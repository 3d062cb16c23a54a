/*
 * Adds a mining_speed hazard read from inline JSON to the registered classic_vault_plain theme. It
 * then creates a vault from a crystal fixed to that theme and compares the vault's HAZARDS list
 * with the added hazard, by id and by identity. The theme's hazard list is shared registry state,
 * so the hazard is removed again in the finally block.
 */
package selnenor.vault.core;

import com.google.gson.JsonParser;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.hazard.Hazard;
import selnenor.vault.core.world.generator.theme.Theme;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The hazards a theme's JSON names reach each vault opened in that theme, as the vault's own copies. */
class ThemeHazardsTest {

    @Test
    void aVaultOfAThemeHoldsTheThemesHazards() {
        ServerPlayer player = TestHost.get().getPlayer();
        ResourceLocation themeId = VaultMod.id("classic_vault_plain");
        Theme theme = VaultRegistry.THEME.getKey(themeId).get(Version.latest());
        Hazard hazard = Hazard.ADAPTER.readJson(JsonParser.parseString(
                "{\"type\":\"mining_speed\",\"id\":\"the_vault:theme_test_hazard\"}")).orElseThrow();
        // Changes the theme object held by the registry, so any vault created before the removal
        // in finally also sees this hazard.
        theme.getHazards().add(hazard);
        try {
            Vault vault = VaultFactory.create(Version.latest(),
                    CrystalData.empty().setTheme(new ValueCrystalTheme(themeId)), player);

            List<Hazard> hazards = vault.get(Vault.HAZARDS).getHazards();
            // Equality with a one-element list means the vault holds exactly this hazard, so the
            // theme must carry no others.
            assertEquals(List.of(hazard.getId()), hazards.stream().map(Hazard::getId).toList());
            // Same id but a different object: the vault holds its own copy, not the theme's
            // instance.
            assertNotSame(hazard, hazards.get(0));
        } finally {
            theme.getHazards().remove(hazard);
        }
    }
}
