/*
 * Registers every HUD module and piece with VaultHud when registerAll runs. It restricts each
 * module's Show dropdown to a fixed list of choices. For many modules it also binds that dropdown
 * to a getter and setter pair. The pair translates between HudShow and a value already kept in
 * ModOptions, so the HUD editor and the options menu read and write the same stored setting. The
 * map overlay is the one split case: OFF lives in the HUD layout, while hold versus toggle lives
 * in ModOptions.
 */
package selnenor.vault.client.hud.piece;

import selnenor.vault.client.gui.overlay.VaultMapOverlay;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudLayout;
import selnenor.vault.client.hud.HudModuleRegistration;
import selnenor.vault.client.hud.HudShow;
import selnenor.vault.client.hud.HudShowChoice;
import selnenor.vault.client.hud.VaultHud;
import selnenor.vault.client.hud.piece.modern.ModernPieces;
import selnenor.vault.client.render.hud.module.AbilitiesCooldownModule;
import selnenor.vault.client.render.hud.module.BackpackModule;
import selnenor.vault.client.render.hud.module.BountyHudModule;
import selnenor.vault.client.render.hud.module.CompassHudModule;
import selnenor.vault.client.render.hud.module.ItemHudModule;
import selnenor.vault.client.render.hud.module.PickupNotifierModule;
import selnenor.vault.client.render.hud.module.PotionStatusModule;
import selnenor.vault.client.render.hud.module.TeamFeedModule;
import selnenor.vault.client.render.hud.module.VaultPointsModule;
import selnenor.vault.client.render.hud.module.VaultPotionModule;
import selnenor.vault.client.render.hud.module.vault.VaultClockModule;
import selnenor.vault.client.render.hud.module.vault.VaultMapOverlayModule;
import selnenor.vault.client.render.hud.module.vault.VaultMinimapModule;
import selnenor.vault.client.render.hud.module.vault.VaultModifiersModule;
import selnenor.vault.client.render.hud.module.vault.VaultObjectivesModule;
import selnenor.vault.client.render.hud.module.vault.VaultPartyModule;
import selnenor.vault.init.ModOptions;
import selnenor.vault.options.VaultOption;
import selnenor.vault.options.types.InventoryHudElementOptions;
import selnenor.vault.options.types.PickupNotifierDisplayMode;
import selnenor.vault.options.types.PickupNotifierOptions;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Static-only holder; the private constructor stops instances being made.
 */
public final class VaultHudPieces {

    /**
     * Each list is the exact set of entries a module's Show dropdown offers, in display order; the
     * two-argument HudShowChoice.of pairs a value with its own text, such as OFF shown as "Never".
     */
    private static final List<HudShowChoice> IN_VAULTS_OR_OFF = List.of(HudShowChoice.of(HudShow.IN_VAULTS), HudShowChoice.of(HudShow.OFF));
    private static final List<HudShowChoice> IN_VAULTS_HOLD_OR_OFF =
        List.of(HudShowChoice.of(HudShow.IN_VAULTS), HudShowChoice.of(HudShow.HOLD_KEY), HudShowChoice.of(HudShow.OFF));
    private static final List<HudShowChoice> ALWAYS_HOLD_OR_OFF =
        List.of(HudShowChoice.of(HudShow.ALWAYS), HudShowChoice.of(HudShow.HOLD_KEY), HudShowChoice.of(HudShow.OFF));
    private static final List<HudShowChoice> GEAR_CHOICES =
        List.of(HudShowChoice.of(HudShow.DURABILITY_LOW), HudShowChoice.of(HudShow.DURABILITY_VERY_LOW),
            HudShowChoice.of(HudShow.ALWAYS), HudShowChoice.of(HudShow.OFF, "Never"));
    /**
     * NEAR_PORTAL has no value of its own in the backpack option; bindElement stores it as
     * DURABILITY_LOW and reads DURABILITY_LOW back as NEAR_PORTAL.
     */
    private static final List<HudShowChoice> BACKPACK_CHOICES =
        List.of(HudShowChoice.of(HudShow.NEAR_PORTAL), HudShowChoice.of(HudShow.ALWAYS), HudShowChoice.of(HudShow.OFF, "Never"));
    private static final List<HudShowChoice> MINIMAP_CHOICES =
        List.of(HudShowChoice.of(HudShow.ALWAYS), HudShowChoice.of(HudShow.HOLD_KEY, "Hold Tab"), HudShowChoice.of(HudShow.OFF));
    private static final List<HudShowChoice> MAP_OVERLAY_CHOICES =
        List.of(HudShowChoice.of(HudShow.HOLD_MAP_KEY), HudShowChoice.of(HudShow.TOGGLE_MAP_KEY), HudShowChoice.of(HudShow.OFF));
    private static final List<HudShowChoice> PARTY_CHOICES =
        List.of(HudShowChoice.of(HudShow.ALWAYS), HudShowChoice.of(HudShow.IN_VAULTS), HudShowChoice.of(HudShow.HOLD_KEY, "Hold Tab"),
            HudShowChoice.of(HudShow.OFF));
    private static final List<HudShowChoice> PICKUP_CHOICES =
        List.of(HudShowChoice.of(HudShow.ALWAYS, "Everywhere"), HudShowChoice.of(HudShow.IN_VAULTS), HudShowChoice.of(HudShow.OFF));

    private VaultHudPieces() {
    }

    /**
     * Registration order: the modern pieces, then the nine gear modules, then the remaining
     * modules, then the four pieces that register themselves.
     */
    public static void registerAll() {
        ModernPieces.registerAll();

        registerGearModules();

        // showChoices only limits the dropdown entries, while showBoundTo also routes reads and
        // writes of the chosen value through the given getter and setter.
        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.LISTS, () -> new CompassHudModule(ModOptions.COMPASS))
            .title("Compass")
            .showChoices(ALWAYS_HOLD_OR_OFF));
        VaultHud.registerModule(bindElement(
            HudModuleRegistration.of(HudGroup.LISTS, BackpackModule::new).title("Missing Backpack"),
            ModOptions.BACKPACK, BACKPACK_CHOICES, HudShow.NEAR_PORTAL));
        // No show choices or binding are set here, so this module keeps whatever VaultHud gives a
        // registration by default.
        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.LISTS, BountyHudModule::new).title("Bounty Progress"));

        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.VAULT, VaultModifiersModule::new)
            .title("Vault Modifiers")
            .showChoices(IN_VAULTS_HOLD_OR_OFF));
        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.VAULT, VaultClockModule::new)
            .title("Vault Timer")
            .showChoices(IN_VAULTS_OR_OFF));
        // The boolean hidden flag maps true to OFF and false to ALWAYS; saving stores true exactly
        // when OFF is picked.
        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.LISTS, TeamFeedModule::new)
            .title("Team Feed")
            .showBoundTo(HudShowChoice.ALWAYS_OR_OFF,
                () -> ModOptions.TEAM_FEED_HIDDEN.getValue() ? HudShow.OFF : HudShow.ALWAYS,
                show -> ModOptions.TEAM_FEED_HIDDEN.setValue(show == HudShow.OFF)));
        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.PLAYER, VaultPointsModule::new).title("Unspent Points"));

        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.ABILITIES, AbilitiesCooldownModule::new).title("Ability Cooldowns"));
        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.EFFECTS, PotionStatusModule::new).title("Potion Effects"));
        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.ABILITIES, VaultPotionModule::new).title("Vault Potion"));

        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.VAULT, VaultMinimapModule::new)
            .title("Vault Minimap")
            .showBoundTo(MINIMAP_CHOICES, VaultHudPieces::minimapShow, VaultHudPieces::setMinimapShow));
        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.VAULT, VaultMapOverlayModule::new)
            .title("Map Overlay")
            .showBoundTo(MAP_OVERLAY_CHOICES, VaultHudPieces::mapOverlayShow, VaultHudPieces::setMapOverlayShow));
        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.VAULT, VaultObjectivesModule::new)
            .title("Vault Objective")
            .showChoices(IN_VAULTS_OR_OFF));
        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.VAULT, VaultPartyModule::new)
            .title("Vault Party")
            .showBoundTo(PARTY_CHOICES, VaultHudPieces::partyShow, VaultHudPieces::setPartyShow));

        // Unlike the other modules, this supplier returns the same shared INSTANCE on every call
        // instead of building a new module.
        VaultHud.registerModule(HudModuleRegistration.of(HudGroup.LISTS, () -> PickupNotifierModule.INSTANCE)
            .title("Pickup Feed")
            .showBoundTo(PICKUP_CHOICES, VaultHudPieces::pickupShow, VaultHudPieces::setPickupShow)
            .moreOptionsIn(OptionsMenuTab.PICKUPS));

        // Each of these piece classes registers itself.
        StatusEffectsPiece.register();
        CurrencyPiece.register();
        GearWarningPiece.register();
        VaultTrackerPiece.register();
    }

    /**
     * One ItemHudModule per worn slot, each tied to its own inventory element option; Trinket 1
     * uses BLUE_TRINKET and Trinket 2 uses RED_TRINKET.
     */
    private static void registerGearModules() {
        gearModule(HudWornGear.Slot.HELMET, "Helmet", ModOptions.HELMET);
        gearModule(HudWornGear.Slot.CHESTPLATE, "Chestplate", ModOptions.CHESTPLATE);
        gearModule(HudWornGear.Slot.LEGGINGS, "Leggings", ModOptions.LEGGINGS);
        gearModule(HudWornGear.Slot.BOOTS, "Boots", ModOptions.BOOTS);
        gearModule(HudWornGear.Slot.TRINKET_1, "Trinket 1", ModOptions.BLUE_TRINKET);
        gearModule(HudWornGear.Slot.TRINKET_2, "Trinket 2", ModOptions.RED_TRINKET);
        gearModule(HudWornGear.Slot.VAULT_NECKLACE, "Vault Necklace", ModOptions.VAULT_NECKLACE);
        gearModule(HudWornGear.Slot.GOD_CHARM, "God Charm", ModOptions.GOD_CHARM);
        gearModule(HudWornGear.Slot.MAGNET, "Magnet", ModOptions.MAGNET);
    }

    /**
     * The stack supplier is evaluated lazily, so the module reads the current item in the slot
     * each time it asks. The module is excluded unless the gear warning style is EVERY_ITEM.
     * Passing DURABILITY_LOW as lowMeans makes a stored DURABILITY_LOW read back unchanged.
     */
    private static void gearModule(HudWornGear.Slot slot, String title, VaultOption<InventoryHudElementOptions> option) {
        VaultHud.registerModule(bindElement(
            HudModuleRegistration.of(HudGroup.GEAR, () -> new ItemHudModule(slot.moduleKey(), () -> HudWornGear.stack(slot), option))
                .title(title)
                .excludedWhen(() -> ModOptions.HUD_GEAR_WARNING_STYLE.getValue() != GearWarningStyle.EVERY_ITEM),
            option, GEAR_CHOICES, HudShow.DURABILITY_LOW));
    }

    /**
     * bridges a module's visibility onto one of ModOptions' existing inventory element options,
     * allowing such modules to be controlled from the editor and Show dropdown directly
     */
    private static HudModuleRegistration bindElement(HudModuleRegistration registration,
                                                     VaultOption<InventoryHudElementOptions> option,
                                                     List<HudShowChoice> choices, HudShow lowMeans) {
        // Reads the element option's display mode on each call. Only DURABILITY_LOW is
        // reinterpreted through lowMeans. For example, a backpack option stored as DURABILITY_LOW
        // reads back as NEAR_PORTAL, and a helmet option stored as DURABILITY_LOW stays
        // DURABILITY_LOW.
        Supplier<HudShow> getter = () -> switch (option.getValue().getDisplayMode()) {
            case ALWAYS -> HudShow.ALWAYS;
            case NEVER -> HudShow.OFF;
            case DURABILITY_LOW -> lowMeans;
            case DURABILITY_VERY_LOW -> HudShow.DURABILITY_VERY_LOW;
        };
        // The current options object is changed and then handed back to setValue, so its other
        // fields carry over. DURABILITY_LOW and NEAR_PORTAL both store DURABILITY_LOW. Any choice
        // not named, such as ALWAYS or HOLD_KEY, falls to the default and stores ALWAYS.
        Consumer<HudShow> setter = show -> {
            InventoryHudElementOptions value = option.getValue();
            value.setDisplayMode(switch (show) {
                case OFF -> InventoryHudElementOptions.DisplayMode.NEVER;
                case DURABILITY_LOW, NEAR_PORTAL -> InventoryHudElementOptions.DisplayMode.DURABILITY_LOW;
                case DURABILITY_VERY_LOW -> InventoryHudElementOptions.DisplayMode.DURABILITY_VERY_LOW;
                default -> InventoryHudElementOptions.DisplayMode.ALWAYS;
            });
            option.setValue(value);
        };

        return registration.showBoundTo(choices, getter, setter);
    }

    /**
     * Maps the minimap visibility option: TAB shows as HOLD_KEY, which MINIMAP_CHOICES labels
     * "Hold Tab".
     */
    private static HudShow minimapShow() {
        return switch (ModOptions.MINIMAP_VISIBILITY.getValue()) {
            case ALWAYS -> HudShow.ALWAYS;
            case TAB -> HudShow.HOLD_KEY;
            case NEVER -> HudShow.OFF;
        };
    }

    /**
     * Inverse of minimapShow; ALWAYS and any value not listed store ALWAYS.
     */
    private static void setMinimapShow(HudShow show) {
        VaultMapOverlay.MapVisibilityOption value = switch (show) {
            case HOLD_KEY -> VaultMapOverlay.MapVisibilityOption.TAB;
            case OFF -> VaultMapOverlay.MapVisibilityOption.NEVER;
            default -> VaultMapOverlay.MapVisibilityOption.ALWAYS;
        };

        ModOptions.MINIMAP_VISIBILITY.setValue(value);
    }

    /**
     * OFF is read only from the layout entry. Otherwise the hold flag picks the mode. For example,
     * a missing layout entry counts as ALWAYS, which is not OFF, so a flag of true gives
     * HOLD_MAP_KEY and false gives TOGGLE_MAP_KEY.
     */
    private static HudShow mapOverlayShow() {
        if (storedShow("vault_map_overlay") == HudShow.OFF) {
            return HudShow.OFF;
        }

        return ModOptions.MAP_OVERLAY_REQUIRES_HOLD.getValue() ? HudShow.HOLD_MAP_KEY : HudShow.TOGGLE_MAP_KEY;
    }

    private static void setMapOverlayShow(HudShow show) {
        // OFF is kept in the HUD layout; hold vs. toggle is kept in ModOptions
        HudEntries.layout().state("vault_map_overlay").setShow(show == HudShow.OFF ? HudShow.OFF : null);
        // The layout is saved at once, so the OFF state persists without another save step.
        HudEntries.saveLayout();

        // When OFF is chosen the hold flag is left as it was, so turning the overlay back on keeps
        // the earlier hold or toggle setting.
        if (show != HudShow.OFF) {
            ModOptions.MAP_OVERLAY_REQUIRES_HOLD.setValue(show == HudShow.HOLD_MAP_KEY);
        }
    }

    /**
     * stateOrNull may return null. Both a missing entry and a null show are treated as ALWAYS, so
     * only an explicitly stored value can read as OFF.
     */
    private static HudShow storedShow(String id) {
        HudLayout.PieceState state = HudEntries.layout().stateOrNull(id);

        return state == null || state.show() == null ? HudShow.ALWAYS : state.show();
    }

    /**
     * Maps the party display mode one to one: IN_VAULT_ONLY to IN_VAULTS, HOLD_TAB to HOLD_KEY,
     * and ALWAYS and OFF to themselves.
     */
    private static HudShow partyShow() {
        return switch (ModOptions.VAULT_PARTY_DISPLAY_MODE.getValue()) {
            case IN_VAULT_ONLY -> HudShow.IN_VAULTS;
            case ALWAYS -> HudShow.ALWAYS;
            case HOLD_TAB -> HudShow.HOLD_KEY;
            case OFF -> HudShow.OFF;
        };
    }

    /**
     * Inverse of partyShow; ALWAYS and any choice not listed store ALWAYS.
     */
    private static void setPartyShow(HudShow show) {
        VaultPartyModule.DisplayMode value = switch (show) {
            case HOLD_KEY -> VaultPartyModule.DisplayMode.HOLD_TAB;
            case OFF -> VaultPartyModule.DisplayMode.OFF;
            case IN_VAULTS -> VaultPartyModule.DisplayMode.IN_VAULT_ONLY;
            default -> VaultPartyModule.DisplayMode.ALWAYS;
        };

        ModOptions.VAULT_PARTY_DISPLAY_MODE.setValue(value);
    }

    /**
     * EVERYWHERE reads as ALWAYS, which PICKUP_CHOICES labels "Everywhere", and VAULT_ONLY reads
     * as IN_VAULTS.
     */
    private static HudShow pickupShow() {
        return switch (ModOptions.PICKUP_NOTIFIER.getValue().getDisplayMode()) {
            case EVERYWHERE -> HudShow.ALWAYS;
            case VAULT_ONLY -> HudShow.IN_VAULTS;
            case OFF -> HudShow.OFF;
        };
    }

    /**
     * Works like the bindElement setter: the current options object is changed and then passed
     * back to setValue, so its other pickup settings carry over. ALWAYS and any choice not listed
     * store EVERYWHERE.
     */
    private static void setPickupShow(HudShow show) {
        PickupNotifierOptions options = ModOptions.PICKUP_NOTIFIER.getValue();
        options.setDisplayMode(switch (show) {
            case OFF -> PickupNotifierDisplayMode.OFF;
            case IN_VAULTS -> PickupNotifierDisplayMode.VAULT_ONLY;
            default -> PickupNotifierDisplayMode.EVERYWHERE;
        });

        ModOptions.PICKUP_NOTIFIER.setValue(options);
    }
}
