/*
 * Carries an item identifier alongside the base power data through bit, NBT and JSON
 * serialization. The identifier is stored under the key itemId after the base fields.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.prestige.core.PrestigePower;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class NoVaultUsesPrestigePower extends PrestigePower {
	
	/**
	 * Null until one of the read methods finds a value; every reader sets it back to null when the
	 * adapter yields nothing.
	 */
	private ResourceLocation itemId;
	
	public ResourceLocation getItemId() {
		return itemId;
	}
	
	@Override
	public void writeBits(BitBuffer buffer) {
		super.writeBits(buffer);
		Adapters.IDENTIFIER.writeBits(itemId, buffer);
	}
	
	@Override
	public void readBits(BitBuffer buffer) {
		super.readBits(buffer);
		itemId = Adapters.IDENTIFIER.readBits(buffer)
			.orElse(null);
	}
	
	@Override
	public Optional<CompoundTag> writeNbt() {
		return super.writeNbt().map(nbt -> {
			// The key is written only if the adapter returns a tag; the base compound is returned
			// either way.
			Adapters.IDENTIFIER.writeNbt(itemId).ifPresent(tag -> nbt.m_128365_("itemId", tag));
			return nbt;
		});
	}
	
	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);
		itemId = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("itemId"))
			.orElse(null);
	}
	
	@Override
	public Optional<JsonObject> writeJson() {
		return super.writeJson().map(json -> {
			Adapters.IDENTIFIER.writeJson(itemId).ifPresent(tag -> json.add("itemId", tag));
			return json;
		});
	}
	
	@Override
	public void readJson(JsonObject json) {
		super.readJson(json);
		itemId = Adapters.IDENTIFIER.readJson(json.get("itemId"))
			.orElse(null);
	}
	
}
