package selnenor.vault.block;

import net.minecraft.world.level.block.OreBlock;

import selnenor.vault.core.event.CommonEvents;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * A vault gem ore. GENERATED marks ores the vault placed; objectives only count those, so ores a
 * player places (GENERATED false) do not.
 */
public class VaultOreBlock extends OreBlock {
    public static final BooleanProperty GENERATED = BooleanProperty.m_61465_("generated");

    public VaultOreBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(3.0F, 3.0F).m_60918_(SoundType.f_56742_).m_60953_(state -> 9));
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(GENERATED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(GENERATED);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_().m_61124_(GENERATED, false);
    }

    /**
     * The ore's drops go through ORE_LOOT_GENERATION_EVENT, whose listeners may change them; the
     * player is the entity that broke the ore, or null when no player did.
     */
    @Override
    public List<ItemStack> m_7381_(BlockState state, LootContext.Builder builder) {
        List<ItemStack> loot = new ArrayList<>(super.m_7381_(state, builder));
        Entity breaker = builder.m_78982_(LootContextParams.f_81455_);
        Vec3 origin = builder.m_78982_(LootContextParams.f_81460_);
        BlockPos pos = origin == null ? BlockPos.f_121853_ : new BlockPos(origin);
        return CommonEvents.ORE_LOOT_GENERATION_EVENT.invoke(builder.m_78962_(), breaker instanceof Player player ? player : null, state, pos, loot).getLoot();
    }
}
