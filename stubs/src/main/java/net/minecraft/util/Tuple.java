// Stand-in for Minecraft 1.18.2: net.minecraft.util.Tuple (only what the mod uses).
package net.minecraft.util;

public class Tuple<A, B> {
    private A a;
    private B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    /** getA */
    public A m_14418_() {
        return this.a;
    }

    /** getB */
    public B m_14419_() {
        return this.b;
    }

}
