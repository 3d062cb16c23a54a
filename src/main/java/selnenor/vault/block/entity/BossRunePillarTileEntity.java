/*
 * Block entity for a rune boss pillar. On its first server load or tick it rolls its boss and rune
 * count and registers a non-modifiable world zone for the fight. The boss roll is seeded from the
 * vault seed and the pillar's x and z. The rune minimum comes from an event that starts from a
 * uniform 3 to 6 roll, and the fury minimum is derived from it. Callers move the altar to PRIMED
 * or LOCKED or start a short not-enough-runes flash, and each of these pushes the data to clients
 * through sendUpdates; on the client, each tick spawns particles whose density follows the altar
 * state and fades the hover text.
 */
package selnenor.vault.block.entity;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.serializable.INbtSerializable;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.vault.objective.rune.RuneBossFight;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.WorldZone;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModParticles;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.WorldZonesData;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class BossRunePillarTileEntity extends BlockEntity {
    public static enum AltarState {

        IDLE, PRIMED, LOCKED;

        AltarState() {
        }
    }

    /**
     * Twelve offsets, each one or two unit steps from the origin. playEffects adds each one, with
     * jitter, to the velocity arguments of its core particles.
     */
    protected static final  BlockPos[]  PARTICLE_POSITIONS = new BlockPos[]{
            BlockPos.f_121853_.m_142126_(),
            BlockPos.f_121853_.m_142125_(),
            BlockPos.f_121853_.m_142128_(),
            BlockPos.f_121853_.m_142127_(),
            BlockPos.f_121853_.m_142127_().m_142127_(),
            BlockPos.f_121853_.m_142127_().m_142126_(),
            BlockPos.f_121853_.m_142127_().m_142125_(),
            BlockPos.f_121853_.m_142128_().m_142128_(),
            BlockPos.f_121853_.m_142128_().m_142126_(),
            BlockPos.f_121853_.m_142128_().m_142125_(),
            BlockPos.f_121853_.m_142125_().m_142125_(),
            BlockPos.f_121853_.m_142126_().m_142126_()
    };

    /**
     * Length of the not-enough-runes flash, in game ticks.
     */
    private static final  int     NOT_ENOUGH_FLASH_TICKS = 40;

    /**
     * A rate of N gives each particle roll a 1 in N chance. With 12 offsets times 3 rolls per
     * tick, that is about 0.9 particles per tick when idle, 4.5 when primed and 9 when locked.
     */
    private static final  int     IDLE_PARTICLE_RATE = 40;
    private static final  int     PRIMED_PARTICLE_RATE = 8;
    private static final  int     LOCKED_PARTICLE_RATE = 4;

    private final  Config         config;

    /**
     * Guards onPopulate so the boss and rune rolls happen once per saved pillar; it is persisted
     * with the rest of the state.
     */
    private         boolean        populated;
    private         int            zoneId;
    private         int            runeMinimum;
    private         int            furyMinimum;
    private         PartialEntity  boss;
    private         AltarState     altarState = AltarState.IDLE;
    /**
     * Game-time tick before which the flash shows; 0 means no flash.
     */
    private         long           notEnoughRunesUntil;

    private final HoverTextFade hoverText = new HoverTextFade();

    public BossRunePillarTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.BOSS_RUNE_PILLAR_TILE_ENTITY, pos, state);
        this.config = new Config();
    }

    public boolean isPopulated() {
        return this.populated;
    }

    public int getFuryMinimum() {
        // Clamps to at least 1, so a fury minimum that was never computed (0) still reads as 1.
        return Math.max(1, this.furyMinimum);
    }

    public AltarState getAltarState() {
        return this.altarState;
    }

    public boolean isPrimed() {
        return this.altarState == AltarState.PRIMED;
    }

    public void setPrimed() {
        this.altarState = AltarState.PRIMED;
        this.sendUpdates();
    }

    public void setLocked() {
        this.altarState = AltarState.LOCKED;
        this.sendUpdates();
    }

    public void flashNotEnoughRunes() {
        // Without a level there is no game time to count from, so the flash is skipped.
        if (this.f_58857_ == null) {
            return;
        }

        // For example, a call at game time 1000 makes the flash last while the time is below 1040.
        this.notEnoughRunesUntil = this.f_58857_.m_46467_() + NOT_ENOUGH_FLASH_TICKS;
        this.sendUpdates();
    }

    public boolean isFlashingNotEnoughRunes() {
        return this.f_58857_ != null && this.f_58857_.m_46467_() < this.notEnoughRunesUntil;
    }

    public BlockCuboid getZone() {
        return this.config.zone;
    }

    public int getZoneId() {
        return this.zoneId;
    }

    public RuneBossFight.RoomStyle getRoomStyle() {
        return this.config.roomStyle;
    }

    public ResourceLocation getFightBossType() {
        // Uses the rolled boss only if the rune boss config still lists its id. Otherwise it picks
        // a configured id from the position hash; floorMod keeps the index non-negative, so a hash
        // of -7 with three ids gives index 2.
        ResourceLocation rolled = this.boss == null ? null : this.boss.getId();

        if (rolled != null && selnenor.vault.init.ModConfigs.RUNE_BOSS.getBoss(rolled.toString()).isPresent()) {
            return rolled;
        }

        List<String> configured = selnenor.vault.init.ModConfigs.RUNE_BOSS.getBossIds();
        return ResourceLocation.parse(configured.get(Math.floorMod(this.f_58858_.hashCode(), configured.size())));
    }

    @OnlyIn(Dist.CLIENT)
    public float getHoverTextAlpha(float particle) {
        return this.hoverText.get(particle);
    }

    public void onPopulate() {
        ChunkRandom random = ChunkRandom.any();
        // Seeds from the vault seed (0 outside a vault), the block x and z, and a fixed salt, so a
        // given vault, position and config roll the same boss.
        random.setDecoratorSeed(ServerVaults.get(this.f_58857_).map(vault -> vault.get(Vault.SEED)).orElse(0L), this.m_58899_().m_123341_(), this.m_58899_().m_123343_(), 329_045_113);

        // runeMinimum is set only inside a vault, where listeners on the event may change the 3 to
        // 6 roll and the result is taken as is; outside a vault it keeps its current value.
        ServerVaults.get(this.f_58857_).ifPresent(vault -> this.runeMinimum = CommonEvents.RUNE_BOSS_GENERATE_RUNES.invoke(vault, this.f_58857_, this, this.m_58899_(), IntRoll.ofUniform(3, 6)).getResult());
        // An empty boss list falls back to a pig.
        this.boss = this.config.boss.getRandom(random).orElseGet(() -> PartialEntity.parse("minecraft:pig", true).orElseThrow());
        this.populated = true;
        this.refreshFuryMinimum();
    }

    private void refreshFuryMinimum() {
        // Inside a vault the objective derives this from the rune minimum. Otherwise it is the
        // larger of the configured minimum fury and the rune minimum; for example, a config value
        // of 5 with 3 runes gives 5.
        this.furyMinimum = ServerVaults.get(this.f_58857_)
                .map(vault -> RuneBossObjective.furyMinimumOf(vault, this.runeMinimum))
                .orElse(Math.max(selnenor.vault.init.ModConfigs.RUNE_BOSS.getMinimumFury(), this.runeMinimum));
    }

    @Override
    public void onLoad() {
        super.onLoad();

        // Population and zone registration run only on the server.
        if (this.f_58857_ instanceof ServerLevel world) {
            if (!this.isPopulated()) {
                this.onPopulate();
            }

            // A zoneId at or below 0 means no zone yet, and loading defaults it to -1. The cuboid
            // is shifted by the pillar position into world coordinates and marked not modifiable,
            // and the stored id keeps later loads from adding it again. With no zone in the
            // config, nothing is registered.
            if (this.zoneId <= 0 && this.config.zone != null) {
                this.zoneId = selnenor.vault.world.data.WorldZonesData.get(world.m_142572_())
                        .getOrCreate(world.m_46472_())
                        .add(new WorldZone().add(this.config.zone.offset(this.m_58899_())).setModify(false));
            }

            // Recomputed on every server load, so the stored furyMinimum is replaced by a value
            // from the current vault or config.
            this.refreshFuryMinimum();
        }
    }

    public static void tickClient(Level world, BlockPos pos, BlockState state, BossRunePillarTileEntity tile) {
        tile.playEffects(world);
        // The fade is driven by whether GreedMatrixTileEntity reports this position as looked at
        // by the local player.
        tile.hoverText.tick(GreedMatrixTileEntity.isLookedAtByLocalPlayer(pos));
    }

    public static void tickServer(Level world, BlockPos pos, BlockState state, BossRunePillarTileEntity tile) {
        // Populates a pillar that ticks before onLoad has done so; once populated is set, this
        // check does nothing.
        if (!tile.isPopulated()) {
            tile.onPopulate();
        }
    }

    @OnlyIn(Dist.CLIENT)
    protected void playEffects(Level world) {
        // Client-only visuals use an unseeded nano-time source, and nothing here is synced.
        RandomSource random = JavaRandom.ofNanoTime();

        BlockPos center = this.m_58899_().m_7494_();
        // Centre of the neighbouring block that the particles gather around.
        Vec3 centerVec = new Vec3(center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5);

        int particleRate = switch (this.altarState) {
            case IDLE -> IDLE_PARTICLE_RATE;
            case PRIMED -> PRIMED_PARTICLE_RATE;
            case LOCKED -> LOCKED_PARTICLE_RATE;
        };

        for (BlockPos relativePos : PARTICLE_POSITIONS) {
            for (int i = 0; i < 3; i++) {
                // Skips unless the roll hits 0, which is a 1 in particleRate chance.
                if (random.nextInt(particleRate) != 0) {
                    continue;
                }

                // Each particle starts at the centre, and the last three arguments carry the
                // offset. x and z add a float in [-0.5, 0.5), while y adds one in [-2, -1) plus i,
                // so the three passes step up one block each.
                world.m_7106_(ModParticles.BOSS_RUNE_CORE.get(), centerVec.f_82479_, centerVec.f_82480_, centerVec.f_82481_, -0.5F + random.nextFloat() + relativePos.m_123341_(), -2F + random.nextFloat() + relativePos.m_123342_() + i, -0.5F + random.nextFloat() + relativePos.m_123343_());
            }
        }

        // One tick in ten adds a single still particle near the centre. Each axis moves by the
        // difference of two floats times up to radius / 10, so by less than 0.3 blocks, and y is
        // also lowered by 0.25.
        if (random.nextInt(10) == 0) {
            float radius = 3.0F;

            Vec3 particlePos = new Vec3(
                    center.m_123341_() + 0.5F + (random.nextFloat() - random.nextFloat()) * (random.nextFloat() * radius) / 10.0F,
                    center.m_123342_() - 0.25F + (random.nextFloat() - random.nextFloat()) * (random.nextFloat() * radius) / 10.0F,
                    center.m_123343_() + 0.5F + (random.nextFloat() - random.nextFloat()) * (random.nextFloat() * radius) / 10.0F
            );

            world.m_7106_(ModParticles.BOSS_RUNE_CORE.get(), particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        // The rune minimum is stored under the key runeTarget, which m_142466_ reads back.
        this.config.writeNbt().ifPresent(tag -> nbt.m_128365_("config", tag));
        Adapters.BOOLEAN.writeNbt(this.populated).ifPresent(tag -> nbt.m_128365_("populated", tag));
        Adapters.INT.writeNbt(this.zoneId).ifPresent(tag -> nbt.m_128365_("zoneId", tag));
        Adapters.INT.writeNbt(this.runeMinimum).ifPresent(tag -> nbt.m_128365_("runeTarget", tag));
        Adapters.INT.writeNbt(this.furyMinimum).ifPresent(tag -> nbt.m_128365_("furyMinimum", tag));
        Adapters.PARTIAL_ENTITY.writeNbt(this.boss).ifPresent(tag -> nbt.m_128365_("boss", tag));
        // Altar state and flash deadline are written as plain values so clients receiving this
        // data can show both.
        nbt.m_128359_("altarState", this.altarState.name());
        nbt.m_128356_("notEnoughRunesUntil", this.notEnoughRunesUntil);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);

        // A tag without a config entry is read as a bare config, and the other fields keep their
        // current values. A fresh pillar therefore stays unpopulated and rolls on its next server
        // load or tick.
        if (!nbt.m_128441_("config")) {
            this.config.readNbt(nbt);
            return;
        }

        this.populated = Adapters.BOOLEAN.readNbt(nbt.m_128423_("populated")).orElse(false);
        // -1 marks that no zone is registered, so onLoad registers one.
        this.zoneId = Adapters.INT.readNbt(nbt.m_128423_("zoneId")).orElse(-1);
        // Defaults to 3 runes when the key is absent.
        this.runeMinimum = Adapters.INT.readNbt(nbt.m_128423_("runeTarget")).orElse(3);
        this.furyMinimum = Adapters.INT.readNbt(nbt.m_128423_("furyMinimum")).orElse(0);
        this.boss = Adapters.PARTIAL_ENTITY.readNbt(nbt.m_128423_("boss")).orElse(null);
        this.config.readNbt(nbt.m_128469_("config"));
        this.altarState = readAltarState(nbt.m_128461_("altarState"));
        // A missing key reads as 0, which is never ahead of game time, so no flash shows.
        this.notEnoughRunesUntil = nbt.m_128454_("notEnoughRunesUntil");
    }

    private static AltarState readAltarState(String altarState) {
        // Unknown or missing names fall back to IDLE.
        for (AltarState state : AltarState.values()) {
            if (state.name().equals(altarState)) {
                return state;
            }
        }

        return AltarState.IDLE;
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the one m_187482_ builds from this entity, so clients receive the
        // altar state and flash deadline.
        return this.m_187482_();
    }

    public Packet<ClientGamePacketListener> m_183216_( ) {
        // The packet carries this entity's update data to clients.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public void sendUpdates() {
        // Does nothing before the entity has a level.
        if (this.f_58857_ == null) {
            return;
        }

        // Reports a block update with the same old and new state so clients re-fetch this entity's
        // data. It then notifies neighbours and marks the entity as changed so the new state is
        // saved.
        this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        this.f_58857_.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
        this.m_6596_();
    }

    /**
     * Placement data for a pillar: weighted boss candidates, a zone cuboid relative to the pillar
     * and the fight room style. The defaults are an empty list, no zone and BOSS_1.
     */
    public static class Config implements INbtSerializable<CompoundTag> {

        private final   WeightedList<PartialEntity> boss;
        private         BlockCuboid                 zone;
        private RuneBossFight.RoomStyle  roomStyle;

        public Config() {
            this.boss = new WeightedList<>();
            this.roomStyle = RuneBossFight.RoomStyle.BOSS_1;
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return Optional.of(new CompoundTag()).map(nbt -> {
                ListTag mobList = new ListTag();
                this.boss.forEach((mob, weight) -> {
                    Adapters.PARTIAL_ENTITY.writeNbt(mob).ifPresent(tag -> {
                        // The weight is stored inside the mob's own tag, so a mob that does not
                        // serialize to a compound tag is left out of the list.
                        if (!(tag instanceof CompoundTag compoundTag)) {
                            return;
                        }

                        Adapters.DOUBLE.writeNbt(weight).ifPresent(weightTag -> compoundTag.m_128365_("weight", weightTag));
                        mobList.add(tag);
                    });
                });
                nbt.m_128365_("boss", mobList);

                Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
                Adapters.ofEnum(RuneBossFight.RoomStyle.class, EnumAdapter.Mode.NAME).writeNbt(this.roomStyle).ifPresent(tag -> nbt.m_128365_("roomStyle", tag));

                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            // Reads only compound entries of the boss list and clears the list first, so a reload
            // replaces the candidates rather than adding to them.
            ListTag mobList = nbt.m_128437_("boss", 10);
            this.boss.clear();

            for (int i = 0; i < mobList.size(); i++) {
                // Entries without a weight count as 1.0, and entries that do not parse as a mob
                // are skipped.
                double weight = Adapters.DOUBLE.readNbt(mobList.m_128728_(i).m_128423_("weight")).orElse(1.0D);
                Adapters.PARTIAL_ENTITY.readNbt(mobList.m_128728_(i)).ifPresent(mob -> this.boss.put(mob, weight));
            }

            // A missing zone leaves null, and onLoad then registers nothing.
            this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
            this.roomStyle = Adapters.ofEnum(RuneBossFight.RoomStyle.class, EnumAdapter.Mode.NAME)
                    .readNbt(nbt.m_128423_("roomStyle"))
                    .orElse(RuneBossFight.RoomStyle.BOSS_1);
        }
    }

    /**
     * Client-only burst of 70 particles that returns early without a client level. The first 40
     * start 0.25 to 0.4 above pos and drift outward at half their offset while rising 0.1 to 0.2.
     * The last 30 start at the neighbour's height plus up to 0.15 and rise 0.2 to 0.4 with slight
     * drift.
     */
    @OnlyIn(Dist.CLIENT)
    public static void spawnConsumeParticles(BlockPos pos) {
        Level world = Minecraft.m_91087_().f_91073_;

        if (world == null) {
            return;
        }

        int particleCount = 40;

        for (int i = 0; i < particleCount; i++) {
            Random rand = world.m_5822_();

            // The x and z offsets are drawn independently, each within 1/3 of a block either side,
            // so spawns fill a square around the block centre.
            Vec3 pointOnCircle = new Vec3(rand.nextDouble() / 3 * (rand.nextBoolean() ? 1 : -1), 0.0, rand.nextDouble() / 3 * (rand.nextBoolean() ? 1 : -1));

            world.m_6493_(ModParticles.BOSS_RUNE_CORE_CONSUME.get(), true, pos.m_123341_() + 0.5 + pointOnCircle.f_82479_, pos.m_123342_() + rand.nextDouble() * .15F + 0.25, pos.m_123343_() + 0.5 + pointOnCircle.f_82481_, pointOnCircle.f_82479_ / 2, rand.nextDouble() * .1 + 0.1, pointOnCircle.f_82481_ / 2);
        }

        particleCount = 30;

        for (int i = 0; i < particleCount; i++) {
            Random rand = world.m_5822_();

            Vec3 pointOnCircle = new Vec3(rand.nextDouble() / 3 * (rand.nextBoolean() ? 1 : -1), 0.0, rand.nextDouble() / 3 * (rand.nextBoolean() ? 1 : -1));

            world.m_6493_(ModParticles.BOSS_RUNE_CORE_CONSUME.get(), true, pos.m_123341_() + 0.5 + pointOnCircle.f_82479_, pos.m_7494_().m_123342_() + rand.nextDouble() * .15F, pos.m_123343_() + 0.5 + pointOnCircle.f_82481_, pointOnCircle.f_82479_ / 20, rand.nextDouble() * .2 + 0.2, pointOnCircle.f_82481_ / 20);
        }
    }
}
