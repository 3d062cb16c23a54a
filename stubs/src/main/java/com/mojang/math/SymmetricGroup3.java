// Stand-in for Minecraft 1.18.2: com.mojang.math.SymmetricGroup3 (only what the mod uses).
package com.mojang.math;

public enum SymmetricGroup3 {
    P123(0, 1, 2),
    P213(1, 0, 2),
    P132(0, 2, 1),
    P231(1, 2, 0),
    P312(2, 0, 1),
    P321(2, 1, 0);

    private final int[] permutation;

    SymmetricGroup3(int a, int b, int c) {
        this.permutation = new int[]{a, b, c};
    }

    /** permutation */
    public int m_109180_(int index) {
        return this.permutation[index];
    }
}
