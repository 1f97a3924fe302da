/*
 * Reads the map name from a banner in the top right of a capture. It finds the banner's border
 * colour on one scaled row, then passes the inset region inside it to HudText with a fixed set of
 * allowed characters.
 */
package dw3;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public final class MapTitle {
    private final HudText text = new HudText("DigimonBasic.ttf");

    public HudText.Reading read(BufferedImage capture) {
        double scale = ScreenLayout.of(capture).scale();
        int y = (int) (30 * scale);
        int left = capture.getWidth(), right = -1;
        // Find the horizontal extent of the title banner's border colour in the right half.
        for (int x = capture.getWidth() / 2; x < capture.getWidth(); x++) {
            if ((capture.getRGB(x, y) & 0x00ffffff) == 0x7a3cb4) {
                left = Math.min(left, x);
                right = x;
            }
        }
        // A span under 80 scaled pixels, including no match at all, counts as no banner. At scale
        // 1 with matches from 700 to 900, the text box starts at 713 and is 174 wide.
        if (right - left < 80 * scale) return new HudText.Reading("", 1.0);
        return text.readPixels(
                capture,
                new Rectangle(
                        left + (int) (13 * scale),
                        (int) (21 * scale),
                        Math.max(1, right - left - (int) (26 * scale)),
                        (int) Math.ceil(23 * scale)
                ),
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                        + "abcdefghijklmnopqrstuvwxyz"
                        + "0123456789 .'-",
                false
        );
    }
}
