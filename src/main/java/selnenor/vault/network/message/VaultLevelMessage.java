/*
 * Server-to-client update of eight integers: vault level, experience, tnl and five unspent point
 * counts. On the client's main thread the handler copies them into the static fields of
 * VaultBarOverlay. encode writes them in constructor order, and decode reads them back purely by
 * position. Reordering either side without the other would swap values between fields without any
 * error.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.VaultBarOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's vault level, experience, experience needed for the next level and unspent points of
 * each kind, shown by the vault bar and the points HUD.
 */
public class VaultLevelMessage {
    private final int vaultLevel;
    private final int vaultExp;
    /**
     * Stored and forwarded to VaultBarOverlay.tnl as is; nothing is computed from it here.
     */
    private final int tnl;
    private final int unspentSkillPoints;
    private final int unspentKnowledgePoints;
    private final int unspentArchetypePoints;
    private final int unspentExpertisePoints;
    private final int unspentPrestigePoints;

    /**
     * decode fills these parameters by position, so their order must match the order encode writes
     * the fields.
     */
    public VaultLevelMessage(int vaultLevel, int vaultExp, int tnl, int unspentSkillPoints, int unspentKnowledgePoints, int unspentArchetypePoints, int unspentExpertisePoints, int unspentPrestigePoints) {
        this.vaultLevel = vaultLevel;
        this.vaultExp = vaultExp;
        this.tnl = tnl;
        this.unspentSkillPoints = unspentSkillPoints;
        this.unspentKnowledgePoints = unspentKnowledgePoints;
        this.unspentArchetypePoints = unspentArchetypePoints;
        this.unspentExpertisePoints = unspentExpertisePoints;
        this.unspentPrestigePoints = unspentPrestigePoints;
    }

    /**
     * No count or tags precede the values, so the reader depends only on position and on all eight
     * being present.
     */
    public static void encode(VaultLevelMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.vaultLevel);
        buffer.m_130130_(message.vaultExp);
        buffer.m_130130_(message.tnl);
        buffer.m_130130_(message.unspentSkillPoints);
        buffer.m_130130_(message.unspentKnowledgePoints);
        buffer.m_130130_(message.unspentArchetypePoints);
        buffer.m_130130_(message.unspentExpertisePoints);
        buffer.m_130130_(message.unspentPrestigePoints);
    }

    public static VaultLevelMessage decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the eight reads land in the parameters in the
        // same order encode wrote them.
        return new VaultLevelMessage(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(VaultLevelMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(VaultLevelMessage message) {
        // Every field is overwritten rather than added to, so the latest message alone decides
        // what the overlay shows.
        VaultBarOverlay.vaultLevel = message.vaultLevel;
        VaultBarOverlay.vaultExp = message.vaultExp;
        VaultBarOverlay.tnl = message.tnl;
        VaultBarOverlay.unspentSkillPoints = message.unspentSkillPoints;
        VaultBarOverlay.unspentKnowledgePoints = message.unspentKnowledgePoints;
        VaultBarOverlay.unspentArchetypePoints = message.unspentArchetypePoints;
        VaultBarOverlay.unspentExpertisePoints = message.unspentExpertisePoints;
        VaultBarOverlay.unspentPrestigePoints = message.unspentPrestigePoints;
    }
}
