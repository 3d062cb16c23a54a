/*
 * Holds a clamped fraction that scales gear damage down and carries it through bit, NBT, JSON and
 * byte serialization. Each writer appends the fraction after the base power's data under the key
 * damageReduction. Each reader restores it in the same order and falls back to 1.0 when the
 * adapter yields nothing.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.prestige.core.PrestigePower;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class GearDurabilityPrestigePower extends PrestigePower {
	
	/**
	 * Share of incoming damage removed. The constructors that take a value clamp it to 0..1, but
	 * the read methods store whatever the adapter returns.
	 */
	private float damageReduction;
	
	public GearDurabilityPrestigePower() {
		this.damageReduction = 1.0f;
	}
	
	public GearDurabilityPrestigePower(float damageReduction) {
		this.damageReduction = Math.max(0.0f, Math.min(1.0f, damageReduction));
	}
	
	public GearDurabilityPrestigePower(int unlockLevel, int learnPointCost, int regretCost, float damageReduction) {
		super(unlockLevel, learnPointCost, regretCost);
		this.damageReduction = Math.max(0.0f, Math.min(1.0f, damageReduction));
	}
	
	public float getDamageReduction() {
		return this.damageReduction;
	}
	
	/**
	 * Rounds the remaining share of the damage. With 0.25 and 10, 0.75 × 10 = 7.5 rounds to 8;
	 * with the default 1.0 the result is 0.
	 */
	public int getReducedDamage(int originalDamage) {
		return Math.round((1.0f - this.damageReduction) * originalDamage);
	}
	
	@Override
	public void writeBits(BitBuffer buffer) {
		super.writeBits(buffer);
		Adapters.FLOAT.writeBits(this.damageReduction, buffer);
	}
	
	@Override
	public void readBits(BitBuffer buffer) {
		// The base data must be read before the float so the stream position matches the order
		// writeBits used.
		super.readBits(buffer);
		this.damageReduction = Adapters.FLOAT.readBits(buffer).orElse(1.0f);
	}
	
	@Override
	public Optional<CompoundTag> writeNbt() {
		return super.writeNbt().map(nbt -> {
			Adapters.FLOAT.writeNbt(this.damageReduction).ifPresent(tag -> nbt.m_128365_("damageReduction", tag));
			return nbt;
		});
	}
	
	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);
		this.damageReduction = Adapters.FLOAT.readNbt(nbt.m_128423_("damageReduction")).orElse(1.0f);
	}
	
	@Override
	public Optional<JsonObject> writeJson() {
		return super.writeJson().map(json -> {
			Adapters.FLOAT.writeJson(this.damageReduction).ifPresent(element -> json.add("damageReduction", element));
			return json;
		});
	}
	
	@Override
	public void readJson(JsonObject json) {
		super.readJson(json);
		this.damageReduction = Adapters.FLOAT.readJson(json.get("damageReduction")).orElse(1.0f);
	}
	
	@Override
	public void writeBytes(ByteBuf buffer) {
		super.writeBytes(buffer);
		Adapters.FLOAT.writeBytes(this.damageReduction, buffer);
	}
	
	@Override
	public void readBytes(ByteBuf buffer) {
		super.readBytes(buffer);
		this.damageReduction = Adapters.FLOAT.readBytes(buffer).orElse(1.0f);
	}
	
}
