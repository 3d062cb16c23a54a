/*
 * Keeps the client's side of the Vessel fight in static state: lists of pulls, hoard motes and
 * spears, plus a desaturation post effect with its end tick. Network handlers (onHoardMessage,
 * addPull, addSpear, desaturate) add to that state, and tick(now) culls expired entries, moves
 * motes, nudges the player and ends the desaturation. The readers turn the active Rebirth
 * objective's synced tags into a FightInfo that is cached by tag identity, and derive the floor
 * height, phase colour, void radius, curtain share and tether from it. clearAll resets everything
 * at once.
 */
package selnenor.vault.client.render.vessel;

import selnenor.vault.client.render.boss.floor.BossFloorClient;
import selnenor.vault.client.render.boss.floor.BossFloorLayerParticle;
import selnenor.vault.client.render.boss.floor.FloorTelegraphLook;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.RebirthObjective;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.boss.vessel.VesselFight;
import selnenor.vault.entity.boss.vessel.VesselHoardMote;
import selnenor.vault.entity.boss.vessel.VesselSoundCue;
import selnenor.vault.network.message.ClientboundVesselHoardMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side state for the Vessel fight: pulls, hoard motes, spears and the
 * desaturation, plus readers over the synced Rebirth objective state.
 */
@OnlyIn(Dist.CLIENT)
public final class VesselFightClient {
    /**
     * Loaded by desaturate and unloaded by endDesaturate; the desaturating flag tracks whether
     * this class loaded it.
     */
    private static final ResourceLocation DESATURATE_EFFECT = ResourceLocation.parse("shaders/post/desaturate.json");

    // ---- Pulls: the player dragged toward a point ----

    /** Within this distance of a pull's centre the player is not moved. */
    private static final double PULL_MIN_DISTANCE = 0.5;

    // ---- Hoard motes ----

    /** Ticks an auto-collected mote takes to close in on the player. */
    private static final int AUTO_COLLECT_PULL_TICKS = 10;
    /** Where the gather point rides above the player's feet, toward the chest. */
    private static final double AUTO_COLLECT_CHEST_HEIGHT = 1.2;
    /** Closer than this (horizontally) the mote counts as collected. */
    private static final double AUTO_COLLECT_REACHED = 0.5;
    /** The pickup sound plays at most once per this many ticks. */
    private static final int AUTO_COLLECT_SOUND_EVERY_TICKS = 2;
    /**
     * Active pulls; tick drops each one once now reaches its untilTick, and applyPulls sums the
     * rest.
     */
    private static final List<Pull> PULLS = new ArrayList<>();
    /**
     * Motes in arrival order; they leave on a pickup or clear message, on fading, or when
     * auto-collection reaches the player.
     */
    private static final List<ClientMote> MOTES = new ArrayList<>();

    // ---- Spears ----

    /** Ticks a spear stays after its landing tick before it is culled. */
    private static final int SPEAR_GONE_AFTER_LANDING_TICKS = 2;

    /**
     * Each spear is kept while now <= landTick + 2; with landTick 100 it is still present at tick
     * 102 and culled at 103.
     */
    private static final List<Spear> SPEARS = new ArrayList<>();

    /**
     * -1 when nothing is scheduled; desaturate only ever raises it, and endDesaturate resets it.
     */
    private static int desaturateUntilTick = -1;
    /**
     * Set only when this class loaded the effect, so endDesaturate never unloads an effect it did
     * not start.
     */
    private static boolean desaturating;

    /**
     * untilTick is exclusive: the pull is removed on the first tick where now >= untilTick.
     */
    record Pull(double x, double z, double radius, double blocksPerTick, int untilTick) {}

    /** A hoard mote with its client-side position. */
    static final class ClientMote {
        final VesselHoardMote mote;
        double x;
        double y;
        double z;
        /**
         * Hold the position from before the latest tickMotes step, so previous and current are
         * always one tick apart.
         */
        double previousX;
        double previousY;
        double previousZ;
        boolean collecting;

        /**
         * Current and previous both start at the spawn point, so the first step does not span from
         * the origin.
         */
        private ClientMote(VesselHoardMote mote, Vec3 start) {
            this.mote = mote;
            this.x = this.previousX = start.f_82479_;
            this.y = this.previousY = start.f_82480_;
            this.z = this.previousZ = start.f_82481_;
        }
    }

    /**
     * landTick is always at least one tick after startTick; see addSpear.
     */
    record Spear(double x, double z, int startTick, int landTick) {}

    record PhaseInfo(String name, int color, float healthFrom, float healthTo) {}

    record VisualInfo(double cellSize, double edgeCells, double warnShare, boolean phasePalette, boolean tintEdges,
            boolean castBar, boolean exposedText, double fillAlpha, double armedAlpha, double holeShare, boolean scorch,
            boolean burst, int curtainBottomRgb, int curtainTopRgb, int curtainRimRgb, double curtainOpacity) {}

    /**
     * With numeral "II" and name "Frenzy", title() gives "Awakening II: Frenzy".
     */
    public record AwakeningInfo(String numeral, String name, int color, int level) {
        public String title() {
            return "Awakening " + this.numeral + ": " + this.name;
        }
    }

    record FightInfo(List<PhaseInfo> phases, VisualInfo visual, int exposedBonusPercent, boolean staggerEnabled,
            int[] grades, double centreX, double centreZ, double floorY, double voidMinRadius,
            double voidShrinkPerSecond, @Nullable AwakeningInfo awakening) {}

    private VesselFightClient() {
    }

    /**
     * These accessors hand out the live shared lists, so callers see and can change this class's
     * state directly.
     */
    static List<Pull> pulls() {
        return PULLS;
    }

    static List<ClientMote> motes() {
        return MOTES;
    }

    static List<Spear> spears() {
        return SPEARS;
    }

    // ---- Channel handlers ----

    /** A burst of chest motes, a pickup's worth of cleared ids, or a full clear. */
    public static void onHoardMessage(ClientboundVesselHoardMessage message) {
        switch (message.action()) {
            case SPILL -> {
                // Each spilled mote is restamped with the current tick, so its timeline starts on
                // arrival, and its start point is taken at floor height.
                double y = floorY();
                int now = BossFloorClient.nowTicks();

                for (VesselHoardMote mote : message.motes()) {
                    VesselHoardMote born = mote.bornAt(now);
                    MOTES.add(new ClientMote(born, born.positionAt(now, y)));
                }
            }
            case PICK_UP -> {
                // For each id, every mote with that id is removed with a sparkle at its last
                // position; ids not present change nothing.
                for (int id : message.pickedUpIds()) {
                    MOTES.removeIf(mote -> {
                        if (mote.mote.id() != id) {
                            return false;
                        }

                        VesselFightEffects.pickupSparkle(mote.x, mote.y, mote.z, mote.mote.reputation());
                        return true;
                    });
                }
            }
            case CLEAR -> MOTES.clear();
            default -> {
            }
        }

        // Runs after every action, CLEAR included.
        BossFloorLayerParticle.keepAlive();
    }

    static void addPull(double x, double z, double radius, double blocksPerTick, int ticks) {
        // A radius or duration of zero or less is treated as a signal to clear every pull.
        if (radius <= 0 || ticks <= 0) {
            // Non-positive args clear all pulls.
            PULLS.clear();
            return;
        }

        // With now 200 and ticks 40, untilTick is 240 and tick removes the pull at 240.
        PULLS.add(new Pull(x, z, radius, blocksPerTick, BossFloorClient.nowTicks() + ticks));
    }

    static void addSpear(double x, double z, int landInTicks) {
        int now = BossFloorClient.nowTicks();

        // The landing tick is clamped so a landInTicks of 0 or less still lands at now + 1.
        SPEARS.add(new Spear(x, z, now, now + Math.max(1, landInTicks)));
        BossFloorLayerParticle.keepAlive();
    }

    static void desaturate(int ticks) {
        // Taking the max means a shorter request never cuts short a longer one already running.
        desaturateUntilTick = Math.max(desaturateUntilTick, BossFloorClient.nowTicks() + ticks);

        Minecraft minecraft = Minecraft.m_91087_();

        // The effect is loaded only if this class has not already loaded it and the renderer check
        // returns null; otherwise only the end tick moves.
        if (!desaturating && minecraft.f_91063_.m_109149_() == null) {
            minecraft.f_91063_.m_109128_(DESATURATE_EFFECT);
            desaturating = true;
        }
    }

    /** Clears pulls and spears, but leaves the hoard motes alone. */
    static void clearPullsAndSpears() {
        PULLS.clear();
        SPEARS.clear();
    }

    /** Full teardown: pulls, spears, motes, the cached fight info and the desaturation. */
    static void clearAll() {
        clearPullsAndSpears();
        MOTES.clear();
        // Dropping the cache key forces info() to parse again next time.
        parsedInfoTag = null;
        fightInfo = null;
        endDesaturate();
    }

    private static void endDesaturate() {
        // A no-op unless this class loaded the effect.
        if (!desaturating) {
            return;
        }

        desaturating = false;
        desaturateUntilTick = -1;
        Minecraft.m_91087_().f_91063_.m_109086_();
    }

    // ---- Per-tick maintenance ----

    static boolean hasFloorContent() {
        // True while any spear exists, the void has started shrinking, a tether is synced or the
        // curtain is up.
        return !SPEARS.isEmpty() || isVoidActive() || hasTether() || isCurtainStanding();
    }

    static void tick(int now) {
        Minecraft minecraft = Minecraft.m_91087_();

        // Pulls expire before motes and the player are moved, so a pull never acts on its
        // untilTick.
        PULLS.removeIf(pull -> now >= pull.untilTick());
        SPEARS.removeIf(spear -> now > spear.landTick() + SPEAR_GONE_AFTER_LANDING_TICKS);

        // The local player may be null here; both helpers handle that.
        tickMotes(minecraft.f_91074_, now);
        applyPulls(minecraft.f_91074_);

        // The sand effect runs for each live pull whether or not the player is inside it.
        PULLS.forEach(VesselFightEffects::pullSand);

        if (desaturating && now >= desaturateUntilTick) {
            endDesaturate();
        }
    }

    private static void tickMotes(@Nullable LocalPlayer player, int now) {
        double floorY = floorY();
        Iterator<ClientMote> iterator = MOTES.iterator();

        while (iterator.hasNext()) {
            ClientMote clientMote = iterator.next();
            VesselHoardMote mote = clientMote.mote;
            // The previous position is saved before any removal or move, so interpolation covers
            // the step just taken.
            clientMote.previousX = clientMote.x;
            clientMote.previousY = clientMote.y;
            clientMote.previousZ = clientMote.z;

            // A faded mote is dropped without a sparkle or sound.
            if (mote.isFaded(now)) {
                iterator.remove();
                continue;
            }

            // Auto-collection starts autoCollectTicks after the mote's (restamped) birth tick.
            int collectFrom = mote.bornTick() + mote.autoCollectTicks();

            if (mote.isAutoCollected() && now >= collectFrom && player != null) {
                // Close in on a point at the player's chest, faster each tick
                // until the mote reaches it.
                double run = AUTO_COLLECT_PULL_TICKS;
                // share grows linearly: 0 at collectFrom, 0.1 one tick later, 1.0 from ten ticks
                // on. Each tick the mote covers that share of the remaining gap, so with a 4-block
                // gap it moves 0.4 blocks on the first tick, and at share 1 it lands on the gather
                // point.
                double share = Math.min(1.0, (now - collectFrom) / run);
                clientMote.x += (player.m_20185_() - clientMote.x) * share;
                clientMote.z += (player.m_20189_() - clientMote.z) * share;
                clientMote.y += (player.m_20186_() + AUTO_COLLECT_CHEST_HEIGHT - clientMote.y) * share;
                double dx = player.m_20185_() - clientMote.x;
                double dz = player.m_20189_() - clientMote.z;

                // Only horizontal distance counts; height is ignored for the reached test.
                if (Math.sqrt(dx * dx + dz * dz) < AUTO_COLLECT_REACHED) {
                    VesselFightEffects.pickupSparkle(clientMote.x, clientMote.y, clientMote.z, mote.reputation());
                    playAutoCollectSound(now);
                    iterator.remove();
                }
            } else {
                // Otherwise the mote follows its own path over the floor.
                Vec3 position = mote.positionAt(now, floorY);
                clientMote.x = position.f_82479_;
                clientMote.y = position.f_82480_;
                clientMote.z = position.f_82481_;
            }
        }
    }

    /** The pickup sound, at most once per AUTO_COLLECT_SOUND_EVERY_TICKS. */
    private static void playAutoCollectSound(int now) {
        // The tick starts at 0; after a sound at tick 10 a sound at 11 is skipped and one at 12
        // plays.
        if (now - lastAutoCollectSoundTick < AUTO_COLLECT_SOUND_EVERY_TICKS) {
            return;
        }

        lastAutoCollectSoundTick = now;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                .m_119755_(VesselSoundCue.PICKUP.getSoundEvent(), 1.0f, VesselSoundCue.PICKUP.getVolume()));
    }

    private static int lastAutoCollectSoundTick;

    // ---- Stand-inside-it effects ----

    private static void applyPulls(@Nullable LocalPlayer player) {
        // Nothing moves without a player, without pulls, or when the player's m_5833_ check is
        // true.
        if (player == null || PULLS.isEmpty() || player.m_5833_()) {
            return;
        }

        double dx = 0;
        double dz = 0;

        // Each pull in range adds a unit vector toward its centre scaled by its speed; a centre 3
        // blocks away at 0.2 blocks per tick adds 0.2 toward it, and overlapping pulls add up.
        for (Pull pull : PULLS) {
            double pdx = pull.x() - player.m_20185_();
            double pdz = pull.z() - player.m_20189_();
            double distance = Math.sqrt(pdx * pdx + pdz * pdz);

            // The 0.5 lower bound keeps the division away from zero and stops jitter at the
            // centre.
            if (distance > PULL_MIN_DISTANCE && distance < pull.radius()) {
                dx += pdx / distance * pull.blocksPerTick();
                dz += pdz / distance * pull.blocksPerTick();
            }
        }

        // The summed push is purely horizontal and applied once through the player's own movement
        // call.
        if (dx != 0 || dz != 0) {
            player.m_6478_(MoverType.SELF, new Vec3(dx, 0, dz));
        }
    }

    // ---- State readers ----

    /** The Rebirth trial of the player's active vault, if that is what this is. */
    static Optional<RebirthObjective> activeTrial() {
        // Empty when there is no active vault or that vault has no Rebirth objective.
        return ClientVaults.getActive().flatMap(VesselFightClient::trialOf);
    }

    private static Optional<RebirthObjective> trialOf(Vault vault) {
        List<RebirthObjective> trials = vault.get(Vault.OBJECTIVES).getAll(RebirthObjective.class);

        // If several Rebirth objectives exist, the first is used.
        return trials.isEmpty() ? Optional.empty() : Optional.of(trials.get(0));
    }

    /**
     * The tag the cached FightInfo was parsed from, compared by reference.
     */
    @Nullable
    private static CompoundTag parsedInfoTag;
    @Nullable
    private static FightInfo fightInfo;

    /** The parsed fight descriptor of the active trial - parsed again only when the synced tag changes. */
    static @Nullable FightInfo info() {
        Optional<RebirthObjective> trial = activeTrial();

        if (trial.isEmpty()) {
            return null;
        }

        CompoundTag tag = trial.get().getOr(RebirthObjective.VESSEL_FIGHT_INFO, null);

        if (tag == null) {
            return null;
        }

        // A new tag object reparses even with equal contents, while the same object changed in
        // place would not.
        if (tag != parsedInfoTag) {
            parsedInfoTag = tag;
            fightInfo = parseInfo(tag);
        }

        return fightInfo;
    }

    /** The active trial's synced fight state. */
    static @Nullable CompoundTag hudState() {
        // Null when there is no trial or no state has been synced.
        return activeTrial().map(trial -> trial.getOr(RebirthObjective.VESSEL_FIGHT_STATE, null)).orElse(null);
    }

    // The fight clock: the trial's synced elapsed ticks plus the partial tick.
    static double fightTick(float partialTicks) {
        // 0.0 without a trial; a missing elapsed count reads as 0.
        return activeTrial()
                .map(trial -> (double) trial.getOr(RebirthObjective.ELAPSED_TICKS, 0) + partialTicks)
                .orElse(0.0);
    }

    private static FightInfo parseInfo(CompoundTag tag) {
        List<PhaseInfo> phases = new ArrayList<>();
        // Tag type 10 is the compound type, so only compound entries are read as phases.
        ListTag phaseList = tag.m_128437_("phases", 10);

        for (int i = 0; i < phaseList.size(); i++) {
            CompoundTag phase = phaseList.m_128728_(i);
            phases.add(new PhaseInfo(phase.m_128461_("name"), phase.m_128451_("color"),
                    phase.m_128457_("hpFrom"), phase.m_128457_("hpTo")));
        }

        // The palette string collapses to a boolean that is true only when it equals "phase".
        CompoundTag visualTag = tag.m_128469_("visual");
        VisualInfo visual = new VisualInfo(
                visualTag.m_128459_("cellSize"),
                visualTag.m_128459_("edgeCells"),
                visualTag.m_128459_("warnShare"),
                "phase".equals(visualTag.m_128461_("palette")),
                visualTag.m_128471_("tintEdges"),
                visualTag.m_128471_("castBar"),
                visualTag.m_128471_("exposedText"),
                visualTag.m_128459_("fillAlpha"),
                visualTag.m_128459_("armedAlpha"),
                visualTag.m_128459_("holeShare"),
                visualTag.m_128471_("scorch"),
                visualTag.m_128471_("burst"),
                visualTag.m_128451_("curtainBottom"),
                visualTag.m_128451_("curtainTop"),
                visualTag.m_128451_("curtainRim"),
                visualTag.m_128459_("curtainOpacity"));

        return new FightInfo(phases, visual, tag.m_128451_("exposedBonusPercent"),
                tag.m_128471_("staggerEnabled"), tag.m_128465_("grades"),
                tag.m_128459_("centreX"), tag.m_128459_("centreZ"), tag.m_128459_("floorY"),
                tag.m_128459_("voidMinRadius"), tag.m_128459_("voidShrinkPerSecond"),
                parseAwakening(tag));
    }

    private static @Nullable AwakeningInfo parseAwakening(CompoundTag tag) {
        // Without a compound under "awakening", the fight has no awakening.
        if (!tag.m_128425_("awakening", 10)) {
            return null;
        }

        CompoundTag awakening = tag.m_128469_("awakening");

        return new AwakeningInfo(awakening.m_128461_("numeral"), awakening.m_128461_("name"),
                awakening.m_128451_("color"), awakening.m_128451_("level"));
    }

    /** Whether ownerId is the boss of the synced fight state. */
    static boolean isVesselFloor(int ownerId) {
        CompoundTag state = hudState();

        // False when no state is synced, so no entity counts as the boss then.
        return state != null && state.m_128451_("bossId") == ownerId;
    }

    /**
     * The awakening of the fight, but only for the entity that is the synced
     * fight's boss; anything else gets nothing.
     */
    public static @Nullable AwakeningInfo awakeningOf(Entity vessel) {
        FightInfo info = info();

        // The awakening is returned only for the entity whose id matches the synced bossId.
        if (info == null || info.awakening() == null || !isVesselFloor(vessel.m_142049_())) {
            return null;
        }

        return info.awakening();
    }

    /**
     * Falls back to the local player's height, then to 0.0 when there is no player.
     */
    static double floorY() {
        FightInfo info = info();

        if (info != null) {
            return info.floorY();
        }

        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        return player == null ? 0.0 : player.m_20186_();
    }

    static int phaseColor() {
        FightInfo info = info();
        CompoundTag state = hudState();

        if (info == null || state == null || info.phases().isEmpty()) {
            return FloorTelegraphLook.DANGER.edge();
        }

        // The synced phase is clamped into range: 5 with three phases gives index 2, and a
        // negative value gives 0.
        int index = Math.max(0, Math.min(info.phases().size() - 1, state.m_128451_("phase")));

        return info.phases().get(index).color();
    }

    static double voidRadius(float partialTicks) {
        FightInfo info = info();
        CompoundTag state = hudState();

        if (info == null || state == null) {
            // 28.5 is the radius used when info or state is missing.
            return 28.5;
        }

        // The radius comes from the fight clock and the synced consume and enrage ticks.
        return VesselFight.voidRadiusAt(fightTick(partialTicks),
                state.m_128451_("consumeFrom"), state.m_128451_("enrageStart"),
                info.voidShrinkPerSecond(), info.voidMinRadius());
    }

    static boolean isVoidActive() {
        // The threshold sits just under the 28.5 default, so the no-data case never counts as an
        // active void.
        return voidRadius(0.0F) < 28.45;
    }

    /** How far the curtain has risen; the kill tick is -1 while none is synced. */
    static double curtainRaisedShare(float partialTicks) {
        FightInfo info = info();
        CompoundTag state = hudState();

        if (info == null || state == null) {
            return 0.0;
        }

        // A missing killTick is passed on as -1.
        int killTick = state.m_128441_("killTick") ? state.m_128451_("killTick") : -1;
        return BossArena.curtainRaisedShare(fightTick(partialTicks), killTick);
    }

    static boolean isCurtainStanding() {
        // Sampled at the whole tick, with no partial tick.
        return curtainRaisedShare(0.0F) > 0.0;
    }

    static boolean hasTether() {
        CompoundTag state = hudState();

        // Only the key's presence matters; its value is never read.
        return state != null && state.m_128441_("tether");
    }
}
