/*
 * Sets up a vault royale run from crystal data. configure applies a minimum entry level to the
 * vault's listener logic and lets the "royale" config pool pick and configure a challenge
 * objective. It then adds a royale objective built from the start-crate loot table and loot
 * multiplier, plus bail and death objectives, and records this crystal's objective type. Four
 * fields move through NBT and JSON via shared adapters, with matching keys and defaults in each
 * reader. The tooltip shows the objective in a time-based gold color and, when boosted, the loot
 * multiplier.
 */
package selnenor.vault.item.crystal.objective;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.BailObjective;
import selnenor.vault.core.vault.objective.DeathObjective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.objective.RoyaleObjective;
import selnenor.vault.core.vault.player.ClassicListenersLogic;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.init.ModConfigs;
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

public class RoyaleCrystalObjective extends CrystalObjective {
    /**
     * This is written and read with the other fields, and the readers default it to 0.
     */
    protected float objectiveProbability;
    /**
     * This is null after either constructor until readNbt or readJson runs, and both readers fall
     * back to royale_crate. configure passes it straight into RoyaleObjective.of.
     */
    protected ResourceLocation startCrateLootTable;
    /**
     * This is passed to RoyaleObjective.of with the loot table and shown in the tooltip only when
     * above 1. For example, 3 adds a "Loot Multiplier: 3" line, while the default 1 adds none.
     */
    protected int lootMultiplier = 1;
    protected int minLevel = 50;

    public RoyaleCrystalObjective() {

    }

    public RoyaleCrystalObjective(float objectiveProbability) {
        this.objectiveProbability = objectiveProbability;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        int level = vault.get(Vault.LEVEL).get();

        var listeners = vault.get(Vault.LISTENERS);
        // Only the entry level is applied; unlike the PvP crystal, no player cap is set. Nothing
        // is set when the listener logic is not a ClassicListenersLogic.
        if (listeners.get(Listeners.LOGIC) instanceof ClassicListenersLogic listenersLogic) {
            listenersLogic.set(ClassicListenersLogic.MIN_LEVEL, this.minLevel);
        }

        // The challenge objective comes from the "royale" pool and is configured before the fixed
        // objectives. If none is picked, only those are added.
        ModConfigs.VAULT_CRYSTAL.getRandomObjective(VaultMod.id("royale"), level, random)
                .ifPresent(challengeObjective -> challengeObjective.configure(vault, random, sigil));

        vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            // The royale objective is added first, ahead of bail and death, and the type key is
            // set last.
            objectives.add(RoyaleObjective.of(startCrateLootTable, lootMultiplier));
            objectives.add(BailObjective.create(true, ClassicPortalLogic.EXIT));
            objectives.add(DeathObjective.create(true));

            objectives.set(Objectives.KEY, CrystalData.OBJECTIVE.getType(this));
        });
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Objective: ").m_7220_(new TextComponent("Vault Royale").m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElseThrow()))));
        // Both tooltip lines take the same time-based gold color from getColor.
        if (this.lootMultiplier > 1)
            tooltip.add(new TextComponent("Loot Multiplier: ").m_7220_(new TextComponent(String.valueOf(this.lootMultiplier)).m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElseThrow()))));
    }

    @Override
    public Optional<Integer> getColor(float time) {
        ColorBlender colorBlender = new ColorBlender(1F).add(0xFFE60D, 60F).add(0xFFB413, 60F);
        return Optional.of(colorBlender.getColor(time));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();

        // Each field goes through its adapter and is stored only if the adapter produces a value.
        // The keys here must match the ones readNbt looks up.
        Adapters.FLOAT.writeNbt(this.objectiveProbability).ifPresent(value -> tag.m_128365_("objective_probability", value));
        Adapters.IDENTIFIER.writeNbt(this.startCrateLootTable).ifPresent(value -> tag.m_128365_("start_crate_loot_table", value));
        Adapters.INT_SEGMENTED_7.writeNbt(this.lootMultiplier).ifPresent(value -> tag.m_128365_("loot_multiplier", value));
        Adapters.INT_SEGMENTED_7.writeNbt(this.minLevel).ifPresent(value -> tag.m_128365_("min_level", value));

        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Any key the adapter yields nothing for takes its default: 0, royale_crate, 1 and 50 in
        // order. The last two match the field initializers.
        this.objectiveProbability = Adapters.FLOAT.readNbt(nbt.m_128423_("objective_probability")).orElse(0F);
        this.startCrateLootTable = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("start_crate_loot_table")).orElse(VaultMod.id("royale_crate"));
        this.lootMultiplier = Adapters.INT_SEGMENTED_7.readNbt(nbt.m_128423_("loot_multiplier")).orElse(1);
        this.minLevel = Adapters.INT_SEGMENTED_7.readNbt(nbt.m_128423_("min_level")).orElse(50);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();

        Adapters.FLOAT.writeJson(this.objectiveProbability).ifPresent(value -> json.add("objective_probability", value));
        Adapters.IDENTIFIER.writeJson(this.startCrateLootTable).ifPresent(value -> json.add("start_crate_loot_table", value));
        Adapters.INT_SEGMENTED_7.writeJson(this.lootMultiplier).ifPresent(value -> json.add("loot_multiplier", value));
        Adapters.INT_SEGMENTED_7.writeJson(this.minLevel).ifPresent(value -> json.add("min_level", value));

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // This uses the same keys and defaults as readNbt, so missing entries resolve the same way
        // in JSON and NBT.
        this.objectiveProbability = Adapters.FLOAT.readJson(json.get("objective_probability")).orElse(0F);
        this.startCrateLootTable = Adapters.IDENTIFIER.readJson(json.get("start_crate_loot_table")).orElse(VaultMod.id("royale_crate"));
        this.lootMultiplier = Adapters.INT_SEGMENTED_7.readJson(json.get("loot_multiplier")).orElse(1);
        this.minLevel = Adapters.INT_SEGMENTED_7.readJson(json.get("min_level")).orElse(50);
    }

    /**
     * There is no range check here. A value of 1 or less leaves the multiplier line out of the
     * tooltip.
     */
    public void setLootMultiplier(int lootMultiplier) {
        this.lootMultiplier = lootMultiplier;
    }

    public int getLootMultiplier() {
        return this.lootMultiplier;
    }
}
