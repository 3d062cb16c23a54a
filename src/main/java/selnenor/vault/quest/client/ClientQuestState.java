package selnenor.vault.quest.client;

import selnenor.vault.config.quest.QuestConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.quest.QuestState;

import javax.annotation.Nullable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The client's copy of its player's quest state, as last synced by the server, and the quest screens' debug mode.
 */
@OnlyIn(Dist.CLIENT)
public class ClientQuestState {
    public static final ClientQuestState INSTANCE = new ClientQuestState();

    @Nullable
    private QuestState state;
    private boolean debugMode;

    private ClientQuestState() {
    }

    /** Null until the server first sent the state. */
    @Nullable
    public QuestState getState() {
        return this.state;
    }

    public void setState(QuestState state) {
        this.state = state;
    }

    /** The quest book the synced state follows. */
    public QuestConfig getConfig() {
        return this.state == null ? ModConfigs.QUESTS : this.state.getConfig(null);
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
