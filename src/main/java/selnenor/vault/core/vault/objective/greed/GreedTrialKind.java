/*
 * Lists the greed trial kinds, each with an id, an optional native faction, an optional boss
 * entity, a display name, a colour and two flags, legacy and fight. The id is used for lookup, and
 * the other predicates are derived from the faction, boss and fight fields and are not stored.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.VaultMod;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public enum GreedTrialKind {
    /**
     * Only these two kinds carry a native faction, which is what ofFaction maps back onto, and
     * both are flagged legacy.
     */
    TIMEKEEPER("timekeeper", GreedNatives.Faction.ACID, null, "Timekeeper Trial", 0x9CFF3A, true, true),
    HOARDKEEPER("hoardkeeper", GreedNatives.Faction.DEATH, null, "Hoardkeeper Trial", 0xFFC94A, true, true),
    RAID("raid", null, null, "Raid", 0xE0823A, false, true),
    GOLEM("golem", null, VaultMod.id("golem_boss"), "Golem", 0xFF4A6A, false, true),
    BOOGIEMAN("boogieman", null, VaultMod.id("boogieman_boss"), "Boogieman", 0xFF4A6A, false, true),
    SCAVENGER("scavenger", null, null, "Scavenger", 0xA9EC15, false, false),
    TASK_CHALLENGES("task_challenges", null, null, "Tasks", 0x4990BF, false, false),
    BRAZIER("brazier", null, null, "Brazier", 0xDFB80B, false, false),
    CAKE_HUNT("cake_hunt", null, null, "Cake Hunt", 0xF77FB6, false, false),
    GAMBLE("gamble", null, null, "Speedrun", 0xC77DFF, false, false);

    private final String id;
    @Nullable private final GreedNatives.Faction nativeFaction;
    @Nullable private final ResourceLocation bossEntity;
    private final String displayName;
    private final int rgb;
    private final boolean legacy;
    private final boolean fight;

    GreedTrialKind(String id, @Nullable GreedNatives.Faction nativeFaction,
            @Nullable ResourceLocation bossEntity, String displayName, int rgb,
            boolean legacy, boolean fight) {
        this.id = id;
        this.nativeFaction = nativeFaction;
        this.bossEntity = bossEntity;
        this.displayName = displayName;
        this.rgb = rgb;
        this.legacy = legacy;
        this.fight = fight;
    }

    public Optional<ResourceLocation> getBossEntity() {
        return Optional.ofNullable(this.bossEntity);
    }

    public String getId() {
        return this.id;
    }

    public Optional<GreedNatives.Faction> getNativeFaction() {
        return Optional.ofNullable(this.nativeFaction);
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public int getRgb() {
        return this.rgb;
    }

    public boolean isLegacy() {
        return this.legacy;
    }

    public boolean usesEventPillar() {
        // True for RAID, GOLEM and BOOGIEMAN only. The faction-bound fights are excluded, and
        // non-fight kinds such as SCAVENGER never qualify.
        return this.fight && this.nativeFaction == null;
    }

    public boolean paysEventReward() {
        // False only for TIMEKEEPER and HOARDKEEPER, so those two never get the legacy crate
        // fallback in GreedTrial.
        return this.nativeFaction == null;
    }

    public boolean isFight() {
        return this.fight;
    }

    public boolean canBeMega() {
        // A fight with no boss entity qualifies, which means TIMEKEEPER, HOARDKEEPER and RAID.
        // GOLEM and BOOGIEMAN are excluded by their boss.
        return this.fight && this.bossEntity == null;
    }

    public static Optional<GreedTrialKind> fromId(String id) {
        // Matches the id exactly and case-sensitively against each constant in declaration order;
        // an unmatched id gives an empty result.
        return Arrays.stream(values())
                .filter(kind -> kind.id.equals(id))
                .findFirst();
    }

    /** Maps a legacy native faction onto its trial kind. */
    public static GreedTrialKind ofFaction(GreedNatives.Faction faction) {
        // DEATH maps to HOARDKEEPER, and any other value, including ACID, maps to TIMEKEEPER.
        return faction == GreedNatives.Faction.DEATH ? HOARDKEEPER : TIMEKEEPER;
    }
}
