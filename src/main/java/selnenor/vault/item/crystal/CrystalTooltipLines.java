/*
 * Rebuilds a vault crystal's tooltip in the modern style and picks the animated frame drawn around
 * it. addModernLines has each crystal part write its usual lines into a scratch list through
 * linesOf. It then strips the labels with prefixedValue, drops lines holding the unknown mark, and
 * appends what is left to the tooltip in a fixed order, with separators between the groups. The
 * tooltip must already hold a first line, because the objective title overwrites index 0.
 * flourishFor is registered for the crystal item and, for each hovered stack, chooses a frame from
 * the challenge flag and the objective type.
 */
package selnenor.vault.item.crystal;

import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.gui.tooltip.TooltipFlourish;
import selnenor.vault.client.gui.tooltip.TooltipFlourishes;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.client.particles.EffectStyle;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.crystal.objective.CakeCrystalObjective;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.item.crystal.objective.GreedRushCrystalObjective;
import selnenor.vault.item.crystal.objective.HeraldCrystalObjective;
import selnenor.vault.item.crystal.objective.ParadoxCrystalObjective;
import selnenor.vault.item.crystal.objective.RebirthCrystalObjective;
import selnenor.vault.item.crystal.objective.TimeTrialCrystalObjective;
import selnenor.vault.item.crystal.properties.CapacityCrystalProperties;
import selnenor.vault.item.crystal.time.CrystalVaultTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Recomposes a crystal's plain-text tooltip into the modern layout - an objective title, a level
 * line, theme and time on one line, then layout, sigil, capacity, state, modifier and hazard lines.
 * Everything here is presentation only: it reuses the existing part {@code addText} writers.
 */
@OnlyIn(Dist.CLIENT)
public final class CrystalTooltipLines {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private CrystalTooltipLines() {}

    public static boolean useModernLook() {
        // flourishFor returns empty whenever this is false, so any style other than MODERN means
        // the crystal gets no frame.
        return ModOptions.CRYSTAL_TOOLTIP_STYLE.getValue() == EffectStyle.MODERN;
    }

    /** Registers {@link #flourishFor} as the crystal's tooltip flourish. */
    public static void registerFlourishes() {
        // flourishFor rechecks the style on every call, so registering it does not force the
        // modern look on.
        TooltipFlourishes.register(ModItems.VAULT_CRYSTAL, CrystalTooltipLines::flourishFor);
    }

    // ---- generic line parsing -------------------------------------------------------------

    /**
     * Strips {@code prefix} from a part line by keeping only its siblings, with their styling.
     * Returns empty if the prefix is absent or the line has no siblings.
     */
    public static Optional<Component> prefixedValue(Component line, String prefix) {
        // Both checks use the line's flattened text. Only the siblings from m_7360_ are copied, so
        // any text held by the root component itself is dropped. For example, root text "Theme: "
        // with one styled sibling "Cave" yields just the styled "Cave".
        if (!line.getString().startsWith(prefix) || line.m_7360_().isEmpty()) return Optional.empty();
        // A new empty root is used so the copied siblings keep their own styles and the original
        // root's style is not carried over.
        MutableComponent value = new TextComponent("");
        line.m_7360_().forEach(value::m_7220_);
        return Optional.of(value);
    }

    // ---- objective text -------------------------------------------------------------------

    public static final String OBJECTIVE_PREFIX = "Objective: ";

    private static final String THEME_PREFIX = "Theme: ";
    private static final String TIME_PREFIX = "Time: ";
    private static final String UNKNOWN_MARK = "???";
    private static final String RANDOM_THEME = "Random";
    /**
     * Spacer placed between two values that share one line: title and level here, theme and time
     * below.
     */
    public static final String INFO_GAP = "     ";
    /**
     * Applies only to the level number; the word "Level " stays gray.
     */
    private static final int LEVEL_RGB = 0xB0C0FA;

    /**
     * Lift passed to ShimmerText.shimmerKeepingColours when the title of a special crystal
     * shimmers.
     */
    private static final float TITLE_SHIMMER_LIFT = 0.6f;

    /**
     * Restyles the tooltip into the modern layout. The objective's name replaces the first line,
     * shimmering for special crystals when tooltips may move.
     */
    public static void addModernLines(List<Component> tooltip, CrystalData data, TooltipFlag flag, float partialTick, int level) {
        // objective title + every objective line
        List<Component> objectiveLines = linesOf(lines -> data.getObjective().addText(lines, 0, flag, partialTick, level));
        Optional<Component> title = objectiveLines.isEmpty() ? Optional.empty() : objectiveTitle(objectiveLines.get(0));
        // Overwrites index 0, so the tooltip must not be empty. Shimmer is applied only when
        // isSpecial holds and GuiMotion allows moving tooltips; otherwise the title keeps its
        // existing styling.
        title.ifPresent(shown -> tooltip.set(0, isSpecial(data) && GuiMotion.tooltipsMove() ? ShimmerText.shimmerKeepingColours(shown, TITLE_SHIMMER_LIFT) : shown));

        // Which subtitle parts appear depends on the data. With a title and a level it reads
        // "Vault Crystal", gap, "Level 50". With a level but no title it reads just "Level 50".
        // With a title but no level it reads just "Vault Crystal". With neither it stays empty and
        // is not added.
        MutableComponent subtitle = new TextComponent("");
        if (title.isPresent()) subtitle.m_7220_(new TextComponent("Vault Crystal").m_130940_(ChatFormatting.GRAY));
        data.getProperties().getLevel().ifPresent(crystalLevel -> {
            // The gap is needed only when "Vault Crystal" comes before the level.
            if (title.isPresent()) subtitle.m_130946_(INFO_GAP);
            subtitle.m_7220_(new TextComponent("Level ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent(String.valueOf(crystalLevel)).m_130948_(Style.f_131099_.m_178520_(LEVEL_RGB)));
        });
        if (!subtitle.m_7360_().isEmpty()) tooltip.add(subtitle);

        // The first line is skipped only if it became the title; otherwise it stays as a body
        // line. Every kept line must also be free of the unknown mark.
        objectiveLines.stream().skip(title.isPresent() ? 1 : 0).filter(line -> !isUnknown(line)).forEach(tooltip::add);

        // This separator is always added, even if the objective wrote no body lines.
        tooltip.add(new TooltipSeparator());

        // theme + time on one line
        List<Component> themeLines = linesOf(lines -> data.getTheme().addText(lines, 0, flag, partialTick, level));
        // Falls back to gray "Random" in three cases: the theme wrote nothing, its first line
        // lacks the label or any siblings, or the extracted value is empty text.
        Component themeValue = themeLines.isEmpty()
                ? randomTheme()
                : prefixedValue(themeLines.get(0), THEME_PREFIX).filter(value -> !value.getString().isEmpty()).orElseGet(CrystalTooltipLines::randomTheme);
        MutableComponent info = new TextComponent("").m_7220_(themeValue);
        // The time is added after a gap only if timeValue yields something; otherwise this line
        // shows the theme alone.
        timeValue(data, flag, partialTick, level).ifPresent(value -> info.m_130946_(INFO_GAP).m_7220_(value));
        tooltip.add(info);
        // Any theme lines after the first follow unchanged.
        themeLines.stream().skip(1).forEach(tooltip::add);

        // layout lines, unknown ones hidden
        linesOf(lines -> data.getLayout().addText(lines, 0, flag, partialTick, level)).stream()
                .filter(line -> !isUnknown(line))
                .forEach(tooltip::add);

        // sigil readout
        data.addSigilText(tooltip);

        // capacity line, only for modifiable crystals
        if (!data.getProperties().isUnmodifiable() && data.getProperties() instanceof CapacityCrystalProperties capacity) {
            // Only unmodifiable crystals are excluded up front; getCapacityLine may still be
            // empty, in which case nothing is added.
            capacity.getCapacityLine().ifPresent(tooltip::add);
        }

        // state notes
        data.getProperties().addStateLines(tooltip);

        // modifiers and hazards
        List<Component> modifierLines = linesOf(lines -> {
            // Modifiers and hazards write into one shared list, so that a single separator covers
            // both.
            data.getModifiers().addCompactText(lines, 0, flag, partialTick, level);
            // Hazards get lines.size() as their second argument instead of 0; that is the number
            // of modifier lines just written.
            data.getHazards().addText(lines, lines.size(), flag, partialTick, level);
        });
        // The separator is added only when something follows it, so crystals without modifiers or
        // hazards end without a trailing divider.
        if (!modifierLines.isEmpty()) {
            tooltip.add(new TooltipSeparator());
            tooltip.addAll(modifierLines);
        }
    }

    /** Collects the lines one of the part writers contributed. */
    private static List<Component> linesOf(LineWriter writer) {
        // Each call gets a fresh list, so a part's output can be inspected (is it empty, what is
        // its first line) before any of it reaches the tooltip.
        List<Component> lines = new ArrayList<>();
        writer.write(lines);
        return lines;
    }

    /** Reads the objective's name off its first line - unlabelled objectives show the line whole. */
    private static Optional<Component> objectiveTitle(Component firstLine) {
        // There are four outcomes. A line with the unknown mark gives no title. A labelled line
        // with siblings gives just its value, so "Objective: " plus sibling "Herald" becomes
        // "Herald". A labelled line without siblings gives no title. Any unlabelled line is used
        // whole.
        if (isUnknown(firstLine)) return Optional.empty();
        return prefixedValue(firstLine, OBJECTIVE_PREFIX)
                .or(() -> firstLine.getString().startsWith(OBJECTIVE_PREFIX) ? Optional.empty() : Optional.of(firstLine));
    }

    private static boolean isUnknown(Component line) {
        // This is a substring test on the flattened text, so the mark anywhere in the line hides
        // the whole line.
        return line.getString().contains(UNKNOWN_MARK);
    }

    private static Component randomTheme() {
        return new TextComponent(RANDOM_THEME).m_130940_(ChatFormatting.GRAY);
    }

    /**
     * Matches the parts' addText calls, so a lambda can send any part's output to a scratch list.
     */
    public interface LineWriter {
        void write(List<Component> lines);
    }

    // ---- run-time estimate -----------------------------------------------------------------

    /** Prefers the client-side run-time estimate, else the time part's value without its label. */
    private static Optional<Component> timeValue(CrystalData data, TooltipFlag flag, float partialTick, int level) {
        // A client estimate wins outright; the time part is asked only when no estimate is
        // available.
        Optional<CrystalVaultTime.Estimate> estimate = CrystalVaultTime.estimateOnClient(data);
        if (estimate.isPresent()) {
            return Optional.of(new TextComponent(estimate.get().format()).m_130940_(ChatFormatting.WHITE));
        }

        List<Component> timeLines = linesOf(lines -> data.getTime().addText(lines, 0, flag, partialTick, level));
        if (timeLines.isEmpty()) return Optional.empty();
        // Only the first time line is used; if it lacks the label or siblings, the result is empty
        // and the info line shows the theme alone.
        return prefixedValue(timeLines.get(0), TIME_PREFIX);
    }

    // ---- flourishes ------------------------------------------------------------------------

    /** Laps and cycle length of the travelling god palette on herald and paradox crystals. */
    private static final double HERALD_MS_PER_CYCLE = 6_000.0;
    /**
     * Paradox runs two laps over a shorter cycle, while Herald runs a single lap over a longer
     * cycle.
     */
    private static final double PARADOX_MS_PER_CYCLE = 2_200.0;
    private static final double HERALD_LAPS = 1.0;
    private static final double PARADOX_LAPS = 2.0;

    /**
     * Starting strength for every frame built with TooltipFlourish.plain.
     */
    private static final float FLOURISH_STRENGTH = 0.15f;

    /**
     * Challenge crystals plus the same objective types that get their own branch in flourishFor;
     * this decides whether the title shimmers.
     */
    private static boolean isSpecial(CrystalData data) {
        CrystalObjective objective = data.getObjective();
        return data.getProperties().isChallenge()
                || objective instanceof CakeCrystalObjective
                || objective instanceof RebirthCrystalObjective
                || objective instanceof HeraldCrystalObjective
                || objective instanceof ParadoxCrystalObjective
                || objective instanceof GreedRushCrystalObjective
                || objective instanceof TimeTrialCrystalObjective;
    }

    private static final int GREED_GOLD = 0xFFB42E;
    private static final int COIN_GOLD = 0xF2C94C;
    private static final int COIN_SHINE = 0xFFF3C4;
    private static final int TIME_TRIAL_ORANGE = 0xF59733;
    private static final int[] CAKE_STRIPES = {0xF892C1, 0xFFF1C7, 0x9FE8D5, 0xF77FB6};
    private static final int[] CAKE_SPRINKLES = {0xF892C1, 0xFFF1C7, 0x9FE8D5, 0xFFD84A, 0xB98FF0};
    private static final int[] ASCENSION_COLOURS = {0xC1FFFF, 0x72FBFC, 0x19EEF2};
    private static final int CHALLENGE_GLINT = 0xE6FFFF;
    private static final int EMBER_RGB = 0xFFB347;
    private static final int EMBER_COOLED_RGB = 0xC8442A;

    /** The animated frame of the hovered crystal, or empty when the modern look is off. */
    public static Optional<TooltipFlourish> flourishFor(ItemStack stack) {
        // The style is checked on every call, so changing the option takes effect on the next
        // hover without registering again.
        if (!useModernLook()) return Optional.empty();

        CrystalData data = CrystalData.read(stack);
        CrystalObjective objective = data.getObjective();

        // Challenge is tested before any objective type, so a challenge crystal always gets this
        // frame whatever its objective.
        if (data.getProperties().isChallenge()) {
            // breathing ring, a pale glint and rising embers
            return Optional.of(TooltipFlourish.plain(FLOURISH_STRENGTH)
                    .withRing(TooltipFlourishes.breathingPalette(ASCENSION_COLOURS))
                    .withGlint(CHALLENGE_GLINT)
                    .withParticles(TooltipFlourishes.risingEmbers(EMBER_RGB, EMBER_COOLED_RGB)));
        }

        // The colour is asked for with the current client tick, so it may change from frame to
        // frame. Empty means no base border, and base stays null.
        Optional<Integer> objectiveRgb = objective.getColor(ClientScheduler.INSTANCE.getTick());
        // most crystals only need the border colour
        TooltipFlourish base = objectiveRgb.map(TooltipFlourish::borderOnly).orElse(null);

        // Rebirth, Greed Rush and Time Trial use fixed colours and ignore the objective colour.
        // Cake, Herald and Paradox keep it as their border through withBase.
        if (objective instanceof RebirthCrystalObjective) {
            return Optional.of(TooltipFlourish.plain(FLOURISH_STRENGTH)
                    .withBorder(GREED_GOLD)
                    .withGlint(COIN_GOLD)
                    .withParticles(TooltipFlourishes.droppingCoins(COIN_GOLD, COIN_SHINE)));
        }
        if (objective instanceof GreedRushCrystalObjective) {
            return Optional.of(TooltipFlourish.plain(FLOURISH_STRENGTH)
                    .withBorder(COIN_GOLD)
                    .withGlint(COIN_SHINE)
                    .withParticles(TooltipFlourishes.combined(
                            TooltipFlourishes.frameSparkles(0xFFFFFF, COIN_SHINE),
                            TooltipFlourishes.droppingCoins(COIN_GOLD, COIN_SHINE))));
        }
        if (objective instanceof TimeTrialCrystalObjective) {
            return Optional.of(TooltipFlourish.plain(FLOURISH_STRENGTH)
                    .withBorder(TIME_TRIAL_ORANGE)
                    .withoutGlint()
                    .withRing(TooltipFlourishes.clockHand(TIME_TRIAL_ORANGE)));
        }
        if (objective instanceof CakeCrystalObjective) {
            // frosting stripes ring the frame; sprinkles fall down the box
            return Optional.of(withBase(base)
                    .withRing(TooltipFlourishes.frostingStripes(CAKE_STRIPES))
                    .withParticles(TooltipFlourishes.fallingSprinkles(CAKE_SPRINKLES)));
        }
        if (objective instanceof HeraldCrystalObjective) {
            return Optional.of(withBase(base)
                    .withRing(TooltipFlourishes.travellingPalette(godColours(), HERALD_LAPS, HERALD_MS_PER_CYCLE)));
        }
        if (objective instanceof ParadoxCrystalObjective) {
            return Optional.of(withBase(base)
                    .withRing(TooltipFlourishes.travellingPalette(godColours(), PARADOX_LAPS, PARADOX_MS_PER_CYCLE)));
        }

        // Any other objective gets the border-only frame, or no frame at all when getColor was
        // empty.
        return Optional.ofNullable(base);
    }

    private static TooltipFlourish withBase(TooltipFlourish base) {
        TooltipFlourish flourish = TooltipFlourish.plain(FLOURISH_STRENGTH);
        // Only the border colour is taken from base. A null base, or one without a border, yields
        // a plain frame of FLOURISH_STRENGTH.
        return base == null || base.borderRgb().isEmpty() ? flourish : flourish.withBorder(base.borderRgb().getAsInt());
    }

    private static int[] godColours() {
        // A new array is built on each call, always with the four god colours in this order, for
        // travellingPalette.
        return new int[] {
                VaultGod.VELARA.getColor(),
                VaultGod.WENDARR.getColor(),
                VaultGod.TENOS.getColor(),
                VaultGod.IDONA.getColor()
        };
    }
}
