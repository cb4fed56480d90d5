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
}
