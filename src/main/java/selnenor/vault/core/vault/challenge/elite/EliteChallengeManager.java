/*
 * The room runs as a phase machine driven by onTick: IDLE moves to PICKING once the base class
 * allows a start, and deal fills offers and dealtStats for every pod. The block-use listener from
 * onAttach calls pick, which copies that pod's offer into rewards, releases the elite through the
 * spawner and moves to FIGHTING. While FIGHTING, each tick advances the spawner and the EliteFight
 * and then ends the room through complete or fail, both of which finish in end. proxies, offers
 * and dealtStats all share the pod's offset as key, and writeNbt stores them together as one entry
 * per pod.
 */
package selnenor.vault.core.vault.challenge.elite;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.block.entity.challenge.EliteControllerProxyBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.raid.ChallengeActionEntry;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.entity.elite.fight.EliteFight;
import selnenor.vault.entity.entity.elite.fight.LabElite;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * An elite room (the laboratory): each pod proxy holds one elite and a reward offer. When the room
 * starts, every pod shows its elite's rolled health and moves and its rewards; a runner picks a
 * pod, its elite is released at the pod, scaled to the party, and killing it pays the pod's
 * rewards. A room whose runners all leave or die while the elite lives fails; an elite that goes
 * missing for too long ends the fight without rewards.
 */
public class EliteChallengeManager extends ChallengeManager {
    /**
     * Null until setZone runs; arena() shifts it back into world coordinates and needs it to be
     * set.
     */
    private BlockCuboid zone;
    /**
     * A LinkedHashMap keeps insertion order, so deal, end and saving walk the pods in the same
     * order.
     */
    private final Map<BlockPos, Proxy> proxies = new LinkedHashMap<>();
    /**
     * Filled by deal with each pod's rolled rewards; pick copies the chosen pod's list into
     * rewards.
     */
    private final Map<BlockPos, List<ChallengeAction<?>>> offers = new LinkedHashMap<>();
    /** The stats each pod's card shows; the picked elite spawns with them. */
    private final Map<BlockPos, EliteStats> dealtStats = new LinkedHashMap<>();
    /**
     * Follows the released elite; saved under "spawner" so a reload can find it again.
     */
    private final EliteSpawner spawner = new EliteSpawner();
    /**
     * Stays empty until a pod is picked; complete activates each entry in order.
     */
    private List<ChallengeAction<?>> rewards = new ArrayList<>();
    /**
     * Saved by name and read back as IDLE when absent.
     */
    private Phase phase = Phase.IDLE;
    /**
     * Seeded from the clock and never saved, so offers rolled after a reload differ from earlier
     * ones.
     */
    private final RandomSource random = JavaRandom.ofNanoTime();
    /**
     * The picked laboratory elite's fight; not saved, so it is rebuilt (without the rise) on the next tick.
     */
    private EliteFight fight;

    public EliteChallengeManager() {
    }

    public EliteChallengeManager(UUID uuid, ResourceKey<Level> dimension, BlockPos pos) {
        super(uuid, dimension, pos);
    }

    @Override
    public BlockCuboid getZone() {
        return this.zone;
    }

    /**
     * The zone comes in world coordinates; it is kept relative to the controller like every room's.
     */
    @Override
    public void setZone(BlockCuboid zone) {
        // Subtracting the controller position, e.g. controller at (100, 64, 200) and zone corner
        // at (95, 60, 195) gives (-5, -4, -5); null clears the zone.
        this.zone = zone == null ? null : zone.offset(new BlockPos(-this.pos.m_123341_(), -this.pos.m_123342_(), -this.pos.m_123343_()));
    }

    /**
     * The pods by their offset from the controller.
     */
    public Map<BlockPos, Proxy> getProxies() {
        return this.proxies;
    }

    public boolean isFightRunning() {
        return this.phase == Phase.FIGHTING;
    }

    @Override
    public void onAttach(ServerLevel world) {
        super.onAttach(world);
        this.registerZone(world);

        CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.ELITE_CONTROLLER_PROXY).register(this, data -> {
            // The clicked block's offset from the controller, the key the pods are stored under.
            BlockPos offset = data.getPos().m_141950_(this.pos);

            // A proxy block that is not one of this room's pods is left untouched.
            if (!this.proxies.containsKey(offset)) {
                return;
            }

            // Any click on an owned pod counts as handled, even when no pick follows because of
            // the hand, the phase or the player.
            data.setResult(InteractionResult.SUCCESS);

            // The PICKING check makes the pick happen once: pick switches to FIGHTING, so later
            // clicks on any pod only count as handled.
            if (data.getHand() == InteractionHand.MAIN_HAND && data.getPlayer() instanceof ServerPlayer player
                    && this.phase == Phase.PICKING && this.hasPlayer(player)) {
                this.pick(world, data.getPos(), offset);
            }
        });
    }

    @Override
    public void onTick(ServerLevel world) {
        // After end marks the manager deleted, ticks do nothing.
        if (this.isDeleted()) {
            return;
        }

        // Players are refreshed before the base tick and before the empty-room check below, so a
        // runner who left this tick already counts as gone.
        this.refreshPlayers(world);
        super.onTick(world);

        // deal sets PICKING at once, so it runs a single time.
        if (this.phase == Phase.IDLE && this.canStartChallenge(world)) {
            this.deal(world);
        } else if (this.phase == Phase.FIGHTING) {
            // The spawner is ticked first, so the kill and missing checks see this tick's state.
            this.spawner.onTick(world);
            this.tickFight(world, false);

            // The kill is checked first, so an elite killed in the same tick the last runner
            // leaves still pays out.
            if (this.spawner.isKilled()) {
                this.complete(world);
            } else if (this.players.isEmpty() || this.spawner.isMissingTooLong()) {
                this.fail(world);
            }
        }
    }

    /**
     * Opens every pod: rolls its rewards and shows the elite and the rewards on its cards.
     */
    private void deal(ServerLevel world) {
        this.phase = Phase.PICKING;
        // Without a vault no stats are rolled, and the cards are built with null stats.
        Vault vault = ServerVaults.get(world).orElse(null);
        int vaultLevel = this.getVaultLevel(world);
        // At least 1, so an empty room still shows cards scaled for one runner.
        int partySize = Math.max(1, this.players.size());

        for (Map.Entry<BlockPos, Proxy> entry : this.proxies.entrySet()) {
            BlockPos proxyPos = this.pos.m_141952_(entry.getKey());
            Proxy proxy = entry.getValue();
            // Kept lines are copied before onPopulate so the authored pod entries keep their
            // unrolled values; their actions are then flattened at the vault level, each is
            // populated, and the result goes through ChallengeAction.merge.
            List<ChallengeAction<?>> offer = ChallengeAction.merge(proxy.entries().stream()
                    .filter(line -> this.random.nextFloat() < line.getProbability())
                    .<ChallengeActionEntry>map(ChallengeActionEntry::copy)
                    .peek(line -> line.onPopulate(this.random))
                    .flatMap(line -> line.getActions().stream())
                    .flatMap(action -> action.flatten(this.random, vaultLevel))
                    .peek(action -> action.onPopulate(this.random))
                    .collect(Collectors.toList()));
            // The offer is stored even if the tile lookup below fails, so pick can still pay it.
            this.offers.put(entry.getKey(), offer);
            // The pod block is placed before its block entity is read, since the entity comes with
            // the block.
            IZonedWorld.runWithBypass(world, true, () -> world.m_46597_(proxyPos, ModBlocks.ELITE_CONTROLLER_PROXY.m_49966_()));

            if (world.m_7702_(proxyPos) instanceof EliteControllerProxyBlockEntity tile) {
                // Built only to read the name, the fight kit and the stats for the cards; null
                // when the id has no registered type.
                Entity template = this.template(world, proxy.elite());
                // An unknown type falls back to showing the raw id.
                Component name = template != null ? template.m_7755_() : new TextComponent(String.valueOf(proxy.elite().getId()));
                // Stats are rolled only when the template is living and a vault exists.
                EliteStats stats = template instanceof LivingEntity living && vault != null ? EliteStats.roll(world, vault, vaultLevel, living) : null;
                if (stats != null) {
                    this.dealtStats.put(entry.getKey(), stats);
                }
                tile.setActions(offer);
                tile.setController(this.pos);
                tile.setCards(EliteCards.podCardFor(name, template instanceof LabElite elite ? elite.createFightKit() : null, stats, partySize, world.m_46791_()),
                        EliteCards.rewardCardFor(name, offer), EliteControllerProxyBlockEntity.DEFAULT_IDENTITY_RGB);
            }
        }

        world.m_5594_(null, this.pos, SoundEvents.f_12653_, SoundSource.BLOCKS, 1.4F, 1.0F);
    }

    /**
     * Null when the elite has no id or the id names no registered entity type.
     */
    private Entity template(ServerLevel world, PartialEntity elite) {
        ResourceLocation id = elite.getId();
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITIES.getValue(id);
        return type == null ? null : type.m_20615_(world);
    }

    private void pick(ServerLevel world, BlockPos proxyPos, BlockPos offset) {
        Proxy proxy = this.proxies.get(offset);
        // A fresh list, so the rewards do not share the stored offer; a pod with no offer pays
        // nothing.
        this.rewards = new ArrayList<>(this.offers.getOrDefault(offset, List.of()));

        if (world.m_7702_(proxyPos) instanceof EliteControllerProxyBlockEntity tile) {
            tile.setPicked(true);
        }

        Vault vault = ServerVaults.get(world).orElse(null);
        Entity template = this.template(world, proxy.elite());
        // Dealt stats are reused so the spawned elite matches its card; a fresh roll happens only
        // when none were dealt, such as when no vault existed at deal time.
        EliteStats stats = this.dealtStats.containsKey(offset) ? this.dealtStats.get(offset)
                : template instanceof LivingEntity living && vault != null ? EliteStats.roll(world, vault, this.getVaultLevel(world), living) : null;
        Vec3 at = Vec3.m_82539_(proxyPos.m_7494_());
        // The party size is floored at 1 here as in deal, so the elite scales like its card.
        this.spawner.spawn(world, vault, at, proxy.elite(), stats, Math.max(1, this.players.size()));
        this.phase = Phase.FIGHTING;
        // Passing true starts the fight with the rise out of the pod.
        this.tickFight(world, true);
    }

    /**
     * A laboratory elite fights through its EliteFight: started once it is out (rising from its pod
     * when just picked), started again when it comes back as a new entity, and ticked while it lives.
     */
    private void tickFight(ServerLevel world, boolean rising) {
        // Only a living LabElite gets a fight; any other elite is left to the spawner alone.
        Entity boss = this.spawner.getBoss(world).orElse(null);
        Mob elite = boss instanceof Mob mob && mob instanceof LabElite && mob.m_6084_() ? mob : null;

        if (elite == null) {
            return;
        }

        // A null fight, as after a reload, or a different entity ends any old fight and starts a
        // new one; onTick passes false, so a restarted fight has no rise.
        if (this.fight == null || this.fight.getMob() != elite) {
            this.endFight();
            this.fight = EliteFight.start(world, elite, this.arena(), () -> this.getOnlinePlayers(world), rising);
        } else {
            this.fight.tick();
        }
    }

    /**
     * The room's floor: centred on its zone, at the controller's height, as wide as the zone's narrower side allows.
     */
    private BossArena arena() {
        // Throws if the zone was never set.
        BlockCuboid room = this.zone.offset(this.pos);
        // For a room spanning X 10..29 and Z 40..51 the centre is (10+29+1)/2 = 20.0 and
        // (40+51+1)/2 = 46.0, and the radius is min(20, 12)/2 = 6.0.
        return new BossArena((room.getMinX() + room.getMaxX() + 1) / 2.0D, (room.getMinZ() + room.getMaxZ() + 1) / 2.0D,
                this.pos.m_123342_(), Math.min(room.getMaxX() - room.getMinX() + 1, room.getMaxZ() - room.getMinZ() + 1) / 2.0D);
    }

    private void endFight() {
        if (this.fight != null) {
            this.fight.end();
            this.fight = null;
        }
    }

    private void complete(ServerLevel world) {
        // The phase changes before rewards run, so nothing a reward triggers sees the room still
        // fighting.
        this.phase = Phase.COMPLETED;

        for (ChallengeAction<?> reward : this.rewards) {
            reward.onActivate(world, this, this.random);
        }

        this.invokeCompletionEvent(world);
        world.m_5594_(null, this.pos, SoundEvents.f_12504_, SoundSource.NEUTRAL, 0.8F, 1.0F);
        this.end(world);
    }

    private void fail(ServerLevel world) {
        this.phase = Phase.FAILED;
        // A living elite is removed so it does not outlast the failed room.
        this.spawner.getBoss(world).ifPresent(Entity::m_146870_);
        this.invokeFailEvent(world);
        this.end(world);
    }

    /**
     * Shared by both outcomes: the fight ends, every pod is cleared to air, the zone is released,
     * the controller shows destroyed, and the deleted flag stops later ticks.
     */
    private void end(ServerLevel world) {
        this.endFight();

        for (BlockPos offset : this.proxies.keySet()) {
            BlockPos proxyPos = this.pos.m_141952_(offset);
            IZonedWorld.runWithBypass(world, true, () -> world.m_46597_(proxyPos, Blocks.f_50016_.m_49966_()));
        }

        this.unregisterZone(world.m_142572_());
        this.setControllerState(world, ChallengeControllerBlockEntity.State.DESTROYED);
        this.setDeleted(true);
    }

    @Override
    public boolean shouldRenderObjectives() {
        // Objectives stay hidden only while the fight runs.
        return this.phase != Phase.FIGHTING;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
            ListTag proxies = new ListTag();
            this.proxies.forEach((offset, proxy) -> {
                CompoundTag entry = new CompoundTag();
                Adapters.BLOCK_POS.writeNbt(offset).ifPresent(tag -> entry.m_128365_("pos", tag));
                Adapters.PARTIAL_ENTITY.writeNbt(proxy.elite()).ifPresent(tag -> entry.m_128365_("elite", tag));
                ListTag lines = new ListTag();
                proxy.entries().forEach(line -> line.writeNbt().ifPresent(lines::add));
                entry.m_128365_("entries", lines);
                // Pods not yet dealt save an empty offer.
                this.writeActionsNbt(entry, "offer", this.offers.getOrDefault(offset, new ArrayList<>()));
                // Stats are written only for pods that had them rolled.
                if (this.dealtStats.containsKey(offset)) {
                    this.dealtStats.get(offset).writeTo(entry);
                }
                proxies.add(entry);
            });
            nbt.m_128365_("proxies", proxies);
            this.spawner.writeNbt().ifPresent(tag -> nbt.m_128365_("spawner", tag));
            this.writeActionsNbt(nbt, "rewards", this.rewards);
            nbt.m_128359_("phase", this.phase.name());
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
        // The maps are cleared so a repeated read does not mix old pods with new ones.
        this.proxies.clear();
        this.offers.clear();
        this.dealtStats.clear();

        if (nbt.m_128423_("proxies") instanceof ListTag proxies) {
            for (Tag tag : proxies) {
                // Every list element is assumed to be a compound tag; any other tag throws here.
                CompoundTag entry = (CompoundTag) tag;
                List<ChallengeActionEntry> lines = new ArrayList<>();

                if (entry.m_128423_("entries") instanceof ListTag list) {
                    for (Tag lineTag : list) {
                        ChallengeActionEntry line = new ChallengeActionEntry();
                        line.readNbt((CompoundTag) lineTag);
                        lines.add(line);
                    }
                }

                List<ChallengeAction<?>> offer = new ArrayList<>();
                this.readActionsNbt(entry, "offer", offer);
                Optional<BlockPos> offset = Adapters.BLOCK_POS.readNbt(entry.m_128423_("pos"));
                Optional<PartialEntity> elite = Adapters.PARTIAL_ENTITY.readNbt(entry.m_128423_("elite"));

                // An entry missing its offset or elite is dropped together with its offer and
                // stats.
                if (offset.isPresent() && elite.isPresent()) {
                    this.proxies.put(offset.get(), new Proxy(lines, elite.get()));
                    this.offers.put(offset.get(), offer);
                    // readFrom may give null, in which case the pod has no dealt stats and pick
                    // rolls fresh ones.
                    Optional.ofNullable(EliteStats.readFrom(entry)).ifPresent(stats -> this.dealtStats.put(offset.get(), stats));
                }
            }
        }

        this.spawner.readNbt(nbt.m_128469_("spawner"));
        this.rewards = new ArrayList<>();
        this.readActionsNbt(nbt, "rewards", this.rewards);
        // A missing phase means IDLE; a name no constant matches makes valueOf throw.
        this.phase = nbt.m_128441_("phase") ? Phase.valueOf(nbt.m_128461_("phase")) : Phase.IDLE;
    }

    /**
     * A pod: its reward lines and its elite.
     */
    public record Proxy(List<ChallengeActionEntry> entries, PartialEntity elite) {
    }

    public enum Phase {
        IDLE, PICKING, FIGHTING, COMPLETED, FAILED
    }
}
