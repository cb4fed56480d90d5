import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sprites read from the placeholder art, as JackGame draws them. */
public class SpriteTest extends Harness
{
    @Test
    public void levelDigitIsDrawnWhereItsCellSays()
    {
        toCareerLevels(false);
        // Level 0's cell (0x10016) puts the digit at part 0, (44, -40) from the screen centre,
        // and the digit for no wins (0x10023, origin 6, 7) is a white outline 12 by 14 from there.
        Image image = draw();
        assertEquals(0xffffff, pixel(image, 120 + 44, 160 - 40 + 5));
        assertEquals(0xffffff, pixel(image, 120 + 44 + 11, 160 - 40 + 5));
        assertTrue(pixel(image, 120 + 44 + 5, 160 - 40 + 5) != 0xffffff);
    }
}
