// Stand-in for Minecraft 1.18.2: net.minecraft.server.players.GameProfileCache (only what the mod uses):
// remembers every profile the server has seen (no web look-ups here).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileCache {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    /** add */
    public void m_10991_(GameProfile profile) {
        if (profile.getName() != null) {
            this.byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        }
        if (profile.getId() != null) {
            this.byId.put(profile.getId(), profile);
        }
    }

    /** get(String) */
    public Optional<GameProfile> m_10996_(String name) {
        return Optional.ofNullable(this.byName.get(name.toLowerCase(Locale.ROOT)));
    }

    /** get(UUID) */
    public Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(this.byId.get(id));
    }
}
