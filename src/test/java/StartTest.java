/*
 * Drives the game from its start through the harness, with menu choices, key presses and waits on
 * screen states. Each test then checks the listed menu texts, the music id, the current MIDlet or
 * drawn pixels.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start and the menus of the screen map, run from DCJack's start. */
public class StartTest extends Harness
{
    @Test
    public void startReachesTheMainMenu()
    {
        toMainMenu();
        assertEquals("Play|Options|High scores|Help|About|Exit|", texts());
    }

    @Test
    public void soundOptionTurnsTheMenuMusicOffAndOn()
    {
        toMainMenu();
        assertEquals(0x10002, JackGame.musicId);
        choose("Options");
        until(8);
        press('4');
        // Key 4 sets the sound option to selection 0, which stops the music (id -1); key 6 brings
        // back the menu track.
        assertEquals(0, midlet.menu.getSelection(0));
        assertEquals(-1, JackGame.musicId);
        press('6');
        assertEquals(0x10002, JackGame.musicId);
    }

    @Test
    public void exitEndsTheMidlet()
    {
        toMainMenu();
        // Compares by identity, so only this exact midlet counts as running.
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() == midlet);
        choose("Exit");
        run(60);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() == midlet);
    }

    @Test
    public void resetProgressEmptiesTheCareer()
    {
        toCareerLevels(false);
        press(-7);
        until(2);
        choose("Career");
        until(3);
        assertEquals("Continue|Reset progress|", texts());
        choose("Reset progress");
        until(9);
        choose("Yes");
        until(8);
        press(-7);
        until(0);
        mainMenuToCareer();
        // After the reset, the career menu offers "New career" where "Continue" stood.
        assertEquals("New career|Reset progress|", texts());
    }

    @Test
    public void cheatKeysShowTheInfoPanel()
    {
        toMainMenu();
        // Pixel (40, 260) shows the panel colour 0x203040 only between the cheat keys and
        // run(2100).
        assertTrue(pixel(draw(), 40, 260) != 0x203040);
        keys("24267466");
        Image shown = draw();
        assertEquals(0x203040, pixel(shown, 40, 260));
        assertEquals(0, pixel(shown, 30, 260));
        run(2100);
        assertTrue(pixel(draw(), 40, 260) != 0x203040);
    }
}
