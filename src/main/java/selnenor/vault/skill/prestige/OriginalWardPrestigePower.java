/*
 * Each tick, for an unlocked power whose source is a server player, takes the gap between two
 * player tick values and acts on the player once that gap reaches thresholdTicks. The threshold is
 * serialized after the base power's data in all four formats. It defaults to 1200 whenever
 * construction or reading supplies none.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;
import selnenor.vault.skill.prestige.core.PrestigePower;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class OriginalWardPrestigePower extends PrestigePower implements TickingSkill {
	
	/**
	 * Number of ticks the gap must reach, inclusive. The constructor accepts any int, and zero
	 * meets the check on every tick with a non-negative gap.
	 */
	private int thresholdTicks;
	
	public OriginalWardPrestigePower() {
		this.thresholdTicks = 1200;
	}
	
	public OriginalWardPrestigePower(int thresholdTicks) {
		this.thresholdTicks = thresholdTicks;
	}
	
	public int getThresholdTicks() {
		return thresholdTicks;
	}
	
	@Override
	public void onTick(SkillContext context) {
		// Unlike the movement power, a locked power returns before the source is inspected, and
		// nothing here undoes an effect already granted.
		if (!this.isUnlocked())
			return;
		
		context.getSource().as(ServerPlayer.class).ifPresent(player -> {
			long ticksSinceDamage = player.f_19853_.m_46467_() - player.f_20930_;
			
			// Refill absorption up to max health once the player has gone long enough without damage
			if (ticksSinceDamage >= this.thresholdTicks) {
				float max = player.m_21233_();
				// The value is only raised, never lowered, and is set only when it is below the
				// maximum.
				if (player.m_6103_() < max) {
					player.m_7911_(max);
				}
			}
		});
	}
	
	@Override
	public void writeBits(BitBuffer buffer) {
		super.writeBits(buffer);
		Adapters.INT.writeBits(this.thresholdTicks, buffer);
	}
	
	@Override
	public void readBits(BitBuffer buffer) {
		super.readBits(buffer);
		this.thresholdTicks = Adapters.INT.readBits(buffer).orElse(1200);
	}
	
	@Override
	public Optional<CompoundTag> writeNbt() {
		return super.writeNbt().map(nbt -> {
			Adapters.INT.writeNbt(this.thresholdTicks).ifPresent(tag -> nbt.m_128365_("thresholdTicks", tag));
			return nbt;
		});
	}
	
	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);
		this.thresholdTicks = Adapters.INT.readNbt(nbt.m_128423_("thresholdTicks")).orElse(1200);
	}
	
	@Override
	public Optional<JsonObject> writeJson() {
		return super.writeJson().map(json -> {
			Adapters.INT.writeJson(this.thresholdTicks).ifPresent(element -> json.add("thresholdTicks", element));
			return json;
		});
	}
	
	@Override
	public void readJson(JsonObject json) {
		super.readJson(json);
		this.thresholdTicks = Adapters.INT.readJson(json.get("thresholdTicks")).orElse(1200);
	}
	
	@Override
	public void writeBytes(ByteBuf buffer) {
		super.writeBytes(buffer);
		Adapters.INT.writeBytes(this.thresholdTicks, buffer);
	}
	
	@Override
	public void readBytes(ByteBuf buffer) {
		super.readBytes(buffer);
		this.thresholdTicks = Adapters.INT.readBytes(buffer).orElse(1200);
	}
	
}
