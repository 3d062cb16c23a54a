// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.block.model.ItemTransforms (only what the mod uses).
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
    public static final ItemTransforms f_111786_ = new ItemTransforms();
    public final ItemTransform f_111787_;
    public final ItemTransform f_111788_;
    public final ItemTransform f_111789_;
    public final ItemTransform f_111790_;
    public final ItemTransform f_111791_;
    public final ItemTransform f_111792_;
    public final ItemTransform f_111793_;
    public final ItemTransform f_111794_;

    private ItemTransforms() {
        this(ItemTransform.f_111754_, ItemTransform.f_111754_, ItemTransform.f_111754_, ItemTransform.f_111754_,
                ItemTransform.f_111754_, ItemTransform.f_111754_, ItemTransform.f_111754_, ItemTransform.f_111754_);
    }

    public ItemTransforms(ItemTransform thirdPersonLeftHand, ItemTransform thirdPersonRightHand,
                          ItemTransform firstPersonLeftHand, ItemTransform firstPersonRightHand, ItemTransform head,
                          ItemTransform gui, ItemTransform ground, ItemTransform fixed) {
        this.f_111787_ = thirdPersonLeftHand;
        this.f_111788_ = thirdPersonRightHand;
        this.f_111789_ = firstPersonLeftHand;
        this.f_111790_ = firstPersonRightHand;
        this.f_111791_ = head;
        this.f_111792_ = gui;
        this.f_111793_ = ground;
        this.f_111794_ = fixed;
    }

    public ItemTransform m_111808_(TransformType type) {
        return switch (type) {
            case THIRD_PERSON_LEFT_HAND -> this.f_111787_;
            case THIRD_PERSON_RIGHT_HAND -> this.f_111788_;
            case FIRST_PERSON_LEFT_HAND -> this.f_111789_;
            case FIRST_PERSON_RIGHT_HAND -> this.f_111790_;
            case HEAD -> this.f_111791_;
            case GUI -> this.f_111792_;
            case GROUND -> this.f_111793_;
            case FIXED -> this.f_111794_;
            default -> ItemTransform.f_111754_;
        };
    }

    public enum TransformType {
        NONE,
        THIRD_PERSON_LEFT_HAND,
        THIRD_PERSON_RIGHT_HAND,
        FIRST_PERSON_LEFT_HAND,
        FIRST_PERSON_RIGHT_HAND,
        HEAD,
        GUI,
        GROUND,
        FIXED;

        public boolean m_111841_() {
            return this == FIRST_PERSON_LEFT_HAND || this == FIRST_PERSON_RIGHT_HAND;
        }
    }
}
