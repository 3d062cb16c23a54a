package selnenor.vault.mixin;

import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.mana.ManaPlayer;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every player a {@link ManaPlayer}, so mana events carry the player itself and listeners
 * can match it as an entity.
 */
@Mixin({Player.class})
public abstract class MixinPlayerMana implements ManaPlayer {

   @Override
   public float getMana() {
      return Mana.get((Player) (Object) this);
   }

   @Override
   public float getMaxMana() {
      return Mana.getMax((Player) (Object) this);
   }

   @Override
   public float setMana(ManaAction action, float amount) {
      return Mana.set((Player) (Object) this, action, amount);
   }
}
