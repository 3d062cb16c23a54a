package selnenor.vault.util;

import com.mojang.math.Vector3f;

/**
 * A model part that can be scaled on each axis (the scale is applied when the part is drawn).
 */
public interface IScalablePart {

    Vector3f getScale();
}
