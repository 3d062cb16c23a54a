/*
 * Checks on each tick whether any source player's vault level in PlayerVaultStatsData reaches
 * minimumLevel, and latches reached once one does. The check runs only while the task is operating
 * and the context has a server. The latch is the completion state. The bit and NBT forms carry
 * both the minimum and the latch; JSON carries only the minimum, and reading JSON clears the
 * latch.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Done once a player of the task's source has reached the minimum vault level. It is checked each
 * tick and, once reached, stays done.
 */
public class PlayerVaultLevelTask extends OperableTask {
    private int minimumLevel;
    /**
     * Once set by onTick, nothing here clears it except a JSON read or reading saved state.
     */
    private boolean reached;

    public PlayerVaultLevelTask() {
    }

    public PlayerVaultLevelTask(int minimumLevel) {
        this.minimumLevel = minimumLevel;
    }

    public int getMinimumLevel() {
        return this.minimumLevel;
    }

    @Override
    public boolean isCompleted() {
        return this.reached;
    }

    @Override
    public void onTick(TaskContext context) {
        super.onTick(context);
        // An early return once reached means the stats are not read again after completion.
        if (this.reached || !this.isOperating() || context.getServer() == null
                || !(context.getSource() instanceof EntityTaskSource source)) {
            return;
        }
        PlayerVaultStatsData data = PlayerVaultStatsData.get(context.getServer());
        // The first player who qualifies is enough. For example, with minimumLevel 10 and players
        // at levels 4 and 12, the second player sets reached and the loop stops.
        for (UUID uuid : source.getUuids()) {
            if (data.getVaultStats(uuid).getVaultLevel() >= this.minimumLevel) {
                this.reached = true;
                return;
            }
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.minimumLevel, buffer);
        Adapters.BOOLEAN.writeBits(this.reached, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.minimumLevel = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        this.reached = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            nbt.m_128405_("minimumLevel", this.minimumLevel);
            nbt.m_128379_("reached", this.reached);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.minimumLevel = nbt.m_128451_("minimumLevel");
        this.reached = nbt.m_128471_("reached");
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            json.addProperty("minimumLevel", this.minimumLevel);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A missing key gives 0, so the first check with any source player at level 0 or above
        // completes the task.
        this.minimumLevel = json.has("minimumLevel") ? json.get("minimumLevel").getAsInt() : 0;
        // JSON is the definition, so reading it always starts the task as not reached.
        this.reached = false;
    }
}
