package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.quest.QuestSyncMessage;
import selnenor.vault.quest.QuestState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Each player's quest state (quests in progress, ready to complete and completed), plus the
 * world-wide switch that makes the quest line follow the sky vault world. Quest states change in
 * place, so the data is saved whenever it holds any. Each player gets their state on login.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class QuestStatesData extends SavedData {
    protected static final String DATA_NAME = "the_vault_QuestStates";
    private final Map<UUID, QuestState> states = new HashMap<>();
    private boolean forceSkyVaultWorld;

    /** The player's state, with the quests their book has open by now put in progress. */
    public QuestState getState(Player player) {
        QuestState state = this.getState(player.m_142081_());
        state.getConfig(player.m_183503_());
        return state;
    }

    public QuestState getState(UUID playerId) {
        return this.states.computeIfAbsent(playerId, id -> new QuestState());
    }

    public boolean isForceSkyVaultWorld() {
        return this.forceSkyVaultWorld;
    }

    public void setForceSkyVaultWorld(boolean force) {
        this.forceSkyVaultWorld = force;
        this.m_77762_();
    }

    @Override
    public boolean m_77764_() {
        return super.m_77764_() || !this.states.isEmpty();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag players = new CompoundTag();
        this.states.forEach((playerId, state) -> players.m_128365_(playerId.toString(), state.serializeNBT()));
        tag.m_128365_("States", players);
        tag.m_128379_("ForceSkyVaultWorld", this.forceSkyVaultWorld);
        return tag;
    }

    private static QuestStatesData load(CompoundTag tag) {
        QuestStatesData data = new QuestStatesData();
        CompoundTag players = tag.m_128469_("States");
        for (String key : players.m_128431_()) {
            QuestState state = new QuestState();
            state.deserializeNBT(players.m_128469_(key));
            data.states.put(UUID.fromString(key), state);
        }
        data.forceSkyVaultWorld = tag.m_128471_("ForceSkyVaultWorld");
        return data;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            ModNetwork.sendTo(new QuestSyncMessage(get().getState(player)), player);
        }
    }

    /** The running server's data. */
    public static QuestStatesData get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server.m_129783_().m_8895_().m_164861_(QuestStatesData::load, QuestStatesData::new, DATA_NAME);
    }
}
