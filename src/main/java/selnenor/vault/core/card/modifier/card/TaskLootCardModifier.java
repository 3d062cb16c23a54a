/*
 * Turns completed vault tasks into loot for a card. The Config holds a task template, the loot
 * stack, a count per tier and a uuid, and getTask hands out a private copy of the template that
 * the modifier then keeps. generateLoot and both tooltip lines look up the count for the card's
 * tier, and generateLoot splits the loot into stacks the item allows. The modifier rolls nothing
 * of its own, so its saved form keeps the whole config as Config writes it, whether populated or
 * not.
 */
package selnenor.vault.core.card.modifier.card;

import com.google.gson.JsonObject;

import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.task.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * A resource card: while its deck is worn in a vault, its task runs for the wearer, and each time
 * the task is done the card earns its loot (the loot stack, counts[tier] of it) for the wearer's
 * crate. The card's own task is made from the configured one the first time it is asked for.
 */
public class TaskLootCardModifier extends CardModifier<TaskLootCardModifier.Config> {
    public static final int HIGHLIGHT_COLOR = 0xE6C229;

    /**
     * A per-modifier copy of the config's task, made lazily by getTask and not written by any
     * saved form in this class.
     */
    @Nullable
    private Task task;

    public TaskLootCardModifier() {
        this(new Config());
    }

    public TaskLootCardModifier(Config config) {
        super(config);
    }

    /** The identity the card's task progress is kept under. */
    public java.util.UUID getUuid() {
        return this.getConfig().uuid;
    }

    @Nullable
    public Task getTask() {
        // The copy is made only while none is held, so later changes to the config's task do not
        // reach a modifier that already has its copy. With no configured task it stays null.
        if (this.task == null && this.getConfig().task != null) {
            this.task = this.getConfig().task.copy();
        }

        return this.task;
    }

    public Map<Integer, Integer> getCounts() {
        return this.getConfig().counts;
    }

    public ItemStack getLootPreview() {
        return this.getConfig().loot.m_41777_();
    }

    /**
     * The loot one completed task earns a card of the tier: the loot stack, counts[tier] of it, in
     * stacks no bigger than the item allows.
     */
    public List<ItemStack> generateLoot(int tier, RandomSource random) {
        List<ItemStack> loot = new ArrayList<>();
        ItemStack item = this.getConfig().loot;
        // A tier for which getForTier finds no count earns 0, which gives an empty list.
        int amount = CardEntry.getForTier(this.getConfig().counts, tier).orElse(0);

        if (item.m_41619_()) {
            return loot;
        }

        // Splits the amount into stacks no larger than the item's maximum: 100 with a maximum of
        // 64 gives 64, then 36. A count of 0 or less gives no stacks.
        while (amount > 0) {
            int size = Math.min(amount, item.m_41741_());
            ItemStack stack = item.m_41777_();
            stack.m_41764_(size);
            loot.add(stack);
            amount -= size;
        }

        return loot;
    }

    /**
     * "+N Item per task", with the share of the task's work the deck asks for when it asks less.
     */
    public Component incomeLine(int amount, float requirementModifier) {
        MutableComponent line = new TextComponent("+" + amount + " ").m_7220_(this.getConfig().loot.m_41786_())
                .m_7220_(new TextComponent(" per task").m_130940_(ChatFormatting.GRAY));

        // The share is shown only when clearly below one, so a value such as 0.9995 never prints
        // as "100% effort". A value of 0.75 prints "(75% effort)".
        if (requirementModifier < 0.999F) {
            line.m_7220_(new TextComponent(" (" + Math.round(requirementModifier * 100.0F) + "% effort)").m_130940_(ChatFormatting.GREEN));
        }

        return line;
    }

    @Override
    public List<VaultGearAttributeInstance<?>> getSnapshotAttributes(int tier) {
        return List.of();
    }

    @Override
    public int getHighlightColor() {
        return HIGHLIGHT_COLOR;
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int tier) {
        // Unlike generateLoot, this still adds a line, "Earns 0x ...", when the tier has no count.
        int amount = CardEntry.getForTier(this.getConfig().counts, tier).orElse(0);
        tooltip.add(new TextComponent("Earns ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(amount + "x ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(this.getConfig().loot.m_41786_())
                .m_7220_(new TextComponent(" for each task done in a vault").m_130940_(ChatFormatting.GRAY)));
    }

    @Override
    public TaskLootCardModifier createSharingConfig() {
        // The new modifier shares the config object, and with it the uuid, so both keep the same
        // identity. The cached task copy is not carried over.
        return new TaskLootCardModifier(this.getConfig());
    }

    @Override
    public boolean voidConfigIfPopulated() {
        // The config is all this modifier holds, so keeping it in the populated form saves its
        // task, loot, counts and uuid.
        return false;
    }

    public static class Config extends CardModifier.Config {
        @Nullable
        private Task task;
        /**
         * Defaults to the empty stack, which generateLoot treats as no loot.
         */
        private ItemStack loot = ItemStack.f_41583_;
        private final Map<Integer, Integer> counts = new LinkedHashMap<>();
        /** Given once and kept with the card's data, so its task is found again after reloading. */
        private java.util.UUID uuid = java.util.UUID.randomUUID();

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.COMPOUND_NBT.writeBits(this.writeNbt().orElseGet(CompoundTag::new), buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.readNbt(Adapters.COMPOUND_NBT.readBits(buffer).orElseGet(CompoundTag::new));
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag nbt = new CompoundTag();
            Adapters.TASK_NBT.writeNbt(this.task).ifPresent(tag -> nbt.m_128365_("task", tag));
            Adapters.ITEM_STACK.writeNbt(this.loot).ifPresent(tag -> nbt.m_128365_("loot", tag));
            CompoundTag counts = new CompoundTag();
            // Counts are stored as ints under decimal tier keys, for example tier 2 under "2".
            this.counts.forEach((tier, count) -> counts.m_128405_(String.valueOf(tier), count));
            nbt.m_128365_("counts", counts);
            nbt.m_128362_("uuid", this.uuid);
            return Optional.of(nbt);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.task = Adapters.TASK_NBT.readNbt(nbt.m_128423_("task")).orElse(null);
            this.loot = Adapters.ITEM_STACK.readNbt(nbt.m_128423_("loot")).orElse(ItemStack.f_41583_);
            this.counts.clear();
            CompoundTag counts = nbt.m_128469_("counts");
            counts.m_128431_().forEach(key -> this.counts.put(Integer.parseInt(key), counts.m_128451_(key)));
            // A tag without a uuid keeps the one drawn at construction, so a config read from such
            // data gets a new random identity.
            if (nbt.m_128403_("uuid")) {
                this.uuid = nbt.m_128342_("uuid");
            }
        }

        @Override
        public Optional<JsonObject> writeJson() {
            // The JSON form carries no uuid, so each config read from JSON keeps the random uuid
            // its constructor drew.
            JsonObject json = new JsonObject();
            Adapters.TASK.writeJson(this.task).ifPresent(element -> json.add("task", element));
            Adapters.ITEM_STACK.writeJson(this.loot).ifPresent(element -> json.add("loot", element));
            JsonObject counts = new JsonObject();
            this.counts.forEach((tier, count) -> counts.addProperty(String.valueOf(tier), count));
            json.add("counts", counts);
            return Optional.of(json);
        }

        @Override
        public void readJson(JsonObject json) {
            this.task = Adapters.TASK.readJson(json.get("task")).orElse(null);
            this.loot = Adapters.ITEM_STACK.readJson(json.get("loot")).orElse(ItemStack.f_41583_);
            this.counts.clear();

            if (json.get("counts") instanceof JsonObject counts) {
                // A tier key that is not a whole number makes Integer.parseInt throw. A missing or
                // non-object "counts" entry leaves the map empty.
                counts.entrySet().forEach(entry -> this.counts.put(Integer.parseInt(entry.getKey()), entry.getValue().getAsInt()));
            }
        }
    }
}
