/*
 * Draws the character panel's headline rows and level badges. It renders through the shared canvas
 * and registers hover and click regions with the input helper. Each draw call recomputes the stats
 * from the player, turns them into Line records and draws each row with a hover spring. The damage
 * row also gets a pulse-driven dip. Tooltips are handed over as suppliers rather than built lists.
 * Clicking the damage row flips the stored damage display option and fires the pulse, and the next
 * draw reads the option again.
 */
package selnenor.vault.client.gui.screen.player.stats;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.screen.player.StatisticsElementContainerScreenData;
import selnenor.vault.client.gui.screen.stats.DamageDisplay;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.TextComponentUtils;
import selnenor.vault.util.TextUtil;
import selnenor.vault.util.calc.PlayerHeadlineStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The character panel's headline block: <b>big value / small label</b> rows for hit damage,
 * power, effective health and defense, plus the player's level badges. The damage line can be
 * clicked to swap between hit damage and damage per second.
 *
 * <p>Every value is itemized. Hovering a line lists where the number comes from — attributes in
 * their attribute color, multipliers (greed) with their factor — and the damage tooltip also shows
 * the other damage form. The greed tier next to the vault level shares the level tooltip.
 *
 * <p>Hovering a headline line springs the number up (scaled, growing upward) and lifts it a pixel.
 */
public final class PlayerHeadline {

    /** Line pitch. */
    public static final int LINE_HEIGHT = 14;

    public static final int TOP_OFFSET = 6;
    /**
     * Horizontal room for a row; the full label is used only if it would end at or before x +
     * WIDTH.
     */
    public static final int WIDTH = 86;

    private static final int NAME_GAP = 3;
    private static final int NUMBER_INK = 0x000000;
    private static final int NAME_INK = 0x555555;
    private static final int LEVEL_INK = 0xFFE637;
    private static final int LEVEL_OUTLINE = 0x3E3E3E;
    private static final int BADGE_INSET = 3;
    private static final int BADGE_HEIGHT = 10;

    /**
     * Rate handed to the input spring that eases each row's pop value between 0 and 1.
     */
    private static final float HOVER_RATE = 20f;
    /** Hovered line's number reaches this much bigger. */
    private static final float POP_SCALE = 0.20f;
    /** Hovered line's number climbs this much (gui px). */
    private static final int POP_LIFT = 1;

    /**
     * Length in milliseconds of the damage-swap pulse whose progress drives the dip.
     */
    private static final long SWAP_MS = 260;
    /** The momentary dip of the line that just swapped damage forms (0..1 opacity lost at peak). */
    private static final float SWAP_DIP = 0.35f;
    /** Share of the dip that also shrinks the digits. */
    private static final float SWAP_SHRINK = 0.30f;
    /**
     * Pulse key shared by the click handler, which fires it, and drawLine, which reads its
     * progress; both must use the same key for the dip to play.
     */
    private static final String SWAP_PULSE = "headline:damageSwap";

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final Player player;

    /**
     * Keeps the canvas, input helper and player for later draws; no stats are read here.
     */
    public PlayerHeadline(OptionsCanvas canvas, OptionsInput input, Player player) {
        this.canvas = canvas;
        this.input = input;
        this.player = player;
    }

    /** Draws the four headline lines, LINE_HEIGHT apart, starting at {@code top}. */
    public void draw(float x, float top) {
        // Stats are rebuilt on every draw, so values and the damage form follow changes without
        // caching; rows sit LINE_HEIGHT apart in list order.
        List<Line> lines = lines(PlayerHeadlineStats.of(player));
        for (int i = 0; i < lines.size(); i++) {
            drawLine(lines.get(i), x, top + i * LINE_HEIGHT);
        }
    }

    private void drawLine(Line line, float x, float y) {
        String id = "headline:" + line.key();
        // The spring key is derived from the same id that the row's hit region uses below, so the
        // hover state checked here is this row's own.
        float pop = input.spring(id + ":pop", input.isHovered(id) ? 1 : 0, HOVER_RATE); // 0..1

        // Rows that do not swap damage get -1, which the check below turns into no dip at all.
        float swap = line.swapsDamage() ? input.pulseProgress(SWAP_PULSE, SWAP_MS) : -1;
        // One soft dip per swap (0→1), opacity lost peaks at the middle.
        float swapDip = swap >= 0 ? Mth.m_14031_(swap * (float) Math.PI) * SWAP_DIP : 0f;

        // Hover growth and swap shrink multiply: at full hover with no dip the number is 1.2x, and
        // at the dip's peak without hover it is 1 - 0.35 * 0.30 = 0.895x.
        float scale = (1f + POP_SCALE * pop) * (1f - swapDip * SWAP_SHRINK);
        int lift = Math.round(POP_LIFT * pop);
        int w = canvas.textWidth(line.value());
        // The number grows upward: push its top edge up as it scales, then climb a touch more.
        float valueTop = Math.round(y + 8f - 8f * scale) - lift;
        int valueWidth = Math.round(w * scale);
        // The label follows the scaled number, so it slides right as the number grows.
        // restingLabelX ignores scaling, so the long/short label choice does not flip while the
        // hover animates.
        float labelX = x + valueWidth + NAME_GAP;
        float restingLabelX = x + w + NAME_GAP;
        // The label falls back to its short form when the full one, placed after the unscaled number, would run past the slot.
        String label = restingLabelX + canvas.textWidth(line.label()) <= x + WIDTH ? line.label() : line.shortLabel();
        float labelWidth = canvas.textWidth(label);

        // Only the number fades during the swap; opacity is popped before the label is drawn, so
        // the label stays fully opaque.
        canvas.pushOpacity(1f - swapDip);
        // The pose transform is pushed before and popped after the number alone, so its offset and
        // scale do not carry over to the label or to later rows.
        canvas.pose().m_85836_();
        canvas.pose().m_85837_(x, valueTop, 0);
        canvas.pose().m_85841_(scale, scale, 1f);
        canvas.text(line.value(), 0, 0, NUMBER_INK, false);
        canvas.pose().m_85849_();
        canvas.popOpacity();

        canvas.text(label, labelX, y, NAME_INK, false);

        // The whole row is the hit area.
        float rowWidth = labelX + labelWidth - x;
        // The hit box pads the row by 2px on each side and 3px above and is 12px tall. Its width
        // uses whichever label was actually drawn, short or full.
        OptionsInput.Hit hit = input.hit(canvas, id, x - 2, y - 3, rowWidth + 4, 12)
                .tooltip(line.tooltip());
        if (line.swapsDamage()) {
            hit.onClick(() -> {
                OptionsWidgets.playClick();
                // Flipping the shared option takes effect on the next draw, when lines() reads it
                // again and rebuilds the value, label and tooltip.
                ModOptions.STAT_DAMAGE_DISPLAY.setValue(ModOptions.STAT_DAMAGE_DISPLAY.getValue().other());
                // Replay the dip on the swapping line.
                input.pulse(SWAP_PULSE);
            });
        }
    }

    private List<Line> lines(PlayerHeadlineStats stats) {
        // The option is read once here, so the damage row's value, labels and tooltip agree within
        // one draw.
        boolean perSecond = ModOptions.STAT_DAMAGE_DISPLAY.getValue() == DamageDisplay.PER_SECOND;
        String damageValue = oneDecimal(perSecond ? stats.damagePerSecond() : stats.hitDamage());
        // Effective health is truncated by the int cast, so 123.9 shows as 123, while the
        // tooltip's Health line uses Math.round.
        return List.of(
                new Line("damage", perSecond ? "Damage" : "Hit Damage",
                        perSecond ? "Damage" : "Hit", damageValue, true,
                        () -> damageTooltip(stats, perSecond)),
                new Line("power", "Power", "Power", trimmedDecimal(stats.power()), false,
                        () -> powerTooltip(stats)),
                new Line("effectiveHealth", "Effective HP", "Eff. HP",
                        String.valueOf((int) stats.effectiveHealth()), false,
                        () -> effectiveHealthTooltip(stats)),
                new Line("defense", "Defense", "Defense",
                        percent(stats.defense()), false, () -> defenseTooltip(stats))
        );
    }

    private static List<Component> damageTooltip(PlayerHeadlineStats stats, boolean perSecond) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(perSecond ? "Damage per second" : "Damage per hit"));
        // The same description key is used in both damage modes.
        lines.addAll(description("damage_per_second"));
        lines.add(new TooltipSeparator());
        lines.add(part("Attack Damage", ModGearAttributes.ATTACK_DAMAGE, stats.attackDamage()));
        lines.add(part("Damage Increase", ModGearAttributes.DAMAGE_INCREASE, stats.damageIncrease()));
        lines.add(part("Lucky Hit", ModGearAttributes.LUCKY_HIT_CHANCE, stats.luckyHitChance()));
        lines.add(multiplierPart("Greed All Damage", ModGearAttributes.GREED_ALL_DAMAGE, stats.greedAllDamage()));
        lines.add(partText("Attack Speed", trimmedDecimal(stats.attackSpeed()),
                ModGearAttributes.ATTACK_SPEED.getReader().getRgbColor()));
        // The other damage form, shown without needing a click.
        lines.add(new TextComponent(perSecond
                ? "Per hit: " + oneDecimal(stats.hitDamage())
                : "Per second: " + oneDecimal(stats.damagePerSecond()))
                .m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(new TextComponent("Buffs active right now count too.").m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(new TooltipSeparator());
        lines.add(new TextComponent(perSecond ? "Click to show damage per hit" : "Click to show damage per second")
                .m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static List<Component> powerTooltip(PlayerHeadlineStats stats) {
        return List.of(
                new TextComponent("Power"),
                new TextComponent("What your abilities hit with.").m_130940_(ChatFormatting.GRAY),
                new TooltipSeparator(),
                part("Ability Power", ModGearAttributes.ABILITY_POWER, stats.abilityPower()),
                new TextComponent("  Ability Power % is already in it").m_130940_(ChatFormatting.DARK_GRAY),
                multiplierPart("Greed All Damage", ModGearAttributes.GREED_ALL_DAMAGE, stats.greedAllDamage())
        );
    }

    private static List<Component> effectiveHealthTooltip(PlayerHeadlineStats stats) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Effective HP"));
        lines.addAll(description("effective_hp"));
        lines.add(new TooltipSeparator());
        // Health is rounded to a whole number; the Defense line beside it reuses the percent
        // helper used for the headline.
        lines.add(partText("Health", String.valueOf(Math.round(stats.health())),
                ModGearAttributes.HEALTH.getReader().getRgbColor()));
        lines.add(partText("Defense", percent(stats.defense()), 0xFFFFFF));
        // Armor, Resistance and Block share one line: resistance and block go through the
        // attribute value text, while armor is printed as its raw value.
        lines.add(new TextComponent("  Armor ").m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(TextComponentUtils.colored(String.valueOf(stats.armor()),
                        ModGearAttributes.ARMOR.getReader().getRgbColor()))
                .m_7220_(new TextComponent("  Resistance ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(TextComponentUtils.colored(valueOf(ModGearAttributes.RESISTANCE, stats.resistance()),
                        ModGearAttributes.RESISTANCE.getReader().getRgbColor()))
                .m_7220_(new TextComponent("  Block ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(TextComponentUtils.colored(valueOf(ModGearAttributes.BLOCK, stats.block()),
                        ModGearAttributes.BLOCK.getReader().getRgbColor())));
        lines.add(multiplierPart("Greed Toughness", ModGearAttributes.GREED_TOUGHNESS, stats.greedToughness()));
        // Shows magic effective health rounded, next to the share of magic damage taken, so a
        // share of 0.6 prints as 60%.
        lines.add(partText("Against Magic", Math.round(stats.effectiveHealthAgainstMagic()) + " (" + percent(stats.magicDamageTakenShare()) + " taken)", 0xFFFFFF));
        return lines;
    }

    private static List<Component> defenseTooltip(PlayerHeadlineStats stats) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Defense"));
        lines.addAll(description("defense"));
        lines.add(new TooltipSeparator());
        lines.add(partText("Armor", String.valueOf(stats.armor()),
                ModGearAttributes.ARMOR.getReader().getRgbColor()));
        lines.add(part("Resistance", ModGearAttributes.RESISTANCE, stats.resistance()));
        lines.add(part("Block", ModGearAttributes.BLOCK, stats.block()));
        // The warning rides with the number it's about.
        lines.add(new TextComponent("Armor counts less the more you have.").m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** The corner badges: level number top-left, greed tier top-right. */
    public void drawLevelBadges(float dollX, float dollY, float dollWidth) {
        String level = String.valueOf(VaultBarOverlay.vaultLevel);
        float levelX = dollX + BADGE_INSET;
        float badgeY = dollY + BADGE_INSET;
        // ORing 0xFF000000 gives the RGB constants full alpha for the bordered text drawer.
        FontHelper.drawStringWithBorder(canvas.pose(), level, levelX, badgeY,
                0xFF000000 | LEVEL_INK, 0xFF000000 | LEVEL_OUTLINE);
        input.hit(canvas, "headline:level", levelX - 1, badgeY - 1, canvas.textWidth(level) + 2, BADGE_HEIGHT)
                .tooltip(PlayerHeadline::levelTooltip);

        int greedTier = ClientGreedTreeData.getGreedTier();
        // No tier badge for tier zero or below; the level badge and its hit area are already
        // registered by this point.
        if (greedTier <= 0) return;
        String tier = "+" + greedTier;
        float tierRight = dollX + dollWidth - BADGE_INSET;
        // The tier text is right-aligned to the doll's right edge minus the inset, so a longer
        // tier grows leftward.
        float tierX = tierRight - canvas.textWidth(tier);
        FontHelper.drawStringWithBorder(canvas.pose(), tier, tierX, badgeY, 0xFFFCBA03, 0xFF000000 | LEVEL_OUTLINE);
        // Both badges open the same levelTooltip, which adds the greed line only when the tier is
        // above zero.
        input.hit(canvas, "headline:greedTier", tierX - 1, badgeY - 1, canvas.textWidth(tier) + 2, BADGE_HEIGHT)
                .tooltip(PlayerHeadline::levelTooltip);
    }

    private static List<Component> levelTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Vault Level " + VaultBarOverlay.vaultLevel));
        // The progress fraction becomes a whole percent, e.g. 0.456 shows as 46%.
        lines.add(new TextComponent("Experience: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(TextComponentUtils.colored(TextUtil.fullNumber(VaultBarOverlay.vaultExp)
                        + " / " + TextUtil.fullNumber(VaultBarOverlay.tnl), LEVEL_INK))
                .m_7220_(new TextComponent("  " + Math.round(VaultBarOverlay.levelProgress() * 100) + "%")
                        .m_130940_(ChatFormatting.DARK_GRAY)));
        int greedTier = ClientGreedTreeData.getGreedTier();
        if (greedTier > 0) {
            lines.add(new TextComponent("Highest available Greed Tier: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(TextComponentUtils.colored(String.valueOf(greedTier), 0xFCBA03)));
        }
        return lines;
    }

    // --- Helpers ---

    private static List<Component> description(String key) {
        // Looks up the configured prominent description for the key and turns it into tooltip
        // lines through the shared stats-screen helper.
        var generic = ModConfigs.MENU_PLAYER_STAT_DESCRIPTIONS.getProminentStatDescriptionFor(key);
        return StatisticsElementContainerScreenData.descriptionLines(generic);
    }

    /** An attribute contribution line: "Name value", name gray, value in its attribute color. */
    private static Component part(String name, VaultGearAttribute<?> attribute, double value) {
        return partText(name, valueOf(attribute, value), attribute.getReader().getRgbColor());
    }

    private static Component multiplierPart(String name, VaultGearAttribute<?> attribute, double value) {
        // The stat holds the bonus, so 1 is added before formatting: 0.25 prints as x1.25, and 0
        // prints as x1.00.
        return partText(name, "x" + String.format(Locale.ROOT, "%.2f", 1 + value),
                attribute.getReader().getRgbColor());
    }

    private static Component partText(String name, String value, int rgb) {
        return new TextComponent(name + " ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(TextComponentUtils.colored(value, rgb));
    }

    private static String valueOf(VaultGearAttribute<?> attribute, double value) {
        // Formatting is delegated to the stats-screen helper, so tooltip numbers read the same way
        // as on that screen.
        return StatisticsElementContainerScreenData.valueText(attribute, value);
    }

    public static String oneDecimal(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale; 3.14
        // becomes 3.1.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    public static String trimmedDecimal(double value) {
        String text = oneDecimal(value);
        // 12.0 becomes 12 while 12.34 stays 12.3; rounding happens first, so 11.96 gives 12.0 and
        // then 12.
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    private static String percent(double fraction) {
        // Converts a fraction to a whole percent, e.g. 0.456 gives 46%.
        return Math.round(fraction * 100) + "%";
    }

    /**
     * key forms the row's input ids, shortLabel is the fallback when the full label does not fit,
     * and tooltip is a supplier over the stats captured for that draw.
     */
    private record Line(String key, String label, String shortLabel, String value, boolean swapsDamage,
                        Supplier<List<Component>> tooltip) {}
}
