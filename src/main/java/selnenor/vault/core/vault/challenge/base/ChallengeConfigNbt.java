/*
 * Static helpers for challenge config CompoundTags. They check that keys hold numbers, read a list
 * of block offsets strictly, and write offsets back to a ListTag. Every strict read throws
 * IllegalStateException, and the message includes the owner's description together with the
 * offending tag or entry.
 */
package selnenor.vault.core.vault.challenge.base;

import selnenor.vault.core.data.adapter.Adapters;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class ChallengeConfigNbt {

    private ChallengeConfigNbt() {
    }

    /**
     * With no keys this returns true; otherwise it stops at the first key whose tag is absent or
     * not numeric.
     */
    public static boolean hasNumbers(CompoundTag nbt, String... keys) {
        for (var key : keys) {
            // 99 matches any numeric tag type
            if (!nbt.m_128425_(key, 99)) {
                return false;
            }
        }
        return true;
    }

    public static void requireNumbers(CompoundTag nbt, String what, String... keys) {
        for (var key : keys) {
            if (!nbt.m_128425_(key, 99)) {
                throw new IllegalStateException(what + " is missing the number " + key + ": " + nbt);
            }
        }
    }

    public static List<BlockPos> requireOffsets(CompoundTag nbt, String what, String key, int count) {
        // A missing key and a tag of some other type both fail here.
        if (!(nbt.m_128423_(key) instanceof ListTag list)) {
            throw new IllegalStateException(what + " is missing the offset list " + key + ": " + nbt);
        }
        var offsets = new ArrayList<BlockPos>();
        for (var entry : list) {
            var offset = Adapters.BLOCK_POS.readNbt(entry).orElseThrow(
                    () -> new IllegalStateException(what + " has an unreadable offset in " + key + ": " + entry));
            offsets.add(offset);
        }
        // A count of zero or less skips the size check, so any number of offsets passes, including
        // none; with a count of 3 and four entries it throws.
        if (count > 0 && offsets.size() != count) {
            throw new IllegalStateException(
                    what + " needs " + count + " offsets in " + key + ", found " + offsets.size());
        }
        return offsets;
    }

    public static ListTag writeOffsets(List<BlockPos> offsets) {
        var list = new ListTag();
        // Offsets the adapter cannot write are dropped without error, so the list can come out
        // shorter than the input.
        offsets.forEach(offset -> Adapters.BLOCK_POS.writeNbt(offset).ifPresent(list::add));
        return list;
    }
}
