/*
 * Reuses VaultCrateBlock unchanged except that it reports RenderShape.ENTITYBLOCK_ANIMATED for
 * every state.
 */
package selnenor.vault.block;

import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class BountyCrateBlock extends VaultCrateBlock {
   public RenderShape m_7514_(BlockState state) {
      return RenderShape.ENTITYBLOCK_ANIMATED;
   }
}
