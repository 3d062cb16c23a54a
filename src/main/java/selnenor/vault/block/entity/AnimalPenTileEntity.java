/*
 * Stores captured animals as copies of animal jar item tags in a list capped at CAPACITY, used as
 * a stack: jars push onto the end, and emptying pops the most recent. Server-side interaction
 * changes the list and calls sync to mark the tile dirty and push its data to clients. The same
 * list is saved under Animals, sent in update packets, and handed to the inventory retainer hooks
 * so it can move onto the dropped block item and back.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * An animal pen holding captured animals as the data of animal jars ("entity" inside). Using it
 * with a filled jar moves the animal in (the jar is left empty); with an empty jar the last animal
 * goes back into the jar; with an empty hand it tells how many animals it keeps. The animals
 * travel with the block item.
 */
public class AnimalPenTileEntity extends BlockEntity implements InventoryRetainerTileEntity {
    private static final String ANIMALS_KEY = "Animals";
    private static final int CAPACITY = 16;

    /**
     * Each entry is a full copy of a jar's tag, including its entity data.
     */
    private final List<CompoundTag> animals = new ArrayList<>();

    public AnimalPenTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ANIMAL_PEN_ENTITY, pos, state);
    }

    public List<CompoundTag> getAnimals() {
        return this.animals;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AnimalPenTileEntity tile) {
    }

    public boolean interact(BlockState state, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);
        // On the client the use is reported as handled without any change; the server run makes
        // the real change.
        if (level.m_5776_()) {
            return true;
        }
        if (held.m_150930_(ModBlocks.ANIMAL_JAR.m_5456_())) {
            CompoundTag jar = held.m_41783_();
            // Only a jar whose tag has an entity key counts as filled; a jar with no tag or
            // without that key takes the emptying branch.
            if (jar != null && jar.m_128441_("entity")) {
                if (this.animals.size() >= CAPACITY) {
                    player.m_5661_(new TextComponent("The pen is full"), true);
                    return false;
                }
                // A copy is stored, then the held jar's tag is cleared, so the same animal can't
                // stay in both.
                this.animals.add(jar.m_6426_());
                held.m_41751_(null);
            } else if (!this.animals.isEmpty()) {
                // One jar is split off the held stack, so a stack of three empty jars leaves two
                // in hand and one filled.
                ItemStack filled = held.m_41620_(1);
                // Removes the last entry, giving back the most recently added animal first.
                filled.m_41751_(this.animals.remove(this.animals.size() - 1));
                if (!player.m_150109_().m_36054_(filled)) {
                    // When the inventory has no room, the filled jar is dropped at the player
                    // instead.
                    player.m_36176_(filled, false);
                }
            } else {
                // An empty jar with an empty pen does nothing.
                return false;
            }
            level.m_5594_(null, this.f_58858_, SoundEvents.f_12013_, SoundSource.BLOCKS, 1.0F, 1.0F);
            this.sync();
            return true;
        }
        if (held.m_41619_()) {
            // An empty hand only reports the count; nothing changes.
            player.m_5661_(new TextComponent(this.animals.size() + " animals in the pen"), true);
            return true;
        }
        return false;
    }

    /** Left clicks are not handled by the pen. */
    public boolean attack(BlockState state, Level level, Player player) {
        return false;
    }

    private void sync() {
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    private static ListTag write(List<CompoundTag> animals) {
        ListTag list = new ListTag();
        animals.forEach(animal -> list.add(animal.m_6426_()));
        return list;
    }

    private static List<CompoundTag> read(CompoundTag tag) {
        List<CompoundTag> animals = new ArrayList<>();
        // Reads only compound entries; a missing Animals key yields an empty list.
        ListTag list = tag.m_128437_(ANIMALS_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            animals.add(list.m_128728_(i));
        }
        return animals;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.animals.clear();
        this.animals.addAll(read(tag));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(ANIMALS_KEY, write(this.animals));
    }

    @Override
    public void storeInventoryContents(CompoundTag tag) {
        // Nothing is written for an empty pen, so the retained tag stays empty and the dropped
        // block item gets no stored contents.
        if (!this.animals.isEmpty()) {
            tag.m_128365_(ANIMALS_KEY, write(this.animals));
        }
    }

    @Override
    public void loadInventoryContents(CompoundTag tag) {
        // Replaces the current animals rather than adding to them.
        this.animals.clear();
        this.animals.addAll(read(tag));
    }

    @Override
    public void clearInventoryContents() {
        this.animals.clear();
    }

    public static InventoryRetainerTileEntity.ContentDisplayInfo addInventoryTooltip(ItemStack stack, CompoundTag tag) {
        List<Component> lines = new ArrayList<>();
        int count = read(tag).size();
        // No tooltip line is added when the stored list is empty.
        if (count > 0) {
            lines.add(new TextComponent(count + " animals").m_130940_(ChatFormatting.GRAY));
        }
        return InventoryRetainerTileEntity.ContentDisplayInfo.make(lines, 0);
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
