/*
 * Drives the screens, menus, loading and saved progress of a card-style level game. The public
 * methods each take a screen or event id. handleKey advances timers and returns transition codes,
 * paint and paintItem draw, onKeyEvent and onCommand react to input, and filterLabel, addItem and
 * setupMenu adjust menu content. loadSlot loads resource groups one step per call and reports
 * progress through progressPercent. Level scores, unlocks and high scores persist as the "SumJack"
 * record, and the chosen menu item id persists as "JackSet". The fields shared by these paths are
 * selectedIndex, gameMode, currentId and the cheat flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class JackGameScreen {
	private DCJack jackView;
	/**
	 * Resource ids grouped for staged loading. loadSlot looks up a group through findSlotGroup,
	 * which returns the first group that contains the id.
	 */
	private static final int[] mainSlots = new int[] { 14, 15, 8, 0, 7, 12, 3, 5, 29, 13, 6, 25, 30, 32 };
	private static final int[] sideSlots = new int[] { 2, 10, 1, 11 };
	private static final int[] bonusSlots = new int[] { 129, 16, 27, 28 };
	private static final int[] timerSlot = new int[] { 17 };
	private static final int[] pauseSlot = new int[] { 18 };
	private static final int[] exitSlot = new int[] { 22 };
	private static final int[] spinSlots = new int[] { 9, 20, 21, 23, 24 };
	private static final int[][] slotGroups = new int[][] { mainSlots, sideSlots, bonusSlots, timerSlot, pauseSlot,
			exitSlot, spinSlots };
	/**
	 * One flag per slot group, set once loadSlot has finished every step of that group and cleared
	 * when loading moves to a different group.
	 */
	private boolean[] slotDone = new boolean[slotGroups.length];
	/**
	 * Position within the current group's loading steps. It is reset to 0 only when a group
	 * completes.
	 */
	private int stepIndex = 0;
	private int progressPercent;
	private boolean showBackground = true;
	private MenuView menuState;
	private Image splashImage;
	private int splashTimer;
	private String messageText;
	private Item messageView;
	private int messageTimer;
	private int selectedIndex = 0;
	private Item[] itemViews;
	private Item backgroundView;
	/**
	 * Maps selectedIndex 0..3 to an index into iconViews, so levels 0 and 3 share one icon and
	 * levels 1 and 2 share the other.
	 */
	private static final int[] iconIndexes = new int[] { 0, 1, 1, 0 };
	private Item[] iconViews;
	private Panel currentList;
	private boolean pendingSave;
	private int previousIndex = 0;
	private Panel currentFrame;
	private int currentId;
	private int highlightValue;
	private boolean skipNextKey;
	private boolean keyLocked;
	private boolean showOverlay;
	/**
	 * Last mode passed to Device.setBacklight, or -1 when turned off. updateBacklight compares
	 * against it so the device is called only on a change.
	 */
	public static int currentBacklight = -1;
	/**
	 * updateBacklight reads only entries 0 and 1.
	 */
	private static final int[] backlightModes = new int[] { 65538, 65539, -1, -1, -1 };
	/**
	 * Total score needed to unlock each level; level 0 needs 0. Its length also sizes every
	 * per-level array and loop.
	 */
	private static final int[] levelThresholds = new int[] { 0, 1, 4, 7 };
	private int[] scores = new int[levelThresholds.length];
	private int[] unlocked = new int[] { 1, 0, 0, 0 };
	private int[] levelPlayed = new int[] { 1, 0, 0, 0 };
	private int mode;
	private int lastMode;
	private boolean hasProgress;
	private boolean flagB;
	private int savedId;
	private boolean soundOn;
	public static int gameMode;
	private int level;
	private boolean hasNewUnlock = false;
	private int[] results = new int[4];
	private int subMode;
	/**
	 * Compared with the low four bits of the last eight key codes pressed on screen 0. No entry is
	 * 0, so the zero-filled buffer cannot match before eight presses.
	 */
	private static final int[] cheatCode = 
		{0x02, 0x04, 0x02, 0x06, 0x07, 0x04, 0x06, 0x06};
	private boolean cheatDone;
	private int[] cheatBuffer = new int[cheatCode.length];
	private int cheatPos;
	private Panel popup;
	private int popupX;
	private int popupY;
	/**
	 * Milliseconds the popup stays visible. paint draws it only while this is positive, and
	 * handleKey counts it down.
	 */
	private int timeLeft;
	private int elapsed;
	private static final int[] labelIdsA = new int[] { 104, 105, 106, 107 };
	private static final int[] labelIdsB = new int[] { 169, 170, 171, 172 };
	private static final int[] labelIdsC = new int[] { 165, 166, 167, 168 };
	private static final int[] labelIdsD = new int[] { 110, 111, 112, 113 };
	private static final int[] labelIdsE = new int[] { 114, 115, 116 };
	private static final int[] labelIdsF = new int[] { 102, 103 };
	private boolean hasContinue;
	private boolean hasDrm;
	private Advert adAdvert;
	/**
	 * Top five scores in descending order, maintained by insertScore.
	 */
	private int[] highScores = new int[5];
	private Panel menuList;
	private Panel savedMenu;
	/**
	 * Index of the slot group loaded last, or -1 before any load.
	 */
	private int lastGroup = -1;
	private boolean pendingBack;
	private boolean flagN;
	private int[] counters = new int[5];

	/**
	 * loadProgress and loadState run before the selection step because the selection reads
	 * savedId, which loadState sets. When no id was saved but record 7 exists, the id comes from
	 * Device and is selected, but it is not written back here.
	 */
	public JackGameScreen(DCJack jackView, Label lb, Label lb1,
			Label lb2) {
		this.menuState = new MenuView(lb, lb1, lb2);
		this.jackView = jackView;
		this.adAdvert = Device.getAdvert();
		this.hasContinue = adAdvert.getTitle() != null;
		this.hasDrm = ((MIDlet) AppHolder.get()).getAppProperty("Content-DRM-Until") != null;
		loadProgress();
		currentBacklight = -1;
		loadState();
		if (savedId >= 0) {
			jackView.select(savedId);
		} else if (Device.readRecord(7) != null) {
			savedId = Device.getLastSavedId();
			jackView.select(savedId);
		}
	}

	/**
	 * Finds the first rank the score strictly beats, shifts lower entries down one (dropping the
	 * fifth) and saves. For example, {50,40,30,0,0} with 35 becomes {50,40,35,30,0}. A score equal
	 * to an entry goes below it, and a score that beats none is discarded without saving.
	 */
	private void insertScore(int score) {
		for (int rank = 0; rank < 5; ++rank) {
			if (score > highScores[rank]) {
				for (int pos = 4; pos >= rank + 1; --pos) {
					highScores[pos] = highScores[pos - 1];
				}
				highScores[rank] = score;
				saveProgress();
				break;
			}
		}
	}

	/**
	 * Sizes the popup to three quarters of the width and three quarters of the height minus the
	 * soft-key bar, then centres it on the full screen. At 240x320 with a 20-pixel bar: 180x220 at
	 * (30,50).
	 */
	private void createPopup() {
		int popupW = Device.getWidth() - (Device.getWidth() >> 2);
		int popupH = Device.getHeight() - (Device.getHeight() >> 2) - Device.getSoftKeyHeight();
		popupX = (Device.getWidth() >> 1) - (popupW >> 1);
		popupY = (Device.getHeight() >> 1) - (popupH >> 1);
		popup = new Panel();
		popup.setDimensions(1, 1, 3);
		popup.addText(0, 1, Device.getText(206), -1);
		popup.setCursor(1, 0);
		popup.setSize(popupW, popupH);
		popup.setColors(16777215, 16777215);
		popup.focusIndex = 0;
		popup.show(1);
	}

	/**
	 * keyLocked forces the backlight off in updateBacklight until onKeyEvent sees a select press
	 * or a type 3 key. On screen 129, skipNextKey makes the next menu tick return 68 without
	 * updating menuState.
	 */
	public final void onHide() {
		if (currentId == 129) {
			skipNextKey = true;
		}
		keyLocked = true;
		currentBacklight = -1;
		Panel.reset();
	}

	/**
	 * Returns -1 when the screen stays; every other value is a transition code for the caller. A
	 * pending back request is answered first with 129, and that call skips the timers.
	 */
	public final int handleKey(int event, int delta) {
		if (pendingBack) {
			pendingBack = false;
			return 129;
		} else {
			switch (event) {
			case 128:
				// The splash countdown starts at 3000 in changeScreen. A select press sets it to
				// 0, so the next tick with a positive delta ends it.
				splashTimer -= delta;
				if (splashTimer < 0) {
					return -2;
				}
				break;
			case 129: {
				if (skipNextKey) {
					skipNextKey = false;
					return 68;
				} else {
					int result;
					// menuState result 1 returns 68 and result 3 only refreshes the backlight.
					// Results 2 and 4 copy the four result values; only result 2 also closes the
					// menu and leaves.
					if ((result = menuState.update(delta)) == 1) {
						return 68;
					}

					if (result == 3) {
						updateBacklight(currentId);
					} else if (result == 2 || result == 4) {
						int[] res = menuState.getResults();
						results[0] = res[0];
						results[1] = res[1];
						results[2] = res[2];
						results[3] = res[3];
						// Only gameMode 0 counts the round toward level scores and unlocks. Modes
						// 0 and 2 record a high score unless the cheat was entered.
						if (gameMode == 0) {
							applyResult();
						}
						
						if ((gameMode == 0 || gameMode == 2) && !cheatDone) {
							insertScore(results[2]);
						}

						if (result == 2) {
							menuState.close();
							return -2;
						}
					}
				}
			}
				break;
			case 130:
				messageTimer -= delta;
				if (messageTimer < 0) {
					return -2;
				}
				break;
			case 134:
				return -2;
			case 135:
			case 136:
				// Ends the advert screen once the advert status is nonzero, also pausing the
				// device when the DRM property is present.
				if (adAdvert.getStatus(delta) != 0) {
					if (hasDrm) {
						Device.setPaused(true);
					}
					return -2;
				}
				break;
			case 137:
				if (adAdvert.getStatus(delta) == 4) {
					return -2;
				}
				break;
			case 138:
				// Returns -3 rather than -2, and only when the DRM property is present.
				if (hasDrm && adAdvert.getStatus(delta) != 0) {
					return -3;
				}
				break;
			default:
				break;
			}

			// Ticks that returned early above skip both timers, so the popup countdown and elapsed
			// time advance only on ticks that stay on the screen.
			if (timeLeft > 0) {
				timeLeft -= delta;
			}

			elapsed += delta;
			return -1;
		}
	}

	/**
	 * Slot 29 reads the live list cursor, which setupMenu phase 3 stores in currentList. Other
	 * slots read selectedIndex.
	 */
	private int currentIndex(int slot) {
		if (slot == 29) {
			return currentList.index;
		} else {
			return selectedIndex;
		}
	}

	/**
	 * Draws the given screen id and then, when showOverlay is set, the loading view at 50 percent
	 * on top of it.
	 */
	public final void paint(int event, Graphics g) {
		switch (event) {
		case -1: {
			((DCJack) AppHolder.get()).paintView(g, null, progressPercent,
					showBackground);
			break;
		}
		case 0: {
			// The popup appears only after the cheat sets timeLeft, and only for its 2000 ms.
			if (popup != null && timeLeft > 0) {
				popup.paint(g, popupX, popupY);
				g.setColor(0);
				g.drawRect(popupX, popupY, popup.width, popup.height);
			}
			break;
		}
		case 128: {
			g.setColor(16777215);
			g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			g.drawImage(splashImage, Device.getWidth() >> 1,
					Device.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
		case 129: {
			menuState.draw(g);
			break;
		}
		case 130: {
			g.setColor(2401492);
			g.fillRect(0, 0, Device.getWidth(), Device.getHeight());

			if (messageView == null) {
				g.setColor(0);
				// Text wraps to 90 percent of the width and is centred vertically with one pixel
				// between lines. For a 320-pixel height, a 16-pixel font and three lines, the
				// lines start at y 136, 153 and 170.
				String[] lines = Panel.wrapText(messageText, g.getFont(),
						9 * Device.getWidth() / 10);
				for (int line = 0; line < lines.length; ++line) {
					g.drawString(
							lines[line],
							Device.getWidth() / 2,
							Device.getHeight() / 2 - lines.length * g.getFont().getHeight() / 2
									+ line * (g.getFont().getHeight() + 1),
							Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				messageView.draw(g, Device.getWidth() >> 1,
						Device.getHeight() >> 1);
			}
			break;
		}
		case 134: {
			paintSlot(g, event);
			break;
		}
		case 0x87:
		case 0x88: {
			g.setColor(16777215);
			g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			adAdvert.paint(g);
			break;
		}
		case 0x89:
			drawFrame(g, Device.getWidth(), Device.getHeight());
			adAdvert.paint(g);
			break;
		case 0x8a:
			if (hasDrm) {
				drawFrame(g, Device.getWidth(), Device.getHeight());
				adAdvert.paint(g);
			}
			break;
		}
		if (showOverlay) {
			((DCJack) AppHolder.get()).paintView(g, null, 50, false);
		}
	}

	/**
	 * Prepares state for a transition from one screen id to another. The backlight is updated for
	 * the target before currentId and currentFrame are replaced.
	 */
	public final void changeScreen(int from, int to, Panel panel) {
		// These targets are also excluded from loading by shouldRefresh and get their resource
		// released on entry.
		if (to == 29 || to == 6 || to == 3 || to == 25) {
			jackView.release(to);
		}

		if (from == 26) {
			menuList = null;
		}

		if (to == 128) {
			Device.clearScreen();
			splashImage = Item.loadImage(65543, 0, 1);
			splashTimer = 3000;
		}

		if (from == 128) {
			splashImage = null;
		}

		if (to == 130) {
			Device.clearScreen();
			messageText = Device.getText(2);
			messageTimer = 5000;
		}

		if (from == 130) {
			messageText = null;
			messageView = null;
		}

		if (to == 0) {
			showBackground = false;
			if (from == 8) {
				// Leaving screen 8 for screen 0 persists the currently saved menu item id.
				saveState();
			}
		}

		if (to == 134) {
			Device.clearScreen();
		}

		if (to == 129) {
			// Snapshot of the selected level's score that filterLabel case 18 uses to pick the
			// matching tier label.
			highlightValue = scores[selectedIndex];
		}

		if (to == 137) {
			adAdvert.request(4);
		}

		if (to == 4 || to == 29) {
			// The level list opens with its cursor on the current selectedIndex.
			panel.select(selectedIndex);
			panel.refresh();
		}

		updateBacklight(to);

		currentFrame = panel;
		currentId = to;
	}

	private void initPopup() {
		createPopup();
	}

	private void clearPopup() {
		popup = null;
	}

	/**
	 * A round counts as won when the first result exceeds the second, adding one to the selected
	 * level's score, capped at 3. The first still-locked level whose threshold the total now
	 * reaches is unlocked, one per call. For example, scores {3,1,0,0} total 4, which unlocks
	 * level 2 and sets level to 2.
	 */
	private void applyResult() {
		if (results[0] > results[1]) {
			++scores[selectedIndex];
		}

		if (scores[selectedIndex] > 3) {
			scores[selectedIndex] = 3;
		}

		int total = totalScore();
		for (int idx = 1; idx < levelThresholds.length; ++idx) {
			if (unlocked[idx] == 0 && total >= levelThresholds[idx]) {
				unlocked[idx] = 1;
				levelPlayed[idx] = 1;
				hasNewUnlock = true;
				level = idx;
				break;
			}
		}

		saveProgress();
	}

	/**
	 * Builds the arguments for menuState.start from gameMode. Mode 0 shows the stored score, modes
	 * 1 and 2 pass a fixed value of 2, and mode 1 always uses one fixed label pair. Any other
	 * gameMode starts with empty texts.
	 */
	private void showInfo() {
		String text1 = "";
		String text2 = "";
		int kind = 0;
		int total = 2;
		int value = 0;
		hasNewUnlock = false;
		int slotIndex = selectedIndex;

		if (gameMode == 0) {
			int levelIdx;
			if (mode == 0) {
				levelIdx = 0;
			} else {
				levelIdx = 1;
			}

			kind = levelIdx;
			total = 2;
			// mode indexes the two-entry labelIdsF, so it must be 0 or 1; onCommand only ever sets
			// it to those values.
			text1 = Device.getText(labelIdsF[mode]);
			text2 = Device.getText(labelIdsB[selectedIndex]);
			value = scores[selectedIndex];
		} else if (gameMode == 2) {
			int levelIdx;
			if (subMode == 0) {
				levelIdx = 0;
			} else {
				levelIdx = 1;
			}

			kind = levelIdx;
			total = 2;
			text1 = Device.getText(labelIdsF[subMode]);
			text2 = Device.getText(labelIdsB[selectedIndex]);
			value = 2;
		} else if (gameMode == 1) {
			kind = 0;
			total = 1;
			text1 = Device.getText(labelIdsF[0]);
			text2 = Device.getText(labelIdsF[1]);
			value = 2;
		}

		menuState.start(slotIndex, kind, total, value, text1, text2, false);
		menuState.soundEnabled = soundOn;
	}

	/**
	 * Clears scores and unlocks but keeps levelPlayed and highScores. The save is skipped once the
	 * cheat is active.
	 */
	private void resetProgress() {
		for (int idx = 0; idx < levelThresholds.length; ++idx) {
			scores[idx] = 0;
			unlocked[idx] = 0;
		}

		unlocked[0] = 1;
		mode = 0;
		hasProgress = false;

		saveProgress();
	}

	public final void onKeyEvent(int event, int key, int type) {
		int action = Device.getGameAction(key);

		// Any select press or type 3 key on a real screen releases the lock that onHide set.
		if (keyLocked && event != -1
				&& ((type == 0 && action == 53) || type == 3)) {
			keyLocked = false;
		}

		switch (event) {
		case 129:
			menuState.onKey(key, type);
			return;
		case 130:
			if (type == 0 && action == 53) {
				messageTimer = 0;
				return;
			}
			break;
		case 137:
		case 135:
		case 136:
			adAdvert.onKey(key, type);
			return;
		case 138:
			if (hasDrm) {
				adAdvert.onKey(key, type);
				return;
			}
			break;
		case 131:
		case 132:
			return;
		case 133:
			return;
		case 26:
			// On the menu-item list, every key event applies the value of the item under the
			// cursor.
			Device.setOption(0, Device.getMenuItems()[menuList.index][1]);
			return;
		case 0:
			if (type == 0) {
				// keep the last keys in a ring buffer and compare them with the cheat sequence
				cheatBuffer[cheatPos % cheatCode.length] = key & 0x0f;
				boolean mismatch = false;

				for (int idx = 0; idx < cheatCode.length && !mismatch; ++idx) {
					if (cheatBuffer[(cheatPos + idx + 1) % cheatCode.length] != cheatCode[idx]) {
						mismatch = true;
					}
				}

				if (!mismatch) {
					// cheatDone is never cleared in this class. From here on saveProgress does
					// nothing and high scores are not recorded, while all levels become selectable
					// outside gameMode 0 and the popup shows for 2000 ms.
					cheatDone = true;
					menuState.reset();
					timeLeft = 2000;
					for (int idx = 0; idx < levelThresholds.length; ++idx) {
						levelPlayed[idx] = 1;
					}
				}

				++cheatPos;
			}

			return;
		case 128:
			if (type == 0 && action == 53) {
				splashTimer = 0;
				return;
			}
			break;
		}
	}

	/**
	 * Sum of the four level scores, 0 to 12 since each is capped at 3.
	 */
	private int totalScore() {
		int total = 0;
		for (int idx = 0; idx < levelThresholds.length; ++idx) {
			total += scores[idx];
		}
		return total;
	}

	/**
	 * Answers menu conditions by id. Ids that are not handled, or only break, answer false.
	 */
	public final boolean checkCondition(int condition) {
		boolean result = false;
		switch (condition) {
		case 192: {
			boolean all = true;
			for (int idx = 0; idx < levelThresholds.length; ++idx) {
				if (scores[idx] < 3) {
					all = false;
				}
			}
			return all;
		}
		case 195:
		case 202:
		case 196:
			if (gameMode == 1) {
				result = true;
			}
			break;
		case 205:
			break;
		case 199:
			break;
		case 193:
			if (!hasProgress) {
				result = true;
			}
			break;
		case 194:
			if (results[0] > results[1]) {
				result = true;
			}
			break;
		case 201:
			result = hasNewUnlock;
			break;
		case 204:
			result = flagN;
			break;
		case 197:
			if (gameMode == 2) {
				result = true;
			}

			break;
		case 203:
			if (Device.getMenuItems().length > 1
					&& Device.readRecord(7) == null && savedId < 0) {
				result = true;
			}
			break;

		case 200:
			break;

		case 198:
			if (gameMode == 2) {
				result = true;
			}
			break;
		}
		return result;
	}

	private static void drawFrame(Graphics g, int width, int height) {
		Panel.fillBox(g, 0, 0, width, height, 310514);
	}

	/**
	 * isPopupShown always returns false, so the panel is painted at the origin over a filled frame
	 * of the panel's size.
	 */
	public final void paintItem(int event, Graphics g, Panel panel) {
		int w = panel.width;
		int ht = panel.height;
		drawFrame(g, w, ht);
		int x = 0;
		int y = 0;
		if (isPopupShown()) {
			x = Device.getWidth() >> 4;
			y = Device.getHeight() - Device.getSoftKeyHeight() - 2
					- panel.height;
		}

		panel.paint(g, x, y);
	}

	private static boolean isPopupShown() {
		return false;
	}

	/**
	 * Fills the background and draws the icon for the current level. The item view is drawn on top
	 * for every slot except 134.
	 */
	private void paintSlot(Graphics g, int slot) {
		int w = Device.getWidth();
		int ht = Device.getHeight();
		int cx = w >> 1;
		int cy = ht >> 1;

		int index = currentIndex(slot);
		drawBackground(g);
		iconViews[iconIndexes[index]].draw(g, cx, cy);

		if (slot != 134) {
			itemViews[index].draw(g, cx, cy);
		}
	}

	/**
	 * Applies a menu command. Commands not listed return without any state change.
	 */
	public final void onCommand(int event, int command) {
		switch (command) {
		case 101:
			gameMode = 2;
			selectedIndex = 0;
			break;
		case 69:
			setSound(currentFrame.getValue(0) != 0);
			break;
		case 78:
			skipNextKey = false;
			menuState.open();
			menuState.soundEnabled = soundOn;
			break;
		case 73:
			if (gameMode == 0) {
				mode = 0;
				hasProgress = true;
				saveProgress();
			} else if (gameMode == 2) {
				subMode = 0;
			}
			break;
		case 74:
			if (gameMode == 0) {
				mode = 1;
				hasProgress = true;
				saveProgress();
			} else if (gameMode == 2) {
				subMode = 1;
			}
			break;
		case 77:
		case 102:
			showInfo();
			break;
		case 42:
			setSound(true);
			break;
		case 111:
			selectedIndex = 0;
			break;
		case 43:
			setSound(false);
			break;
		case 75:
			gameMode = 0;
			// Selects the highest-index unlocked level whose score is below 3. If none qualifies,
			// selectedIndex keeps its previous value.
			for (int idx = 0; idx < levelThresholds.length; ++idx) {
				if (unlocked[idx] == 1 && scores[idx] != 3) {
					selectedIndex = idx;
				}
			}
			break;
		case 20:
			// lastMode keeps the pre-reset mode so setLabel can change the titles of screens 30
			// and 31.
			lastMode = mode;
			resetProgress();
			break;
		case 21:
			resetProgress();
			break;
		case 44:
			AppHolder.get().exitRequested = true;
			break;

		case 76:
			gameMode = 1;
			selectedIndex = 0;
			break;
		case 88:
			// On the first run with more than one menu item, the list cursor becomes the saved id.
			// The advert request result then feeds condition 204 through flagN.
			if (Device.getMenuItems().length > 1
					&& Device.readRecord(7) == null && savedId < 0) {
				jackView.select(menuList.index);
				savedId = menuList.index;
				saveState();
			}
			flagN = adAdvert.request(2);
			break;

		case 117:
			flagN = adAdvert.request(2);
			break;

		case 89:
			setSound(currentFrame.getValue(2) != 0);
			break;

		case 70:
			break;

		case 115:
			break;

		case 121:
			break;

		case 119:
			break;

		case 90:
			break;

		case 132:
			// Command 132 comes from the items setupMenu adds to the menu for event 34; that menu
			// reference is dropped only when the event is 34.
			savedId = savedMenu.index;
			jackView.select(savedMenu.index);
			saveState();
			if (event == 34) {
				savedMenu = null;
			}
			break;
		case 85:
			// Switching level through these commands remembers the former index in previousIndex.
			previousIndex = selectedIndex;
			selectedIndex = 1;
			break;
		case 86:
			previousIndex = selectedIndex;
			selectedIndex = 2;
			break;
		case 87:
			previousIndex = selectedIndex;
			selectedIndex = 3;
			break;
		case 81:
			previousIndex = selectedIndex;
			selectedIndex = 0;
			break;

		case 134:
			if (hasDrm) {
				adAdvert.request(4);
			}
			break;

		default:
			return;

		}
	}

	/**
	 * Returns the text to show for label code on screen id, either unchanged, replaced from Device
	 * text, formatted with current values, or null.
	 */
	public final String filterLabel(int id, int code, String text) {
		switch (id) {
		case 3:
			if (code == 100) {
				if (hasProgress) {
					text = Device.getText(100);
				} else {
					text = Device.getText(101);
				}
			}
			break;
		case 18:
			// hide every tier label except the one matching the current level and score
			if ((code == 120 && !(selectedIndex == 0 && highlightValue == 0))
					|| (code == 121 && !(selectedIndex == 0 && highlightValue == 1))
					|| (code == 122 && !(selectedIndex == 0 && highlightValue == 2))
					|| (code == 125 && !(selectedIndex == 1 && highlightValue == 0))
					|| (code == 126 && !(selectedIndex == 1 && highlightValue == 1))
					|| (code == 127 && !(selectedIndex == 1 && highlightValue == 2))
					|| (code == 130 && !(selectedIndex == 2 && highlightValue == 0))
					|| (code == 131 && !(selectedIndex == 2 && highlightValue == 1))
					|| (code == 132 && !(selectedIndex == 2 && highlightValue == 2))
					|| (code == 135 && !(selectedIndex == 3 && highlightValue == 0))
					|| (code == 136 && !(selectedIndex == 3 && highlightValue == 1))
					|| (code == 137 && !(selectedIndex == 3 && highlightValue == 2))) {
				text = null;
			}
			break;
		case 17:
			// Keeps only the label code that belongs to the selected level.
			if ((selectedIndex != 0 && code == 119)
					|| (selectedIndex != 1 && code == 124)
					|| (selectedIndex != 2 && code == 129)
					|| (selectedIndex != 3 && code == 134)) {
				text = null;
			}
			break;
		case 29:
			if (gameMode == 0) {
				// In gameMode 0 a locked level shows text 108. In the other modes a level not yet
				// played shows it, and the cheat marks every level as played.
				if ((code == 104 && unlocked[0] == 0)
						|| (code == 105 && unlocked[1] == 0)
						|| (code == 106 && unlocked[2] == 0)
						|| (code == 107 && unlocked[3] == 0)) {
					text = Device.getText(108);
				}
			} else if ((code == 104 && levelPlayed[0] == 0)
					|| (code == 105 && levelPlayed[1] == 0)
					|| (code == 106 && levelPlayed[2] == 0)
					|| (code == 107 && levelPlayed[3] == 0)) {
				text = Device.getText(108);
			}

			// A level at the score cap shows text 109 in place of its name.
			if (gameMode == 0
					&& ((code == 104 && scores[0] >= 3)
							|| (code == 105 && scores[1] >= 3)
							|| (code == 106 && scores[2] >= 3) || (code == 107 && scores[3] >= 3))) {
				text = Device.getText(109);
			}

			if (gameMode == 0) {

				// The extra space for French is appended even when no suffix follows.
				if (Device.getLanguage().equals("fr")) {
					text += " ";
				}
				// Unlocked, uncapped levels get a suffix built from text 233 and the tier name for
				// their score; scores here are 0..2, matching the three entries of labelIdsE.
				if (code == 104 && unlocked[0] == 1 && scores[0] < 3) {
					text += Device.format(Device.getText(233),
							new String[] { Device.getText(labelIdsE[scores[0]]) });
				}

				if (code == 105 && unlocked[1] == 1 && scores[1] < 3) {
					text += Device.format(Device.getText(233),
							new String[] { Device.getText(labelIdsE[scores[1]]) });
				}

				if (code == 106 && unlocked[2] == 1 && scores[2] < 3) {
					text += Device.format(Device.getText(233),
							new String[] { Device.getText(labelIdsE[scores[2]]) });
				}

				if (code == 107 && unlocked[3] == 1 && scores[3] < 3) {
					text += Device.format(Device.getText(233),
							new String[] { Device.getText(labelIdsE[scores[3]]) });
				}
			}
			break;
		case 22:
			if ((code == 123 && level != 1)
					|| (code == 128 && level != 2) || (code == 133 && level != 3)) {
				text = null;
			}
			break;
		case 6:
			if (code == 118) {
				// slotSizes are halved before display, as they are for code 117 below.
				text = Device.format(
						text,
						new String[] { Device.getText(labelIdsB[selectedIndex]),
								"" + menuState.slotCounts[selectedIndex],
								"" + menuState.slotSizes[selectedIndex] / 2,
								Device.getText(labelIdsC[selectedIndex]),
								Device.getText(labelIdsD[selectedIndex]) });
			}

			// Points still needed for the first locked level. With unlocked {1,1,0,0} and total 2,
			// left is 4 - 2 = 2, so code 142 shows "2" and code 141 is hidden. When every level is
			// unlocked, left stays 0 and both codes are hidden.
			int left = 0;
			for (int idx = 0; idx < levelThresholds.length; ++idx) {
				if (unlocked[idx] != 1) {
					left = (levelThresholds[idx] - totalScore());
					break;
				}
			}

			if (code == 141 && (left != 1 || gameMode != 0)) {
				text = null;
			}
			if (code == 142) {
				if (left > 1 && gameMode == 0) {
					text = Device.format(text,
							new String[] { "" + left });
				} else {
					text = null;
				}
			}
			break;
		default:
			break;
		}

		// These codes are formatted the same way whatever screen id they appear on.
		if (code == 117) {
			text = Device.format(
					text,
					new String[] { "" + menuState.slotCounts[selectedIndex],
							"" + menuState.slotSizes[selectedIndex] / 2,
							Device.getText(labelIdsC[selectedIndex]),
							Device.getText(labelIdsD[selectedIndex]) });
		}

		if (code == 175) {
			text = Device.format(text,
					new String[] { Device.getText(labelIdsA[selectedIndex]) });
		}

		if (code == 205) {
			text = Device.format(
					text,
					new String[] { "" + highScores[0], "" + highScores[1],
							"" + highScores[2], "" + highScores[3],
							"" + highScores[4] });
		}

		// When the advert has a title, label 161 is replaced by text 162.
		if (code == 161 && hasContinue) {
			text = Device.getText(162);
		}
		return text;
	}

	/**
	 * Returns null because isPopupShown is always false.
	 */
	public final int[] getBounds(int slot) {
		if (isPopupShown()) {
			int size = (Device.getWidth() >> 2)
					+ (Device.getWidth() >> 3);
			int x = Device.getWidth() - (Device.getWidth() >> 3);
			int y = Device.getHeight() - Device.getSoftKeyHeight()
					- size;
			return new int[] { x, y };
		}
		return null;
	}

	/**
	 * Phase 1 builds or updates a menu for an event, phase 2 sets option toggles from soundOn, and
	 * phase 3 records whether the level list is the active list.
	 */
	public final void setupMenu(int event, Panel menu, int phase) {
		if (phase == 1) {
			switch (event) {
			default:
				return;
			case 26: {
				menuList = menu;
				String[][] items = Device.getMenuItems();
				// Lists the menu items returned by Device. Choosing one issues command 88, and the
				// first item's value is applied as the option straight away.
				menu.setDimensions(0, items.length, 3);
				for (int index = 0; index < items.length; ++index) {
					menu.addText(index, 0, items[index][0],
							88);
				}
				menu.setCursor(0, 0);
				Device.setOption(0, items[0][1]);
				break;
			}
			case 34: {
				savedMenu = menu;
				String[][] items = Device.getMenuItems();
				menu.setDimensions(0, items.length, 3);
				menu.setTitle(Device.getText(81), null, 1);
				for (int index = 0; index < items.length; ++index) {
					// These items issue command 132 when chosen.
					menu.addText(index, 0, items[index][0],
							132);
				}
				menu.setCursor(0, 0);
				menu.setCursor(5, 1);
				try {
					menu.show(0);
					Font font = Font.getFont(Font.FACE_SYSTEM,
							Font.STYLE_PLAIN, Font.SIZE_SMALL);
					Label lb = new Label(font, 0, -1);
				} catch (IOException ex) {
				}
			}
				return;

			case 29: {
				for (int idx = 0; idx < 4; ++idx) {
					int state;
					if (gameMode == 0) {
						// State 1 marks a level as unavailable: locked or capped in gameMode 0,
						// not yet played in the other modes.
						state = (unlocked[idx] == 0 || scores[idx] >= 3) ? 1
								: 0;
					} else {
						state = (levelPlayed[idx] == 0) ? 1 : 0;
					}

					menu.setState(idx, state);
				}
				return;
			}
			case 19: {
				break;
			}

			}
			// Reached only by event 26 and event 19; the other phase-1 cases return first.
			try {
				menu.show(1);
				Font font = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
				Label lb = new Label(font, 0, -1);
			} catch (IOException ex) {
			}
		}

		if (phase == 2) {
			switch (event) {
			case 8:
				menu.setOption(0, soundOn ? 1 : 0);
				break;
			case 16:
				menu.setOption(2, soundOn ? 1 : 0);
				break;
			}
		}

		if (phase == 3) {
			if (event == 29) {
				currentList = menu;
			} else {
				currentList = null;
			}
		}
	}

	/**
	 * Loads the group containing id one step per call, returning false while steps remain and true
	 * when it is complete. It also returns true when the id is in no group or when any exception
	 * occurs.
	 */
	public final boolean loadSlot(int id) {
		try {
			int group = findSlotGroup(id);
			if (group == -1) {
				return true;
			}

			int[] slots = slotGroups[group];

			// Moving from the main group to the side group keeps the main resources and their done
			// flag. Every other change of group releases the old group's slots, and leaving the
			// main group also removes the popup and clears pendingSave.
			if (lastGroup != -1 && lastGroup != group) {
				int[] oldSlots = slotGroups[lastGroup];
				boolean changed = oldSlots == mainSlots
						&& slots == sideSlots;
				if (!changed) {
					for (int idx = 0; idx < oldSlots.length; ++idx) {
						jackView.release(oldSlots[idx]);
					}

					if (oldSlots == mainSlots) {
						clearPopup();
						pendingSave = false;
					}

					slotDone[lastGroup] = false;
				}
			}

			lastGroup = group;
			if (slotDone[group]) {
				return true;
			}
			boolean hasNew = false;
			int length = slots.length;
			// A group containing any important slot gets one extra empty step, unless the previous
			// completed load set pendingSave. The main group also gets a final step that creates
			// the popup.
			if (!pendingSave) {
				for (int idx = 0; idx < slots.length; ++idx) {
					hasNew |= isImportant(slots[idx]);
				}
			}
			int newIdx = -1;
			int popIdx = -1;
			if (hasNew) {
				newIdx = length++;
			}
			if (slots == mainSlots) {
				popIdx = length++;
			}
			if (stepIndex < length) {
				updateBacklight(-1);
				if (hasNew && stepIndex == newIdx) {
					// this step only advances the progress
				} else if (slots == mainSlots && stepIndex == popIdx) {
					initPopup();
				} else {
					if (shouldRefresh(slots[stepIndex])) {
						jackView.load(slots[stepIndex]);
					}
				}

				++stepIndex;
				// Percent of the steps done so far. The main group with its extra step has 16
				// steps, so the first call gives 1*100/16 = 6.
				progressPercent = stepIndex * 100 / length;

				// The bonus group always reports 0 percent.
				if (slots == bonusSlots) {
					progressPercent = 0;
				}

				return false;
			} else {
				// The call after the last step only marks the group done, so a group of n steps
				// takes n+1 calls to return true.
				slotDone[group] = true;
				stepIndex = 0;
				pendingSave = hasNew;
				return true;
			}
		} catch (Exception ex) {
			return true;
		}
	}

	private void drawBackground(Graphics g) {
		int w = Device.getWidth();
		int ht = Device.getHeight();
		int cx = w >> 1;
		int cy = ht >> 1;

		g.setColor(3562644);
		g.fillRect(0, 0, w, ht);
		backgroundView.draw(g, cx, cy);
	}

	/**
	 * Slots whose presence in a group adds the extra loading step in loadSlot.
	 */
	private static boolean isImportant(int slot) {
		if (slot == 29 || slot == 13 || slot == 6
				|| slot == 17 || slot == 18 || slot == 9
				|| slot == 134 || slot == 20 || slot == 21
				|| slot == 23 || slot == 24 || slot == 25
				|| slot == 22)
			return true;
		else
			return false;
	}

	/**
	 * Switches sound and vibration together and refreshes the backlight for the current screen,
	 * since the backlight is only on while sound is on.
	 */
	private void setSound(boolean on) {
		soundOn = on;
		if (on) {
			Device.setSoundMode(3);
			Device.setVibrateMode(3);
		} else {
			Device.setSoundMode(0);
			Device.setVibrateMode(0);
		}
		updateBacklight(currentId);
	}

	/**
	 * Chooses mode 0 for the listed screens, and mode 1 for screen 129 only while its music is on;
	 * any other screen turns the backlight off. Sound off or a key lock also forces it off, and
	 * Device is called only when the mode differs from currentBacklight.
	 */
	private void updateBacklight(int screen) {
		int mode = -1;
		switch (screen) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 13:
		case 17:
		case 18:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 29:
		case 30:
		case 31:
		case 33:
		case 192:
		case 193:
		case 194:
		case 195:
		case 199:
		case 201:
		case 205:
			mode = backlightModes[0];
			break;
		case 129:
			if (menuState.musicOn) {
				mode = backlightModes[1];
				break;
			}
			mode = -1;
			break;
		default:
			break;
		}

		if (!soundOn || keyLocked) {
			mode = -1;
		}

		if (mode != currentBacklight) {
			if (mode == -1) {
				Device.turnOffBacklight();
			} else {
				Device.setBacklight(mode, -1);
				System.currentTimeMillis();
			}
			currentBacklight = mode;
		}
	}

	/**
	 * Stores savedId as a single four-byte int. Saving is flagged around the write only when
	 * record 10 exists.
	 */
	private void saveState() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(savedId);
		} catch (IOException ex) {
		}

		if (Device.readRecord(10) != null) {
			Device.setSaving(true);
		}
		Device.writeBytes("JackSet", bytes.toByteArray());
		if (Device.readRecord(10) != null) {
			Device.setSaving(false);
		}
	}

	/**
	 * savedId stays -1 when the record is missing or shorter than one int.
	 */
	private void loadState() {
		byte[] data = Device.readBytes("JackSet");
		savedId = -1;
		if (data != null) {
			try {
				ByteArrayInputStream input = new ByteArrayInputStream(data);
				DataInputStream reader = new DataInputStream(input);
				savedId = reader.readInt();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Record layout is 19 ints: four scores, four unlock flags, mode, hasProgress, four
	 * levelPlayed flags, flagB, then five high scores. loadProgress must read the same order.
	 */
	private void saveProgress() {
		if (cheatDone) {
			return;
		}
		Device.setSaving(true);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int idx = 0; idx < levelThresholds.length; ++idx) {
				out.writeInt(scores[idx]);
			}
			for (int idx = 0; idx < levelThresholds.length; ++idx) {
				out.writeInt(unlocked[idx]);
			}
			out.writeInt(mode);
			out.writeInt(hasProgress ? 1 : 0);
			for (int idx = 0; idx < levelThresholds.length; ++idx) {
				out.writeInt(levelPlayed[idx]);
			}
			out.writeInt(flagB ? 1 : 0);
			for (int idx = 0; idx < 5; ++idx) {
				out.writeInt(highScores[idx]);
			}

			Device.writeBytes("SumJack", bytes.toByteArray());
		} catch (IOException ex) {
		}
		Device.setSaving(false);
	}

	/**
	 * Resets scores, unlocks, mode and hasProgress first, then overwrites them from storage. If
	 * the record ends early, fields already read keep the stored values. levelPlayed and
	 * highScores are not reset, so they keep their current values when the record is missing or
	 * short.
	 */
	private void loadProgress() {
		byte[] data = Device.readBytes("SumJack");
		for (int idx = 0; idx < levelThresholds.length; ++idx) {
			scores[idx] = 0;
			unlocked[idx] = 0;
		}

		unlocked[0] = 1;
		mode = 0;
		hasProgress = false;
		if (data != null) {
			try {
				ByteArrayInputStream input = new ByteArrayInputStream(data);
				DataInputStream reader = new DataInputStream(input);
				for (int idx = 0; idx < levelThresholds.length; ++idx) {
					scores[idx] = reader.readInt();
				}
				for (int idx = 0; idx < levelThresholds.length; ++idx) {
					unlocked[idx] = reader.readInt();
				}

				mode = reader.readInt();
				hasProgress = reader.readInt() == 1;
				for (int idx = 0; idx < levelThresholds.length; ++idx) {
					levelPlayed[idx] = reader.readInt();
				}

				flagB = reader.readInt() == 1;
				for (int idx = 0; idx < 5; ++idx) {
					highScores[idx] = reader.readInt();
				}
			} catch (IOException ex) {
			}
		}
	}

	private static int findSlotGroup(int slot) {
		for (int g = 0; g < slotGroups.length; ++g) {
			for (int s = 0; s < slotGroups[g].length; ++s) {
				if (slotGroups[g][s] == slot) {
					return g;
				}
			}
		}
		return -1;
	}

	/**
	 * Slots that loadSlot steps over without loading; changeScreen releases 29, 6, 3 and 25 when
	 * entering them.
	 */
	private static boolean shouldRefresh(int slot) {
		return slot != 29 && slot != 6 && slot != 3 && slot != 25
				&& slot != 22 && slot != 32 && slot != 30 && slot != 31;
	}

	public final void layoutItem(Panel panel, int x, int y) {
		panel.setCursor(x, y);
	}

	public final void layout(Panel panel, int x, int y, int z) {
		panel.setDimensions(x, y, z);
	}

	/**
	 * Lists the menu item ids hidden on each screen. Item 0 of screen 0 needs an advert title and
	 * item 9 needs the DRM property.
	 */
	private boolean isAllowed(int event, int id) {
		boolean disallowed = (event == 8 && id == 2)
				|| (event == 16 && id == 4)
				|| (Device.getMenuItems().length <= 1 && event == 8 && id == 4)
				|| (event == 0 && id == 6)
				|| (event == 0 && id == 5)
				|| (event == 0 && id == 3)
				|| (event == 8 && id == 1)
				|| (event == 16 && id == 3)
				|| (event == 3 && id == 3)
				|| (!hasContinue && event == 0 && id == 0)
				|| (!hasDrm && event == 0 && id == 9);

		return !disallowed;
	}

	public final void addItem(int event, Panel panel, int itemId, int value, String label,
			Image[] images, int flag) {
		if (isAllowed(event, itemId)) {
			// When the advert has a title, that title replaces the label of item 0 on screen 0.
			if (event == 0 && itemId == 0 && hasContinue) {
				label = adAdvert.getTitle();
			}

			panel.addText(itemId, value, label, flag);
		}
	}

	public final void addItemList(int event, Panel panel, int itemId, String label,
			Image[] images, String[] texts, Image[] images2, int flags) {
		if (isAllowed(event, itemId)) {
			panel.addItemList(itemId, label, images, texts, images2, flags);
		}
	}

	public final void setLabel(int event, Panel panel, String label, Image image,
			int flag) {
		if ((event == 30 || event == 31) && lastMode == 1) {
			label = Device.getText(202);
		}

		// A title image takes the place of the text label.
		panel.setTitle(image == null ? label : null, image, flag);
	}

	public final void requestBack() {
		// Consumed by the next handleKey call, which returns 129.
		pendingBack = true;
	}

}
