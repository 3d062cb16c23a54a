/*
 * Holds only a theme series id and looks it up through ThemeSeries on each use, so configure,
 * tooltip text and color follow whatever series that id names at call time. configure passes the
 * series atmosphere to a ValueCrystalTheme, and configureRolled chooses between a series theme and
 * a plain value theme for a rolled theme location. The id round-trips through NBT and JSON under
 * the same key; a null id writes an empty object, and an absent key reads back as null.
 */
package selnenor.vault.item.crystal.theme;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.world.theme.ThemeSeries;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;

public class SeriesCrystalTheme extends CrystalTheme {
    /**
     * One key is shared by the NBT and JSON forms, so both serializations name the field the same
     * way.
     */
    private static final String SERIES_KEY = "series";

    /**
     * If this id matches no series, configure does nothing, getColor returns empty and the tooltip
     * shows Unknown.
     */
    private String seriesId;

    /**
     * Leaves seriesId null until readNbt or readJson assigns it.
     */
    public SeriesCrystalTheme() {
    }

    public SeriesCrystalTheme(String seriesId) {
        this.seriesId = seriesId;
    }

    public String getSeriesId() {
        return this.seriesId;
    }

    /**
     * Configures the vault with a rolled theme: through its series if the theme
     * belongs to one, otherwise with the theme itself.
     */
    public static void configureRolled(ResourceLocation rolledTheme, Vault vault, RandomSource random, String sigil) {
        ThemeSeries.ofTheme(rolledTheme).ifPresentOrElse(
                series -> new SeriesCrystalTheme(series.id()).configure(vault, random, sigil),
                () -> new ValueCrystalTheme(rolledTheme).configure(vault, random, sigil)
        );
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        // An id with no matching series is skipped silently, so this entry then leaves the vault
        // untouched.
        ThemeSeries.byId(this.seriesId).ifPresent(series ->
                new ValueCrystalTheme(series.atmosphere()).configure(vault, random, sigil)
        );
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        Optional<ThemeSeries> series = ThemeSeries.byId(this.seriesId);

        // Stops after the Unknown line, so the biome list is never added for an unresolved id.
        if (series.isEmpty()) {
            tooltip.add(new TextComponent("Theme: ").m_7220_(new TextComponent("Unknown").m_130940_(ChatFormatting.RED)));
            return;
        }

        ThemeSeries found = series.get();
        tooltip.add(new TextComponent("Theme: ").m_7220_(new TextComponent(found.displayName())
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(found.readableColor())))));

        // The biome line is added only when Screen.m_96638_() returns true, so the default tooltip
        // stays one line.
        if (Screen.m_96638_()) {
            tooltip.add(new TextComponent("  Biomes: " + String.join(", ", found.biomeNames()))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public Optional<Integer> getColor() {
        return ThemeSeries.byId(this.seriesId).map(ThemeSeries::color);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();

        if (this.seriesId != null) {
            nbt.m_128359_(SERIES_KEY, this.seriesId);
        }

        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // A missing key resets the id to null instead of keeping the previous value, so a reused
        // instance carries no stale series.
        this.seriesId = nbt.m_128441_(SERIES_KEY) ? nbt.m_128461_(SERIES_KEY) : null;
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();

        if (this.seriesId != null) {
            json.add(SERIES_KEY, new JsonPrimitive(this.seriesId));
        }

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.seriesId = json.has(SERIES_KEY) ? json.get(SERIES_KEY).getAsString() : null;
    }
}
