import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and text-panel widget: a title and a list of items, each with an id, a text and a
 * command, or an option with choices. Modes: 0 a list, 1 a text page, 2 a bottom panel in a box, 3
 * a level list that shows the chosen item low on the screen. Texts break at the width and at the two
 * characters \n.
 */
public final class Menu
{
    public int width;
    public int height;
    public int focus = 1;
    public int selectedIndex;
    private int mode;
    private int requestedHeight;
    private String title;
    private int titleGap;
    private int margin = 4;
    private int lineGap = 1;
    private int itemGap = 4;
    private int scroll;
    private int colour = 0xffffff;
    private int selectedColour = 0xffff00;
    private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Vector items = new Vector();
    private static int heldMove;
    private static int heldTime;

    static final class Item
    {
        int id;
        int lines;
        String text;
        int command = -1;
        String[] choices;
        int choice;
        boolean locked;
        int colour = -1;
        int selectedColour = -1;
    }

    /** Sets the spacing: the margin inside the edge, the gap between lines and between items. */
    public void setSpacing(int margin, int lineGap, int itemGap)
    {
        this.margin = margin;
        this.lineGap = lineGap;
        this.itemGap = itemGap;
    }

    /** Section 0 is the title, section 1 the items. */
    public void clearSection(int section)
    {
        if(section == 0)
        {
            title = null;
        } else
        {
            items.removeAllElements();
            selectedIndex = 0;
            scroll = 0;
        }
    }

    /** The title, with blank lines under it. No caller hands in a picture: the art is placeholders. */
    public void setTitle(String text, Image image, int gap)
    {
        title = text;
        titleGap = gap;
    }

    /** Adds an item that takes at least lines lines. No caller hands in pictures. */
    public void addItem(int id, int lines, String text, Image[] images, int command)
    {
        Item item = new Item();
        item.id = id;
        item.lines = lines;
        item.text = text;
        item.command = command;
        items.addElement(item);
    }

    /** Adds an option item with its choices, shown between the marks < and >. */
    public void setDetails(int id, String text, Image[] left, String[] choices, Image[] right, int choice)
    {
        addItem(id, 1, text, null, -1);
        Item item = (Item)items.lastElement();
        item.choices = choices;
        item.choice = choice;
    }

    private Item find(int id)
    {
        for(int i = 0; i < items.size(); i++)
            if(((Item)items.elementAt(i)).id == id) return (Item)items.elementAt(i);
        return null;
    }

    public void setOption(int id, int choice)
    {
        find(id).choice = choice;
    }

    public int getSelection(int id)
    {
        return find(id).choice;
    }

    /** Puts the cursor on the item with this id. */
    public void setSelected(int id)
    {
        for(int i = 0; i < items.size(); i++)
            if(((Item)items.elementAt(i)).id == id) selectedIndex = i;
    }

    /** Places the cursor on the item at index of section 1; section 0, the title, holds no cursor. */
    public void setPosition(int section, int index)
    {
        if(section == 1) selectedIndex = index;
    }

    /** 1 marks an item that cannot be chosen: the cursor passes over it. */
    public void setLocked(int id, int flag)
    {
        find(id).locked = flag != 0;
    }

    public void setItemColors(int id, int colour, int selectedColour)
    {
        Item item = find(id);
        item.colour = colour;
        item.selectedColour = selectedColour;
    }

    public void setColors(int colour, int selectedColour)
    {
        this.colour = colour;
        this.selectedColour = selectedColour;
    }

    public void setFonts(Font title, Font item, Font selected)
    {
        titleFont = title;
        itemFont = item;
        selectedFont = selected;
    }

    public void setSize(int w, int h)
    {
        width = w;
        requestedHeight = h;
        refresh();
    }

    public void setMode(int n)
    {
        mode = n;
    }

    /** Lays the menu out again: a bottom panel shrinks to its text, and the cursor leaves a locked item. */
    public void refresh()
    {
        height = requestedHeight;
        if(mode == 2) height = Math.min(requestedHeight, contentHeight());
        if(selected() != null && selected().locked) move(1);
        if(selected() != null && selected().locked) move(-1);
    }

    private Item selected()
    {
        return selectedIndex < items.size() ? (Item)items.elementAt(selectedIndex) : null;
    }

    private int contentHeight()
    {
        int h = 2 * margin + titleHeight();
        for(int i = 0; i < items.size(); i++) h += itemLines(i).length * (itemFont.getHeight() + lineGap) + itemGap;
        return h;
    }

    private int titleHeight()
    {
        if(title == null) return 0;
        return (wrapText(title, titleFont, width - 2 * margin).length + titleGap) * (titleFont.getHeight() + lineGap);
    }

    private String[] itemLines(int i)
    {
        Item item = (Item)items.elementAt(i);
        String text = item.choices == null ? item.text : item.text + " < " + item.choices[item.choice] + " >";
        String[] lines = wrapText(text, itemFont, width - 2 * margin);
        if(lines.length >= item.lines) return lines;
        String[] padded = new String[item.lines];
        for(int j = 0; j < padded.length; j++) padded[j] = j < lines.length ? lines[j] : "";
        return padded;
    }

    /** Moves the cursor to the next item in dir that can be chosen; it stays where there is none. */
    private void move(int dir)
    {
        for(int i = selectedIndex + dir; i >= 0 && i < items.size(); i += dir)
            if(!((Item)items.elementAt(i)).locked)
            {
                selectedIndex = i;
                return;
            }
    }

    /** Repeats the held up or down key every 150 ms after the first 300. */
    public void update(int ms)
    {
        if(heldMove == 0) return;
        heldTime += ms;
        while(heldTime >= 300)
        {
            heldTime -= 150;
            step(heldMove);
        }
    }

    private void step(int dir)
    {
        int lines = 0;
        for(int i = 0; i < items.size(); i++) lines += itemLines(i).length;
        if(mode == 1) scroll = Math.max(0, Math.min(lines - 1, scroll + dir));
        else
            move(dir);
    }

    /**
     * Key type 0 press, 1 release. Up and down move (a text page scrolls), left and right change an
     * option (the level list moves), fire chooses. Answers 1 when an item is chosen, 2 when an option
     * changed, 3 on fire where nothing can be chosen, else 0.
     */
    public int handleKey(int key, int type)
    {
        int action = Platform.getKeyAction(key);
        int dir = action == Canvas.KEY_NUM2 ? -1 : action == Canvas.KEY_NUM8 ? 1 : 0;
        if(type == 1)
        {
            reset();
            return 0;
        }
        if(type != 0) return 0;
        Item item = selected();
        if(dir != 0)
        {
            heldMove = dir;
            heldTime = 0;
            step(dir);
        } else
        if(action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6 || action == Canvas.KEY_NUM5 && item != null && item.choices != null && !item.locked)
        {
            dir = action == Canvas.KEY_NUM4 ? -1 : 1;
            if(item != null && item.choices != null && !item.locked)
            {
                item.choice = (item.choice + dir + item.choices.length) % item.choices.length;
                return 2;
            }
            if(mode == 3) move(dir);
        } else
        if(action == Canvas.KEY_NUM5) return item != null && !item.locked ? 1 : 3;
        return 0;
    }

    /** Drops the held key. */
    public static void reset()
    {
        heldMove = 0;
        heldTime = 0;
    }

    public void draw(Graphics g, int x, int y)
    {
        if(mode == 1 || mode == 2) drawBox(g, x, y, width, height, 0x203040);
        int cx = x + width / 2;
        int top = y + margin;
        if(title != null)
        {
            String[] lines = wrapText(title, titleFont, width - 2 * margin);
            g.setFont(titleFont);
            g.setColor(colour);
            for(int i = 0; i < lines.length; i++) g.drawString(lines[i], cx, top + i * (titleFont.getHeight() + lineGap), Graphics.HCENTER | Graphics.TOP);
        }
        top += titleHeight();
        int lineHeight = itemFont.getHeight() + lineGap;
        if(mode == 3)
        {
            // The chosen item alone, low on the screen, with marks where the cursor can move.
            if(selected() == null) return;
            String[] lines = itemLines(selectedIndex);
            int at = y + height - margin - (lines.length + 1) * lineHeight;
            drawLines(g, lines, selectedIndex, cx, at);
            if(items.size() < 2) return;
            g.setColor(colour);
            g.drawString("<", x + margin, at, Graphics.LEFT | Graphics.TOP);
            g.drawString(">", x + width - margin, at, Graphics.RIGHT | Graphics.TOP);
            return;
        }
        g.setClip(x, top, width, y + height - top);
        int line = -scroll;
        for(int i = 0; i < items.size(); i++)
        {
            String[] lines = itemLines(i);
            Item item = (Item)items.elementAt(i);
            int at = top + line * lineHeight + i * itemGap;
            // The cursor's frame; with focus the chosen item also takes its highlight colour and font.
            if(mode != 1 && i == selectedIndex && !item.locked)
            {
                g.setColor(item.selectedColour != -1 ? item.selectedColour : selectedColour);
                g.drawRect(x + margin, at - 1, width - 2 * margin - 1, lines.length * lineHeight);
            }
            drawLines(g, lines, i, mode == 1 ? x + margin : cx, at);
            line += lines.length;
        }
        g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
    }

    private void drawLines(Graphics g, String[] lines, int i, int x, int y)
    {
        Item item = (Item)items.elementAt(i);
        boolean chosen = focus != 0 && i == selectedIndex && !item.locked;
        int c = chosen ? (item.selectedColour != -1 ? item.selectedColour : selectedColour) : (item.colour != -1 ? item.colour : colour);
        g.setColor(c);
        g.setFont(chosen ? selectedFont : itemFont);
        for(int j = 0; j < lines.length; j++) g.drawString(lines[j], x, y + j * (itemFont.getHeight() + lineGap), (mode == 1 ? Graphics.LEFT : Graphics.HCENTER) | Graphics.TOP);
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h, int colour)
    {
        g.setColor(colour);
        g.fillRect(x, y, w, h);
        g.setColor((colour >> 1) & 0x7f7f7f);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Breaks text into lines that fit width, and at the two characters \n. */
    public static String[] wrapText(String text, Font font, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        while(start <= text.length())
        {
            int end = text.indexOf("\\n", start);
            if(end < 0) end = text.length();
            String part = text.substring(start, end);
            while(font.stringWidth(part) > width && part.indexOf(' ') > 0)
            {
                int cut = part.indexOf(' ');
                for(int next; (next = part.indexOf(' ', cut + 1)) > 0 && font.stringWidth(part.substring(0, next)) <= width; ) cut = next;
                lines.addElement(part.substring(0, cut));
                part = part.substring(cut + 1);
            }
            lines.addElement(part);
            start = end + 2;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
