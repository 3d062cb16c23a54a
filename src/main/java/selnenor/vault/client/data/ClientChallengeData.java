package selnenor.vault.client.data;

import selnenor.vault.world.data.ChallengeData;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The client's copy of the running challenge rooms, received from the server; the managers are
 * kept in ChallengeData.CLIENT, where the room renderers and the HUD read them.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientChallengeData {
    private ClientChallengeData() {
    }

    public static void receive(CompoundTag data) {
        ChallengeData.receiveClient(data);
    }
}
