/*
 * Holds vault settings for the world as a whole and for each player. Most of them are fallback
 * pairs: a player's own difficulty over the global one, and a player's own crystal mode over the
 * CRYSTAL_MODE game rule. Each setter marks the data dirty so the overworld's storage writes it.
 * Saving turns the per-player maps into compounds keyed by UUID strings, and load reads them back,
 * dropping difficulties it cannot name. get hands out the overworld's saved instance for any
 * server level and a static local instance for everything else.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModGameRules;
import selnenor.vault.world.VaultCrystalMode;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.VaultMode;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-world and per-player settings: the global vault difficulty and each player's own
 * difficulty, each player's own crystal mode (else the CRYSTAL_MODE rule applies), each player's
 * vault mode pick (for a MIXED world) and the soul shard particle switch. On a server level it is
 * saved data; on the client (or with no level) a single local copy, filled by
 * ClientboundUpdateDifficultyMessage, is returned.
 */
public class WorldSettings extends SavedData {
    /**
     * Key under which the overworld's data storage keeps this data.
     */
    protected static final String DATA_NAME = "the_vault_WorldSettings";
    /**
     * Returned for non-server levels and for null; it is not held in any data storage, so it is
     * never written to disk.
     */
    private static final WorldSettings CLIENT = new WorldSettings();

    /**
     * Default for a new world, and the value load keeps when the saved global name is not
     * recognised.
     */
    private VaultDifficulty globalVaultDifficulty = VaultDifficulty.NORMAL;
    private final Map<UUID, VaultDifficulty> playerDifficulties = new HashMap<>();
    private final Map<UUID, VaultCrystalMode> playerCrystalModes = new HashMap<>();
    private final Map<UUID, VaultMode> playerModePicks = new HashMap<>();
    private boolean soulShardParticlesEnabled = true;

    public VaultDifficulty getGlobalVaultDifficulty() {
        return this.globalVaultDifficulty;
    }

    /** Sets the world's difficulty; players with a difficulty of their own keep it. */
    public void setGlobalVaultDifficulty(VaultDifficulty difficulty) {
        this.globalVaultDifficulty = difficulty;
        this.m_77762_();
    }

    /** The player's own difficulty, else the global one. */
    public VaultDifficulty getPlayerDifficulty(@Nullable UUID player) {
        // A null player gets the global value. A player with no override follows the current
        // global value, so changing the global changes the result for every such player.
        return player == null ? this.globalVaultDifficulty : this.playerDifficulties.getOrDefault(player, this.globalVaultDifficulty);
    }

    public void setPlayerDifficulty(UUID player, VaultDifficulty difficulty) {
        // Replaces any earlier override for the player.
        this.playerDifficulties.put(player, difficulty);
        this.m_77762_();
    }

    public boolean hasPlayerCrystalMode(UUID player) {
        return this.playerCrystalModes.containsKey(player);
    }

    @Nullable
    public VaultCrystalMode getPlayerCrystalMode(UUID player) {
        return this.playerCrystalModes.get(player);
    }

    public void setPlayerCrystalMode(UUID player, VaultCrystalMode mode) {
        this.playerCrystalModes.put(player, mode);
        this.m_77762_();
    }

    public void clearPlayerCrystalMode(UUID player) {
        // Marks the data dirty only if a mode was really removed, so clearing an unset player
        // triggers no save.
        if (this.playerCrystalModes.remove(player) != null) {
            this.m_77762_();
        }
    }

    /** The player's own crystal mode, else the world's CRYSTAL_MODE rule. */
    public VaultCrystalMode getCrystalMode(Player player) {
        VaultCrystalMode own = this.playerCrystalModes.get(player.m_142081_());
        // A player with no mode of his own gets the rule's current value, so changing the rule
        // affects those players at once.
        return own != null ? own : player.f_19853_.m_46469_().m_46170_(ModGameRules.CRYSTAL_MODE).get();
    }

    public Optional<VaultMode> getModePick(UUID player) {
        // Empty when the player never picked a mode or his pick was cleared.
        return Optional.ofNullable(this.playerModePicks.get(player));
    }

    /** A null mode clears the pick. */
    public void setModePick(UUID player, @Nullable VaultMode mode) {
        if (mode == null) {
            this.playerModePicks.remove(player);
        } else {
            this.playerModePicks.put(player, mode);
        }

        // Marked dirty even when nothing changed, for example when clearing a pick that was never
        // set.
        this.m_77762_();
    }

    public boolean areSoulShardParticlesEnabled() {
        return this.soulShardParticlesEnabled;
    }

    public void setSoulShardParticlesEnabled(boolean enabled) {
        this.soulShardParticlesEnabled = enabled;
        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        // Enums are saved as key or name strings rather than ordinals, so the saved form does not
        // depend on the order of the enum constants.
        nbt.m_128359_("GlobalDifficulty", this.globalVaultDifficulty.getKey());
        CompoundTag difficulties = new CompoundTag();
        this.playerDifficulties.forEach((uuid, difficulty) -> difficulties.m_128359_(uuid.toString(), difficulty.getKey()));
        nbt.m_128365_("PlayerDifficulties", difficulties);
        CompoundTag crystalModes = new CompoundTag();
        this.playerCrystalModes.forEach((uuid, mode) -> crystalModes.m_128359_(uuid.toString(), mode.m_7912_()));
        nbt.m_128365_("PlayerCrystalModes", crystalModes);
        CompoundTag picks = new CompoundTag();
        this.playerModePicks.forEach((uuid, mode) -> picks.m_128359_(uuid.toString(), mode.m_7912_()));
        nbt.m_128365_("PlayerModePicks", picks);
        nbt.m_128379_("SoulShardParticles", this.soulShardParticlesEnabled);
        return nbt;
    }

    private static WorldSettings load(CompoundTag nbt) {
        WorldSettings settings = new WorldSettings();
        // A name that byName does not recognise leaves the global difficulty at NORMAL.
        VaultDifficulty global = VaultDifficulty.byName(nbt.m_128461_("GlobalDifficulty"));
        settings.globalVaultDifficulty = global == null ? VaultDifficulty.NORMAL : global;
        CompoundTag difficulties = nbt.m_128469_("PlayerDifficulties");
        // Entries whose difficulty name is not recognised are dropped, so those players fall back
        // to the global difficulty. A key that is not a UUID makes UUID.fromString throw, and the
        // load fails.
        for (String key : difficulties.m_128431_()) {
            VaultDifficulty difficulty = VaultDifficulty.byName(difficulties.m_128461_(key));
            if (difficulty != null) {
                settings.playerDifficulties.put(UUID.fromString(key), difficulty);
            }
        }

        CompoundTag crystalModes = nbt.m_128469_("PlayerCrystalModes");
        for (String key : crystalModes.m_128431_()) {
            settings.playerCrystalModes.put(UUID.fromString(key), VaultCrystalMode.fromName(crystalModes.m_128461_(key)));
        }

        CompoundTag picks = nbt.m_128469_("PlayerModePicks");
        for (String key : picks.m_128431_()) {
            settings.playerModePicks.put(UUID.fromString(key), VaultMode.fromName(picks.m_128461_(key)));
        }

        // A missing key reads as enabled, matching the field's default, so saves without the
        // switch keep the particles on; a key that is present is read as stored.
        settings.soulShardParticlesEnabled = !nbt.m_128441_("SoulShardParticles") || nbt.m_128471_("SoulShardParticles");
        return settings;
    }

    public static WorldSettings get(@Nullable Level world) {
        // A server level of any dimension resolves to the overworld's single saved instance.
        if (world instanceof ServerLevel serverLevel) {
            return get(serverLevel.m_142572_());
        }

        // Client levels and null get the static local copy instead of saved data.
        return CLIENT;
    }

    public static WorldSettings get(MinecraftServer server) {
        // Loads the data on first request and caches it in the storage, or creates defaults when
        // nothing is saved yet.
        return server.m_129783_().m_8895_().m_164861_(WorldSettings::load, WorldSettings::new, DATA_NAME);
    }
}
