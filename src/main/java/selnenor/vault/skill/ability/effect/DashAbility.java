/*
 * A mana ability that launches a server player along their look direction with its middle
 * component zeroed, so the dash stays flat. Speed grows with extraRadius. doAction builds the
 * motion, and doSound plays MEGA_JUMP_SFX for the player. The bit, NBT and JSON codecs each call
 * the parent first and then handle extraRadius, which falls back to 0 wherever it is absent.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import selnenor.vault.init.ModSounds;

/**
 * The player dashes the way they look, along the ground: the further the dash, the faster.
 */
public class DashAbility extends InstantManaAbility {

    /**
     * Each point adds 0.25 to the dash speed. The no-argument constructor leaves it at 0 until one
     * of the read methods sets it.
     */
    private int extraRadius;

    public DashAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, int extraRadius) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.extraRadius = extraRadius;
    }

    public DashAbility() {
    }

    public int getExtraRadius() {
        return this.extraRadius;
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        // Only a ServerPlayer source can dash; any other source fails.
        return context.getSource().as(ServerPlayer.class).map(player -> {
            Vec3 look = player.m_20154_();
            // The middle component is zeroed so that looking up or down does not tilt the dash.
            Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);

            // When the player looks almost straight up or down, the flat direction is nearly zero,
            // so the ability fails rather than scaling it.
            if (flat.m_82553_() < 1.0E-4) {
                return ActionResult.fail();
            }

            // For example, an extraRadius of 0 gives a speed of 1.0, 2 gives 1.5 and 4 gives 2.0.
            double speed = 1.0 + this.extraRadius * 0.25;
            Vec3 motion = flat.m_82541_().m_82490_(speed);
            // The middle component of the new motion is the player's present one or 0.2, whichever
            // is larger.
            player.m_20334_(motion.f_82479_, Math.max(player.m_20184_().f_82480_, 0.2), motion.f_82481_);
            player.f_19864_ = true;
            return ActionResult.successCooldownImmediate();
        }).orElse(ActionResult.fail());
    }

    @Override
    protected void doSound(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(player ->
                player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        ModSounds.MEGA_JUMP_SFX, SoundSource.PLAYERS, 0.3F, 1.5F));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The parent's bits come first, and readBits reads in the same order, so extraRadius must
        // stay after them.
        super.writeBits(buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.extraRadius, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // If the buffer yields no value, extraRadius falls back to 0.
        this.extraRadius = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // extraRadius is added only when the parent produced a tag; otherwise the result stays
        // empty.
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.extraRadius).ifPresent(tag -> nbt.m_128365_("extraRadius", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A missing "extraRadius" key reads as 0.
        this.extraRadius = Adapters.INT.readNbt(nbt.m_128423_("extraRadius")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.extraRadius).ifPresent(element -> json.add("extraRadius", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // As with NBT, an absent "extraRadius" entry gives 0.
        this.extraRadius = Adapters.INT.readJson(json.get("extraRadius")).orElse(0);
    }
}
