/*
 * Holds each player's saved skill progress from the time the world data is read until that
 * player's live skill tree takes it over. Progress is read either from the progress format or from
 * whole saved trees into a waiting map. A caller takes a player's entry, restores it into a tree
 * and then calls markRestored. On save, writeProgress writes waiting entries unchanged and live
 * trees otherwise, and keeps a copy of each tag it writes, which hasUnwrittenProgress compares
 * against to detect edits made since.
 */
package selnenor.vault.world.data;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.SkillProgress;
import selnenor.vault.skill.source.SkillSource;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

final class PlayerSkillProgressStore {
    private static final String PLAYERS_KEY = "Players";
    private static final String PROGRESS_KEY = "Progress";

    /**
     * Saved progress not yet applied to a live tree; when writing, these entries take priority
     * over any live tree for the same player.
     */
    private final Map<UUID, SkillProgress> progressWaitingForFirstTick = new HashMap<>();
    /**
     * The NBT last read or written for each player, used only as the baseline for change
     * detection.
     */
    private final Map<UUID, CompoundTag> lastWrittenProgress = new HashMap<>();

    void clear() {
        this.progressWaitingForFirstTick.clear();
        this.lastWrittenProgress.clear();
    }

    /**
     * A Progress list marks the progress format; readFullTrees handles data without one.
     */
    static boolean isProgressFormat(CompoundTag nbt) {
        return nbt.m_128425_(PROGRESS_KEY, 9);
    }

    /**
     * Players and Progress are parallel lists, index i of one belonging to index i of the other,
     * so a length mismatch throws instead of pairing players with the wrong progress.
     */
    void readProgress(CompoundTag nbt) {
        ListTag players = nbt.m_128437_(PLAYERS_KEY, 8);
        ListTag progress = nbt.m_128437_(PROGRESS_KEY, 10);

        if (players.size() != progress.size()) {
            throw new IllegalStateException("Saved skill progress has " + players.size() + " players but " + progress.size() + " entries");
        }

        for (int i = 0; i < players.size(); i++) {
            UUID playerUuid = UUID.fromString(players.m_128778_(i));
            CompoundTag progressTag = progress.m_128728_(i);
            this.progressWaitingForFirstTick.put(playerUuid, SkillProgress.fromNbt(progressTag));
            // Recording the tag that was read means a tree restored from it and left unchanged
            // compares equal and is not reported as unwritten.
            this.lastWrittenProgress.put(playerUuid, progressTag);
        }
    }

    /**
     * A tree the adapter cannot read is skipped, so that player gets no waiting progress; no
     * baseline is recorded here, so live trees count as unwritten until the next write.
     */
    void readFullTrees(ListTag players, ListTag trees) {
        if (players.size() != trees.size()) {
            throw new IllegalStateException("Saved skill trees have " + players.size() + " players but " + trees.size() + " trees");
        }

        for (int i = 0; i < players.size(); i++) {
            UUID playerUuid = UUID.fromString(players.m_128778_(i));
            Adapters.SKILL.readNbt(trees.m_128728_(i))
                    .ifPresent(tree -> this.progressWaitingForFirstTick.put(playerUuid, SkillProgress.of(tree)));
        }
    }

    @Nullable
    SkillProgress getProgressWaitingForFirstTick(UUID playerUuid) {
        return this.progressWaitingForFirstTick.get(playerUuid);
    }

    Set<UUID> getPlayersWaitingForFirstTick() {
        // A live view of the map's keys, so it shrinks as players are marked restored.
        return this.progressWaitingForFirstTick.keySet();
    }

    void markRestored(UUID playerUuid) {
        this.progressWaitingForFirstTick.remove(playerUuid);
    }

    <T extends Skill> T restoreForReading(SkillProgress progress, T configCopy) {
        // The passed tree is changed in place and returned.
        progress.restoreInto(configCopy, new SkillContext(Integer.MAX_VALUE, 0, SkillSource.empty()));
        return configCopy;
    }

    /**
     * Players still waiting are skipped because their saved progress is written back as it is; a
     * live tree with no baseline compares unequal to null and returns true.
     */
    boolean hasUnwrittenProgress(Map<UUID, ? extends Skill> liveTrees) {
        for (var entry : liveTrees.entrySet()) {
            if (this.progressWaitingForFirstTick.containsKey(entry.getKey())) {
                continue;
            }

            if (!SkillProgress.of(entry.getValue()).toNbt().equals(this.lastWrittenProgress.get(entry.getKey()))) {
                return true;
            }
        }

        return false;
    }

    void writeProgress(Map<UUID, ? extends Skill> liveTrees, CompoundTag nbt) {
        // The insertion-ordered set lists waiting players first and holds a player found in both
        // maps only once.
        Set<UUID> playerUuids = new LinkedHashSet<>(this.progressWaitingForFirstTick.keySet());
        playerUuids.addAll(liveTrees.keySet());

        ListTag players = new ListTag();
        ListTag progress = new ListTag();

        for (UUID playerUuid : playerUuids) {
            SkillProgress waiting = this.progressWaitingForFirstTick.get(playerUuid);
            CompoundTag progressTag = waiting != null
                    ? waiting.toNbt()
                    : SkillProgress.of(liveTrees.get(playerUuid)).toNbt();

            players.add(StringTag.m_129297_(playerUuid.toString()));
            progress.add(progressTag);
            // Updating the baseline makes hasUnwrittenProgress false for this player until the
            // tree changes again.
            this.lastWrittenProgress.put(playerUuid, progressTag);
        }

        nbt.m_128365_(PLAYERS_KEY, players);
        nbt.m_128365_(PROGRESS_KEY, progress);
    }
}
