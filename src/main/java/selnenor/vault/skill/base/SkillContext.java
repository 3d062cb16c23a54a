package selnenor.vault.skill.base;

import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.skill.source.SkillSource;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * What a skill operation works with: the player's vault level, the points it may spend (learn
 * points, and additional points such as knowledge for prestige powers), the source it acts for
 * and a few named values set by callers for one operation.
 */
public class SkillContext {

    private int level;
    private int learnPoints;
    private int additionalLearnPoints;
    private SkillSource source;
    private final Map<String, Object> values = new HashMap<>();

    public SkillContext(int level, int learnPoints, SkillSource source) {
        this(level, learnPoints, 0, source);
    }

    public SkillContext(int level, int learnPoints, int additionalLearnPoints, SkillSource source) {
        this.level = level;
        this.learnPoints = learnPoints;
        this.additionalLearnPoints = additionalLearnPoints;
        this.source = source;
    }

    /**
     * The player's level and unspent skill points, acting for the player.
     */
    public static SkillContext of(ServerPlayer player) {
        return of(player, SkillSource.of(player));
    }

    public static SkillContext of(ServerPlayer player, SkillSource source) {
        PlayerVaultStats stats = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player);
        return new SkillContext(stats.getVaultLevel(), stats.getUnspentSkillPoints(), source);
    }

    /**
     * For prestige powers: prestige points to learn with, knowledge as additional points.
     */
    public static SkillContext ofPrestige(ServerPlayer player) {
        PlayerVaultStats stats = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player);
        return new SkillContext(stats.getVaultLevel(), stats.getUnspentPrestigePoints(), stats.getUnspentKnowledgePoints(), SkillSource.of(player));
    }

    /**
     * The client's synced level and points; the source is the client player.
     */
    public static SkillContext ofClient() {
        return new SkillContext(VaultBarOverlay.vaultLevel, VaultBarOverlay.unspentSkillPoints, clientSource());
    }

    public static SkillContext ofPrestigeClient() {
        return new SkillContext(VaultBarOverlay.vaultLevel, VaultBarOverlay.unspentPrestigePoints, VaultBarOverlay.unspentKnowledgePoints, clientSource());
    }

    public static SkillContext empty() {
        return new SkillContext(0, 0, SkillSource.empty());
    }

    private static SkillSource clientSource() {
        Entity player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        return player == null ? SkillSource.empty() : SkillSource.of(player);
    }

    public int getLevel() {
        return this.level;
    }

    public int getLearnPoints() {
        return this.learnPoints;
    }

    public void setLearnPoints(int learnPoints) {
        this.learnPoints = learnPoints;
    }

    public int getAdditionalLearnPoints() {
        return this.additionalLearnPoints;
    }

    public void setAdditionalLearnPoints(int additionalLearnPoints) {
        this.additionalLearnPoints = additionalLearnPoints;
    }

    public SkillSource getSource() {
        return this.source;
    }

    public void setSource(SkillSource source) {
        this.source = source;
    }

    @Nullable
    public Object get(String key) {
        return this.values.get(key);
    }

    public void set(String key, @Nullable Object value) {
        if (value == null) {
            this.values.remove(key);
        } else {
            this.values.put(key, value);
        }
    }

    /**
     * An independent context with the same points, a copy of the source and the same named values.
     */
    public SkillContext copy() {
        SkillContext copy = new SkillContext(this.level, this.learnPoints, this.additionalLearnPoints, this.source.copy());
        copy.values.putAll(this.values);
        return copy;
    }
}
