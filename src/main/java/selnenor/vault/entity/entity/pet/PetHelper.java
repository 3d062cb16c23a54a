/*
 * Looks up companion pet variants across every registered model type and derives per-type data
 * from a pet type string: render data, dimensions, animation names, moods and unlock variants
 * chosen by items, unlock checks and a weighted random roll. Every lookup is a case-insensitive
 * linear scan over PetModelRegistry.getAll(). A miss falls back to pug render data, 1x1 dimensions
 * or "run". Mood lists are fixed: "portal" gets colour moods, every other type the greg list.
 * Nested records carry a variant's data and traits, which a builder assembles and apply installs
 * on a PetEntity.
 */
package selnenor.vault.entity.entity.pet;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import selnenor.vault.VaultMod;
import selnenor.vault.client.data.ClientDiscoveredEntriesData;
import selnenor.vault.dynamodel.model.armor.ArmorModel;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.pet.trait.IPetTrait;
import selnenor.vault.entity.entity.pet.trait.PetTraitRegistry;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionSeries;
import selnenor.vault.world.data.CompanionVariantUnlockData;
import selnenor.vault.www.patreon.PatreonManager;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.NotNull;

public class PetHelper {
   private static final PetRenderData DEFAULT_RENDER_DATA = new PetRenderData(
      VaultMod.id("geo/pug.geo.json"), VaultMod.id("textures/entity/pug.png"), VaultMod.id("animations/pug.animation.json")
   );
   static final PetDimensions DEFAULT_DIMENSIONS = new PetDimensions(1.0F, 1.0F);

   @OnlyIn(Dist.CLIENT)
   public static boolean isClientUnlocked(@NotNull PetVariant variant) {
      return ClientDiscoveredEntriesData.CompanionVariants.isUnlocked(variant.type());
   }

   /**
    * Variants with no unlock requirement pass at once. On the client side the discovered-entries
    * data decides; on the server side the saved unlock data is read, and with no running server
    * the answer is false.
    */
   static boolean isVariantUnlocked(UUID playerId, PetVariant variant) {
      if (!variant.requiresUnlock()) {
         return true;
      } else if (EffectiveSide.get() == LogicalSide.CLIENT) {
         return isClientUnlocked(variant);
      } else {
         MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
         return server == null ? false : CompanionVariantUnlockData.get(server).isUnlocked(playerId, variant.type());
      }
   }

   public static Optional<PetVariant> getVariant(String petType) {
      // Scans in registry order and returns the first case-insensitive match, so if two variants
      // share a type the earliest registered one wins.
      for (PetModelType model : PetModelRegistry.getAll()) {
         for (PetVariant variant : model.getVariants()) {
            if (variant.type().equalsIgnoreCase(petType)) {
               return Optional.of(variant);
            }
         }
      }

      return Optional.empty();
   }

   public static List<String> getPetTypes() {
      // Lists every variant's type, including locked, reward and Patreon variants, with no
      // de-duplication.
      List<String> petTypes = new ArrayList<>();

      for (PetModelType model : PetModelRegistry.getAll()) {
         for (PetVariant variant : model.getVariants()) {
            petTypes.add(variant.type());
         }
      }

      return petTypes;
   }

   public static Optional<PetModelType> getModel(String petType) {
      for (PetModelType model : PetModelRegistry.getAll()) {
         for (PetVariant variant : model.getVariants()) {
            if (variant.type().equalsIgnoreCase(petType)) {
               return Optional.of(model);
            }
         }
      }

      return Optional.empty();
   }

   public static PetRenderData getRenderData(String petType) {
      return getVariant(petType).map(PetVariant::renderData).orElse(DEFAULT_RENDER_DATA);
   }

   public static PetRenderData getRenderData(@NotNull PetEntity pet) {
      return getRenderData(pet.getPetType());
   }

   public static PetDimensions getDimensions(String petType) {
      return getVariant(petType).map(PetVariant::dimensions).orElse(DEFAULT_DIMENSIONS);
   }

   public static PetDimensions getDimensions(@NotNull PetEntity pet) {
      return getDimensions(pet.getPetType());
   }

   public static String getMovementAnimation(String petType) {
      return getVariant(petType).map(PetVariant::movementAnimation).orElse("run");
   }

   public static String getMovementAnimation(String petType, @Nullable String mood) {
      String baseMovement = getMovementAnimation(petType);
      // Example: a mood-capable type whose movement is "run" and mood "HAPPY" gives "run_happy"; a
      // null mood gives "run_normal". Types without moods get the bare movement name.
      return !usesMoodAnimations(petType) ? baseMovement : baseMovement + "_" + normalizeMood(petType, mood);
   }

   public static String getIdleAnimation(String petType, @Nullable String mood) {
      return !usesMoodAnimations(petType) ? "idle" : "idle_" + normalizeMood(petType, mood);
   }

   public static String getMoodAnimation(String petType, @Nullable String mood, String animation) {
      // Only PORTAL_MOODS sets perMoodSleepAndBlink, so for portal an animation such as "sleep"
      // becomes "sleep_red". Greg-style types keep the plain name even when they use moods.
      if (usesMoodAnimations(petType) && getMoodSet(petType).perMoodSleepAndBlink()) {
         return animation + "_" + normalizeMood(petType, mood);
      } else {
         return animation;
      }
   }

   public static Optional<String> getMoodFromItem(String petType, ItemStack stack) {
      // Types without mood support, and stacks for which m_41619_ is true, give no mood. Portal
      // maps four items to its colour moods; every other mood type maps three items to happy, love
      // and sad.
      if (usesMoodAnimations(petType) && !stack.m_41619_()) {
         if (petType.equalsIgnoreCase("portal")) {
            if (stack.m_150930_(Items.f_42540_)) {
               return Optional.of("lime");
            } else if (stack.m_150930_(Items.f_42489_)) {
               return Optional.of("pink");
            } else if (stack.m_150930_(Items.f_42492_)) {
               return Optional.of("cyan");
            } else {
               return stack.m_150930_(Items.f_42497_) ? Optional.of("red") : Optional.empty();
            }
         } else if (stack.m_150930_(ModBlocks.VAULT_SWEETS_ITEM)) {
            return Optional.of("happy");
         } else if (stack.m_150930_(ModItems.GORGINITE_GEM)) {
            return Optional.of("love");
         } else {
            return stack.m_150930_(Items.f_42064_) ? Optional.of("sad") : Optional.empty();
         }
      } else {
         return Optional.empty();
      }
   }

   /**
    * An entry's list index is its numeric id, used by getActionAnimationId and getActionAnimation;
    * "eat_cheese" is id 0, and reordering the list changes every id.
    */
   private static final List<String> ACTION_ANIMATIONS = List.of("eat_cheese");
   private static final Set<String> ITEM_INTERACTION_PETS = Set.of("pig", "raccoon", "rat");

   public static boolean hasItemInteractions(String petType) {
      // The type is lower-cased before the set lookup, so "Rat" matches as well as "rat".
      return usesMoodAnimations(petType) || ITEM_INTERACTION_PETS.contains(petType.toLowerCase(Locale.ROOT));
   }

   public static Optional<String> getActionAnimationFromItem(String petType, ItemStack stack) {
      // Only rats react, and only to a helmet whose model is the cheese armor model.
      return petType.equalsIgnoreCase("rat") && hasHelmetModel(stack, ModDynamicModels.Armor.JARDOON_CHEESE)
         ? Optional.of("eat_cheese")
         : Optional.empty();
   }

   public static int getActionAnimationId(String animation) {
      // Returns -1 for a name not in the list, which getActionAnimation maps back to empty.
      return ACTION_ANIMATIONS.indexOf(animation);
   }

   public static Optional<String> getActionAnimation(int id) {
      // Bounds-checked so -1 or any id past the list end gives empty instead of throwing.
      return id >= 0 && id < ACTION_ANIMATIONS.size() ? Optional.of(ACTION_ANIMATIONS.get(id)) : Optional.empty();
   }

   public static Optional<String> getUnlockVariantFromItem(String petType, ItemStack stack) {
      // The result is the variant type the item unlocks, not a mood.
      if (stack.m_41619_()) {
         return Optional.empty();
      } else if (petType.equalsIgnoreCase("pig")) {
         if (stack.m_150930_(Items.f_42450_)) {
            return Optional.of("bobby");
         } else {
            // Pig gets "pig_crown" either from the plain item check or from a helmet wearing the
            // crown armor model.
            return !stack.m_150930_(Items.f_42476_) && !hasHelmetModel(stack, ModDynamicModels.Armor.ROYALE_CROWN)
               ? Optional.empty()
               : Optional.of("pig_crown");
         }
      } else {
         // The returned type name "tinyracoon" is spelled as it must match the registered variant.
         return petType.equalsIgnoreCase("raccoon") && stack.m_150930_(Items.f_42455_) ? Optional.of("tinyracoon") : Optional.empty();
      }
   }

   private static boolean hasHelmetModel(ItemStack stack, ArmorModel model) {
      // Non-helmet items never match. A helmet matches if its stored gear model id equals the
      // armor model's id or its head piece's id. A helmet with no model attribute does not match.
      if (!stack.m_150930_(ModItems.HELMET)) {
         return false;
      } else {
         ResourceLocation modelId = VaultGearData.read(stack).getFirstValue(ModGearAttributes.GEAR_MODEL).orElse(null);
         return modelId == null
            ? false
            : modelId.equals(model.getId())
               || model.getPiece(EquipmentSlot.HEAD).map(piece -> piece.getId().equals(modelId)).orElse(false);
      }
   }

   public static boolean usesMoodAnimations(String petType) {
      // An unknown pet type counts as not supporting moods.
      return getVariant(petType).map(PetVariant::supportsMoods).orElse(false);
   }

   /**
    * The first entry of each list is that set's default mood: "normal" for greg-style pets, "lime"
    * for portal.
    */
   private static final PetHelper.MoodSet GREG_MOODS = new PetHelper.MoodSet(List.of("normal", "happy", "love", "sad", "angry"), false);
   private static final PetHelper.MoodSet PORTAL_MOODS = new PetHelper.MoodSet(List.of("lime", "pink", "cyan", "red"), true);

   private static PetHelper.MoodSet getMoodSet(String petType) {
      // Any type other than portal, including unknown types, falls back to the greg set.
      return petType.equalsIgnoreCase("portal") ? PORTAL_MOODS : GREG_MOODS;
   }

   public static boolean hasMood(String petType, String mood) {
      PetHelper.MoodSet moodSet = getMoodSet(petType);
      return moodSet.moods().contains(mood);
   }

   public static String getDefaultMood(String petType) {
      PetHelper.MoodSet moodSet = getMoodSet(petType);
      return moodSet.moods().get(0);
   }

   public static String normalizeMood(String petType, @Nullable String mood) {
      // Lower-cases with the root locale, then falls back to the set's default when the mood is
      // null or unknown. Example: portal with "Blue" gives "lime"; greg with "SAD" gives "sad".
      if (mood != null) {
         String lower = mood.toLowerCase(Locale.ROOT);
         if (hasMood(petType, lower)) {
            return lower;
         }
      }

      return getDefaultMood(petType);
   }

   // Weighted pick among variants that need no rewards, unlock or Patreon tier
   @Nonnull
   public static PetHelper.PetVariant rollVariant() {
      // Two passes over the same filter: the first sums eligible weights, the second subtracts
      // them from a value in [0, total) until it reaches zero or below. Example: weights 2 and 1
      // give a total of 3; a roll of 2.5 leaves 0.5 after the first and -0.5 after the second, so
      // the second is picked.
      double totalWeight = 0.0;

      for (PetModelType model : PetModelRegistry.getAll()) {
         for (PetVariant variant : model.getVariants()) {
            if (!variant.requiresRewards() && !variant.requiresUnlock() && !variant.requiresPatreon()) {
               totalWeight += variant.getWeight();
            }
         }
      }

      double randomValue = Math.random() * totalWeight;

      for (PetModelType model : PetModelRegistry.getAll()) {
         for (PetVariant variant : model.getVariants()) {
            if (!variant.requiresRewards() && !variant.requiresUnlock() && !variant.requiresPatreon()) {
               randomValue -= variant.getWeight();
               if (randomValue <= 0.0) {
                  return variant;
               }
            }
         }
      }

      // Reached when no variant is eligible, so the first pug variant is the fallback.
      return PetModelType.PUG.getVariants()[0];
   }

   /**
    * perMoodSleepAndBlink decides whether getMoodAnimation adds the mood suffix to non-movement
    * animations.
    */
   private record MoodSet(List<String> moods, boolean perMoodSleepAndBlink) {
   }

   public record PetDimensions(float width, float height) {
   }

   public static record PetRenderData(ResourceLocation modelLocation, ResourceLocation textureLocation, ResourceLocation animationLocation) {
   }

   /** The variant a pet type names, as asked for by its traits. */
   public static final class PetType {
      private final PetHelper.PetVariant variant;

      private PetType(PetHelper.PetVariant variant) {
         this.variant = variant;
      }

      public static Optional<PetHelper.PetType> fromType(String type) {
         return getVariant(type).map(PetHelper.PetType::new);
      }

      @Nullable
      public PetHelper.PetTrait getTraits() {
         return this.variant.traits();
      }
   }

   public static record PetTrait(Map<String, CompoundTag> traits) {
      /**
       * Each map entry is handed to the trait registry by name. Names it cannot build are skipped,
       * and the others are added to the pet under the same key.
       */
      public void apply(PetEntity pet) {
         for (Map.Entry<String, CompoundTag> entry : this.traits().entrySet()) {
            String key = entry.getKey();
            CompoundTag value = entry.getValue();
            PetTraitRegistry.createTrait(key, pet, value).ifPresent(petTrait -> pet.addTrait(key, petTrait));
         }
      }

      public static class Builder {
         /**
          * Holds the caller's map itself when setTraits is used, so later addTrait calls write
          * into that map. It stays null until the first addTrait or setTraits, and build passes it
          * on as is.
          */
         private Map<String, CompoundTag> traits;

         public static PetHelper.PetTrait.Builder create() {
            return new PetHelper.PetTrait.Builder();
         }

         public static PetHelper.PetTrait.Builder defaultPet() {
            return new PetHelper.PetTrait.Builder().addBlink();
         }

         public PetHelper.PetTrait.Builder setTraits(Map<String, CompoundTag> traits) {
            this.traits = traits;
            return this;
         }

         public PetHelper.PetTrait.Builder addTrait(String traitName, CompoundTag traitData) {
            // Created lazily so builders that only call setTraits never allocate their own map.
            if (this.traits == null) {
               this.traits = new HashMap<>();
            }

            // A repeated trait name replaces the earlier data instead of adding a second entry.
            this.traits.put(traitName, traitData);
            return this;
         }

         public PetHelper.PetTrait.Builder addBlink() {
            return this.addTrait("blink", new CompoundTag());
         }

         public PetHelper.PetTrait.Builder addSleep() {
            return this.addTrait("sleep_action", new CompoundTag());
         }

         public PetHelper.PetTrait.Builder addSleep(int delayTicks) {
            CompoundTag nbt = new CompoundTag();
            // The delay is carried in the trait data under the key "Delay"; the plain addSleep
            // stores an empty compound.
            nbt.m_128405_("Delay", delayTicks);
            return this.addTrait("sleep_action", nbt);
         }

         public PetHelper.PetTrait.Builder addDance() {
            return this.addTrait("Dance");
         }

         public PetHelper.PetTrait.Builder addTrait(String traitName) {
            return this.addTrait(traitName, new CompoundTag());
         }

         public PetHelper.PetTrait.Builder addTrait(IPetTrait trait) {
            // Stores the trait under its own type name with its serialized state, so apply can
            // rebuild it from the registry.
            return this.addTrait(trait.getType(), trait.serializeNBT());
         }

         public PetHelper.PetTrait build() {
            return new PetHelper.PetTrait(this.traits);
         }
      }
   }

   public static record PetVariant(
      String type,
      String displayName,
      boolean requiresRewards,
      boolean requiresUnlock,
      @Nullable PetHelper.PetTrait traits,
      PetHelper.PetRenderData renderData,
      PetHelper.PetDimensions dimensions,
      String movementAnimation,
      boolean supportsMoods
   ) {
      /**
       * The shorter constructors fill in 1x1 dimensions, "run" movement and no mood support.
       */
      public PetVariant(
         String type,
         String displayName,
         boolean requiresRewards,
         boolean requiresUnlock,
         @Nullable PetHelper.PetTrait traits,
         PetHelper.PetRenderData renderData
      ) {
         this(type, displayName, requiresRewards, requiresUnlock, traits, renderData, PetHelper.DEFAULT_DIMENSIONS, "run", false);
      }

      public PetVariant(
         String type,
         String displayName,
         boolean requiresRewards,
         boolean requiresUnlock,
         @Nullable PetHelper.PetTrait traits,
         PetHelper.PetRenderData renderData,
         PetHelper.PetDimensions dimensions
      ) {
         this(type, displayName, requiresRewards, requiresUnlock, traits, renderData, dimensions, "run", false);
      }

      public PetVariant(
         String type,
         String displayName,
         boolean requiresRewards,
         boolean requiresUnlock,
         @Nullable PetHelper.PetTrait traits,
         PetHelper.PetRenderData renderData,
         PetHelper.PetDimensions dimensions,
         String movementAnimation
      ) {
         this(type, displayName, requiresRewards, requiresUnlock, traits, renderData, dimensions, movementAnimation, false);
      }

      public double getWeight() {
         // Read from the companion config on each call, so rollVariant sees current config values.
         return ModConfigs.COMPANIONS.getPetWeight(this.type);
      }

      public Optional<PatreonTier> requiredPatreonTier() {
         return PatreonTier.tierForPet(this.type);
      }

      public boolean requiresPatreon() {
         return this.requiredPatreonTier().isPresent();
      }

      public boolean isPatreonLocked(UUID playerId) {
         // Variants with no Patreon tier are never locked; otherwise the player's Patreon data
         // must reach that tier.
         return this.requiredPatreonTier()
            .map(tier -> !PatreonManager.getInstance().getPlayerData(playerId).isAtLeastTier(tier))
            .orElse(false);
      }

      public ItemStack displayItem() {
         try {
            // Built once per type string and then reused from the shared cache. Any exception
            // while building or loading gives a companion egg item instead.
            return CACHE_DISPLAY_ITEM.get(this.type(), () -> {
               ItemStack stack = new ItemStack(ModItems.COMPANION);
               CompanionItem.setPetSeries(stack, CompanionSeries.PET);
               CompanionItem.setPetType(stack, this.type());
               return stack;
            });
         } catch (Exception e) {
            return new ItemStack(ModItems.COMPANION_EGG);
         }
      }

      @OnlyIn(Dist.CLIENT)
      public Optional<RenderType> getRenderType() {
         return switch (this.type) {
            // Only these four types get a render type built from their texture; all others return
            // empty.
            case "slimey", "greg", "portal", "tinyracoon" -> Optional.of(RenderType.m_110473_(this.renderData.textureLocation()));
            default -> Optional.empty();
         };
      }

      /**
       * Shared across all variants and keyed only by type string; the builder sets no size limit
       * or expiry.
       */
      public static final Cache<String, ItemStack> CACHE_DISPLAY_ITEM = CacheBuilder.newBuilder().build();
   }
}
