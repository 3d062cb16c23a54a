// Stand-in for Applied Energistics 2: appeng.api.features.IPlayerRegistry (only what the mod uses).
package appeng.api.features;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

public interface IPlayerRegistry {
    /** The mapping of AE2 player ids to profiles for the level's server; null here, as no AE2 is loaded to keep one. */
    @Nullable
    static IPlayerRegistry getMapping(ServerLevel level) {
        return null;
    }

    @Nullable
    UUID getProfileId(int playerId);
}
