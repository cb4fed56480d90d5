import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and its screen engine. It runs the screens of the menu script /menus.txt through
 * JackGame: loading with updateStep, menus built through JackGame's menu callbacks, ticks, keys,
 * drawing, and the links from one screen to the next.
 */
public final class DCJack extends MIDlet implements Runnable
{
    private static DCJack instance;
    JackGame game;
    Canvas canvas;
    private boolean running;
    private Hashtable screens;
    private Hashtable built = new Hashtable();
    int screen = -1;
    int loading = 128;
    Menu menu;

    /** A screen of the script, or one of its items. Links are pairs of a branch (-1 for none) and a target. */
    static final class Entry
    {
        int id;
        int text = -1;
        int command = -1;
        int[] links = {};
        int[] choices;
        boolean isMenu;
        int title = -1;
        int[] back = {};
        int backCommand = -1;
        int[] events = {};
        Vector items = new Vector();
    }

    public static DCJack getInstance()
    {
        return instance;
    }

    protected void startApp()
    {
        if(game == null)
        {
            instance = this;
            screens = readScript();
            canvas = new Screen();
            canvas.setFullScreenMode(true);
            Platform.setCanvas(canvas);
            try
            {
                Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                game = new JackGame(this, new TextLabel(large, 0xffffff, 0), new TextLabel(large, 0xffffff, 0), new TextLabel(small, 0xffffff, 0));
            }
            catch(IOException e)
            {
                throw new RuntimeException(e.toString());
            }
        }
        Display.getDisplay(this).setCurrent(canvas);
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp()
    {
        running = false;
        synchronized(this)
        {
            game.onPause();
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while(running)
        {
            long now = System.currentTimeMillis();
            tick((int)(now - last));
            last = now;
            canvas.repaint();
            try
            {
                Thread.sleep(40);
            }
            catch(InterruptedException e) { }
        }
    }

    /** One tick of ms milliseconds: a loading step, or the screen's tick and its answer. */
    synchronized void tick(int ms)
    {
        if(loading != -1)
        {
            if(game.updateStep(loading)) enter(loading);
        } else
        {
            if(menu != null) menu.update(ms);
            int answer = game.handleKey(screen, ms);
            Entry s = (Entry)screens.get(new Integer(screen));
            if(answer == -2) follow(s.links, s.command);
            else
            if(answer >= 0)
                for(int i = 0; i < s.events.length; i += 2)
                    if(s.events[i] == answer) go(s.events[i + 1]);
        }
        if(Settings.getInstance().exitRequested)
        {
            running = false;
            notifyDestroyed();
        }
    }

    private void go(int target)
    {
        loading = target;
    }

    /** Runs a command, then goes to the first target whose branch holds. */
    private void follow(int[] links, int command)
    {
        if(command != -1) game.handleCommand(command);
        for(int i = 0; i < links.length; i += 2)
            if(links[i] == -1 || game.checkCondition(links[i]))
            {
                go(links[i + 1]);
                return;
            }
    }

    private void enter(int id)
    {
        Entry s = (Entry)screens.get(new Integer(id));
        Menu m = null;
        if(s.isMenu)
        {
            // A menu that JackGame had loaded is kept until it unloads it; any other is built anew.
            m = (Menu)built.get(new Integer(id));
            if(m == null) m = build(id, s);
            game.setupMenu(id, m, 2);
            game.setupMenu(id, m, 3);
        }
        int previous = screen;
        screen = id;
        loading = -1;
        menu = m;
        game.onStateChange(previous, id, m);
    }

    /** Builds a menu screen's Menu and keeps it until unloadItem. */
    public void loadItem(int id)
    {
        Entry s = (Entry)screens.get(new Integer(id));
        if(s != null && s.isMenu && built.get(new Integer(id)) == null) built.put(new Integer(id), build(id, s));
    }

    /** Builds a screen's Menu through JackGame's menu callbacks. */
    private Menu build(int id, Entry s)
    {
        Menu m = new Menu();
        game.setMoveItem(m, 4, 1, 4);
        String text;
        if(s.title != -1 && (text = game.filterLabel(id, s.title, Platform.getText(s.title))) != null) game.placeItem(id, m, text, null, 1);
        for(int i = 0; i < s.items.size(); i++)
        {
            Entry item = (Entry)s.items.elementAt(i);
            if((text = game.filterLabel(id, item.text, Platform.getText(item.text))) == null) continue;
            int count = m.items.size();
            if(item.choices == null) game.setItemImages(id, m, item.id, 1, text, null, item.command);
            else
            {
                String[] choices = new String[item.choices.length];
                for(int j = 0; j < choices.length; j++) choices[j] = Platform.getText(item.choices[j]);
                game.setItemDetails(id, m, item.id, text, null, choices, null, 0);
            }
            // An item with nothing to do is a text: the cursor passes over it.
            if(m.items.size() > count && item.command == -1 && item.links.length == 0) m.setLocked(item.id, 1);
        }
        int w = Platform.getWidth();
        int h = Platform.getHeight() - Platform.getBarHeight();
        if(game.getButtonPosition(id) != null) m.setSize(w - (w >> 3), h >> 1);
        else
            m.setSize(w, h);
        game.setupMenu(id, m, 1);
        m.refresh();
        game.moveItem(m, 1, m.selectedIndex);
        return m;
    }

    public void unloadItem(int id)
    {
        built.remove(new Integer(id));
    }

    /** The loading screen: an optional background and caption, and a bar filled to percent. */
    public void drawFrame(Graphics g, String s, int percent, boolean background)
    {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        if(background) Menu.drawBox(g, 0, 0, w, h, 0x24a4d4);
        int bw = w * 3 / 4;
        int x = (w - bw) / 2;
        int y = h * 3 / 4;
        g.setColor(0xffffff);
        if(s != null) g.drawString(s, w / 2, y - 4, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawRect(x, y, bw, 8);
        g.fillRect(x + 2, y + 2, (bw - 3) * Math.min(percent, 100) / 100, 5);
    }

    synchronized void key(int code, int action)
    {
        if(loading != -1)
        {
            game.handleInput(-1, code, action);
            return;
        }
        Entry s = (Entry)screens.get(new Integer(screen));
        boolean soft = code == -6 || code == -7;
        if(menu == null && soft)
        {
            // The match's soft keys carry the command that Platform shows at that place.
            int slot = Platform.getSlot(code == -6 ? 0 : 2);
            if(slot != -1 && action == 0) game.handleInput(screen, Platform.getSlotCommand(slot), 3);
            return;
        }
        game.handleInput(screen, code, action);
        if(menu == null) return;
        if(code == -7)
        {
            if(action == 0) follow(s.back, s.backCommand);
            return;
        }
        int answer = menu.handleKey(code == -6 ? Canvas.KEY_NUM5 : code, action);
        if(answer == 3) follow(s.links, s.command);
        if(answer != 1 && answer != 2) return;
        // The chosen item runs the command it was built with, then its links; an option runs its command.
        Menu.Item chosen = (Menu.Item)menu.items.elementAt(menu.selectedIndex);
        for(int i = 0; i < s.items.size(); i++)
        {
            Entry item = (Entry)s.items.elementAt(i);
            if(item.id != chosen.id) continue;
            if(answer == 1) follow(item.links, chosen.command);
            else
                game.handleCommand(item.command);
        }
    }

    synchronized void paint(Graphics g)
    {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        if(loading != -1)
        {
            game.drawScene(-1, g);
            return;
        }
        if(menu != null) game.drawScreen(screen, g, menu);
        game.drawScene(screen, g);
        int[] mark = game.getButtonPosition(screen);
        if(mark != null && menu != null)
        {
            g.setColor(0xffffff);
            g.fillTriangle(mark[0] - 6, mark[1] - 6, mark[0] - 6, mark[1] + 6, mark[0] + 4, mark[1]);
        }
        int bar = Platform.getBarHeight();
        g.setColor(0);
        g.fillRect(0, h - bar, w, bar);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        Entry s = (Entry)screens.get(new Integer(screen));
        if(menu != null)
        {
            g.drawString(Platform.getText(21), 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
            if(s.back.length > 0) g.drawString(Platform.getText(23), w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
        } else
            for(int position = 0; position <= 2; position += 2)
            {
                int slot = Platform.getSlot(position);
                if(slot == -1) continue;
                int x = position == 0 ? 2 : w - 2;
                int anchor = (position == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM;
                if(Platform.getSlotIcon(slot) != null) g.drawImage(Platform.getSlotIcon(slot), x, h - 2, anchor);
                else
                    g.drawString(Platform.getSlotText(slot), x, h - 2, anchor);
            }
        if(Platform.saving) g.fillRect(w / 2 - 2, h - bar / 2 - 2, 4, 4);
    }

    /**
     * Reads /menus.txt: "screen id menu|game" lines with key=value words (next, back, run,
     * backrun, on), each followed by its "title textId" and "item id textId" lines with cmd,
     * go and opt. Links (next, back, go, on) are "branch:target" or a plain target, comma separated.
     */
    private static Hashtable readScript()
    {
        Hashtable result = new Hashtable();
        Vector lines = Platform.readLines("/menus.txt");
        Entry s = null;
        for(int i = 0; i < lines.size(); i++)
        {
            String[] words = Platform.split((String)lines.elementAt(i), ' ');
            Entry e = new Entry();
            e.id = Platform.number(words[1]);
            if(words[0].equals("screen"))
            {
                s = e;
                e.isMenu = words[2].equals("menu");
                result.put(new Integer(e.id), e);
            } else
            if(words[0].equals("title"))
            {
                s.title = e.id;
                continue;
            } else
            {
                e.text = Platform.number(words[2]);
                s.items.addElement(e);
            }
            for(int j = 3; j < words.length; j++)
            {
                String key = words[j].substring(0, words[j].indexOf('='));
                String value = words[j].substring(key.length() + 1);
                int[] values = numbers(value, key.equals("go") || key.equals("next") || key.equals("back") || key.equals("on"));
                if(key.equals("cmd") || key.equals("run")) e.command = values[0];
                else
                if(key.equals("backrun")) e.backCommand = values[0];
                else
                if(key.equals("go") || key.equals("next")) e.links = values;
                else
                if(key.equals("back")) e.back = values;
                else
                if(key.equals("on")) e.events = values;
                else
                if(key.equals("opt")) e.choices = values;
            }
        }
        return result;
    }

    /** Comma-separated numbers; as links, each gives a branch and a target, the branch -1 when none is written. */
    private static int[] numbers(String s, boolean links)
    {
        String[] parts = Platform.split(s, ',');
        Vector values = new Vector();
        for(int i = 0; i < parts.length; i++)
        {
            int colon = parts[i].indexOf(':');
            if(links) values.addElement(new Integer(colon < 0 ? -1 : Platform.number(parts[i].substring(0, colon))));
            values.addElement(new Integer(Platform.number(parts[i].substring(colon + 1))));
        }
        int[] result = new int[values.size()];
        for(int i = 0; i < result.length; i++) result[i] = ((Integer)values.elementAt(i)).intValue();
        return result;
    }

    /** The full-screen canvas: it draws through the engine and hands it every key. */
    final class Screen extends Canvas
    {
        protected void paint(Graphics g)
        {
            DCJack.this.paint(g);
        }

        protected void keyPressed(int code)
        {
            key(code, 0);
        }

        protected void keyReleased(int code)
        {
            key(code, 1);
        }

        protected void keyRepeated(int code)
        {
            key(code, 2);
        }

        protected void hideNotify()
        {
            synchronized(DCJack.this)
            {
                game.requestBack();
            }
        }
    }
}
