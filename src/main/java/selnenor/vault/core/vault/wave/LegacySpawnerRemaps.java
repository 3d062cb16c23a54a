/*
 * Handles Forge's missing-mapping events for the ispawner namespace, so worlds saved with those
 * registry ids load the current blocks and items instead. Both handlers match on the id's path.
 * Blocks map only the two spawners and keep the warning for any other id. Items also map the cage
 * pieces and dust, and ignore every other id.
 */
package selnenor.vault.core.vault.wave;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Remaps missing blocks and items of the legacy {@code ispawner} namespace
 * to their current equivalents.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegacySpawnerRemaps {

    private static final String LEGACY_NAMESPACE = "ispawner";

    private LegacySpawnerRemaps() {
    }

    @SubscribeEvent
    public static void remapBlocks(RegistryEvent.MissingMappings<Block> event) {
        for (RegistryEvent.MissingMappings.Mapping<Block> mapping : event.getMappings(LegacySpawnerRemaps.LEGACY_NAMESPACE)) {
            switch (mapping.key.m_135815_()) {
                case "spawner" -> mapping.remap(ModBlocks.VAULT_SPAWNER);
                case "survival_spawner" -> mapping.remap(ModBlocks.SURVIVAL_SPAWNER);
                default -> mapping.warn();
            }
        }
    }

    @SubscribeEvent
    public static void remapItems(RegistryEvent.MissingMappings<Item> event) {
        for (RegistryEvent.MissingMappings.Mapping<Item> mapping : event.getMappings(LegacySpawnerRemaps.LEGACY_NAMESPACE)) {
            switch (mapping.key.m_135815_()) {
                // The spawner items remap to the items of the remapped blocks, so each block and
                // its item stay paired.
                case "spawner" -> mapping.remap(ModBlocks.VAULT_SPAWNER.m_5456_());
                case "survival_spawner" -> mapping.remap(ModBlocks.SURVIVAL_SPAWNER.m_5456_());
                case "cage_piece" -> mapping.remap(ModItems.CAGE_PIECE);
                case "cage_dust" -> mapping.remap(ModItems.CAGE_DUST);
                default -> mapping.ignore();
            }
        }
    }
}
