/*
 * Sets up a bingo vault from a crystal. configure asks the bingo config for a task at the vault's
 * level. When one comes back, it adds a bingo objective with a grid gateway nested beneath it, and
 * the gateway carries the crate award and the exit countdown. The bail and death objectives are
 * added in every case, and the objectives are tagged with this crystal objective's type. The four
 * fields are the only state, and writeNbt and readNbt carry them on the crystal under the same
 * keys.
 */
package selnenor.vault.item.crystal.objective;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModConfigs;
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
 * A bingo card of tasks; completing lines opens the exit.
 */
public class BingoCrystalObjective extends CrystalObjective {
    /**
     * Handed to the grid gateway; it stays zero when the object is built with the no-argument
     * constructor.
     */
    private float objectiveProbability;
    /**
     * Width, height and blackout have no setter here; only readNbt changes them from their
     * defaults.
     */
    private int width = 5;
    private int height = 5;
    private boolean blackout;

    public BingoCrystalObjective() {
    }

    public BingoCrystalObjective(float objectiveProbability) {
        this.objectiveProbability = objectiveProbability;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            int level = vault.get(Vault.LEVEL).get();
            // When the config yields no task, no bingo objective is added at all, yet the bail and
            // death objectives and the key below still are.
            ModConfigs.BINGO.generate(VaultMod.id("default"), level).ifPresent(task ->
                    objectives.add(BingoObjective.of(task, this.width, this.height, this.blackout)
                            .add(GridGatewayObjective.of(this.objectiveProbability)
                                    .add(AwardCrateObjective.ofConfig(VaultCrateBlock.Type.BINGO, "bingo", level, true))
                                    .add(VictoryObjective.withExitCountdown()))));
            objectives.add(BailObjective.create(true, ClassicPortalLogic.EXIT));
            objectives.add(DeathObjective.create(true));
            objectives.set(Objectives.KEY, CrystalData.OBJECTIVE.getType(this));
        });
    }

    @Override
    public Optional<Integer> getColor(float time) {
        return Optional.of(0xD65C5C);
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Objective: ").m_7220_(new TextComponent("Bingo").m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElseThrow()))));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128350_("objective_probability", this.objectiveProbability);
        nbt.m_128405_("width", this.width);
        nbt.m_128405_("height", this.height);
        nbt.m_128379_("blackout", this.blackout);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.objectiveProbability = nbt.m_128457_("objective_probability");
        // A tag that fails the key check falls back to 5, the same default as the fields, so a tag
        // written without width or height still reads as a 5 by 5 card.
        this.width = nbt.m_128441_("width") ? nbt.m_128451_("width") : 5;
        this.height = nbt.m_128441_("height") ? nbt.m_128451_("height") : 5;
        this.blackout = nbt.m_128471_("blackout");
    }
}
