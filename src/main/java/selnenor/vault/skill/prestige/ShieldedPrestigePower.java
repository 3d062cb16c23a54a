/*
 * Gives each joining server player a one-off bonus drawn from their unlocked prestige powers of
 * this type, and moves each power's fraction through NBT, JSON, byte and bit serialization. A
 * static listener is registered once, when the class is first loaded. On each join it sums the
 * fractions of every unlocked instance, caps the total at 1 and applies it to the player through
 * m_7911_. Each read path falls back to 1 when no value is stored, but an instance that has never
 * been read keeps the field's zero default.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.prestige.core.PrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class ShieldedPrestigePower extends PrestigePower {
    /**
     * Fraction of m_21233_() that this power contributes, and several unlocked instances add
     * together.
     */
    private float percentageOfHearts;

    static {
        CommonEvents.LISTENER_JOIN.register(ShieldedPrestigePower.class, data -> {
            data.getListener().getPlayer().ifPresent(serverPlayer -> {
                if(PrestigeHelper.arePrestigePowersDisabled(serverPlayer)) {
                    return;
                }

                // Starts the sum at 0, so a player with no unlocked instances returns at the next
                // check without any change.
                float percentage = 0;

                for(ShieldedPrestigePower learned : PrestigeHelper.getPrestige(serverPlayer).getAll(ShieldedPrestigePower.class, Skill::isUnlocked)) {
                    percentage += learned.getPercentageOfHearts();
                }

                if(percentage <= 0) {
                    return;
                }

                // Caps the total so stacked powers never go past m_21233_(). For example,
                // fractions 0.4 and 0.8 sum to 1.2 and are capped at 1.0, so with m_21233_() at 20
                // the target is 20.
                percentage = Math.min(percentage, 1F);

                // Raises the current m_6103_() value to the bonus if it is lower, so repeated joins
                // never stack the bonus on top of itself.
                serverPlayer.m_7911_(Math.max(serverPlayer.m_6103_(), serverPlayer.m_21233_() * percentage));
            });
        });
    }

    public float getPercentageOfHearts() {
        return this.percentageOfHearts;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(tag -> {
            Adapters.FLOAT.asNullable().writeNbt(percentageOfHearts).ifPresent(t -> tag.m_128365_("percentageOfHearts", t));
            return tag;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Write and read use the same nullable adapter and key, and a missing or empty entry gives
        // 1.
        this.percentageOfHearts = Adapters.FLOAT.asNullable().readNbt(nbt.m_128423_("percentageOfHearts")).orElse(1F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.asNullable().writeJson(percentageOfHearts).ifPresent(t -> json.add("percentageOfHearts", t));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.percentageOfHearts = Adapters.FLOAT.asNullable().readJson(json.get("percentageOfHearts")).orElse(1F);
    }

    @Override
    public void writeBytes(ByteBuf buffer) {
        super.writeBytes(buffer);
        // Written after the parent's fields, so readBytes must read in the same order to stay
        // aligned.
        Adapters.FLOAT.asNullable().writeBytes(percentageOfHearts, buffer);
    }

    @Override
    public void readBytes(ByteBuf buffer) {
        super.readBytes(buffer);
        this.percentageOfHearts = Adapters.FLOAT.asNullable().readBytes(buffer).orElse(1F);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.asNullable().writeBits(percentageOfHearts, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.percentageOfHearts = Adapters.FLOAT.asNullable().readBits(buffer).orElse(1F);
    }
}
