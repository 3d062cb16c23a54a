/*
 * A jump ability that launches a server player upward to a scaled height and then holds them in a
 * hover for a scaled number of ticks. doAction turns the height into a launch speed and rise time,
 * grants HOVER launch gravity for the rise plus the hover, and launches the player. It also
 * records in a static map the game time when the hover begins. That map is keyed by player UUID
 * and shared by all instances; an entry blocks reactivation. The player tick handler ends the
 * gravity early on sneak and drops the entry once the player lands, swims or climbs; logout drops
 * it too.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.etching.MegaJumpEtchings;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.ability.LaunchGravity;
import selnenor.vault.skill.ability.PlayerLaunch;
import selnenor.vault.skill.ability.effect.spi.AbstractMegaJumpAbility;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.calc.EffectDurationHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "the_vault",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class HangtimeAbility extends AbstractMegaJumpAbility {

    private static final float TAKEOFF_SHOCKWAVE_RADIUS = 2.0f;
    private static final float TAKEOFF_SOUND_PITCH = 1.25f;
    /**
     * Holds the world game time at which each player's hover phase begins; an entry exists from
     * activation until the tick handler or logout removes it.
     */
    private static final Map<UUID, Long> HOVER_STARTS_AT_GAME_TIME = new HashMap<>();

    private int height;
    private int hoverTicks;

    public HangtimeAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, int height, int hoverTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.height = height;
        this.hoverTicks = hoverTicks;
    }

    /**
     * Leaves height and hoverTicks at 0 until one of the read methods fills them in.
     */
    public HangtimeAbility() {    }

    public int getUnmodifiedHeight() {
        return this.height;
    }

    public int getUnmodifiedHoverTicks() {
        return this.hoverTicks;
    }

    /**
     * The configured height is scaled by the area-of-effect helper and rounded, so it can come out
     * as 0.
     */
    public int getHeight(Player player) {
        return AreaOfEffectHelper.adjustAreaOfEffectRound(player, this, this.getUnmodifiedHeight());
    }

    /**
     * The configured hover ticks are scaled by the effect-duration helper and floored.
     */
    public int getHoverTicks(LivingEntity entity) {
        return EffectDurationHelper.adjustEffectDurationFloor(entity, this.getUnmodifiedHoverTicks());
    }

    /**
     * Forbids activation while a hover is still tracked for the player.
     */
    @Override
    protected boolean canDoAction(SkillContext context) {
        // Non-player sources get false, and the superclass check only runs when no hover is
        // tracked for the player.
        return context.getSource()
                .as(ServerPlayer.class)
                .map(player -> !HOVER_STARTS_AT_GAME_TIME.containsKey(player.m_142081_()) && super.canDoAction(context))
                .orElse(false);
    }

    @Override
    protected Ability.ActionResult doAction(SkillContext context) {
        return context.getSource()
                .as(ServerPlayer.class)
                .map(player -> {
                    // Clamped to at least 1 so a zero config or a scaling that rounds down still
                    // gives a real rise.
                    int height = Math.max(1, this.getHeight(player));
                    double launchSpeed = LaunchGravity.launchSpeedForRise(LaunchGravity.Mode.HOVER, height);
                    // The rise time is derived from the launch speed, so a higher height gives
                    // both a faster launch and more rise ticks.
                    int launchTicks = LaunchGravity.riseTicks(LaunchGravity.Mode.HOVER, launchSpeed);
                    int hoverTicks = this.getHoverTicks(player);

                    // Gravity lasts through the rise and the hover: for example, 10 rise ticks and
                    // 40 hover ticks give 50 ticks.
                    LaunchGravity.grant(player, LaunchGravity.Mode.HOVER, launchTicks + hoverTicks);
                    PlayerLaunch.launch(player, launchSpeed, 1.0D);

                    // The hover starts, in world game time, once the rise is over.
                    HOVER_STARTS_AT_GAME_TIME.put(player.m_142081_(), player.f_19853_.m_46467_() + launchTicks);
                    MegaJumpEtchings.onMegaJump(player);

                    // The cooldown delay is the same total as the gravity grant.
                    return Ability.ActionResult.successCooldownDelayed(launchTicks + hoverTicks);
                })
                .orElse(Ability.ActionResult.fail());
    }

    @Override
    protected void doParticles(SkillContext context) {
        context.getSource()
                .as(ServerPlayer.class)
                .ifPresent(player -> {
                    Vec3 takeoffPos = player.m_20182_();
                    // The takeoff shockwave only has a radius when the player leaves from the
                    // ground; an airborne takeoff sends radius 0.
                    float radius = player.m_20096_() ? TAKEOFF_SHOCKWAVE_RADIUS : 0.0F;
                    this.sendTakeoffLook(player, takeoffPos, radius);
                });
    }

    @Override
    protected void doSound(SkillContext context) {
        context.getSource()
                .as(ServerPlayer.class)
                .ifPresent(player -> {
                    // One call plays the sound to the player and the other plays it in the world
                    // at the player's position, both with the same volume and pitch.
                    player.m_6330_(ModSounds.MEGA_JUMP_SFX, SoundSource.PLAYERS, 0.3F, TAKEOFF_SOUND_PITCH);
                    player.f_19853_.m_6263_(
                            player,
                            player.m_20185_(),
                            player.m_20186_(),
                            player.m_20189_(),
                            ModSounds.MEGA_JUMP_SFX,
                            SoundSource.PLAYERS,
                            0.3F,
                            TAKEOFF_SOUND_PITCH
                    );
                });
    }

    /**
     * Sneaking once the hover has started removes the launch gravity effect early.
     * After the hover is over, being on the ground, in water or on a climbable
     * block clears the hover tracker.
     */
    @SubscribeEvent
    public static void dropOnSneakAndWaitForGround(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server-side players is handled, so each player is checked once per
        // tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        Long hoverStartsAt = HOVER_STARTS_AT_GAME_TIME.get(player.m_142081_());
        if (hoverStartsAt == null) {
            return;
        }

        boolean hovering = LaunchGravity.activeMode(player)
                .filter(mode -> mode == LaunchGravity.Mode.HOVER)
                .isPresent();

        if (hovering) {
            // For example, a launch at game time 1000 with 10 rise ticks stores 1010. Sneaking at
            // 1005 does nothing, and sneaking at 1010 or later removes the gravity.
            boolean timerCompleted = player.f_19853_.m_46467_() >= hoverStartsAt;
            if (player.m_6144_() && timerCompleted) {
                player.m_21195_(ModEffects.LAUNCH_GRAVITY);
            }
        } else if (player.m_20096_() || player.m_20069_() || player.m_6147_()) {
            HOVER_STARTS_AT_GAME_TIME.remove(player.m_142081_());
        }
    }

    @SubscribeEvent
    public static void forgetOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // This keeps an entry for a player who logs out mid-hover from staying in the shared map.
        HOVER_STARTS_AT_GAME_TIME.remove(event.getPlayer().m_142081_());
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // These fields follow the superclass fields, and readBits must read them in this same
        // order.
        Adapters.INT_SEGMENTED_3.writeBits(this.height, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.hoverTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A missing value throws here instead of defaulting, unlike the NBT and JSON readers.
        this.height = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.hoverTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.height).ifPresent(tag -> nbt.m_128365_("height", tag));
            Adapters.INT.writeNbt(this.hoverTicks).ifPresent(tag -> nbt.m_128365_("hoverTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Missing keys default to 0; doAction still clamps a zero height to 1.
        this.height = Adapters.INT.readNbt(nbt.m_128423_("height")).orElse(0);
        this.hoverTicks = Adapters.INT.readNbt(nbt.m_128423_("hoverTicks")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.height).ifPresent(element -> json.add("height", element));
            Adapters.INT.writeJson(this.hoverTicks).ifPresent(element -> json.add("hoverTicks", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // As with NBT, an absent height or hoverTicks member falls back to 0.
        this.height = Adapters.INT.readJson(json.get("height")).orElse(0);
        this.hoverTicks = Adapters.INT.readJson(json.get("hoverTicks")).orElse(0);
    }
}
