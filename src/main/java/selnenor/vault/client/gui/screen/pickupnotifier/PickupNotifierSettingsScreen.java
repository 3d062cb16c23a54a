/*
 * Builds a four-tab settings screen for item pickup notifications: display options, pinned item
 * counters, presets, and groups of item ids. Each tab builder adds components through the base
 * class, and every button callback changes a manager singleton or the shared options object and
 * then rebuilds or refreshes the current tab so it reflects the change. The Presets and Groups
 * tabs switch between a list and a detail view through the editingPreset and editingGroup fields,
 * which tab switches and the overridden m_7379_ clear. While a detail view is open, its name input
 * gets key and character events before the base class and is ticked whenever m_96624_ runs. The
 * nested UIItemGrid draws a group's items in a wrapping grid and removes the clicked one.
 */
package selnenor.vault.client.gui.screen.pickupnotifier;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.overlay.pickupnotifier.NotifierGroupManager;
import selnenor.vault.client.gui.overlay.pickupnotifier.NotifierPresetManager;
import selnenor.vault.client.gui.overlay.pickupnotifier.PinnedItemManager;
import selnenor.vault.client.gui.overlay.pickupnotifier.data.NotifierGroup;
import selnenor.vault.client.gui.overlay.pickupnotifier.data.NotifierPreset;
import selnenor.vault.client.gui.screen.custom.TabbedScreen;
import selnenor.vault.client.gui.screen.custom.UIColors;
import selnenor.vault.client.gui.screen.custom.component.UIButton;
import selnenor.vault.client.gui.screen.custom.component.UICard;
import selnenor.vault.client.gui.screen.custom.component.UIComponent;
import selnenor.vault.client.gui.screen.custom.component.UICycleButton;
import selnenor.vault.client.gui.screen.custom.component.UILabel;
import selnenor.vault.client.gui.screen.custom.component.UISlider;
import selnenor.vault.client.gui.screen.custom.component.UISpacer;
import selnenor.vault.client.gui.screen.custom.component.UITextInput;
import selnenor.vault.client.gui.screen.custom.component.UIToggle;
import selnenor.vault.init.ModOptions;
import selnenor.vault.options.types.PickupNotifierOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Settings screen for the pickup notifier, built on the TabbedScreen base class.
 */
public class PickupNotifierSettingsScreen extends TabbedScreen {
    /**
     * Non-null while the Groups tab shows one group's detail view instead of the group list;
     * buildGroupsTab checks it on every rebuild.
     */
    private NotifierGroup editingGroup = null;
    /**
     * Non-null while the Presets tab shows one preset's detail view; buildPresetsTab checks it on
     * every rebuild.
     */
    private NotifierPreset editingPreset = null;
    /**
     * Name field of whichever detail view is open, replaced by a fresh input on each detail
     * rebuild; null in list views so the key, character and tick hooks skip it.
     */
    private UITextInput nameInput = null;
    /**
     * Starts at -1, which matches no tab, so the first rebuildSelectedTab call clears editing
     * state and records the index.
     */
    private int lastTabIndex = -1; // Track tab changes for cleanup

    public PickupNotifierSettingsScreen(Screen lastScreen) {
        super(new TextComponent("Pickup Notifier"), lastScreen, 280, 400);
    }

    @Override
    protected void buildTabs() {
        // Tabs are registered in this order, so Options is the first entry and Groups the last.
        addTab("Options", this::buildOptionsTab);
        addTab("Pinned", this::buildPinnedTab);
        addTab("Presets", this::buildPresetsTab);
        addTab("Groups", this::buildGroupsTab);
    }

    /**
     * Clears the detail-view state only when selectedTabIndex differs from the last rebuilt tab,
     * so rebuilds triggered inside a tab, such as after a toggle, keep the open detail view, while
     * moving from Groups to Presets drops it. The reset happens before super.rebuildSelectedTab so
     * the tab builder already sees null fields and shows its list view.
     */
    @Override
    protected void rebuildSelectedTab() {
        // Clean up when switching tabs
        if (lastTabIndex != selectedTabIndex) {
            editingGroup = null;
            editingPreset = null;
            nameInput = null;
            lastTabIndex = selectedTabIndex;
        }
        super.rebuildSelectedTab();
    }

    // ======== Tab Builders ========

    private void buildOptionsTab() {
        // Fetched once per build; every lambda below captures this same object, mutates it and
        // passes it back to setValue so the change is stored, and the display getters read it to
        // show the current value.
        PickupNotifierOptions opts = ModOptions.PICKUP_NOTIFIER.getValue();

        // Display Mode
        addComponent(UICycleButton.of("Display Mode",
                () -> opts.getDisplayMode().displayName(),
                () -> {
                    // Cycles to the next display mode and stores the whole options object straight
                    // away; this screen has no separate save step.
                    opts.setDisplayMode(opts.getDisplayMode().cycle());
                    ModOptions.PICKUP_NOTIFIER.setValue(opts);
                }
        ).tooltip("Where the pickup notifier is shown (Everywhere/Vault Only/Off)"));

        // Preset
        addComponent(UICycleButton.of("Preset",
                this::getActivePresetName,
                this::cycleActivePreset
        ).tooltip("Select which preset to use for filtering notifications"));

        addComponent(UISpacer.small());

        // Display Settings
        addComponent(UILabel.section("Display Settings"));

        addComponent(UIToggle.builder("Show Name")
                .value(opts::shouldShowItemName, enabled -> {
                    opts.setShowItemName(enabled);
                    ModOptions.PICKUP_NOTIFIER.setValue(opts);
                })
                .tooltip("Show item names in the pickup notifier")
                .build());

        // Icon Position
        addComponent(UICycleButton.of("Icon Position",
                () -> {
                    // Formats the enum constant name with only its first letter upper case, so a
                    // constant named LEFT shows as Left.
                    String name = opts.getIconPosition().name();
                    return name.charAt(0) + name.substring(1).toLowerCase();
                },
                () -> {
                    opts.setIconPosition(opts.getIconPosition().cycle());
                    ModOptions.PICKUP_NOTIFIER.setValue(opts);
                }
        ).tooltip("Icon position and text alignment (Left/Right/Off)"));

        addComponent(UIToggle.builder("Show Rarity")
                .value(opts::shouldShowItemRarity, enabled -> {
                    opts.setShowItemRarity(enabled);
                    ModOptions.PICKUP_NOTIFIER.setValue(opts);
                })
                .tooltip("Show item rarity colors in the pickup notifier")
                .build());

        addComponent(UIToggle.builder("Show Amount")
                .value(opts::shouldShowItemAmount, enabled -> {
                    opts.setShowItemAmount(enabled);
                    ModOptions.PICKUP_NOTIFIER.setValue(opts);
                })
                .tooltip("Show item amounts in the pickup notifier")
                .build());

        addComponent(UISpacer.small());

        // Layout
        addComponent(UILabel.section("Layout"));

        // Only two states exist, so cycling is a plain boolean flip.
        addComponent(UICycleButton.of("New Item Position",
                () -> opts.isNewestOnBottom() ? "Bottom" : "Top",
                () -> {
                    opts.setNewestOnBottom(!opts.isNewestOnBottom());
                    ModOptions.PICKUP_NOTIFIER.setValue(opts);
                }
        ).tooltip("Where new items appear in the list"));

        // Slider position and duration are linked linearly over 20 to 180 ticks: position 0.5
        // stores 20 + 0.5 * 160 = 100, and a stored 100 reads back as (100 - 20) / 160 = 0.5. The
        // cast truncates, so position 0.3 stores 68. A stored duration outside that range reads
        // back as a position outside 0 to 1.
        addComponent(UISlider.of("Display Duration",
                () -> opts.getDisplayDuration() + " ticks",
                () -> (opts.getDisplayDuration() - 20.0f) / 160.0f,
                value -> {
                    int duration = (int)(20.0f + value * 160.0f);
                    opts.setDisplayDuration(duration);
                    ModOptions.PICKUP_NOTIFIER.setValue(opts);
                }
        ).tooltip("How long items are displayed before fading"));
    }

    /**
     * Lists pinned items with their tracked counts. The Pin Item button opens an
     * ItemSelectorScreen seeded with the current pinned ids; its callback pins every selected id
     * and rebuilds. The callback only pins, so leaving an already pinned item unselected in the
     * selector does not unpin it.
     */
    private void buildPinnedTab() {
        PinnedItemManager pinnedManager = PinnedItemManager.getInstance();

        // Pin Item button
        addComponent(UIButton.primary("+ Pin Item", () -> {
            Minecraft.m_91087_().m_91152_(new ItemSelectorScreen(
                    this,
                    selectedItems -> {
                        for (ResourceLocation itemId : selectedItems) {
                            pinnedManager.pinItem(itemId);
                        }
                        // Rebuilding from the callback refreshes this tab's list with the new
                        // pins.
                        rebuildSelectedTab();
                    },
                    pinnedManager.getPinnedItemIds()
            ));
        }));

        addComponent(UISpacer.small());

        // List of pinned items
        List<Map.Entry<ResourceLocation, Long>> pinnedItems = new ArrayList<>(pinnedManager.getAllPinnedItems().entrySet());

        // With nothing pinned only this label is added and the method stops.
        if (pinnedItems.isEmpty()) {
            addComponent(UILabel.section("No pinned items"));
            return;
        }

        // The number in the heading counts every map entry, including any whose id has no
        // registered item and is skipped by the loop below.
        addComponent(UILabel.section("Pinned Items (" + pinnedItems.size() + ")"));

        for (Map.Entry<ResourceLocation, Long> entry : pinnedItems) {
            ResourceLocation itemId = entry.getKey();
            long count = entry.getValue();
            // Ids missing from the Forge item registry get no card.
            Item item = ForgeRegistries.ITEMS.getValue(itemId);
            if (item == null) continue;

            String itemName = new ItemStack(item).m_41786_().getString();
            String subtitle = "Count: " + count;

            // Each card's action resets that item's count and its delete action unpins it; both
            // rebuild so the subtitle and heading stay current.
            addComponent(UICard.builder(itemName)
                    .subtitle(subtitle)
                    .action(UIColors.IconType.BACK, () -> {
                        pinnedManager.resetCount(itemId);
                        rebuildSelectedTab();
                    }, 0xFFFFC526)
                    .deleteAction(() -> {
                        pinnedManager.unpinItem(itemId);
                        rebuildSelectedTab();
                    })
                    .build());
        }
    }

    /**
     * Shows either the preset list or, when editingPreset is set, that preset's detail view.
     * Creating a preset stores it in editingPreset before rebuilding, so the new preset opens
     * straight into its detail view.
     */
    private void buildPresetsTab() {
        // If we're editing a preset, show preset detail view
        if (editingPreset != null) {
            buildPresetDetailView();
            return;
        }

        // Buttons
        addComponent(UIButton.primary("+ Create New Preset", () -> {
            editingPreset = NotifierPresetManager.getInstance().createPreset("New Preset");
            rebuildSelectedTab();
        }));

        // An empty clipboard does nothing, and the tab is rebuilt only when importPreset returns a
        // preset, so a failed import leaves the list as it was.
        addComponent(UIButton.secondary("Import from Clipboard", () -> {
            String clipboard = Minecraft.m_91087_().f_91068_.m_90876_();
            if (clipboard != null && !clipboard.isEmpty()) {
                NotifierPreset imported = NotifierPresetManager.getInstance().importPreset(clipboard);
                if (imported != null) {
                    rebuildSelectedTab();
                }
            }
        }));

        addComponent(UISpacer.small());

        // List presets
        List<NotifierPreset> presets = new ArrayList<>(NotifierPresetManager.getInstance().getAllPresets());

        // Each card captures its own preset, so the delete, share and open actions act on that
        // entry rather than on a list position.
        for (NotifierPreset preset : presets) {
            int groupCount = preset.getGroupIds().size();
            // Singular only for exactly one: 1 group, 0 groups, 3 groups.
            String subtitle = groupCount + " group" + (groupCount != 1 ? "s" : "");

            addComponent(UICard.builder(preset.getName())
                    .subtitle(subtitle)
                    .deleteAction(() -> {
                        NotifierPresetManager.getInstance().deletePreset(preset.getId());
                        rebuildSelectedTab();
                    })
                    .shareAction(() -> {
                        // The export is written to the same client field the import button reads,
                        // so an exported preset can be brought back with Import from Clipboard; a
                        // null export writes nothing.
                        String encoded = NotifierPresetManager.getInstance().exportPreset(preset.getId());
                        if (encoded != null) {
                            Minecraft.m_91087_().f_91068_.m_90911_(encoded);
                        }
                    })
                    .navigateAction(() -> {
                        // The navigate action and a click on the card both open the detail view
                        // the same way.
                        this.editingPreset = preset;
                        rebuildSelectedTab();
                    })
                    .onClick(() -> {
                        this.editingPreset = preset;
                        rebuildSelectedTab();
                    })
                    .build());
        }
    }

    /**
     * Edits the preset held in editingPreset: its name, and which groups it contains. Every group
     * known to NotifierGroupManager gets a card whose action toggles membership. The nameInput
     * created here is what the key, character and tick overrides forward to.
     */
    private void buildPresetDetailView() {
        if (editingPreset == null) return;

        // Name
        addComponent(UILabel.section("Name"));
        nameInput = UITextInput.of(
                editingPreset::getName,
                text -> {
                    // Each text change from the input renames the preset and saves it through the
                    // manager at once.
                    editingPreset.setName(text);
                    NotifierPresetManager.getInstance().updatePreset(editingPreset);
                }
        );
        addComponent(nameInput);

        addComponent(UISpacer.small());

        // Back button
        addComponent(UIButton.secondary("Back to Presets", () -> {
            // Clearing both fields returns the tab to the list view on the rebuild.
            editingPreset = null;
            nameInput = null;
            rebuildSelectedTab();
        }));

        addComponent(UISpacer.small());

        // Group toggles
        addComponent(UILabel.section("Groups"));

        List<NotifierGroup> allGroups = new ArrayList<>(NotifierGroupManager.getInstance().getAllGroups());

        for (NotifierGroup group : allGroups) {
            // Captured when the card is built; it stays accurate because every toggle rebuilds the
            // tab and recomputes it.
            boolean isIncluded = editingPreset.hasGroup(group.getId());
            String subtitle = group.getItemCount() + " items";

            addComponent(UICard.builder(group.getName())
                    .subtitle(subtitle)
                    .action(isIncluded ? UIColors.IconType.CHECK : UIColors.IconType.ADD, () -> {
                        // Flips membership based on the captured state, saves the preset, then
                        // rebuilds so the icon switches between CHECK and ADD.
                        if (isIncluded) {
                            editingPreset.removeGroup(group.getId());
                        } else {
                            editingPreset.addGroup(group.getId());
                        }
                        NotifierPresetManager.getInstance().updatePreset(editingPreset);
                        rebuildSelectedTab();
                    }, isIncluded ? 0xFF2ECC71 : 0xFFFFC526)
                    .build());
        }
    }

    /**
     * Mirrors buildPresetsTab for groups: the list view or, when editingGroup is set, the group
     * detail view. Cards here also carry an item preview built from the group's items.
     */
    private void buildGroupsTab() {
        // If we're editing a group, show group detail view
        if (editingGroup != null) {
            buildGroupDetailView();
            return;
        }

        // Buttons
        addComponent(UIButton.primary("+ Create New Group", () -> {
            editingGroup = NotifierGroupManager.getInstance().createGroup("New Group");
            rebuildSelectedTab();
        }));

        addComponent(UIButton.secondary("Import from Clipboard", () -> {
            String clipboard = Minecraft.m_91087_().f_91068_.m_90876_();
            if (clipboard != null && !clipboard.isEmpty()) {
                // Same rule as preset import: a blank clipboard or a null result leaves the list
                // untouched.
                NotifierGroup imported = NotifierGroupManager.getInstance().importGroup(clipboard);
                if (imported != null) {
                    rebuildSelectedTab();
                }
            }
        }));

        addComponent(UISpacer.small());

        // List groups
        List<NotifierGroup> groups = new ArrayList<>(NotifierGroupManager.getInstance().getAllGroups());

        for (NotifierGroup group : groups) {
            int itemCount = group.getItemCount();
            // A group with one item reads 1 item; any other count takes the plural.
            String subtitle = itemCount + " item" + (itemCount != 1 ? "s" : "");

            addComponent(UICard.builder(group.getName())
                    .subtitle(subtitle)
                    .itemPreview(group.getItems())
                    .deleteAction(() -> {
                        NotifierGroupManager.getInstance().deleteGroup(group.getId());
                        rebuildSelectedTab();
                    })
                    .shareAction(() -> {
                        // Copies the export out as the preset share does; nothing is written when
                        // the export is null.
                        String encoded = NotifierGroupManager.getInstance().exportGroup(group.getId());
                        if (encoded != null) {
                            Minecraft.m_91087_().f_91068_.m_90911_(encoded);
                        }
                    })
                    .navigateAction(() -> {
                        this.editingGroup = group;
                        rebuildSelectedTab();
                    })
                    .onClick(() -> {
                        this.editingGroup = group;
                        rebuildSelectedTab();
                    })
                    .build());
        }
    }

    /**
     * Edits the group in editingGroup: rename it, replace its items through the item selector,
     * clear them, or remove single items by clicking them in the grid. Every change is saved
     * through NotifierGroupManager.updateGroup right after the group is mutated.
     */
    private void buildGroupDetailView() {
        if (editingGroup == null) return;

        // Name
        addComponent(UILabel.section("Name"));
        nameInput = UITextInput.of(
                editingGroup::getName,
                text -> {
                    editingGroup.setName(text);
                    NotifierGroupManager.getInstance().updateGroup(editingGroup);
                }
        );
        addComponent(nameInput);

        addComponent(UISpacer.small());

        // Buttons
        addComponent(UIButton.primary("Modify Items", this::openItemSelector));

        addComponent(UIButton.secondary("Clear All", () -> {
            // Clears and saves before rebuilding, so the heading count and the grid both show zero
            // items.
            editingGroup.clearItems();
            NotifierGroupManager.getInstance().updateGroup(editingGroup);
            rebuildSelectedTab();
        }));

        addComponent(UIButton.secondary("Back to Groups", () -> {
            editingGroup = null;
            nameInput = null;
            rebuildSelectedTab();
        }));

        addComponent(UISpacer.small());

        // Items grid
        String itemsLabel = "Items (" + editingGroup.getItemCount() + ")";
        // The heading count is read once per build, so it changes only when the tab is built
        // again.
        addComponent(UILabel.section(itemsLabel));

        // The grid reports which id was clicked; the callback removes it, saves the group and asks
        // the base class to refresh the tab.
        addComponent(new UIItemGrid(editingGroup, itemId -> {
            editingGroup.removeItem(itemId);
            NotifierGroupManager.getInstance().updateGroup(editingGroup);
            refreshSelectedTab();
        }));
    }

    /**
     * Opens an ItemSelectorScreen with this screen as parent, seeded with the group's current
     * items. Its callback replaces the group's items with exactly the selection: it clears first,
     * adds each selected id, then saves, so items left unselected are dropped. Unlike the pinned
     * tab callback, it does not call rebuildSelectedTab itself.
     */
    private void openItemSelector() {
        if (editingGroup == null) return;

        Minecraft.m_91087_().m_91152_(new ItemSelectorScreen(
                this,
                selectedItems -> {
                    editingGroup.clearItems();
                    for (ResourceLocation itemId : selectedItems) {
                        editingGroup.addItem(itemId);
                    }
                    NotifierGroupManager.getInstance().updateGroup(editingGroup);
                },
                editingGroup.getItems()
        ));
    }

    // ======== Helper Methods ========

    private String getActivePresetName() {
        // A null active preset means no filtering, shown as None (Shows All Items).
        NotifierPreset activePreset = NotifierPresetManager.getInstance().getActivePreset();
        if (activePreset == null) {
            return "None (Shows All Items)";
        }
        return activePreset.getName();
    }

    /**
     * Steps the active preset through None, then each preset in getAllPresets order, then back to
     * None. With presets A, B and C: None goes to A, A to B, B to C, and C back to None. An active
     * id not found in the list also resets to None, and with no presets at all the active preset
     * is set to null.
     */
    private void cycleActivePreset() {
        List<NotifierPreset> presets = new ArrayList<>(NotifierPresetManager.getInstance().getAllPresets());
        String currentId = NotifierPresetManager.getInstance().getActivePresetId();

        if (presets.isEmpty()) {
            NotifierPresetManager.getInstance().setActivePreset(null);
            return;
        }

        if (currentId == null) {
            // Start from first preset
            NotifierPresetManager.getInstance().setActivePreset(presets.get(0).getId());
            return;
        }

        int currentIndex = -1;
        for (int i = 0; i < presets.size(); i++) {
            if (presets.get(i).getId().equals(currentId)) {
                currentIndex = i;
                break;
            }
        }

        // currentIndex stays -1 when the id was not found; both that case and the last index wrap
        // to None instead of reading past the end.
        if (currentIndex == -1 || currentIndex == presets.size() - 1) {
            // Wrap around to "None"
            NotifierPresetManager.getInstance().setActivePreset(null);
        } else {
            // Next preset
            NotifierPresetManager.getInstance().setActivePreset(presets.get(currentIndex + 1).getId());
        }
    }

    /**
     * A group being edited takes precedence over a preset, and with neither the fixed title is
     * used. The header reads the live name, so a rename applied by the name input appears here.
     */
    @Override
    protected String getHeaderTitle() {
        // Dynamic header based on what we're editing
        if (editingGroup != null) {
            return editingGroup.getName();
        } else if (editingPreset != null) {
            return editingPreset.getName();
        }
        return "Pickup Notifier";
    }

    /**
     * Offers the key to the open detail view's name input first; only when there is no input or it
     * does not handle the key does the base class receive it.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Let text inputs handle their keys first
        if (nameInput != null && nameInput.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Same order for typed characters: the name input sees them before the base class.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Let text inputs handle their characters first
        if (nameInput != null && nameInput.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Runs the base class first, then ticks the name input when a detail view has one.
     */
    @Override
    public void m_96624_() {
        super.m_96624_();

        // Tick the name input
        if (nameInput != null) {
            nameInput.tick();
        }
    }

    /**
     * Closes one level at a time: from a group or preset detail view it clears that field and
     * nameInput and rebuilds the list, and only from a list view does it fall through to the base
     * behaviour.
     */
    @Override
    public void m_7379_() {
        // If editing a group or preset, close that and go back
        if (editingGroup != null) {
            editingGroup = null;
            nameInput = null;
            rebuildSelectedTab();
        } else if (editingPreset != null) {
            editingPreset = null;
            nameInput = null;
            rebuildSelectedTab();
        } else {
            super.m_7379_();
        }
    }

    /**
     * Custom item grid component.
     */
    private static class UIItemGrid implements UIComponent {
        /**
         * The grid reads items from this group on every render, click, height and tooltip call, so
         * it shows the group's current contents without being rebuilt.
         */
        private final NotifierGroup group;
        /**
         * Receives the clicked item's id; when null, a click on an item is still consumed but
         * changes nothing.
         */
        private final Consumer<ResourceLocation> onItemRemoved;

        /**
         * Each cell is a 16 pixel item plus a 4 pixel gap, so columns and rows step by 20 pixels;
         * PADDING insets the grid from the background edge.
         */
        private static final int ITEM_SIZE = 16;
        private static final int ITEM_GAP = 4;
        private static final int PADDING = 8;
        private static final int MIN_HEIGHT = 40;
        private static final int ITEMS_PER_ROW = 8;
        /**
         * Width from the latest render, kept so getHeight, which receives no width, can use the
         * same column count; 0 until the first render.
         */
        private int lastWidth = 0;

        public UIItemGrid(NotifierGroup group, Consumer<ResourceLocation> onItemRemoved) {
            this.group = group;
            this.onItemRemoved = onItemRemoved;
        }

        @Override
        public void render(PoseStack poseStack, int x, int y, int width, int mouseX, int mouseY, Font font) {
            // Stored before getHeight is called so the background height matches this width's
            // column count.
            lastWidth = width;
            int height = getHeight();

            // Background
            UIColors.drawRoundedRect(poseStack, x, y, width, height, 6, 0xFF212121);

            List<ResourceLocation> items = new ArrayList<>(group.getItems());
            if (items.isEmpty()) {
                // Empty state
                font.m_92883_(poseStack, "No items added", x + PADDING, y + height / 2 - 4, 0xFF888888);
                return;
            }

            ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
            // Columns that fit inside the padding: at width 200 that is (200 - 16) / 20 = 9;
            // widths too narrow for one cell still get one column.
            int itemsPerRow = (width - PADDING * 2) / (ITEM_SIZE + ITEM_GAP);
            if (itemsPerRow < 1) itemsPerRow = 1;

            int renderX = x + PADDING;
            int renderY = y + PADDING;

            for (int i = 0; i < items.size(); i++) {
                ResourceLocation itemId = items.get(i);
                Item item = ForgeRegistries.ITEMS.getValue(itemId);
                // An unregistered id is skipped but keeps its index, so its cell stays empty and
                // positions match what mouseClicked and getTooltip compute from the same index.
                if (item == null) continue;

                ItemStack stack = new ItemStack(item);

                // A failure while drawing one stack is swallowed so the remaining items still
                // render.
                try {
                    // Index i fills the grid row by row: with 9 columns, item 11 lands in column
                    // 2, row 1, at offsets 40 and 20 from the padded corner.
                    int col = i % itemsPerRow;
                    int row = i / itemsPerRow;

                    int itemX = renderX + col * (ITEM_SIZE + ITEM_GAP);
                    int itemY = renderY + row * (ITEM_SIZE + ITEM_GAP);

                    itemRenderer.m_115123_(stack, itemX, itemY);
                } catch (Exception e) {
                    // Skip items that fail to render
                }
            }
        }

        /**
         * Maps the click back to a cell using the same column count as render, then reports that
         * item for removal. A click on an occupied cell returns true regardless of which mouse
         * button was used.
         */
        @Override
        public boolean mouseClicked(int x, int y, int width, double mouseX, double mouseY, int button) {
            List<ResourceLocation> items = new ArrayList<>(group.getItems());
            if (items.isEmpty()) return false;

            int itemsPerRow = (width - PADDING * 2) / (ITEM_SIZE + ITEM_GAP);
            if (itemsPerRow < 1) itemsPerRow = 1;

            int gridX = x + PADDING;
            int gridY = y + PADDING;

            // Clicks above or left of the padded corner hit nothing; the right and bottom edges
            // are bounded only by the column and index checks below.
            if (mouseX < gridX || mouseY < gridY) return false;

            // Division floors each offset, so the gap after a cell counts as part of it: offsets
            // 45 and 25 give column 2 and row 1, which with 9 columns is index 1 * 9 + 2 = 11.
            int col = (int)((mouseX - gridX) / (ITEM_SIZE + ITEM_GAP));
            int row = (int)((mouseY - gridY) / (ITEM_SIZE + ITEM_GAP));

            // Without this check a click in the right padding would map to an index in the
            // following row.
            if (col >= itemsPerRow) return false;

            int index = row * itemsPerRow + col;
            // Clicks past the last item, including empty cells in the final row, are not consumed.
            if (index >= 0 && index < items.size()) {
                ResourceLocation itemId = items.get(index);
                if (onItemRemoved != null) {
                    onItemRemoved.accept(itemId);
                }
                return true;
            }

            return false;
        }

        @Override
        public int getHeight() {
            int itemCount = group.getItemCount();
            if (itemCount == 0) {
                return MIN_HEIGHT;
            }

            // Rows round up over the columns that fit the last rendered width (8 before the first
            // render), so 9 items in 8 columns give 2 rows and a height of 16 + 2 * 20 - 4 = 52.
            // An empty group keeps MIN_HEIGHT so the empty-state text has room.
            int perRow = lastWidth > 0 ? Math.max(1, (lastWidth - PADDING * 2) / (ITEM_SIZE + ITEM_GAP)) : ITEMS_PER_ROW;
            int rows = (itemCount + perRow - 1) / perRow;
            return PADDING * 2 + rows * (ITEM_SIZE + ITEM_GAP) - ITEM_GAP;
        }

        /**
         * Hit-tests exactly as mouseClicked does and returns the hovered item's display name as a
         * one-line tooltip, or null when no item is under the cursor or its id is unregistered.
         */
        @Override
        public List<Component> getTooltip(int x, int y, int width, double mouseX, double mouseY) {
            List<ResourceLocation> items = new ArrayList<>(group.getItems());
            if (items.isEmpty()) return null;

            int itemsPerRow = (width - PADDING * 2) / (ITEM_SIZE + ITEM_GAP);
            if (itemsPerRow < 1) itemsPerRow = 1;

            int gridX = x + PADDING;
            int gridY = y + PADDING;

            if (mouseX < gridX || mouseY < gridY) return null;

            int col = (int)((mouseX - gridX) / (ITEM_SIZE + ITEM_GAP));
            int row = (int)((mouseY - gridY) / (ITEM_SIZE + ITEM_GAP));

            if (col >= itemsPerRow) return null;

            int index = row * itemsPerRow + col;
            if (index >= 0 && index < items.size()) {
                ResourceLocation itemId = items.get(index);
                Item item = ForgeRegistries.ITEMS.getValue(itemId);
                if (item != null) {
                    ItemStack stack = new ItemStack(item);
                    return List.of(stack.m_41786_());
                }
            }

            return null;
        }
    }
}
