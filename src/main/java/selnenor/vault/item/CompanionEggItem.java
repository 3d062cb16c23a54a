/*
 * Egg item that keeps a hatch countdown and a companion series in its tag. initialize seeds both:
 * the hatch time comes from the companions config when it is loaded and from 60 otherwise, and the
 * series is picked with the given random source. The getters fall back to that same start time and
 * to LEGEND when data is missing or bad. The tooltip shows the time as minutes and seconds, plus
 * the series display name.
 */
package selnenor.vault.item;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.core.DataInitializationItem;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class CompanionEggItem extends Item implements DataInitializationItem {
    private static final String TIME_TAG = "HatchTime";
    private static final int DEFAULT_HATCH_TIME = 60; // Fallback only.
    private static final String SERIES_TAG = "Series";

    public CompanionEggItem(ResourceLocation id, Item.Properties properties) {
        super(properties);
        this.setRegistryName(id);
    }

    @Override
    public void initialize(ItemStack stack, RandomSource rand) {
        int hatch = ModConfigs.COMPANIONS != null ? ModConfigs.COMPANIONS.getHatchingTime() : DEFAULT_HATCH_TIME;
        setRemainingTime(stack, hatch);
        setSeries(stack, CompanionSeries.getRandomSeries(rand));
    }

    public static int getRemainingTime(ItemStack stack) {
        var nbt = stack.m_41783_();
        if (nbt != null && nbt.m_128441_(TIME_TAG)) {
            return nbt.m_128451_(TIME_TAG);
        }
        // A stack with no stored time reports the starting time, so an untouched egg shows a full
        // countdown rather than zero.
        return ModConfigs.COMPANIONS != null ? ModConfigs.COMPANIONS.getHatchingTime() : DEFAULT_HATCH_TIME;
    }

    public static void setRemainingTime(ItemStack stack, int time) {
        stack.m_41784_().m_128405_(TIME_TAG, time);
    }

    public static CompanionSeries getSeries(ItemStack stack) {
        var nbt = stack.m_41783_();
        if (nbt != null && nbt.m_128441_(SERIES_TAG)) {
            try {
                // A stored name that is not a CompanionSeries constant throws here and becomes
                // LEGEND, the same result as a missing tag.
                return CompanionSeries.valueOf(nbt.m_128461_(SERIES_TAG));
            } catch (IllegalArgumentException ignored) {
                return CompanionSeries.LEGEND;
            }
        }
        return CompanionSeries.LEGEND;
    }

    public static void setSeries(ItemStack stack, CompanionSeries series) {
        stack.m_41784_().m_128359_(SERIES_TAG, series.name());
    }

    @Override
    public void m_7373_(ItemStack stack, Level world, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, world, tooltip, flag);

        int time = getRemainingTime(stack);
        // The value is split by 60 into minutes and remainder: 125 becomes 2 and 5, shown as 2:05
        // through the zero-padded format.
        int min = time / 60;
        int sec = time % 60;

        tooltip.add(new TextComponent("Hatch Time: ").m_130938_(style -> style.m_178520_(0xFFFFFF)).m_7220_(new TextComponent(String.format("%d:%02d", min, sec)).m_130938_(style -> style.m_178520_(0xB0C0FA))));
        tooltip.add(new TextComponent("Series: ").m_130938_(style -> style.m_178520_(0xFFFFFF))
                .m_7220_(new TextComponent(getSeries(stack).getDisplayName())
                        .m_130938_(style -> style.m_178520_(0xB0C0FA))));
    }
}
