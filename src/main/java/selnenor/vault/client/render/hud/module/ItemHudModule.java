/*
 * Draws one worn item on the HUD: the stack from a supplier, with the indicator its element option
 * asks for (durability/uses bar, a number of uses or durability left, a percentage, or nothing).
 * Position, size, indicator, text position and when to show all live in one
 * InventoryHudElementOptions option, read fresh each frame. With no item the module draws nothing,
 * except in edit mode where the empty slot still takes its 16x16 space.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.hud.piece.HudWornGear;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.options.VaultOption;
import selnenor.vault.options.types.InventoryHudElementOptions;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only the stack supplier and the option. Every read goes through option.getValue(), and
 * every change is written back with option.setValue().
 */
public class ItemHudModule extends AbstractHudModule<ModuleRenderContext> {

    private static final int ITEM_SIZE = 16;
    private static final int TEXT_GAP = 2;
    private static final int TEXT_RGB = 0xFFFFFF;

    private final Supplier<ItemStack> stackSupplier;
    private final VaultOption<InventoryHudElementOptions> option;

    public ItemHudModule(String key, Supplier<ItemStack> stackSupplier, VaultOption<InventoryHudElementOptions> option) {
        // titleOf runs twice here. The description lowercases the whole title, so a key
        // "chest_plate" gives the title "Chest Plate" and "Shows the worn chest plate and how much
        // of it is left."
        super(key, titleOf(key), "Shows the worn " + titleOf(key).toLowerCase() + " and how much of it is left.");
        this.stackSupplier = stackSupplier;
        this.option = option;
    }

    /**
     * Splits on '_' and upper-cases only the first letter of each word, leaving the rest as typed.
     * Empty pieces from doubled, leading or trailing underscores are dropped, so "_left__ring"
     * gives "Left Ring".
     */
    private static String titleOf(String key) {
        StringBuilder out = new StringBuilder();
        for (String word : key.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    public VaultOption<InventoryHudElementOptions> getOption() {
        return this.option;
    }

    protected ItemStack getStack() {
        ItemStack stack = this.stackSupplier.get();
        // A null from the supplier is replaced with a static ItemStack, so renderModule, isHidden
        // and getSettings never check for null.
        return stack == null ? ItemStack.f_41583_ : stack;
    }

    @Override
    protected void renderModule(ModuleRenderContext context) {
        ItemStack stack = this.getStack();
        if (stack.m_41619_()) {
            return;
        }
        PoseStack poseStack = context.getPoseStack();
        InventoryHudElementOptions opts = this.option.getValue();
        // The item sits at the module origin, and drawText places the text relative to that 16 by
        // 16 box.
        InventoryHudHelper.renderScaledGuiItem(poseStack, stack, 0, 0, false);

        InventoryHudElementOptions.Indicator indicator = opts.getIndicator();
        // A null indicator is treated like NONE: the item is drawn with no extra mark.
        if (indicator == null || indicator == InventoryHudElementOptions.Indicator.NONE) {
            return;
        }
        // BAR never falls through to text. It returns even when the stack check skips the bar.
        if (indicator == InventoryHudElementOptions.Indicator.BAR) {
            if (stack.m_150947_()) {
                InventoryHudHelper.renderUsesBar(poseStack, stack, 0, 0, 1.0F);
            }
            return;
        }
        String text = indicatorText(stack, indicator);
        if (text != null) {
            drawText(poseStack, text, opts.getTextPosition());
        }
    }

    /**
     * NUMBER shows the vault uses left, or else the durability left; PERCENTAGE shows the share
     * left. Items with neither uses nor durability get no text.
     */
    private static String indicatorText(ItemStack stack, InventoryHudElementOptions.Indicator indicator) {
        // A negative usesLeft means the item has no vault uses. NUMBER then falls back to the
        // second stack value minus the first. For example, 250 and 40 give "210".
        int usesLeft = HudWornGear.usesLeft(stack);
        if (indicator == InventoryHudElementOptions.Indicator.NUMBER) {
            if (usesLeft >= 0) {
                return String.valueOf(usesLeft);
            }
            return stack.m_41763_() ? String.valueOf(stack.m_41776_() - stack.m_41773_()) : null;
        }
        // For PERCENTAGE the share is rounded to a whole percent, so a share of 0.376 becomes
        // "38%". An item with no uses and no durability gets no text.
        if (usesLeft < 0 && !stack.m_41763_()) {
            return null;
        }
        return Math.round(HudWornGear.share(stack) * 100.0F) + "%";
    }

    /**
     * Text 12 pixels wide with a line height of 9 lands as follows. RIGHT is at (18, 3) and LEFT
     * at (-14, 3). BELOW is at (2, 18) and ABOVE at (2, -11). ONTOP is at (4, 8), which puts it
     * inside the item's bottom-right corner.
     */
    private static void drawText(PoseStack poseStack, String text, InventoryHudElementOptions.Position position) {
        Font font = Minecraft.m_91087_().f_91062_;
        int width = font.m_92895_(text);
        int x;
        int y;
        // A null position falls to the default branch, so it draws like RIGHT.
        switch (position == null ? InventoryHudElementOptions.Position.RIGHT : position) {
            case LEFT -> {
                x = -width - TEXT_GAP;
                y = (ITEM_SIZE - font.f_92710_) / 2;
            }
            case BELOW -> {
                x = (ITEM_SIZE - width) / 2;
                y = ITEM_SIZE + TEXT_GAP;
            }
            case ABOVE -> {
                x = (ITEM_SIZE - width) / 2;
                y = -font.f_92710_ - TEXT_GAP;
            }
            case ONTOP -> {
                x = ITEM_SIZE - width;
                y = ITEM_SIZE - font.f_92710_ + 1;
            }
            default -> {
                x = ITEM_SIZE + TEXT_GAP;
                y = (ITEM_SIZE - font.f_92710_) / 2;
            }
        }
        poseStack.m_85836_();
        // Lifts the text 200 above the depth the item is drawn at, so it shows over the item. The
        // push and pop keep this shift local to the text.
        poseStack.m_85837_(0, 0, InventoryHudHelper.GUI_ITEM_DEPTH + 200.0F);
        // The RGB value is given a full alpha byte.
        font.m_92750_(poseStack, text, x, y, 0xFF000000 | TEXT_RGB);
        poseStack.m_85849_();
    }

    /**
     * Hidden when there is nothing worn, when the display mode is NEVER, or when a durability mode
     * is chosen and the item still has more than 25% (low) or 10% (very low) left.
     */
    @Override
    public boolean isHidden(ModuleRenderContext context) {
        // NEVER is checked first, so the supplier is not called for a module that is switched off.
        InventoryHudElementOptions.DisplayMode mode = this.option.getValue().getDisplayMode();
        if (mode == InventoryHudElementOptions.DisplayMode.NEVER) {
            return true;
        }
        ItemStack stack = this.getStack();
        if (stack.m_41619_()) {
            return true;
        }
        // A share of exactly LOW_SHARE still shows. Only a share strictly above the limit hides
        // the item.
        if (mode == InventoryHudElementOptions.DisplayMode.DURABILITY_LOW) {
            return HudWornGear.share(stack) > HudWornGear.LOW_SHARE;
        }
        if (mode == InventoryHudElementOptions.DisplayMode.DURABILITY_VERY_LOW) {
            return HudWornGear.share(stack) > HudWornGear.VERY_LOW_SHARE;
        }
        return false;
    }

    @Override
    protected int baseWidth(ModuleRenderContext context) {
        // The size is fixed and does not depend on the stack. Even with no item, the slot keeps
        // its 16 by 16 area for edit mode.
        return ITEM_SIZE;
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        return ITEM_SIZE;
    }

    @Override
    public HudPosition getPosition() {
        return this.option.getValue().getHudPosition();
    }

    @Override
    public void setPosition(HudPosition pos) {
        // The value is changed in place and then passed to setValue. This is the same read,
        // modify, write-back used by every setter in this class.
        InventoryHudElementOptions opts = this.option.getValue();
        opts.setHudPosition(pos);
        this.option.setValue(opts);
    }

    @Override
    public float getScale() {
        return this.option.getValue().getSize();
    }

    @Override
    public void resetToDefaultPosition() {
        // Only position and size go back to their defaults. The indicator, text position and
        // display mode keep their current values.
        InventoryHudElementOptions def = this.option.getDefaultValue();
        InventoryHudElementOptions cur = this.option.getValue();
        cur.setHudPosition(def.getHudPosition());
        cur.setSize(def.getSize());
        this.option.setValue(cur);
    }

    @Override
    public List<ModuleSetting> getSettings() {
        // All three settings work on this one value, captured when the list is built, and each
        // writes it back with setValue.
        InventoryHudElementOptions opts = this.option.getValue();
        // Fixed when the list is built from the stack worn at that moment. The indicator cycle
        // receives it on every click.
        boolean usesItem = HudWornGear.usesLeft(this.getStack()) >= 0;
        return List.of(
                new ToggleButtonSetting(
                        "indicator",
                        new TextComponent("Indicator"),
                        new TextComponent("How the durability or uses left are shown."),
                        () -> opts.getIndicator() == null ? "NONE" : opts.getIndicator().name(),
                        () -> {
                            InventoryHudElementOptions.Indicator current = opts.getIndicator() == null
                                    ? InventoryHudElementOptions.Indicator.NONE : opts.getIndicator();
                            // A null indicator is cycled as if it were NONE.
                            opts.setIndicator(current.cycle(usesItem));
                            this.option.setValue(opts);
                        }
                ),
                new ToggleButtonSetting(
                        "text_position",
                        new TextComponent("Text Position"),
                        new TextComponent("Where the number or percentage is drawn."),
                        () -> opts.getTextPosition().getSerializedName(),
                        () -> {
                            opts.setTextPosition(opts.getTextPosition().next());
                            this.option.setValue(opts);
                        }
                ),
                new SliderSetting(
                        "size",
                        new TextComponent("Size"),
                        new TextComponent("Controls the size of the item."),
                        () -> new TextComponent("Size"),
                        () -> opts.getSize() - 0.5F,
                        value -> {
                            opts.setSize(value + 0.5F);
                            this.option.setValue(opts);
                        }
                )
        );
    }
}
