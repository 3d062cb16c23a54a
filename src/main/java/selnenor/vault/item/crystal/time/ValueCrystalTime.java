/*
 * Crystal time that rolls a tick count from an IntRoll when a vault is configured and puts it on a
 * visible clock. The tooltip prints the roll's bounds as mm:ss. The NBT form keeps only min and
 * max, so reading rebuilds either a constant or a uniform roll from them. Without a roll,
 * configure leaves the vault alone, the tooltip adds no line and the saved tag is empty.
 */
package selnenor.vault.item.crystal.time;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.roll.IntRoll;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

/**
 * A vault time in ticks, rolled from the range when the vault is made.
 */
public class ValueCrystalTime extends CrystalTime {
    @Nullable
    private IntRoll roll;

    public ValueCrystalTime() {
    }

    public ValueCrystalTime(IntRoll roll) {
        this.roll = roll;
    }

    @Nullable
    public IntRoll getRoll() {
        return this.roll;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        if (this.roll == null) {
            return;
        }
        // The roll is drawn before the clock check, so it takes from the random source even when
        // the vault has no clock.
        int ticks = this.roll.get(random);
        vault.ifPresent(Vault.CLOCK, clock -> {
            clock.set(TickClock.DISPLAY_TIME, ticks);
            clock.set(TickClock.VISIBLE);
        });
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        if (this.roll == null) {
            return;
        }
        String min = formatTicks(this.roll.getMin());
        String max = formatTicks(this.roll.getMax());
        // Equal strings print once, which can also happen for different ticks within one second:
        // 1200 and 1210 both give 01:00.
        tooltip.add(new TextComponent("Time: ").m_7220_(new TextComponent(min.equals(max) ? min : min + " - " + max).m_130940_(ChatFormatting.GRAY)));
    }

    private static String formatTicks(int ticks) {
        // At 20 ticks per second, truncated, with negative counts clamped to 00:00. Example: 3750
        // ticks gives 187 seconds, shown as "03:07".
        int seconds = Math.max(0, ticks / 20);
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        if (this.roll != null) {
            nbt.m_128405_("min", this.roll.getMin());
            nbt.m_128405_("max", this.roll.getMax());
        }
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        if (nbt.m_128441_("min")) {
            int min = nbt.m_128451_("min");
            int max = nbt.m_128451_("max");
            // Bounds that match come back as a constant; any other roll, whatever its kind was,
            // comes back uniform over min to max.
            this.roll = min == max ? IntRoll.ofConstant(min) : IntRoll.ofUniform(min, max);
        } else {
            this.roll = null;
        }
    }
}
