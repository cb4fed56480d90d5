import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The device services: the screen of the running canvas, the text table, keys, the match's soft
 * keys, sound and storage. DCJack hands in its canvas with setCanvas.
 */
public final class Platform
{
    private static Canvas canvas;
    private static Hashtable texts;
    private static Dialog dialog = new Dialog();
    private static int soundMode = 3;
    private static int vibrationMode = 3;
    private static Player music;
    public static boolean saving;

    // The match's soft keys: a command, its text id, its icon, its position (0 left, 2 right), and
    // whether it shows: setSlot registers it hidden, showSlot shows it, hideSlots hides them all.
    private static int slotCount;
    private static int[] slotCommand = new int[8];
    private static int[] slotText = new int[8];
    private static Image[] slotIcon = new Image[8];
    private static int[] slotPosition = new int[8];
    private static boolean[] slotShown = new boolean[8];

    static void setCanvas(Canvas c)
    {
        canvas = c;
    }

    public static int getWidth()
    {
        return canvas.getWidth();
    }

    public static int getHeight()
    {
        return canvas.getHeight();
    }

    public static int getBarHeight()
    {
        return 20;
    }

    public static void flush()
    {
        canvas.repaint();
    }

    public static String getText(int id)
    {
        if(texts == null) texts = readTable("/text.txt");
        String s = (String)texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    /** Reads a resource of lines "id rest", with the id in decimal or 0x hex. */
    static Hashtable readTable(String name)
    {
        Hashtable table = new Hashtable();
        Vector lines = readLines(name);
        for(int i = 0; i < lines.size(); i++)
        {
            String line = (String)lines.elementAt(i);
            int space = line.indexOf(' ');
            table.put(new Integer(number(line.substring(0, space))), line.substring(space + 1));
        }
        return table;
    }

    /** The lines of a text resource, less blank lines and comments (#). */
    static Vector readLines(String name)
    {
        Vector lines = new Vector();
        try
        {
            InputStream in = Platform.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for(int c = in.read(); c != -1; c = in.read()) bytes.write(c);
            in.close();
            String[] all = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
            for(int i = 0; i < all.length; i++)
            {
                String line = all[i].trim();
                if(line.length() > 0 && !line.startsWith("#")) lines.addElement(line);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return lines;
    }

    /** A number written in decimal, or in hex after 0x. */
    static int number(String s)
    {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    static String[] split(String s, char separator)
    {
        Vector words = new Vector();
        for(int start = 0, end; start <= s.length(); start = end + 1)
        {
            if((end = s.indexOf(separator, start)) < 0) end = s.length();
            if(end > start) words.addElement(s.substring(start, end));
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    public static String format(String pattern, String[] args)
    {
        for(int i = 0; i < args.length; i++)
        {
            String key = "{" + i + "}";
            int at;
            while((at = pattern.indexOf(key)) >= 0) pattern = pattern.substring(0, at) + args[i] + pattern.substring(at + key.length());
        }
        return pattern;
    }

    public static String getLocale()
    {
        String locale = System.getProperty("microedition.locale");
        return locale == null || locale.length() < 2 ? "en" : locale.substring(0, 2);
    }

    /** The keypad code of a key: digits as they are, the direction keys and fire as 2, 8, 4, 6, 5. */
    public static int getKeyAction(int key)
    {
        if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) return key;
        int action = 0;
        try
        {
            action = canvas.getGameAction(key);
        }
        catch(IllegalArgumentException e) { }
        switch(action)
        {
        case Canvas.UP:
            return Canvas.KEY_NUM2;
        case Canvas.DOWN:
            return Canvas.KEY_NUM8;
        case Canvas.LEFT:
            return Canvas.KEY_NUM4;
        case Canvas.RIGHT:
            return Canvas.KEY_NUM6;
        case Canvas.FIRE:
            return Canvas.KEY_NUM5;
        }
        return key;
    }

    /** The digit a key stands for, or -1. */
    public static int keyType(int key)
    {
        return key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 ? key - Canvas.KEY_NUM0 : -1;
    }

    public static void setSlot(int command, int textId, Image icon, int position)
    {
        int i = 0;
        while(i < slotCount && slotCommand[i] != command) i++;
        if(i == slotCount) slotCount++;
        slotCommand[i] = command;
        slotText[i] = textId;
        slotIcon[i] = icon;
        slotPosition[i] = position;
        slotShown[i] = false;
    }

    public static void hideSlots()
    {
        for(int i = 0; i < slotCount; i++) slotShown[i] = false;
    }

    /** Shows the command again after hideSlots. n is the soft-key page; this device has one. */
    public static void showSlot(int command, int n)
    {
        for(int i = 0; i < slotCount; i++)
            if(slotCommand[i] == command) slotShown[i] = true;
    }

    /** The shown slot at a position, or -1: DCJack draws it and turns its key into a command. */
    static int getSlot(int position)
    {
        for(int i = slotCount - 1; i >= 0; i--)
            if(slotShown[i] && slotPosition[i] == position) return i;
        return -1;
    }

    static int getSlotCommand(int slot)
    {
        return slotCommand[slot];
    }

    static String getSlotText(int slot)
    {
        return getText(slotText[slot]);
    }

    static Image getSlotIcon(int slot)
    {
        return slotIcon[slot];
    }

    public static Image loadImage(int id)
    {
        return Sprite.loadImage(id, 0, 0);
    }

    public static void setSoundMode(int mode)
    {
        soundMode = mode;
        if(mode == 0) stopMusic();
    }

    public static void setVibrationMode(int mode)
    {
        vibrationMode = mode;
    }

    /** Starts the menu music: sound id, played n times, 0 for a loop. */
    public static void playMusic(int id, int n)
    {
        stopMusic();
        music = play(id, n);
    }

    public static void stopMusic()
    {
        if(music == null) return;
        try
        {
            music.stop();
        }
        catch(Exception e) { }
        music.close();
        music = null;
    }

    public static void playSound(int id, int n)
    {
        play(id, n);
        if(vibrationMode != 0) Display.getDisplay(DCJack.getInstance()).vibrate(100);
    }

    private static Player play(int id, int n)
    {
        if(soundMode == 0) return null;
        try
        {
            Player player = Manager.createPlayer(Platform.class.getResourceAsStream("/" + Integer.toHexString(id) + ".wav"), "audio/x-wav");
            player.setLoopCount(n == 0 ? -1 : n);
            player.start();
            return player;
        }
        catch(Throwable e)
        {
            // No audio device: the game goes on silent.
            return null;
        }
    }

    public static void setSaving(boolean on)
    {
        saving = on;
    }

    public static void save(String name, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if(store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static byte[] load(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /** A setting of the device, from the application's attributes "Setting-n"; null when unset. */
    public static String getRecord(int n)
    {
        return DCJack.getInstance().getAppProperty("Setting-" + n);
    }

    /** The device's default best score, setting 7. */
    public static int getDefaultScore()
    {
        return Integer.parseInt(getRecord(7).trim());
    }

    public static Dialog getDialog()
    {
        return dialog;
    }
}
