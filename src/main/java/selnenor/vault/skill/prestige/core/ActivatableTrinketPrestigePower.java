/*
 * Links a prestige power that can be switched on and off to a trinket effect looked up by id, so
 * the effect acts as if worn while the power is active. Enabling an active power, or adding one,
 * equips the effect; disabling or removing it unequips. Each tick an active power calls the
 * worn-tick hook, and the wasActiveLastTick flag records the previous tick so that a single
 * unequip fires when activity drops. The effect id passes through the JSON, NBT, bit and byte
 * forms, each of which allows null.
 */
package selnenor.vault.skill.prestige.core;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;

import java.util.Optional;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

public class ActivatableTrinketPrestigePower extends ActivatePrestigePower implements TickingSkill {
    /**
     * Resolved against the trinket registry on every use; null is allowed and is written through
     * the nullable adapter.
     */
    @Nullable
    private ResourceLocation trinketEffectId;

    public ActivatableTrinketPrestigePower() {
        this.trinketEffectId = null;
    }

    public ActivatableTrinketPrestigePower(@Nullable ResourceLocation trinketEffectId) {
        this.trinketEffectId = trinketEffectId;
    }

    @Nullable
    public ResourceLocation getTrinketEffectId() {
        return this.trinketEffectId;
    }

    /**
     * No result is cached, so each call repeats the registry lookup.
     */
    @Nullable
    public TrinketEffect<?> getTrinketEffect() {
        return TrinketEffectRegistry.getEffect(this.getTrinketEffectId());
    }

    /**
     * Only an active power touches the effect, and an inactive one also skips the parent onAdd;
     * onEquip receives null as its second argument.
     */
    @Override
    public void onAdd(SkillContext context) {
        if(!this.isActive()) {
            return;
        }
        super.onAdd(context);
        context.getSource().as(LivingEntity.class).ifPresent(entity -> {
            if(this.getTrinketEffect() == null) {
                return;
            }
            this.getTrinketEffect().onEquip(entity, null);
        });
    }

    /**
     * Mirrors onAdd: an inactive power skips both the parent onRemove and the unequip.
     */
    @Override
    public void onRemove(SkillContext context) {
        if(!this.isActive()) {
            return;
        }
        super.onRemove(context);
        context.getSource().as(LivingEntity.class).ifPresent(entity -> {
            if(this.getTrinketEffect() == null) {
                return;
            }
            this.getTrinketEffect().onUnEquip(entity, null);
        });
    }

    /**
     * Starts false, so a power that is inactive on its first tick sends no unequip; none of the
     * serializers here write it.
     */
    private transient boolean wasActiveLastTick = false;

    /**
     * Trace: active on tick 1 calls onWornTick; switched off on tick 2 calls onUnEquip once; tick
     * 3 calls nothing. A locked power returns before the flag is updated.
     */
    @Override
    public void onTick(SkillContext context) {
        if(!this.isUnlocked()) {
            return;
        }
        boolean currentlyActive = this.isActive();
        context.getSource().as(ServerPlayer.class).ifPresent(entity -> {
            if(this.getTrinketEffect() == null) {
                return;
            }
            if(currentlyActive) {
                this.getTrinketEffect().onWornTick(entity, null);
            } else if(wasActiveLastTick) {
                this.getTrinketEffect().onUnEquip(entity, null);
            }
        });
        // Updated even when the source is not a server player or the effect is missing, so a
        // transition seen then is not replayed later.
        this.wasActiveLastTick = currentlyActive;
    }

    /**
     * Client counterpart of onTick for the local player, using the same transition logic and the
     * same flag.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public void onClientTick(SkillContext context) {
        if(!this.isUnlocked()) {
            return;
        }
        boolean currentlyActive = this.isActive();
        context.getSource().as(LocalPlayer.class).ifPresent(entity -> {
            if(this.getTrinketEffect() == null) {
                return;
            }
            if(currentlyActive) {
                this.getTrinketEffect().onWornTick(entity, null);
            } else if(wasActiveLastTick) {
                this.getTrinketEffect().onUnEquip(entity, null);
            }
        });
        this.wasActiveLastTick = currentlyActive;
    }

    /**
     * Returns true, so the parent's learn marks the power active after equipping.
     */
    @Override
    public boolean onEnable(SkillContext context) {
        context.getSource().as(LivingEntity.class).ifPresent(entity -> {
            if(this.getTrinketEffect() != null) {
                this.getTrinketEffect().onEquip(entity, null);
            }
        });
        return true;
    }

    /**
     * Always returns true after unequipping; the call is skipped when the registry gives no
     * effect.
     */
    @Override
    public boolean onDisable(SkillContext context) {
        context.getSource().as(LivingEntity.class).ifPresent(entity -> {
            if(this.getTrinketEffect() != null) {
                this.getTrinketEffect().onUnEquip(entity, null);
            }
        });
        return true;
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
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
        super.writeBits(buffer);
        Adapters.IDENTIFIER.asNullable().writeBits(this.trinketEffectId, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.trinketEffectId = Adapters.IDENTIFIER.asNullable().readBits(buffer).orElse(null);
    }

    /**
     * Byte order: parent fields first, then the nullable id; readBytes reads in that order and
     * orElse turns an empty read into null.
     */
    @Override
    public void writeBytes(ByteBuf buffer) {
        super.writeBytes(buffer);
        Adapters.IDENTIFIER.asNullable().writeBytes(this.trinketEffectId, buffer);
    }

    @Override
    public void readBytes(ByteBuf buffer) {
        super.readBytes(buffer);
        this.trinketEffectId = Adapters.IDENTIFIER.asNullable().readBytes(buffer).orElse(null);
    }
}
