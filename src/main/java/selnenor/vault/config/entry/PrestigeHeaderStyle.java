/*
 * Plain data holder for a prestige screen header: label text, position, size, header and text
 * colours as packed ints, and a container height, all exposed to Gson.
 */
package selnenor.vault.config.entry;

import com.google.gson.annotations.Expose;

public class PrestigeHeaderStyle {

    @Expose
    public String text;
    @Expose
    public int x;
    @Expose
    public int y;
    @Expose
    public int width;
    @Expose
    public int height;
    @Expose
    public int headerColor;
    @Expose
    public int textColor;
    @Expose
    public int containerHeight;

    /**
     * Defaults to a 120 by 20 grey "Header" at the origin, white text and container height 0;
     * getRGB includes full alpha.
     */
    public PrestigeHeaderStyle() {
        this("Header", 0, 0, 120, 20, java.awt.Color.GRAY.getRGB(), java.awt.Color.WHITE.getRGB(), 0);
    }

    public PrestigeHeaderStyle(String text, int x, int y, int width, int height, int headerColor, int textColor, int containerHeight) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.headerColor = headerColor;
        this.textColor = textColor;
        this.containerHeight = containerHeight;
    }
}
