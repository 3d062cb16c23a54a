/*
 * Applies one configured mob effect, with a rolled duration and amplifier, to every player tracked
 * in the challenge room, together with a room-curse marker of the same length. onPopulate rolls
 * duration and amplifier from the config's IntRolls and copies the effect and flags. onPlayerEnter
 * records UUIDs in a shared list and applies both effects when the manager is active, and onTick
 * reapplies them to each listed player who resolves to a ServerPlayer. onPlayerLeave and onDetach
 * pass the effect and marker to m_21195_ and drop those players. The rolled state and the list are
 * always written to NBT and bits, but to JSON only when the curse reports it is populated.
 */
package selnenor.vault.core.vault.challenge.curse;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class MobEffectChallengeCurse extends ChallengeCurse<MobEffectChallengeCurse.Config> {

    /**
     * One shared adapter handles the "players" list in all three formats.
     */
    private static final ListAdapter<UUID> UUID_LIST = Adapters.ofArrayList(Adapters.UUID);

    /**
     * Null turns off every apply and the effect removal; the marker is still removed on leave and
     * detach.
     */
    private MobEffect effect;
    /**
     * Fixed once rolled. Reads can leave 0 here, so every use clamps duration to at least 1 and
     * amplifier to at least 0.
     */
    private int duration;
    private int amplifier;
    private boolean ambient;
    /**
     * Passed as the visible argument of MobEffectInstance; the icon argument is always true.
     */
    private boolean showParticles;

    /**
     * UUIDs of tracked players. onPlayerEnter keeps it free of duplicates, and onDetach empties
     * it.
     */
    private final List<UUID> players = new ArrayList<>();

    public MobEffectChallengeCurse() {
        super(new Config());
    }

    public MobEffectChallengeCurse(Config config) {
        super(config);
    }

    @Override
    public boolean onPopulate(RandomSource random, int vaultLevel) {
        // Rolling happens only when the base onPopulate returns false. Each get(random) draws
        // once, so the values stay fixed until the next population; the default Config yields
        // duration 200 and amplifier 0.
        if (!super.onPopulate(random, vaultLevel)) {
            this.effect = this.getConfig().effect;
            this.duration = this.getConfig().duration.get(random);
            this.amplifier = this.getConfig().amplifier.get(random);
            this.ambient = this.getConfig().ambient;
            this.showParticles = this.getConfig().showParticles;

            // Players from an earlier state are dropped, so the new rolls start with nobody
            // tracked.
            this.players.clear();
            return false;
        }

        return true;
    }

    @Override
    public void onDetach(ServerLevel world, ChallengeManager manager) {
        // The base detach runs first, then every resolvable listed player is released.
        super.onDetach(world, manager);

        // UUIDs that resolve to null are skipped, yet the clear below still removes them.
        this.players.stream()
                .map(world.m_142572_().m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .forEach(player -> {
                    if (this.effect != null) {
                        // The rolled effect goes to m_21195_ only when one is set; the marker is
                        // always passed.
                        player.m_21195_(this.effect);
                    }

                    player.m_21195_(ModEffects.CHALLENGE_ROOM_CURSE);
                });

        this.players.clear();
    }

    @Override
    public void onTick(ServerLevel world, ChallengeManager manager) {
        // Unlike onPlayerEnter, there is no manager.isActive check here. While an effect is set,
        // every resolvable listed player gets both effects on each tick.
        if (this.effect == null) {
            return;
        }

        // The clamps are computed once for all players: a duration of 0 (the read default) becomes
        // 1 tick, and an amplifier of -2 becomes 0.
        int effectDuration = Math.max(1, this.duration);
        int effectAmplifier = Math.max(0, this.amplifier);

        for (UUID uuid : this.players) {
            ServerPlayer player = world.m_142572_().m_6846_().m_11259_(uuid);
            if (player == null) {
                continue;
            }

            // Arguments are effect, duration, amplifier, ambient, showParticles as visible, and
            // icon shown. A new instance is built for each player, so none is shared.
            MobEffectInstance instance = new MobEffectInstance(
                    this.effect,
                    effectDuration,
                    effectAmplifier,
                    this.ambient,
                    this.showParticles,
                    true
            );
            player.m_7292_(instance);
            // The marker shares the clamped duration, so both effects end together. Its particles
            // are hidden and its icon is shown.
            player.m_7292_(new MobEffectInstance(
                    ModEffects.CHALLENGE_ROOM_CURSE, effectDuration, 0, true, false, true
            ));
        }
    }

    @Override
    public void onPlayerEnter(ServerLevel world, ChallengeManager manager, ServerPlayer player) {
        // The contains check stops a repeat entry from listing the player twice, so onTick applies
        // to each player once and one remove clears them.
        if (!this.players.contains(player.m_142081_())) {
            this.players.add(player.m_142081_());
        }

        // The player is recorded even when inactive or without an effect, so leave and detach
        // still clear their marker. Applying here takes effect before the next tick.
        if (this.effect != null && manager.isActive()) {
            // These are the same clamps as onTick, so entry and renewal use identical values.
            int effectDuration = Math.max(1, this.duration);
            int effectAmplifier = Math.max(0, this.amplifier);

            MobEffectInstance instance = new MobEffectInstance(
                    this.effect,
                    effectDuration,
                    effectAmplifier,
                    this.ambient,
                    this.showParticles,
                    true
            );
            player.m_7292_(instance);
            player.m_7292_(new MobEffectInstance(
                    ModEffects.CHALLENGE_ROOM_CURSE, effectDuration, 0, true, false, true
            ));
        }
    }

    @Override
    public void onPlayerLeave(ServerLevel world, ChallengeManager manager, ServerPlayer player) {
        // Once removed, the player is no longer reapplied by onTick.
        this.players.remove(player.m_142081_());

        if (this.effect != null) {
            player.m_21195_(this.effect);
        }

        // The marker goes to m_21195_ even when no effect is set.
        player.m_21195_(ModEffects.CHALLENGE_ROOM_CURSE);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Unlike writeJson, NBT stores the rolled fields and players whether or not the curse
            // is populated.
            Adapters.EFFECT.writeNbt(this.effect).ifPresent(tag -> nbt.m_128365_("effect", tag));
            Adapters.INT.writeNbt(this.duration).ifPresent(tag -> nbt.m_128365_("duration", tag));
            Adapters.INT.writeNbt(this.amplifier).ifPresent(tag -> nbt.m_128365_("amplifier", tag));
            Adapters.BOOLEAN.writeNbt(this.ambient).ifPresent(tag -> nbt.m_128365_("ambient", tag));
            Adapters.BOOLEAN.writeNbt(this.showParticles).ifPresent(tag -> nbt.m_128365_("showParticles", tag));
            UUID_LIST.writeNbt(this.players).ifPresent(tag -> nbt.m_128365_("players", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.effect = Adapters.EFFECT.readNbt(nbt.m_128423_("effect")).orElse(null);
        // A missing duration reads as 0, which the clamps turn into 1 tick. showParticles defaults
        // to true, like Config.
        this.duration = Adapters.INT.readNbt(nbt.m_128423_("duration")).orElse(0);
        this.amplifier = Adapters.INT.readNbt(nbt.m_128423_("amplifier")).orElse(0);
        this.ambient = Adapters.BOOLEAN.readNbt(nbt.m_128423_("ambient")).orElse(false);
        this.showParticles = Adapters.BOOLEAN.readNbt(nbt.m_128423_("showParticles")).orElse(true);

        this.players.clear();
        // The read replaces the list, and an absent list leaves it empty.
        this.players.addAll(UUID_LIST.readNbt(nbt.m_128423_("players")).orElseGet(ArrayList::new));
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            // An unpopulated curse is its flat config: its rolled fields would overwrite the
            // config's rolls.
            if (!this.isPopulated()) {
                return json;
            }

            Adapters.EFFECT.writeJson(this.effect).ifPresent(element -> json.add("effect", element));
            Adapters.INT.writeJson(this.duration).ifPresent(element -> json.add("duration", element));
            Adapters.INT.writeJson(this.amplifier).ifPresent(element -> json.add("amplifier", element));
            Adapters.BOOLEAN.writeJson(this.ambient).ifPresent(element -> json.add("ambient", element));
            Adapters.BOOLEAN.writeJson(this.showParticles).ifPresent(element -> json.add("showParticles", element));
            UUID_LIST.writeJson(this.players).ifPresent(element -> json.add("players", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        // The check runs only after super.readJson, so the base read's result decides. An
        // unpopulated read leaves the rolled fields and players as they were.
        if (!this.isPopulated()) {
            return;
        }

        // Missing keys fall back to the same defaults as readNbt and readBits.
        this.effect = Adapters.EFFECT.readJson(json.get("effect")).orElse(null);
        this.duration = Adapters.INT.readJson(json.get("duration")).orElse(0);
        this.amplifier = Adapters.INT.readJson(json.get("amplifier")).orElse(0);
        this.ambient = Adapters.BOOLEAN.readJson(json.get("ambient")).orElse(false);
        this.showParticles = Adapters.BOOLEAN.readJson(json.get("showParticles")).orElse(true);

        this.players.clear();
        this.players.addAll(UUID_LIST.readJson(json.get("players")).orElseGet(ArrayList::new));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The buffer has no keys, so this order must match readBits field for field.
        Adapters.EFFECT.writeBits(this.effect, buffer);
        Adapters.INT.writeBits(this.duration, buffer);
        Adapters.INT.writeBits(this.amplifier, buffer);
        Adapters.BOOLEAN.writeBits(this.ambient, buffer);
        Adapters.BOOLEAN.writeBits(this.showParticles, buffer);
        UUID_LIST.writeBits(this.players, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.effect = Adapters.EFFECT.readBits(buffer).orElse(null);
        this.duration = Adapters.INT.readBits(buffer).orElse(0);
        this.amplifier = Adapters.INT.readBits(buffer).orElse(0);
        this.ambient = Adapters.BOOLEAN.readBits(buffer).orElse(false);
        this.showParticles = Adapters.BOOLEAN.readBits(buffer).orElse(true);

        this.players.clear();
        this.players.addAll(UUID_LIST.readBits(buffer).orElseGet(ArrayList::new));
    }

    /**
     * The config stores rolls rather than values. onPopulate turns them into the curse's fixed
     * duration and amplifier.
     */
    public static class Config extends ChallengeCurse.Config {

        private MobEffect effect;
        private IntRoll duration;
        private IntRoll amplifier;
        private boolean ambient;
        private boolean showParticles;

        /**
         * The defaults are no effect, a constant duration of 200, a constant amplifier of 0,
         * ambient false and particles shown.
         */
        public Config() {
            this.duration = IntRoll.ofConstant(200);
            this.amplifier = IntRoll.ofConstant(0);
            this.showParticles = true;
        }

        public Config(MobEffect effect, IntRoll duration, IntRoll amplifier, boolean ambient, boolean showParticles) {
            this.effect = effect;
            this.duration = duration;
            this.amplifier = amplifier;
            this.ambient = ambient;
            this.showParticles = showParticles;
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.EFFECT.writeJson(this.effect).ifPresent(element -> json.add("effect", element));
                Adapters.INT_ROLL.writeJson(this.duration).ifPresent(element -> json.add("duration", element));
                Adapters.INT_ROLL.writeJson(this.amplifier).ifPresent(element -> json.add("amplifier", element));
                Adapters.BOOLEAN.writeJson(this.ambient).ifPresent(element -> json.add("ambient", element));
                Adapters.BOOLEAN.writeJson(this.showParticles).ifPresent(element -> json.add("showParticles", element));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.effect = Adapters.EFFECT.readJson(json.get("effect")).orElse(null);
            // Missing keys fall back to the no-argument constructor's defaults, so a missing
            // duration gives a constant 200, not the 0 that the curse's own readJson uses.
            this.duration = Adapters.INT_ROLL.readJson(json.get("duration")).orElse(IntRoll.ofConstant(200));
            this.amplifier = Adapters.INT_ROLL.readJson(json.get("amplifier")).orElse(IntRoll.ofConstant(0));
            this.ambient = Adapters.BOOLEAN.readJson(json.get("ambient")).orElse(false);
            this.showParticles = Adapters.BOOLEAN.readJson(json.get("showParticles")).orElse(true);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                Adapters.EFFECT.writeNbt(this.effect).ifPresent(tag -> nbt.m_128365_("effect", tag));
                Adapters.INT_ROLL.writeNbt(this.duration).ifPresent(tag -> nbt.m_128365_("duration", tag));
                Adapters.INT_ROLL.writeNbt(this.amplifier).ifPresent(tag -> nbt.m_128365_("amplifier", tag));
                Adapters.BOOLEAN.writeNbt(this.ambient).ifPresent(tag -> nbt.m_128365_("ambient", tag));
                Adapters.BOOLEAN.writeNbt(this.showParticles).ifPresent(tag -> nbt.m_128365_("showParticles", tag));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.effect = Adapters.EFFECT.readNbt(nbt.m_128423_("effect")).orElse(null);
            // The fallbacks here match readJson and the constructor.
            this.duration = Adapters.INT_ROLL.readNbt(nbt.m_128423_("duration")).orElse(IntRoll.ofConstant(200));
            this.amplifier = Adapters.INT_ROLL.readNbt(nbt.m_128423_("amplifier")).orElse(IntRoll.ofConstant(0));
            this.ambient = Adapters.BOOLEAN.readNbt(nbt.m_128423_("ambient")).orElse(false);
            this.showParticles = Adapters.BOOLEAN.readNbt(nbt.m_128423_("showParticles")).orElse(true);
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.EFFECT.writeBits(this.effect, buffer);
            // The order effect, duration, amplifier, ambient, showParticles must match readBits,
            // since the buffer has no keys.
            Adapters.INT_ROLL.writeBits(this.duration, buffer);
            Adapters.INT_ROLL.writeBits(this.amplifier, buffer);
            Adapters.BOOLEAN.writeBits(this.ambient, buffer);
            Adapters.BOOLEAN.writeBits(this.showParticles, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.effect = Adapters.EFFECT.readBits(buffer).orElse(null);
            this.duration = Adapters.INT_ROLL.readBits(buffer).orElse(IntRoll.ofConstant(200));
            this.amplifier = Adapters.INT_ROLL.readBits(buffer).orElse(IntRoll.ofConstant(0));
            this.ambient = Adapters.BOOLEAN.readBits(buffer).orElse(false);
            this.showParticles = Adapters.BOOLEAN.readBits(buffer).orElse(true);
        }

    }

}
