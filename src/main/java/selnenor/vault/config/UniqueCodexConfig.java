/*
 * Holds the content of a unique-item codex: an introduction page with a per-slot index of ids, and
 * an ordered list of pages, each tied to a unique id. getPageIndex turns a unique id into a
 * position in pages, and getPage turns a position back into a page. reset installs an introduction
 * that indexes HEAD and CHEST, plus two pages.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.DescriptionData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

public class UniqueCodexConfig extends Config {

    @Expose
    private IntroductionPage introduction;

    @Expose
    private List<UniqueCodexPage> pages;

    @Override
    public String getName() {
        return "unique_codex";
    }

    @Override
    protected void reset() {
        // Map.of gives an immutable map; only two of the twelve slot types get an entry.
        this.introduction = new IntroductionPage(
                DescriptionData.getDefault("introduction"),
                Map.of(
                        IntroductionPage.SlotType.HEAD, List.of(VaultMod.id("unique_model_id")),
                        IntroductionPage.SlotType.CHEST, List.of(VaultMod.id("unique_model_id"))
                )
        );
        this.pages = new ArrayList<>();
        this.pages.add(new UniqueCodexPage(
                DescriptionData.of(new TextComponent("Jester Hat")),
                DescriptionData.getDefault("jester hat unique"),
                VaultMod.id("jester")
        ));
        this.pages.add(new UniqueCodexPage(
                DescriptionData.of(new TextComponent("The Castle")),
                DescriptionData.getDefault("castle unique"),
                VaultMod.id("castle")
        ));
    }

    public List<UniqueCodexPage> getPages() {
        return pages;
    }

    public IntroductionPage getIntroduction() {
        return introduction;
    }

    public int getPageIndex(ResourceLocation uniqueId) {
        // Finds the first page whose id matches, then asks indexOf for its position.
        // UniqueCodexPage does not override equals, so indexOf locates that same instance. With no
        // match, indexOf(null) gives -1. With the defaults, the id "castle" gives 1.
        return this.pages.indexOf(
                this.pages.stream().filter(p -> p.getUniqueId().equals(uniqueId)).findFirst().orElse(null)
        );
    }

    /**
     * Returns null for any index outside 0 to size-1, including the -1 that getPageIndex gives for
     * an unknown id.
     */
    public UniqueCodexPage getPage(int index) {
        if (index < 0 || index >= this.pages.size()) {
            return null;
        }
        return this.pages.get(index);
    }

    public static class UniqueCodexPage {

        @Expose
        public DescriptionData title;
        @Expose
        public DescriptionData description;
        @Expose
        public ResourceLocation uniqueId;
        /**
         * When true, this unique is treated as newly added by an update.
         */
        @Expose
        public boolean isNewInUpdate;

        /**
         * Sets isNewInUpdate to false, as both default pages use.
         */
        public UniqueCodexPage(DescriptionData title, DescriptionData description, ResourceLocation uniqueId) {
            this.title = title;
            this.description = description;
            this.uniqueId = uniqueId;
            this.isNewInUpdate = false;
        }

        public UniqueCodexPage(DescriptionData title, DescriptionData description, ResourceLocation uniqueId, boolean isNewInUpdate) {
            this.title = title;
            this.description = description;
            this.uniqueId = uniqueId;
            this.isNewInUpdate = isNewInUpdate;
        }

        /**
         * Builds a component from the stored DescriptionData on each call; getDescriptionData
         * returns the data itself.
         */
        public MutableComponent getDescription() {
            return this.description.getComponent();
        }

        public MutableComponent getTitle() {
            return this.title.getComponent();
        }

        public DescriptionData getDescriptionData() {
            return this.description;
        }

        public DescriptionData getTitleData() {
            return this.title;
        }

        public ResourceLocation getUniqueId() {
            return this.uniqueId;
        }

        public boolean isNewInUpdate() {
            return this.isNewInUpdate;
        }
    }

    public static class IntroductionPage {

        @Expose
        private DescriptionData description;
        /**
         * Maps a slot type to the ids listed for it; slots missing from the map have no list, so
         * get returns null for them.
         */
        @Expose
        private Map<SlotType, List<ResourceLocation>> index;

        public IntroductionPage(DescriptionData description, Map<SlotType, List<ResourceLocation>> index) {
            this.description = description;
            this.index = index;
        }

        public MutableComponent getDescription() {
            return this.description.getComponent();
        }

        public DescriptionData getDescriptionData() {
            return this.description;
        }

        public Map<SlotType, List<ResourceLocation>> getIndex() {
            return this.index;
        }

        public enum SlotType {
            HEAD, CHEST, LEGS, FEET, SWORD, AXE, OFFHAND, SHIELD, WAND, FOCUS, JEWEL, MAGNET
        }
    }
}
