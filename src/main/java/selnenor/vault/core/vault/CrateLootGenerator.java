package selnenor.vault.core.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.init.ModItems;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Rolls the contents of a reward crate: the crate's loot table, the extra items collected for it
 * and, by chance, an unidentified artifact. Equal items are merged into full stacks.
 */
public class CrateLootGenerator {
    @Nullable
    private final ResourceLocation lootTable;
    private final float itemQuantity;
    private final List<ItemStack> additionalItems;
    private final boolean addArtifact;
    private final float artifactChance;

    public CrateLootGenerator(@Nullable ResourceLocation lootTable, float itemQuantity, List<ItemStack> additionalItems, boolean addArtifact, float artifactChance) {
        this.lootTable = lootTable;
        this.itemQuantity = itemQuantity;
        this.additionalItems = additionalItems;
        this.addArtifact = addArtifact;
        this.artifactChance = artifactChance;
    }

    /**
     * The crate's contents for a vault of the level.
     */
    public NonNullList<ItemStack> createLootForCommand(RandomSource random, int level) {
        NonNullList<ItemStack> loot = NonNullList.m_122779_();
        LootTableKey key = this.lootTable == null ? null : VaultRegistry.LOOT_TABLE.getKey(this.lootTable);

        if (key != null) {
            LootTableGenerator generator = new LootTableGenerator(Version.latest(), key, this.itemQuantity);
            generator.generate(random);
            Iterator<ItemStack> items = generator.getItems();
            items.forEachRemaining(stack -> addMerged(loot, stack));
        }

        for (ItemStack stack : this.additionalItems) {
            addMerged(loot, stack.m_41777_());
        }

        if (this.addArtifact && random.nextFloat() < this.artifactChance) {
            loot.add(new ItemStack(ModItems.UNIDENTIFIED_ARTIFACT));
        }

        return loot;
    }

    /**
     * Adds the stack to the list, topping up equal stacks first; what is left goes in as new
     * stacks of at most the item's stack size.
     */
    public static void addMerged(List<ItemStack> items, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        int left = stack.m_41613_();

        for (ItemStack existing : items) {
            if (left <= 0) {
                break;
            }

            if (ItemStack.m_150942_(existing, stack) && existing.m_41613_() < existing.m_41741_()) {
                int moved = Math.min(left, existing.m_41741_() - existing.m_41613_());
                existing.m_41769_(moved);
                left -= moved;
            }
        }

        while (left > 0) {
            ItemStack copy = stack.m_41777_();
            copy.m_41764_(Math.min(left, stack.m_41741_()));
            left -= copy.m_41613_();
            items.add(copy);
        }
    }
}
