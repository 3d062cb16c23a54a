/*
 * Keeps each player's tier challenge progress as saved server data, keyed by player UUID.
 * getChallenges hands out the live record for a player and creates an empty one on first request.
 * Saving writes a version number plus one entry per player under "players", keyed by the UUID
 * string, and load rebuilds the map from those keys.
 */
package selnenor.vault.world.data;

import selnenor.vault.greed.challenge.PlayerTierChallenges;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class TierChallengesData extends SavedData {
    private static final String DATA_NAME = "the_vault_TierChallenges";
    private static final int DATA_VERSION = 1;

    private final Map<UUID, PlayerTierChallenges> challengesByPlayer = new HashMap<>();

    public PlayerTierChallenges getChallenges(UUID playerId) {
        return challengesByPlayer.computeIfAbsent(playerId, id -> new PlayerTierChallenges());
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        nbt.m_128405_("version", DATA_VERSION);
        CompoundTag playersTag = new CompoundTag();
        challengesByPlayer.forEach((playerId, challenges) -> {
            playersTag.m_128365_(playerId.toString(), challenges.writeNbt());
        });
        nbt.m_128365_("players", playersTag);
        return nbt;
    }

    private static TierChallengesData load(CompoundTag nbt) {
        TierChallengesData data = new TierChallengesData();
        CompoundTag playersTag = nbt.m_128469_("players");
        for (String playerId : playersTag.m_128431_()) {
            // Each key is parsed with UUID.fromString, so a key that is not a valid UUID string
            // throws and stops the whole load rather than skipping one player.
            data.challengesByPlayer.put(UUID.fromString(playerId), PlayerTierChallenges.readNbt(playersTag.m_128469_(playerId)));
        }
        return data;
    }

    public static TierChallengesData get(MinecraftServer server) {
        // Returns the stored instance under DATA_NAME, built by load when saved data exists or by
        // the no-argument constructor when it does not.
        return server.m_129783_().m_8895_()
                .m_164861_(TierChallengesData::load, TierChallengesData::new, DATA_NAME);
    }
}
