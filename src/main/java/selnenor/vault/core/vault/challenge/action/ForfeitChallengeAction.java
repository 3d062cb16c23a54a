/*
 * Defines a challenge action whose config carries a single flag, keepRewards, which picks both the
 * label and its colour. The flag is written and read in the bit, NBT and JSON forms alike, with
 * false as the fallback wherever a value is missing.
 */
package selnenor.vault.core.vault.challenge.action;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

/**
 * Label-only action: picking it ends the room's run and keeps what was won so far ("Cash Out"),
 * instead of playing on. With keepRewards false the pooled rewards are given up. The room that
 * offers it acts on the pick; any two forfeits merge.
 */
public class ForfeitChallengeAction extends ChallengeAction<ForfeitChallengeAction.Config> {

    /**
     * A default Config leaves keepRewards false, so the no-argument action reads as Forfeit.
     */
    public ForfeitChallengeAction() {
        this(new Config());
    }

    public ForfeitChallengeAction(Config config) {
        super(config);
    }

    public boolean keepsRewards() {
        return this.getConfig().keepRewards;
    }

    @Override
    public boolean onMerge(ChallengeAction<?> other) {
        // Accepts any other forfeit action whatever its flag and copies nothing from it, so this
        // action's keepRewards stands after the merge.
        return other instanceof ForfeitChallengeAction;
    }

    @Override
    public Component getText() {
        // One flag drives both parts: true gives the Cash Out label with the first colour, false
        // gives Forfeit with the second.
        return new TextComponent(this.getConfig().keepRewards ? "Cash Out" : "Forfeit")
                .m_6270_(Style.f_131099_.m_178520_(this.getConfig().keepRewards ? 0x55FF55 : 0xFF5555));
    }

    public static class Config extends ChallengeAction.Config {
        private boolean keepRewards;

        public Config() {
        }

        public Config(boolean keepRewards) {
            this.keepRewards = keepRewards;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            // The flag is written after the base fields, and readBits reads them in the same
            // order, so the two methods must change together.
            Adapters.BOOLEAN.writeBits(this.keepRewards, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            // An empty read falls back to false, the forfeit case.
            this.keepRewards = Adapters.BOOLEAN.readBits(buffer).orElse(false);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                nbt.m_128379_("keepRewards", this.keepRewards);
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.keepRewards = nbt.m_128471_("keepRewards");
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                json.addProperty("keepRewards", this.keepRewards);
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            // A missing key gives false; a present key must hold a value Gson can read as a
            // boolean.
            this.keepRewards = json.has("keepRewards") && json.get("keepRewards").getAsBoolean();
        }
    }
}
