/*
 * Collects an addon's description of one HUD module through a chained builder. of() fixes the
 * group and the factory, and the other setters fill optional fields and return this. Getters hand
 * the stored values back; isExcluded() asks its supplier again on every call, and create() builds
 * a new module from the factory each time. Unset fields keep their defaults: no title or addon
 * name, ALWAYS_OR_OFF as the choices, no bound getter or setter, never excluded, and no options
 * tab.
 */
package selnenor.vault.client.hud;

import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.render.hud.module.InventoryHudModule;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Everything the hub asks an addon before its module can show up: what it's
 * called, which group it sits in, and which on-and-off ways make sense for it.
 */
public final class HudModuleRegistration {

    private final HudGroup group;
    private final Supplier<? extends InventoryHudModule<?>> factory;

    @Nullable
    private String title;

    @Nullable
    private String addedBy;

    private List<HudShowChoice> showChoices = HudShowChoice.ALWAYS_OR_OFF;

    @Nullable
    private Supplier<HudShow> showGetter;

    @Nullable
    private Consumer<HudShow> showSetter;

    private BooleanSupplier excluded = () -> false;

    @Nullable
    private OptionsMenuTab moreOptionsTab;

    private HudModuleRegistration(HudGroup group, Supplier<? extends InventoryHudModule<?>> factory) {
        this.group = group;
        this.factory = factory;
    }

    public static HudModuleRegistration of(HudGroup group, Supplier<? extends InventoryHudModule<?>> factory) {
        return new HudModuleRegistration(group, factory);
    }

    /** The hub piece's name. */
    public HudModuleRegistration title(String title) {
        this.title = title;
        return this;
    }

    /** The name of the mod that added this module. */
    public HudModuleRegistration addedBy(String modName) {
        this.addedBy = modName;
        return this;
    }

    /** The on-and-off ways this module offers. At least one is required. */
    public HudModuleRegistration showChoices(List<HudShowChoice> choices) {
        if (choices.isEmpty()) {
            throw new IllegalArgumentException("A HUD module needs at least one show choice");
        }
        // List.copyOf takes an unmodifiable copy, so later changes to the caller's list don't
        // reach the registration, and it refuses null elements.
        this.showChoices = List.copyOf(choices);
        return this;
    }

    /**
     * Sets the show choices and binds the module's on/off choice to an existing setting,
     * read through the getter and written through the setter.
     */
    public HudModuleRegistration showBoundTo(
            List<HudShowChoice> choices, Supplier<HudShow> getter, Consumer<HudShow> setter) {
        // Goes through showChoices() first, so an empty list throws before the getter and setter
        // are bound.
        this.showChoices(choices);
        this.showGetter = getter;
        this.showSetter = setter;
        return this;
    }

    /** The module counts as excluded while the supplier returns true. */
    public HudModuleRegistration excludedWhen(BooleanSupplier excluded) {
        // Replaces the default never-excluded supplier; it isn't called here, only on each
        // isExcluded().
        this.excluded = excluded;
        return this;
    }

    /** The options tab this module already has its own leftover settings under, so the editor's "More options" can take the player straight there. */
    public HudModuleRegistration moreOptionsIn(OptionsMenuTab tab) {
        this.moreOptionsTab = tab;
        return this;
    }

    public HudGroup group() {
        return this.group;
    }

    @Nullable
    public String title() {
        return this.title;
    }

    @Nullable
    public String addedBy() {
        return this.addedBy;
    }

    public List<HudShowChoice> showChoices() {
        return this.showChoices;
    }

    @Nullable
    public Supplier<HudShow> showGetter() {
        return this.showGetter;
    }

    @Nullable
    public Consumer<HudShow> showSetter() {
        return this.showSetter;
    }

    public boolean isExcluded() {
        return this.excluded.getAsBoolean();
    }

    @Nullable
    public OptionsMenuTab moreOptionsTab() {
        return this.moreOptionsTab;
    }

    /** Builds a fresh instance of the module this registration stands for. */
    InventoryHudModule<?> create() {
        // A new instance is requested on every call, and a null from the factory fails at once
        // with the group's title in the message.
        InventoryHudModule<?> module = this.factory.get();
        if (module == null) {
            throw new IllegalStateException("A HUD module factory for the "
                    + this.group.title() + " group returned nothing");
        }
        return module;
    }
}
