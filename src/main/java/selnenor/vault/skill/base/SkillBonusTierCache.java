/*
 * Computes, per player, the level bonuses that gear attributes grant to abilities and talents, and
 * keeps them until one of their input revisions changes. getBonuses builds a CacheKey from the
 * attribute snapshot revision, the prestige bonus-tier revision and a local invalidation counter.
 * It rebuilds the player's PlayerCache only when that key differs from the stored one. A rebuild
 * sorts the snapshot's ability-level and talent-level values into three buckets: "all" totals,
 * per-ability-type totals and per-id totals. getBonus then adds up the buckets that apply to one
 * TieredSkill, including ids of its ancestors.
 */
package selnenor.vault.skill.base;

import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.ability.AbilityLevelAttribute;
import selnenor.vault.gear.attribute.talent.TalentLevelAttribute;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.ability.AbilityType;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerPrestigePowersData;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class SkillBonusTierCache {
    /**
     * Keyed by player UUID; getBonuses creates entries lazily and invalidate drops them.
     */
    private static final Map<UUID, PlayerCache> CACHES = new HashMap<>();
    /**
     * These counters are kept when invalidate removes the cache entry, so keys built after an
     * invalidation carry a higher count than keys built before it.
     */
    private static final Map<UUID, Integer> INVALIDATION_REVISIONS = new HashMap<>();

    public static PlayerCache getBonuses(ServerPlayer player) {
        UUID playerUuid = player.m_142081_();
        // Building the key also refreshes the snapshot, so the revisions compared below are
        // current ones.
        CacheKey key = CacheKey.of(player, INVALIDATION_REVISIONS.getOrDefault(playerUuid, 0));
        PlayerCache cached = CACHES.computeIfAbsent(playerUuid, ignored -> new PlayerCache());
        // A new PlayerCache has a null key, and CacheKey.equals returns false for null, so a new
        // entry is always built before it is returned.
        if (!key.equals(cached.key)) {
            cached.rebuild(player, key);
        }
        return cached;
    }

    public static void invalidate(UUID player) {
        // The bumped counter feeds the next key and so getRevision; with the snapshot and prestige
        // revisions unchanged, the rebuilt cache's revision is exactly 1 higher than the removed
        // one's.
        INVALIDATION_REVISIONS.merge(player, 1, Integer::sum);
        CACHES.remove(player);
    }

    public static class PlayerCache {
        private CacheKey key;
        /**
         * Copied from CacheKey.revision() so callers can detect a rebuild by comparing longs.
         */
        private long revision;
        private int allAbilities;
        private int allTalents;
        private final Map<String, Integer> idBonuses = new HashMap<>();
        private final Map<AbilityType, Integer> abilityTypeBonuses = new HashMap<>();

        private void rebuild(ServerPlayer player, CacheKey key) {
            // Every bucket is reset first because rebuild reuses the same instance, and merge
            // would otherwise add onto the old totals.
            this.key = key;
            this.revision = key.revision();
            this.allAbilities = 0;
            this.allTalents = 0;
            this.idBonuses.clear();
            this.abilityTypeBonuses.clear();

            AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
            // When hasVirtuoso is true, positive ability-level changes are counted twice; talent
            // changes are never doubled.
            boolean grantsDoubleGearBonuses = GreedTreeMechanics.hasVirtuoso(player);
            this.addAttributeBonuses(snapshot, ModGearAttributes.ABILITY_LEVEL, grantsDoubleGearBonuses);
            this.addAttributeBonuses(snapshot, ModGearAttributes.TALENT_LEVEL, false);
        }

        private <T> void addAttributeBonuses(
                AttributeSnapshot snapshot,
                VaultGearAttribute<T> attribute,
                boolean doubleAbilityBonus
        ) {
            // Values are routed by their runtime class, not by which attribute was requested, and
            // values of any other class are ignored.
            for (Object rawValue : snapshot.getAttributeValueList(attribute)) {
                if (rawValue instanceof AbilityLevelAttribute abilityAttribute) {
                    int levelChange = abilityAttribute.getLevelChange();
                    // For example, +2 becomes 4 when doubling applies, while -1 stays -1.
                    if (doubleAbilityBonus && levelChange > 0) {
                        levelChange += abilityAttribute.getLevelChange();
                    }
                    this.addAbilityBonus(abilityAttribute.getAbility(), levelChange);
                } else if (rawValue instanceof TalentLevelAttribute talentAttribute) {
                    this.addTalentBonus(talentAttribute.getTalent(), talentAttribute.getLevelChange());
                }
            }
        }

        private void addAbilityBonus(String target, int levelChange) {
            // Null targets and zero changes return early, so the maps never receive entries that
            // add nothing.
            if (target == null || levelChange == 0) {
                return;
            }
            if (target.equals("all_abilities")) {
                this.allAbilities += levelChange;
                return;
            }

            Optional<AbilityType> abilityType = AbilityType.of(target);
            // A target counts as an ability type only if it both matches and resolves, and the
            // total is stored under liveGroup(), the kind of type getBonus looks up; any other
            // target is treated as an ability id and summed under its family id.
            if (AbilityType.matches(target) && abilityType.isPresent()) {
                this.abilityTypeBonuses.merge(abilityType.get().liveGroup(), levelChange, Integer::sum);
            } else {
                this.idBonuses.merge(abilityFamilyIdOf(target), levelChange, Integer::sum);
            }
        }

        private static String abilityFamilyIdOf(String abilityId) {
            // Before the abilities config is loaded, the raw id is used as its own family id.
            return ModConfigs.ABILITIES == null ? abilityId : ModConfigs.ABILITIES.getAbilityFamilyId(abilityId);
        }

        private void addTalentBonus(String target, int levelChange) {
            if (target == null || levelChange == 0) {
                return;
            }
            if (target.equals("all_talents")) {
                this.allTalents += levelChange;
            } else {
                // Talent ids share idBonuses with ability family ids and are stored as given.
                this.idBonuses.merge(target, levelChange, Integer::sum);
            }
        }

        public long getRevision() {
            return this.revision;
        }

        /**
         * A skill under an AbilityTree starts from allAbilities, otherwise one under a TalentTree
         * starts from allTalents. Example: allAbilities 1, a type bonus of 2 and 3 on the parent's
         * id give 6.
         */
        public int getBonus(TieredSkill skill) {
            boolean ability = skill.hasParentOfType(AbilityTree.class);
            boolean talent = skill.hasParentOfType(TalentTree.class);
            int bonus = ability ? this.allAbilities : talent ? this.allTalents : 0;

            if (ability && ModConfigs.ABILITIES_GROUPS != null) {
                Optional<AbilityType> abilityType = ModConfigs.ABILITIES_GROUPS.getType(skill.getId());
                if (abilityType.isPresent()) {
                    bonus += this.abilityTypeBonuses.getOrDefault(abilityType.get(), 0);
                }
            }

            Skill current = skill;
            // The do-while checks the skill's own id first, then each parent in turn until
            // getParent returns null.
            do {
                if (current.getId() != null) {
                    // Bonuses targeted at any ancestor id also apply to this skill.
                    bonus += this.idBonuses.getOrDefault(current.getId(), 0);
                }
                current = current.getParent();
            } while (current != null);
            return bonus;
        }
    }

    /**
     * Equality compares the three revisions only, so any change to one of them forces a rebuild.
     */
    private static class CacheKey {
        private final int snapshotRevision;
        private final int prestigeRevision;
        private final int invalidationRevision;

        private CacheKey(int snapshotRevision, int prestigeRevision, int invalidationRevision) {
            this.snapshotRevision = snapshotRevision;
            this.prestigeRevision = prestigeRevision;
            this.invalidationRevision = invalidationRevision;
        }

        private static CacheKey of(ServerPlayer player, int invalidationRevision) {
            AttributeSnapshotHelper snapshotHelper = AttributeSnapshotHelper.getInstance();
            snapshotHelper.getSnapshot(player); // Refreshes the snapshot so its revision is current.
            PlayerPrestigePowersData prestigeData = PlayerPrestigePowersData.get(
                    player.m_183503_()
            );
            return new CacheKey(
                    snapshotHelper.getSnapshotRevision(player),
                    prestigeData.getBonusTierRevision(player.m_142081_()),
                    invalidationRevision
            );
        }

        private long revision() {
            // Folds the three counters into one long with a 31-multiplier hash; for revisions 0,
            // 0, 0 it gives 17 × 31³ = 506447.
            long value = 17L;
            value = value * 31L + this.snapshotRevision;
            value = value * 31L + this.prestigeRevision;
            value = value * 31L + this.invalidationRevision;
            return value;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object instanceof CacheKey key) {
                return this.snapshotRevision == key.snapshotRevision
                        && this.prestigeRevision == key.prestigeRevision
                        && this.invalidationRevision == key.invalidationRevision;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.snapshotRevision, this.prestigeRevision, this.invalidationRevision);
        }
    }
}
