/*
 * Carries a player's choice from the customisation station (a title prefix or suffix, a particle
 * trail or an emblem) and applies it on the server. One message type serves all four tabs: each
 * way of building it fills only its own fields and sets the rest to -1, false or null. Encode
 * writes every field in a fixed order that decode reads back in the same order. The handler acts
 * only while the sender's open menu is a PlayerCustomisationStationContainer; titles go to that
 * container, while trails and emblems go to per-world data, and only for entries the player has
 * discovered.
 */
package selnenor.vault.network.message;

import selnenor.vault.config.EmblemConfig;
import selnenor.vault.config.customisation.TrailsConfig;
import selnenor.vault.container.PlayerCustomisationStationContainer;
import selnenor.vault.item.PlayerParticleTrailItem;
import selnenor.vault.util.DyeColor;
import selnenor.vault.world.data.DiscoveredEmblemsData;
import selnenor.vault.world.data.DiscoveredTrailsData;
import selnenor.vault.world.data.PlayerParticleTrailData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public class ApplyCustomisationMessage {
    public enum Tab { PREFIX, SUFFIX, EMBLEM, TRAIL }

    private final Tab tab;
    private final String titleId;
    private final boolean titleEnabled;
    private final int titleColorIndex;
    private final int trailTypeOrdinal;
    private final int trailColorIndex;
    private final boolean trailEnabled;
    private final int emblemOrdinal;
    private final int emblemColorIndex;
    private final boolean emblemEnabled;

    /**
     * Title form, for PREFIX or SUFFIX; the trail and emblem fields are filled with -1 and false.
     */
    public ApplyCustomisationMessage(Tab tab, String titleId, boolean titleEnabled, int titleColorIndex) {
        this(tab, titleId, titleEnabled, titleColorIndex, -1, -1, false, -1, -1, false);
    }

    public ApplyCustomisationMessage(Tab tab, int trailTypeOrdinal, int trailColorIndex, boolean trailEnabled) {
        this(tab, null, false, -1, trailTypeOrdinal, trailColorIndex, trailEnabled, -1, -1, false);
    }

    /**
     * Fixes the tab to EMBLEM, whereas the two public constructors take the tab from the caller.
     */
    public static ApplyCustomisationMessage forEmblem(int emblemOrdinal, int emblemColorIndex, boolean emblemEnabled) {
        return new ApplyCustomisationMessage(Tab.EMBLEM, null, false, -1, -1, -1, false, emblemOrdinal, emblemColorIndex, emblemEnabled);
    }

    private ApplyCustomisationMessage(Tab tab, String titleId, boolean titleEnabled, int titleColorIndex,
                                       int trailTypeOrdinal, int trailColorIndex, boolean trailEnabled,
                                       int emblemOrdinal, int emblemColorIndex, boolean emblemEnabled) {
        this.tab = tab;
        this.titleId = titleId;
        this.titleEnabled = titleEnabled;
        this.titleColorIndex = titleColorIndex;
        this.trailTypeOrdinal = trailTypeOrdinal;
        this.trailColorIndex = trailColorIndex;
        this.trailEnabled = trailEnabled;
        this.emblemOrdinal = emblemOrdinal;
        this.emblemColorIndex = emblemColorIndex;
        this.emblemEnabled = emblemEnabled;
    }

    public static void encode(ApplyCustomisationMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.tab);
        // A null titleId is sent as an empty string, and decode turns an empty string back into
        // null, so an id that really is empty also arrives as null.
        buffer.m_130070_(message.titleId != null ? message.titleId : "");
        buffer.writeBoolean(message.titleEnabled);
        buffer.m_130130_(message.titleColorIndex);
        buffer.m_130130_(message.trailTypeOrdinal);
        buffer.m_130130_(message.trailColorIndex);
        buffer.writeBoolean(message.trailEnabled);
        buffer.m_130130_(message.emblemOrdinal);
        buffer.m_130130_(message.emblemColorIndex);
        buffer.writeBoolean(message.emblemEnabled);
    }

    public static ApplyCustomisationMessage decode(FriendlyByteBuf buffer) {
        // Fields must be read in exactly the order encode writes them; reordering either side
        // shifts every later field.
        Tab tab = buffer.m_130066_(Tab.class);
        String titleId = buffer.m_130277_();
        boolean titleEnabled = buffer.readBoolean();
        int titleColorIndex = buffer.m_130242_();
        int trailTypeOrdinal = buffer.m_130242_();
        int trailColorIndex = buffer.m_130242_();
        boolean trailEnabled = buffer.readBoolean();
        int emblemOrdinal = buffer.m_130242_();
        int emblemColorIndex = buffer.m_130242_();
        boolean emblemEnabled = buffer.readBoolean();
        return new ApplyCustomisationMessage(tab, titleId.isEmpty() ? null : titleId, titleEnabled, titleColorIndex,
                trailTypeOrdinal, trailColorIndex, trailEnabled, emblemOrdinal, emblemColorIndex, emblemEnabled);
    }

    public static void handle(ApplyCustomisationMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            AbstractContainerMenu menu = player.f_36096_;
            // A message that arrives when the station menu is not open is ignored, so the station
            // container must be open even for trail and emblem choices, which do not otherwise use
            // it.
            if (!(menu instanceof PlayerCustomisationStationContainer container)) return;

            // Apply the customisation
            switch (message.tab) {
                case PREFIX -> container.applyTitleSelection(player, message.titleId, message.titleEnabled, message.titleColorIndex, true);
                case SUFFIX -> container.applyTitleSelection(player, message.titleId, message.titleEnabled, message.titleColorIndex, false);
                case TRAIL -> applyTrailSelection(player, message.trailTypeOrdinal, message.trailColorIndex, message.trailEnabled);
                case EMBLEM -> applyEmblemSelection(player, message.emblemOrdinal, message.emblemColorIndex, message.emblemEnabled);
            }

            // TRAIL is left out: only title and emblem changes refresh the player's tab-list name.
            if (message.tab == Tab.PREFIX || message.tab == Tab.SUFFIX || message.tab == Tab.EMBLEM) {
                player.refreshTabListName();
            }
        });
        context.setPacketHandled(true);
    }

    private static void applyTrailSelection(ServerPlayer player, int trailTypeOrdinal, int trailColorIndex, boolean trailEnabled) {
        DiscoveredTrailsData discoveredData = DiscoveredTrailsData.get(player.m_183503_());

        // An out-of-range ordinal clears the selection
        if (trailTypeOrdinal < 0 || trailTypeOrdinal >= PlayerParticleTrailItem.TrailType.values().length) {
            // Clears both the stored selection and the live trail; with N TrailType values, both
            // -1 and N end up here.
            discoveredData.setSelectedTrail(player.m_142081_(), null, -1, false);
            PlayerParticleTrailData.get(player.m_183503_()).clearTrail(player.m_142081_());
            return;
        }

        String trailType = TrailsConfig.legacyTrailId(trailTypeOrdinal);
        // An undiscovered trail returns before any change, leaving the earlier selection and
        // active trail in place.
        if (!discoveredData.hasDiscoveredTrail(player.m_142081_(), trailType)) return;

        // Update selection in discovered data
        discoveredData.setSelectedTrail(player.m_142081_(), trailType, trailColorIndex, trailEnabled);

        // Update active trail
        PlayerParticleTrailData trailData = PlayerParticleTrailData.get(player.m_183503_());
        if (trailEnabled) {
            // The stored value is the colour index, while the active trail gets the colour that
            // DyeColor.getColorByIndex returns for it.
            int displayColor = DyeColor.getColorByIndex(trailColorIndex);
            trailData.setTrail(player.m_142081_(), displayColor, trailType);
        } else {
            trailData.clearTrail(player.m_142081_());
        }
    }

    private static void applyEmblemSelection(ServerPlayer player, int emblemOrdinal, int emblemColorIndex, boolean emblemEnabled) {
        DiscoveredEmblemsData emblemData = DiscoveredEmblemsData.get(player.m_183503_());

        // An out-of-range ordinal clears the selection
        if (emblemOrdinal < 0 || emblemOrdinal >= EmblemConfig.values().length) {
            // Clearing resets all three stored values: no emblem, disabled, and colour index -1.
            emblemData.setSelectedEmblem(player.m_142081_(), null);
            emblemData.setEmblemEnabled(player.m_142081_(), false);
            emblemData.setEmblemColorIndex(player.m_142081_(), -1);
            return;
        }

        EmblemConfig emblem = EmblemConfig.fromOrdinal(emblemOrdinal);
        // fromOrdinal can still return null after the range check, and that case exits without any
        // change, as does an emblem the player has not discovered.
        if (emblem == null) return;
        if (!emblemData.hasDiscoveredEmblem(player.m_142081_(), emblem)) return;

        // Update selection in discovered data
        emblemData.setSelectedEmblem(player.m_142081_(), emblem);
        // The enabled flag and colour index are stored as sent, including when the emblem is
        // turned off.
        emblemData.setEmblemEnabled(player.m_142081_(), emblemEnabled);
        emblemData.setEmblemColorIndex(player.m_142081_(), emblemColorIndex);
    }
}
