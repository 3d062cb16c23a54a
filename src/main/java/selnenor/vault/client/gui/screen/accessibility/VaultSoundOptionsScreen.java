/*
 * Shows a paged, searchable list of the mod's sound events, each with a volume slider, and stores
 * the chosen volumes in the shared VaultSoundOptions. At construction it reads ModSounds by
 * reflection to build a sorted entry list, sizes the layout and builds the elements. Typing in the
 * search box narrows the list, and refreshControls then rebuilds every element except the search
 * box for the current page. Slider changes go straight to both the entry and the options object,
 * and leaving through Done or the close override saves the options and shows the previous screen
 * again.
 */
package selnenor.vault.client.gui.screen.accessibility;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.VaultMod;
import selnenor.vault.client.VaultSoundOptions;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.SliderElement;
import selnenor.vault.client.gui.framework.element.TextInputElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.init.ModSounds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvent;

import org.jetbrains.annotations.NotNull;

public class VaultSoundOptionsScreen extends AbstractElementScreen {
    /**
     * Floor for entries per page in the normal case; calculateSizes lowers this floor to 5 only
     * when the GUI scale is above 3.
     */
    private static final int DEFAULT_ENTRIES_PER_PAGE = 9;
    
    /**
     * Screen shown again when this one closes, through saveAndClose or the close override.
     */
    private final Screen lastScreen;
    private final VaultSoundOptions soundOptions;
    /**
     * Sorted by display name and never rebuilt after construction; filteredSoundEntries holds the
     * same entry objects, so a volume change made through either list shows in both.
     */
    private final List<SoundEntryInfo> allSoundEntries;
    /**
     * Replaced wholesale by filterSounds, never edited in place; refreshControls pages through
     * this list.
     */
    private List<SoundEntryInfo> filteredSoundEntries;
    /**
     * Kept across rebuilds: refreshControls clears the element store and re-adds this same
     * instance, so typed text survives a page change.
     */
    private TextInputElement<?> searchBox;
    
    /**
     * Zero-based; refreshControls clamps it to totalPages - 1 when the list shrinks.
     */
    private int currentPage = 0;
    /**
     * At least 1 even for an empty list, so the indicator then reads Page 1 of 1.
     */
    private int totalPages = 1;
    private int entriesPerPage;
    
    // Layout sizes, set in calculateSizes()
    private int controlWidth;
    private int sliderWidth;
    private int entryHeight;
    private int searchBoxHeight;
    private int buttonWidth;
    private int buttonHeight;
    private int padding;
    
    public VaultSoundOptionsScreen(Screen lastScreen) {
        super(new TextComponent("Vault Sound Options"), ScreenRenderers.getBuffered(), ScreenTooltipRenderer::create);
        
        Window window = Minecraft.m_91087_().m_91268_();
        this.setGuiSize(Spatials.size(window.m_85445_(), window.m_85446_()));
        
        this.lastScreen = lastScreen;
        this.soundOptions = VaultSoundOptions.getInstance();
        this.allSoundEntries = this.collectSoundEntries();
        this.filteredSoundEntries = new ArrayList<>(this.allSoundEntries);
        
        // Must run before initializeElements, which reads entriesPerPage and the size fields when
        // placing elements.
        this.calculateSizes();
        
        this.initializeElements();
    }
    
    private void calculateSizes() {
        int screenWidth = this.f_96543_;
        int screenHeight = this.f_96544_;
        
        this.padding = 10;
        
        this.controlWidth = 280;
        
        this.sliderWidth = 120;
        
        this.entryHeight = 24;
        
        this.searchBoxHeight = 20;
        
        this.buttonWidth = 80;
        
        this.buttonHeight = 20;
        
        Window window = Minecraft.m_91087_().m_91268_();
        double guiScale = window.m_85449_();
        
        // Header section: title area (36) + search box + padding
        int headerHeight = 36 + this.searchBoxHeight + this.padding;
        // Footer section: pagination buttons + controls (buttonHeight * 2 + padding * 2)
        int footerHeight = (this.buttonHeight * 2) + (this.padding * 2);
        // Side padding
        int sidePadding = 50;
        // The header is 36 + 20 + 10 = 66 and the footer 40 + 20 = 60, so with the 50 of side
        // padding the rows get height - 176 pixels. A height of 480 gives 304 / 24 = 12 entries; a
        // height of 240 gives 64 / 24 = 2, raised to the floor of 9. A zero or very short height
        // makes this negative and also lands on the floor.
        int availableHeight = screenHeight - headerHeight - footerHeight - sidePadding;
        
        // Calculate entries per page based on available height
        this.entriesPerPage = Math.max(DEFAULT_ENTRIES_PER_PAGE, availableHeight / this.entryHeight);
        
        // Above scale 3 the first assignment is overwritten with the same quotient but a floor of
        // 5, so a 240-high screen at that scale shows 5 rows instead of 9.
        if (guiScale > 3.0) {
            // Fewer entries per page for larger GUI scale
            this.entriesPerPage = Math.max(5, availableHeight / this.entryHeight);
        }
    }
    
    /**
     * Reads every declared field of ModSounds whose type is SoundEvent as a static value and makes
     * one entry per non-null value, starting at the volume soundOptions reports for it. Any
     * exception ends the scan and is logged, keeping the entries gathered so far; the sort still
     * runs, so the result is sorted and never null.
     */
    private List<SoundEntryInfo> collectSoundEntries() {
        List<SoundEntryInfo> entries = new ArrayList<>();
        
        try {
            // Get all sound fields from ModSounds
            Field[] fields = ModSounds.class.getDeclaredFields();
            
            for (Field field : fields) {
                if (SoundEvent.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    SoundEvent soundEvent = (SoundEvent) field.get(null);
                    
                    if (soundEvent != null) {
                        // Skip boss fight music tracks
                        if (soundEvent.m_11660_().equals(ModSounds.BOSS_FIGHT_1.m_11660_()) ||
                            soundEvent.m_11660_().equals(ModSounds.BOSS_FIGHT_2.m_11660_()) ||
                            soundEvent.m_11660_().equals(ModSounds.BOSS_FIGHT_3.m_11660_()) ||
                            soundEvent.m_11660_().equals(ModSounds.BOSS_FIGHT_4.m_11660_())) {
                            // The four BOSS_FIGHT events are left out by comparing m_11660_
                            // values, not references, so any other field whose value matches one
                            // of them is dropped too.
                            continue;
                        }
                        
                        String displayName = formatSoundName(field.getName());
                        float volume = this.soundOptions.getVolume(soundEvent);
                        entries.add(new SoundEntryInfo(soundEvent, displayName, volume));
                    }
                }
            }
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to get sound entries", e);
        }
        
        // Sort entries by display name for easier browsing
        entries.sort(Comparator.comparing(SoundEntryInfo::displayName));
        return entries;
    }
    
    /**
     * Lower-cases the field name, splits it on underscores, upper-cases the first letter of each
     * part and joins the parts with single spaces; a part equal to sfx becomes SFX. For example
     * VAULT_SFX_DOOR_OPEN gives Vault SFX Door Open, and trim removes the space left after the
     * last word.
     */
    private String formatSoundName(String fieldName) {
        // Convert field name to a more readable format with proper capitalization
        String[] words = fieldName.toLowerCase().split("_");
        StringBuilder result = new StringBuilder();
        
        for (String word : words) {
            if (word.equals("sfx")) {
                result.append("SFX ");
            } else {
                // Capitalize first letter
                result.append(Character.toUpperCase(word.charAt(0)))
                      .append(word.substring(1))
                      .append(" ");
            }
        }
        
        return result.toString().trim();
    }
    
    /**
     * On resize the layout is recomputed and every element rebuilt; the page is reset here because
     * filterSounds with null leaves currentPage unchanged.
     */
    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        super.m_6574_(minecraft, width, height);
        
        // Recalculate sizes when screen is resized
        this.calculateSizes();
        
        this.elementStore.removeAllElements();
        // The rebuilt search box starts empty, so the list is unfiltered to match it.
        this.filterSounds(null);
        this.currentPage = 0;
        this.initializeElements();
    }
    
    /**
     * Builds the search box, centered by hand at imageWidth / 2 - 100 with a width of 200, and
     * wires it to filtering. The closing refreshControls call clears the store and rebuilds from
     * the searchBox field, so that field must be assigned before it runs.
     */
    private void initializeElements() {
        // Search box at the top, below the title
        int y = 36;
        this.searchBox = this.addElement(new TextInputElement<>(
            Spatials.positionXY(this.imageWidth / 2 - 100, y)
                .size(200, this.searchBoxHeight),
            Minecraft.m_91087_().f_91062_
        ).adjustEditBox(editBox -> {
            editBox.m_94199_(50);
            editBox.m_94182_(true);
            editBox.m_94190_(true);
        }));
        // Each text change refilters and rebuilds; a non-blank filter goes back to page 0, and
        // refreshControls clamps the page for any shorter list.
        this.searchBox.onTextChanged((text) -> {
            this.filterSounds(text);
            this.refreshControls();
        });
        
        y += this.searchBoxHeight + this.padding;
        
        // Start content rendering
        int currentY = y;
        
        // Sliders area will start here
        currentY += this.entriesPerPage * this.entryHeight + this.padding;
        
        // Pagination buttons
        // Note: Screen centering is handled by getStandardLayout(), which adds width()/2 to the offset
        
        int prevButtonOffset = -50;
        this.addElement(new NineSliceButtonElement<>(
            Spatials.positionXY(prevButtonOffset, currentY).size(this.buttonWidth, this.buttonHeight),
            ScreenTextures.BUTTON_EMPTY_TEXTURES,
            this::previousPage
        ).label(() -> new TextComponent("Previous"), LabelTextStyle.shadowFromTextColor().center())
         .layout(this.translateWorldSpatial()));
        
        int nextButtonOffset = 0;
        this.addElement(new NineSliceButtonElement<>(
            Spatials.positionXY(nextButtonOffset, currentY).size(this.buttonWidth, this.buttonHeight),
            ScreenTextures.BUTTON_EMPTY_TEXTURES,
            this::nextPage
        ).label(() -> new TextComponent("Next"), LabelTextStyle.shadowFromTextColor().center())
         .layout(this.getStandardLayout(this.controlWidth / 2 - this.buttonWidth)));
        
        // Page indicator
        this.addElement(new LabelElement<>(Spatials.positionXY(0, currentY + 5),
            (Supplier<Component>) () -> new TextComponent("Page " + (this.currentPage + 1) + " of " + this.totalPages),
            LabelTextStyle.shadowFromTextColor().center()).layout(this.getStandardLayout(0)));
        
        currentY += this.buttonHeight + this.padding;
        
        // Done button
        this.addElement(new NineSliceButtonElement<>(
            Spatials.positionXY(-(this.buttonWidth / 2), currentY).size(this.buttonWidth * 2, this.buttonHeight),
            ScreenTextures.BUTTON_EMPTY_TEXTURES,
            this::saveAndClose
        ).label(() -> new TextComponent("Done"), LabelTextStyle.shadowFromTextColor().center())
         .layout(this.getStandardLayout(0)));
        
        // Initial refresh of controls
        this.refreshControls();
    }
    
    /**
     * Rebuilds the whole element set for currentPage: it re-adds the search box, recomputes
     * paging, adds a label and a slider per visible entry, then the navigation buttons, page
     * indicator and Done. Page changes, searches and resets all go through here.
     */
    private void refreshControls() {
        // Remove all elements, then re-add the search box
        this.elementStore.removeAllElements();
        this.addElement(this.searchBox);
        
        // Calculate total pages based on filtered entries
        this.totalPages = Math.max(1, (int) Math.ceil((double) this.filteredSoundEntries.size() / this.entriesPerPage));
        // With 20 entries and 9 per page, totalPages is ceil(20 / 9) = 3; an empty list still
        // gives 1, and the clamp then sends currentPage to 0.
        this.currentPage = Math.min(this.currentPage, this.totalPages - 1);
        
        // Start position for sound entries (below search box)
        int y = 36 + this.searchBoxHeight + this.padding;
        
        // Calculate start and end indices for current page
        int startIndex = this.currentPage * this.entriesPerPage;
        // For page index 2 of those 20 entries, startIndex is 18 and endIndex is min(27, 20) = 20,
        // so the last page shows two rows.
        int endIndex = Math.min(startIndex + this.entriesPerPage, this.filteredSoundEntries.size());
        
        // Add controls for current page
        for (int i = startIndex; i < endIndex; i++) {
            SoundEntryInfo entry = this.filteredSoundEntries.get(i);
            // Rows are placed by their position within the page, starting 66 pixels down (36 + 20
            // + 10) and one entryHeight apart.
            int entryY = y + (i - startIndex) * this.entryHeight;
            
            // Sound name label (left aligned, centered on entry height)
            // Screen centering is handled by getStandardLayout() which adds width()/2 to the offset
            int labelX = -this.controlWidth / 2 + 5; // Position from left of control area with padding
            
            // Calculate vertical center of entry for label
            int labelY = entryY + (this.entryHeight / 2) - 4; // 4 is approximately half of text height
            
            // With controlWidth 280 the label starts 135 pixels left of center and the slider
            // spans 20 to 140 right of it, so a name has about 155 pixels before it reaches the
            // slider.
            this.addElement(new LabelElement<>(
                Spatials.positionXY(labelX, labelY),
                new TextComponent(entry.displayName()),
                LabelTextStyle.shadowFromTextColor().left()
            ).layout(this.getStandardLayout(0)));
            
            // Volume slider, its right edge at the control area's right edge
            int sliderX = this.controlWidth / 2 - this.sliderWidth;
            
            // The label and value suppliers read entry.volume, so the setter must update it for
            // the shown percentage to follow a drag. The value also goes to soundOptions at once
            // but is only saved when the screen closes. The percentage is truncated, e.g. 0.756
            // shows 75%.
            SliderElement slider = new SliderElement(Spatials.positionXY(sliderX, entryY + 2).size(this.sliderWidth, this.entryHeight - 4), 
                            () -> new TextComponent((int)(entry.volume * 100) + "%"), 
                            () -> entry.volume, 
                            volume -> {
                                entry.volume = volume.floatValue();
                                this.soundOptions.setVolume(entry.soundEvent, volume.floatValue());
                            })
                            .hidePercentage(true);
            this.addElement(slider.layout(this.getStandardLayout(0)));
        }
        
        // Navigation buttons - at bottom of sliders
        int navigationY = y + this.entriesPerPage * this.entryHeight + this.padding;
        
        // navigationY uses entriesPerPage, not the number of rows shown, so the buttons stay put
        // on a short last page. The Previous button is placed from this centerX directly with
        // translateWorldSpatial instead of getStandardLayout; its left edge is centerX - 140 - 40
        // = centerX - 180.
        int centerX = getGuiSpatial().width() / 2;
        
        // Previous button - positioned to the left of center
        this.addElement(new NineSliceButtonElement<>(Spatials.positionXY(centerX - this.controlWidth / 2 - this.buttonWidth / 2 , navigationY)
                                    .size(this.buttonWidth, this.buttonHeight), ScreenTextures.BUTTON_EMPTY_TEXTURES, this::previousPage)
                    .label(() -> new TextComponent("Previous"), LabelTextStyle.shadowFromTextColor().center())
                    .layout(this.translateWorldSpatial()));
                    
        // Next button - positioned to the right of center
        this.addElement(new NineSliceButtonElement<>(Spatials.positionXY(0, navigationY)
                                    .size(this.buttonWidth, this.buttonHeight), ScreenTextures.BUTTON_EMPTY_TEXTURES, this::nextPage)
                    .label(() -> new TextComponent("Next"), LabelTextStyle.shadowFromTextColor().center())
                    .layout(this.getStandardLayout(this.controlWidth / 2 - this.buttonWidth / 2)));
        
        // Page indicator
        this.addElement(new LabelElement<>(Spatials.positionXY(0, navigationY + 5),
                (Supplier<Component>) () -> new TextComponent("Page " + (this.currentPage + 1) + " of " + this.totalPages),
                LabelTextStyle.shadowFromTextColor().center()).layout(this.getStandardLayout(0)));
        
        // Done button
        int bottomRowY = navigationY + this.buttonHeight + this.padding;
        
        // Done is 160 wide and shifted 80 left of center, so it sits centered; Next, above, starts
        // 140 - 40 = 100 right of center.
        this.addElement(new NineSliceButtonElement<>(
            Spatials.positionXY(0, bottomRowY).size(this.buttonWidth * 2, this.buttonHeight),
            ScreenTextures.BUTTON_EMPTY_TEXTURES,
            this::saveAndClose
        ).label(() -> new TextComponent("Done"), LabelTextStyle.shadowFromTextColor().center())
         .layout(this.getStandardLayout(-(this.buttonWidth * 2 / 2))));
    }
    
    /**
     * Blank or null text restores a copy of the full list and leaves currentPage alone; otherwise
     * the trimmed, lower-cased text is matched as a substring of each lower-cased display name, so
     * door matches Vault Door Open. The stream keeps the sorted order of allSoundEntries, and only
     * a non-blank filter resets the page to 0.
     */
    private void filterSounds(String filter) {
        if (filter == null || filter.trim().isEmpty()) {
            this.filteredSoundEntries = new ArrayList<>(this.allSoundEntries);
        } else {
            String normalizedFilter = filter.toLowerCase().trim();
            this.filteredSoundEntries = this.allSoundEntries.stream()
                .filter(entry -> entry.displayName().toLowerCase().contains(normalizedFilter))
                .collect(Collectors.toList());
            
            // Reset to first page when a filter is applied
            this.currentPage = 0;
        }
    }
    
    /**
     * Both page methods ignore presses at either end and rebuild only when the page actually
     * changes.
     */
    private void previousPage() {
        if (this.currentPage > 0) {
            this.currentPage--;
            this.refreshControls();
        }
    }
    
    private void nextPage() {
        if (this.currentPage < this.totalPages - 1) {
            this.currentPage++;
            this.refreshControls();
        }
    }
    
    private void playSound(SoundEvent soundEvent) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(soundEvent, 1.0F, 1.0F));
    }
    
    /**
     * Sets every entry to 1.0, including those hidden by the filter, in both the entries and
     * soundOptions, then rebuilds so the sliders show the new value; nothing is saved until the
     * screen closes.
     */
    private void resetAllVolumes() {
        for (SoundEntryInfo entry : this.allSoundEntries) {
            entry.volume = 1.0f;
            this.soundOptions.setVolume(entry.soundEvent, 1.0f);
        }
        this.refreshControls();
    }
    
    /**
     * Saves before switching screens, the same steps as the close override, so both ways of
     * leaving keep slider changes.
     */
    private void saveAndClose() {
        this.soundOptions.save();
        this.f_96541_.m_91152_(this.lastScreen);
    }
    
    /**
     * Lets callers give x as an offset from the horizontal center: the strategy adds half the
     * screen width plus xOffset. On a 400-wide screen, a label at -135 with offset 0 lands at x
     * 65.
     */
    @NotNull
    private ILayoutStrategy getStandardLayout(int xOffset) {
        // Offset horizontally from the screen center
        return (screen, gui, parent, world) -> world.translateXY(screen.width() / 2 + xOffset, 0);
    }
    
    /**
     * With a client and a level present the inherited m_7333_ background is used; otherwise the
     * overridden m_96626_ below draws the panel with offset 0. The background, the title and the
     * search box tick all happen once per frame before the super call, so whatever the super call
     * paints goes over them.
     */
    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            this.m_7333_(poseStack);
        } else {
            this.m_96626_(0);
        }
        
        // Draw the title centered horizontally
        this.m_93215_(poseStack, this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 16777215);
        
        // Tick the search box cursor
        this.searchBox.tickEditBox();
        
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
    }
    
    @Override
    protected void renderBackgroundFill(@NotNull PoseStack poseStack) {
        // Empty implementation to prevent the basic background fill from covering the drawn background
    }

    /**
     * After the inherited background, draws a quad from y 32 to height - 32 across the full width,
     * tinted 32/32/32 and tiled once per 32 pixels across, with pVOffset shifting v. Then two
     * four-pixel gradient bands fade from opaque black at y 32 and at height - 32 to transparent
     * toward the middle.
     */
    @Override
    public void m_96626_(int pVOffset) {
        super.m_96626_(pVOffset);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bufferbuilder = tesselator.m_85915_();
        RenderSystem.m_157427_(GameRenderer::m_172820_);
        RenderSystem.m_157456_(0, f_93096_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        bufferbuilder.m_5483_(0.0D, (double)f_96544_ - 32, 0.0D)
                .m_7421_(0.0F, (float)f_96544_ / 32 + (float)pVOffset)
                .m_6122_(32, 32, 32, 255)
                .m_5752_();
        bufferbuilder.m_5483_(f_96543_, (double)f_96544_ - 32, 0.0D)
                .m_7421_((float)f_96543_ / 32, (float)f_96544_ / 32 + (float)pVOffset)
                .m_6122_(32, 32, 32, 255)
                .m_5752_();
        bufferbuilder.m_5483_(f_96543_, 32.0D, 0.0D).m_7421_((float)f_96543_ / 32, (float)pVOffset)
                .m_6122_(32, 32, 32, 255).m_5752_();
        bufferbuilder.m_5483_(0.0D, 32.0D, 0.0D).m_7421_(0.0F, (float)pVOffset).m_6122_(32, 32, 32, 255)
                .m_5752_();
        tesselator.m_85914_();
        
        // Shadow gradients along the header and footer edges
        RenderSystem.m_69456_(515);
        RenderSystem.m_69465_();
        RenderSystem.m_69478_();
        RenderSystem.m_69416_(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);
        // Color blends by source alpha while the destination alpha is kept, so the alpha values on
        // the band vertices below produce the fade; these vertices carry only position and color.
        RenderSystem.m_69472_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Header band: alpha 0 at y 36 rising to 255 at y 32.
        bufferbuilder.m_5483_(0.0D, 36.0D, 0.0D).m_6122_(0, 0, 0, 0).m_5752_();
        bufferbuilder.m_5483_(f_96543_, 36.0D, 0.0D).m_6122_(0, 0, 0, 0).m_5752_();
        bufferbuilder.m_5483_(f_96543_, 32.0D, 0.0D).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_(0.0D, 32.0D, 0.0D).m_6122_(0, 0, 0, 255).m_5752_();
        // Footer band: alpha 255 at height - 32 falling to 0 at height - 36, mirroring the header.
        bufferbuilder.m_5483_(0.0D, (double)(f_96544_ - 32), 0.0D).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_(f_96543_, (double)(f_96544_ - 32), 0.0D).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_(f_96543_, (double)(f_96544_ - 36), 0.0D).m_6122_(0, 0, 0, 0).m_5752_();
        bufferbuilder.m_5483_(0.0D, (double)(f_96544_ - 36), 0.0D).m_6122_(0, 0, 0, 0).m_5752_();
        tesselator.m_85914_();
    }
    
    /**
     * Leaving through the close callback also saves and returns to lastScreen, matching the Done
     * button.
     */
    @Override
    public void m_7379_() {
        this.soundOptions.save();
        this.f_96541_.m_91152_(this.lastScreen);
    }
    
    // Forward text input events to the search box
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A key the search box consumes never reaches the super handler; only keys it declines
        // fall through.
        if (this.searchBox.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters follow the same rule: the search box sees them first and super gets
        // only the ones it declines.
        if (this.searchBox.m_5534_(codePoint, modifiers)) {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }
    
    /**
     * Data for one row: soundEvent and displayName are fixed, while volume is written by the
     * slider and resetAllVolumes and read by the slider's suppliers, so it holds the last value
     * this screen sent to soundOptions.
     */
    private static class SoundEntryInfo {
        final SoundEvent soundEvent;
        final String displayName;
        float volume;
        
        SoundEntryInfo(SoundEvent soundEvent, String displayName, float volume) {
            this.soundEvent = soundEvent;
            this.displayName = displayName;
            this.volume = volume;
        }
        
        /**
         * Used as the sort key in collectSoundEntries and as the text matched by filterSounds.
         */
        public String displayName() {
            return this.displayName;
        }
    }
}
