package selnenor.vault.network.message;

import selnenor.vault.client.gui.screen.block.skillaltar.SkillBuildKeybinds;
import selnenor.vault.container.SkillAltarContainer;
import selnenor.vault.skill.builds.SkillBuild;
import selnenor.vault.skill.builds.SkillBuildPlanner;
import selnenor.vault.skill.builds.SkillBuildReport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The skill altar's server {@code -> } client sync for an open {@link SkillAltarContainer}. The
 * snapshot is applied to the container's {@link SkillAltarContainer.View}, and an
 * {@linkplain Event event} rides along describing the outcome of the last request.
 *
 * <p>{@code builds} is nullable: a message without it carries no builds list.
 */
public class ClientboundSkillAltarMessage
{
    /** Per-string cap for the event's build id and text. */
    private static final int TEXT_MAX_LENGTH = 256;
    /**
     * Upper bound on builds written to and accepted from the wire; caps a malformed list so decoding
     * can't allocate unboundedly.
     */
    private static final int MAX_BUILDS_ON_THE_WIRE = 64;

    /**
     * Must match the id of the menu open on the client, or the client drops the message.
     */
    private final int containerId;
    private final @Nullable List<SkillBuild> builds;
    private final SkillBuild current;
    private final SkillBuildPlanner.PlayerFacts facts;
    private final SkillBuildReport report;
    private final Event event;

    public ClientboundSkillAltarMessage(int containerId, @Nullable List<SkillBuild> builds, SkillBuild current, SkillBuildPlanner.PlayerFacts facts, SkillBuildReport report, Event event) {
        this.containerId = containerId;
        this.builds = builds;
        this.current = current;
        this.facts = facts;
        this.report = report;
        this.event = event;
    }

    // -- encode / decode / handle ---------------------------------------------------------------

    public static void encode(ClientboundSkillAltarMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.writeBoolean(message.builds != null);
        if (message.builds != null) {
            // Only the first MAX_BUILDS_ON_THE_WIRE builds are sent, so a list of 100 goes out as
            // its first 64. The sublist is a view, so the message's list must not change while
            // encoding.
            List<SkillBuild> wireBuilds = message.builds.subList(0, Math.min(message.builds.size(), MAX_BUILDS_ON_THE_WIRE));
            buffer.m_178352_(wireBuilds, (buf, build) -> build.write(buf));
        }
        message.current.write(buffer);
        message.facts.write(buffer);
        message.report.write(buffer);
        message.event.write(buffer);
    }

    public static ClientboundSkillAltarMessage decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        List<SkillBuild> builds = null;
        if (buffer.readBoolean()) {
            // The count is capped again on read, so a bad length can't size the list beyond 64
            // entries.
            int count = Math.min(buffer.m_130242_(), MAX_BUILDS_ON_THE_WIRE);
            builds = new ArrayList<>(count);
            for (int i = 0; i < count; i++) builds.add(SkillBuild.read(buffer));
        }
        // Java evaluates arguments left to right, so these reads run in the same order encode
        // writes current, facts, report and event.
        return new ClientboundSkillAltarMessage(containerId, builds, SkillBuild.read(buffer), SkillBuildPlanner.PlayerFacts.read(buffer), SkillBuildReport.read(buffer), Event.read(buffer));
    }

    public static void handle(ClientboundSkillAltarMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Applied on the main thread, because the network thread must not touch the client's open
        // menu.
        context.enqueueWork(() -> applyOnClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(ClientboundSkillAltarMessage message) {
        // With no local player yet, for example before joining a world, there is nothing to
        // update.
        if (Minecraft.m_91087_().f_91074_ == null) return;
        if (!(Minecraft.m_91087_().f_91074_.f_36096_ instanceof SkillAltarContainer altar)) return;
        if (altar.f_38840_ != message.containerId) return; // a sync for a container that is no longer open

        SkillAltarContainer.View view = altar.getView();
        view.apply(message.builds, message.current, message.facts, message.report, message.event);

        // Let the build keybinds react to the event against the updated builds list.
        SkillBuildKeybinds.onAltarEvent(message.event, view.getBuilds());
    }

    // -- the outcome event ----------------------------------------------------------------------

    public enum EventKind
    {
        /**
         * Client and server must list the same constants in the same order, since the kind is
         * written and read through this enum.
         */
        NONE,
        SAVED,
        REPLACED,
        DELETED,
        RENAMED,
        ICON_SET,
        PASTED,
        LOADED_SKILLS,
        LOADED_GREED,
        SHARED,
        REFUSED
    }

    /** The outcome of the last request, sent alongside the snapshot. */
    public record Event(EventKind kind, String buildId, String text, int amount)
    {
        /**
         * Shared instance for a sync that reports no outcome. Its empty strings and zero amount
         * fit within the caps.
         */
        public static final Event NONE = new Event(EventKind.NONE, "", "", 0);

        void write(FriendlyByteBuf buffer) {
            buffer.m_130068_(this.kind);
            // Reading uses the same cap, so any string this side writes is accepted on the other
            // side.
            buffer.m_130072_(this.buildId, TEXT_MAX_LENGTH);
            buffer.m_130072_(this.text, TEXT_MAX_LENGTH);
            buffer.m_130130_(this.amount);
        }

        static Event read(FriendlyByteBuf buffer) {
            return new Event(buffer.m_130066_(EventKind.class), buffer.m_130136_(TEXT_MAX_LENGTH), buffer.m_130136_(TEXT_MAX_LENGTH), buffer.m_130242_());
        }
    }
}
