/*
 * Tallies collected runes as positive counts per strength key, plus a separate list of sealed rune
 * stacks. It turns them into fury using the config's per-strength values. Counts and sealed runes
 * are written and read in one bit format and folded into the shared 64-bit sync hash.
 */
package selnenor.vault.core.vault.objective.rune;

import selnenor.vault.config.VaultRuneBossConfig;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public class RuneHoard {
    /**
     * Insertion order keeps writeBits and appendSyncState deterministic for the same sequence of
     * adds.
     */
    private final Map<String, Integer> counts = new LinkedHashMap<>();
    private final List<SealedRune> sealed = new ArrayList<>();

    public record SealedRune(String strengthKey, ItemStack item) {
    }

    public void add(String strengthKey, int amount) {
        // Zero and negative amounts are dropped, so stored counts are always positive. The same
        // holds for counts read back through readBits.
        if (amount <= 0) {
            return;
        }
        // Repeated keys accumulate. Example: add("k", 2) then add("k", 3) stores 5.
        this.counts.merge(strengthKey, amount, Integer::sum);
    }

    public void addSealed(String strengthKey, ItemStack item) {
        this.sealed.add(new SealedRune(strengthKey, item.m_41777_()));
    }

    public int count(String strengthKey) {
        return this.counts.getOrDefault(strengthKey, 0);
    }

    /**
     * A read-only view that still reflects later changes to the hoard.
     */
    public Map<String, Integer> getCounts() {
        return Collections.unmodifiableMap(this.counts);
    }

    public List<SealedRune> getSealed() {
        return Collections.unmodifiableList(this.sealed);
    }

    public boolean isEmpty() {
        // The count check matters only for an empty map, since add never stores a non-positive
        // count.
        return this.counts.values().stream().allMatch(count -> count <= 0) && this.sealed.isEmpty();
    }

    public int runeCount() {
        return this.counts.values().stream().mapToInt(Integer::intValue).sum() + this.sealed.size();
    }

    /**
     * A key unknown to the config contributes 0. Example: a strength with fury 3 and a count of 4
     * adds 12, and sealed fury is added on top.
     */
    public int fury(VaultRuneBossConfig config) {
        int fury = 0;
        for (Map.Entry<String, Integer> entry : this.counts.entrySet()) {
            fury += config.getStrength(entry.getKey())
                    .map(VaultRuneBossConfig.Strength::getFury)
                    .orElse(0) * entry.getValue();
        }
        return fury + this.sealedFury(config);
    }

    /**
     * Each sealed rune counts its strength's fury once, whatever its stack size, and only when the
     * config enables it.
     */
    public int sealedFury(VaultRuneBossConfig config) {
        if (!config.doSealedRunesAddFury()) {
            return 0;
        }
        int fury = 0;
        for (SealedRune rune : this.sealed) {
            fury += config.getStrength(rune.strengthKey())
                    .map(VaultRuneBossConfig.Strength::getFury)
                    .orElse(0);
        }
        return fury;
    }

    /**
     * Goes through add and addSealed, so the other hoard's counts are merged by sum and its sealed
     * items are stored the way addSealed stores them.
     */
    public void addAll(RuneHoard other) {
        other.counts.forEach(this::add);
        other.sealed.forEach(rune -> this.addSealed(rune.strengthKey(), rune.item()));
    }

    public void clear() {
        this.counts.clear();
        this.sealed.clear();
    }

    /**
     * Built through addAll, so the copy has its own map and list.
     */
    public RuneHoard copy() {
        RuneHoard copy = new RuneHoard();
        copy.addAll(this);
        return copy;
    }

    public void writeBits(BitBuffer buffer) {
        Adapters.INT_SEGMENTED_3.writeBits(this.counts.size(), buffer);
        for (Map.Entry<String, Integer> entry : this.counts.entrySet()) {
            Adapters.UTF_8.writeBits(entry.getKey(), buffer);
            Adapters.INT_SEGMENTED_7.writeBits(entry.getValue(), buffer);
        }
        Adapters.INT_SEGMENTED_3.writeBits(this.sealed.size(), buffer);
        for (SealedRune rune : this.sealed) {
            Adapters.UTF_8.writeBits(rune.strengthKey(), buffer);
            Adapters.ITEM_STACK.writeBits(rune.item(), buffer);
        }
    }

    public void readBits(BitBuffer buffer) {
        this.counts.clear();
        this.sealed.clear();
        int countEntries = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int index = 0; index < countEntries; index++) {
            String key = Adapters.UTF_8.readBits(buffer).orElseThrow();
            int count = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
            this.add(key, count);
        }
        int sealedEntries = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int index = 0; index < sealedEntries; index++) {
            String key = Adapters.UTF_8.readBits(buffer).orElseThrow();
            // A sealed item that fails to read becomes an empty stack instead of aborting the
            // read. These entries bypass addSealed.
            ItemStack item = Adapters.ITEM_STACK.readBits(buffer).orElse(ItemStack.f_41583_);
            this.sealed.add(new SealedRune(key, item));
        }
    }

    public long appendSyncState(long hash) {
        long next = RuneBossFights.mix(hash, this.counts.size());
        for (Map.Entry<String, Integer> entry : this.counts.entrySet()) {
            next = RuneBossFights.appendString(next, entry.getKey());
            next = RuneBossFights.mix(next, entry.getValue());
        }
        next = RuneBossFights.mix(next, this.sealed.size());
        for (SealedRune rune : this.sealed) {
            next = RuneBossFights.appendString(next, rune.strengthKey());
            // A sealed item is hashed only by its item registry name, so count or tag changes on
            // the stack leave the hash unchanged.
            next = RuneBossFights.appendString(next, String.valueOf(rune.item().m_41720_().getRegistryName()));
        }
        return next;
    }
}
