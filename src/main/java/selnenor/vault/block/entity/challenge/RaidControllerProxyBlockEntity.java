/*
 * Links a proxy block to a raid controller position and carries the actions for that block, or,
 * for an arena pedestal, a list of card lines plus a deal order. On the server, tick rechecks the
 * link every tick. A proxy with no controller, or whose controller position holds no live
 * controller, deletes itself, and a proxy whose block was swapped out first tries to put its own
 * block back. On the client, only pedestals tick, updating the hover text and recording when the
 * current card was dealt. The setters call sendUpdates so clients receive the full saved tag.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.VaultMod;
import selnenor.vault.block.challenge.RaidControllerProxyBlock;
import selnenor.vault.block.entity.HoverTextFocus;
import selnenor.vault.block.render.BlockHoverText;
import selnenor.vault.block.render.HoverTextProfiles;
import selnenor.vault.block.render.RaidControllerProxyRenderer;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.objective.raid.RaidCardLine;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class RaidControllerProxyBlockEntity extends BlockEntity {
	private static final String ARENA_CARD = "arena_card";
	private static final String DEAL_ORDER = "deal_order";
	/**
	 * Sentinel meaning this card has not been seen yet on the client. The first client tick
	 * replaces it with the current game time.
	 */
	private static final long NOT_DEALT = -1L;

	private BlockPos controller;
	/**
	 * Not final: setActions stores the caller's list itself, so later changes to that list show up
	 * here too.
	 */
	private List<ChallengeAction<?>> actions;
	private final List<RaidCardLine> arenaCard = new ArrayList<>();
	private int dealOrder;
	private final HoverTextFocus hoverText = new HoverTextFocus();
	/**
	 * Client-side bookkeeping that is neither saved nor sent. clientCardHash records which card
	 * and deal order clientDealtAt belongs to.
	 */
	private long clientDealtAt = NOT_DEALT;
	private int clientCardHash;

	public RaidControllerProxyBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlocks.RAID_CONTROLLER_PROXY_TILE_ENTITY, pos, state);
		this.actions = new ArrayList<>();
	}

	public BlockPos getController() {
		return this.controller;
	}

	public void setController(BlockPos controller) {
		this.controller = controller;
		this.sendUpdates();
	}

	public List<ChallengeAction<?>> getActions() {
		return this.actions;
	}

	public void setActions(List<ChallengeAction<?>> actions) {
		this.actions = actions;
		this.sendUpdates();
	}

	public boolean isArenaPedestal() {
		// A proxy is a pedestal exactly when it holds at least one card line, and clearing the
		// card turns it back into a regular proxy.
		return !this.arenaCard.isEmpty();
	}

	public List<RaidCardLine> getArenaCard() {
		return this.arenaCard;
	}

	public int getDealOrder() {
		return this.dealOrder;
	}

	public long getClientDealtAt() {
		return this.clientDealtAt;
	}

	public HoverTextFocus getHoverText() {
		return this.hoverText;
	}

	@Override
	public AABB getRenderBoundingBox() {
		return HoverTextFocus.renderBoxWithCard(this.f_58858_);
	}

	public void setArenaCard(List<RaidCardLine> lines, int dealOrder) {
		// Copies the lines into the owned list, so the caller may reuse or change its list
		// afterwards.
		this.arenaCard.clear();
		this.arenaCard.addAll(lines);
		this.dealOrder = dealOrder;
		this.sendUpdates();
	}

	public static void tick(Level world, BlockPos pos, BlockState state, RaidControllerProxyBlockEntity entity) {
		if (world.f_46443_) {
			if (entity.isArenaPedestal()) {
				entity.tickClient();
			}
			return;
		}
		// Pedestals skip every link check, so a pedestal without a controller is never removed
		// here.
		if (entity.isArenaPedestal()) {
			return;
		}
		if (entity.controller == null) {
			entity.clearInvalidProxy(world, pos);
			return;
		}
		if (!world.m_46805_(entity.controller)) {
			// Controller chunk is not loaded; leave the proxy untouched.
			return;
		}
		// The block here is no longer a proxy block. Restoring it is tried before deleting the
		// proxy.
		if (!(state.m_60734_() instanceof RaidControllerProxyBlock)) {
			if (world instanceof ServerLevel serverLevel && entity.tryRestoreProxy(serverLevel,
					pos, state)) {
				return;
			}
			entity.clearInvalidProxy(world, pos);
			return;
		}
		BlockEntity blockEntity = world.m_7702_(entity.controller);
		// A controller block entity that still exists but is flagged removed counts as gone.
		if (!(blockEntity instanceof RaidControllerBlockEntity) || blockEntity.m_58901_()) {
			entity.clearInvalidProxy(world, pos);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private void tickClient() {
		if (this.f_58857_ == null) {
			return;
		}
		// Mixing the deal order into the card's hash makes re-dealing the same lines at another
		// order count as a new deal. For example, hash 10 with order 2 gives 312, and order 3
		// gives 313.
		int cardHash = this.arenaCard.hashCode() * 31 + this.dealOrder;
		// The dealt-at time changes only when the card or order changes, not every tick, so
		// readers of getClientDealtAt can measure elapsed time since the deal.
		if (this.clientDealtAt == NOT_DEALT || cardHash != this.clientCardHash) {
			this.clientCardHash = cardHash;
			this.clientDealtAt = this.f_58857_.m_46467_();
		}
		BlockHoverText.tickWithScreenCard(this.hoverText, HoverTextProfiles.RAID_PACT, this.f_58858_, 1.3125,
				true, () -> RaidControllerProxyRenderer.cardLines(this.arenaCard));
	}

	@Override
	protected void m_183515_(CompoundTag nbt) {
		super.m_183515_(nbt);

		Adapters.BLOCK_POS.writeNbt(this.controller).ifPresent(tag -> nbt.m_128365_("controller", tag));
		ListTag actions = new ListTag();
		for (ChallengeAction<?> action : this.actions) {
			Adapters.CHALLENGE_ACTION.writeNbt(action).ifPresent(actions::add);
		}
		nbt.m_128365_("actions", actions);
		// Card keys are written only for pedestals. Load reads a missing card as empty and a
		// missing deal order as 0.
		if (!this.arenaCard.isEmpty()) {
			ListTag card = new ListTag();
			this.arenaCard.forEach(line -> card.add(line.write()));
			nbt.m_128365_("arena_card", card);
			nbt.m_128405_("deal_order", this.dealOrder);
		}
	}

	@Override
	public void m_142466_(CompoundTag nbt) {
		super.m_142466_(nbt);

		this.controller = Adapters.BLOCK_POS.readNbt(nbt.m_128423_("controller")).orElse(null);
		ListTag actions = nbt.m_128437_("actions", 10);
		this.actions.clear();
		for (Tag tag : actions) {
			Adapters.CHALLENGE_ACTION.readNbt(tag).ifPresent(action -> this.actions.add(action));
		}
		this.arenaCard.clear();
		ListTag card = nbt.m_128437_("arena_card", 10);
		for (int index = 0; index < card.size(); index++) {
			this.arenaCard.add(RaidCardLine.read(card.m_128728_(index)));
		}
		this.dealOrder = nbt.m_128451_("deal_order");
	}

	@Override
	public CompoundTag m_5995_() {
		// The update tag is the full save tag, so clients receive the controller, the actions and
		// the card alike.
		return this.m_187482_();
	}

	public Packet<ClientGamePacketListener> m_183216_() {
		return ClientboundBlockEntityDataPacket.m_195640_(this);
	}

	public void sendUpdates() {
		if (this.f_58857_ == null)
			return;

		// Flag 3 both notifies neighbours and sends the change to clients. The neighbour update
		// and setChanged follow so the change is propagated and persisted.
		this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
		this.f_58857_.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
		this.m_6596_();
	}

	private boolean tryRestoreProxy(ServerLevel world, BlockPos pos, BlockState currentState) {
		BlockState desiredState = ModBlocks.RAID_CONTROLLER_PROXY.m_49966_();
		// Returns true without placing anything when the block here already is the proxy block.
		if (currentState.m_60713_(ModBlocks.RAID_CONTROLLER_PROXY)) {
			return true;
		}
		// The controller and actions are captured before placement because placing the block can
		// put a new block entity at this position. The new entity, if it is a proxy, receives
		// them.
		List<ChallengeAction<?>> storedActions = new ArrayList<>(this.actions);
		BlockPos controllerPos = this.controller;
		// A one-element array lets the lambda hand its result back out.
		boolean[] restored = {false};
		IZonedWorld.runWithBypass(world, true, () -> {
			if (world.m_7731_(pos, desiredState, 3)) {
				BlockEntity blockEntity = world.m_7702_(pos);
				if (blockEntity instanceof RaidControllerProxyBlockEntity proxy) {
					proxy.controller = controllerPos;
					proxy.actions = new ArrayList<>(storedActions);
					proxy.sendUpdates();
				}
				// Success is judged by reading the block back after placement, not only by the
				// placement's return value.
				restored[0] = world.m_8055_(pos).m_60713_(ModBlocks.RAID_CONTROLLER_PROXY);
			}
		});
		if (restored[0]) {
			VaultMod.LOGGER.debug("Restored raid proxy block at {} linked to controller {}", pos, controllerPos);
		}
		return restored[0];
	}

	private void clearInvalidProxy(Level world, BlockPos pos) {
		if (world instanceof ServerLevel serverLevel) {
			IZonedWorld.runWithBypass(serverLevel, true, () -> {
				// Only a block that is still a proxy is removed, so a different block placed here
				// survives. The block entity at this position is dropped and this one marked
				// removed in every case.
				if (world.m_8055_(pos).m_60734_() instanceof RaidControllerProxyBlock) {
					serverLevel.m_7471_(pos, false);
				}
				world.m_46747_(pos);
			});
		} else {
			world.m_46747_(pos);
		}
		this.m_7651_();
	}
}
