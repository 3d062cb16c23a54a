/*
 * Maps map-icon locations to the room locations they stand for, and answers which icon, full or
 * simple, goes with a given room. Lookups go through three static caches shared by every instance:
 * two Guava caches keyed by room and one list of all icons. Each is filled on first use from the
 * roomIcons of whichever instance is asked. Nothing refreshes them until clearCache empties all
 * three.
 */
package selnenor.vault.config;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class VaultMapRoomIconsConfig extends Config {

    /**
     * Guava caches cannot hold null, so a room with no icon is stored as Optional.empty and is not
     * searched for again.
     */
    private static final Cache<ResourceLocation, Optional<ResourceLocation>> ROOM_ICON_CACHE = CacheBuilder.newBuilder().build();
    private static final Cache<ResourceLocation, Optional<ResourceLocation>> SIMPLE_ICON_CACHE = CacheBuilder.newBuilder().build();
    private static final List<ResourceLocation> ICONS_CACHE = new ArrayList<>();

    @Expose
    private Map<ResourceLocation, List<ResourceLocation>> roomIcons;

    @Override
    public String getName() {
        return "vault_map_icons";
    }

    @Override
    protected void reset() {
        // One default icon that stands for a single room. The double-brace form makes an anonymous
        // HashMap subclass.
        this.roomIcons = new HashMap<>() {{
            put(VaultMod.id("gui/map/crystal_caves"), List.of(VaultMod.id("vault/rooms/challenge/crystal_caves")));
        }};
    }

    /**
     * Each icon is listed twice, for example gui/map/crystal_caves followed by
     * gui/map/simple/crystal_caves. An empty roomIcons leaves the list empty, so the list is
     * rebuilt, to nothing, on every call.
     */
    public List<ResourceLocation> getIcons() {
        if (ICONS_CACHE.isEmpty()) {
            for (ResourceLocation icon : this.roomIcons.keySet()) {
                ICONS_CACHE.add(icon);
                ICONS_CACHE.add(ResourceLocation.fromNamespaceAndPath(icon.m_135827_(), icon.m_135815_().replace("gui/map/", "gui/map/simple/")));
            }
        }

        return ICONS_CACHE;
    }

    public Map<ResourceLocation, List<ResourceLocation>> getRoomIcons() {
        return roomIcons;
    }

    public Optional<ResourceLocation> getIconForRoom(ResourceLocation room) {
        try {
            // Any exception from loading the entry, checked or unchecked, becomes an empty result
            // instead of propagating.
            return ROOM_ICON_CACHE.get(room, () -> computeRoomIcon(room, false));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public Optional<ResourceLocation> getSimpleIconForRoom(ResourceLocation room) {
        try {
            return SIMPLE_ICON_CACHE.get(room, () -> computeRoomIcon(room, true));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Returns the first icon, in HashMap iteration order, that has a room location whose m_135815_
     * string contains the room's m_135815_ string. This is a substring test, so a room string of
     * crystal_caves matches vault/rooms/challenge/crystal_caves. When several icons match, the
     * map's order picks the winner, not the config's order.
     */
    public Optional<ResourceLocation> computeRoomIcon(ResourceLocation room, boolean simple) {
        for (Map.Entry<ResourceLocation, List<ResourceLocation>> entry : this.roomIcons.entrySet()) {
            for (ResourceLocation location : entry.getValue()) {
                if (location.m_135815_().contains(room.m_135815_())) {
                    return simple
                            ? Optional.of(ResourceLocation.fromNamespaceAndPath(entry.getKey().m_135827_(), entry.getKey().m_135815_().replace("gui/map/", "gui/map/simple/")))
                            : Optional.of(entry.getKey());
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Without this call, changes to roomIcons never reach any of the three static caches.
     */
    public static void clearCache() {
        ROOM_ICON_CACHE.invalidateAll();
        SIMPLE_ICON_CACHE.invalidateAll();
        ICONS_CACHE.clear();
    }

}
