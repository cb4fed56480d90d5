import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts DCJack in MicroEmulator's headless host, as the README start does in the window, sends
 * keys to its canvas as a user does, and stops its real-time thread to tick the engine itself.
 */
public abstract class Harness
{
    protected DCJack midlet;

    @Before
    public void start() throws Exception
    {
        Settings.getInstance().exitRequested = false;
        DCJack old = DCJack.getInstance();
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "DCJack"});
        for(int i = 0; i < 100 && (DCJack.getInstance() == old || DCJack.getInstance().game == null); i++) Thread.sleep(50);
        midlet = DCJack.getInstance();
        set(midlet, "running", Boolean.FALSE);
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
        for(int i = 0; i < digits.length(); i++)
        {
            press(digits.charAt(i));
            run(60);
        }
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

    protected void toPlayMenu(boolean cheat)
    {
        toMainMenu();
        if(cheat) keys("24267466");
        choose("Play");
        until(2);
    }

    /** From the main menu, through Play, to the career menu. */
    protected void mainMenuToCareer()
    {
        choose("Play");
        until(2);
        choose("Career");
        until(3);
    }

    /** A new career with the red player, to its level select. */
    protected void toCareerLevels(boolean cheat)
    {
        toPlayMenu(cheat);
        choose("Career");
        until(3);
        choose("New career");
        until(7);
        choose("Red player");
        until(4);
    }

    /** From the level select, the chosen level's match, until it can be aimed. */
    protected JackBoard startLevel(String level) throws Exception
    {
        choose(level);
        until(6);
        choose("Play");
        until(17);
        choose("Play");
        until(129);
        JackBoard b = board();
        untilState(b, new int[] {3});
        return b;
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

    /** Ticks until the match's state is one of these, and answers it. */
    protected int untilState(JackBoard b, int[] states) throws Exception
    {
        for(int i = 0; i < 20000; i++)
        {
            int state = getInt(b, "state");
            for(int j = 0; j < states.length; j++)
                if(state == states[j]) return state;
            midlet.tick(30);
        }
        fail("match state " + states[0] + " not reached; at " + getInt(b, "state"));
        return -1;
    }

    /**
     * Plays the human sides of the match to its results (state 12) as a player does: each throw
     * aims at the jack it sees, charging the power for its distance and stopping the needle at its
     * side; each end is passed with fire.
     */
    protected void playToResults() throws Exception
    {
        JackBoard b = board();
        int ratio = 15;
        for(int i = 0; i < 200; i++)
        {
            int state = untilState(b, new int[] {3, 10, 12});
            if(state == 12) return;
            if(state == 10) press('5');
            else
                ratio = throwAtJack(b, ratio);
            midlet.tick(30);
        }
        fail("no results after 200 throws");
    }

    /**
     * Plays the level's career match until the left side wins: the computer throws at random, so
     * a lost match goes through the advert back to the level select and is played again.
     */
    protected void winCareerMatch(String level) throws Exception
    {
        for(int i = 0; i < 10; i++)
        {
            startLevel(level);
            playToResults();
            int[] scores = board().getScores();
            if(scores[0] > scores[1]) return;
            press('5');
            until(4);
        }
        fail("no win in 10 matches");
    }

    /** One throw; ratio is the distance a unit of power gave the last ball, and the answer the new one. */
    protected int throwAtJack(JackBoard b, int ratio) throws Exception
    {
        untilState(b, new int[] {3});
        while(getInt(b, "aimX") == 0) midlet.tick(30);
        int last = getInt(b, "lastIndex");
        int ball = getInt(b, "current");
        int jackX = ((int[])get(b, "posX"))[last];
        int jackY = ((int[])get(b, "posY"))[last];
        int power = Math.max(1500, Math.min(10000, jackX / ratio));
        int side = Math.max(0, Math.min(10000, 5000 + (jackY - 12000) * 10000 / 24000));
        press('5');
        untilState(b, new int[] {8});
        down('5');
        while(getInt(b, "state") == 8 && getInt(b, "holdTimer") < power) midlet.tick(30);
        power = getInt(b, "holdTimer");
        up('5');
        untilState(b, new int[] {9});
        for(int i = 0; i < 2000; i++)
        {
            int t = getInt(b, "holdTimer");
            if(Math.abs((t > 10000 ? 20000 - t : t) - side) < 200) break;
            midlet.tick(30);
        }
        press('5');
        untilState(b, new int[] {7});
        int x = ((int[])get(b, "posX"))[ball];
        return x > 0 ? Math.max(5, x / power) : ratio;
    }
}
