/*
 * Stores each player's Patreon display choices (shown tier, colour toggle, emblem toggle) in
 * server saved data, keyed by UUID. get resolves the instance through the server, building it from
 * its saved tag via the private constructor and load, or creating it empty. The m_77760_ override
 * pushes each online player's own settings to that player whenever the data is flagged dirty.
 * PatreonDisplay turns itself into a compound tag and back, and any key missing from the tag falls
 * back to a default.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.PatreonDisplaySettingsMessage;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PlayerPatreonDisplayData extends SavedData {

    protected static final String DATA_NAME = "the_vault_PlayerPatreonDisplayData";
    private final Map<UUID, PatreonDisplay> patreonDisplay = new HashMap<>();
    public PlayerPatreonDisplayData() {

    }
    /**
     * Used by get to rebuild the data from its stored tag.
     */
    private PlayerPatreonDisplayData(CompoundTag tag) {
        this.load(tag);
    }

    @Nullable
    public PatreonDisplay getDisplaySettings(UUID uuid) {
        // Returns null for a player who never saved settings; syncTo sends that null as it is.
        return this.patreonDisplay.getOrDefault(uuid, null);
    }

    public void setDisplaySettings(UUID uuid, PatreonDisplay patreonDisplay) {
        this.patreonDisplay.put(uuid, patreonDisplay);
        m_77762_();
    }

    public boolean hasSettings(UUID uuid) {
        return this.patreonDisplay.containsKey(uuid);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag compoundTag) {
        ListTag listTag = new ListTag();
        for(Map.Entry<UUID, PatreonDisplay> entry : this.patreonDisplay.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            // Each UUID is written as a string and parsed back by load, where a malformed string
            // makes UUID.fromString throw.
            entryTag.m_128359_("uuid", entry.getKey().toString());
            entryTag.m_128365_("data", entry.getValue().serializeNBT());
            listTag.add(entryTag);
        }

        compoundTag.m_128365_("patreonDisplay", listTag);
        return compoundTag;
    }

    public void load(CompoundTag compoundTag) {
        // Clearing first makes a reload replace the entries instead of merging into them.
        this.patreonDisplay.clear();
        // 10 = compound tag type
        ListTag listTag = compoundTag.m_128437_("patreonDisplay", 10);
        for(int i = 0; i < listTag.size(); i++) {
            CompoundTag entryTag = listTag.m_128728_(i);
            UUID uuid = UUID.fromString(entryTag.m_128461_("uuid"));
            PatreonDisplay data = PatreonDisplay.fromNbt(entryTag.m_128469_("data"));
            this.patreonDisplay.put(uuid, data);
        }
    }

    public static PlayerPatreonDisplayData get(ServerLevel world) {
        return PlayerPatreonDisplayData.get(world.m_142572_());
    }

    public static PlayerPatreonDisplayData get(MinecraftServer server) {
        // The first function builds the instance from a stored tag, and the second creates an
        // empty one when nothing is stored under DATA_NAME.
        return server.m_129783_().m_8895_()
                .m_164861_(PlayerPatreonDisplayData::new, PlayerPatreonDisplayData::new, DATA_NAME);
    }

    public static class PatreonDisplay implements INBTSerializable<CompoundTag> {

        @Nullable
        public PatreonTier displayTier;
        public boolean enableColour;
        public boolean enableEmblem;

        public PatreonDisplay(@Nullable PatreonTier displayTier, boolean enableColour, boolean enableEmblem) {
            this.displayTier = displayTier;
            this.enableColour = enableColour;
            this.enableEmblem = enableEmblem;
        }

        @Nullable
        public PatreonTier getDisplayTier() {
            return displayTier;
        }

        public void setDisplayTier(@Nullable PatreonTier displayTier) {
            this.displayTier = displayTier;
        }

        public boolean isColourEnabled() {
            return this.enableColour;
        }

        public void enableColour(boolean enableColour) {
            this.enableColour = enableColour;
        }

        public boolean isEmblemEnabled() {
            return this.enableEmblem;
        }

        public void enableEmblem(boolean enableEmblem) {
            this.enableEmblem = enableEmblem;
        }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();

            // A null tier is written as a missing key, which fromNbt turns back into null.
            if (this.displayTier != null) {
                tag.m_128405_("displayTier", this.displayTier.ordinal());
            }
            tag.m_128379_("enableColour", this.enableColour);
            tag.m_128379_("enableEmblem", this.enableEmblem);

            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            // Each field changes only when its key is present; otherwise the object's current
            // value stays.
            if (tag.m_128441_("displayTier")) {
                // The tier is kept by enum ordinal, so reordering PatreonTier changes what saved
                // values mean, and a stored index beyond values() throws
                // ArrayIndexOutOfBoundsException.
                this.displayTier = PatreonTier.values()[tag.m_128451_("displayTier")];
            }

            if (tag.m_128441_("enableColour")) {
                this.enableColour = tag.m_128471_("enableColour");
            }

            if (tag.m_128441_("enableEmblem")) {
                this.enableEmblem = tag.m_128471_("enableEmblem");
            }
        }

        public static PatreonDisplay fromNbt(CompoundTag tag) {
            // Starts from no tier and both toggles off, which become the results for any key the
            // tag lacks.
            PatreonDisplay display = new PatreonDisplay(null, false, false);
            display.deserializeNBT(tag);
            return display;
        }

    }

    public void syncTo(ServerPlayer player) {
        PatreonDisplay playerData = this.getDisplaySettings(player.m_142081_());
        // Sends only this player's own entry, possibly null, to that player alone.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PatreonDisplaySettingsMessage.S2C(playerData));
    }

    @Override
    public void m_77760_(boolean dirty) {
        super.m_77760_(dirty);
        // Only a true flag triggers a push; each online player gets their own settings through
        // syncTo, and nothing is sent without a running server.
        if (dirty) {
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            if (srv != null) {
                srv.m_6846_().m_11314_().forEach(this::syncTo);
            }
        }
    }

}
