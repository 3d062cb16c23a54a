/*
 * Base for altar blocks that carry a god value in their block state and provide a block entity,
 * which subclasses must supply.
 */
package selnenor.vault.block.base;

import selnenor.vault.core.vault.influence.VaultGod;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A god altar: a block dedicated to one Vault god (GOD), whose tile runs the god's task.
 */
public abstract class GodAltarBlock extends Block implements EntityBlock {
    public static final EnumProperty<VaultGod> GOD = EnumProperty.m_61587_("god", VaultGod.class);

    protected GodAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New altars start as IDONA until something sets GOD, which needs the property added in
        // the state builder below.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(GOD, VaultGod.IDONA));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(GOD);
    }
}
