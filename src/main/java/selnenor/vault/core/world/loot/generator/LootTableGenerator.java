package selnenor.vault.core.world.loot.generator;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.loot.LootTable;
import selnenor.vault.core.world.loot.LootTableOdds;
import selnenor.vault.core.world.loot.entry.LootEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Rolls a loot table: each entry draws from its pool its rolled number of times, raised by the
 * item quantity (a quantity of 0.5 turns 4 draws into 6; a fractional draw happens with that
 * chance). Tiered tables are rolled by TieredLootTableGenerator instead.
 */
public class LootTableGenerator {

    protected final Version version;
    @Nullable
    protected final LootTableKey key;
    protected final float itemQuantity;
    protected final List<ItemStack> items = new ArrayList<>();
    @Nullable
    protected Player source;

    public LootTableGenerator(Version version, @Nullable LootTableKey key, float itemQuantity) {
        this.version = version;
        this.key = key;
        this.itemQuantity = itemQuantity;
    }

    /**
     * The player the loot is rolled for, if any.
     */
    public LootTableGenerator setSource(@Nullable Player source) {
        this.source = source;
        return this;
    }

    /**
     * Rolls the table (an unknown table gives nothing); the items add to those of earlier rolls.
     */
    public void generate(RandomSource random) {
        LootTable table = this.key == null ? null : this.key.get(this.version);

        if (table == null) {
            return;
        }

        if (TieredLootTableGenerator.supports(table)) {
            TieredLootTableGenerator.generateTiered(table, this.version, random, this.itemQuantity, this.getItemRarity(), this.items);
            return;
        }

        for (LootTable.Entry entry : table.getEntries()) {
            int draws = scaledDraws(entry.getRoll().get(random), this.itemQuantity, random);

            for (int i = 0; i < draws; i++) {
                entry.getPool().getRandomFlat(this.version, random).ifPresent(loot -> this.add(loot, random));
            }
        }
    }

    /**
     * The item rarity the tiered part of a table is rolled with.
     */
    protected float getItemRarity() {
        return 0.0F;
    }

    protected void add(LootEntry entry, RandomSource random) {
        for (ItemStack stack : entry.getStack(random)) {
            if (!stack.m_41619_()) {
                this.items.add(stack);
            }
        }
    }

    /**
     * Draws scaled by the quantity; the fractional part is one more draw with that chance.
     */
    static int scaledDraws(int draws, float itemQuantity, RandomSource random) {
        double scaled = draws * (1.0D + itemQuantity);
        int whole = (int) Math.floor(scaled);
        return whole + (random.nextDouble() < scaled - whole ? 1 : 0);
    }

    public Iterator<ItemStack> getItems() {
        return this.items.iterator();
    }

    /**
     * How many of the item a roll of the table gives on average, and the chance of at least one.
     */
    public static LootTableOdds.ItemExpectation expectationOf(LootTable table, Version version, Item item, float itemQuantity) {
        LootTableOdds.ItemExpectation result = LootTableOdds.ItemExpectation.NONE;

        for (LootTable.Entry entry : table.getEntries()) {
            LootTableOdds.PickShare share = LootTableOdds.pickShareOf(entry.getPool(), version, item);
            result = result.and(LootTableOdds.expectationOver(entry.getRoll(), itemQuantity, Integer.MAX_VALUE, share));
        }

        return result;
    }
}
