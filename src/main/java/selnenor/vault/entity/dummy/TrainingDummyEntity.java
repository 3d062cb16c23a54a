/*
 * A stationary mob that takes the look and size of a chosen supported entity type and plays a hit
 * reaction when players damage it. Its appearance is kept both in a field and in the synced
 * APPEARANCE string. setAppearance writes both, m_7350_ rebuilds the field from the string, and
 * each then calls m_6210_ so m_6972_ sizes the box from that type plus BASE_HEIGHT. recordHit
 * reports player activity and forwards the hit to DummyHitReaction, whose tick runs each entity
 * tick after velocity is zeroed. Interacting either picks the dummy up as an item that carries its
 * appearance and name, or swaps its appearance using a supported spawn egg when there is room.
 */
package selnenor.vault.entity.dummy;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.etching.EtchingDamageConditions;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class TrainingDummyEntity extends Mob {
    /**
     * Extra height added to the imitated type's height; for example, a type 1.95 high gives a
     * dummy box 2.075 high.
     */
    public static final float BASE_HEIGHT = 0.125F;
    private static final EntityDataAccessor<String> APPEARANCE = SynchedEntityData.m_135353_(TrainingDummyEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Accessors are created once for the class and shared by all instances; each instance
     * registers their starting values in m_8097_.
     */
    private static final DummyHitReaction.SyncedHitData HIT_DATA = DummyHitReaction.defineSyncedData(TrainingDummyEntity.class);
    private final DummyHitReaction hitReaction = new DummyHitReaction(this, HIT_DATA);
    /**
     * m_6972_ falls back to super while this is still null.
     */
    private EntityType<?> appearance;

    public TrainingDummyEntity(EntityType<? extends TrainingDummyEntity> type, Level level) {
        super(type, level);
        this.m_21557_(true);
        this.m_20242_(true);
        // The same three calls are repeated in m_7378_ after saved data is loaded.
        this.m_21530_();
        this.setAppearance(TrainingDummyAppearance.resolve(""));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1024)
                .m_22268_(Attributes.f_22279_, 0)
                .m_22268_(Attributes.f_22278_, 1);
    }

    @Override
    protected void m_8099_() {
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Default id string; when m_7350_ resolves a string, anything unsupported falls back
        // through resolve anyway.
        this.f_19804_.m_135372_(APPEARANCE, "the_vault:vault_fighter");
        HIT_DATA.define(this.f_19804_);
    }

    public EntityType<?> getAppearance() {
        return this.appearance;
    }

    public void setAppearance(EntityType<?> type) {
        // Unsupported types are replaced with what resolve returns, so the field and the synced
        // string always hold the same type.
        this.appearance = TrainingDummyAppearance.supports(type) ? type : TrainingDummyAppearance.resolve("");
        this.f_19804_.m_135381_(APPEARANCE, EntityType.m_20613_(this.appearance).toString());
        this.m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        // Only a change to APPEARANCE re-resolves the type, and resolve checks it again, so a bad
        // string falls back instead of being used.
        if (APPEARANCE.equals(accessor)) {
            this.appearance = TrainingDummyAppearance.resolve(this.f_19804_.m_135370_(APPEARANCE));
            this.m_6210_();
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        if (this.appearance == null) {
            return super.m_6972_(pose);
        }
        EntityDimensions size = this.appearance.m_20680_();
        // Keeps the imitated type's width; for example, a 0.6 by 1.95 type gives 0.6 by 2.075.
        return EntityDimensions.m_20395_(size.f_20377_, size.f_20378_ + BASE_HEIGHT);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        TrainingDummyAppearance.write(tag, this.getAppearance());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Loading goes through setAppearance, so a saved id that is no longer supported is
        // replaced.
        this.setAppearance(TrainingDummyAppearance.read(tag));
        this.m_21557_(true);
        this.m_20242_(true);
        this.m_21530_();
    }

    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void m_21153_(float ignored) {
        // The argument is ignored and m_21233_ is passed to super every time.
        super.m_21153_(this.m_21233_());
    }

    @Override
    public void m_6074_() {
        // Only m_146870_ runs; super is not called.
        this.m_146870_();
    }

    public void recordHit(DamageSource source, float damage) {
        // Counts only hits whose m_7639_ is a Player, with finite positive damage, and only when
        // f_46443_ is false.
        if (this.f_19853_.f_46443_ || !(source.m_7639_() instanceof Player player) || !Float.isFinite(damage) || damage <= 0) {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Ability damage reports "dummy_ability"; other damage reports "dummy_attack" unless
            // GreedTreeMechanics.isTickOrReflected is true, in which case nothing is reported but
            // the hit still drives the reaction.
            if (EtchingDamageConditions.isAbilityDamage(this)) {
                CommonEvents.PLAYER_ACTIVITY.invoke(serverPlayer, "dummy_ability");
            } else if (!GreedTreeMechanics.isTickOrReflected(source, this)) {
                CommonEvents.PLAYER_ACTIVITY.invoke(serverPlayer, "dummy_attack");
            }
        }
        hitReaction.record(player, source, damage);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Velocity is zeroed after super's tick and before the hit reaction runs.
        this.m_20256_(Vec3.f_82478_);
        hitReaction.tick();
    }

    public TrainingDummyMotion getMotion() {
        return hitReaction.getMotion();
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Sneaking with an empty main hand picks the dummy back up.
        if (hand == InteractionHand.MAIN_HAND && player.m_6144_() && held.m_41619_()) {
            // Only when f_46443_ is false is the item added to the inventory, or passed to
            // m_36176_ if adding fails, and the dummy removed; both sides return m_19078_ of the
            // flag.
            if (!this.f_19853_.f_46443_) {
                ItemStack result = this.asItem();
                if (!player.m_150109_().m_36054_(result)) {
                    player.m_36176_(result, false);
                }
                this.m_146870_();
            }
            return InteractionResult.m_19078_(this.f_19853_.f_46443_);
        }
        // Using a supported spawn egg changes the dummy's appearance.
        if (held.m_41720_() instanceof SpawnEggItem spawnEgg) {
            if (!this.f_19853_.f_46443_) {
                EntityType<?> replacement = spawnEgg.m_43228_(held.m_41783_());
                // An unsupported egg or a lack of room sends a message and returns FAIL without
                // using up the egg.
                if (!TrainingDummyAppearance.supports(replacement)) {
                    player.m_5661_(new TranslatableComponent("item.the_vault.training_dummy.unsupported"), true);
                    return InteractionResult.FAIL;
                }
                EntityDimensions replacementSize = replacement.m_20680_();
                // Room is tested with the replacement's size plus BASE_HEIGHT, placed at the
                // dummy's current position.
                if (!this.f_19853_.m_45756_(this, EntityDimensions
                        .m_20395_(replacementSize.f_20377_, replacementSize.f_20378_ + BASE_HEIGHT)
                        .m_20393_(this.m_20182_()))) {
                    player.m_5661_(new TranslatableComponent("item.the_vault.training_dummy.space"), true);
                    return InteractionResult.FAIL;
                }
                this.setAppearance(replacement);
                // The egg is used up only when f_35937_ of m_150110_ is false.
                if (!player.m_150110_().f_35937_) {
                    held.m_41774_(1);
                }
            }
            return InteractionResult.m_19078_(this.f_19853_.f_46443_);
        }
        return InteractionResult.PASS;
    }

    /**
     * The stack carries the appearance id under SAVE_KEY and, when m_8077_ is true, the dummy's
     * m_7770_ as its name.
     */
    private ItemStack asItem() {
        ItemStack stack = new ItemStack(ModItems.TRAINING_DUMMY);
        TrainingDummyAppearance.write(stack.m_41784_(), this.getAppearance());
        if (this.m_8077_()) {
            stack.m_41714_(this.m_7770_());
        }
        return stack;
    }

    @Override
    public ItemStack getPickedResult(HitResult target) {
        return this.asItem();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    /**
     * These overrides have empty bodies, so whatever super does in them never happens for the
     * dummy.
     */
    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    @Override
    public void m_7023_(Vec3 motion) {
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12634_;
    }

    @Override
    public void m_7822_(byte event) {
        // Event 2 is not passed to super; every other event is.
        if (event != 2) {
            super.m_7822_(event);
        }
    }
}
