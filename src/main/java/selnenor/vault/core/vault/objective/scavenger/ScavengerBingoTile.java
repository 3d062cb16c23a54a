/*
 * Defines one scavenger bingo tile: the item to collect, its source type and icon, a colour, and a
 * progress counter toward a target total. Every field is registered for both disk and client sync.
 * TOTAL is always derived from BASE_TOTAL, scaled by the party-size factor from scaleForPlayers
 * and, on tick, also by the increase from the objective-target event. ObjList holds the tiles and
 * reports whether all of them are finished.
 */
package selnenor.vault.core.vault.objective.scavenger;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.item.PartialStack;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ScavengerBingoTile extends DataObject<ScavengerBingoTile> {
    public static final FieldRegistry FIELDS = new FieldRegistry();
    public static final FieldKey<ItemStack> ITEM = FieldKey.of("item", ItemStack.class)
            .with(Version.v1_56, Adapters.ITEM_STACK, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<SourceType> SOURCE_TYPE = FieldKey.of("source_type", SourceType.class)
            .with(Version.v1_56, Adapters.ofEnum(SourceType.class, EnumAdapter.Mode.ORDINAL), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<ResourceLocation> SOURCE_ICON = FieldKey.of("source_icon", ResourceLocation.class)
            .with(Version.v1_56, Adapters.IDENTIFIER, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> TOTAL = FieldKey.of("total", Integer.class)
            .with(Version.v1_56, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> BASE_TOTAL = FieldKey.of("base_total", Integer.class)
            .with(Version.v1_56, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> CURRENT = FieldKey.of("current", Integer.class)
            .with(Version.v1_56, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> COLOR = FieldKey.of("color", Integer.class)
            .with(Version.v1_56, Adapters.INT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Used when loading through ObjList's adapter. Only CURRENT is preset, and the other fields
     * come from the stored data.
     */
    public ScavengerBingoTile() {
        this.set(CURRENT, 0);
    }

    public ScavengerBingoTile(ItemStack item, SourceType sourceType, ResourceLocation sourceIcon, int count, int color) {
        this.set(ITEM, item);
        this.set(SOURCE_TYPE, sourceType);
        this.set(SOURCE_ICON, sourceIcon);
        this.set(TOTAL, count);
        // BASE_TOTAL keeps the unscaled count that every later TOTAL is computed from.
        this.set(BASE_TOTAL, count);
        this.set(CURRENT, 0);
        this.set(COLOR, color);
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public boolean isCompleted() {
        // Uses >=, so a tile whose total later drops to or below its progress counts as completed.
        return this.get(CURRENT) >= this.get(TOTAL);
    }

    public boolean matches(ItemStack stack) {
        // An empty stack never matches.
        if (stack.m_41619_()) {
            return false;
        }

        // The tile's item is only required to be a subset of the offered stack, so extra data on
        // that stack still matches.
        return PartialStack.of(this.get(ITEM)).isSubsetOf(stack);
    }

    public void increment(int amount) {
        int current = this.get(CURRENT);
        int total = this.get(TOTAL);

        // Progress is capped at TOTAL, so a tile at 8 of 10 incremented by 5 ends at 10. A
        // negative amount is not floored at zero.
        int newCurrent = Math.min(current + amount, total);
        this.set(CURRENT, newCurrent);
    }

    // Last applied player scale, reused when the total is recomputed on tick
    private double playerScaleFactor = 1.0;

    /**
     * Recomputed from BASE_TOTAL every call, so increases never compound. This uses ceil, as
     * scaleForPlayers does. Example: base 10 at factor 1.33 gives 14 from scaleForPlayers,
     * and 14 here. The player factor is not a stored field, so it reads as 1.0 after a load until
     * scaleForPlayers runs again.
     */
    public void tick(VirtualWorld world, Vault vault) {
        this.ifPresent(BASE_TOTAL, baseTotal -> {
            // The event starts from 0.0, so with no handlers the increase is zero.
            double increase = CommonEvents.OBJECTIVE_TARGET.invoke(world, vault, 0.0).getIncrease();
            // Example: base 10, increase 0.5 and factor 1.0 give ceil(15.0) = 15.
            this.set(TOTAL, (int) Math.ceil((double) baseTotal * (1.0 + increase) * playerScaleFactor));
        });
    }

    public void scaleForPlayers(int playerCount) {
        playerScaleFactor = ScavengeTask.partyAmountFactor(playerCount);
        // Leaves out the event increase, so TOTAL holds only the party scaling until the next tick
        // applies both.
        this.set(TOTAL, (int) Math.ceil(this.get(BASE_TOTAL) * playerScaleFactor));
    }

    public enum SourceType {
        /**
         * Stored by ordinal, so reordering these constants changes the meaning of saved and synced
         * values.
         */
        CHEST, COIN_STACKS, ORE, MOB
    }

    public static class ObjList extends DataList<ObjList, ScavengerBingoTile> {
        public ObjList() {
            super(new ArrayList<>(), CompoundAdapter.of(ScavengerBingoTile::new));
        }

        /**
         * An empty list counts as all completed.
         */
        public boolean areAllCompleted() {
            return this.stream().allMatch(ScavengerBingoTile::isCompleted);
        }
    }
}
