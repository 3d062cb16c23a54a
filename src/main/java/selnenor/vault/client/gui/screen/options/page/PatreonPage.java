/*
 * Builds the support page: a header whose text depends on whether the local player owns any tiers,
 * a pointer row, one card per visible tier, and a button that opens the support link after a
 * confirmation screen. Each visible tier gets one gear figure, dressed at construction and reused
 * on every draw. Each card draws its figure swaying inside a clipped box, with the tier's aura at
 * its feet and pet icons beside it, plus a perk list and a hover tooltip. Owned tiers are read
 * once per rows call and shared by the header and every card built in that call.
 */
package selnenor.vault.client.gui.screen.options.page;

import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.row.CustomRow;
import selnenor.vault.client.gui.screen.options.row.NoticeRow;
import selnenor.vault.client.gui.screen.options.row.OptionsRow;
import selnenor.vault.client.gui.screen.options.row.SectionRow;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.player.board.BoardAnimations;
import selnenor.vault.client.render.PatreonRewardGear;
import selnenor.vault.client.render.PatronAuraPreview;
import selnenor.vault.client.render.PatronAuraRenderer;
import selnenor.vault.client.render.PlayerGearFigure;
import selnenor.vault.entity.entity.pet.PetHelper;
import selnenor.vault.www.patreon.PatreonManager;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;

/**
 * The Patreon entry: a header, then one card per tier.
 *
 * <p>Each card draws the tier on a {@link PlayerGearFigure} dressed in the tier's patron reward,
 * with the tier's {@link PatronAuraRenderer aura pattern} under it and the tier's pets beside it.
 */
public final class PatreonPage implements OptionsPage {

    /**
     * The address shown by the confirmation screen, opened only if the player accepts.
     */
    private static final String PATREON_URL = "https://patreon.example/studio";

    /** The pitch at the top of the page. */
    private static final int HEADER_HEIGHT = 46;

    /** Points to where the rewards are picked. */
    private static final String LOOKS_POINTER =
            "Your name colour, emblem and Patron Aura are picked in the Looks tab of the H screen.";

    /**
     * A card grows past this only when its perk lines need more room. CARD_GAP is added beneath
     * each card.
     */
    private static final int CARD_MIN_HEIGHT = 100;
    private static final int CARD_GAP = 4;
    private static final int FIGURE_BOX_WIDTH = 72;
    private static final float FIGURE_SCALE = 1.35f;

    /**
     * Figure geometry in blocks, turned into pixels by FIGURE_PIXELS_PER_BLOCK and FIGURE_SCALE.
     */
    private static final float FIGURE_HEIGHT_BLOCKS = 2.0f;
    private static final float FIGURE_HEAD_ABOVE_ORIGIN_BLOCKS = 0.5f;
    private static final float FIGURE_PIXELS_PER_BLOCK = 30.0f;

    /**
     * The largest turn away from facing forward, to either side.
     */
    private static final float FIGURE_SWAY_DEGREES = 35f;

    /** One full sway, in milliseconds. */
    private static final int FIGURE_SWAY_PERIOD_MS = 6000;

    /** The tiers sway at offset times, so the cards never turn in step. */
    private static final double FIGURE_SWAY_PHASE_STEP = 0.9;

    /**
     * Room kept below the feet when the figure is centred in its box.
     */
    private static final float FIGURE_FLOOR_ROOM = 12f;

    /** The aura's depth as a share of one block. */
    private static final float AURA_DEPTH_SHARE = 0.3125f;

    /** Scales elapsed milliseconds to the ticks the aura's motion is timed in. */
    private static final float AURA_TICKS_PER_MS = 0.02f;

    /** Size of a pet icon, and its inset within the figure box. */
    private static final int PET_SIZE = 20;
    private static final int PET_INSET = 2;

    private static final int PERK_LINE_HEIGHT = 10;
    private static final int YOURS_BADGE = 0x55FF55;
    private static final String GRANTED_BY_TEAM = "Given by the Vault Hunters team";

    /** One dressed character per tier. */
    private final Map<PatreonTier, PlayerGearFigure> figures = new EnumMap<>(PatreonTier.class);

    public PatreonPage() {
        // The name is read once, so the figures keep the name in use when the page was built.
        String playerName = Minecraft.m_91087_().m_91094_().m_92546_();
        // Only visible tiers get figures; drawFigure returns early for any tier without one.
        for (PatreonTier tier : PatreonTier.getVisibleTiers()) {
            PlayerGearFigure figure = new PlayerGearFigure();
            figure.setPlayerName(playerName);
            PatreonRewardGear.dress(figure, tier);
            this.figures.put(tier, figure);
        }
    }

    @Override
    public String title() {
        return "Patreon";
    }

    @Override
    public String scrollKey() {
        return "patreon";
    }

    /** The local player's id, or the session's when no player is loaded. */
    private static UUID playerId() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null
                ? minecraft.f_91074_.m_142081_()
                : minecraft.m_91094_().m_92548_().getId();
    }

    private List<PatreonTier> ownedTiers() {
        return PatreonManager.getInstance().getPatreonTiers(playerId());
    }

    @Override
    public List<OptionsRow> rows(OptionsMenu menu) {
        List<PatreonTier> owned = ownedTiers();
        List<OptionsRow> rows = new ArrayList<>();
        // The lambdas capture owned, so ownership shown on the cards changes only when rows are
        // built again.
        rows.add(new CustomRow(HEADER_HEIGHT, (rowMenu, x, y, width, height) -> drawHeader(rowMenu, owned, x, y, width, height)));
        rows.add(new NoticeRow(LOOKS_POINTER));
        rows.add(new SectionRow("Tiers"));
        for (PatreonTier tier : PatreonTier.getVisibleTiers()) {
            rows.add(new CustomRow(cardHeight(tier), (rowMenu, x, y, width, height) ->
                    drawTierCard(rowMenu, tier, owned.contains(tier), x, y, width, height)));
        }
        rows.add(new CustomRow((rowMenu, x, y, width, height) -> rowMenu.widgets()
                .button("patreon:open", "Support on Patreon", x + 4, y + 1, 110, 20)
                .tint(VaultButtonTint.INFO)
                .color(0xFFAA00)
                .onClick(PatreonPage::openPatreon)
                .draw()));
        return rows;
    }

    private static int cardHeight(PatreonTier tier) {
        int lines = tier.getPerks().size() + (tier.isGrantedByTeam() ? 1 : 0);
        // Allows 18 pixels for the title plus one line per perk, and one more for the team note.
        // With 3 perks and the note, 18 + 4 * 10 = 58, so the minimum of 100 wins and the row is
        // 104 tall. With 9 perks and the note, 118 + 4 = 122.
        return Math.max(CARD_MIN_HEIGHT, 18 + lines * PERK_LINE_HEIGHT) + CARD_GAP;
    }

    private void drawHeader(OptionsMenu menu, List<PatreonTier> owned, float x, float y, float width, int height) {
        OptionsCanvas canvas = menu.canvas();
        canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, x + 2, y + 2, width - 4, height - 4);

        boolean patron = !owned.isEmpty();
        canvas.text(patron ? "Thank you for supporting Vault Hunters!" : "Support Vault Hunters",
                x + 8, y + 8, 0xFFAA00, true);

        String body = patron
                ? "Your tiers: " + String.join(", ", owned.stream().map(PatreonTier::getName).toList())
                + ". Their armour and weapons are yours to transmog."
                : "Patrons get armour sets and weapons to transmog, a coloured name with an emblem, and more. Every tier helps keep Vault Hunters going.";
        // Wrapped 20 pixels narrower than the row to suit the 8-pixel indent. Only the first two
        // lines are drawn.
        List<String> lines = canvas.wrap(body, Math.round(width) - 20);
        for (int index = 0; index < Math.min(2, lines.size()); index++) {
            canvas.text(lines.get(index), x + 8, y + 20 + index * PERK_LINE_HEIGHT, 0xAAAAAA, false);
        }
    }

    private void drawTierCard(OptionsMenu menu, PatreonTier tier, boolean yours,
                              float x, float y, float width, int height) {
        OptionsCanvas canvas = menu.canvas();
        // The row height includes CARD_GAP, which stays empty beneath the card.
        float cardHeight = height - CARD_GAP;
        float boxX = x + 4, boxY = y + 2;
        canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, boxX, boxY, FIGURE_BOX_WIDTH, cardHeight - 2);
        // The box background is always drawn, but the figure is drawn only when canvas.isVisible
        // accepts the box.
        if (canvas.isVisible(boxX, boxY, FIGURE_BOX_WIDTH, cardHeight - 2)) {
            drawFigure(menu, tier, boxX, boxY, cardHeight - 2);
        }

        float textX = boxX + FIGURE_BOX_WIDTH + 8;
        MutableComponent title = tier.getPrefix().m_130946_(" ")
                .m_7220_(new TextComponent(tier.getName()).m_130948_(Style.f_131099_.m_131148_(tier.getColor())));
        canvas.text(title, textX, y + 6, 0xFFFFFF, true);
        if (yours) {
            // The badge starts 6 pixels after the measured width of the title.
            float badgeX = textX + canvas.font().m_92852_(title) + 6;
            canvas.text("Yours", badgeX, y + 6, YOURS_BADGE, true);
        }

        float perkY = y + 20;
        for (String perk : tier.getPerks()) {
            canvas.text("\u2022", textX, perkY, tier.getColor().m_131265_(), true);
            // Each perk is fitted to the space up to the card's right edge minus 12, after an
            // 8-pixel indent for the bullet.
            canvas.text(canvas.fitText(perk, Math.round(x + width - textX - 12)), textX + 8, perkY, 0xFFFFFF, true);
            perkY += PERK_LINE_HEIGHT;
        }
        if (tier.isGrantedByTeam()) {
            // Drawn on the line after the last perk, matching the extra line counted in
            // cardHeight.
            canvas.text(canvas.fitText(GRANTED_BY_TEAM, Math.round(x + width - textX - 4)), textX, perkY, 0xAAAAAA, false);
        }

        // The hit area covers the whole card but not the gap below it.
        menu.input().hit(canvas, "patreon:tier:" + tier.name(), x, y, width, cardHeight)
                .tooltip(() -> List.of(
                        title,
                        new TextComponent(howToGet(tier, yours)).m_130948_(yours ? Style.f_131099_.m_178520_(YOURS_BADGE) : Style.f_131099_.m_178520_(0xAAAAAA))
                ));
    }

    private static String howToGet(PatreonTier tier, boolean yours) {
        if (yours) {
            return "You have this tier.";
        }
        return tier.isGrantedByTeam() ? GRANTED_BY_TEAM + "." : "Support on Patreon to get it.";
    }

    private void drawFigure(OptionsMenu menu, PatreonTier tier, float boxX, float boxY, float boxHeight) {
        PlayerGearFigure figure = this.figures.get(tier);
        if (figure == null) {
            return;
        }
        OptionsCanvas canvas = menu.canvas();

        // The figure and its floor room are centred vertically in the box.
        float blockPixels = FIGURE_PIXELS_PER_BLOCK * FIGURE_SCALE;
        float figureHeight = FIGURE_HEIGHT_BLOCKS * blockPixels;
        // Worked example: one block is 30 * 1.35 = 40.5 pixels, so the figure is 81 tall. For a
        // minimum card, boxHeight is 104 - 4 - 2 = 98, so top is boxY + (98 - 81 - 12) / 2 = boxY
        // + 2.5. originY is top + 20.25 and floorY is top + 81.
        float top = boxY + (boxHeight - figureHeight - FIGURE_FLOOR_ROOM) / 2;
        float originY = top + FIGURE_HEAD_ABOVE_ORIGIN_BLOCKS * blockPixels;
        float floorY = originY + (FIGURE_HEIGHT_BLOCKS - FIGURE_HEAD_ABOVE_ORIGIN_BLOCKS) * blockPixels;
        float centerX = boxX + FIGURE_BOX_WIDTH / 2f;
        float sway = BoardAnimations.breathe(FIGURE_SWAY_PERIOD_MS, tier.ordinal() * FIGURE_SWAY_PHASE_STEP);
        // A sway of 0 gives -35 degrees, 0.5 faces forward, and 1 gives 35.
        float yaw = (sway * 2 - 1) * FIGURE_SWAY_DEGREES;

        // Clips one pixel inside the box so the aura, figure and pets stay within the frame;
        // pushClip and popClip must stay paired.
        canvas.pushClip(boxX + 1, boxY + 1, FIGURE_BOX_WIDTH - 2, boxHeight - 2);
        drawAura(canvas, tier, centerX, floorY, blockPixels);
        figure.render(canvas.pose(), centerX, originY, 0, FIGURE_SCALE, Mth.m_14177_(yaw));
        drawPets(canvas, tier, boxX, floorY);
        canvas.popClip();
    }

    /** Draws the tier's aura at the figure's feet. */
    private void drawAura(OptionsCanvas canvas, PatreonTier tier, float centerX, float floorY, float blockPixels) {
        // Milliseconds times 0.02 makes 20 ticks per second of real time.
        float now = Util.m_137550_() * AURA_TICKS_PER_MS;
        PatronAuraPreview.draw(canvas, PatronAuraRenderer.patternFor(tier), centerX, floorY, now,
                blockPixels, blockPixels * AURA_DEPTH_SHARE);
    }

    /** The tier's pets, lined up leftwards from the figure box's right edge. */
    private void drawPets(OptionsCanvas canvas, PatreonTier tier, float boxX, float floorY) {
        List<String> pets = tier.getPetRewards();
        for (int index = 0; index < pets.size(); index++) {
            // The first pet sits at the right inset and each later one 20 pixels further left. In
            // a 72-wide box the first starts at boxX + 50 and the second at boxX + 30.
            float petX = boxX + FIGURE_BOX_WIDTH - PET_INSET - PET_SIZE * (index + 1);
            // A name with no variant draws nothing but still takes its slot, so later pets keep
            // their places.
            PetHelper.getVariant(pets.get(index))
                    .ifPresent(variant -> canvas.item(variant.displayItem(), petX, floorY - PET_SIZE + PET_INSET, PET_SIZE));
        }
    }

    private static void openPatreon() {
        Minecraft minecraft = Minecraft.m_91087_();
        // This value is passed back to m_91152_ once the player answers, whether or not the link
        // is opened.
        Screen menu = minecraft.f_91080_;
        minecraft.m_91152_(new ConfirmLinkScreen(open -> {
            if (open) {
                Util.m_137581_().m_137646_(PATREON_URL);
            }
            minecraft.m_91152_(menu);
        }, PATREON_URL, true));
    }
}
