/*
 * End-to-end tests that play whole matches through the engine's screens, using keys, explicit
 * ticks and reflection on JackBoard's private fields. They cover career wins and unlocks, the
 * quick match bonus and high scores, two-player turns, pause, cheat keys, end scoring, the lob
 * planner and the ending. Each test starts from DCJack's first screen through Harness, which stops
 * the real-time thread, so time passes here only by the ticks these tests and Harness send. Screen
 * numbers are the ones the engine reports, such as 4 for the level select and 129 for a match.
 */
import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The matches joined into the screen map, played with keys from DCJack's start. */
public class MatchTest extends Harness
{
    /** From the results of a career match, fire through the panels back to the level select. */
    private void resultsToLevels()
    {
        // Fire passes one panel at a time, and 300 ms between presses lets each screen load; the
        // loop stops as soon as screen 4 shows, so no press lands on the level select itself.
        for(int i = 0; i < 10 && midlet.screen != 4; i++)
        {
            press('5');
            run(300);
        }
        until(4);
    }

    @Test
    public void careerWinRaisesTheScoreAndUnlocksLevelOne() throws Exception
    {
        toCareerLevels(false);
        winCareerMatch("Park (no wins yet)");
        int[] scores = board().getScores();
        assertTrue(scores[0] > scores[1]);
        // After the results, fire shows panel 18 with the win count against this level's opponent,
        // then panel 22 announcing the level just opened.
        press('5');
        until(18);
        assertEquals("You beat Jules once.|", texts());
        press('5');
        until(22);
        assertEquals("The beach is open.|", texts());
        // One win gives Park its count and opens Beach, while the last two levels stay locked.
        resultsToLevels();
        assertEquals("Park (1 win)|Beach (no wins yet)|Locked|Locked|", texts());
    }

    @Test
    public void quickMatchEntersItsBonusAndQuitGoesBackToLevelSelect() throws Exception
    {
        toPlayMenu(false);
        choose("Quick match");
        until(4);
        // Quick match lists the levels without win counts.
        assertEquals("Park|Locked|Locked|Locked|", texts());
        press('5');
        until(6);
        choose("Play");
        until(7);
        choose("Blue player");
        until(17);
        choose("Play");
        until(129);
        playToResults();
        // A match where the left side never scored has no bonus to enter: retry it.
        for(int i = 0; i < 10 && board().getScores()[2] == 0; i++)
        {
            // Fire moves the results to state 13, and fire again there restarts the same match.
            press('5');
            untilState(board(), new int[] {13});
            press('5');
            playToResults();
        }
        int bonus = board().getScores()[2];
        assertTrue(bonus > 0);
        press('5');
        untilState(board(), new int[] {13});
        // -7 goes back one step each time: from state 13 to the level select, then to the play
        // menu, then to the main menu.
        press(-7);
        until(4);
        press(-7);
        until(2);
        press(-7);
        until(0);
        choose("High scores");
        until(19);
        // Only one bonus was recorded, so it leads and the other four places are 0; the doubled
        // backslash means the item text holds a literal backslash and n between entries.
        assertEquals("1. " + bonus + "\\n2. 0\\n3. 0\\n4. 0\\n5. 0|", texts());
    }

    @Test
    public void twoPlayersTakeTurnsAndRetryStartsAgain() throws Exception
    {
        toPlayMenu(false);
        choose("Two players");
        until(25);
        choose("Play");
        until(129);
        JackBoard b = board();
        StringBuffer sides = new StringBuffer();
        int ratio = 15;
        // Each pass through aiming (state 3) is one throw, and current % 2 records the side that
        // owns the ball; the loop ends when the end reaches state 10.
        while(untilState(b, new int[] {3, 10}) == 3)
        {
            sides.append(getInt(b, "current") % 2);
            ratio = throwAtJack(b, ratio);
        }
        // Eight throws in all, the first two from different sides and four from each side.
        assertEquals(8, sides.length());
        assertTrue(sides.toString(), sides.charAt(0) != sides.charAt(1));
        assertEquals(4, sides.toString().replace("1", "").length());
        playToResults();
        // Fire on the results, then fire at state 13, retries the match, which resets all four
        // scores.
        press('5');
        untilState(b, new int[] {13});
        press('5');
        untilState(b, new int[] {3});
        assertArrayEquals(new int[] {0, 0, 0, 0}, b.getScores());
        // No cheat was typed, so '1' must not end the match: the board is still aiming.
        press('1');
        untilState(b, new int[] {12, 3});
        assertEquals(3, getInt(b, "state"));
    }

    /**
     * Copies entries 0 to last of a position array; last is the jack's index (lastIndex), so the
     * copy holds the jack and every ball before it.
     */
    private static int[] ballsAndJack(JackBoard b, String name, int last) throws Exception
    {
        int[] all = (int[])get(b, name);
        int[] part = new int[last + 1];
        System.arraycopy(all, 0, part, 0, part.length);
        return part;
    }

    @Test
    public void pauseAndResumeKeepTheMatch() throws Exception
    {
        toCareerLevels(false);
        JackBoard b = startLevel("Park (no wins yet)");
        // One throw, then half a second of ticks so the recorded positions are the resting ones.
        int ratio = throwAtJack(b, 15);
        untilState(b, new int[] {3});
        run(500);
        int last = getInt(b, "lastIndex");
        int[] x = ballsAndJack(b, "posX", last);
        int[] y = ballsAndJack(b, "posY", last);
        // -7 during the match opens the pause menu, screen 16.
        press(-7);
        until(16);
        assertEquals("Resume|Help|Sound|Quit|", texts());
        choose("Resume");
        until(129);
        // The platform's pauseApp brings up the same menu on the next tick.
        midlet.pauseApp();
        midlet.tick(30);
        until(16);
        choose("Resume");
        until(129);
        // After both resumes the match is still aiming, neither the balls nor the jack have moved,
        // and a further throw still plays.
        run(500);
        assertEquals(3, getInt(b, "state"));
        assertArrayEquals(x, ballsAndJack(b, "posX", last));
        assertArrayEquals(y, ballsAndJack(b, "posY", last));
        throwAtJack(b, ratio);
    }

    @Test
    public void cheatKeysScoreAndEndTheMatch() throws Exception
    {
        // The cheat digits typed at the main menu enable the match keys used below.
        toCareerLevels(true);
        JackBoard b = startLevel("Park (no wins yet)");
        // As the assertion shows, '7' twice and '9' once leave the scores at 2 and 1.
        keys("779");
        run(300);
        assertArrayEquals(new int[] {2, 1, 0, 0}, b.getScores());
        // '3' ends the match: the results keep the left side's 2 and show the right side at 4.
        press('3');
        untilState(b, new int[] {12});
        assertArrayEquals(new int[] {2, 4, 0, 0}, b.getScores());
    }

    @Test
    public void endScoresTheLeadingBallsOfTheNearestSide() throws Exception
    {
        toCareerLevels(false);
        JackBoard b = startLevel("Park (no wins yet)");
        int[] posX = (int[])get(b, "posX");
        int[] posY = (int[])get(b, "posY");
        int last = getInt(b, "lastIndex");
        // The jack is placed at x 50000, and each ball in order sits 1000 further on, starting 500
        // past it, all at one y, so distance is the x difference alone.
        posX[last] = 50000;
        posY[last] = 12000;
        // Nearest first: left 0, left 2, right 1, left 4, then the rest.
        int[] order = {0, 2, 1, 4, 3, 5, 6, 7};
        for(int i = 0; i < last; i++)
        {
            posX[order[i]] = 50500 + 1000 * i;
            posY[order[i]] = 12000;
        }
        set(b, "state", new Integer(7));
        // With the state forced to 7, the ticks score the end from these placed positions without
        // any throw, and state 10 holds the result.
        untilState(b, new int[] {10});
        // Distances in 200ths: 500 gives 2, squared 4; 1500 gives 7, squared 49.
        assertArrayEquals(new int[] {2, 0, (10000 - 3 * 4) / 10 + (10000 - 3 * 49) / 10, 0}, b.getScores());
    }

    @Test
    public void lobComesDownNearItsAimNotShort() throws Exception
    {
        toCareerLevels(false);
        JackBoard b = startLevel("Park (no wins yet)");
        int ball = getInt(b, "current");
        // planLob and stepBall are private, so they are reached through reflection.
        Method plan = JackBoard.class.getDeclaredMethod("planLob", new Class[] {int.class, int.class});
        Method step = JackBoard.class.getDeclaredMethod("stepBall", new Class[] {int.class, boolean.class});
        plan.setAccessible(true);
        step.setAccessible(true);
        int[] posX = (int[])get(b, "posX");
        int[] posZ = (int[])get(b, "posZ");
        // Holds the midlet's monitor while the ball is set up and stepped, so code synchronized on
        // the midlet cannot run in between.
        synchronized(midlet)
        {
            // The computer lobs with holdTimer at rest, 0: a launch speed of 0.
            set(b, "holdTimer", new Integer(0));
            // planLob is asked for the velocity that lands at x 60000, y 12000 with holdTimer 0;
            // the ball then starts at x 0 and height maxRange.
            int[] speed = (int[])plan.invoke(b, new Object[] {new Integer(60000), new Integer(12000)});
            posX[ball] = 0;
            posZ[ball] = b.maxRange;
            ((int[])get(b, "velX"))[ball] = speed[0];
            ((int[])get(b, "velY"))[ball] = speed[1];
            ((int[])get(b, "velZ"))[ball] = speed[2];
            ((boolean[])get(b, "active"))[ball] = true;
            // Steps with the flag false until the ball's height reaches 0, for at most 1000 steps.
            for(int i = 0; i < 1000 && posZ[ball] > 0; i++) step.invoke(b, new Object[] {new Integer(ball), Boolean.FALSE});
        }
        // Landing past 45000 means the ball came down at most 15000 short of the aim, or beyond
        // it.
        assertTrue("landed at " + posX[ball], posX[ball] > 45000);
    }

    @Test
    public void levelsUnlockAtTotalsOneFourAndSeven() throws Exception
    {
        toCareerLevels(true);
        String[] levels = {"Park", "Park", "Park", "Beach", "Beach", "Beach", "Square"};
        String[] expected = {
            "Park (1 win)|Beach (no wins yet)|Locked|Locked|",
            "Park (2 wins)|Beach (no wins yet)|Locked|Locked|",
            "Completed|Beach (no wins yet)|Locked|Locked|",
            "Completed|Beach (1 win)|Square (no wins yet)|Locked|",
            "Completed|Beach (2 wins)|Square (no wins yet)|Locked|",
            "Completed|Completed|Square (no wins yet)|Locked|",
            "Completed|Completed|Square (1 win)|Night (no wins yet)|"};
        // With the cheat, '1' ends each match at the results as a left win, so seven wins come in
        // order: three at Park, three at Beach, one at Square.
        for(int i = 0; i < levels.length; i++)
        {
            // The level's current label, from its name to the next '|', is what must be chosen,
            // since it carries the win count.
            String item = texts().substring(texts().indexOf(levels[i]));
            JackBoard b = startLevel(item.substring(0, item.indexOf('|')));
            press('1');
            untilState(b, new int[] {12});
            resultsToLevels();
            // Three wins show Completed, and running totals of 1, 4 and 7 wins open Beach, Square
            // and Night.
            assertEquals(expected[i], texts());
        }
    }

    @Test
    public void fourCompletedLevelsRunTheEndingAndStartTheCareerAgain() throws Exception
    {
        // A blue career this time, so the champion title must name the blue player.
        toPlayMenu(true);
        choose("Career");
        until(3);
        choose("New career");
        until(7);
        choose("Blue player");
        until(4);
        String[] levels = {"Park", "Beach", "Square", "Night"};
        // i / 3 plays each level three times in order, twelve wins in all; the last match skips
        // the return to the level select because fire then leads into the ending.
        for(int i = 0; i < 12; i++)
        {
            String item = texts().substring(texts().indexOf(levels[i / 3]));
            JackBoard b = startLevel(item.substring(0, item.indexOf('|')));
            press('1');
            untilState(b, new int[] {12});
            if(i < 11) resultsToLevels();
        }
        press('5');
        // The screens of the ending in order; fire is pressed on each but the last, the main menu.
        int[] ending = {18, 20, 21, 23, 24, 30, 31, 0};
        for(int i = 0; i < ending.length; i++)
        {
            until(ending[i]);
            if(ending[i] == 30) assertEquals("Blue player is champion!", get(midlet.menu, "title"));
            if(ending[i] != 0) press('5');
        }
        // The finished career is replaced: its menu no longer offers Continue.
        mainMenuToCareer();
        assertEquals("New career|Reset progress|", texts());
    }

    @Test
    public void highScoresKeepTiesInTheOrderTheyCame() throws Exception
    {
        toMainMenu();
        int[] values = {1, 3, 5, 7, 9, 7, 0};
        // insertScore is private and takes an int, so Harness.call reaches it by reflection.
        for(int i = 0; i < values.length; i++) call(midlet.game, "insertScore", values[i]);
        choose("High scores");
        until(19);
        // Seven scores for five places: 1 and 0 drop off, and both 7s stay.
        assertEquals("1. 9\\n2. 7\\n3. 7\\n4. 5\\n5. 3|", texts());
    }
}
