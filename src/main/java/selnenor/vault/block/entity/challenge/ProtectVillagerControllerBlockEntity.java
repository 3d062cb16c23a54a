/*
 * Holds the configuration of a villager-protection challenge controller block: a zone, a list of
 * mob types, a roll for the wave count, and the actions to run on success or failure. Each setter
 * stores its value and calls sendUpdates. createManager passes the configuration to a new
 * ProtectVillagerChallengeManager and rolls a concrete wave count on every call. The configuration
 * is written to and read back from NBT, with mob types kept as registry names.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.protect.ProtectVillagerChallengeManager;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class ProtectVillagerControllerBlockEntity extends ChallengeControllerBlockEntity<ProtectVillagerChallengeManager> {
   private BlockCuboid zone;
   private final List<EntityType<?>> mobTypes;
   /**
    * A roll rather than a fixed count; it defaults to a uniform roll between 4 and 8 both in the
    * constructor and on load.
    */
   private IntRoll waves;
   private final List<ChallengeAction<?>> successActions;
   private final List<ChallengeAction<?>> failureActions;

   public ProtectVillagerControllerBlockEntity(BlockPos pos, BlockState state) {
      super(ModBlocks.PROTECT_VILLAGER_CONTROLLER_TILE_ENTITY, pos, state);
      this.setRenderer(40960, 40960, 40960);
      this.zone = null;
      this.mobTypes = new ArrayList<>();
      this.waves = IntRoll.ofUniform(4, 8);
      this.successActions = new ArrayList<>();
      this.failureActions = new ArrayList<>();
   }

   @Override
   public ProtectVillagerChallengeManager createManager() {
      ProtectVillagerChallengeManager challengeManager = new ProtectVillagerChallengeManager(this.uuid, this.f_58857_.m_46472_(), this.m_58899_());
      challengeManager.setZone(this.zone);
      challengeManager.setMobTypes(this.mobTypes);
      // A new random value from the level seeds the roll, so each created manager can get a
      // different maximum wave count within the roll's range.
      challengeManager.setMaxWaves(this.waves.get(JavaRandom.ofInternal(this.f_58857_.f_46441_.nextLong())));
      challengeManager.addSuccessActions(this.successActions);
      challengeManager.addFailureActions(this.failureActions);
      return challengeManager;
   }

   public void setZone(BlockCuboid zone) {
      this.zone = zone;
      this.sendUpdates();
   }

   /**
    * Copies the given entries into the controller's own list, so later changes to the caller's
    * list do not affect it.
    */
   public void setMobTypes(List<EntityType<?>> mobTypes) {
      this.mobTypes.clear();
      this.mobTypes.addAll(mobTypes);
      this.sendUpdates();
   }

   public void setWaves(IntRoll waves) {
      this.waves = waves;
      this.sendUpdates();
   }

   /**
    * Used to store mob types as an array of their registry names.
    */
   public static final ArrayAdapter<ResourceLocation> IDENTIFIERS = Adapters.ofArray(ResourceLocation[]::new, Adapters.IDENTIFIER);
   public static final ArrayAdapter<ChallengeAction<?>> ACTIONS = Adapters.ofArray(ChallengeAction[]::new, Adapters.CHALLENGE_ACTION);

   @Override
   protected void m_183515_(CompoundTag nbt) {
      super.m_183515_(nbt);
      Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
      IDENTIFIERS.writeNbt(this.mobTypes.stream().map(ForgeRegistryEntry::getRegistryName).toArray(ResourceLocation[]::new)).ifPresent(tag -> nbt.m_128365_("mobTypes", tag));
      Adapters.INT_ROLL.writeNbt(this.waves).ifPresent(tag -> nbt.m_128365_("waves", tag));
      ACTIONS.writeNbt(this.successActions.toArray(ChallengeAction[]::new)).ifPresent(tag -> nbt.m_128365_("successActions", tag));
      ACTIONS.writeNbt(this.failureActions.toArray(ChallengeAction[]::new)).ifPresent(tag -> nbt.m_128365_("failureActions", tag));
   }

   @Override
   public void m_142466_(CompoundTag nbt) {
      super.m_142466_(nbt);
      this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
      this.mobTypes.clear();
      // A missing or unreadable tag gives an empty array, which leaves no mob types.
      ResourceLocation[] ids = IDENTIFIERS.readNbt(nbt.m_128423_("mobTypes")).orElse(new ResourceLocation[0]);

      for(ResourceLocation id : ids) {
         // Ids whose registry lookup returns null are skipped, so the list holds only resolved
         // types.
         EntityType<?> type = (EntityType)ForgeRegistries.ENTITIES.getValue(id);
         if (type != null) {
            this.mobTypes.add(type);
         }
      }

      // Falls back to the same uniform 4–8 roll the constructor sets.
      this.waves = Adapters.INT_ROLL.readNbt(nbt.m_128423_("waves")).orElse(IntRoll.ofUniform(4, 8));
      // Each action list is cleared before its read, so a missing tag leaves it empty.
      this.successActions.clear();
      ACTIONS.readNbt(nbt.m_128423_("successActions")).ifPresent(actions -> this.successActions.addAll(Arrays.asList(actions)));
      this.failureActions.clear();
      ACTIONS.readNbt(nbt.m_128423_("failureActions")).ifPresent(actions -> this.failureActions.addAll(Arrays.asList(actions)));
   }
}
