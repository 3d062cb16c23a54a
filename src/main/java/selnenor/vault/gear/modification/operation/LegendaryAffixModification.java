/*
 * Gear modification behind the legendary focus. It moves a piece's legendary to a randomly chosen
 * affix through VaultGearLegendaryHelper and adds an extra description line about that move. It
 * also decides whether the focus uses crafting resources, going by the piece's marks, and it
 * reports the LEGENDARY_FOCUS action for gear rule checks.
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.VaultGearLegendaryHelper;
import selnenor.vault.gear.marks.GearAction;
import selnenor.vault.gear.marks.GearMark;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModItems;

import java.util.List;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class LegendaryAffixModification extends GearModification {
   public LegendaryAffixModification() {
      super(VaultMod.id("legendary_affix"));
   }

   public List<Component> getDescription(ItemStack materialStack) {
      List<Component> lines = super.getDescription(materialStack);
      lines.add(this.makeModificationComponent("description_moves"));
      return lines;
   }

   public ItemStack getDisplayStack() {
      return new ItemStack(ModItems.LEGENDARY_FOCUS);
   }

   /**
    * Any stack marked UNIQUE is exempt from crafting resources, unless the first call on the stack
    * holds; in that case, and for every stack without the mark, resources are charged.
    */
   public boolean costsCraftingResources(ItemStack gear) {
      return gear.m_41619_() || !GearMarks.of(gear).contains(GearMark.UNIQUE);
   }

   public GearAction getGearAction() {
      return GearAction.LEGENDARY_FOCUS;
   }

   public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
      // The helper's Result is returned as it is; its second argument is a value taken from the
      // player through two chained calls.
      return VaultGearLegendaryHelper.moveLegendaryToRandomAffix(stack, player.m_183503_().m_46467_(), rand);
   }
}
