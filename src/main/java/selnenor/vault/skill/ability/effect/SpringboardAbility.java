/*
 * Lets a server player place a springboard entity that launches at a speed derived from a target
 * rise height and lasts for a set number of ticks. The stored height and lifetime are base values.
 * Each cast scales them for the caster through the area-of-effect and effect-duration helpers,
 * then clamps them before summoning. Both values are saved after the superclass fields in the bit,
 * NBT and JSON forms, so each reader must consume them in the same order as its writer.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.entity.entity.SpringboardEntity;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.ability.LaunchGravity;
import selnenor.vault.skill.ability.effect.spi.AbstractMegaJumpAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.calc.EffectDurationHelper;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class SpringboardAbility extends AbstractMegaJumpAbility {

    /**
     * The volume and pitch are shared by both sound calls in doSound, so the two stay identical.
     */
    private static final float PLACE_SOUND_VOLUME = 0.6F;
    private static final float PLACE_SOUND_PITCH = 1.3F;

    /**
     * The base rise before the area-of-effect adjustment. The getUnmodified accessors and the
     * serializers use this raw value.
     */
    private int height;
    /**
     * The base springboard lifetime in ticks before duration modifiers. It also sets the cooldown
     * delay in doAction.
     */
    private int lifetimeTicks;

    public SpringboardAbility(int unlockLevel, int learnPointCost, int regretPointCost,
                              int cooldownTicks, float manaCost, int height, int lifetimeTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.height = height;
        this.lifetimeTicks = lifetimeTicks;
    }

    /**
     * Leaves height and lifetime at 0 until one of the read methods fills them in.
     */
    public SpringboardAbility() {
    }

    public int getUnmodifiedHeight() {
        return this.height;
    }

    public int getUnmodifiedLifetimeTicks() {
        return this.lifetimeTicks;
    }

    public int getHeight(Player player) {
        // Uses the area-of-effect helper with rounding, so the caster's area bonuses raise the
        // launch height.
        return AreaOfEffectHelper.adjustAreaOfEffectRound(player, this, this.getUnmodifiedHeight());
    }

    public int getLifetimeTicks(LivingEntity entity) {
        // Duration modifiers are applied with flooring, so a fractional result is cut down to a
        // whole tick.
        return EffectDurationHelper.adjustEffectDurationFloor(entity, this.getUnmodifiedLifetimeTicks());
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        return context.getSource().as(ServerPlayer.class).map(player -> {
            // Clamped to at least 1, so a 0 read from missing data still gives a springboard that
            // exists for one tick and a positive cooldown delay.
            int lifetimeTicks = Math.max(1, this.getLifetimeTicks(player));
            // The adjusted height is also clamped to at least 1 block, then turned into an initial
            // launch speed by LaunchGravity in FLOATY_APEX mode.
            double launchSpeed = LaunchGravity.launchSpeedForRise(LaunchGravity.Mode.FLOATY_APEX, Math.max(1, this.getHeight(player)));
            SpringboardEntity.summon(player, launchSpeed, lifetimeTicks);
            // The cooldown delay reuses the same clamped lifetime that was passed to the
            // springboard. A source that is not a ServerPlayer falls through to fail.
            return ActionResult.successCooldownDelayed(lifetimeTicks);
        }).orElse(ActionResult.fail());
    }

    /**
     * Intentionally empty: this ability shows no cast particles.
     */
    @Override
    protected void doParticles(SkillContext context) {
    }

    @Override
    protected void doSound(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(player -> {
            player.m_6330_(ModSounds.SPRINGBOARD_PLACE, SoundSource.PLAYERS, PLACE_SOUND_VOLUME, PLACE_SOUND_PITCH);
            player.f_19853_.m_6263_(player, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    ModSounds.SPRINGBOARD_PLACE, SoundSource.PLAYERS, PLACE_SOUND_VOLUME, PLACE_SOUND_PITCH);
        });
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Write order must match readBits: height through the 3-segment adapter, then lifetime
        // through the 7-segment adapter.
        Adapters.INT_SEGMENTED_3.writeBits(this.height, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.lifetimeTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // orElseThrow makes an unreadable field abort the whole read instead of defaulting.
        this.height = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.lifetimeTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.height).ifPresent(tag -> nbt.m_128365_("height", tag));
            Adapters.INT.writeNbt(this.lifetimeTicks).ifPresent(tag -> nbt.m_128365_("lifetimeTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Missing NBT keys default to 0, which doAction later clamps to 1.
        this.height = Adapters.INT.readNbt(nbt.m_128423_("height")).orElse(0);
        this.lifetimeTicks = Adapters.INT.readNbt(nbt.m_128423_("lifetimeTicks")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.height).ifPresent(element -> json.add("height", element));
            Adapters.INT.writeJson(this.lifetimeTicks).ifPresent(element -> json.add("lifetimeTicks", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Missing JSON keys default to 0, the same as for NBT.
        this.height = Adapters.INT.readJson(json.get("height")).orElse(0);
        this.lifetimeTicks = Adapters.INT.readJson(json.get("lifetimeTicks")).orElse(0);
    }
}
