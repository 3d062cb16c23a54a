/*
 * Holds an elite challenge's layout and turns it into an EliteChallengeManager when asked. The
 * layout is a zone, groups of proxy positions that each share a list of action entries, and a
 * weighted pool of elite entities. createManager seeds a random from the vault seed and the
 * controller's x and z, rotates the zone and the proxy positions by the controller's rotation, and
 * draws one elite for each proxy position. The same fields are saved to and loaded from NBT,
 * together with a power colour. On the client, load also records the game time at which power was
 * first seen switching on.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.elite.EliteChallengeManager;
import selnenor.vault.core.vault.challenge.raid.ChallengeActionEntry;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.processor.tile.RotateTileProcessor;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.state.BlockState;

public class EliteControllerBlockEntity extends ChallengeControllerBlockEntity<EliteChallengeManager> {

    /**
     * Sentinel for poweredAtGameTime meaning this client never saw the change from unpowered to
     * powered.
     */
    public static final long POWERED_BEFORE_THIS_CLIENT_SAW_IT = Long.MIN_VALUE;

    /**
     * Any powerRgb equal to this counts as unpowered, so setPoweredBy(-1) switches power off.
     */
    private static final int NO_POWER = -1;
    private static final String POWER_RGB = "power_rgb";

    private int powerRgb = NO_POWER;
    private long poweredAtGameTime = POWERED_BEFORE_THIS_CLIENT_SAW_IT;
    private BlockCuboid zone;
    /**
     * Each key is a group of positions sharing one list of action entries; the linked map keeps
     * insertion order, which fixes both the order of the random draws in createManager and the
     * order of the saved list.
     */
    private final Map<List<BlockPos>, List<ChallengeActionEntry>> proxies;
    /**
     * Pool of elite entities drawn by weight; when it is empty, createManager falls back to a pig
     * for every proxy position.
     */
    private final WeightedList<PartialEntity> elite;

    public EliteControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ELITE_CONTROLLER_TILE_ENTITY, pos, state);
        this.setRenderer(0x4266F5, 0x4266F5, 0x4266F5);
        this.proxies = new LinkedHashMap<>();
        this.zone = null;
        this.elite = new WeightedList<>();
    }

    @Override
    public EliteChallengeManager createManager() {
        // With no vault for this level the seed is 0, so the draws then depend only on the
        // controller's x and z.
        var seed = ServerVaults.get(this.f_58857_).map(vault -> vault.get(Vault.SEED)).orElse(0L);
        var random = ChunkRandom.any();
        // Because the random depends only on the seed and the position, the same vault and
        // controller always give the same elite for each proxy position, as long as the proxies
        // and the pool load in the same order.
        random.setDecoratorSeed(seed, this.m_58899_().m_123341_(), this.m_58899_().m_123343_(), 329045113);
        var manager = new EliteChallengeManager(this.uuid, this.f_58857_.m_46472_(), this.m_58899_());
        // The zone is stored relative to the controller: it is rotated about the origin and then
        // shifted by the controller's position.
        manager.setZone(this.zone.rotate(this.getRotation(), BlockPos.f_121853_, true).offset(this.m_58899_()));
        this.proxies.forEach((pos, entries) -> {
            // Every position in a group shares the group's entries list but gets its own elite
            // draw, so two positions in one group can get different elites.
            for (var target : pos) {
                // Proxy positions only get the rotation; unlike the zone, they are not offset by
                // the controller's position here.
                var rotation = new RotateTileProcessor(this.getRotation(), 0, 0, true);
                target = rotation.transform(target);

                manager.getProxies().put(target, new EliteChallengeManager.Proxy(
                    entries,
                    this.elite.getRandom(random).orElseGet(() -> PartialEntity.parse("minecraft:pig", true).orElseThrow())
                ));
            }
        });
        return manager;
    }

    public boolean isPowered() {
        return this.powerRgb != NO_POWER;
    }

    public int getPowerRgb() {
        return this.powerRgb;
    }

    public long getPoweredAtGameTime() {
        return this.poweredAtGameTime;
    }

    public void setPoweredBy(int rgb) {
        // An unchanged colour returns early, so repeated calls send no sync.
        if (this.powerRgb == rgb) return;
        this.powerRgb = rgb;
        this.sendUpdates();
    }

    public static ArrayAdapter<ChallengeActionEntry> ENTRIES = Adapters.ofArray(ChallengeActionEntry[]::new, Adapters.of(ChallengeActionEntry::new, false));

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        // A null zone writes no zone tag, which load reads back as null.
        Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));

        var proxies = new ListTag();
        this.proxies.forEach((pos, entries) -> {
            var entry = new CompoundTag();
            // A one-position group is written as a bare position tag and a larger group as a list
            // of positions; load tells the two apart by the list's element type.
            if (pos.size() == 1) {
                Adapters.BLOCK_POS.writeNbt(pos.get(0)).ifPresent(tag -> entry.m_128365_("pos", tag));
            } else {
                var positions = new ListTag();
                for (var p : pos) {
                    Adapters.BLOCK_POS.writeNbt(p).ifPresent(positions::add);
                }
                entry.m_128365_("pos", positions);
            }
            ENTRIES.writeNbt(entries.toArray(ChallengeActionEntry[]::new)).ifPresent(tag -> entry.m_128365_("entries", tag));
            proxies.add(entry);
        });
        nbt.m_128365_("proxies", proxies);

        var boss = new ListTag();
        this.elite.forEach((entity, weight) -> {
            Adapters.PARTIAL_ENTITY.writeNbt(entity).ifPresent(tag -> {
                // The weight is attached to the entity's own compound tag, so an entity that does
                // not serialise to a compound is left out of the save.
                if (tag instanceof CompoundTag entityTag) {
                    Adapters.DOUBLE.writeNbt(weight).ifPresent(w -> entityTag.m_128365_("weight", w));
                    boss.add(tag);
                }
            });
        });
        nbt.m_128365_("elite", boss);

        // This is always written, even as -1, so a load sees an unpowered state explicitly.
        nbt.m_128405_(POWER_RGB, this.powerRgb);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // A missing key reads as unpowered.
        int powerNow = nbt.m_128441_(POWER_RGB) ? nbt.m_128451_(POWER_RGB) : NO_POWER;
        // The time is stamped only on the client and only when power goes from off to on; on a
        // server, or on a load that stays powered, poweredAtGameTime is kept.
        if (powerNow != NO_POWER && !this.isPowered() && this.f_58857_ != null && this.f_58857_.f_46443_) {
            this.poweredAtGameTime = this.f_58857_.m_46467_();
        }
        this.powerRgb = powerNow;
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);

        // 10 is the compound tag type, so a proxies list with any other element type reads as
        // empty.
        var proxies = nbt.m_128437_("proxies", 10);
        this.proxies.clear();
        for (int i = 0; i < proxies.size(); i++) {
            var entry = proxies.m_128728_(i);
            var positions = new ArrayList<BlockPos>();

            // A list of positions holds either list-encoded or long-encoded entries
            if (entry.m_128423_("pos") instanceof ListTag list && (list.m_7264_() == 9 || list.m_7264_() == 4)) {
                for (var tag : list) {
                    Adapters.BLOCK_POS.readNbt(tag).ifPresent(positions::add);
                }
            } else {
                Adapters.BLOCK_POS.readNbt(entry.m_128423_("pos")).ifPresent(positions::add);
            }
            // Entries must be present and readable, because a missing or bad entries tag throws
            // from orElseThrow and aborts the load.
            this.proxies.put(positions, Arrays.stream(ENTRIES.readNbt(entry.m_128423_("entries")).orElseThrow()).collect(Collectors.toList()));
        }

        var boss = nbt.m_128437_("elite", 10);
        this.elite.clear();
        for (int i = 0; i < boss.size(); i++) {
            // A missing weight defaults to 1.0, and an entity that fails to parse is skipped
            // together with its weight.
            var weight = Adapters.DOUBLE.readNbt(boss.m_128728_(i).m_128423_("weight")).orElse(1.0);
            Adapters.PARTIAL_ENTITY.readNbt(boss.m_128728_(i)).ifPresent(entity -> {
                this.elite.put(entity, weight);
            });
        }
    }
}
