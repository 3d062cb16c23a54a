/*
 * Draws a ten-slot radial wheel, nine colored marker slots plus one cancel slot, and sends the
 * chosen color slot to the server as a place-marker message. Each render recomputes hoveredSlot
 * from the mouse position. The key handler reuses that stored value, while a left click recomputes
 * the slot from its own coordinates. Visual indexes 0-9 pass through visualIndexToColorSlot, which
 * skips the cancel index, so colors, names, counts and the network message all use color slots
 * 0-8. The per-slot counts come from the active client vault's MAP_MARKERS data for the local
 * player, and the tick override closes the screen once the player leaves a vault level or no vault
 * is active.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WaypointMarkers;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundPlaceMapMarkerMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;

public class MapMarkerWheelScreen extends Screen {
    // Slots on the wheel, including the cancel slot
    private static final int TOTAL_SLOTS = 10;

    // Visual index of the cancel slot (bottom of the wheel)
    private static final int CANCEL_VISUAL_INDEX = 5;

    public MapMarkerWheelScreen() {
        super(new TextComponent("Map Marker Wheel"));
    }

    /**
     * Slots sit RADIUS from the center, but the hover ring reaches out to
     * HOVER_DISTANCE_THRESHOLD, so the cursor can sit past a slot and still pick it. Inside
     * CENTER_DEAD_ZONE nothing is picked, which leaves room for the center text.
     */
    private static final float RADIUS = 80f;
    private static final float SLOT_SIZE = 28f;
    private static final float HOVER_DISTANCE_THRESHOLD = 120f;
    private static final float CENTER_DEAD_ZONE = 25f;

    /**
     * Holds -1 when no slot is hovered; otherwise a visual index 0-9, not a color slot.
     */
    private int hoveredSlot = -1;

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return true;
    }

    @Override
    public void m_96624_() {
        super.m_96624_();

        // Close if no longer in a vault
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            if (!VaultUtils.isVaultLevel(this.f_96541_.f_91074_.f_19853_) ||
                    ClientVaults.getActive().isEmpty()) {
                this.m_7379_();
            }
        }
    }

    /**
     * Slot 0 sits at -π/2, which is straight above the center because screen y grows downward, and
     * each slot adds 36°. For example, slot 5 gets 5·0.628 - 1.571 = π/2, which puts it directly
     * below the center, matching CANCEL_VISUAL_INDEX.
     */
    private double getSlotAngle(int slotIndex) {
        double slotAngle = (2 * Math.PI) / TOTAL_SLOTS;
        return slotIndex * slotAngle - Math.PI / 2;
    }

    // Map visual slot (0-4 before the cancel slot, 6-9 after it) to color slot (0-8)
    private int visualIndexToColorSlot(int visualIndex) {
        // For example, visual 4 stays 4, visual 6 becomes 5 and visual 9 becomes 8. Visual 5 is
        // never passed in, because every caller checks for the cancel index first.
        if (visualIndex < CANCEL_VISUAL_INDEX) {
            return visualIndex;
        } else {
            return visualIndex - 1;
        }
    }

    private int calculateHoveredSlot(double mouseX, double mouseY) {
        float centerX = this.f_96543_ / 2f;
        float centerY = this.f_96544_ / 2f;

        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);

        if (distance < CENTER_DEAD_ZONE) {
            return -1;
        }
        if (distance > HOVER_DISTANCE_THRESHOLD) {
            return -1;
        }

        // Adding π/2 makes straight-up read as 0, matching getSlotAngle. atan2 returns values in
        // (-π, π], so after the wrap below the angle lies in [0, 2π).
        double angle = Math.atan2(dy, dx);
        double normalizedAngle = angle + Math.PI / 2;

        if (normalizedAngle < 0) {
            normalizedAngle += 2 * Math.PI;
        }

        double slotAngle = (2 * Math.PI) / TOTAL_SLOTS;
        // The half-slot offset centers each sector on its slot. Straight down gives (π +
        // π/10)/(π/5) = 5.5, which truncates to 5, the cancel slot. An angle just under 2π gives
        // about 10.49, truncated to 10, and the modulo turns that into slot 0.
        return ((int) ((normalizedAngle + slotAngle / 2) / slotAngle)) % TOTAL_SLOTS;
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        this.m_7333_(poseStack);

        float centerX = this.f_96543_ / 2f;
        float centerY = this.f_96544_ / 2f;

        // The key handler reads this stored value, so the slot picked by a key press is whatever
        // this frame showed as hovered.
        hoveredSlot = calculateHoveredSlot(mouseX, mouseY);

        // Draw all slots
        for (int i = 0; i < TOTAL_SLOTS; i++) {
            double angle = getSlotAngle(i);
            float slotX = centerX + (float)(RADIUS * Math.cos(angle));
            float slotY = centerY + (float)(RADIUS * Math.sin(angle));

            boolean isHovered = hoveredSlot == i;
            if (i == CANCEL_VISUAL_INDEX) {
                // Cancel button at the bottom
                this.renderCancelSlot(poseStack, slotX, slotY, isHovered);
            } else {
                int colorSlot = this.visualIndexToColorSlot(i);
                int color = WaypointMarkers.getColorForSlot(colorSlot);
                this.renderSlot(poseStack, slotX, slotY, color, isHovered, colorSlot);
            }
        }

        // Draw info text in the center
        String displayText;
        int textColor;
        if (hoveredSlot >= 0 && hoveredSlot != CANCEL_VISUAL_INDEX) {
            int colorSlot = this.visualIndexToColorSlot(hoveredSlot);
            int markerCount = this.getOwnedMarkerCount(colorSlot);
            displayText = this.getSlotName(colorSlot) + " " + markerCount + "/8";
            // Eight is the per-color cap displayed in the text, and from eight upward the hint is
            // appended.
            if (markerCount >= 8) {
                displayText += " - replaces oldest";
            }

            textColor = WaypointMarkers.getColorForSlot(colorSlot);
            if (textColor == 0) textColor = 0x444444;
        } else if (hoveredSlot == CANCEL_VISUAL_INDEX) {
            displayText = "Cancel";
            textColor = 0xFF4444;
        } else {
            displayText = "Select a marker";
            textColor = 0xAAAAAA;
        }

        int textWidth = this.f_96547_.m_92895_(displayText);
        this.f_96547_.m_92750_(poseStack, displayText, centerX - textWidth / 2f, centerY - 8, textColor);

        super.m_6305_(poseStack, mouseX, mouseY, partialTicks);
    }

    private void renderSlot(PoseStack poseStack, float x, float y, int color, boolean hovered, int slotIndex) {
        float size = SLOT_SIZE;
        if (hovered) {
            // A hovered slot grows from 28 to 35 pixels. The background below then pads that by 2
            // pixels on each side.
            size *= 1.25f;
        }

        float halfSize = size / 2f;

        // Background - semi-transparent white for hovered
        int bgColor = hovered ? 0x80FFFFFF : 0x40000000;
        GuiComponent.m_93172_(poseStack,
                (int)(x - halfSize - 2), (int)(y - halfSize - 2),
                (int)(x + halfSize + 2), (int)(y + halfSize + 2),
                bgColor);

        // Color fill
        RenderSystem.m_69478_();
        GuiComponent.m_93172_(poseStack,
                (int)(x - halfSize), (int)(y - halfSize),
                (int)(x + halfSize), (int)(y + halfSize),
                0xFF000000 | color);
        RenderSystem.m_69461_();

        // Border
        int borderColor = hovered ? 0xFFFFFFFF : 0xFF888888;
        // A white fill would hide the normal white hover border, so white slots use a yellow hover
        // border instead.
        if (color == 0xFFFFFF) {
            borderColor = hovered ? 0xFFFFFF00 : 0xFF888888;
        }

        this.drawBorder(poseStack, (int)(x - halfSize), (int)(y - halfSize), (int)size, (int)size, borderColor);

        // Draw marker count (x/8) - show actual count from storage
        int markerCount = this.getOwnedMarkerCount(slotIndex);
        String countText = markerCount + "/8";
        int textColor = this.getContrastingTextColor(color);

        // If at max, show in warning color
        if (markerCount >= 8) {
            textColor = 0xFFFFFF55; // Yellow warning
        }

        int textWidth = this.f_96547_.m_92895_(countText);
        this.f_96547_.m_92883_(poseStack, countText, x - textWidth / 2f, y - 4, textColor);
    }

    /**
     * Uses only the low 24 bits. For example, white 0xFFFFFF gives luminance 1.0 and black text,
     * while pure red 0xFF0000 gives 0.299 and white text.
     */
    private int getContrastingTextColor(int bgColor) {
        int r = (bgColor >> 16) & 0xFF;
        int g = (bgColor >> 8) & 0xFF;
        int b = bgColor & 0xFF;

        double luminance = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
        return luminance > 0.5 ? 0xFF000000 : 0xFFFFFFFF;
    }

    private void renderCancelSlot(PoseStack poseStack, float x, float y, boolean hovered) {
        // The slot is 20 pixels, or 24 when hovered. The bar length is 60% of that: (int)12.0 =
        // 12, or (int)14.4 = 14.
        float size = 20f;
        if (hovered) {
            size *= 1.2f;
        }

        float halfSize = size / 2f;

        // Background - red tint
        int bgColor = hovered ? 0x80FF4444 : 0x40000000;
        GuiComponent.m_93172_(poseStack,
                (int)(x - halfSize), (int)(y - halfSize),
                (int)(x + halfSize), (int)(y + halfSize),
                bgColor);

        // Draw cancel mark
        int crossColor = hovered ? 0xFFFFFFFF : 0xFFAAAAAA;
        int crossThickness = 2;
        int crossLength = (int)(size * 0.6f);

        // Horizontal line
        int crossCenterX = (int)x;
        int crossCenterY = (int)y;
        // Only one horizontal bar is drawn. With thickness 2 it runs from y-1 to y+1.
        GuiComponent.m_93172_(poseStack,
                crossCenterX - crossLength / 2, crossCenterY - crossThickness / 2,
                crossCenterX + crossLength / 2, crossCenterY + crossThickness / 2,
                crossColor);

        // Border
        int borderColor = hovered ? 0xFFFF4444 : 0xFF666666;
        this.drawBorder(poseStack, (int)(x - halfSize), (int)(y - halfSize), (int)size, (int)size, borderColor);
    }

    /**
     * Draws four 1-pixel strips along the inside edges, so the border stays within the given
     * rectangle.
     */
    private void drawBorder(PoseStack poseStack, int x, int y, int width, int height, int color) {
        GuiComponent.m_93172_(poseStack, x, y, x + width, y + 1, color);
        GuiComponent.m_93172_(poseStack, x, y + height - 1, x + width, y + height, color);
        GuiComponent.m_93172_(poseStack, x, y, x + 1, y + height, color);
        GuiComponent.m_93172_(poseStack, x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Indexes 0-8 are the color slots; anything else falls back to "Unknown".
     */
    private String getSlotName(int slot) {
        return switch (slot) {
            case 0 -> "White";
            case 1 -> "Red";
            case 2 -> "Black";
            case 3 -> "Purple";
            case 4 -> "Blue";
            case 5 -> "Green";
            case 6 -> "Yellow";
            case 7 -> "Orange";
            case 8 -> "Cyan";
            default -> "Unknown";
        };
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // Pressing the wheel's own key confirms the hovered slot. The screen closes and the key is
        // consumed even when nothing, the dead zone or cancel was hovered.
        if (keyCode == ModKeybinds.openMapMarkerWheel.getKey().m_84873_()) {
            if (hoveredSlot >= 0 && hoveredSlot != CANCEL_VISUAL_INDEX) {
                this.placeMarker(this.visualIndexToColorSlot(this.hoveredSlot));
            }
            this.m_7379_();
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Only button 0 acts. It recomputes the slot from the click point rather than trusting
        // hoveredSlot, and it closes the wheel on any such click, including ones outside the ring.
        if (button == 0) {
            int visualSlot = this.calculateHoveredSlot(mouseX, mouseY);
            if (visualSlot >= 0 && visualSlot != CANCEL_VISUAL_INDEX) {
                this.placeMarker(this.visualIndexToColorSlot(visualSlot));
            }
            this.m_7379_();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void placeMarker(int slotIndex) {
        // The message carries the color slot (0-8), not the visual index.
        ModNetwork.sendToServer(new ServerboundPlaceMapMarkerMessage(slotIndex));
    }

    private int getOwnedMarkerCount(int slotIndex) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return 0;
        }

        // Returns 0 when there is no active vault or when either lookup yields null, because
        // Optional.map turns a null result into an empty Optional.
        return ClientVaults.getActive().map(vault -> vault.get(Vault.MAP_MARKERS)).map(markers -> markers.getMarkerCount(minecraft.f_91074_.m_142081_(), slotIndex)).orElse(0);

    }
}
