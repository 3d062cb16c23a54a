/*
 * Carries one teammate event to the client: vault experience gained, a research unlocked, or a
 * heal. Each factory fills only the fields its kind uses and puts 0 or an empty string in the
 * rest. All three kinds therefore share one wire layout of kind, name, number and research text.
 * On the client, handle queues the work and picks the ClientTeamData call from the kind.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientTeamData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundTeamFeedMessage {

    public enum Kind { VAULT_XP, RESEARCH, HEALED }

    private final Kind kind;
    private final String teammateName;
    private final int vaultExp;
    private final String researchName;

    /**
     * Private, so only the three factories build messages and unused fields always hold 0 or an
     * empty string, never null. This matters because encode writes both strings every time.
     */
    private ClientboundTeamFeedMessage(Kind kind, String teammateName, int vaultExp, String researchName) {
        this.kind = kind;
        this.teammateName = teammateName;
        this.vaultExp = vaultExp;
        this.researchName = researchName;
    }

    public static ClientboundTeamFeedMessage vaultExp(String name, int xp) {
        return new ClientboundTeamFeedMessage(Kind.VAULT_XP, name, xp, "");
    }

    public static ClientboundTeamFeedMessage research(String name, String research) {
        return new ClientboundTeamFeedMessage(Kind.RESEARCH, name, 0, research);
    }

    public static ClientboundTeamFeedMessage healed(String name) {
        return new ClientboundTeamFeedMessage(Kind.HEALED, name, 0, "");
    }

    public static void encode(ClientboundTeamFeedMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.kind);
        buffer.m_130070_(message.teammateName);
        buffer.m_130130_(message.vaultExp);
        buffer.m_130070_(message.researchName);
    }

    /**
     * Arguments are read in the order encode writes them: kind, teammate name, experience,
     * research name. A change to one side must be matched on the other, or every later field is
     * read from the wrong place.
     */
    public static ClientboundTeamFeedMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundTeamFeedMessage(
            buffer.m_130066_(Kind.class),
            buffer.m_130277_(),
            buffer.m_130242_(),
            buffer.m_130277_()
        );
    }

    public static void handle(ClientboundTeamFeedMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The switch runs inside the queued task rather than on the network thread. The packet is
        // marked handled without waiting for that task.
        context.enqueueWork(() -> {
            switch (message.kind) {
                case VAULT_XP -> ClientTeamData.receiveTeammateXp(message.teammateName, message.vaultExp);
                case RESEARCH -> ClientTeamData.receiveTeammateResearch(message.teammateName, message.researchName);
                case HEALED -> ClientTeamData.receiveTeammateHeal(message.teammateName);
            }
        });
        context.setPacketHandled(true);
    }
}
