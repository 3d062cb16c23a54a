/*
 * Defines a barrel version of the vault chest block with an extra six-way DIRECTION property, a
 * fixed shape, and drop, removal and tooltip logic that depend on whether its tile entity reports
 * being a vault chest. For other barrels, m_7381_ either exposes the slots through the CONTENTS
 * dynamic drop or appends them as loose copies, depending on one loot context parameter. When a
 * vault-chest barrel is removed, countNonEmptySlots picks a sound and colour tier, and
 * spawnBreakParticles scales the particle count by the same number. The item tooltip reads saved
 * "Items" data and lists up to five stacks plus a count of the rest.
 */
package selnenor.vault.block;

import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.client.particles.ColoredParticleOptions;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModParticles;
import selnenor.vault.init.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VaultBarrelBlock extends VaultChestBlock {

	/**
	 * All six directions are allowed, so unlike a horizontal facing the barrel can also point up
	 * or down; it is stored next to the facing property set up by the parent.
	 */
	public static final DirectionProperty DIRECTION = DirectionProperty.m_61549_("direction",
		Direction.NORTH, Direction.EAST, Direction.SOUTH,
		Direction.WEST, Direction.UP, Direction.DOWN
	);

	/**
	 * Key under which m_7381_ registers the barrel's slots as a dynamic drop, so loot entries
	 * naming "contents" receive them.
	 */
	public static final ResourceLocation CONTENTS = ResourceLocation.parse("contents");

	public VaultBarrelBlock(VaultChestType type, boolean rareChest, boolean dynamic, Properties builder) {
		super(type, rareChest, dynamic, builder.m_60955_(), () -> ModBlocks.VAULT_CHEST_TILE_ENTITY);
		// The default state sets DIRECTION to UP, chest type to SINGLE and STORAGE to false;
		// DIRECTION is only valid here because m_7926_ registers it.
		this.m_49959_(this.f_49792_.m_61090_()
			.m_61124_(DIRECTION, Direction.UP)
			.m_61124_(f_51478_, Direction.NORTH)
			.m_61124_(f_51479_, ChestType.SINGLE)
			.m_61124_(f_51480_, false)
			.m_61124_(STORAGE, false)
		);
	}

	@Override
	protected void m_7926_(StateDefinition.@NotNull Builder<Block, BlockState> builder) {
		// The parent's properties must be registered as well, since the default state above sets
		// several of them.
		super.m_7926_(builder);
		builder.m_61104_(DIRECTION);
	}

	@Override
	public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
		// The same shape is returned for every state, position and context.
		return Shapes.m_83144_();
	}

	@Override
	public boolean m_7357_(BlockState state, BlockGetter world, BlockPos pos, PathComputationType type) {
		return false;
	}

	@Override
	public @Nullable BlockState m_5573_(BlockPlaceContext context) {
		BlockState state = super.m_5573_(context);
		// A null from the parent means no state to place and is passed on as is; otherwise
		// DIRECTION is taken from the context's direction, reversed.
		return state != null ? state.m_61124_(DIRECTION, context.m_7820_().m_122424_()) : null;
	}

	@Override
	@NotNull
	public List<ItemStack> m_7381_(@NotNull BlockState state, LootContext.Builder builder) {
		BlockEntity blockEntity = builder.m_78982_(LootContextParams.f_81462_);
		// Only tile entities that are not vault chests count as storage barrels; for vault chests
		// storageBarrel stays null and the parent alone decides the drops.
		VaultChestTileEntity storageBarrel = blockEntity instanceof VaultChestTileEntity barrel && (!barrel.isVaultChest()) ? (VaultChestTileEntity) blockEntity : null;
		// Whether this parameter is present picks between the two ways of dropping the contents
		// below.
		boolean barrelItemCanBeDestroyed = builder.m_78982_(LootContextParams.f_81464_) != null;
		if (storageBarrel != null && !barrelItemCanBeDestroyed) {
			// The consumer is fed every slot, empty ones included, when a loot entry asks for
			// CONTENTS.
			builder = builder.m_78979_(CONTENTS, (lootContext, consumer) -> {
				for(int index = 0; index < storageBarrel.m_6643_(); ++index) {
					consumer.accept(storageBarrel.m_8020_(index));
				}
			});
		}

		List<ItemStack> drops = super.m_7381_(state, builder);
		// Example: with the parameter present and 3 filled slots, the result is the parent's drops
		// plus 3 stack copies; empty slots are skipped.
		if (storageBarrel != null && barrelItemCanBeDestroyed) {
			List<ItemStack> dropsWithLooseContents = new ArrayList<>(drops);
			for (int index = 0; index < storageBarrel.m_6643_(); index++) {
				ItemStack content = storageBarrel.m_8020_(index);
				if (!content.m_41619_()) {
					// Copies keep the returned list from sharing stack objects with the tile
					// entity.
					dropsWithLooseContents.add(content.m_41777_());
				}
			}
			return dropsWithLooseContents;
		}
		return drops;
	}

	@Override
	public void m_6810_(BlockState state, @NotNull Level level, @NotNull BlockPos pos, BlockState newState, boolean isMoving) {
		// Nothing happens when the new state belongs to this same block.
		if (!state.m_60713_(newState.m_60734_())) {
			if (level.m_7702_(pos) instanceof VaultChestTileEntity entity) {
				// Storage barrels run only these level calls and skip the parent's removal logic.
				if (!entity.isVaultChest()) {
					level.m_46717_(pos, state.m_60734_());
					if (state.m_155947_() && (!state.m_60713_(newState.m_60734_()) || !newState.m_155947_())) {
						level.m_46747_(pos);
					}
				} else {
					// Tiers: 0 filled slots gives grey and the normal sound, 1 yellow, 2 orange, 3
					// or more red with the loudest sound variant.
					int itemCount = countNonEmptySlots(entity);

					SoundEvent soundToPlay;
					float red;
					float green;
					float blue;

					if (itemCount == 1) {
						soundToPlay = ModSounds.DUNGEON_BARREL_BREAK_EXTRA;
						red = 1.0f;
						green = 1.0f;
						blue = 0.0f;
					} else if (itemCount == 2) {
						soundToPlay = ModSounds.DUNGEON_BARREL_BREAK_EXTRA;
						red = 1.0f;
						green = 0.5f;
						blue = 0.0f;
					} else if (itemCount > 2) {
						soundToPlay = ModSounds.DUNGEON_BARREL_BREAK_EVEN_MORE;
						red = 1.0f;
						green = 0.0f;
						blue = 0.0f;
					} else {
						soundToPlay = ModSounds.DUNGEON_BARREL_BREAK_NORMAL;
						red = 0.7f;
						green = 0.7f;
						blue = 0.7f;
					}
					// Volume 0.3, with pitch drawn uniformly from 0.8 up to 1.2.
					level.m_5594_(null, pos, soundToPlay, SoundSource.BLOCKS, 0.3F,
							0.8F + level.f_46441_.nextFloat() * 0.4F);

					spawnBreakParticles(level, pos, red, green, blue, itemCount);

					// The parent's removal logic runs after the sound and particles.
					super.m_6810_(state, level, pos, newState, isMoving);
				}
			} else {
				// Any other tile entity, or none, goes straight to the parent.
				super.m_6810_(state, level, pos, newState, isMoving);
			}
		}
	}

	/**
	 * Spawns colored particles around a broken barrel, more of them the more slots were filled
	 */
	private void spawnBreakParticles(Level level, BlockPos pos, float red, float green, float blue, int itemCount) {
		// Nothing is spawned when this flag is set, and past it only a ServerLevel spawns
		// particles.
		if (level.f_46443_) {
			return;
		}

		if (level instanceof ServerLevel serverLevel) {
			// Example: 0 items gives 5 particles, 2 gives 11, and from 7 items on the bonus is
			// capped at 20, giving 25.
			int particleCount = 5 + Math.min(itemCount * 3, 20);
			for (int i = 0; i < particleCount; i++) {
				// Each offset lies in [-0.4, 0.4), keeping particles within the block around its
				// centre.
				double offsetX = level.f_46441_.nextDouble() * 0.8 - 0.4;
				double offsetY = level.f_46441_.nextDouble() * 0.8 - 0.4;
				double offsetZ = level.f_46441_.nextDouble() * 0.8 - 0.4;

				double particleX = pos.m_123341_() + 0.5 + offsetX;
				double particleY = pos.m_123342_() + 0.5 + offsetY;
				double particleZ = pos.m_123343_() + 0.5 + offsetZ;

				// Each call sends one particle with a small 0.05 spread and zero speed, so the
				// loop count sets the total.
				serverLevel.m_8767_(
					new ColoredParticleOptions(
						ModParticles.TOTEM_FOUNTAIN.get(),
						new Vector3f(red, green, blue)
					),
					particleX, particleY, particleZ,
					1,
					0.05, 0.05, 0.05,
					0.0
				);
			}
		}
	}

	/**
	 * Counts how many non-empty slots the barrel has
	 */
	private int countNonEmptySlots(VaultChestTileEntity entity) {
		int count = 0;
		// Every slot up to the container size is checked; a fully empty barrel returns 0.
		for (int i = 0; i < entity.m_6643_(); i++) {
			if (!entity.m_8020_(i).m_41619_()) {
				count++;
			}
		}
		return count;
	}

	@Override
	public void m_5871_(@NotNull ItemStack stack, @Nullable BlockGetter blockGetter, @NotNull List<Component> toolTip, @NotNull TooltipFlag flag) {
		super.m_5871_(stack, blockGetter, toolTip, flag);

		// The tooltip lines are added only when the stack carries block entity data holding an
		// "Items" entry of the requested tag type.
		CompoundTag compoundTag = BlockItem.m_186336_(stack);
		if (compoundTag != null && compoundTag.m_128425_("Items", 9)) {
			// Items are read into a fixed 27-slot list.
			NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);
			ContainerHelper.m_18980_(compoundTag, items);

			int unique = 0;
			int index = 0;
			for (ItemStack itemStack : items) {
				if (!itemStack.m_41619_()) {
					index++;

					// unique stops at 5, so at most five stacks are listed; example: 8 filled
					// slots show 5 lines and "more" with 3.
					if (unique <= 4) {
						unique++;

						MutableComponent component = itemStack.m_41786_().m_6881_();
						// Each line reads as the stack's name, then " x" and the count.
						component.m_130946_(" x").m_130946_(String.valueOf(itemStack.m_41613_()));
						toolTip.add(component);
					}
				}
			}

			if (index - unique > 0) {
				toolTip.add((new TranslatableComponent("container.the_vault.barrel.more", index - unique)).m_130940_(ChatFormatting.ITALIC));
			}
		}
	}
}
