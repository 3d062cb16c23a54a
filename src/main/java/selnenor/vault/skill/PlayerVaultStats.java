package selnenor.vault.skill;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.VaultLevelMessage;
import selnenor.vault.world.data.LevelSyncData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.TeamData;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

/**
 * One player's vault level, exp into the level and unspent points: skill points (abilities and
 * talents), expertise points, knowledge and prestige points. Each level up to
 * {@link #POINT_LEVEL_LIMIT} gives a skill point, every fifth one also an expertise point.
 */
public class PlayerVaultStats {

    public static final int POINT_LEVEL_LIMIT = 100;

    private final UUID uuid;
    private int vaultLevel;
    private int exp;
    private int skillPoints;
    private int expertisePoints;
    private int knowledgePoints;
    private int archetypePoints;
    private int prestigePoints;
    private int totalSpentPrestigePoints;

    public PlayerVaultStats(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * The highest vault level a player of the greed tier may reach.
     */
    public static int getLevelCap(int greedTier) {
        return ModConfigs.LEVELS_META.getMaxLevel();
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public int getVaultLevel() {
        return this.vaultLevel;
    }

    public int getExp() {
        return this.exp;
    }

    /**
     * Exp needed to reach the next level from the start of this one.
     */
    public int getTnl() {
        return ModConfigs.LEVELS_META.getLevelMeta(this.vaultLevel).tnl;
    }

    public int getUnspentSkillPoints() {
        return this.skillPoints;
    }

    public int getUnspentExpertisePoints() {
        return this.expertisePoints;
    }

    public int getUnspentKnowledgePoints() {
        return this.knowledgePoints;
    }

    public int getUnspentPrestigePoints() {
        return this.prestigePoints;
    }

    public int getTotalSpentPrestigePoints() {
        return this.totalSpentPrestigePoints;
    }

    public void setSkillPoints(int skillPoints) {
        this.skillPoints = Math.max(0, skillPoints);
    }

    public void addSkillPoints(int amount) {
        this.setSkillPoints(this.skillPoints + amount);
    }

    public void setExpertisePoints(int expertisePoints) {
        this.expertisePoints = Math.max(0, expertisePoints);
    }

    public void addExpertisePoints(int amount) {
        this.setExpertisePoints(this.expertisePoints + amount);
    }

    public void setKnowledgePoints(int knowledgePoints) {
        this.knowledgePoints = Math.max(0, knowledgePoints);
    }

    /**
     * Sets the unspent prestige points; points that went away count as spent.
     */
    public void setPrestigePoints(int prestigePoints) {
        int value = Math.max(0, prestigePoints);

        if (value < this.prestigePoints) {
            this.totalSpentPrestigePoints += this.prestigePoints - value;
        }

        this.prestigePoints = value;
    }

    /**
     * The player's level cap: the configured max level, lowered by any cap provider.
     */
    public int getLevelCap(MinecraftServer server) {
        return Math.min(getLevelCap(0), LevelCapProviders.lowestCap(server, this.uuid));
    }

    public void setVaultLevel(MinecraftServer server, int level) {
        this.vaultLevel = Math.max(0, Math.min(level, this.getLevelCap(server)));
        this.exp = 0;
        this.sync(server);
    }

    /**
     * Sets level and exp as a level-sync team decides (no points are given here).
     */
    public void setLevelAndExp(MinecraftServer server, int level, int exp) {
        this.vaultLevel = Math.max(0, level);
        this.exp = Math.max(0, exp);
        this.sync(server);
    }

    /**
     * Vault exp earned by the player: it goes to the player's level-sync team when they have one
     * that is on, otherwise to the player.
     */
    public void addVaultExp(MinecraftServer server, int exp) {
        LevelSyncData sync = LevelSyncData.get(server);

        if (sync.isInTeam(this.uuid) && sync.isEnabled(server)) {
            sync.addExpToSharedPool(server, this.uuid, exp);
            return;
        }

        int scaled = (int) (exp * ModConfigs.LEVELS_META.getExpMultiplier());
        this.addPersonalVaultExp(server, scaled);
        // A team sharing vault xp gets it too (TeamSharing.VAULT_XP).
        TeamData.get(server).shareVaultExp(server, this.uuid, scaled);
    }

    /**
     * Adds exp to this player alone, levelling up (and giving the level's points) as often as it
     * fills; exp past the level cap is dropped. Returns the exp actually gained.
     */
    public int addPersonalVaultExp(MinecraftServer server, int exp) {
        if (exp <= 0) {
            return 0;
        }

        int cap = this.getLevelCap(server);

        if (this.vaultLevel >= cap) {
            return 0;
        }

        int initialLevel = this.vaultLevel;
        int gained = 0;
        int left = exp;

        while (left > 0 && this.vaultLevel < cap) {
            int needed = Math.max(1, this.getTnl() - this.exp);

            if (left < needed) {
                this.exp += left;
                gained += left;
                left = 0;
            } else {
                left -= needed;
                gained += needed;
                this.exp = 0;
                this.vaultLevel++;
                this.grantLevelPoints(this.vaultLevel);
            }
        }

        ServerPlayer player = server.m_6846_().m_11259_(this.uuid);

        if (player != null && this.vaultLevel > initialLevel) {
            this.triggerLevelUpEffects(server, player);
            CommonEvents.VAULT_LEVEL_UP.invoke(player, gained, initialLevel, this.vaultLevel);
        }

        this.sync(server);
        return gained;
    }

    private void grantLevelPoints(int level) {
        if (level <= POINT_LEVEL_LIMIT) {
            this.skillPoints++;

            if (level % 5 == 0) {
                this.expertisePoints++;
            }
        }
    }

    /**
     * The level-up sound for the player and everyone near.
     */
    public void triggerLevelUpEffects(MinecraftServer server, ServerPlayer player) {
        player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.VAULT_LEVEL_UP_SFX, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Marks the stored stats changed and sends level, exp and points to the player if they are online.
     */
    public void sync(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // Changes made through this object (level sync, team and party exp) are saved too.
        PlayerVaultStatsData.get(server).m_77762_();

        ServerPlayer player = server.m_6846_().m_11259_(this.uuid);

        if (player != null) {
            ModNetwork.sendTo(new VaultLevelMessage(this.vaultLevel, this.exp, this.getTnl(), this.skillPoints,
                    this.knowledgePoints, this.archetypePoints, this.expertisePoints, this.prestigePoints), player);
        }
    }

    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("vaultLevel", this.vaultLevel);
        nbt.m_128405_("exp", this.exp);
        nbt.m_128405_("unspentSkillPts", this.skillPoints);
        nbt.m_128405_("unspentExpertisePts", this.expertisePoints);
        nbt.m_128405_("unspentKnowledgePts", this.knowledgePoints);
        nbt.m_128405_("unspentArchetypePts", this.archetypePoints);
        nbt.m_128405_("unspentPrestigePts", this.prestigePoints);
        nbt.m_128405_("totalSpentPrestigePts", this.totalSpentPrestigePoints);
        return nbt;
    }

    public void deserializeNBT(CompoundTag nbt) {
        this.vaultLevel = nbt.m_128451_("vaultLevel");
        this.exp = nbt.m_128451_("exp");
        this.skillPoints = nbt.m_128451_("unspentSkillPts");
        this.expertisePoints = nbt.m_128451_("unspentExpertisePts");
        this.knowledgePoints = nbt.m_128451_("unspentKnowledgePts");
        this.archetypePoints = nbt.m_128451_("unspentArchetypePts");
        this.prestigePoints = nbt.m_128451_("unspentPrestigePts");
        this.totalSpentPrestigePoints = nbt.m_128451_("totalSpentPrestigePts");
    }
}
