/*
 * Checks that career progress is stored where a newly built JackGame reads it back, and that
 * holding the left key moves the match view, located by scanning a drawn frame for the jack's
 * colour.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Platform's storage and keys, through JackGame and JackBoard. */
public class PlatformTest extends Harness
{
    @Test
    public void progressIsReadBackByANewJackGame() throws Exception
    {
        toCareerLevels(false);
        winCareerMatch("Park (no wins yet)");
        press('5');
        until(18);
        TextLabel label = new TextLabel(Font.getDefaultFont(), 0, -1);
        // A second JackGame, built after the win, takes its labels from the stored progress: Park
        // shows its win and the career menu offers Continue.
        JackGame next = new JackGame(midlet, label, label, label);
        assertEquals("Park (1 win)", next.filterLabel(4, 104, "Park"));
        assertEquals("Beach (no wins yet)", next.filterLabel(4, 105, "Beach"));
        assertEquals("Continue", next.filterLabel(3, 100, ""));
    }

    /** The x of the jack on the screen: its yellow on the court. */
    private static int jackX(Image image)
    {
        // Scans columns left to right over rows 240 to 299 and answers the first x with the jack's
        // yellow, or -1.
        for(int x = 0; x < 240; x++)
            for(int y = 240; y < 300; y++)
                if(pixel(image, x, y) == 0xffff40) return x;
        return -1;
    }

    @Test
    public void leftKeyPansTheMatch() throws Exception
    {
        toCareerLevels(false);
        JackBoard b = startLevel("Park (no wins yet)");
        run(1500);
        int before = jackX(draw());
        assertTrue(before > 0);
        // Holding '4' for 300 ms shifts the drawn jack more than 5 pixels right.
        down('4');
        run(300);
        up('4');
        run(60);
        assertTrue(before + " then " + jackX(draw()), jackX(draw()) > before + 5);
    }
}
