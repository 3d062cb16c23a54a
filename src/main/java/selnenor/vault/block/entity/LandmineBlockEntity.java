/*
 * Runs one placed landmine on the server: tick counts its lifetime, shows idle and warning dust,
 * and calls expire once the lifetime ends. A contact passed to trigger, if shouldTriggerFor
 * accepts it, schedules explode; explode fires the owner's ability explosion, schedules
 * triggerChainReaction on untriggered mines in range, removes the block and may place a fresh mine
 * there. The hasTriggered flag is shared by every path and stops a mine from acting twice.
 * initialize must run after placement, since without an owner and ability explode does nothing but
 * remove the block.
 */
package selnenor.vault.block.entity;

import com.mojang.math.Vector3f;

import selnenor.vault.block.LandmineBlock;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.entity.ILandmineIgnore;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.ability.effect.EarthquakeLandmineAbility;
import selnenor.vault.util.ServerScheduler;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LandmineBlockEntity extends BlockEntity {
    
    /**
     * Matched against players in isOwner and used to find the online owner when exploding.
     */
    private UUID ownerId;
    private String ownerName;
    /**
     * Supplies the explosion and its radius; saved only as an id and looked up again on load.
     */
    private EarthquakeLandmineAbility ability;
    /**
     * Lifetime in ticks; the respawned mine in explode reuses the same value.
     */
    private int durationTicks;
    private int ticksAlive = 0;
    /**
     * Once true, tick, trigger and triggerChainReaction all return early, so each mine goes off at
     * most once.
     */
    private boolean hasTriggered = false;
    /**
     * Set by triggerChainReaction and kept in NBT.
     */
    private boolean isChainReaction = false;
    
    public LandmineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.LANDMINE_TILE_ENTITY, pos, state);
    }
    
    /**
     * Counters are reset here so a reused entity starts a full new lifetime. Only the ability's id
     * is written to NBT; loading finds the same ability again in the abilities config.
     */
    public void initialize(ServerPlayer owner, EarthquakeLandmineAbility ability, int durationTicks) {
        this.ownerId = owner.m_142081_();
        this.ownerName = owner.m_5446_().getString();
        this.ability = ability;
        this.durationTicks = durationTicks;
        this.ticksAlive = 0;
        this.hasTriggered = false;
        
        this.m_6596_();
    }
    
    /**
     * False for everyone when ownerId was never set.
     */
    public boolean isOwner(Player player) {
        return ownerId != null && ownerId.equals(player.m_142081_());
    }
    
    /**
     * With durationTicks 600, idle dust appears at ticks 60, 120 and so on up to 540, warning dust
     * at 420, 440 and so on up to 580, and expire runs at tick 600.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, LandmineBlockEntity landmine) {
        // Counting stops once triggered, so a mine waiting for its scheduled explode cannot also
        // expire.
        if (level.f_46443_ || landmine.hasTriggered) return;
        
        landmine.ticksAlive++;
        
        // A mine whose durationTicks is 0, as after loading a tag without that key, expires on its
        // first tick.
        if (landmine.ticksAlive >= landmine.durationTicks) {
            landmine.expire();
            return;
        }
        
        if (landmine.ticksAlive % 60 == 0) {
            landmine.showIdleParticles();
        }
        
        // Warning starts when fewer than 200 ticks remain and repeats every 20 ticks.
        if (landmine.durationTicks - landmine.ticksAlive < 200 && landmine.ticksAlive % 20 == 0) {
            landmine.showWarningParticles();
        }
    }
    
    public void trigger(LivingEntity entity) {
        if (hasTriggered || f_58857_ == null || f_58857_.f_46443_) return;
        
        // Rejected contacts leave the mine armed.
        if (!shouldTriggerFor(entity)) {
            return;
        }
        
        // Set before the delay so further contacts during the wait return early.
        hasTriggered = true;
        m_6596_();
        
        showTriggerWarningParticles();
        
        f_58857_.m_6263_(null, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5,
            SoundEvents.f_12210_, SoundSource.BLOCKS, 1.0F, 2.0F);
        
        // The red dust and sound give a 10-tick warning before the blast.
        ServerScheduler.INSTANCE.schedule(10, this::explode);
    }
    
    public void triggerChainReaction() {
        if (hasTriggered || f_58857_ == null || f_58857_.f_46443_) return;
        
        isChainReaction = true;
        hasTriggered = true;
        m_6596_();
        
        // A random 5 to 14 delay staggers the chained blasts instead of firing them together.
        ServerScheduler.INSTANCE.schedule(5 + f_58857_.f_46441_.nextInt(10), this::explode);
    }
    
    private void explode() {
        // Does nothing while ability is null, as it is on an entity never initialized or loaded
        // with an id the abilities config no longer has.
        if (f_58857_ == null || f_58857_.f_46443_ || ability == null) return;
        
        // If the owner cannot be found, the mine is removed without exploding.
        ServerPlayer owner = getOwnerPlayer();
        if (owner == null) {
            f_58857_.m_7471_(f_58858_, false);
            return;
        }
        
        Vec3 explosionPos = new Vec3(
            f_58858_.m_123341_() + 0.5,
            f_58858_.m_123342_() + 0.5,
            f_58858_.m_123343_() + 0.5
        );
        
        ability.triggerExplosion(owner, explosionPos, false);
        
        // Runs before this block is removed; this mine sits at distance 0 but is skipped because
        // hasTriggered is already true.
        triggerNearbyLandmines(explosionPos, ability.getRadius(owner));
        
        f_58857_.m_7471_(f_58858_, false);
        
        // With the etching, a new mine replaces this one if the spot passes m_46859_ and the block
        // below passes m_60804_.
        if (EtchingHelper.hasEtching(owner, EtchingGearAttributes.LANDMINE_SPAWN)) {
            if (f_58857_.m_46859_(f_58858_) && 
                f_58857_.m_8055_(f_58858_.m_7495_()).m_60804_(f_58857_, f_58858_.m_7495_())) {
                
                BlockState landmineState = ModBlocks.LANDMINE.m_49966_();
                // A lambda cannot assign a local variable, so the result is passed out through a
                // one-element array.
                boolean[] placed = new boolean[]{false};
                
                IZonedWorld.runWithBypass(f_58857_, true, () -> {
                    placed[0] = f_58857_.m_7731_(f_58858_, landmineState, 3);
                });
                
                if (placed[0]) {
                    BlockEntity blockEntity = f_58857_.m_7702_(f_58858_);
                    if (blockEntity instanceof LandmineBlockEntity newLandmine) {
                        // The new mine gets the same owner, ability and full durationTicks and
                        // starts its lifetime from zero.
                        newLandmine.initialize(owner, ability, durationTicks);
                    }
                }
            }
        }
    }
    
    private void triggerNearbyLandmines(Vec3 explosionPos, float radius) {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) return;
        
        // A radius of 3.2 gives radiusInt 4, so x and z run from -4 to 4, and the distance check
        // then trims the square to a circle.
        int radiusInt = (int) Math.ceil(radius);
        BlockPos center = new BlockPos(explosionPos);
        
        for (int x = -radiusInt; x <= radiusInt; x++) {
            // Height is fixed at two blocks up and down whatever the radius.
            for (int y = -2; y <= 2; y++) {
                for (int z = -radiusInt; z <= radiusInt; z++) {
                    BlockPos checkPos = center.m_142082_(x, y, z);
                    double distance = Math.sqrt(checkPos.m_123331_(center));
                    
                    if (distance <= radius) {
                        BlockState state = f_58857_.m_8055_(checkPos);
                        if (state.m_60734_() instanceof LandmineBlock) {
                            BlockEntity blockEntity = f_58857_.m_7702_(checkPos);
                            if (blockEntity instanceof LandmineBlockEntity otherLandmine) {
                                // Each chained mine also rechecks hasTriggered, so overlapping
                                // blasts that schedule the same mine twice only set it off once.
                                // Its total delay is 5 to 19 here plus 5 to 14 in
                                // triggerChainReaction.
                                if (!otherLandmine.hasTriggered) {
                                    ServerScheduler.INSTANCE.schedule(
                                        5 + f_58857_.f_46441_.nextInt(15), 
                                        otherLandmine::triggerChainReaction
                                    );
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Removes the mine quietly with grey dust and a soft sound, with no explosion.
     */
    public void expire() {
        if (f_58857_ == null || f_58857_.f_46443_) return;
        
        if (f_58857_ instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(
                new DustParticleOptions(new Vector3f(0.5f, 0.5f, 0.5f), 1.0f),
                f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5,
                10, 0.3, 0.1, 0.3, 0.02
            );
        }
        
        f_58857_.m_6263_(null, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5,
            SoundEvents.f_12448_, SoundSource.BLOCKS, 0.5F, 1.2F);
        
        f_58857_.m_7471_(f_58858_, false);
    }
    
    /**
     * The owner never sets off their own mine; other players only inside a vault that VaultUtils
     * reports as PvP.
     */
    private boolean shouldTriggerFor(LivingEntity entity) {
        if (f_58857_ == null) return false;
        
        if (entity instanceof Player player && isOwner(player)) {
            return false;
        }
        
        if (entity instanceof Player) {
            // Outside any vault the empty Optional gives false.
            return VaultUtils.getVault(f_58857_).map(VaultUtils::isPvPVault).orElse(false);
        }
        
        if (entity instanceof ILandmineIgnore l) {
            return !l.isLandmineIgnored();
        }
        
        // Entities that are neither players nor ILandmineIgnore fall back to m_6084_.
        return entity.m_6084_();
    }
    
    private void showIdleParticles() {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) return;
        
        serverLevel.m_8767_(
            new DustParticleOptions(new Vector3f(0.8f, 0.2f, 0.2f), 0.5f),
            f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.3, f_58858_.m_123343_() + 0.5,
            1, 0.1, 0.1, 0.1, 0
        );
    }
    
    private void showWarningParticles() {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) return;
        
        serverLevel.m_8767_(
            new DustParticleOptions(new Vector3f(1.0f, 0.0f, 0.0f), 0.8f),
            f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.3, f_58858_.m_123343_() + 0.5,
            3, 0.2, 0.1, 0.2, 0.05
        );
    }
    
    private void showTriggerWarningParticles() {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) return;
        
        for (int i = 0; i < 15; i++) {
            double offsetX = (serverLevel.f_46441_.nextDouble() - 0.5) * 1.5;
            double offsetZ = (serverLevel.f_46441_.nextDouble() - 0.5) * 1.5;
            
            serverLevel.m_8767_(
                new DustParticleOptions(new Vector3f(1.0f, 0.0f, 0.0f), 1.2f),
                f_58858_.m_123341_() + 0.5 + offsetX, f_58858_.m_123342_() + 0.4, f_58858_.m_123343_() + 0.5 + offsetZ,
                1, 0, 0.2, 0, 0.1
            );
        }
    }
    
    /**
     * Null when ownerId is unset, the level is not a ServerLevel, or the lookup finds no player
     * with that id.
     */
    @Nullable
    private ServerPlayer getOwnerPlayer() {
        if (f_58857_ instanceof ServerLevel serverLevel && ownerId != null) {
            return serverLevel.m_142572_().m_6846_().m_11259_(ownerId);
        }
        return null;
    }
    
    /**
     * Chain reactions scheduled before removal still run later, but now return at once.
     */
    public void onRemoved() {
        hasTriggered = true;
    }
    
    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        if (ownerId != null) {
            nbt.m_128362_("ownerId", ownerId);
        }
        if (ownerName != null) {
            nbt.m_128359_("ownerName", ownerName);
        }
        if (ability != null && ability.getId() != null) {
            nbt.m_128359_("abilityId", ability.getId());
        }
        nbt.m_128405_("durationTicks", durationTicks);
        nbt.m_128405_("ticksAlive", ticksAlive);
        nbt.m_128379_("hasTriggered", hasTriggered);
        nbt.m_128379_("isChainReaction", isChainReaction);
    }
    
    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        if (nbt.m_128403_("ownerId")) {
            ownerId = nbt.m_128342_("ownerId");
        }
        if (nbt.m_128441_("ownerName")) {
            ownerName = nbt.m_128461_("ownerName");
        }
        // An id the abilities config no longer has, or one for another ability type, leaves
        // ability null.
        if (nbt.m_128441_("abilityId")
            && ModConfigs.ABILITIES.getAbilityById(nbt.m_128461_("abilityId")).orElse(null) instanceof EarthquakeLandmineAbility saved) {
            ability = saved;
        }
        // A missing key reads as 0 or false.
        durationTicks = nbt.m_128451_("durationTicks");
        ticksAlive = nbt.m_128451_("ticksAlive");
        hasTriggered = nbt.m_128471_("hasTriggered");
        isChainReaction = nbt.m_128471_("isChainReaction");
    }
    
    /**
     * Only ownerName and hasTriggered go to clients; owner id, ability and counters stay on the
     * server.
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag nbt = super.m_5995_();
        if (ownerName != null) {
            nbt.m_128359_("ownerName", ownerName);
        }
        nbt.m_128379_("hasTriggered", hasTriggered);
        return nbt;
    }
    
    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
