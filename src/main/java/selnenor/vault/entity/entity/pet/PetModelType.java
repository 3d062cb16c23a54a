/*
 * Holds the catalogue of companion pet models. Each instance keeps a model id and an ordered,
 * growable list of PetVariant entries, and the static fields hold the eighteen models that
 * register() builds. register() runs once. It builds each variant from a trait set made with
 * PetTrait.Builder and a PetRenderData of geometry, texture and animation resource ids, then
 * passes them to PetModelRegistry.register, whose result is stored in the matching field. Until
 * register() has run, every static model field is null. At run time, getVariants(UUID) filters a
 * model's variants for one player using reward data from RewardsManager and the unlock check in
 * PetHelper.
 */
package selnenor.vault.entity.entity.pet;

import static selnenor.vault.VaultMod.id;

import selnenor.vault.entity.entity.pet.PetHelper.PetDimensions;
import selnenor.vault.entity.entity.pet.PetHelper.PetRenderData;
import selnenor.vault.entity.entity.pet.PetHelper.PetTrait;
import selnenor.vault.entity.entity.pet.PetHelper.PetVariant;
import selnenor.vault.entity.entity.pet.trait.AnimationControllerTrait;
import selnenor.vault.www.Reward;
import selnenor.vault.www.Reward.ArmorPiece;
import selnenor.vault.www.RewardsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Instances pair an id with their variants. Both lookups return a new array or list, but
 * addVariant changes the stored list in place, so every holder of the same instance sees the added
 * variants.
 */
public class PetModelType {
   /**
    * Size passed by variants that must supply later constructor arguments, such as a mode string
    * or a trailing flag, while keeping a 1.0 by 1.0 size. The black and white cats pass their own
    * 0.5 by 0.5 dimensions instead.
    */
   private static final PetDimensions DEFAULT_DIMENSIONS = new PetDimensions(1.0F, 1.0F);
   private static final int LONG_IDLE_SLEEP_DELAY = 680;
   private static final int TURTLE_SLEEP_DELAY = 280;
   /**
    * These model fields stay null until register() assigns them. Each is set to whatever
    * PetModelRegistry.register returns for its model id, so code that reads them before register()
    * has run gets null.
    */
   public static PetModelType HUSKY;
   public static PetModelType UNICORN;
   public static PetModelType ELEPHANT;
   public static PetModelType MOOSE;
   public static PetModelType PUG;
   public static PetModelType LION;
   public static PetModelType RACCOON;
   public static PetModelType SHIBA;
   public static PetModelType BABY_CREEPER;
   public static PetModelType CAT;
   public static PetModelType PANDA;
   public static PetModelType PAPILLON;
   public static PetModelType PENGUIN;
   public static PetModelType DYLAN;
   public static PetModelType GOAT;
   public static PetModelType SEAL;
   public static PetModelType PIG;
   public static PetModelType RED_DRAGON;
   /**
    * Guard for register(). Because the field is static, it covers the whole class rather than any
    * one instance, and it is never reset once set.
    */
   private static boolean registered = false;
   /**
    * Model id such as "husky". The field is separate from the statically imported id(...) method
    * used throughout for resource paths; calls written as id(...) always resolve to that method,
    * because a field cannot be called.
    */
   private final String id;
   /**
    * Kept as a mutable ArrayList so addVariant can append to it. Insertion order is the order both
    * getVariants methods return.
    */
   private final List<PetVariant> variants;

   /**
    * Package-private, so models can only be created by code in this package. The varargs are
    * copied into a new ArrayList because List.of returns an unmodifiable list that addVariant
    * could not append to.
    */
   PetModelType(String id, PetVariant... variants) {
      this.id = id;
      // List.of throws NullPointerException if any variant passed in is null, so a null entry
      // fails here at construction rather than later during filtering.
      this.variants = new ArrayList<>(List.of(variants));
   }

   /**
    * Returns the id given at construction. The field is final, so the value is the same for the
    * model's whole life.
    */
   public String getId() {
      return this.id;
   }

   /**
    * Returns a new array on every call, so a caller that writes into the array does not change
    * this model's list. A model with no variants yields an empty array, not null.
    */
   public PetVariant[] getVariants() {
      // Passing a zero-length array tells toArray the element type, and it then allocates a
      // PetVariant array of the exact size.
      return this.variants.toArray(new PetVariant[0]);
   }

   /**
    * Builds the subset of variants one player may use, in stored order. A variant is kept only if
    * both the reward test and PetHelper.isVariantUnlocked pass.
    */
   public List<PetVariant> getVariants(@NotNull UUID playerId) {
      // A new list on each call, so callers may change it without affecting this model.
      List<PetVariant> result = new ArrayList<>();
      // Fetched once before the loop, so all variants are tested against the same reward data. It
      // is fetched even when no variant of this model requires rewards.
      Reward rewards = RewardsManager.getInstance().getRewardData(playerId);

      // Walks the stored list directly, so variants appended by addVariant before this call are
      // included.
      for (PetVariant variant : this.variants) {
         // Short-circuit: a variant whose requiresRewards() is false counts as rewarded, and
         // hasModel is not called for it. Otherwise the player's rewards must hold a COMPANION
         // model matching id(variant.type()). Example: with three variants where only the second
         // requires rewards and the player lacks it, hasReward comes out true, false, true.
         boolean hasReward = !variant.requiresRewards() || rewards.hasModel(ArmorPiece.COMPANION, id(variant.type()));
         // Owning the reward is not enough, because the unlock check also applies. For the example
         // above, the result holds at most the first and third variants, depending on what
         // PetHelper.isVariantUnlocked returns for each.
         if (hasReward && PetHelper.isVariantUnlocked(playerId, variant)) {
            result.add(variant);
         }
      }

      // Empty, not null, when the model has no variants or when none pass both checks.
      return result;
   }

   /**
    * Appends to the stored list without checking for duplicates, so adding the same variant twice
    * makes it appear twice in both getVariants results.
    */
   public PetModelType addVariant(PetVariant variant) {
      this.variants.add(variant);
      // Returning the same instance lets calls be chained, for example a registered model followed
      // by .addVariant(a).addVariant(b), all changing one list.
      return this;
   }

   /**
    * Builds and registers every model, and must run before the static fields are read. Each
    * PetModelRegistry.register call takes a model id and its variants. Each PetVariant here takes
    * an id, a display name, two flags, a trait set and render data, optionally followed by
    * dimensions, a mode string and one more flag.
    */
   public static void register() {
      // The flag is set before the first registration, so any later call returns at once. This
      // includes a call made while this body is still running, and no model is registered twice.
      if (!registered) {
         registered = true;
         // Both husky variants use the same trait chain, defaultPet() plus sleep, and differ only
         // in flags and render data. The second takes all three resources from paths containing
         // "companion".
         HUSKY = PetModelRegistry.register(
            "husky",
            new PetVariant(
               "venus",
               "Venus",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/husky.geo.json"), id("textures/entity/husky.png"), id("animations/husky.animation.json")
               )
            ),
            new PetVariant(
               "skeleton_husky",
               "Skeleton Husky",
               false,
               true,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/skeleton_husky.geo.json"),
                  id("textures/entity/companion/skeleton_husky.png"),
                  id("animations/skeleton_husky.animation.json")
               )
            )
         );
         // Six variants with different trait chains: dino adds blink and dance, reindeer and camel
         // add blink, and peacock adds dance. Gloomy bat is the only one here that starts from
         // Builder.create() instead of defaultPet(). It also passes DEFAULT_DIMENSIONS before
         // "fly", because the mode string comes after the size argument.
         UNICORN = PetModelRegistry.register(
            "unicorn",
            new PetVariant(
               "unicorn",
               "Unicorn",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/unicorn.geo.json"), id("textures/entity/unicorn.png"), id("animations/unicorn.animation.json")
               )
            ),
            new PetVariant(
               "dino",
               "Dino",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().addDance().build(),
               new PetRenderData(
                  id("geo/dino.geo.json"), id("textures/entity/skallibomba.png"), id("animations/dino.animation.json")
               )
            ),
            new PetVariant(
               "reindeer",
               "Reindeer",
               false,
               true,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/reindeer.geo.json"),
                  id("textures/entity/companion/reindeer.png"),
                  id("animations/reindeer.animation.json")
               )
            ),
            new PetVariant(
               "camel",
               "Camel",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/companion/camel.geo.json"), id("textures/entity/companion/camel.png"), id("animations/camel.animation.json")
               )
            ),
            new PetVariant(
               "peacock",
               "Peacock",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().addDance().build(),
               new PetRenderData(
                  id("geo/peacock.geo.json"),
                  id("textures/entity/companion/peacock.png"),
                  id("animations/peacock.animation.json")
               )
            ),
            new PetVariant(
               "gloomy_bat",
               "Gloomy Bat",
               false,
               true,
               PetTrait.Builder.create().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/gloomy_bat.geo.json"),
                  id("textures/entity/companion/gloomy_bat.png"),
                  id("animations/gloomy_bat.animation.json")
               ),
               DEFAULT_DIMENSIONS,
               "fly"
            )
         );
         // The muddy variant adds blink on top of sleep. Unlike the base elephant, it reads all
         // three resources from companion paths.
         ELEPHANT = PetModelRegistry.register(
            "elephant",
            new PetVariant(
               "elephant",
               "Elephant",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/elephant.geo.json"),
                  id("textures/entity/elephant.png"),
                  id("animations/elephant.animation.json")
               )
            ),
            new PetVariant(
               "muddy_elephant",
               "Muddy Elephant",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/companion/muddy_elephant.geo.json"),
                  id("textures/entity/companion/muddy_elephant.png"),
                  id("animations/muddy_elephant.animation.json")
               )
            )
         );
         // Taffy passes 680 to addSleep in place of the plain addSleep() the moose uses. It also
         // adds blink and dance, and reuses the villager animation file with its own geometry and
         // texture. Editing that animation file therefore also changes the tommy variant under
         // DYLAN.
         MOOSE = PetModelRegistry.register(
            "moose",
            new PetVariant(
               "moose",
               "Moose",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/moose.geo.json"), id("textures/entity/moose.png"), id("animations/moose.animation.json")
               )
            ),
            new PetVariant(
               "taffy",
               "Taffy",
               true,
               false,
               PetTrait.Builder.defaultPet().addBlink().addSleep(680).addDance().build(),
               new PetRenderData(
                  id("geo/companion/taffy.geo.json"),
                  id("textures/entity/companion/taffy.png"),
                  id("animations/villager.animation.json")
               )
            )
         );
         // The "pug" variant is shown as "Wrinkles", because the variant id and display name are
         // separate arguments and need not match. Jade adds blink and uses companion resources.
         PUG = PetModelRegistry.register(
            "pug",
            new PetVariant(
               "pug",
               "Wrinkles",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(id("geo/pug.geo.json"), id("textures/entity/pug.png"), id("animations/pug.animation.json"))
            ),
            new PetVariant(
               "jade",
               "Jade",
               false,
               false,
               PetTrait.Builder.defaultPet().addBlink().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/jade.geo.json"), id("textures/entity/companion/jade.png"), id("animations/jade.animation.json")
               )
            )
         );
         // Single variant, whose trait chain adds blink as well as sleep.
         LION = PetModelRegistry.register(
            "lion",
            new PetVariant(
               "lion",
               "Lion",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(id("geo/lion.geo.json"), id("textures/entity/lion.png"), id("animations/lion.animation.json"))
            )
         );
         // The tinyracoon variant takes its geometry and animation from the top-level folders but
         // its texture from the companion folder, so moving its files means updating paths in two
         // styles.
         RACCOON = PetModelRegistry.register(
            "raccoon",
            new PetVariant(
               "raccoon",
               "Raccoon",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(id("geo/raccoon.geo.json"), id("textures/entity/raccoon.png"), id("animations/raccoon.animation.json"))
            ),
            new PetVariant(
               "tinyracoon",
               "Tiny Raccoon",
               false,
               true,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/tinyracoon.geo.json"),
                  id("textures/entity/companion/tinyracoon.png"),
                  id("animations/tinyracoon.animation.json")
               )
            )
         );
         // Single variant with the plain defaultPet() plus sleep traits and top-level resource
         // paths.
         SHIBA = PetModelRegistry.register(
            "shiba",
            new PetVariant(
               "shiba",
               "Shiba",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(id("geo/shiba.geo.json"), id("textures/entity/shiba.png"), id("animations/shiba.animation.json"))
            )
         );
         // Four variants. The gold variant reuses the base geometry and animation and changes only
         // the texture. The pog variant has its own geometry but shares the base animation, so
         // edits to baby_creeper.animation.json reach all three creepers. Slimey adds blink and
         // uses companion resources.
         BABY_CREEPER = PetModelRegistry.register(
            "baby_creeper",
            new PetVariant(
               "baby_creeper",
               "Baby Creeper",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/baby_creeper.geo.json"),
                  id("textures/entity/baby_creeper.png"),
                  id("animations/baby_creeper.animation.json")
               )
            ),
            new PetVariant(
               "baby_creeper_gold",
               "Gold Baby Creeper",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/baby_creeper.geo.json"),
                  id("textures/entity/gold_baby_creeper.png"),
                  id("animations/baby_creeper.animation.json")
               )
            ),
            new PetVariant(
               "baby_creeper_pog",
               "POG Baby Creeper",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/baby_creeper_pog.geo.json"),
                  id("textures/entity/pog_baby_creeper.png"),
                  id("animations/baby_creeper.animation.json")
               )
            ),
            new PetVariant(
               "slimey",
               "Slimey",
               false,
               false,
               PetTrait.Builder.defaultPet().addBlink().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/slimey.geo.json"),
                  id("textures/entity/companion/slimey.png"),
                  id("animations/slimey.animation.json")
               )
            )
         );
         // The black and white cats use the seven-argument constructor to set a 0.5 by 0.5 size,
         // half of DEFAULT_DIMENSIONS in each direction. Cinder leaves out the size argument and
         // adds blink to its traits.
         CAT = PetModelRegistry.register(
            "cat",
            new PetVariant(
               "black_cat",
               "Black Cat",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/black_cat.geo.json"),
                  id("textures/entity/black_cat.png"),
                  id("animations/black_cat.animation.json")
               ),
               new PetDimensions(0.5F, 0.5F)
            ),
            new PetVariant(
               "white_cat",
               "White Cat",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/white_cat.geo.json"),
                  id("textures/entity/white_cat.png"),
                  id("animations/white_cat.animation.json")
               ),
               new PetDimensions(0.5F, 0.5F)
            ),
            new PetVariant(
               "cinder",
               "Cinder Cat",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/companion/cinder.geo.json"),
                  id("textures/entity/companion/cinder.png"),
                  id("animations/cinder.animation.json")
               )
            )
         );
         // Five variants, all built on defaultPet() plus sleep, with blink added only for the
         // polar bear. Each has its own geometry, texture and animation.
         PANDA = PetModelRegistry.register(
            "panda",
            new PetVariant(
               "panda",
               "Panda",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/panda.geo.json"), id("textures/entity/panda.png"), id("animations/panda.animation.json")
               )
            ),
            new PetVariant(
               "redpanda",
               "Red Panda",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/redpanda.geo.json"),
                  id("textures/entity/companion/redpanda.png"),
                  id("animations/redpanda.animation.json")
               )
            ),
            new PetVariant(
               "polar_bear",
               "Polar Bear",
               false,
               false,
               PetTrait.Builder.defaultPet().addBlink().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/polar_bear.geo.json"),
                  id("textures/entity/companion/polar_bear.png"),
                  id("animations/polar_bear.animation.json")
               )
            ),
            new PetVariant(
               "rat",
               "Rat",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/rat.geo.json"), id("textures/entity/companion/rat.png"), id("animations/rat.animation.json")
               )
            ),
            new PetVariant(
               "grizzly_bear",
               "Grizzly Bear",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/grizzly_bear.geo.json"),
                  id("textures/entity/companion/grizzly_bear.png"),
                  id("animations/grizzly_bear.animation.json")
               )
            )
         );
         // Single variant, with all three resources at top-level paths.
         PAPILLON = PetModelRegistry.register(
            "papillon",
            new PetVariant(
               "papillon",
               "Papillon",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/papillon.geo.json"), id("textures/entity/papillon.png"), id("animations/papillon.animation.json")
               )
            )
         );
         // Both variants add sleep and blink. The second differs from the first only in its first
         // flag and its resource files.
         PENGUIN = PetModelRegistry.register(
            "penguin",
            new PetVariant(
               "penguin",
               "Penguin",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/penguin.geo.json"), id("textures/entity/penguin.png"), id("animations/penguin.animation.json")
               )
            ),
            new PetVariant(
               "dylan_penguin",
               "Dylan's Penguin",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/dylan_penguin.geo.json"),
                  id("textures/entity/dylan_penguin.png"),
                  id("animations/dylan_penguin.animation.json")
               )
            )
         );
         // Twenty variants, the largest model. Pink and gold reuse dylan's geometry and animation
         // with new textures, as golden bumbo cactoni does with bumbo cactoni and golden mini
         // dweller does with mini dweller. Santa dylan has its own geometry but dylan's animation.
         // Teddy starts from Builder.create(). Tommy and blueberry turtle pass sleep values of 680
         // and 280. Greg and portal add a final true after the mode string. Every variant with a
         // mode string also passes DEFAULT_DIMENSIONS.
         DYLAN = PetModelRegistry.register(
            "dylan",
            new PetVariant(
               "dylan",
               "Dylan",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/dylan.geo.json"), id("textures/entity/companion/dylan.png"), id("animations/dylan.animation.json")
               )
            ),
            new PetVariant(
               "dylan_pink",
               "Pink Dylan",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/dylan.geo.json"),
                  id("textures/entity/companion/dylan_pink.png"),
                  id("animations/dylan.animation.json")
               )
            ),
            new PetVariant(
               "dylan_gold",
               "Gold Dylan",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/dylan.geo.json"),
                  id("textures/entity/companion/dylan_gold.png"),
                  id("animations/dylan.animation.json")
               )
            ),
            new PetVariant(
               "carrot",
               "Carrot",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/carrot.geo.json"),
                  id("textures/entity/companion/carrot.png"),
                  id("animations/carrot.animation.json")
               )
            ),
            new PetVariant(
               "bumbo_cactoni",
               "Bumbo Cactoni",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/bumbo_cactoni.geo.json"),
                  id("textures/entity/companion/bumbo_cactoni.png"),
                  id("animations/bumbo_cactoni.animation.json")
               )
            ),
            new PetVariant(
               "golden_bumbo_cactoni",
               "Golden Bumbo Cactoni",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/bumbo_cactoni.geo.json"),
                  id("textures/entity/companion/bumbo_cactoni_golden.png"),
                  id("animations/bumbo_cactoni.animation.json")
               )
            ),
            new PetVariant(
               "bumbo_pumpkini",
               "Bumbo Pumpkini",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/bumbo_pumpkini.geo.json"),
                  id("textures/entity/companion/bumbo_pumpkini.png"),
                  id("animations/bumbo_pumpkini.animation.json")
               )
            ),
            new PetVariant(
               "santa_dylan",
               "Santa Dylan",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().addBlink().build(),
               new PetRenderData(
                  id("geo/companion/dylan_santa.geo.json"),
                  id("textures/entity/companion/dylan_santa.png"),
                  id("animations/dylan.animation.json")
               )
            ),
            new PetVariant(
               "gingerbread_man",
               "Gingerbread Man",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/gingerbread_man.geo.json"),
                  id("textures/entity/companion/gingerbread_man.png"),
                  id("animations/gingerbread_man.animation.json")
               )
            ),
            new PetVariant(
               "bumbo_frostoni",
               "Bumbo Frostoni",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/bumbo_frostoni.geo.json"),
                  id("textures/entity/companion/bumbo_frostoni.png"),
                  id("animations/bumbo_frostoni.animation.json")
               ),
               DEFAULT_DIMENSIONS,
               "jump"
            ),
            new PetVariant(
               "blueberry_turtle",
               "Blueberry Turtle",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep(280).build(),
               new PetRenderData(
                  id("geo/companion/blueberry_turtle.geo.json"),
                  id("textures/entity/companion/blueberry_turtle.png"),
                  id("animations/blueberry_turtle.animation.json")
               ),
               DEFAULT_DIMENSIONS,
               "walk"
            ),
            new PetVariant(
               "teddy",
               "Teddy Bear",
               true,
               false,
               PetTrait.Builder.create().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/teddy.geo.json"),
                  id("textures/entity/companion/teddy.png"),
                  id("animations/teddy.animation.json")
               )
            ),
            new PetVariant(
               "tommy",
               "Tommy",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep(680).addDance().build(),
               new PetRenderData(
                  id("geo/villager.geo.json"),
                  id("textures/entity/companion/tommy.png"),
                  id("animations/villager.animation.json")
               )
            ),
            new PetVariant(
               "greg",
               "Greg",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/greg.geo.json"), id("textures/entity/companion/greg.png"), id("animations/greg.animation.json")
               ),
               DEFAULT_DIMENSIONS,
               "float",
               true
            ),
            new PetVariant(
               "portal",
               "Portal",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/portal.geo.json"),
                  id("textures/entity/companion/portal.png"),
                  id("animations/portal.animation.json")
               ),
               DEFAULT_DIMENSIONS,
               "jump",
               true
            ),
            new PetVariant(
               "mini_butcher",
               "Mini Butcher",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/mini_butcher.geo.json"),
                  id("textures/entity/companion/mini_butcher.png"),
                  id("animations/mini_butcher.animation.json")
               ),
               DEFAULT_DIMENSIONS,
               "walk"
            ),
            new PetVariant(
               "mini_dweller",
               "Mini Dweller",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/mini_dweller.geo.json"),
                  id("textures/entity/companion/mini_dweller.png"),
                  id("animations/mini_dweller.animation.json")
               ),
               DEFAULT_DIMENSIONS,
               "walk"
            ),
            new PetVariant(
               "golden_mini_dweller",
               "Golden Mini Dweller",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/mini_dweller.geo.json"),
                  id("textures/entity/companion/golden_mini_dweller.png"),
                  id("animations/mini_dweller.animation.json")
               ),
               DEFAULT_DIMENSIONS,
               "walk"
            ),
            new PetVariant(
               "mini_elite_witherskelly",
               "Mini Elite Witherskeleton",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/mini_elite_witherskelly.geo.json"),
                  id("textures/entity/companion/mini_elite_witherskelly.png"),
                  id("animations/mini_elite_witherskelly.animation.json")
               ),
               DEFAULT_DIMENSIONS,
               "walk"
            ),
            new PetVariant(
               "mini_goblin",
               "Mini Goblin",
               true,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/mini_goblin.geo.json"),
                  id("textures/entity/companion/mini_goblin.png"),
                  id("animations/mini_goblin.animation.json")
               ),
               DEFAULT_DIMENSIONS,
               "walk"
            )
         );
         // The only variant in this class that adds a trait through addTrait. It appends a
         // periodic AnimationControllerTrait, built from the shown name, animation and two
         // numbers, after blink and sleep.
         GOAT = PetModelRegistry.register(
            "goat",
            new PetVariant(
               "goat",
               "Goat",
               false,
               false,
               PetTrait.Builder.defaultPet()
                  .addBlink()
                  .addSleep()
                  .addTrait(AnimationControllerTrait.periodic("RamAnimation", "bash", 5, 100))
                  .build(),
               new PetRenderData(
                  id("geo/companion/goat.geo.json"), id("textures/entity/companion/goat.png"), id("animations/goat.animation.json")
               )
            )
         );
         // Both seals share geometry and animation and differ only in texture, so one edit to
         // either shared file changes both.
         SEAL = PetModelRegistry.register(
            "seal",
            new PetVariant(
               "white_seal",
               "White Seal",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/seal.geo.json"),
                  id("textures/entity/companion/white_seal.png"),
                  id("animations/seal.animation.json")
               )
            ),
            new PetVariant(
               "spotted_seal",
               "Spotted Seal",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/seal.geo.json"),
                  id("textures/entity/companion/spotted_seal.png"),
                  id("animations/seal.animation.json")
               )
            )
         );
         // Three variants on the same pig geometry and animation with different textures. The
         // second and third have the same flag settings as each other, which differ from the
         // first.
         PIG = PetModelRegistry.register(
            "pig",
            new PetVariant(
               "pig",
               "Pig",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/pig.geo.json"), id("textures/entity/companion/pig.png"), id("animations/pig.animation.json")
               )
            ),
            new PetVariant(
               "bobby",
               "Bobby",
               false,
               true,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/pig.geo.json"), id("textures/entity/companion/bobby.png"), id("animations/pig.animation.json")
               )
            ),
            new PetVariant(
               "pig_crown",
               "Technoblade",
               false,
               true,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/pig.geo.json"), id("textures/entity/companion/pig_crown.png"), id("animations/pig.animation.json")
               )
            )
         );
         // Both dragons pass DEFAULT_DIMENSIONS and "fly". The lunar dragon is the only variant in
         // this class with both flags set to true.
         RED_DRAGON = PetModelRegistry.register(
            "red_dragon",
            new PetVariant(
               "reddragon",
               "Red Dragon",
               false,
               false,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/reddragon.geo.json"),
                  id("textures/entity/companion/reddragon.png"),
                  id("animations/reddragon.animation.json")
               ),
               DEFAULT_DIMENSIONS,
               "fly"
            ),
            new PetVariant(
               "lunar_dragon",
               "Lunar Dragon",
               true,
               true,
               PetTrait.Builder.defaultPet().addSleep().build(),
               new PetRenderData(
                  id("geo/companion/lunar_dragon.geo.json"),
                  id("textures/entity/companion/lunar_dragon.png"),
                  id("animations/lunar_dragon.animation.json")
               ),
               DEFAULT_DIMENSIONS,
               "fly"
            )
         );
      }
   }
}
