/*
 * Maps between artifact items and placed artifact blocks. The item keeps its number under
 * CustomModelData, placement reads it into the ORDER state, and drops rebuild the item from ORDER,
 * so an artifact keeps its number through place and break. Static helpers build a numbered or
 * random artifact and read the number back.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;

import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.loot.LootContext;

import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Material;

/**
 * One of the 25 vault artifacts. The item carries its number (ORDER, 1 to 25) as its custom model
 * data; the placed block keeps it in its state and drops the same artifact again.
 */
public class VaultArtifactBlock extends FacedBlock {
    public static final int ARTIFACT_COUNT = 25;
    /**
     * The range 1 to 25 gives one state value per artifact.
     */
    public static final IntegerProperty ORDER = IntegerProperty.m_61631_("order", 1, ARTIFACT_COUNT);

    /**
     * The number is stored under the vanilla model-data key in the item's tag.
     */
    private static final String ORDER_KEY = "CustomModelData";
    /**
     * One shared generator serves every random roll.
     */
    private static final Random RANDOM = new Random();

    public VaultArtifactBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 3600000.0F).m_60918_(SoundType.f_56742_).m_60955_());
        // A new block starts as artifact 1, and placement replaces that value.
        this.m_49959_(this.m_49966_().m_61124_(ORDER, 1));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(ORDER);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = super.m_5573_(context);
        // A stack without a number reads as 0, which the next line turns into 1.
        int order = getArtifactOrder(context.m_43722_());
        // A null state from the facing logic is passed through unchanged, which means no
        // placement.
        return state == null ? null : state.m_61124_(ORDER, order < 1 ? 1 : order);
    }

    @Override
    public List<ItemStack> m_7381_(BlockState state, LootContext.Builder builder) {
        // Exactly one stack is dropped, rebuilt from the state's number.
        return List.of(createArtifact(state.m_61143_(ORDER)));
    }

    /** The artifact with the given number, clamped to 1 to 25. */
    public static ItemStack createArtifact(int order) {
        ItemStack stack = new ItemStack(ModBlocks.VAULT_ARTIFACT);
        // Clamping example: 0 becomes 1, 30 becomes 25, and 7 stays 7.
        stack.m_41784_().m_128405_(ORDER_KEY, Math.max(1, Math.min(ARTIFACT_COUNT, order)));
        return stack;
    }

    public static ItemStack createRandomArtifact() {
        // nextInt(25) yields 0 to 24, so adding 1 covers every artifact from 1 to 25 evenly.
        return createArtifact(1 + RANDOM.nextInt(ARTIFACT_COUNT));
    }

    /** The artifact's number, or 0 for a stack that carries none. */
    public static int getArtifactOrder(ItemStack stack) {
        // A stack without a tag, or with a tag missing the key, has no number.
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(ORDER_KEY) ? tag.m_128451_(ORDER_KEY) : 0;
    }
}
