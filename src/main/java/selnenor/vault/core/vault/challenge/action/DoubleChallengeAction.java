/*
 * Shows a "Double or Nothing!" label in a configurable colour; beyond that this class does
 * nothing. Merging another instance into this one always reports success and changes nothing. The
 * config adds the label colour to the parent config and stores it as bit buffer, NBT and JSON,
 * falling back to the same default colour whenever the value is absent.
 */
package selnenor.vault.core.vault.challenge.action;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;

import java.util.Optional;

import lombok.Setter;
import lombok.experimental.Accessors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

public class DoubleChallengeAction extends ChallengeAction<DoubleChallengeAction.Config> {

    public DoubleChallengeAction() {
        super(new Config());
    }

    public DoubleChallengeAction(Config config) {
        super(config);
    }

    @Override
    public boolean onMerge(ChallengeAction<?> cBase) {
        // The other instance's colour is not copied; this action keeps its own.
        return cBase instanceof DoubleChallengeAction;
    }

    @Override
    public Component getText() {
        // The config colour is read each time the text is built, so a changed colour shows up on
        // the next call.
        return new TextComponent("Double or Nothing!")
                .m_6270_(Style.f_131099_.m_178520_(this.getConfig().textColor));
    }


    public static class Config extends ChallengeAction.Config {
        /**
         * Label colour as an int. The generated setter returns the config itself, so calls can be
         * chained.
         */
        private @Setter @Accessors(chain = true) int textColor = 0xFFD700;

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.INT.writeBits(this.textColor, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            // Bits are read in write order with the parent first, and an absent value restores the
            // default colour.
            this.textColor = Adapters.INT.readBits(buffer)
                    .orElse(0xFFD700);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt()
                    .map(nbt -> {
                        Adapters.INT.writeNbt(this.textColor)
                                .ifPresent(tag -> nbt.m_128365_("textColor", tag));
                        return nbt;
                    });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            // NBT and JSON both use the key textColor, and each reader keeps the default when the
            // key is missing.
            this.textColor = Adapters.INT.readNbt(nbt.m_128423_("textColor"))
                    .orElse(0xFFD700);
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson()
                    .map(json -> {
                        Adapters.INT.writeJson(this.textColor)
                                .ifPresent(tag -> json.add("textColor", tag));
                        return json;
                    });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.textColor = Adapters.INT.readJson(json.get("textColor"))
                    .orElse(0xFFD700);
        }
    }
}
