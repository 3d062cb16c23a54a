/*
 * Keeps, per player UUID, a snapshot of their ability tree, talent tree and unspent skill and
 * prestige points, saved in world data under DATA_NAME. putSnapshot stores a new snapshot built
 * from the live trees and stats; removeSnapshot hands it back and drops it. Each SkillSnapshot
 * writes itself as a compound tag, and the whole map is saved as the list under "snapshots".
 * Changes mark the data so it is saved.
 */
package selnenor.vault.world.data;

import selnenor.vault.nbt.VMapNBT;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.TalentTree;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.util.INBTSerializable;

public class RoyaleSkillSnapshotData extends SavedData {
	protected static final String DATA_NAME = "the_vault_RoyaleSkillSnapshots";

	private final VMapNBT<UUID, SkillSnapshot> snapshots = VMapNBT.ofUUID(SkillSnapshot::new);

	/**
	 * The trees are stored as the results of their copy() calls, cast back to their own types.
	 */
	public void putSnapshot(UUID player, PlayerVaultStats statsData, AbilityTree abilities, TalentTree talents) {
		SkillSnapshot snapshot = new SkillSnapshot();
		snapshot.abilities = (AbilityTree) abilities.copy();
		snapshot.talents = (TalentTree) talents.copy();
		snapshot.skillPoints = statsData.getUnspentSkillPoints();
		snapshot.prestigePoints = statsData.getUnspentPrestigePoints();

		this.snapshots.put(player, snapshot);
		this.m_77762_();
	}

	/**
	 * Returns null when the player has no snapshot; the data is only marked for saving when
	 * something was removed.
	 */
	public SkillSnapshot removeSnapshot(UUID player) {
		SkillSnapshot removed = this.snapshots.remove(player);

		if (removed != null) {
			this.m_77762_();
		}

		return removed;
	}

	public boolean hasSnapshot(UUID player) {
		return this.snapshots.containsKey(player);
	}

	public static RoyaleSkillSnapshotData get(ServerLevel world) {
		return RoyaleSkillSnapshotData.get(world.m_142572_());
	}

	public static RoyaleSkillSnapshotData get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(
				RoyaleSkillSnapshotData::create,
				RoyaleSkillSnapshotData::new,
				DATA_NAME
		);
	}

	private static RoyaleSkillSnapshotData create(CompoundTag tag) {
		RoyaleSkillSnapshotData data = new RoyaleSkillSnapshotData();
		data.load(tag);
		return data;
	}

	/**
	 * The snapshots are read from a list of compound tags, the same key that m_7176_ writes.
	 */
	public void load(CompoundTag nbt) {
		this.snapshots.deserializeNBT(nbt.m_128437_("snapshots", Tag.TAG_COMPOUND));
	}

	@Override
	public CompoundTag m_7176_(CompoundTag nbt) {
		nbt.m_128365_("snapshots", this.snapshots.serializeNBT());
		return nbt;
	}

	public static class SkillSnapshot implements INBTSerializable<CompoundTag> {
		private int skillPoints;
		private int prestigePoints;
		private AbilityTree abilities = new AbilityTree();
		private TalentTree talents = new TalentTree();

		/**
		 * A tree is written only when its writeNbt returns a value, so a snapshot may have no
		 * abilities or talents key.
		 */
		@Override
		public CompoundTag serializeNBT() {
			CompoundTag tag = new CompoundTag();
			this.abilities.writeNbt().ifPresent(abilitiesTag -> tag.m_128365_("abilities", abilitiesTag));
			this.talents.writeNbt().ifPresent(talentsTag -> tag.m_128365_("talents", talentsTag));
			tag.m_128405_("skillPoints", this.skillPoints);
			tag.m_128405_("prestigePoints", this.prestigePoints);
			return tag;
		}

		@Override
		public void deserializeNBT(CompoundTag nbt) {
			// Fresh trees are made first, so a missing key leaves an empty tree rather than the
			// previous contents.
			this.abilities = new AbilityTree();
			this.talents = new TalentTree();

			if (nbt.m_128441_("abilities")) {
				this.abilities.readNbt(nbt.m_128469_("abilities"));
			}

			if (nbt.m_128441_("talents")) {
				this.talents.readNbt(nbt.m_128469_("talents"));
			}

			// A missing points key reads as 0, the CompoundTag default for a missing int.
			this.skillPoints = nbt.m_128451_("skillPoints");
			this.prestigePoints = nbt.m_128451_("prestigePoints");
		}

		public AbilityTree getAbilities() {
			return this.abilities;
		}

		public TalentTree getTalents() {
			return this.talents;
		}

		public int getSkillPoints() {
			return this.skillPoints;
		}

		public int getPrestigePoints() {
			return this.prestigePoints;
		}
	}
}
