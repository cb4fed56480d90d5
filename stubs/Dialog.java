import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the advert and offer service the game links to; that service is not rebuilt here.
 * It has no offer: no save name (main-menu item 0 stays hidden), show() refuses, and update()
 * answers 4 at once, so the offer and advert screens end on their first tick. Platform.getDialog()
 * hands it out.
 */
public final class Dialog
{
    public String getSaveName()
    {
        return null;
    }

    public boolean show(int kind)
    {
        return false;
    }

    public int update(int ms)
    {
        return 4;
    }

    public void draw(Graphics g)
    {
        // No offer to draw.
    }

    public void handleInput(int key, int action)
    {
        // No offer to answer.
    }
}
