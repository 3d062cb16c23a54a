/*
 * Gives each vault a theme drawn at configure time from all theme series. It hands the chosen
 * series' atmosphere id to a fresh fixed-theme object, which also brings in that theme's hazards.
 * The crystal stores no choice, so its tag is empty and the draw happens again for every vault.
 */
package selnenor.vault.item.crystal.theme;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.world.theme.ThemeSeries;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

/**
 * A personal vault's theme: the atmosphere of a theme series drawn anew for every vault opened.
 */
public class RandomPersonalCrystalTheme extends CrystalTheme {
    private static final int THEME_RGB = 0xD3D3D3;

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        List<ThemeSeries> series = ThemeSeries.all();
        // With no series the method returns early and the vault keeps whatever theme it already
        // had.
        if (series.isEmpty()) {
            return;
        }
        // A uniform pick: with three series, nextInt(3) yields 0, 1 or 2.
        ThemeSeries chosen = series.get(random.nextInt(series.size()));
        new ValueCrystalTheme(chosen.atmosphere()).configure(vault, random, sigil);
    }

    @Override
    public Optional<Integer> getColor() {
        return Optional.of(THEME_RGB);
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Theme: ").m_7220_(new TextComponent("Random").m_130948_(Style.f_131099_.m_178520_(THEME_RGB))));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return Optional.of(new CompoundTag());
    }

    @Override
    public void readNbt(CompoundTag nbt) {
    }
}
