/*
 * Runs one match of a ball-throwing game played against a jack on a scrolling court: update
 * advances a state machine and draw renders what the current state shows. Each update that reaches
 * a full step turns elapsed milliseconds into 30 ms simulation steps (at most five) and passes one
 * queued key to handleKey. It then dispatches on state through sprite loading, countdown, jack
 * roll, aiming, the power and direction meters, the computer's throw, ball physics with
 * collisions, ranking and end scoring, and the result and retry menus. Parallel arrays indexed by
 * slot hold every object: balls 0 to lastIndex - 1 (even slots for the left side, odd for the
 * right), the jack at lastIndex and the camera at playerIdx, whose X centres the view. setup must
 * run before the first update, which then builds the board, and the value update returns carries
 * result codes back to the caller.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class JackBoard
{

    /**
     * Refreshed from Platform by updateMenu; both stay 0 until the first update runs initBoard, so
     * an earlier draw fills an empty rectangle.
     */
    private int           screenWidth                   = 0;
    private int           screenHeight                  = 0;

    // -1 = not started, 0 = loading sprites, 6 = round start, 11 = countdown, 12/13 = result menus
    private int           state                         = -1;
    /**
     * Code handed back by every update call: handleKey sets 1, 2 or 4, and update clears 3 and
     * turns 4 into a restart at state 6 with this reset to 0.
     */
    private int           result                        = 0;

    /**
     * Loading progress: buildSprites fills one sprite slot per update, and draw shows initIndex *
     * 100 / initCount as a percentage, so 9 of 45 gives 20.
     */
    private int           initIndex                     = 0;
    private int           initCount                     = 0;
    private int           scale                         = 1;                                        // visible width in world units
    private int           unitScale                     = 1;                                        // world units per pixel
    private int           ballSize                      = 3000;                                     // ball diameter in world units
    /**
     * Every per-level table below is indexed with this, so setup must store it before the board is
     * built.
     */
    private int           levelIndex                    = -1;               // 0-3
    /**
     * Extra difficulty from setup: it raises the meter rate, shrinks each computer spread by 2 per
     * level and adds 12 points per level to the computer's lob chance.
     */
    private int           bonusLevel                    = 0;
    public Font           font                          = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    public boolean        allowBack                     = false;

    /**
     * Both tables are read only by setup, for the level it is given.
     */
    public final int[]    targetScore                   = { 4, 3, 4, 3 };   // win condition
    public final int[]    ballCount                     = { 8, 6, 8, 6 };   // balls per round

    /**
     * Six-ball defaults, replaced in setup from ballCount: 8 balls gives the jack slot 8, the
     * camera slot 9 and 10 slots in all.
     */
    private int           lastIndex                     = 6;
    private int           playerIdx                     = 7;
    private int           slotCount                     = 8;

    /**
     * Taken off each ground speed component per 30 ms step, twice for the jack; after a lob lands
     * stepBall also uses it to work out the roll-on speed.
     */
    private final int[]   friction                      = { 10, 8, 5, 12 };                         // rolling friction
    /**
     * Subtracted from velZ on each airborne step.
     */
    private final int[]   gravity                       = { 8, 8, 8, 8 };
    /**
     * landingKeep, bounceLimit, bounceKeepZ and bounceKeepXY are read only where stepBall handles
     * a landing, meterSpeed only by setup, and pushRate only in the collision response.
     */
    private final int[]   landingKeep                   = { 100, 100, 100, 50 };
    private final int[]   meterSpeed                    = { 5, 6, 7, 8 };
    private final int[]   bounceLimit                   = { 50, 50, 50, 200 };
    private final int[]   bounceKeepZ                   = { 15, 22, 15, 5 };
    private final int[]   bounceKeepXY                  = { 60, 60, 60, 30 };
    private final int[]   pushRate                      = { 90, 90, 90, 90 };

    // horizontal speed scale (%) of a lobbed throw
    private final int[]   powerScale                    = { 85, 105, 90, 110 };

    // AI aim as a percentage of the jack position
    private final int[]   shortAimRate                  = { 73, 65, 60, 85 };

    // jack start X (in thousands of world units)
    private final int[]   jackStartX                    = { 33, 30, 30, 35 };

    // first net marker X (% of 100000 world units)
    private final int[]   markerStartX                  = { 41, 41, 41, 41 };

    // AI X spread
    private final int[]   spreadX                       = { 37, 25, 21, 18 };

    // AI Y spread
    private final int[]   spreadY                       = { 37, 25, 21, 18 };

    // percentile chance of the AI aiming at a ball instead of the jack
    private final int[]   ballAimChance                 = { 55, 60, 65, 40 };

    /**
     * gapSpan and markerStartX place the four court markers in drawBackdrop, set the player's
     * reachable X in throwBall, and set the braking line at markerStartX + 5 * gapSpan thousand in
     * stepBall.
     */
    private final int[]   gapSpan                       = { 20, 25, 35, 20 };                       // distance between net markers
    /**
     * minSpeed is the floor for a ball's ground speed after a soft landing; maxSpeed sets the
     * jack's sideways kick, the speed floor of a struck ball and its X cap of four times the
     * value.
     */
    private final int[]   minSpeed                      = { 100, 100, 100, 50 };
    private final int[]   maxSpeed                      = { 150, 150, 150, 150 };

    /**
     * State of the generator in random; seedRandom loads it from the system clock in initBoard.
     */
    private int           seed                          = 0;

    /**
     * Height at which every throw starts, in posZ units; the jack starts at two thirds of it, and
     * on screen a unit of height weighs four times a unit of depth.
     */
    public int            maxRange                      = 10000;
    /**
     * Pixels between the screen bottom and court depth 0, set in startRound from the ground
     * sprite.
     */
    public int            horizonOffset                 = 0;

    /**
     * scoreLeft and scoreRight count scoring balls over all ends; bonusLeft and bonusRight add
     * distance points per scoring ball, as runRoll computes them.
     */
    private int           scoreLeft                     = 0;
    private int           scoreRight                    = 0;
    private int           bonusLeft                     = 0;
    private int           bonusRight                    = 0;

    private int           clock                         = 0;
    /**
     * accumTimer runs the countdown; waitTimer counts milliseconds in the current state and feeds
     * the curtain bars in drawHud.
     */
    private int           accumTimer                    = 0;
    private int           waitTimer                     = 0;
    /**
     * tickCounter wraps at 10000 ms and drives blinking, sprite frames and the 2000 ms pause in
     * runRoll; tickStep and tickTotal count the countdown spin.
     */
    private int           tickCounter                   = 0;
    private int           tickStep                      = 0;
    private int           tickTotal                     = 0;
    private boolean       leftTurn                      = true;

    private int           current                       = 0;                // index of ball currently thrown

    private int           aimX                          = 0;                // aim target X
    private int           aimY                          = 0;                // aim target Y

    private int           aiTargetX                     = 0;                // AI aim target X
    private int           aiTargetY                     = 0;                // AI aim target Y

    /**
     * throwBall lobs only when this is 2 and plans a direct throw otherwise; runRoll puts it back
     * to 1 before each human turn.
     */
    private int           jumpMode                      = 1;

    private int           action                        = 0;                // 0=none,1=up,2=down,3=left,4=right,5=jump

    /**
     * Shared meter clock: 0 to 10000 while charging power in state 8, 0 to 20000 as the direction
     * sweep in state 9, and counting up from -10000 after the release to drive the throw
     * animation.
     */
    private int           holdTimer                     = 0;
    /**
     * Added to rate in state 9, one more each time the sweep passes its peak or wraps, capped at
     * 10, so the cursor speeds up the longer the player waits.
     */
    private int           bonusStep                     = 0;

    private int           holdPower                     = -1;               // stored skill shot value (magnitude)
    private int           releasePower                  = -1;               // stored skill shot value (direction)
    private boolean       holding                       = false;            // is skill shot button held down
    private boolean       skipInit                      = false;            // keep scores on next round start
    /**
     * Set by planLob and cleared by planDirect, by the first landing of the current ball and by
     * any collision that ball makes.
     */
    private boolean       airborne                      = false;
    /**
     * Thrower sprite slot, 11 to 13 for the left side and 14 to 16 for the right; -1 lets
     * drawPlayers pick the first of the side's three.
     */
    private int           spriteIdx                     = -1;
    /**
     * Pixel offset added in computeY, set by moveAim whenever it runs and cleared in update before
     * the state runs.
     */
    private int           shake                         = 0;

    /**
     * Per-slot physics state, sized slotCount by allocateArrays: world positions and per-step
     * velocities, with posZ the height above the ground.
     */
    private int[]         posX;
    private int[]         posY;
    private int[]         posZ;
    private int[]         velX;
    private int[]         velY;
    private int[]         velZ;
    /**
     * phase accumulates travelled distance modulo 1000 and picks the rolling frame; active marks
     * slots stepBall still moves; scoring marks balls counted for the nearest side.
     */
    private int[]         phase;
    private boolean[]     active;
    private boolean[]     scoring;
    /**
     * sortedIdx is the draw order of the balls and the jack; order holds a ball index and its
     * scaled squared distance to the jack, sorted nearest first by rankByDistance.
     */
    private int[]         sortedIdx;
    private int[][]       order;

    private Sprite[]      sprites;
    private Menu          menu                          = new Menu();

    public boolean        sfxEnabled;
    /**
     * Set only by enableInput; it gates the four shortcut keys at the start of handleKey.
     */
    private boolean       inputReady;

    private TextLabel     leftLabel;
    private TextLabel     rightLabel;
    private TextLabel     messageLabel;

    /**
     * frameRemainder carries milliseconds short of a 30 ms step into the next update;
     * stepsPerFrame is how many steps the current update runs.
     */
    private int           frameRemainder                = 0;
    private int           stepsPerFrame                 = 0;

    /**
     * Four-entry key queue filled by queueKey and drained one entry per update; -98765 marks a
     * free entry.
     */
    private int[]         pendingKeys                   = new int[4];
    private int[]         pendingTypes                  = new int[4];

    /**
     * The pair of slots that collided last; stepBall skips that pair until another pair collides,
     * so a pair still overlapping on the next step is not handled again.
     */
    private int[]         lastPair                      = { -1, -1 };

    private String        leftName                      = "";
    private String        rightName                     = "";
    private int           leftMode                      = -1;
    private int           rightMode                     = -1;

    /**
     * Set by resume so the next update reapplies the soft keys before anything else.
     */
    private boolean       needsReset                    = false;

    /**
     * Keeps the labels for the left score, the right score and the centred end message; nothing
     * else is prepared until setup and the first update.
     */
    public JackBoard( TextLabel leftLabel, TextLabel rightLabel, TextLabel messageLabel )
    {
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.messageLabel = messageLabel;
    }

    /**
     * Reads the screen size and then either rebuilds a menu (with back true, the retry menu in
     * state 13 and the results otherwise) or only resizes it, to three quarters of the screen in
     * state 13 or the full screen.
     */
    private void updateMenu( boolean back )
    {
        screenWidth = Platform.getWidth();
        screenHeight = Platform.getHeight();

        if ( back )
        {
            if ( state == 13 )
            {
                menu.setSpacing( 1, 2, 1 );
                showRetry();
            }
            else
            {
                menu.setSpacing( 1, 2, 1 );
                showResults();
            }
        }
        else if ( state == 13 )
        {
            menu.setSize( screenWidth * 3 / 4, screenHeight * 3 / 4 );
        }
        else
        {
            menu.setSize( screenWidth, screenHeight );
        }
    }

    /**
     * Runs on the first update after setup: clears the result, lays out the soft key slots, seeds
     * the generator and makes room for 45 sprites that state 0 then loads one per update.
     */
    private void initBoard()
    {
        result = 0;
        menu.setSpacing( 1, 2, 1 );

        Platform.hideSlots();

        Platform.setSlot( 9, 24, Platform.loadImage( 65537 ), 2 );
        Platform.setSlot( 15, 29, null, 0 );
        Platform.setSlot( 1, 15, null, 0 );
        Platform.setSlot( 2, 17, null, 0 );
        Platform.setSlot( 7, 22, null, 2 );

        updateMenu( false );

        seedRandom();

        initCount = 45;
        initIndex = 0;

        // Old sprites are disposed before the array is replaced; replacing it first would drop
        // them without dispose.
        release();

        sprites = new Sprite[45];
    }

    /**
     * Begins a match once every sprite is loaded: derives the world-to-pixel scale from the ground
     * and ball sprites, resets scores unless skipInit is set, and builds a fresh end with a random
     * countdown length.
     */
    private void startRound()
    {
        // Reads the ground sprite's current sequence record, one entry past getSequenceIndex; its
        // fields at offsets 2 and 4 are used the way drawMeters uses a vertical position and a
        // height.
        short[] seq = sprites[2].getSequenceData();
        int sIdx = sprites[2].getSequenceIndex();
        sIdx++;

        // computeY halves court depth, so this maps the whole 24000 depth onto that height in
        // pixels: a height of 60 gives 24000 / 120 = 200 world units per pixel.
        unitScale = 24000 / ( seq[sIdx + 0 + 4] * 2 );

        // Lifts depth 0 above the screen bottom by the part of the ground sprite below that
        // record.
        horizonOffset = sprites[2].getHeight() - sprites[2].getOriginY() - seq[sIdx + 0 + 2] - seq[sIdx + 0 + 4];

        // Ball sprite width in world units, so 15 pixels at 200 gives 3000; it sizes aim steps,
        // court edges and collision ranges.
        ballSize = sprites[4].getWidth() * unitScale;

        scale = screenWidth * unitScale;

        if ( skipInit )
        {
            skipInit = false;
        }
        else
        {
            scoreLeft = 0;
            scoreRight = 0;
            bonusLeft = 0;
            bonusRight = 0;
        }

        spriteIdx = -1;

        allocateArrays();

        tickStep = 0;
        // tickTotal is 25, 29, 33 or 37 with equal chance; the countdown spins that many times,
        // and its quotient by 4 (6, 7, 8 or 9) later picks who throws first.
        tickTotal = 24 + 4 * random( 4 ) + 1;
        accumTimer = 0;
    }

    /**
     * Must be called before update: stores the level, each side's control mode (2 means the
     * computer plays that side, as the rest of the class tests), the names and the back
     * permission.
     */
    public final void setup( int level, int ctrlL, int ctrlR, int bonus, String nameL, String nameR, boolean allowBack )
    {
        this.allowBack = allowBack;

        leftMode = ctrlL;
        rightMode = ctrlR;
        leftName = nameL;
        rightName = nameR;

        // Hold meter speed is meterSpeed plus bonus, minus a third rounded down. Level 0 without
        // bonus gives 5 - 1 = 4, which fills the 10000 charge in 20000 / 4 = 5000 ms.
        rate = meterSpeed[level] + bonus;
        rate -= rate / 3;

        // -1 sends the next update to initBoard, which rebuilds the board for these settings.
        state = -1;
        // Slots are ballCount balls, then the jack, then the camera. level must be 0 to 3 to index
        // the per-level tables.
        lastIndex = ballCount[level];
        playerIdx = ballCount[level] + 1;
        slotCount = ballCount[level] + 2;
        // Score at which handleKey ends the match after an end.
        target = targetScore[level];
        result = 0;
        leftTurn = true;
        levelIndex = level;
        bonusLevel = bonus;
        skipInit = false;
    }

    /**
     * rate is the meter speed derived in setup; target is the score needed to win.
     */
    private int                         rate;
    private int                         target;

    /**
     * Starts a fresh end: allocates and clears every per-slot array, picks the first ball, centres
     * the aim depth, throws the jack and empties the key queue. startRound uses it for a new match
     * and handleKey for each later end, which keeps the scores.
     */
    private void allocateArrays()
    {
        posX = new int[slotCount];
        posY = new int[slotCount];
        posZ = new int[slotCount];
        velX = new int[slotCount];
        velY = new int[slotCount];
        velZ = new int[slotCount];
        phase = new int[slotCount];
        active = new boolean[slotCount];
        scoring = new boolean[slotCount];
        sortedIdx = new int[lastIndex + 1];

        order = new int[lastIndex][2];

        for ( int i = 0; i < lastIndex; i++ )
        {
            order[i][0] = i;
            // Placeholder distance until rankByDistance measures the balls.
            order[i][1] = 124000;
        }

        for ( int i = 0; i < slotCount; i++ )
        {
            posX[i] = 0;
            posY[i] = 0;
            posZ[i] = 0;
            velX[i] = 0;
            velY[i] = 0;
            velZ[i] = 0;
            phase[i] = 0;
            active[i] = false;
            scoring[i] = false;
        }

        for ( int i = 0; i <= lastIndex; i++ )
        {
            sortedIdx[i] = i;
        }

        // With every posX at 0, chooseBall falls to its leftTurn cases and gives slot 0 or 1.
        chooseBall();

        frameRemainder = 0;
        aimX = 0;
        // 12000 is the middle of the 24000-deep court, the same depth every throw starts from.
        aimY = 12000;
        action = 0;

        throwJack();

        lastPair = new int[] { -1, -1 };

        pendingKeys = new int[4];
        pendingTypes = new int[4];

        // Emptying the queue drops any key pressed during the previous end.
        for ( int i = 0; i < 4; i++ )
        {
            pendingKeys[i] = -98765;
        }
    }

    /**
     * Disposes every loaded sprite; a second call does nothing because the array is then null.
     */
    public final void release()
    {
        if ( sprites != null )
        {
            for ( int i = 0; i < 45; i++ )
            {
                if ( sprites[i] != null )
                {
                    sprites[i].dispose();
                }
            }

            sprites = null;
        }
    }

    /**
     * Orders the draw indices by descending Y so nearer objects are drawn last.
     */
    private void sortDrawOrder()
    {
        boolean swapped = true;

        while ( swapped )
        {
            swapped = false;

            // Each pass compares neighbours over slots 0 to lastIndex and the loop repeats until a
            // pass makes no swap; the order persists between calls, so it is often already sorted.
            for ( int i = 0; i <= lastIndex - 1; i++ )
            {
                if ( posY[sortedIdx[i]] < posY[sortedIdx[i + 1]] )
                {
                    int swap = sortedIdx[i];
                    sortedIdx[i] = sortedIdx[i + 1];
                    sortedIdx[i + 1] = swap;
                    swapped = true;
                }
            }
        }
    }

    /**
     * Sorts the balls by squared distance to the jack and marks the leading
     * balls of the nearest ball's side as scoring.
     */
    private void rankByDistance()
    {
        for ( int i = 0; i < lastIndex; i++ )
        {
            // Dividing by 200 before squaring keeps the sum in int range: offsets 10000 and 4000
            // give 50 and 20, so 2500 + 400 = 2900. An unthrown ball sits at X 0, Y 0 and is
            // measured like any other, up to the cap.
            int distX = Math.abs( posX[order[i][0]] - posX[lastIndex] ) / 200;
            int distY = Math.abs( posY[order[i][0]] - posY[lastIndex] ) / 200;
            order[i][1] = Math.min( distX * distX + distY * distY, 1500000 );
        }

        boolean swapped = true;

        while ( swapped )
        {
            swapped = false;

            for ( int i = 0; i < lastIndex - 1; i++ )
            {
                if ( order[i][1] > order[i + 1][1] )
                {
                    int tmpIdx = order[i][0];
                    int tmpDist = order[i][1];
                    order[i][0] = order[i + 1][0];
                    order[i][1] = order[i + 1][1];
                    order[i + 1][0] = tmpIdx;
                    order[i + 1][1] = tmpDist;
                    swapped = true;
                }
            }
        }

        for ( int i = 0; i <= lastIndex; i++ )
        {
            scoring[i] = false;
        }

        // Walks nearest first and stops at the first ball that is unthrown or on the other side
        // from the nearest, so only an unbroken leading run scores.
        for ( int i = 0; i < lastIndex; i++ )
        {
            if ( posX[order[i][0]] != 0 && order[i][0] % 2 == order[0][0] % 2 )
            {
                scoring[order[i][0]] = true;
            }
            else
            {
                i = lastIndex;
            }
        }
    }

    /**
     * Advances the game by frameTime milliseconds and returns result for the caller to act on.
     */
    public final int update( int frameTime )
    {
        if ( needsReset )
        {
            applySoftKeys();
            needsReset = false;
        }

        // A 4 from the retry menu restarts at state 6; in game modes 1 and 2 it also withdraws the
        // back permission.
        if ( result == 3 )
        {
            result = 0;
        }
        else if ( result == 4 )
        {
            if ( ( JackGame.gameMode == 2 || JackGame.gameMode == 1 ) && allowBack )
            {
                allowBack = false;
            }

            state = 6;
            result = 0;
        }

        // 70 ms with nothing carried gives 2 steps and 10 ms carried. Under 30 ms nothing else
        // happens in this call, and steps beyond 5 are discarded, so a long frame slows the game
        // instead of jumping it.
        int totalTime = frameTime + frameRemainder;
        stepsPerFrame = totalTime / 30;
        frameRemainder = totalTime % 30;

        if ( stepsPerFrame < 1 )
        {
            return result;
        }

        stepsPerFrame = Math.min( 5, stepsPerFrame );

        // Only one queued key is handled per update.
        drainKeys();

        tickCounter = ( tickCounter + totalTime ) % 10000;
        clock = ( clock + totalTime ) % 600000;
        shake = 0;

        // The first call after setup builds the board; later calls in state 0 load sprites until
        // buildSprites moves to state 6.
        if ( state == -1 )
        {
            state = 0;
            initBoard();
        }
        else if ( state == 0 )
        {
            buildSprites();
        }
        else if ( state == 6 )
        {
            startRound();
            state = 11;
            applySoftKeys();
        }
        else if ( state == 11 )
        {
            // Time counts double here. Each spin waits 50 ms plus 5 per finished spin, with the
            // wait fixed once per update, and after the last spin the count must pile up another
            // 2000 before throwing starts.
            accumTimer += totalTime * 2;

            if ( tickStep < tickTotal )
            {
                int stepTime = 50 + tickStep * 5;

                while ( accumTimer > stepTime && tickStep < tickTotal )
                {
                    tickStep++;
                    accumTimer -= stepTime;
                }
            }
            else if ( tickTotal <= tickStep && accumTimer >= 2000 )
            {
                state = 1;
                // tickTotal 25 or 33 gives 6 or 8 and the left side throws first; 29 or 37 gives 7
                // or 9 and the right side does.
                leftTurn = ( tickTotal / 4 ) % 2 == 0;
                chooseBall();
            }
        }
        else if ( state == 1 )
        {
            // State 1 pans the camera towards X 100000 until its left edge has passed the jack;
            // state 2 then rolls the jack.
            moveAim( 100000, false, screenHeight );

            if ( posX[playerIdx] - scale / 2 > posX[lastIndex] )
            {
                state = 2;
            }
        }
        else if ( state == 2 )
        {
            for ( int i = 0; i < stepsPerFrame; i++ )
            {
                stepBall( lastIndex, false );
            }

            // The jack rolls without collisions while the camera leads it by a sixth of a screen;
            // the max keeps the camera from moving back.
            moveAim( Math.max( posX[lastIndex] + scale / 6, posX[playerIdx] ), true, computeY( posY[lastIndex], 0 ) );

            if ( !active[lastIndex] )
            {
                // A human side goes to aiming with aimX 0 so runAim recentres on the jack; a
                // computer side goes to state 4.
                if ( ( leftTurn && leftMode != 2 ) || ( !leftTurn && rightMode != 2 ) )
                {
                    state = 3;
                    aimX = 0;
                }
                else
                {
                    state = 4;
                }

                waitTimer = 0;
            }
        }
        else if ( state == 4 )
        {
            // throwBall runs on each update in which the ball still sits at X 0; state 5 begins
            // when the camera lands exactly half a screen ahead of the ball, which moveAim reaches
            // by snapping once the gap is within its speed.
            if ( posX[current] == 0 )
            {
                throwBall();
            }

            moveAim( posX[current] + scale / 2, false, computeY( posY[current], 0 ) );

            waitTimer += totalTime;

            if ( posX[playerIdx] == posX[current] + scale / 2 )
            {
                state = 5;
            }
        }
        else if ( state == 3 )
        {
            runAim( totalTime );
        }
        else if ( state == 8 || state == 9 )
        {
            runHold( totalTime );
        }
        else if ( state == 5 )
        {
            runCollect( totalTime );
        }
        else if ( state == 7 )
        {
            runRoll( totalTime );
        }
        else if ( state == 10 )
        {
            moveAim( posX[lastIndex], false, screenHeight );
        }
        else if ( state == 12 || state == 13 )
        {
            menu.update( totalTime );
        }

        return result;
    }

    /**
     * Human aiming in state 3: the first call centres the camera on the jack; after that action,
     * set in handleKey, pans the view, moves aimY across the court, or with 5 backs the camera off
     * the throwing point and opens the power meter.
     */
    private void runAim( int frameTime )
    {
        updateSpriteIdx();

        if ( aimX == 0 )
        {
            aimX = posX[lastIndex] - scale / 2;
            action = 0;

            return;
        }

        if ( action == 0 )
        {
            // With no key held, a camera speed pointing away from the jack-centred target is
            // dropped so moveAim can accelerate back from rest.
            if ( ( posX[playerIdx] <= aimX + scale / 2 && velX[playerIdx] <= 0 ) || ( posX[playerIdx] >= aimX + scale / 2 && velX[playerIdx] >= 0 ) )
            {
                velX[playerIdx] = 0;
            }
        }

        if ( action == 3 )
        {
            // Panning runs at 100000 world units per second within X 5000 to 200000; aimX stays
            // put, so releasing the key lets the camera return to the jack.
            moveAim( posX[playerIdx] - ( ( frameTime * 100000 ) / 1000 ), true, screenHeight );

            posX[playerIdx] = Math.max( posX[playerIdx], 5000 );
        }
        else if ( action == 4 )
        {
            moveAim( posX[playerIdx] + ( ( frameTime * 100000 ) / 1000 ), true, screenHeight );

            posX[playerIdx] = Math.min( posX[playerIdx], 200000 );
        }
        else if ( action == 1 )
        {
            // Each update moves the aim a tenth of a ball per step, at most two steps (600 with
            // ballSize 3000), and keeps it half a ball inside both court edges.
            aimY += Math.min( 2, stepsPerFrame ) * ballSize / 10;
            aimY = Math.min( aimY, 24000 - ballSize / 2 );
        }
        else if ( action == 2 )
        {
            aimY -= Math.min( 2, stepsPerFrame ) * ballSize / 10;
            aimY = Math.max( aimY, ballSize / 2 );
        }
        else if ( action == 5 )
        {
            // The extra steps speed the move: 3 steps become 3 + 1 + 1 = 5.
            stepsPerFrame += 1 + stepsPerFrame / 3;

            int targetX = -scale / 4;

            moveAim( targetX, false, screenHeight );

            // The clamp holds the camera at the target once moveAim overshoots, so the equality
            // below can be reached.
            posX[playerIdx] = Math.max( targetX, posX[playerIdx] );

            if ( posX[playerIdx] == targetX )
            {
                // Resets the thrower to the first of the side's three sprites before the meter
                // opens with nothing charged.
                spriteIdx = 11 + current % 2 * 3;
                updateSpriteIdx();

                state = 8;
                holdTimer = 0;
                holding = false;
                holdPower = -1;
            }
        }

        if ( action == 0 || action == 2 || action == 1 )
        {
            moveAim( aimX + scale / 2, false, screenHeight );
        }
    }

    /**
     * State 5: finishes the throw animation, steps every object with collisions until all are
     * still and grounded, and keeps the camera on the thrown ball.
     */
    private void runCollect( int frameTime )
    {
        // holdTimer climbs back from -10000 at 30 per ms, reaching 0 after about 333 ms;
        // updateSpriteIdx reads it for the follow-through frames.
        if ( holdTimer < 0 )
        {
            holdTimer += 30 * frameTime;
        }

        if ( holdTimer > 0 )
        {
            holdTimer = 0;
        }

        updateSpriteIdx();

        int extraSteps = 0;

        // While any object is above half the throw height, 1 + stepsPerFrame / 3 extra steps are
        // run so long flights pass faster.
        for ( int i = 0; i <= lastIndex; i++ )
        {
            if ( posZ[i] > maxRange / 2 )
            {
                extraSteps = 1 + stepsPerFrame / 3;
            }
        }

        for ( int i = 0; i < stepsPerFrame + extraSteps; i++ )
        {
            for ( int j = 0; j <= lastIndex; j++ )
            {
                stepBall( j, true );
            }
        }

        moveAim( Math.max( posX[current] + scale / 6, posX[playerIdx] ), true, computeY( posY[current], posZ[current] ) );

        sortDrawOrder();

        boolean settledAll = true;

        // The end settles only when every ball and the jack has no speed on any axis and is on the
        // ground.
        for ( int i = 0; i <= lastIndex; i++ )
        {
            if ( velX[i] != 0 || velY[i] != 0 || velZ[i] != 0 || posZ[i] > 0 )
            {
                settledAll = false;
            }
        }

        if ( settledAll )
        {
            // Zeroing tickCounter starts the 2000 ms pause that runRoll waits before the next
            // throw.
            state = 7;
            waitTimer = 0;
            tickCounter = 0;
            return;
        }

        waitTimer += frameTime;
    }

    private void runRoll( int frameTime )
    {
        waitTimer += frameTime;

        rankByDistance();

        if ( tickCounter > 2000 )
        {
            tickCounter = 0;
            waitTimer = 0;

            chooseBall();

            // chooseBall gives lastIndex when no ball is left, so the end is over and is scored
            // here.
            if ( current == lastIndex )
            {
                // Keeps current a real ball slot for the drawing code after the end.
                current = lastIndex - 1;

                if ( order[0][0] % 2 == 0 )
                {
                    int cols = 0;
                    int pts = 0;

                    // Counts the unbroken run of the winning side's balls nearest the jack. Each
                    // adds one point and a bonus of max(10000 - 3 * distance, 1000) / 10: distance
                    // 2900 gives 130, and any distance from 3000 up gives the 100 minimum.
                    while ( order[cols][0] % 2 == 0 && posX[order[cols][0]] > 0 && order[cols][1] < 1600000 )
                    {
                        pts += Math.max( 10000 - order[cols][1] * 3, 1000 ) / 10;

                        cols++;
                    }

                    scoreLeft += cols;
                    bonusLeft += pts;
                    // The side that scored starts the next end, because allocateArrays calls
                    // chooseBall with every posX cleared.
                    leftTurn = true;
                }
                else if ( order[0][0] % 2 == 1 )
                {
                    int cols = 0;
                    int pts = 0;

                    while ( order[cols][0] % 2 == 1 && posX[order[cols][0]] > 0 && order[cols][1] < 1600000 )
                    {
                        pts += Math.max( 10000 - order[cols][1] * 3, 1000 ) / 10;

                        cols++;
                    }

                    scoreRight += cols;
                    bonusRight += pts;
                    leftTurn = false;
                }

                // State 10 shows the end message and waits in handleKey for confirmation.
                state = 10;
                applySoftKeys();

                return;
            }

            // A computer-played ball goes straight to state 4; a human one goes to aiming with
            // aimX 0 so the camera recentres on the jack.
            if ( ( current % 2 == 0 && leftMode == 2 ) || ( current % 2 == 1 && rightMode == 2 ) )
            {
                state = 4;
                return;
            }

            state = 3;
            aimX = 0;

            // aimY returns to the middle only when the right side is human; otherwise the last aim
            // depth is kept.
            if ( rightMode != 2 )
            {
                aimY = 12000;
            }

            jumpMode = 1;
        }
    }

    /**
     * Picks current from posX and order, so order must be fresh from rankByDistance. Once both
     * first balls are out, the side not holding the nearest ball throws its lowest unthrown slot;
     * if it has none the other side throws, and if neither has any, lastIndex signals that the end
     * is over.
     */
    private void chooseBall()
    {
        if ( posX[0] != 0 && posX[1] != 0 )
        {
            if ( order[0][0] % 2 == 0 )
            {
                boolean assigned = false;

                // The left side leads, so the right side's odd slots from 3 are tried first; with
                // balls 0 to 2 out in an 8-ball game that gives slot 3.
                for ( int i = 3; i <= lastIndex; i += 2 )
                {
                    if ( posX[i] == 0 && !assigned )
                    {
                        current = i;
                        assigned = true;
                    }
                }

                if ( !assigned )
                {
                    for ( int i = 2; i <= lastIndex; i += 2 )
                    {
                        if ( posX[i] == 0 && !assigned )
                        {
                            current = i;
                            assigned = true;
                        }
                    }
                }

                if ( !assigned )
                {
                    current = lastIndex;
                }
            }
            else if ( order[0][0] % 2 == 1 )
            {
                boolean assigned = false;

                for ( int i = 2; i <= lastIndex; i += 2 )
                {
                    if ( posX[i] == 0 && !assigned )
                    {
                        current = i;
                        assigned = true;
                    }
                }

                if ( !assigned )
                {
                    for ( int i = 3; i <= lastIndex; i += 2 )
                    {
                        if ( posX[i] == 0 && !assigned )
                        {
                            current = i;
                            assigned = true;
                        }
                    }
                }

                if ( !assigned )
                {
                    current = lastIndex;
                }
            }
        }
        else if ( leftTurn && posX[0] == 0 )
        {
            // Before both first balls are out, leftTurn picks who opens with slot 0 or 1, and the
            // other side's first ball follows.
            current = 0;
        }
        else if ( !leftTurn && posX[1] == 0 )
        {
            current = 1;
        }
        else if ( leftTurn && posX[0] != 0 )
        {
            current = 1;
        }
        else
        {
            current = 0;
        }
    }

    /**
     * Runs the two meters. In state 8, holding fills power at rate * ms / 2, so rate 4 reaches
     * 10000 in 5000 ms. In state 9 the sweep runs until handleKey records the direction, then a
     * short countdown throws the ball.
     */
    private void runHold( int frameTime )
    {
        if ( state == 8 )
        {
            int delta = rate * frameTime / 2;

            if ( !holding )
            {
                return;
            }

            if ( holding )
            {
                holdTimer += delta;

                if ( holdPower > 0 )
                {
                    holdTimer += frameTime * 10;
                }

                updateSpriteIdx();

                // A full charge locks the power at 10000 as if the key had been released.
                if ( holdTimer >= 10000 && holdPower <= 0 )
                {
                    holdTimer = 10000;
                    holdPower = holdTimer;
                    state = 9;
                    bonusStep = 0;
                    holdTimer = 0;

                    return;
                }
            }
        }
        else if ( state == 9 )
        {
            // Without a direction the cursor sweeps 0 to 20000 and wraps; each pass over the 10000
            // peak, or the wrap, adds one to bonusStep, and the delta grows with it.
            int delta = ( rate + bonusStep ) * frameTime;

            // After the direction is set, handleKey has put holdTimer at -10000; climbing 30 per
            // ms it hits 10000 about 667 ms later, and the ball leaves then.
            if ( releasePower > 0 )
            {
                holdTimer += frameTime * 30;
            }
            else
            {
                if ( holdTimer < 10000 && holdTimer + delta >= 10000 )
                {
                    bonusStep = Math.min( 10, bonusStep + 1 );
                }

                holdTimer += delta;

                if ( holdTimer >= 20000 )
                {
                    bonusStep = Math.min( 10, bonusStep + 1 );
                }

                holdTimer = holdTimer % 20000;
            }

            updateSpriteIdx();

            if ( holdTimer >= 10000 && releasePower > 0 )
            {
                // -10000 restarts the countdown that runCollect uses for the follow-through
                // animation.
                holdTimer = -10000;

                throwBall();

                holdPower = -1;
                releasePower = -1;

                state = 5;
            }
        }
    }

    /**
     * Returns a new array on each call: left score, right score, left bonus, right bonus.
     */
    public final int[] getScores()
    {
        return new int[] { scoreLeft, scoreRight, bonusLeft, bonusRight };
    }

    /**
     * Clears to black, then draws by state: loading progress in 0, a menu over the court in 12 and
     * 13, the countdown in 11, nothing more in 6 or -1, and the full court otherwise.
     */
    public final void draw( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, screenWidth, screenHeight );
        g.setFont( font );

        if ( sprites == null )
        {
            return;
        }

        if ( state == 0 )
        {
            DCJack.getInstance().drawFrame( g, null, initIndex * 100 / initCount, false );

            return;
        }

        if ( state == 13 )
        {
            drawBackdrop( g );
            // The retry menu is three quarters of the screen, so an eighth offset on each axis
            // centres it.
            menu.draw( g, screenWidth / 8, screenHeight / 8 );
        }
        else if ( state == 12 )
        {
            drawBackdrop( g );
            menu.draw( g, 0, 0 );
        }
        else if ( state == 11 )
        {
            drawBackdrop( g );
            drawCountdown( g );
            drawHud( g );
        }
        else if ( state != 6 )
        {
            if ( state == -1 )
            {
                return;
            }

            drawBackdrop( g );
            drawBalls( g );
            drawPlayers( g );
            drawHud( g );
        }
    }

    /**
     * Loads one sprite per call from a table picked by level and by each side's control mode, so
     * the loading bar moves between updates. Entries of -1 stay null, such as slot 0, which
     * drawBackdrop then replaces with a plain fill.
     */
    private void buildSprites()
    {
        int[] spriteIds = new int[] {
            -1,
            ( ( levelIndex == 0 ) ? 131131 : ( ( levelIndex == 1 ) ? 196611 : ( ( levelIndex == 2 ) ? 196617 : 196623 ) ) ),
            ( ( levelIndex == 0 ) ? 131134 : ( ( levelIndex == 1 ) ? 196613 : ( ( levelIndex == 2 ) ? 196619 : 196625 ) ) ), 131118,
            ( ( leftMode == 0 ) ? 131120 : ( ( leftMode == 1 ) ? 131121 : 131123 ) ), ( ( rightMode == 0 ) ? 131120 : ( ( rightMode == 1 ) ? 131121 : 131123 ) ), 131129,
            131125, 131099, 131107, 131096, throwerSpriteId( 0 ), throwerSpriteId( 1 ), throwerSpriteId( 2 ), throwerSpriteId( 0 ), throwerSpriteId( 1 ), throwerSpriteId( 2 ),
            ( leftMode == 0 ? 131083 : ( leftMode == 1 ? 131085 : 131087 ) ),
            ( ( rightMode == 0 ) ? 131083
                : ( ( rightMode == 1 ) ? 131085 : ( ( levelIndex == 0 ) ? 131087 : ( ( levelIndex == 1 ) ? 131089 : ( ( levelIndex == 2 ) ? 131093 : 131091 ) ) ) ) ), 131114,
            131106, -1, -1, -1,
            -1, -1,
            -1, -1,
            -1, -1, -1, -1, -1, -1, 131095, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1
        };

        // Past the last slot it moves to state 6 without loading anything.
        if ( initIndex == initCount )
        {
            state = 6;
            return;
        }

        if ( spriteIds[initIndex] != -1 )
        {
            boolean loops = false;

            if ( initIndex == 27 || initIndex == 36 || initIndex == 37 || initIndex == 38 || initIndex == 39 || initIndex == 25 || initIndex == 40 || initIndex == 41 || initIndex == 42
                    || initIndex == 43 || holdTimer == 31 || holdTimer == 30 || initIndex == 34 || initIndex == 24 )
            {
                loops = true;
            }

            sprites[initIndex] = new Sprite( Sprite.loadResource( spriteIds[initIndex] ), loops );
        }
        else
        {
            sprites[initIndex] = null;
        }

        initIndex++;
    }

    /**
     * Resource for the thrower trio; slots 11 to 13 and 14 to 16 get the same three, and
     * updateSpriteIdx picks one of them by meter and throw stage.
     */
    private static int throwerSpriteId( int offset )
    {
        if ( offset == 0 )
        {
            return 131075;
        }
        else if ( offset == 1 )
        {
            return 131079;
        }
        else
        {
            return 131081;
        }
    }

    private void drawCountdown( Graphics g )
    {
        drawSideMarkers( g );

        // The spin stops on tickTotal % 8: 25 and 33 end on sequence 1, when the left side starts,
        // and 29 and 37 on 5, when the right side does.
        sprites[19].setSequence( tickStep % 8 );
        sprites[19].draw( g, screenWidth / 2, screenHeight / 2 );
    }

    /**
     * Top bar: each side's portrait with a marker on the side to throw, a row of ball icons per
     * side that switch to sprite 6 once thrown, both scores, and in state 10 the end message.
     */
    private void drawHud( Graphics g )
    {
        if ( state == 5 || state == 4 || state == 8 || state == 9 )
        {
            // While the right-side computer throws, black bars close in as waitTimer grows; in
            // state 7 after a computer-played ball they open again over 700 ms.
            if ( current % 2 == 1 && rightMode == 2 )
            {
                drawCurtain( g, waitTimer );
            }

            if ( current % 2 == 0 )
            {
                drawLeftHead( g, true );
            }
            else
            {
                drawRightHead( g, true );
            }
        }
        else
        {
            if ( state == 7 && ( ( current % 2 == 0 && leftMode == 2 ) || ( current % 2 == 1 && rightMode == 2 ) ) )
            {
                drawCurtain( g, Math.max( 0, 700 - waitTimer ) );
            }

            // Icons step by a full ball width from a start of three quarters of one.
            int iconWidth = sprites[4].getWidth() * 3 / 4;

            if ( current % 2 == 0 )
            {
                drawLeftHead( g, true );
                drawRightHead( g, false );
            }
            else if ( current % 2 == 1 )
            {
                drawLeftHead( g, false );
                drawRightHead( g, true );
            }

            // The icon row sits just below the portraits.
            int iconY = 3 + ( sprites[4].getHeight() + sprites[17].getHeight() );

            // Icon i of each side is drawn inward from the edge, so the first pair sits nearest
            // the centre: offset iconWidth plus (lastIndex / 2 - i - 1) ball widths.
            for ( int i = 0; i < lastIndex / 2; i++ )
            {
                int tileIdx = 4;

                sprites[4].setSequence( 3 );

                if ( posX[i * 2] != 0 )
                {
                    tileIdx = 6;
                }

                sprites[tileIdx].setSequence( 0 );
                sprites[tileIdx].draw( g, iconWidth + ( lastIndex / 2 - i - 1 ) * sprites[4].getWidth(), iconY );

                tileIdx = 5;

                sprites[5].setSequence( 3 );

                if ( posX[i * 2 + 1] != 0 )
                {
                    tileIdx = 6;
                }

                sprites[tileIdx].setSequence( 0 );
                sprites[tileIdx].draw( g, screenWidth - ( iconWidth + ( lastIndex / 2 - i - 1 ) * sprites[4].getWidth() ), iconY );

            }

            // Scores sit beside the portraits, a fortieth of the screen further in.
            int scoreX = sprites[4].getWidth() / 2 + sprites[17].getWidth() + screenWidth / 40;
            int scoreY = sprites[17].getWidth() / 2;

            leftLabel.draw( g, scoreLeft + "", scoreX, scoreY, Graphics.TOP | Graphics.LEFT );
            rightLabel.draw( g, scoreRight + "", screenWidth - scoreX, scoreY, Graphics.TOP | Graphics.RIGHT );

            int labelY = iconY + sprites[4].getHeight();

            if ( state == 10 )
            {
                int[] scoreTextIds = new int[] { 65553, 65554, 65555, 65556, 65557 };
                String text = null;
                String[] lines = null;
                int index = 0;

                // index ends at the length of the leading side's run, counting the nearest ball,
                // so runs of one to five pick texts 0 to 4; the winner's name fills the text,
                // which wraps at 90% of the width.
                if ( order[0][0] % 2 == 0 )
                {
                    index = 1;

                    while ( order[index][0] % 2 == 0 && posX[order[index][0]] > 0 && order[index][1] < 1600000 )
                    {
                        index++;
                    }

                    text = Platform.getText( scoreTextIds[index - 1] );
                    text = Platform.format( text, new String[] { leftName } );

                    lines = Menu.wrapText( text, messageLabel.font, screenWidth * 9 / 10 );

                    for ( int i = 0; i < lines.length; i++ )
                    {
                        messageLabel.draw( g, lines[i], screenWidth / 2, labelY + i * ( messageLabel.lineHeight() + 1 ), Graphics.TOP | Graphics.HCENTER );
                    }
                }
                else if ( order[0][0] % 2 == 1 )
                {
                    index = 1;

                    while ( order[index][0] % 2 == 1 && posX[order[index][0]] > 0 && order[index][1] < 1600000 )
                    {
                        index++;
                    }

                    text = Platform.getText( scoreTextIds[index - 1] );
                    text = Platform.format( text, new String[] { rightName } );

                    lines = Menu.wrapText( text, messageLabel.font, screenWidth * 9 / 10 );

                    for ( int i = 0; i < lines.length; i++ )
                    {
                        messageLabel.draw( g, lines[i], screenWidth / 2, labelY + i * ( messageLabel.lineHeight() + 1 ), Graphics.TOP | Graphics.HCENTER );
                    }
                }
            }
        }
    }

    /**
     * factor 0 to 700 sets the bar height from 0 to 16 pixels at the top and half that at the
     * bottom: 350 gives 8 and 4.
     */
    private void drawCurtain( Graphics g, int factor )
    {
        g.setColor( 0 );

        int pos = 16 * Math.min( factor, 700 ) / 700;

        g.fillRect( 0, 0, screenWidth, pos );
        g.fillRect( 0, screenHeight - pos / 2, screenWidth, pos / 2 );
    }

    /**
     * True outside states 1, 3, 4, 5, 8 and 9, where the turn marker is hidden.
     */
    private boolean hidesTurnMarker()
    {
        if ( state != 4 && state != 5 && state != 8 && state != 9 && state != 3 && state != 1 )
        {
            return true;
        }

        return false;
    }

    /**
     * The portrait shows sequence 0 until both first balls are out, then 2 when the left side
     * holds the nearest ball and 1 otherwise; the right portrait uses 1 and 2 the other way round.
     * The marker animates on tickCounter.
     */
    private void drawLeftHead( Graphics g, boolean fire )
    {
        if ( hidesTurnMarker() )
        {
            fire = false;
        }

        if ( current < 2 )
        {
            sprites[17].setSequence( 0 );
        }
        else if ( order[0][0] % 2 == 0 )
        {
            sprites[17].setSequence( 2 );
        }
        else
        {
            sprites[17].setSequence( 1 );
        }

        sprites[17].draw( g, sprites[4].getWidth() / 2 + sprites[17].getWidth() / 2, 3 + sprites[17].getHeight() / 2 );

        if ( fire )
        {
            sprites[34].setSequence( 0 );
            sprites[34].setFrameIndex( tickCounter );
            sprites[34].draw( g, sprites[4].getWidth() / 2 + sprites[17].getWidth() / 2, 3 + sprites[17].getHeight() / 2 );
        }
    }

    private void drawRightHead( Graphics g, boolean fire )
    {
        if ( hidesTurnMarker() )
        {
            fire = false;
        }

        if ( current < 2 )
        {
            sprites[18].setSequence( 0 );
        }
        else if ( order[0][0] % 2 == 0 )
        {
            sprites[18].setSequence( 1 );
        }
        else
        {
            sprites[18].setSequence( 2 );
        }

        sprites[18].draw( g, screenWidth - sprites[4].getWidth() / 2 - sprites[17].getWidth() / 2, 3 + sprites[18].getHeight() / 2 );

        if ( fire )
        {
            sprites[34].setSequence( 0 );
            sprites[34].setFrameIndex( tickCounter );
            sprites[34].draw( g, screenWidth - sprites[4].getWidth() / 2 - sprites[17].getWidth() / 2, 3 + sprites[18].getHeight() / 2 );
        }
    }

    /**
     * Nothing is drawn for a computer-played ball outside state 1 or during the countdown; state 1
     * shows both throwers; otherwise the current thrower stands at the throwing point, X 0 and
     * depth 12000 at throw height, followed by drawMeters, which draws only in states 8 and 9.
     */
    private void drawPlayers( Graphics g )
    {
        if ( ( ( ( current % 2 == 0 && leftMode == 2 ) || ( current % 2 == 1 && rightMode == 2 ) ) && state != 1 ) || state == 11 )
        {
            // do nothing
        }
        else if ( state == 1 )
        {
            drawSideMarkers( g );
            return;
        }
        else
        {
            if ( spriteIdx == -1 )
            {
                spriteIdx = 11 + current % 2 * 3;

                sprites[spriteIdx].setSequence( 0 );
            }

            int screenX = computeX( 0 );
            int screenY = computeY( 12000, maxRange );

            sprites[spriteIdx].draw( g, screenX, screenY );
        }

        if ( state == 8 || state == 9 || state == 5 )
        {
            drawMeters( g );
        }
    }

    /**
     * The left thrower stands at the throwing point and the right one half a screen to its right;
     * a computer-played side is not drawn.
     */
    private void drawSideMarkers( Graphics g )
    {
        int screenY = computeY( 12000, maxRange );
        int leftX = computeX( 0 );
        int rightX = leftX + screenWidth / 2;

        if ( leftMode != 2 )
        {
            sprites[11].setSequence( 0 );
            sprites[11].draw( g, leftX, screenY );
        }

        if ( rightMode != 2 )
        {
            sprites[14].setSequence( 0 );
            sprites[14].draw( g, rightX, screenY );
        }
    }

    /**
     * Power bar in states 8 and 9: the empty frame, then sequence 1 clipped to the charged width.
     * In state 9 the direction gauge and its cursor follow.
     */
    private void drawMeters( Graphics g )
    {
        if ( sprites[8] == null )
        {
            return;
        }

        int screenY = computeY( 12000, maxRange );
        int screenX = computeX( 0 );

        if ( state == 8 || state == 9 )
        {
            sprites[8].setSequence( 0 );
            sprites[8].draw( g, screenX, screenY );

            short[] seq = sprites[8].getSequenceData();
            int sIdx = sprites[8].getSequenceIndex();
            sIdx++;

            int[] xPos = new int[8];

            // Seven x offsets at a stride of 5 in the sequence data, relative to the first;
            // copying the last into slot 7 lets the top value interpolate without reading past the
            // table.
            for ( int i = 0; i < 7; i++ )
            {
                xPos[i] = seq[sIdx + i * 5 + 1] - seq[sIdx + 0 + 1];
            }

            xPos[7] = xPos[6];

            int xOffset = screenX + seq[sIdx + 0 + 1] + seq[sIdx + 0 + 3] / 2;
            int animVal = holdPower;

            if ( holdPower <= 0 )
            {
                animVal = holdTimer;
            }

            // 0 to 10000 splits into six spans of 1666: 5000 gives span 3 and 2/1666 of the way to
            // point 4, so the bar ends just past xPos[3].
            int ptIdx = Math.min( animVal / 1666, 6 );
            int segW = xPos[ptIdx] + ( xPos[ptIdx + 1] - xPos[ptIdx] ) * ( animVal % 1666 ) / 1666;

            g.setClip( xOffset, 0, segW, screenHeight );
            sprites[8].setSequence( 1 );
            sprites[8].draw( g, screenX, screenY );
            g.setClip( 0, 0, screenWidth, screenHeight );
        }

        if ( state == 9 )
        {
            sprites[10].setSequence( 0 );
            sprites[10].draw( g, screenX, screenY );

            short[] vSeq = sprites[10].getSequenceData();
            int vIdx = sprites[10].getSequenceIndex();
            vIdx++;

            int minY = screenY + vSeq[vIdx + 10 + 2] + vSeq[vIdx + 10 + 4] / 2;
            int maxY = screenY + vSeq[vIdx + 0 + 2] + vSeq[vIdx + 0 + 4] / 2;
            int vX = screenX + vSeq[vIdx + 0 + 1] + vSeq[vIdx + 0 + 3] / 2;
            int cursorY = holdTimer;

            // The 0 to 20000 sweep folds into 0 up to 10000 and back, so 15000 draws like 5000; 0
            // sits at maxY and 10000 at minY, and a recorded direction holds the cursor at
            // releasePower.
            if ( holdTimer > 10000 )
            {
                cursorY = 20000 - cursorY;
            }

            if ( releasePower <= 0 )
            {
                cursorY = maxY - cursorY * ( maxY - minY ) / 10000;
            }
            else
            {
                cursorY = maxY - releasePower * ( maxY - minY ) / 10000;
            }

            sprites[10].setSequence( 1 );
            sprites[10].draw( g, vX, cursorY );
        }
    }

    /**
     * Picks the thrower sprite and frame from state, holdTimer and releasePower; the right-side
     * computer is skipped.
     */
    private void updateSpriteIdx()
    {
        if ( current % 2 == 1 && rightMode == 2 )
        {
            return;
        }

        if ( state == 8 )
        {
            if ( holdPower <= 0 && !holding )
            {
                spriteIdx = 11 + current % 2 * 3;

                sprites[spriteIdx].setSequence( 0 );
            }
            else if ( holdPower <= 0 && holding )
            {
                spriteIdx = 11 + current % 2 * 3;

                sprites[spriteIdx].setSequence( 0 );
                // While charging, the frame index is holdTimer / 2, up to 5000 at full power.
                sprites[spriteIdx].setFrameIndex( holdTimer / 2 );
            }
        }

        if ( state == 9 )
        {
            // After the release, holdTimer from -10000 to 0 plays frames 5000 to 10000 of the
            // first sprite, then 0 to 10000 plays the second until the ball leaves.
            if ( releasePower > 0 && holding && holdTimer < 0 )
            {
                spriteIdx = 11 + current % 2 * 3;

                sprites[spriteIdx].setSequence( 0 );
                sprites[spriteIdx].setFrameIndex( 10000 + holdTimer / 2 );

                return;
            }

            if ( releasePower > 0 && holding && holdTimer > 0 )
            {
                spriteIdx = 12 + current % 2 * 3;

                sprites[spriteIdx].setSequence( 0 );
                sprites[spriteIdx].setFrameIndex( holdTimer );

                return;
            }
        }
        else if ( state == 5 )
        {
            // In state 5 the third sprite plays from frame 0 while holdTimer climbs from -10000,
            // until it is within 100 of 0.
            if ( holdTimer < -100 )
            {
                spriteIdx = 13 + current % 2 * 3;

                sprites[spriteIdx].setSequence( 0 );
                sprites[spriteIdx].setFrameIndex( 10000 + holdTimer );

                return;
            }

            spriteIdx = 11 + current % 2 * 3;

            sprites[spriteIdx].setSequence( 0 );
        }
        else if ( state == 3 )
        {
            spriteIdx = 11 + current % 2 * 3;

            sprites[spriteIdx].setSequence( 0 );
        }
    }

    /**
     * Draws the sky, a far layer at a fifth of the camera speed, the ground tiled with the camera,
     * then the four court markers. shake lowers the ground by half its value and the back layers
     * by less: bottomY 100 and a half-shake of 20 lower them by 20, 18 and 15 pixels.
     */
    private void drawBackdrop( Graphics g )
    {
        int shakeVal = shake / 2;
        int bottomY = sprites[2].getHeight() - sprites[2].getOriginY();

        int groundY = Math.min( screenHeight - bottomY + shakeVal, screenHeight + 1 );
        // The max keeps the hill line no higher on screen than the ground line and the sky line no
        // higher than the hill line, each capped at the screen height.
        int hillY = Math.max( screenHeight - bottomY + 10 + ( bottomY - 10 ) * shakeVal / bottomY, Math.min( groundY, screenHeight ) );
        int skyY = Math.max( screenHeight - bottomY + 25 + ( bottomY - 25 ) * shakeVal / bottomY, Math.min( hillY, screenHeight ) );

        int startX = 0;

        if ( sprites[0] != null )
        {
            int bgColor = 0x84D4FF;

            switch ( levelIndex )
            {
                case 1:
                    bgColor = 0x8CE2FF;
                    break;
                case 2:
                    bgColor = 0x0346B1;
                    break;
                case 3:
                    bgColor = 0x0BBBFF;
                    break;
                default:
                    break;
            }

            g.setColor( bgColor );
            g.fillRect( 0, 0, screenWidth, skyY );

            while ( startX < screenWidth )
            {
                sprites[0].draw( g, startX, skyY );
                startX += sprites[0].getWidth();
            }
        }
        else
        {
            g.setColor( 0x1099EE );
            g.fillRect( 0, 0, screenWidth, skyY );
        }

        // far layer scrolls at a fifth of the camera speed
        int bgX = computeX( -scale / 2 ) / 5;

        if ( sprites[1] != null )
        {
            // Tiling starts one tile to the left so that a partial tile covers the left edge.
            startX = bgX - sprites[1].getWidth();

            while ( startX - sprites[1].getOriginX() < screenWidth )
            {
                if ( startX + sprites[1].getWidth() > 0 )
                {
                    sprites[1].draw( g, startX, hillY );
                }

                startX += sprites[1].getWidth();
            }
        }
        else
        {
            g.setColor( 0x1099EE );
            g.fillRect( 0, 0, screenWidth, hillY );
        }

        int gateX = computeX( -scale / 2 );
        startX = gateX - sprites[2].getWidth();

        while ( startX < screenWidth )
        {
            if ( startX + sprites[2].getWidth() > 0 )
            {
                sprites[2].draw( g, startX, groundY );
            }

            startX += sprites[2].getWidth();
        }

        for ( int i = 0; i < 4; i++ )
        {
            // The four markers stand at markerStartX + i * gapSpan percent of 100000: on level 0 that is
            // 41000, 61000, 81000 and 101000. Their sequence alternates every 200 ms.
            int wallX = computeX( ( markerStartX[levelIndex] + i * gapSpan[levelIndex] ) * 100000 / 100 );
            int wallY = computeY( 24000, 0 );
            sprites[9].setSequence( i * 2 + tickCounter % 400 / 200 );
            sprites[9].draw( g, wallX, wallY );
        }
    }

    /**
     * Draws the moving aim line in state 3 until the throw starts, then the balls and the jack in
     * sortedIdx order.
     */
    private void drawBalls( Graphics g )
    {
        if ( state == 3 && action != 5 )
        {
            int baseY = computeY( aimY, 0 );

            // The dashes sit three widths apart and shift one full gap per second.
            int lineX = sprites[20].getWidth() * 3 * ( tickCounter % 1000 ) / 1000;

            while ( lineX < screenWidth + sprites[20].getWidth() )
            {
                sprites[20].draw( g, lineX, baseY );
                lineX += sprites[20].getWidth() * 3;
            }
        }

        for ( int i = 0; i <= lastIndex; i++ )
        {
            int cell;
            boolean isTarget = false;
            int animNum;
            int screenX;
            int screenY;

            // The jack is hidden during the pan and the countdown.
            if ( ( cell = sortedIdx[i] ) == lastIndex && state != 1 && state != 11 )
            {
                screenX = computeX( posX[lastIndex] );
                screenY = computeY( posY[lastIndex], posZ[lastIndex] );

                sprites[3].draw( g, screenX, screenY );
            }
            else if ( cell < lastIndex )
            {
                isTarget = false;
                int spriteIdx = ( cell % 2 == 0 ? 4 : 5 );

                screenX = computeX( posX[cell] );
                screenY = computeY( posY[cell], posZ[cell] );
                // Rows by depth: beyond 14400 the first three sequences, below 9600 the last three
                // and the middle three in between (40% and 60% of 24000); every 333 of phase moves
                // to the next of the three.
                sprites[spriteIdx].setSequence( phase[cell] / 333 % 3 + 3 );

                if ( posY[cell] < 9600 )
                {
                    sprites[spriteIdx].setSequence( phase[cell] / 333 % 3 + 6 );
                }

                if ( posY[cell] > 14400 )
                {
                    sprites[spriteIdx].setSequence( phase[cell] / 333 % 3 + 0 );
                }

                // Unthrown balls at X 0 are not drawn, nor is the computer's ball in state 4.
                if ( posX[cell] > 0 && ( cell != current || state != 4 ) )
                {
                    // blink balls close to the jack while aiming near it
                    if ( state == 3 && Math.abs( aimY - posY[lastIndex] ) < 2 * ballSize && posY[cell] <= posY[lastIndex] && posY[cell] + 2 * ballSize > posY[lastIndex]
                            && Math.abs( posX[cell] - posX[lastIndex] ) < 4 * ballSize / 3 && tickCounter % 800 > 400 )
                    {
                        isTarget = true;
                    }

                    if ( !isTarget )
                    {
                        sprites[spriteIdx].draw( g, screenX, screenY );
                    }
                }

                if ( state == 7 || state == 10 || state == 3 )
                {
                    animNum = 0;

                    if ( state == 7 )
                    {
                        animNum = tickCounter;
                    }

                    int aim = aimY;

                    // Scoring balls get a marker in states 3, 7 and 10, blinking every 200 ms only
                    // in state 7; while aiming it is left off when aimY lies within a ball below
                    // or one and a half balls above the ball's depth.
                    if ( scoring[cell] && ( state != 3 || aim >= posY[cell] + 3 * ballSize / 2 || aim <= posY[cell] - ballSize ) && posX[cell] > 0 )
                    {
                        if ( posY[cell] < 9600 )
                        {
                            sprites[7].setSequence( 4 + animNum % 400 / 200 );
                        }
                        else if ( posY[cell] <= 14400 )
                        {
                            sprites[7].setSequence( 2 + animNum % 400 / 200 );
                        }
                        else
                        {
                            sprites[7].setSequence( 0 + animNum % 400 / 200 );
                        }

                        if ( !isTarget )
                        {
                            sprites[7].draw( g, screenX, screenY );
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when play comes back: resets the menu, drops a charge in progress, clears result and
     * action, and flags a soft key refresh for the next update.
     */
    public final void resume()
    {
        Menu.reset();

        if ( state == 8 )
        {
            holding = false;
            holdTimer = 0;

            sprites[spriteIdx].setSequence( 0 );
        }

        needsReset = true;

        result = 0;
        action = 0;
    }

    /**
     * Shows the soft key slots for the state; their numbers match the keyCodes handleKey accepts
     * with event type 3 (2 and 7 in state 13, 15 in states 10 and 12, and 9 in any state).
     */
    private void applySoftKeys()
    {
        Platform.hideSlots();

        if ( state == 13 )
        {
            Platform.showSlot( 2, 0 );
            Platform.showSlot( 7, 0 );

            return;
        }

        if ( state == 10 || state == 12 )
        {
            Platform.showSlot( 9, 0 );
            Platform.showSlot( 15, 0 );
        }
        else if ( state != -1 )
        {
            if ( state == 0 )
            {
                return;
            }

            Platform.showSlot( 9, 0 );
        }
    }

    /**
     * Type 2 events are ignored. Others take the first free entry; with all four taken, a type 1
     * event overwrites the newest entry so a release is not lost, and other types are dropped.
     */
    public final void queueKey( int keyCode, int eventType )
    {
        if ( eventType == 2 )
        {
            return;
        }

        boolean queued = false;

        for ( int i = 0; i < 4; i++ )
        {
            if ( pendingKeys[i] == -98765 && !queued )
            {
                pendingKeys[i] = keyCode;
                pendingTypes[i] = eventType;
                queued = true;
            }
        }

        if ( !queued && eventType == 1 )
        {
            pendingKeys[3] = keyCode;
            pendingTypes[3] = eventType;
        }
    }

    /**
     * Pops the oldest entry, shifts the rest down, frees the last entry and passes the key on.
     */
    private void drainKeys()
    {
        int keyCode = 0;

        if ( pendingKeys[0] != -98765 )
        {
            keyCode = pendingKeys[0];
            int eventType = pendingTypes[0];

            for ( int i = 0; i < 3; i++ )
            {
                pendingKeys[i] = pendingKeys[i + 1];
                pendingTypes[i] = pendingTypes[i + 1];
            }

            pendingKeys[3] = -98765;
            pendingTypes[3] = -98765;
            handleKey( keyCode, eventType );
        }
    }

    /**
     * Event type 0 acts as a press, 1 as a release and 3 as a soft key slot. Once enableInput has
     * run, key types 7 and 9 add a point to the left or right score, and 1 and 3 hand the match to
     * that side and open the results.
     */
    private void handleKey( int keyCode, int eventType )
    {
        if ( inputReady )
        {
            if ( Platform.keyType( keyCode ) == 7 && eventType == 0 )
            {
                scoreLeft++;
            }
        }

        if ( inputReady )
        {
            if ( Platform.keyType( keyCode ) == 9 && eventType == 0 )
            {
                scoreRight++;
            }
        }

        if ( inputReady )
        {
            if ( Platform.keyType( keyCode ) == 1 && eventType == 0 )
            {
                // The winner gets at least target and one point above the other side.
                scoreLeft = Math.max( target, scoreRight + 1 );
                state = 12;

                showResults();
            }
        }

        if ( inputReady )
        {
            if ( Platform.keyType( keyCode ) == 3 && eventType == 0 )
            {
                scoreRight = Math.max( target, scoreLeft + 1 );
                state = 12;

                showResults();
            }
        }

        int commandValue = Platform.getKeyAction( keyCode );

        if ( eventType == 3 && keyCode == 9 )
        {
            result = 1;
        }

        if ( state == 10 )
        {
            // && binds before ||, so this is a press of the fire action or soft key 15.
            if ( eventType == 0 && commandValue == Canvas.KEY_NUM5 || eventType == 3 && keyCode == 15 )
            {
                // No one has reached target: a new end starts at the pan state, keeping the scores
                // because startRound is not run.
                if ( scoreLeft < target && scoreRight < target )
                {
                    allocateArrays();

                    state = 1;

                    applySoftKeys();

                    return;
                }

                state = 12;

                showResults();

                if ( sfxEnabled )
                {
                    if ( scoreLeft > scoreRight || rightMode != 2 )
                    {
                        Platform.playSound( 65543, 1 );
                    }
                    else
                    {
                        Platform.playSound( 65539, 1 );
                    }
                }
            }
        }
        else if ( state == 12 )
        {
            if ( eventType == 0 && commandValue == Canvas.KEY_NUM5 || eventType == 3 && keyCode == 15 )
            {
                // Game mode 0 leaves with result 2 on confirming; other modes open the retry menu.
                if ( JackGame.gameMode == 0 )
                {
                    result = 2;
                    Platform.hideSlots();

                    return;
                }

                state = 13;

                showRetry();
            }
            else
            {
                menu.handleKey( keyCode, eventType );
            }
        }
        else if ( state == 13 )
        {
            if ( eventType == 0 && commandValue == Canvas.KEY_NUM5 || eventType == 3 && keyCode == 2 )
            {
                result = 4;
            }
            else if ( eventType == 3 && keyCode == 7 )
            {
                result = 2;
                Platform.hideSlots();

                return;
            }
        }
        else if ( state == 8 )
        {
            // Pressing fire starts the charge from 0; further presses change nothing.
            if ( eventType == 0 && commandValue == Canvas.KEY_NUM5 )
            {
                if ( !holding )
                {
                    holding = true;
                    holdTimer = 0;

                    return;
                }
                else if ( holding )
                {
                    return;
                }
            }
            else if ( eventType == 1 && commandValue == Canvas.KEY_NUM5 && holdPower <= 0 )
            {
                // A release under 1428, about a seventh of full and the first 714 ms at rate 4,
                // cancels the charge; a later release locks the power and opens the direction
                // sweep.
                if ( holding && holdTimer < 1428 )
                {
                    holding = false;
                    holdTimer = 0;

                    return;
                }
                else if ( holding )
                {
                    holdPower = holdTimer;
                    state = 9;

                    holdTimer = 0;
                    bonusStep = 0;

                    return;
                }
            }
        }
        else if ( state == 9 )
        {
            // The first press in state 9 folds the sweep into 0 to 10000 as releasePower, so 14000
            // gives 6000.
            if ( eventType == 0 && commandValue == Canvas.KEY_NUM5 && releasePower < 0 )
            {
                int holdTarget = holdTimer;

                if ( holdTimer > 10000 )
                {
                    holdTarget = 20000 - holdTarget;
                }

                releasePower = holdTarget;

                if ( sfxEnabled )
                {
                    Platform.playSound( 65541, 1 );
                }

                holdTimer = -10000;
            }
        }
        else if ( state == 3 )
        {
            // Once the throw has started, keys are ignored; a release of any key clears the action
            // and a press picks pan left, pan right, aim up or aim down.
            if ( action == 5 )
            {
                return;
            }

            if ( eventType == 0 && commandValue == Canvas.KEY_NUM5 )
            {
                action = 5;

                return;
            }
            else if ( eventType == 1 )
            {
                action = 0;

                return;
            }
            else if ( eventType == 0 )
            {
                if ( commandValue == Canvas.KEY_NUM4 )
                {
                    action = 3;

                    return;
                }
                else if ( commandValue == Canvas.KEY_NUM6 )
                {
                    action = 4;

                    return;
                }
                else if ( commandValue == Canvas.KEY_NUM2 )
                {
                    action = 1;

                    return;
                }
                else if ( commandValue == Canvas.KEY_NUM8 )
                {
                    action = 2;

                    return;
                }
            }
        }
    }

    public final void enableInput()
    {
        inputReady = true;
    }

    /**
     * World X to screen pixels, with the view's left edge scale / 2 behind the camera: camera
     * 50000, scale 24000 and unitScale 100 put X 40000 at pixel 20.
     */
    private int computeX( int posXVal )
    {
        int camX = posX[playerIdx] - ( scale / 2 );

        return ( posXVal - camX ) / unitScale;
    }

    /**
     * Depth counts half and height double, both measured up from the horizon line: depth 12000 on
     * the ground at unitScale 100 sits 60 pixels above it. Objects in the air get the full shake,
     * grounded ones half.
     */
    private int computeY( int posYVal, int posZVal )
    {
        int elevation = Math.max( 0, posZVal );

        return screenHeight - horizonOffset - ( posYVal / 2 + 200 * elevation / 100 ) / unitScale + ( elevation > 0 ? shake : shake / 2 );
    }

    /**
     * Eases the camera towards targetX over stepsPerFrame steps and sets shake from screenY, the
     * screen height of the object being followed.
     */
    private void moveAim( int targetX, boolean gentle, int screenY )
    {
        int threshold = screenHeight / 4;

        if ( screenY < threshold )
        {
            // Above the top quarter, shake is two thirds of the overshoot and at least enough to
            // bring the object down to pixel 10: threshold 80 and screenY 20 give 40.
            shake = ( 2 * ( threshold - screenY ) ) / 3;

            if ( screenY + shake < 10 )
            {
                shake = 10 - screenY;
            }
        }
        else
        {
            shake = 0;
        }

        if ( targetX == posX[playerIdx] )
        {
            velX[playerIdx] = 0;
            return;
        }

        for ( int t = 0; t < stepsPerFrame; t++ )
        {
            // The speed changes by at most 50 per step towards the remaining gap, snaps to the gap
            // when it is smaller, and stays within plus or minus 1000.
            int delta = targetX - posX[playerIdx];

            if ( delta >= 0 )
            {
                if ( delta > velX[playerIdx] )
                {
                    velX[playerIdx] += Math.min( 50, delta - velX[playerIdx] );
                }
                else if ( delta <= velX[playerIdx] )
                {
                    velX[playerIdx] = delta;
                }
            }
            else if ( delta < velX[playerIdx] )
            {
                velX[playerIdx] -= Math.min( 50, velX[playerIdx] - delta );
            }
            else if ( delta >= velX[playerIdx] )
            {
                velX[playerIdx] = delta;
            }

            velX[playerIdx] = Math.max( -1000, velX[playerIdx] );
            velX[playerIdx] = Math.min( 1000, velX[playerIdx] );
            posX[playerIdx] += velX[playerIdx];
        }

        // gentle also keeps the camera within a third of a screen of targetX.
        if ( gentle )
        {
            if ( targetX > posX[playerIdx] )
            {
                posX[playerIdx] = Math.max( targetX - scale / 3, posX[playerIdx] );
                return;
            }

            if ( targetX < posX[playerIdx] )
            {
                posX[playerIdx] = Math.min( targetX + scale / 3, posX[playerIdx] );
            }
        }
    }

    /**
     * Linear congruential step with 32-bit wraparound, then the low 16 bits scaled to range: for a
     * positive range up to 32768 the result lies from 0 to range - 1, and it is 0 when range is 0.
     */
    private int random( int range )
    {
        seed = -1644122275 * seed - 1644122275;

        // * binds before >>>, so the product is shifted, not the masked seed.
        return range * ( seed & 0xFFFF ) >>> 16;
    }

    private void seedRandom()
    {
        seed = (int)System.currentTimeMillis();
    }

    /**
     * Places the jack for a new end and marks it active so that state 2 rolls it.
     */
    private void throwJack()
    {
        posX[lastIndex] = jackStartX[levelIndex] * 1000;
        posY[lastIndex] = 12000;
        posZ[lastIndex] = 2 * maxRange / 3;
        // The jack starts at jackStartX thousand X, mid-court, at two thirds of maxRange height. It
        // rolls forward at 400 to 799 and sideways at -150 to 149.
        velX[lastIndex] = 400 + random( 400 );
        velY[lastIndex] = -150 + random( 300 );
        velZ[lastIndex] = 0;
        active[lastIndex] = true;
    }

    /**
     * Sets current's launch speed and puts it at the throwing point; a computer side picks a
     * target as set out below, and a human's target comes from the locked power and direction.
     */
    private void throwBall()
    {
        int[] result;
        int tX;
        int tY;

        if ( ( current % 2 == 0 && leftMode == 2 ) || ( current % 2 == 1 && rightMode == 2 ) )
        {
            // The computer aims at a ball in two cases: an even-indexed ball lies nearest and
            // within 3500, or the three nearest balls run odd, even, odd. Even then it does so
            // only with ballAimChance percent. The target is 97 percent of that ball's offset from
            // the throwing point (X 0, Y 12000).
            if ( ( ( order[0][0] % 2 == 0 && posX[order[0][0]] != 0 && order[0][1] < 3500 ) || ( order[0][0] % 2 == 1 && posX[order[0][0]] > 0
                    && order[1][0] % 2 == 0 && posX[order[1][0]] > 0 && order[2][0] % 2 == 1 && posX[order[2][0]] > 0 ) )
                    && random( 100 ) < ballAimChance[levelIndex] )
            {
                aiTargetX = 0;
                aiTargetY = 0;

                if ( order[0][0] % 2 == 0 )
                {
                    aiTargetX = 97 * posX[order[0][0]] / 100;
                    aiTargetY = 12000 + 97 * ( posY[order[0][0]] - 12000 ) / 100;
                }
                else
                {
                    aiTargetX = 97 * posX[order[1][0]] / 100;
                    aiTargetY = 12000 + 97 * ( posY[order[1][0]] - 12000 ) / 100;
                }

                // The spread shrinks by 2 per bonus level. With spreadX 37, ballSize 3000 and no
                // bonus, baseX is 6166. The random offset is always applied towards the jack's
                // side.
                int baseX = ( spreadX[levelIndex] - bonusLevel * 2 ) * ballSize / 18;

                if ( aiTargetX > posX[lastIndex] )
                {
                    aiTargetX -= random( 4 * baseX / 3 );
                }
                else
                {
                    aiTargetX += random( 4 * baseX / 3 );
                }

                // Depth spread uses a fifteenth instead of an eighteenth; a target deeper than the
                // jack is pulled back by up to baseY, a shallower one moved from -2/3 to +2/3 of
                // baseY.
                int baseY = ( spreadY[levelIndex] - bonusLevel * 2 ) * ballSize / 15;

                if ( aiTargetY > posY[lastIndex] )
                {
                    aiTargetY -= random( baseY );
                }
                else
                {
                    aiTargetY = aiTargetY - 2 * baseY / 3 + random( 4 * baseY ) / 3;
                }

                result = planDirect( aiTargetX, aiTargetY );
            }
            else if ( random( 100 ) < ( 1 + bonusLevel + levelIndex ) * 12 )
            {
                // Lob at the jack itself, taken with chance (1 + bonusLevel + levelIndex) * 12
                // percent (12 on level 0 without bonus), spread from -tX to +tX / 2 across and
                // from -tY to +tY in depth.
                aiTargetX = posX[lastIndex];
                aiTargetY = posY[lastIndex];

                tX = ( spreadX[levelIndex] - bonusLevel * 2 ) * ballSize / 16;
                aiTargetX = aiTargetX - tX + random( 3 * tX / 2 );
                tY = ( spreadY[levelIndex] - bonusLevel * 2 ) * ballSize / 14;
                aiTargetY = aiTargetY - tY + random( 2 * tY );
                result = planLob( aiTargetX, aiTargetY );
            }
            else
            {
                // Otherwise it rolls short of the jack, aiming at shortAimRate percent of the jack's
                // offset. On level 0 a jack at X 100000 is aimed at 73000, then spread from -tX up
                // to +tX / 2 (about -6166 to +3082 with ballSize 3000).
                aiTargetX = shortAimRate[levelIndex] * posX[lastIndex] / 100;
                aiTargetY = 12000 + shortAimRate[levelIndex] * ( posY[lastIndex] - 12000 ) / 100;

                tX = ( spreadX[levelIndex] - bonusLevel * 2 ) * ballSize / 18;
                aiTargetX = aiTargetX - tX + random( 3 * tX / 2 );
                tY = ( spreadY[levelIndex] - bonusLevel * 2 ) * ballSize / 15;
                aiTargetY = aiTargetY - tY + random( 2 * tY );
                result = planDirect( aiTargetX, aiTargetY );
            }
        }
        else
        {
            // Power 0 to 10000 spans six gaps starting two gaps before the first marker; level 0
            // gives 1000 + 120000 * power / 10000, so 5000 aims at 61000, and anything below 12500
            // is raised to 12500.
            aimX = Math.max( 12500, ( markerStartX[levelIndex] - 2 * gapSpan[levelIndex] ) * 100000 / 100 + 6 * gapSpan[levelIndex] * 100000 / 100 * holdPower / 10000 );

            int temp = aimY;

            // Direction 5000 keeps the chosen depth, and every 1000 either side shifts it by 2400,
            // so 7500 adds 6000; the shift lasts only for the plan, since aimY is restored after
            // it.
            aimY += ( releasePower - 5000 ) * 24000 / 10000;

            if ( jumpMode == 2 )
            {
                result = planLob( aimX, aimY );
            }
            else
            {
                result = planDirect( aimX, aimY );
            }

            aimY = temp;
        }

        // Every throw launches from X 0, depth 12000 and height maxRange.
        active[current] = true;
        velX[current] = result[0];
        velY[current] = result[1];
        velZ[current] = result[2];
        posX[current] = 0;
        posY[current] = 12000;
        posZ[current] = maxRange;

        // the AI's ball is advanced until it is falling below half height
        if ( current % 2 == 1 && rightMode == 2 )
        {
            while ( velZ[current] >= 0 || posZ[current] > maxRange / 2 )
            {
                stepBall( current, false );
            }

            return;
        }
    }

    private int[] planLob( int aimOff, int travelDist )
    {
        // Flags the throw airborne so stepBall rolls it on towards the aim point after its first
        // landing.
        airborne = true;

        // Upward launch speed grows with holdTimer at the time of the call; the loop counts the
        // steps until the ball falls from maxRange to the ground.
        int velZ = 40 * holdTimer * gravity[levelIndex] / 10000;
        int maxHeight = 0;
        int pos = maxRange;
        int fallSpeed = velZ;

        while ( pos > 0 )
        {
            maxHeight++;
            pos += fallSpeed;
            fallSpeed -= gravity[levelIndex];
        }

        // X covers aimOff scaled by powerScale percent in two thirds of the flight steps, and Y
        // four fifths of the depth change in the same steps.
        int steps = 2 * maxHeight / 3;

        int velX = aimOff * powerScale[levelIndex] / ( 100 * steps );
        int velY = 4 * ( ( travelDist - 12000 ) / steps ) / 5;

        return new int[] { velX, velY, velZ };
    }

    /**
     * Plans a throw meant to land at aimOff: longer throws launch higher, and the X and Y speeds
     * are spread over the whole flight.
     */
    private int[] planDirect( int aimOff, int aimDist )
    {
        airborne = false;

        int velZ = 50 + aimOff / 400;

        // steps starts at the time to rise and fall back to launch height, then the loop adds the
        // fall from maxRange. aimOff 60000 gives velZ 200: 50 steps, plus 32 to fall 10000 at
        // gravity 8, so 82 steps and an X speed of 731.
        int steps = 2 * velZ / gravity[levelIndex];
        int pos = maxRange;
        int stepTemp = velZ;

        while ( pos > 0 )
        {
            pos = pos - stepTemp;
            stepTemp += gravity[levelIndex];

            steps++;
        }

        return new int[] { aimOff / steps, ( aimDist - 12000 ) / steps, velZ };
    }

    /**
     * True when the second point lies strictly inside a box of half-widths rangeXY on X and Y and
     * rangeZ on Z around the first.
     */
    private boolean inRange( int px, int py, int pz, int x, int y, int z, int rangeXY, int rangeZ )
    {
        if ( x + rangeXY > px && x - rangeXY < px )
        {
            if ( y + rangeXY > py && y - rangeXY < py )
            {
                if ( z + rangeZ > pz && z - rangeZ < pz )
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Advances one slot by one 30 ms step, rolling with friction or flying with gravity and a
     * landing response; it keeps the slot within the court depth, brakes it past the last line
     * and, with hasCollision, resolves contacts with every ball and the jack.
     */
    private void stepBall( int index, boolean hasCollision )
    {
        if ( !active[index] )
        {
            return;
        }

        // phase grows with ground speed and selects the rolling frame in drawBalls.
        phase[index] = ( phase[index] + Math.abs( velX[index] ) + Math.abs( velY[index] ) ) % 1000;

        // On the ground each axis loses friction per step, twice as much for the jack, and the
        // slot goes inactive once both speeds reach 0.
        if ( posZ[index] <= 0 && velZ[index] <= 0 )
        {
            posZ[index] = 0;
            velZ[index] = 0;
            posX[index] += velX[index];
            posY[index] += velY[index];

            int floorFric = friction[levelIndex];

            if ( index == lastIndex )
            {
                floorFric *= 2;
            }

            if ( velY[index] > 0 )
            {
                velY[index] -= Math.min( floorFric, velY[index] );
            }
            else if ( velY[index] < 0 )
            {
                velY[index] += Math.min( floorFric, -velY[index] );
            }

            if ( velX[index] > 0 )
            {
                velX[index] -= Math.min( floorFric, velX[index] );
            }
            else if ( velX[index] < 0 )
            {
                velX[index] += Math.min( floorFric, -velX[index] );
            }

            if ( velX[index] == 0 && velY[index] == 0 )
            {
                active[index] = false;
            }
        }
        else
        {
            posX[index] += velX[index];
            posZ[index] += velZ[index];
            posY[index] += velY[index];

            velZ[index] -= gravity[levelIndex];

            if ( posZ[index] <= 0 )
            {
                posZ[index] = 0;

                // a lobbed ball rolls on from its landing point towards the aim point
                if ( index == current && airborne )
                {
                    velZ[index] = 0;
                    airborne = false;

                    // Roll-on speed: friction is added to the speed until the running sum passes
                    // the distance, which is about how far friction lets it roll. Friction 10 with
                    // 1000 to go stops at 140, whose roll 140 + 130 + ... + 10 is 1050. A target
                    // behind the ball gives X speed 0.
                    int targetDist = aimX - posX[index];

                    if ( current % 2 == 1 && rightMode == 2 )
                    {
                        targetDist = aiTargetX - posX[index];
                    }

                    int speedX = 0;

                    for ( int covered = 0; covered < targetDist; covered += speedX )
                    {
                        speedX += friction[levelIndex];
                    }

                    velX[index] = speedX;

                    // Depth uses the same sum, signed towards the target.
                    targetDist = aimY - posY[index];

                    if ( current % 2 == 1 && rightMode == 2 )
                    {
                        targetDist = aiTargetY - posY[index];
                    }

                    int covered = 0;
                    int speedY = 0;
                    int direction = 1;

                    if ( targetDist < 0 )
                    {
                        direction = -1;
                    }

                    while ( Math.abs( covered ) < Math.abs( targetDist ) )
                    {
                        speedY += direction * friction[levelIndex];
                        covered += speedY;
                    }

                    velY[index] = speedY;
                }

                // A hard landing (over bounceLimit times gravity, 400 with the level 0 values) bounces.
                // velZ keeps bounceKeepZ percent and the ground speeds keep bounceKeepXY percent, while posZ 1
                // keeps the ball on the airborne path for the next step.
                if ( Math.abs( velZ[index] ) > bounceLimit[levelIndex] * gravity[levelIndex] )
                {
                    velZ[index] = bounceKeepZ[levelIndex] * Math.abs( velZ[index] ) / 100;
                    posZ[index] = 1;

                    if ( velX[index] != 0 )
                    {
                        velX[index] = bounceKeepXY[levelIndex] * velX[index] / 100;
                    }

                    if ( velY[index] != 0 )
                    {
                        velY[index] = bounceKeepXY[levelIndex] * velY[index] / 100;
                    }
                }
                else
                {
                    // A soft landing keeps landingKeep percent of the ground speed, then grows it
                    // by 5/4 + 1 until it reaches minSpeed: 40 across with 100 needed goes to sums
                    // of 52, 66, 84 and 106. The lob roll-on zeroed velZ above, so it skips this.
                    if ( velZ[index] != 0 )
                    {
                        velX[index] = landingKeep[levelIndex] * velX[index] / 100;
                        velY[index] = landingKeep[levelIndex] * velY[index] / 100;

                        while ( Math.abs( velY[index] ) + Math.abs( velX[index] ) < minSpeed[levelIndex] )
                        {
                            velY[index] = 5 * velY[index] / 4 + 1;
                            velX[index] = 5 * velX[index] / 4 + 1;
                        }
                    }

                    velZ[index] = 0;
                }
            }
        }

        // Depth stays half a ball inside the 0 to 24000 court, and touching an edge stops the
        // depth speed.
        if ( posY[index] > 24000 - ballSize / 2 )
        {
            posY[index] = 24000 - ballSize / 2;
            velY[index] = 0;
        }
        else if ( posY[index] < ballSize / 2 )
        {
            posY[index] = ballSize / 2;
            velY[index] = 0;
        }

        // Past markerStartX + 5 * gapSpan thousand (141000 on level 0), forward speed loses
        // another friction per step and any backward speed is set to 0.
        if ( posX[index] > ( markerStartX[levelIndex] + 5 * gapSpan[levelIndex] ) * 1000 )
        {
            velX[index] = Math.max( 0, velX[index] - friction[levelIndex] );
        }

        if ( hasCollision )
        {
            for ( int j = 0; j <= lastIndex; j++ )
            {
                // Contact ranges are half a ball between balls and a quarter of a ball with the
                // jack, with three quarters of that in height: 1500 and 750 for ballSize 3000.
                int hitRange = 2 * ballSize / 4;

                if ( j == lastIndex || index == lastIndex )
                {
                    hitRange /= 2;
                }

                if ( inRange( posX[j], posY[j], posZ[j], posX[index], posY[index], posZ[index], hitRange, 3 * hitRange / 4 ) )
                {
                    if ( j == index )
                    {
                        continue;
                    }

                    // The pair handled last is skipped, so a pair still overlapping on the next
                    // step is not pushed again.
                    if ( ( j == lastPair[0] && index == lastPair[1] ) || ( index == lastPair[0] && j == lastPair[1] ) )
                    {
                        continue;
                    }

                    lastPair[0] = j;
                    lastPair[1] = index;

                    if ( j != lastIndex && index != lastIndex )
                    {
                        if ( sfxEnabled )
                        {
                            Platform.playSound( 65540, 1 );
                        }
                    }

                    // When the jack is the mover it rebounds at half speed on every axis.
                    if ( index == lastIndex )
                    {
                        velX[lastIndex] /= -2;
                        velY[lastIndex] /= -2;
                        velZ[lastIndex] /= -2;
                    }

                    // A lob that hits anything no longer rolls on towards its aim point.
                    if ( index == current && airborne )
                    {
                        airborne = false;
                    }

                    int hitSize = 2 * ballSize / 4;

                    active[j] = true;

                    // Landing on a lower ball at X speed over 150 knocks it forward by a quarter
                    // of that speed and sideways by a third, away from the mover, cuts the mover's
                    // vertical speed to a quarter and lifts the struck ball off the ground;
                    // landing on the jack limits the mover to an upward speed of at most three
                    // times gravity.
                    if ( posZ[j] < posZ[index] && velX[index] > 150 && j != lastIndex )
                    {
                        velX[j] += velX[index] / 4;

                        if ( posY[index] > posY[j] )
                        {
                            velY[j] -= Math.abs( velX[index] ) / 3;
                        }
                        else
                        {
                            velY[j] += Math.abs( velX[index] ) / 3;
                        }

                        velZ[index] /= 4;
                        posZ[j] = 1;
                    }
                    else if ( posZ[j] < posZ[index] && j == lastIndex )
                    {
                        velZ[index] = Math.min( Math.abs( velZ[index] ), 3 * gravity[levelIndex] );
                    }

                    // The jack takes the mover's X speed and the mover keeps five sixths. Between
                    // balls, a mover heading into the other keeps pushRate percent of its speed
                    // times the sideways offset over the contact size, clamped to a fifth up to
                    // four fifths, and the struck ball gains 3/2 of the rest: velX 300, rate 90,
                    // offset 500 and size 1500 give 90 kept and 270 passed on.
                    if ( j == lastIndex )
                    {
                        velX[lastIndex] = velX[index];
                        velX[index] = 5 * velX[index] / 6;
                    }
                    else if ( posX[j] <= posX[index] )
                    {
                        int velBuildup = pushRate[levelIndex] * Math.abs( velX[index] ) / 100;

                        if ( velX[index] < 0 )
                        {
                            velX[index] = -( Math.abs( posY[j] - posY[index] ) * velBuildup ) / hitSize;
                            velX[index] = -Math.max( velX[index], velBuildup / 5 );
                            velX[index] = -Math.min( velX[index], 4 * velBuildup / 5 );

                            velX[j] -= 3 * ( velBuildup - velX[index] ) / 2;
                        }
                        else
                        {
                            velX[j] -= velBuildup / 8;
                            velX[index] = velBuildup / 2;
                        }

                        posX[j] = posX[index] - 5 * hitSize / 4;
                    }
                    else if ( posX[j] > posX[index] )
                    {
                        int velBuildup = pushRate[levelIndex] * Math.abs( velX[index] ) / 100;

                        if ( velX[index] >= 0 )
                        {
                            velX[index] = Math.abs( posY[j] - posY[index] ) * velBuildup / hitSize;
                            velX[index] = Math.max( velX[index], velBuildup / 5 );
                            velX[index] = Math.min( velX[index], 4 * velBuildup / 5 );

                            velX[j] += 3 * ( velBuildup - velX[index] ) / 2;
                        }
                        else
                        {
                            velX[j] += velBuildup / 8;
                            velX[index] = -velBuildup / 2;
                        }

                        // The struck ball is moved 5/4 of the contact size away so the two no
                        // longer overlap.
                        posX[j] = posX[index] + 5 * hitSize / 4;
                    }

                    // The jack is kicked sideways away from the mover at no less than twice
                    // maxSpeed, 300 with the level values, and a mover heading towards it keeps a
                    // quarter of its depth speed.
                    if ( j == lastIndex )
                    {
                        if ( velY[index] >= 0 && posY[lastIndex] > posY[index] )
                        {
                            velY[lastIndex] = Math.max( velY[index], 2 * maxSpeed[levelIndex] );
                            velY[index] = velY[index] / 4;
                        }
                        else if ( velY[index] >= 0 && posY[lastIndex] <= posY[index] )
                        {
                            velY[lastIndex] = Math.min( -velY[index], -2 * maxSpeed[levelIndex] );
                        }
                        else if ( velY[index] < 0 && posY[lastIndex] < posY[index] )
                        {
                            velY[lastIndex] = Math.min( velY[index], -2 * maxSpeed[levelIndex] );
                            velY[index] = velY[index] / 4;
                        }
                        else if ( velY[index] < 0 && posY[lastIndex] >= posY[index] )
                        {
                            velY[lastIndex] = Math.max( -velY[index], 2 * maxSpeed[levelIndex] );
                        }
                    }
                    else if ( posY[j] <= posY[index] )
                    {
                        // A struck ball is pushed in depth away from the mover by the offset, at
                        // least a fifth of the contact size, times the pushed X speed over two
                        // thirds of the contact size.
                        int velBuildup = pushRate[levelIndex] * Math.abs( velX[index] ) / 100;
                        int velTransfer = -Math.max( posY[index] - posY[j], hitSize / 5 ) * velBuildup / ( 2 * hitSize / 3 );

                        if ( velY[index] > 0 )
                        {
                            velY[j] += velTransfer - velY[index] / 4;
                        }
                        else
                        {
                            velY[j] += velTransfer + velY[index];
                            velY[index] /= 3;
                        }
                    }
                    else if ( posY[j] > posY[index] )
                    {
                        int velBuildup = pushRate[levelIndex] * Math.abs( velX[index] ) / 100;
                        int velTransfer = Math.max( posY[j] - posY[index], hitSize / 5 ) * velBuildup / ( 2 * hitSize / 3 );

                        if ( velY[index] >= 0 )
                        {
                            velY[j] += velTransfer + velY[index];
                            velY[index] /= 3;
                        }
                        else
                        {
                            velY[j] += velTransfer - velY[index] / 4;
                        }
                    }

                    // A struck ball other than the jack is sped up until its ground speed reaches
                    // maxSpeed in the air or 3/2 maxSpeed on the ground (150 or 225 with the level
                    // values), and its X speed is capped at four times maxSpeed.
                    if ( active[j] )
                    {
                        int minSpeedMulti = 2;

                        if ( posZ[j] <= 0 && velZ[j] <= 0 )
                        {
                            minSpeedMulti = 3;
                        }

                        while ( j != lastIndex && Math.abs( velY[j] ) + Math.abs( velX[j] ) < minSpeedMulti * maxSpeed[levelIndex] / 2 )
                        {
                            velY[j] = 5 * velY[j] / 4 + 1;
                            velX[j] = 5 * velX[j] / 4 + 1;
                        }

                        if ( velX[j] > 4 * maxSpeed[levelIndex] )
                        {
                            velX[j] = 4 * maxSpeed[levelIndex];
                        }
                        else if ( velX[j] < -4 * maxSpeed[levelIndex] )
                        {
                            velX[j] = -4 * maxSpeed[levelIndex];
                        }
                    }

                    // A ball hit by the jack is stopped outright.
                    if ( index == lastIndex )
                    {
                        velY[j] = 0;
                        velX[j] = 0;
                    }
                }
            }
        }
    }

    /**
     * Fills the results menu: a win or loss title only against the computer, the score line, then
     * the bonus, which shows only the left side's against the computer.
     */
    private void showResults()
    {
        menu.clearSection( 0 );
        menu.clearSection( 1 );
        menu.setMode( 3 );
        menu.selectedIndex = 0;

        String title = "";

        if ( rightMode == 2 )
        {
            title = Platform.getText( 65574 );

            if ( scoreLeft < scoreRight )
            {
                title = Platform.getText( 65575 );
            }
        }

        menu.setTitle( title, null, 1 );

        String scoreLine = scoreLeft + " - " + scoreRight + "\\n";
        String bonusText = bonusLeft + "";

        if ( rightMode != 2 )
        {
            bonusText = bonusText + " - " + bonusRight;
        }

        String bonusLine = Platform.format( Platform.getText( 65579 ), new String[] { bonusText } );
        String text = scoreLine + bonusLine;

        menu.addItem( 1, 1, text, null, -1 );
        menu.setSize( screenWidth, screenHeight );

        applySoftKeys();
    }

    /**
     * Fills the retry menu with one item in small white text at three quarters of the screen,
     * which draw centres.
     */
    private void showRetry()
    {
        menu.clearSection( 0 );
        menu.clearSection( 1 );
        menu.setTitle( null, null, 0 );
        menu.setMode( 2 );
        menu.setColors( 0xFFFFFF, 0xFFFFFF );

        Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

        menu.setFonts( font, font, font );
        menu.selectedIndex = 0;
        menu.addItem( 1, 1, Platform.getText( 65607 ), null, -1 );
        menu.setSize( 3 * screenWidth / 4, 3 * screenHeight / 4 );

        applySoftKeys();
    }
}
