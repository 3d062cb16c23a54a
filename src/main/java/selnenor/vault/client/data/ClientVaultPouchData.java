/*
 * Caches the local player's latest pouch contents on the client and returns them only when asked
 * for that player's own UUID; update compares coin totals before and after replacing them.
 */
package selnenor.vault.client.data;

import selnenor.vault.item.CoinPouchItem;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;

public final class ClientVaultPouchData {

    /** Latest pouch contents received for the local player. */
    private static CompoundTag contents = new CompoundTag();

    private ClientVaultPouchData() {
    }

    public static void update(CompoundTag newContents) {
        // Read before the assignment below, since the old contents are lost afterwards.
        int coinsBefore = CoinPouchItem.coinsIn(contents);
        contents = newContents;
        // a shrinking balance means coins were spent; growth stays silent.
        if (CoinPouchItem.coinsIn(newContents) < coinsBefore) {
            CoinPouchItem.showCoinsUsed();
        }
    }

    @Nullable
    public static CompoundTag contentsFor(UUID playerId) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local == null) return null;
        // Any other UUID gets null, because only the local player's contents are held.
        if (!local.m_142081_().equals(playerId)) return null;
        return contents;
    }
}
