package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.skill.builds.SkillBuild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The saved skill builds of each player, kept as world save data under
 * {@code the_vault_PlayerSkillBuilds}. Each player's builds keep their creation order.
 */
public class PlayerSkillBuildsData extends SavedData {
    /** The hard per-account cap. */
    public static final int MAX_BUILDS = 50;

    private static final String DATA_NAME = "the_vault_PlayerSkillBuilds";

    /** The length of generated ids. */
    private static final int BUILD_ID_LENGTH = 8;

    /**
     * A player appears here only while they have at least one build. Delete drops emptied lists
     * and load skips empty ones.
     */
    private final Map<UUID, List<SkillBuild>> buildsByPlayer = new HashMap<>();

    /** The player's builds in creation order - read-only; mutate through {@link #add}/{@link #update}/{@link #delete}. */
    public List<SkillBuild> getBuilds(UUID playerUuid) {
        // A read-only view over the live list, not a snapshot, so later add/delete calls show
        // through it.
        return Collections.unmodifiableList(this.buildsByPlayer.getOrDefault(playerUuid, List.of()));
    }

    public Optional<SkillBuild> getBuild(UUID playerUuid, String buildId) {
        // Ids created by add are unique per player, so the first match is the only one among
        // those.
        return this.getBuilds(playerUuid).stream()
                .filter(build -> build.id().equals(buildId))
                .findFirst();
    }

    /** Whether the player has hit {@link #MAX_BUILDS}. */
    public boolean isFull(UUID playerUuid) {
        return this.getBuilds(playerUuid).size() >= MAX_BUILDS;
    }

    /**
     * Adds a build with a freshly generated, player-unique id.
     *
     * @return the stored build (carrying its id), or empty when the player is at the cap
     */
    public Optional<SkillBuild> add(UUID playerUuid, SkillBuild build) {
        // A new list never stays empty: it starts below the cap, so the build is added right
        // after.
        List<SkillBuild> builds = this.buildsByPlayer.computeIfAbsent(playerUuid, id -> new ArrayList<>());

        if (builds.size() >= MAX_BUILDS) {
            return Optional.empty();
        }

        // Any id the incoming build carries is discarded; only the generated one is stored.
        SkillBuild stored = build.withId(this.newBuildId(builds));
        builds.add(stored);
        this.m_77762_();

        return Optional.of(stored);
    }

    /**
     * Replaces the build with that id by the edited version (whose id is pinned to {@code buildId}).
     *
     * @return the updated build, or empty when there is no such build
     */
    public Optional<SkillBuild> update(UUID playerUuid, String buildId, UnaryOperator<SkillBuild> edit) {
        List<SkillBuild> builds = this.buildsByPlayer.get(playerUuid);

        if (builds == null) {
            return Optional.empty();
        }

        for (int i = 0; i < builds.size(); i++) {
            SkillBuild current = builds.get(i);

            if (current.id().equals(buildId)) {
                // The id is forced back to buildId, so an edit can neither rename a build nor
                // clash with another.
                SkillBuild edited = edit.apply(current).withId(buildId);

                // An edit that changes nothing leaves the stored list and save state untouched.
                // This relies on SkillBuild.equals.
                if (!edited.equals(current)) {
                    builds.set(i, edited);
                    this.m_77762_();
                }

                // Returned even when the edit changed nothing.
                return Optional.of(edited);
            }
        }

        return Optional.empty();
    }

    public boolean delete(UUID playerUuid, String buildId) {
        List<SkillBuild> builds = this.buildsByPlayer.get(playerUuid);

        // removeIf removes every build with that id. The result is false for an unknown player or
        // id.
        if (builds != null && builds.removeIf(build -> build.id().equals(buildId))) {
            if (builds.isEmpty()) {
                this.buildsByPlayer.remove(playerUuid);
            }

            this.m_77762_();

            return true;
        }

        return false;
    }

    /** A short player-unique id, never "current". */
    private String newBuildId(List<SkillBuild> builds) {
        Set<String> taken = new HashSet<>();
        builds.forEach(build -> taken.add(build.id()));

        while (true) {
            // Takes the first 8 hex digits of a random UUID with the dashes removed. For example,
            // 3f2a9c1b-… gives "3f2a9c1b". It retries until the id is unused, and at most 50 ids
            // are taken.
            String id = UUID.randomUUID()
                    .toString()
                    .replace("-", "")
                    .substring(0, BUILD_ID_LENGTH);

            if (!taken.contains(id) && !"current".equals(id)) {
                return id;
            }
        }
    }

    private static PlayerSkillBuildsData load(CompoundTag tag) {
        PlayerSkillBuildsData data = new PlayerSkillBuildsData();
        CompoundTag players = tag.m_128469_("players");

        for (String key : players.m_128431_()) {
            UUID playerUuid;

            try {
                // A malformed key skips only that entry instead of failing the whole load.
                playerUuid = UUID.fromString(key);
            } catch (IllegalArgumentException notAPlayerId) {
                VaultMod.LOGGER.error("Skill builds: skipped an entry with a broken player id '{}'", key);
                continue;
            }

            List<SkillBuild> builds = new ArrayList<>();

            // 10 is the NBT compound type, so the cast below holds for every entry returned.
            for (Tag entry : players.m_128437_(key, 10)) {
                builds.add(SkillBuild.fromNbt((CompoundTag) entry));
            }

            if (!builds.isEmpty()) {
                data.buildsByPlayer.put(playerUuid, builds);
            }
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag players = new CompoundTag();
        this.buildsByPlayer.forEach((playerUuid, builds) -> {
            ListTag list = new ListTag();
            builds.forEach(build -> list.add(build.toNbt()));
            // Keyed by the UUID string that load parses back. List order keeps creation order.
            players.m_128365_(playerUuid.toString(), list);
        });

        tag.m_128365_("players", players);

        return tag;
    }

    public static PlayerSkillBuildsData get(MinecraftServer server) {
        return server.m_129783_()
                .m_8895_()
                .m_164861_(PlayerSkillBuildsData::load, PlayerSkillBuildsData::new, DATA_NAME);
    }
}
