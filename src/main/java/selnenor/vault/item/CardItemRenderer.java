package selnenor.vault.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.deck.DeckCardValues;
import selnenor.vault.item.render.core.SpecialItemRenderer;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Draws a card stack: its frame in the card's first colour, the icon model of each entry, and,
 * while a deck screen has set them for this very stack, the rainbow sides of the rows it
 * completes. Foil cards draw with the glint.
 */
@OnlyIn(Dist.CLIENT)
public class CardItemRenderer extends SpecialItemRenderer {
    public static final CardItemRenderer INSTANCE = new CardItemRenderer();

    private static final ModelResourceLocation PLAIN_FRAME = model("card/frame");

    /** The stacks (by identity) whose sides show, with the side colours, during one slot pass. */
    private final Map<ItemStack, List<CardEntry.Color>> deckSides = new IdentityHashMap<>();

    protected CardItemRenderer() {
    }

    public void showDeckSides(Map<ItemStack, List<CardEntry.Color>> sides) {
        this.deckSides.clear();
        this.deckSides.putAll(sides);
    }

    public void clearDeckSides() {
        this.deckSides.clear();
    }

    @Override
    public void m_108829_(@NotNull ItemStack stack, @NotNull ItemTransforms.TransformType transformType, @NotNull PoseStack matrices, @NotNull MultiBufferSource buffer, int light, int overlay) {
        Card card = CardItem.getCard(stack);
        boolean foil = DeckCardValues.isFoil(card);
        CardEntry.Color first = card.getFirstColor();

        ModelResourceLocation frame = first == null ? PLAIN_FRAME : model("card/frame_" + first.name().toLowerCase(Locale.ROOT));
        this.renderModel(frame, 0xFFFFFF, stack, transformType, matrices, buffer, light, overlay, foil);

        for (CardEntry entry : card.getEntries()) {
            if (entry.getModel() != null) {
                this.renderModel(new ModelResourceLocation(entry.getModel()), 0xFFFFFF, stack, transformType, matrices, buffer, light, overlay, foil);
            }
        }

        // One colour per side of DeckLinks.RAINBOW_SIDES (up, right, down, left), null where a side has
        // none: the side model, on the card's top edge, turns a quarter clockwise per side.
        List<CardEntry.Color> sides = this.deckSides.get(stack);
        if (sides != null) {
            for (int side = 0; side < sides.size(); side++) {
                CardEntry.Color color = sides.get(side);
                if (color == null) {
                    continue;
                }
                float turn = -90.0F * side;
                this.renderModel(model("card/side"), color.getRgb(), stack, transformType, matrices, buffer, light, overlay, false, () -> {
                    matrices.m_85837_(0.5, 0.5, 0.0);
                    matrices.m_85845_(Vector3f.f_122227_.m_122240_(turn));
                    matrices.m_85837_(-0.5, -0.5, 0.0);
                });
            }
        }
    }

    private static ModelResourceLocation model(String path) {
        return new ModelResourceLocation(VaultMod.sId(path) + "#inventory");
    }
}
