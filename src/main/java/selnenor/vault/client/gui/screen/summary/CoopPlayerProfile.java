package selnenor.vault.client.gui.screen.summary;

import com.mojang.authlib.GameProfile;

import selnenor.vault.util.SkinProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Cached name and skin of a coop party member, by uuid. The name is looked up on a background thread and
 * reads {@value #LOADING_NAME} until it is known.
 */
public final class CoopPlayerProfile {

    /** Shown until the name is known. */
    private static final String LOADING_NAME = "Loading Player...";

    /** Shown when the lookup finds no name. */
    private static final String UNKNOWN_NAME = "Unknown Player";

    /** One entry per uuid; never pruned. */
    private static final Map<UUID, CoopPlayerProfile> CACHE = new ConcurrentHashMap<>();

    private final UUID uuid;
    private final SkinProfile skin = new SkinProfile();
    /**
     * Volatile because the background lookup writes it while other threads read it.
     */
    private volatile String name = LOADING_NAME;
    /** Whether a real name is known; {@link #UNKNOWN_NAME} does not count. */
    private volatile boolean nameResolved;

    private CoopPlayerProfile(UUID uuid) {
        this.uuid = uuid;
        // The local player's name is known without a lookup.
        Minecraft mc = Minecraft.m_91087_();
        // This runs inside computeIfAbsent, so only once per uuid; a matching local player never
        // starts a lookup.
        if (uuid.equals(mc.m_91094_().m_92548_().getId())) {
            this.name = mc.m_91094_().m_92546_();
            this.nameResolved = true;
        }
    }

    /** The cached profile for {@code uuid}, created on first request; every call drives its resolve. */
    public static CoopPlayerProfile of(UUID uuid) {
        CoopPlayerProfile profile = CACHE.computeIfAbsent(uuid, CoopPlayerProfile::new);
        // Until a name resolves, every call queues another background lookup. After that, every
        // call refreshes the skin.
        profile.resolve();
        return profile;
    }

    /** Refreshes the skin once the name is known; otherwise looks the name up on a background thread. */
    private void resolve() {
        if (this.nameResolved) {
            this.skin.updateSkin(this.name);
            return;
        }

        // The lookup runs on the executor, not the caller's thread. The profile is built from the
        // uuid alone with a null name.
        Util.m_183991_().execute(() -> {
            GameProfile profile = Minecraft.m_91087_().m_91108_()
                    .fillProfileProperties(new GameProfile(this.uuid, null), false);
            // Without a name there is no profile to read; show UNKNOWN_NAME instead, unless a name is already known.
            synchronized (this) {
                if (profile.getName() != null) {
                    this.name = profile.getName();
                    this.nameResolved = true;
                } else if (!this.nameResolved) {
                    // On a miss, nameResolved stays false, so the next of() call tries the lookup again.
                    this.name = UNKNOWN_NAME;
                }
            }
            if (this.nameResolved) {
                this.skin.updateSkin(this.name);
            }
        });
    }

    public String name() {
        return this.name;
    }

    public ResourceLocation skin() {
        return this.skin.getLocationSkin();
    }
}
