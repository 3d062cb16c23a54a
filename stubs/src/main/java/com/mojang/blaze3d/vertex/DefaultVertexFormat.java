// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.vertex.DefaultVertexFormat (only what the mod uses).
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;

/**
 * The element lists follow the game's formats, but each element here is built from index, usage
 * and count only, without the component data type the game's elements carry.
 */
public class DefaultVertexFormat {
    public static final VertexFormatElement f_85804_ = new VertexFormatElement(0, VertexFormatElement.Usage.POSITION, 3);
    public static final VertexFormatElement f_85805_ = new VertexFormatElement(0, VertexFormatElement.Usage.COLOR, 4);
    public static final VertexFormatElement f_85806_ = new VertexFormatElement(0, VertexFormatElement.Usage.UV, 2);
    public static final VertexFormatElement f_85807_ = new VertexFormatElement(1, VertexFormatElement.Usage.UV, 2);
    public static final VertexFormatElement f_85808_ = new VertexFormatElement(2, VertexFormatElement.Usage.UV, 2);
    public static final VertexFormatElement f_85809_ = new VertexFormatElement(0, VertexFormatElement.Usage.NORMAL, 3);
    public static final VertexFormatElement f_85810_ = new VertexFormatElement(0, VertexFormatElement.Usage.PADDING, 1);
    public static final VertexFormat f_85811_ = new VertexFormat(ImmutableList.of(f_85804_, f_85805_, f_85806_, f_85808_, f_85809_, f_85810_));
    public static final VertexFormat f_85812_ = new VertexFormat(ImmutableList.of(f_85804_, f_85805_, f_85806_, f_85807_, f_85808_, f_85809_, f_85810_));
    public static final VertexFormat f_85813_ = new VertexFormat(ImmutableList.of(f_85804_, f_85806_, f_85805_, f_85808_));
    public static final VertexFormat f_85814_ = new VertexFormat(ImmutableList.of(f_85804_));
    public static final VertexFormat f_85815_ = new VertexFormat(ImmutableList.of(f_85804_, f_85805_));
    public static final VertexFormat f_166851_ = new VertexFormat(ImmutableList.of(f_85804_, f_85805_, f_85809_, f_85810_));
    public static final VertexFormat f_85817_ = new VertexFormat(ImmutableList.of(f_85804_, f_85806_));
    public static final VertexFormat f_85818_ = new VertexFormat(ImmutableList.of(f_85804_, f_85805_, f_85806_));
    public static final VertexFormat f_85819_ = new VertexFormat(ImmutableList.of(f_85804_, f_85806_, f_85805_));
    public static final VertexFormat f_85820_ = new VertexFormat(ImmutableList.of(f_85804_, f_85805_, f_85806_, f_85808_));
}
