/*
 * Describes a rune boss objective on a vault crystal and builds the live objectives for a vault
 * from it. Its probability and minimum-rune roll are filled by the read methods and written back
 * by the write methods with matching keys and defaults. configure prefers the sigil config's
 * minimum runes for the vault level and only falls back to the crystal's own roll when no config
 * supplies one. The tooltip shows a fixed label coloured from a chat formatting colour.
 */
package selnenor.vault.item.crystal.objective;

import com.google.gson.JsonObject;

import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.config.sigil.SigilConfig;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.AwardCrateObjective;
import selnenor.vault.core.vault.objective.BailObjective;
import selnenor.vault.core.vault.objective.DeathObjective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.vault.objective.VictoryObjective;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.item.crystal.CrystalData;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

public class VaultRuneBossCrystalObjective extends CrystalObjective {
    protected float objectiveProbability;
    /**
     * Used only as a fallback in configure; stays null until readNbt or readJson sets it, and both
     * read methods default it to a uniform roll with bounds 3 and 5.
     */
    protected IntRoll minimumRunes;

    public VaultRuneBossCrystalObjective(){
        // NO-OP
    }

    public VaultRuneBossCrystalObjective(float objectiveProbability){
        this.objectiveProbability = objectiveProbability;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        var level = vault.get(Vault.LEVEL).get();
        // An empty Optional when the sigil has no config; otherwise the level entry for this
        // vault's level.
        var entry = SigilConfig.getConfig(sigil).map(config -> config.getLevel(level));

        vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            // Takes the rune count from the sigil level entry when there is one; if there is no
            // entry, or the entry returns null (which map turns into an empty Optional), the
            // crystal's own minimumRunes is used instead.
            objectives.add(RuneBossObjective.of(this.objectiveProbability, entry.map(SigilConfig.LevelEntry::getRuneBossMinRunes).orElse(this.minimumRunes))
                    .add(AwardCrateObjective.ofConfig(VaultCrateBlock.Type.RUNE_BOSS, "rune_boss", level, true))
                    .add(VictoryObjective.withExitCountdown()));
            objectives.add(BailObjective.create(true, ClassicPortalLogic.EXIT));
            objectives.add(DeathObjective.create(true));
            // Tags the objectives with this crystal objective's registered type, the same as the
            // other crystal objectives.
            objectives.set(Objectives.KEY, CrystalData.OBJECTIVE.getType(this));
        });
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Objective: ")
                .m_7220_(new TextComponent("Rune Boss")
                        .m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElseThrow()))));
    }

    @Override
    public Optional<Integer> getColor(float time) {
        // Uses ofNullable, so if the formatting colour is null the result is empty and the
        // orElseThrow in addText would throw NoSuchElementException.
        return Optional.ofNullable(ChatFormatting.GOLD.m_126665_());
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();
        Adapters.FLOAT.writeNbt(this.objectiveProbability).ifPresent(value -> tag.m_128365_("objective_probability", value));
        // Key names must match those in readNbt; a missing "minimum_runes" key reads back as the
        // uniform 3 to 5 roll.
        Adapters.INT_ROLL.writeNbt(this.minimumRunes).ifPresent(value -> tag.m_128365_("minimum_runes", value));
        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag tag) {
        this.objectiveProbability = Adapters.FLOAT.readNbt(tag.m_128423_("objective_probability")).orElse(0.0F);
        this.minimumRunes = Adapters.INT_ROLL.readNbt(tag.m_128423_("minimum_runes")).orElse(IntRoll.ofUniform(3, 5));
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject object = new JsonObject();
        Adapters.FLOAT.writeJson(this.objectiveProbability).ifPresent(value -> object.add("objective_probability", value));
        Adapters.INT_ROLL.writeJson(this.minimumRunes).ifPresent(value -> object.add("minimum_runes", value));
        return Optional.of(object);
    }

    @Override
    public void readJson(JsonObject object) {
        this.objectiveProbability = Adapters.FLOAT.readJson(object.get("objective_probability")).orElse(0.0F);
        // Same keys and defaults as readNbt: a JSON object with only "objective_probability" loads
        // that probability and the uniform 3 to 5 rune roll.
        this.minimumRunes = Adapters.INT_ROLL.readJson(object.get("minimum_runes")).orElse(IntRoll.ofUniform(3, 5));
    }
}
