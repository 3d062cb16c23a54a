/*
 * Extends PlayerSkillTreeData for expertises: the tree prototype comes from the expertises config,
 * the context carries the player's vault level and unspent expertise points, and the points left
 * after learning go back as expertise points. Trees tick at the start of each server player tick,
 * players receive their tree on login, and the reset methods forward to the shared resetTree and
 * resetAllTrees. The store is loaded or created under DATA_NAME.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.skill.source.SkillSource;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.tree.ExpertiseTree;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each player's expertise tree. Learning spends expertise points (earned on level-ups); online
 * players' trees tick every server tick.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerExpertisesData extends PlayerSkillTreeData<ExpertiseTree> {
    protected static final String DATA_NAME = "the_vault_PlayerExpertises";

    public PlayerExpertisesData() {
    }

    @Override
    protected ExpertiseTree newTree() {
        // Before the expertises config is loaded, copyOf is handed an empty Optional instead of a
        // config.
        return copyOf(ModConfigs.EXPERTISES == null ? java.util.Optional.empty() : ModConfigs.EXPERTISES.get(), ExpertiseTree::new);
    }

    @Override
    protected SkillContext contextOf(ServerPlayer player) {
        PlayerVaultStats stats = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player);
        // The context is built from the stored stats rather than from SkillContext.of as abilities
        // do, so learning is checked against the vault level and the unspent expertise points.
        return new SkillContext(stats.getVaultLevel(), stats.getUnspentExpertisePoints(), SkillSource.of(player));
    }

    @Override
    protected void storePoints(ServerPlayer player, SkillContext context) {
        PlayerVaultStatsData statsData = PlayerVaultStatsData.get(player.m_183503_());
        // The context's learn points become the unspent expertise points, which are then synced to
        // the client and flagged with m_77762_ on the stats store.
        statsData.getVaultStats(player).setExpertisePoints(context.getLearnPoints());
        statsData.getVaultStats(player).sync(player.m_20194_());
        statsData.m_77762_();
    }

    public ExpertiseTree getExpertises(Player player) {
        return this.getTree(player);
    }

    public ExpertiseTree getExpertises(UUID uuid) {
        return this.getTree(uuid);
    }

    public void resetExpertiseTree(ServerPlayer player) {
        this.resetTree(player);
    }

    public void resetAllPlayerExpertiseTrees(ServerLevel world) {
        // The level serves only to reach its server.
        this.resetAllTrees(world.m_142572_());
    }

    public void upgradeExpertise(ServerPlayer player, String name) {
        this.upgrade(player, name);
    }

    public void downgradeExpertise(ServerPlayer player, String name) {
        this.downgrade(player, name);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Filtering on START and on ServerPlayer makes each tree tick once per player tick, and
        // only on the server.
        if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player) {
            get(player.m_183503_()).tick(player);
        }
    }

    /** The client starts each session with the player's tree (the HUD, tooltips and shop prices read it). */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.f_8924_).syncTo(player);
        }
    }

    private static PlayerExpertisesData create(CompoundTag tag) {
        PlayerExpertisesData data = new PlayerExpertisesData();
        // Fills a fresh instance from saved NBT through the inherited load.
        data.load(tag);
        return data;
    }

    public static PlayerExpertisesData get(ServerLevel world) {
        return get(world.m_142572_());
    }

    public static PlayerExpertisesData get(MinecraftServer server) {
        // Loads or creates the store under DATA_NAME through the server's saved-data storage; the
        // level overload only forwards the level's server.
        return server.m_129783_().m_8895_().m_164861_(PlayerExpertisesData::create, PlayerExpertisesData::new, DATA_NAME);
    }
}
