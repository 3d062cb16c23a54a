/*
 * Draws companion items by rendering a live pet entity in place of a flat icon. The render method
 * checks the stack and gets a pet from a one-entry cache keyed by a copy of the stack. It then
 * applies a per-type scale, forces a fixed pose for the draw and restores the entity's rotations
 * afterward. Building a pet copies the stack's companion data and, for the legend series, the
 * owner's profile and skin. The skin lookup may start an asynchronous profile fill that writes
 * progress and fallback flags into the stack's tag, and because those flags change the tag, the
 * cached pet is rebuilt once they change.
 */
package selnenor.vault.client.render;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.init.ModEntities;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionSeries;

import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class CompanionItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Shared instance created when the class first loads, taking both dependencies from the
     * running client.
     */
    public static final CompanionItemRenderer INSTANCE = new CompanionItemRenderer(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());

    private final EntityRenderDispatcher dispatcher;

    /**
     * Stack tag flag that is present while an asynchronous profile fill is pending; while it is
     * set, no skin texture is requested.
     */
    private static final String UPDATING_SKIN_TAG = "updatingSkin";
    /**
     * Stack tag flag set when a filled profile still has no textures; it forces the default skin
     * and stops further lookups.
     */
    private static final String DEFAULT_SKIN_TAG = "defaultSkin";

    // Cached pet instance for rendering
    private PetEntity cachedPet;
    /**
     * Starts as the empty stack; the cache is used only when cachedPet is non-null and this copy
     * has the same item and tag as the stack being rendered.
     */
    private ItemStack cachedStack = ItemStack.f_41583_;

    public CompanionItemRenderer(BlockEntityRenderDispatcher tileEntityRenderDispatcher, EntityModelSet entityModelSet) {
        super(tileEntityRenderDispatcher, entityModelSet);
        this.dispatcher = Minecraft.m_91087_().m_91290_();
    }

    @Override
    public void m_108829_(ItemStack stack, ItemTransforms.TransformType type, PoseStack pose, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // Nothing is drawn for other items or when no client level exists, since the pet entity is
        // created in that level.
        if (!(stack.m_41720_() instanceof CompanionItem) || Minecraft.m_91087_().f_91073_ == null) {
            return;
        }

        EntityType<? extends PetEntity> entityType = ModEntities.PET;
        CompanionSeries series = CompanionItem.getPetSeries(stack);

        // Get or create cached pet instance
        PetEntity pet = getOrCreatePet(stack, entityType, series);
        // Null when the entity type fails to create an instance; the item then renders nothing.
        if (pet == null) {
            return;
        }

        pose.m_85849_();
        pose.m_85836_();

        // Lowers the model half a block in item space before the per-type scale is applied.
        pose.m_85837_(0.0, -0.5, 0.0);

        // Legend scales multiply with the final 0.5: minion ends at 2 × 0.5 = 1, antlion at (1 /
        // 0.1667) × 0.5 ≈ 3, giant at (1 / 1.5) × 0.5 ≈ 0.33, and any other legend type at 0.5.
        if (series == CompanionSeries.LEGEND) {
            if (pet.getPetType().equalsIgnoreCase("minion")) {
                pose.m_85841_(2f, 2f, 2f);
            } else if (pet.getPetType().equalsIgnoreCase("antlion")) {
                float originalScale = 0.1667f;
                pose.m_85841_(1f / originalScale, 1f / originalScale, 1f / originalScale);
            } else if (pet.getPetType().equalsIgnoreCase("giant")) {
                float originalScale = 1.5f;
                pose.m_85841_(1f / originalScale, 1f / originalScale, 1f / originalScale);
            }
            pose.m_85841_(0.5f, 0.5f, 0.5f);
        } else if (series == CompanionSeries.PET && pet.getPetType().equalsIgnoreCase("baby_creeper_pog")) {
            pose.m_85841_(0.75f, 0.75f, 0.75f);
        }

        // Store original rotations to restore later
        float originalYBodyRot = pet.f_20883_;
        float originalYBodyRotO = pet.f_20884_;
        float originalYRot = pet.m_146908_();
        float originalXRot = pet.m_146909_();
        float originalYHeadRotO = pet.f_20886_;
        float originalYHeadRot = pet.f_20885_;

        // Set rotations absolutely for inventory display
        pet.f_20883_ = 45f;
        // Current and previous body yaw are both set to 45, so nothing is interpolated between
        // frames; head yaw and its previous value take the entity yaw of 0.
        pet.f_20884_ = 45f;
        pet.m_146922_(0.0f);
        pet.m_146926_(0.0f);
        pet.f_19860_ = 0.0f;
        pet.f_20885_ = pet.m_146908_();
        pet.f_20886_ = pet.m_146908_();

        // Shadow rendering is off only for this draw and is switched back on afterward, so later
        // entity renders keep their shadows.
        this.dispatcher.m_114468_(false);
        this.dispatcher.m_114384_(pet, 0.0D, 0.0D, 0.0D, 0.0f, 0.0f, pose, buffer, packedLight);
        this.dispatcher.m_114468_(true);

        // Restore original rotations
        pet.f_20883_ = originalYBodyRot;
        // The pet is cached and drawn again on later calls, so its own rotations are put back
        // before the next call saves them.
        pet.f_20884_ = originalYBodyRotO;
        pet.m_146922_(originalYRot);
        pet.m_146926_(originalXRot);
        pet.f_20886_ = originalYHeadRotO;
        pet.f_20885_ = originalYHeadRot;
    }

    /**
     * Gets a cached pet instance or creates a new one if the stack has changed.
     */
    private PetEntity getOrCreatePet(ItemStack stack, EntityType<? extends PetEntity> entityType, CompanionSeries series) {
        // Check if we already have a cached pet for this stack
        if (cachedPet != null && ItemStack.m_150942_(cachedStack, stack)) {
            // The cache holds a single pet, so rendering two different companion stacks in turn
            // rebuilds the pet on every call.
            return cachedPet;
        }

        // Create a new pet instance
        PetEntity pet = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
        if (pet == null) {
            return null;
        }

        pet.setCompanionData(stack);
        pet.freezeForDisplay();

        if (series == CompanionSeries.LEGEND) {
            Optional<GameProfile> optionalGameProfile = CompanionItem.getUserProfile(stack);
            optionalGameProfile.ifPresent(gameProfile -> {
                pet.setGameProfile(gameProfile);
                Minecraft minecraft = Minecraft.m_91087_();
                getPlayerProfileTexture(minecraft, stack).ifPresent(profileTexture -> {
                    ResourceLocation resourcelocation = minecraft.m_91109_().m_118825_(profileTexture, MinecraftProfileTexture.Type.SKIN);
                    String model = profileTexture.getMetadata("model");
                    pet.setSkinLocation(resourcelocation);
                    // Any model metadata other than absent or "default" counts as a slim skin.
                    pet.setSlimSkin(model != null && !model.equals("default"));
                });
                // This check runs after the texture lookup, so the flag overrides any skin set
                // just above and forces the non-slim default.
                if (stack.m_41784_().m_128441_(DEFAULT_SKIN_TAG)) {
                    pet.setSkinLocation(DefaultPlayerSkin.m_118626_());
                    pet.setSlimSkin(false);
                }
            });
        }

        // Cache the pet
        cachedPet = pet;
        // Stores a copy, so later tag changes on the live stack, such as the skin flags, fail the
        // match above and force a rebuild with the new skin state.
        cachedStack = stack.m_41777_();
        return pet;
    }

    /**
     * Returns the skin texture for the stack's stored profile. It returns empty while a fill is
     * pending, after the default fallback is set, while the profile lacks textures, or when the
     * skin manager has no skin entry.
     */
    private static Optional<MinecraftProfileTexture> getPlayerProfileTexture(Minecraft minecraft, ItemStack stack) {
        return CompanionItem.getUserProfile(stack).flatMap(gameProfile -> {
            CompoundTag stackTag = stack.m_41784_();
            if (stackTag.m_128441_(UPDATING_SKIN_TAG) || stackTag.m_128441_(DEFAULT_SKIN_TAG)) {
                return Optional.empty();
            }
            if (!gameProfile.getProperties().containsKey("textures")) {
                // The flag is written before the fill starts, so calls made while it runs return
                // early instead of starting another fill.
                stackTag.m_128379_(UPDATING_SKIN_TAG, true);
                // The callback saves the filled profile onto the stack, sets the default-skin flag
                // if textures are still missing, and clears the pending flag; any of these changes
                // the tag, so the renderer's cache rebuilds the pet.
                SkullBlockEntity.m_155738_(gameProfile, newGameProfile -> {
                    CompanionItem.setUserProfile(stack, newGameProfile);
                    CompoundTag stackTag2 = stack.m_41784_();
                    if (!newGameProfile.getProperties().containsKey("textures")) {
                        stackTag2.m_128379_(DEFAULT_SKIN_TAG, true);
                    }
                    stackTag2.m_128473_(UPDATING_SKIN_TAG);
                });
                return Optional.empty();
            }
            SkinManager skinManager = minecraft.m_91109_();
            Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> map = skinManager.m_118815_(gameProfile);
            return map.containsKey(MinecraftProfileTexture.Type.SKIN) ? Optional.of(map.get(MinecraftProfileTexture.Type.SKIN)) : Optional.empty();
        });
    }
}
