/*
 * Draws the cards of an unboxing station's current pack as small item models above the block. The
 * render method reads the card list from the tile entity and turns the pose to match the block's
 * FACING. It then hands the list to renderCardsInGrid, which takes a fixed layout from
 * getGridPositions and calls renderCard once per slot with that slot's x and z. Each card is drawn
 * inside its own m_85836_/m_85849_ pair, so one card's offset, scale and tilt do not carry into
 * the next.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Quaternion;

import selnenor.vault.block.UnboxingStationBlock;
import selnenor.vault.block.entity.UnboxingStationTileEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class UnboxingStationRenderer implements BlockEntityRenderer<UnboxingStationTileEntity> {

   public UnboxingStationRenderer(BlockEntityRendererProvider.Context context) {
   }

   @Override
   public void m_6922_(UnboxingStationTileEntity unboxingStationTileEntity, float partialTicks, PoseStack poseStack, MultiBufferSource multiBufferSource, int combinedLight, int combinedOverlay) {
      List<ItemStack> cards = unboxingStationTileEntity.getCurrentPackCards();
      // Nothing is pushed or drawn for an empty pack, so the pose stack is left untouched in that
      // case.
      if (!cards.isEmpty()) {
          
         BlockState blockState = unboxingStationTileEntity.m_58900_();
         Direction facing = blockState.m_61143_(UnboxingStationBlock.FACING);

         poseStack.m_85836_();
         // The 0.5 offsets on both sides of the turn make it pivot about the centre of the block's
         // 0–1 footprint rather than its corner, so the grid positions stay inside the block after
         // turning.
         poseStack.m_85837_(0.5, 0.0, 0.5);
         
         // Only the second angle varies: NORTH gets π, WEST −π/2, EAST π/2, and SOUTH or any other
         // facing gets zero, so a south-facing station keeps the grid exactly as written.
         Quaternion rot;
         if (facing.equals(Direction.NORTH)) { 
            rot = Quaternion.m_175228_(0.0F, (float) Math.PI, 0.0F);
         } else if (facing.equals(Direction.SOUTH)) { 
            rot = Quaternion.m_175228_(0.0F, 0.0F, 0.0F);
         } else if (facing.equals(Direction.WEST)) { 
            rot = Quaternion.m_175228_(0.0F, -(float) Math.PI / 2F, 0.0F);
         } else if (facing.equals(Direction.EAST)) { 
            rot = Quaternion.m_175228_(0.0F, (float) Math.PI / 2F, 0.0F);
         } else { 
            rot = Quaternion.m_175228_(0.0F, 0.0F, 0.0F);
         }
         poseStack.m_85845_(rot);
         poseStack.m_85837_(-0.5, 0.0, -0.5);
         
         // 렌더링 위치를 카드 개수에 따라 동적으로 결정
         this.renderCardsInGrid(poseStack, multiBufferSource, combinedLight, combinedOverlay, cards);
         
         poseStack.m_85849_();
      }
   }
   
   private void renderCardsInGrid(PoseStack poseStack, MultiBufferSource buffer, int lightLevel, int overlay, List<ItemStack> cards) {
      int cardCount = cards.size();
      // Guards direct calls with an empty list; without it getGridPositions would fall through to
      // the five-slot default.
      if (cardCount == 0) return;
      
      // 카드 개수별 위치 매트릭스 (최대 5개 위치)
      double[][] positions = getGridPositions(cardCount);
      
      // The loop stops at whichever is shorter, cards or layout slots, so at most five cards are
      // drawn: with 7 cards the default layout gives 5 slots and cards 6 and 7 are skipped.
      for (int i = 0; i < cardCount && i < positions.length; i++) {
         ItemStack card = cards.get(i);
         // A stack for which m_41619_ is true is skipped but still keeps its slot, so with 3 cards
         // where only the middle one is skipped, just positions {0.4, 0.4} and {0.5, 0.6} are
         // drawn.
         if (!card.m_41619_()) {
            poseStack.m_85836_();
            renderCard(poseStack, buffer, lightLevel, overlay, card, positions[i][0], positions[i][1]);
            poseStack.m_85849_();
         }
      }
   }
   
   /**
    * 카드 개수에 따른 그리드 위치 반환 (Minecraft 블록 좌표계: 0.0-1.0)
    */
   private double[][] getGridPositions(int cardCount) {
      // Each pair is an x then a z offset inside the block; counts above five, and zero or
      // negative counts, take the default layout.
      switch (cardCount) {
         case 1:
            // 1개: 중앙
            return new double[][] {{0.5, 0.5}};
         case 2:
            // 2개: 좌우 배치
            return new double[][] {{0.4, 0.5}, {0.6, 0.5}};
         case 3:
            // 3개: 삼각형 배치
            return new double[][] {{0.4, 0.4}, {0.6, 0.4}, {0.5, 0.6}};
         case 4:
            // 4개: 2x2 그리드
            return new double[][] {{0.4, 0.4}, {0.6, 0.4}, {0.4, 0.6}, {0.6, 0.6}};
         case 5:
            // 5개: 위 2개 + 아래 3개
            return new double[][] {{0.4, 0.35}, {0.6, 0.35}, {0.35, 0.65}, {0.5, 0.65}, {0.65, 0.65}};
         default:
            // 기본값: 5개 배치와 동일
            return new double[][] {{0.4, 0.35}, {0.6, 0.35}, {0.35, 0.65}, {0.5, 0.65}, {0.65, 0.65}};
      }
   }
   
   /**
    * 개별 카드 렌더링 (블록 기준 좌표 사용)
    */
   private void renderCard(PoseStack poseStack, MultiBufferSource buffer, int lightLevel, int overlay, ItemStack card, double x, double z) {
      Minecraft minecraft = Minecraft.m_91087_();
      
      // Minecraft 블록 좌표계에서 위치 설정
      poseStack.m_85837_(x, 0.75, z);
      
      // 카드 크기 설정
      poseStack.m_85841_(0.2F, 0.2F, 0.2F);
      
      // 카드 회전 설정 (약간 기울어진 각도)
      Quaternion rot = Quaternion.m_175228_(0.3F, 0.0F, 0.0F);
      
      // The 0.3 uses the same radian units as the π used for the facing turn, so the tilt is
      // roughly 17 degrees.
      poseStack.m_85845_(rot);
      
      // The model is looked up for each card on every frame, with null level and entity arguments
      // and a seed of 0, then passed straight to the draw call with the FIXED transform.
      BakedModel bakedModel = minecraft.m_91291_().m_174264_(card, null, null, 0);
      minecraft.m_91291_().m_115143_(
            card,
            ItemTransforms.TransformType.FIXED,
            true,
            poseStack,
            buffer,
            lightLevel,
            overlay,
            bakedModel
      );
   }
}
