/*
 * Client-side helpers and Forge event handlers for container screens that carry vault equipment
 * slots. They draw the vault inventory background and player model, move or hide the vanilla
 * recipe button, and draw slot frames for the compact layout. They also pulse a highlight over
 * equipment slots that accept the carried stack, handle right-clicks that use worn items or equip
 * potions, label empty equipment slots, and send the inventory layout style to the server. The
 * only shared state is the three static slotHint fields. They cache the slot list between
 * foreground draws.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.EquippedItemActions;
import selnenor.vault.client.gui.screen.player.StatisticsElementContainerScreen;
import selnenor.vault.container.InventoryLayoutStyle;
import selnenor.vault.container.VaultInventoryLayout;
import selnenor.vault.container.slot.VaultEquipmentSlot;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.integration.curios.VaultCuriosSlots;
import selnenor.vault.network.message.ServerboundInventoryLayoutStyleMessage;
import selnenor.vault.util.SidedHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.client.gui.CuriosScreen;
import top.theillusivec4.curios.common.inventory.CosmeticCurioSlot;
import top.theillusivec4.curios.common.inventory.CurioSlot;

@Mod.EventBusSubscriber(modid = "the_vault", value = Dist.CLIENT)
public final class VaultInventoryScreenLayout {

    /**
     * Drawn 176 wide by 184 tall, and the same sizes are passed as the texture's full dimensions,
     * so the whole image is used at its own scale.
     */
    private static final ResourceLocation BACKGROUND_TEXTURE =
        VaultMod.id("textures/gui/player_inventory.png");
    private static final int BACKGROUND_WIDTH = 176;
    private static final int PLAYER_MODEL_SCALE = 30;
    /**
     * Subtracted from the model anchor's y before the mouse y, so the vertical offset is measured
     * from a point 50 pixels above the anchor rather than from the anchor itself.
     */
    private static final int PLAYER_MODEL_EYE_OFFSET = 50;

    /**
     * These four values identify the vanilla recipe-book button by exact size and position.
     * moveRecipeButton only touches an ImageButton that matches all four.
     */
    private static final int VANILLA_RECIPE_BUTTON_X = 104;
    private static final int VANILLA_RECIPE_BUTTON_Y_FROM_CENTER = -22;
    private static final int RECIPE_BUTTON_WIDTH = 20;
    private static final int RECIPE_BUTTON_HEIGHT = 18;

    private static final String CURIOS_SLOT_NAME_KEY = "curios.identifier.";
    private static final String UNLOCKS_AT_LEVEL_KEY = "the_vault.equipment_slot.unlocks_at_level";

    private static final int SLOT_ITEM_SIZE = 16;

    /**
     * Grows the 16-pixel slot by one pixel on each side, into an 18-pixel square, both for the
     * hint outline and for right-click hit testing.
     */
    private static final int SLOT_HOVER_MARGIN = 1;

    private static final ResourceLocation VANILLA_INVENTORY_TEXTURE =
        ResourceLocation.withDefaultNamespace("textures/gui/container/inventory.png");
    /**
     * Source position of an 18-pixel slot frame inside the 256 by 256 vanilla inventory texture.
     */
    private static final int VANILLA_SLOT_FRAME_U = 76;
    private static final int VANILLA_SLOT_FRAME_V = 61;
    private static final int SLOT_FRAME_SIZE = 18;

    private static final int SLOT_HINT_RGB = 0xFFE58A;

    /**
     * Length of one full pulse cycle, in milliseconds.
     */
    private static final double SLOT_HINT_PULSE_MS = 1400;

    private static final float SLOT_HINT_OUTLINE_ALPHA_MIN = 0.55F;

    private static final float SLOT_HINT_FILL_ALPHA = 0.28F;

    /**
     * The three slotHint fields hold the last result of slotsTakingCarried and are compared by
     * reference. The list is reused only while the very same carried stack object and screen
     * object come back.
     */
    @Nullable
    private static ItemStack slotHintCarried;

    @Nullable
    private static AbstractContainerScreen<?> slotHintScreen;

    private static List<Slot> slotHintSlots = List.of();

    private VaultInventoryScreenLayout() {
    }

    /**
     * Draws the vault background at the screen origin, then the player model anchored at (52, 75)
     * inside it. The model's look arguments are the anchor minus the mouse. With screenLeft 100
     * the anchor x is 152, so a mouse at x 200 passes -48.
     */
    public static void renderBackground(
        PoseStack poseStack,
        int screenLeft,
        int screenTop,
        float mouseX,
        float mouseY,
        LivingEntity player
    ) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, BACKGROUND_TEXTURE);
        GuiComponent.m_93133_(
            poseStack,
            screenLeft,
            screenTop,
            0.0F,
            0.0F,
            BACKGROUND_WIDTH,
            184,
            BACKGROUND_WIDTH,
            184
        );

        int modelX = screenLeft + 52;
        int modelY = screenTop + 75;
        InventoryScreen.m_98850_(
            modelX,
            modelY,
            PLAYER_MODEL_SCALE,
            (modelX - mouseX),
            (modelY - PLAYER_MODEL_EYE_OFFSET) - mouseY,
            player
        );
    }

    /**
     * Looks for the recipe button at its vanilla place, with y at height/2 - 22. For a 240-high
     * screen that is y 98. In compact style it sets f_93624_ to false; otherwise it calls m_94278_
     * with guiLeft+109 and guiTop+58. Matching needs the vanilla position, so a button that was
     * already moved is not matched again. Without a local player nothing changes.
     */
    public static void moveRecipeButton(AbstractContainerScreen<?> screen) {
        LocalPlayer player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        boolean compact = VaultInventoryLayout.getStyle(player).isCompact();
        int vanillaX = screen.getGuiLeft() + VANILLA_RECIPE_BUTTON_X;
        int vanillaY = (screen.f_96544_ / 2) + VANILLA_RECIPE_BUTTON_Y_FROM_CENTER;

        for (GuiEventListener child : screen.m_6702_()) {
            if (!(child instanceof ImageButton button)) {
                continue;
            }
            if (button.m_5711_() != RECIPE_BUTTON_WIDTH
                || button.m_93694_() != RECIPE_BUTTON_HEIGHT
                || button.f_93620_ != vanillaX
                || button.f_93621_ != vanillaY) {
                continue;
            }

            if (compact) {
                button.f_93624_ = false;
            } else {
                button.m_94278_(screen.getGuiLeft() + 109, screen.getGuiTop() + 58);
            }
        }
    }

    /**
     * The -1 offsets let each 18-pixel frame surround the 16-pixel slot at spot.x, spot.y.
     */
    public static void drawCompactEquipmentSlotFrames(PoseStack poseStack, int screenLeft, int screenTop) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, VANILLA_INVENTORY_TEXTURE);

        for (VaultInventoryLayout.EquipmentSpot spot : VaultInventoryLayout.COMPACT_EQUIPMENT_SPOTS) {
            GuiComponent.m_93133_(
                poseStack,
                screenLeft + spot.x() - 1,
                screenTop + spot.y() - 1,
                VANILLA_SLOT_FRAME_U,
                VANILLA_SLOT_FRAME_V,
                SLOT_FRAME_SIZE,
                SLOT_FRAME_SIZE,
                256,
                256
            );
        }
    }

    /**
     * Runs on each foreground draw of any container screen. It returns early when the SLOT_HINTS
     * option is off, on the creative inventory, when m_41619_ is true for the carried stack, or
     * when no equipment slot accepts it.
     */
    @SubscribeEvent
    public static void highlightSlotsForCarriedGear(ContainerScreenEvent.DrawForeground event) {
        AbstractContainerScreen<?> screen = event.getContainerScreen();
        ItemStack carried = screen.m_6262_().m_142621_();
        if (!ModOptions.SLOT_HINTS.getValue().booleanValue()
            || screen instanceof CreativeModeInventoryScreen
            || carried.m_41619_()) {
            return;
        }

        List<Slot> hintedSlots = slotsTakingCarried(screen, carried);
        if (hintedSlots.isEmpty()) {
            return;
        }

        // The argument is the phase through the current 1400 ms cycle, scaled to 0..2π. At 350 ms
        // past a cycle start it is π/2. The fill alpha is SLOT_HINT_FILL_ALPHA times wave, so the
        // fill follows the same rhythm as the outline.
        float wave = 0.5F + 0.5F * Mth.m_14031_(
            (float) (Util.m_137550_() % SLOT_HINT_PULSE_MS / SLOT_HINT_PULSE_MS * Math.PI * 2));
        float outlineAlpha = Mth.m_14179_(wave, SLOT_HINT_OUTLINE_ALPHA_MIN, 1.0F);
        int outline = argb(outlineAlpha, SLOT_HINT_RGB);
        int fill = argb(SLOT_HINT_FILL_ALPHA * wave, SLOT_HINT_RGB);
        PoseStack poseStack = event.getPoseStack();

        // Each slot gets a 16-pixel fill at its own position, then a 1-pixel outline on the
        // 18-pixel square around it. For a slot at (8, 8) the fill spans 8..24 and the outline
        // square spans 7..25. The top and bottom strips run full width, and the side strips fit
        // between them so no corner is drawn twice.
        for (Slot slot : hintedSlots) {
            int left = slot.f_40220_ - SLOT_HOVER_MARGIN;
            int top = slot.f_40221_ - SLOT_HOVER_MARGIN;
            int right = slot.f_40220_ + SLOT_ITEM_SIZE + SLOT_HOVER_MARGIN;
            int bottom = slot.f_40221_ + SLOT_ITEM_SIZE + SLOT_HOVER_MARGIN;

            GuiComponent.m_93172_(poseStack,
                slot.f_40220_, slot.f_40221_,
                slot.f_40220_ + SLOT_ITEM_SIZE, slot.f_40221_ + SLOT_ITEM_SIZE, fill);

            GuiComponent.m_93172_(poseStack, left, top, right, top + 1, outline);
            GuiComponent.m_93172_(poseStack, left, bottom - 1, right, bottom, outline);
            GuiComponent.m_93172_(poseStack, left, top + 1, left + 1, bottom - 1, outline);
            GuiComponent.m_93172_(poseStack, right - 1, top + 1, right, bottom - 1, outline);
        }
    }

    /**
     * Collects the menu's VaultEquipmentSlot entries that pass m_6659_, are not parked at x -2000
     * or below, and accept the stack through m_5857_. It then stores the result with its stack and
     * screen in the cache fields. On a cache hit the stored list comes back without rescanning, so
     * acceptance is not rechecked while the same stack object stays carried on the same screen.
     */
    private static List<Slot> slotsTakingCarried(AbstractContainerScreen<?> screen, ItemStack carried) {
        if (carried == slotHintCarried && screen == slotHintScreen) {
            return slotHintSlots;
        }

        List<Slot> slots = new ArrayList<>();
        for (Slot slot : screen.m_6262_().f_38839_) {
            if (!(slot instanceof VaultEquipmentSlot)) {
                continue;
            }
            if (!slot.m_6659_() || slot.f_40220_ <= -2000) {
                continue;
            }
            if (slot.m_5857_(carried)) {
                slots.add(slot);
            }
        }
        slotHintCarried = carried;
        slotHintScreen = screen;
        slotHintSlots = slots;
        return slots;
    }

    /**
     * Puts a 0..1 alpha into the top byte above the low 24 bits of rgb. The rounded alpha is
     * passed to m_14045_ with bounds 0 and 255. Example: alpha 0.5 with 0xFFE58A gives
     * round(127.5) = 128, so the result is 0x80FFE58A.
     */
    private static int argb(float alpha, int rgb) {
        return (Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Expects creative entry i to correspond to player-menu entry i, and removes each creative
     * entry whose counterpart is a VaultEquipmentSlot. Only the shared prefix is checked; sizes 46
     * and 50 give indices 45 down to 0. Walking backwards keeps each removal from shifting entries
     * not yet visited.
     */
    public static void removeEquipmentSlotsFromCreative(List<Slot> creativeSlots, List<Slot> playerMenuSlots) {
        int wrappedSlotCount = Math.min(creativeSlots.size(), playerMenuSlots.size());
        for (int index = wrappedSlotCount - 1; index >= 0; index--) {
            if (playerMenuSlots.get(index) instanceof VaultEquipmentSlot) {
                creativeSlots.remove(index);
            }
        }
    }

    /**
     * Acts only on button 1 over a container screen, with a local player and with m_41619_ true
     * for the carried stack. A worn slot under the mouse takes priority: the click is cancelled
     * only if useWornItem reports success, and either way no potion equip is tried. Otherwise an
     * active, inventory-backed slot on a screen accepted by equipsPotionsOnRightClick may equip a
     * potion, using the slot's m_150661_ value, and the click is cancelled on success.
     */
    @SubscribeEvent
    public static void useWornItemOnRightClick(ScreenEvent.MouseClickedEvent.Pre event) {
        if (event.getButton() != 1
            || !(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }

        LocalPlayer player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player == null || !screen.m_6262_().m_142621_().m_41619_()) {
            return;
        }

        Optional<Slot> wornSlot = findWornItemSlotAt(screen, event.getMouseX(), event.getMouseY());
        if (wornSlot.isPresent()) {
            if (EquippedItemActions.useWornItem(player, wornSlot.get().m_7993_())) {
                event.setCanceled(true);
            }
            return;
        }

        Slot slot = screen.getSlotUnderMouse();
        if (slot != null && equipsPotionsOnRightClick(screen)
            && slot.f_40218_ instanceof Inventory
            && slot.m_6659_()
            && EquippedItemActions.equipPotionFromInventory(slot.m_7993_(), slot.m_150661_())) {
            event.setCanceled(true);
        }
    }

    private static boolean equipsPotionsOnRightClick(AbstractContainerScreen<?> screen) {
        return screen instanceof InventoryScreen
            || screen instanceof CuriosScreen
            || screen instanceof StatisticsElementContainerScreen;
    }

    /**
     * Worn slots are VaultEquipmentSlot and CurioSlot, excluding CosmeticCurioSlot, and each must
     * also pass m_6659_ and m_6657_. The mouse is made relative to the GUI origin and tested
     * against the square from x-1 inclusive to x+17 exclusive. With guiLeft 100, slot x 80 and
     * mouse x 179.5, screenX is 79.5, which is a hit. The first match in menu order wins.
     */
    private static Optional<Slot> findWornItemSlotAt(AbstractContainerScreen<?> screen, double mouseX, double mouseY) {
        double screenX = mouseX - screen.getGuiLeft();
        double screenY = mouseY - screen.getGuiTop();
        for (Slot slot : screen.m_6262_().f_38839_) {
            boolean wornItemSlot = slot instanceof VaultEquipmentSlot
                || (slot instanceof CurioSlot && !(slot instanceof CosmeticCurioSlot));
            if (wornItemSlot && slot.m_6659_() && slot.m_6657_()
                && screenX >= slot.f_40220_ - SLOT_HOVER_MARGIN
                && screenX < slot.f_40220_ + SLOT_ITEM_SIZE + SLOT_HOVER_MARGIN
                && screenY >= slot.f_40221_ - SLOT_HOVER_MARGIN
                && screenY < slot.f_40221_ + SLOT_ITEM_SIZE + SLOT_HOVER_MARGIN) {
                return Optional.of(slot);
            }
        }
        return Optional.empty();
    }

    /**
     * The style is applied locally first, so the layout changes even when nothing is sent. The
     * server message goes out only when minecraft and its m_91403_ are both non-null.
     */
    public static void onLayoutStyleChanged(InventoryLayoutStyle style) {
        VaultInventoryLayout.setLocalPlayerStyle(style);

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null && minecraft.m_91403_() != null) {
            ModNetwork.sendToServer(new ServerboundInventoryLayoutStyleMessage(style));
        }
    }

    /**
     * Sends the stored INVENTORY_LAYOUT_STYLE option on each login, so the server has the style
     * without waiting for the player to change it.
     */
    @SubscribeEvent
    public static void sendLayoutStyleOnLogin(ClientPlayerNetworkEvent.LoggedInEvent event) {
        ModNetwork.sendToServer(new ServerboundInventoryLayoutStyleMessage(
            ModOptions.INVENTORY_LAYOUT_STYLE.getValue()));
    }

    /**
     * After a container screen draws, shows a tooltip for the VaultEquipmentSlot under the mouse.
     * This happens only when m_6657_ is false for that slot and m_41619_ is true for the carried
     * stack. The first line is the translation of the slot's curios identifier.
     */
    @SubscribeEvent
    public static void nameEmptyEquipmentSlot(ScreenEvent.DrawScreenEvent.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        if (!(screen.getSlotUnderMouse() instanceof VaultEquipmentSlot slot)) {
            return;
        }
        if (slot.m_6657_() || !screen.m_6262_().m_142621_().m_41619_()) {
            return;
        }

        List<Component> lines = new ArrayList<>();
        lines.add(new TranslatableComponent(CURIOS_SLOT_NAME_KEY + slot.getCuriosIdentifier()));
        Player player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        // If the identifier has an unlock level and the local player's vault level is below it, a
        // blank line and a red unlock notice with the level follow. Unlock level 10 with player
        // level 7 gives three lines; at level 10 or above only the name shows. A null player also
        // gets only the name.
        VaultCuriosSlots.findUnlockLevel(slot.getCuriosIdentifier()).ifPresent(level -> {
            if (player != null && SidedHelper.getVaultLevel(player) < level) {
                lines.add(TextComponent.f_131282_);
                lines.add(new TranslatableComponent(UNLOCKS_AT_LEVEL_KEY, level)
                    .m_130940_(ChatFormatting.RED));
            }
        });
        screen.m_96597_(event.getPoseStack(), lines, event.getMouseX(), event.getMouseY());
    }
}
