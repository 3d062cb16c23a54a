/*
 * Keeps other mods' static, world-keyed maps from holding on to worlds after they unload.
 * lookUpMapsOfLoadedMods reads each listed static field by reflection, only for mods that are
 * present, and publishes the resulting maps in one volatile list. onWorldUnload then removes the
 * unloading world as a key from every map in that list. Until the lookup has run, the list is
 * empty and unloads clean nothing. A field that is gone, or that holds no map, stops the lookup
 * with an IllegalStateException.
 */
package selnenor.vault.integration;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IntegrationLevelKeyedMaps {
    /**
     * Each entry holds the mod id checked in ModList, a display name used only in error messages,
     * and the owning class and static field read by reflection.
     */
    private static final List<LevelKeyedMap> LEVEL_KEYED_MAPS = List.of(
        new LevelKeyedMap(
            "createaddition",
            "Create Crafts & Additions",
            "com.mrh0.createaddition.energy.network.EnergyNetworkManager",
            "instances"
        ),
        new LevelKeyedMap("powah", "Powah", "owmii.powah.block.cable.CableNet", "loadedCables")
    );

    // Static maps of other mods that are keyed by level; unloaded levels are removed from them.
    private static volatile List<Map<?, ?>> mapsOfLoadedMods = List.of();

    private IntegrationLevelKeyedMaps() {
    }

    /**
     * Looks up the level-keyed maps of the mods that are loaded, failing if one of them can no
     * longer be found.
     */
    public static void lookUpMapsOfLoadedMods() {
        // Absent mods are filtered out before lookUp, so their classes are never loaded by name.
        // The whole list is swapped in with one volatile write, so the event handler sees either
        // the old list or the complete new one.
        mapsOfLoadedMods = LEVEL_KEYED_MAPS.stream()
            .filter(LevelKeyedMap::isModLoaded)
            .map(LevelKeyedMap::lookUp)
            .toList();
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        for (Map<?, ?> levelKeyedMap : mapsOfLoadedMods) {
            // The world object is the key to remove; a map with no entry for it is left unchanged.
            levelKeyedMap.remove(event.getWorld());
        }
    }

    private record LevelKeyedMap(String modId, String modName, String ownerClassName, String fieldName) {
        boolean isModLoaded() {
            return ModList.get().isLoaded(modId);
        }

        Map<?, ?> lookUp() {
            final Object value;
            try {
                // getDeclaredField finds only fields declared on that exact class, not inherited
                // ones; setAccessible lets private fields be read.
                final Field field = Class.forName(ownerClassName).getDeclaredField(fieldName);
                field.setAccessible(true);
                // A null receiver works only for a static field; an instance field makes the call
                // throw, and the catch below reports that the same way as a missing field.
                value = field.get(null);
            } catch (ReflectiveOperationException | RuntimeException error) {
                throw new IllegalStateException(modName + " has no static " + ownerClassName + "." + fieldName
                    + " map any more; unloaded worlds would stay in memory", error);
            }
            // A null field value fails this test and is reported as not a map.
            if (value instanceof Map<?, ?> map) {
                return map;
            }
            throw new IllegalStateException(modName + " " + ownerClassName + "." + fieldName + " is not a map");
        }
    }
}
