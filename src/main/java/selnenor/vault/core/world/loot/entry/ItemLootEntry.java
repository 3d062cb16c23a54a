/*
 * Describes one item drop: an optional item and tag plus a count roll that defaults to a constant
 * one, kept in NBT under "item", "nbt" and "count". Without an item the entry fails validation and
 * gives no stacks, or an oversized stack of the empty constant with count zero. Flattening returns
 * the entry itself.
 */
package selnenor.vault.core.world.loot.entry;

import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.IntRoll;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Drops an item (with its NBT) a rolled number of times.
 */
public class ItemLootEntry implements LootEntry {

    @Nullable
    private Item item;
    @Nullable
    private CompoundTag nbt;
    private IntRoll count = IntRoll.ofConstant(1);

    public ItemLootEntry() {
    }

    @Nullable
    public Item getItem() {
        return this.item;
    }

    @Nullable
    public CompoundTag getNbt() {
        return this.nbt;
    }

    public IntRoll getCount() {
        return this.count;
    }

    /**
     * Callers check that an item is set before calling this; the stored tag, passed through
     * m_6426_, is attached only when there is one.
     */
    private ItemStack single() {
        ItemStack stack = new ItemStack(this.item);

        if (this.nbt != null) {
            stack.m_41751_(this.nbt.m_6426_());
        }

        return stack;
    }

    /**
     * The rolled amount as stacks no larger than the item allows.
     */
    @Override
    public List<ItemStack> getStack(RandomSource random) {
        List<ItemStack> stacks = new ArrayList<>();

        if (this.item == null) {
            return stacks;
        }

        // The count is rolled once per call, and each new stack asks for at most max items, so a
        // roll of 150 with max at 64 asks for 64, 64 and then 22. Max is kept at least 1 so no
        // request is for zero.
        int amount = this.count.get(random);
        ItemStack template = this.single();
        int max = Math.max(1, template.m_41741_());

        while (amount > 0) {
            ItemStack stack = template.m_41777_();
            stack.m_41764_(Math.min(max, amount));
            amount -= stack.m_41613_();
            stacks.add(stack);
        }

        return stacks;
    }

    @Override
    public OverSizedItemStack getOverStack(RandomSource random) {
        // The count is rolled here as well, so getStack and getOverStack on the same entry can
        // give different amounts.
        return new OverSizedItemStack(this.item == null ? ItemStack.f_41583_ : this.single(), this.item == null ? 0 : this.count.get(random));
    }

    @Override
    public LootEntry flatten(Version version, RandomSource random) {
        return this;
    }

    @Override
    public boolean validate() {
        return this.item != null;
    }

    @Override
    public Optional<Tag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        Adapters.ITEM.writeNbt(this.item).ifPresent(tag -> nbt.m_128365_("item", tag));

        if (this.nbt != null) {
            nbt.m_128365_("nbt", this.nbt.m_6426_());
        }

        Adapters.INT_ROLL.writeNbt(this.count).ifPresent(tag -> nbt.m_128365_("count", tag));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(Tag tag) {
        if (tag instanceof CompoundTag nbt) {
            this.item = Adapters.ITEM.readNbt(nbt.m_128423_("item")).orElse(null);
            // A missing "nbt" key clears the tag and a missing "count" falls back to one; a tag
            // that is not a compound leaves every field unchanged.
            this.nbt = nbt.m_128441_("nbt") ? nbt.m_128469_("nbt") : null;
            this.count = Adapters.INT_ROLL.readNbt(nbt.m_128423_("count")).orElse(IntRoll.ofConstant(1));
        }
    }
}
