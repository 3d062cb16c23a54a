/*
 * Lets a prestige power carry one trinket effect, looked up by id in TrinketEffectRegistry, and
 * drive it for the skill's living source as if the trinket were worn. Adding and removing the
 * power fire the effect's equip and unequip hooks. Server and client ticks fire its worn-tick hook
 * only when the power is unlocked and ChallengeCurseHelper does not disable that trinket. The id
 * is the only state added here, and it is carried after the parent's data in JSON, NBT, bit and
 * byte forms.
 */
package selnenor.vault.skill.prestige.core;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.challenge.curse.ChallengeCurseHelper;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;

import java.util.Optional;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

public class TrinketPrestigePower extends PrestigePower implements TickingSkill {

    /**
     * Null when built with the no-arg constructor or read from data without the key; each hook
     * acts only when the registry lookup returns an effect.
     */
    private @Nullable ResourceLocation trinketEffectId = null;

    public TrinketPrestigePower() {}

    public TrinketPrestigePower(ResourceLocation trinketEffectId) {
        this.trinketEffectId = trinketEffectId;
    }

    @Nullable
    public ResourceLocation getTrinketEffectId() {
        return this.trinketEffectId;
    }

    @Nullable
    public TrinketEffect<?> getTrinketEffect() {
        // Resolved on every call rather than cached, so a newly read id takes effect on the next
        // hook; callers check the result for null before use.
        return TrinketEffectRegistry.getEffect(this.getTrinketEffectId());
    }

    @Override
    public void onAdd(SkillContext context) {
        super.onAdd(context);

        // Runs whether or not the power is unlocked, unlike the tick methods, and only when the
        // source is a LivingEntity; the effect is looked up twice, once for the check and once for
        // the call.
        context.getSource().as(LivingEntity.class).ifPresent(entity -> {
            if (this.getTrinketEffect() == null)
                return;

            this.getTrinketEffect().onEquip(entity, null);
        });
    }

    @Override
    public void onRemove(SkillContext context) {
        super.onRemove(context);

        context.getSource().as(LivingEntity.class).ifPresent(entity -> {
            if (this.getTrinketEffect() == null)
                return;

            this.getTrinketEffect().onUnEquip(entity, null);
        });
    }

    @Override
    public void onTick(SkillContext context) {
        if (!this.isUnlocked())
            return;

        context.getSource().as(LivingEntity.class).ifPresent(entity -> {
            TrinketEffect<?> effect = this.getTrinketEffect();
            if (effect == null)
                return;

            // The curse check is skipped when the effect has no registry name, so such an effect
            // always ticks once the power is unlocked.
            if (effect.getRegistryName() != null && ChallengeCurseHelper.isTrinketDisabled(entity.m_142081_(), effect.getRegistryName())) {
                return;
            }

            effect.onWornTick(entity, null);
        });
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void onClientTick(SkillContext context) {
        if (!this.isUnlocked())
            return;

        // Client-side copy of the server tick, acting only when the source is the LocalPlayer.
        context.getSource().as(LocalPlayer.class).ifPresent(entity -> {
            TrinketEffect<?> effect = this.getTrinketEffect();
            if (effect == null)
                return;

            if (effect.getRegistryName() != null && ChallengeCurseHelper.isTrinketDisabled(entity.m_142081_(), effect.getRegistryName())) {
                return;
            }

            effect.onWornTick(entity, null);
        });
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            // When the adapter yields nothing for the id, the key is left out, and readJson then
            // restores null.
            Adapters.IDENTIFIER.asNullable().writeJson(this.trinketEffectId).ifPresent(jsonObject -> json.add("trinketEffectId", jsonObject));

            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        this.trinketEffectId = Adapters.IDENTIFIER.asNullable().readJson(json.get("trinketEffectId")).orElse(null);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.IDENTIFIER.asNullable().writeNbt(this.trinketEffectId).ifPresent(tag -> nbt.m_128365_("trinketEffectId", tag));

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        this.trinketEffectId = Adapters.IDENTIFIER.asNullable().readNbt(nbt.m_128423_("trinketEffectId")).orElse(null);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Parent data goes first and the id after; readBits reads in the same order, so the two
        // methods must change together.
        super.writeBits(buffer);

        Adapters.IDENTIFIER.asNullable().writeBits(this.trinketEffectId, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        this.trinketEffectId = Adapters.IDENTIFIER.asNullable().readBits(buffer).orElse(null);
    }

    @Override
    public void writeBytes(ByteBuf buffer) {
        // Same order as writeBits: parent data, then the nullable id, matched by readBytes.
        super.writeBytes(buffer);

        Adapters.IDENTIFIER.asNullable().writeBytes(this.trinketEffectId, buffer);
    }

    @Override
    public void readBytes(ByteBuf buffer) {
        super.readBytes(buffer);

        this.trinketEffectId = Adapters.IDENTIFIER.asNullable().readBytes(buffer).orElse(null);
    }
}
