/*
 * Holds one challenge slot's state: the challenge it holds, its progress state and two optional
 * UUIDs, with copying and two serial forms. writeNbt and readNbt persist it to a compound tag and
 * leave out an absent id or UUID. writeBits and readBits stream the same fields in a fixed order,
 * with a presence flag before each UUID, so writer and reader must keep that order in step. Both
 * readers build a fresh slot, and a missing state reads as ordinal 0, which is AVAILABLE.
 */
package selnenor.vault.greed;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.CompoundTag;

/**
 * Represents the state of a single challenge slot in the player's Greed Tree
 */
@Getter
public class GreedChallengeSlot {
	/**
	 * A null id marks an empty slot; both constructors start at AVAILABLE and leave both UUIDs
	 * null.
	 */
	private String challengeId;
	@Setter private ChallengeState state;
	@Setter private UUID activeChallengeUuid;
	@Setter private UUID challengeVaultId;

	public GreedChallengeSlot() {
		this.challengeId = null;
		this.state = ChallengeState.AVAILABLE;
	}

	public GreedChallengeSlot(String challengeId) {
		this.challengeId = challengeId;
		this.state = ChallengeState.AVAILABLE;
	}

	public boolean isAvailable() {
		return state == ChallengeState.AVAILABLE;
	}

	public boolean isAttempted() {
		return state == ChallengeState.ATTEMPTED;
	}

	public boolean isComplete() {
		return state == ChallengeState.COMPLETE;
	}

	public boolean isSkipped() {
		return state == ChallengeState.SKIPPED;
	}


	/**
	 * Copies field by field; java.util.UUID is immutable, so sharing the UUID references between
	 * copies is harmless.
	 */
	public static GreedChallengeSlot copyOf(GreedChallengeSlot other) {
		GreedChallengeSlot copy = new GreedChallengeSlot(other.challengeId);
		copy.state = other.state;
		copy.activeChallengeUuid = other.activeChallengeUuid;
		copy.challengeVaultId = other.challengeVaultId;
		return copy;
	}

	public CompoundTag writeNbt() {
		CompoundTag nbt = new CompoundTag();
		// The id is written only when present, so an empty slot omits the key and readNbt leaves
		// it null.
		if (challengeId != null) {
			nbt.m_128359_("challengeId", challengeId);
		}
		// State is saved as its ordinal, so reordering ChallengeState's constants would change how
		// saved slots load.
		nbt.m_128405_("state", state.ordinal());
		if (activeChallengeUuid != null) {
			nbt.m_128362_("activeChallengeUuid", activeChallengeUuid);
		}
		if (challengeVaultId != null) {
			nbt.m_128362_("challengeVaultId", challengeVaultId);
		}
		return nbt;
	}

	public static GreedChallengeSlot readNbt(CompoundTag nbt) {
		GreedChallengeSlot slot = new GreedChallengeSlot();
		// Support both old "challengeConfigIndex" and new "challengeId" formats during migration
		if (nbt.m_128441_("challengeId")) {
			slot.challengeId = nbt.m_128461_("challengeId");
		} else if (nbt.m_128441_("challengeConfigIndex")) {
			// Legacy migration: convert index to string ID
			int index = nbt.m_128451_("challengeConfigIndex");
			// A legacy numeric index becomes its decimal string, so index 3 turns into the id "3".
			slot.challengeId = String.valueOf(index);
		}
		// else remain null (empty slot)
		slot.state = ChallengeState.fromOrdinal(nbt.m_128451_("state"));
		// Each UUID is read only when the tag reports one stored under that key; otherwise it
		// stays null.
		if (nbt.m_128403_("activeChallengeUuid")) {
			slot.activeChallengeUuid = nbt.m_128342_("activeChallengeUuid");
		}
		if (nbt.m_128403_("challengeVaultId")) {
			slot.challengeVaultId = nbt.m_128342_("challengeVaultId");
		}
		return slot;
	}

	public void writeBits(BitBuffer buffer) {
		// Writes the id, then the state ordinal, then each UUID behind its boolean flag, which is
		// the exact order readBits consumes.
		Adapters.UTF_8.writeBits(challengeId, buffer);
		Adapters.INT.writeBits(state.ordinal(), buffer);
		boolean hasUuid = activeChallengeUuid != null;
		Adapters.BOOLEAN.writeBits(hasUuid, buffer);
		if (hasUuid) {
			Adapters.UUID.writeBits(activeChallengeUuid, buffer);
		}
		boolean hasVaultId = challengeVaultId != null;
		Adapters.BOOLEAN.writeBits(hasVaultId, buffer);
		if (hasVaultId) {
			Adapters.UUID.writeBits(challengeVaultId, buffer);
		}
	}

	public static GreedChallengeSlot readBits(BitBuffer buffer) {
		GreedChallengeSlot slot = new GreedChallengeSlot();
		// Any value that fails to decode takes a default: null id, ordinal 0 (AVAILABLE), and no
		// UUIDs.
		slot.challengeId = Adapters.UTF_8.readBits(buffer).orElse(null);
		slot.state = ChallengeState.fromOrdinal(Adapters.INT.readBits(buffer).orElse(0));
		boolean hasUuid = Adapters.BOOLEAN.readBits(buffer).orElse(false);
		if (hasUuid) {
			slot.activeChallengeUuid = Adapters.UUID.readBits(buffer).orElse(null);
		}
		boolean hasVaultId = Adapters.BOOLEAN.readBits(buffer).orElse(false);
		if (hasVaultId) {
			slot.challengeVaultId = Adapters.UUID.readBits(buffer).orElse(null);
		}
		return slot;
	}
}
