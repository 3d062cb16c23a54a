package selnenor.vault.core.vault.objective.scavenger;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.Iterator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * One goal of a scavenger hunt: a number of items to collect, any of its entries counting.
 * REQUIRED is the rolled amount; TOTAL is what the hunt shows and checks, set on tick from the
 * party size and the objective target increase. SHOWN is the entry collected last, so the HUD can
 * fly that item into the goal.
 */
public class ScavengerGoal extends DataObject<ScavengerGoal> {
    public static final FieldRegistry FIELDS = new FieldRegistry();
    public static final FieldKey<Integer> REQUIRED = FieldKey.of("required", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> TOTAL = FieldKey.of("total", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> CURRENT = FieldKey.of("current", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> SHOWN = FieldKey.of("shown", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<EntryList> ENTRIES = FieldKey.of("entries", EntryList.class)
            .with(Version.v1_0, CompoundAdapter.of(EntryList::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public ScavengerGoal() {
    }

    public ScavengerGoal(int required) {
        this.set(REQUIRED, Math.max(0, required));
        this.set(TOTAL, Math.max(0, required));
        this.set(CURRENT, 0);
        this.set(SHOWN, 0);
        this.set(ENTRIES, new EntryList());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Adds an item that counts toward the goal, drawn with the icon and colour.
     */
    public ScavengerGoal put(ItemStack stack, ResourceLocation icon, int color) {
        this.get(ENTRIES).add(new Entry(stack, icon, color));
        return this;
    }

    /**
     * Takes the other goal's items in and asks for the larger amount of the two.
     */
    public ScavengerGoal merge(ScavengerGoal other) {
        other.get(ENTRIES).forEach(entry -> this.get(ENTRIES).add(entry));
        this.set(REQUIRED, Math.max(this.get(REQUIRED), other.get(REQUIRED)));
        this.set(TOTAL, Math.max(this.get(TOTAL), other.get(TOTAL)));
        return this;
    }

    /**
     * Sets TOTAL from REQUIRED, the party factor and the vault's objective target increase,
     * rounded up. Writes only on a change, so the goal does not sync every tick.
     */
    public void tick(VirtualWorld world, Vault vault, double partyFactor) {
        double increase = CommonEvents.OBJECTIVE_TARGET.invoke(world, vault, 0.0).getIncrease();
        int total = (int) Math.ceil(this.get(REQUIRED) * (1.0D + increase) * partyFactor);

        if (total != this.get(TOTAL)) {
            this.set(TOTAL, total);
        }
    }

    /**
     * Whether the stack is one of the goal's items: the same item, carrying at least each tag the
     * entry's stack has.
     */
    public boolean matches(ItemStack stack) {
        return this.indexOf(stack) >= 0;
    }

    private int indexOf(ItemStack stack) {
        EntryList entries = this.get(ENTRIES);

        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).matches(stack)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Counts collected items, up to the total.
     */
    public void add(int count) {
        this.set(CURRENT, Math.min(this.get(TOTAL), this.get(CURRENT) + Math.max(0, count)));
    }

    /**
     * Counts a collected stack and shows its entry.
     */
    public void collect(ItemStack stack) {
        int index = this.indexOf(stack);

        if (index >= 0) {
            this.set(SHOWN, index);
            this.add(stack.m_41613_());
        }
    }

    public int remaining() {
        return Math.max(0, this.get(TOTAL) - this.get(CURRENT));
    }

    public boolean isCompleted() {
        return this.get(CURRENT) >= this.get(TOTAL);
    }

    public Iterator<Entry> getEntries() {
        return this.get(ENTRIES).iterator();
    }

    /**
     * The entry collected last, or the first one.
     */
    public Entry getShownEntry() {
        EntryList entries = this.get(ENTRIES);
        int shown = this.getOr(SHOWN, 0);
        return entries.get(shown >= 0 && shown < entries.size() ? shown : 0);
    }

    /**
     * One item a goal accepts, with its HUD icon and colour.
     */
    public static class Entry extends DataObject<Entry> {
        public static final FieldRegistry FIELDS = new FieldRegistry();
        public static final FieldKey<ItemStack> STACK = FieldKey.of("stack", ItemStack.class)
                .with(Version.v1_0, Adapters.ITEM_STACK, DISK.all().or(CLIENT.all()))
                .register(FIELDS);
        public static final FieldKey<ResourceLocation> ICON = FieldKey.of("icon", ResourceLocation.class)
                .with(Version.v1_0, Adapters.IDENTIFIER.asNullable(), DISK.all().or(CLIENT.all()))
                .register(FIELDS);
        public static final FieldKey<Integer> COLOR = FieldKey.of("color", Integer.class)
                .with(Version.v1_0, Adapters.INT, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public Entry() {
        }

        public Entry(ItemStack stack, ResourceLocation icon, int color) {
            this.set(STACK, stack.m_41777_());
            this.set(ICON, icon);
            this.set(COLOR, color);
        }

        @Override
        public FieldRegistry getFields() {
            return FIELDS;
        }

        public ItemStack getStack() {
            return this.get(STACK);
        }

        public ResourceLocation getIcon() {
            return this.get(ICON);
        }

        public int getColor() {
            return this.get(COLOR);
        }

        public boolean matches(ItemStack stack) {
            ItemStack wanted = this.get(STACK);

            if (stack.m_41619_() || stack.m_41720_() != wanted.m_41720_()) {
                return false;
            }

            CompoundTag tag = wanted.m_41783_();

            if (tag == null) {
                return true;
            }

            CompoundTag other = stack.m_41783_();

            if (other == null) {
                return false;
            }

            for (String key : tag.m_128431_()) {
                if (!tag.m_128423_(key).equals(other.m_128423_(key))) {
                    return false;
                }
            }

            return true;
        }
    }

    public static class EntryList extends DataList<EntryList, Entry> {
        public EntryList() {
            super(new ArrayList<>(), CompoundAdapter.of(Entry::new));
        }
    }

    public static class ObjList extends DataList<ObjList, ScavengerGoal> {
        public ObjList() {
            super(new ArrayList<>(), CompoundAdapter.of(ScavengerGoal::new));
        }
    }
}
