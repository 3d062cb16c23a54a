/*
 * Configures a vault run for the greed rush objective and keeps a single starting tier as its only
 * state. configure adds the objectives, shows a clock seeded from config, and applies the greed
 * rush modifier. The tier is saved as NBT and JSON under "base_tier", and a missing value reads
 * back as 1.
 */
package selnenor.vault.item.crystal.objective;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.objective.BailObjective;
import selnenor.vault.core.vault.objective.DeathObjective;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.objective.VictoryObjective;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.CrystalData;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;

public class GreedRushCrystalObjective extends CrystalObjective {
    private static final ResourceLocation GREED_RUSH_MODIFIER = VaultMod.id("greed_rush");

    /**
     * Starts at 1. The int constructor clamps it to at least 1, but readNbt and readJson assign
     * the adapter's value without that clamp.
     */
    private int baseTier = 1;

    public GreedRushCrystalObjective() {
    }

    public GreedRushCrystalObjective(int baseTier) {
        // For example, 0 or -3 become 1, while 5 stays 5.
        this.baseTier = Math.max(1, baseTier);
    }

    @Override
    public void configure(Vault source, RandomSource random, String sigil) {
        source.ifPresent(Vault.OBJECTIVES, objectives -> {
            // The victory objective with its exit countdown is attached to the greed rush
            // objective through add, not added to the top-level list.
            objectives.add(GreedRushObjective.of(this.baseTier).add(VictoryObjective.withExitCountdown()));
            objectives.add(BailObjective.create(true, ClassicPortalLogic.EXIT));
            objectives.add(DeathObjective.create(true));
            // Records which crystal objective type produced these objectives.
            objectives.set(Objectives.KEY, CrystalData.OBJECTIVE.getType(this));
        });
        source.ifPresent(Vault.CLOCK, time -> {
            time.set(TickClock.VISIBLE);
            // The displayed time comes from config, not from this crystal, which matches
            // setsOwnVaultTime returning true.
            time.set(TickClock.DISPLAY_TIME, ModConfigs.GREED_RUSH.getBaseVaultTimeTicks());
        });
        // If no modifier is registered under this id, nothing is added and no error is raised.
        // Otherwise exactly one stack is added.
        source.ifPresent(Vault.MODIFIERS, modifiers ->
                VaultModifierRegistry.getOpt(GREED_RUSH_MODIFIER).ifPresent(modifier ->
                        modifiers.addModifier(modifier, 1, true, random)));
    }

    @Override
    public void addText(List<Component> tooltip, int index, TooltipFlag flag, float vaultProgress, int entryCount) {
        // getColor always returns a value, so orElseThrow cannot throw here.
        tooltip.add(new TextComponent("Objective: ").m_7220_(
                new TextComponent("Greed Rush").m_130948_(Style.f_131099_.m_178520_(this.getColor(vaultProgress).orElseThrow()))
        ));
        // Shows "your pick" instead of baseTier.
        tooltip.add(new TextComponent("Greed Tier: ").m_7220_(new TextComponent("your pick").m_130940_(ChatFormatting.GOLD)));
    }

    @Override
    public boolean setsOwnVaultTime() {
        return true;
    }

    @Override
    public Optional<Integer> getColor(float vaultProgress) {
        return Optional.of(12109610);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        // If the adapter yields nothing, an empty tag is still returned, and readNbt turns that
        // into tier 1.
        Adapters.INT.writeNbt(this.baseTier).ifPresent(base -> nbt.m_128365_("base_tier", base));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.baseTier = Adapters.INT.readNbt(nbt.m_128423_("base_tier")).orElse(1);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        Adapters.INT.writeJson(this.baseTier).ifPresent(base -> json.add("base_tier", base));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.baseTier = Adapters.INT.readJson(json.get("base_tier")).orElse(1);
    }
}
