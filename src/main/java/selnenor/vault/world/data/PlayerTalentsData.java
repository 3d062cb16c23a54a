/*
 * Specialises PlayerSkillTreeData for talent trees. newTree, contextOf and storePoints supply the
 * tree factory, the skill context and the place where learn points are kept, while the
 * talent-named methods forward to the base class's getTree, setTree, upgrade and downgrade. Two
 * event handlers drive it: each server-side player tick calls tick for that player, and each login
 * calls syncTo for the joining player. The instance is shared per server under DATA_NAME.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.tree.TalentTree;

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
 * Each player's talent tree. Learning spends skill points; online players' trees tick every
 * server tick.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerTalentsData extends PlayerSkillTreeData<TalentTree> {
    protected static final String DATA_NAME = "the_vault_PlayerTalents";

    public PlayerTalentsData() {
    }

    @Override
    protected TalentTree newTree() {
        // When ModConfigs.TALENTS is null, copyOf receives an empty Optional instead of a call on
        // the null config.
        return copyOf(ModConfigs.TALENTS == null ? java.util.Optional.empty() : ModConfigs.TALENTS.get(), TalentTree::new);
    }

    @Override
    protected SkillContext contextOf(ServerPlayer player) {
        return SkillContext.of(player);
    }

    @Override
    protected void storePoints(ServerPlayer player, SkillContext context) {
        // Learn points are stored as skill points in PlayerVaultStatsData, not in this data. That
        // record is therefore updated, synced through the player's server and marked with m_77762_
        // on the PlayerVaultStatsData instance.
        PlayerVaultStatsData statsData = PlayerVaultStatsData.get(player.m_183503_());
        statsData.getVaultStats(player).setSkillPoints(context.getLearnPoints());
        statsData.getVaultStats(player).sync(player.m_20194_());
        statsData.m_77762_();
    }

    public TalentTree getTalents(Player player) {
        return this.getTree(player);
    }

    public TalentTree getTalents(UUID uuid) {
        return this.getTree(uuid);
    }

    public void setTalents(ServerPlayer player, TalentTree tree) {
        this.setTree(player, tree);
    }

    public void upgradeTalent(ServerPlayer player, String name) {
        this.upgrade(player, name);
    }

    public void downgradeTalent(ServerPlayer player, String name) {
        this.downgrade(player, name);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Only the START phase and ServerPlayer instances pass, so tick runs once per player tick
        // and only on the server.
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

    /**
     * Builds an empty instance and lets the base class's load fill it from the stored tag.
     */
    private static PlayerTalentsData create(CompoundTag tag) {
        PlayerTalentsData data = new PlayerTalentsData();
        data.load(tag);
        return data;
    }

    public static PlayerTalentsData get(ServerLevel world) {
        return get(world.m_142572_());
    }

    public static PlayerTalentsData get(MinecraftServer server) {
        // Shared instance under DATA_NAME through m_164861_, with create for a stored tag and the
        // constructor otherwise; the ServerLevel overload goes through its server to this same
        // instance.
        return server.m_129783_().m_8895_().m_164861_(PlayerTalentsData::create, PlayerTalentsData::new, DATA_NAME);
    }
}
