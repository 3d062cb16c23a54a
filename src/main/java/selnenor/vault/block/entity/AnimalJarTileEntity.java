/*
 * Stores an animal jar's item data in a block entity, converts it to and from ANIMAL_JAR item
 * stacks, and saves it under the JarData key. Each exchange copies the tag, so a stack and the
 * block never share one. A client-side counter drives a short tap animation.
 * playAnimalAmbientSound rebuilds a short-lived animal from the data and places it at the jar.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.AnimalJarItem;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AnimalJarTileEntity extends BlockEntity {

    /**
     * The jar's whole item tag; an "entity" key inside it means an animal is held.
     */
    private CompoundTag jarData = new CompoundTag();
    private int tapAnimationTick = 0;

    public AnimalJarTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ANIMAL_JAR_ENTITY, pos, state);
    }

    public CompoundTag getJarData() {
        return jarData;
    }

    public void setJarData(CompoundTag nbt) {
        this.jarData = nbt;
        m_6596_();
    }

    public boolean hasAnimal() {
        return this.jarData.m_128441_("entity");
    }

    public void tap() {
        // Restarts the animation; clientTick then lowers it by one per call, so 6 calls bring it
        // back to 0.
        this.tapAnimationTick = 6;
    }

    public int getTapAnimationTick() {
        return this.tapAnimationTick;
    }

    public void clientTick() {
        if (this.tapAnimationTick > 0) {
            this.tapAnimationTick--;
        }
    }

    public void playAnimalAmbientSound(Level level) {
        if (!this.hasAnimal()) {
            return;
        }

        // The animal is rebuilt on every call from a new stack of the jar's data; null means none
        // could be made.
        Animal animal = AnimalJarItem.getAnimalFromItemStack(this.createItemStack(), level);
        if (animal == null) {
            return;
        }

        // Placed at the block centre, for example position (10, 64, -3) gives (10.5, 64.5, -2.5).
        animal.m_6034_(
                this.m_58899_().m_123341_() + 0.5,
                this.m_58899_().m_123342_() + 0.5,
                this.m_58899_().m_123343_() + 0.5
        );

        animal.m_146867_();
        animal.m_8032_();
    }

    public void loadFromItemStack(ItemStack stack) {
        if (stack.m_41782_()) {
            // A stack without a tag empties the jar rather than keeping old data.
            this.jarData = stack.m_41783_().m_6426_();
        } else {
            this.jarData = new CompoundTag();
        }

        this.m_6596_();
    }

    public ItemStack createItemStack() {
        ItemStack stack = new ItemStack(ModItems.ANIMAL_JAR);
        // An empty jar yields a plain item with no tag.
        if (!this.jarData.m_128456_()) {
            stack.m_41751_(this.jarData.m_6426_());
        }
        return stack;
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // A missing JarData key reads as an empty compound, which leaves the jar empty.
        this.jarData = nbt.m_128469_("JarData").m_6426_();
    }

    @Override
    protected void m_183515_(CompoundTag pTag) {
        super.m_183515_(pTag);
        pTag.m_128365_("JarData", this.jarData.m_6426_());
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Nullable
    public Packet m_183216_() {
        return (Packet) this.getUpdatePacket();
    }
}
