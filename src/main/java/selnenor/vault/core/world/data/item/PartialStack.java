package selnenor.vault.core.world.data.item;

import selnenor.vault.core.world.data.PredicateText;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * An item and some of its NBT, written as {@code namespace:item{nbt}}; a missing id stands for any
 * item.
 */
public class PartialStack {

    @Nullable
    private final ResourceLocation id;
    private final PartialCompoundNbt nbt;

    protected PartialStack(@Nullable ResourceLocation id, PartialCompoundNbt nbt) {
        this.id = id;
        this.nbt = nbt;
    }

    public static PartialStack of(ItemStack stack) {
        return new PartialStack(stack.m_41720_().getRegistryName(), PartialCompoundNbt.of(stack.m_41783_()));
    }

    public static Optional<PartialStack> parse(String text, boolean logErrors) {
        try {
            text = text.trim();
            int brace = text.indexOf('{');
            String id = (brace >= 0 ? text.substring(0, brace) : text).trim();
            ResourceLocation itemId = id.isEmpty() ? null : new ResourceLocation(id);

            if (itemId != null && !ForgeRegistries.ITEMS.containsKey(itemId)) {
                throw new IllegalArgumentException("Unknown item " + itemId);
            }

            PartialCompoundNbt nbt = brace >= 0 ? PartialCompoundNbt.of(TagParser.m_129359_(text.substring(brace))) : PartialCompoundNbt.empty();
            return Optional.of(new PartialStack(itemId, nbt));
        } catch (Exception e) {
            PredicateText.logError(logErrors, "item", text, e);
            return Optional.empty();
        }
    }

    @Nullable
    public ResourceLocation getId() {
        return this.id;
    }

    public PartialCompoundNbt getNbt() {
        return this.nbt;
    }

    public Optional<Item> getItem() {
        return this.id == null ? Optional.empty() : Optional.ofNullable(ForgeRegistries.ITEMS.getValue(this.id));
    }

    /**
     * A stack of the item with this NBT and the count; empty when no (known) item is named.
     */
    public Optional<ItemStack> generate(int count) {
        return this.getItem().map(item -> {
            ItemStack stack = new ItemStack(item, count);
            this.nbt.asWhole().ifPresent(tag -> stack.m_41751_(tag.m_6426_()));
            return stack;
        });
    }

    /**
     * Whether this stack holds everything the other names: the other's item (if it names one) and
     * its NBT.
     */
    public boolean isSubsetOf(PartialStack other) {
        return (other.id == null || Objects.equals(this.id, other.id)) && this.nbt.isSubsetOf(other.nbt);
    }

    /**
     * Whether the stack is of this item and holds all of this NBT.
     */
    public boolean isSubsetOf(ItemStack stack) {
        return of(stack).isSubsetOf(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartialStack other && Objects.equals(this.id, other.id) && Objects.equals(this.nbt, other.nbt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.nbt);
    }

    @Override
    public String toString() {
        return (this.id == null ? "" : this.id.toString()) + this.nbt;
    }
}
