/*
 * Builds an elixir vault. configure adds an elixir objective with this crystal's target and a set
 * of tasks drawn from the elixir config, nests a lodestone objective under it, and nests the crate
 * award and the exit countdown under that lodestone. The bail and death objectives and the
 * objective-type key follow. The target, 300 unless given, is the only stored state, and the
 * tooltip shows it.
 */
package selnenor.vault.item.crystal.objective;

import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.*;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.CrystalData;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

/**
 * Elixir to gather from the vault until the bar is full.
 */
public class ElixirCrystalObjective extends CrystalObjective {
    private int target = 300;

    public ElixirCrystalObjective() {
    }

    public ElixirCrystalObjective(int target) {
        this.target = target;
    }

    public int getTarget() {
        return this.target;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            // The tasks are drawn with the random source the caller passes to configure and are
            // not stored on the crystal.
            objectives.add(ElixirObjective.KEY.getLatest().get().set(ElixirObjective.TARGET, this.target)
                    .set(ElixirObjective.TASKS, ModConfigs.ELIXIR.generateTasks(random))
                    .add(LodestoneObjective.KEY.getLatest().get()
                            .add(AwardCrateObjective.ofConfig(VaultCrateBlock.Type.ELIXIR, "elixir", vault.get(Vault.LEVEL).get(), true))
                            .add(VictoryObjective.withExitCountdown())));
            objectives.add(BailObjective.create(true, ClassicPortalLogic.EXIT));
            objectives.add(DeathObjective.create(true));
            objectives.set(Objectives.KEY, CrystalData.OBJECTIVE.getType(this));
        });
    }

    @Override
    public Optional<Integer> getColor(float time) {
        return Optional.of(0x5CD6B8);
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Objective: ").m_7220_(new TextComponent("Elixir").m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElseThrow()))));
        tooltip.add(new TextComponent("  Target: ").m_7220_(new TextComponent(String.valueOf(this.target)).m_130948_(Style.f_131099_.m_178520_(0xE0E0E0))));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("target", this.target);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // A missing key keeps the constructor's value instead of resetting to 300.
        this.target = nbt.m_128441_("target") ? nbt.m_128451_("target") : this.target;
    }
}
