/*
 * Draws a survival spawner in two layers on every render call. First the tile's display mob, if it
 * has one and sits in a level, is spun slowly above the block inside its own pushed pose. Then the
 * shared hover card is drawn from four text lines that are rebuilt on every call from the tile's
 * egg, trigger and status. No fields change between calls, so colours and the status pulse always
 * follow the tile's current state. The mob's pose is popped before the card draws, so the card
 * starts from the block's own pose.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.SurvivalSpawnerBlock;
import selnenor.vault.block.entity.SurvivalSpawnerTileEntity;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.util.AnimationTicks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Block entity renderer for the survival spawner. First draws the configured mob spinning in place,
 * then the shared block hover card with four lines: the title, the trigger mode, the live status
 * and a hint.
 */
public class SurvivalSpawnerRenderer implements BlockEntityRenderer<SurvivalSpawnerTileEntity> {

	/** Card height passed to the hover card, in blocks. */
	private static final double MODEL_TOP_BLOCKS = 1.0;

	/** Mob render scale; divided by the mob's largest side when that exceeds one block. */
	private static final float MOB_SIZE = 0.53125F;

	/** Degrees of idle spin per game tick. */
	private static final float SPIN_DEGREES_PER_TICK = 2.0F;

	/** Period of the "actively spawning" pulse on the status line, in ms. */
	private static final long PULSE_PERIOD_MS = 1_600L;

	/**
	 * Translation key prefixes: card keys add a fixed suffix such as "mode" or "hint", and status
	 * keys add the status's id().
	 */
	private static final String CARD = "block.the_vault.survival_spawner.card.";
	private static final String STATUS = "block.the_vault.survival_spawner.status.";

	/** Dim gray when there's no spawn egg to name. */
	private static final int NO_EGG_RGB = 0x9A9A9A;
	/** Light gray colouring the mode line. */
	private static final int MODE_LABEL_RGB = 0xB8B8B8;
	/** Bright mode value. */
	private static final int MODE_RGB = 0xFFFFFF;
	/** Green status when actively spawning. */
	private static final int SPAWNING_RGB = 0x7CFC6A;
	/** The pulse's lighter end. */
	private static final int SPAWNING_PULSE_RGB = 0xD8FFB8;
	/** Amber status when waiting on the conditions. */
	private static final int WAITING_RGB = 0xFFC23C;
	/** Red status when too many monsters are nearby. */
	private static final int BLOCKED_RGB = 0xFF6B5B;
	/** Gray status when there is nothing to spawn or nobody in range. */
	private static final int IDLE_RGB = 0x9A9A9A;
	/** Gray hint line. */
	private static final int HINT_RGB = 0x8C8C8C;

	/**
	 * Keeps nothing from the context, since every drawing helper below is static.
	 */
	public SurvivalSpawnerRenderer(BlockEntityRendererProvider.Context context) {}

	@Override
	public void m_6922_(
		@Nonnull SurvivalSpawnerTileEntity tile,
		float partialTicks,
		@Nonnull PoseStack poseStack,
		@Nonnull MultiBufferSource buffer,
		int combinedLight,
		int combinedOverlay
	) {
		Entity mob = tile.getDisplayEntity();
		// Without a level there are no ticks to read, so the mob is skipped, but the hover card
		// below is still drawn.
		if (mob != null && tile.m_58904_() != null) {
			renderMob(mob, AnimationTicks.of(tile.m_58904_().m_46467_(), partialTicks), partialTicks, poseStack, buffer, combinedLight);
		}

		// The card lines are built fresh on every call, so a trigger or status change shows up on
		// the next frame.
		BlockHoverText.drawCard(poseStack, buffer, tile.getHoverText(), HoverTextProfiles.SURVIVAL_SPAWNER,
			tile.m_58899_(), MODEL_TOP_BLOCKS, partialTicks, cardLines(tile));
	}

	/**
	 * Spins the scaled mob above the spawner centre; the yaw follows the animation ticks, which
	 * include {@code partialTicks} so it stays smooth between ticks.
	 */
	private static void renderMob(Entity mob, float ticks, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int light) {
		float size = MOB_SIZE;
		// Only the larger of the two dimensions counts. A mob 0.6 by 1.8 gives 1.8, so size
		// becomes 0.53125 / 1.8 ≈ 0.295, while anything up to one block keeps 0.53125.
		float biggestSide = Math.max(mob.m_20205_(), mob.m_20206_());
		if (biggestSide > 1.0F) size /= biggestSide;

		// Push and the pop at the end keep the offsets, spin and scale local, so the card drawn
		// afterwards is unaffected.
		poseStack.m_85836_();
		poseStack.m_85837_(0.5, 0.4, 0.5);
		// The angle grows without bound with the ticks; for example, 90 ticks gives 180 degrees of
		// spin.
		poseStack.m_85845_(Vector3f.f_122225_.m_122240_(ticks * SPIN_DEGREES_PER_TICK));
		// Lower the mob and pitch it by 30 degrees.
		poseStack.m_85837_(0.0, -0.2, 0.0);
		poseStack.m_85845_(Vector3f.f_122223_.m_122240_(-30.0F));
		poseStack.m_85841_(size, size, size);
		// The entity is drawn at the local origin with zero yaw because the pose stack already
		// holds its position, spin, tilt and scale.
		Minecraft.m_91087_().m_91290_().m_114384_(mob, 0.0, 0.0, 0.0, 0.0F, partialTicks, poseStack, buffer, light);
		poseStack.m_85849_();
	}

	/**
	 * Always returns exactly four lines: title, mode, status and hint. The mode value gets its own
	 * white colour inside the light gray mode label.
	 */
	private static List<BlockHoverText.Line> cardLines(SurvivalSpawnerTileEntity tile) {
		List<BlockHoverText.Line> lines = new ArrayList<>();
		lines.add(BlockHoverText.Line.title(title(tile)));
		Component mode = coloured(SurvivalSpawnerBlock.modeName(tile.getTrigger()).m_6881_(), MODE_RGB);
		lines.add(BlockHoverText.Line.line(coloured(new TranslatableComponent(CARD + "mode", mode), MODE_LABEL_RGB)));
		lines.add(BlockHoverText.Line.line(status(tile.getStatus())));
		lines.add(BlockHoverText.Line.hint(coloured(new TranslatableComponent(CARD + "hint"), HINT_RGB)));
		return lines;
	}

	private static Component title(SurvivalSpawnerTileEntity tile) {
		// Only a spawn egg gives a mob name; any other item falls through to the gray no-egg text.
		if (tile.getEgg().m_41720_() instanceof SpawnEggItem spawnEgg) {
			Entity mob = tile.getDisplayEntity();
			// Uses the live display mob's type name when there is one, otherwise the type the egg
			// resolves from its tag.
			Component name = mob != null ? mob.m_6095_().m_20676_() : spawnEgg.m_43228_(tile.getEgg().m_41783_()).m_20676_();
			// The mask keeps only the low 24 RGB bits of the egg colour before it is mixed with
			// white at 0.35.
			int eggRgb = spawnEgg.m_43211_(0) & 0xFFFFFF;
			return coloured(name.m_6881_(), ColorUtil.mixRgb(eggRgb, 0xFFFFFF, 0.35F));
		}
		return coloured(new TranslatableComponent(CARD + "no_egg"), NO_EGG_RGB);
	}

	/** Green while actively spawning (pulsing), amber while waiting on the conditions, red when blocked by too many monsters, gray when idle. */
	private static Component status(SurvivalSpawnerTileEntity.Status status) {
		// The switch expression has no default, so adding a Status constant will not compile until
		// it is given a colour here.
		int rgb = switch (status) {
			// The pulse reads wall-clock milliseconds, not game ticks, and cycles every 1.6
			// seconds.
			case SPAWNING -> ColorUtil.mixRgb(SPAWNING_RGB, SPAWNING_PULSE_RGB,
				GuiMotion.pulse(System.currentTimeMillis(), PULSE_PERIOD_MS));
			case NEEDS_REDSTONE, WAITING_FOR_PULSE -> WAITING_RGB;
			case TOO_MANY_MONSTERS -> BLOCKED_RGB;
			case NO_EGG, NO_PLAYER_NEAR -> IDLE_RGB;
		};
		// The status text key comes from status.id(), so each id needs a matching translation.
		return coloured(new TranslatableComponent(STATUS + status.id()), rgb);
	}

	private static MutableComponent coloured(MutableComponent text, int rgb) {
		return text.m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)));
	}
}
