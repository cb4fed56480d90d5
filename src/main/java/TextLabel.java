import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one font and colour, with an outline colour around it, or none when the outline is
 * -1. A label may load its face from a resource, so making one declares IOException.
 */
public final class TextLabel
{
    public final Font font;
    private int colour;
    private int outline;

    public TextLabel(Font font, int colour, int outline) throws IOException
    {
        this.font = font;
        this.colour = colour;
        this.outline = outline;
    }

    public void draw(Graphics g, String text, int x, int y, int anchor)
    {
        g.setFont(font);
        if(outline != -1)
        {
            g.setColor(outline);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    public int lineHeight()
    {
        return font.getHeight();
    }
}
