/*
 * Spawns a configured entity type near a whitelisted vault chest when that chest generates loot.
 * It uses the same per-stack listener filtering and summed-chance rolling as the chest loot
 * modifier, and only the first matching stack acts. Each successful roll looks for a spawn
 * position and spawns there. With a positive minimum radius it searches a ring around the player;
 * otherwise it searches a small square around the chest. A roll that finds no position spawns
 * nothing.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public class ChestMobSpawnModifier extends VaultModifier<ChestMobSpawnModifier.Properties> {

	public ChestMobSpawnModifier(ResourceLocation id, Properties properties, VaultModifier.Display display) {
		super(id, properties, display);
		// The description gets the chance times the third argument as a whole percentage; for
		// example, chance 0.1 and an argument of 3 give 30.
		this.setDescriptionFormatter((t, p, s) -> t.formatted((int) Math.abs(p.getChance() * s * 100)));
	}

	@Override
	public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
		CommonEvents.CHEST_LOOT_GENERATION.post().register(context.getUUID(), data -> {
			if (data.getTileEntity().m_58904_() != world) return;
			if (context.hasTarget() && !context.getTarget().equals(data.getPlayer().m_142081_())) return;
			if (!this.isPrimaryStack(vault, context, data.getPlayer())) return;

			Block block = data.getState().m_60734_();
			if (!(block instanceof VaultChestBlock chest)) return;
			if (this.properties.whitelist == null || !this.properties.whitelist.contains(chest.getType())) return;

			// A missing mob id, or an id the entity registry doesn't know, ends the handler before
			// any roll.
			if (this.properties.mob == null) return;
			EntityType<?> type = ForgeRegistries.ENTITIES.getValue(this.properties.mob);
			if (type == null) return;

			// The summed chance of all matching stacks is rolled in passes. With a total of 1.5,
			// the first pass always spawns, the second spawns with 50% odds, and at -0.5 the loop
			// stops.
			float remainingChance = this.getTotalChance(vault, data.getPlayer());
			while (remainingChance > 0) {
				if (!(data.getRandom().nextFloat() >= remainingChance)) {
					this.spawnMob(world, type, data.getPos(), data.getPlayer());
				}

				remainingChance -= 1;
			}
		});
	}

	private boolean isPrimaryStack(Vault vault, ModifierContext context, ServerPlayer player) {
		return this.getModifierEntries(vault)
				.filter(entry -> this.isMatchingStack(entry, player))
				.map(Modifiers.Entry::getContext)
				.map(ModifierContext::getUUID)
				.findFirst()
				.map(context.getUUID()::equals)
				.orElse(false);
	}

	private float getTotalChance(Vault vault, ServerPlayer player) {
		return this.getModifierEntries(vault)
				.filter(entry -> this.isMatchingStack(entry, player))
				.map(Modifiers.Entry::getModifier)
				.flatMap(Optional::stream)
				.filter(modifier -> modifier instanceof ChestMobSpawnModifier)
				.map(modifier -> (ChestMobSpawnModifier) modifier)
				.map(VaultModifier::properties)
				.map(Properties::getChance)
				.reduce(0.0F, Float::sum);
	}

	private boolean isMatchingStack(Modifiers.Entry entry, ServerPlayer player) {
		if (entry.hasExpired()) return false;

		ModifierContext context = entry.getContext();
		if (context.hasTarget() && !context.getTarget().equals(player.m_142081_())) return false;

		return entry.getModifier()
				.map(modifier -> this.getId().equals(modifier.getId()))
				.orElse(false);
	}

	private Stream<Modifiers.Entry> getModifierEntries(Vault vault) {
		return vault.get(Vault.MODIFIERS).getEntries().stream();
	}

	/**
	 * A failed position search or a null entity drops this roll silently. A Mob gets its spawn
	 * setup with TRIGGERED before being added to the world.
	 */
	private void spawnMob(VirtualWorld world, EntityType<?> type, BlockPos chestPos, ServerPlayer player) {
		BlockPos spawnPos = this.findSpawnPos(world, type, chestPos, player.m_142538_());
		if (spawnPos == null) return;

		Entity entity = type.m_20615_(world);
		if (entity == null) return;

		// Centres the entity on the block and gives it a random yaw between 0 and 360.
		entity.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5,
				world.m_5822_().nextFloat() * 360.0F, 0.0F);

		if (entity instanceof Mob mob) {
			mob.m_6518_(world, world.m_6436_(spawnPos), MobSpawnType.TRIGGERED, null, null);
			mob.m_21373_();
		}

		// When the glowing property is set, a living entity gets an effect at amplifier 0 that
		// lasts Integer.MAX_VALUE ticks.
		if (this.properties.isGlowing() && entity instanceof LivingEntity livingEntity) {
			livingEntity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, Integer.MAX_VALUE, 0, false, false));
		}

		world.m_7967_(entity);
	}

	/**
	 * A positive minimum radius switches to the ring search around the player. Otherwise it makes
	 * 12 attempts in a square of side 2r+1 around the chest. For example, radius 2 picks x and z
	 * offsets from -2 to 2, and radius 0 tests only the chest's own column. Each attempt scans
	 * four heights, from one above the chest down to two below. After that, one fallback position
	 * taken from the chest position is tried before returning null.
	 */
	private BlockPos findSpawnPos(VirtualWorld world, EntityType<?> type, BlockPos chestPos, BlockPos playerPos) {
		int minSpawnRadius = this.properties.getMinSpawnRadius();
		if (minSpawnRadius > 0) {
			// getMinSpawnRadius is already clamped to at most the spawn radius, so the ring runs
			// from the minimum to the spawn radius; for example, 5 to 8.
			return this.findDistantSpawnPos(world, type, playerPos, minSpawnRadius, Math.max(minSpawnRadius, this.properties.getSpawnRadius()));
		}

		for (int attempt = 0; attempt < 12; attempt++) {
			int radius = this.properties.getSpawnRadius();
			int x = chestPos.m_123341_() + world.m_5822_().nextInt(radius * 2 + 1) - radius;
			int z = chestPos.m_123343_() + world.m_5822_().nextInt(radius * 2 + 1) - radius;

			for (int y = chestPos.m_123342_() + 1; y >= chestPos.m_123342_() - 2; y--) {
				BlockPos pos = new BlockPos(x, y, z);
				if (this.canSpawnAt(world, type, pos)) return pos;
			}
		}

		BlockPos fallback = chestPos.m_7494_();
		return this.canSpawnAt(world, type, fallback) ? fallback : null;
	}

	/**
	 * Makes 40 attempts at a random angle and a distance in [minRadius, maxRadius). Each attempt
	 * scans 11 heights, from 5 above the centre down to 5 below, and returns null after all fail.
	 */
	private BlockPos findDistantSpawnPos(VirtualWorld world, EntityType<?> type, BlockPos center, int minRadius, int maxRadius) {
		for (int attempt = 0; attempt < 40; attempt++) {
			double angle = 2.0D * Math.PI * world.m_5822_().nextDouble();
			double distance = minRadius + (maxRadius - minRadius) * world.m_5822_().nextDouble();
			int x = center.m_123341_() + (int) (Math.cos(angle) * distance);
			int z = center.m_123343_() + (int) (Math.sin(angle) * distance);
			// The int cast truncates toward the centre and can land inside the minimum radius. For
			// example, min 5 with distance 5.2 at 45 degrees gives offsets 3 and 3, and 18 < 25,
			// so the point is rejected.
			if (this.isInsideHorizontalRadius(center, x, z, minRadius)) continue;

			for (int y = center.m_123342_() + 5; y >= center.m_123342_() - 5; y--) {
				BlockPos pos = new BlockPos(x, y, z);
				if (this.canSpawnAt(world, type, pos)) return pos;
			}
		}

		return null;
	}

	private boolean isInsideHorizontalRadius(BlockPos center, int x, int z, int radius) {
		long deltaX = x - center.m_123341_();
		long deltaZ = z - center.m_123343_();
		// The squares are computed in long so large coordinates or radii can't overflow int.
		return deltaX * deltaX + deltaZ * deltaZ < (long) radius * (long) radius;
	}

	/**
	 * A position qualifies only when the block below passes its check for this entity type and the
	 * world's check passes for the type's bounding box centred on the block.
	 */
	private boolean canSpawnAt(VirtualWorld world, EntityType<?> type, BlockPos pos) {
		BlockState ground = world.m_8055_(pos.m_7495_());
		if (!ground.m_60643_(world, pos.m_7495_(), type)) return false;

		AABB entityBox = type.m_20585_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
		return world.m_45772_(entityBox);
	}

	/**
	 * Without deserialized values, the constructor leaves minSpawnRadius at 0 and glowing at
	 * false, so the square search around the chest is used.
	 */
	public static class Properties {
		@Expose
		private float chance;
		@Expose
		private ResourceLocation mob;
		@Expose
		private List<VaultChestType> whitelist;
		@Expose
		private int spawnRadius = 2;
		@Expose
		private int minSpawnRadius = 0;
		@Expose
		private boolean glowing = false;

		public Properties(float chance, ResourceLocation mob, List<VaultChestType> whitelist, int spawnRadius) {
			this.chance = chance;
			this.mob = mob;
			this.whitelist = whitelist;
			this.spawnRadius = spawnRadius;
		}

		public float getChance() {
			return this.chance;
		}

		public ResourceLocation getMob() {
			return this.mob;
		}

		public List<VaultChestType> getWhitelist() {
			return this.whitelist;
		}

		public int getSpawnRadius() {
			// A negative spawn radius becomes 0.
			return Math.max(0, this.spawnRadius);
		}

		public int getMinSpawnRadius() {
			// Clamped to the range 0 to the spawn radius; for example, 10 with spawn radius 4
			// gives 4.
			return Math.min(Math.max(0, this.minSpawnRadius), this.getSpawnRadius());
		}

		public boolean isGlowing() {
			return this.glowing;
		}
	}
}
