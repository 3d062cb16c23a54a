package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.VaultGenLoader;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A vault's world is built from the generation data in the config folder (the shipped defaults),
 * its templates placed through the palettes their pool entries name.
 */
class VaultGenerationTest {

    @Test
    void aClassicVaultBuildsItsStartCellFromTheThemesStartPoolThroughItsPalette() {
        TestHost.get();
        VaultGenLoader.load();
        assertTrue(Files.isRegularFile(VaultGenLoader.getRoot().resolve("1.0/themes/classic_vault_plain.json")));

        CrystalData crystal = CrystalData.empty()
                .setLayout(new ClassicInfiniteCrystalLayout(1))
                .setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain")));

        try (VaultRuns.Run run = VaultRuns.open(crystal)) {
            // The plain start is a stone floor over the whole 47-block cell at y 22, nothing above,
            // which the start pool's palette the_vault:vault/plain turns into oak planks (a rare tile into a
            // block entity such as a spawner or a chest, or an ore).
            for (BlockPos pos : new BlockPos[] {new BlockPos(0, 22, 0), new BlockPos(46, 22, 46), new BlockPos(23, 22, 5)}) {
                assertTrue(run.world().m_8055_(pos).m_60713_(Blocks.f_50705_) || run.world().m_8055_(pos).m_155947_()
                        || run.world().m_8055_(pos).m_60713_(ModBlocks.ALEXANDRITE_ORE), "oak planks at " + pos);
                assertTrue(run.world().m_46859_(pos.m_7494_()), "air above " + pos);
            }
        }
    }
}
