/*
 * A hostile mob that takes one of seven variants, gives off variant-tinted ambient particles while
 * alive, can flee players for a timed window, and stays in the world after dying until a
 * death-then-bag animation finishes. Synced entity data carries the target position, variant,
 * death flag and path key, so clients render what the server decides. The deathCountdown field
 * ties the death hook, the per-tick decrement, the removal hook and both GeckoLib animation
 * controllers together. Fleeing expects setAvoidEntityGoal to be called before setRunaway(true),
 * so the tick can later stop and remove that exact goal.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.challenge.DragonRoomControllerTileEntity;
import selnenor.vault.client.particles.GridGatewayParticle;
import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModParticles;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.MiscUtils;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class DragonTreasureGoblinEntity extends Monster implements IAnimatable, IModifierImmunity {
    /**
     * Synced values, registered with defaults below, that clients can read without their own copy
     * of server state.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POSITION = SynchedEntityData.m_135353_(DragonTreasureGoblinEntity.class, EntityDataSerializers.f_135038_);
    private static final EntityDataAccessor<Integer> GOBLIN_TYPE = SynchedEntityData.m_135353_(DragonTreasureGoblinEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DIED = SynchedEntityData.m_135353_(DragonTreasureGoblinEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> PATH_KEY = SynchedEntityData.m_135353_(DragonTreasureGoblinEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Written to the save only when the path key is non-empty.
     */
    private static final String TAG_PATH_KEY = "DragonPathKey";

    private boolean runaway = false;
    private AvoidEntityGoal<Player> avoidEntityGoal;
    /**
     * Flee ticks remaining; -1 means no flee timer is running.
     */
    private int runawayTicks = -1;

    /**
     * Ticks remaining of the death animation slot. -1 = not dying. While >0 the entity is kept
     * alive so the full GeckoLib death animation can finish before removal.
     */
    private int deathCountdown = -1;
    /** Length of the death animation, in seconds. */
    private static final float DEATH_ANIMATION_SECONDS = 4.75f;
    /** Death animation length in ticks. */
    private static final int DEATH_ANIMATION_TICKS = Mth.m_14167_(DEATH_ANIMATION_SECONDS * 20f);
    /** Bag animation length in ticks. */
    private static final int BAG_ANIMATION_TICKS = 100;
    /** Total death slot length: death animation + bag animation. */
    private static final int TOTAL_DEATH_TICKS = DEATH_ANIMATION_TICKS + BAG_ANIMATION_TICKS;

    public DragonTreasureGoblinEntity(final EntityType<? extends Monster> type, final Level worldIn) {
        super(type, worldIn);
    }

    /**
     * Gives every synced value its starting state: the origin as target, FRUIT as variant, not
     * died and an empty path key; the getters below rely on these entries existing.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TARGET_POSITION, new BlockPos(0, 0, 0));
        this.f_19804_.m_135372_(GOBLIN_TYPE, GoblinType.FRUIT.ordinal());
        this.f_19804_.m_135372_(DIED, false);
        this.f_19804_.m_135372_(PATH_KEY, "");
    }

    public BlockPos getTargetPosition() {
        return this.f_19804_.m_135370_(TARGET_POSITION);
    }

    public void setTargetPosition(BlockPos position) {
        this.f_19804_.m_135381_(TARGET_POSITION, position);
    }

    public void addMoveToTargetGoal() {
    }

    @Override
    public SoundEvent m_5592_() {
        return ModSounds.DRAGON_GOBLIN_ESCAPE;
    }

    @Override
    public SoundEvent m_7975_(@Nonnull DamageSource damageSourceIn) {
        // With a 15% chance a second roll picks a variant: a roll of 0.10 then 0.50 gives HURT_2.
        // Overall each variant comes out at about 5% and the plain hurt sound at 85%.
        if (this.f_19796_.nextFloat() < 0.15F) {
            float variantRoll = this.f_19796_.nextFloat();
            if (variantRoll < 0.33F) {
                return ModSounds.DRAGON_GOBLIN_HURT_1;
            } else if (variantRoll < 0.66F) {
                return ModSounds.DRAGON_GOBLIN_HURT_2;
            }

            return ModSounds.DRAGON_GOBLIN_HURT_3;
        }

        return ModSounds.DRAGON_GOBLIN_HURT;
    }

    public void addCustomGoal(int priority, Goal goal) {
        this.f_21345_.m_25352_(priority, goal);
    }

    /**
     * Scans every goal in the selector, unwraps it, and returns the first FollowPathGoal, or empty
     * if there is none.
     */
    public Optional<DragonRoomControllerTileEntity.FollowPathGoal> getFollowPathGoal() {
        return this.f_21345_.m_148105_().stream().map(WrappedGoal::m_26015_)
                .filter(g -> g instanceof DragonRoomControllerTileEntity.FollowPathGoal)
                .map(g -> (DragonRoomControllerTileEntity.FollowPathGoal) g)
                .findFirst();
    }

    public String getPathKey() {
        return this.f_19804_.m_135370_(PATH_KEY);
    }

    public void setPathKey(String key) {
        // A null key is stored as "", so the synced string is never null and saving skips it.
        this.f_19804_.m_135381_(PATH_KEY, key == null ? "" : key);
    }

    public GoblinType getGoblinType() {
        // The variant is synced as its ordinal and mapped back through GoblinType.fromIndex.
        return GoblinType.fromIndex(this.f_19804_.m_135370_(GOBLIN_TYPE));
    }

    public void setGoblinType(GoblinType type) {
        this.f_19804_.m_135381_(GOBLIN_TYPE, type.ordinal());
    }

    /**
     * Death flow: play death animation + bag idle, then remove.
     */
    @Override
    public void m_6667_(DamageSource cause) {
        // Starts the slot at 95 death ticks (4.75 s × 20) plus 100 bag ticks, which is 195 ticks.
        this.deathCountdown = TOTAL_DEATH_TICKS;
        // Only the server flips DIED. The sync reaches clients, where the data-update hook starts
        // their own countdown.
        if (!this.f_19853_.f_46443_) {
            this.f_19804_.m_135381_(DIED, true);
        }
        super.m_6667_(cause);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Ambient particles stop once DIED is set, so the death animation plays without them.
        if (VaultParticleDensity.rollMobAmbientParticle(this.f_19853_) && !this.f_19804_.m_135370_(DIED)) {
            int colour = this.getGoblinType().getColour();

            // X and Z fall within half the bounding width either side of the centre, and Y falls
            // between the feet and the top of the box.
            double randomX = this.m_20185_() + (this.f_19796_.nextDouble() - 0.5) * this.m_20205_();
            double randomY = this.m_20186_() + this.f_19796_.nextDouble() * this.m_20206_();
            double randomZ = this.m_20189_() + (this.f_19796_.nextDouble() - 0.5) * this.m_20205_();

            addParticle(colour, randomX, randomY, randomZ);
        }

        if (runaway) {
            // After setRunaway(true) this counts 100 down to 0, and the next tick ends fleeing and
            // drops the avoid goal.
            if (runawayTicks > 0)
                runawayTicks--;
            else {
                runaway = false;
                runawayTicks = -1;

                // Prefers the goal handed in through setAvoidEntityGoal. Otherwise it stops and
                // removes the first AvoidEntityGoal found in the selector.
                if (avoidEntityGoal != null) {
                    avoidEntityGoal.m_8041_();
                    this.f_21345_.m_25363_(avoidEntityGoal);
                    avoidEntityGoal = null;
                } else if (this.f_21345_.m_148105_().stream().anyMatch(g -> g.m_26015_() instanceof AvoidEntityGoal<?>)) {
                    this.f_21345_.m_148105_().stream().filter(g -> g.m_26015_() instanceof AvoidEntityGoal<?>).findFirst().ifPresent(g -> {
                        AvoidEntityGoal<?> goal = (AvoidEntityGoal<?>) g.m_26015_();
                        goal.m_8041_();
                        this.f_21345_.m_25363_(goal);
                    });
                }
            }

        }

        // Death animation countdown.
        if (this.deathCountdown > 0) {
            // Runs on every side that ticks, and the animation controllers read this value to
            // choose their animations.
            this.deathCountdown--;
        }
    }

    /**
     * Holds the death-animation slot open, then removes the entity.
     */
    @Override
    protected void m_6153_() {
        // The superclass version is not called, so the default handling of a dead entity does not
        // run here.
        if (this.deathCountdown < 0) {
            // Not in a death slot: nothing to do.
        } else {
            // Returning while the countdown is positive keeps the dead entity in the world, for
            // 195 ticks after it dies.
            if (this.deathCountdown > 0) {
                return;
            }
            this.deathCountdown = -1;
            // Only the server removes the entity; a client just resets its countdown.
            if (!this.f_19853_.f_46443_) {
                this.m_142687_(Entity.RemovalReason.KILLED);
            }
            return;
        }
    }

    /** Entity-data sync hook: catch the "died" flip even if it didn't go through die(). */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // The deathCountdown < 0 check stops a repeated DIED update from restarting a countdown
        // that is already running.
        if (DIED.equals(key) && this.f_19804_.m_135370_(DIED) && this.deathCountdown < 0) {
            this.deathCountdown = TOTAL_DEATH_TICKS;
        }
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // A missing key gives FRUIT, but a stored name that is not a constant makes valueOf throw.
        this.setGoblinType(compound.m_128441_("GoblinType") ? GoblinType.valueOf(compound.m_128461_("GoblinType")) : GoblinType.FRUIT);
        this.setTargetPosition(new BlockPos(compound.m_128451_("TargetX"), compound.m_128451_("TargetY"), compound.m_128451_("TargetZ")));
        this.runaway = compound.m_128441_("runaway") && compound.m_128471_("runaway");
        // An absent key means no death slot was running, so the countdown goes back to -1.
        this.deathCountdown = compound.m_128441_("DeathCountdown") ? compound.m_128451_("DeathCountdown") : -1;
        this.f_19804_.m_135381_(DIED, compound.m_128441_("Died") && compound.m_128471_("Died"));
        if (compound.m_128441_(TAG_PATH_KEY)) {
            this.setPathKey(compound.m_128461_(TAG_PATH_KEY));
        }
        // If runaway was saved as true without RunawayTicks, the timer is -1 and the first tick
        // ends fleeing at once.
        this.runawayTicks = compound.m_128441_("RunawayTicks") ? compound.m_128451_("RunawayTicks") : -1;
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128359_("GoblinType", this.getGoblinType().name());
        compound.m_128405_("TargetX", this.getTargetPosition().m_123341_());
        compound.m_128405_("TargetY", this.getTargetPosition().m_123342_());
        compound.m_128405_("TargetZ", this.getTargetPosition().m_123343_());
        compound.m_128379_("runaway", this.runaway);
        // Only a running countdown is stored, and loading restores -1 when the key is absent.
        if (this.deathCountdown > 0) compound.m_128405_("DeathCountdown", this.deathCountdown);
        compound.m_128379_("Died", this.f_19804_.m_135370_(DIED));
        if (!this.getPathKey().isEmpty()) compound.m_128359_(TAG_PATH_KEY, this.getPathKey());
        if (this.runawayTicks >= 0) compound.m_128405_("RunawayTicks", this.runawayTicks);
    }

    public boolean hasRunaway() {
        return this.runaway;
    }

    /**
     * Must be set before setRunaway(true), so the tick removes this goal rather than searching the
     * selector.
     */
    public void setAvoidEntityGoal(AvoidEntityGoal<Player> avoidEntityGoal) {
        this.avoidEntityGoal = avoidEntityGoal;
    }

    /**
     * Enter or leave the flee state. Fleeing lasts 100 ticks, after which the tick removes the
     * AvoidEntityGoal.
     */
    public void setRunaway(boolean runaway) {
        // True gives a fresh 100-tick window. False clears the timer, and the tick then leaves any
        // avoid goal in place.
        this.runaway = runaway;
        this.runawayTicks = runaway ? 100 : -1;
    }

    /**
     * The GeckoLib animation state for this entity, returned by getFactory.
     */
    private final AnimationFactory factory = GeckoLibUtil.createFactory(this);

    private static final AnimationBuilder RUN_ANIMATION = new AnimationBuilder()
            .addAnimation("run", ILoopType.EDefaultLoopTypes.LOOP);
    /** Death animation played once, then the bag animation held on its last frame. */
    private static final AnimationBuilder DEATH_ANIMATION = new AnimationBuilder()
            .addAnimation("death", ILoopType.EDefaultLoopTypes.PLAY_ONCE)
            .addAnimation("bag", ILoopType.EDefaultLoopTypes.HOLD_ON_LAST_FRAME);

    @Override
    public void registerControllers(AnimationData data) {
        // The run loop plays only while moving and not in the death slot, so the two controllers
        // never animate together.
        data.addAnimationController(new AnimationController<>(this, "run", 0, state -> {
            // Stop the run controller while the death animation plays.
            if (this.deathCountdown > 0) return PlayState.STOP;
            if (state.isMoving()) {
                state.getController().setAnimation(RUN_ANIMATION);
                return PlayState.CONTINUE;
            }
            return PlayState.STOP;
        }));

        // Death controller: starts death (PLAY_ONCE) then bag (HOLD_ON_LAST_FRAME) while the
        // goblin is in the death slot, unless one of them is already playing.
        data.addAnimationController(new AnimationController<>(this, "Death", 0, state -> {
            // While the death slot is open, the death sequence is started unless "death" or "bag"
            // is already the current animation.
            if (this.deathCountdown > 0) {
                String currentAnimationName = state.getController().getCurrentAnimation() == null ? null : state.getController().getCurrentAnimation().animationName;
                // A name of null means nothing is playing. Setting the builder only once keeps
                // "bag" frozen on its last frame instead of restarting it every frame.
                if (!Objects.equals(currentAnimationName, "death") && !Objects.equals(currentAnimationName, "bag")) {
                    state.getController().setAnimation(DEATH_ANIMATION);
                }
                return PlayState.CONTINUE;
            }
            return PlayState.STOP;
        }));
    }

    @OnlyIn(Dist.CLIENT)
    private static void addParticle(int colour, double randomX, double randomY, double randomZ) {
        // Spawns a grid gateway particle at the given point with zero velocity through the client
        // particle engine. The tint is applied only if the result is a GridGatewayParticle.
        Particle particle = Minecraft.m_91087_().f_91061_
                .m_107370_((ParticleOptions) ModParticles.GRID_GATEWAY.get(), randomX, randomY, randomZ, 0, 0, 0);
        if (particle instanceof GridGatewayParticle gridGatewayParticle) {
            gridGatewayParticle.setColor(colour);
        }
    }

    public AnimationFactory getFactory() {
        return this.factory;
    }

    @Override
    public ModifierPredicate getImmunity() {
        // Every call returns the TRUE predicate, whatever was last passed to setImmunity.
        return ModifierPredicate.TRUE;
    }

    @Override
    public void setImmunity(ModifierPredicate predicate) {
    }

    /**
     * Returning false rejects the chilled, glacial shatter and no-AI effects; every other effect
     * is decided by the superclass.
     */
    @Override
    public boolean m_7301_(MobEffectInstance potionEffect) {
        // Immune to chilled, glacial shatter and no-AI effects.
        if (potionEffect.m_19544_() == ModEffects.CHILLED
                || potionEffect.m_19544_() == ModEffects.GLACIAL_SHATTER
                || potionEffect.m_19544_() == ModEffects.NO_AI) {
            return false;
        }
        return super.m_7301_(potionEffect);
    }

    /**
     * Each variant bundles its GeckoLib model, animation and texture with a particle colour. The
     * order of the constants defines the synced index, and their names are the values saved to
     * disk.
     */
    public enum GoblinType {
        FRUIT(VaultMod.id("geo/goblin/fruit.geo.json"), VaultMod.id("animations/goblin/fruit.animations.json"), VaultMod.id("textures/entity/goblin/fruit.png"), 13522318),
        GEAR(VaultMod.id("geo/goblin/gear.geo.json"), VaultMod.id("animations/goblin/gear.animations.json"), VaultMod.id("textures/entity/goblin/gear.png"), 6063677),
        JEWEL(VaultMod.id("geo/goblin/jewel.geo.json"), VaultMod.id("animations/goblin/jewel.animations.json"), VaultMod.id("textures/entity/goblin/jewel.png"), 4786850),
        /**
         * SOUL reuses JEWEL's colour value.
         */
        SOUL(VaultMod.id("geo/goblin/soul.geo.json"), VaultMod.id("animations/goblin/soul.animations.json"), VaultMod.id("textures/entity/goblin/soul.png"), 4786850),
        CARDS(VaultMod.id("geo/goblin/cards.geo.json"), VaultMod.id("animations/goblin/cards.animations.json"), VaultMod.id("textures/entity/goblin/cards.png"), 3634871),
        GOLD(VaultMod.id("geo/goblin/gold.geo.json"), VaultMod.id("animations/goblin/gold.animations.json"), VaultMod.id("textures/entity/goblin/gold.png"), 15912460),
        UNIQUE(VaultMod.id("geo/goblin/unique.geo.json"), VaultMod.id("animations/goblin/unique.animations.json"), VaultMod.id("textures/entity/goblin/unique.png"), 16744704);

        private final ResourceLocation modelLocation;
        private final ResourceLocation animationLocation;
        private final ResourceLocation textureLocation;
        private final int colour;

        GoblinType(ResourceLocation modelLocation, ResourceLocation animationLocation, ResourceLocation textureLocation, int colour) {
            this.modelLocation = modelLocation;
            this.animationLocation = animationLocation;
            this.textureLocation = textureLocation;
            this.colour = colour;
        }

        /**
         * Turns a synced ordinal back into a variant through MiscUtils.getEnumEntry.
         */
        public static GoblinType fromIndex(int index) {
            return MiscUtils.getEnumEntry(GoblinType.class, index);
        }

        public ResourceLocation getModelLocation() {
            return modelLocation;
        }

        public ResourceLocation getAnimationLocation() {
            return animationLocation;
        }

        public ResourceLocation getTextureLocation() {
            return textureLocation;
        }

        public int getColour() {
            // Used as the tint for the ambient particles spawned each tick.
            return colour;
        }
    }
}
