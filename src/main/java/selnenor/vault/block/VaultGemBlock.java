package selnenor.vault.block;

import net.minecraft.world.item.Item;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Material;

/**
 * A decorative block made of a vault gem. It remembers the gem it is made of.
 */
public class VaultGemBlock extends Block {
    private final Item gem;

    public VaultGemBlock(Item gem) {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(3.0F, 6.0F).m_60918_(SoundType.f_56743_));
        this.gem = gem;
    }

    public Item getGem() {
        return this.gem;
    }
}
