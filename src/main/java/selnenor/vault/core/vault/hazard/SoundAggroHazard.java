/*
 * Turns mining into a noise hazard. When a server player in this vault's world mines while holding
 * something that matches one of the configured item predicates, a chance roll may call
 * HazardMobAggro.aggro within aggroRange and start a cooldown for that player. Two listeners share
 * the cooldowns map, which is keyed by the player's UUID. The mine listener reads and sets it, and
 * the end-of-tick player listener counts it down by one each tick. The settings are written and
 * read as JSON, NBT and a bit buffer, with each format adding its fields after the superclass
 * data.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.item.ItemPredicate;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;

/**
 * Mining with specific tools may aggro nearby mobs onto the player, followed by a cooldown.
 */
public class SoundAggroHazard extends Hazard {
    /**
     * One adapter serves all three formats for the items list, with ItemPredicate.FALSE supplied
     * as the element default.
     */
    private static final ListAdapter<ItemPredicate> ITEMS = new ListAdapter<>(ArrayList::new, Adapters.ITEM_PREDICATE, () -> ItemPredicate.FALSE, true);

    /**
     * An empty list means mining never aggroes. Both readers reset this to an empty list when the
     * key is absent, instead of keeping the old list.
     */
    private List<ItemPredicate> items = List.of();
    private int aggroRange = 20;
    private float chance = 1.0F;
    private int cooldownTicks = 40;

    /**
     * Remaining cooldown ticks for each player UUID. A missing entry reads as 0, which means the
     * player is ready. Entries stay in the map at 0 after counting down.
     */
    private final ConcurrentHashMap<UUID, Integer> cooldowns = new ConcurrentHashMap<>();

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        CommonEvents.PLAYER_MINE.register(vault, event -> {
            if (event.getPlayer().f_19853_ != world) {
                return;
            }
            Player eventPlayer = event.getPlayer();
            if (!(eventPlayer instanceof ServerPlayer player)) {
                return;
            }

            // Any positive remainder skips the whole check, including the chance roll.
            if (cooldowns.getOrDefault(player.m_142081_(), 0) > 0) {
                return;
            }

            // Only the first matching predicate counts. After it the listener returns whether or
            // not the roll succeeded, and a failed roll sets no cooldown, so the next mined block
            // rolls again.
            for (ItemPredicate item : this.items) {
                if (item.test(player.m_21205_())) {
                    // With chance 1.0 every match aggroes, since nextFloat stays below 1. With
                    // 0.25, about one match in four does.
                    if (player.m_21187_().nextFloat() <= this.chance) {
                        HazardMobAggro.aggro(world, player, this.aggroRange);
                        // Example: with cooldownTicks 40, further aggro is blocked until the tick
                        // listener has run 40 times and brought the value back to 0.
                        cooldowns.put(player.m_142081_(), this.cooldownTicks);
                    }
                    return;
                }
            }
        });

        CommonEvents.PLAYER_TICK.at(TickEvent.Phase.END).register(vault, event -> {
            if (event.player.f_19853_ != world) {
                return;
            }
            // Count down the aggro cooldown
            UUID playerId = event.player.m_142081_();
            // Only positive values are decremented, so the count stops at 0 and never goes
            // negative.
            int remaining = cooldowns.getOrDefault(playerId, 0);
            if (remaining > 0) {
                cooldowns.put(playerId, remaining - 1);
            }
        });
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            ITEMS.writeJson(this.items).ifPresent(e -> json.add("items", e));
            Adapters.INT.writeJson(this.aggroRange).ifPresent(e -> json.add("aggro_range", e));
            Adapters.FLOAT.writeJson(this.chance).ifPresent(e -> json.add("chance", e));
            Adapters.INT.writeJson(this.cooldownTicks).ifPresent(e -> json.add("cooldown_ticks", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.items = ITEMS.readJson(json.get("items")).orElse(List.of());
        // Missing keys keep the current value. aggroRange and cooldownTicks are clamped to at
        // least 0 here and in readNbt, while chance is taken as read.
        this.aggroRange = Math.max(0, Adapters.INT.readJson(json.get("aggro_range")).orElse(this.aggroRange));
        this.chance = Adapters.FLOAT.readJson(json.get("chance")).orElse(this.chance);
        this.cooldownTicks = Math.max(0, Adapters.INT.readJson(json.get("cooldown_ticks")).orElse(this.cooldownTicks));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            ITEMS.writeNbt(this.items).ifPresent(e -> nbt.m_128365_("items", e));
            Adapters.INT.writeNbt(this.aggroRange).ifPresent(e -> nbt.m_128365_("aggro_range", e));
            Adapters.FLOAT.writeNbt(this.chance).ifPresent(e -> nbt.m_128365_("chance", e));
            Adapters.INT.writeNbt(this.cooldownTicks).ifPresent(e -> nbt.m_128365_("cooldown_ticks", e));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.items = ITEMS.readNbt(nbt.m_128423_("items")).orElse(List.of());
        this.aggroRange = Math.max(0, Adapters.INT.readNbt(nbt.m_128423_("aggro_range")).orElse(this.aggroRange));
        this.chance = Adapters.FLOAT.readNbt(nbt.m_128423_("chance")).orElse(this.chance);
        this.cooldownTicks = Math.max(0, Adapters.INT.readNbt(nbt.m_128423_("cooldown_ticks")).orElse(this.cooldownTicks));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        ITEMS.writeBits(this.items, buffer);
        buffer.writeInt(this.aggroRange);
        buffer.writeFloat(this.chance);
        buffer.writeInt(this.cooldownTicks);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // Reads in exactly the order writeBits writes: items, aggro range, chance, cooldown. The
        // values are not clamped on this path, unlike the JSON and NBT readers.
        super.readBits(buffer);
        this.items = ITEMS.readBits(buffer).orElse(List.of());
        this.aggroRange = buffer.readInt();
        this.chance = buffer.readFloat();
        this.cooldownTicks = buffer.readInt();
    }
}
