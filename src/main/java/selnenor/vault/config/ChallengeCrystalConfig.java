/*
 * Stores challenge crystal definitions by challenge id, saved by Gson under "challenge_crystal".
 * Callers look up one entry by id or filter the map by vault level, then call that entry's applyTo
 * to stamp a CrystalData. reset rebuilds the map with a single default entry.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import selnenor.vault.config.entry.IntRangeEntry;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.hazard.CrystalHazards;
import selnenor.vault.item.crystal.layout.CrystalLayout;
import selnenor.vault.item.crystal.modifiers.CrystalModifiers;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.theme.CrystalTheme;
import selnenor.vault.item.crystal.time.CrystalTime;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.NonFinal;

public class ChallengeCrystalConfig extends Config {

  @Expose
  @Getter
  private Map<String, ChallengeCrystalConfig.Entry> challenges;

  @Override
  public String getName() {
    return "challenge_crystal";
  }

  @Override
  protected void reset() {
    this.challenges = new HashMap<>();
    // One challenge, open at every level, so the ascension forge and the give command hand one out.
    this.challenges.put("monolith", new ChallengeCrystalConfig.Entry("Brazier Challenge", "Light the braziers before the time runs out.",
        new IntRangeEntry(1, 3), null, 0, new MonolithCrystalObjective(4), null, null, null, null, null, null, null));
  }

  /**
   * Returns an empty Optional rather than null when the id has no entry.
   */
  public Optional<ChallengeCrystalConfig.Entry> getChallenge(String id) {
    return Optional.ofNullable(this.challenges.get(id));
  }

  /**
   * Builds a new map on each call, so editing the result leaves the config untouched. Entries keep
   * the iteration order of challenges.
   */
  public Map<String, ChallengeCrystalConfig.Entry> getChallengesUnlockedAt(int vaultLevel) {
    Map<String, ChallengeCrystalConfig.Entry> unlocked = new LinkedHashMap<>();
    this.challenges.forEach((id, entry) -> {
      if (entry.isUnlockedAt(vaultLevel)) {
        unlocked.put(id, entry);
      }
    });
    return unlocked;
  }

  /**
   * One challenge definition. Any crystal part may be null, which means the crystal keeps its
   * existing value for that part.
   */
  @Value
  @NonFinal
  @AllArgsConstructor(access = AccessLevel.PUBLIC)
  public static class Entry {

    @Expose String name;
    @Expose String flavour;
    @Expose IntRangeEntry embers;

    @Expose
    @SerializedName("unlock_level")
    Integer unlockLevel;

    @Expose
    @SerializedName("minimum_summon_fury")
    int minimumSummonFury;

    @Expose CrystalObjective objective;
    @Expose CrystalLayout layout;
    @Expose CrystalTheme theme;
    @Expose CrystalTime time;
    @Expose CrystalModifiers modifiers;
    @Expose CrystalHazards hazards;
    @Expose String sigil;
    @Expose Boolean exhausted;

    /**
     * A null unlock level opens the challenge at every level. Otherwise the bound is inclusive: an
     * unlock level of 20 admits level 20 but not 19.
     */
    public boolean isUnlockedAt(int vaultLevel) {
      return this.unlockLevel == null || vaultLevel >= this.unlockLevel;
    }

    /**
     * Falls back to IntRangeEntry.EMPTY, so callers never get null.
     */
    public IntRangeEntry getEmberRange() {
      return this.embers == null ? IntRangeEntry.EMPTY : this.embers;
    }

    public void applyTo(CrystalData data, String challengeId, int embers) {
      if (this.objective != null) {
        data.setObjective(this.objective);
      }
      if (this.layout != null) {
        data.setLayout(this.layout);
      }
      if (this.modifiers != null) {
        data.setModifiers(this.modifiers);
      }
      if (this.time != null) {
        data.setTime(this.time);
      }
      if (this.theme != null) {
        data.setTheme(this.theme);
      }
      // An empty hazard set is skipped just like a null one.
      if (this.hazards != null && !this.hazards.isEmpty()) {
        data.setHazards(this.hazards);
      }
      if (this.sigil != null) {
        data.setSigil(this.sigil);
      }

      // This is written on every call, unlike the parts above. A null exhausted flag counts as
      // false.
      data.getProperties().setUnmodifiable(this.exhausted != null && this.exhausted);

      data.getProperties().setChallengeId(challengeId);
      data.getProperties().setChallengeEmbers(embers);
    }
  }
}
