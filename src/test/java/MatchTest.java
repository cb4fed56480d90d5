import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The matches joined into the screen map, played with keys from DCJack's start. */
public class MatchTest extends Harness
{
    @Test
    public void careerMatchPlaysToItsEnd() throws Exception
    {
        toMainMenu();
        choose("Play");
        until(2);
        choose("Career");
        until(3);
        choose("New career");
        until(7);
        choose("Red player");
        until(4);
        press('5');
        until(6);
        choose("Play");
        until(17);
        choose("Play");
        until(129);
        playToResults();
        int[] scores = board().getScores();
        System.out.println("scores " + scores[0] + " " + scores[1] + " " + scores[2] + " " + scores[3]);
        press('5');
        run(300);
        System.out.println("screen " + midlet.screen + " loading " + midlet.loading);
    }
}
