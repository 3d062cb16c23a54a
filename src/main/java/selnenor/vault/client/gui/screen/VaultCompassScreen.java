/*
 * Draws a ring of compass target modes around the middle of the screen and sends the chosen mode
 * to the server. The constructor reads the player's current mode and unlocked modes once. It then
 * builds a RadialWheel with one slice per slot, so any slice index maps straight into slots. Each
 * frame draws every slot, eases a needle toward the hovered slot (or the current one), then draws
 * the name label and an optional health warning. A left click or the compass key on a slice goes
 * through pick, which sends a message only when the mode differs and no cooldown remains, and
 * always ends the screen.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.RadialWheel;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.screen.player.board.SilhouetteGlow;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.item.CompassAccess;
import selnenor.vault.item.VaultCompassMode;
import selnenor.vault.network.message.ServerboundCompassModeSelectMessage;
import selnenor.vault.world.data.VaultPlayerCompassData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Radial wheel for picking the compass target mode. A needle in the center points at the
 * hovered or current mode; switching modes is blocked while the switch cooldown runs.
 */
public class VaultCompassScreen extends AbstractElementScreen {

    /**
     * Distance from the middle to each slot's center; the label position below the ring is also
     * derived from it.
     */
    private static final float RING_RADIUS = 60f;
    private static final double DEAD_ZONE = 18;
    /**
     * Frames are drawn 28 pixels square and centered on the slot by offsetting both corners by 14.
     */
    private static final int FRAME_SIZE = 28;
    private static final float HOVER_SCALE = 1.12f;
    /**
     * A compass key press earlier than this after opening, with no slice under the cursor, is
     * consumed and does nothing.
     */
    private static final long TAP_MS = 250L;

    private static final float NEEDLE_LENGTH = 24f;
    private static final float NEEDLE_HALF_WIDTH = 4f;
    /**
     * Rate given to GuiMotion.springShare together with the frame's elapsed seconds, setting how
     * much of the remaining turn the needle covers in each frame.
     */
    private static final float NEEDLE_SWING_RATE = 14f;
    /**
     * The cooling color replaces both the tip and tail colors whenever any cooldown remains.
     */
    private static final int NEEDLE_TIP_ARGB = 0xFFE0453A;
    private static final int NEEDLE_TAIL_ARGB = 0xFFE6E6E6;
    private static final int NEEDLE_COOLING_ARGB = 0xFF7A7A7A;
    private static final int NEEDLE_CAP_ARGB = 0xFF3A3A3A;

    private static final ResourceLocation FRAME_TEXTURE =
            VaultMod.id("textures/gui/screen/compass/target_frame.png");

    /** Wash over an icon during the switch cooldown. */
    private static final int COOLDOWN_SWEEP_ARGB = 0x66FFFFFF;

    private static final int NAME_RGB = 0xFFFFFF;
    private static final int PENALTY_RGB = 0xFF5555;
    private static final int TEXT_GAP = 12;

    /**
     * EXIT comes first, then the other unlocked modes in enum order; these indexes are the wheel's
     * slice indexes.
     */
    private final List<VaultCompassMode> slots;
    private final RadialWheel wheel;
    /**
     * Read once at construction; a pick never updates it because every pick path ends the screen.
     */
    private final VaultCompassMode currentMode;
    /**
     * Built from the same frame texture and size as the slots; when empty, the selected slot
     * simply gets no glow.
     */
    private final Optional<SilhouetteGlow> selectedGlow =
            SilhouetteGlow.ofTexture(FRAME_TEXTURE, FRAME_SIZE, FRAME_SIZE);
    private final long openedAtMs = System.currentTimeMillis();

    private double needleAngle;
    /**
     * Set at construction, so the first swing step covers the time from opening to the first draw.
     */
    private long lastFrameNanos = System.nanoTime();

    public VaultCompassScreen() {
        super(new TextComponent("Vault Compass Mode"), ScreenRenderers.getBuffered(),
                ScreenTooltipRenderer::create);
        this.setGuiSize(Spatials.size(300, 300));
        // Order matters: currentMode and slots must both exist before currentSlot runs, and the
        // wheel needs slots.size().
        this.currentMode = CompassAccess.selectedMode(player(), compassInfo());
        this.slots = unlockedModes();
        this.wheel = new RadialWheel(slots.size(), DEAD_ZONE);
        // Starting at the current slot's angle means the needle is still on open instead of
        // swinging in from angle zero.
        this.needleAngle = wheel.angleOf(currentSlot()); // opens at rest, pointing at your mode
    }

    /** Exit is always available; the rest need their unlock. */
    private static List<VaultCompassMode> unlockedModes() {
        List<VaultCompassMode> unlocked = new ArrayList<>();
        // EXIT is added regardless of unlock state, so the list is never empty and EXIT always
        // sits in slot 0.
        unlocked.add(VaultCompassMode.EXIT);
        for (VaultCompassMode mode : VaultCompassMode.values()) {
            if (mode != VaultCompassMode.EXIT && CompassAccess.isUnlocked(player(), mode)) {
                unlocked.add(mode);
            }
        }
        return unlocked;
    }

    private int currentSlot() {
        // indexOf gives -1 when the current mode is not in the unlocked list; clamping maps that
        // to slot 0, the EXIT slot.
        return Math.max(0, slots.indexOf(currentMode));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // The base screen is drawn first so the ring, needle and label land on top of it.
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
        float cx = this.f_96543_ / 2f;
        float cy = this.f_96544_ / 2f;
        // A value of -1 means no slice is under the cursor; the needle and label then fall back to
        // the current mode.
        int hovered = wheel.sliceAt(mouseX, mouseY, cx, cy);
        // One cooldown share is computed per frame and passed to the slots, the needle and the
        // label so all three agree.
        float cooldown = switchCooldownShare();

        for (int slot = 0; slot < slots.size(); slot++) {
            renderSlot(poseStack, slot, slot == hovered, cooldown, cx, cy);
        }
        // The needle is advanced after the slots are drawn and drawn after them, so it sits over
        // the icons.
        swingNeedle(hovered);
        renderNeedle(poseStack, cx, cy, cooldown > 0f);
        renderLabel(poseStack, hovered, cooldown, cx, cy);
    }

    private void renderSlot(PoseStack poseStack, int slot, boolean hovered, float cooldown,
                            float cx, float cy) {
        VaultCompassMode mode = slots.get(slot);
        boolean selected = mode == currentMode;
        int half = FRAME_SIZE / 2;

        // The pose changes are bracketed here and at the end of the method, so the translation and
        // hover scale affect only this slot.
        poseStack.m_85836_();
        poseStack.m_85837_(wheel.xOf(slot, cx, RING_RADIUS), wheel.yOf(slot, cy, RING_RADIUS), 0);
        if (hovered) {
            // Scaling after moving to the slot center makes the hovered slot grow about its own
            // center.
            poseStack.m_85841_(HOVER_SCALE, HOVER_SCALE, 1);
        }

        // The frame swaps instantly on hover.
        (hovered ? ScreenTextures.COMPASS_TARGET_HIGHLIGHTED : ScreenTextures.COMPASS_TARGET_FRAME)
                .blit(poseStack, -half, -half);
        // The glow goes over the frame but under the icon, which is drawn next.
        if (selected) {
            selectedGlow.ifPresent(glow ->
                    glow.draw(poseStack, -half, -half, 0xFFD34D, 1f));
        }

        TextureAtlasRegion icon = modeTexture(mode);
        // Centered by halving width and height; for example, a 16 pixel icon spans -8 to 8.
        int iconX = -icon.width() / 2;
        int iconY = -icon.height() / 2;
        icon.blit(poseStack, iconX, iconY);

        // Modes you can't pick right now are washed over from the bottom up, shrinking as the
        // cooldown runs out.
        if (cooldown > 0f && !selected) {
            // Example: icon height 16 and cooldown 0.25 give floor(16 × 0.75) = 12, so only the
            // bottom 4 rows are covered; at cooldown 1 the whole icon is covered. The selected
            // slot is never covered.
            int coveredFrom = Mth.m_14143_(icon.height() * (1f - cooldown));
            GuiComponent.m_93172_(poseStack, iconX, iconY + coveredFrom,
                    iconX + icon.width(), iconY + icon.height(), COOLDOWN_SWEEP_ARGB);
        }

        poseStack.m_85849_();
    }

    /** Eases the needle toward the pointed slot with a damped spring. */
    private void swingNeedle(int hovered) {
        long now = System.nanoTime();
        // Example: 16,000,000 ns between frames gives 0.016 seconds.
        float dtSeconds = (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;

        // With nothing hovered, the needle drifts back to the current mode's slot.
        int pointedSlot = hovered != -1 ? hovered : currentSlot();
        double target = wheel.angleOf(pointedSlot);

        // Adding only the springShare fraction of this turn each frame eases the needle in instead
        // of snapping it to the target.
        double delta = RadialWheel.shortestTurn(needleAngle, target);
        needleAngle += delta * GuiMotion.springShare(dtSeconds, NEEDLE_SWING_RATE);
    }

    /**
     * Draws the needle at the wheel's center. Tip and tail have their own colors; the whole
     * needle turns gray while cooling.
     */
    private void renderNeedle(PoseStack poseStack, float cx, float cy, boolean cooling) {
        float cos = (float) Math.cos(needleAngle);
        float sin = (float) Math.sin(needleAngle);
        // The perpendicular to the needle direction, scaled to the half width, gives the two base
        // corners shared by the tip and tail triangles.
        float perpX = -sin * NEEDLE_HALF_WIDTH;
        float perpY = cos * NEEDLE_HALF_WIDTH;
        int tip = cooling ? NEEDLE_COOLING_ARGB : NEEDLE_TIP_ARGB;
        int tail = cooling ? NEEDLE_COOLING_ARGB : NEEDLE_TAIL_ARGB;

        // Vertices are given in screen units around cx and cy and are transformed by the current
        // pose matrix.
        Matrix4f matrix = poseStack.m_85850_().m_85861_();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);

        ScreenDrawHelper.draw(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_,
                buffer -> {
                    // Example at angle 0: cos is 1 and sin is 0, so the tip is at (cx+24, cy) and
                    // the base corners are at (cx, cy+4) and (cx, cy-4); the tail mirrors this out
                    // to cx-24.
                    triangle(buffer, matrix,
                            cx + cos * NEEDLE_LENGTH, cy + sin * NEEDLE_LENGTH,
                            cx + perpX, cy + perpY, cx - perpX, cy - perpY, tip);
                    triangle(buffer, matrix,
                            cx - cos * NEEDLE_LENGTH, cy - sin * NEEDLE_LENGTH,
                            cx - perpX, cy - perpY, cx + perpX, cy + perpY, tail);
                });

        // A small static pivot cap so the needle reads as fixed at the center.
        int px = Mth.m_14143_(cx);
        // Flooring to whole pixels lets the 3 by 3 cap run from px-1 to px+2 around the middle.
        int py = Mth.m_14143_(cy);
        GuiComponent.m_93172_(poseStack, px - 1, py - 1, px + 2, py + 2, NEEDLE_CAP_ARGB);
    }

    private static void triangle(BufferBuilder buffer, Matrix4f matrix, float x1, float y1,
                                 float x2, float y2, float x3, float y3, int argb) {
        // The unsigned shift keeps alpha in 0..255 even when the top bit is set; for example,
        // 0xFF7A7A7A unpacks to a 255, r 122, g 122, b 122.
        int a = argb >>> 24;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        buffer.m_85982_(matrix, x1, y1, 0f).m_6122_(r, g, b, a).m_5752_();
        buffer.m_85982_(matrix, x2, y2, 0f).m_6122_(r, g, b, a).m_5752_();
        buffer.m_85982_(matrix, x3, y3, 0f).m_6122_(r, g, b, a).m_5752_();
    }

    private void renderLabel(PoseStack poseStack, int hovered, float cooldown, float cx, float cy) {
        VaultCompassMode shown = hovered != -1 ? slots.get(hovered) : currentMode;
        Font font = Minecraft.m_91087_().f_91062_;
        // Example: 60 + 14 + 6 puts the name 80 pixels below the middle, and the warning TEXT_GAP
        // lower, at 92.
        float label_y = cy + RING_RADIUS + FRAME_SIZE / 2f + TEXT_GAP / 2f;
        String name = shown.getDisplayName();
        // Each line is centered by subtracting half its measured width from cx.
        font.m_92750_(poseStack, name, cx - font.m_92895_(name) / 2f, label_y, NAME_RGB);
        // The max-health warning shows while hovering a mode you could switch to right now.
        if (shown != currentMode && cooldown <= 0f && switchCostsMaxHealth()) {
            String penalty = "-10% max health";
            font.m_92750_(poseStack, penalty, cx - font.m_92895_(penalty) / 2f, label_y + TEXT_GAP, PENALTY_RGB);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 picks; other buttons, and clicks on no slice, go to the base handler.
        if (button == 0) {
            int slot = wheel.sliceAt(mouseX, mouseY, this.f_96543_ / 2.0, this.f_96544_ / 2.0);
            if (slot != -1) {
                pick(slots.get(slot));
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // The slice is found from RadialWheel's current cursor position, since key events carry no
        // mouse coordinates.
        if (keyCode == ModKeybinds.openCompass.getKey().m_84873_()) {
            int slot = wheel.sliceAt(RadialWheel.guiMouseX(), RadialWheel.guiMouseY(),
                    this.f_96543_ / 2.0, this.f_96544_ / 2.0);
            if (slot != -1) {
                pick(slots.get(slot));
            } else if (System.currentTimeMillis() - openedAtMs >= TAP_MS) {
                this.m_7379_();
            }
            // The key is always consumed, even inside the early tap window where nothing happens.
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    private void pick(VaultCompassMode mode) {
        // Picking the current mode, or picking while cooling, sends nothing and plays no sound,
        // yet the screen still ends below.
        if (mode != currentMode && switchCooldownShare() <= 0f) {
            ServerboundCompassModeSelectMessage.send(mode);
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12210_, 1f, 0.6f));
        }
        this.m_7379_();
    }

    /**
     * True when the player has already switched in the active vault and that vault makes
     * switching cost max health.
     */
    private static boolean switchCostsMaxHealth() {
        VaultPlayerCompassData.CompassInfo info = compassInfo();
        // With no active vault this returns false; compassInfo is still read beforehand.
        return ClientVaults.getActive()
                .map(vault -> info.hasSwitchedInVault() && CompassAccess.switchCostsMaxHealth(vault))
                .orElse(false);
    }

    /** 0 = selectable, 1 = freshly switched. */
    private static float switchCooldownShare() {
        // Outside an active vault there is never a cooldown, so every mode stays selectable.
        if (ClientVaults.getActive().isEmpty()) {
            return 0f;
        }
        // The cooldown is measured against the current world game time.
        long ticksLeft = compassInfo().switchCooldownTicksLeft(player().f_19853_.m_46467_());
        // Ticks left become a share; for example, 600 ticks gives 0.25 and 2400 gives 1.
        return ticksLeft / 2400f;
    }

    private static Player player() {
        return Minecraft.m_91087_().f_91074_;
    }

    private static VaultPlayerCompassData.CompassInfo compassInfo() {
        // Looks up this player's client-side compass data by the player's m_142081_ key.
        return VaultPlayerCompassData.CLIENT.get(player().m_142081_());
    }

    private static TextureAtlasRegion modeTexture(VaultCompassMode mode) {
        // Every mode maps to exactly one atlas icon, which renderSlot centers inside the frame.
        return switch (mode) {
            case OBJECTIVE_PILLAR -> ScreenTextures.COMPASS_ICON_OBJECTIVE_PILLAR;
            case CHALLENGE_ROOM -> ScreenTextures.COMPASS_ICON_CHALLENGE_ROOM;
            case COMPANION_EGG -> ScreenTextures.COMPASS_ICON_COMPANION_EGG;
            case PYLON -> ScreenTextures.COMPASS_ICON_PYLON;
            case GOD_ALTAR -> ScreenTextures.COMPASS_ICON_GOD_ALTAR;
            case TREASURE_DOOR -> ScreenTextures.COMPASS_ICON_TREASURE_DOOR;
            case VENDOOR -> ScreenTextures.COMPASS_ICON_VENDOR_DOOR;
            case DUNGEON_DOOR -> ScreenTextures.COMPASS_ICON_DUNGEON_DOOR;
            case ORE_ROOM -> ScreenTextures.COMPASS_ICON_ORE_ROOM;
            case EXIT -> ScreenTextures.COMPASS_ICON_EXIT;
            case SPIRIT -> ScreenTextures.COMPASS_ICON_PARTY_MEMBER;
        };
    }
}
