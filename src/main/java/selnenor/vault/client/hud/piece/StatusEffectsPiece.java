/*
 * Draws the player's status effect entries as icons with coloured labels, in a row or a column: an
 * optional damage entry first, then the ordered list. Every call to width, height and render first
 * goes through refresh, which rebuilds the shared StatusEffectEntries only when the player, their
 * tick count, the editing state, the damage-first option or the Order option has changed. While
 * the HUD is being edited and there are no live entries, sample entries take their place so the
 * piece still has a size and something visible. width and height walk the same entries with the
 * same gap and pitch constants that render uses, so the reported box matches what is drawn. render
 * layers enter, blink and pulse fades onto the current shader alpha and restores the shader colour
 * afterwards.
 */
package selnenor.vault.client.hud.piece;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionBindings;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.hud.HudAnchor;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudPiece;
import selnenor.vault.client.hud.HudPieceContext;
import selnenor.vault.client.hud.HudSpot;
import selnenor.vault.client.hud.VaultHud;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.init.ModOptions;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;

public final class StatusEffectsPiece implements HudPiece {

    /** How the status effect entries are laid out: side by side or stacked. */
    public enum Layout { ROW, COLUMN }

    /** Ordering of the status effect entries. */
    public enum Order { NEWEST, SHORTEST, CURSES }

    private static final Component TITLE = new TextComponent("Status Effects");
    /**
     * Default placement returned by homeSpot: above the hotbar, anchored bottom-left at offsets
     * -91 and -56.
     */
    private static final HudSpot HOME = HudSpot.aboveHotbar(HudAnchor.BOTTOM_LEFT, -91F, -56F);

    private static final int ICON_SIZE = 16;
    private static final int ICON_TEXT_GAP = 2;
    private static final int ENTRY_GAP = 4;
    /**
     * Vertical step between column entries, one pixel taller than an icon; height subtracts that
     * last pixel so no trailing gap is reported.
     */
    private static final int COLUMN_PITCH = ICON_SIZE + 1;
    private static final int TEXT_OFFSET_Y = 4;
    /**
     * Width reported when not editing and nothing is live; render draws nothing in that case.
     */
    private static final int EMPTY_WIDTH = 60;

    /** Entry enter-animation: the icon pops in to full scale while fading up. */
    private static final double ENTER_MS = 220D;
    /**
     * Icon scale at birth, growing linearly with the eased enter progress to 1: at eased progress
     * 0.5 the scale is 0.6 + 0.4 * 0.5 = 0.8.
     */
    private static final float ENTER_SCALE_FROM = 0.6F;

    /** Ending blink: entries that are about to end flicker. */
    private static final double BLINK_MS = 250D;
    private static final float BLINK_ALPHA = 0.55F;

    /** Pulsing entries: the icon alpha waves back and forth. */
    private static final double READY_PULSE_MS = 600D;
    /**
     * The pulse multiplier is FLOOR + DEPTH * wave, so a wave of 1 gives full alpha and a wave of
     * 0 gives 0.65.
     */
    private static final float READY_PULSE_FLOOR = 0.65F;
    private static final float READY_PULSE_DEPTH = 0.35F;

    /** Below this alpha the label is not drawn at all. */
    private static final float MIN_TEXT_ALPHA = 0.02F;

    /**
     * Single entry store, rebuilt only by refresh and read by isEmpty, damage, listed and
     * showsSamples.
     */
    private final StatusEffectEntries entries = new StatusEffectEntries();

    /** State the entry list was last built for — skipping identical frames. */
    private Player refreshedFor;

    /**
     * Starts at MIN_VALUE so the first refresh always sees a tick change.
     */
    private int refreshedAtTick = Integer.MIN_VALUE;
    private boolean refreshedWhileEditing;
    private boolean refreshedDamageFirst;
    private StatusEffectsPiece.Order refreshedOrder;

    /**
     * Registers one instance with VaultHud; the cached refresh state lives on that instance.
     */
    public static void register() {
        VaultHud.register(new StatusEffectsPiece());
    }

    @Override
    public String id() {
        return "status_effects";
    }

    @Override
    public Component title() {
        return TITLE;
    }

    @Override
    public HudGroup group() {
        return HudGroup.EFFECTS;
    }

    @Override
    public String description() {
        return "Damage bonus and every VH effect, curses in red.";
    }

    @Override
    public HudSpot homeSpot() {
        return HOME;
    }

    @Override
    public boolean scalable() {
        return true;
    }

    @Override
    public float defaultScale() {
        return 0.75F;
    }

    @Override
    public boolean appliesNow() {
        // Applies only when mc.f_91072_ is set and its m_105288_ check returns true;
        // conditionLabel describes this condition to the user.
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91072_ != null && mc.f_91072_.m_105288_();
    }

    @Override
    public String conditionLabel() {
        return "in survival";
    }

    @Override
    public List<OptionEntry> lookOptions() {
        // Damage-first and Order are compared in refresh, so changing either forces a rebuild;
        // Layout is only read when computing geometry and drawing.
        return List.of(
                OptionBindings.toggle(ModOptions.HUD_STATUS_DAMAGE_FIRST, OptionsMenuTab.HUD, "",
                        "Damage bonus first", ""),
                OptionBindings.cycle(ModOptions.HUD_STATUS_LAYOUT, OptionsMenuTab.HUD, "", "Layout", "",
                        List.of(CycleEntry.Choice.of(Layout.ROW, "Row"),
                                CycleEntry.Choice.of(Layout.COLUMN, "Column"))),
                OptionBindings.cycle(ModOptions.HUD_STATUS_ORDER, OptionsMenuTab.HUD, "", "Order", "",
                        List.of(CycleEntry.Choice.of(Order.NEWEST, "Newest last"),
                                CycleEntry.Choice.of(Order.SHORTEST, "Shortest first"),
                                CycleEntry.Choice.of(Order.CURSES, "Curses first")))
        );
    }

    @Override
    public int width() {
        // Refresh first so the size is measured against the same entries that render will draw.
        boolean editing = this.refresh();
        if (this.isEmpty(editing)) return EMPTY_WIDTH;

        boolean column = ModOptions.HUD_STATUS_LAYOUT.getValue() == StatusEffectsPiece.Layout.COLUMN;
        int row = 0;
        int widest = 0;
        int count = 0;

        // The damage entry counts as the first slot, exactly as render places it.
        StatusEffectEntries.Entry damage = this.damage(editing);
        if (damage != null) {
            int w = entryWidth(damage);
            row += w;
            widest = w;
            count++;
        }
        for (StatusEffectEntries.Entry entry : this.listed(editing)) {
            int w = entryWidth(entry);
            row += w;
            widest = Math.max(widest, w);
            count++;
        }

        // A column is as wide as its widest entry; a row is the sum of the entries plus one gap
        // between each pair, e.g. widths 16 and 40 give 16 + 40 + 4 = 60.
        return column ? widest : row + ENTRY_GAP * (count - 1);
    }

    @Override
    public int height() {
        boolean editing = this.refresh();
        // A row is always one icon tall, whatever its labels.
        if (this.isEmpty(editing) || ModOptions.HUD_STATUS_LAYOUT.getValue() == Layout.ROW) return ICON_SIZE;
        int entries = listed(editing).size() + (this.damage(editing) != null ? 1 : 0);
        // Each entry takes one pitch minus the final spacing pixel: three entries give 3 * 17 - 1
        // = 50.
        return entries * COLUMN_PITCH - 1;
    }

    @Override
    public void render(HudPieceContext ctx) {
        boolean editing = this.refresh();
        if (this.isEmpty(editing)) return;

        // Captured so each entry's fades compose onto the current shader alpha, and so the
        // colour can be restored afterwards.
        float[] shaderColor = RenderSystem.m_157197_();
        float r = shaderColor[0];
        float g = shaderColor[1];
        float b = shaderColor[2];
        float baseAlpha = shaderColor[3];

        PoseStack poses = ctx.poseStack();
        Font font = Minecraft.m_91087_().f_91062_;
        MobEffectTextureManager textures = Minecraft.m_91087_().m_91306_();
        boolean column = ModOptions.HUD_STATUS_LAYOUT.getValue() == StatusEffectsPiece.Layout.COLUMN;
        double nowMs = ctx.nowMs();

        // Drawing cursor, advanced the same way width adds up entries: down by one pitch in a
        // column, right by the entry width plus a gap in a row.
        int dx = 0;
        int dy = 0;

        StatusEffectEntries.Entry damage = this.damage(editing);
        if (damage != null) {
            drawEntry(poses, font, textures, damage, dx, dy, nowMs, baseAlpha);
            if (column) {
                dy += COLUMN_PITCH;
            } else {
                dx += entryWidth(damage) + ENTRY_GAP;
            }
        }

        for (StatusEffectEntries.Entry entry : this.listed(editing)) {
            drawEntry(poses, font, textures, entry, dx, dy, nowMs, baseAlpha);
            if (column) {
                dy += COLUMN_PITCH;
            } else {
                dx += entryWidth(entry) + ENTRY_GAP;
            }
        }

        // Restores the colour captured above, since drawEntry leaves the shader colour at the base
        // alpha with white RGB.
        RenderSystem.m_157429_(r, g, b, baseAlpha);
    }

    private void drawEntry(PoseStack poses, Font font, MobEffectTextureManager textures,
                           StatusEffectEntries.Entry entry, int dx, int dy, double nowMs, float baseAlpha) {
        // The entry's age since bornAtMs, eased, drives both the icon's fade-in and its scale.
        float enterEased = Easing.EASE_OUT_CUBIC.calc(GuiMotion.progress(nowMs - entry.bornAtMs(), ENTER_MS));
        // needs collects every alpha factor by multiplication: enter, then ending, then pulse.
        float needs = enterEased;
        if (entry.ending() && GuiMotion.isOff()) {
            // With motion off, ending entries get a steady fade instead of blinking.
            needs *= 0.775F;
        } else if (entry.ending() && (Math.floor(nowMs / BLINK_MS) % 2D == 0D)) {
            needs *= BLINK_ALPHA;
        }
        if (entry.pulsing()) {
            // The phase completes one full 2π cycle every 600 ms.
            float wave = GuiMotion.wave(nowMs / READY_PULSE_MS * Math.PI * 2D);
            needs *= READY_PULSE_FLOOR + READY_PULSE_DEPTH * wave;
        }

        // The sprite's atlas texture is bound below, so each icon comes from its own atlas.
        TextureAtlasSprite sprite = textures.m_118732_(entry.icon());
        float iconScale = ENTER_SCALE_FROM + (1F - ENTER_SCALE_FROM) * enterEased;

        RenderSystem.m_69478_();
        // The icon's fade lives in the shader alpha, composed with the alpha captured in render.
        RenderSystem.m_157429_(1F, 1F, 1F, baseAlpha * needs);
        RenderSystem.m_157456_(0, sprite.m_118414_().m_118330_());
        // Push and pop around the translate and scale so the next entry starts from an untouched
        // pose.
        poses.m_85836_();
        // Scale about the icon's centre so the pop-in grows out of the slot.
        poses.m_85837_(dx + ICON_SIZE / 2D, dy + ICON_SIZE / 2D, 0D);
        poses.m_85841_(iconScale, iconScale, 1F);
        GuiComponent.m_93200_(poses, -ICON_SIZE / 2, -ICON_SIZE / 2, 0, ICON_SIZE, ICON_SIZE, sprite);
        poses.m_85849_();

        // The label carries its fade in the text colour's alpha rather than the shader colour.
        RenderSystem.m_157429_(1F, 1F, 1F, baseAlpha);
        // The label is skipped when the entry has no label width or its combined alpha is nearly
        // zero.
        if (entry.labelWidth() > 0 && needs >= MIN_TEXT_ALPHA) {
            // Alpha is kept at 4 or more: the font treats smaller alpha values as fully opaque.
            int alpha = Math.max(4, Math.round(needs * 255F)) << 24;
            // Any high byte in the entry colour is cleared so it cannot mix with the computed
            // alpha when the two are ORed.
            int rgb = entry.rgb() & 0x00FF_FFFF;
            font.m_92750_(poses, entry.label(), dx + ICON_SIZE + ICON_TEXT_GAP, dy + TEXT_OFFSET_Y, alpha | rgb);
        }
    }

    private static int entryWidth(StatusEffectEntries.Entry entry) {
        // The icon alone is 16 wide; a label adds the gap and its width, so a 30-wide label gives
        // 16 + 2 + 30 = 48.
        return ICON_SIZE + (entry.labelWidth() > 0 ? ICON_TEXT_GAP + entry.labelWidth() : 0);
    }

    private boolean isEmpty(boolean editing) {
        // While editing the piece never counts as empty, so it stays measurable and visible in the
        // editor even with no effects.
        return !editing && this.entries.isEmpty();
    }

    /** The damage entry, samples substituted while editing with no live entries. */
    private @Nullable StatusEffectEntries.Entry damage(boolean editing) {
        if (this.showsSamples(editing)) {
            // Sample damage is shown only when damage-first is on, matching how live entries are
            // built with that option.
            return ModOptions.HUD_STATUS_DAMAGE_FIRST.getValue() ? this.entries.sampleDamage() : null;
        }
        return this.entries.damage();
    }

    /** The (non-damage) list, samples substituted while editing with no live entries. */
    private List<StatusEffectEntries.Entry> listed(boolean editing) {
        return this.showsSamples(editing) ? this.entries.samples() : this.entries.ordered();
    }

    private boolean showsSamples(boolean editing) {
        // Samples are used only while editing with no live entries; once any live entry exists,
        // the real lists are used even in the editor.
        return editing && this.entries.isEmpty();
    }

    /** Rebuilds the entry list when the player, their tick count, the editing state, the
     *  damage-first option or the Order option changed since the last build. */
    private boolean refresh() {
        boolean editing = VaultHud.isEditing();
        Player player = VaultHudPlayer.get();
        // Without a player, nothing is rebuilt and the entries from the last build stay in place.
        if (player == null) return editing;
        boolean damageFirst = ModOptions.HUD_STATUS_DAMAGE_FIRST.getValue();
        StatusEffectsPiece.Order order = ModOptions.HUD_STATUS_ORDER.getValue();
        // Because the tick count is compared, the list is rebuilt at most once per player tick
        // unless an option or the editing state changes, and repeated calls within a frame share
        // one build.
        boolean stateChanged = player != this.refreshedFor
                || player.f_19797_ != this.refreshedAtTick
                || editing != this.refreshedWhileEditing
                || damageFirst != this.refreshedDamageFirst
                || order != this.refreshedOrder;
        if (stateChanged) {
            this.refreshedFor = player;
            this.refreshedAtTick = player.f_19797_;
            this.refreshedWhileEditing = editing;
            this.refreshedDamageFirst = damageFirst;
            this.refreshedOrder = order;
            // The cache fields are stored before rebuilding, and the scheduler's frame time is
            // passed along with the options.
            this.entries.refresh(player, damageFirst, order, ClientScheduler.INSTANCE.getFrameMillis());
        }
        return editing;
    }
}
