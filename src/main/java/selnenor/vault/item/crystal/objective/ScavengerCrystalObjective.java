/*
 * Builds a scavenger vault. configure adds a scavenger objective with the crate award at the
 * vault's level and the exit countdown nested under it, then the bail and death objectives, and
 * tags the objectives with this type. The crystal carries no settings, so the scavenger objective
 * is added with none set and the stored tag is empty.
 */
package selnenor.vault.item.crystal.objective;

import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.*;
import selnenor.vault.item.crystal.CrystalData;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

/**
 * Items to find in the vault and hand in.
 */
public class ScavengerCrystalObjective extends CrystalObjective {
    public ScavengerCrystalObjective() {
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            // Nothing is set on the scavenger objective before its children are added.
            objectives.add(ScavengerObjective.KEY.getLatest().get()
                    .add(AwardCrateObjective.ofConfig(VaultCrateBlock.Type.SCAVENGER, "scavenger", vault.get(Vault.LEVEL).get(), true))
                    .add(VictoryObjective.withExitCountdown()));
            objectives.add(BailObjective.create(true, ClassicPortalLogic.EXIT));
            objectives.add(DeathObjective.create(true));
            objectives.set(Objectives.KEY, CrystalData.OBJECTIVE.getType(this));
        });
    }

    @Override
    public Optional<Integer> getColor(float time) {
        return Optional.of(0x4AB0E0);
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Objective: ").m_7220_(new TextComponent("Scavenger Hunt").m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElseThrow()))));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Writes an empty tag, and readNbt reads nothing back.
        return Optional.of(new CompoundTag());
    }

    @Override
    public void readNbt(CompoundTag nbt) {
    }
}
