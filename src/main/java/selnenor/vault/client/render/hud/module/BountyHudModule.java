/*
 * Builds a HUD panel of the player's taken bounties, one entry per bounty, with its wrapped title
 * on one or more rows and a status on the last row. collectLines turns the client bounty data and
 * the active vault into Line records, and it is rebuilt on every call to renderModule, baseWidth
 * and baseHeight, so all three size and draw the same list while the data stays unchanged.
 * Position and size are read from and written back to the BOUNTY option.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.client.data.ClientBountyBoardData;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModOptions;
import selnenor.vault.options.types.InventoryHudElementOptions;
import selnenor.vault.task.renderer.context.GodAltarRendererContext;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

/**
 * Taken bounties render under a "Bounties" title in the god-altar bar style. Each bounty title wraps into one or more rows;
 * the last row of a bounty shows its progress on the right.
 */
public class BountyHudModule extends AbstractHudModule<ModuleRenderContext> {

    private static final int TITLE_STRIP_OFFSET = 5;
    private static final int FIRST_LINE_OFFSET = 12;
    private static final int LINE_HEIGHT = 11;
    private static final int BOTTOM_GAP = 8;
    private static final int TEXT_LEFT = 11;
    /**
     * Pixel width at which bounty titles wrap into extra rows.
     */
    private static final int NAME_WRAP_WIDTH = 170;
    private static final int TITLE_COLOR = 0xFFAA00;
    private static final int PROGRESS_RGB = 0xFFFFFF;
    /** Soft red for "Too slow" */
    private static final int TOO_SLOW_RGB = 0xFF5555;
    private static final String TITLE = "Bounties";
    private static final String BULLET = " - ";
    /**
     * Sample entry drawn in the HUD editor when there are no real bounties, so the panel can still
     * be placed and sized.
     */
    private static final List<Line> EDITING_PREVIEW = List.of(
            new Line(List.of("Defeat 40 Horde mobs in one vault"), "12 / 40", PROGRESS_RGB));

    /**
     * nameRows holds the wrapped title rows; progress and its colour are drawn only beside the
     * last of them.
     */
    private record Line(List<String> nameRows, String progress, int progressRgb) {}

    public BountyHudModule() {
        super("bounty", "Bounty Progress", "Displays progress of taken bounties.");
    }

    @Override
    public void renderModule(ModuleRenderContext context) {
        List<Line> lines = collectLines(context);
        // Outside the editor nothing is drawn when there are no bounties or the bounty status key
        // check fails; in the editor the panel is always drawn.
        if (!context.isEditing() && (lines.isEmpty() || !ModKeybinds.bountyStatusKey.m_90857_())) {
            return;
        }

        PoseStack poseStack = context.getPoseStack();
        Font font = Minecraft.m_91087_().f_91062_;

        // Pushes the whole panel's transform, popped at the end, so the shift below does not leak
        // to later HUD modules.
        poseStack.m_85836_();
        poseStack.m_85837_(0, TITLE_STRIP_OFFSET, 0);
        GodAltarRendererContext renderer = GodAltarRendererContext.forHud(poseStack, 0, font);
        renderer.renderTitleBar(TITLE, TITLE_COLOR, lines.size() + " active");

        // The row counter runs across all bounties, so their rows stack one after another: a
        // two-row bounty followed by a one-row bounty draws at y offsets 0, 11 and 22.
        int row = 0;
        for (Line line : lines) {
            for (int nameRow = 0; nameRow < line.nameRows().size(); nameRow++) {
                boolean lastRow = nameRow == line.nameRows().size() - 1;
                poseStack.m_85836_();
                poseStack.m_85837_(0, row * LINE_HEIGHT, 0);
                // The last argument marks a bounty's first row, matching the bullet versus indent
                // layout that baseWidth measures.
                renderer.renderProgressLine(line.nameRows().get(nameRow), lastRow ? line.progress() : null, line.progressRgb(), nameRow == 0);
                poseStack.m_85849_();
                row++;
            }
        }
        poseStack.m_85849_();
    }

    private List<Line> collectLines(ModuleRenderContext context) {
        Font font = Minecraft.m_91087_().f_91062_;
        Optional<Vault> vault = ClientVaults.getActive();
        List<Line> lines = new ArrayList<>();

        for (BountyScroll scroll : ClientBountyBoardData.getTakenScrolls()) {
            // Square brackets are removed from the title before it is wrapped and shown.
            String name = scroll.getTitle().replace("[", "").replace("]", "");
            List<String> nameRows = font.m_92865_().m_92432_(name, NAME_WRAP_WIDTH, Style.f_131099_).stream()
                    .map(FormattedText::getString)
                    .toList();

            // A finished bounty shows "Done" even if it also has a time limit, since this check
            // runs first.
            if (scroll.isFinished()) {
                lines.add(new Line(rowsOrName(nameRows, name), "Done", PROGRESS_RGB));
                continue;
            }

            if (scroll.getTimeLimitTicks() > 0) {
                lines.add(timedLine(rowsOrName(nameRows, name), scroll, vault));
                continue;
            }

            // Untimed, unfinished bounties show a counter such as "12 / 40".
            lines.add(new Line(rowsOrName(nameRows, name),
                    TextUtil.fullNumber(scroll.getProgressCurrent()) + " / " + TextUtil.fullNumber(scroll.getProgressTarget()),
                    PROGRESS_RGB));
        }

        // The preview replaces the list only in the editor and only when no real bounty exists.
        if (lines.isEmpty() && context.isEditing()) {
            return EDITING_PREVIEW;
        }
        return lines;
    }

    private static Line timedLine(List<String> nameRows, BountyScroll scroll, Optional<Vault> vault) {
        final long timeLimit = scroll.getTimeLimitTicks();

        // The timer counts only when a vault is active and the bounty either lists no objective
        // keys or lists the vault's main objective key.
        boolean countsHere = vault.map(active ->
                        scroll.getTimedObjectiveKeys().isEmpty()
                                || scroll.getTimedObjectiveKeys().contains(VaultUtils.getMainObjectiveKey(active)))
                .orElse(false);

        // Outside a matching vault the full time limit is shown instead of a countdown.
        if (!countsHere) {
            return new Line(nameRows, UIHelper.formatTimeString(timeLimit) + " limit", PROGRESS_RGB);
        }

        // vault.get() has a value here, because countsHere is false without an active vault. With
        // a limit of 6000 ticks and a logical time of 4800, 1200 ticks remain; once the time
        // reaches the limit, "Too slow" is shown in red.
        final long left = timeLimit - vault.get().get(Vault.CLOCK).get(TickClock.LOGICAL_TIME);
        return left > 0
                ? new Line(nameRows, UIHelper.formatTimeString(left) + " left", PROGRESS_RGB)
                : new Line(nameRows, "Too slow", TOO_SLOW_RGB);
    }

    /**
     * If wrapping returns no rows, the unwrapped name becomes the only row, so every bounty takes
     * at least one row.
     */
    private static List<String> rowsOrName(List<String> nameRows, String name) {
        return nameRows.isEmpty() ? List.of(name) : nameRows;
    }

    @Override
    protected int baseWidth(ModuleRenderContext context) {
        Font font = Minecraft.m_91087_().f_91062_;
        List<Line> lines = collectLines(context);
        // The width is measured from the same text layout that is drawn: the title and count, then
        // each row with a bullet or a three-space indent, plus " | progress" on a bounty's last
        // row.
        int width = font.m_92895_(TITLE + " | " + lines.size() + " active");
        for (Line line : lines) {
            for (int nameRow = 0; nameRow < line.nameRows().size(); nameRow++) {
                boolean lastRow = nameRow == line.nameRows().size() - 1;
                String lead = nameRow == 0 ? BULLET : "   ";
                width = Math.max(width, font.m_92895_(lead + line.nameRows().get(nameRow) + (lastRow ? " | " + line.progress() : "")));
            }
        }
        // The width never drops below 130 and adds the text's left inset plus 2 pixels.
        return Math.max(130, width + TEXT_LEFT + 2);
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        List<Line> lines = collectLines(context);
        int rows = lines.stream().mapToInt(line -> line.nameRows().size()).sum();
        // Three rows in total give 12 + 3 * 11 + 8 = 53; the height is 0 only when there are no
        // lines, which cannot happen in the editor because of the preview.
        return lines.isEmpty() ? 0 : FIRST_LINE_OFFSET + rows * LINE_HEIGHT + BOTTOM_GAP;
    }

    @Override
    public HudPosition getPosition() {
        return ModOptions.BOUNTY.getValue().getHudPosition();
    }

    @Override
    public void setPosition(HudPosition pos) {
        // The options object is changed in place and then passed back to setValue so the new
        // position is stored.
        InventoryHudElementOptions opts = ModOptions.BOUNTY.getValue();
        opts.setHudPosition(pos);
        ModOptions.BOUNTY.setValue(opts);
    }

    @Override
    public float getScale() {
        return ModOptions.BOUNTY.getValue().getSize();
    }

    @Override
    public void resetToDefaultPosition() {
        // Only position and size are copied from the defaults; other fields of the current options
        // keep their values.
        InventoryHudElementOptions def = ModOptions.BOUNTY.getDefaultValue();
        InventoryHudElementOptions cur = ModOptions.BOUNTY.getValue();
        cur.setHudPosition(def.getHudPosition());
        cur.setSize(def.getSize());
        ModOptions.BOUNTY.setValue(cur);
    }

    @Override
    public List<ModuleSetting> getSettings() {
        // The slider works on size minus 0.5, so a size of 1.0 shows as 0.5, and the setter adds
        // the 0.5 back.
        return List.of(
                new SliderSetting(
                        "size",
                        new TextComponent("Size"),
                        new TextComponent("Controls the size of the bounty HUD."),
                        () -> new TextComponent("Size"),
                        () -> ModOptions.BOUNTY.getValue().getSize() - 0.5f,
                        value -> {
                            ModOptions.BOUNTY.getValue().setSize(value + 0.5f);
                            // The changed value is passed back to setValue so the new size is
                            // stored.
                            ModOptions.BOUNTY.setValue(ModOptions.BOUNTY.getValue());
                        }
                )
        );
    }
}
