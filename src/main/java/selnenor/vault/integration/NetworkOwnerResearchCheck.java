/*
 * Gates Refined Storage autocrafting by the research of the player recorded as owner of a
 * network's controller. The owner comes from RefinedStorageControllerOwners, keyed by the level's
 * dimension and the network position. An output is allowed when it is empty, when no owner is
 * recorded, outside a server level, or when the owner's research places no crafting restriction on
 * it. A pattern passes only if all its outputs pass, and filterAllowedPatterns drops failing
 * patterns from a list.
 */
package selnenor.vault.integration;

import com.refinedmods.refinedstorage.api.autocrafting.ICraftingPattern;
import com.refinedmods.refinedstorage.api.network.INetwork;

import selnenor.vault.research.Restrictions;
import selnenor.vault.world.data.PlayerResearchesData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class NetworkOwnerResearchCheck {
    private NetworkOwnerResearchCheck() {}

    @Nullable
    public static UUID resolveNetworkOwner(INetwork network) {
        // Owner records exist only in server-side saved data, so any other level yields no owner.
        if (network.getLevel() instanceof ServerLevel serverLevel) {
            return RefinedStorageControllerOwners.get(serverLevel).getOwner(
                    serverLevel.m_46472_(),
                    network.getPosition()
            );
        }
        return null;
    }

    public static boolean isOutputAllowed(INetwork network, ItemStack output) {
        if (output.m_41619_()) {
            return true;
        }

        if (network.getLevel() instanceof ServerLevel serverLevel) {
            UUID ownerUuid = resolveNetworkOwner(network);
            if (ownerUuid == null) {
                return true;
            }
            return PlayerResearchesData.get(serverLevel).getResearches(ownerUuid)
                    .restrictedBy(output, Restrictions.Type.CRAFTABILITY) == null;
        }

        // Outside a server level there is nothing to check against, so allow.
        return true;
    }

    public static boolean isPatternAllowed(INetwork network, ICraftingPattern pattern) {
        NonNullList<ItemStack> outputs = pattern.getOutputs();

        // One blocked output blocks the whole pattern, and a pattern with no outputs passes.
        for (ItemStack output : outputs) {
            if (!isOutputAllowed(network, output)) {
                return false;
            }
        }

        return true;
    }

    public static List<ICraftingPattern> filterAllowedPatterns(INetwork network, List<ICraftingPattern> patterns) {
        // These early exits match the allow cases in isOutputAllowed, so no pattern is checked
        // when the outcome is already known.
        if (!(network.getLevel() instanceof ServerLevel)) {
            return patterns;
        }

        UUID ownerUuid = resolveNetworkOwner(network);
        if (ownerUuid == null) {
            return patterns;
        }

        // The copy is made lazily: if every pattern passes, the input list itself is returned, so
        // callers may get either that list or a new one.
        List<ICraftingPattern> filtered = null;
        for (int i = 0; i < patterns.size(); i++) {
            ICraftingPattern pattern = patterns.get(i);
            boolean allowed = isPatternAllowed(network, pattern);

            // At the first rejection, at index i, the allowed prefix 0..i-1 is copied. Example:
            // [A, B, C] with B blocked copies [A] at i=1, skips B, then adds C to give [A, C].
            if (!allowed && filtered == null) {
                filtered = new ArrayList<>(patterns.size());
                for (int j = 0; j < i; j++) {
                    filtered.add(patterns.get(j));
                }
            } else if (filtered != null && allowed) {
                filtered.add(pattern);
            }
        }

        return filtered == null ? patterns : filtered;
    }
}
