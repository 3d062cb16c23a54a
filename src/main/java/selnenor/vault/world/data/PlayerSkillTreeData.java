package selnenor.vault.world.data;

import selnenor.vault.skill.SkillLearnService;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.SkillProgress;
import selnenor.vault.skill.tree.SkillTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Shared store behind the per-player skill tree data (abilities, talents, expertises). Each player
 * gets a copy of the config tree. Saved progress is restored into a fresh copy on the player's
 * first tick (with a real context, so the skills' onAdd hooks run); until then lookups see a
 * read-only restored copy and the saved progress is written back unchanged.
 */
abstract class PlayerSkillTreeData<T extends SkillTree> extends SavedData {
    protected final Map<UUID, T> playerMap = new HashMap<>();
    private final PlayerSkillProgressStore store = new PlayerSkillProgressStore();

    /** A fresh copy of the config tree (or an empty tree when the config has none). */
    protected abstract T newTree();

    /** The context a player learns this tree with. */
    protected abstract SkillContext contextOf(ServerPlayer player);

    /** Writes the points left in the context back to the player's stats after learning or regretting. */
    protected abstract void storePoints(ServerPlayer player, SkillContext context);

    protected T getTree(UUID uuid) {
        T live = this.playerMap.get(uuid);
        if (live != null) {
            return live;
        }

        SkillProgress waiting = this.store.getProgressWaitingForFirstTick(uuid);
        if (waiting != null) {
            return this.store.restoreForReading(waiting, this.newTree());
        }

        T tree = this.newTree();
        this.playerMap.put(uuid, tree);
        return tree;
    }

    protected T getTree(Player player) {
        return this.getTree(player.m_142081_());
    }

    /** Sends the player's tree to their client. */
    public void syncTo(ServerPlayer player) {
        this.getTree(player).sync(this.contextOf(player));
    }

    /** Makes the saved progress live for the player: restored with the player's own context. */
    protected T restoreLive(ServerPlayer player) {
        UUID uuid = player.m_142081_();
        SkillProgress waiting = this.store.getProgressWaitingForFirstTick(uuid);
        if (waiting != null) {
            T tree = this.newTree();
            waiting.restoreInto(tree, this.contextOf(player));
            this.store.markRestored(uuid);
            this.playerMap.put(uuid, tree);
            return tree;
        }

        return this.getTree(player);
    }

    /** Swaps the player's whole tree: the old skills are removed before the new ones apply. */
    protected void setTree(ServerPlayer player, T tree) {
        SkillContext context = this.contextOf(player);
        this.restoreLive(player).getAll(LearnableSkill.class, Skill::isUnlocked).forEach(skill -> skill.onRemove(context));
        this.playerMap.put(player.m_142081_(), tree);
        tree.getAll(LearnableSkill.class, Skill::isUnlocked).forEach(skill -> skill.onAdd(context));
        tree.sync(context);
        this.m_77762_();
    }

    protected void upgrade(ServerPlayer player, String id) {
        T tree = this.restoreLive(player);
        SkillContext context = this.contextOf(player);
        // Learned through the learn service, so the skill gates hold here too.
        if (SkillLearnService.tryLearn(tree, id, context)) {
            this.storePoints(player, context);
            this.m_77762_();
        }

        tree.sync(context);
    }

    protected void downgrade(ServerPlayer player, String id) {
        T tree = this.restoreLive(player);
        SkillContext context = this.contextOf(player);
        Optional<Skill> skill = tree.getForId(id);
        if (skill.isPresent() && skill.get() instanceof LearnableSkill learnable && learnable.canRegret(context)) {
            learnable.regret(context);
            this.storePoints(player, context);
            this.m_77762_();
        }

        tree.sync(context);
    }

    /**
     * Unlearns the whole tree. The spent points are not handed back here: callers refund them
     * through PlayerVaultStatsData first (which reads getSpentLearnPoints of the old tree).
     */
    protected void resetTree(ServerPlayer player) {
        T tree = this.restoreLive(player);
        SkillContext context = this.contextOf(player);
        tree.getAll(LearnableSkill.class, Skill::isUnlocked).forEach(skill -> skill.onRemove(context));
        T fresh = this.newTree();
        this.playerMap.put(player.m_142081_(), fresh);
        fresh.sync(context);
        this.m_77762_();
    }

    /** Drops every player's tree, online or not; online players get theirs reset with hooks. */
    protected void resetAllTrees(net.minecraft.server.MinecraftServer server) {
        for (UUID uuid : this.knownPlayers()) {
            ServerPlayer online = server.m_6846_().m_11259_(uuid);
            if (online != null) {
                this.resetTree(online);
            } else {
                this.store.markRestored(uuid);
                this.playerMap.put(uuid, this.newTree());
            }
        }

        this.m_77762_();
    }

    protected void tick(ServerPlayer player) {
        T tree = this.restoreLive(player);
        tree.onTick(this.contextOf(player));
    }

    @Override
    public boolean m_77764_() {
        return super.m_77764_() || this.store.hasUnwrittenProgress(this.playerMap);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        this.store.writeProgress(this.playerMap, nbt);
        return nbt;
    }

    protected void load(CompoundTag nbt) {
        this.playerMap.clear();
        this.store.clear();
        if (PlayerSkillProgressStore.isProgressFormat(nbt)) {
            this.store.readProgress(nbt);
        } else {
            // Older saves hold whole trees beside the player list.
            ListTag players = nbt.m_128437_("Players", 8);
            ListTag trees = nbt.m_128437_("Trees", 10);
            this.store.readFullTrees(players, trees);
        }
    }

    protected static <T extends SkillTree> T copyOf(Optional<T> config, Supplier<T> empty) {
        return config.<T>map(Skill::copy).orElseGet(empty);
    }

    protected Iterable<UUID> knownPlayers() {
        ArrayList<UUID> ids = new ArrayList<>(this.playerMap.keySet());
        this.store.getPlayersWaitingForFirstTick().forEach(id -> {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        });
        return ids;
    }
}
