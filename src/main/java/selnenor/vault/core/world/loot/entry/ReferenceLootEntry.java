/*
 * Points at a loot pool by id and looks it up in the registry each time it is used. Flattening
 * draws one entry from that pool at the given version, while getStack and getOverStack flatten at
 * the latest version and hand off to the drawn entry. The id is stored as a string under
 * "reference".
 */
package selnenor.vault.core.world.loot.entry;

import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootPoolKey;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.loot.LootPool;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Stands for a draw from another registered loot pool.
 */
public class ReferenceLootEntry implements LootEntry {

    private ResourceLocation reference;

    public ReferenceLootEntry() {
    }

    public ResourceLocation getReferenceId() {
        return this.reference;
    }

    @Nullable
    public LootPoolKey getReference() {
        return VaultRegistry.LOOT_POOL.getKey(this.reference);
    }

    /**
     * The stack methods take no version, so they always resolve against Version.latest().
     */
    @Nullable
    private LootEntry draw(RandomSource random) {
        return this.flatten(Version.latest(), random);
    }

    @Override
    public List<ItemStack> getStack(RandomSource random) {
        LootEntry entry = this.draw(random);
        // An unknown pool or an empty draw gives an empty list here, and an oversized stack of the
        // empty constant with count zero below.
        return entry == null ? List.of() : entry.getStack(random);
    }

    @Override
    public OverSizedItemStack getOverStack(RandomSource random) {
        LootEntry entry = this.draw(random);
        return entry == null ? new OverSizedItemStack(ItemStack.f_41583_, 0) : entry.getOverStack(random);
    }

    /**
     * An entry drawn from the referenced pool; null when the pool is unknown or empty.
     */
    @Nullable
    @Override
    public LootEntry flatten(Version version, RandomSource random) {
        LootPoolKey key = this.getReference();
        LootPool pool = key == null ? null : key.get(version);
        // The pool's draw flattens the leaf it picks, so a reference found inside the referenced
        // pool is resolved before it is returned.
        return pool == null ? null : pool.getRandomFlat(version, random).orElse(null);
    }

    @Override
    public boolean validate() {
        // Needs both a set id and a registry entry for it.
        return this.reference != null && VaultRegistry.LOOT_POOL.contains(this.reference);
    }

    @Override
    public Optional<Tag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_("reference", this.reference.toString());
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(Tag tag) {
        if (tag instanceof CompoundTag nbt) {
            this.reference = new ResourceLocation(nbt.m_128461_("reference"));
        }
    }
}
