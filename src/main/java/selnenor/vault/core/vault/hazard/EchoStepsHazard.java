/*
 * Plays delayed copies of a player's footsteps near them, only in the given world. Each player
 * tick compares the position from m_142538_ with the one stored for that player's m_142081_ UUID.
 * When it has changed and m_20096_ is true, a random roll may queue a sound taken from the block
 * below. The sound plays after a random delay, offset sideways by up to offsetRange. Every tick
 * then advances that player's queue. The four settings round-trip through JSON, NBT and a bit
 * buffer with the same keys and field order.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.SoundType;
import net.minecraftforge.event.TickEvent;

public class EchoStepsHazard extends Hazard {

    /**
     * Compared with nextFloat() <= chance on each qualifying tick, so values of 1 or more schedule
     * a step every time.
     */
    private float chance = 0.15F;
    /**
     * Inclusive bounds of the random delay in ticks; readJson and readNbt keep min at or above 0
     * and max at or above min.
     */
    private int minDelayTicks = 10;
    private int maxDelayTicks = 30;
    /**
     * Half-width of the random X and Z offset around the block centre.
     */
    private float offsetRange = 3.0F;

    /**
     * Last seen position per player UUID, overwritten on every tick in this world.
     */
    private final ConcurrentHashMap<UUID, BlockPos> lastPos = new ConcurrentHashMap<>();
    /**
     * Queued sounds per player UUID; entries are created lazily in scheduleStep.
     */
    private final ConcurrentHashMap<UUID, Deque<PendingSound>> pendingSounds = new ConcurrentHashMap<>();

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        CommonEvents.PLAYER_TICK.at(TickEvent.Phase.END).register(vault, event -> {
            if (event.player.f_19853_ != world) return;
            if (!(event.player instanceof ServerPlayer player)) return;

            BlockPos current = player.m_142538_();
            // put returns the old value, so a player's first tick sees null and only advances the
            // queue.
            BlockPos previous = lastPos.put(player.m_142081_(), current);
            // Standing still, the first tick, or m_20096_ being false schedules nothing, but
            // queued sounds still count down.
            if (previous == null || previous.equals(current) || !player.m_20096_()) {
                tickQueue(player, world);
                return;
            }

            if (player.m_21187_().nextFloat() <= chance) {
                scheduleStep(player, world, current);
            }
            // Runs after scheduling, so a new sound loses one tick of delay in the tick it was
            // queued.
            tickQueue(player, world);
        });
    }

    private void scheduleStep(ServerPlayer player, VirtualWorld world, BlockPos origin) {
        BlockPos below = origin.m_7495_();
        SoundType soundType = world.m_8055_(below).getSoundType(world, below, player);
        SoundEvent sound = soundType.m_56776_();
        // With min 10 and max 30, nextInt(21) gives 0..20 and the delay is 10..30; Math.max(1,
        // ...) keeps the bound positive when max < min, which gives a delay of exactly min.
        int delay = this.minDelayTicks + player.m_21187_().nextInt(Math.max(1, this.maxDelayTicks - this.minDelayTicks + 1));

        // (nextDouble() - 0.5) * 2 spans [-1, 1), so with range 3 a draw of 0.9 gives an offset of
        // 2.4.
        double offsetX = (player.m_21187_().nextDouble() - 0.5D) * 2.0D * this.offsetRange;
        double offsetZ = (player.m_21187_().nextDouble() - 0.5D) * 2.0D * this.offsetRange;
        // X and Z are centred on the block (+0.5) before offsetting, Y stays at the block's base,
        // and the two SoundType values fill volume and pitch in constructor order.
        PendingSound pending = new PendingSound(
                sound,
                origin.m_123341_() + 0.5D + offsetX,
                origin.m_123342_(),
                origin.m_123343_() + 0.5D + offsetZ,
                soundType.m_56773_(),
                soundType.m_56774_(),
                delay
        );

        pendingSounds.computeIfAbsent(player.m_142081_(), key -> new ArrayDeque<>()).add(pending);
    }

    private void tickQueue(ServerPlayer player, VirtualWorld world) {
        Deque<PendingSound> queue = pendingSounds.get(player.m_142081_());
        if (queue == null || queue.isEmpty()) return;

        // Size is captured first so sounds re-added at the tail are not polled twice in one call.
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            PendingSound pending = queue.pollFirst();
            if (pending == null) continue;
            // A delay of 1 or less plays on the first pass; a delay of 10 plays on the tenth call.
            pending.delay -= 1;
            if (pending.delay > 0) {
                queue.addLast(pending);
                continue;
            }
            // Once played, the sound is not re-added, which drops it from the queue.
            world.m_6263_(null, pending.x, pending.y, pending.z, pending.sound, SoundSource.PLAYERS, pending.volume, pending.pitch);
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.chance).ifPresent(e -> json.add("chance", e));
            Adapters.INT.writeJson(this.minDelayTicks).ifPresent(e -> json.add("min_delay_ticks", e));
            Adapters.INT.writeJson(this.maxDelayTicks).ifPresent(e -> json.add("max_delay_ticks", e));
            Adapters.FLOAT.writeJson(this.offsetRange).ifPresent(e -> json.add("offset_range", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        // Missing keys keep the current values.
        this.chance = Adapters.FLOAT.readJson(json.get("chance")).orElse(this.chance);
        this.minDelayTicks = Math.max(0, Adapters.INT.readJson(json.get("min_delay_ticks")).orElse(this.minDelayTicks));
        // min is clamped before max, so max is compared with the new min.
        this.maxDelayTicks = Math.max(this.minDelayTicks, Adapters.INT.readJson(json.get("max_delay_ticks")).orElse(this.maxDelayTicks));
        this.offsetRange = Adapters.FLOAT.readJson(json.get("offset_range")).orElse(this.offsetRange);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.chance).ifPresent(e -> nbt.m_128365_("chance", e));
            Adapters.INT.writeNbt(this.minDelayTicks).ifPresent(e -> nbt.m_128365_("min_delay_ticks", e));
            Adapters.INT.writeNbt(this.maxDelayTicks).ifPresent(e -> nbt.m_128365_("max_delay_ticks", e));
            Adapters.FLOAT.writeNbt(this.offsetRange).ifPresent(e -> nbt.m_128365_("offset_range", e));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        this.chance = Adapters.FLOAT.readNbt(nbt.m_128423_("chance")).orElse(this.chance);
        this.minDelayTicks = Math.max(0, Adapters.INT.readNbt(nbt.m_128423_("min_delay_ticks")).orElse(this.minDelayTicks));
        this.maxDelayTicks = Math.max(this.minDelayTicks, Adapters.INT.readNbt(nbt.m_128423_("max_delay_ticks")).orElse(this.maxDelayTicks));
        this.offsetRange = Adapters.FLOAT.readNbt(nbt.m_128423_("offset_range")).orElse(this.offsetRange);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

        // Write order must match readBits exactly.
        buffer.writeFloat(this.chance);
        buffer.writeInt(this.minDelayTicks);
        buffer.writeInt(this.maxDelayTicks);
        buffer.writeFloat(this.offsetRange);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        // Unlike the JSON and NBT readers, these values are taken as sent without clamping.
        this.chance = buffer.readFloat();
        this.minDelayTicks = buffer.readInt();
        this.maxDelayTicks = buffer.readInt();
        this.offsetRange = buffer.readFloat();
    }

    /**
     * Holds a resolved sound and position plus a countdown that tickQueue mutates in place.
     */
    private static class PendingSound {
        private final SoundEvent sound;
        private final double x;
        private final double y;
        private final double z;
        private final float volume;
        private final float pitch;
        private int delay;

        private PendingSound(SoundEvent sound, double x, double y, double z, float volume, float pitch, int delay) {
            this.sound = sound;
            this.x = x;
            this.y = y;
            this.z = z;
            this.volume = volume;
            this.pitch = pitch;
            this.delay = delay;
        }
    }
}
