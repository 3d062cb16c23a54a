/*
 * Crystal time for a vault with no limit: configuring a vault sets its clock, when it has one, to
 * the infinite state, and the tooltip shows "Time: Infinite" with the value in gray. The type
 * holds no fields, so its saved form is an empty tag.
 */
package selnenor.vault.item.crystal.time;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.time.TickClock;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

/**
 * A vault without a time limit.
 */
public class InfiniteCrystalTime extends CrystalTime {
    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        vault.ifPresent(Vault.CLOCK, clock -> clock.set(TickClock.INFINITE));
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Time: ").m_7220_(new TextComponent("Infinite").m_130940_(ChatFormatting.GRAY)));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Present even though empty, so the type is still written out; readNbt has nothing to
        // restore.
        return Optional.of(new CompoundTag());
    }

    @Override
    public void readNbt(CompoundTag nbt) {
    }
}
