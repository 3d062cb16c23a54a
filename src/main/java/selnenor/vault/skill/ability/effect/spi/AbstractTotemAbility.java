/*
 * Places a totem block at the first free spot at or above the casting player and hands the new
 * TotemTileEntity the player, the caster-adjusted duration and radius, and the unchanged effect
 * value. The cast result delays the cooldown by that same adjusted duration, so the cooldown
 * begins as the totem's time ends. Subclasses only choose the block through getTotemBlock.
 * Duration, radius and effect value are serialized in that order; the bit form writes duration
 * with INT_SEGMENTED_7 while NBT and JSON use INT.
 */
package selnenor.vault.skill.ability.effect.spi;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.TotemTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.calc.TotemDurationHelper;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Base of the totem abilities: the player sets a totem down at their feet that works on what is
 * around it for the duration. The cooldown starts when the totem is gone.
 */
public abstract class AbstractTotemAbility extends InstantManaAbility {

    /**
     * Base totem lifetime in ticks, adjusted per caster at cast time.
     */
    private int durationTicks;
    /**
     * Base radius, adjusted per caster at cast time.
     */
    private float radius;
    /**
     * Passed to the totem unchanged; no helper scales it.
     */
    private float effectValue;

    /**
     * The first five arguments go to InstantManaAbility; the last three are kept here.
     */
    public AbstractTotemAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost,
                                int durationTicks, float radius, float effectValue) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.durationTicks = durationTicks;
        this.radius = radius;
        this.effectValue = effectValue;
    }

    /**
     * Leaves all three values at 0 until a read method fills them.
     */
    protected AbstractTotemAbility() {
    }

    public int getUnmodifiedDurationTicks() {
        return this.durationTicks;
    }

    public float getUnmodifiedRadius() {
        return this.radius;
    }

    public float getEffectValue() {
        return this.effectValue;
    }

    /**
     * The totem block this ability sets down.
     */
    protected abstract Block getTotemBlock();

    /**
     * The free spot a totem goes to for the player: their feet, or the first free block above
     * them within three blocks. Null when there is none.
     */
    @Nullable
    public static BlockPos findTotemSpot(ServerPlayer player) {
        // The search starts at the player's own block position.
        BlockPos feet = player.m_142538_();

        // Four positions are tried, feet first: with feet at y 64 the checks are y 64, 65, 66 and
        // 67.
        for (int up = 0; up <= 3; up++) {
            BlockPos pos = feet.m_6630_(up);

            if (player.f_19853_.m_8055_(pos).m_60795_()) {
                return pos;
            }
        }

        // With no spot found, doAction fails before anything is placed.
        return null;
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        // Only a ServerPlayer source can cast; any other source gets the fail result from orElse.
        return context.getSource().as(ServerPlayer.class).map(player -> {
            BlockPos spot = findTotemSpot(player);

            if (spot == null) {
                return ActionResult.fail();
            }

            ServerLevel level = (ServerLevel) player.f_19853_;
            // The duration is adjusted once and the same number both goes to the totem and sets
            // the cooldown delay, keeping the two in step.
            int duration = TotemDurationHelper.adjustTotemDurationTicksWithEffectDuration(player, this.durationTicks);
            // The radius given to the totem is the scaled one; the stored base stays as it was.
            float radius = AreaOfEffectHelper.adjustAreaOfEffect(player, this, this.radius);
            level.m_7731_(spot, this.getTotemBlock().m_49966_(), 3);
            // The block entity is read back after placement, because the placed block is what
            // creates it.
            BlockEntity tile = level.m_7702_(spot);

            // If the block at the spot carries no TotemTileEntity, the cast fails and no totem is
            // set up.
            if (!(tile instanceof TotemTileEntity totem)) {
                return ActionResult.fail();
            }

            totem.initialize(player.m_142081_(), duration, radius, this.effectValue);
            // With a duration of 200 the cooldown starts 200 ticks later; successCooldownDelayed
            // raises a duration of 0 or less to 1 tick.
            return ActionResult.successCooldownDelayed(duration);
        }).orElse(ActionResult.fail());
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The bit order duration, radius, effect value must match readBits; duration uses the
        // segmented int adapter on both sides.
        Adapters.INT_SEGMENTED_7.writeBits(this.durationTicks, buffer);
        Adapters.FLOAT.writeBits(this.radius, buffer);
        Adapters.FLOAT.writeBits(this.effectValue, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Reads mirror writeBits in order and adapter; unreadable values become 0.
        this.durationTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        this.radius = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.effectValue = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // If the parent yields no tag, none of the three fields is written.
            Adapters.INT.writeNbt(this.durationTicks).ifPresent(tag -> nbt.m_128365_("durationTicks", tag));
            Adapters.FLOAT.writeNbt(this.radius).ifPresent(tag -> nbt.m_128365_("radius", tag));
            Adapters.FLOAT.writeNbt(this.effectValue).ifPresent(tag -> nbt.m_128365_("effectValue", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Absent keys leave their fields at 0.
        this.durationTicks = Adapters.INT.readNbt(nbt.m_128423_("durationTicks")).orElse(0);
        this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0.0F);
        this.effectValue = Adapters.FLOAT.readNbt(nbt.m_128423_("effectValue")).orElse(0.0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            // Keys match those in readJson; a field is added only when its adapter produces an
            // element.
            Adapters.INT.writeJson(this.durationTicks).ifPresent(element -> json.add("durationTicks", element));
            Adapters.FLOAT.writeJson(this.radius).ifPresent(element -> json.add("radius", element));
            Adapters.FLOAT.writeJson(this.effectValue).ifPresent(element -> json.add("effectValue", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Missing keys give 0 for that field.
        this.durationTicks = Adapters.INT.readJson(json.get("durationTicks")).orElse(0);
        this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0.0F);
        this.effectValue = Adapters.FLOAT.readJson(json.get("effectValue")).orElse(0.0F);
    }
}
