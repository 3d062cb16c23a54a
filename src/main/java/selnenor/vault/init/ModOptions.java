/*
 * Holds the program's user settings as static VaultOption fields. Each field is created by a
 * VaultOptionsRegistry register call, which is given an id from VaultMod.id and a default value.
 * Because the fields are static, they are all registered while the class initializes, in text
 * order; init then asks the registry to load stored values. A few options carry migrations keyed
 * to a saved-file version (see getOptionsVersion), and one carries a listener that pushes the
 * colour-blind mode into the gear type config. A static block adds one colour option per
 * DamageNumberGroup, and the helpers at the end map damage-number groups and Hunter targets to
 * their colour options, with fallbacks.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.altar.AltarExoticPreference;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.overlay.VaultMapOverlay;
import selnenor.vault.client.gui.screen.block.cardbinder.CardBinderSortOrder;
import selnenor.vault.client.gui.screen.block.vaultstash.VaultStashSort;
import selnenor.vault.client.gui.screen.stats.DamageDisplay;
import selnenor.vault.client.gui.style.GuiStyle;
import selnenor.vault.client.gui.style.InsetPanel;
import selnenor.vault.client.gui.tooltip.LootInfoDisplay;
import selnenor.vault.client.hud.HudLayout;
import selnenor.vault.client.hud.piece.GearWarningStyle;
import selnenor.vault.client.hud.piece.StatusEffectsPiece;
import selnenor.vault.client.particles.CloudLayerLight;
import selnenor.vault.client.particles.EffectStyle;
import selnenor.vault.client.particles.FlatPixelSides;
import selnenor.vault.client.render.ColorBlindMode;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.VaultVisibility;
import selnenor.vault.client.render.healthbar.DamageNumberEdge;
import selnenor.vault.client.render.healthbar.DamageNumberGroup;
import selnenor.vault.client.render.healthbar.HealthbarAccessibilityHeightOption;
import selnenor.vault.client.render.healthbar.HealthbarDisplayOption;
import selnenor.vault.client.render.hud.modern.HudHungerLook;
import selnenor.vault.client.render.hud.modern.HudHungerNumber;
import selnenor.vault.client.render.hud.modern.HudNumberSize;
import selnenor.vault.client.render.hud.modern.HudXpBars;
import selnenor.vault.client.render.hud.module.CompassStyle;
import selnenor.vault.client.render.hud.module.vault.ModifierHudPerRow;
import selnenor.vault.client.render.hud.module.vault.ModifierHudTimer;
import selnenor.vault.client.render.hud.module.vault.VaultPartyModule;
import selnenor.vault.client.render.hud.module.vault.VaultXpTrackerModule;
import selnenor.vault.client.render.hunter.HunterDisplayMode;
import selnenor.vault.client.render.hunter.HunterOutlineMode;
import selnenor.vault.client.render.hunter.HunterOutlineThickness;
import selnenor.vault.client.render.hunter.HunterParticleDensityOption;
import selnenor.vault.client.render.magnet.MagnetFlightStyle;
import selnenor.vault.container.InventoryLayoutStyle;
import selnenor.vault.gear.tooltip.ModifierColours;
import selnenor.vault.gear.tooltip.WearPreview;
import selnenor.vault.options.VaultOption;
import selnenor.vault.options.VaultOptionsRegistry;
import selnenor.vault.options.types.InventoryHudElementOptions;
import selnenor.vault.options.types.ObjectiveHudSettings;
import selnenor.vault.options.types.PickupNotifierIconPosition;
import selnenor.vault.options.types.PickupNotifierOptions;
import selnenor.vault.skill.ability.effect.spi.HunterAbility;
import selnenor.vault.util.Alignment;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All members are static and nothing here creates an instance. Field initializers run top to
 * bottom during class initialization, so an initializer can safely read only options declared
 * above it. Lambdas passed as migrations or listeners are stored and run later, whenever the
 * registry calls them, not while this class is being set up.
 */
public class ModOptions {
    /**
     * Read only through getOptionsVersion in this code, and never changed here. The thresholds
     * passed to migrateOnceForFilesSavedBefore below are 6, 7, 8 and 10, so all are at or under
     * this value; the highest, 10, is equal to it.
     */
    private static int optionsVersion = 10;

    /**
     * The second argument of registerBoolean is the option's default, here true. The registered id
     * is cooldown_gui_enabled, so renaming the field leaves the id unchanged.
     */
    public static final VaultOption<Boolean> COOLDOWN_GUI = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("cooldown_gui_enabled"),
        true
    );
    /**
     * The id carries a do_ prefix that the field name drops; the id string, not the field name, is
     * what is passed to the registry.
     */
    public static final VaultOption<Boolean> VANILLA_POTION_DAMAGE_EFFECTS = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("do_vanilla_potion_damage_effects"),
        false
    );

    /**
     * The registered id is ability_scrolling, without the _enabled suffix that the field name has.
     */
    public static final VaultOption<Boolean> ABILITY_SCROLLING_ENABLED = VaultOptionsRegistry.registerBoolean(VaultMod.id("ability_scrolling"), true);

    /**
     * Starts false, so treasure door names are hidden until the option is changed.
     */
    public static final VaultOption<Boolean> SHOW_TREASURE_DOOR_NAMES = VaultOptionsRegistry.registerBoolean(VaultMod.id("treasure_door_names"), false);

    /**
     * The default is true, the opposite of SHOW_TREASURE_DOOR_NAMES just above.
     */
    public static final VaultOption<Boolean> HIGHLIGHT_RARITY = VaultOptionsRegistry.registerBoolean(VaultMod.id("highlight_rarity"), true);

    /**
     * On by default, under the id show_point_messages.
     */
    public static final VaultOption<Boolean> SHOW_POINT_MESSAGES = VaultOptionsRegistry.registerBoolean(VaultMod.id("show_point_messages"), true);

    // Whether numbers are shown on the elixir orb.
    public static final VaultOption<Boolean> ELIXIR_ORB_NUMBERS = VaultOptionsRegistry.registerBoolean(VaultMod.id("elixir_orb_numbers"), false);
    // Visual style for the elixir orb.
    public static final VaultOption<EffectStyle> ELIXIR_ORB_STYLE =
            VaultOptionsRegistry.registerEnum(VaultMod.id("elixir_orb_style"), EffectStyle.MODERN);
    // Visual style for ability effects.
    public static final VaultOption<EffectStyle> ABILITY_EFFECT_STYLE =
            VaultOptionsRegistry.registerEnum(VaultMod.id("ability_effect_style"), EffectStyle.MODERN);

    // Visual style for portals.
    public static final VaultOption<EffectStyle> PORTAL_STYLE =
            VaultOptionsRegistry.registerEnum(VaultMod.id("portal_style"), EffectStyle.MODERN);

    // Visual style for crystal tooltips.
    public static final VaultOption<EffectStyle> CRYSTAL_TOOLTIP_STYLE =
            VaultOptionsRegistry.registerEnum(VaultMod.id("crystal_tooltip_style"), EffectStyle.MODERN);

    // Visual style for pylons.
    public static final VaultOption<EffectStyle> PYLON_STYLE =
            VaultOptionsRegistry.registerEnum(VaultMod.id("pylon_style"), EffectStyle.MODERN);

    // Lighting applied to the cloud layer. WORLD follows the world's lighting.
    public static final VaultOption<CloudLayerLight> CLOUD_LAYER_LIGHT =
            VaultOptionsRegistry.registerEnum(VaultMod.id("cloud_layer_light"), CloudLayerLight.WORLD);

    // Glow visibility for mobs.
    public static final VaultOption<VaultVisibility> MOB_VISIBILITY =
            VaultOptionsRegistry.registerEnum(VaultMod.id("mob_visibility"), VaultVisibility.BRIGHT);

    /**
     * Glow visibility for loot. It uses the same VaultVisibility enum and BRIGHT default as the
     * mob and objective options around it, but it has its own id, so each of the three can be set
     * on its own.
     */
    public static final VaultOption<VaultVisibility> LOOT_VISIBILITY =
            VaultOptionsRegistry.registerEnum(VaultMod.id("loot_visibility"), VaultVisibility.BRIGHT);

    // Glow visibility for vault objectives.
    public static final VaultOption<VaultVisibility> OBJECTIVE_VISIBILITY =
            VaultOptionsRegistry.registerEnum(VaultMod.id("objective_visibility"), VaultVisibility.BRIGHT);

    // Which side(s) the Flat Pixel finish draws the image on.
    public static final VaultOption<FlatPixelSides> FLAT_PIXEL_SIDES = VaultOptionsRegistry.registerEnum(
        VaultMod.id("flat_pixel_sides"),
        FlatPixelSides.SINGLE
    );

    // Whether patron auras are drawn. Enabled by default.
    public static final VaultOption<Boolean> PATRON_AURAS = VaultOptionsRegistry.registerBoolean(VaultMod.id("patron_auras"), true);

    /**
     * Off by default. Unlike ABILITY_SCROLLING_ENABLED, this id keeps the _enabled suffix.
     */
    public static final VaultOption<Boolean> ABILITY_QUICKBINDING_ENABLED = VaultOptionsRegistry.registerBoolean(VaultMod.id("ability_quickbinding_enabled"), false);

    /**
     * Starts at InventoryLayoutStyle.DEFAULT, registered through the generic enum path like the
     * other enum options in this class.
     */
    public static final VaultOption<InventoryLayoutStyle> INVENTORY_LAYOUT_STYLE = VaultOptionsRegistry.registerEnum(
        VaultMod.id("inventory_layout_style"),
        InventoryLayoutStyle.DEFAULT
    );

    /** Global GUI style. */
    public static final VaultOption<GuiStyle> GUI_STYLE = VaultOptionsRegistry.registerEnum(
        VaultMod.id("gui_style"),
        GuiStyle.NORMAL
    );

    /** Slot hints — small text drawn inside slots naming what belongs in each. On by default; turn off
     * to leave the slots plain. */
    public static final VaultOption<Boolean> SLOT_HINTS = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("slot_hints"),
        true
    );

    /** All modern skill menu changes are put behind this one option. */
    public static final VaultOption<Boolean> MODERN_SKILL_MENUS = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("modern_skill_menus"),
        true
    );

    /** Hover effect on skill-tree nodes (on by default). */
    public static final VaultOption<Boolean> NODE_HOVER_EFFECT = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("node_hover_effect"),
        true
    );

    /** Menu hover sounds (on by default). */
    public static final VaultOption<Boolean> HOVER_SOUNDS = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("hover_sounds"),
        true
    );

    /** "NEW" labels — off hides them. */
    public static final VaultOption<Boolean> SHOW_NEW_LABELS = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("show_new_labels"),
        true
    );

    /** Skill-tree labels — on shows the skill names (off by default). */
    public static final VaultOption<Boolean> SHOW_SKILL_LABELS = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("show_skill_labels"),
        false
    );

    /** GUI motion — how much the menus animate. FULL is the default. */
    public static final VaultOption<GuiMotion> GUI_MOTION = VaultOptionsRegistry.registerEnum(
        VaultMod.id("gui_motion"),
        GuiMotion.FULL
    );

    /** Window fit for menu screens — when on (default) the menus scale themselves to the space
     * available in the window. */
    public static final VaultOption<Boolean> FIT_SCREENS_TO_WINDOW = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("fit_screens_to_window"),
        true
    );

    /** Bingo card: show the progress of a task that isn't done yet. Off by default. */
    public static final VaultOption<Boolean> BINGO_PARTIAL_PROGRESS = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("bingo_partial_progress"),
        false
    );
    /** Bingo card: use the big board layout. Off by default. */
    public static final VaultOption<Boolean> BINGO_BIG_BOARD = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("bingo_big_board"),
        false
    );
    /** Bingo card: draw the progress bar on tiles that aren't done yet. On by default. */
    public static final VaultOption<Boolean> BINGO_PROGRESS_BARS = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("bingo_progress_bars"),
        true
    );
    /** Bingo card: draw each task's name. Off by default. */
    public static final VaultOption<Boolean> BINGO_TASK_NAMES = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("bingo_task_names"),
        false
    );
    /** Bingo card: light up the line closest to winning. On by default. */
    public static final VaultOption<Boolean> BINGO_CLOSEST_LINE = VaultOptionsRegistry.registerBoolean(
        VaultMod.id("bingo_closest_line"),
        true
    );
    // Healthbar overlays above mob heads.
    public static final VaultOption<HealthbarDisplayOption> HEALTHBAR_ENABLED = VaultOptionsRegistry.registerEnum(VaultMod.id("healthbar_enabled"), HealthbarDisplayOption.ENABLED);

    // Simple map icons. On by default.
    public static final VaultOption<Boolean> SIMPLE_MAP_ICONS = VaultOptionsRegistry.registerBoolean(VaultMod.id("simple_map_icons"), true);

    /**
     * The four armour entries share x -141 under CENTER/BOTTOM alignment, and their y steps by 22:
     * helmet -86, chestplate -64, leggings -42, boots -20. setDisplayMode(DURABILITY_LOW) is
     * called on the object that createDefault returns, and the result of that call is what gets
     * registered as the default.
     */
    public static final VaultOption<InventoryHudElementOptions> HELMET = VaultOptionsRegistry.registerInventoryHudElementOptions(
        VaultMod.id("inv_hud_helmet"),
        InventoryHudElementOptions.createDefault(HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM, -141.0F, -86.0F))
            .setDisplayMode(InventoryHudElementOptions.DisplayMode.DURABILITY_LOW)
    );
    /**
     * One step below the helmet: -86 + 22 = -64.
     */
    public static final VaultOption<InventoryHudElementOptions> CHESTPLATE = VaultOptionsRegistry.registerInventoryHudElementOptions(
        VaultMod.id("inv_hud_chestplate"),
        InventoryHudElementOptions.createDefault(HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM, -141.0F, -64.0F))
            .setDisplayMode(InventoryHudElementOptions.DisplayMode.DURABILITY_LOW)
    );
    /**
     * -64 + 22 = -42. The red and blue trinket entries use this same y on the positive x side.
     */
    public static final VaultOption<InventoryHudElementOptions> LEGGINGS = VaultOptionsRegistry.registerInventoryHudElementOptions(
        VaultMod.id("inv_hud_leggings"),
        InventoryHudElementOptions.createDefault(HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM, -141.0F, -42.0F))
            .setDisplayMode(InventoryHudElementOptions.DisplayMode.DURABILITY_LOW)
    );
    /**
     * -42 + 22 = -20, the last armour row. The necklace, god charm and magnet defaults share this
     * y.
     */
    public static final VaultOption<InventoryHudElementOptions> BOOTS = VaultOptionsRegistry.registerInventoryHudElementOptions(
        VaultMod.id("inv_hud_boots"),
        InventoryHudElementOptions.createDefault(HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM, -141.0F, -20.0F))
            .setDisplayMode(InventoryHudElementOptions.DisplayMode.DURABILITY_LOW)
    );
    /**
     * The trinket defaults form a grid on the positive x side: columns at 96, 118 and 140 (each 22
     * apart) and rows at -42 and -20. Red takes column 96 on row -42.
     */
    public static final VaultOption<InventoryHudElementOptions> RED_TRINKET = VaultOptionsRegistry.registerInventoryHudElementOptions(
        VaultMod.id("inv_hud_trinket_red"),
        InventoryHudElementOptions.createDefault(HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM, 96.0F, -42.0F))
            .setDisplayMode(InventoryHudElementOptions.DisplayMode.DURABILITY_LOW)
    );
    /**
     * Column 118 on row -42, one step right of red (96 + 22 = 118).
     */
    public static final VaultOption<InventoryHudElementOptions> BLUE_TRINKET = VaultOptionsRegistry.registerInventoryHudElementOptions(
        VaultMod.id("inv_hud_trinket_blue"),
        InventoryHudElementOptions.createDefault(HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM, 118.0F, -42.0F))
            .setDisplayMode(InventoryHudElementOptions.DisplayMode.DURABILITY_LOW)
    );
    /**
     * Column 118 on row -20, directly below the blue trinket's default.
     */
    public static final VaultOption<InventoryHudElementOptions> VAULT_NECKLACE = VaultOptionsRegistry.registerInventoryHudElementOptions(
        VaultMod.id("inv_hud_trinket_vault_necklace"),
        InventoryHudElementOptions.createDefault(HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM, 118.0F, -20.0F))
            .setDisplayMode(InventoryHudElementOptions.DisplayMode.DURABILITY_LOW)
    );
    /**
     * Column 140 on row -20. It is the only grid entry in the third column, since row -42 stops at
     * 118.
     */
    public static final VaultOption<InventoryHudElementOptions> GOD_CHARM = VaultOptionsRegistry.registerInventoryHudElementOptions(
            VaultMod.id("inv_hud_trinket_god_charm"),
            InventoryHudElementOptions.createDefault(HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM, 140.0F, -20.0F))
                    .setDisplayMode(InventoryHudElementOptions.DisplayMode.DURABILITY_LOW)
    );
    /**
     * Column 96 on row -20, below the red trinket. With the necklace and god charm it fills the
     * lower row at 96, 118 and 140.
     */
    public static final VaultOption<InventoryHudElementOptions> MAGNET = VaultOptionsRegistry.registerInventoryHudElementOptions(
            VaultMod.id("inv_hud_magnet"),
            InventoryHudElementOptions.createDefault(HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM, 96.0F, -20.0F))
                    .setDisplayMode(InventoryHudElementOptions.DisplayMode.DURABILITY_LOW)
    );
    /**
     * Unlike the entries above, this one uses MIDDLE vertical alignment, and its x offset is a
     * half value, -44.5.
     */
    public static final VaultOption<InventoryHudElementOptions> BACKPACK = VaultOptionsRegistry.registerInventoryHudElementOptions(
            VaultMod.id("inv_hud_backpack"),
            InventoryHudElementOptions.createDefault(HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.MIDDLE, -44.5F, 15.0F))
                    .setDisplayMode(InventoryHudElementOptions.DisplayMode.DURABILITY_LOW)
    );
    /**
     * No setDisplayMode call here, so the compass keeps whatever display mode createDefault gives,
     * unlike the DURABILITY_LOW entries above. It is also the only inventory entry with TOP
     * alignment.
     */
    public static final VaultOption<InventoryHudElementOptions> COMPASS = VaultOptionsRegistry.registerInventoryHudElementOptions(
            VaultMod.id("inv_hud_compass"),
            InventoryHudElementOptions.createDefault(HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.TOP, -8.0F, 37.0F))
    );
    /**
     * The int literal 3 is widened to float for the x argument. Like the compass, this entry keeps
     * createDefault's display mode.
     */
    public static final VaultOption<InventoryHudElementOptions> BOUNTY = VaultOptionsRegistry.registerInventoryHudElementOptions(
            VaultMod.id("inv_hud_bounty"),
            InventoryHudElementOptions.createDefault(HudPosition.of(Alignment.Horizontal.LEFT, Alignment.Vertical.MIDDLE, 3, -59.5f))
    );

    /**
     * Unlike the single-value options, this is registered with an explicit settings path and
     * HudLayout.ADAPTER, and it starts from a freshly constructed HudLayout. PICKUP_NOTIFIER below
     * uses the same four-argument register form with its own path and adapter.
     */
    public static final VaultOption<HudLayout> HUD_LAYOUT = VaultOptionsRegistry.register(
            "vault-settings/vaultHud.json",
            VaultMod.id("hud_layout"),
            new HudLayout(),
            HudLayout.ADAPTER
    );
    /** How gear warnings are shown on the HUD. */
    public static final VaultOption<GearWarningStyle> HUD_GEAR_WARNING_STYLE = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_gear_warning_style"),
            GearWarningStyle.ONE_WARNING
    );

    /** Show damage statuses first. */
    public static final VaultOption<Boolean> HUD_STATUS_DAMAGE_FIRST = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_status_damage_first"),
            true
    );
    /** How the status cluster is laid out (a row by default). */
    public static final VaultOption<StatusEffectsPiece.Layout> HUD_STATUS_LAYOUT = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_status_layout"),
            StatusEffectsPiece.Layout.ROW
    );
    /** Order the status icons are shown in, newest first by default. */
    public static final VaultOption<StatusEffectsPiece.Order> HUD_STATUS_ORDER = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_status_order"),
            StatusEffectsPiece.Order.NEWEST
    );
    /** Show a number alongside the gear warning icon. */
    public static final VaultOption<Boolean> HUD_GEAR_WARNING_NUMBER = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_gear_warning_number"),
            true
    );
    // Whether the gear warning icons pulse.
    public static final VaultOption<Boolean> HUD_GEAR_WARNING_PULSE = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_gear_warning_pulse"),
            true
    );
    /** Label the gear warnings with their count. Off by default. */
    public static final VaultOption<Boolean> HUD_GEAR_WARNING_COUNT = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_gear_warning_count"),
            false
    );
    /** Show currency pickups as pops on the HUD. */
    public static final VaultOption<Boolean> HUD_CURRENCY_POPS = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_currency_pops"),
            true
    );
    /**
     * Off by default, while HUD_CURRENCY_POPS just above defaults to on; they are separate options
     * with separate ids.
     */
    public static final VaultOption<Boolean> HUD_CURRENCY_SHORT = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_currency_short"),
            false
    );
    // Whether the gained-XP tracker is shown.
    public static final VaultOption<Boolean> HUD_TRACKER_XP = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_tracker_xp"),
            true
    );

    /**
     * The team feed's default position is under CENTER/BOTTOM alignment with offsets 9 and -56.
     * Scale and hidden state follow as separate options, each with its own id.
     */
    public static final VaultOption<HudPosition> TEAM_FEED_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("team_feed_position"),
        HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM, 9.0F, -56.0F)
    );
    /**
     * A float multiplier, default 1.0F, kept apart from the position so each can be changed alone.
     */
    public static final VaultOption<Float> TEAM_FEED_SCALE = VaultOptionsRegistry.registerFloat(VaultMod.id("team_feed_scale"), 1.0F);
    /**
     * False by default, so the team feed starts shown.
     */
    public static final VaultOption<Boolean> TEAM_FEED_HIDDEN = VaultOptionsRegistry.registerBoolean(VaultMod.id("team_feed_hidden"), false);
    /**
     * Offsets -5 and 10 under RIGHT/TOP alignment. POTION_EFFECT_POSITION below uses the same
     * alignment and x, with y 5.
     */
    public static final VaultOption<HudPosition> VAULT_POINTS_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("vault_points_position"),
        HudPosition.of(Alignment.Horizontal.RIGHT, Alignment.Vertical.TOP, -5.0F, 10.0F)
    );
    /**
     * A boolean defaulting to true. It sits between the points position and scale but is
     * registered as its own option.
     */
    public static final VaultOption<Boolean> VAULT_POINTS_OFFSET_FOR_POTIONS =
            VaultOptionsRegistry.registerBoolean(VaultMod.id("vault_points_offset_for_potions"), true);
    /**
     * The scale multiplier for the vault points display, default 1.0F.
     */
    public static final VaultOption<Float> VAULT_POINTS_SCALE = VaultOptionsRegistry.registerFloat(VaultMod.id("vault_points_scale"), 1.0F);

    /**
     * The first of the ability cooldown group. It starts at offsets 4 and -61 under LEFT/BOTTOM
     * alignment; columns, spacing, number display and icon size follow as separate options.
     */
    public static final VaultOption<HudPosition> ABILITIES_COOLDOWN_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("abilities_cooldown_position"),
        HudPosition.of(Alignment.Horizontal.LEFT, Alignment.Vertical.BOTTOM, 4.0F, -61.0F)
    );
    /**
     * A float multiplier, default 1.0F.
     */
    public static final VaultOption<Float> ABILITIES_COOLDOWN_SCALE = VaultOptionsRegistry.registerFloat(VaultMod.id("abilities_cooldown_scale"), 1.0F);
    /**
     * An Integer option, default 4, registered through registerInteger rather than as a float like
     * the neighbouring size options.
     */
    public static final VaultOption<Integer> ABILITIES_COOLDOWN_COLUMNS = VaultOptionsRegistry.registerInteger(VaultMod.id("abilities_cooldown_columns"), 4);
    /**
     * A float, default 18.0F. It is stored apart from ABILITIES_COOLDOWN_ICON_SIZE, whose default
     * is the multiplier 1.0F.
     */
    public static final VaultOption<Float> ABILITIES_COOLDOWN_SPACING = VaultOptionsRegistry.registerFloat(VaultMod.id("abilities_cooldown_spacing"), 18.0F);
    /**
     * On by default, under the id abilities_cooldown_show_numbers.
     */
    public static final VaultOption<Boolean> ABILITIES_COOLDOWN_SHOW_NUMBERS = VaultOptionsRegistry.registerBoolean(VaultMod.id("abilities_cooldown_show_numbers"), true);
    /**
     * A float defaulting to 1.0F, not a pixel count such as the 18.0F spacing above.
     */
    public static final VaultOption<Float> ABILITIES_COOLDOWN_ICON_SIZE = VaultOptionsRegistry.registerFloat(VaultMod.id("abilities_cooldown_icon_size"), 1.0F);
    /**
     * On by default. VAULT_TIMER_MINIMAL and the timer position and scale below are separate
     * options.
     */
    public static final VaultOption<Boolean> SHOW_VAULT_TIMER = VaultOptionsRegistry.registerBoolean(VaultMod.id("show_vault_timer"), true);
    // Whether the vault timer uses the minimal readout (on, default).
    public static final VaultOption<Boolean> VAULT_TIMER_MINIMAL = VaultOptionsRegistry.registerBoolean(VaultMod.id("vault_timer_minimal"), true);
    /**
     * Offsets 72 and -16 under LEFT/BOTTOM alignment, the same alignment as
     * ABILITIES_COOLDOWN_POSITION.
     */
    public static final VaultOption<HudPosition> VAULT_TIMER_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("vault_timer_position"),
        HudPosition.of(Alignment.Horizontal.LEFT, Alignment.Vertical.BOTTOM, 72.0F, -16.0F)
    );
    /**
     * A float multiplier, default 1.0F.
     */
    public static final VaultOption<Float> VAULT_TIMER_SCALE = VaultOptionsRegistry.registerFloat(VaultMod.id("vault_timer_scale"), 1.0F);
    /**
     * The vault level bar sits right of the hotbar, under CENTER/BOTTOM alignment with offsets 93
     * and -14. Scale and hidden state follow as separate options.
     */
    public static final VaultOption<HudPosition> VAULT_BAR_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("vault_bar_position"),
        HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM, 93.0F, -14.0F)
    );
    // A float multiplier for the vault level bar, default 1.0F.
    public static final VaultOption<Float> VAULT_BAR_SCALE = VaultOptionsRegistry.registerFloat(VaultMod.id("vault_bar_scale"), 1.0F);
    // False by default, so the vault level bar starts shown.
    public static final VaultOption<Boolean> VAULT_LEVEL_BAR_HIDDEN = VaultOptionsRegistry.registerBoolean(VaultMod.id("vault_level_bar_hidden"), false);
    /**
     * The vault XP tracker starts at offsets 4 and 0 under LEFT/MIDDLE alignment.
     */
    public static final VaultOption<HudPosition> VAULT_XP_TRACKER_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("vault_xp_tracker_position"),
        HudPosition.of(Alignment.Horizontal.LEFT, Alignment.Vertical.MIDDLE, 4.0F, 0.0F)
    );
    // A float multiplier for the vault XP tracker, default 1.0F.
    public static final VaultOption<Float> VAULT_XP_TRACKER_SCALE = VaultOptionsRegistry.registerFloat(VaultMod.id("vault_xp_tracker_scale"), 1.0F);
    // When the vault XP tracker is shown; it starts hidden until toggled by its key.
    public static final VaultOption<VaultXpTrackerModule.DisplayMode> VAULT_XP_TRACKER_DISPLAY_MODE =
            VaultOptionsRegistry.registerEnum(VaultMod.id("vault_xp_tracker_display_mode"), VaultXpTrackerModule.DisplayMode.TOGGLE);
    // Fading popups under the tracker for each XP gain. On by default.
    public static final VaultOption<Boolean> VAULT_XP_TRACKER_NOTIFICATIONS =
            VaultOptionsRegistry.registerBoolean(VaultMod.id("vault_xp_tracker_notifications"), true);
    // Lead time (seconds) for an early timer warning. 0 (default) = off.
    public static final VaultOption<Integer> TIMER_EARLY_WARNING_TIME = VaultOptionsRegistry.registerInteger(VaultMod.id("timer_early_warning_time"), 0);
    // Theme particle opacity (0 = none, 1 = full).
    public static final VaultOption<Float> THEME_PARTICLES =
            VaultOptionsRegistry.registerFloat(VaultMod.id("theme_particles"), 1.0F);
    // Calms the vault theme tints when on.
    public static final VaultOption<Boolean> CALM_VAULT_THEMES =
            VaultOptionsRegistry.registerBoolean(VaultMod.id("calm_vault_themes"), false);
    // Opacity (0 = none, 1 = full) for particles emitted around vault mobs. 1.0 = unchanged.
    public static final VaultOption<Float> VAULT_MOB_PARTICLES =
            VaultOptionsRegistry.registerFloat(VaultMod.id("vault_mob_particles"), 1.0F);
    // When the vault party panel is shown.
    public static final VaultOption<VaultPartyModule.DisplayMode> VAULT_PARTY_DISPLAY_MODE =
            VaultOptionsRegistry.registerEnum(VaultMod.id("vault_party_display_mode"), VaultPartyModule.DisplayMode.ALWAYS);
    // Draw a teammate's health in the vault party panel. On by default.
    public static final VaultOption<Boolean> SHOW_VAULT_PARTY_HEALTH =
            VaultOptionsRegistry.registerBoolean(VaultMod.id("show_vault_party_health"), true);
    /**
     * Offsets -4 and 13.5 under RIGHT/MIDDLE alignment. This stored position is separate from
     * VAULT_PARTY_ALIGNMENT below, whose default is RIGHT/BOTTOM.
     */
    public static final VaultOption<HudPosition> VAULT_PARTY_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("vault_party_position"),
        HudPosition.of(Alignment.Horizontal.RIGHT, Alignment.Vertical.MIDDLE, -4.0F, 13.5F)
    );
    /**
     * A float multiplier for the party panel, default 1.0F.
     */
    public static final VaultOption<Float> VAULT_PARTY_SCALE = VaultOptionsRegistry.registerFloat(VaultMod.id("vault_party_scale"), 1.0F);
    // Anchor corner for the vault party panel.
    public static final VaultOption<Alignment> VAULT_PARTY_ALIGNMENT = VaultOptionsRegistry.registerAlignment(
        VaultMod.id("vault_party_alignment"),
        new Alignment(Alignment.Horizontal.RIGHT, Alignment.Vertical.BOTTOM)
    );
    /**
     * True by default, under the id show_vault_objective_always.
     */
    public static final VaultOption<Boolean> SHOW_VAULT_OBJECTIVE_ALWAYS = VaultOptionsRegistry.registerBoolean(VaultMod.id("show_vault_objective_always"), true);
    /**
     * A float size, default 1.0F.
     */
    public static final VaultOption<Float> VAULT_OBJECTIVE_SIZE = VaultOptionsRegistry.registerFloat(VaultMod.id("vault_objective_size"), 1.0F);
    /**
     * The id is vault_objective_position, which differs by one letter from OBJECTIVES_POSITION's
     * vault_objectives_position further down. They are two distinct options, although both
     * defaults are CENTER/TOP at 0, 0.
     */
    public static final VaultOption<HudPosition> VAULT_OBJECTIVE_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("vault_objective_position"),
        HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.TOP, 0.0F, 0.0F)
    );
    /**
     * True by default, under the id show_vault_modifiers_always.
     */
    public static final VaultOption<Boolean> SHOW_VAULT_MODIFIERS_ALWAYS = VaultOptionsRegistry.registerBoolean(VaultMod.id("show_vault_modifiers_always"), true);
    /**
     * A float size, default 1.0F.
     */
    public static final VaultOption<Float> VAULT_MODIFIERS_SIZE = VaultOptionsRegistry.registerFloat(VaultMod.id("vault_modifiers_size"), 1.0F);
    /**
     * Offsets -5 and -5 under RIGHT/BOTTOM alignment, matching the alignment default on the next
     * option.
     */
    public static final VaultOption<HudPosition> VAULT_MODIFIERS_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("vault_modifiers_position"),
        HudPosition.of(Alignment.Horizontal.RIGHT, Alignment.Vertical.BOTTOM, -5.0F, -5.0F)
    );
    /**
     * Defaults to the same RIGHT/BOTTOM pair as the modifiers position, but it is registered as
     * its own Alignment option.
     */
    public static final VaultOption<Alignment> VAULT_MODIFIERS_ALIGNMENT = VaultOptionsRegistry.registerAlignment(
        VaultMod.id("vault_modifiers_alignment"),
        new Alignment(Alignment.Horizontal.RIGHT, Alignment.Vertical.BOTTOM)
    );
    /**
     * The id is custom_effect_icons, which does not match the field name; the id is what the
     * registry receives.
     */
    public static final VaultOption<Boolean> CUSTOM_POTION_EFFECT_ICONS = VaultOptionsRegistry.registerBoolean(VaultMod.id("custom_effect_icons"), true);
    /**
     * A float multiplier, default 1.0F.
     */
    public static final VaultOption<Float> POTION_EFFECT_SCALE = VaultOptionsRegistry.registerFloat(VaultMod.id("potion_effect_scale"), 1.0F);
    /**
     * Offsets -5 and 5 under RIGHT/TOP alignment, matching POTION_EFFECT_ALIGNMENT's RIGHT/TOP
     * default below.
     */
    public static final VaultOption<HudPosition> POTION_EFFECT_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("potion_effect_position"),
        HudPosition.of(Alignment.Horizontal.RIGHT, Alignment.Vertical.TOP, -5.0F, 5.0F)
    );
    /**
     * An Integer option, default 22. POTION_EFFECT_EFFECT_SIZE on the next line defaults to 16.
     */
    public static final VaultOption<Integer> POTION_EFFECT_ICON_SIZE = VaultOptionsRegistry.registerInteger(VaultMod.id("potion_effect_icon_size"), 22);
    /**
     * An Integer option, default 16.
     */
    public static final VaultOption<Integer> POTION_EFFECT_EFFECT_SIZE = VaultOptionsRegistry.registerInteger(VaultMod.id("potion_effect_effect_size"), 16);
    /**
     * An Integer option, default 3.
     */
    public static final VaultOption<Integer> POTION_EFFECT_ICON_OFFSET = VaultOptionsRegistry.registerInteger(VaultMod.id("potion_effect_icon_offset"), 3);
    /**
     * An Integer option, default 8.
     */
    public static final VaultOption<Integer> POTION_EFFECT_ICONS_PER_ROW = VaultOptionsRegistry.registerInteger(VaultMod.id("potion_effect_icons_per_row"), 8);
    /**
     * An Integer option, default 3, registered under the id potion_effect_refresh_cycle_threshold.
     */
    public static final VaultOption<Integer> POTION_EFFECT_REFRESH_CYCLE_THRESHOLD = VaultOptionsRegistry.registerInteger(VaultMod.id("potion_effect_refresh_cycle_threshold"), 3);
    // Whether each effect icon draws a bar of the remaining duration. Off by default.
    public static final VaultOption<Boolean> POTION_EFFECT_SHOW_DURATION_BAR =
            VaultOptionsRegistry.registerBoolean(VaultMod.id("potion_effect_show_duration_bar"), false);
    // Thickness of that duration bar in GUI pixels. Default is 2.
    public static final VaultOption<Integer> POTION_EFFECT_DURATION_BAR_HEIGHT =
            VaultOptionsRegistry.registerInteger(VaultMod.id("potion_effect_duration_bar_height"), 2);
    /**
     * An Alignment built from RIGHT and TOP, the same pair as the potion effect position's
     * alignment.
     */
    public static final VaultOption<Alignment> POTION_EFFECT_ALIGNMENT = VaultOptionsRegistry.registerAlignment(
        VaultMod.id("potion_effect_alignment"),
        new Alignment(Alignment.Horizontal.RIGHT, Alignment.Vertical.TOP)
    );
    // Show timers on each effect icon. On by default.
    public static final VaultOption<Boolean> EFFECT_TIMERS =
            VaultOptionsRegistry.registerBoolean(VaultMod.id("effect_timers"), true);
    // Whether the magnet also pulls in items you threw yourself. Default off.
    public static final VaultOption<Boolean> MAGNET_PULLS_OWN_THROWS =
            VaultOptionsRegistry.registerBoolean(VaultMod.id("magnet_pulls_own_throws"), false);
    // Show a line for thrown rubbish. On by default.
    public static final VaultOption<Boolean> MAGNET_RUBBISH_LINE =
            VaultOptionsRegistry.registerBoolean(VaultMod.id("magnet_rubbish_line"), true);
    // How a thrown item travels after it leaves the player.
    public static final VaultOption<MagnetFlightStyle> MAGNET_FLIGHT_STYLE =
            VaultOptionsRegistry.registerEnum(VaultMod.id("magnet_flight_style"), MagnetFlightStyle.ARC);
    // The exotic you prefer at the altar. DEFAULT lets both roll.
    public static final VaultOption<AltarExoticPreference> ALTAR_EXOTIC_PREFERENCE =
            VaultOptionsRegistry.registerEnum(VaultMod.id("altar_exotic_preference"), AltarExoticPreference.DEFAULT);
    // Stored HUD position for the modern vault potion slot.
    public static final VaultOption<HudPosition> VAULT_POTION_MODERN_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("vault_potion_modern_position"),
        HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.BOTTOM, 122, -22.0F)
    );
    // Keep the vault potion in its slot. On by default.
    public static final VaultOption<Boolean> VAULT_POTION_IN_SLOT =
            VaultOptionsRegistry.registerBoolean(VaultMod.id("vault_potion_in_slot"), true);
    // Show a counter next to the vault potion. Off by default.
    public static final VaultOption<Boolean> VAULT_POTION_SHOW_COUNTER =
            VaultOptionsRegistry.registerBoolean(VaultMod.id("vault_potion_show_counter"), false);

    // Pickup notifier settings, stored in their own file and migrated for older saves.
    public static final VaultOption<PickupNotifierOptions> PICKUP_NOTIFIER = VaultOptionsRegistry.register(
        "vault-settings/vaultPickupNotifier.json",
        VaultMod.id("pickup_notifier"),
        new PickupNotifierOptions(HudPosition.of(
            Alignment.Horizontal.RIGHT,
            Alignment.Vertical.BOTTOM,
            -5.0F,
            -112.0F
        )).setIconPosition(PickupNotifierIconPosition.RIGHT),
        PickupNotifierOptions.ADAPTER
    )
        .migrateOnceForFilesSavedBefore(6, PickupNotifierOptions::keepCustomSizeAfterFullSizeShrank)
        .migrateOnceForFilesSavedBefore(7, PickupNotifierOptions::moveOldDefaultStayToShorter);
    /**
     * The id is minimap_position while the field is MINIMAP_POS. The default is offsets 8 and 6
     * under LEFT/TOP alignment.
     */
    public static final VaultOption<HudPosition> MINIMAP_POS = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("minimap_position"),
        HudPosition.of(Alignment.Horizontal.LEFT, Alignment.Vertical.TOP, 8.0F, 6.0F)
    );
    /**
     * A float, default 0.75F, below the 1.0F used by most scale options here.
     */
    public static final VaultOption<Float> MINIMAP_SCALE = VaultOptionsRegistry.registerFloat(VaultMod.id("minimap_scale"), 0.75F);
    /**
     * A float, default 0.5F, kept separate from MINIMAP_SCALE.
     */
    public static final VaultOption<Float> MINIMAP_ZOOM = VaultOptionsRegistry.registerFloat(VaultMod.id("minimap_zoom"), 0.5F);
    /**
     * Offsets -8 and -10.5 under CENTER/MIDDLE alignment.
     */
    public static final VaultOption<HudPosition> MAP_OVERLAY_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("map_overlay_position"),
        HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.MIDDLE, -8.0F, -10.5F)
    );
    /**
     * An enum nested in VaultMapOverlay, default ALWAYS.
     */
    public static final VaultOption<VaultMapOverlay.MapVisibilityOption> MINIMAP_VISIBILITY = VaultOptionsRegistry.registerEnum(VaultMod.id("minimap_visibility"), VaultMapOverlay.MapVisibilityOption.ALWAYS);
    /**
     * A float, default 0.5F.
     */
    public static final VaultOption<Float> MAP_OVERLAY_OPACITY = VaultOptionsRegistry.registerFloat(VaultMod.id("map_overlay_opacity"), 0.5F);
    /**
     * A float multiplier, default 1.0F.
     */
    public static final VaultOption<Float> MAP_OVERLAY_SCALE = VaultOptionsRegistry.registerFloat(VaultMod.id("map_overlay_scale"), 1.0F);
    // Whether the map overlay key has to be held.
    public static final VaultOption<Boolean> MAP_OVERLAY_REQUIRES_HOLD = VaultOptionsRegistry.registerBoolean(VaultMod.id("map_overlay_requires_hold"), true);
    /**
     * The id is vault_objectives_position. Compare VAULT_OBJECTIVE_POSITION above
     * (vault_objective_position): same default, separate option.
     */
    public static final VaultOption<HudPosition> OBJECTIVES_POSITION = VaultOptionsRegistry.registerHudPosition(
        VaultMod.id("vault_objectives_position"),
        HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.TOP, 0.0F, 0.0F)
    );
    /**
     * Uses a dedicated registerObjectiveHudSettings call, with the default taken from
     * ObjectiveHudSettings.createDefault.
     */
    public static final VaultOption<ObjectiveHudSettings> OBJECTIVES_HUD_SETTINGS = VaultOptionsRegistry.registerObjectiveHudSettings(
        VaultMod.id("vault_objectives_hud_settings"),
        ObjectiveHudSettings.createDefault()
    );
    /**
     * On by default, under the id show_scavenger_origin.
     */
    public static final VaultOption<Boolean> SHOW_SCAVENGER_ORIGIN = VaultOptionsRegistry.registerBoolean(VaultMod.id("show_scavenger_origin"), true);
    /**
     * On by default, under the id totem_particles.
     */
    public static final VaultOption<Boolean> TOTEM_PARTICLES = VaultOptionsRegistry.registerBoolean(VaultMod.id("totem_particles"), true);
    /**
     * The id is gear_tooltips_colours. This option is still registered because the
     * GEAR_MODIFIER_COLOURS migration below reads its value with getValue; removing it would break
     * that lambda.
     */
    public static final VaultOption<Boolean> LEGACY_GEAR_TOOLTIP_COLOURS = VaultOptionsRegistry.registerBoolean(VaultMod.id("gear_tooltips_colours"), true);
    // Whether gear modifiers are drawn in their own colours (off: all white). On by default.
    public static final VaultOption<Boolean> GEAR_TOOLTIP_COLOURS = VaultOptionsRegistry.registerBoolean(VaultMod.id("gear_tooltip_colours"), true);

    // Gear tooltip modifier colour mode (replaces the legacy boolean above).
    // The migration below maps the legacy `true` → FULL_LINES and `false` → GREYSCALE for older files.
    public static final VaultOption<ModifierColours> GEAR_MODIFIER_COLOURS = VaultOptionsRegistry
            .registerEnum(VaultMod.id("gear_modifier_colours"), ModifierColours.FULL_LINES)
            .migrateOnceForFilesSavedBefore(10, old ->
                    LEGACY_GEAR_TOOLTIP_COLOURS.getValue() ? ModifierColours.FULL_LINES : ModifierColours.GREYSCALE);
    /**
     * Off by default, under the id classic_gear_tooltips.
     */
    public static final VaultOption<Boolean> CLASSIC_GEAR_TOOLTIPS = VaultOptionsRegistry.registerBoolean(VaultMod.id("classic_gear_tooltips"), false);
    /**
     * Compress the implicit affix row in the tooltip. On by default.
     */
    public static final VaultOption<Boolean> COMPACT_IMPLICIT_LINE = VaultOptionsRegistry.registerBoolean(VaultMod.id("compact_implicit_line"), true);
    /**
     * Off by default, under the id combine_gear_tooltip.
     */
    public static final VaultOption<Boolean> COMBINE_GEAR_TOOLTIP = VaultOptionsRegistry.registerBoolean(VaultMod.id("combine_gear_tooltip"), false);
    /**
     * An enum option, default WearPreview.ALWAYS.
     */
    public static final VaultOption<WearPreview> GEAR_WEAR_PREVIEW = VaultOptionsRegistry.registerEnum(VaultMod.id("gear_wear_preview"), WearPreview.ALWAYS);

    /**
     * Animation for gear tooltips. On by default.
     */
    public static final VaultOption<Boolean> ANIMATED_TOOLTIPS = VaultOptionsRegistry.registerBoolean(VaultMod.id("animated_tooltips"), true);

    /**
     * GUI scale used for tooltips.
     */
    public static final VaultOption<Integer> TOOLTIP_GUI_SCALE = VaultOptionsRegistry.registerInteger(VaultMod.id("tooltip_gui_scale"), 0);

    /** Drip: glow on item icons. On by default. */
    public static final VaultOption<Boolean> DRIP_ICON_GLOW = VaultOptionsRegistry.registerBoolean(VaultMod.id("drip_icon_glow"), true);
    /** Drip: level-based colouring on item icons. Off by default. */
    public static final VaultOption<Boolean> DRIP_ICON_LEVEL = VaultOptionsRegistry.registerBoolean(VaultMod.id("drip_icon_level"), false);
    /** Drip: inner-surface light. Off by default. */
    public static final VaultOption<Boolean> DRIP_INNER_LIGHT = VaultOptionsRegistry.registerBoolean(VaultMod.id("drip_inner_light"), false);

    /** Drip first-person: tint. On by default. */
    public static final VaultOption<Boolean> DRIP_FIRST_PERSON_TINT = VaultOptionsRegistry.registerBoolean(VaultMod.id("drip_first_person_tint"), true);
    /** Drip first-person: outline around each piece. On by default. */
    public static final VaultOption<Boolean> DRIP_FIRST_PERSON_OUTLINE = VaultOptionsRegistry.registerBoolean(VaultMod.id("drip_first_person_outline"), true);
    /** Drip first-person: spark flare. On by default. */
    public static final VaultOption<Boolean> DRIP_FIRST_PERSON_SPARK_FLARE = VaultOptionsRegistry.registerBoolean(VaultMod.id("drip_first_person_spark_flare"), true);

    // ---- Card Binder UI -----------------------------------------------------------------------------
    /** Active ordering in the card binder. Default is newest first. */
    public static final VaultOption<CardBinderSortOrder> CARD_BINDER_SORT = VaultOptionsRegistry.registerEnum(
        VaultMod.id("card_binder_sort"),
        CardBinderSortOrder.NEWEST
    );
    /** Flips whatever base direction the chosen sort produces. */
    public static final VaultOption<Boolean> CARD_BINDER_SORT_REVERSED = VaultOptionsRegistry.registerBoolean(VaultMod.id("card_binder_sort_reversed"), false);
    /** Active ordering in the Vault Stash. Defaults to grouping by category. */
    public static final VaultOption<VaultStashSort> VAULT_STASH_SORT = VaultOptionsRegistry.registerEnum(
        VaultMod.id("vault_stash_sort"),
        VaultStashSort.CATEGORY
    );
    /** Whether the Station Dock panel is open. Persisted so the next dock opens in the same state. */
    public static final VaultOption<Boolean> STATION_DOCK_OPEN = VaultOptionsRegistry.registerBoolean(VaultMod.id("station_dock_open"), true);
    /** Which Vault Forge level to show. -1 (default) follows the player's current vault level. */
    public static final VaultOption<Integer> VAULT_FORGE_LEVEL = VaultOptionsRegistry.registerInteger(VaultMod.id("vault_forge_level"), -1);
    /** Toggle for the markers drawn on Card Binder cards. On by default. */
    public static final VaultOption<Boolean> CARD_MARKERS_SHOWN = VaultOptionsRegistry.registerBoolean(VaultMod.id("card_markers_shown"), true);
    // ---- Quest Book -------------------------------------------------------------------------------------
    /** Persisted "Hide Complete" toggle on the Quest Book. */
    public static final VaultOption<Boolean> QUEST_BOOK_HIDE_COMPLETED = VaultOptionsRegistry.registerBoolean(VaultMod.id("quest_book_hide_completed"), false);
    /** The inner colour panel inset boxes sit on. Defaults to CHARCOAL. */
    public static final VaultOption<InsetPanel> INSET_PANEL = VaultOptionsRegistry.registerEnum(VaultMod.id("inset_panel"), InsetPanel.CHARCOAL);
    // ---- Stats screen + End Screen presentation ---------------------------------------------------------
    /** Show stat rows with a zero value (off hides them). */
    public static final VaultOption<Boolean> STAT_SHOW_ZEROS = VaultOptionsRegistry.registerBoolean(VaultMod.id("stat_show_zeros"), true);
    /** Stat keys pinned by the player. */
    public static final VaultOption<List<String>> STAT_PINNED = VaultOptionsRegistry.registerStringList(VaultMod.id("stat_pinned"), List.of());
    /** Stat group names folded shut; absent = expanded. */
    public static final VaultOption<List<String>> STAT_FOLDED_GROUPS = VaultOptionsRegistry.registerStringList(VaultMod.id("stat_folded_groups"), List.of());
    /** How damage is shown on the Stats screen. */
    public static final VaultOption<DamageDisplay> STAT_DAMAGE_DISPLAY = VaultOptionsRegistry.registerEnum(VaultMod.id("stat_damage_display"), DamageDisplay.PER_SECOND);
    /** The End Screen's favourite stat keys. */
    public static final VaultOption<List<String>> END_SCREEN_FAVOURITES = VaultOptionsRegistry.registerStringList(VaultMod.id("end_screen_favourites"), List.of("soulShards", "damageDealt", "roomsFound", "oresMined", "timeSpent"));
    /** The End Screen's highlighted stat keys, rendered in this order. */
    public static final VaultOption<List<String>> END_SCREEN_HEROES = VaultOptionsRegistry.registerStringList(VaultMod.id("end_screen_heroes"), List.of("chests", "mobsKilled"));
    /** The vault history table's extra metric columns, in this order. */
    public static final VaultOption<List<String>> VAULT_HISTORY_COLUMNS = VaultOptionsRegistry.registerStringList(VaultMod.id("vault_history_columns"), List.of("mobsKilled", "chests", "oresMined", "timeSpent"));
    /** How Hunter targets are rendered. */
    public static final VaultOption<HunterDisplayMode> HUNTER_DISPLAY_MODE = VaultOptionsRegistry.registerDefaultFile(VaultMod.id("hunter_particles"), HunterDisplayMode.OUTLINES, HunterDisplayMode.ADAPTER);
    /** Hunter outline style. */
    public static final VaultOption<HunterOutlineMode> HUNTER_OUTLINE_MODE = VaultOptionsRegistry.registerEnum(VaultMod.id("hunter_outline_mode"), HunterOutlineMode.DETAILED);
    /** Hunter outline thickness. */
    public static final VaultOption<HunterOutlineThickness> HUNTER_OUTLINE_THICKNESS = VaultOptionsRegistry.registerEnum(VaultMod.id("hunter_outline_thickness"), HunterOutlineThickness.NORMAL);
    /** Hunter particle density. */
    public static final VaultOption<HunterParticleDensityOption> HUNTER_PARTICLE_DENSITY = VaultOptionsRegistry.registerEnum(VaultMod.id("hunter_particle_density"), HunterParticleDensityOption.NORMAL);

    /** Per-group Hunter colours (packed RGB int). Each maps to a {@link HunterAbility.Target}. */
    public static final VaultOption<Integer> HUNTER_WOODEN_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_wooden_color"), 0xE38D00);
    /**
     * Like the wooden option above, each of these is one Integer option per HunterAbility.Target
     * constant, and getHunterColorOption picks among them.
     */
    public static final VaultOption<Integer> HUNTER_GILDED_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_gilded_color"), 0xFFFF00);
    public static final VaultOption<Integer> HUNTER_LIVING_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_living_color"), 0x00FF00);
    public static final VaultOption<Integer> HUNTER_ORNATE_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_ornate_color"), 0xEE0000);
    public static final VaultOption<Integer> HUNTER_COINS_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_coins_color"), 0xCD7227);
    public static final VaultOption<Integer> HUNTER_HARDENED_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_hardened_color"), 0xFF0000);
    public static final VaultOption<Integer> HUNTER_FLESH_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_flesh_color"), 0xFF00FF);
    public static final VaultOption<Integer> HUNTER_ENIGMA_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_enigma_color"), 0x0000FF);
    /**
     * The objectives colour and the god altars colour on the next line share the default 0x25AB00,
     * but they have separate ids, so changing one leaves the other as it is.
     */
    public static final VaultOption<Integer> HUNTER_OBJECTIVES_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_objectives_color"), 0x25AB00);
    /**
     * Same default as HUNTER_OBJECTIVES_COLOR; getHunterColorOption still returns this field only
     * for GOD_ALTARS.
     */
    public static final VaultOption<Integer> HUNTER_GOD_ALTARS_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_god_altars_color"), 0x25AB00);
    public static final VaultOption<Integer> HUNTER_DUNGEONS_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_dungeons_color"), 0x685086);
    /**
     * The id uses vendoors, matching the VENDOORS constant it is mapped from.
     */
    public static final VaultOption<Integer> HUNTER_VENDOORS_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_vendoors_color"), 0xFB594D);
    public static final VaultOption<Integer> HUNTER_TREASURE_DOORS_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_treasure_doors_color"), 0xFFEA00);
    public static final VaultOption<Integer> HUNTER_PYLONS_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_pylons_color"), 0x81B9FF);
    public static final VaultOption<Integer> HUNTER_GREED_CHESTS_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("hunter_greed_chests_color"), 0xFFC94A);

    /** Show unboxing details. Defaults on. */
    public static final VaultOption<Boolean> SHOW_UNBOXING_DETAILS = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("show_unboxing_details"),
            true
    );

    /** When and how loot info shows for a hovered item. */
    public static final VaultOption<LootInfoDisplay> LOOT_INFO_DISPLAY = VaultOptionsRegistry.registerEnum(
            VaultMod.id("loot_info_display"),
            LootInfoDisplay.LINE_AND_SHIFT
    );

    /** Colour-vision remap for gear rarity colours. Off by default. Applied to the gear type config
     * and saved to it on every change. */
    public static final VaultOption<ColorBlindMode> COLOR_BLIND_MODE = VaultOptionsRegistry.registerEnum(
            VaultMod.id("color_blind_mode"),
            ColorBlindMode.NONE,
            mode -> {
                // If the gear type config is still null, the listener returns at once, so this
                // call applies nothing and writes nothing.
                if (ModConfigs.VAULT_GEAR_TYPE_CONFIG == null) return;
                // The remap is applied before the write, so the file written next holds the
                // remapped colours.
                ModConfigs.VAULT_GEAR_TYPE_CONFIG.applyColorBlindMode(mode);
                // writeConfig can throw IOException. It is caught here so a failed save does not
                // stop the listener; the mode has already been applied in memory.
                try {
                    // This saves the whole gear type config, not just the mode, each time the
                    // listener runs.
                    ModConfigs.VAULT_GEAR_TYPE_CONFIG.writeConfig();
                } catch (IOException e) {
                    // Only logs, with the exception attached. No retry is made and nothing is
                    // rolled back.
                    VaultMod.LOGGER.error("Failed to save VaultGearTypeConfig", e);
                }
            }
    );

    /** Render rarity symbols on items. Works alongside {@link #COLOR_BLIND_MODE}. Off by default. */
    public static final VaultOption<Boolean> SHOW_RARITY_SYMBOLS = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("show_rarity_symbols"),
            false
    );

    /** When on, the offhand item is hidden in first person. */
    public static final VaultOption<Boolean> HIDE_OFFHAND_IN_FIRST_PERSON = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hide_offhand_in_first_person"),
            false
    );

    /** Show an item's uses in place of its stack size. */
    public static final VaultOption<Boolean> SHOW_USES_AS_STACK_SIZE = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("show_uses_as_stack_size"),
            false
    );

    /** Render a player health bar on the HUD. Off by default. */
    public static final VaultOption<Boolean> PLAYER_HEALTH_BAR = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("player_health_bar"),
            false
    );

    /** In-game HUD visual style. */
    public static final VaultOption<EffectStyle> LEGACY_HUD_STYLE = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_style"),
            EffectStyle.MODERN
    );

    // ---- Modern vault HUD readouts ----------------------------------------------------------------------
    // Number sizes for the vitals, level and mana readouts, each set on its own.
    public static final VaultOption<HudNumberSize> HUD_VITALS_NUMBERS = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_vitals_numbers"),
            HudNumberSize.NORMAL
    );
    /**
     * Defaults to SMALL, while the vitals and mana number sizes default to NORMAL; each is set on
     * its own.
     */
    public static final VaultOption<HudNumberSize> HUD_LEVEL_NUMBERS = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_level_numbers"),
            HudNumberSize.SMALL
    );
    /**
     * For files saved before version 8, the mana size is copied from HUD_VITALS_NUMBERS and the
     * old argument is ignored. For example, a pre-8 file whose vitals size is SMALL ends up with a
     * mana size of SMALL, not the NORMAL default. HUD_VITALS_NUMBERS is declared above, so it is
     * assigned before this initializer runs; its value is read only when the lambda is called.
     */
    public static final VaultOption<HudNumberSize> HUD_MANA_NUMBERS = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_mana_numbers"),
            HudNumberSize.NORMAL
    ).migrateOnceForFilesSavedBefore(8, old -> HUD_VITALS_NUMBERS.getValue());
    /** Number over the armour icons. */
    public static final VaultOption<Boolean> HUD_ARMOUR_NUMBER = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_armour_number"),
            true
    );
    /**
     * An enum option, default ONE_DRUMSTICK.
     */
    public static final VaultOption<HudHungerLook> HUD_HUNGER_LOOK = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_hunger_look"),
            HudHungerLook.ONE_DRUMSTICK
    );
    /**
     * An enum option, default PERCENT, set separately from HUD_HUNGER_LOOK.
     */
    public static final VaultOption<HudHungerNumber> HUD_HUNGER_NUMBER = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_hunger_number"),
            HudHungerNumber.PERCENT
    );

    /** The xp bar's visual form. */
    public static final VaultOption<HudXpBars> HUD_XP_BARS = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_xp_bars"),
            HudXpBars.ONE_BAR
    );

    /** Draw the xp bar decorations when an XP addon is installed. On by default. */
    public static final VaultOption<Boolean> HUD_XP_ADDON_DECORATIONS = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_xp_addon_decorations"),
            true
    );

    /** Show reputation on the second xp bar. On by default. */
    public static final VaultOption<Boolean> HUD_XP_SECOND_BAR_REPUTATION = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_xp_second_bar_reputation"),
            true
    );

    /** Show an ability peek on the HUD. */
    public static final VaultOption<Boolean> HUD_ABILITY_PEEK = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_ability_peek"),
            true
    );

    /** Compass readout style. ITEM by default. */
    public static final VaultOption<CompassStyle> HUD_COMPASS_STYLE = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_compass_style"),
            CompassStyle.ITEM
    );
    /** Show the degree readout on the compass. */
    public static final VaultOption<Boolean> HUD_COMPASS_DEGREES = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_compass_degrees"),
            false
    );
    /** Show direction letters on the compass. */
    public static final VaultOption<Boolean> HUD_COMPASS_LETTERS = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_compass_letters"),
            false
    );
    /** Vault-modifier panel: how many entries sit on each row before it wraps. */
    public static final VaultOption<ModifierHudPerRow> HUD_MODIFIERS_PER_ROW = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_modifiers_per_row"),
            ModifierHudPerRow.AUTO
    );
    /** Vault-modifier panel: compact layout. */
    public static final VaultOption<Boolean> HUD_MODIFIERS_COMPACT = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_modifiers_compact"),
            false
    );
    /** Vault-modifier panel: what the per-tab timer shows. */
    public static final VaultOption<ModifierHudTimer> HUD_MODIFIERS_TIMER = VaultOptionsRegistry.registerEnum(
            VaultMod.id("hud_modifiers_timer"),
            ModifierHudTimer.TEXT
    );
    /** Show each tab's modifier name. */
    public static final VaultOption<Boolean> HUD_MODIFIERS_TAB_NAMES = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("hud_modifiers_tab_names"),
            true
    );

    /** Internal: set once the compass key hint has been shown, so it's a one-time nudge. */
    public static final VaultOption<Boolean> COMPASS_KEY_HINT_SHOWN = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("compass_key_hint_shown"),
            false
    );

    /** Show damage numbers floored to whole numbers. */
    public static final VaultOption<Boolean> FLOORED_DAMAGE_NUMBERS = VaultOptionsRegistry.registerBoolean(
            VaultMod.id("floored_damage_numbers"),
            false
    );

    /* Accessibility */
    public static final VaultOption<HealthbarDisplayOption> DAMAGE_PARTICLES = VaultOptionsRegistry.registerEnum(VaultMod.id("damage_particles"), HealthbarDisplayOption.VAULT_ONLY);
    /**
     * An enum option, default OUTLINE.
     */
    public static final VaultOption<DamageNumberEdge> DAMAGE_NUMBER_EDGE = VaultOptionsRegistry.registerEnum(VaultMod.id("damage_number_edge"), DamageNumberEdge.OUTLINE);
    /**
     * A float size multiplier, default 1.0F.
     */
    public static final VaultOption<Float> DAMAGE_NUMBER_SIZE = VaultOptionsRegistry.registerFloat(VaultMod.id("damage_number_size"), 1.0F);
    /**
     * A float, default 1.0F; it is stored apart from the size so each can be changed on its own.
     */
    public static final VaultOption<Float> DAMAGE_NUMBER_FADE_TIME = VaultOptionsRegistry.registerFloat(VaultMod.id("damage_number_fade_time"), 1.0F);

    // Colour of the health bar.
    public static final VaultOption<Integer> HEALTHBAR_COLOR = VaultOptionsRegistry.registerInteger(VaultMod.id("healthbar_color"), 0xFF0000);
    // How tall the health bars are.
    public static final VaultOption<HealthbarAccessibilityHeightOption> HEALTHBAR_HEIGHT = VaultOptionsRegistry.registerEnum(VaultMod.id("healthbar_height"), HealthbarAccessibilityHeightOption.SMALL);
    // Show mob group icons. Defaults on.
    public static final VaultOption<Boolean> SHOW_MOB_GROUP_ICONS = VaultOptionsRegistry.registerBoolean(VaultMod.id("show_mob_group_icons"), true);
    // Show potion effect badges. On by default.
    public static final VaultOption<Boolean> SHOW_POTION_EFFECTS = VaultOptionsRegistry.registerBoolean(VaultMod.id("show_potion_effects"), true);

    /**
     * This field must be declared before the static block below, because Java runs static
     * initializers in text order; calling put on a still-null field would throw. EnumMap keys are
     * the DamageNumberGroup constants.
     */
    private static final Map<DamageNumberGroup, VaultOption<Integer>> DAMAGE_NUMBER_COLORS = new EnumMap<>(DamageNumberGroup.class);

    // One colour option per damage number group.
    static {
        // Looping over values() puts one entry in the map for every constant, so
        // getDamageNumberColorOption finds an option for any non-null group.
        for (DamageNumberGroup group : DamageNumberGroup.values()) {
            // The id is damage_number_color_ followed by the constant's name lowercased with
            // Locale.ROOT, so the id does not shift with the user's locale. For example, a
            // constant named ABC_DEF gives damage_number_color_abc_def. Renaming a constant
            // therefore changes its option id. Each default comes from group.getDefaultColor().
            DAMAGE_NUMBER_COLORS.put(group, VaultOptionsRegistry.registerInteger(
                    VaultMod.id("damage_number_color_" + group.name().toLowerCase(Locale.ROOT)),
                    group.getDefaultColor()
            ));
        }
    }

    /**
     * Looks up the option the static block registered. Every constant has an entry; EnumMap.get
     * returns null for a null key.
     */
    public static VaultOption<Integer> getDamageNumberColorOption(DamageNumberGroup group) {
        // Returns the VaultOption itself rather than its value, so callers can read or set the
        // colour through it.
        return DAMAGE_NUMBER_COLORS.get(group);
    }

    /** The colour option of the group a damage type's numbers belong to. */
    public static VaultOption<Integer> getDamageTypeColorOption(selnenor.vault.entity.entity.VaultDamageNumberEntity.DamageType type) {
        return getDamageNumberColorOption(DamageNumberGroup.of(type));
    }

    /** The group's chosen colour as RGB. */
    public static int getDamageNumberColor(DamageNumberGroup group) {
        // Keeps only the low 24 bits of the stored value. For example, 0xFF336699 gives 0x336699,
        // and -1 gives 0xFFFFFF. The Integer is unboxed for the &, so the group's option must hold
        // a non-null value.
        return getDamageNumberColorOption(group).getValue() & 0xFFFFFF;
    }

    /**
     * Returns the private optionsVersion, which is 10 here. Nothing in this class assigns it a new
     * value.
     */
    public static int getOptionsVersion() {
        return optionsVersion;
    }

    /**
     * Calling this static method first initializes ModOptions if that has not happened yet. That
     * runs every field initializer and the static block above, so all options, including the
     * damage number colours, are registered before loadOptions is called.
     */
    public static void init() {
        // Delegates the load entirely to VaultOptionsRegistry; no options are registered inside
        // init itself.
        VaultOptionsRegistry.loadOptions();
    }

    /**
     * Maps a Hunter target to its colour option. A null target falls back to the wooden option
     * instead of failing.
     */
    public static VaultOption<Integer> getHunterColorOption(HunterAbility.Target target) {
        // Null is checked before the switch because switching on a null enum throws
        // NullPointerException.
        if (target == null) {
            return HUNTER_WOODEN_COLOR;
        }
        // This switch expression has no default and covers every Target constant it maps. If a
        // constant is added to Target without a matching case here, this stops compiling.
        return switch (target) {
            case WOODEN -> HUNTER_WOODEN_COLOR;
            case GILDED -> HUNTER_GILDED_COLOR;
            case LIVING -> HUNTER_LIVING_COLOR;
            case ORNATE -> HUNTER_ORNATE_COLOR;
            case COINS -> HUNTER_COINS_COLOR;
            case HARDENED -> HUNTER_HARDENED_COLOR;
            case FLESH -> HUNTER_FLESH_COLOR;
            case ENIGMA -> HUNTER_ENIGMA_COLOR;
            // OBJECTIVES and GOD_ALTARS map to different fields, even though both defaults are the
            // same colour.
            case OBJECTIVES -> HUNTER_OBJECTIVES_COLOR;
            case GOD_ALTARS -> HUNTER_GOD_ALTARS_COLOR;
            case DUNGEONS -> HUNTER_DUNGEONS_COLOR;
            case VENDOORS -> HUNTER_VENDOORS_COLOR;
            case TREASURE_DOORS -> HUNTER_TREASURE_DOORS_COLOR;
            case PYLONS -> HUNTER_PYLONS_COLOR;
            case GREED_CHESTS -> HUNTER_GREED_CHESTS_COLOR;
        };
    }

    /**
     * Returns def when the option or its value is null; otherwise the stored Integer is unboxed.
     * Unlike getDamageNumberColor, no 0xFFFFFF mask is applied, so a stored 0xFF00FF00 comes back
     * unchanged as a negative int.
     */
    public static int getHunterColor(HunterAbility.Target target, int def) {
        // A null target resolves to the wooden option here, so a null target never produces def by
        // itself.
        VaultOption<Integer> option = getHunterColorOption(target);
        // getHunterColorOption returns only the static fields above, so this guards the case where
        // the returned field has not been assigned yet.
        if (option == null) {
            return def;
        }
        // getValue returns a boxed Integer, which is why it can be checked for null before
        // unboxing.
        Integer value = option.getValue();
        // For example, with a null value, getHunterColor(target, 0xFFFFFF) returns 0xFFFFFF.
        if (value == null) {
            return def;
        }
        // The Integer is unboxed into the int return value here, after the null check above has
        // ruled out a NullPointerException.
        return value;
    }

}
