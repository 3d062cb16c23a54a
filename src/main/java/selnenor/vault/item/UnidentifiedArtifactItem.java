/*
 * On the server, turns one held stack item into a single artifact item, with sound and a particle
 * burst as feedback. The artifact number comes from a one-shot static override when one is set;
 * otherwise createWeightedArtifact draws it, and a game rule decides whether that draw favours
 * numbers the player has not found yet. Each identified artifact is recorded in
 * DiscoveredArtifactsData before the item is handed over.
 */
package selnenor.vault.item;

import selnenor.vault.block.VaultArtifactBlock;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.MathUtilities;
import selnenor.vault.world.data.DiscoveredArtifactsData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class UnidentifiedArtifactItem extends Item {
  /**
   * Artifact number forced onto the next identification by any player. -1 means none, and it
   * resets to -1 once used. Because it is static, every stack in the running game shares it.
   */
  public static int artifactOverride = -1;

  public UnidentifiedArtifactItem(CreativeModeTab group, ResourceLocation id) {
    super((new Item.Properties()).m_41491_(group).m_41487_(64));
    this.setRegistryName(id);
  }

  public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
    // The effects, the draw and the stack shrink all run only when the f_46443_ flag is false; the
    // superclass result is returned either way.
    if (!world.f_46443_) {
      ItemStack heldStack = player.m_21120_(hand);
      Vec3 position = player.m_20182_();
      world.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, ModSounds.BOOSTER_PACK_SUCCESS_SFX, SoundSource.PLAYERS, 1.0F, 1.0F);
      ((ServerLevel) world).m_8767_(ParticleTypes.f_123799_, position.f_82479_, position.f_82480_, position.f_82481_, 500, 1.0, 1.0, 1.0, 0.5D);

      ItemStack artifactStack;
      if (UnidentifiedArtifactItem.artifactOverride != -1) {
        artifactStack = VaultArtifactBlock.createArtifact(UnidentifiedArtifactItem.artifactOverride);
        UnidentifiedArtifactItem.artifactOverride = -1;
      } else {
        artifactStack = this.createWeightedArtifact(player);
      }

      if (player instanceof ServerPlayer serverPlayer) {
        DiscoveredArtifactsData artifactsData = DiscoveredArtifactsData.get(world.m_142572_());
        // Discovery is recorded by the order read back from the created stack, so the override
        // path and the weighted path are tracked alike.
        int artifactOrder = VaultArtifactBlock.getArtifactOrder(artifactStack);
        artifactsData.discoverArtifactAndBroadcast(artifactOrder, serverPlayer);
      }

      // The artifact is given first, through m_7197_ with both flags false, and only then is one
      // unidentified item removed.
      player.m_7197_(artifactStack, false, false);
      heldStack.m_41774_(1);
    }

    return super.m_7203_(world, player, hand);
  }

  /**
   * Falls back to a uniform random artifact when the player is not a ServerPlayer, when the
   * weighting game rule is off, or when the player has discovered all artifacts.
   */
  private ItemStack createWeightedArtifact(Player player) {
    if (player instanceof ServerPlayer serverPlayer) {
      boolean isWeighted = serverPlayer.m_183503_().m_46469_().m_46207_(ModGameRules.WEIGHTED_ARTIFACTS);

      if (!isWeighted) {
        return VaultArtifactBlock.createRandomArtifact();
      }

      DiscoveredArtifactsData artifactsData = DiscoveredArtifactsData.get(serverPlayer.m_183503_().m_142572_());
      if(artifactsData.discoveredAllArtifacts(serverPlayer)) {
        return VaultArtifactBlock.createRandomArtifact();
      }

      // Orders from 1 to 25 get weight 3 if undiscovered and weight 1 if already discovered, so
      // any undiscovered artifact is three times as likely as any discovered one.
      int artifactOrder = MathUtilities.getWeightedRandom(1, 25, order -> artifactsData.hasDiscovered(serverPlayer, order) ? 1 : 3);
      return VaultArtifactBlock.createArtifact(artifactOrder);
    }

    return VaultArtifactBlock.createRandomArtifact();
  }

  @OnlyIn(Dist.CLIENT)
  public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
    // The hint line is added before the superclass's tooltip lines.
    TextComponent text = new TextComponent("Right click to identify.");
    text.m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(-9472)));
    tooltip.add(text);
    super.m_7373_(stack, worldIn, tooltip, flagIn);
  }

  /**
   * Returns true for every stack, whatever data it holds.
   */
  public boolean m_5812_(ItemStack stack) {
    return true;
  }
}
