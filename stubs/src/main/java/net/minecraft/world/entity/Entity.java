// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.Entity (only what the mod uses).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public abstract class Entity extends CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    public Level f_19853_;
    public int f_19797_;
    /** maxUpStep */
    public float f_19793_ = 0.6F;
    protected final Random f_19796_ = new Random();
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19859_;
    public float f_19860_;
    public float f_19789_;
    public int f_19802_;
    public boolean f_19812_;
    public boolean f_19864_;
    public boolean f_19794_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19850_;
    public boolean f_19861_;
    public boolean f_146808_;
    public boolean f_146809_;
    private int ticksFrozen;
    private int portalCooldown;
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    private Vec3 deltaMovement = new Vec3(0.0D, 0.0D, 0.0D);
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    protected EntityDimensions f_19815_;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean silent;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean glowing;
    private int remainingFireTicks;
    private int airSupply = 300;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable
    private Entity vehicle;
    protected final SynchedEntityData f_19804_;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.f_19853_ = level;
        this.f_19815_ = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        this.gatherCapabilities();
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public abstract Packet<?> m_5654_();

    public SynchedEntityData m_20088_() {
        return this.f_19804_;
    }

    /** onSyncedDataUpdated */
    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
    }

    // identity

    public int m_142049_() {
        return this.id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_142081_() {
        return this.uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public String m_20149_() {
        return this.uuid.toString();
    }

    public EntityType<?> m_6095_() {
        return this.type;
    }

    public Level m_183503_() {
        return this.f_19853_;
    }

    public Level m_20193_() {
        return this.f_19853_;
    }

    @Nullable
    public MinecraftServer m_20194_() {
        return this.f_19853_ == null ? null : this.f_19853_.m_142572_();
    }

    public Random m_217043_() {
        return this.f_19796_;
    }

    // names

    public Component m_7755_() {
        return this.customName != null ? this.customName : this.m_5677_();
    }

    protected Component m_5677_() {
        return this.type == null ? new TextComponent(this.getClass().getSimpleName()) : this.type.m_20676_();
    }

    /**
     * Returns the plain name, unlike Minecraft, which formats it with the entity's team and adds a
     * hover event and a UUID insertion.
     */
    public Component m_5446_() {
        return this.m_7755_();
    }

    public String m_6302_() {
        return this.m_20149_();
    }

    public boolean m_8077_() {
        return this.customName != null;
    }

    @Nullable
    public Component m_7770_() {
        return this.customName;
    }

    public void m_6593_(@Nullable Component name) {
        this.customName = name;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean m_20151_() {
        return this.customNameVisible;
    }

    // tags and persistent data

    public Set<String> m_19880_() {
        return this.tags;
    }

    public boolean m_20049_(String tag) {
        return this.tags.size() < 1024 && this.tags.add(tag);
    }

    public boolean m_20137_(String tag) {
        return this.tags.remove(tag);
    }

    public CompoundTag getPersistentData() {
        if (this.persistentData == null) {
            this.persistentData = new CompoundTag();
        }
        return this.persistentData;
    }

    // position

    public double m_20185_() {
        return this.position.f_82479_;
    }

    public double m_20186_() {
        return this.position.f_82480_;
    }

    public double m_20189_() {
        return this.position.f_82481_;
    }

    public double m_20227_(double scale) {
        return this.position.f_82480_ + this.m_20206_() * scale;
    }

    public double m_20188_() {
        return this.position.f_82480_ + this.m_20192_();
    }

    public double m_20208_(double scale) {
        return this.position.f_82479_ + this.m_20205_() * (2.0D * this.f_19796_.nextDouble() - 1.0D) * scale;
    }

    public double m_20187_() {
        return this.m_20227_(this.f_19796_.nextDouble());
    }

    public double m_20262_(double scale) {
        return this.position.f_82481_ + this.m_20205_() * (2.0D * this.f_19796_.nextDouble() - 1.0D) * scale;
    }

    /**
     * Forge: moves the entity to the destination level where the teleporter places it (the default
     * portal info keeps position, motion and rotation). It leaves its old level and joins the new one
     * when they differ. Returns the entity, or null when it was removed or nothing placed it.
     */
    @Nullable
    public Entity changeDimension(net.minecraft.server.level.ServerLevel destination, net.minecraftforge.common.util.ITeleporter teleporter) {
        // Unlike Minecraft with Forge, which fires a travel event, builds a copy of the entity in
        // the destination and removes this one as CHANGED_DIMENSION, this moves the same instance
        // and returns it.
        if (this.m_146910_() || !(this.f_19853_ instanceof net.minecraft.server.level.ServerLevel current)) {
            return null;
        }
        net.minecraft.world.level.portal.PortalInfo info = teleporter.getPortalInfo(this, destination,
                level -> new net.minecraft.world.level.portal.PortalInfo(this.m_20182_(), this.m_20184_(), this.m_146908_(), this.m_146909_()));
        if (info == null) {
            return null;
        }
        return teleporter.placeEntity(this, current, destination, info.f_77678_, spawnPortal -> {
            if (current != destination) {
                current.onEntityRemoved(this);
                destination.m_7967_(this);
            }
            this.m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, info.f_77679_);
            this.m_20256_(info.f_77677_);
            return this;
        });
    }

    public Vec3 m_20182_() {
        return this.position;
    }

    public Vec3 m_20318_(float partialTicks) {
        double x = this.f_19790_ + (this.m_20185_() - this.f_19790_) * partialTicks;
        double y = this.f_19791_ + (this.m_20186_() - this.f_19791_) * partialTicks;
        double z = this.f_19792_ + (this.m_20189_() - this.f_19792_) * partialTicks;
        return new Vec3(x, y, z);
    }

    public BlockPos m_142538_() {
        return this.blockPosition;
    }

    /**
     * Just the block 0.2 below the feet, unlike Minecraft, which takes the block under that one
     * when it is air and the lower block's collision reaches up, as a fence or wall does.
     */
    public BlockPos m_20097_() {
        return new BlockPos((int) Math.floor(this.m_20185_()), (int) Math.floor(this.m_20186_() - 0.2D), (int) Math.floor(this.m_20189_()));
    }

    public void m_20343_(double x, double y, double z) {
        if (this.position.f_82479_ != x || this.position.f_82480_ != y || this.position.f_82481_ != z) {
            this.position = new Vec3(x, y, z);
            this.blockPosition = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }
    }

    public void m_6034_(double x, double y, double z) {
        this.m_20343_(x, y, z);
        this.m_20011_(this.f_19815_.m_20384_(x, y, z));
    }

    public final void m_146884_(Vec3 pos) {
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_20248_(double x, double y, double z) {
        this.m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.f_19790_ = x;
        this.f_19791_ = y;
        this.f_19792_ = z;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.m_20248_(x, y, z);
        this.m_146922_(yRot);
        this.m_146926_(xRot);
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
    }

    public void m_20219_(Vec3 pos) {
        this.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, this.yRot, this.xRot);
    }

    public void m_20035_(BlockPos pos, float yRot, float xRot) {
        this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, xRot);
    }

    public void m_6021_(double x, double y, double z) {
        this.m_7678_(x, y, z, this.yRot, this.xRot);
    }

    public void m_20324_(double x, double y, double z) {
        this.m_6021_(x, y, z);
    }

    public void m_6027_(double x, double y, double z) {
        this.m_6021_(x, y, z);
    }

    /**
     * Unlike Minecraft, noPhysics (f_19794_) only skips collision here, so landing, fall distance
     * and step effects still run, and there is no step-up using maxUpStep (f_19793_).
     */
    public void m_6478_(MoverType type, Vec3 movement) {
        if (movement.m_82556_() == 0.0D) {
            this.m_20101_();
            return;
        }
        Vec3 allowed = this.f_19794_ || this.f_19853_ == null ? movement : m_198894_(this, movement, this.m_142469_(), this.f_19853_, List.of());
        this.f_19862_ = allowed.f_82479_ != movement.f_82479_ || allowed.f_82481_ != movement.f_82481_;
        this.f_19863_ = allowed.f_82480_ != movement.f_82480_;
        this.f_19861_ = this.f_19863_ && movement.f_82480_ < 0.0D;
        this.m_6034_(this.m_20185_() + allowed.f_82479_, this.m_20186_() + allowed.f_82480_, this.m_20189_() + allowed.f_82481_);
        if (this.f_19862_ || this.f_19863_) {
            Vec3 motion = this.m_20184_();
            this.m_20334_(this.f_19862_ && allowed.f_82479_ != movement.f_82479_ ? 0.0D : motion.f_82479_, this.f_19863_ ? 0.0D : motion.f_82480_,
                    this.f_19862_ && allowed.f_82481_ != movement.f_82481_ ? 0.0D : motion.f_82481_);
        }
        // checkFallDamage: falling counts up the fall distance; landing hands it to the block fallen on (fallOn).
        if (this.f_19861_ && this.f_19853_ != null) {
            BlockPos landedOn = this.m_20097_();
            net.minecraft.world.level.block.state.BlockState landed = this.f_19853_.m_8055_(landedOn);
            if (this.f_19789_ > 0.0F) {
                landed.m_60734_().m_142072_(this.f_19853_, landed, landedOn, this, this.f_19789_);
            }
            this.m_183634_();
        } else if (allowed.f_82480_ < 0.0D) {
            this.f_19789_ -= (float) allowed.f_82480_;
        }
        if (this.f_19861_ && this.f_19853_ != null && !this.m_6144_()) {
            BlockPos on = this.m_20097_();
            net.minecraft.world.level.block.state.BlockState below = this.f_19853_.m_8055_(on);
            below.m_60734_().m_141947_(this.f_19853_, on, below, this);
        }
        this.m_20101_();
    }

    // motion and rotation

    public Vec3 m_20184_() {
        return this.deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        this.m_20256_(new Vec3(x, y, z));
    }

    public void m_5997_(double x, double y, double z) {
        this.m_20256_(this.deltaMovement.m_82520_(x, y, z));
        this.f_19812_ = true;
    }

    public float m_146908_() {
        return this.yRot;
    }

    public float m_146909_() {
        return this.xRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public float m_6080_() {
        return 0.0F;
    }

    public void m_5616_(float yHeadRot) {
    }

    public float m_5675_(float partialTicks) {
        return partialTicks == 1.0F ? this.yRot : this.f_19859_ + (this.yRot - this.f_19859_) * partialTicks;
    }

    public float m_5686_(float partialTicks) {
        return partialTicks == 1.0F ? this.xRot : this.f_19860_ + (this.xRot - this.f_19860_) * partialTicks;
    }

    public Vec3 m_20154_() {
        return this.m_20171_(this.xRot, this.yRot);
    }

    public Vec3 m_20252_(float partialTicks) {
        return this.m_20171_(this.m_5686_(partialTicks), this.m_5675_(partialTicks));
    }

    protected final Vec3 m_20171_(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    // size and box

    public AABB m_142469_() {
        return this.bb;
    }

    public void m_20011_(AABB bb) {
        this.bb = bb;
    }

    public EntityDimensions m_6972_(Pose pose) {
        return this.type == null ? this.f_19815_ : this.type.m_20680_();
    }

    public void m_6210_() {
        this.f_19815_ = this.m_6972_(Pose.STANDING);
        this.m_20011_(this.f_19815_.m_20384_(this.m_20185_(), this.m_20186_(), this.m_20189_()));
    }

    public float m_20205_() {
        return this.f_19815_.f_20377_;
    }

    public float m_20206_() {
        return this.f_19815_.f_20378_;
    }

    public float m_20192_() {
        return this.m_20236_(this.m_20089_());
    }

    public float m_20236_(Pose pose) {
        return this.m_6431_(pose, this.m_6972_(pose));
    }

    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.85F;
    }

    public Vec3 m_146892_() {
        return new Vec3(this.m_20185_(), this.m_20188_(), this.m_20189_());
    }

    public Vec3 m_20299_(float partialTicks) {
        Vec3 at = this.m_20318_(partialTicks);
        return at.m_82520_(0.0D, this.m_20192_(), 0.0D);
    }

    /**
     * Always STANDING here, unlike Minecraft, where the pose is synced and can be crouching,
     * swimming, sleeping and others, so eye height and dimensions always follow the standing pose.
     */
    public Pose m_20089_() {
        return Pose.STANDING;
    }

    // distances

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(this.m_20280_(other));
    }

    public double m_20280_(Entity other) {
        return this.m_20238_(other.m_20182_());
    }

    public double m_20238_(Vec3 pos) {
        return this.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.m_20185_() - x;
        double dy = this.m_20186_() - y;
        double dz = this.m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // state

    public boolean m_6084_() {
        return !this.m_146910_();
    }

    public boolean m_146910_() {
        return this.removalReason != null;
    }

    @Nullable
    public RemovalReason m_146911_() {
        return this.removalReason;
    }

    public void m_142687_(RemovalReason reason) {
        this.m_146876_(reason);
    }

    /**
     * Unlike Minecraft, riding is stopped for every reason, including the unload and
     * dimension-change reasons, which Minecraft leaves mounted.
     */
    protected void m_146876_(RemovalReason reason) {
        if (this.removalReason == null) {
            this.removalReason = reason;
            if (this.f_19853_ != null) {
                this.f_19853_.onEntityRemoved(this);
            }
        }
        this.m_20153_();
        this.m_8127_();
        this.invalidateCaps(); // Forge: a removed entity's capabilities are invalid
    }

    public void m_142467_(RemovalReason reason) {
        this.removalReason = null;
        this.reviveCaps(); // Forge: unsetRemoved brings them back
    }

    /** Forge: the stack a creative player picks from this entity; none by default. */
    public net.minecraft.world.item.ItemStack getPickedResult(net.minecraft.world.phys.HitResult target) {
        // Always empty here, unlike Forge, whose default gives the spawn egg of the entity's type
        // where one exists.
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    /** Forge: called once the level holds this entity. */
    public void onAddedToWorld() {
    }

    /** Forge: called once the level no longer holds this entity. */
    public void onRemovedFromWorld() {
    }

    public void m_146870_() {
        this.m_142687_(RemovalReason.DISCARDED);
    }

    public void m_6074_() {
        this.m_142687_(RemovalReason.KILLED);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source)) {
            return false;
        }
        this.m_5834_();
        return false;
    }

    protected void m_5834_() {
        this.f_19864_ = true;
    }

    public boolean m_6673_(DamageSource source) {
        return this.m_146910_() || this.invulnerable && source != DamageSource.f_19317_ && !source.m_19390_();
    }

    public boolean m_20147_() {
        return this.invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_20096_() {
        return this.f_19861_;
    }

    public void m_6853_(boolean onGround) {
        this.f_19861_ = onGround;
    }

    /** isInWater: the entity's feet are in water. */
    public boolean m_20069_() {
        // Unlike Minecraft, which keeps a flag updated each tick from the fluid height across the
        // bounding box, this checks only the fluid in the block holding the feet, on each call.
        return this.f_19853_ != null && this.f_19853_.m_6425_(this.m_142538_()).m_205070_(net.minecraft.tags.FluidTags.f_13131_);
    }

    /** isInLava: the entity's feet are in lava. */
    public boolean m_20077_() {
        // Lava is likewise read only at the block of the feet, not from the fluid height across
        // the box as Minecraft does.
        return this.f_19853_ != null && this.f_19853_.m_6425_(this.m_142538_()).m_205070_(net.minecraft.tags.FluidTags.f_13132_);
    }

    public boolean m_20070_() {
        return false;
    }

    public boolean m_5842_() {
        return false;
    }

    /**
     * Unlike Minecraft, fire immunity is not checked, so a fire-immune entity counts as burning
     * while it has fire ticks.
     */
    public boolean m_6060_() {
        return this.remainingFireTicks > 0;
    }

    /**
     * No fire-protection reduction for living entities, unlike Minecraft; 3 seconds sets the ticks
     * to 60 unless more remain.
     */
    public void m_20254_(int seconds) {
        this.m_7311_(Math.max(this.remainingFireTicks, seconds * 20));
    }

    public void m_7311_(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public int m_20094_() {
        return this.remainingFireTicks;
    }

    public void m_20095_() {
        this.m_7311_(0);
    }

    /** fireImmune: as the entity's type says. */
    public boolean m_5825_() {
        return this.type != null && this.type.m_20672_();
    }

    public int m_20146_() {
        return this.airSupply;
    }

    public void m_20301_(int air) {
        this.airSupply = air;
    }

    public int m_6062_() {
        return 300;
    }

    public boolean m_20068_() {
        return this.noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean m_20067_() {
        return this.silent;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public boolean m_20145_() {
        return this.invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_20142_() {
        return this.sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_6144_() {
        return this.shiftKeyDown;
    }

    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean m_6047_() {
        return this.shiftKeyDown;
    }

    public boolean m_142038_() {
        return this.glowing;
    }

    public void m_146915_(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5833_() {
        return false;
    }

    public void m_183634_() {
        this.f_19789_ = 0.0F;
    }

    public void m_146867_() {
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        this.f_19790_ = this.m_20185_();
        this.f_19791_ = this.m_20186_();
        this.f_19792_ = this.m_20189_();
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    public void m_20091_() {
        this.portalCooldown = 300;
    }

    public boolean m_20092_() {
        return this.portalCooldown > 0;
    }

    public int m_146888_() {
        return this.ticksFrozen;
    }

    public void m_146917_(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int m_146891_() {
        return 140;
    }

    public BlockPos m_146901_() {
        return new BlockPos((int) Math.floor(this.m_20185_()), (int) Math.floor(this.m_20188_()), (int) Math.floor(this.m_20189_()));
    }

    public net.minecraft.world.level.block.state.BlockState m_20075_() {
        return this.f_19853_.m_8055_(this.m_142538_());
    }

    public net.minecraft.world.phys.Vec2 m_20155_() {
        return new net.minecraft.world.phys.Vec2(this.m_146909_(), this.m_146908_());
    }

    public Entity m_20201_() {
        Entity root = this;
        while (root.m_20159_()) {
            root = root.m_20202_();
        }
        return root;
    }

    public boolean m_20072_() {
        return this.m_20069_();
    }

    public void m_20282_(boolean swimming) {
        this.m_20115_(4, swimming);
    }

    /**
     * Unlike Minecraft, these bits are not synced and hold only what m_20115_ is given (in this
     * class, the swimming bit from m_20282_); fire, crouching, sprinting, invisibility and glowing
     * are separate fields.
     */
    private byte sharedFlags;

    protected boolean m_20291_(int flag) {
        return (this.sharedFlags & 1 << flag) != 0;
    }

    protected void m_20115_(int flag, boolean value) {
        if (value) {
            this.sharedFlags = (byte) (this.sharedFlags | 1 << flag);
        } else {
            this.sharedFlags = (byte) (this.sharedFlags & ~(1 << flag));
        }
    }

    public void m_19920_(float speed, Vec3 travel) {
        double length = travel.m_82556_();
        if (length < 1.0E-7D) {
            return;
        }
        Vec3 scaled = (length > 1.0D ? travel.m_82541_() : travel).m_82490_(speed);
        float sin = (float) Math.sin(this.m_146908_() * ((float) Math.PI / 180F));
        float cos = (float) Math.cos(this.m_146908_() * ((float) Math.PI / 180F));
        Vec3 input = new Vec3(scaled.f_82479_ * cos - scaled.f_82481_ * sin, scaled.f_82480_, scaled.f_82481_ * cos + scaled.f_82479_ * sin);
        this.m_20256_(this.m_20184_().m_82549_(input));
    }

    public net.minecraft.world.phys.HitResult m_19907_(double distance, float partialTicks, boolean includeFluids) {
        Vec3 from = this.m_20299_(partialTicks);
        Vec3 to = from.m_82549_(this.m_20252_(partialTicks).m_82490_(distance));
        return this.f_19853_.m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                includeFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    /**
     * Does nothing, unlike Minecraft, which runs the post-hurt and post-damage enchantment effects
     * between attacker and target.
     */
    public void m_19970_(net.minecraft.world.entity.LivingEntity attacker, Entity target) {
    }

    protected void m_20157_() {
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    public net.minecraft.world.level.ChunkPos m_146902_() {
        return new net.minecraft.world.level.ChunkPos(this.blockPosition);
    }

    public void m_6123_(net.minecraft.world.entity.player.Player player) {
    }

    public void m_5993_(Entity killed, int score, DamageSource source) {
    }

    @Nullable
    public net.minecraft.world.entity.item.ItemEntity m_19998_(net.minecraft.world.level.ItemLike item) {
        return this.m_19983_(new net.minecraft.world.item.ItemStack(item));
    }

    @Nullable
    public net.minecraft.world.entity.item.ItemEntity m_19983_(net.minecraft.world.item.ItemStack stack) {
        if (stack.m_41619_() || this.f_19853_ == null || this.f_19853_.f_46443_) {
            return null;
        }
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(this.f_19853_, this.m_20185_(), this.m_20186_(), this.m_20189_(), stack);
        item.m_32060_();
        if (this.capturedDrops != null) {
            this.capturedDrops.add(item);
        } else {
            this.f_19853_.m_7967_(item);
        }
        return item;
    }

    /** Forge: while a collection is set, the item entities this entity drops go into it instead of the level. */
    @Nullable
    private java.util.Collection<net.minecraft.world.entity.item.ItemEntity> capturedDrops;

    @Nullable
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops() {
        return this.capturedDrops;
    }

    @Nullable
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops(@Nullable java.util.Collection<net.minecraft.world.entity.item.ItemEntity> value) {
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> previous = this.capturedDrops;
        this.capturedDrops = value;
        return previous;
    }

    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!this.m_20067_() && this.f_19853_ != null) {
            this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), sound, this.m_5720_(), volume, pitch);
        }
    }

    public net.minecraft.sounds.SoundSource m_5720_() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    public boolean m_142391_() {
        return this.removalReason == null && !this.m_20159_();
    }

    public boolean m_6072_() {
        return true;
    }

    public boolean m_6128_() {
        return false;
    }

    public boolean m_6097_() {
        return true;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_7337_(Entity other) {
        return other.m_5829_() && !this.m_20365_(other);
    }

    public void m_7334_(Entity other) {
        if (!this.m_20365_(other) && !other.f_19794_ && !this.f_19794_) {
            double dx = other.m_20185_() - this.m_20185_();
            double dz = other.m_20189_() - this.m_20189_();
            double max = Math.max(Math.abs(dx), Math.abs(dz));
            if (max >= 0.01D) {
                max = Math.sqrt(max);
                dx /= max;
                dz /= max;
                double factor = Math.min(1.0D, 1.0D / max) * 0.05D;
                dx *= factor;
                dz *= factor;
                if (!this.m_20160_()) {
                    this.m_5997_(-dx, 0.0D, -dz);
                }
                if (!other.m_20160_()) {
                    other.m_5997_(dx, 0.0D, dz);
                }
            }
        }
    }

    public boolean m_6000_(double x, double y, double z) {
        return this.m_6783_(this.m_20275_(x, y, z));
    }

    public boolean m_6783_(double distanceSqr) {
        AABB box = this.m_142469_();
        double size = ((box.f_82291_ - box.f_82288_) + (box.f_82292_ - box.f_82289_) + (box.f_82293_ - box.f_82290_)) / 3.0D * 64.0D;
        return distanceSqr < size * size;
    }

    public net.minecraft.world.phys.AABB m_6921_() {
        return this.m_142469_();
    }

    /** getMyRidingOffset: how far this entity sits above its vehicle's seat. */
    public double m_6049_() {
        return 0.0D;
    }

    /** getPassengersRidingOffset: the seat height above this entity's feet. */
    public double m_6048_() {
        return this.m_20206_() * 0.75D;
    }

    /** positionRider: a passenger is kept on its vehicle's seat, as after each of its ride ticks. */
    public void m_7332_(Entity passenger) {
        if (this.passengers.contains(passenger)) {
            passenger.m_6034_(this.m_20185_(), this.m_20186_() + this.m_6048_() + passenger.m_6049_(), this.m_20189_());
        }
    }

    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public net.minecraft.world.InteractionResult m_7111_(net.minecraft.world.entity.player.Player player, Vec3 location, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public void m_6452_(net.minecraft.server.level.ServerPlayer player) {
    }

    public void m_6457_(net.minecraft.server.level.ServerPlayer player) {
    }

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        this.m_6034_(x, y, z);
        this.m_146922_(yRot);
        this.m_146926_(xRot);
    }

    /**
     * Only records the multiplier and resets fall distance; m_6478_ here never scales a move by
     * it, unlike Minecraft, which scales the next move and then clears it.
     */
    public void m_7601_(net.minecraft.world.level.block.state.BlockState state, Vec3 motionMultiplier) {
        this.f_19789_ = 0.0F;
        this.stuckSpeedMultiplier = motionMultiplier;
    }

    protected Vec3 stuckSpeedMultiplier = new Vec3(0.0D, 0.0D, 0.0D);

    public void m_7822_(byte event) {
    }

    /**
     * The force flag is ignored and, unlike Minecraft, nothing checks that either side allows
     * riding or that the vehicle does not already ride this entity.
     */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || this.vehicle == vehicle) {
            return false;
        }
        this.m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    /** isEyeInFluid: the eyes are below the surface of a fluid of the tag. */
    public boolean m_204029_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        // Unlike Minecraft, which tests a point slightly below the eyes and keeps the result in a
        // set refreshed each tick, this tests the exact eye height on every call.
        if (this.f_19853_ == null) {
            return false;
        }
        BlockPos pos = this.m_146901_();
        net.minecraft.world.level.material.FluidState state = this.f_19853_.m_6425_(pos);
        return state.m_205070_(fluid) && this.m_20188_() < pos.m_123342_() + state.m_76155_(this.f_19853_, pos);
    }

    /**
     * Unlike Minecraft, each axis is taken whole or set to zero when the end box meets a block,
     * not clipped to the nearest surface, so an entity can stop short of a wall; X always goes
     * before Z, where Minecraft takes the larger first, and the given shapes, entities and world
     * border are ignored.
     */
    public static Vec3 m_198894_(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<net.minecraft.world.phys.shapes.VoxelShape> shapes) {
        double dx = movement.f_82479_;
        double dy = movement.f_82480_;
        double dz = movement.f_82481_;
        if (dy != 0.0D && blocked(entity, level, box.m_82386_(0.0D, dy, 0.0D))) {
            dy = 0.0D;
        }
        AABB moved = box.m_82386_(0.0D, dy, 0.0D);
        if (dx != 0.0D && blocked(entity, level, moved.m_82386_(dx, 0.0D, 0.0D))) {
            dx = 0.0D;
        }
        moved = moved.m_82386_(dx, 0.0D, 0.0D);
        if (dz != 0.0D && blocked(entity, level, moved.m_82386_(0.0D, 0.0D, dz))) {
            dz = 0.0D;
        }
        return new Vec3(dx, dy, dz);
    }

    /** Whether the box meets a block's collision shape, as the game's collide does. */
    private static boolean blocked(@Nullable Entity entity, Level level, AABB box) {
        int minX = (int) Math.floor(box.f_82288_);
        int minY = (int) Math.floor(box.f_82289_);
        int minZ = (int) Math.floor(box.f_82290_);
        int maxX = (int) Math.floor(box.f_82291_ - 1.0E-7D);
        int maxY = (int) Math.floor(box.f_82292_ - 1.0E-7D);
        int maxZ = (int) Math.floor(box.f_82293_ - 1.0E-7D);
        for (int x = minX; x <= maxX; ++x) {
            for (int y = minY; y <= maxY; ++y) {
                for (int z = minZ; z <= maxZ; ++z) {
                    BlockPos pos = new BlockPos(x, y, z);
                    net.minecraft.world.phys.shapes.VoxelShape shape = level.m_8055_(pos).m_60742_(level, pos,
                            entity == null ? net.minecraft.world.phys.shapes.CollisionContext.m_82749_() : net.minecraft.world.phys.shapes.CollisionContext.m_82750_(entity));
                    for (AABB part : shape.m_83216_(x, y, z).m_83299_()) {
                        if (part.m_82381_(box)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void m_6352_(Component message, UUID sender) {
    }

    public boolean m_20310_(int permissionLevel) {
        return false;
    }

    public float m_6143_() {
        return 0.0F;
    }

    public boolean m_20365_(Entity other) {
        return this.m_20201_() == other.m_20201_();
    }

    public void m_146855_(net.minecraft.world.level.gameevent.GameEvent event, @Nullable Entity source, BlockPos pos) {
        if (this.f_19853_ != null) {
            this.f_19853_.m_142346_(source, event, pos);
        }
    }

    /** The blocks the entity's box overlaps are told it is inside them (entityInside), as after each move. */
    protected void m_20101_() {
        if (this.f_19853_ == null || this.m_146910_()) {
            return;
        }
        AABB box = this.m_142469_();
        for (int x = Mth.m_14107_(box.f_82288_ + 1.0E-7D); x <= Mth.m_14107_(box.f_82291_ - 1.0E-7D); x++) {
            for (int y = Mth.m_14107_(box.f_82289_ + 1.0E-7D); y <= Mth.m_14107_(box.f_82292_ - 1.0E-7D); y++) {
                for (int z = Mth.m_14107_(box.f_82290_ + 1.0E-7D); z <= Mth.m_14107_(box.f_82293_ - 1.0E-7D); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    this.f_19853_.m_8055_(pos).m_60682_(this.f_19853_, pos, this);
                }
            }
        }
    }

    public Direction m_6350_() {
        return Direction.m_122364_(this.m_146908_());
    }

    /**
     * Always false; teams are not modelled here, unlike Minecraft, where allies are found through
     * the entity's team.
     */
    public boolean m_7307_(Entity other) {
        return false;
    }

    public boolean m_20148_(Entity other) {
        return this.m_7307_(other);
    }

    // riding

    public List<Entity> m_20197_() {
        // Returns the live, changeable list, unlike Minecraft, which hands out an immutable list.
        return this.passengers;
    }

    public boolean m_20160_() {
        return !this.passengers.isEmpty();
    }

    public boolean m_20159_() {
        return this.vehicle != null;
    }

    @Nullable
    public Entity m_20202_() {
        return this.vehicle;
    }

    /** startRiding(vehicle): as startRiding(vehicle, false), which entities may override to refuse. */
    public boolean m_20329_(Entity vehicle) {
        return this.m_7998_(vehicle, false);
    }

    public void m_8127_() {
        if (this.vehicle != null) {
            this.vehicle.passengers.remove(this);
            this.vehicle = null;
        }
    }

    public void m_20153_() {
        for (Entity passenger : new ArrayList<>(this.passengers)) {
            passenger.m_8127_();
        }
    }

    // ticking

    public void m_8119_() {
        this.m_6075_();
    }

    /**
     * Unlike Minecraft, burning only counts down and deals no damage, and there is no water, lava,
     * freezing or out-of-world handling.
     */
    public void m_6075_() {
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
        if (this.remainingFireTicks > 0) {
            --this.remainingFireTicks;
        }
        if (this.portalCooldown > 0) {
            --this.portalCooldown;
        }
        ++this.f_19797_;
    }

    // saving

    public boolean m_20223_(CompoundTag tag) {
        // Refuses every removed entity, unlike Minecraft, which still saves one whose removal
        // reason allows saving, such as UNLOADED_TO_CHUNK.
        if (this.m_146910_()) {
            return false;
        }
        String id = this.m_20078_();
        if (id == null) {
            return false;
        }
        tag.m_128359_("id", id);
        this.m_20240_(tag);
        return true;
    }

    public boolean m_20086_(CompoundTag tag) {
        return this.m_20223_(tag);
    }

    @Nullable
    protected final String m_20078_() {
        return this.type == null || this.type.getRegistryName() == null ? null : this.type.getRegistryName().toString();
    }

    /**
     * Unlike Minecraft, no Passengers, PortalCooldown or TicksFrozen entries are written.
     */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", this.m_20063_(this.m_20185_(), this.m_20186_(), this.m_20189_()));
        tag.m_128365_("Motion", this.m_20063_(this.deltaMovement.f_82479_, this.deltaMovement.f_82480_, this.deltaMovement.f_82481_));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(this.yRot));
        rotation.add(FloatTag.m_128566_(this.xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", this.f_19789_);
        tag.m_128376_("Fire", (short) this.remainingFireTicks);
        tag.m_128376_("Air", (short) this.airSupply);
        tag.m_128379_("OnGround", this.f_19861_);
        tag.m_128379_("Invulnerable", this.invulnerable);
        tag.m_128362_("UUID", this.uuid);
        if (this.customName != null) {
            // Saves only the plain text of the name, unlike Minecraft, which stores it as
            // component JSON, so styles and translations do not survive a save and load.
            tag.m_128359_("CustomName", this.customName.getString());
        }
        if (this.customNameVisible) {
            tag.m_128379_("CustomNameVisible", true);
        }
        if (this.silent) {
            tag.m_128379_("Silent", true);
        }
        if (this.noGravity) {
            tag.m_128379_("NoGravity", true);
        }
        if (this.glowing) {
            tag.m_128379_("Glowing", true);
        }
        if (!this.tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String s : this.tags) {
                list.add(net.minecraft.nbt.StringTag.m_129297_(s));
            }
            tag.m_128365_("Tags", list);
        }
        if (this.persistentData != null) {
            tag.m_128365_("ForgeData", this.persistentData.m_6426_());
        }
        CompoundTag caps = this.serializeCaps();
        if (caps != null) {
            tag.m_128365_("ForgeCaps", caps);
        }
        this.m_7380_(tag);
        return tag;
    }

    /**
     * Unlike Minecraft, position and motion are not checked for non-finite or oversized values
     * before use.
     */
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        ListTag rotation = tag.m_128437_("Rotation", 5);
        if (motion.size() == 3) {
            this.m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        }
        if (pos.size() == 3) {
            this.m_20248_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        }
        if (rotation.size() == 2) {
            this.m_146922_(rotation.m_128775_(0));
            this.m_146926_(rotation.m_128775_(1));
        }
        this.f_19789_ = tag.m_128457_("FallDistance");
        this.remainingFireTicks = tag.m_128448_("Fire");
        if (tag.m_128441_("Air")) {
            this.airSupply = tag.m_128448_("Air");
        }
        this.f_19861_ = tag.m_128471_("OnGround");
        this.invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) {
            this.uuid = tag.m_128342_("UUID");
        }
        if (tag.m_128425_("CustomName", 8)) {
            this.customName = new TextComponent(tag.m_128461_("CustomName"));
        }
        this.customNameVisible = tag.m_128471_("CustomNameVisible");
        this.silent = tag.m_128471_("Silent");
        this.noGravity = tag.m_128471_("NoGravity");
        this.glowing = tag.m_128471_("Glowing");
        if (tag.m_128425_("Tags", 9)) {
            this.tags.clear();
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < Math.min(list.size(), 1024); ++i) {
                this.tags.add(list.m_128778_(i));
            }
        }
        if (tag.m_128425_("ForgeData", 10)) {
            this.persistentData = tag.m_128469_("ForgeData");
        }
        if (tag.m_128425_("ForgeCaps", 10)) {
            this.deserializeCaps(tag.m_128469_("ForgeCaps"));
        }
        this.m_7378_(tag);
    }

    protected ListTag m_20063_(double... values) {
        ListTag list = new ListTag();
        for (double d : values) {
            list.add(DoubleTag.m_128500_(d));
        }
        return list;
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() {
            return this.destroy;
        }

        public boolean m_146966_() {
            return this.save;
        }
    }
}
