/*
 * Lets an InventoryHudModule take part in the same listing, editing and drawing as HudPiece
 * elements. Identity, size, position and drawing all go to the module, while title, group, show
 * choices, show storage, exclusion and the extra options tab come from an optional registration,
 * with fallbacks when it is absent. Every measure, placement or draw call first goes through
 * contextFor, which refreshes the module's render context from the current frame. Positions are
 * kept in the module rather than in the HUD layout, so putBack, exportPosition and importPosition
 * all talk to the module.
 */
package selnenor.vault.client.hud;

import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.module.InventoryHudModule;
import selnenor.vault.client.render.hud.module.context.IModuleRenderContext;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.ModuleSettingsPage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/**
 * An {@link InventoryHudModule} adapted to the HUD entry model.
 *
 * <p>The module keeps its own position, size and rendering code. This adapter
 * supplies the group, show choices and settings rows from its registration.
 *
 * @param <T> module render-context type.
 */
public final class ModuleEntry<T extends IModuleRenderContext> extends HudEntry {

    private final InventoryHudModule<T> module;
    @Nullable
    private final HudModuleRegistration registration;

    /**
     * Context reused while measuring, drawing and placing this module.
     */
    @Nullable
    private T context;

    /**
     * Cached "look" rows.
     */
    @Nullable
    private List<OptionEntry> lookOptions;

    private ModuleEntry(InventoryHudModule<T> module, @Nullable HudModuleRegistration registration) {
        this.module = module;
        this.registration = registration;
    }

    static <T extends IModuleRenderContext> ModuleEntry<T> of(InventoryHudModule<T> module,
                                                             @Nullable HudModuleRegistration registration) {
        return new ModuleEntry<>(module, registration);
    }

    public InventoryHudModule<T> module() {
        return module;
    }

    @Override
    public String id() {
        return module.key();
    }

    @Override
    public Component title() {
        String registeredTitle = registration == null ? null : registration.title();
        // A registered title wins; otherwise the module's display name is used.
        return new TextComponent(registeredTitle != null ? registeredTitle : module.getDisplayName());
    }

    @Override
    public HudGroup group() {
        // Unregistered modules are listed under add-ons.
        return registration == null ? HudGroup.ADDONS : registration.group();
    }

    @Override
    public @Nullable String addedBy() {
        return registration == null ? null : registration.addedBy();
    }

    @Override
    public boolean fromAddon() {
        // Unregistered modules and registrations with an addedBy name both count as add-ons; only
        // a registration with a null addedBy counts as built in.
        return registration == null || registration.addedBy() != null;
    }

    @Override
    public @Nullable String description() {
        String description = module.getDescription();
        // An empty description is reported as null, the same as a missing one.
        return description == null || description.isEmpty() ? null : description;
    }

    /**
     * Modules have no item icon.
     */
    @Override
    public ItemStack icon() {
        return ItemStack.f_41583_;
    }

    @Override
    public List<HudShowChoice> showChoices() {
        return registration == null ? HudShowChoice.ALWAYS_OR_OFF : registration.showChoices();
    }

    @Override
    public HudShow defaultShow() {
        // Uses the registration's first choice, or ALWAYS when there is no registration.
        return showChoices().get(0).show();
    }

    @Override
    public HudShow show() {
        Supplier<HudShow> getter = registration == null ? null : registration.showGetter();
        // A registration may supply its own getter and setter; when either is absent the call
        // falls back to the inherited HudEntry behaviour.
        return getter == null ? super.show() : getter.get();
    }

    @Override
    public void setShow(HudShow show) {
        Consumer<HudShow> setter = registration == null ? null : registration.showSetter();
        if (setter == null) {
            super.setShow(show);
        } else {
            setter.accept(show);
        }
    }

    /**
     * Modules are not scaled through this adapter.
     */
    @Override
    public boolean scalable() {
        return false;
    }

    @Override
    public float defaultScale() {
        return 1;
    }

    @Override
    public boolean onlyInVault() {
        return module.onlyInVault();
    }

    @Override
    public boolean appliesNow() {
        return true;
    }

    @Override
    public @Nullable String conditionLabel() {
        return null;
    }

    @Override
    public boolean excluded() {
        return registration != null && registration.isExcluded();
    }

    @Override
    public List<OptionEntry> lookOptions() {
        if (lookOptions == null) {
            List<OptionEntry> options = new ArrayList<>();

            // Walks every settings page in order, labels each row with its page's display name as
            // the section, and drops settings that return no option row.
            for (ModuleSettingsPage page : module.getSettingsPages()) {
                String section = page.getDisplayName().getString();
                for (ModuleSetting setting : page.getSettings()) {
                    OptionEntry option = setting.toOptionEntry(id(), section);
                    if (option != null) {
                        options.add(option);
                    }
                }
            }

            // Built once and never rebuilt, so settings pages the module gains later do not appear
            // here.
            lookOptions = List.copyOf(options);
        }

        return lookOptions;
    }

    @Override
    public @Nullable OptionsMenuTab moreOptionsTab() {
        return registration == null ? null : registration.moreOptionsTab();
    }

    @Override
    public boolean isMoved() {
        // Modules store their position themselves, so "put back" is always offered.
        return true;
    }

    @Override
    public void putBack() {
        // The module restores its own default position; the HUD layout is not touched.
        module.resetToDefaultPosition();
    }

    /**
     * Modules never count as recently changed.
     */
    @Override
    protected double lastChangedMs() {
        return Double.NEGATIVE_INFINITY;
    }

    private T contextFor(HudFrame frame) {
        float scale = module.getScale();
        // Only a context of exactly ModuleRenderContext is updated in place; any other type,
        // including subclasses, is replaced by a fresh one from createRenderContext on every call.
        if (context instanceof ModuleRenderContext reusable
                && reusable.getClass() == ModuleRenderContext.class) {
            reusable.update(scale, frame.screenWidth(), frame.screenHeight(), 0, 0,
                    frame.editing(), false, frame.poseStack(), frame.partialTicks());
        } else {
            context = module.createRenderContext(scale, frame.screenWidth(), frame.screenHeight(),
                    0, 0, frame.editing(), false, frame.poseStack(), frame.partialTicks());
        }

        // Bring the context up to date before any size or drawing work uses it.
        module.prepareRenderContext(context);
        return context;
    }

    @Override
    protected void measure(HudFrame frame) {
        T context = contextFor(frame);

        // The module gives its corner as a two-element array read as left then top.
        int[] corner = module.getTopLeftCorner(context, frame.screenWidth(), frame.screenHeight());
        // Width and height are raised to at least one pixel so an empty module still gets non-zero
        // bounds.
        int width = Math.max(1, module.getWidth(context));
        int height = Math.max(1, module.getHeight(context));

        setBounds(corner[0], corner[1], width, height);
    }

    @Override
    protected void placeTopLeft(int left, int top, HudFrame frame, @Nullable HudAnchor stickTo) {
        T context = contextFor(frame);

        // The module converts the dropped corner into its own anchored position.
        HudPosition position = module.topLeftToAnchorPosition(context, left, top,
                frame.screenWidth(), frame.screenHeight());

        // When the drop is stuck to an anchor, the pixel point of that position is read back and
        // rebuilt with the stuck anchor's alignment, so the point stays put while its anchor
        // changes.
        if (stickTo != null) {
            int pointX = position.getScaledX(frame.screenWidth());
            int pointY = position.getScaledY(frame.screenHeight());
            position = HudPosition.fromPixels(pointX, pointY, frame.screenWidth(),
                    frame.screenHeight(), stickTo.toAlignment());
        }

        module.setPosition(position);
    }

    @Override
    protected void draw(HudFrame frame) {
        // A fresh contextFor call each frame keeps the draw in step with the current pose stack
        // and partial ticks.
        module.render(contextFor(frame));
    }

    @Override
    protected void drawWhileKeyHidden(HudFrame frame) {
        // Only modules that ask for it draw while hidden by the key.
        if (module.drawsWhileKeyHidden()) {
            module.renderWhileKeyHidden(contextFor(frame));
        }
    }

    @Override
    protected @Nullable HudPosition exportPosition() {
        // Read from and written to the module, not the HUD layout.
        return module.getPosition();
    }

    @Override
    protected void importPosition(HudPosition position) {
        module.setPosition(position);
    }

}
