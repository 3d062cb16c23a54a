/*
 * Holds the ordered list of companion terrarium themes, each linking an id to a display name, a
 * template id, a walk height and a sun angle. Lookups scan the list in order, and the first theme
 * serves as the default.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class CompanionTerrariumConfig extends Config {
    /**
     * Order matters: the first theme is the default, and with duplicate ids getTheme returns the
     * earliest one.
     */
    @Expose
    private List<ThemeEntry> themes = new ArrayList<>();

    @Override
    public String getName() {
        return "companion_terrarium";
    }

    @Override
    protected void reset() {
        // Meadow is added first, so it becomes the default; the four-argument constructor is not
        // used, so each theme keeps walkHeight 0 and sunAngle 45.
        this.themes = new ArrayList<>();
        this.themes.add(new ThemeEntry(VaultMod.id("meadow"), "Meadow", VaultMod.id("terrarium/meadow")));
        this.themes.add(new ThemeEntry(VaultMod.id("desert"), "Desert", VaultMod.id("terrarium/desert")));
        this.themes.add(new ThemeEntry(VaultMod.id("forest"), "Forest", VaultMod.id("terrarium/forest")));
        this.themes.add(new ThemeEntry(VaultMod.id("cave"), "Cave", VaultMod.id("terrarium/cave")));
    }

    public List<ThemeEntry> getThemes() {
        return themes;
    }

    public Optional<ThemeEntry> getTheme(net.minecraft.resources.ResourceLocation id) {
        // A linear scan that returns empty when no theme has the id.
        return themes.stream().filter(t -> t.id.equals(id)).findFirst();
    }

    public net.minecraft.resources.ResourceLocation getDefaultThemeId() {
        // When the list is empty this returns the meadow id even though no theme has it, so
        // getTheme on the result is empty.
        return themes.isEmpty() ? VaultMod.id("meadow") : themes.get(0).id;
    }

    public static class ThemeEntry {
        @Expose private net.minecraft.resources.ResourceLocation id;
        @Expose private String name;
        @Expose private net.minecraft.resources.ResourceLocation template;
        @Expose private int walkHeight = 0;
        @Expose private float sunAngle = 45f;

        /**
         * Gson uses this no-argument constructor, so walkHeight 0 and sunAngle 45 come from the
         * field initializers when a loaded theme leaves them out.
         */
        public ThemeEntry() {}

        public ThemeEntry(net.minecraft.resources.ResourceLocation id, String name, net.minecraft.resources.ResourceLocation template) {
            this.id = id;
            this.name = name;
            this.template = template;
        }

        /**
         * No constructor sets sunAngle; it comes only from the initializer or a loaded file.
         */
        public ThemeEntry(net.minecraft.resources.ResourceLocation id, String name, net.minecraft.resources.ResourceLocation template, int walkHeight) {
            this.id = id;
            this.name = name;
            this.template = template;
            this.walkHeight = walkHeight;
        }

        public net.minecraft.resources.ResourceLocation getId() { return id; }
        public String getName() { return name; }
        public net.minecraft.resources.ResourceLocation getTemplate() { return template; }
        public int getWalkHeight() { return walkHeight; }
        public float getSunAngle() { return sunAngle; }
    }
}
