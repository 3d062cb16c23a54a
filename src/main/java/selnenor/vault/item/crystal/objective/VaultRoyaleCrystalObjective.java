/*
 * Describes a Vault Royale objective carried on a vault crystal and builds the matching objectives
 * when a vault is configured. Its fields (objective probability, start crate loot table, minimum
 * level, multiplier amount and dust target roll) are loaded and saved through the adapters in the
 * NBT and JSON methods, which share key names and defaults. configure first raises the listener
 * logic's minimum level if that logic is the classic kind, then rolls the dust target once and
 * adds the royale objective with its crate and victory children, plus bail and death objectives.
 * Tooltip text uses a time-dependent colour.
 */
package selnenor.vault.item.crystal.objective;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.AwardCrateObjective;
import selnenor.vault.core.vault.objective.BailObjective;
import selnenor.vault.core.vault.objective.DeathObjective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.objective.VaultRoyaleObjective;
import selnenor.vault.core.vault.objective.VictoryObjective;
import selnenor.vault.core.vault.player.ClassicListenersLogic;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.render.ColorBlender;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;

public class VaultRoyaleCrystalObjective extends CrystalObjective {
    protected float objectiveProbability;
    /**
     * Null when built by either constructor; readNbt and readJson replace a missing value with the
     * "royale_crate" id.
     */
    protected ResourceLocation startCrateLootTable;
    /**
     * Pushed into the classic listener logic in configure; the defaults here and in the read
     * methods are both 50.
     */
    private int minLevel = 50;
    /**
     * Saved and loaded with the other fields; readers default it to 100.
     */
    private int requiredMultiplierAmount = 100;
    /**
     * A roll, not a fixed number: configure samples it once per vault, so the constant 500 gives
     * 500 every time while a range roll gives each vault its own target.
     */
    private IntRoll dustTarget = IntRoll.ofConstant(500);

    public VaultRoyaleCrystalObjective(){
        // NO-OP
    }

    public VaultRoyaleCrystalObjective(float objectiveProbability){
        this.objectiveProbability = objectiveProbability;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        // The minimum level is applied only when the vault's listener logic is a
        // ClassicListenersLogic; any other logic is left unchanged, and get() assumes the
        // listeners entry exists.
        if(vault.get(Vault.LISTENERS).get(Listeners.LOGIC) instanceof ClassicListenersLogic classicListenersLogic){
            classicListenersLogic.set(ClassicListenersLogic.MIN_LEVEL, minLevel);
        }

        // Unlike the sibling crystal objectives, bail, death and the key are attached by chaining
        // on the result of add, which relies on add returning an object that accepts further add
        // and set calls.
        vault.ifPresent(Vault.OBJECTIVES, objectives ->
                objectives.add(
                        VaultRoyaleObjective.of(startCrateLootTable, dustTarget.get(random)).set(VaultRoyaleObjective.OBJECTIVE_PROBABILITY, objectiveProbability)
                                .add(AwardCrateObjective.ofConfig(VaultCrateBlock.Type.ROYALE, "royale", vault.get(Vault.LEVEL).get(), false))
                                .add(VictoryObjective.withExitCountdown())
                )
                        .add(BailObjective.create(true, ClassicPortalLogic.EXIT))
                        .add(DeathObjective.create(true))
                        .set(Objectives.KEY, CrystalData.OBJECTIVE.getType(this))
        );
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        // The label is always "Vault Royale"; its colour comes from getColor at the given time,
        // which always returns a value, so orElseThrow does not throw.
        tooltip.add(new TextComponent("Objective: ")
                .m_7220_(new TextComponent("Vault Royale")
                        .m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElseThrow()))));
    }

    @Override
    public Optional<Integer> getColor(float time) {
        // A new blender with two colour stops, each given 60, is built on every call and sampled
        // at the given time, so unlike a fixed colour the result depends on time.
        ColorBlender colorBlender = new ColorBlender(1F).add(0xFFE60D, 60F).add(0xFFB413, 60F);
        return Optional.of(colorBlender.getColor(time));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();
        Adapters.FLOAT.writeNbt(this.objectiveProbability).ifPresent(value -> tag.m_128365_("objective_probability", value));
        Adapters.IDENTIFIER.writeNbt(this.startCrateLootTable).ifPresent(value -> tag.m_128365_("start_crate_loot_table", value));
        // Both integer settings use the segmented adapter in NBT and JSON alike, so the write and
        // read paths must keep using the same adapter for a value to round-trip.
        Adapters.INT_SEGMENTED_7.writeNbt(this.minLevel).ifPresent(value -> tag.m_128365_("min_level", value));
        Adapters.INT_SEGMENTED_7.writeNbt(this.requiredMultiplierAmount).ifPresent(value -> tag.m_128365_("required_multiplier_amount", value));
        Adapters.INT_ROLL.writeNbt(this.dustTarget).ifPresent(value -> tag.m_128365_("dust_target", value));
        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag tag) {
        this.objectiveProbability = Adapters.FLOAT.readNbt(tag.m_128423_("objective_probability")).orElse(0.0F);
        // Missing keys fall back to probability 0, the "royale_crate" loot table, level 50, amount
        // 100 and a constant dust target of 500, matching the field initialisers.
        this.startCrateLootTable = Adapters.IDENTIFIER.readNbt(tag.m_128423_("start_crate_loot_table")).orElse(VaultMod.id("royale_crate"));
        this.minLevel = Adapters.INT_SEGMENTED_7.readNbt(tag.m_128423_("min_level")).orElse(50);
        this.requiredMultiplierAmount = Adapters.INT_SEGMENTED_7.readNbt(tag.m_128423_("required_multiplier_amount")).orElse(100);
        this.dustTarget = Adapters.INT_ROLL.readNbt(tag.m_128423_("dust_target")).orElse(IntRoll.ofConstant(500));
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject object = new JsonObject();
        Adapters.FLOAT.writeJson(this.objectiveProbability).ifPresent(value -> object.add("objective_probability", value));
        Adapters.IDENTIFIER.writeJson(this.startCrateLootTable).ifPresent(value -> object.add("start_crate_loot_table", value));
        Adapters.INT_SEGMENTED_7.writeJson(this.minLevel).ifPresent(value -> object.add("min_level", value));
        Adapters.INT_SEGMENTED_7.writeJson(this.requiredMultiplierAmount).ifPresent(value -> object.add("required_multiplier_amount", value));
        Adapters.INT_ROLL.writeJson(this.dustTarget).ifPresent(value -> object.add("dust_target", value));
        return Optional.of(object);
    }

    @Override
    public void readJson(JsonObject object) {
        this.objectiveProbability = Adapters.FLOAT.readJson(object.get("objective_probability")).orElse(0.0F);
        // Uses the same keys and defaults as readNbt, so JSON and NBT definitions load to the same
        // state.
        this.startCrateLootTable = Adapters.IDENTIFIER.readJson(object.get("start_crate_loot_table")).orElse(VaultMod.id("royale_crate"));
        this.minLevel = Adapters.INT_SEGMENTED_7.readJson(object.get("min_level")).orElse(50);
        this.requiredMultiplierAmount = Adapters.INT_SEGMENTED_7.readJson(object.get("required_multiplier_amount")).orElse(100);
        this.dustTarget = Adapters.INT_ROLL.readJson(object.get("dust_target")).orElse(IntRoll.ofConstant(500));
    }
}
