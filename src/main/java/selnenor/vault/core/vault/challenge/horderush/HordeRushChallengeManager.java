/*
 * Runs a horde-rush room challenge through four phases: IDLE, STARTING, ACTIVE and PURCHASE.
 * onTick drives the spawner, refreshes players and animation, starts the challenge once the
 * controller block entity is ACTIVE and players are present, then advances the current phase with
 * phaseTicker. The ACTIVE phase spawns mobs over time and ends in complete(), which reopens the
 * room, marks the controller DESTROYED, shows each player their shard change and moves to
 * PURCHASE, where four shop blocks are placed once. Phase, timers, zone and spawner state are
 * saved through NBT, and onRender draws the imposter HUD and shard counter on the client.
 */
package selnenor.vault.core.vault.challenge.horderush;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.block.entity.challenge.HordeRushControllerBlockEntity;
import selnenor.vault.block.entity.challenge.HordeRushControllerPurchaseBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;
import selnenor.vault.core.vault.challenge.horderush.shop.ShopItem;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModCapabilities;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.mixin.AccessorChunkMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.commons.lang3.mutable.MutableObject;

public class HordeRushChallengeManager extends ChallengeManager {
    /**
     * Area tested against the local player in onRender, offset by pos first; when null, the HUD is
     * drawn without any zone test.
     */
    @Setter
    @Getter
    private BlockCuboid zone;

    @Getter
    @Setter
    private Phase currentPhase;

    /**
     * Ticks since the last setPhase call, which resets it to 0; it is incremented once per onTick
     * before the phase switch runs.
     */
    private int phaseTicker;

    private final int roomRadius;

    private int spawningPhaseDuration;

    /**
     * Makes tickPurchasePhase place its shop blocks only once; it is set true after placement and
     * never cleared here.
     */
    private boolean pillarsSpawned;

    /**
     * Shares this manager's uuid and holds the corner spawn positions built by
     * initializeCornerPositions.
     */
    private final HordeRushSpawner spawner;
    private final List<BlockPos> cornerSpawnPositions;

    /**
     * Plays CLOSE_ROOM on start and OPEN_ROOM on completion; STARTING moves to ACTIVE only when it
     * reports completion.
     */
    private final HorderushAnimation animation;

    /**
     * Soul shard count per player, recorded the first time addPlayer succeeds for them, and used
     * by complete() to show each player's gain or loss.
     */
    private final Map<UUID, Integer> startingShards = new HashMap<>();

    // Default spawning phase time (completion time) in ticks (e.g., 1 minute = 1200 ticks)
    private static final int DEFAULT_SPAWNING_PHASE_DURATION = 1200;

    // Maximum active phase duration (fail-safe), in ticks
    private int activeDurationTicks = 2400; // 2 minutes default

    /**
     * Texture used for both the HUD frame and the progress bar in onRender.
     */
    public static final ResourceLocation HUD =
            VaultMod.id("textures/gui/challenge/raid/hud.png");

    /**
     * Shared by every manager and keyed by player and manager. A zone result stays for up to 5
     * seconds, even if the player moves.
     */
    private static final Cache<UUID, Boolean> PLAYER_IN_ZONE_CACHE = CacheBuilder
            .newBuilder()
            .expireAfterWrite(5, TimeUnit.SECONDS)
            .build();

    /**
     * Static switch shared by every manager; it hides only the shard counter, not the ACTIVE phase
     * HUD.
     */
    public static boolean shouldRender = true;

    /**
     * Here the spawner gets placeholder values, and the corner list stays empty until readNbt
     * calls initializeCornerPositions.
     */
    public HordeRushChallengeManager() {
        super();

        this.currentPhase = Phase.IDLE;
        this.phaseTicker = 0;
        this.roomRadius = 16;
        this.cornerSpawnPositions = new ArrayList<>();

        this.spawningPhaseDuration = DEFAULT_SPAWNING_PHASE_DURATION;
        this.pillarsSpawned = false;

        this.animation = new HorderushAnimation();
        this.spawner = new HordeRushSpawner(this.uuid, BlockPos.f_121853_);

        // Overwrites the 2400 field default with the configured duration.
        this.activeDurationTicks = ModConfigs.HORDE_RUSH_CHALLENGE.getDurationTicks();
    }

    public HordeRushChallengeManager(UUID uuid, ResourceKey<Level> world, BlockPos pos) {
        super(uuid, world, pos);

        this.currentPhase = Phase.IDLE;
        this.phaseTicker = 0;
        this.roomRadius = 16;
        this.cornerSpawnPositions = new ArrayList<>();

        this.spawningPhaseDuration = DEFAULT_SPAWNING_PHASE_DURATION;
        this.pillarsSpawned = false;

        this.animation = new HorderushAnimation();
        this.spawner = new HordeRushSpawner(uuid, pos);

        this.initializeCornerPositions();

        this.activeDurationTicks = ModConfigs.HORDE_RUSH_CHALLENGE.getDurationTicks();
    }

    /**
     * Builds four spawn points at plus or minus cornerOffset on X and Z around pos, one per
     * quadrant; with roomRadius 16, halfSize is (16 - 1) / 2 = 7 and cornerOffset is 7 - 2 = 5.
     */
    private void initializeCornerPositions() {
        this.cornerSpawnPositions.clear();

        // For a 16x16 room, corners are 5 blocks from center on each axis
        int halfSize = (this.roomRadius - 1) / 2;
        int cornerOffset = halfSize - 2;           // Keep away from walls

        // Top-left corner
        this.cornerSpawnPositions.add(this.pos.m_142082_(-cornerOffset, 0, -cornerOffset));
        // Top-right corner
        this.cornerSpawnPositions.add(this.pos.m_142082_(cornerOffset, 0, -cornerOffset));
        // Bottom-left corner
        this.cornerSpawnPositions.add(this.pos.m_142082_(-cornerOffset, 0, cornerOffset));
        // Bottom-right corner
        this.cornerSpawnPositions.add(this.pos.m_142082_(cornerOffset, 0, cornerOffset));

        // Update spawner with new positions
        this.spawner.setSpawnPositions(this.cornerSpawnPositions);
    }

    /**
     * Forwards to the spawner, so changes take effect on its next spawn.
     */
    public void setMobTypes(List<EntityType<?>> mobTypes) {
        this.spawner.setMobTypes(mobTypes);
    }

    public void setSpawnCount(int spawnCount) {
        this.spawner.setSpawnCount(spawnCount);
    }

    public void setSpawnRadius(int spawnRadius) {
        this.spawner.setSpawnRadius(spawnRadius);
    }

    /**
     * Values below 20 ticks are clamped, so 5 becomes 20; this also keeps the division in
     * tickActivePhase away from zero.
     */
    public void setSpawningPhaseDuration(int spawningPhaseDuration) {
        this.spawningPhaseDuration = Math.max(20, spawningPhaseDuration); // At least 1 second
    }

    /**
     * Any block entity that is not a challenge controller, including none at all, blocks the
     * start.
     */
    @Override
    public boolean canStartChallenge(ServerLevel world) {
        // Check if the block entity exists and is a ChallengeControllerBlockEntity
        if (this.getBlockEntity(world.m_142572_()) instanceof ChallengeControllerBlockEntity<?> controller) {
            // Can only start if the controller is ACTIVE and we're in IDLE phase and have players
            return controller.getState() == ChallengeControllerBlockEntity.State.ACTIVE
                    && this.currentPhase == Phase.IDLE
                    && !this.players.isEmpty();
        }
        
        return false;
    }

    /**
     * Each call first keeps the spawner tied to this manager's uuid, then ticks spawner, players
     * and animation before the phase logic, and finally hands off to the base class.
     */
    @Override
    public void onTick(ServerLevel world) {
        if (this.isDeleted()) return;

        if (this.spawner.getManagerId() != this.uuid) {
            this.spawner.setManagerId(this.uuid);
        }

        this.spawner.onTick(world);
        this.refreshPlayers(world);
        this.animation.onTick(world, this.pos);

        // startChallenge resets phaseTicker to 0 and the increment below makes it 1, so STARTING
        // counts from this same tick.
        if (this.canStartChallenge(world)) {
            this.startChallenge(world);
        }

        this.phaseTicker++;

        switch (this.currentPhase) {
            case STARTING: {
                if (this.animation.isCompleted()) {
                    this.setPhase(Phase.ACTIVE);
                }
                break;
            }
            case ACTIVE: {
                this.tickActivePhase(world);
                break;
            }
            case PURCHASE: {
                this.tickPurchasePhase(world);
                break;
            }
        }

        super.onTick(world);
    }

    /**
     * Spawns at most one mob per tick, trying to keep the spawned total at spawnCount times the
     * fraction of spawningPhaseDuration elapsed; for example, spawnCount 20, duration 1200 and
     * ticker 600 give desired = 10. Every ending path despawns all mobs and calls complete(),
     * which switches to PURCHASE, so this ends only once.
     */
    private void tickActivePhase(ServerLevel world) {
        // Proportional spawn over the first 'spawningPhaseDuration' ticks
        int desired = (int) Math.floor(this.spawner.getSpawnCount() * (double) this.phaseTicker / this.spawningPhaseDuration);
        if (this.spawner.getSpawnedCount() < desired) {
            this.spawner.spawnOne(world);
        }

        boolean timeOut = this.phaseTicker >= this.activeDurationTicks;
        boolean noImpostersLeft = this.spawner.getImpostersRemaining() <= 0;

        if (!timeOut && !noImpostersLeft) {
            // Finish once the spawning phase is over and the spawner reports completion
            if (this.phaseTicker >= this.spawningPhaseDuration && this.spawner.isCompleted()) {
                this.spawner.despawnAll(world);
                this.complete(world);
            }
        } else {
            // Time expired or no imposters left: clean up and finish
            this.spawner.despawnAll(world);
            this.complete(world);
        }
    }

    /**
     * Does nothing outside a vault level or without a vault, and retries every tick until
     * placement has happened once.
     */
    private void tickPurchasePhase(ServerLevel world) {
        if (this.pillarsSpawned) {
            return;
        }

        if (!VaultUtils.isVaultLevel(world)) {
            return;
        }

        Vault vault = VaultUtils.getVault(world).orElse(null);

        if (vault == null) {
            return;
        }

        // The controller's block position is the origin; shop blocks go 2 blocks away on each side
        // in X and Z, and the offset at index i draws from pool i.
        BlockPos origin = this.getBlockEntity(world.m_142572_()).m_58899_();
        RandomSource rand = JavaRandom.ofInternal(world.m_5822_().nextLong());
        List<UUID> participants = new ArrayList<>(this.players);
        BlockPos[] offsets = new BlockPos[]{new BlockPos(2, 0, 0), new BlockPos(-2, 0, 0), new BlockPos(0, 0, 2), new BlockPos(0, 0, -2)};
        String[] pools = new String[]{"one", "two", "three", "four"};
        // One randomly chosen shop block out of the four gets its cost capped so every participant
        // can pay for it.
        int affordable = rand.nextInt(pools.length);

        for (int i = 0; i < offsets.length; ++i) {
            BlockPos offset = offsets[i];
            String poolId = pools[i];
            BlockPos placePos = origin.m_141952_(offset);
            int finalI = i;
            // Placement runs with the zone bypass set, so each shop block is set, linked back to
            // the controller at origin and given a random item from its pool.
            IZonedWorld.runWithBypass(world, true, () -> {
                world.m_46597_(placePos, ModBlocks.HORDE_RUSH_PURCHASE.m_49966_());
                BlockEntity be = world.m_7702_(placePos);

                if (be instanceof HordeRushControllerPurchaseBlockEntity purchase) {
                    purchase.setController(origin);
                    WeightedList<ShopItem<?>> available = ModConfigs.HORDE_RUSH_CHALLENGE.getPool(poolId);
                    available.getRandom(rand).flatMap(item -> ShopItem.ADAPTER.writeNbt(item).flatMap(ShopItem.ADAPTER::readNbt)).ifPresent(e -> {
                        // The block's cost, item, id and shop stay unset when populate fails.
                        if (e.populate(rand)) {
                            int cost = e.getCost();
                            if (finalI == affordable) {
                                // Uses the smallest shard count among participants; a player not
                                // found in the level counts as 0, as does an empty participant
                                // list. For example, a cost of 30 with players holding 12 and 20
                                // becomes 12.
                                int lowestShardsThatPlayerHas = participants.stream().mapToInt(uuid -> {
                                    Player player = world.m_46003_(uuid);
                                    if (player == null) {
                                        return 0;
                                    }
                                    return player.getCapability(ModCapabilities.HORDERUSH_DATA).map(HorderushPlayerData::getSoulShards).orElse(0);
                                }).min().orElse(0);
                                cost = Math.min(cost, lowestShardsThatPlayerHas);
                            }

                            purchase.setCost(cost);
                            purchase.setPurchaseItem(e.getDisplayItem());
                            purchase.setItemId(e.getConfig().getId());
                            purchase.setShop(e);
                        }
                    });
                }
            });
        }

        // Marked before the queued task runs, so later ticks return early even while that task is
        // still pending.
        this.pillarsSpawned = true;
        ServerChunkCache source = world.m_7726_();
        // Distinct chunks holding the four shop blocks, so each chunk is refreshed once.
        Set<ChunkPos> chunks = Arrays.stream(offsets).map(origin::m_141952_).map(ChunkPos::new).collect(Collectors.toSet());

        // Queues a TickTask that, for each such chunk, refreshes chunk tracking for every player
        // returned for it, then passes each shop block position to source::m_8450_.
        world.m_142572_().m_6937_(new TickTask(world.m_142572_().m_129921_() + 1, () -> {
            for (ChunkPos chunkPos : chunks) {
                source.f_8325_.m_183262_(chunkPos, false).forEach(player -> {
                    world.m_6522_(chunkPos.f_45578_, chunkPos.f_45579_, ChunkStatus.f_62326_, true);
                    ((AccessorChunkMap)source.f_8325_).callUpdateChunkTracking(player, chunkPos, new MutableObject(), false, true);
                });
            }

            Arrays.stream(offsets).map(origin::m_141952_).forEach(source::m_8450_);
        }));
    }

    /**
     * Order matters: the phase becomes PURCHASE here, so tickActivePhase cannot call this again,
     * and the controller is set to DESTROYED.
     */
    private void complete(ServerLevel world) {
        this.animation.onStart(HorderushAnimation.State.OPEN_ROOM);
        this.spawnPurchasePillars(world);
        if (this.getBlockEntity(world.m_142572_()) instanceof HordeRushControllerBlockEntity e) {
            e.setState(ChallengeControllerBlockEntity.State.DESTROYED);
        }

        this.setPhase(Phase.PURCHASE);

        for(UUID uuid : this.players) {
            ServerPlayer player = world.m_142572_().m_6846_().m_11259_(uuid);

            if (player == null) {
                continue;
            }

            // The title shows the signed difference from the recorded starting count: starting 10
            // and now 4 shows "-6", and now 15 shows "+5". A player with no recorded start counts
            // from 0, and offline players are skipped.
            int startingShards = this.startingShards.getOrDefault(uuid, 0);
            int currentShards = player.getCapability(ModCapabilities.HORDERUSH_DATA).map(HorderushPlayerData::getSoulShards).orElse(0);
            int difference = currentShards - startingShards;
            TextComponent title = new TextComponent((difference >= 0 ? "+" : "-") + Math.abs(difference));
            ClientboundSetTitleTextPacket titlePacket = new ClientboundSetTitleTextPacket(title);
            player.f_8906_.m_141995_(titlePacket);
            ClientboundSetSubtitleTextPacket subtitleTextPacket = new ClientboundSetSubtitleTextPacket(new TextComponent("Cursed Soul Shards"));
            player.f_8906_.m_141995_(subtitleTextPacket);
        }
    }

    private void spawnPurchasePillars(ServerLevel w) {
    }

    /**
     * Every phase change resets the ticker, so each phase times itself from zero.
     */
    private void setPhase(Phase phase) {
        this.currentPhase = phase;
        this.phaseTicker = 0;
    }

    /**
     * Guards against restarts: calls outside IDLE are ignored, so the close animation plays once
     * per run.
     */
    public void startChallenge(ServerLevel world) {
        if (this.currentPhase != Phase.IDLE) return;

        this.animation.onStart(HorderushAnimation.State.CLOSE_ROOM);
        this.setPhase(Phase.STARTING);
    }

    @Override
    public void onAttach(ServerLevel world) {
        super.onAttach(world);
        this.spawner.onAttach(world);
        // Registers this manager's zone with the world once the base class and spawner are
        // attached.
        this.registerZone(world);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.spawner.onDetach();
        this.animation.onStop();
        // Releases any event listeners held under this manager after the spawner and animation
        // stop.
        CommonEvents.release(this);
    }

    @Override
    public boolean addPlayer(Player player) {
        // Only the first successful add records starting shards; later adds keep the original
        // value, so the shard change covers the whole challenge.
        if (super.addPlayer(player)) {
            if (!this.startingShards.containsKey(player.m_142081_())) {
                int shards = player.getCapability(ModCapabilities.HORDERUSH_DATA).map(HorderushPlayerData::getSoulShards).orElse(0);
                this.startingShards.put(player.m_142081_(), shards);
            }
            return true;
        }
        return false;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Adds this manager's fields to the base tag; the phase is stored by enum name, and the
        // spawner gets its own nested tag.
        return super.writeNbt().map(nbt -> {
            Adapters.ofEnum(HordeRushChallengeManager.Phase.class, EnumAdapter.Mode.NAME).writeNbt(this.currentPhase).ifPresent(tag -> nbt.m_128365_("currentPhase", tag));
            Adapters.INT.writeNbt(this.phaseTicker).ifPresent(tag -> nbt.m_128365_("phaseTicker", tag));
            Adapters.INT.writeNbt(this.roomRadius).ifPresent(tag -> nbt.m_128365_("roomRadius", tag));
            Adapters.INT.writeNbt(this.spawningPhaseDuration).ifPresent(tag -> nbt.m_128365_("spawningPhaseDuration", tag));
            Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
            this.spawner.writeNbt().ifPresent(tag -> nbt.m_128365_("spawner", tag));
            Adapters.INT.writeNbt(this.activeDurationTicks).ifPresent(tag -> nbt.m_128365_("activeDurationTicks", tag));
            return nbt;
        });
    }

    /**
     * Missing keys fall back to IDLE, 0, the default spawning duration, a null zone and 2400
     * active ticks.
     */
    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.currentPhase = Adapters.ofEnum(HordeRushChallengeManager.Phase.class, EnumAdapter.Mode.NAME).readNbt(nbt.m_128423_("currentPhase")).orElse(Phase.IDLE);
        this.phaseTicker = Adapters.INT.readNbt(nbt.m_128423_("phaseTicker")).orElse(0);
        this.spawningPhaseDuration = Adapters.INT.readNbt(nbt.m_128423_("spawningPhaseDuration")).orElse(DEFAULT_SPAWNING_PHASE_DURATION);
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
        this.spawner.readNbt(nbt.m_128469_("spawner"));
        this.activeDurationTicks = Adapters.INT.readNbt(nbt.m_128423_("activeDurationTicks")).orElse(2400);
        // Corner positions are not saved, so they are rebuilt from pos and pushed to the spawner
        // after loading.
        this.initializeCornerPositions();
    }

    /**
     * True only while the base class agrees and the room is starting or in combat; IDLE and
     * PURCHASE count as inactive.
     */
    @Override
    public boolean isActive() {
        return super.isActive() && (this.currentPhase == Phase.ACTIVE || this.currentPhase == Phase.STARTING);
    }

    @Override
    public boolean isActiveClient() {
        return super.isActiveClient() && (this.currentPhase == Phase.ACTIVE || this.currentPhase == Phase.STARTING);
    }

    /**
     * Draws only in ACTIVE or PURCHASE, and only while the local player is inside the zone, if a
     * zone is set. ACTIVE adds the imposter bar, count and timer; the shard counter follows unless
     * shouldRender is off.
     */
    @OnlyIn(Dist.CLIENT)
    @Override
    public void onRender(ChallengeRenderContext context) {
        super.onRender(context);

        if (this.currentPhase != Phase.ACTIVE && this.currentPhase != Phase.PURCHASE) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91074_ == null) {
            return;
        }

        if (this.zone != null) {
            // Derives one cache key per local player and manager pair from both UUIDs, so managers
            // do not share results.
            UUID playerUUID = UUID.nameUUIDFromBytes((minecraft.f_91074_.m_142081_() + ":" + this.uuid).getBytes());
            // The zone test runs at most once per 5 seconds per player and manager, so the HUD can lag
            // entering or leaving the zone by that long.
            Boolean inZone = PLAYER_IN_ZONE_CACHE.getIfPresent(playerUUID);

            if (inZone == null) {
                AABB box = this.zone.offset(this.pos).toAABB();
                inZone = box.m_82390_(minecraft.f_91074_.m_20182_());
                PLAYER_IN_ZONE_CACHE.put(playerUUID, inZone);
            }

            if (!inZone) {
                return;
            }
        }

        int midX = context.getWidth() / 2;

        if (this.currentPhase == Phase.ACTIVE) {
            context.push();
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            context.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            int previousTexture = context.setShaderTexture(HUD);
            int impostersLeft = this.spawner.getImpostersRemaining();
            Component txt = (new TextComponent("Imposters left: " + impostersLeft)).m_130940_(ChatFormatting.WHITE);
            // Counts down from activeDurationTicks at 20 ticks per second; 1250 remaining ticks is
            // 62 seconds, shown as "1:02".
            int remaining = Math.max(0, this.activeDurationTicks - this.phaseTicker);
            String timerString = String.format("%d:%02d", remaining / 20 / 60, remaining / 20 % 60);
            Component timerTxt = (new TextComponent(timerString)).m_130940_(ChatFormatting.WHITE);
            // Fraction of imposters still alive; the divisor is at least 1 so a zero count cannot
            // divide by zero. With 3 of 12 left, progress is 0.25 and the bar is 15 + 32 = 47
            // pixels wide.
            double progress = (double) impostersLeft / Math.max(1, this.spawner.getImposterCount());
            context.translate(midX - 80, 8.0D, 0.0D);
            context.blit(0, 0, 0, 0, 200, 26, 200, 50);
            context.blit(0, 8, 0, 28, 15 + (int)(130.0D * progress), 10, 200, 50);
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            context.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            context.setShaderTexture(previousTexture);
            context.pop();
            Font font = minecraft.f_91062_;
            MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
            context.push();
            // Text is drawn at 0.6 scale, so midX is divided by 0.6 to keep it centered on screen.
            context.scale(0.6F, 0.6F, 0.6F);
            Objects.requireNonNull(font);
            float baseY = 9.0F + 22.0F;
            context.renderText(txt, (float)midX / 0.6F, baseY, true, false, 16777215, true);
            context.renderText(timerTxt, (float)midX / 0.6F, baseY + 30.0F, true, false, 16777215, true);
            buffer.m_109911_();
            context.pop();
        }

        if (!shouldRender) {
            return;
        }

        ItemStack soul = new ItemStack(ModItems.BLOOD_SHARD);
        int souls = minecraft.f_91074_ != null ? minecraft.f_91074_.getCapability(ModCapabilities.HORDERUSH_DATA).map(HorderushPlayerData::getSoulShards).orElse(0) : 0;
        int textWidth = minecraft.f_91062_.m_92895_(String.valueOf(souls));
        // Right-aligns the counter: midX + midX is the screen width, minus an 8-pixel margin, the
        // 18-pixel item slot and the text width.
        int x = midX + midX - 8 - 18 - textWidth;
        int y = 34;
        // Background box with 3 pixels of padding around the item icon and number.
        context.fill(x - 3, y - 3, x + 18 + textWidth + 3, y + 19, -2147483648);
        minecraft.m_91291_().m_115218_(soul, x, y);
        context.push();
        context.translate(0.0D, 0.0D, 100.0D);
        context.renderText(new TextComponent(String.valueOf(souls)), x + 18, y + 4, false, false, 16777215, true);
        context.pop();
        RenderSystem.m_69478_();
    }

    /**
     * Objectives show in every phase except ACTIVE, when the custom HUD replaces them.
     */
    @Override
    public boolean shouldRenderObjectives() {
        return this.currentPhase != Phase.ACTIVE;
    }

    public enum Phase {
        IDLE,
        STARTING,
        ACTIVE,
        PURCHASE;
    }
}
