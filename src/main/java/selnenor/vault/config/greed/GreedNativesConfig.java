/*
 * Configures the native mob packs of two factions, ACID and DEATH: which entity ids spawn and with
 * what weight, pack size, activation radius, greed for death kills with a falloff, a timekeeper
 * kill time, keyholder and chest chances, and a greed room share indexed by completed bars. reset
 * builds the defaults through the createDefault helpers. onLoad refills any of those fields that
 * came in null or empty, then logs each entity id that the Forge entity registry does not know. At
 * roll time rollNative resolves the ids again and skips the ones that cannot be found.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.core.world.roll.IntRoll;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public class GreedNativesConfig extends Config {

    @Expose
    private double activationRadius;
    @Expose
    private IntRoll packSizePerMarker;
    @Expose
    private Map<String, Integer> acidNatives;
    @Expose
    private Map<String, Integer> deathNatives;
    @Expose
    private int deathKillGreed;
    @Expose
    private double deathKillFalloffPerKill;
    @Expose
    private double deathKillMinimumShare;
    @Expose
    private WeightedList<IntRoll> timekeeperKillSeconds;
    @Expose
    private double deathRoomClearGreedChestChance;
    /**
     * Indexed by the number of completed bars; the last entry also serves every higher count.
     */
    @Expose
    private List<Double> greedRoomShareByCompletedBars;
    @Expose
    private Double keyholderChancePerPack;

    @Override
    public String getName() {
        return "greed/greed_natives";
    }

    @Override
    protected void reset() {
        this.activationRadius = 12.0D;
        this.packSizePerMarker = IntRoll.ofUniform(2, 2);
        this.acidNatives = createDefaultAcidNatives();
        this.deathNatives = createDefaultDeathNatives();
        this.deathKillGreed = 100;
        this.deathKillFalloffPerKill = 0.1D;
        this.deathKillMinimumShare = 0.4D;
        this.timekeeperKillSeconds = createDefaultTimekeeperKillSeconds();
        this.deathRoomClearGreedChestChance = 0.2D;
        this.greedRoomShareByCompletedBars = createDefaultGreedRoomShares();
        this.keyholderChancePerPack = 0.05D;
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        if (this.packSizePerMarker == null)
            this.packSizePerMarker = IntRoll.ofUniform(2, 2);
        if (this.keyholderChancePerPack == null)
            this.keyholderChancePerPack = 0.05D;
        // Empty collections are replaced as well as nulls, because getGreedRoomShare indexes
        // size() - 1 and the weighted lists must have something to pick.
        if (this.timekeeperKillSeconds == null || this.timekeeperKillSeconds.isEmpty())
            this.timekeeperKillSeconds = createDefaultTimekeeperKillSeconds();
        if (this.acidNatives == null || this.acidNatives.isEmpty())
            this.acidNatives = createDefaultAcidNatives();
        if (this.deathNatives == null || this.deathNatives.isEmpty())
            this.deathNatives = createDefaultDeathNatives();
        if (this.greedRoomShareByCompletedBars == null || this.greedRoomShareByCompletedBars.isEmpty())
            this.greedRoomShareByCompletedBars = createDefaultGreedRoomShares();
        warnAboutUnknownEntities(this.acidNatives);
        warnAboutUnknownEntities(this.deathNatives);
    }

    /**
     * Insertion order is kept, so the ids are visited in a fixed order.
     */
    private static Map<String, Integer> createDefaultAcidNatives() {
        Map<String, Integer> natives = new LinkedHashMap<>();
        natives.put("the_vault:acid_enforcer", 1);
        natives.put("the_vault:acid_fiend", 1);
        natives.put("the_vault:acid_hunter", 1);
        natives.put("the_vault:acid_priest", 1);
        return natives;
    }

    private static Map<String, Integer> createDefaultDeathNatives() {
        Map<String, Integer> natives = new LinkedHashMap<>();
        natives.put("the_vault:death_guard", 1);
        natives.put("the_vault:death_dancer", 1);
        natives.put("the_vault:death_knight", 1);
        natives.put("the_vault:death_inquisitor", 1);
        return natives;
    }

    /**
     * The weights are 60, 30 and 10 out of 100, so most timekeeper kills fall in 10 to 25 seconds.
     */
    private static WeightedList<IntRoll> createDefaultTimekeeperKillSeconds() {
        return new WeightedList<IntRoll>()
                .add(IntRoll.ofUniform(10, 25), 60)
                .add(IntRoll.ofUniform(25, 40), 30)
                .add(IntRoll.ofUniform(40, 60), 10);
    }

    /**
     * Returned in a mutable copy.
     */
    private static List<Double> createDefaultGreedRoomShares() {
        return new ArrayList<>(List.of(0.03D, 0.06D, 0.10D, 0.15D, 0.20D, 0.27D, 0.35D));
    }

    /**
     * Only logs; the entries stay in the map, and rollNative skips them each time it builds its
     * list.
     */
    private static void warnAboutUnknownEntities(Map<String, Integer> natives) {
        for (String entityId : natives.keySet()) {
            if (findEntityType(entityId).isEmpty())
                VaultMod.LOGGER.warn("greed_natives.json: unknown entity '{}', it will never spawn", entityId);
        }
    }

    /**
     * Returns empty when the parsed id is null or the registry does not contain it, so a default
     * registry entry is never returned in place of a missing id.
     */
    private static Optional<EntityType<?>> findEntityType(String entityId) {
        ResourceLocation id = ResourceLocation.m_135820_(entityId);

        if (id == null || !ForgeRegistries.ENTITIES.containsKey(id))
            return Optional.empty();

        return Optional.ofNullable(ForgeRegistries.ENTITIES.getValue(id));
    }

    public double getActivationRadius() {
        return Math.max(1.0D, this.activationRadius);
    }

    public int rollPackSize(RandomSource random) {
        return Math.max(0, this.packSizePerMarker.get(random));
    }

    /**
     * Builds a new weighted list on each call from the faction's map. An entry is skipped when its
     * id cannot be resolved or its weight is null or not positive. Any faction other than ACID
     * uses the death map. The Optional from getRandom is passed back as it is.
     */
    public Optional<EntityType<?>> rollNative(GreedNatives.Faction faction, RandomSource random) {
        WeightedList<EntityType<?>> natives = new WeightedList<>();
        Map<String, Integer> weights = faction == GreedNatives.Faction.ACID ? this.acidNatives : this.deathNatives;

        weights.forEach((entityId, weight) -> findEntityType(entityId)
                .filter(type -> weight != null && weight > 0)
                .ifPresent(type -> natives.add(type, weight)));
        return natives.getRandom(random);
    }

    public int getDeathKillGreed() {
        return Math.max(0, this.deathKillGreed);
    }

    /**
     * Each earlier death kill in this bar multiplies the share by (1 − falloff), with a lower
     * bound of the minimum share. With the defaults, 3 kills give 0.9³ = 0.729, and 10 kills give
     * about 0.349, which is raised to 0.4.
     */
    public double getDeathKillShare(int deathKillsThisBar) {
        double share = Math.pow(1.0D - Math.max(0.0D, this.deathKillFalloffPerKill), Math.max(0, deathKillsThisBar));
        return Math.max(this.deathKillMinimumShare, share);
    }

    /**
     * Picks a weighted seconds range, rolls a value within it, floors that at 0 and multiplies it
     * by 20 ticks per second; a roll of 30 seconds gives 600 ticks. If nothing is picked, the
     * result is 0.
     */
    public int rollTimekeeperKillTimeTicks(RandomSource random) {
        return this.timekeeperKillSeconds.getRandom(random)
                .map(seconds -> Math.max(0, seconds.get(random)) * 20)
                .orElse(0);
    }

    public double getKeyholderChancePerPack() {
        return Math.min(1.0D, Math.max(0.0D, this.keyholderChancePerPack));
    }

    public double getDeathRoomClearGreedChestChance() {
        return Math.max(0.0D, this.deathRoomClearGreedChestChance);
    }

    /**
     * A bar count past the end of the list is clamped to the last index. With the seven defaults,
     * 9 bars read index 6, which is 0.35. The share is kept between 0 and 0.95.
     */
    public double getGreedRoomShare(int completedBars) {
        int index = Math.min(Math.max(0, completedBars), this.greedRoomShareByCompletedBars.size() - 1);
        return Math.min(0.95D, Math.max(0.0D, this.greedRoomShareByCompletedBars.get(index)));
    }
}
