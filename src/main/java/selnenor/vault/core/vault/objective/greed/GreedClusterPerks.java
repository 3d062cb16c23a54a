/*
 * Holds a cluster's optional perks as DataObject fields, all registered in FIELDS and flagged for
 * both disk and client data. Flag perks are Void keys, where presence alone is the value and
 * set(key) marks them; value perks use typed adapters. Getters turn absence into an empty Optional
 * or a default, so callers never read a missing key. copy() rebuilds a new instance through those
 * getters rather than copying keys, which normalises stored data as it goes: a positive legacy
 * chest bonus becomes GREED_CHEST, a missing cascade label becomes "Chests", and a law whose id no
 * longer resolves is dropped.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

// Serializable set of perks attached to a cluster.
public class GreedClusterPerks extends DataObject<GreedClusterPerks> {
    /**
     * Shared by every instance; getFields returns it, so each key below is part of the stored and
     * synced data.
     */
    public static final FieldRegistry FIELDS = new FieldRegistry();

    // cascade: chest filter + label + chance
    public static final FieldKey<String> CASCADE_FILTER = FieldKey.of("cascade_filter", String.class)
        .with(Version.v1_68, Adapters.UTF_8, DISK.all().or(CLIENT.all())).register(FIELDS);
    /**
     * Optional; getCascade falls back to "Chests" when it is absent.
     */
    public static final FieldKey<String> CASCADE_LABEL = FieldKey.of("cascade_label", String.class)
        .with(Version.v1_68, Adapters.UTF_8, DISK.all().or(CLIENT.all())).register(FIELDS);
    /**
     * A cascade exists only when this and CASCADE_FILTER are both present.
     */
    public static final FieldKey<Float> CASCADE_CHANCE = FieldKey.of("cascade_chance", Float.class)
        .with(Version.v1_68, Adapters.FLOAT, DISK.all().or(CLIENT.all())).register(FIELDS);

    /**
     * Read as 0 when absent.
     */
    public static final FieldKey<Float> GREED_BOOST = FieldKey.of("greed_boost", Float.class)
        .with(Version.v1_68, Adapters.FLOAT, DISK.all().or(CLIENT.all())).register(FIELDS);

    /**
     * Presence-only flag; also reported true through the legacy bonus field.
     */
    public static final FieldKey<Void> GREED_CHEST = FieldKey.of("greed_chest", Void.class)
        .with(Version.v1_68, Adapters.ofVoid(), DISK.all().or(CLIENT.all())).register(FIELDS);

    public static final FieldKey<Void> TIME_FROM_KILLS = FieldKey.of("time_from_kills", Void.class)
        .with(Version.v1_68, Adapters.ofVoid(), DISK.all().or(CLIENT.all())).register(FIELDS);

    /**
     * Written through the enum adapter in NAME mode, so stored values are tied to the Faction
     * constant names.
     */
    public static final FieldKey<GreedNatives.Faction> KEEPER_FACTION = FieldKey.of("keeper_faction", GreedNatives.Faction.class)
        .with(Version.v1_68, Adapters.ofEnum(GreedNatives.Faction.class, EnumAdapter.Mode.NAME), DISK.all().or(CLIENT.all())).register(FIELDS);
    /**
     * Copied only together with a faction, so this flag alone does not survive copy().
     */
    public static final FieldKey<Void> KEEPER_HIGH_CHANCE = FieldKey.of("keeper_high_chance", Void.class)
        .with(Version.v1_68, Adapters.ofVoid(), DISK.all().or(CLIENT.all())).register(FIELDS);

    public static final FieldKey<Void> HUNTED = FieldKey.of("hunted", Void.class)
        .with(Version.v1_68, Adapters.ofVoid(), DISK.all().or(CLIENT.all())).register(FIELDS);

    public static final FieldKey<Void> DAMAGE_RISKS_GREED = FieldKey.of("damage_risks_greed", Void.class)
        .with(Version.v1_68, Adapters.ofVoid(), DISK.all().or(CLIENT.all())).register(FIELDS);

    public static final FieldKey<ResourceLocation> CLUSTER_MODIFIER = FieldKey.of("cluster_modifier", ResourceLocation.class)
        .with(Version.v1_68, Adapters.IDENTIFIER, DISK.all().or(CLIENT.all())).register(FIELDS);

    // Legacy field; a positive value counts as a greed chest.
    public static final FieldKey<Float> LEGACY_GREED_CHEST_BONUS = FieldKey.of("greed_chest_bonus", Float.class)
        .with(Version.v1_79, Adapters.FLOAT, DISK.all().or(CLIENT.all())).register(FIELDS);

    /**
     * This and the following Void keys are presence flags added at later versions.
     */
    public static final FieldKey<Void> KEYHOLDER = FieldKey.of("keyholder", Void.class)
        .with(Version.v1_79, Adapters.ofVoid(), DISK.all().or(CLIENT.all())).register(FIELDS);
    public static final FieldKey<Void> WAGER_PILLAR = FieldKey.of("wager_pillar", Void.class)
        .with(Version.v1_79, Adapters.ofVoid(), DISK.all().or(CLIENT.all())).register(FIELDS);

    public static final FieldKey<Void> RAINING_FIRE = FieldKey.of("raining_fire", Void.class)
        .with(Version.v1_84, Adapters.ofVoid(), DISK.all().or(CLIENT.all())).register(FIELDS);
    public static final FieldKey<Void> VOID_FLOOR = FieldKey.of("void_floor", Void.class)
        .with(Version.v1_84, Adapters.ofVoid(), DISK.all().or(CLIENT.all())).register(FIELDS);
    public static final FieldKey<Void> CHAMPIONS_DOMAIN = FieldKey.of("champions_domain", Void.class)
        .with(Version.v1_86, Adapters.ofVoid(), DISK.all().or(CLIENT.all())).register(FIELDS);

    // Stores the id of a GreedLaw.
    public static final FieldKey<String> LAW = FieldKey.of("law", String.class)
        .with(Version.v1_79, Adapters.UTF_8, DISK.all().or(CLIENT.all())).register(FIELDS);

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public GreedClusterPerks copy() {
        GreedClusterPerks copy = new GreedClusterPerks();
        // Rewrites all three cascade keys, so a copy always carries an explicit label even when
        // the source had none.
        this.getCascade().ifPresent(cascade -> copy.setCascade(cascade.filter(), cascade.label(), cascade.chance()));
        if (this.has(GREED_BOOST)) copy.set(GREED_BOOST, this.get(GREED_BOOST));
        // Goes through hasGreedChest, so a legacy bonus above 0 is converted into the GREED_CHEST
        // flag and the legacy key itself is not copied.
        if (this.hasGreedChest()) copy.set(GREED_CHEST);
        if (this.hasTimeFromKills()) copy.set(TIME_FROM_KILLS);
        // A high keeper chance without a faction is lost, because setKeepers only runs when a
        // faction is present.
        this.getKeeperFaction().ifPresent(faction -> copy.setKeepers(faction, this.hasHighKeeperChance()));
        if (this.isHunted()) copy.set(HUNTED);
        if (this.doesDamageRiskGreed()) copy.set(DAMAGE_RISKS_GREED);
        if (this.hasRainingFire()) copy.set(RAINING_FIRE);
        if (this.hasVoidFloor()) copy.set(VOID_FLOOR);
        if (this.hasChampionsDomain()) copy.set(CHAMPIONS_DOMAIN);
        this.getClusterModifier().ifPresent(copy::setClusterModifier);
        // An id that no longer resolves gives an empty Optional, so the copy has no LAW.
        this.getLaw().ifPresent(copy::setLaw);
        if (this.hasKeyholder()) copy.set(KEYHOLDER);
        if (this.hasWagerPillar()) copy.set(WAGER_PILLAR);
        return copy;
    }

    public Optional<Cascade> getCascade() {
        // A label without a filter and a chance is ignored.
        if (this.has(CASCADE_FILTER) && this.has(CASCADE_CHANCE)) {
            return Optional.of(new Cascade(
                this.get(CASCADE_FILTER),
                this.has(CASCADE_LABEL) ? this.get(CASCADE_LABEL) : "Chests",
                this.get(CASCADE_CHANCE)
            ));
        }
        return Optional.empty();
    }

    public void setCascade(String filter, String label, float chance) {
        // All three keys are written, so a later getCascade returns exactly these values.
        this.set(CASCADE_FILTER, filter);
        this.set(CASCADE_LABEL, label);
        this.set(CASCADE_CHANCE, chance);
    }

    public float getGreedBoost() {
        return this.has(GREED_BOOST) ? this.get(GREED_BOOST) : 0.0f;
    }

    public void setGreedBoost(float boost) {
        this.set(GREED_BOOST, boost);
    }

    public boolean hasGreedChest() {
        // && binds tighter than ||, so the legacy bonus counts only when it is present and above
        // 0.
        return this.has(GREED_CHEST)
            || this.has(LEGACY_GREED_CHEST_BONUS) && this.get(LEGACY_GREED_CHEST_BONUS) > 0.0f;
    }

    public void addGreedChest() {
        this.set(GREED_CHEST);
    }

    public boolean hasTimeFromKills() {
        return this.has(TIME_FROM_KILLS);
    }

    public void addTimeFromKills() {
        this.set(TIME_FROM_KILLS);
    }

    public Optional<GreedNatives.Faction> getKeeperFaction() {
        return this.has(KEEPER_FACTION) ? Optional.of(this.get(KEEPER_FACTION)) : Optional.empty();
    }

    public boolean hasHighKeeperChance() {
        return this.has(KEEPER_HIGH_CHANCE);
    }

    public void setKeepers(GreedNatives.Faction faction, boolean highChance) {
        this.set(KEEPER_FACTION, faction);
        // Passing false never clears a flag set earlier, so the high chance persists across calls.
        if (highChance) this.set(KEEPER_HIGH_CHANCE);
    }

    public boolean isHunted() {
        return this.has(HUNTED);
    }

    public void addHunted() {
        this.set(HUNTED);
    }

    public boolean doesDamageRiskGreed() {
        return this.has(DAMAGE_RISKS_GREED);
    }

    public void addDamageRisksGreed() {
        this.set(DAMAGE_RISKS_GREED);
    }

    public boolean hasRainingFire() {
        return this.has(RAINING_FIRE);
    }

    public void addRainingFire() {
        this.set(RAINING_FIRE);
    }

    public boolean hasVoidFloor() {
        return this.has(VOID_FLOOR);
    }

    public void addVoidFloor() {
        this.set(VOID_FLOOR);
    }

    public boolean hasChampionsDomain() {
        return this.has(CHAMPIONS_DOMAIN);
    }

    public void addChampionsDomain() {
        this.set(CHAMPIONS_DOMAIN);
    }

    public Optional<ResourceLocation> getClusterModifier() {
        return this.has(CLUSTER_MODIFIER) ? Optional.of(this.get(CLUSTER_MODIFIER)) : Optional.empty();
    }

    public void setClusterModifier(ResourceLocation modifierId) {
        this.set(CLUSTER_MODIFIER, modifierId);
    }

    public boolean hasKeyholder() {
        return this.has(KEYHOLDER);
    }

    public void addKeyholder() {
        this.set(KEYHOLDER);
    }

    public boolean hasWagerPillar() {
        return this.has(WAGER_PILLAR);
    }

    public void addWagerPillar() {
        this.set(WAGER_PILLAR);
    }

    public Optional<GreedLaw> getLaw() {
        // A stored id that fromId does not recognise reads as empty, the same as no law.
        return this.has(LAW) ? GreedLaw.fromId(this.get(LAW)) : Optional.empty();
    }

    public void setLaw(GreedLaw law) {
        // Only the id string is stored, not the GreedLaw object.
        this.set(LAW, law.getId());
    }

    /**
     * Value view built by getCascade; the label is already defaulted.
     */
    public record Cascade(String filter, String label, float chance) {}
}
