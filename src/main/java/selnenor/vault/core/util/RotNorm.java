/*
 * Encodes a rotation plus mirror as a quarter-turn count and a mirrored flag, so that two such
 * transforms can be combined with plain arithmetic. from maps all twelve Mirror and Rotation pairs
 * to this form, plus composes two values, and toRotateMirror converts back.
 */
package selnenor.vault.core.util;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public final class RotNorm {

    private final int rotation; // Rotation & 3
    private final int invertedNormal; // invertedNormal & 1

    private RotNorm(int rotation, int invertedNormal) {
        // Masking keeps rotation in 0..3 and the flag in 0..1, so sums wrap around: 3 + 2 becomes
        // 1, and 1 + 1 becomes 0.
        this.rotation = rotation & 3;
        this.invertedNormal = invertedNormal & 1;
    }

    public RotNorm plus(RotNorm o) {
        int r = this.rotation + o.rotation;
        // When this is unmirrored with an odd rotation and o is mirrored, two more quarter turns
        // are added; for example, (1,0) plus (0,1) gives rotation 3 and flag 1.
        if (this.invertedNormal == 0 && (this.rotation & 1) == 1 && o.invertedNormal == 1)
            r += 2;

        return new RotNorm(r, this.invertedNormal + o.invertedNormal);
    }

    public static RotNorm from(RotateMirror rm) {
        Mirror m = rm.mirror();
        Rotation r = rm.rotation();
        RotNorm norm = switch(m) {
            case NONE -> switch (r) {
                case NONE               -> new RotNorm(0, 0);
                case CLOCKWISE_90       -> new RotNorm(1, 0);
                case CLOCKWISE_180      -> new RotNorm(2, 0);
                case COUNTERCLOCKWISE_90-> new RotNorm(3, 0);
            };
            case FRONT_BACK -> switch (r) {
                case NONE               -> new RotNorm(2, 1);
                case CLOCKWISE_90       -> new RotNorm(1, 1);
                case CLOCKWISE_180      -> new RotNorm(0, 1);
                case COUNTERCLOCKWISE_90-> new RotNorm(3, 1);
            };
            case LEFT_RIGHT -> switch (r) {
                case NONE               -> new RotNorm(0, 1);
                case CLOCKWISE_90       -> new RotNorm(3, 1);
                case CLOCKWISE_180      -> new RotNorm(2, 1);
                case COUNTERCLOCKWISE_90-> new RotNorm(1, 1);
            };
        };
        return norm;
    }

    public RotateMirror toRotateMirror() {
        Rotation r = switch(this.rotation) {
            case 0 -> Rotation.NONE;
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> throw new IllegalStateException();
        };
        // A set flag becomes LEFT_RIGHT for even rotations and FRONT_BACK for odd ones. As a
        // result, FRONT_BACK with no rotation enters from as (2,1) and comes back out as
        // CLOCKWISE_180 with LEFT_RIGHT.
        Mirror m = this.invertedNormal == 0 ? Mirror.NONE :
                    (this.rotation & 1) == 0 ? Mirror.LEFT_RIGHT : Mirror.FRONT_BACK;
        return new RotateMirror(r, m);
    }

}
