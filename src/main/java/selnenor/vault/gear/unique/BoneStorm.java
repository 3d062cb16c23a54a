/*
 * Keeps a short-lived ring of bones orbiting a player and turns the ring into hits. Each block
 * appends an expiry time to a long array in the player's persistent data. The bone storm effect is
 * rewritten alongside that array, so its level equals the bone count minus one, which bonesOf
 * reads back. Every server tick, the player handler prunes expired entries, recomputes each live
 * bone's position on the shared ring and damages mobs whose widened hitbox a bone has just
 * entered. It then sends the touch points to clients and plays one strike sound.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.BoneStormStrikeMessage;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.util.AnimationTicks;
import selnenor.vault.util.damage.AreaBurstDamage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Bone Storm</b> — each block adds a bone that orbits the carrier, up to six.
 * A bone that enters a mob's hitbox strikes it for a share of the carrier's attack
 * damage.
 *
 * <p>Bones <b>decay</b>: each carries its own expiry game time on the carrier's
 * persistent data, and the bone storm effect instance mirrors how many are still
 * alive. The bones orbit on {@link #BONE_RING}.
 */
@Mod.EventBusSubscriber
public final class BoneStorm {

    /** The most bones orbiting at once. */
    public static final int MAX_BONES = 6;

    /** How long a bone lasts after being added, in seconds. */
    public static final int BONE_SECONDS = 8;

    /** The orbit the bones follow around the carrier. */
    public static final OrbitRing BONE_RING = new OrbitRing(0.12, 1.15, 36);

    /** How far a bone reaches into a hitbox, in blocks. */
    private static final double BONE_REACH_BLOCKS = 0.25;

    /** Bone lifetime in ticks: {@link #BONE_SECONDS} seconds. */
    private static final int BONE_TICKS = 160;

    /** Duration of the effect instance that mirrors the bone count. */
    private static final int STORM_HOLD_TICKS = BONE_TICKS;

    /** Persistent-data key holding the bones' expiry game times as a long array. */
    private static final String BONE_EXPIRY_TICKS_KEY = "the_vault:bone_storm_bone_expiry_ticks";

    private static final float JOIN_SOUND_VOLUME = 0.7F;

    /** Pitch base; each bone raises it by {@link #JOIN_SOUND_PITCH_PER_BONE}. */
    private static final float JOIN_SOUND_BASE_PITCH = 0.9F;

    /**
     * Example: the pitch is 0.9 + 0.08 × count, so one bone plays at 0.98 and six play at 1.38.
     */
    private static final float JOIN_SOUND_PITCH_PER_BONE = 0.08F;

    /** Played when the sixth bone completes the storm. */
    private static final float FULL_STORM_LAUGH_VOLUME = 0.9F;

    private static final float FULL_STORM_LAUGH_PITCH = 1.4F;

    private static final float STRIKE_SOUND_VOLUME = 0.5F;

    private static final float STRIKE_SOUND_PITCH = 1.6F;

    private BoneStorm() {
    }

    /**
     * Returns the storm's current bone count, as shown by its effect.
     */
    public static int bonesOf(LivingEntity holder) {
        MobEffectInstance storm = holder.m_21124_(ModEffects.BONE_STORM);
        // The effect level is stored as count minus one, so level 2 reads as three bones; the
        // result is capped at six whatever level the effect carries.
        return storm == null ? 0 : Math.min(MAX_BONES, storm.m_19564_() + 1);
    }

    /**
     * Adds a fresh bone after a block. Expired bones are dropped on the same read, and
     * once six are orbiting a new one replaces the oldest. The join sound rises in pitch
     * with the bone count.
     */
    public static void addBoneOnBlock(ServerPlayer player, AttributeSnapshot snapshot) {
        // Without a positive grant, a block adds nothing and plays no sound.
        if (StrongestCopy.of(snapshot, ModGearAttributes.BONE_STORM) <= 0.0F) return;

        long now = player.f_8924_.m_129921_();
        // Reading through liveBones first means expired entries never take a slot or count toward
        // the cap.
        long[] bones = liveBones(storedBones(player), now);
        long[] grown;
        if (bones.length < MAX_BONES) {
            grown = Arrays.copyOf(bones, bones.length + 1);
        } else {
            // The array is ordered oldest first because new expiries are always appended at the
            // current time. Copying indices 1 to 6 drops index 0 and leaves a zero in the last
            // slot, which the next line overwrites.
            grown = Arrays.copyOfRange(bones, 1, bones.length + 1); // drop the oldest
        }
        // Example: a block at time 1000 stores expiry 1160, so the bone lives 160 ticks.
        grown[grown.length - 1] = now + BONE_TICKS;
        storeBones(player, grown);

        player.f_19853_.m_6269_(null, player, ModSounds.BONE_STORM_JOIN, SoundSource.PLAYERS,
                JOIN_SOUND_VOLUME, JOIN_SOUND_BASE_PITCH + JOIN_SOUND_PITCH_PER_BONE * grown.length);

        // The laugh plays only on the block that first reaches six; replacing a bone in a full
        // storm keeps the count at six and stays silent.
        if (grown.length == MAX_BONES && bones.length < MAX_BONES) {
            player.f_19853_.m_6269_(null, player, ModSounds.BONE_STORM_FULL, SoundSource.PLAYERS,
                    FULL_STORM_LAUGH_VOLUME, FULL_STORM_LAUGH_PITCH);
        }
    }

    /**
     * Each tick, drops expired bones and strikes the mobs the live bones touch. The
     * effect instance is rewritten only when the live count changes.
     */
    @SubscribeEvent
    public static void strikeWhatTheBonesTouch(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Players without the effect are skipped cheaply; any leftover stored expiries are
        // filtered on their next block.
        if (!player.m_21023_(ModEffects.BONE_STORM)) return;

        long[] stored = storedBones(player);
        long[] bones = liveBones(stored, player.f_8924_.m_129921_());
        // The grant is read again each tick, so losing it clears the storm at once instead of
        // waiting for the bones to decay.
        float share = StrongestCopy.of(player, ModGearAttributes.BONE_STORM);
        if (share <= 0.0F) { // no grant left: clear the storm
            storeBones(player, new long[0]);
            return;
        }
        // Rewriting only on a change keeps the effect from being removed and re-added every tick.
        // Each rewrite restarts the effect's duration, which always outlasts the stored bones,
        // since none expires more than BONE_TICKS after the write.
        if (bones.length != stored.length) storeBones(player, bones);
        if (bones.length > 0) {
            // Example: 10 attack damage and a 0.3 share deal 3 per touch.
            strikeTouchedMobs(player, bones.length, (float) player.m_21133_(Attributes.f_22281_) * share);
        }
    }

    /**
     * Strikes are gathered first and dealt in one batch, with struck and touchPoints kept
     * parallel: one entry for each time a bone enters a mob.
     */
    private static void strikeTouchedMobs(ServerPlayer player, int bones, float damagePerTouch) {
        Vec3 feet = player.m_20182_();
        double holderHeight = player.m_20206_();
        // Only mobs overlapping the ring's box are tested against individual bones.
        List<Mob> nearRing = AreaBurstDamage.mobsIn(player.m_183503_(), ringBox(feet, holderHeight),
                DamageSource.m_19344_(player));
        if (nearRing.isEmpty()) return;

        long gameTime = player.f_19853_.m_46467_();
        List<Mob> struck = new ArrayList<>();
        List<Vec3> touchPoints = new ArrayList<>();
        for (int bone = 0; bone < bones; bone++) {
            // Each bone's angle depends on the level's game time, the bone's index and the bone
            // count, so the same call one tick earlier gives where the bone was last tick.
            Vec3 boneNow = BONE_RING.pointAround(feet, holderHeight,
                    BONE_RING.angleOf(AnimationTicks.of(gameTime, 0.0F), bone, bones));
            Vec3 boneLastTick = BONE_RING.pointAround(feet, holderHeight,
                    BONE_RING.angleOf(AnimationTicks.of(gameTime - 1, 0.0F), bone, bones));
            for (Mob mob : nearRing) {
                AABB touchBox = mob.m_142469_().m_82400_(BONE_REACH_BLOCKS);
                // entered, not merely standing inside: a bone carried by the spin clubs once per pass
                if (touchBox.m_82390_(boneNow) && !touchBox.m_82390_(boneLastTick)) {
                    struck.add(mob);
                    touchPoints.add(boneNow);
                }
            }
        }
        // With no entries there is no damage, no packet and no sound this tick.
        if (struck.isEmpty()) return;

        AreaBurstDamage.hitUnboosted(player, struck, damagePerTouch);
        ModNetwork.sendTrackingAndSelf(new BoneStormStrikeMessage(touchPoints), player);
        // Several touches in one tick still play a single sound, placed at the first touch.
        Vec3 firstTouch = touchPoints.get(0);
        player.f_19853_.m_6263_(null, firstTouch.f_82479_, firstTouch.f_82480_, firstTouch.f_82481_,
                ModSounds.BONE_STORM_STRIKE, SoundSource.PLAYERS, STRIKE_SOUND_VOLUME, STRIKE_SOUND_PITCH);
    }

    /** The box around the ring, widened by a bone's reach — cheap early reject. */
    private static AABB ringBox(Vec3 feet, double holderHeight) {
        // The box reaches the ring radius plus a bone's reach sideways, and a bone's reach above
        // and below the ring's height, taken as a share of the holder's height above the feet.
        double horizontalReach = BONE_RING.radius() + BONE_REACH_BLOCKS;
        double boneHeight = feet.f_82480_ + holderHeight * BONE_RING.heightShare();
        return new AABB(feet.f_82479_ - horizontalReach, boneHeight - BONE_REACH_BLOCKS,
                feet.f_82481_ - horizontalReach, feet.f_82479_ + horizontalReach,
                boneHeight + BONE_REACH_BLOCKS, feet.f_82481_ + horizontalReach);
    }

    private static long[] storedBones(ServerPlayer player) {
        // A missing key reads as an empty array, so a player who never blocked has no bones.
        return player.getPersistentData().m_128467_(BONE_EXPIRY_TICKS_KEY);
    }

    private static long[] liveBones(long[] stored, long now) {
        // Keeps only expiries inside the window from just after now to one lifetime ahead; entries
        // outside it, past or future, are dropped.
        return java.util.Arrays.stream(stored).filter(expiry -> expiry > now && expiry <= now + BONE_TICKS).toArray();
    }

    /** Empty clears both the stored bones and the effect. */
    private static void storeBones(ServerPlayer player, long[] bones) {
        CompoundTag playerData = player.getPersistentData();
        // Removing the effect first lets the new instance apply its level and duration as given,
        // even when the count drops.
        player.m_21195_(ModEffects.BONE_STORM);
        if (bones.length == 0) {
            playerData.m_128473_(BONE_EXPIRY_TICKS_KEY);
            return;
        }
        playerData.m_128388_(BONE_EXPIRY_TICKS_KEY, bones);
        // The level is count minus one, matching bonesOf; the flags hide particles and keep the
        // icon visible.
        player.m_7292_(new MobEffectInstance(ModEffects.BONE_STORM, STORM_HOLD_TICKS,
                bones.length - 1, false, false, true));
    }
}
