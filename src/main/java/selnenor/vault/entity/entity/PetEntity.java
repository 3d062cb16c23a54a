/*
 * Implements a companion pet mob. Its identity (name, type, series, id, level, skin profile, trail
 * colours and types, mood) lives in synced entity data, so client renderers and animations can
 * read it. setCompanionData copies these values in from a companion item stack, and m_7380_ and
 * m_7378_ persist them to and from NBT. The accessors turn empty strings and empty tags into null,
 * empty or default values. Each tick the server side keeps the pet near its owner, whom getOwner
 * resolves by UUID, while both sides tick traits and the client emits trail particles from the
 * stored colours and types. A block of overrides returns constants for damage, fire, effect and
 * death queries, and the right-click handlers let players rename the pet or let the sneaking owner
 * take it back as an item.
 */
package selnenor.vault.entity.entity;

import com.mojang.authlib.GameProfile;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.ILandmineIgnore;
import selnenor.vault.entity.IPlayerSkinHolder;
import selnenor.vault.entity.ITotemIgnore;
import selnenor.vault.entity.entity.pet.PetHelper;
import selnenor.vault.entity.entity.pet.trait.IPetTrait;
import selnenor.vault.entity.entity.pet.trait.PetTraitRegistry;
import selnenor.vault.init.ModParticles;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionParticleTrailItem;
import selnenor.vault.item.CompanionPetManager;
import selnenor.vault.item.CompanionSeries;
import selnenor.vault.world.data.ServerVaults;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Companion pet entity that follows its owner, mirrors the data of its
 * companion item and spawns coloured particle trails while moving.
 */
public class PetEntity extends PathfinderMob implements IAnimatable, IPlayerSkinHolder, ITotemIgnore, IModifierImmunity, ILandmineIgnore {
    
    // Synced data
    private static final EntityDataAccessor<String> PET_NAME = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Each accessor is registered with a default in m_8097_. An empty string or empty CompoundTag
     * is how this class represents "not set", and the getters below map that to null,
     * Optional.empty, LEGEND or an empty list.
     */
    private static final EntityDataAccessor<String> PET_TYPE = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> PET_SERIES = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Optional<GameProfile>> GAME_PROFILE = SynchedEntityData.m_135353_(PetEntity.class, OPTIONAL_GAME_PROFILE_SERIALIZER);
    private static final EntityDataAccessor<String> SKIN_LOCATION = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> IS_UPDATING_SKIN = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> HAS_SLIM_SKIN = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> COMPANION_ID = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<CompoundTag> VANILLA_ENTITY_DATA = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> IS_SLEEPING = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> COMPANION_LEVEL = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135028_);
    /**
     * PARTICLE_COLOURS and PARTICLE_TYPES each hold a tag with one int array, under COLOUR_TAG and
     * TYPE_TAG_NAME respectively. The two arrays are paired by index when trail particles are
     * drawn.
     */
    private static final EntityDataAccessor<CompoundTag> PARTICLE_COLOURS = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> PARTICLE_TYPES = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<String> PET_MOOD = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> IS_DANCING = SynchedEntityData.m_135353_(PetEntity.class, EntityDataSerializers.f_135035_);
    
    /**
     * ownerUUID is the lasting link to the owner and is written to NBT. owner is only a cached
     * player object that getOwner refreshes from the UUID.
     */
    private UUID ownerUUID;
    private ServerPlayer owner;
    /**
     * When set, this entity is ticked alongside the pet at the end of m_8119_'s trait loop.
     */
    private Entity cachedRenderEntity;
    private final AnimationFactory factory = GeckoLibUtil.createFactory(this);
    /**
     * Keyed by trait id; the initial LinkedHashMap keeps insertion order, which is the order
     * traits are ticked in, but setTraits can swap in any map.
     */
    private Map<String, IPetTrait> traits = new java.util.LinkedHashMap<>();

    private static final String COLOUR_TAG = "colours";
    private static final String TYPE_TAG_NAME = "types";

    public PetEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        this.m_20331_(true); // Invulnerable
        this.m_20242_(false); // Gravity enabled
    }

    @Override
    public AnimationFactory getFactory() {
        return this.factory;
    }

    /**
     * Registers the "Main" controller with a 5-tick transition, then lets each trait that
     * PetTraitRegistry returns for this pet add its own controllers to the same AnimationData.
     */
    public void registerControllers(AnimationData data) {
        data.addAnimationController(new AnimationController<>(this, "Main", 5.0F, this::mainAnimController));
        PetTraitRegistry.getAll(this).forEach(pet -> pet.registerControllers(this, data));
    }

    /**
     * Picks the main clip each animation frame: a sleeping pet gets "sleep" held on its last frame
     * followed by a looping "sleepy", a moving pet loops "run", and otherwise "idle" loops.
     */
    private PlayState mainAnimController(AnimationEvent<PetEntity> event) {
        AnimationController<PetEntity> controller = event.getController();
        
        if (controller.getCurrentAnimation() != null && this.m_5803_() && !"sleep".equals(controller.getCurrentAnimation().toString())) {
            controller.setAnimation(new AnimationBuilder().addAnimation("sleep", ILoopType.EDefaultLoopTypes.HOLD_ON_LAST_FRAME).addAnimation("sleepy", ILoopType.EDefaultLoopTypes.LOOP));
        } else if (event.isMoving()) {
            controller.setAnimation(new AnimationBuilder().addAnimation("run", ILoopType.EDefaultLoopTypes.LOOP));
        } else {
            controller.setAnimation(new AnimationBuilder().addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP));
        }

        // CONTINUE keeps this controller active, so the predicate runs again on the next frame.
        return PlayState.CONTINUE;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // COMPANION_LEVEL starts at 1, the same fallback m_7378_ uses when PetLevel is missing;
        // all string entries start empty, meaning unset.
        this.f_19804_.m_135372_(PET_NAME, "");
        this.f_19804_.m_135372_(PET_TYPE, "");
        this.f_19804_.m_135372_(PET_SERIES, "");
        this.f_19804_.m_135372_(GAME_PROFILE, Optional.empty());
        this.f_19804_.m_135372_(SKIN_LOCATION, "");
        this.f_19804_.m_135372_(IS_UPDATING_SKIN, false);
        this.f_19804_.m_135372_(HAS_SLIM_SKIN, false);
        this.f_19804_.m_135372_(COMPANION_ID, "");
        this.f_19804_.m_135372_(VANILLA_ENTITY_DATA, new CompoundTag());
        this.f_19804_.m_135372_(IS_SLEEPING, false);
        this.f_19804_.m_135372_(COMPANION_LEVEL, 1);
        this.f_19804_.m_135372_(PARTICLE_COLOURS, new CompoundTag());
        this.f_19804_.m_135372_(PARTICLE_TYPES, new CompoundTag());
        this.f_19804_.m_135372_(PET_MOOD, "");
        this.f_19804_.m_135372_(IS_DANCING, false);
    }

    @Override
    protected void m_8099_() {
        // Goals get priorities 1 to 4, and the goal selector prefers lower numbers, so following
        // the owner outranks looking at players, the bed goal and idle looking. The supplier calls
        // getOwner each time it is asked, so it yields empty while the owner is offline.
        this.f_21345_.m_25352_(1, new selnenor.vault.entity.ai.FollowEntityGoal<>(
            this, 2.0, 4.0F, 2.0F, false, () -> Optional.ofNullable(this.getOwner())
        ));
        // Both look goals are wrapped so they can neither start nor keep running while the sleep
        // flag read by m_5803_ is set, which keeps a sleeping pet from turning its head.
        this.f_21345_.m_25352_(2, new LookAtPlayerGoal(this, Player.class, 8.0F) {
            @Override
            public boolean m_8036_() {
                return super.m_8036_() && !PetEntity.this.m_5803_();
            }
            @Override
            public boolean m_8045_() {
                return super.m_8045_() && !PetEntity.this.m_5803_();
            }
        });
        this.f_21345_.m_25352_(3, new selnenor.vault.entity.ai.PetSleepOnBedGoal(this));
        this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this) {
            @Override
            public boolean m_8036_() {
                return super.m_8036_() && !PetEntity.this.m_5803_();
            }
            @Override
            public boolean m_8045_() {
                return super.m_8045_() && !PetEntity.this.m_5803_();
            }
        });
    }

    /**
     * Stores both the player object and its UUID. Only the UUID survives a save, so getOwner can
     * rebuild the player reference later. The player must not be null.
     */
    public void setOwner(ServerPlayer player) {
        this.owner = player;
        this.ownerUUID = player.m_142081_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from PathfinderMob's builder and overrides three attributes with 20, 0.2 and 16.
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.2D)
                .m_22268_(Attributes.f_22277_, 16.0D);
    }

    @Nullable
    public ServerPlayer getOwner() {
        // The owner is resolved from the stored UUID on every call when a server handle exists,
        // for example after a load where only OwnerUUID came from NBT, or after the owner's player
        // object was replaced. The result is null while the owner is not online.
        if (this.ownerUUID != null && this.f_19853_.m_142572_() != null) {
            this.owner = this.f_19853_.m_142572_().m_6846_().m_11259_(this.ownerUUID);
        }
        return this.owner;
    }

    // region Data accessors

    private boolean displayFrozen;

    /**
     * Set only by freezeForDisplay and never cleared here. It is a plain field, so it is neither
     * synced nor saved to NBT.
     */
    public boolean isDisplayFrozen() {
        return this.displayFrozen;
    }

    /** The pet's mood (as read by PetHelper's mood animations), or null for none. */
    @Nullable
    public String getPetMood() {
        // An empty synced string reads back as null, and setPetMood stores null as empty, so null
        // and an empty mood are interchangeable.
        String mood = this.f_19804_.m_135370_(PET_MOOD);
        return mood.isEmpty() ? null : mood;
    }

    public void setPetMood(@Nullable String mood) {
        this.f_19804_.m_135381_(PET_MOOD, mood == null ? "" : mood);
    }

    public boolean isDancing() {
        return this.f_19804_.m_135370_(IS_DANCING);
    }

    public void setDancing(boolean dancing) {
        this.f_19804_.m_135381_(IS_DANCING, dancing);
    }

    /** A pet shown on a block (companion home): it neither thinks nor moves, and cannot be hurt. */
    public void freezeForDisplay() {
        this.displayFrozen = true;
        this.m_21557_(true);
        this.m_20331_(true);
        this.m_20225_(true);
        this.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
    }

    /**
     * Null name, type or series leave the current synced values untouched rather than clearing
     * them, while a null pet id sets COMPANION_ID to empty and the level is always overwritten. A
     * non-null name also becomes the custom display name.
     */
    public void setCompanionData(ItemStack stack) {
        String id = CompanionItem.getPetName(stack);
        String type = CompanionItem.getPetType(stack);
        selnenor.vault.item.CompanionSeries series = CompanionItem.getPetSeries(stack);
        boolean isLegend = series == selnenor.vault.item.CompanionSeries.LEGEND;

        if (id != null) {
            this.f_19804_.m_135381_(PET_NAME, id);
            this.m_6593_(new TextComponent(id));
            this.m_20340_(true);
        }
        if (type != null) {
            this.f_19804_.m_135381_(PET_TYPE, type);
        }
        if (series != null) {
            this.f_19804_.m_135381_(PET_SERIES, series.name());
        }
        // An empty id here later makes findCompanionStack and m_6071_ treat the pet as having no
        // matching item.
        this.f_19804_.m_135381_(COMPANION_ID, CompanionItem.getPetId(stack) == null ? "" : CompanionItem.getPetId(stack));
        this.f_19804_.m_135381_(COMPANION_LEVEL, CompanionItem.getCompanionLevel(stack));

        // Legend pets with a stored user profile get a GameProfile built from that profile's UUID
        // but the pet's name. A profile without a UUID leaves GAME_PROFILE unchanged.
        if (isLegend && id != null) {
            CompanionItem.getUserProfile(stack).ifPresent(profile -> {
                UUID uuid = profile.getId();
                if (uuid != null) {
                    GameProfile gp = new GameProfile(uuid, id);
                    this.f_19804_.m_135381_(GAME_PROFILE, Optional.of(gp));
                }
            });
        }
    }

    public String getPetName() {
        return this.f_19804_.m_135370_(PET_NAME);
    }

    public String getPetType() {
        return this.f_19804_.m_135370_(PET_TYPE);
    }

    public selnenor.vault.item.CompanionSeries getPetSeries() {
        // An empty or unrecognised stored name falls back to LEGEND. For example, a freshly
        // spawned pet with no series, or one saved with a name that is no longer a constant,
        // counts as a player pet in isPlayerPet.
        String seriesStr = this.f_19804_.m_135370_(PET_SERIES);
        if (seriesStr.isEmpty()) {
            return selnenor.vault.item.CompanionSeries.LEGEND; // Default when unset
        }
        try {
            return selnenor.vault.item.CompanionSeries.valueOf(seriesStr);
        } catch (IllegalArgumentException e) {
            return selnenor.vault.item.CompanionSeries.LEGEND;
        }
    }

    public boolean isPlayerPet() {
        return getPetSeries() == selnenor.vault.item.CompanionSeries.LEGEND;
    }

    public String getCompanionId() {
        return this.f_19804_.m_135370_(COMPANION_ID);
    }

    public void setPetName(String name) {
        this.f_19804_.m_135381_(PET_NAME, name);
    }

    @Nullable
    public EntityType<?> getPetEntityType() {
        // Only non-legendary pets have vanilla entity types
        if (isPlayerPet()) {
            return null;
        }
        
        // Only series other than LEGEND (including unset) and PET get this far. An empty type
        // gives null, and an unknown id or any thrown exception also gives null.
        String typeId = this.f_19804_.m_135370_(PET_TYPE);
        if (typeId.isEmpty()) return null;
        
        // Pet series doesn't have vanilla entity types
        selnenor.vault.item.CompanionSeries series = getPetSeries();
        if (series == selnenor.vault.item.CompanionSeries.PET) {
            return null;
        }
        
        try {
            return EntityType.m_20632_(typeId).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Optional<GameProfile> getGameProfile() {
        return this.f_19804_.m_135370_(GAME_PROFILE);
    }

    @Override
    public void setGameProfile(@Nullable GameProfile profile) {
        this.f_19804_.m_135381_(GAME_PROFILE, Optional.ofNullable(profile));
    }

    public int getCompanionLevel() {
        return this.f_19804_.m_135370_(COMPANION_LEVEL);
    }

    public void setCompanionLevel(int level) {
        this.f_19804_.m_135381_(COMPANION_LEVEL, level);
    }

    @Override
    public Optional<ResourceLocation> getSkinLocation() {
        // An empty string means no skin. A non-empty one is parsed into a new ResourceLocation on
        // each call, which is why setSkinLocation stores the string form.
        String location = this.f_19804_.m_135370_(SKIN_LOCATION);
        if (location.isEmpty()) return Optional.empty();
        return Optional.of(new ResourceLocation(location));
    }

    public List<Integer> getParticleColours() {
        // Reads the int array back from the synced tag; the list is unmodifiable and is empty when
        // the tag holds no array.
        CompoundTag tag = this.f_19804_.m_135370_(PARTICLE_COLOURS);
        if (tag.m_128441_(COLOUR_TAG)) {
            return Arrays.stream(tag.m_128465_(COLOUR_TAG)).boxed().toList();
        }
        return Collections.emptyList();
    }

    public void setParticleColours(List<Integer> colours) {
        // Builds a fresh tag that replaces the whole list rather than editing the current one.
        // Each colour is a packed RGB int, and -1 marks a slot the trail renderer skips. A null
        // element fails during unboxing.
        CompoundTag tag = new CompoundTag();
        tag.m_128385_(COLOUR_TAG, colours.stream().mapToInt(i -> i).toArray());
        this.f_19804_.m_135381_(PARTICLE_COLOURS, tag);
    }

    public List<CompanionParticleTrailItem.TrailType> getParticleTrailTypes() {
        // Stored values are enum ordinals. An ordinal outside the current TrailType range decodes
        // as DUST, so [0, 99] yields [values()[0], DUST].
        CompoundTag tag = this.f_19804_.m_135370_(PARTICLE_TYPES);
        if (tag.m_128441_(TYPE_TAG_NAME)) {
            int[] arr = tag.m_128465_(TYPE_TAG_NAME);
            List<CompanionParticleTrailItem.TrailType> list = new java.util.ArrayList<>();
            for (int i : arr) {
                if (i >= 0 && i < CompanionParticleTrailItem.TrailType.values().length) {
                    list.add(CompanionParticleTrailItem.TrailType.values()[i]);
                } else {
                    list.add(CompanionParticleTrailItem.TrailType.DUST);
                }
            }
            return list;
        }
        return Collections.emptyList();
    }

    public void setParticleTrailTypes(List<CompanionParticleTrailItem.TrailType> types) {
        CompoundTag tag = new CompoundTag();
        // Encodes by ordinal, so reordering or inserting TrailType constants changes which type
        // existing saved and synced arrays decode to.
        tag.m_128385_(TYPE_TAG_NAME, types.stream().mapToInt(Enum::ordinal).toArray());
        this.f_19804_.m_135381_(PARTICLE_TYPES, tag);
    }

    // Gets the first colour, or -1 if none is set
    public int getParticleColour() {
        List<Integer> cols = getParticleColours();
        return cols.isEmpty() ? -1 : cols.get(0);
    }

    // Sets a single colour
    public void setParticleColour(int colour) {
        // List.of makes a one-element list, replacing all colours set before.
        setParticleColours(List.of(colour));
    }

    @Override
    public void setSkinLocation(ResourceLocation location) {
        // A null location stores empty, which getSkinLocation reads as no skin.
        this.f_19804_.m_135381_(SKIN_LOCATION, location != null ? location.toString() : "");
    }

    @Override
    public boolean isUpdatingSkin() {
        return this.f_19804_.m_135370_(IS_UPDATING_SKIN);
    }

    @Override
    public void startUpdatingSkin() {
        this.f_19804_.m_135381_(IS_UPDATING_SKIN, true);
    }

    @Override
    public void stopUpdatingSkin() {
        this.f_19804_.m_135381_(IS_UPDATING_SKIN, false);
    }

    @Override
    public boolean hasSlimSkin() {
        return this.f_19804_.m_135370_(HAS_SLIM_SKIN);
    }

    @Override
    public void setSlimSkin(boolean slim) {
        this.f_19804_.m_135381_(HAS_SLIM_SKIN, slim);
    }

    public void setVanillaEntityData(@Nullable CompoundTag tag) {
        // Null is replaced by a new empty tag, so the getter returns a tag rather than null.
        this.f_19804_.m_135381_(VANILLA_ENTITY_DATA, tag == null ? new CompoundTag() : tag);
    }

    public CompoundTag getVanillaEntityData() {
        return this.f_19804_.m_135370_(VANILLA_ENTITY_DATA);
    }

    public boolean m_5803_() {
        // Returns the synced sleep flag that setSleeping writes; the look goals and the main
        // animation controller both read it.
        return this.f_19804_.m_135370_(IS_SLEEPING);
    }

    public void setSleeping(boolean sleeping) {
        this.f_19804_.m_135381_(IS_SLEEPING, sleeping);
    }

    // Anyone can rename the pet
    @Override
    public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
        // Runs only for a ServerPlayer whose held item passes the two checks, and the item's
        // display name becomes the new name. The companion item is searched on the interacting
        // player, not the owner, so the rename only takes effect when that player wears the
        // matching companion; otherwise handling passes to m_6071_.
        if (player instanceof ServerPlayer serverPlayer) {
            ItemStack heldItem = player.m_21120_(hand);
            if (heldItem.m_41720_() == Items.f_42656_ && heldItem.m_41788_()) {
                String newName = heldItem.m_41786_().getString();

                ItemStack companionStack = findCompanionStack(serverPlayer);
                VaultMod.LOGGER.info(companionStack);

                if (!companionStack.m_41619_()) {
                    // The name goes onto the item first and then onto the entity, so both agree.
                    // For LEGEND items the skin profile is replaced by a GameProfile carrying just
                    // the new name.
                    CompanionItem.setPetName(companionStack, newName);
                    this.setPetName(newName);
                    this.m_6593_(new TextComponent(newName));
                    if (CompanionItem.getPetSeries(companionStack) == CompanionSeries.LEGEND) {
                        GameProfile profile = new GameProfile(null, newName);
                        this.setGameProfile(profile);
                    }
                    // One item is consumed from the held stack, only after a successful rename.
                    heldItem.m_41774_(1);
                    return InteractionResult.SUCCESS;
                } else {
                    return m_6071_(player, hand);
                }
            }
        }
        return super.m_7111_(player, location, hand);
    }

    private int findCompanionSlot(ServerPlayer player, ItemStack stack) {
        // Scans the inventory in index order and returns the first slot holding a CompanionItem
        // that matches stack under ItemStack.m_41728_, or -1 when none does.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack invStack = player.m_150109_().m_8020_(i);
            if (invStack.m_41720_() instanceof CompanionItem && ItemStack.m_41728_(invStack, stack)) {
                return i;
            }
        }
        return -1;
    }

    public ItemStack findCompanionStack(ServerPlayer player) {
        // Matches on the pet id stored on both sides rather than on stack contents, and searches
        // only equipped curios. Returns the first match's stack, or the empty stack when the pet
        // has no id or nothing matches.
        String companionId = getCompanionId();
        if (companionId.isEmpty()) {
            return ItemStack.f_41583_;
        }

        return CuriosApi.getCuriosHelper().findEquippedCurio(stack -> {
            if (stack.m_41720_() instanceof CompanionItem) {
                String stackId = CompanionItem.getPetId(stack);
                return companionId.equals(stackId);
            }
            return false;
        }, player).map(pair -> pair.right).orElse(ItemStack.f_41583_);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Player owner = this.getOwner();

        if (owner != null) {
            // Following, gliding and teleporting run only when f_19853_.f_46443_ is false; traits,
            // the render entity and the particle code below run regardless of this check.
            if (!this.f_19853_.f_46443_) {
                // Distance is taken before branching and is used only for the teleport check.
                double distanceToOwner = this.m_20270_(owner);

                // Check if owner is gliding with an elytra
                if (owner.m_21255_()) {
                    // Glide along behind the owner
                    this.m_20115_(7, true);
                    // While the owner glides, this sets the flag the constructor sets to false and
                    // copies the owner's motion. The pet is placed 1.5 blocks behind the owner
                    // along the owner's look vector, with the owner's rotation: an owner at x=100
                    // looking straight along +X puts the pet at x=98.5, same y and z. This happens
                    // every tick, so no pathfinding is involved.
                    this.m_20242_(true);
                    this.m_20256_(owner.m_20184_());

                    Vec3 sleepPos = owner.m_20154_().m_82541_().m_82490_(-1.5);
                    this.m_7678_(owner.m_20185_() + sleepPos.f_82479_, owner.m_20186_() + sleepPos.f_82480_, owner.m_20189_() + sleepPos.f_82481_, owner.m_146908_(), owner.m_146909_());
                } else {
                    // Undoes the gliding state once it ends: the m_20242_ flag goes back to false,
                    // and flag 7 is cleared only if m_20291_ reports it set.
                    this.m_20242_(false);

                    if (this.m_20291_(7)) {
                        this.m_20115_(7, false);
                    }

                    // Teleport if too far away (only when owner is not gliding)
                    if (distanceToOwner > 16.0D) {
                        // Only more than 16 blocks triggers a teleport: at 16.5 the pet teleports,
                        // while at exactly 16 it keeps following normally.
                        this.teleportToOwner(owner);
                    }
                }
            }
        }

        // Traits tick on both sides, in map order, after the owner logic.
        for (Map.Entry<String, IPetTrait> traits : this.traits.entrySet()) {
            traits.getValue().tick(this);
        }

        // Tick the cached render entity
        if (cachedRenderEntity != null) {
            cachedRenderEntity.m_8119_();
        }

        // Client-side particle spawning - render trail at the entity's center (chest height)
        if (this.f_19853_.f_46443_) {
            // Particles are skipped whenever f_19797_ is even, halving the rate. The early return
            // also skips the rest of the method, which is only particle code.
            if(this.f_19797_ % 2 == 0) return;

            List<Integer> colours = getParticleColours();
            List<CompanionParticleTrailItem.TrailType> types = getParticleTrailTypes();

            if (!colours.isEmpty()) {
                Vec3 motion = this.m_20184_();
                // Only spawn particles while the entity is moving
                if (motion.m_82556_() > 0.0001) {
                    // Opposite of the entity's movement direction (tail)
                    Vec3 reverseMotion = motion.m_82541_().m_82490_(-0.25);
                    
                    // The trail point sits a quarter block behind the movement direction, at half
                    // of m_20206_ above m_20186_: m_20206_ = 0.6 and m_20186_ = 64 give a base
                    // height of 64.3 before the motion offset.
                    double trailX = this.m_20185_() + reverseMotion.f_82479_;
                    double trailY = this.m_20186_() + (this.m_20206_() * 0.5) + reverseMotion.f_82480_;
                    double trailZ = this.m_20189_() + reverseMotion.f_82481_;

                    // Colours and types are paired by index, and only as many pairs as the shorter
                    // list holds are drawn. Three colours and two types draw two particles, and no
                    // types at all draws nothing.
                    int count = Math.min(colours.size(), types.size());
                    for (int idx = 0; idx < count; idx++) {
                        int colour = colours.get(idx);
                        // -1 marks an unused slot, the same value getParticleColour reports for no
                        // colour.
                        if (colour == -1) continue;

                        CompanionParticleTrailItem.TrailType type = idx < types.size()
                                ? types.get(idx)
                                : CompanionParticleTrailItem.TrailType.DUST;

                        // Unpacks a 0xRRGGBB int into 0..1 floats: 0xFF8000 gives r=1.0, g≈0.502,
                        // b=0.0. Bits above bit 23 are ignored.
                        float r = ((colour >> 16) & 0xFF) / 255.0F;
                        float g = ((colour >> 8) & 0xFF) / 255.0F;
                        float b = (colour & 0xFF) / 255.0F;

                        // Spawn one particle per trail entry
                        int spawnCount = 1;
                        for (int i = 0; i < spawnCount; i++) {
                            // Each particle gets a random size between 0.25 and 0.55, plus a
                            // jitter of up to 0.25 either way on each axis around the trail point.
                            float size = 0.25F + this.f_19796_.nextFloat() * 0.3F;
                            double offsetX = (this.f_19796_.nextDouble() - 0.5) * 0.5;
                            double offsetY = (this.f_19796_.nextDouble() - 0.5) * 0.5;
                            double offsetZ = (this.f_19796_.nextDouble() - 0.5) * 0.5;

                            switch (type) {
                                case DUST:
                                    this.f_19853_.m_7106_(
                                        new net.minecraft.core.particles.DustParticleOptions(
                                            new com.mojang.math.Vector3f(r, g, b), size),
                                        trailX + offsetX, trailY + offsetY, trailZ + offsetZ,
                                        0.0D, 0.05D, 0.0D
                                    );
                                    break;
                                case SCRAPE: {
                                    // SCRAPE and GRID_GATEWAY go through the client particle
                                    // engine directly because the returned particle object is
                                    // needed to set its colour afterwards. The result is
                                    // null-checked before use. These client classes are reached
                                    // only inside the client-side branch above.
                                    net.minecraft.client.particle.Particle p = net.minecraft.client.Minecraft.m_91087_()
                                            .f_91061_.m_107370_(
                                                    net.minecraft.core.particles.ParticleTypes.f_175831_,
                                                    trailX + offsetX, trailY + offsetY, trailZ + offsetZ,
                                                    0.0D, 0.01D, 0.0D
                                            );
                                    if (p != null) {
                                        p.m_107253_(r, g, b);
                                        p.m_6569_(size);
                                    }
                                    break;
                                }
                                case GRID_GATEWAY: {
                                    net.minecraft.client.particle.Particle p = net.minecraft.client.Minecraft.m_91087_()
                                            .f_91061_.m_107370_(
                                                    ModParticles.GRID_GATEWAY.get(),
                                                    trailX + offsetX, trailY + offsetY, trailZ + offsetZ,
                                                    0.0D, 0.05D, 0.0D
                                            );
                                    // Only a GridGatewayParticle receives the packed colour int
                                    // directly; any other returned particle keeps its default
                                    // colour.
                                    if (p instanceof selnenor.vault.client.particles.GridGatewayParticle ggp) {
                                        ggp.setColor(colour);
                                    }
                                    break;
                                }
                                case HEART: {
                                    // HEART passes r, g and b in the three trailing arguments that
                                    // the DUST case fills with 0, 0.05 and 0.
                                    this.f_19853_.m_7106_(
                                            ModParticles.HEART.get(),
                                            trailX + offsetX, trailY + offsetY, trailZ + offsetZ,
                                            r, g, b
                                    );
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void teleportToOwner(Player owner) {
        // Try to find a safe position near the owner
        for (int i = 0; i < 10; i++) {
            // Up to ten random points within one block of the owner on x and z, at the owner's
            // exact y, are tried. The pet moves to the first point whose shifted bounding box
            // passes m_45756_. If none passes, the pet stays put and the next tick retries while
            // it is still beyond 16 blocks.
            double x = owner.m_20185_() + (this.f_19796_.nextDouble() - 0.5) * 2.0;
            double y = owner.m_20186_();
            double z = owner.m_20189_() + (this.f_19796_.nextDouble() - 0.5) * 2.0;

            if (this.f_19853_.m_45756_(this, this.m_142469_().m_82386_(x - this.m_20185_(), y - this.m_20186_(), z - this.m_20189_()))) {
                this.m_6021_(x, y, z);
                break;
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Writes identity under fixed keys that m_7378_ reads back. PetSeries goes through
        // getPetSeries, so an unset series is saved as LEGEND. The sleep, dance and skin-update
        // flags, displayFrozen and the trait map are not written.
        super.m_7380_(tag);
        if (this.ownerUUID != null) {
            tag.m_128362_("OwnerUUID", this.ownerUUID);
        }
        tag.m_128359_("PetName", this.getPetName());
        tag.m_128359_("PetType", this.getPetType());
        tag.m_128359_("PetMood", this.f_19804_.m_135370_(PET_MOOD));
        tag.m_128359_("PetSeries", this.getPetSeries().name());
        tag.m_128379_("HasSlimSkin", this.hasSlimSkin());
        tag.m_128359_("PetId", this.f_19804_.m_135370_(COMPANION_ID));
        tag.m_128405_("PetLevel", this.getCompanionLevel());
        
        this.getGameProfile().ifPresent(profile -> {
            // The profile's Id is written only when present, matching the optional read in
            // m_7378_.
            UUID id = profile.getId();
            CompoundTag profileTag = new CompoundTag();
            profileTag.m_128359_("Name", profile.getName());
            if (id != null) {
                profileTag.m_128359_("Id", id.toString());
            }
            tag.m_128365_("GameProfile", profileTag);
        });

        tag.m_128359_("SkinLocation", this.getSkinLocation().map(ResourceLocation::toString).orElse(""));
        tag.m_128365_("VanillaData", this.getVanillaEntityData());
        // Trail arrays are omitted when empty, and m_7378_ then clears the synced tags instead of
        // keeping older values.
        List<Integer> cols = getParticleColours();
        if (!cols.isEmpty()) {
            tag.m_128385_("TrailColours", cols.stream().mapToInt(i -> i).toArray());
        }

        List<CompanionParticleTrailItem.TrailType> types = getParticleTrailTypes();
        if (!types.isEmpty()) {
            tag.m_128385_("TrailTypes", types.stream().mapToInt(Enum::ordinal).toArray());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // PetLevel falls back to 1 when missing. GameProfile and VanillaData keep their current
        // values when their keys are absent, while trail colours and types are cleared.
        super.m_7378_(tag);
        if (tag.m_128403_("OwnerUUID")) {
            this.ownerUUID = tag.m_128342_("OwnerUUID");
        }
        this.f_19804_.m_135381_(PET_NAME, tag.m_128461_("PetName"));
        this.f_19804_.m_135381_(PET_TYPE, tag.m_128461_("PetType"));
        this.f_19804_.m_135381_(PET_MOOD, tag.m_128461_("PetMood"));
        this.f_19804_.m_135381_(PET_SERIES, tag.m_128461_("PetSeries"));
        this.f_19804_.m_135381_(HAS_SLIM_SKIN, tag.m_128471_("HasSlimSkin"));
        this.f_19804_.m_135381_(COMPANION_ID, tag.m_128461_("PetId"));
        this.f_19804_.m_135381_(COMPANION_LEVEL, tag.m_128441_("PetLevel") ? tag.m_128451_("PetLevel") : 1);
        
        if (tag.m_128441_("GameProfile")) {
            CompoundTag profileTag = tag.m_128469_("GameProfile");
            String name = profileTag.m_128461_("Name");
            // The id is only written when the profile has one
            UUID id = profileTag.m_128441_("Id") ? UUID.fromString(profileTag.m_128461_("Id")) : null;
            // A malformed Id string makes UUID.fromString throw, which stops the load before the
            // skin, vanilla data, traits and trails are read.
            GameProfile profile = new GameProfile(id, name);
            this.f_19804_.m_135381_(GAME_PROFILE, Optional.of(profile));
        }
        
        this.f_19804_.m_135381_(SKIN_LOCATION, tag.m_128461_("SkinLocation"));
        if (tag.m_128441_("VanillaData")) {
            this.f_19804_.m_135381_(VANILLA_ENTITY_DATA, tag.m_128469_("VanillaData"));
        }
        // Type-based traits are applied only when the pet has none yet, so a pet that already
        // carries traits does not get them a second time. PET_TYPE must be set above first,
        // because fromType reads getPetType.
        if (this.traits.isEmpty()) {
            PetHelper.PetType.fromType(this.getPetType()).ifPresent(type -> {
                if (type.getTraits() != null) {
                    type.getTraits().apply(this);
                }
            });
        }


        if (tag.m_128441_("TrailColours")) {
            setParticleColours(Arrays.stream(tag.m_128465_("TrailColours")).boxed().toList());
        } else {
            this.f_19804_.m_135381_(PARTICLE_COLOURS, new CompoundTag());
            // Falls back to the older single-colour key TrailColour, turning it into a one-element
            // list.
            if (tag.m_128441_("TrailColour")) {
                setParticleColour(tag.m_128451_("TrailColour"));
            }
        }

        if (tag.m_128441_("TrailTypes")) {
            // Decodes ordinals with the same out-of-range-to-DUST rule as getParticleTrailTypes
            // before storing them again.
            int[] arr = tag.m_128465_("TrailTypes");
            List<CompanionParticleTrailItem.TrailType> ts = new java.util.ArrayList<>();
            for (int i : arr) {
                if (i >= 0 && i < CompanionParticleTrailItem.TrailType.values().length) {
                    ts.add(CompanionParticleTrailItem.TrailType.values()[i]);
                } else {
                    ts.add(CompanionParticleTrailItem.TrailType.DUST);
                }
            }
            setParticleTrailTypes(ts);
        } else {
            this.f_19804_.m_135381_(PARTICLE_TYPES, new CompoundTag());
        }
    }

    // endregion

    // Entity properties
    public boolean m_6094_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    protected boolean m_6107_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Returns false for every source and amount and never calls super.
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }

    public boolean m_142066_() {
        return false;
    }

    public boolean m_142065_() {
        return true;
    }

    public boolean m_21532_() {
        return true;
    }

    public boolean m_8023_() {
        return true;
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Pets don't die
    }

    @Override
    public boolean m_21224_() {
        return false;
    }

    @Override
    public boolean m_6162_() {
        // True only for LEGEND-series pets typed "minion" or "antlion", ignoring case. Because an
        // unset series reads as LEGEND, a pet with no series and type "Minion" also returns true.
        if (getPetSeries() == CompanionSeries.LEGEND) {
            String petType = getPetType();
            return "minion".equalsIgnoreCase(petType) || "antlion".equalsIgnoreCase(petType);
        }
        return false;
    }

    public Collection<IPetTrait> getTraits() {
        // Returns a live view of the current map, so it reflects later addTrait calls; after
        // setTraits, an old view keeps showing the replaced map.
        return this.traits.values();
    }

    public void addTrait(String id, IPetTrait trait) {
        // A new id stores the trait and calls its apply on this pet once. A duplicate id passes
        // the new trait to the existing one's addStack without calling apply again, so the first
        // instance stays the one that ticks.
        if (this.traits.containsKey(id)) {
            this.traits.get(id).addStack(trait);
        } else {
            this.traits.put(id, trait);
            trait.apply(this);
        }
    }

    public void setTraits(Map<String, IPetTrait> traits) {
        // Swaps in the given map as is, without calling apply on any entry. Its iteration order
        // then decides tick order, and a non-empty map stops m_7378_ from applying type traits.
        this.traits = traits;
    }

    @Override
    public boolean m_20147_() {
        return true;
    }

    @Override
    public boolean isTotemIgnored() {
        return true;
    }

    @Override
    public ModifierPredicate getImmunity() {
        // ModifierPredicate.TRUE is returned on each call, and setImmunity discards its argument,
        // so callers cannot narrow it.
        return ModifierPredicate.TRUE;
    }

    @Override
    public void setImmunity(ModifierPredicate immunity) {
        // Pets are always immune
    }

    @Override
    public boolean isLandmineIgnored() {
        return true;
    }

    public boolean m_7301_(MobEffectInstance potionEffect) {
        return false;
    }

    @Override
    public boolean m_147207_(MobEffectInstance potionEffect, @Nullable Entity source) {
        // Both effect overrides return false for any effect instance and source, and neither calls
        // super.
        return false;
    }

    public boolean m_5825_() {
        return true; // Immune to fire
    }

    @Override
    public void m_7311_(int ticks) {
        // The requested count is discarded, and super always receives 0; m_20254_ below does the
        // same with seconds.
        super.m_7311_(0); // No fire
    }

    @Override
    public void m_20254_(int seconds) {
        super.m_20254_(0); // No fire
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only the owner, on the server, while sneaking and while ServerVaults.get finds nothing
        // for their level, can pick the pet up. The item CompanionItem.getCompanion returns must
        // also carry this pet's id.
        if (player instanceof ServerPlayer serverPlayer) {
            if (serverPlayer.m_6144_() && serverPlayer.equals(this.getOwner()) && ServerVaults.get(serverPlayer.f_19853_).isEmpty()) {
                String companionId = this.getCompanionId();
                if (!companionId.isEmpty()) {
                    CompanionItem.getCompanion(player).ifPresent(companionStack -> {
                        if (companionId.equals(CompanionItem.getPetId(companionStack))) {
                            // Order matters: head curio slot 0 is emptied and the pet despawned
                            // first, then companionCopy is given back, so the companion ends up in
                            // one place. The copy goes into the used hand if that hand is empty,
                            // otherwise into the inventory, and is dropped when the inventory has
                            // no room.
                            IntegrationCurios.setCurioItemStack(serverPlayer, ItemStack.f_41583_, "head", 0);
                            CompanionPetManager.despawnPet(serverPlayer);
                            ItemStack companionCopy = companionStack.m_41777_();
                            if (player.m_21120_(hand).m_41619_()) {
                                player.m_21008_(hand, companionCopy);
                            } else if (!player.m_150109_().m_36054_(companionCopy)) {
                                player.m_36176_(companionCopy, false);
                            }
                        }
                    });
                }
            }
        }
        // super is still called after a successful pick-up, and its result is what the interaction
        // returns.
        return super.m_6071_(player, hand);
    }
}
