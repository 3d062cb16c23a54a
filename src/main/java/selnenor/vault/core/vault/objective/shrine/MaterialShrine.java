/*
 * Material shrine records hold a block position, an item, a count and a rarity as registered
 * fields, each stored on disk and sent to clients from Version.v1_70 on. create fills all four
 * fields from a configured reward. The getters read those fields back, and the reward name and
 * crate reward are built only from them. ShrineList keeps many shrines, each handled as a compound
 * and built from an empty shrine.
 */
package selnenor.vault.core.vault.objective.shrine;

import selnenor.vault.config.MaterialShrineConfig;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.util.VaultRarity;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

public class MaterialShrine extends DataObject<MaterialShrine> {
   /**
    * Each key below registers itself here, and getFields hands this same registry back for every
    * instance.
    */
   public static final FieldRegistry FIELDS = new FieldRegistry();
   public static final FieldKey<BlockPos> POS = (FieldKey)FieldKey.of("pos", BlockPos.class)
      .with(Version.v1_70, Adapters.BLOCK_POS, DISK.all().or(CLIENT.all()))
      .register(FIELDS);
   public static final FieldKey<ItemStack> ITEM = (FieldKey)FieldKey.of("item", ItemStack.class)
      .with(Version.v1_70, Adapters.ITEM_STACK, DISK.all().or(CLIENT.all()))
      .register(FIELDS);
   public static final FieldKey<Integer> COUNT = (FieldKey)FieldKey.of("count", Integer.class)
      .with(Version.v1_70, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
      .register(FIELDS);
   public static final FieldKey<VaultRarity> RARITY = (FieldKey)FieldKey.of("rarity", VaultRarity.class)
      .with(Version.v1_70, Adapters.ofEnum(VaultRarity.class, EnumAdapter.Mode.NAME), DISK.all().or(CLIENT.all()))
      .register(FIELDS);

   public static MaterialShrine create(BlockPos pos, MaterialShrineConfig.ShrineReward reward) {
      MaterialShrine shrine = new MaterialShrine();
      shrine.set(POS, pos.m_7949_());
      // The stack is built from the reward's item alone; the reward's amount is kept separately in
      // COUNT.
      shrine.set(ITEM, new ItemStack(reward.item()));
      shrine.set(COUNT, reward.count());
      shrine.set(RARITY, reward.rarity());
      return shrine;
   }

   @Override
   public FieldRegistry getFields() {
      return FIELDS;
   }

   public BlockPos getPos() {
      return this.get(POS);
   }

   public ItemStack getItem() {
      return this.get(ITEM);
   }

   public int getCount() {
      return this.get(COUNT).intValue();
   }

   public VaultRarity getRarity() {
      return this.get(RARITY);
   }

   public MutableComponent getRewardName() {
      // The text begins with the count and an x, so a count of 3 gives "3x "; the item's component
      // and then the rarity's color are applied in that order.
      return new TextComponent(this.getCount() + "x ")
         .m_7220_(this.getItem().m_41786_())
         .m_130940_(this.getRarity().color);
   }

   public OverSizedItemStack createCrateReward() {
      // The stored count is handed to the oversized stack next to the item, so amounts are not
      // limited to what the item stack itself carries.
      return new OverSizedItemStack(this.getItem().m_41777_(), this.getCount());
   }

   public static class ShrineList extends DataList<MaterialShrine.ShrineList, MaterialShrine> {
      public ShrineList() {
         // MaterialShrine::new supplies the empty shrine that each compound element is read into.
         super(new ArrayList(), CompoundAdapter.of(MaterialShrine::new));
      }
   }
}
