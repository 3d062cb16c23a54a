package selnenor.vault.client.gui.screen.block.forge;

import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModGearAttributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

// Display stacks for gear: an unidentified copy of the item carrying the step's roll pool, built once and reused.
final class ForgeGearIcons {
  /**
   * Keyed by item registry name plus roll pool. Entries are never removed, so the map grows by one
   * for each distinct pair.
   */
  private final Map<String, ItemStack> unidentifiedStacks = new HashMap<>();

  ItemStack icon(ItemStack display, String stepPool) {
    // Anything that is not vault gear is returned as given and never cached.
    if (!(display.m_41720_() instanceof VaultGearItem)) return display;

    // Cached per item and roll pool.
    return unidentifiedStacks.computeIfAbsent(display.m_41720_().getRegistryName() + "|" + stepPool, key -> {
      // This stack is returned to every later call with the same key, so callers must not change
      // it.
      ItemStack stack = new ItemStack(display.m_41720_());
      var data = VaultGearData.read(stack);
      data.setState(VaultGearState.UNIDENTIFIED);
      data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, stepPool);
      data.write(stack);
      return stack;
    });
  }
}
