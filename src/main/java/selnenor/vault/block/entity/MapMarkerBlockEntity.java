/*
 * Stores one integer colour for a map marker block, saves it under the "Colour" key and sends it
 * to clients both in the update tag and in the data packet that m_183216_ returns.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MapMarkerBlockEntity extends BlockEntity {
	/**
	 * Starts at 0xFFFFFF until setColour or a loaded tag changes it.
	 */
	private int colour = 0xFFFFFF;

	public MapMarkerBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlocks.MAP_MARKER_TILE_ENTITY, pos, state);
	}

	public void setColour(int colour) {
		this.colour = colour;
		this.m_6596_();
	}

	public int getColour() {
		return this.colour;
	}

	@Override
	public void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		tag.m_128405_("Colour", this.colour);
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);

		// A tag without "Colour" keeps the current value instead of resetting it to 0.
		if (tag.m_128441_("Colour")) {
			this.colour = tag.m_128451_("Colour");
		}
	}

	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.m_195640_(this);
	}

	@Override
	public CompoundTag m_5995_() {
		CompoundTag fullTag = super.m_5995_();
		// Clients need the colour, so it is added to the update tag as well as to the saved data.
		fullTag.m_128405_("Colour", this.colour);
		return fullTag;
	}
	
	@Override
	public Packet m_183216_() {
		return getUpdatePacket();
	}
}
