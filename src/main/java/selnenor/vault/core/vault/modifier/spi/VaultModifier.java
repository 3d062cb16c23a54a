package selnenor.vault.core.vault.modifier.spi;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A vault modifier as configured: its id, its properties (the type's settings) and how it is
 * shown. Each time it is added to a vault, the vault's Modifiers keeps an entry with its own
 * ModifierContext and calls the hooks below with it: initServer when the entry starts (vault start
 * or applyPending), onVaultAdd when added to a running vault, onListenerAdd/onListenerRemove as
 * players come and go, onVaultRemove when the entry expires and releaseServer when it stops.
 */
public abstract class VaultModifier<P> {
    @Expose
    protected final ResourceLocation id;
    @Expose
    protected final P properties;
    @Expose
    protected final Display display;
    /**
     * Fills the description template with the properties and the number of stacks.
     */
    protected transient DescriptionFormatter<P> formatter = (text, properties, stacks) -> text;

    public VaultModifier(ResourceLocation id, P properties, Display display) {
        this.id = id;
        this.properties = properties;
        this.display = display;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    private long idBits() {
        return UUID.nameUUIDFromBytes(this.id.toString().getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
    }

    /**
     * An id for something this modifier puts on a game object (an attribute modifier ...) under
     * one context: the high half names this modifier, the low half the context.
     */
    public UUID getId(UUID contextId) {
        return new UUID(this.idBits(), contextId.getLeastSignificantBits());
    }

    /**
     * Whether the id was made by getId of this modifier, under any context.
     */
    public boolean isId(UUID id) {
        return id.getMostSignificantBits() == this.idBits();
    }

    public P properties() {
        return this.properties;
    }

    public Display getDisplay() {
        return this.display;
    }

    public void setDescriptionFormatter(DescriptionFormatter<P> formatter) {
        this.formatter = formatter;
    }

    public String getDisplayName() {
        return this.display.getName();
    }

    /**
     * The name, prefixed by the count when there is more than one stack.
     */
    public String getDisplayNameFormatted(int stacks) {
        return stacks > 1 ? stacks + "x " + this.getDisplayName() : this.getDisplayName();
    }

    public TextColor getDisplayTextColor() {
        return this.display.getTextColor();
    }

    public String getDisplayDescription() {
        return this.display.getDescription();
    }

    /**
     * The description for the number of stacks, from the description template when there is one.
     */
    public String getDisplayDescriptionFormatted(int stacks) {
        String template = this.display.getDescriptionFormat() != null ? this.display.getDescriptionFormat() : this.display.getDescription();
        return this.formatter.format(template, this.properties, stacks);
    }

    public Optional<ResourceLocation> getIcon() {
        return Optional.ofNullable(this.display.getIcon());
    }

    /**
     * The name in the modifier's colour, prefixed by the count when there is more than one.
     */
    public MutableComponent getNameComponentFormatted(int stacks) {
        return new TextComponent(this.getDisplayNameFormatted(stacks)).m_130948_(Style.f_131099_.m_131148_(this.getDisplayTextColor()));
    }

    /**
     * The name in the modifier's colour.
     */
    public MutableComponent getNameComponent() {
        return this.getNameComponentFormatted(1);
    }

    /**
     * The name as in getNameComponentFormatted, showing the description when hovered in chat.
     */
    public MutableComponent getChatDisplayNameComponent(int stacks) {
        HoverEvent hover = new HoverEvent(HoverEvent.Action.f_130831_, new TextComponent(this.getDisplayDescriptionFormatted(stacks)));
        return this.getNameComponentFormatted(stacks).m_130938_(style -> style.m_131144_(hover));
    }

    /**
     * The vault's un-expired stacks of this modifier that apply to the player: those aimed at them
     * and those aimed at nobody in particular, in the order they were added.
     */
    public java.util.stream.Stream<selnenor.vault.core.vault.Modifiers.Entry> getLiveStacksFor(Vault vault, UUID playerId) {
        return vault.get(Vault.MODIFIERS).getEntriesOf(this).stream()
                .filter(entry -> !entry.hasExpired())
                .filter(entry -> !entry.getContext().hasTarget() || playerId.equals(entry.getContext().getTarget()));
    }

    /** Whether the stack with this context is the first of the player's live stacks, so it alone acts for all of them. */
    public boolean isFirstLiveStackFor(Vault vault, ModifierContext context, UUID playerId) {
        return this.getLiveStacksFor(vault, playerId).findFirst()
                .map(entry -> entry.getContext().getUUID().equals(context.getUUID()))
                .orElse(false);
    }

    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
    }

    public void onVaultAdd(VirtualWorld world, Vault vault, ModifierContext context) {
    }

    public void onVaultRemove(VirtualWorld world, Vault vault, ModifierContext context) {
    }

    public void onListenerAdd(VirtualWorld world, Vault vault, ModifierContext context, Listener listener) {
    }

    public void onListenerRemove(VirtualWorld world, Vault vault, ModifierContext context, Listener listener) {
    }

    /**
     * Drops the hooks registered under the context's id.
     */
    public void releaseServer(ModifierContext context) {
        CommonEvents.release(context.getUUID());
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof VaultModifier<?> modifier && modifier.id.equals(this.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return this.id.toString();
    }

    @FunctionalInterface
    public interface DescriptionFormatter<P> {
        String format(String text, P properties, int stacks);
    }

    /**
     * How a modifier is shown: name, colour, description, an optional description template
     * (with format arguments filled by the modifier's formatter) and an optional icon.
     */
    public static class Display {
        @Expose
        private final String name;
        @Expose
        private final TextColor color;
        @Expose
        private final String description;
        @Expose
        @Nullable
        private final String descriptionFormat;
        @Expose
        @Nullable
        private final ResourceLocation icon;

        public Display(String name, TextColor color, String description) {
            this(name, color, description, null, null);
        }

        public Display(String name, TextColor color, String description, @Nullable String descriptionFormat, @Nullable ResourceLocation icon) {
            this.name = name;
            this.color = color;
            this.description = description;
            this.descriptionFormat = descriptionFormat;
            this.icon = icon;
        }

        public String getName() {
            return this.name;
        }

        public TextColor getTextColor() {
            return this.color;
        }

        public String getDescription() {
            return this.description;
        }

        @Nullable
        public String getDescriptionFormat() {
            return this.descriptionFormat;
        }

        @Nullable
        public ResourceLocation getIcon() {
            return this.icon;
        }
    }
}
