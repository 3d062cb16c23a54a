/*
 * Describes a bingo-style collector objective stored on a vault crystal and turns it into the
 * vault's live objectives. The grid size, blackout flag, objective probability and modifier pool
 * are kept in fields that are filled by readNbt or readJson and written back by writeNbt or
 * writeJson. When a vault is set up, configure reads the vault level and the sigil's scavenger
 * pool, then adds a bingo objective tree plus bail and death objectives. The tooltip and colour
 * methods only render a label and never touch the vault.
 */
package selnenor.vault.item.crystal.objective;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.config.sigil.SigilConfig;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.AwardCrateObjective;
import selnenor.vault.core.vault.objective.BailObjective;
import selnenor.vault.core.vault.objective.DeathObjective;
import selnenor.vault.core.vault.objective.GridGatewayObjective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.objective.ScavengerBingoObjective;
import selnenor.vault.core.vault.objective.VictoryObjective;
import selnenor.vault.item.crystal.CrystalData;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;

public class ScavengerBingoCrystalObjective extends CrystalObjective {
    /**
     * Passed to both the bingo objective and its gateway child in configure, so one value drives
     * both.
     */
    protected float objectiveProbability;
    protected int width;
    protected int height;
    protected boolean blackout;
    protected ResourceLocation modifierPool;

    /**
     * Leaves every field at its Java default (0 width and height, false blackout, null pool) until
     * readNbt or readJson runs.
     */
    public ScavengerBingoCrystalObjective(){
        // NO-OP
    }

    /**
     * Only the probability is set here; width and height stay 0 unless a read method fills them.
     */
    public ScavengerBingoCrystalObjective(float objectiveProbability){
        this.objectiveProbability = objectiveProbability;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        // Assumes the vault already has a level; get() on the returned Optional throws if it is
        // absent.
        var level = vault.get(Vault.LEVEL).get();
        // With no sigil config for this sigil the scavenger pool falls back to the "default" id;
        // otherwise the pool comes from the config entry for this exact level.
        var entryPool = SigilConfig.getConfig(sigil).map(config -> config.getLevel(level).getScavengerPool()).orElse(VaultMod.id("default"));

        vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            // The crate and victory objectives are nested under the gateway objective, which in
            // turn sits under the bingo objective, so they belong to that tree rather than being
            // top-level.
            objectives.add(ScavengerBingoObjective.of(this.width, this.height, this.objectiveProbability, entryPool, this.blackout, this.modifierPool)
                    .add(GridGatewayObjective.of(this.objectiveProbability)
                            .add(AwardCrateObjective.ofConfig(VaultCrateBlock.Type.BINGO, "bingo", level, true))
                            .add(VictoryObjective.withExitCountdown())));

            objectives.add(BailObjective.create(true, ClassicPortalLogic.EXIT));
            objectives.add(DeathObjective.create(true));
            // Records this crystal objective's registered type under the objectives key, tying the
            // live objectives back to the crystal type that made them.
            objectives.set(Objectives.KEY, CrystalData.OBJECTIVE.getType(this));
        });
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        // Shows "Blackout Collector" when blackout is set, otherwise "Collector", styled with the
        // colour from getColor; orElseThrow cannot fail here because getColor always returns a
        // value.
        tooltip.add(new TextComponent("Objective: ")
                .m_7220_(new TextComponent(blackout ? "Blackout Collector" : "Collector")
                        .m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElseThrow()))));
    }

    @Override
    public Optional<Integer> getColor(float time) {
        // A fixed RGB value; the time argument is ignored, so the label never changes colour.
        return Optional.of(0x8BC34A);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();
        // Each value goes in only when its adapter returns a result, so a field the adapter cannot
        // encode is left out of the tag instead of being written as an empty entry.
        Adapters.FLOAT.writeNbt(this.objectiveProbability).ifPresent(value -> tag.m_128365_("objective_probability", value));
        Adapters.INT.writeNbt(this.width).ifPresent(value -> tag.m_128365_("width", value));
        Adapters.INT.writeNbt(this.height).ifPresent(value -> tag.m_128365_("height", value));
        Adapters.BOOLEAN.writeNbt(this.blackout).ifPresent(value -> tag.m_128365_("blackout", value));
        Adapters.IDENTIFIER.writeNbt(this.modifierPool).ifPresent(value -> tag.m_128365_("modifierPool", value));
        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag tag) {
        // Keys read here must match those written in writeNbt exactly, including the camelCase
        // "modifierPool". Missing keys fall back to defaults: for example a tag holding only width
        // 5 reads back as a 5 by 4 grid, not blackout, probability 0 and a null modifier pool.
        this.objectiveProbability = Adapters.FLOAT.readNbt(tag.m_128423_("objective_probability")).orElse(0.0F);
        this.width = Adapters.INT.readNbt(tag.m_128423_("width")).orElse(4);
        this.height = Adapters.INT.readNbt(tag.m_128423_("height")).orElse(4);
        this.blackout = Adapters.BOOLEAN.readNbt(tag.m_128423_("blackout")).orElse(false);
        this.modifierPool = Adapters.IDENTIFIER.readNbt(tag.m_128423_("modifierPool")).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject object = new JsonObject();
        Adapters.FLOAT.writeJson(this.objectiveProbability).ifPresent(value -> object.add("objective_probability", value));
        Adapters.INT.writeJson(this.width).ifPresent(value -> object.add("width", value));
        Adapters.INT.writeJson(this.height).ifPresent(value -> object.add("height", value));
        Adapters.BOOLEAN.writeJson(this.blackout).ifPresent(value -> object.add("blackout", value));
        Adapters.IDENTIFIER.writeJson(this.modifierPool).ifPresent(value -> object.add("modifierPool", value));
        return Optional.of(object);
    }

    @Override
    public void readJson(JsonObject object) {
        // Same keys and defaults as readNbt, so a crystal defined in JSON and one loaded from NBT
        // end up with identical fields.
        this.objectiveProbability = Adapters.FLOAT.readJson(object.get("objective_probability")).orElse(0.0F);
        this.width = Adapters.INT.readJson(object.get("width")).orElse(4);
        this.height = Adapters.INT.readJson(object.get("height")).orElse(4);
        this.blackout = Adapters.BOOLEAN.readJson(object.get("blackout")).orElse(false);
        this.modifierPool = Adapters.IDENTIFIER.readJson(object.get("modifierPool")).orElse(null);
    }
}
