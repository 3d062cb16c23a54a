/*
 * Builds the list of client option entries that the options screen shows, each tagged with a tab
 * and a section heading. A static registry of section callbacks is filled during class
 * initialisation with seven built-in sections. clientEntries runs every callback in registration
 * order against one shared list, so list order is screen order. Most entries come from
 * OptionBindings factories bound to a ModOptions option. Others are built directly from a getter,
 * a setter and a default, which lets them convert units, edit one field of the compound pickup
 * notifier option, or send the change through PlayerPreferenceSync.
 */
package selnenor.vault.client.gui.screen.options.entry;

import selnenor.vault.altar.AltarExoticPreference;
import selnenor.vault.client.PlayerPreferenceSync;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.TooltipScaling;
import selnenor.vault.client.gui.overlay.VaultMapOverlay;
import selnenor.vault.client.gui.screen.hud.HudEditorScreen;
import selnenor.vault.client.gui.screen.options.OptionsIcons;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.style.GuiStyle;
import selnenor.vault.client.gui.style.InsetPanel;
import selnenor.vault.client.gui.tooltip.LootInfoDisplay;
import selnenor.vault.client.particles.CloudLayerLight;
import selnenor.vault.client.particles.EffectStyle;
import selnenor.vault.client.particles.FlatPixelSides;
import selnenor.vault.client.render.ColorBlindMode;
import selnenor.vault.client.render.VaultVisibility;
import selnenor.vault.client.render.healthbar.DamageNumberEdge;
import selnenor.vault.client.render.healthbar.DamageNumberGroup;
import selnenor.vault.client.render.healthbar.DamageParticleSystem;
import selnenor.vault.client.render.healthbar.HealthbarAccessibilityHeightOption;
import selnenor.vault.client.render.healthbar.HealthbarDisplayOption;
import selnenor.vault.client.render.hud.BingoBoardHud;
import selnenor.vault.client.render.hud.module.vault.VaultPartyModule;
import selnenor.vault.client.render.hunter.HunterDisplayMode;
import selnenor.vault.client.render.hunter.HunterOutlineMode;
import selnenor.vault.client.render.hunter.HunterOutlineThickness;
import selnenor.vault.client.render.hunter.HunterParticleDensityOption;
import selnenor.vault.client.render.magnet.MagnetFlightStyle;
import selnenor.vault.config.PickupTiersConfig;
import selnenor.vault.container.InventoryLayoutStyle;
import selnenor.vault.gear.tooltip.ModifierColours;
import selnenor.vault.gear.tooltip.WearPreview;
import selnenor.vault.init.ModOptions;
import selnenor.vault.options.types.LootBeamPreset;
import selnenor.vault.options.types.PickupNotifierDisplayMode;
import selnenor.vault.options.types.PickupNotifierOptions;
import selnenor.vault.skill.ability.effect.spi.HunterAbility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * The options menu catalogue. This class builds every client-side options screen entry,
 * grouped into small named section methods.
 */
public final class OptionsCatalogue {
    /**
     * The class holds only static members, so this private constructor keeps it from being
     * instantiated.
     */
    private OptionsCatalogue() {}

    // --- Section registry --------------------------------------------------

    private static final CopyOnWriteArrayList<Consumer<List<OptionEntry>>> SECTIONS = new CopyOnWriteArrayList<>();

    static {
        // This block runs after SECTIONS is assigned only because the field declaration comes
        // earlier in the text, and Java runs static initialisers in textual order. If the block
        // were moved above that field, register would see a null list during class initialisation.
        // The order of these calls is the order of sections in clientEntries. Sections registered
        // later by other code land after all seven.
        register(OptionsCatalogue::addGear);
        register(OptionsCatalogue::addCombat);
        register(OptionsCatalogue::addEffects);
        register(OptionsCatalogue::addVault);
        register(OptionsCatalogue::addHunter);
        // addHud is registered before addPickups even though it is declared after it. Only this
        // call order affects the screen, not the order of declarations in the class.
        register(OptionsCatalogue::addHud);
        register(OptionsCatalogue::addPickups);
    }

    /**
     * Registers a client section, run in order after the sections registered before it.
     * The same section is only added once.
     */
    public static void register(Consumer<List<OptionEntry>> section) {
        // addIfAbsent compares with the Consumer's equals, so registering the same instance twice
        // keeps one copy at its first position. A null section throws NullPointerException with
        // this message before anything is stored. Because the list is copy-on-write, a section
        // added while clientEntries is iterating is missed by that pass and picked up by the next
        // call.
        SECTIONS.addIfAbsent(Objects.requireNonNull(section, "A VH Options section can't be null"));
    }

    // --- Constants & label maps -------------------------------------------

    private static final int TICKS_PER_SECOND = 20;

    /** Display labels for damage number groups that override the group's own name. */
    private static final Map<DamageNumberGroup, String> DAMAGE_GROUP_LABELS = Map.of(
            DamageNumberGroup.CRIT, "Crits and Lucky Hits",
            DamageNumberGroup.OTHER_PLAYERS, "Other Players' Hits");

    /** Hunter target display labels; targets without one fall back to their enum name. */
    private static final Map<HunterAbility.Target, String> HUNTER_TARGET_LABELS = Map.ofEntries(
            Map.entry(HunterAbility.Target.WOODEN, "Wooden Chests"),
            Map.entry(HunterAbility.Target.GILDED, "Gilded Chests"),
            Map.entry(HunterAbility.Target.ORNATE, "Ornate Chests"),
            Map.entry(HunterAbility.Target.LIVING, "Living Chests"),
            Map.entry(HunterAbility.Target.COINS, "Coin Stacks"),
            Map.entry(HunterAbility.Target.HARDENED, "Hardened Chests"),
            Map.entry(HunterAbility.Target.ENIGMA, "Enigma Chests"),
            Map.entry(HunterAbility.Target.FLESH, "Flesh Chests"),
            Map.entry(HunterAbility.Target.OBJECTIVES, "Objectives"),
            Map.entry(HunterAbility.Target.GOD_ALTARS, "God Altars"),
            Map.entry(HunterAbility.Target.DUNGEONS, "Dungeons"),
            Map.entry(HunterAbility.Target.VENDOORS, "Vendoors"),
            Map.entry(HunterAbility.Target.TREASURE_DOORS, "Treasure Doors"),
            Map.entry(HunterAbility.Target.PYLONS, "Pylons"),
            Map.entry(HunterAbility.Target.GREED_CHESTS, "Greed Chests"));

    /** Tooltip scale choices: 0 for the same size as the rest of the screen, then every step
     * from GUI 1 up to the largest one the monitor allows. */
    private static List<CycleEntry.Choice<Integer>> tooltipGuiScaleChoices() {
        // A new list is built on each call, so the choices match the monitor at the moment the
        // entries are created rather than when the class loaded.
        List<CycleEntry.Choice<Integer>> choices = new ArrayList<>();
        choices.add(CycleEntry.Choice.of(0, "Same as GUI"));
        // The loop condition calls largestGuiScale() again on every pass. Worked example: if it
        // returns 4, the choices are the values 0 to 4, labelled Same as GUI and then GUI 1 to GUI
        // 4. If it returns 0 or less, the body never runs and Same as GUI is the only choice. The
        // stored value is that int, so 2 means GUI 2.
        for (int i = 1; i <= TooltipScaling.largestGuiScale(); i++) {
            choices.add(CycleEntry.Choice.of(i, "GUI " + i));
        }
        return choices;
    }

    /** Every client-side entry, in screen order: each registered section in turn. */
    public static List<OptionEntry> clientEntries() {
        // Each call allocates a fresh list and fresh entry objects. Entries from two calls are
        // separate objects, and each caller owns its result.
        List<OptionEntry> entries = new ArrayList<>();
        // The for-each loop walks a snapshot of SECTIONS. Every section appends to the same list,
        // so its entries always follow those of the sections before it. A section that removed or
        // reordered entries would affect the sections before it too.
        for (Consumer<List<OptionEntry>> section : SECTIONS) {
            section.accept(entries);
        }
        return entries;
    }

    /**
     * Appends the Gear tab entries under the headings Gear, Tooltips, First Person, The Drip and
     * Cards, in the order written. Every entry here goes through an OptionBindings factory, so
     * each one reads and writes its ModOptions option directly.
     */
    private static void addGear(List<OptionEntry> entries) {
        // --- Gear: colour handling & labels -------------------------------------
        entries.add(OptionBindings.cycle(ModOptions.COLOR_BLIND_MODE, OptionsMenuTab.GEAR, "Gear", "Colorblind Mode",
                "Changes gear colours for your kind of colour blindness. Every mode also writes the rarity into item names, "
                        + "like \"Common Vault Sword\", on gear, scavenger items and shop pedestals.",
                List.of(
                        CycleEntry.Choice.of(ColorBlindMode.NONE, "None"),
                        CycleEntry.Choice.of(ColorBlindMode.DEUTERANOPIA, "Deuteranopia"),
                        CycleEntry.Choice.of(ColorBlindMode.PROTANOPIA, "Protanopia"),
                        CycleEntry.Choice.of(ColorBlindMode.TRITANOPIA, "Tritanopia"))));
        // The boolean choices run opposite to what the option's name suggests. A stored true maps
        // to While Holding Shift and a stored false maps to Always. A code check like
        // HIGHLIGHT_RARITY == true therefore means the background waits for Shift.
        entries.add(OptionBindings.cycle(ModOptions.HIGHLIGHT_RARITY, OptionsMenuTab.GEAR, "Gear", "Rarity Background",
                "When gear in your inventory shows its rarity colour behind it.",
                List.of(
                        CycleEntry.Choice.of(true, "While Holding Shift"),
                        CycleEntry.Choice.of(false, "Always")))
                .wasCalled("Rarity Highlighter"));
        // Plain toggle. The stored true turns the uses-left count on in place of the stack size.
        entries.add(OptionBindings.toggle(ModOptions.SHOW_USES_AS_STACK_SIZE, OptionsMenuTab.GEAR, "Gear",
                "Uses as Stack Count", "Trinkets, charms, necklaces and key rings show their uses left where the stack size goes.").wasCalled("Item Uses Overlay"));

        // --- Gear: modifier display & loot info ---------------------------
        entries.add(OptionBindings.cycle(ModOptions.GEAR_MODIFIER_COLOURS, OptionsMenuTab.GEAR, "Tooltips",
                "Modifier Colours", "How modifiers on gear are coloured. Full Lines colours the whole line, like red for Attack Damage. "
                        + "Numbers colours only the number, like the stats screen. Greyscale keeps them grey and white. "
                        + "Legendary, greater and other marks keep their colour.",
                List.of(
                        CycleEntry.Choice.of(ModifierColours.FULL_LINES, "Full Lines"),
                        CycleEntry.Choice.of(ModifierColours.NUMBERS, "Numbers"),
                        CycleEntry.Choice.of(ModifierColours.GREYSCALE, "Greyscale")))
                .wasCalled("Coloured Modifiers"));
        // Compact Implicit Line and Combine Gear Tooltip are separate options. Turning one on
        // leaves the other's stored value untouched.
        entries.add(OptionBindings.toggle(ModOptions.COMPACT_IMPLICIT_LINE, OptionsMenuTab.GEAR, "Tooltips", "Compact Implicit Line",
                "A gear piece's implicits share one line. Off gives each its own line."));
        entries.add(OptionBindings.toggle(ModOptions.COMBINE_GEAR_TOOLTIP, OptionsMenuTab.GEAR, "Tooltips", "Combine Gear Tooltip",
                "Adds up the same stat over implicits, prefixes and suffixes into one line, grouped like the stats screen. "
                        + "Hold Shift for the full layout."));
        // Only two states are offered, Always and While Comparing, listed in that order.
        entries.add(OptionBindings.cycle(ModOptions.GEAR_WEAR_PREVIEW, OptionsMenuTab.GEAR, "Tooltips", "If You Wear This",
                "Gear shows how your Damage, Power, Effective HP and Defense would change if you wore it. Hold Left Alt (Compare Gear in Controls) "
                        + "to compare it with what you wear, Shift + Left Alt for every roll range. Gear in the Artisan Station always compares.",
                List.of(
                        CycleEntry.Choice.of(WearPreview.ALWAYS, "Always"),
                        CycleEntry.Choice.of(WearPreview.WHILE_COMPARING, "While Comparing"))).wasCalled("Auto Compare"));
        entries.add(OptionBindings.toggle(ModOptions.CLASSIC_GEAR_TOOLTIPS, OptionsMenuTab.GEAR, "Tooltips", "Classic Tooltips",
                "Gear tooltips keep the old layout: level, slot, repairs and durability on their own lines, "
                        + "every implicit on its own line and a blank line between groups."));
        // The description ties this toggle to GUI Motion Off. The entry itself only stores
        // ANIMATED_TOOLTIPS and reads no other option.
        entries.add(OptionBindings.toggle(ModOptions.ANIMATED_TOOLTIPS, OptionsMenuTab.GEAR, "Tooltips", "Animated Tooltips",
                "Tooltip borders shine now and then, etching names shimmer and legendary gear names fade to yellow. "
                        + "Off keeps tooltips still, and so does GUI Motion Off. The tooltips in this menu follow it."));
        // The choices are computed when this entry is built, so a monitor change shows up the next
        // time clientEntries runs.
        entries.add(OptionBindings.cycle(ModOptions.TOOLTIP_GUI_SCALE, OptionsMenuTab.GEAR, "Tooltips", "Tooltip Size",
                "Draws every tooltip at its own GUI Scale, smaller or bigger than the rest of the screen, "
                        + "from the same list as Minecraft's GUI Scale on this monitor. Same as GUI keeps them as they are.",
                tooltipGuiScaleChoices()));
        // The three LootInfoDisplay values are offered in the order Line + Shift, Shift Only, Off.
        entries.add(OptionBindings.cycle(ModOptions.LOOT_INFO_DISPLAY, OptionsMenuTab.GEAR, "Tooltips", "Loot Info",
                "Items you can find in the vault say where they drop best. Hold Shift for every chest and crate that has "
                        + "them at your level: how many you get on average and the chance of at least one, with your Item "
                        + "Quantity and Item Rarity from the gear you have on.",
                List.of(
                        CycleEntry.Choice.of(LootInfoDisplay.LINE_AND_SHIFT, "Line + Shift"),
                        CycleEntry.Choice.of(LootInfoDisplay.SHIFT_ONLY, "Shift Only"),
                        CycleEntry.Choice.of(LootInfoDisplay.OFF, "Off")))
                .wasCalled("Vault Loot Info"));
        // Plain toggle for the modifier info in the unboxing screens.
        entries.add(OptionBindings.toggle(ModOptions.SHOW_UNBOXING_DETAILS, OptionsMenuTab.GEAR, "Tooltips", "Unboxing Details",
                "Shows modifier info in the card and jewel unboxing screens."));
        // Plain toggle. A stored true stops the off-hand item from being drawn in first person.
        entries.add(OptionBindings.toggle(ModOptions.HIDE_OFFHAND_IN_FIRST_PERSON, OptionsMenuTab.GEAR, "First Person",
                "Hide Off-hand", "Your off-hand item is not drawn in first person."));
        // The Drip glow and the Drip level label are two independent options, even though both
        // draw on the item icon.
        entries.add(OptionBindings.toggle(ModOptions.DRIP_ICON_GLOW, OptionsMenuTab.GEAR, "The Drip",
                "Glow on Icons", "Gear with Drip glows softly behind its icon in its tier's colour, pulsing like it does in your hand."));
        entries.add(OptionBindings.toggle(ModOptions.DRIP_ICON_LEVEL, OptionsMenuTab.GEAR, "The Drip",
                "Level on Icons", "Shows the Drip level, like +12, at the top left of the icon."));
        // Plain toggle under its own Cards heading, so the last Gear entry sits alone in its
        // group.
        entries.add(OptionBindings.toggle(ModOptions.CARD_MARKERS_SHOWN, OptionsMenuTab.GEAR, "Cards",
                "Card Arrows",
                "Greed and evolution cards show arrows on the sides they boost or count, in the colour they look for."));
    }

    /**
     * Appends the Combat tab entries: damage number settings, one colour picker per damage group,
     * then mob health bar settings. The fade time slider is built directly rather than through
     * OptionBindings. Its default is the number of seconds that the default multiplier gives, so
     * resetting lands on the same time the stored default produces. It covers 0.9 to 5.4 seconds
     * in 0.1 steps, which is 46 positions. Its key is a literal string rather than one derived
     * with keyOf.
     */
    private static void addCombat(List<OptionEntry> entries) {
        // --- Damage numbers & colours ---------------------------------------
        List<CycleEntry.Choice<HealthbarDisplayOption>> whereShown = List.of(
                CycleEntry.Choice.of(HealthbarDisplayOption.ENABLED, "Always"),
                CycleEntry.Choice.of(HealthbarDisplayOption.VAULT_ONLY, "In Vaults"),
                CycleEntry.Choice.of(HealthbarDisplayOption.DISABLED, "Off"));
        // whereShown is one immutable list shared by this entry and Show Health Bars below. Both
        // offer Always, In Vaults and Off in that order, mapping to ENABLED, VAULT_ONLY and
        // DISABLED.
        entries.add(OptionBindings.cycle(ModOptions.DAMAGE_PARTICLES, OptionsMenuTab.COMBAT, "Damage Numbers",
                "Show Numbers", "Where damage numbers pop up.", whereShown)
                .wasCalled("Visibility"));
        // The two DamageNumberEdge values are offered Outline first, then Drop Shadow.
        entries.add(OptionBindings.cycle(ModOptions.DAMAGE_NUMBER_EDGE, OptionsMenuTab.COMBAT, "Damage Numbers",
                "Style", "Outline draws a dark edge all around the numbers. Drop Shadow draws a shadow under them like the rest of the HUD.",
                List.of(
                        CycleEntry.Choice.of(DamageNumberEdge.OUTLINE, "Outline"),
                        CycleEntry.Choice.of(DamageNumberEdge.DROP_SHADOW, "Drop Shadow"))));
        // The size is stored as a float multiplier from 0.1 to 3.0 in 0.05 steps, which gives 59
        // slider positions. It is shown through OptionBindings::percent.
        entries.add(OptionBindings.floatSlider(ModOptions.DAMAGE_NUMBER_SIZE, OptionsMenuTab.COMBAT, "Damage Numbers",
                "Size", "How big damage numbers are. 100% is normal.", 0.1f, 3.0f, 0.05, OptionBindings::percent));
        // The slider works in seconds; the option stores a multiplier, converted both ways.
        entries.add(new SliderEntry("damage_number_fade_time", OptionsMenuTab.COMBAT, "Damage Numbers",
                "Stay on Screen", "How long a number stays before it fades. The running total and damage over time numbers follow it.",
                () -> DamageParticleSystem.fadeTimeSecondsAt(ModOptions.DAMAGE_NUMBER_FADE_TIME.getValue().floatValue()),
                seconds -> ModOptions.DAMAGE_NUMBER_FADE_TIME.setValue(DamageParticleSystem.fadeTimeMultiplierFor((float) seconds)),
                0.9f, 5.4f, 0.1,
                OptionBindings::seconds,
                DamageParticleSystem.fadeTimeSecondsAt(ModOptions.DAMAGE_NUMBER_FADE_TIME.getDefaultValue().floatValue()))
                .wasCalled("Fade Time"));
        // Plain toggle. A stored true rounds the numbers down to whole values.
        entries.add(OptionBindings.toggle(ModOptions.FLOORED_DAMAGE_NUMBERS, OptionsMenuTab.COMBAT, "Damage Numbers",
                "Round Down", "Round damage numbers down to whole numbers.").wasCalled("Floored Numbers"));

        // Per-group colour pickers.
        for (DamageNumberGroup group : DamageNumberGroup.values()) {
            // Groups are visited in enum declaration order, which sets the picker order. The label
            // map wins over getDisplayName(), so CRIT is always labelled Crits and Lucky Hits.
            // Groups without a map entry use their own display name.
            String name = DAMAGE_GROUP_LABELS.getOrDefault(group, group.getDisplayName());
            // When a group has a non-null word, the description names that word. Otherwise the
            // label is lowercased with Locale.ROOT, so the text does not change with the player's
            // locale. For example, if OTHER_PLAYERS had no word, the result would be Colour of
            // other players' hits numbers.
            String desc = group.getWord() != null
                    ? "Colour of the " + group.getWord() + " pop."
                    : "Colour of " + name.toLowerCase(Locale.ROOT) + " numbers.";
            // Each group gets its own stored colour through getDamageNumberColorOption, so
            // changing one picker leaves the other groups as they are.
            entries.add(OptionBindings.colour(ModOptions.getDamageNumberColorOption(group),
                    OptionsMenuTab.COMBAT, "Damage Colours", name, desc));
        }

        // --- Mob health bars -------------------------------------------------
        entries.add(OptionBindings.cycle(ModOptions.HEALTHBAR_ENABLED, OptionsMenuTab.COMBAT, "Mob Health Bars",
                "Show Health Bars", "Where mobs show a health bar.", whereShown)
                .wasCalled("Healthbar"));
        // The bar colour is one option for all mobs, unlike the per-group damage colours above.
        entries.add(OptionBindings.colour(ModOptions.HEALTHBAR_COLOR, OptionsMenuTab.COMBAT, "Mob Health Bars",
                "Bar Colour", "Colour of mob health bars.").wasCalled("Healthbar Color"));
        // The choices are listed from smallest to largest: XS, SMALL, MEDIUM, LARGE. The pixel
        // sizes in the description are text only; this entry does not set them.
        entries.add(OptionBindings.cycle(ModOptions.HEALTHBAR_HEIGHT, OptionsMenuTab.COMBAT, "Mob Health Bars",
                "Bar Height", "Extra Small 2 px, Small 4 px, Medium 8 px, Large 10 px.",
                List.of(
                        CycleEntry.Choice.of(HealthbarAccessibilityHeightOption.XS, "Extra Small"),
                        CycleEntry.Choice.of(HealthbarAccessibilityHeightOption.SMALL, "Small"),
                        CycleEntry.Choice.of(HealthbarAccessibilityHeightOption.MEDIUM, "Medium"),
                        CycleEntry.Choice.of(HealthbarAccessibilityHeightOption.LARGE, "Large")))
                .wasCalled("Healthbar Height"));
        // Plain toggle, and the last Combat entry.
        entries.add(OptionBindings.toggle(ModOptions.SHOW_MOB_GROUP_ICONS, OptionsMenuTab.COMBAT, "Mob Health Bars",
                "Mob Group Icon", "Shows the icon of the mob's group next to its health bar."));

    }

    /**
     * Appends the Effects tab entries: ability particle style, crystal, portal and pylon looks,
     * Drip details, vault lighting floors, particle amounts and elixir orbs. Every entry binds
     * straight to one ModOptions option through OptionBindings, so no value is converted on the
     * way.
     */
    private static void addEffects(List<OptionEntry> entries) {
        // --- Particle ability effects --------------------------------------
        entries.add(OptionBindings.cycle(ModOptions.ABILITY_EFFECT_STYLE, OptionsMenuTab.EFFECTS, "Abilities",
                "Ability Effects", "Modern: novas, effect clouds and effects on mobs stay low on the floor as crisp pixels. "
                        + "Classic: the particles from before.",
                List.of(
                        CycleEntry.Choice.of(EffectStyle.MODERN, "Modern"),
                        CycleEntry.Choice.of(EffectStyle.CLASSIC, "Classic"))));
        // The two CloudLayerLight values are listed World first, then Full Bright.
        entries.add(OptionBindings.cycle(ModOptions.CLOUD_LAYER_LIGHT, OptionsMenuTab.EFFECTS, "Abilities",
                "Cloud Floor Light", "World: the see-through layer inside effect clouds takes the light of the floor it lies on. Advised with shaders. "
                        + "Full Bright: always fully lit.",
                List.of(
                        CycleEntry.Choice.of(CloudLayerLight.WORLD, "World"),
                        CycleEntry.Choice.of(CloudLayerLight.FULL_BRIGHT, "Full Bright"))));
        // The two FlatPixelSides values are listed Single first, then Double.
        entries.add(OptionBindings.cycle(ModOptions.FLAT_PIXEL_SIDES, OptionsMenuTab.EFFECTS, "Abilities",
                "Floor Pixels", "Single: pixels lying on the floor are drawn once, facing up. Double: also from below. "
                        + "Only switch to Double if floor effects are missing on your setup.",
                List.of(
                        CycleEntry.Choice.of(FlatPixelSides.SINGLE, "Single"),
                        CycleEntry.Choice.of(FlatPixelSides.DOUBLE, "Double"))));
        // PORTAL_STYLE, CRYSTAL_TOOLTIP_STYLE, PYLON_STYLE and ELIXIR_ORB_STYLE reuse EffectStyle
        // for their values. Each is still its own option, so switching one leaves the others
        // unchanged. The Abilities entry above stores ABILITY_EFFECT_STYLE separately in the same
        // way.
        entries.add(OptionBindings.cycle(ModOptions.PORTAL_STYLE, OptionsMenuTab.EFFECTS, "Vault Crystals",
                "Portal Look", "Modern: the portal lights up when the crystal goes in, swirls and drips in the crystal's colour. "
                        + "Classic: the flat portal from before.",
                List.of(
                        CycleEntry.Choice.of(EffectStyle.MODERN, "Modern"),
                        CycleEntry.Choice.of(EffectStyle.CLASSIC, "Classic"))));
        entries.add(OptionBindings.cycle(ModOptions.CRYSTAL_TOOLTIP_STYLE, OptionsMenuTab.EFFECTS, "Vault Crystals",
                "Crystal Tooltips", "Modern: the objective is the title and special crystals get their own look. "
                        + "Classic: the plain list from before.",
                List.of(
                        CycleEntry.Choice.of(EffectStyle.MODERN, "Modern"),
                        CycleEntry.Choice.of(EffectStyle.CLASSIC, "Classic"))));
        entries.add(OptionBindings.cycle(ModOptions.PYLON_STYLE, OptionsMenuTab.EFFECTS, "Pylons",
                "Pylon Look", "Modern: pylons glow from a bright core, drip, send up a light beam and shatter when used. "
                        + "Classic: the pylons from before.",
                List.of(
                        CycleEntry.Choice.of(EffectStyle.MODERN, "Modern"),
                        CycleEntry.Choice.of(EffectStyle.CLASSIC, "Classic"))));
        // The Drip entries on this tab are separate options from DRIP_ICON_GLOW and
        // DRIP_ICON_LEVEL on the Gear tab.
        entries.add(OptionBindings.toggle(ModOptions.DRIP_INNER_LIGHT, OptionsMenuTab.EFFECTS, "The Drip",
                "Inner Light",
                "From +12 the gear's own texture lights up in its Drip colour, on top of the glow. Off keeps the calmer look."));
        // The three first-person Drip toggles each store their own option, so tint, outline and
        // spark flare can be mixed freely.
        entries.add(OptionBindings.toggle(ModOptions.DRIP_FIRST_PERSON_TINT, OptionsMenuTab.EFFECTS, "The Drip in First Person",
                "Tint", "The soft colour over your own Drip weapon in first person. Others always see it."));
        entries.add(OptionBindings.toggle(ModOptions.DRIP_FIRST_PERSON_OUTLINE, OptionsMenuTab.EFFECTS, "The Drip in First Person",
                "Outline", "The glowing outline around your own Drip weapon in first person. Others always see it."));
        entries.add(OptionBindings.toggle(ModOptions.DRIP_FIRST_PERSON_SPARK_FLARE, OptionsMenuTab.EFFECTS, "The Drip in First Person",
                "Spark Flare", "The flash when a Greedy Spark raises your weapon, in first person. Others always see it."));
        // Plain toggle under its own Players heading.
        entries.add(OptionBindings.toggle(ModOptions.PATRON_AURAS, OptionsMenuTab.EFFECTS, "Players",
                "Patron Auras", "The small glow under the feet of players who support Vault Hunters on Patreon."));

        // --- Vault mob & loot visibility ---------------------------------------------
        entries.add(OptionBindings.cycle(ModOptions.MOB_VISIBILITY, OptionsMenuTab.EFFECTS, "Vault Mobs",
                "Mob Visibility", "Mobs in vaults are never drawn darker than this, so they don't sink into dark corners. "
                        + "Bright: lit like next to a dim torch. Full Bright: always fully lit. Off: only the light where they stand.",
                visibilityChoices()));
        // visibilityChoices returns a new list for each of the three options, always in the order
        // Off, Bright, Full Bright. All three sit under the Vault Mobs heading.
        entries.add(OptionBindings.cycle(ModOptions.LOOT_VISIBILITY, OptionsMenuTab.EFFECTS, "Vault Mobs",
                "Loot Visibility", "Chests and strongboxes in vaults are never drawn darker than this, so they stand out from the walls. "
                        + "Bright: lit like next to a dim torch. Full Bright: always fully lit. Off: only the light where they stand.",
                visibilityChoices()));
        // Same three choices as mob and loot visibility, stored in OBJECTIVE_VISIBILITY.
        entries.add(OptionBindings.cycle(ModOptions.OBJECTIVE_VISIBILITY, OptionsMenuTab.EFFECTS, "Vault Mobs",
                "Objective Visibility", "Braziers in vaults are never drawn darker than this, so you can spot them across a room. "
                        + "Bright: lit like next to a dim torch. Full Bright: always fully lit. Off: only the light where they stand.",
                visibilityChoices()));

        // --- Vault theme ambience -----------------------------------------------
        entries.add(OptionBindings.toggle(ModOptions.CALM_VAULT_THEMES, OptionsMenuTab.EFFECTS, "Vault Particles",
                "Calm Vault Themes", "Turns off the flickering light, the creepy sounds and the holiday music in themed vaults like Gloom and Festive. "
                        + "The rooms look the same."));

        // --- Vault particles ----------------------------------------------
        entries.add(OptionBindings.floatSlider(ModOptions.THEME_PARTICLES, OptionsMenuTab.EFFECTS, "Vault Particles",
                "Theme Particles", "How many of the vault theme's own particles float around, like spores or snow. 0% turns them off.",
                0.0f, 1.0f, 0.05, OptionBindings::percentOrOff));
        // This slider has the same range as Theme Particles: 0.0 to 1.0 in 0.05 steps, which gives
        // 21 positions. Both use percentOrOff, so the 0 position has its own label.
        entries.add(OptionBindings.floatSlider(ModOptions.VAULT_MOB_PARTICLES, OptionsMenuTab.EFFECTS, "Vault Particles",
                "Mob Particles", "How many particles vault mobs give off while walking around, like the Overgrown Zombie's spores. "
                        + "Attack and aura warnings always show.",
                0.0f, 1.0f, 0.05, OptionBindings::percentOrOff)
                .wasCalled("Vault Mob Particles"));
        // Plain toggle for totem particles, with no slider like the two above.
        entries.add(OptionBindings.toggle(ModOptions.TOTEM_PARTICLES, OptionsMenuTab.EFFECTS, "Vault Particles",
                "Totem Particles", "Particles coming out of Vault Totems."));

        // --- Elixir orbs -------------------------------------------------------
        entries.add(OptionBindings.cycle(ModOptions.ELIXIR_ORB_STYLE, OptionsMenuTab.EFFECTS, "Elixir Orbs",
                "Orb Style", "Modern: orbs splash out low and settle on the floor around the mob or chest. "
                        + "Classic: they fountain up and bounce around like before.",
                List.of(
                        CycleEntry.Choice.of(EffectStyle.MODERN, "Modern"),
                        CycleEntry.Choice.of(EffectStyle.CLASSIC, "Classic")))
                .wasCalled("Elixir Orbs"));
        // The number toggle is independent of Orb Style, so numbers can show with either look.
        entries.add(OptionBindings.toggle(ModOptions.ELIXIR_ORB_NUMBERS, OptionsMenuTab.EFFECTS, "Elixir Orbs",
                "Show Numbers", "Elixir Orbs show their value, so you can see how the objective is going.")
                .wasCalled("Elixir Orb Numbers"));
    }

    /**
     * Appends the Vault tab entries. The early warning slider runs from 0 to 60 * 10 = 600 in
     * steps of 15, which gives 41 positions, shown through minutesAndSecondsOrOff. The altar entry
     * is a CycleEntry built directly. It reads ALTAR_EXOTIC_PREFERENCE for display, but its setter
     * is PlayerPreferenceSync::changeAltarExoticPreference rather than a direct setValue. keyOf
     * gives it the same kind of key the OptionBindings entries use.
     */
    private static void addVault(List<OptionEntry> entries) {
        // --- Timer & abilities -----------------------------------------------
        entries.add(OptionBindings.intSlider(ModOptions.TIMER_EARLY_WARNING_TIME, OptionsMenuTab.VAULT, "Timer",
                "Early Warning", "Plays the panic sound (normally at 20 seconds left) for 3 seconds when the vault timer reaches this time.", 0, 60 * 10, 15, OptionBindings::minutesAndSecondsOrOff)
                .wasCalled("Early Timer Warning"));
        // Plain toggle, checked while the Ability Cast key is held.
        entries.add(OptionBindings.toggle(ModOptions.ABILITY_SCROLLING_ENABLED, OptionsMenuTab.VAULT, "Abilities",
                "Ability Scrolling", "Scroll through your abilities while holding the Ability Cast key."));
        // Plain toggle for treasure door names, under the World heading.
        entries.add(OptionBindings.toggle(ModOptions.SHOW_TREASURE_DOOR_NAMES, OptionsMenuTab.VAULT, "World",
                "Treasure Door Names", "Treasure doors show their name on the front."));
        // invertedToggle shows the opposite of the stored value. The entry reads on when
        // VANILLA_POTION_DAMAGE_EFFECTS is false, and switching it on stores false.
        entries.add(OptionBindings.invertedToggle(ModOptions.VANILLA_POTION_DAMAGE_EFFECTS, OptionsMenuTab.VAULT,
                "World", "Potion Screen Effects",
                "Visual effects for vault potions on your screen, like the poison overlay.").wasCalled("Vault Potion Effects"));

        // --- Vault altar ------------------------------------------------------
        entries.add(new CycleEntry<>(OptionBindings.keyOf(ModOptions.ALTAR_EXOTIC_PREFERENCE), OptionsMenuTab.VAULT, "Vault Altar",
                "Altar Pillars", "Which recipe your altar pillars show and take, from your bags or your Altar Conduit.",
                List.of(
                        CycleEntry.Choice.of(AltarExoticPreference.BOTH, "Both"),
                        CycleEntry.Choice.of(AltarExoticPreference.EXOTIC_ONLY, "Exotic Only"),
                        CycleEntry.Choice.of(AltarExoticPreference.PLAIN_ONLY, "Plain Only")),
                () -> ModOptions.ALTAR_EXOTIC_PREFERENCE.getValue(),
                PlayerPreferenceSync::changeAltarExoticPreference,
                ModOptions.ALTAR_EXOTIC_PREFERENCE.getDefaultValue()));
    }

    /**
     * Appends the Hunter tab entries: the display style, three style details that are shown only
     * for the matching style, then one colour picker per hunter target with its own icon.
     */
    private static void addHunter(List<OptionEntry> entries) {
        // --- Hunter ----------------------------------------------------------------------
        entries.add(OptionBindings.cycle(ModOptions.HUNTER_DISPLAY_MODE, OptionsMenuTab.HUNTER, "Style",
                "Hunter Style", "How Hunter highlights the vault targets it finds.",
                List.of(
                        CycleEntry.Choice.of(HunterDisplayMode.OUTLINES, "Outlines"),
                        CycleEntry.Choice.of(HunterDisplayMode.PARTICLES, "Particles"),
                        CycleEntry.Choice.of(HunterDisplayMode.GROUPED, "Grouped"))));
        // shownWhen re-reads HUNTER_DISPLAY_MODE through its supplier, so the outline entries show
        // only while OUTLINES is stored. With GROUPED, neither the outline entries nor the
        // particle entry appears. The hidden options keep their stored values.
        entries.add(OptionBindings.cycle(ModOptions.HUNTER_OUTLINE_MODE, OptionsMenuTab.HUNTER, "Style",
                "Outline Shape", "Detailed follows the block, Cube draws a box around it.",
                List.of(
                        CycleEntry.Choice.of(HunterOutlineMode.DETAILED, "Detailed"),
                        CycleEntry.Choice.of(HunterOutlineMode.CUBE, "Cube"),
                        CycleEntry.Choice.of(HunterOutlineMode.CUBE_SMALL, "Small Cube")))
                .wasCalled("Outline Mode")
                .shownWhen(() -> ModOptions.HUNTER_DISPLAY_MODE.getValue() == HunterDisplayMode.OUTLINES));
        // Uses the same condition as Outline Shape, so both outline entries appear and disappear
        // together.
        entries.add(OptionBindings.cycle(ModOptions.HUNTER_OUTLINE_THICKNESS, OptionsMenuTab.HUNTER, "Style",
                "Outline Thickness", "How thick the outlines are.",
                List.of(
                        CycleEntry.Choice.of(HunterOutlineThickness.THIN, "Thin"),
                        CycleEntry.Choice.of(HunterOutlineThickness.NORMAL, "Normal"),
                        CycleEntry.Choice.of(HunterOutlineThickness.THICK, "Thick")))
                .shownWhen(() -> ModOptions.HUNTER_DISPLAY_MODE.getValue() == HunterDisplayMode.OUTLINES));
        // Shown only while PARTICLES is stored. The choices go from the most particles to the
        // fewest: NORMAL, HALF, QUARTER.
        entries.add(OptionBindings.cycle(ModOptions.HUNTER_PARTICLE_DENSITY, OptionsMenuTab.HUNTER, "Style",
                "Particle Amount", "How many particles mark each target.",
                List.of(
                        CycleEntry.Choice.of(HunterParticleDensityOption.NORMAL, "Normal"),
                        CycleEntry.Choice.of(HunterParticleDensityOption.HALF, "Half"),
                        CycleEntry.Choice.of(HunterParticleDensityOption.QUARTER, "Quarter")))
                .wasCalled("Particle Density")
                .shownWhen(() -> ModOptions.HUNTER_DISPLAY_MODE.getValue() == HunterDisplayMode.PARTICLES));

        // Per-target colour pickers, each with its own icon.
        for (HunterAbility.Target target : HunterAbility.Target.values()) {
            // Targets are visited in enum declaration order. A target missing from
            // HUNTER_TARGET_LABELS falls back to its raw enum name, so a new constant would show
            // in upper case until a label is added.
            String name = HUNTER_TARGET_LABELS.getOrDefault(target, target.name());
            // The description lowercases the label with Locale.ROOT, for example Colour Hunter
            // uses for god altars. The icon key is the lowercased enum name rather than the label,
            // so GOD_ALTARS looks up god_altars.
            entries.add(OptionBindings.colour(ModOptions.getHunterColorOption(target), OptionsMenuTab.HUNTER, "Target Colours",
                    name, "Colour Hunter uses for " + name.toLowerCase(Locale.ROOT) + ".")
                    .icon(OptionsIcons.hunterTarget(target.name().toLowerCase(Locale.ROOT))));
        }
    }

    // --- Pickup notifier -----------------------------------------------------------------------

    private static void addPickups(List<OptionEntry> entries) {
        // d holds the defaults, read once per call, and every pickup entry below takes its reset
        // value from a field of d. The getters call pickupOptions() each time, so they always see
        // the current stored object. Every pickup setter goes through changePickupOptions, which
        // edits one field and stores the whole PickupNotifierOptions back. Feed, loot beam and
        // look entries use literal keys, while the three magnet entries use keyOf on their own
        // options.
        PickupNotifierOptions d = ModOptions.PICKUP_NOTIFIER.getDefaultValue();

        // The feed.
        entries.add(new CycleEntry<>("pickup_feed_shown", OptionsMenuTab.PICKUPS, "Feed", "Show the Feed",
                "Where the pickup feed shows. Off hides it; counters still count.",
                List.of(
                        CycleEntry.Choice.of(PickupNotifierDisplayMode.EVERYWHERE, "Everywhere"),
                        CycleEntry.Choice.of(PickupNotifierDisplayMode.VAULT_ONLY, "In Vaults"),
                        CycleEntry.Choice.of(PickupNotifierDisplayMode.OFF, "Off")),
                () -> pickupOptions().getDisplayMode(),
                v -> changePickupOptions(o -> o.setDisplayMode(v)),
                d.getDisplayMode()).wasCalled("Display Mode"));
        // Respect Rarity is stored in the pickup notifier options through setRespectRarity. Its
        // default comes from d.
        entries.add(new ToggleEntry("pickup_respect_rarity", OptionsMenuTab.PICKUPS, "Feed", "Respect Rarity",
                "Rarer pickups show bigger, pop in and stay longer. Common stuff stays small and grey and leaves first when the feed is full.",
                () -> pickupOptions().shouldRespectRarity(),
                v -> changePickupOptions(o -> o.setRespectRarity(v)),
                d.shouldRespectRarity()));
        // A plain boolean field in PickupNotifierOptions, read with shouldDingOnJackpot and
        // written with setDingOnJackpot.
        entries.add(new ToggleEntry("pickup_jackpot_ding", OptionsMenuTab.PICKUPS, "Feed", "Jackpot Ding",
                "Play a ding when you pick up Jackpot loot: omega and unique gear, Echo gems, trinkets and the other rarest drops.",
                () -> pickupOptions().shouldDingOnJackpot(),
                v -> changePickupOptions(o -> o.setDingOnJackpot(v)),
                d.shouldDingOnJackpot()));
        // This entry stores its own field through setRowBand. It does not read or change Respect
        // Rarity.
        entries.add(new ToggleEntry("pickup_row_band", OptionsMenuTab.PICKUPS, "Feed", "Beam Band",
                "Rare and Jackpot lines get a band in the item's colour behind them. Needs Respect Rarity.",
                () -> pickupOptions().showsRowBand(),
                v -> changePickupOptions(o -> o.setRowBand(v)),
                d.showsRowBand()));

        // Loot beams.
        entries.add(new CycleEntry<>("pickup_loot_beams", OptionsMenuTab.PICKUPS, "Loot Beams", "Loot Beams",
                "Beams over loot on the floor. Classic is the old look: a tall beam on gear, trinkets and other loot once it lies still. "
                        + "Modern beams the same loot plus every Jackpot drop, falling loot too, and the beam turns into a ribbon when your magnet takes it. "
                        + "Custom picks which loot beams. Off: no beams.",
                java.util.List.of(
                        CycleEntry.Choice.of(LootBeamPreset.CLASSIC, LootBeamPreset.CLASSIC.displayName()),
                        CycleEntry.Choice.of(LootBeamPreset.MODERN, LootBeamPreset.MODERN.displayName()),
                        CycleEntry.Choice.of(LootBeamPreset.CUSTOM, LootBeamPreset.CUSTOM.displayName()),
                        CycleEntry.Choice.of(LootBeamPreset.OFF, LootBeamPreset.OFF.displayName())),
                () -> pickupOptions().getLootBeams(),
                v -> changePickupOptions(o -> o.setLootBeams(v)),
                d.getLootBeams()));
        // Picking a tier also switches Loot Beams to Custom.
        entries.add(new CycleEntry<>("pickup_beams_from", OptionsMenuTab.PICKUPS, "Loot Beams", "Beams From",
                "Beam more than the usual loot: every pickup from this tier up gets one too, with the Modern look. "
                        + "Picking one switches Loot Beams to Custom.",
                java.util.List.of(
                        CycleEntry.Choice.of(PickupTiersConfig.Tier.PLAIN, "Everything"),
                        CycleEntry.Choice.of(PickupTiersConfig.Tier.NOTABLE, "Notable and Up"),
                        CycleEntry.Choice.of(PickupTiersConfig.Tier.RARE, "Rare and Up"),
                        CycleEntry.Choice.of(PickupTiersConfig.Tier.JACKPOT, "Jackpot Only")),
                () -> pickupOptions().getBeamFromTier(),
                v -> changePickupOptions(o -> o.setBeamFromTier(v).setLootBeams(LootBeamPreset.CUSTOM)),
                d.getBeamFromTier()));

        // --- Magnet ---------------------------------------------------------------------------------------------
        entries.add(new ToggleEntry(OptionBindings.keyOf(ModOptions.MAGNET_PULLS_OWN_THROWS), OptionsMenuTab.PICKUPS, "Magnet",
                "Pull Back Your Throws",
                "Your magnet takes back what you throw out of your own bags right away. Off: your throws wait 5 seconds first, "
                        + "so you can throw them to a friend. Things thrown out of a chest or backpack always come straight back.",
                ModOptions.MAGNET_PULLS_OWN_THROWS::getValue,
                PlayerPreferenceSync::changePullsOwnThrows,
                ModOptions.MAGNET_PULLS_OWN_THROWS.getDefaultValue()));
        // Unlike the two magnet entries around it, this setter writes MAGNET_RUBBISH_LINE directly
        // with setValue instead of going through PlayerPreferenceSync.
        entries.add(new ToggleEntry(OptionBindings.keyOf(ModOptions.MAGNET_RUBBISH_LINE), OptionsMenuTab.PICKUPS, "Magnet",
                "Rubbish Line",
                "Shows one line in the feed counting the rubbish your magnet destroyed on Loot Only. Off: rubbish just disappears.",
                ModOptions.MAGNET_RUBBISH_LINE::getValue,
                ModOptions.MAGNET_RUBBISH_LINE::setValue,
                ModOptions.MAGNET_RUBBISH_LINE.getDefaultValue()));
        // Flight style changes go through PlayerPreferenceSync::changeFlightStyle, like Pull Back
        // Your Throws above. The getter and the default still read MAGNET_FLIGHT_STYLE. The four
        // styles are listed ARC, FLOOR, DROP_AND_PULL, VANISH.
        entries.add(new CycleEntry<>(OptionBindings.keyOf(ModOptions.MAGNET_FLIGHT_STYLE), OptionsMenuTab.PICKUPS, "Magnet",
                "Flight Style",
                "How the things your magnet takes come to you. Arc: a low hop to your hip. Floor: they skim the floor to "
                        + "your feet. Drop and Pull: they drop to the floor, wait a moment, then slide to your feet. Vanish: "
                        + "they don't fly, and your magnet takes them the moment they drop.",
                java.util.List.of(
                        CycleEntry.Choice.of(MagnetFlightStyle.ARC, "Arc"),
                        CycleEntry.Choice.of(MagnetFlightStyle.FLOOR, "Floor"),
                        CycleEntry.Choice.of(MagnetFlightStyle.DROP_AND_PULL, "Drop and Pull"),
                        CycleEntry.Choice.of(MagnetFlightStyle.VANISH, "Vanish")),
                () -> ModOptions.MAGNET_FLIGHT_STYLE.getValue(),
                PlayerPreferenceSync::changeFlightStyle,
                ModOptions.MAGNET_FLIGHT_STYLE.getDefaultValue()));

        // The look of the feed: where it sits and what it writes.
        entries.add(new CycleEntry<>("pickup_screen_side", OptionsMenuTab.PICKUPS, "Look", "Screen Side",
                "Which edge of the screen the feed hugs. Text lines up with it.",
                java.util.List.of(
                        CycleEntry.Choice.of(true, "Right"),
                        CycleEntry.Choice.of(false, "Left")),
                () -> pickupOptions().isRightAligned(),
                v -> changePickupOptions(o -> o.setScreenSide(v)),
                d.isRightAligned()).wasCalled("Icon Position"));
        // A stored true means At the Bottom. In Screen Side above, a stored true means Right. In
        // both, the true choice is listed first.
        entries.add(new CycleEntry<>("pickup_newest", OptionsMenuTab.PICKUPS, "Look", "Newest Pickup",
                "Where a new pickup appears in the list.",
                java.util.List.of(
                        CycleEntry.Choice.of(true, "At the Bottom"),
                        CycleEntry.Choice.of(false, "At the Top")),
                () -> pickupOptions().isNewestOnBottom(),
                v -> changePickupOptions(o -> o.setNewestOnBottom(v)),
                d.isNewestOnBottom()).wasCalled("New Item Position"));

        // What is written: the icon, the item's name, and how much you got.
        entries.add(new ToggleEntry("pickup_item_icon", OptionsMenuTab.PICKUPS, "Look", "Item Icon",
                "Draw the item next to its name.",
                () -> pickupOptions().shouldShowItemIcon(),
                v -> changePickupOptions(o -> o.setShowItemIcon(v)),
                d.shouldShowItemIcon()));
        // The icon, name and amount toggles are three separate fields, so all three can be off at
        // once.
        entries.add(new ToggleEntry("pickup_item_name", OptionsMenuTab.PICKUPS, "Look", "Item Name",
                "Write the item name.",
                () -> pickupOptions().shouldShowItemName(),
                v -> changePickupOptions(o -> o.setShowItemName(v)),
                d.shouldShowItemName()).wasCalled("Show Name"));
        // The amount toggle writes setShowItemAmount and reads shouldShowItemAmount.
        entries.add(new ToggleEntry("pickup_item_amount", OptionsMenuTab.PICKUPS, "Look", "Amount",
                "Write how many you picked up (2\u00d7).",
                () -> pickupOptions().shouldShowItemAmount(),
                v -> changePickupOptions(o -> o.setShowItemAmount(v)),
                d.shouldShowItemAmount()).wasCalled("Show Amount"));
        // The Rarity Colours toggle maps to the options' showItemRarity field.
        entries.add(new ToggleEntry("pickup_rarity_colours", OptionsMenuTab.PICKUPS, "Look", "Rarity Colours",
                "Names keep the colour of the item, like gold for unique gear.",
                () -> pickupOptions().shouldShowItemRarity(),
                v -> changePickupOptions(o -> o.setShowItemRarity(v)),
                d.shouldShowItemRarity()).wasCalled("Show Rarity"));

        // Duration is shown in seconds; the options store it in ticks (20 per second).
        entries.add(new SliderEntry("pickup_seconds", OptionsMenuTab.PICKUPS, "Look", "Stay on Screen",
                "How long a pickup stays before it fades.",
                () -> pickupOptions().getDisplayDuration() / 20.0,
                v -> changePickupOptions(o -> o.setDisplayDuration((int) Math.round(v * 20.0))),
                1.0, 9.0, 0.5,
                OptionBindings::seconds, d.getDisplayDuration() / 20.0).wasCalled("Display Duration"));
        // The scale is a float in the options and a double on the slider, so the getter widens it
        // and the setter narrows it. The range is 0.5 to 1.5 in 0.05 steps. The duration slider
        // just above converts ticks with a factor of 20. For example, 2.5 seconds stores
        // Math.round(50.0) = 50 ticks, and a stored 45 ticks reads back as 2.25 seconds.
        entries.add(new SliderEntry("pickup_size", OptionsMenuTab.PICKUPS, "Look", "Size",
                "How big the feed is. 100% is normal.",
                () -> (double) pickupOptions().getScale(),
                v -> changePickupOptions(o -> o.setScale((float) v)),
                0.5, 1.5, 0.05, OptionBindings::percent, d.getScale()).wasCalled("Scale"));

        // Free placement is done in the HUD editor; only available with a world open.
        entries.add(new ButtonEntry("pickup_position", OptionsMenuTab.PICKUPS, "Look", "Position",
                "Opens the HUD editor, where you drag the feed anywhere on screen.", "Move on Screen...",
                () -> Minecraft.m_91087_()
                        .m_91152_(new HudEditorScreen(
                                Minecraft.m_91087_().f_91080_)),
                () -> Minecraft.m_91087_().f_91073_ == null
                        ? "Open a world first" : null));
    }

    /**
     * Builds the three VaultVisibility choices shared in order by the mob, loot and objective
     * visibility entries.
     */
    private static java.util.List<CycleEntry.Choice<VaultVisibility>> visibilityChoices() {
        // List.of returns an immutable list, so callers cannot reorder or extend the choices they
        // receive.
        return java.util.List.of(
                CycleEntry.Choice.of(VaultVisibility.OFF, "Off"),
                CycleEntry.Choice.of(VaultVisibility.BRIGHT, "Bright"),
                CycleEntry.Choice.of(VaultVisibility.FULL_BRIGHT, "Full Bright"));
    }

    /**
     * Returns whatever ModOptions.PICKUP_NOTIFIER.getValue() gives on each call. It caches
     * nothing, so every getter lambda sees the latest stored value.
     */
    private static PickupNotifierOptions pickupOptions() {
        return ModOptions.PICKUP_NOTIFIER.getValue();
    }

    /**
     * Edits the current pickup notifier options in place and stores them back.
     */
    private static void changePickupOptions(java.util.function.Consumer<PickupNotifierOptions> change) {
        // change edits the object that getValue returned, and that same reference is then passed
        // to setValue. Editing one field keeps every other field as it was read. Callers may chain
        // setters inside change, as Beams From does with setBeamFromTier followed by setLootBeams.
        PickupNotifierOptions options = ModOptions.PICKUP_NOTIFIER.getValue();
        change.accept(options);
        ModOptions.PICKUP_NOTIFIER.setValue(options);
    }

    /**
     * Offers every InsetPanel constant in declaration order, each with its display name and its
     * description.
     */
    private static List<CycleEntry.Choice<InsetPanel>> insetPanelChoices() {
        List<CycleEntry.Choice<InsetPanel>> choices = new ArrayList<>();
        for (InsetPanel panel : InsetPanel.values()) {
            choices.add(CycleEntry.Choice.of(panel, panel.getDisplayName(), panel.getDescription()));
        }
        return choices;
    }

    /**
     * Offers every GuiStyle constant in declaration order. Adding a constant adds a choice without
     * any change here.
     */
    private static List<CycleEntry.Choice<GuiStyle>> guiStyleChoices() {
        List<CycleEntry.Choice<GuiStyle>> choices = new ArrayList<>();
        for (GuiStyle style : GuiStyle.values()) {
            // Styles without a tooltip line get a plain choice.
            choices.add(style.getTooltipLine() != null
                    ? CycleEntry.Choice.withTooltipLine(style, style.getDisplayName(), style.getTooltipLine())
                    : CycleEntry.Choice.of(style, style.getDisplayName()));
        }
        return choices;
    }

    /**
     * Appends the HUD tab entries. The Edit button's action calls m_91152_ with a new
     * HudEditorScreen built from f_91080_. Its second supplier returns Open a world first while
     * f_91073_ is null, and null otherwise. Team Feed uses invertedToggle, so it reads on while
     * TEAM_FEED_HIDDEN is false. The section ends with one entry per BingoBoardHud setting.
     */
    private static void addHud(List<OptionEntry> entries) {
        // The HUD layout editor button, only available with a world open.
        entries.add(new ButtonEntry("edit_hud_layout", OptionsMenuTab.HUD, "Layout", "HUD Layout",
                "Move, resize and set up every HUD piece. You can also bind a key to it.",
                "Edit...",
                () -> Minecraft.m_91087_()
                        .m_91152_(new HudEditorScreen(
                                Minecraft.m_91087_().f_91080_)),
                () -> Minecraft.m_91087_().f_91073_ == null ? "Open a world first" : null));

        // Quick switches.
        entries.add(OptionBindings.invertedToggle(ModOptions.TEAM_FEED_HIDDEN,
                OptionsMenuTab.HUD, "Quick Switches",
                "Team Feed", "Your party's vault XP above the hotbar."));
        // Plain toggle for point messages.
        entries.add(OptionBindings.toggle(ModOptions.SHOW_POINT_MESSAGES, OptionsMenuTab.HUD, "Quick Switches",
                "Point Messages", "Messages when you earn vault points."));
        // The three MapVisibilityOption values are offered ALWAYS, TAB, NEVER.
        entries.add(OptionBindings.cycle(ModOptions.MINIMAP_VISIBILITY, OptionsMenuTab.HUD, "Quick Switches",
                "Minimap", "When the vault minimap shows.",
                List.of(
                        CycleEntry.Choice.of(VaultMapOverlay.MapVisibilityOption.ALWAYS, "Always"),
                        CycleEntry.Choice.of(VaultMapOverlay.MapVisibilityOption.TAB, "While Holding Tab"),
                        CycleEntry.Choice.of(VaultMapOverlay.MapVisibilityOption.NEVER, "Hidden"))));
        // A stored true means Always. A stored false hides the list while Alt is held.
        entries.add(OptionBindings.cycle(ModOptions.SHOW_VAULT_MODIFIERS_ALWAYS, OptionsMenuTab.HUD, "Quick Switches",
                "Vault Modifiers", "When the list of vault modifiers shows.",
                List.of(
                        CycleEntry.Choice.of(true, "Always"),
                        CycleEntry.Choice.of(false, "Hide While Holding Alt"))));
        entries.add(OptionBindings.toggle(ModOptions.EFFECT_TIMERS, OptionsMenuTab.HUD, "Quick Switches",
                "Effect Timers",
                "Time left under your effect icons, pylon buffs included, and on timed vault modifiers like the ones from Temporal Shards."));
        // The party list modes are offered in the order IN_VAULT_ONLY, ALWAYS, HOLD_TAB, OFF.
        entries.add(OptionBindings.cycle(ModOptions.VAULT_PARTY_DISPLAY_MODE, OptionsMenuTab.HUD, "Quick Switches",
                "Party List", "When the party list shows.",
                List.of(
                        CycleEntry.Choice.of(VaultPartyModule.DisplayMode.IN_VAULT_ONLY,
                                "In Vaults"),
                        CycleEntry.Choice.of(VaultPartyModule.DisplayMode.ALWAYS,
                                "Always"),
                        CycleEntry.Choice.of(VaultPartyModule.DisplayMode.HOLD_TAB,
                                "While Holding Tab"),
                        CycleEntry.Choice.of(VaultPartyModule.DisplayMode.OFF,
                                "Off"))));

        // Both layout labels come from InventoryLayoutStyle.getDisplayName, so renaming a style
        // changes its label here.
        entries.add(OptionBindings.cycle(ModOptions.INVENTORY_LAYOUT_STYLE, OptionsMenuTab.HUD, "Inventory",
                "Inventory Layout", "Default shows your Vault Hunters slots (charm, trinkets, deck, pouch, pet...) right in the inventory. "
                        + "Compact keeps the vanilla inventory and lists them at the top of the Curios side panel instead.",
                List.of(
                        CycleEntry.Choice.of(InventoryLayoutStyle.DEFAULT, InventoryLayoutStyle.DEFAULT.getDisplayName()),
                        CycleEntry.Choice.of(InventoryLayoutStyle.COMPACT, InventoryLayoutStyle.COMPACT.getDisplayName()))));
        entries.add(OptionBindings.toggle(ModOptions.SLOT_HINTS, OptionsMenuTab.HUD, "Inventory",
                "Slot Hints", "When you pick up a potion, charm, trinket, deck or other Vault Hunters gear, the slot it goes in lights up."));
        // The GUI style choices come from guiStyleChoices, built again each time this entry is
        // made.
        entries.add(OptionBindings.cycle(ModOptions.GUI_STYLE, OptionsMenuTab.HUD, "Screens",
                "GUI Style", "Normal keeps the light grey screens. The dark styles turn the vanilla greys of every screen dark: Vault Hunters, "
                        + "vanilla and other mods. Art with its own colours stays as it is.",
                guiStyleChoices()));
        // The inset panel choices come from insetPanelChoices, whose entries carry each panel's
        // own description.
        entries.add(OptionBindings.cycle(ModOptions.INSET_PANEL, OptionsMenuTab.HUD, "Screens",
                "Inset Panel", "The inset panels inside screens: stat lists, station lists, previews of models and the like. "
                        + "Text on them changes colour just enough to stay readable.",
                insetPanelChoices()).wasCalled("Stat Background"));
        // A stored true selects Modern. A stored false selects Classic.
        entries.add(OptionBindings.cycle(ModOptions.MODERN_SKILL_MENUS, OptionsMenuTab.HUD, "Screens",
                "Skills Menus", "Choose the player skill menus. Modern boards zoom and pan independently of the detail panel.",
                List.of(
                        CycleEntry.Choice.of(true, "Modern"),
                        CycleEntry.Choice.of(false, "Classic"))));
        // Plain toggle for the hover enlargement of nodes.
        entries.add(OptionBindings.toggle(ModOptions.NODE_HOVER_EFFECT, OptionsMenuTab.HUD, "Screens",
                "Node hover effect", "Enlarge hovered nodes to 1.5 times their size in Modern skill menus, Prestige and Greed."));
        entries.add(OptionBindings.toggle(ModOptions.HOVER_SOUNDS, OptionsMenuTab.HUD, "Screens",
                "Hover Sounds", "The soft tick or chime when your mouse moves onto something in the skill menus, the Greed tree, "
                        + "the Bounty Board and the modifier lists of the Crystal station and the vault end screen. Clicks still make their sound."));
        entries.add(OptionBindings.toggle(ModOptions.SHOW_NEW_LABELS, OptionsMenuTab.HUD, "Screens",
                "Show NEW Labels", "The NEW label on things you haven't looked at yet, like new trinkets in the Vault Forge, new looks and new Greed Tiers. "
                        + "Turn it off to hide every NEW label."));
        entries.add(OptionBindings.toggle(ModOptions.SHOW_SKILL_LABELS, OptionsMenuTab.HUD, "Screens",
                "Show Skill Labels", "Show names below nodes in all four Modern skill menus."));
        // Plain toggle. A stored true lets stations lower the GUI scale while they are open.
        entries.add(OptionBindings.toggle(ModOptions.FIT_SCREENS_TO_WINDOW, OptionsMenuTab.HUD, "Screens",
                "Fit Screens to Window", "Vault Hunters stations that are bigger than your window lower the GUI scale while they are open, "
                        + "so nothing gets cut off. Turn it off to keep your own GUI scale everywhere; a station that doesn't fit then runs past the edge of the window."));
        // The three GuiMotion values are labelled with their own getDisplayName and offered FULL,
        // QUICK, OFF.
        entries.add(OptionBindings.cycle(ModOptions.GUI_MOTION, OptionsMenuTab.HUD, "Screens",
                "GUI Motion", "How much the Vault Hunters screens, HUD and tooltips move. Quick plays it all a little over twice as "
                        + "fast. Off stops flying items, pops, slide-ins, shakes, pulses, shimmer, sparkles and scroll easing, keeps tooltips still and opens the vault "
                        + "end screen straight at the end. Previews and animated items keep moving.",
                java.util.List.of(
                        CycleEntry.Choice.of(GuiMotion.FULL, GuiMotion.FULL.getDisplayName()),
                        CycleEntry.Choice.of(GuiMotion.QUICK, GuiMotion.QUICK.getDisplayName()),
                        CycleEntry.Choice.of(GuiMotion.OFF, GuiMotion.OFF.getDisplayName()))));
        // Settings are added in the order of BingoBoardHud.SETTINGS, all under the Bingo and
        // Collector heading.
        for (BingoBoardHud.Setting setting : BingoBoardHud.SETTINGS) {
            // A setting becomes a two-choice cycle only when both onText and offText are non-null.
            // If either one is null, it falls back to a plain toggle.
            if (setting.onText() != null && setting.offText() != null) {
                // false is listed before true, so the off text is the first choice offered.
                entries.add(OptionBindings.cycle(setting.option(), OptionsMenuTab.HUD, "Bingo and Collector",
                        setting.name(), setting.description(),
                        List.of(
                                CycleEntry.Choice.of(false, setting.offText()),
                                CycleEntry.Choice.of(true, setting.onText()))));
            } else {
                // A toggle uses only the setting's option, name and description. A single non-null
                // text is ignored in this case.
                entries.add(OptionBindings.toggle(setting.option(), OptionsMenuTab.HUD, "Bingo and Collector",
                        setting.name(), setting.description()));
            }
        }
    }
}
