/*
 * Applies one theme id to a vault. configure sets it as the world's theme, then looks the id up in
 * the theme registry for the vault's version and adds copies of that theme's hazards to the vault.
 * With no id, configure does nothing, getColor is empty, no tooltip line appears and the stored
 * tag has no id key. The id is stored as its string form and parsed back on read.
 */
package selnenor.vault.item.crystal.theme;

import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.hazard.Hazard;
import selnenor.vault.core.world.generator.theme.Theme;
import selnenor.vault.item.crystal.hazard.CrystalHazards;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;

/**
 * One fixed vault theme, by its id.
 */
public class ValueCrystalTheme extends CrystalTheme {
    private static final int THEME_RGB = 0xD3D3D3;

    @Nullable
    private ResourceLocation id;

    public ValueCrystalTheme() {
    }

    public ValueCrystalTheme(ResourceLocation id) {
        this.id = id;
    }

    @Nullable
    public ResourceLocation getId() {
        return this.id;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        if (this.id != null) {
            vault.ifPresent(Vault.WORLD, world -> world.set(WorldManager.THEME, this.id));
            // The theme's hazards join the vault's as crystal hazards do, each as its own copy:
            // the theme is shared by every vault of it.
            ThemeKey key = VaultRegistry.THEME.getKey(this.id);
            // An unknown id, or no theme for this version, still leaves the world theme set above;
            // only the hazards are skipped.
            Theme theme = key == null ? null : key.get(vault.get(Vault.VERSION));
            if (theme != null) {
                CrystalHazards hazards = new CrystalHazards();
                // A hazard that fails either half of the write-then-read round trip is dropped
                // rather than added.
                theme.getHazards().forEach(hazard -> Hazard.ADAPTER.writeNbt(hazard).flatMap(Hazard.ADAPTER::readNbt).ifPresent(hazards::addHazard));
                // The copies reach the vault through the crystal hazards' own configure, with the
                // same random source and sigil.
                hazards.configure(vault, random, sigil);
            }
        }
    }

    @Override
    public Optional<Integer> getColor() {
        return this.id == null ? Optional.empty() : Optional.of(THEME_RGB);
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        if (this.id != null) {
            tooltip.add(new TextComponent("Theme: ").m_7220_(new TextComponent(this.id.m_135815_()).m_130948_(Style.f_131099_.m_178520_(THEME_RGB))));
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        if (this.id != null) {
            nbt.m_128359_("id", this.id.toString());
        }
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // An absent key clears the id to null rather than keeping the current one, unlike the
        // objectives that carry a target.
        this.id = nbt.m_128441_("id") ? new ResourceLocation(nbt.m_128461_("id")) : null;
    }
}
