package selnenor.vault.www.patreon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Who supports the mod, and at which tiers. The supporters' list lives on a server this build
 * cannot reach, so, as the rest of www does for unreachable data, every player is answered as
 * having no supporter tier and the list of supporters is empty. Looked-up players are cached
 * until {@link #clearCache()}.
 */
public class PatreonManager {
    private static final PatreonManager INSTANCE = new PatreonManager();

    private final Map<UUID, PatreonRewardSet> players = new ConcurrentHashMap<>();
    private final Map<String, PatreonRewardSet> supporters = new ConcurrentHashMap<>();

    public static PatreonManager getInstance() {
        return INSTANCE;
    }

    public void clearCache() {
        this.players.clear();
        this.supporters.clear();
    }

    /** The player's supporter data; a player the list does not name has no tier. */
    public PatreonRewardSet getPlayerData(UUID playerId) {
        return this.players.computeIfAbsent(playerId, id -> new PatreonRewardSet(List.of()));
    }

    /** Every listed supporter by player name. */
    public Map<String, PatreonRewardSet> getAllPlayers() {
        return Collections.unmodifiableMap(this.supporters);
    }

    /** The tiers the player holds, lowest first. */
    public List<PatreonTier> getPatreonTiers(UUID playerId) {
        return this.getPlayerData(playerId).getTiers();
    }

    public boolean isUserPatreon(UUID playerId) {
        return !this.getPatreonTiers(playerId).isEmpty();
    }

    /** Whether the player holds the tier or a higher one. */
    public boolean hasActiveTier(UUID playerId, @Nullable PatreonTier tier) {
        return tier != null && this.getPlayerData(playerId).isAtLeastTier(tier);
    }

    /** The tiers one supporter holds. */
    public static class PatreonRewardSet {
        private final List<PatreonTier> tiers;

        public PatreonRewardSet(List<PatreonTier> tiers) {
            List<PatreonTier> sorted = new ArrayList<>(tiers);
            Collections.sort(sorted);
            this.tiers = Collections.unmodifiableList(sorted);
        }

        public List<PatreonTier> getTiers() {
            return this.tiers;
        }

        /** The highest tier held, or null for none. */
        @Nullable
        public PatreonTier getVaultHuntersTier() {
            return this.tiers.isEmpty() ? null : this.tiers.get(this.tiers.size() - 1);
        }

        public boolean isAtLeastTier(PatreonTier tier) {
            return Optional.ofNullable(this.getVaultHuntersTier()).map(held -> held.compareTo(tier) >= 0).orElse(false);
        }
    }
}
