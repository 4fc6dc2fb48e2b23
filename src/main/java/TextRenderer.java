/*
 * Holds static device and display settings and a routine that draws text broken at spaces into
 * lines roughly maxWidth wide. drawWrapped keeps a remaining-text string and the index of a space
 * in it. An inner loop grows the current line space by space while its width stays under maxWidth,
 * then draws that prefix and drops it. The last word either joins the final line if it fits or is
 * drawn on a new line.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer {
    public static String deviceModel = "emulator";
    public static String deviceVendor = "nokia";
    public static String platformName = "emulator";
    public static byte colorDepth = 3;
    public static boolean soundEnabled = true;
    public static boolean debugMode = false;
    public static int fontScale = 1;
    public static int screenWidth = 160;
    public static int padding = 8;
    public static Font fontSmall;
    public static Font fontMedium;
    public static Font fontLarge;
    public static byte headerHeight;

    /**
     * Draws text word-wrapped to maxWidth and returns the number of lines drawn.
     */
    public static int drawWrapped(Graphics graphics, String text, int x, int y,
                                  int maxWidth, int align) {
        String words = text;
        int lineWidth = 0;
        int lineHeightPx = graphics.getFont().getHeight();
        // Text without spaces skips the loop and is drawn whole on one line, returning 1.
        int currentVisible = words.indexOf(" ");
        int lineIndex = 0;
        int lastVisible = currentVisible;
        int lineCount = 0;

        while (currentVisible >= 0 && currentVisible < words.length()) {
            // If the first word alone is too wide, lastVisible stays on its space and that word is
            // drawn anyway.
            lastVisible = currentVisible;
            while (graphics.getFont().stringWidth(words.substring(0, currentVisible)) < maxWidth) {
                lastVisible = currentVisible;
                int nextSpace = words.indexOf(' ', currentVisible + 1);

                if (nextSpace == -1) {
                    break;
                }

                currentVisible = nextSpace;
            }

            ++lineCount;
            // Width of the drawn line plus one space; it places the last word beside this line.
            lineWidth = graphics.getFont().stringWidth(words.substring(0, lastVisible))
                    + graphics.getFont().stringWidth(" ");
            // Align 0 is left, 1 is centred on x and 2 is right-aligned at x; any other value
            // draws nothing but still counts lines.
            if (align == 0) {
                graphics.drawString(words.substring(0, lastVisible), x,
                        y + lineIndex * lineHeightPx, 0);
            }

            if (align == 1) {
                graphics.drawString(words.substring(0, lastVisible), x,
                        y + lineIndex * lineHeightPx,
                        Graphics.HCENTER | Graphics.TOP);
            }

            if (align == 2) {
                graphics.drawString(words.substring(0, lastVisible), x,
                        y + lineIndex * lineHeightPx,
                        Graphics.RIGHT | Graphics.TOP);
            }

            // Drops the drawn text and the space after it.
            words = words.substring(lastVisible + 1);

            currentVisible = words.indexOf(" ");
            if (currentVisible == -1) {
                // The last word still fits on the current line
                if (lineWidth + graphics.getFont().stringWidth(words) < maxWidth) {
                    // Width of the word with its leading space; it offsets centred and
                    // right-aligned placement.
                    int secondWidth = graphics.getFont()
                            .stringWidth(" " + words);
                    if (align == 0) {
                        graphics.drawString(words, x + lineWidth, y
                                + lineIndex * lineHeightPx, 0);
                    }

                    if (align == 1) {
                        graphics.drawString(words, x + lineWidth / 2 + secondWidth
                                / 2, y + lineIndex * lineHeightPx,
                                Graphics.HCENTER | Graphics.TOP);
                    }

                    if (align == 2) {
                        graphics.drawString(words, x + secondWidth,
                                y + lineIndex * lineHeightPx,
                                Graphics.RIGHT | Graphics.TOP);
                    }

                    // A value of -1 marks the last word as drawn, so the tail block is skipped and
                    // no extra line is counted.
                    lineWidth = -1;
                }

                currentVisible = words.length() + 2;
            }

            ++lineIndex;
        }

        // Draws what remains on its own line: the last word or, with no spaces, the whole text.
        if (lineWidth != -1) {
            if (align == 0) {
                graphics.drawString(words, x,
                        y + lineIndex * lineHeightPx, 0);
            }

            if (align == 1) {
                graphics.drawString(words, x,
                        y + lineIndex * lineHeightPx,
                        Graphics.HCENTER | Graphics.TOP);
            }

            if (align == 2) {
                graphics.drawString(words, x,
                        y + lineIndex * lineHeightPx,
                        Graphics.RIGHT | Graphics.TOP);
            }

            ++lineCount;
        }

        return lineCount;
    }
}
