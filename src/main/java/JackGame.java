/*
 * Runs the menus, screens and matches of a level-based game on top of a board object and a
 * platform layer. Callers report each screen change to onStateChange, call handleKey once per tick
 * with the elapsed milliseconds, and send key presses to handleInput and menu commands to
 * handleCommand. handleKey returns -2 to leave the current state, 129 after a back request, 68 for
 * some board results, and -1 otherwise. filterLabel, setupMenu and the setItem methods adapt menu
 * texts and items to the shared state: gameMode, selected, and the per-level scores, unlocked and
 * enabled arrays. That state is saved under "SumJack" and the best score under "JackSet". Before
 * screens are shown, updateStep loads the resources of one key group per call and reports progress
 * for the loading frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class JackGame
{
    private DCJack host;
    /**
     * State ids grouped for loading. updateStep loads one group at a time, and findGroup maps a
     * state to the first group that contains it, so the order of keyGroups matters.
     */
    private static final int[] mainKeys = {14, 15, 8, 0, 7, 12, 3, 5, 4, 13, 6, 25, 30, 32};
    private static final int[] sideKeys = {2, 10, 1, 11};
    private static final int[] optionKeys = {129, 16, 27, 28};
    private static final int[] pauseKeys = {17};
    private static final int[] helpKeys = {18};
    private static final int[] exitKeys = {22};
    private static final int[] actionKeys = {9, 20, 21, 23, 24};
    private static final int[][] keyGroups = {mainKeys, sideKeys, optionKeys, pauseKeys, helpKeys, exitKeys, actionKeys};
    /**
     * Parallel to keyGroups. An entry is set once every load step of that group has run, and
     * cleared when the group is unloaded on a switch to another group.
     */
    private boolean[] groupDone = new boolean[keyGroups.length];
    /**
     * Position within the current group's load steps, counting the extra sprite and button steps.
     * It goes back to 0 when a group finishes.
     */
    private int stepIndex;
    /**
     * Percentage drawn by drawScene in state -1. updateStep updates it after each step.
     */
    private int progressPercent;
    private boolean showBackground;
    private JackBoard board;
    private Image splashImage;
    private int splashTimer;
    private String message;
    private Sprite messageSprite;
    private int messageTimer;
    private int selected;
    private Sprite[] cellSprites;
    private short[][] cellOffsetsA;
    private short[][] cellOffsetsB;
    private Sprite titleSprite;
    private Sprite[] headerSprites;
    private Menu activeMenu;
    /**
     * Maps level index 0..3 to one of the two header sprites. Levels 0 and 3 use the first, levels
     * 1 and 2 the second.
     */
    private static final int[] headerIndex = {0,1,1,0};
    private boolean spritesLoaded;
    private int moveTimer;
    private int previousIndex;
    private Menu currentMenu;
    private int screenId;
    private int entryScore;
    private boolean ignoreBack;
    private boolean musicHeld;
    private boolean showOverlay;
    private Sprite[] buttonSprites;
    /**
     * Static id of the music last passed to the platform, or -1 when none. applyMusic calls the
     * platform only when the wanted id differs from it.
     */
    public static int musicId = -1;
    /**
     * applyMusic plays the first entry on every screen in its music list.
     */
    private static final int[] musicIds = {0x10002, -1, -1, -1, -1};
    private Sprite[] numberSprites;
    /**
     * Total score needed to unlock each level. updateScores and filterLabel case 6 compare
     * totalScore against these values. Level 0 needs 0 and is unlocked by default.
     */
    private static final int[] unlockThresholds = {0,1,4,7};
    /**
     * Per-level score from 0 to 3, raised by one for each won round in gameMode 0.
     */
    private int[] scores;
    /**
     * 0/1 flags for gameMode 0. enabled is the matching set for other modes; it is set together
     * with unlocked, and the cheat sets all of it.
     */
    private int[] unlocked;
    private int[] enabled;
    private int player;
    private int previousPlayer;
    private boolean resumed;
    private boolean bonusEarned;
    private int bestScore;
    private boolean soundOn;
    /**
     * Static. Mode 0 tracks scores and unlocks, mode 1 sets up two player names, and mode 2 uses
     * quickPlayer with a fixed bonus of 2.
     */
    public static int gameMode;
    private int unlockedLevel;
    private boolean newUnlock = false;
    private int[] lastScores = new int[4];
    private int quickPlayer;
    /**
     * Compared against the low four bits of each key code pressed on state 0. cheatInput is a ring
     * buffer over it, and cheatPos counts presses.
     */
    private static final int[] cheatCode = {2, 4, 2, 6, 7, 4, 6, 6};
    private boolean cheatActivated;
    private int[] cheatInput = new int[cheatCode.length];
    private int cheatPos;
    private Menu infoPanel;
    private int panelX;
    private int panelY;
    private int hintTimer;
    private int elapsedTime;
    /**
     * Text id tables, all indexed by selected, which stays in 0..3.
     */
    private static final int[] labelIds = {0x68, 0x69, 0x6A, 0x6B};
    private static final int[] nameIds = {65544, 65545, 65546, 65547};
    private static final int[] detailIds = {65540, 65541, 65542, 65543};
    private static final int[] extraIds = {0x6E, 0x6F, 0x70, 0x71};
    private static final int[] rewardIds = {0x72, 0x73, 0x74};
    private static final int[] playerIds = {0x66, 0x67};
    private boolean hasSaveData;
    private Dialog dialog;
    private int[] highScores;
    private int lastGroup;
    private boolean pendingBack;
    private boolean hasReward;

    /**
     * Sets the defaults before loadProgress, because loadProgress writes into the scores,
     * unlocked, enabled and highScores arrays created here.
     */
    public JackGame(DCJack host, TextLabel message, TextLabel status, TextLabel extra)
    {
        stepIndex = 0;
        showBackground = true;
        selected = 0;
        previousIndex = 0;
        scores = new int[4];
        unlocked = new int[]{1,0,0,0};
        enabled = new int[]{1,0,0,0};
        lastGroup = -1;
        highScores = new int[5];
        board = new JackBoard(message, status, extra);
        this.host = host;
        dialog = Platform.getDialog();
        // hasSaveData later decides whether main-menu item 0 is shown, and whether it is
        // relabelled with the save name.
        hasSaveData = dialog.getSaveName() != null;
        loadProgress();
        musicId = -1;
        loadBest();
        // loadBest leaves bestScore at -1 when the "JackSet" record is missing or unreadable. Only
        // then is the platform default used, and only when record 7 exists.
        if(bestScore >= 0) return;
        if(Platform.getRecord(7) != null) bestScore = Platform.getDefaultScore();
    }

    /**
     * Keeps highScores in descending order. The value goes into the first slot it strictly
     * exceeds, the lower entries shift down one and the last is dropped, then the progress is
     * saved. Inserting 35 into [50,40,30,20,10] gives [50,40,35,30,20]. A value not above any
     * entry changes nothing and saves nothing.
     */
    private void insertScore(int val)
    {
        for(int i = 0; i < 5; i++)
            if(val > highScores[i])
            {
                for(int j = 4; j >= i + 1; j--) highScores[j] = highScores[j - 1];
                highScores[i] = val;
                saveProgress();
                return;
            }

    }

    /**
     * Sizes the panel to three quarters of the width and three quarters of the height minus the
     * bar, and centres it. On 240x320 with a 20-pixel bar: width 180, height 320-80-20=220, panelX
     * 120-90=30, panelY 160-110=50.
     */
    private void createInfoPanel()
    {
        int width = Platform.getWidth() - (Platform.getWidth() >> 2);
        int height = Platform.getHeight() - (Platform.getHeight() >> 2) - Platform.getBarHeight();
        panelX = (Platform.getWidth() >> 1) - (width >> 1);
        panelY = (Platform.getHeight() >> 1) - (height >> 1);
        infoPanel = new Menu();
        infoPanel.setSpacing(1, 1, 3);
        infoPanel.addItem(0, 1, Platform.getText(65581), null, -1);
        infoPanel.setPosition(1, 0);
        infoPanel.setSize(width, height);
        infoPanel.setColors(0xffffff, 0xffffff);
        infoPanel.focus = 0;
        infoPanel.setMode(1);
    }

    public final void onPause()
    {
        // Pausing on the board screen holds the music back until
        // handleInput sees action 3, or key action 53 with action 0.
        if(screenId == 129) musicHeld = true;
        // The next handleKey call returns 129 before any state update runs. Clearing musicId makes
        // the next applyMusic that wants music start it again.
        pendingBack = true;
        musicId = -1;
        Menu.reset();
    }

    /**
     * A pending back request wins over every state. The tick that reports it skips the state work
     * and the hint and elapsed-time counters.
     */
    public final int handleKey(int state, int elapsed)
    {
        if(pendingBack)
        {
            pendingBack = false;
            return 129;
        }
        switch(state)
        {
        case 129:
            if(ignoreBack)
            {
                ignoreBack = false;
                return 68;
            }
            // Board result 1 returns 68 at once and 3 does nothing. Results 2 and 4 both record
            // the match. Only 2 releases the board and leaves the state, while 4 stays on the
            // board.
            int result = board.update(elapsed);
            if(result == 1) return 68;
            if(result == 3) break;
            if(result != 2 && result != 4) break;
            // lastScores keeps the result for updateScores and checkCondition(194).
            int[] matchScores = board.getScores();
            lastScores[0] = matchScores[0];
            lastScores[1] = matchScores[1];
            lastScores[2] = matchScores[2];
            lastScores[3] = matchScores[3];
            if(gameMode == 0) updateScores();
            // The high-score table takes lastScores[2], and only in modes 0 and 2 while the cheat
            // is off.
            if((gameMode == 0 || gameMode == 2) && !cheatActivated) insertScore(lastScores[2]);
            if(result == 2)
            {
                board.release();
                return -2;
            }
            break;

        case 4:
            if(gameMode == 0)
            {
                int level = getActiveIndex(state);
                // digit is 0 for a locked level and 1 plus the score (1..4) for an unlocked one,
                // so it always indexes one of the five numberSprites.
                int digit = unlocked[level] != 0 ? 1 + scores[level] : 0;
                numberSprites[digit].advance(elapsed);
            }
            break;

        case 128:
            // The splash lasts the 3000 ms set in onStateChange. Key 5 in handleInput sets the
            // timer to 0, so the next tick with a positive elapsed time ends it.
            splashTimer -= elapsed;
            if(splashTimer < 0) return -2;
            break;

        case 130:
            messageTimer -= elapsed;
            if(messageTimer < 0) return -2;
            break;

        case 134:
            return -2;

        case 135:
        case 136:
            // States 135 and 136 end on any non-zero dialog result, while state 137 ends only on
            // result 4.
            if(dialog.update(elapsed) != 0) return -2;
            break;

        case 137:
            if(dialog.update(elapsed) == 4) return -2;
            break;
        }
        // Runs for every state that did not return early. State 134 skips the cell animation
        // because drawGameView does not draw cells there.
        if(hintTimer > 0) hintTimer -= elapsed;
        elapsedTime += elapsed;
        if(showsLevel(state) && state != 134)
            cellSprites[getActiveIndex(state)].advance(elapsed);
        return -1;
    }

    /**
     * State 4 follows the cursor of activeMenu, which setupMenu phase 3 records. That phase must
     * run before state 4 is drawn or updated.
     */
    private int getActiveIndex(int key)
    {
        if(key == 4) return activeMenu.selectedIndex;
        else return selected;
    }

    /**
     * Draws the full screen for the non-menu states. State 0 shows the info panel while hintTimer
     * runs after the cheat, and state -1 draws the loading frame with progressPercent.
     */
    public final void drawScene(int state, Graphics g)
    {
        switch(state)
        {
        case 128:
            g.setColor(0xffffff);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            g.drawImage(splashImage, Platform.getWidth() >> 1, Platform.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 129:
            board.draw(g);
            break;

        case 130:
            g.setColor(0x24a4d4);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            if(messageSprite == null)
            {
                g.setColor(0);
                // Lines wrap at 90% of the width. The block is centred vertically, with one extra
                // pixel between lines.
                String[] lines = Menu.wrapText(message, g.getFont(), 9 * Platform.getWidth() / 10);
                // With 3 lines, a 10-pixel font and a 320-pixel height, the block starts at
                // 160-15=145 and the lines sit at 145, 156 and 167.
                for(int i = 0; i < lines.length; i++) g.drawString(lines[i], Platform.getWidth() / 2, Platform.getHeight() / 2 - (lines.length * g.getFont().getHeight()) / 2 + i * (g.getFont().getHeight() + 1), Graphics.HCENTER | Graphics.TOP);

            } else
            {
                messageSprite.draw(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
            }
            break;

        case 134:
            drawGameView(g, state);
            break;

        case 135:
        case 136:
            g.setColor(0xffffff);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            dialog.draw(g);
            break;

        case 137:
            fillBackground(g, Platform.getWidth(), Platform.getHeight());
            dialog.draw(g);
            break;

        case 0:
            if(infoPanel != null && hintTimer > 0)
            {
                infoPanel.draw(g, panelX, panelY);
                g.setColor(0);
                g.drawRect(panelX, panelY, infoPanel.width, infoPanel.height);
            }
            break;

        case -1: 
            DCJack.getInstance().drawFrame(g, null, progressPercent, showBackground);
            break;
        }
        if(showOverlay) DCJack.getInstance().drawFrame(g, null, 50, false);
    }

    public final void onStateChange(int prevState, int state, Menu menu)
    {
        // These four states are among the keys isPreloaded rejects. Their items are unloaded here
        // on entry.
        if(state == 4 || state == 6 || state == 3 || state == 25) host.unloadItem(state);
        if(state == 128)
        {
            Platform.flush();
            splashImage = Sprite.loadImage(0x1000b, 0, 1);
            splashTimer = 3000;
        }
        // The splash image is held only while state 128 is current.
        if(prevState == 128) splashImage = null;
        if(state == 130)
        {
            Platform.flush();
            message = Platform.getText(2);
            messageTimer = 5000;
        }
        if(prevState == 130)
        {
            message = null;
            messageSprite = null;
        }
        if(state == 0)
        {
            showBackground = false;
            // The best score is written when state 0 is entered from state 8.
            if(prevState == 8) saveBest();
        }
        if(state == 134) Platform.flush();
        // entryScore fixes the score on entry to the board. filterLabel case 18 picks texts by
        // it.
        if(state == 129) entryScore = scores[selected];
        if(state == 137) dialog.show(4);
        // Menus 4 and 29 open on the current level, and refresh redraws the item states that
        // setupMenu set.
        if(state == 4 || state == 29)
        {
            menu.setSelected(selected);
            menu.refresh();
        }
        // screenId is stored after the music is applied. setSoundEnabled and onPause read it later
        // as the current screen.
        applyMusic(state);
        currentMenu = menu;
        screenId = state;
    }

    /**
     * The six button sprites are built once and kept across group switches. Entries 0..3 are
     * indexed by level, and 4 and 5 are drawn in state 25 in mode 1. The info panel is rebuilt on
     * every call.
     */
    private void initButtons()
    {
        if(buttonSprites == null) buttonSprites = new Sprite[] {new Sprite(Sprite.loadResource(0x2000f), false), new Sprite(Sprite.loadResource(0x20011), false), new Sprite(Sprite.loadResource(0x20015), false), new Sprite(Sprite.loadResource(0x20013), false), new Sprite(Sprite.loadResource(0x2000b), false), new Sprite(Sprite.loadResource(0x2000d), false)};
        createInfoPanel();
    }

    private void clearInfoPanel()
    {
        infoPanel = null;
    }

    /**
     * Drops everything loadSprites built but keeps buttonSprites. loadSprites must run again
     * before any level screen is drawn.
     */
    private void releaseResources()
    {
        titleSprite = null;
        headerSprites = null;
        cellSprites = null;
        cellOffsetsA = null;
        cellOffsetsB = null;
        numberSprites = null;
    }

    /**
     * Builds the board for the current selected level, so a command that sets selected must come
     * first. The bonus is the level score in mode 0 and 2 in modes 1 and 2. Any other gameMode
     * keeps empty names, modes 0 and 2, and bonus 0.
     */
    private void configureBoard()
    {
        String leftName = "";
        String rightName = "";
        int leftMode = 0;
        int rightMode = 2;
        int bonus = 0;
        // newUnlock is cleared for each new match. updateScores sets it again and checkCondition
        // 201 reads it.
        newUnlock = false;
        if(gameMode == 0)
        {
            // player and quickPlayer index playerIds, which has two entries, so both must be 0
            // or 1.
            leftMode = player == 0 ? 0 : 1;
            rightMode = 2;
            leftName = Platform.getText(playerIds[player]);
            rightName = Platform.getText(nameIds[selected]);
            bonus = scores[selected];
        } else
        if(gameMode == 2)
        {
            leftMode = quickPlayer == 0 ? 0 : 1;
            rightMode = 2;
            leftName = Platform.getText(playerIds[quickPlayer]);
            rightName = Platform.getText(nameIds[selected]);
            bonus = 2;
        } else
        if(gameMode == 1)
        {
            leftMode = 0;
            rightMode = 1;
            leftName = Platform.getText(playerIds[0]);
            rightName = Platform.getText(playerIds[1]);
            bonus = 2;
        }
        board.setup(selected, leftMode, rightMode, bonus, leftName, rightName, false);
        board.sfxEnabled = soundOn;
    }

    private void updateScores()
    {
        // A round counts as won when lastScores[0] exceeds lastScores[1]. Each level's score caps at
        // 3, so totalScore ranges 0 to 12.
        if(lastScores[0] > lastScores[1]) scores[selected]++;
        if(scores[selected] > 3) scores[selected] = 3;
        int total = totalScore();
        // Unlocks at most one level per call: the first still-locked level whose threshold the
        // total reaches. With scores summing to 4 and level 1 already unlocked, level 2 unlocks
        // and unlockedLevel becomes 2. Level 3 at threshold 7 would need a later call.
        for(int j = 1; j < 4; j++)
        {
            if(unlocked[j] != 0) continue;
            if(total < unlockThresholds[j]) continue;
            unlocked[j] = 1;
            enabled[j] = 1;
            newUnlock = true;
            unlockedLevel = j;
            break;
        }

        saveProgress();
    }

    /**
     * Resets scores, unlocked flags, player and resumed. enabled, bonusEarned and highScores
     * are kept.
     */
    private void resetProgress()
    {
        for(int i = 0; i < 4; i++)
        {
            scores[i] = 0;
            unlocked[i] = 0;
        }

        // Level 0 stays unlocked so that the level menu always has a playable entry.
        unlocked[0] = 1;
        player = 0;
        resumed = false;
        saveProgress();
    }

    public final void handleInput(int state, int key, int action)
    {
        int keypad = Platform.getKeyAction(key);
        // A pause held on the board screen is released by key 5 pressed, or by action 3, in any
        // state except -1.
        if(musicHeld) if(state != -1)
        {
            if(action == 0 && keypad == Canvas.KEY_NUM5 || action == 3) musicHeld = false;
        }
        switch(state)
        {
        case 128:
            if(action == 0 && keypad == Canvas.KEY_NUM5) splashTimer = 0;
            return;

        case 130:
            if(action == 0 && keypad == Canvas.KEY_NUM5) messageTimer = 0;
            return;

        case 129:
            board.queueKey(key, action);
            return;

        case 135:
        case 136:
            dialog.handleInput(key, action);
            return;

        case 137:
            dialog.handleInput(key, action);
            return;

        case 133:
        case 132:
        case 131:
            return;

        case 0:
            // keys pressed on the main screen are compared against the cheat sequence
            if(action == 0)
            {
                // Stores only the low four bits of the key code, at slot cheatPos modulo 8.
                cheatInput[cheatPos % cheatCode.length] = key & 0xf;
                boolean mismatch = false;
                // Reads the buffer from the oldest entry, at cheatPos+1, to the newest, at
                // cheatPos. The match therefore needs the last eight presses in order. After it
                // matches, scores and high scores are no longer saved.
                for(int j = 0; j < cheatCode.length && !mismatch; j++)
                    if(cheatInput[(cheatPos + j + 1) % cheatCode.length] != cheatCode[j]) mismatch = true;

                if(!mismatch)
                {
                    cheatActivated = true;
                    board.enableInput();
                    hintTimer = 2000;
                    for(int l = 0; l < 4; l++) enabled[l] = 1;

                }
                cheatPos++;
            }
            break;

        case 26:
            return;
        }
    }

    /**
     * Sum of the four level scores. Each is capped at 3, so the result ranges 0 to 12.
     */
    private int totalScore()
    {
        int i = 0;
        for(int j = 0; j < 4; j++) i += scores[j];

        return i;
    }

    public final boolean checkCondition(int condition)
    {
        switch(condition)
        {
        case 195:
        case 196:
        case 202:
            return gameMode == 1;

        case 197:
        case 198:
            return gameMode == 2;

        case 199:
            return true;

        case 200:
            return true;

        case 201:
            return newUnlock;

        case 203:
            return false;

        case 192:
            // True only when every level has reached the cap of 3.
            boolean complete = true;
            for(int i = 0; i < 4; i++)
                if(scores[i] < 3) complete = false;

            return complete;

        case 194:
            // Read after a match. lastScores holds the last result that handleKey recorded.
            return lastScores[0] > lastScores[1];

        case 193:
            return !resumed;

        case 204:
            return hasReward;

        case 205:
            return false;
        }
        return false;
    }

    private static void fillBackground(Graphics g, int w, int h)
    {
        Menu.drawBox(g, 0, 0, w, h, 0x4bcf2);
    }

    /**
     * Level screens draw the game view behind the menu, and other screens a background sized to
     * the menu. On panel screens the menu sits 1/16 of the width from the left edge and 2 pixels
     * above the bar. The button sprite is centred on the menu's top-right corner, or its top-left
     * corner for sprite 4. initButtons must have loaded buttonSprites.
     */
    public final void drawScreen(int state, Graphics g, Menu menu)
    {
        if(showsLevel(state)) drawGameView(g, state);
        else
            fillBackground(g, menu.width, menu.height);
        int x = 0;
        int y = 0;
        if(hasPanel(state))
        {
            x = Platform.getWidth() >> 4;
            y = Platform.getHeight() - Platform.getBarHeight() - 2 - menu.height;
        }
        menu.draw(g, x, y);
        int w = menu.width;
        if(gameMode == 1 && state == 25)
        {
            buttonSprites[4].draw(g, x + (buttonSprites[4].getWidth() >> 1), y - (buttonSprites[4].getHeight() >> 1));
            buttonSprites[5].draw(g, x + w - (buttonSprites[5].getWidth() >> 1), y - (buttonSprites[5].getHeight() >> 1));
        } else
        if(state == 22)
        {
            // unlockedLevel is 1..3 here, set by updateScores, so it picks the button of the level
            // just unlocked.
            buttonSprites[unlockedLevel].draw(g, x + w - (buttonSprites[unlockedLevel].getWidth() >> 1), y - (buttonSprites[unlockedLevel].getHeight() >> 1));
        } else
        if(state == 20)
            buttonSprites[0].draw(g, x + w - (buttonSprites[0].getWidth() >> 1), y - (buttonSprites[0].getHeight() >> 1));
        else
        if(state == 21)
            buttonSprites[1].draw(g, x + w - (buttonSprites[1].getWidth() >> 1), y - (buttonSprites[1].getHeight() >> 1));
        else
        if(state == 23)
            buttonSprites[2].draw(g, x + w - (buttonSprites[2].getWidth() >> 1), y - (buttonSprites[2].getHeight() >> 1));
        else
        if(state == 24)
            buttonSprites[3].draw(g, x + w - (buttonSprites[3].getWidth() >> 1), y - (buttonSprites[3].getHeight() >> 1));
        else
        if(hasPanel(state)) buttonSprites[selected].draw(g, x + w - (buttonSprites[selected].getWidth() >> 1), y - (buttonSprites[selected].getHeight() >> 1));
    }

    /**
     * Draws the background, the level header and, except in state 134, the level cell. The number
     * sprite is drawn only in state 4, mode 0, for an unlocked level.
     */
    private void drawGameView(Graphics g, int state)
    {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        int x = w >> 1;
        int y = h >> 1;
        int idx = getActiveIndex(state);
        drawBackground(g);
        headerSprites[headerIndex[idx]].draw(g, x, y);
        if(state != 134) cellSprites[idx].draw(g, x, y);
        if(state == 4 && gameMode == 0 && unlocked[idx] != 0)
        {
            int num = unlocked[idx] != 0 ? 1 + scores[idx] : 0;
            g.setColor(0xff00ff);
            short offsetX, offsetY;
            // num 1..3 means the level is unfinished and uses cellOffsetsA. num 4 means score 3
            // and uses cellOffsetsB. Both come from the cell sprite's sequence data read in
            // loadSprites.
            if(num < 4)
            {
                offsetX = cellOffsetsA[idx][0];
                offsetY = cellOffsetsA[idx][1];
            } else
            {
                offsetX = cellOffsetsB[idx][0];
                offsetY = cellOffsetsB[idx][1];
            }
            // The sprite origin is added so that the offsets place the sprite's top-left corner.
            int px = x + offsetX + numberSprites[num].getOriginX();
            int py = y + offsetY + numberSprites[num].getOriginY();
            numberSprites[num].draw(g, px, py);
        }
    }

    public final void handleCommand(int cmd)
    {
        switch(cmd)
        {
        case 69:
            // Reads the toggle from the option index that setupMenu phase 2 filled: option 0 for
            // state 8 and option 2 for state 16.
            setSoundEnabled(currentMenu.getSelection(0) != 0);
            break;

        case 89:
            setSoundEnabled(currentMenu.getSelection(2) != 0);
            break;

        case 101:
            gameMode = 2;
            selected = 0;
            break;

        case 77:
        case 102:
            configureBoard();
            break;

        case 78:
            ignoreBack = false;
            board.resume();
            board.sfxEnabled = soundOn;
            break;

        case 20:
            // previousPlayer keeps the player from before the reset; placeItem uses it for
            // keys 30 and 31.
            previousPlayer = player;
            resetProgress();
            break;

        case 21:
            resetProgress();
            break;

        case 73:
            if(gameMode == 0)
            {
                player = 0;
                resumed = true;
                saveProgress();
            } else
            if(gameMode == 2) quickPlayer = 0;
            break;

        case 74:
            if(gameMode == 0)
            {
                player = 1;
                resumed = true;
                saveProgress();
            } else
            if(gameMode == 2) quickPlayer = 1;
            break;

        case 75:
            gameMode = 0;
            // Picks the highest-index unlocked level that is not finished. When every unlocked
            // level is at 3, selected keeps its previous value.
            for(int i = 0; i < 4; i++)
                if(unlocked[i] == 1 && scores[i] != 3) selected = i;

            break;

        case 76:
            gameMode = 1;
            selected = 0;
            break;

        case 88:
            // The dialog result is kept in hasReward for checkCondition 204. Command 117 does the
            // same.
            hasReward = dialog.show(2);
            break;

        case 117:
            hasReward = dialog.show(2);
            break;

        case 81:
            // Commands 81 and 85 to 87 remember the level in previousIndex before selecting a
            // fixed level.
            previousIndex = selected;
            selected = 0;
            break;

        case 111:
            selected = 0;
            break;

        case 85:
            previousIndex = selected;
            selected = 1;
            break;

        case 86:
            previousIndex = selected;
            selected = 2;
            break;

        case 87:
            previousIndex = selected;
            selected = 3;
            break;

        case 42:
            setSoundEnabled(true);
            break;

        case 43:
            setSoundEnabled(false);
            break;

        case 44:
            Settings.getInstance().exitRequested = true;
            break;

        case 70:
            break;

        case 90:
            break;

        case 115:
            break;

        case 119:
            break;

        case 121:
            break;

        case 132:
            break;
        }
    }

    /**
     * Returns the text to show for a menu item, a replacement, or null for items that do not
     * apply. The switch works on the menu object id, and the checks after it apply to every menu.
     */
    public final String filterLabel(int objectId, int itemId, String text)
    {
        String s = text;
        switch(objectId)
        {
        case 3:
            if(itemId == 0x64)
                if(resumed) s = Platform.getText(100);
                else
                    s = Platform.getText(101);
            break;

        case 4:
            if(gameMode == 0)
            {
                // Mode 0 labels locked levels with text 108. Other modes label disabled levels
                // with it.
                if((itemId == 104 && unlocked[0] == 0) || (itemId == 105 && unlocked[1] == 0) || (itemId == 106 && unlocked[2] == 0) || (itemId == 107 && unlocked[3] == 0)) s = Platform.getText(108);
            } else
            if((itemId == 104 && enabled[0] == 0) || (itemId == 105 && enabled[1] == 0) || (itemId == 106 && enabled[2] == 0) || (itemId == 107 && enabled[3] == 0)) s = Platform.getText(108);
            // A finished level in mode 0 takes text 109, which replaces any earlier label.
            if(gameMode == 0 && ((itemId == 104 && scores[0] >= 3) || (itemId == 105 && scores[1] >= 3) || (itemId == 106 && scores[2] >= 3) || (itemId == 107 && scores[3] >= 3))) s = Platform.getText(109);
            if(gameMode == 0)
            {
                // The French locale gets a space before the appended reward text.
                if(Platform.getLocale().equals("fr")) s += " ";
                if(itemId == 104 && unlocked[0] == 1 && scores[0] < 3)
                    s +=Platform.format(Platform.getText(0x10048), new String[] {Platform.getText(rewardIds[scores[0]])});
                if(itemId == 105 && unlocked[1] == 1 && scores[1] < 3)
                    s +=Platform.format(Platform.getText(0x10048), new String[] {Platform.getText(rewardIds[scores[1]])});
                if(itemId == 106 && unlocked[2] == 1 && scores[2] < 3)
                    s +=Platform.format(Platform.getText(0x10048), new String[] {Platform.getText(rewardIds[scores[2]])});
                if(itemId == 107 && unlocked[3] == 1 && scores[3] < 3)
                    s +=Platform.format(Platform.getText(0x10048), new String[] {Platform.getText(rewardIds[scores[3]])});
            }
            break;

        case 6:
            // Fills the template with the level name, the target score, half the ball count, then
            // the detail and extra texts of the selected level.
            if(itemId == 0x76) s = Platform.format(s, new String[] {Platform.getText(nameIds[selected]), board.targetScore[selected] + "", board.ballCount[selected] / 2 + "", Platform.getText(detailIds[selected]), Platform.getText(extraIds[selected])});
            int needed = 0;
            // needed is the number of points still needed for the first locked level, or 0 when
            // all levels are unlocked. With a total of 2 and level 2 next at threshold 4, needed is
            // 2: item 142 shows "2" and item 141 is hidden.
            for(int k = 0; k < 4; k++)
            {
                if(unlocked[k] == 1) continue;
                needed = unlockThresholds[k] - totalScore();
                break;
            }

            // Item 141 is kept only when exactly one point is needed in mode 0. Item 142 shows the
            // count when more are needed.
            if(itemId == 141 && (needed != 1 || gameMode != 0)) s = null;
            if(itemId == 142)
                if(needed > 1 && gameMode == 0) s = Platform.format(s, new String[] {needed + ""});
                else
                    s = null;
            break;

        case 17:
            // Keeps only the item for the selected level. The ids are 119 + 5 * selected, so
            // selection 2 keeps item 129.
            if((selected != 0 && itemId == 119) || (selected != 1 && itemId == 124) || (selected != 2 && itemId == 129) || (selected != 3 && itemId == 134)) s = null;
            break;

        // The kept item id is 120 + 5 * selected + entryScore, so selection 2 at level 1 keeps
        // 131. Ids outside the twelve listed are left untouched.
        case 18:
            // hides the level texts that do not belong to the current selection and level
            if((itemId != 120 && itemId != 121 && itemId != 122 && itemId != 125 && itemId != 126 && itemId != 127 && itemId != 130 && itemId != 131 && itemId != 132 && itemId != 135 && itemId != 136 && itemId != 137) || ((selected == 0 && entryScore == 0 || itemId != 120) && (selected == 0 && entryScore == 1 || itemId != 121) && (selected == 0 && entryScore == 2 || itemId != 122) && (selected == 1 && entryScore == 0 || itemId != 125) && (selected == 1 && entryScore == 1 || itemId != 126) && (selected == 1 && entryScore == 2 || itemId != 127) && (selected == 2 && entryScore == 0 || itemId != 130) && (selected == 2 && entryScore == 1 || itemId != 131) && (selected == 2 && entryScore == 2 || itemId != 132) && (selected == 3 && entryScore == 0 || itemId != 135) && (selected == 3 && entryScore == 1 || itemId != 136) && (selected == 3 && entryScore == 2 || itemId != 137))) break;
            s = null;
            break;

        case 22:
            // Keeps only the text of the level that updateScores unlocked last.
            if((itemId == 123 && unlockedLevel != 1) || (itemId == 128 && unlockedLevel != 2) || (itemId == 133 && unlockedLevel != 3)) s = null;
            break;
        }
        // Same fields as item 0x76, but without the level name.
        if(itemId == 0x75) s = Platform.format(s, new String[] {board.targetScore[selected] + "", board.ballCount[selected] / 2 + "", Platform.getText(detailIds[selected]), Platform.getText(extraIds[selected])});
        if(itemId == 65550) s = Platform.format(s, new String[] {Platform.getText(labelIds[selected])});
        if(itemId == 65580) s = Platform.format(s, new String[] {highScores[0] + "", highScores[1] + "", highScores[2] + "", highScores[3] + "", highScores[4] + ""});
        // With save data present, item 65536 takes text 0x10001.
        if(itemId == 65536 && hasSaveData) s = Platform.getText(0x10001);
        return s;
    }

    public final int[] getButtonPosition(int state)
    {
        if(hasPanel(state))
        {
            // On a 240x320 screen with a 20-pixel bar: offset = 60 + 30 = 90, so the button sits at
            // (210, 210).
            int offset = (Platform.getWidth() >> 2) + (Platform.getWidth() >> 3);
            int x = Platform.getWidth() - (Platform.getWidth() >> 3);
            int y = Platform.getHeight() - Platform.getBarHeight() - offset;
            return new int[] {
                x, y
            };
        } else
        {
            return null;
        }
    }

    public final void setupMenu(int state, Menu menu, int phase)
    {
        // Phase 1 sets up the items, 2 sets the sound option, 3 records
        // the menu for getActiveIndex.
        if(phase == 1)
        {
            switch(state)
            {
            case 4:
                for(int i = 0; i < 4; i++)
                {
                    int locked;
                    int colour;
                    int selectedColour;
                    if(gameMode == 0)
                    {
                        // Mode 0 passes 1 to setLocked for locked or completed levels and 0 for
                        // playable ones. Other modes pass 1 only for levels that are not enabled.
                        locked = unlocked[i] != 0 && scores[i] < 3 ? 0 : 1;
                        // Locked levels use one grey-blue colour for both states, finished levels
                        // orange, and playable levels red.
                        if(unlocked[i] == 0) colour = selectedColour = 0x678fcf;
                        else
                        if(unlocked[i] == 1 && scores[i] >= 3)
                        {
                            colour = 0xf79700;
                            selectedColour = 0xf7bf08;
                        } else
                        {
                            colour = 0xeb315d;
                            selectedColour = 0xff5678;
                        }
                        menu.setItemColors(i, colour, selectedColour);
                    } else
                    {
                        locked = enabled[i] == 0 ? 1 : 0;
                        if(enabled[i] == 0) colour = selectedColour = 0x678fcf;
                        else
                        {
                            colour = 0xeb315d;
                            selectedColour = 0xff5678;
                        }
                        menu.setItemColors(i, colour, selectedColour);
                    }
                    menu.setLocked(i, locked);
                }
                break;

            case 19:
            case 26:
                menu.setMode(1);
                break;

            default:
                break;
            }
            // Runs after the per-state switch. State 4 ends in mode 3 and level screens in mode 2,
            // while states 19 and 26 keep the mode 1 set above.
            if(state == 4) menu.setMode(3);
            else
            if(showsLevel(state))
            {
                menu.setMode(2);
                menu.focus = 0;
                menu.setColors(0xffffff, 0xffffff);
            }
        }
        if(phase == 2) switch(state)
        {
        case 8:
            menu.setOption(0, soundOn ? 1 : 0);
            break;

        case 16:
            menu.setOption(2, soundOn ? 1 : 0);
            break;
        }
        if(phase == 3)
            if(state == 4) activeMenu = menu;
            else
                activeMenu = null;
    }

    // loads one resource of the group per call; returns true once the group is ready
    public final boolean updateStep(int step)
    {
        // Called repeatedly with the target state until it returns true. Each false return means
        // one resource step was done. Any exception ends the call with true.
        try
        {
            int i = findGroup(step);
            // A state that is in no group needs no loading.
            if(i == -1) return true;
            int[] group = keyGroups[i];
            if(lastGroup != -1 && lastGroup != i)
            {
                int[] previous = keyGroups[lastGroup];
                // Moving from mainKeys to sideKeys keeps the main items, sprites and done flag
                // loaded. Every other switch unloads the previous group's items and marks it
                // undone.
                boolean keepMain = previous == mainKeys && group == sideKeys;
                if(!keepMain)
                {
                    for(int j = 0; j < previous.length; j++) host.unloadItem(previous[j]);

                    // Leaving mainKeys also drops the sprites and info panel built by its extra
                    // steps. spritesLoaded is cleared so the next group with a level screen loads
                    // them again.
                    if(previous == mainKeys)
                    {
                        releaseResources();
                        clearInfoPanel();
                        spritesLoaded = false;
                    }
                    groupDone[lastGroup] = false;
                }
            }
            lastGroup = i;
            if(groupDone[i]) return true;
            // A group takes one step per key. It takes one more for loadSprites when it holds an
            // level screen and sprites are not loaded, and one more for initButtons in mainKeys.
            // mainKeys has 14 keys and holds level screens, so spriteStep is 14, buttonStep is 15 and
            // steps is 16.
            int steps = group.length;
            boolean needsSprites = false;
            if(!spritesLoaded)
            {
                for(int j = 0; j < group.length; j++) needsSprites |= showsLevel(group[j]);

            }
            int spriteStep = -1;
            int buttonStep = -1;
            if(needsSprites) spriteStep = steps++;
            if(group == mainKeys) buttonStep = steps++;
            if(stepIndex < steps)
            {
                // State -1 is not in applyMusic's list, so the music stops while loading.
                applyMusic(-1);
                if(needsSprites && stepIndex == spriteStep) loadSprites();
                else
                if(group == mainKeys && stepIndex == buttonStep) initButtons();
                else
                {
                    // Keys rejected by isPreloaded are never loaded here. onStateChange
                    // unloads 4, 6, 3 and 25 when their screens are entered.
                    if(isPreloaded(group[stepIndex])) host.loadItem(group[stepIndex]);
                }
                stepIndex++;
                // For mainKeys' 16 steps, the fourth step gives 4*100/16 = 25%.
                progressPercent = (stepIndex * 100) / steps;
                // Loading the option group always reports 0%.
                if(group == optionKeys) progressPercent = 0;
                return false;
            }
            groupDone[i] = true;
            stepIndex = 0;
            spritesLoaded = needsSprites;
        }
        catch(Exception e) { }
        return true;
    }

    /**
     * Loads the level sprites used by drawGameView and handleKey. numberSprites has five entries,
     * indexed by digit 0..4.
     */
    private void loadSprites()
    {
        numberSprites = new Sprite[] {new Sprite(Sprite.loadResource(0x10022), true), new Sprite(Sprite.loadResource(0x10023), true), new Sprite(Sprite.loadResource(0x1001e), true), new Sprite(Sprite.loadResource(0x1001c), true), new Sprite(Sprite.loadResource(0x10020), true)};
        titleSprite = new Sprite(Sprite.loadResource(0x10015), true);
        headerSprites = new Sprite[] {
            new Sprite(Sprite.loadResource(0x20000), true), new Sprite(Sprite.loadResource(0x20001), true)
        };
        cellSprites = new Sprite[] {new Sprite(Sprite.loadResource(0x10016), true), new Sprite(Sprite.loadResource(0x10018), true), new Sprite(Sprite.loadResource(0x1001a), true), new Sprite(Sprite.loadResource(0x1001b), true)};
        cellOffsetsA = new short[cellSprites.length][];
        cellOffsetsB = new short[cellSprites.length][];
        for(int i = 0; i < cellSprites.length; i++)
        {
            Sprite sprite = cellSprites[i];
            // The sequence must be set to 0 before getSequenceIndex, so that the offsets come from
            // the first sequence of each cell sprite.
            sprite.setSequence(0);
            // After getSequenceIndex() the frame data is read as follows: skip two shorts, read four
            // into cellOffsetsA, skip one, read four into cellOffsetsB. For index j that is
            // data[j+2..j+5] and data[j+7..j+10].
            int j = sprite.getSequenceIndex();
            short[] data = sprite.getSequenceData();
            j++;
            j++;
            cellOffsetsA[i] = (new short[] {
                data[j++], data[j++], data[j++], data[j++]
            });
            j++;
            cellOffsetsB[i] = (new short[] {
                data[j++], data[j++], data[j++], data[j]
            });
        }

    }

    /**
     * Needs titleSprite from loadSprites.
     */
    private void drawBackground(Graphics g)
    {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        int cx = w >> 1;
        int cy = h >> 1;
        g.setColor(0x365c94);
        g.fillRect(0, 0, w, h);
        titleSprite.draw(g, cx, cy);
    }

    private static boolean showsLevel(int state)
    {
        // The thirteen states that draw the level view. They need the sprites from loadSprites.
        return state == 4 || state == 13 || state == 6 || state == 17 || state == 18 || state == 9 || state == 134 || state == 20 || state == 21 || state == 23 || state == 24 || state == 25 || state == 22;
    }

    private boolean hasPanel(int key)
    {
        // Every level screen except 4 draws its menu as a bottom panel with a button sprite.
        return showsLevel(key) && key != 4;
    }

    /**
     * Sets both the sound mode and the vibration mode, to 3 when on and to 0 when off. It then
     * reapplies the music for the current screen so that the change is heard at once.
     */
    private void setSoundEnabled(boolean on)
    {
        soundOn = on;
        if(on)
        {
            Platform.setSoundMode(3);
            Platform.setVibrationMode(3);
        } else
        {
            Platform.setSoundMode(0);
            Platform.setVibrationMode(0);
        }
        applyMusic(screenId);
    }

    private void applyMusic(int screenState)
    {
        int music = -1;
        // The listed menu states want musicIds[0], and the board screen 129 and every other state
        // want none.
        switch(screenState)
        {
        case 23:
        case 24:
        case 25:
        case 30:
        case 31:
        case 33:
        case 17:
        case 18:
        case 20:
        case 21:
        case 22:
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
        case 192:
        case 193:
        case 194:
        case 195:
        case 199:
        case 201:
        case 205:
            music = musicIds[0];
            break;

        case 129:
            music = -1;
            break;
        }
        // The music plays only with sound on and not held back. The platform is called only
        // when the music differs from musicId, which is static and shared.
        if(!soundOn) music = -1;
        if(musicHeld) music = -1;
        if(music != musicId)
        {
            if(music == -1) Platform.stopMusic();
            else
                Platform.playMusic(music, 0);
            musicId = music;
        }
    }

    /**
     * Writes bestScore as a single 4-byte int under "JackSet". The saving flag is toggled around
     * the write only when record 10 exists.
     */
    private void saveBest()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeInt(bestScore);
        }
        catch(IOException e) { }
        if(Platform.getRecord(10) != null) Platform.setSaving(true);
        Platform.save("JackSet", bytes.toByteArray());
        if(Platform.getRecord(10) != null) Platform.setSaving(false);
    }

    /**
     * bestScore ends as -1 when the record is missing. A record shorter than 4 bytes throws
     * EOFException, an IOException, which also leaves it at -1.
     */
    private void loadBest()
    {
        byte[] data = Platform.load("JackSet");
        bestScore = -1;
        if(data != null)
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                bestScore = in.readInt();
            }
            catch(IOException e) { }
    }

    /**
     * Does nothing once the cheat is active, so none of its effects reach storage. The saving flag
     * is cleared even when the write throws.
     */
    private void saveProgress()
    {
        if(cheatActivated) return;
        Platform.setSaving(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // Record layout, read back in the same order by loadProgress: 4 scores, 4 unlocked
            // flags, player, resumed, 4 enabled flags, bonusEarned, 5 high scores. That is 19
            // ints, 76 bytes.
            for(int i = 0; i < 4; i++) out.writeInt(scores[i]);

            for(int i = 0; i < 4; i++) out.writeInt(unlocked[i]);

            out.writeInt(player);
            out.writeInt(resumed ? 1 : 0);
            for(int i = 0; i < 4; i++) out.writeInt(enabled[i]);

            out.writeInt(bonusEarned ? 1 : 0);
            for(int i = 0; i < 5; i++) out.writeInt(highScores[i]);

            Platform.save("SumJack", bytes.toByteArray());
        }
        catch(IOException e) { }
        Platform.setSaving(false);
    }

    private void loadProgress()
    {
        byte[] data = Platform.load("SumJack");
        // Defaults are set before reading: only level 0 unlocked, player 0, not resumed.
        // enabled, bonusEarned and highScores keep their current values when no record exists.
        for(int i = 0; i < 4; i++)
        {
            scores[i] = 0;
            unlocked[i] = 0;
        }

        unlocked[0] = 1;
        player = 0;
        resumed = false;
        // A truncated record stops at the first failed read. The fields read so far keep their new
        // values, and the rest keep the defaults set above.
        if(data != null) try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for(int i = 0; i < 4; i++) scores[i] = in.readInt();

            for(int i = 0; i < 4; i++) unlocked[i] = in.readInt();

            player = in.readInt();
            resumed = in.readInt() == 1;
            for(int i = 0; i < 4; i++) enabled[i] = in.readInt();

            bonusEarned = in.readInt() == 1;
            for(int i = 0; i < 5; i++) highScores[i] = in.readInt();

        }
        catch(IOException e) { }
    }

    /**
     * Linear search, first match wins. A key listed in two groups always maps to the earlier one.
     */
    private static int findGroup(int key)
    {
        for(int i = 0; i < keyGroups.length; i++)
            for(int j = 0; j < keyGroups[i].length; j++)
                if(keyGroups[i][j] == key) return i;

        return -1;
    }

    private static boolean isPreloaded(int key)
    {
        // These eight keys are skipped by updateStep. Four of them are also unloaded by
        // onStateChange when their screens are entered.
        return key != 4 && key != 6 && key != 3 && key != 25 && key != 22 && key != 32 && key != 30 && key != 31;
    }

    public final void setMoveItem(Menu menu, int margin, int lineGap, int itemGap)
    {
        menu.setSpacing(margin, lineGap, itemGap);
    }

    public final void placeItem(int state, Menu menu, String text, Image image, int gap)
    {
        // States 30 and 31 take text 65577 when the player from before the last reset was player
        // 1.
        if((state == 30 || state == 31) && previousPlayer == 1) text = Platform.getText(65577);
        // An image title takes precedence, and the text is dropped when an image is given.
        menu.setTitle(image == null ? text : null, image, gap);
    }

    public final void moveItem(Menu menu, int section, int index)
    {
        menu.setPosition(section, index);
    }

    private boolean isItemShown(int objectId, int itemId)
    {
        // Hides a fixed set of items by menu object and item id. Main-menu item 0 is shown only
        // when save data exists.
        return !((objectId == 8 && itemId == 2) || (objectId == 16 && itemId == 4) || (objectId == 8 && itemId == 4) || (objectId == 0 && itemId == 6) || (objectId == 0 && itemId == 5) || (objectId == 0 && itemId == 3) || (objectId == 8 && itemId == 1) || (objectId == 16 && itemId == 3) || (objectId == 3 && itemId == 3) || (!hasSaveData && objectId == 0 && itemId == 0));
    }

    public final void setItemImages(int objectId, Menu menu, int itemId, int lines, String text, Image[] images, int command)
    {
        if(isItemShown(objectId, itemId))
        {
            // The visible main-menu item 0 shows the save name instead of its own text.
            if(objectId == 0 && itemId == 0 && hasSaveData) text = dialog.getSaveName();
            menu.addItem(itemId, lines, text, images, command);
        }
    }

    public final void setItemDetails(int objectId, Menu menu, int itemId, String text, Image[] left, String[] choices, Image[] right, int choice)
    {
        // Uses the same visibility rule as setItemImages, so details are never set for a hidden
        // item.
        if(isItemShown(objectId, itemId)) menu.setDetails(itemId, text, left, choices, right, choice);
    }

    public final void requestBack()
    {
        // Has the same effect on the next handleKey call as onPause, without touching the music or
        // the menu.
        pendingBack = true;
    }
}
