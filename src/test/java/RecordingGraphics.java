/*
 * A Graphics for tests that draws nothing: each drawString call appends its text, x and y to three
 * lists at the same index, so one call's values are read together. The font is kept so code that
 * measures text sees the font it set; the overridden colour, clip, shape and image calls are
 * ignored.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: a Graphics that draws nothing and records each string drawn, with its x and y. */
public class RecordingGraphics extends Graphics {
    /**
     * Parallel lists, in call order.
     */
    final List<String> texts = new ArrayList<>();
    final List<Integer> xs = new ArrayList<>();
    final List<Integer> ys = new ArrayList<>();
    Font font = Font.getDefaultFont();

    public void drawString(String text, int x, int y, int anchor) {
        texts.add(text);
        xs.add(x);
        ys.add(y);
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setColor(int rgb) {
    }

    public void setClip(int x, int y, int width, int height) {
    }

    public void fillRect(int x, int y, int width, int height) {
    }

    public void drawRect(int x, int y, int width, int height) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    }

    public void drawImage(Image image, int x, int y, int anchor) {
    }
}
