/*
 * Checks Menu through the real screens: locked and completed levels in the level select, and the
 * results item's text wrapping into lines.
 */
import javax.microedition.lcdui.Font;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The Menu widget as the engine, JackGame and JackBoard drive it. */
public class MenuTest extends Harness
{
    @Test
    public void levelListPassesOverALockedLevel() throws Exception
    {
        set(midlet.game, "unlocked", new int[] {1, 0, 1, 0});
        // Unlocked is set before the level select is built, so its list shows Park and Square
        // open.
        toCareerLevels(false);
        assertEquals("Park (no wins yet)|Locked|Square (no wins yet)|Locked|", texts());
        // Down ('8') passes over the locked Beach to Square, right ('6') leaves the selection
        // alone, and up ('2') goes back to Park.
        press('8');
        assertEquals("Square (no wins yet)", selectedText());
        press('6');
        assertEquals("Square (no wins yet)", selectedText());
        press('2');
        assertEquals("Park (no wins yet)", selectedText());
    }

    @Test
    public void completedLevelsCannotBeChosen() throws Exception
    {
        set(midlet.game, "scores", new int[] {3, 3, 3, 3});
        set(midlet.game, "unlocked", new int[] {1, 1, 1, 1});
        toCareerLevels(false);
        assertEquals("Completed|Completed|Completed|Completed|", texts());
        // Fire on a Completed level leaves the engine on the level select.
        press('5');
        run(300);
        assertEquals(4, midlet.screen);
    }

    @Test
    public void resultsShowTheScoreAndBonusOnSeparateLines() throws Exception
    {
        toCareerLevels(true);
        JackBoard b = startLevel("Park (no wins yet)");
        press('1');
        untilState(b, new int[] {12});
        Menu results = (Menu)get(b, "menu");
        String text = ((Menu.Item)results.items.elementAt(0)).text;
        // At the screen's 240 width in the small font, the results text wraps into a score line
        // and a bonus line.
        String[] lines = Menu.wrapText(text, Font.getFont(0, 0, Font.SIZE_SMALL), 240);
        assertEquals(2, lines.length);
        assertEquals("4 - 0", lines[0]);
        assertEquals("Bonus: 0", lines[1]);
    }
}
