/*
 * Places an earthquake landmine block instead of shaking the ground directly. doAction finds the
 * ground under the cast point and sets the landmine in the empty block just above it, with
 * IZonedWorld bypass on. It then gives the new block entity the caster, this ability and a
 * duration adjusted by the caster's effect-duration modifiers. Any failed step returns a failed
 * result, and a placed block without the expected block entity is removed again. Distance falloff
 * is replaced by a flat multiplier, and durationTicks is serialized after the parent fields.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.block.entity.LandmineBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.skill.ability.effect.spi.AbstractEarthquakeAbility;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.EffectDurationHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class EarthquakeLandmineAbility extends AbstractEarthquakeAbility {
    /**
     * Base landmine lifetime in ticks before duration modifiers; defaults to 1200 when NBT or JSON
     * omits it.
     */
    private int durationTicks;

    public EarthquakeLandmineAbility(
            int unlockLevel,
            int learnPointCost,
            int regretPointCost,
            int cooldownTicks,
            float manaCost,
            float radius,
            float percentAttackDamageDealt,
            float knockbackStrengthMultiplier,
            int durationTicks,
            float blockDestructionChance,
            float blockReplacementChance
    ) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, radius,
                percentAttackDamageDealt, knockbackStrengthMultiplier, blockDestructionChance, blockReplacementChance);
        this.durationTicks = durationTicks;
    }

    /**
     * Leaves durationTicks at 0 until a read method fills it.
     */
    public EarthquakeLandmineAbility() {
    }

    public int getUnmodifiedDurationTicks() {
        return this.durationTicks;
    }

    public int getDurationTicks(LivingEntity player) {
        // Floor-adjusts the base duration with the caster's effect-duration modifiers; doAction
        // passes the result to the landmine at placement.
        return EffectDurationHelper.adjustEffectDurationFloor(player, this.getUnmodifiedDurationTicks());
    }

    @Override
    protected float getDamageModifier(float radius, float dist) {
        return 1.25F; // Static 25% bonus damage, fully independent of distance from blast center
    }

    @Override
    protected Ability.ActionResult doAction(SkillContext context) {
        return context.getSource().as(ServerPlayer.class).map(player -> {
            if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(player)) {
                player.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
                return ActionResult.fail();
            }

            Vec3 pos = context.getSource().getPos().orElse(player.m_20182_());
            // The ground search starts at the block that contains the cast position.
            BlockPos groundPos = this.findGroundLevel(player.f_19853_, new BlockPos(pos));
            // Null means the upward search reached the build limit without finding an empty block.
            if (groundPos == null) {
                return ActionResult.fail();
            }

            // Place the landmine one block above the ground level
            BlockPos landminePos = groundPos.m_7494_();

            // Check for obstruction
            if (!player.f_19853_.m_46859_(landminePos)) {
                // The mine only goes into an empty block; nothing is replaced.
                return ActionResult.fail();
            }

            BlockState landmineState = ModBlocks.LANDMINE.m_49966_();
            // A one-element array lets the lambda report whether the block was set.
            boolean[] placed = {false};
            // Placement runs inside IZonedWorld.runWithBypass with the flag true.
            IZonedWorld.runWithBypass(player.f_19853_, true, () -> {
                // Flag 3 is the usual block-update plus send-to-clients combination.
                placed[0] = player.f_19853_.m_7731_(landminePos, landmineState, 3);
            });

            if (!placed[0]) {
                return ActionResult.fail();
            }

            BlockEntity blockEntity = player.f_19853_.m_7702_(landminePos);
            if (blockEntity instanceof LandmineBlockEntity landmine) {
                // The landmine gets the caster, this ability and the adjusted duration, and the
                // cooldown starts at once rather than being delayed.
                landmine.initialize(player, this, this.getDurationTicks(player));
                return ActionResult.successCooldownImmediate();
            }

            // Cleanup if the placed block has no landmine block entity
            IZonedWorld.runWithBypass(player.f_19853_, true, () -> {
                // Removal runs under the same bypass as the placement.
                player.f_19853_.m_7471_(landminePos, false);
            });
            return ActionResult.fail();
        }).orElse(ActionResult.fail());
    }

    /**
     * Example: a cast point at y=70 in open air above ground whose top solid block is y=64 stops
     * the first loop at y=65; the second loop does nothing because 65 is empty, and 64 is
     * returned, so the mine goes at 65. From inside stone at y=60 with air at y=65, the first loop
     * stays put and the second climbs to 65.
     */
    private BlockPos findGroundLevel(Level level, BlockPos startPos) {
        BlockPos checkPos = startPos;

        // Move down while the block below is air
        while (checkPos.m_123342_() > level.m_141937_() && level.m_46859_(checkPos.m_7495_())) {
            checkPos = checkPos.m_7495_();
        }

        // Move up if buried
        while (checkPos.m_123342_() < level.m_151558_() && !level.m_46859_(checkPos)) {
            checkPos = checkPos.m_7494_();
        }

        if (checkPos.m_123342_() >= level.m_151558_()) {
            return null; // No air pocket found within max height
        }

        // Step down one to the solid ground block
        return checkPos.m_7495_();
    }

    @Override
    protected void doSound(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(player -> {
            Vec3 pos = context.getSource().getPos().orElse(player.m_20182_());
            // The level sound excludes the caster, who gets the notify sound on the next line;
            // both play at 0.8 volume and pitch.
            player.f_19853_.m_6263_(player, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_12449_, SoundSource.PLAYERS, 0.8f, 0.8f);
            player.m_6330_(SoundEvents.f_12449_, SoundSource.PLAYERS, 0.8f, 0.8f);
        });
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Order must match readBits: parent fields first, then durationTicks.
        super.writeBits(buffer);
        Adapters.INT.writeBits(this.durationTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.durationTicks = Adapters.INT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.durationTicks).ifPresent(tag -> nbt.m_128365_("durationTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // 1200 ticks is the fallback when the key is absent.
        this.durationTicks = Adapters.INT.readNbt(nbt.m_128423_("durationTicks")).orElse(1200);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.durationTicks).ifPresent(element -> json.add("durationTicks", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.durationTicks = Adapters.INT.readJson(json.get("durationTicks")).orElse(1200);
    }
}
