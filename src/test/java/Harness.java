import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts DCJack in MicroEmulator's headless host, as the README start does in the window, sends
 * keys to its canvas as a user does, and ticks the engine faster than real time.
 */
public abstract class Harness
{
    protected DCJack midlet;

    @Before
    public void start() throws Exception
    {
        Settings.getInstance().skipIntro = false;
        DCJack old = DCJack.getInstance();
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "DCJack"});
        for(int i = 0; i < 100 && (DCJack.getInstance() == old || DCJack.getInstance().game == null); i++) Thread.sleep(50);
        midlet = DCJack.getInstance();
    }

    @After
    public void stop()
    {
        midlet.destroyApp(true);
    }

    protected void press(int code)
    {
        down(code);
        up(code);
    }

    protected void down(int code)
    {
        ((DCJack.Screen)midlet.canvas).keyPressed(code);
    }

    protected void up(int code)
    {
        ((DCJack.Screen)midlet.canvas).keyReleased(code);
    }

    protected void keys(String digits)
    {
        for(int i = 0; i < digits.length(); i++) press(digits.charAt(i));
    }

    protected void run(int ms)
    {
        for(int t = 0; t < ms; t += 30) midlet.tick(30);
    }

    /** Ticks until the engine has entered the screen. */
    protected void until(int screen)
    {
        for(int i = 0; i < 5000; i++)
        {
            if(midlet.screen == screen && midlet.loading == -1) return;
            midlet.tick(30);
        }
        fail("screen " + screen + " not reached; at " + midlet.screen + ", loading " + midlet.loading);
    }

    protected void toMainMenu()
    {
        until(128);
        press('5');
        until(130);
        press('5');
        until(1);
        press('5');
        until(0);
    }

    protected String texts()
    {
        StringBuffer s = new StringBuffer();
        for(int i = 0; i < midlet.menu.items.size(); i++) s.append(((Menu.Item)midlet.menu.items.elementAt(i)).text).append('|');
        return s.toString();
    }

    /** Moves the cursor with the down and up keys to the item with this text, and presses fire. */
    protected void choose(String text)
    {
        assertTrue(text + " in " + texts(), texts().indexOf(text + "|") >= 0);
        for(int i = 0; i < 20 && !selectedText().equals(text); i++) press(i < 10 ? '8' : '2');
        assertTrue(selectedText(), selectedText().equals(text));
        press('5');
    }

    protected String selectedText()
    {
        return ((Menu.Item)midlet.menu.items.elementAt(midlet.menu.selectedIndex)).text;
    }

    protected Image draw()
    {
        Image image = Image.createImage(240, 320);
        midlet.paint(image.getGraphics());
        return image;
    }

    protected static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    protected static Object get(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    protected static int getInt(Object o, String name) throws Exception
    {
        return ((Integer)get(o, name)).intValue();
    }

    protected static void set(Object o, String name, Object value) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    protected static Object call(Object o, String name, int value) throws Exception
    {
        Method m = o.getClass().getDeclaredMethod(name, new Class[] {int.class});
        m.setAccessible(true);
        return m.invoke(o, new Object[] {new Integer(value)});
    }

    protected JackBoard board() throws Exception
    {
        return (JackBoard)get(midlet.game, "board");
    }
}
