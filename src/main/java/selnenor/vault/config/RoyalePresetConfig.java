/*
 * Holds level-gated pools of weighted skill presets and blue and red trinket identifiers for
 * royale vaults, rolls distinct picks from them, and spends a player's learn points to apply a
 * rolled skill preset. Each level entry carries three weighted pools. The pool getters copy the
 * pools of the entry that LEVELS.getForLevel picks, and the random pickers draw from those copies
 * while excluding earlier picks. A rolled result maps a preset name to skill ids and rolled
 * levels. apply and getLearnCost take that map back with the preset name and vault level, and find
 * the same SkillPreset again through ModConfigs.PRESET_CONFIG. apply checks getLearnCost before it
 * changes any tree.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.DescriptionData;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerTalentsData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class RoyalePresetConfig extends Config {

    /**
     * Every lookup goes through getForLevel with the vault level; when it finds no entry, the pool
     * getters return empty lists and nothing is added to any roll.
     */
    @Expose public LevelEntryList<Level> LEVELS = new LevelEntryList<>();
    /**
     * How many distinct skill presets generatePresets tries to roll, like the two trinket sizes
     * below. A pool smaller than the size cannot supply that many distinct picks, and an empty
     * draw adds nothing, so the result is shorter rather than repeated.
     */
    @Expose public int skillPresetSize;
    @Expose public int blueTrinketPresetSize;
    @Expose public int redTrinketPresetSize;

    @Override
    public String getName() {
        return "royale_presets";
    }

    /**
     * Builds a new WeightedList holding the matching level's presets and weights, so callers can
     * filter it or draw from it without changing the level's own list.
     */
    public WeightedList<SkillPreset> getSkillPresets(int vaultLevel) {
        WeightedList<SkillPreset> result = new WeightedList<>();

        LEVELS.getForLevel(vaultLevel).ifPresent(l -> l.skillPresets.forEach(result::add));

        return result;
    }

    public WeightedList<ResourceLocation> getBlueTrinketPresets(int vaultLevel) {
        WeightedList<ResourceLocation> result = new WeightedList<>();

        LEVELS.getForLevel(vaultLevel).ifPresent(l -> l.blueTrinketPresets.forEach(result::add));

        return result;
    }

    public WeightedList<ResourceLocation> getRedTrinketPresets(int vaultLevel) {
        WeightedList<ResourceLocation> result = new WeightedList<>();

        LEVELS.getForLevel(vaultLevel).ifPresent(l -> l.redTrinketPresets.forEach(result::add));

        return result;
    }

    /**
     * Rolls up to skillPresetSize presets with distinct names, then rolls a level for each of
     * their abilities and talents from the entry's IntRoll. With the reset defaults (size 5, one
     * preset), the first pass adds Nucleus and the next four find nothing left. The result has one
     * map entry, whose inner map holds 13 ids (5 abilities plus 8 talents).
     */
    public Map<String, Map<String, Integer>> generatePresets(int vaultLevel) {
        List<SkillPreset> presets = new ArrayList<>();

        for (int i = 0; i < this.skillPresetSize; i++) {
            // The names picked so far are passed in so each roll excludes them.
            Optional<SkillPreset> preset = this.getRandomSkillPreset(presets.stream().map(SkillPreset::getName).toList(), vaultLevel);
            preset.ifPresent(presets::add);
        }

        // Outer keys are unique because of that exclusion. A skill id repeated within one preset's
        // abilities or talents list makes the inner Collectors.toMap throw IllegalStateException.
        Map<String, Map<String, Integer>> presetMap = presets.stream().collect(Collectors.toMap(SkillPreset::getName, preset -> {
            Map<String, Integer> abilityMap = preset.abilities.stream().collect(Collectors.toMap(SkillEntry::getId, entry -> entry.level.get(randSrc)));
            Map<String, Integer> talentMap = preset.talents.stream().collect(Collectors.toMap(SkillEntry::getId, entry -> entry.level.get(randSrc)));
            // Talent levels are merged into the ability map, so a talent that shares an id with an
            // ability overwrites that ability's rolled level.
            abilityMap.putAll(talentMap);
            return abilityMap;
        }));

        return presetMap;
    }

    public Optional<SkillPreset> getRandomSkillPreset(int level) {
        return getSkillPresets(level).getRandom(randSrc);
    }

    /**
     * Copies only the presets whose name is not in existing, keeping their weights, and draws from
     * that copy; once every name has been used the copy is empty.
     */
    public Optional<SkillPreset> getRandomSkillPreset(List<String> existing, int level) {
        WeightedList<SkillPreset> availablePresets = new WeightedList<>();
        getSkillPresets(level).forEach((preset, weight) -> {
            if (!existing.contains(preset.name)) {
                availablePresets.put(preset, weight);
            }
        });
        return availablePresets.getRandom(randSrc);
    }

    public Optional<ResourceLocation> getRandomBlueTrinketPreset(int level) {
        return getBlueTrinketPresets(level).getRandom(randSrc);
    }

    public Optional<ResourceLocation> getRandomRedTrinketPreset(int level) {
        return getRedTrinketPresets(level).getRandom(randSrc);
    }

    public static List<SkillEntry> getAbilities(SkillPreset preset) {
        return preset.abilities;
    }

    public static List<SkillEntry> getTalents(SkillPreset preset) {
        return preset.talents;
    }

    /**
     * Looks up the named preset for the vault level through the shared PRESET_CONFIG instance, not
     * this one, and does nothing if it is missing. preset maps skill ids to target levels, as
     * produced by generatePresets.
     */
    public static void apply(ServerPlayer player, String presetKey, int vaultLevel, Map<String, Integer> preset) {
        SkillPreset skillPreset = ModConfigs.PRESET_CONFIG.getSkillPreset(presetKey, vaultLevel);
        if (skillPreset == null) return;

        // Both trees are read once, changed in place by learn and specialize, and written back
        // together at the end.
        AbilityTree tree = PlayerAbilitiesData.get(player.m_183503_()).getAbilities(player);
        TalentTree talents = PlayerTalentsData.get(player.m_183503_()).getTalents(player);
        SkillContext context = SkillContext.of(player);

        // The whole cost is checked first, so a preset the player cannot afford changes nothing
        // and is only logged.
        int totalSkillPoints = RoyalePresetConfig.getLearnCost(presetKey, vaultLevel, preset);
        if (context.getLearnPoints() < totalSkillPoints) {
            VaultMod.LOGGER.warn("Not enough skill points to apply preset: {}. Required: {}, Available: {}", presetKey, totalSkillPoints, context.getLearnPoints());
            return;
        }

        // Learn each ability up to the given level, then specialize it
        for (SkillEntry entry : skillPreset.abilities) {

            // Ids missing from the player's tree are skipped, and only tiered skills are learned,
            // one learn call per pass.
            tree.getForId(entry.id)
                    .ifPresent(skill -> {
                        if (skill instanceof TieredSkill tiered) {
                            // target counts learn calls from the skill's current state: a target
                            // of 3 makes up to three calls.
                            int target = preset.get(entry.id);
                            for (int i = 0; i < target; i++) {
                                // The skill is fetched again on each pass instead of reusing
                                // skill, so each learn call acts on what getForId returns after
                                // the previous call.
                                tree.getForId(entry.id)
                                        .ifPresent(treeSkill -> {
                                            if (treeSkill instanceof LearnableSkill learnable) {
                                                // If points run short part-way, this pass and the
                                                // later ones do nothing instead of failing.
                                                if (context.getLearnPoints() < learnable.getLearnPointCost()) return;
                                                learnable.learn(context);
                                            }
                                        });
                            }
                            // Specialize runs after the level-up passes for every tiered ability
                            // found in the tree, whether or not any learn call succeeded.
                            tree.specialize(entry.id, context);
                        }
                    });
        }

        // Learn each talent up to the given level
        for (SkillEntry entry : skillPreset.talents) {

            talents.getForId(entry.id)
                    .ifPresent(skill -> {
                        if (skill instanceof TieredSkill tiered) {
                            // Talents use the same per-pass learn loop as abilities, but they are
                            // never specialized.
                            int target = preset.get(entry.id);
                            for (int i = 0; i < target; i++) {
                                talents.getForId(entry.id)
                                        .ifPresent(treeSkill -> {
                                            if (treeSkill instanceof LearnableSkill learnable) {
                                                if (context.getLearnPoints() < learnable.getLearnPointCost()) return;
                                                learnable.learn(context);
                                            }
                                        });
                            }
                        }
                    });
        }

        // After both trees are saved, the learn points left in the context are stored as the
        // player's skill points.
        PlayerAbilitiesData.get(player.m_183503_()).setAbilities(player, tree);
        PlayerTalentsData.get(player.m_183503_()).setTalents(player, talents);
        PlayerVaultStatsData.get(player.m_183503_()).setSkillPoints(player, context.getLearnPoints());

    }

    /**
     * Sums the learn points the preset would spend. A tiered skill costs getSpentLearnPoints at
     * its target level, and any other learnable skill costs its fixed getSpentLearnPoints. An
     * unknown preset costs 0. Ids missing from the map, or from the global ABILITIES and TALENTS
     * configs, add nothing. Costs come from those configs, not from the player's trees.
     */
    public static int getLearnCost(String presetKey, int vaultLevel, Map<String, Integer> preset) {
        SkillPreset skillPreset = ModConfigs.PRESET_CONFIG.getSkillPreset(presetKey, vaultLevel);
        if (skillPreset == null) return 0;
        int cost = 0;

        for (SkillEntry entry : skillPreset.abilities) {
            if (!preset.containsKey(entry.id)) continue;
            Skill skill = ModConfigs.ABILITIES.getAbilityById(entry.id).orElse(null);
            if (skill == null) continue;

            // TieredSkill is tested first, so a skill that matches both types is costed by its
            // target level.
            if (skill instanceof TieredSkill tieredSkill) {
                cost += tieredSkill.getSpentLearnPoints(preset.get(entry.id));
            } else if (skill instanceof LearnableSkill learnableSkill) {
                cost += learnableSkill.getSpentLearnPoints();
            }
        }

        for (SkillEntry entry : skillPreset.talents) {
            if (!preset.containsKey(entry.id)) continue;
            Skill skill = ModConfigs.TALENTS.getTalentById(entry.id).orElse(null);
            if (skill == null) continue;

            if (skill instanceof TieredSkill tieredSkill) {
                cost += tieredSkill.getSpentLearnPoints(preset.get(entry.id));
            } else if (skill instanceof LearnableSkill learnableSkill) {
                cost += learnableSkill.getSpentLearnPoints();
            }
        }

        return cost;
    }

    @Override
    protected void reset() {
        // Rebuilds a single level-0 entry. The pools below are filled through that entry's own
        // lists before it is added.
        this.LEVELS.clear();

        Level level = new Level(0);

        WeightedList<SkillPreset> skillPresets = level.skillPresets;
        WeightedList<ResourceLocation> blueTrinketPresets = level.blueTrinketPresets;
        WeightedList<ResourceLocation> redTrinketPresets = level.redTrinketPresets;

        {   // Add an example skill preset
            SkillPreset skillPreset = new SkillPreset();
            skillPreset.name = "Nucleus";

            skillPreset.abilities.add(new SkillEntry("Dash_Base", IntRoll.ofUniform(1, 3)));
            skillPreset.abilities.add(new SkillEntry("Vein_Miner_Base", IntRoll.ofUniform(1, 1)));
            skillPreset.abilities.add(new SkillEntry("Nova_Base", IntRoll.ofUniform(4, 8)));
            skillPreset.abilities.add(new SkillEntry("Taunt_Base", IntRoll.ofUniform(1, 4)));
            skillPreset.abilities.add(new SkillEntry("Smite_Base", IntRoll.ofUniform(1, 4)));

            skillPreset.talents.add(new SkillEntry("Intelligence", IntRoll.ofUniform(1, 4)));
            skillPreset.talents.add(new SkillEntry("Last_Stand", IntRoll.ofUniform(2, 4)));
            skillPreset.talents.add(new SkillEntry("Methodical", IntRoll.ofUniform(2, 4)));
            skillPreset.talents.add(new SkillEntry("Arcana", IntRoll.ofUniform(1, 2)));
            skillPreset.talents.add(new SkillEntry("Prime_Amplification", IntRoll.ofUniform(1, 4)));
            skillPreset.talents.add(new SkillEntry("Nucleus", IntRoll.ofUniform(1, 4)));
            skillPreset.talents.add(new SkillEntry("Lightning_Stun", IntRoll.ofUniform(2, 4)));
            skillPreset.talents.add(new SkillEntry("Stoneskin", IntRoll.ofUniform(1, 2)));

            // With a single preset at weight 1, every skill roll at this level picks it.
            skillPresets.put(skillPreset, 1);
        }

        {   // Add all blue trinkets to the default preset
            // The 17 blue and 12 red defaults all have weight 1, so each draw gives an equal
            // chance to every trinket not yet taken.
            blueTrinketPresets.put(VaultMod.id("aether"), 1);
            blueTrinketPresets.put(VaultMod.id("cat_in_a_jar"), 1);
            blueTrinketPresets.put(VaultMod.id("carapace"), 1);
            blueTrinketPresets.put(VaultMod.id("chromatic_feather"), 1);
            blueTrinketPresets.put(VaultMod.id("centipede_feet"), 1);
            blueTrinketPresets.put(VaultMod.id("elven_socks"), 1);
            blueTrinketPresets.put(VaultMod.id("ender_anchor"), 1);
            blueTrinketPresets.put(VaultMod.id("gluttony_pendant"), 1);
            blueTrinketPresets.put(VaultMod.id("high_heels"), 1);
            blueTrinketPresets.put(VaultMod.id("night_vision_goggles"), 1);
            blueTrinketPresets.put(VaultMod.id("shadow_cloak"), 1);
            blueTrinketPresets.put(VaultMod.id("slimey"), 1);
            blueTrinketPresets.put(VaultMod.id("stone_of_jordan"), 1);
            blueTrinketPresets.put(VaultMod.id("the_dice"), 1);
            blueTrinketPresets.put(VaultMod.id("velaras_petal"), 1);
            blueTrinketPresets.put(VaultMod.id("wendarrs_hourglass"), 1);
            blueTrinketPresets.put(VaultMod.id("wings"), 1);
        }

        {   // Add all red trinkets to the default preset
            redTrinketPresets.put(VaultMod.id("giants_heart"), 1);
            redTrinketPresets.put(VaultMod.id("chromatic_powder"), 1);
            redTrinketPresets.put(VaultMod.id("cufflinks"), 1);
            redTrinketPresets.put(VaultMod.id("golden_burger"), 1);
            redTrinketPresets.put(VaultMod.id("healing_salve"), 1);
            redTrinketPresets.put(VaultMod.id("clover"), 1);
            redTrinketPresets.put(VaultMod.id("crystal_ball"), 1);
            redTrinketPresets.put(VaultMod.id("idonas_blade"), 1);
            redTrinketPresets.put(VaultMod.id("lucky_goose"), 1);
            redTrinketPresets.put(VaultMod.id("phylactery"), 1);
            redTrinketPresets.put(VaultMod.id("spellbook"), 1);
            redTrinketPresets.put(VaultMod.id("tenos_charm"), 1);
        }

        // Both default trinket pools are larger than five, so all five picks of each colour can be
        // distinct.
        this.skillPresetSize = 5;
        this.blueTrinketPresetSize = 5;
        this.redTrinketPresetSize = 5;

        this.LEVELS.add(level);
    }

    /**
     * Draws up to blueTrinketPresetSize identifiers, passing the growing list so that later draws
     * skip earlier picks.
     */
    public List<ResourceLocation> getRandomBlueTrinketPresets(int level) {
        List<ResourceLocation> presets = new ArrayList<>();

        for (int i = 0; i < this.blueTrinketPresetSize; i++) {
            Optional<ResourceLocation> preset = this.getRandomBlueTrinketPreset(presets, level);
            preset.ifPresent(presets::add);
        }

        return presets;
    }

    /**
     * Exclusion uses ResourceLocation equality; the entries that remain keep their configured
     * weights.
     */
    public Optional<ResourceLocation> getRandomBlueTrinketPreset(List<ResourceLocation> existing, int level) {
        WeightedList<ResourceLocation> availablePresets = new WeightedList<>();
        getBlueTrinketPresets(level).forEach((preset, weight) -> {
            if (!existing.contains(preset)) {
                availablePresets.put(preset, weight);
            }
        });
        return availablePresets.getRandom(randSrc);
    }

    /**
     * Red counterpart of getRandomBlueTrinketPresets, sized by redTrinketPresetSize.
     */
    public List<ResourceLocation> getRandomRedTrinketPresets(int level) {
        List<ResourceLocation> presets = new ArrayList<>();

        for (int i = 0; i < this.redTrinketPresetSize; i++) {
            Optional<ResourceLocation> preset = this.getRandomRedTrinketPreset(presets, level);
            preset.ifPresent(presets::add);
        }

        return presets;
    }

    public Optional<ResourceLocation> getRandomRedTrinketPreset(List<ResourceLocation> existing, int level) {
        WeightedList<ResourceLocation> availablePresets = new WeightedList<>();
        getRedTrinketPresets(level).forEach((preset, weight) -> {
            if (!existing.contains(preset)) {
                availablePresets.put(preset, weight);
            }
        });
        return availablePresets.getRandom(randSrc);
    }

    /**
     * Searches every level entry in LEVELS order and returns the first preset with this name, or
     * null. A name repeated across levels resolves to the earliest entry.
     */
    public SkillPreset getSkillPreset(String preset) {
        return this.LEVELS.stream()
                .flatMap(l -> l.skillPresets.keySet().stream())
                .filter(p -> p.name.equals(preset))
                .findFirst()
                .orElse(null);
    }

    /**
     * Limits the name search to the entry that getForLevel picks. Streaming the Optional means a
     * missing entry gives null, just like an unknown name.
     */
    public SkillPreset getSkillPreset(String preset, int vaultLevel) {
        return this.LEVELS.getForLevel(vaultLevel).stream()
                .flatMap(l -> l.skillPresets.keySet().stream())
                .filter(p -> p.name.equals(preset))
                .findFirst()
                .orElse(null);
    }

    public List<SkillPreset> getAllSkillPresets() {
        return this.LEVELS.stream()
                .flatMap(l -> l.skillPresets.keySet().stream()).toList();
    }

    /**
     * name is the key used by generatePresets, by the exclusion in getRandomSkillPreset and by
     * both lookups by name.
     */
    public static class SkillPreset {
        @Expose public String name = "";
        @Expose public List<SkillEntry> abilities = new ArrayList<>();
        @Expose public List<SkillEntry> talents = new ArrayList<>();
        @Expose public DescriptionData description = DescriptionData.getDefault("royale_preset");

        public String getName() {
            return this.name;
        }
    }

    /**
     * One skill id paired with the IntRoll its level is rolled from; the no-argument constructor
     * leaves both fields null.
     */
    public static class SkillEntry {
        @Expose public String id;
        @Expose public IntRoll level;

        public SkillEntry(String id, IntRoll level) {
            this.id = id;
            this.level = level;
        }

        public SkillEntry() {}

        public String getId() {
            return this.id;
        }
    }

    /**
     * level is the value getLevel reports to LevelEntryList when it picks an entry for a vault
     * level.
     */
    public static class Level implements LevelEntryList.ILevelEntry {
        @Expose public int level;
        @Expose public WeightedList<SkillPreset> skillPresets = new WeightedList<>();
        @Expose public WeightedList<ResourceLocation> blueTrinketPresets = new WeightedList<>();
        @Expose public WeightedList<ResourceLocation> redTrinketPresets = new WeightedList<>();

        public Level(int level) {
            this.level = level;
        }

        @Override
        public int getLevel() {
            return this.level;
        }
    }

}
