/*
 * Carries the trial HUD state from server to client as one record. The static factories build each
 * state's message with the fields it does not use set to zero. encode and decode move the seven
 * components through the buffer in a fixed order. handle defers the HUD update to the client's
 * main thread and hands the decoded message straight to GreedTrialHud, which decides how each
 * state is shown.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.GreedTrialHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Syncs the Greed Trial HUD: wave progress and remaining time during RAID, the boss entity id
 * during BOSS, or clears it on ENDED.
 */
public record GreedTrialMessage(GreedTrialMessage.State state, String title, int wave, int waves,
                              int ticksLeft, int totalTicks, int bossEntityId) {

    /**
     * Sentinel for bossEntityId when no boss applies; raid and ended both pass it, while boss
     * passes the real id given by the caller.
     */
    private static final int NO_ENTITY = -1;

    public enum State {
        RAID, BOSS, ENDED
    }

    public static GreedTrialMessage raid(String title, int wave, int waves, int ticksLeft, int totalTicks) {
        return new GreedTrialMessage(State.RAID, title, wave, waves, ticksLeft, totalTicks, NO_ENTITY);
    }

    public static GreedTrialMessage boss(String title, int bossEntityId) {
        return new GreedTrialMessage(State.BOSS, title, 0, 0, 0, 0, bossEntityId);
    }

    public static GreedTrialMessage ended() {
        return new GreedTrialMessage(State.ENDED, "", 0, 0, 0, 0, NO_ENTITY);
    }

    /**
     * The write order must match decode exactly: state, title, then the five ints in component
     * order. Reordering either side shifts and misreads every later field.
     */
    public static void encode(GreedTrialMessage msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.state);
        buf.m_130070_(msg.title);
        buf.m_130130_(msg.wave);
        buf.m_130130_(msg.waves);
        buf.m_130130_(msg.ticksLeft);
        buf.m_130130_(msg.totalTicks);
        buf.m_130130_(msg.bossEntityId);
    }

    public static GreedTrialMessage decode(FriendlyByteBuf buf) {
        return new GreedTrialMessage(buf.m_130066_(State.class), buf.m_130277_(), buf.m_130242_(), buf.m_130242_(),
            buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    /**
     * enqueueWork runs showOnClient on the main thread rather than the network thread, and the
     * packet is marked handled at once instead of waiting for that work.
     */
    public static void handle(GreedTrialMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> showOnClient(msg));
        context.setPacketHandled(true);
    }

    /**
     * Marked client-only so the HUD class is referenced only from code that exists on the client.
     */
    @OnlyIn(Dist.CLIENT)
    private static void showOnClient(GreedTrialMessage msg) {
        GreedTrialHud.onMessage(msg);
    }
}
