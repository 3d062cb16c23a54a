/*
 * Runs the local player's wall grip at most once per player tick, from static state shared across
 * calls: the jump and airborne flags from the last handled tick, the grip flag and wall, and the
 * wall and block plane of the last kick. tick sorts each handled tick into grounded, beside no
 * wall, kick or climb, and reports grips, kicks and held glides with ServerboundWallGripMessage.
 * Wall probes cut the body box into lower and upper halves and count a side only when both halves
 * collide a short step out. claimsTheJumpKey reads the same state to say whether the grip owns the
 * jump key right now.
 */
package selnenor.vault.client;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.ServerboundWallGripMessage;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The client side of the wall grip, driven on the local player.
 *
 * <p>Held jump + facing a wall = climb. A fresh jump in the air while not facing the wall = wall kick,
 * once per wall plane until the player touches ground, liquid or a ladder.
 */
@OnlyIn(Dist.CLIENT)
public final class WallGripClient {

    /** How far beside the body a wall still counts as touched. */
    private static final double WALL_REACH = 0.15;

    /** Horizontal offset from the player to the wall block whose sound a kick plays. */
    private static final double WALL_BLOCK_DISTANCE = 0.5;
    /** Height above the feet of the wall block whose sound a kick plays. */
    private static final double WALL_BLOCK_HEIGHT = 0.9;

    /** Upward speed while climbing, in blocks per tick. Crouching holds the grip in place instead. */
    private static final double CLIMB_SPEED = 0.3;
    /** Horizontal push into the wall that keeps the grip in contact. */
    private static final double PULL_TOWARDS_THE_WALL = 0.03;

    /**
     * Upward speed a kick sets outright, and horizontal speed it adds straight away from the wall.
     */
    private static final double KICK_UP = 0.52;
    private static final double KICK_AWAY = 0.38;
    /** Share of the horizontal speed along the wall that a kick keeps. */
    private static final double KICK_KEPT_ALONG_THE_WALL = 0.6;

    /**
     * A top-out raises upward speed to at least TOP_OUT_UP and adds TOP_OUT_FORWARD toward the
     * gripped wall.
     */
    private static final double TOP_OUT_UP = 0.42;
    private static final double TOP_OUT_FORWARD = 0.15;

    private static final float GRIP_SOUND_VOLUME = 0.4F;
    private static final float KICK_SOUND_VOLUME = 0.7F;

    /**
     * While gliding with jump held, GRAB_ARMED is re-sent every this many handled ticks.
     */
    private static final int TICKS_BETWEEN_ARMING_THE_GRAB = 10;

    /** Trimmed from the bottom and top of the body box before probing for walls. */
    private static final double BODY_INSET = 0.1;
    /**
     * Threshold on the facing value in tick: at or above it with jump held climbs, below it a
     * fresh press can kick.
     */
    private static final double FACING_SHARE_THAT_GRIPS = 0.5;

    /** The player tick the grip was last handled on. */
    private static int lastHandledPlayerTick = -1;
    /**
     * Both values are kept from the previous handled tick, so a fresh press and a take-off from
     * the ground can be told apart.
     */
    private static boolean jumpWasHeld;
    private static boolean wasAirborne;
    /**
     * Rises on the first climb tick and falls on any tick without a climb; only the rising edge
     * sends GRIPPED and plays the grip sound.
     */
    private static boolean gripping;
    /**
     * Written on every climb tick and read by hopOverTheTop after the wall is no longer touched.
     */
    @Nullable
    private static Direction grippedWall;
    /** The direction of the wall the last kick was off. */
    @Nullable
    private static Direction lastKickedWall;
    /**
     * The block plane the last kick was off, so the same wall cannot be kicked again in the same flight.
     */
    private static int lastKickedPlane;

    private WallGripClient() {}

    /**
     * Whether the grip was handled this tick or the last one and the player is free in the air against a
     * wall, so the jump key belongs to the grip.
     */
    public static boolean claimsTheJumpKey(final LocalPlayer player) {
        // False when more than one tick has passed since the last handled tick, or when the
        // counter is behind the stored value, so the claim never rests on old state.
        if (player.f_19797_ - WallGripClient.lastHandledPlayerTick > 1 || player.f_19797_ < WallGripClient.lastHandledPlayerTick) {
            return false;
        }

        return LocalPlayerMovement.isFreeInTheAir(player) && WallGripClient.touchedWall(player) != null;
    }

    public static void tick(final Player wearer) {
        // Only the client's own player is handled; a call for any other player changes nothing.
        if (!(wearer instanceof LocalPlayer player) || player != Minecraft.m_91087_().f_91074_) {
            return;
        }
        // A second call in the same player tick returns here, so the state above is updated once
        // per tick.
        if (player.f_19797_ == WallGripClient.lastHandledPlayerTick) {
            return;
        }

        WallGripClient.lastHandledPlayerTick = player.f_19797_;
        final boolean airborne = LocalPlayerMovement.isFreeInTheAir(player);
        final boolean jumpHeld = player.f_108618_.f_108572_;
        final boolean freshPress = jumpHeld && !WallGripClient.jumpWasHeld;
        // Read before wasAirborne is overwritten: a jump from the ground makes this tick airborne,
        // but the previous tick was not, so that jump cannot become a kick.
        final boolean airborneBeforeThePress = WallGripClient.wasAirborne;
        WallGripClient.jumpWasHeld = jumpHeld;
        WallGripClient.wasAirborne = airborne;
        // Called on every handled tick, grounded or not, so its counter resets as soon as the
        // glide or the jump key ends.
        WallGripClient.keepTheGrabArmedWhileGliding(player, jumpHeld);

        if (!airborne) {
            WallGripClient.gripping = false;
            // Only these contacts re-open every wall for kicking; other non-airborne ticks keep
            // the last kick's lockout.
            if (LocalPlayerMovement.touchesGroundLiquidOrLadder(player)) {
                WallGripClient.lastKickedWall = null;
            }
            return;
        }

        final Direction wall = WallGripClient.touchedWall(player);
        if (wall == null) {
            // The wall vanished under a held climb, meaning the player reached its top, so they
            // are pushed over the lip instead of dropping.
            if (WallGripClient.gripping && jumpHeld) {
                WallGripClient.hopOverTheTop(player);
            }
            WallGripClient.gripping = false;
            return;
        }

        /*
         * How much the player looks at the wall: looking at it climbs, looking away kicks off it.
         */
        final Vec3 look = player.m_20154_();
        // The look vector dotted with the wall's unit direction: looking straight at the wall
        // gives 1, looking along it gives 0 and looking away gives -1, so the 0.5 threshold splits
        // climbing from kicking.
        final double facingTheWall = look.f_82479_ * wall.m_122429_() + look.f_82481_ * wall.m_122431_();

        // A kick needs a new key press in mid-air that was already airborne, no m_21255_ state,
        // the player looking away, and a wall or plane other than the last one kicked.
        if (freshPress
            && airborneBeforeThePress
            && !player.m_21255_()
            && facingTheWall < WallGripClient.FACING_SHARE_THAT_GRIPS
            && WallGripClient.isNewWall(player, wall)) {
            WallGripClient.kickOff(player, wall);
            // Returning here keeps the climb branch from overriding the kick's motion on the same
            // tick.
            return;
        }

        if (jumpHeld && facingTheWall >= WallGripClient.FACING_SHARE_THAT_GRIPS) {
            WallGripClient.climb(player, wall);
        } else {
            WallGripClient.gripping = false;
        }
    }

    /**
     * Ticks since the grab was last announced to the server while gliding with jump held.
     */
    private static int ticksSinceGrabWasArmed = WallGripClient.TICKS_BETWEEN_ARMING_THE_GRAB;

    private static void keepTheGrabArmedWhileGliding(final LocalPlayer player, final boolean jumpHeld) {
        if (!player.m_21255_() || !jumpHeld) {
            // The counter is reset to the full interval, so the next glide with jump held sends
            // GRAB_ARMED on its first tick and then every ten ticks.
            WallGripClient.ticksSinceGrabWasArmed = WallGripClient.TICKS_BETWEEN_ARMING_THE_GRAB;
            return;
        }

        WallGripClient.ticksSinceGrabWasArmed++;
        if (WallGripClient.ticksSinceGrabWasArmed >= WallGripClient.TICKS_BETWEEN_ARMING_THE_GRAB) {
            WallGripClient.ticksSinceGrabWasArmed = 0;
            ModNetwork.sendToServer(new ServerboundWallGripMessage(ServerboundWallGripMessage.Kind.GRAB_ARMED));
        }
    }

    private static void climb(final LocalPlayer player, final Direction wall) {
        // With m_21255_ true, m_36321_ runs before the climb motion is applied.
        if (player.m_21255_()) {
            player.m_36321_();
        }

        if (!WallGripClient.gripping) {
            WallGripClient.gripping = true;
            ModNetwork.sendToServer(new ServerboundWallGripMessage(ServerboundWallGripMessage.Kind.GRIPPED));
            player.f_19853_.m_7785_(
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                ModSounds.WALL_GRIP,
                SoundSource.PLAYERS,
                WallGripClient.GRIP_SOUND_VOLUME,
                1.0F,
                false
            );
        }
        WallGripClient.grippedWall = wall;

        // Vertical speed is set outright rather than added: 0.3 when climbing, or 0 while m_6144_
        // holds, which pins the player in place.
        final double climbSpeed = player.m_6144_() ? 0.0 : WallGripClient.CLIMB_SPEED;
        final Vec3 motion = player.m_20184_();
        // Horizontal speed is kept, with a 0.03 nudge toward the wall each tick so the probe keeps
        // finding it.
        player.m_20334_(
            motion.f_82479_ + wall.m_122429_() * WallGripClient.PULL_TOWARDS_THE_WALL,
            climbSpeed,
            motion.f_82481_ + wall.m_122431_() * WallGripClient.PULL_TOWARDS_THE_WALL
        );
        player.m_183634_();
    }

    /**
     * Climbing the last block is not landing on it. Once the upper body is above the wall there is nothing
     * left to grip, so convert the climb into an arc over the lip, forward and up.
     */
    private static void hopOverTheTop(final LocalPlayer player) {
        // touchedWall has already found no wall touching both halves; a top-out also needs the
        // lower half still against the gripped wall, which is the lip. Otherwise the player has
        // slid off sideways and gets no boost.
        if (WallGripClient.grippedWall == null
            || !WallGripClient.blocks(player, WallGripClient.lowerBody(WallGripClient.sidesOf(player)), WallGripClient.grippedWall)) {
            return;
        }

        final Vec3 motion = player.m_20184_();
        // The max keeps a faster rise from being slowed by the boost.
        player.m_20334_(
            motion.f_82479_ + WallGripClient.grippedWall.m_122429_() * WallGripClient.TOP_OUT_FORWARD,
            Math.max(motion.f_82480_, WallGripClient.TOP_OUT_UP),
            motion.f_82481_ + WallGripClient.grippedWall.m_122431_() * WallGripClient.TOP_OUT_FORWARD
        );
    }

    private static void kickOff(final LocalPlayer player, final Direction wall) {
        final Vec3 motion = player.m_20184_();
        // The kick removes the horizontal speed component into or out of the wall, keeps 60% of
        // the rest and adds a fixed push away. For an EAST wall and horizontal speed (0.2, 0.3):
        // away is (-1, 0), the part along the wall is (0, 0.3), scaled to (0, 0.18), so the result
        // is (-0.38, 0.52, 0.18).
        final Vec3 away = new Vec3(-wall.m_122429_(), 0.0, -wall.m_122431_());
        final Vec3 horizontal = new Vec3(motion.f_82479_, 0.0, motion.f_82481_);
        final Vec3 alongTheWall = horizontal.m_82546_(away.m_82490_(horizontal.m_82526_(away)))
            .m_82490_(WallGripClient.KICK_KEPT_ALONG_THE_WALL);
        final Vec3 push = alongTheWall.m_82549_(away.m_82490_(WallGripClient.KICK_AWAY));

        player.m_20334_(push.f_82479_, WallGripClient.KICK_UP, push.f_82481_);
        player.m_183634_();

        WallGripClient.gripping = false;
        WallGripClient.lastKickedWall = wall;
        // Storing the plane next to the wall blocks a second kick off the same face, while a
        // parallel wall one block away still counts as new.
        WallGripClient.lastKickedPlane = WallGripClient.planeOf(player, wall);

        // A kick also sends GRIPPED to the server, restores air jumps and spawns the air jump
        // puff.
        AirJumpClient.restoreAirJumps();
        ModNetwork.sendToServer(new ServerboundWallGripMessage(ServerboundWallGripMessage.Kind.GRIPPED));
        WallGripClient.playKickSound(player, wall);
        AirJumpVisuals.puffAt(player.f_19853_, player.m_20182_());
    }

    /**
     * Plays the sound of the wall block that was kicked off, if there is a block there.
     */
    private static void playKickSound(final LocalPlayer player, final Direction wall) {
        // The probed block lies half a block toward the wall and 0.9 above the feet; when that
        // spot is air, no sound plays.
        final BlockPos wallPos = new BlockPos(
            player.m_20185_() + wall.m_122429_() * WallGripClient.WALL_BLOCK_DISTANCE,
            player.m_20186_() + WallGripClient.WALL_BLOCK_HEIGHT,
            player.m_20189_() + wall.m_122431_() * WallGripClient.WALL_BLOCK_DISTANCE
        );
        final BlockState wallBlock = player.f_19853_.m_8055_(wallPos);
        if (wallBlock.m_60795_()) {
            return;
        }

        player.f_19853_.m_7785_(
            player.m_20185_(),
            player.m_20186_(),
            player.m_20189_(),
            wallBlock.getSoundType(player.f_19853_, wallPos, player).m_56778_(),
            SoundSource.PLAYERS,
            WallGripClient.KICK_SOUND_VOLUME,
            0.9F,
            false
        );
    }

    private static boolean isNewWall(final LocalPlayer player, final Direction wall) {
        // Starting from a null lastKickedWall, every wall is new; lastKickedPlane only matters
        // once a kick has been made in that direction.
        return WallGripClient.lastKickedWall != wall
            || WallGripClient.lastKickedPlane != WallGripClient.planeOf(player, wall);
    }

    /**
     * The block coordinate of the wall face: the body side facing the wall, pushed out by
     * WALL_REACH and floored. A west side at x 10.1 gives floor(9.95) = 9, the column of the block
     * beside it.
     */
    private static int planeOf(final LocalPlayer player, final Direction wall) {
        final AABB sides = WallGripClient.sidesOf(player);
        return switch (wall) {
            case EAST -> (int) Math.floor(sides.f_82291_ + WallGripClient.WALL_REACH);
            case WEST -> (int) Math.floor(sides.f_82288_ - WallGripClient.WALL_REACH);
            case SOUTH -> (int) Math.floor(sides.f_82293_ + WallGripClient.WALL_REACH);
            case NORTH -> (int) Math.floor(sides.f_82290_ - WallGripClient.WALL_REACH);
            // Only the four horizontal directions reach here, because touchedWall iterates the
            // horizontal plane.
            default -> throw new IllegalArgumentException("A wall must be horizontal, got " + wall);
        };
    }

    /**
     * Among the horizontal sides touched by both body halves, returns the one the player looks at
     * most, or null when there is none.
     */
    @Nullable
    private static Direction touchedWall(final LocalPlayer player) {
        final AABB sides = WallGripClient.sidesOf(player);
        final Vec3 look = player.m_20154_();
        Direction mostFaced = null;
        double mostFacing = Double.NEGATIVE_INFINITY;

        for (final Direction direction : Direction.Plane.HORIZONTAL) {
            /* Only a wall beside both the lower and the upper body counts. */
            if (!WallGripClient.blocks(player, WallGripClient.lowerBody(sides), direction)
                || !WallGripClient.blocks(player, WallGripClient.upperBody(sides), direction)) {
                continue;
            }

            final double facing = look.f_82479_ * direction.m_122429_() + look.f_82481_ * direction.m_122431_();
            // In a corner touching two walls, the more-faced one wins; with an exact tie the
            // strict comparison keeps the earlier one in iteration order.
            if (facing > mostFacing) {
                mostFacing = facing;
                mostFaced = direction;
            }
        }

        return mostFaced;
    }

    /**
     * The body box trimmed by BODY_INSET at the bottom and the top, so the probe covers only the
     * body's sides, not what it stands on or bumps its head on.
     */
    private static AABB sidesOf(final LocalPlayer player) {
        final AABB body = player.m_142469_();
        return new AABB(
            body.f_82288_,
            body.f_82289_ + WallGripClient.BODY_INSET,
            body.f_82290_,
            body.f_82291_,
            body.f_82292_ - WallGripClient.BODY_INSET,
            body.f_82293_
        );
    }

    /**
     * The two halves split the trimmed box at its middle height: a body from y 64.0 to 65.8
     * becomes 64.1 to 65.7, cut at 64.9.
     */
    private static AABB lowerBody(final AABB sides) {
        return new AABB(sides.f_82288_, sides.f_82289_, sides.f_82290_, sides.f_82291_, (sides.f_82289_ + sides.f_82292_) / 2.0, sides.f_82293_);
    }

    private static AABB upperBody(final AABB sides) {
        return new AABB(sides.f_82288_, (sides.f_82289_ + sides.f_82292_) / 2.0, sides.f_82290_, sides.f_82291_, sides.f_82292_, sides.f_82293_);
    }

    /**
     * True when the box, moved WALL_REACH toward the given direction, no longer passes m_45756_.
     */
    private static boolean blocks(final LocalPlayer player, final AABB box, final Direction direction) {
        return !player.f_19853_.m_45756_(player, box.m_82386_(direction.m_122429_() * WallGripClient.WALL_REACH, 0.0, direction.m_122431_() * WallGripClient.WALL_REACH));
    }
}
