/*
 * Holds a menu for an archive block that offers potion effects. It pairs a list of offers supplied
 * by the caller with the archive block entity found at a given position. The screen reads the
 * offers through getOffers. A chosen effect goes to the server as a message carrying the block
 * position, so the menu itself changes nothing locally.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.AlchemyArchiveTileEntity;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.network.message.AlchemyArchiveDiscoverEffectMessage;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class AlchemyArchiveContainer extends AbstractElementContainer {
    
    private final BlockPos tilePos;
    private final AlchemyArchiveTileEntity tileEntity;
    private final List<AlchemyArchiveTileEntity.Offer> offers;
    
    public AlchemyArchiveContainer(int id, Level world, BlockPos pos, Player player, List<AlchemyArchiveTileEntity.Offer> offers) {
        super(ModContainers.ALCHEMY_ARCHIVE_CONTAINER, id, player);
        this.tilePos = pos;
        this.offers = offers;
        BlockEntity tile = world.m_7702_(this.tilePos);
        // Null when the block at pos is not an AlchemyArchiveTileEntity, which makes m_6875_
        // return false.
        this.tileEntity = tile instanceof AlchemyArchiveTileEntity ? (AlchemyArchiveTileEntity) tile : null;
    }
    
    @Override
    public boolean m_6875_(Player player) {
        return this.tileEntity != null && this.tileEntity.stillValid(player);
    }
    
    public List<AlchemyArchiveTileEntity.Offer> getOffers() {
        // Returns the same list the constructor received, with no copy made here.
        return this.offers;
    }
    
    public void pick(PotionEffect effect) {
        ModNetwork.sendToServer(new AlchemyArchiveDiscoverEffectMessage(this.tilePos, effect));
    }
}
