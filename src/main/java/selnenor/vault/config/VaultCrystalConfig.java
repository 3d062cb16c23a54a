package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerCrystalObjective;
import selnenor.vault.item.crystal.time.CrystalTime;
import selnenor.vault.item.crystal.time.InfiniteCrystalTime;
import selnenor.vault.item.crystal.time.ValueCrystalTime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Vault crystal pools, each by id and vault level: the objectives a crystal may roll, the themes a
 * vault may roll, and the time choices of a time pool (relative to the global vault timer). Also
 * the modifiers each objective modifier item puts on a crystal.
 */
public class VaultCrystalConfig extends Config {

    @Expose
    private Map<ResourceLocation, LevelEntryList<ObjectiveLevel>> objectives;
    @Expose
    private Map<ResourceLocation, LevelEntryList<ThemeLevel>> themes;
    @Expose
    private Map<ResourceLocation, LevelEntryList<TimeLevel>> timePools;
    @Expose
    private Map<ResourceLocation, List<ResourceLocation>> objectiveModifiers;

    @Override
    public String getName() {
        return "vault_crystal";
    }

    @Override
    protected void reset() {
        // A royale vault's challenge is a scavenger hunt (RoyaleObjective keeps hunt items out of the crate);
        // pvp vaults add none unless the file names some, a race being won by the last runner standing.
        this.objectives = new LinkedHashMap<>();
        this.objectives.put(VaultMod.id("royale"), LevelEntryList.of(new ObjectiveLevel(0, new WeightedList<CrystalObjective>().add(new ScavengerCrystalObjective(), 1))));
        this.objectives.put(VaultMod.id("pvp"), LevelEntryList.of(new ObjectiveLevel(0, new WeightedList<>())));

        // The default pool holds the one theme that ships (greed cluster seals roll their themes from it).
        this.themes = new LinkedHashMap<>();
        this.themes.put(VaultMod.id("default"), LevelEntryList.of(new ThemeLevel(0, new WeightedList<ResourceLocation>().add(VaultMod.id("classic_vault_plain"), 1))));

        this.timePools = new LinkedHashMap<>();
        this.timePools.put(VaultMod.id("default"), LevelEntryList.of(new TimeLevel(0, List.of(new TimeChoice(false, 1.0F, 0, 0)))));
        this.timePools.put(VaultMod.id("infinite"), LevelEntryList.of(new TimeLevel(0, List.of(new TimeChoice(true, 0.0F, 0, 0)))));

        this.objectiveModifiers = new LinkedHashMap<>();
        // The vessel effigy marks a Vessel rematch as paying (VesselTrialResults).
        this.objectiveModifiers.put(ModItems.VESSEL_EFFIGY.getRegistryName(), List.of(VaultMod.id("vessel_effigy")));
    }

    /** A copy of an objective rolled by weight from the pool's entry for the level. */
    public Optional<CrystalObjective> getRandomObjective(ResourceLocation pool, int level, RandomSource random) {
        LevelEntryList<ObjectiveLevel> entries = this.objectives.get(pool);
        if (entries == null) {
            return Optional.empty();
        }
        return entries.getForLevel(level)
            .flatMap(entry -> entry.pool.getRandom(random))
            .flatMap(objective -> CrystalData.OBJECTIVE.writeNbt(objective).flatMap(CrystalData.OBJECTIVE::readNbt));
    }

    /** A theme id rolled by weight from the pool's entry for the level. */
    public Optional<ResourceLocation> getRandomTheme(ResourceLocation pool, int level, RandomSource random) {
        LevelEntryList<ThemeLevel> entries = this.themes.get(pool);
        if (entries == null) {
            return Optional.empty();
        }
        return entries.getForLevel(level).flatMap(entry -> entry.pool.getRandom(random));
    }

    /** The time choices of the pool for the level, their ticks taken against a global timer of that many minutes. */
    public List<CrystalTime> getTimeChoices(ResourceLocation pool, int level, int vaultTimerMinutes) {
        List<CrystalTime> choices = new ArrayList<>();
        LevelEntryList<TimeLevel> entries = this.timePools.get(pool);
        if (entries == null) {
            return choices;
        }
        entries.getForLevel(level).ifPresent(entry -> {
            for (TimeChoice choice : entry.choices) {
                if (choice.infinite) {
                    choices.add(new InfiniteCrystalTime());
                } else {
                    int base = Math.round(vaultTimerMinutes * 60 * 20 * choice.timerMultiplier);
                    choices.add(new ValueCrystalTime(IntRoll.ofUniform(base + choice.minSeconds * 20, base + choice.maxSeconds * 20)));
                }
            }
        });
        return choices;
    }

    /**
     * Puts the modifiers the objective modifier item gives onto the crystal, if the crystal has room
     * for them. False when the item gives none or the crystal refuses them.
     */
    public boolean applyObjectiveModifier(ItemStack crystalStack, ItemStack modifierStack, ItemStack output, CrystalData crystal) {
        List<ResourceLocation> ids = this.objectiveModifiers.get(ForgeRegistries.ITEMS.getKey(modifierStack.m_41720_()));
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        List<VaultModifierStack> stacks = new ArrayList<>();
        for (ResourceLocation id : ids) {
            VaultModifierRegistry.getOpt(id).ifPresent(modifier -> stacks.add(VaultModifierStack.of(modifier)));
        }
        return !stacks.isEmpty() && crystal.getModifiers().addByCrafting(crystal, stacks, false);
    }

    public static class ObjectiveLevel implements LevelEntryList.ILevelEntry {
        @Expose
        private int level;
        @Expose
        private WeightedList<CrystalObjective> pool;

        public ObjectiveLevel(int level, WeightedList<CrystalObjective> pool) {
            this.level = level;
            this.pool = pool;
        }

        @Override
        public int getLevel() {
            return this.level;
        }
    }

    public static class ThemeLevel implements LevelEntryList.ILevelEntry {
        @Expose
        private int level;
        @Expose
        private WeightedList<ResourceLocation> pool;

        public ThemeLevel(int level, WeightedList<ResourceLocation> pool) {
            this.level = level;
            this.pool = pool;
        }

        @Override
        public int getLevel() {
            return this.level;
        }
    }

    public static class TimeLevel implements LevelEntryList.ILevelEntry {
        @Expose
        private int level;
        @Expose
        private List<TimeChoice> choices;

        public TimeLevel(int level, List<TimeChoice> choices) {
            this.level = level;
            this.choices = new ArrayList<>(choices);
        }

        @Override
        public int getLevel() {
            return this.level;
        }
    }

    /** Infinite, or the global timer times the multiplier plus a roll of extra seconds. */
    public static class TimeChoice {
        @Expose
        private boolean infinite;
        @Expose
        private float timerMultiplier;
        @Expose
        private int minSeconds;
        @Expose
        private int maxSeconds;

        public TimeChoice(boolean infinite, float timerMultiplier, int minSeconds, int maxSeconds) {
            this.infinite = infinite;
            this.timerMultiplier = timerMultiplier;
            this.minSeconds = minSeconds;
            this.maxSeconds = maxSeconds;
        }
    }
}
