/*
 * The client calls send, which supplies empty text when none is given. The message is written as
 * container id, action, build id and text. The server forwards all four to
 * SkillAltarContainer.handleAction only if the sender's open menu is that altar with the same
 * f_38840_ and m_6875_ accepts the sender.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.SkillAltarContainer;
import selnenor.vault.init.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// client request for the skill altar: an action on a build id, with an optional free-text payload
public class ServerboundSkillAltarMessage {

    /**
     * Length bound applied both when writing and when reading the build id.
     */
    private static final int BUILD_ID_MAX_LENGTH = 16;

    /**
     * The action is written with m_130068_ and read back with m_130066_ against this enum, so
     * client and server must use the same constants.
     */
    public enum Action {
        SELECT, SAVE_NEW, REPLACE, DELETE, RENAME, SET_ICON, PASTE, LOAD_SKILLS, LOAD_GREED, SHARE
    }

    private final int containerId;
    private final Action action;
    private final String buildId;
    private final String text;

    public ServerboundSkillAltarMessage(int containerId, Action action, String buildId, String text) {
        this.containerId = containerId;
        this.action = action;
        this.buildId = buildId;
        this.text = text;
    }

    /**
     * Actions that carry no payload send an empty string as the text.
     */
    public static void send(int containerId, Action action, String buildId) {
        send(containerId, action, buildId, "");
    }

    public static void send(int containerId, Action action, String buildId, String text) {
        ModNetwork.sendToServer(new ServerboundSkillAltarMessage(containerId, action, buildId, text));
    }

    public static void encode(ServerboundSkillAltarMessage msg, FriendlyByteBuf buffer) {
        buffer.m_130130_(msg.containerId);
        buffer.m_130068_(msg.action);
        buffer.m_130072_(msg.buildId, BUILD_ID_MAX_LENGTH);
        // Text is bounded at 4000 on both write and read, separately from the build id limit.
        buffer.m_130072_(msg.text, 4000);
    }

    public static ServerboundSkillAltarMessage decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        Action action = buffer.m_130066_(Action.class);
        String buildId = buffer.m_130136_(BUILD_ID_MAX_LENGTH);
        String text = buffer.m_130136_(4000);
        return new ServerboundSkillAltarMessage(containerId, action, buildId, text);
    }

    public static void handle(ServerboundSkillAltarMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;
            if (!(sender.f_36096_ instanceof SkillAltarContainer altar)) return;
            // A request built for a menu with another id, or one m_6875_ rejects, is dropped
            // before handleAction.
            if (altar.f_38840_ != msg.containerId || !altar.m_6875_(sender)) return;
            altar.handleAction(sender, msg.action, msg.buildId, msg.text);
        });
        ctx.setPacketHandled(true);
    }
}
