/*
 * Extends the fixed-value gear attribute talent so its value scales with a stack count. The count
 * is kept as a mob effect on the player, not as a field on the talent. A chest-loot listener,
 * registered when the class initializes, adds a stack to every unlocked copy in the looting
 * player's tree. setStacks is the one place the effect changes: it replaces the effect with a
 * fresh duration and asks for a snapshot rebuild. canApply and getAttributeValue then read the
 * count back from the effect.
 */
package selnenor.vault.skill.talent.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/**
 * A gear attribute talent that builds up in stacks: each looted vault chest adds a stack (up to
 * the maximum), each stack adds the value once, and the stacks run out after the given time. The
 * stacks are shown as the talent's effect, its amplifier being the stack count less one.
 */
public class StackingGearAttributeTalent extends GearAttributeTalent {

    private MobEffect mobEffect;
    private int time;
    private int maxStacks;

    static {
        // The listener is registered once, at class initialization, and keyed by this class.
        // Players without a server are skipped, because the talent tree is looked up through the
        // server's saved talent data.
        CommonEvents.CHEST_LOOT_GENERATION.post().register(StackingGearAttributeTalent.class, data -> {
            ServerPlayer player = data.getPlayer();
            if (player != null && player.m_20194_() != null) {
                TalentTree talents = PlayerTalentsData.get(player.m_20194_()).getTalents(player);
                talents.getAll(StackingGearAttributeTalent.class, Skill::isUnlocked).forEach(talent -> talent.addStack(player));
            }
        });
    }

    public StackingGearAttributeTalent(int unlockLevel, int learnPointCost, int regretPointCost, VaultGearAttribute<?> attribute,
                                       double additionPerStack, MobEffect mobEffect, int time, int maxStacks) {
        super(unlockLevel, learnPointCost, regretPointCost, attribute, additionPerStack);
        this.mobEffect = mobEffect;
        this.time = time;
        this.maxStacks = maxStacks;
    }

    public StackingGearAttributeTalent() {
    }

    @Nullable
    public MobEffect getMobEffect() {
        return this.mobEffect;
    }

    public int getTime() {
        return this.time;
    }

    public int getMaxStacks() {
        return this.maxStacks;
    }

    public int getStacks(Player player) {
        // With no effect configured there is nowhere to keep stacks. The count is then 0 and
        // canApply is false.
        if (this.mobEffect == null) {
            return 0;
        }

        MobEffectInstance instance = player.m_21124_(this.mobEffect);
        return instance == null ? 0 : instance.m_19564_() + 1;
    }

    private void setStacks(ServerPlayer player, int stacks) {
        // Without an effect, setting stacks changes nothing and asks for no rebuild.
        if (this.mobEffect == null) {
            return;
        }

        // The old effect is removed first so the new instance replaces it outright. Every change
        // therefore restarts the duration at time, and setting 0 stacks simply clears the effect.
        player.m_21195_(this.mobEffect);

        if (stacks > 0) {
            player.m_7292_(new MobEffectInstance(this.mobEffect, this.time, stacks - 1, false, false, true));
        }

        // Rebuilds the snapshot so the new count shows up in the attribute value.
        this.refreshSnapshot(player);
    }

    public void addStack(ServerPlayer player) {
        // Capped at maxStacks. For example, with maxStacks 3 and 3 current stacks the count stays
        // 3, but setStacks still runs and restarts the duration.
        this.setStacks(player, Math.min(this.maxStacks, this.getStacks(player) + 1));
    }

    public void removeStack(ServerPlayer player) {
        int stacks = this.getStacks(player);

        // At 0 stacks nothing changes and no rebuild is requested.
        if (stacks > 0) {
            this.setStacks(player, stacks - 1);
        }
    }

    @Override
    public boolean canApply(SkillContext context) {
        // Needs both the unlocked check and at least one stack, so a source that is not a player
        // never applies.
        return super.canApply(context) && context.getSource().as(Player.class).map(player -> this.getStacks(player) > 0).orElse(false);
    }

    @Override
    protected double getAttributeValue(SkillContext context) {
        // Value per stack times the count. For example, 0.05 per stack with 3 stacks gives 0.15,
        // and a source that is not a player gives 0.
        return this.getValue() * context.getSource().as(Player.class).map(this::getStacks).orElse(0);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The bit form uses a nullable effect adapter and segmented integer adapters, while NBT
        // and JSON use the plain integer adapter. readBits must read each field with the same
        // adapter and in the same order.
        Adapters.EFFECT.asNullable().writeBits(this.mobEffect, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.time, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.maxStacks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A missing effect reads as null, which leaves the talent unable to hold stacks; time and
        // maxStacks default to 0.
        this.mobEffect = Adapters.EFFECT.asNullable().readBits(buffer).orElse(null);
        this.time = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        this.maxStacks = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Each key is written only when its adapter yields a tag.
            Adapters.EFFECT.writeNbt(this.mobEffect).ifPresent(tag -> nbt.m_128365_("mobEffect", tag));
            Adapters.INT.writeNbt(this.time).ifPresent(tag -> nbt.m_128365_("time", tag));
            Adapters.INT.writeNbt(this.maxStacks).ifPresent(tag -> nbt.m_128365_("maxStacks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.mobEffect = Adapters.EFFECT.readNbt(nbt.m_128423_("mobEffect")).orElse(null);
        this.time = Adapters.INT.readNbt(nbt.m_128423_("time")).orElse(0);
        // A maxStacks of 0 makes addStack compute min(0, n) and so clear the effect.
        this.maxStacks = Adapters.INT.readNbt(nbt.m_128423_("maxStacks")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.EFFECT.writeJson(this.mobEffect).ifPresent(element -> json.add("mobEffect", element));
            Adapters.INT.writeJson(this.time).ifPresent(element -> json.add("time", element));
            Adapters.INT.writeJson(this.maxStacks).ifPresent(element -> json.add("maxStacks", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.mobEffect = Adapters.EFFECT.readJson(json.get("mobEffect")).orElse(null);
        this.time = Adapters.INT.readJson(json.get("time")).orElse(0);
        this.maxStacks = Adapters.INT.readJson(json.get("maxStacks")).orElse(0);
    }
}
