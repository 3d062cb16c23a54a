/*
 * Draws the vault compass HUD in one of three styles chosen by a client option: the compass item
 * itself, a sliding heading strip, or a bare locator row. Each frame, renderModule first fetches
 * the compass through a lookup cached once per tick, then branches on the style. The strip and the
 * locator both turn world positions into a signed offset from the smoothed view yaw and map that
 * offset to a pixel column. Size, anchor and settings read the same style option, so changing it
 * reshapes the module with no other state to reset. Static fields hold the cached compass, which
 * every instance shares.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionBindings;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.OptionEntrySetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.CompassAccess;
import selnenor.vault.item.CompassItem;
import selnenor.vault.item.VaultCompassMode;
import selnenor.vault.options.VaultOption;
import selnenor.vault.options.types.InventoryHudElementOptions;
import selnenor.vault.util.Alignment;
import selnenor.vault.util.TextUtil;
import selnenor.vault.world.data.VaultPlayerCompassData;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CompassHudModule extends ItemHudModule
{
    // Strip style dials
    private static final int STRIP_WIDTH         = 160;
    private static final int STRIP_HEIGHT        = 30;
    private static final int DEGREES_ROW         = 10;
    private static final float FIELD_DEGREES     = 180.0F;
    private static final int TICK_EVERY_DEGREES   = 15;
    private static final int LETTER_EVERY_DEGREES = 45;
    /**
     * Ticks start one row above DEGREES_ROW, and each tick's shadow copy starts at DEGREES_ROW, so
     * the shadow sits one pixel lower and one pixel to the right.
     */
    private static final int TICK_TOP            = 9;
    private static final int LABEL_WITHIN_DEGREES = 25;
    /**
     * Because this is above 1, edgeAlpha stays fully opaque out to 33.75° either side of centre,
     * then falls linearly to 0 at 90°.
     */
    private static final float EDGE_FADE         = 1.6F;
    private static final float PINNED_ALPHA      = 0.6F;
    private static final int WHITE_RGB           = 0xFFFFFF;
    private static final int NORTH_RGB           = 0xFF5555;
    private static final int TICK_SHADOW_RGB     = 0x3F3F3F;
    private static final int TARGET_RGB          = 0xFFAA00;
    private static final int CENTRE_RGB          = 0xFFAA00;
    private static final int DEGREES_RGB         = 0xAAAAAA;
    /**
     * Indexed by floorMod of the hash of the other player's m_142081_(), so negative hashes still
     * give 0 to 5. Strip and locator use the same formula, so a given player keeps one colour in
     * both styles.
     */
    private static final int[] PARTY_RGBS        = {0x55FF55, 0xFF55FF, 0x55FFFF, 0xFFFF55, 0xFF5555, 0x5555FF};
    /**
     * Indexed by bearing / 45, starting at S because bearing 0 points south in bearingTo; index 4,
     * bearing 180, is N.
     */
    private static final String[] LETTERS        = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};

    // Locator style
    private static final String LEVEL_GLYPH        = "◆";
    private static final String ABOVE_GLYPH        = "▲";
    private static final String BELOW_GLYPH        = "▼";
    // Within this many blocks of the player's height the target counts as level with them.
    private static final int LEVEL_WITHIN_BLOCKS   = 4;
    private static final int LOCATOR_WIDTH         = 182;
    private static final int LOCATOR_LABEL_ROW     = 10;
    /**
     * One less than the label row, so the marker row overlaps the label by a pixel and the locator
     * is 10 + 9 = 19 high.
     */
    private static final int LOCATOR_MARKER_ROW    = LOCATOR_LABEL_ROW - 1;
    /**
     * 182 / 120 ≈ 1.52 pixels per degree about a centre of 91; markers beyond ±60° are pinned to
     * column 0 or 182.
     */
    private static final float LOCATOR_FIELD_DEGREES = 120.0F;
    // Marker sizes by how far off the target is: full size up close, smaller further away.
    private static final double NEAR_MARKER_BLOCKS = 24.0;
    private static final double MIDDLE_MARKER_BLOCKS = 64.0;
    private static final float NEAR_MARKER_SCALE   = 1.0F;
    private static final float MIDDLE_MARKER_SCALE = 0.85F;
    private static final float FAR_MARKER_SCALE    = 0.7F;

    // Edit mode has no target to read, so a sample target is shown instead.
    private static final float SAMPLE_TARGET_BEARING = 64.0F;
    private static final int SAMPLE_TARGET_DISTANCE  = 42;

    private static final Alignment TOP_CENTRE = new Alignment(Alignment.Horizontal.CENTER, Alignment.Vertical.TOP);
    private static final Alignment TOP_LEFT  = new Alignment(Alignment.Horizontal.LEFT, Alignment.Vertical.TOP);

    // The compass shown, looked up once per tick.
    private static int compassCheckedAtTick   = Integer.MIN_VALUE;
    private static ItemStack compass          = ItemStack.f_41583_;
    /**
     * Holds the stack built by researchedCompass, so later ticks reuse one object instead of
     * building a new one.
     */
    private static ItemStack researchedCompass = ItemStack.f_41583_;

    public CompassHudModule(VaultOption<InventoryHudElementOptions> option) {
        super("compass", CompassHudModule::wornCompass, option);
    }

    private static ItemStack wornCompass() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return ItemStack.f_41583_;
        }
        // Between changes of the counter, every call returns the stored compass without repeating
        // the inventory search or the vault checks.
        if (player.f_19797_ != compassCheckedAtTick) {
            compassCheckedAtTick = player.f_19797_;
            // researchedCompass runs only when CompassItem.getCompass finds nothing for the
            // player.
            compass = CompassItem.getCompass(player).orElseGet(() -> researchedCompass(player));
        }
        return compass;
    }

    // No compass found: a player who may use the compass in this vault still gets one, set to their
    // selected mode. Everyone else gets an empty stack.
    private static ItemStack researchedCompass(Player player) {
        Vault vault = ClientVaults.getActive().orElse(null);
        // Checked on every fallback call, so leaving the vault or losing access returns empty on
        // the next tick, even though the built stack stays in the field.
        if (vault == null || !CompassAccess.canUse(player, vault)) {
            return ItemStack.f_41583_;
        }
        if (researchedCompass.m_41619_()) {
            // Created once and reused; only its mode changes.
            researchedCompass = new ItemStack(ModItems.VAULT_COMPASS);
        }
        // The mode is rewritten on each call, so a newly selected mode shows on the next tick;
        // anyone still holding the returned stack sees the change because it is the same object.
        CompassItem.setMode(researchedCompass, CompassAccess.selectedMode(player,
                VaultPlayerCompassData.CLIENT.get(player.m_142081_())));
        return researchedCompass;
    }

    @Override
    public boolean onlyInVault() {
        return true;
    }

    /**
     * Read live from the option on each call, so drawing, width, height and anchor all follow a
     * style change on the next frame.
     */
    private static boolean strip() {
        return ModOptions.HUD_COMPASS_STYLE.getValue() == CompassStyle.STRIP;
    }

    private static boolean locator() {
        return ModOptions.HUD_COMPASS_STYLE.getValue() == CompassStyle.LOCATOR;
    }

    @Override
    protected void renderModule(ModuleRenderContext renderContext) {
        ItemStack stack = wornCompass();
        // With no compass nothing draws, except in edit mode, where the module has to stay visible
        // to be placed.
        if (stack.m_41619_() && !renderContext.isEditing()) {
            return;
        }

        // The item style needs no player, so it is handled before the VaultHudPlayer lookup; in
        // edit mode with no compass, a new vault compass stack is drawn instead.
        if (!strip() && !locator()) {
            InventoryHudHelper.renderScaledGuiItem(renderContext.getPoseStack(),
                    stack.m_41619_() ? new ItemStack(ModItems.VAULT_COMPASS) : stack, 0, 0, false);
            return;
        }

        Player player = VaultHudPlayer.get();
        if (player == null) {
            return;
        }
        if (strip()) {
            renderStrip(renderContext.getPoseStack(), player, stack, renderContext.getPartialTicks(), renderContext.isEditing());
        } else {
            renderLocator(renderContext.getPoseStack(), player, stack, renderContext.getPartialTicks(), renderContext.isEditing());
        }
    }

    @Override
    protected Alignment getAnchorPoint() {
        // Both bar styles anchor on their top centre; the item style keeps its top left corner.
        return strip() || locator() ? TOP_CENTRE : TOP_LEFT;
    }

    @Override
    protected int baseWidth(ModuleRenderContext context) {
        if (locator()) {
            return LOCATOR_WIDTH;
        }
        // The item style falls back to the inherited item size.
        return strip() ? STRIP_WIDTH : super.baseWidth(context);
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        if (locator()) {
            // Label row plus marker row.
            return LOCATOR_LABEL_ROW + LOCATOR_MARKER_ROW;
        }
        if (!strip()) {
            return super.baseHeight(context);
        }
        // The degree readout adds a row only when enabled: 30 + 10 = 40 with it, 30 without.
        return STRIP_HEIGHT + (ModOptions.HUD_COMPASS_DEGREES.getValue() ? DEGREES_ROW : 0);
    }

    private void renderStrip(PoseStack poseStack, Player player, ItemStack compass, float partialTicks, boolean editing) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Smoothed through the partial tick.
        float yaw = Mth.m_14091_(player.m_5675_(partialTicks), 360.0F);
        float centre = STRIP_WIDTH / 2.0F;
        float pixelsPerDegree = STRIP_WIDTH / FIELD_DEGREES;

        Matrix4f pose = poseStack.m_85850_().m_85861_();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        // All tick, flag and centre-line quads go into this one batch, which is drawn before any
        // text, so the letters, target and degree number sit on top of the quads.
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, buffer -> {
            // The tick row: 15° marks, 45° marks taller.
            for (int tickBearing = 0; tickBearing < 360; tickBearing += TICK_EVERY_DEGREES) {
                // real is the bearing's signed offset from the facing in degrees; an absolute
                // value above 90 means it falls outside the half-circle shown.
                float real = Mth.m_14177_(tickBearing - yaw);
                if (Math.abs(real) > FIELD_DEGREES / 2.0F) {
                    continue;
                }
                float alpha = edgeAlpha(real);
                int x = Math.round(centre + real * pixelsPerDegree);
                // Multiples of 45 (0, 45, … 315) get height 4 and the rest height 2; for example,
                // bearing 30 is short and 90 is tall.
                int tickHeight = tickBearing % LETTER_EVERY_DEGREES == 0 ? 4 : 2;
                // The shadow goes first, so the white tick, one pixel up and to the left, is drawn
                // over it.
                ScreenDrawHelper.coloredQuad(buffer, pose, x + 1, DEGREES_ROW, 0, 1, tickHeight, ColorUtil.withAlpha(TICK_SHADOW_RGB, alpha));
                ScreenDrawHelper.coloredQuad(buffer, pose, x, TICK_TOP, 0, 1, tickHeight, ColorUtil.withAlpha(WHITE_RGB, alpha));
            }
            // Fellow crew as small flags at their bearing, along the tick row.
            addPartyDots(buffer, pose, player, yaw, centre, pixelsPerDegree);
            // Centre line: the fixed centre the tick row slides under.
            ScreenDrawHelper.coloredQuad(buffer, pose, Math.round(centre), TICK_TOP - 1, 0, 1, DEGREES_ROW - 3, ColorUtil.withAlpha(CENTRE_RGB, 1.0F));
        });

        // Cardinal letters, north in red.
        if (ModOptions.HUD_COMPASS_LETTERS.getValue()) {
            for (int letterBearing = 0; letterBearing < 360; letterBearing += LETTER_EVERY_DEGREES) {
                float real = Mth.m_14177_(letterBearing - yaw);
                if (Math.abs(real) > FIELD_DEGREES / 2.0F) {
                    continue;
                }
                // letterBearing / 45 runs from 0 to 7, matching the eight entries of LETTERS.
                String letter = LETTERS[letterBearing / LETTER_EVERY_DEGREES];
                int x = Math.round(centre + real * pixelsPerDegree);
                // x is shifted left by half the text width so the letter centres on its bearing
                // column.
                drawText(font, poseStack, letter, x - font.m_92895_(letter) / 2.0F, 0, "N".equals(letter) ? NORTH_RGB : WHITE_RGB, edgeAlpha(real));
            }
        }

        // The current vault compass target, in its own orange.
        drawTarget(font, poseStack, player, compass, yaw, centre, pixelsPerDegree, editing);

        // The facing's degree, centred under the centre line.
        if (ModOptions.HUD_COMPASS_DEGREES.getValue()) {
            // A yaw that rounds up to 360 is shown as 0 because of the modulo.
            String degrees = String.valueOf(Math.round(yaw) % 360);
            // y 31 puts the number on the extra row that baseHeight adds when degrees are on.
            drawText(font, poseStack, degrees, centre - font.m_92895_(degrees) / 2.0F, DEGREES_ROW + 21, DEGREES_RGB, 1.0F);
        }
    }

    // The locator: one height glyph per party member (in their colour) and one for the compass target
    // (in the target colour), each at its bearing, with no background. Height is shown by the glyph
    // (◆ level, ▲ above, ▼ below). The target's label sits above while the hold key is down.
    private void renderLocator(PoseStack poseStack, Player player, ItemStack compass, float partialTicks, boolean editing) {
        Font font = Minecraft.m_91087_().f_91062_;
        float yaw = Mth.m_14091_(player.m_5675_(partialTicks), 360.0F);
        float centre = LOCATOR_WIDTH / 2.0F;
        float pixelsPerDegree = LOCATOR_WIDTH / LOCATOR_FIELD_DEGREES;
        // 14.5 is the marker row plus 5.5, the point each glyph is centred and scaled around.
        float markerCentreY = LOCATOR_MARKER_ROW + 5.5F;

        // The allies first so the target draws over one sharing its column.
        for (Player other : player.f_19853_.m_6907_()) {
            if (other == player || other.m_5833_()) {
                continue;
            }
            float real = Mth.m_14177_(bearingTo(player, other.m_20185_(), other.m_20189_()) - yaw);
            int rgb = PARTY_RGBS[Math.floorMod(other.m_142081_().hashCode(), PARTY_RGBS.length)];
            // The player's own height is passed as the y, so only horizontal separation counts
            // here; the height difference goes to the glyph instead.
            double distance = Math.sqrt(player.m_20275_(other.m_20185_(), player.m_20186_(), other.m_20189_()));
            drawLocatorMarker(font, poseStack, heightGlyph(other.m_20186_() - player.m_20186_()), real, centre, pixelsPerDegree,
                    markerCentreY, rgb, distance);
        }

        BlockPos target = compassTarget(player);
        // Without a target, the allies have already drawn; only the target marker and label are
        // left out, unless in edit mode.
        if (target == null && !editing) {
            return;
        }
        float bearing = target != null ? bearingTo(player, target.m_123341_() + 0.5, target.m_123343_() + 0.5) : SAMPLE_TARGET_BEARING;
        int distance = target != null
                ? (int) Math.round(Math.sqrt(player.m_20275_(target.m_123341_() + 0.5, player.m_20186_(), target.m_123343_() + 0.5)))
                : SAMPLE_TARGET_DISTANCE;
        // The edit-mode sample sits at height 0, so it shows the level glyph.
        double heightAbove = target != null ? target.m_123342_() - player.m_20186_() : 0.0;

        float real = Mth.m_14177_(bearing - yaw);
        float markerX = drawLocatorMarker(font, poseStack, heightGlyph(heightAbove), real, centre, pixelsPerDegree,
                markerCentreY, TARGET_RGB, distance);

        // The label shows only while editing or while the hold key is down.
        if (editing || HudEntries.isHoldKeyDown()) {
            String label = targetLabel(compass, distance);
            // Centred over the target marker, held inside the module so a marker in the outer band doesn't push it off.
            float labelX = Mth.m_14036_(markerX - font.m_92895_(label) / 2.0F, 0.0F, LOCATOR_WIDTH - font.m_92895_(label));
            drawText(font, poseStack, label, labelX, 0, TARGET_RGB, 1.0F);
        }
    }

    // Draws one locator marker - a height glyph at its bearing column, pinned to an edge (faded) when it lies
    // outside the field. Returns the column it drew at, so the caller can centre the target's label on it.
    private static float drawLocatorMarker(Font font, PoseStack poseStack, String glyph, float real, float centre,
                                           float pixelsPerDegree, float markerCentreY, int rgb, double distance) {
        // pinned is decided before the clamp; after clamping, an outside marker sits at column 0
        // or 182 and draws at PINNED_ALPHA.
        boolean pinned = Math.abs(real) > LOCATOR_FIELD_DEGREES / 2.0F;
        real = Mth.m_14036_(real, -LOCATOR_FIELD_DEGREES / 2.0F, LOCATOR_FIELD_DEGREES / 2.0F);
        float x = Math.round(centre + real * pixelsPerDegree);
        float scale = markerScale(distance);
        // The push and pop bracket the translate and scale so each marker starts from the caller's
        // pose; without the pop, the next marker would be offset and scaled on top of this one.
        poseStack.m_85836_();
        poseStack.m_85837_(x, markerCentreY, 0);
        // Scaled about the glyph's own centre.
        poseStack.m_85841_(scale, scale, 1.0F);
        // Offsetting by half the width and half the line height puts the glyph's centre on the
        // translated origin, so scaling does not move it off its column.
        drawText(font, poseStack, glyph, -font.m_92895_(glyph) / 2.0F, -font.f_92710_ / 2.0F,
                rgb, pinned ? PINNED_ALPHA : 1.0F);
        poseStack.m_85849_();
        // This is the unscaled column, in the same space renderLocator uses to place the label.
        return x;
    }

    private static float markerScale(double distance) {
        // Example: 23.9 blocks draws at full size, 24 up to just under 64 draws at 0.85, and 64 or
        // more draws at 0.7.
        if (distance < NEAR_MARKER_BLOCKS) {
            return NEAR_MARKER_SCALE;
        }
        return distance < MIDDLE_MARKER_BLOCKS ? MIDDLE_MARKER_SCALE : FAR_MARKER_SCALE;
    }

    private static String heightGlyph(double heightAbove) {
        // Only more than 4 blocks counts: +4 and -4 both give the level glyph, while +4.5 gives
        // the up arrow.
        if (heightAbove > LEVEL_WITHIN_BLOCKS) {
            return ABOVE_GLYPH;
        }
        return heightAbove < -LEVEL_WITHIN_BLOCKS ? BELOW_GLYPH : LEVEL_GLYPH;
    }

    // The compass mode's name followed by the distance in metres.
    private static String targetLabel(ItemStack compass, int distance) {
        // A compass with no mode is labelled with the EXIT mode's name.
        String targetName = CompassItem.getMode(compass).map(VaultCompassMode::getDisplayName).orElse(VaultCompassMode.EXIT.getDisplayName());
        return targetName + " " + TextUtil.fullNumber(distance) + "m";
    }

    private void addPartyDots(BufferBuilder buffer, Matrix4f pose, Player player, float yaw, float centre, float pixelsPerDegree) {
        // Each flag is a black square with the player's colour drawn one pixel above it.
        final int flagTop = 15;
        for (Player other : player.f_19853_.m_6907_()) {
            if (other == player || other.m_5833_()) {
                continue;
            }
            float real = Mth.m_14177_(bearingTo(player, other.m_20185_(), other.m_20189_()) - yaw);
            // Players outside the visible half-circle are skipped here rather than pinned as in
            // the locator.
            if (Math.abs(real) > FIELD_DEGREES / 2.0F) {
                continue;
            }
            float alpha = edgeAlpha(real);
            int x = Math.round(centre + real * pixelsPerDegree);
            int rgb = PARTY_RGBS[Math.floorMod(other.m_142081_().hashCode(), PARTY_RGBS.length)];
            // Both squares are 3 wide starting at x - 1, which centres them on the bearing column.
            ScreenDrawHelper.coloredQuad(buffer, pose, x - 1, flagTop, 0, 3, 3, ColorUtil.withAlpha(0x000000, alpha));
            ScreenDrawHelper.coloredQuad(buffer, pose, x - 1, flagTop - 1, 0, 3, 3, ColorUtil.withAlpha(rgb, alpha));
        }
    }

    private void drawTarget(Font font, PoseStack poseStack, Player player, ItemStack compass, float yaw, float centre, float pixelsPerDegree, boolean editing) {
        BlockPos target = compassTarget(player);
        float bearing;
        int distance;
        // Stays 0 for the edit-mode sample, which gives the level glyph.
        double heightAbove = 0.0;
        if (target != null) {
            bearing = bearingTo(player, target.m_123341_() + 0.5, target.m_123343_() + 0.5);
            distance = (int) Math.round(Math.sqrt(player.m_20275_(target.m_123341_() + 0.5, player.m_20186_(), target.m_123343_() + 0.5)));
            heightAbove = target.m_123342_() - player.m_20186_();
        } else if (editing) {
            bearing = SAMPLE_TARGET_BEARING;
            distance = SAMPLE_TARGET_DISTANCE;
        } else {
            return;
        }
        String glyph = heightGlyph(heightAbove);
        float real = Mth.m_14177_(bearing - yaw);
        // Beyond ±90° the target is pinned at column 0 or 160 with PINNED_ALPHA, so unlike ticks
        // and flags it never leaves the strip.
        boolean pinned = Math.abs(real) > FIELD_DEGREES / 2.0F;
        real = Mth.m_14036_(real, -FIELD_DEGREES / 2.0F, FIELD_DEGREES / 2.0F);
        float x = Math.round(centre + real * pixelsPerDegree);
        float alpha = pinned ? PINNED_ALPHA : 1.0F;
        // y 12 places the glyph just below the tick row.
        drawText(font, poseStack, glyph, x - font.m_92895_(glyph) / 2.0F, 1 + DEGREES_ROW + 1, TARGET_RGB, alpha);
        // The label only shows when the target is near the centre of the strip.
        if (!pinned && Math.abs(real) < LABEL_WITHIN_DEGREES) {
            String label = targetLabel(compass, distance);
            drawText(font, poseStack, label, x - font.m_92895_(label) / 2.0F, 20, TARGET_RGB, alpha);
        }
    }

    // The vault compass target comes from the player's listener in the active vault.
    @Nullable
    private static BlockPos compassTarget(Player player) {
        Optional<Vault> vault = ClientVaults.getActive();
        if (vault.isEmpty()) {
            return null;
        }
        Listeners listeners = vault.get().get(Vault.LISTENERS);
        // A vault with no listeners, or a player not among them, gives no target.
        if (listeners == null || !listeners.contains(player.m_142081_())) {
            return null;
        }
        // A listener holding no target also gives null, which both render paths treat as nothing
        // to draw outside edit mode.
        return listeners.get(player.m_142081_()).getOptional(Listener.COMPASS_TARGET).orElse(null);
    }

    // Same convention as the player's yaw: 0 is south (+Z), 90 is west (-X), so an offset from the
    // view yaw goes through directly.
    private static float bearingTo(Player player, double x, double z) {
        // atan2 keeps the result within -180 to 180; for example, a point 10 blocks toward +X
        // gives atan2(-10, 0) = -90.
        return (float) Math.toDegrees(Math.atan2(-(x - player.m_20185_()), z - player.m_20189_()));
    }

    // Full near the centre, fading to nothing at the edge of the field.
    private static float edgeAlpha(float real) {
        // Example: at 45° off centre, 1.6 - 0.5 × 1.6 = 0.8; at 0° the raw 1.6 is clamped to 1; at
        // 90° it reaches 0.
        return Mth.m_14036_(EDGE_FADE - Math.abs(real) / (FIELD_DEGREES / 2.0F) * EDGE_FADE, 0.0F, 1.0F);
    }

    private static void drawText(Font font, PoseStack poseStack, String text, float x, float y, int rgb, float alpha) {
        // Alpha goes into the top byte and is ORed with rgb, so rgb must stay within 24 bits, as
        // every colour in this class does.
        int alphaByte = Math.round(Mth.m_14036_(alpha, 0.0F, 1.0F) * 255.0F);
        // Example: alpha 0.015 rounds to 4 and nothing draws; this also ends text that edgeAlpha
        // has faded out.
        if (alphaByte < 5) {
            return;
        }
        font.m_92750_(poseStack, text, x, y, (alphaByte << 24) | rgb);
    }

    public HudPosition getPosition() {
        return this.getOption()
                .getValue()
                .getHudPosition();
    }

    public void setPosition(HudPosition pos) {
        InventoryHudElementOptions opts = this.getOption()
                .getValue();
        // The current options object is changed in place and then handed back to setValue.
        opts.setHudPosition(pos);
        this.getOption()
                .setValue(opts);
    }

    public float getScale() {
        return this.getOption()
                .getValue()
                .getSize();
    }

    public void resetToDefaultPosition() {
        InventoryHudElementOptions def = this.getOption()
                .getDefaultValue();
        InventoryHudElementOptions cur = this.getOption()
                .getValue();
        // Only position and size return to their defaults; the style, letters and degrees options
        // are separate and stay as they are.
        cur.setHudPosition(def.getHudPosition());
        cur.setSize(def.getSize());
        this.getOption()
                .setValue(cur);
    }

    public List<ModuleSetting> getSettings() {
        InventoryHudElementOptions opts = this.getOption()
                .getValue();
        // opts is the options object read when the settings are built; the slider reads it and
        // writes it back through setValue. The letters and degrees toggles appear only while the
        // strip style is chosen.
        return List.of(new OptionEntrySetting("style", section -> OptionBindings.cycle(ModOptions.HUD_COMPASS_STYLE, OptionsMenuTab.HUD, section,
                "Style", "Strip: a heading bar with your target and party. "
                        + "Locator: only your target and party, no background, made to sit on the XP bar. "
                        + "Hold Show HUD Pieces for the distance.", List.of(
                        CycleEntry.Choice.of(CompassStyle.ITEM, "Compass item"),
                        CycleEntry.Choice.of(CompassStyle.STRIP, "Strip"),
                        CycleEntry.Choice.of(CompassStyle.LOCATOR, "Locator")))),
                new SliderSetting("size", new TextComponent("Size"),
                        new TextComponent("Controls the size of the compass."), () -> new TextComponent("Size"),
                        () -> opts.getSize() - 0.5F, value -> {
                    // The slider shows size minus 0.5 and stores slider value plus 0.5, so a
                    // slider value of 0.5 means size 1.0.
                    opts.setSize(value + 0.5F);
                    this.getOption()
                            .setValue(opts);
                }), new OptionEntrySetting("letters", section -> OptionBindings.toggle(ModOptions.HUD_COMPASS_LETTERS, OptionsMenuTab.HUD,
                section, "Direction letters", "").shownWhen(CompassHudModule::strip)),
                new OptionEntrySetting("degrees", section -> OptionBindings.toggle(ModOptions.HUD_COMPASS_DEGREES, OptionsMenuTab.HUD, section,
                        "Degrees", "").shownWhen(CompassHudModule::strip)));
    }
}
