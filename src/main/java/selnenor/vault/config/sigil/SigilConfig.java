/*
 * Holds per-level settings for one sigil, each sigil in its own file under a sigils folder.
 * registerConfigs reads one instance for each definition in ModConfigs.SIGIL_DEFINITIONS, so that
 * config must be loaded first; if it is not, an error is logged and an empty map comes back.
 * getConfig looks an id up in ModConfigs.SIGIL, and getLevel then picks the entry for a level.
 */
package selnenor.vault.config.sigil;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModConfigs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class SigilConfig extends Config {

  private String key;

  @Expose private LevelEntryList<SigilConfig.LevelEntry> LEVELS;

  public static Map<String, SigilConfig> registerConfigs() {
    Map<String, SigilConfig> configs = new HashMap<>();
    if (ModConfigs.SIGIL_DEFINITIONS == null) {
      VaultMod.LOGGER.error("Sigil definitions config is not initialized!");
      return configs;
    }

    ModConfigs.SIGIL_DEFINITIONS
        .getSigils()
        .forEach(
            definition ->
                configs.put(
                    definition.getId(),
                    (SigilConfig) new SigilConfig(definition.getId()).readConfig()));
    return configs;
  }

  /**
   * A null id returns empty without touching ModConfigs.SIGIL; an id with no config also gives
   * empty.
   */
  public static Optional<SigilConfig> getConfig(@Nullable String id) {
    if (id == null) return Optional.empty();
    return Optional.ofNullable(ModConfigs.SIGIL.get(id));
  }

  public SigilConfig(String key) {
    this.key = key;
  }

  @Override
  public String getName() {
    // The platform separator is used, so key "adept" gives sigils/adept on systems whose separator
    // is a slash.
    return "sigils%s%s".formatted(File.separator, key);
  }

  @Override
  protected void reset() {
    // The default holds one entry at level 0, so getLevel's fallback to index 0 has an entry to
    // return.
    this.LEVELS = new LevelEntryList<>();

    // Constructor order differs from field order: the three 1.0F values are elixir target
    // multiplier, extra XP and XP multiplier, in that order.
    this.LEVELS.add(
        new SigilConfig.LevelEntry(
            0,
            IntRoll.ofUniform(1, 2),
            IntRoll.ofConstant(5),
            VaultMod.id("default"),
            VaultMod.id("default"),
            1.0F,
            1.0F,
            1.0F,
            VaultMod.id("crate_tier"),
            3));
  }

  /** An instance read from the file is made without the key; it takes the one it was read for. */
  @Override
  protected void onLoad(@Nullable Config oldConfigInstance) {
    if (oldConfigInstance instanceof SigilConfig old) {
      this.key = old.key;
    }
  }

  public LevelEntryList<SigilConfig.LevelEntry> getLevels() {
    return LEVELS;
  }

  public SigilConfig.LevelEntry getLevel(int level) {
    // The orElse argument is evaluated before the call, so LEVELS.get(0) runs even when an entry
    // matches the level.
    return LEVELS.getForLevel(level).orElse(LEVELS.get(0));
  }

  /**
   * One row of sigil settings, matched to a vault level by getLevel.
   */
  public static class LevelEntry implements LevelEntryList.ILevelEntry {

    @Expose private final int level;
    @Expose @Getter private final IntRoll monolithTarget;
    @Expose @Getter private final IntRoll runeBossMinRunes;
    @Expose @Getter private final ResourceLocation bingoPool;
    @Expose @Getter private final ResourceLocation scavengerPool;
    @Expose private final float extraXp;
    @Expose @Getter private final float xpMultiplier;
    /**
     * Boxed so it can be null; the getter reads null as 1.
     */
    @Expose private final Float elixirTargetMultiplier;
    @Expose @Getter private final ResourceLocation crateTierModifierId;
    @Expose private final int extraCrateTiers;

    public LevelEntry(
        int level,
        IntRoll monolithTarget,
        IntRoll runeBossMinRunes,
        ResourceLocation bingoPool,
        ResourceLocation scavengerPool,
        Float elixirTargetMultiplier,
        float extraXp,
        float xpMultiplier,
        ResourceLocation crateTierModifierId,
        int extraCrateTiers) {
      this.level = level;
      this.monolithTarget = monolithTarget;
      this.runeBossMinRunes = runeBossMinRunes;
      this.bingoPool = bingoPool;
      this.scavengerPool = scavengerPool;
      this.extraXp = extraXp;
      this.xpMultiplier = xpMultiplier;
      this.elixirTargetMultiplier = elixirTargetMultiplier;
      this.crateTierModifierId = crateTierModifierId;
      this.extraCrateTiers = extraCrateTiers;
    }

    @Override
    public int getLevel() {
      return level;
    }

    public float getExtraXp() {
      // Negative values from the file clamp to 0, so -2.5 gives 0.
      return Math.max(0, extraXp);
    }

    public float getElixirTargetMultiplier() {
      var mult = this.elixirTargetMultiplier == null ? 1f : this.elixirTargetMultiplier;
      // Null becomes 1 before the clamp: null gives 1.0, 1.5 stays 1.5, and -0.5 gives 0.0.
      return Math.max(0f, mult);
    }

    public int getExtraCrateTiers() {
      // Negative counts clamp to 0, so -1 adds no crate tiers.
      return Math.max(0, extraCrateTiers);
    }
  }
}
