import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture described in the resource /sprites.txt. Its data, as shorts: width, height,
 * origin x and y, colour (high and low half), the number of sequences, then each sequence: its
 * number of frames, and each frame: its time in ms, its number of parts, and five shorts a part
 * (module, x, y, w, h), placed from the origin. Module 0 is a filled box, 1 an outlined box and 2 a
 * place that is not drawn.
 */
public final class Sprite
{
    private static Hashtable table;
    private short[] data;
    private boolean loops;
    private int sequence;
    private int sequenceStart;
    private int time;
    private int frameIndex;

    public Sprite(short[] data, boolean loops)
    {
        this.data = data;
        this.loops = loops;
        setSequence(0);
    }

    /** The data of a sprite id, read from the line of /sprites.txt that names it. */
    public static short[] loadResource(int id)
    {
        if(table == null) table = Platform.readTable("/sprites.txt");
        String line = (String)table.get(new Integer(id));
        Vector values = new Vector();
        String[] words = Platform.split(line, ' ');
        for(int i = 0; i < 4; i++) values.addElement(new Integer(Platform.number(words[i])));
        int colour = Platform.number(words[4]);
        values.addElement(new Integer(colour >> 16));
        values.addElement(new Integer(colour & 0xffff));
        // With no sequence written, the sprite is one box over its whole size.
        String box = "1000:0," + (-Integer.parseInt(words[2])) + "," + (-Integer.parseInt(words[3])) + "," + words[0] + "," + words[1];
        Vector sequences = new Vector();
        for(int i = 5; i < words.length; i++)
        {
            // "xN" repeats the last sequence until there are N.
            if(words[i].startsWith("x"))
                while(sequences.size() < Integer.parseInt(words[i].substring(1))) sequences.addElement(sequences.isEmpty() ? box : sequences.lastElement());
            else
                sequences.addElement(words[i]);
        }
        if(sequences.isEmpty()) sequences.addElement(box);
        values.addElement(new Integer(sequences.size()));
        for(int i = 0; i < sequences.size(); i++)
        {
            String[] frames = Platform.split((String)sequences.elementAt(i), '/');
            values.addElement(new Integer(frames.length));
            for(int j = 0; j < frames.length; j++)
            {
                int colon = frames[j].indexOf(':');
                String[] parts = Platform.split(frames[j].substring(colon + 1), ';');
                values.addElement(new Integer(Platform.number(frames[j].substring(0, colon))));
                values.addElement(new Integer(parts.length));
                for(int k = 0; k < parts.length; k++)
                {
                    String[] numbers = Platform.split(parts[k], ',');
                    for(int n = 0; n < 5; n++) values.addElement(new Integer(Platform.number(numbers[n])));
                }
            }
        }
        short[] result = new short[values.size()];
        for(int i = 0; i < result.length; i++) result[i] = (short)((Integer)values.elementAt(i)).intValue();
        return result;
    }

    /** One frame of a sprite as a picture, with the sprite's origin at its place. */
    public static Image loadImage(int id, int sequence, int frame)
    {
        Sprite sprite = new Sprite(loadResource(id), false);
        sprite.setSequence(sequence);
        for(int i = 0; i < frame; i++) sprite.time += sprite.data[sprite.frameStart(i)];
        sprite.findFrame();
        Image image = Image.createImage(sprite.getWidth(), sprite.getHeight());
        sprite.draw(image.getGraphics(), sprite.getOriginX(), sprite.getOriginY());
        return image;
    }

    public void draw(Graphics g, int x, int y)
    {
        g.setColor((data[4] & 0xffff) << 16 | (data[5] & 0xffff));
        int at = frameIndex + 1;
        for(int i = 0; i < data[frameIndex]; i++, at += 5)
        {
            if(data[at] == 0) g.fillRect(x + data[at + 1], y + data[at + 2], data[at + 3], data[at + 4]);
            else
            if(data[at] == 1) g.drawRect(x + data[at + 1], y + data[at + 2], data[at + 3] - 1, data[at + 4] - 1);
        }
    }

    public int getWidth()
    {
        return data[0];
    }

    public int getHeight()
    {
        return data[1];
    }

    public int getOriginX()
    {
        return data[2];
    }

    public int getOriginY()
    {
        return data[3];
    }

    public void setSequence(int n)
    {
        if(sequenceStart != 0 && n == sequence) return;
        sequence = n;
        sequenceStart = 7;
        for(int i = 0; i < n; i++) sequenceStart = frameStart(data[sequenceStart]);
        time = 0;
        findFrame();
    }

    /** The index where frame f of the current sequence starts (its time), or the next sequence when f is past the last. */
    private int frameStart(int f)
    {
        int at = sequenceStart + 1;
        for(int i = 0; i < f; i++) at += 2 + 5 * data[at + 1];
        return at;
    }

    public void setFrameIndex(int ms)
    {
        time = ms;
        findFrame();
    }

    public void advance(int ms)
    {
        time += ms;
        findFrame();
    }

    /** Finds the frame at time; a looping sprite wraps, another stops at its last frame. */
    private void findFrame()
    {
        int frames = data[sequenceStart];
        int total = 0;
        for(int i = 0; i < frames; i++) total += data[frameStart(i)];
        if(loops) time %= total;
        int t = time;
        int f = 0;
        while(f < frames - 1 && t >= data[frameStart(f)]) t -= data[frameStart(f++)];
        frameIndex = frameStart(f) + 1;
    }

    public short[] getSequenceData()
    {
        return data;
    }

    /** The index of the current frame's part count in getSequenceData. */
    public int getSequenceIndex()
    {
        return frameIndex;
    }

    public void dispose()
    {
        data = null;
    }
}
