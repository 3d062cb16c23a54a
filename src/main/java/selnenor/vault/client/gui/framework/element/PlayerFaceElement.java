package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.util.SkinProfile;
import selnenor.vault.util.function.ObservableSupplier;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * The face of a player, named by a supplier, drawn from the player's skin with the hat layer on
 * top. A player on the server shows the skin the server gave them; anyone else shows the default
 * skin their name gets.
 */
public class PlayerFaceElement<E extends PlayerFaceElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {

    private static final int SKIN_SIZE = 64;
    private static final int FACE_SIZE = 8;
    private static final int FACE_U = 8;
    private static final int FACE_V = 8;
    private static final int HAT_U = 40;

    private final ObservableSupplier<String> playerName;
    private final SkinProfile skinProfile;
    protected boolean visible;

    public PlayerFaceElement(IPosition position, ISize size, Supplier<String> playerName) {
        super(Spatials.positionXYZ(position).size(size));
        this.playerName = ObservableSupplier.of(playerName, Objects::equals);
        this.skinProfile = new SkinProfile();
        this.visible = true;
    }

    public String getPlayerName() {
        return this.playerName.get();
    }

    /**
     * The skin of the named player: the server's one while they are listed, else the default skin
     * of their name.
     */
    public ResourceLocation getSkin() {
        this.playerName.ifChanged(this.skinProfile::updateSkin);
        String name = this.skinProfile.getName();
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        if (name != null && connection != null) {
            for (PlayerInfo info : connection.m_105142_()) {
                if (info.m_105312_() != null && name.equalsIgnoreCase(info.m_105312_().getName())) {
                    return info.m_105337_();
                }
            }
        }
        return this.skinProfile.getLocationSkin();
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, this.worldSpatial.z());
        drawFace(poseStack, this.getSkin(), this.worldSpatial.x(), this.worldSpatial.y(), this.worldSpatial.width(), this.worldSpatial.height());
        poseStack.m_85849_();
    }

    /**
     * Draws the face (and hat layer over it) of a 64 x 64 skin, stretched over the given
     * rectangle.
     */
    public static void drawFace(PoseStack poseStack, ResourceLocation skin, int x, int y, int width, int height) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, skin);
        GuiComponent.m_93160_(poseStack, x, y, width, height, FACE_U, FACE_V, FACE_SIZE, FACE_SIZE, SKIN_SIZE, SKIN_SIZE);
        GuiComponent.m_93160_(poseStack, x, y, width, height, HAT_U, FACE_V, FACE_SIZE, FACE_SIZE, SKIN_SIZE, SKIN_SIZE);
    }

}
