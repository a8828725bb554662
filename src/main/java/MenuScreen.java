/*
 * Runs the game's menu front end: paintScreen draws and updateScreen handles keys for whichever
 * screen screenMode selects, so the two must see the same mode in each frame. The screens are the
 * home/login form with its menu list, the slot text pages, the info text, the settings or
 * item-grid list, the exit confirmation and a command sub-menu. Setting values live in valueCache
 * keyed by setting id. loadSelections, saveSelections and packSelections convert between that
 * cache and per-row bytes in rowOrder order, and applySettings pushes those values into Settings,
 * GameState and AccountData. setScreen sets repaintCount to 3, and the paint methods read it to
 * rebuild the static frame in the back buffer before blitting it. openList must run before
 * paintList or updateList, because it builds the row arrays they index.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {


	/**
	 * TextDraw ids of the home menu entries; updateScreen dispatches on these same ids, so a new id
	 * needs a case there.
	 */
	private static int[] defaultItems = {41,42,16,3,6,74};

	/**
	 * Ids of the home menu entries now shown. This stays null until applySettings assigns
	 * defaultItems, and home-screen paint and update dereference it.
	 */
	private static int[] menuItems;
	/**
	 * 0 home, 1 slots, 2 info, 3 list, 4 confirm, 6 sub-menu. In updateScreen, modes 7–10 set an
	 * AccountData stage and switch to 6; paintScreen draws nothing for them.
	 */
	public static int screenMode = 0; 
	
	/**
	 * Index into menuItems on the home screen, and also the 0/1 choice on the confirm screen, so
	 * leaving confirm resets it to 0.
	 */
	private static int selection = 0; 
	/**
	 * Index into commandIds; it wraps at both ends.
	 */
	private static int subIndex = 0; 	/* sub-menu cursor */
	/**
	 * Current tab of the slots screen, kept within 0–4 so it indexes the five-entry slotIds and
	 * barIds.
	 */
	private static int slotIndex = 0;
	/**
	 * Set to 1 when a list confirm sends data to the server; nothing here clears it.
	 */
	public static int saveFlag = 0;
	/**
	 * Text id of the info screen title; reset to 233 whenever info or slots returns home.
	 */
	private static int titleIndex = 233;
	/**
	 * Maps an Integer setting id to an Integer value; lookupValue returns -1 for ids not present.
	 */
	private static Hashtable valueCache = new Hashtable();
	public static byte[] scratch = {0,0,0,0,0,0,0,0,0};
	/**
	 * Setting label by setting id; openList picks entries through rowOrder.
	 */
	public static String labels[];
	/**
	 * Choice strings per setting id. The length of each inner array is the number of valid values,
	 * which loadSelections checks against.
	 */
	public static String labelsByGroup[][];
	/**
	 * Help line per setting id and chosen value, shown under the settings list.
	 */
	public static String hints[][];

	/**
	 * Setting ids in on-screen order: row i of the settings list and byte i of the selection
	 * arrays both refer to setting rowOrder[i].
	 */
	public static final int[] rowOrder = {0,5,3,4,1,2,6};
	

	/**
	 * Text ids of the sub-menu entries; updateScreen mode 6 switches on these same values, and 43
	 * returns home.
	 */
	private static int[] commandIds = {18,19,10,22,23,43};
	/**
	 * Tab label ids and body text ids for the five slot tabs, in tab order.
	 */
	private static int[] barIds = {330,331,332,333,334};
	private static int[] slotIds = {335,336,337,338,339};
	/**
	 * Lowered by 2 on each updateSlots call while 18 - repeatDelay is at most the width of text
	 * 340; otherwise it resets to 200.
	 */
	private static int repeatDelay = 200;
	private static String title;
	/**
	 * Network chooser choice, 0 for NET and 1 for WAP; it is clamped rather than wrapped.
	 */
	private static int cursor = 0;
	/**
	 * Pixel offset for the home list. It is set to 25 - selection * 25 and clamped to between 125
	 * - 25 * length and 0.
	 */
	private static int scrollTarget = 0;	/* visible scroll target */
	private static int scrollPos = 0;
	/**
	 * Selection before this frame's keys; a difference sets selectionChanged so scrollTarget is
	 * recomputed once.
	 */
	private static int prevSelection = selection;
	private static boolean selectionChanged = false;
	
	/**
	 * Current row of the list screen; openList resets it to 0.
	 */
	private static int listCursor = 0;
	/**
	 * Five choice indexes for the item-grid list rows. Confirming replaces this reference with
	 * rowSelections itself.
	 */
	public static byte[] savedIndices = new byte[5];
	/**
	 * Hint per grid-list row and chosen value, shown when the editor is not active.
	 */
	public static String[][] editHints;
	private static String[] rowLabels;
	private static String[][] rowValues;
	/**
	 * rowSelections[i] indexes rowValues[i], and rowLabels[i] names that row. All three are
	 * rebuilt together by openList.
	 */
	private static byte[] rowSelections;
	private static String header;
	
	/**
	 * Home-screen focus: 0 name field, 1 password field, 2 remember checkbox, 3 menu list.
	 */
	private static int focusRow = 0;
	
	public static int menuType;				// 0=settings 1=item grid
	/**
	 * Choice strings shared by grid rows 1 and 2; openList stores the reference, not a copy.
	 */
	public static String[] subLabels;
	
	/**
	 * Set to true when the settings list is confirmed.
	 */
	public static boolean active = true;
	
	/**
	 * True while keys go to the item grid instead of the list. It is set by pressing UP on the
	 * first grid-list row, and it hides the list highlight.
	 */
	public static boolean inEditor = false;
	/** Mode byte sent with the shortcut grid (cmd 1223); the send sets it back to 0. */
	public static int gridMode;
	/**
	 * Enemies in insertion order, capped and deduplicated by addToHistory.
	 */
	public static Vector history = new Vector();
	


	/**
	 * Reads each rowOrder setting from the cache. If any value is missing (-1) or not a valid
	 * index into its choice list, it rewrites all seven settings from Defaults.values and calls
	 * itself again to read them. For example, a setting never stored reads as -1 and triggers the
	 * reset.
	 */
	public static byte[] loadSelections() {
		int n = rowOrder.length;
		byte[] result = new byte[n];
		for(int i=0; i<n; i++) {
			// The value is cast to byte before the range check, so the check runs on the byte
			// value.
			byte val = (byte) lookupValue(rowOrder[i]);
			if(val < 0 || val >= labelsByGroup[rowOrder[i]].length) {
				int m = rowOrder.length;
				for(int j=0; j<m; j++) {
					valueCache.put(new Integer(rowOrder[j]), new Integer(Defaults.values[rowOrder[j]]));
				}
				return loadSelections();
			}
			result[i] = val;
		}
		return result;
	}


	/**
	 * Stores selections[i] under setting rowOrder[i]; selections must not be longer than rowOrder.
	 */
	public static void saveSelections(byte[] selections) {
		int n = selections.length;
		for(int i=0; i<n; i++) {
			storeValue(rowOrder[i], selections[i]);
		}
	}


	/**
	 * Packs each setting into a short: the setting id in the high byte and the value's low byte
	 * below it. For example, id 5 with value 2 gives (5 << 8) | 2 = 1282, and a missing value -1
	 * gives 0x500 | 0xFF = 1535.
	 */
	public static short[] packSelections() {
		int n = rowOrder.length;
		short[] result = new short[n];
		for(int i=0; i<n; i++) {
			int val = lookupValue(rowOrder[i]);
			result[i] = (short) ((rowOrder[i] << 8) | (val & 0xFF));
		}
		return result;
	}


	/**
	 * With updateServer true it only sends MessageBuffer updates 3 and 4 and leaves audio alone.
	 * Otherwise setting 7 switches music and effects on for 0 and off for 1. The rest runs in both
	 * cases.
	 */
	public static void applySettings(boolean updateServer) {
		if(updateServer) {
			MessageBuffer.update(false,3);
			MessageBuffer.update(false,4);
		} else {
			// Turning music on also calls GameState.startOutput; other values of setting 7 leave
			// the audio flags unchanged.
			if(MenuScreen.lookupValue(7) == 0) {
				Settings.musicOn = true;
				GameState.startOutput();
			} else if(MenuScreen.lookupValue(7) == 1) {
				Settings.musicOn = false;
				Settings.stopMusic();
			}
			if(MenuScreen.lookupValue(7) == 0) {
				Settings.effectsOn = true;
			} else if(MenuScreen.lookupValue(7) == 1) {
				Settings.effectsOn = false;
			}
		}
		// Values 0 and 2 set settingFlag; any other value leaves it as it was, since it is never
		// set false here.
		if(lookupValue(4) == 0) {
			BaseScreen.settingFlag = true;
		} else if(lookupValue(4) == 2) {
			BaseScreen.settingFlag = true;
		}
		// The range check keeps the index within the first four entries of limits; a missing value
		// (-1) leaves activeLimit unchanged.
		if(lookupValue(0) >= 0 && lookupValue(0) <= 3) {
			GameState.activeLimit = GameState.limits[lookupValue(0)];
		}
		if(!Settings.musicOn) {
			if(!Settings.effectsOn) {
				Settings.stopMusic();
			}
		}
		// The home list is restored here, so home-screen code needs applySettings to have run
		// once.
		menuItems = defaultItems;
		AccountData.loadCredentials();
		// When the login is not remembered, the credentials just loaded are blanked and loginType
		// becomes 1.
		if(!AccountData.rememberLogin) {
			AccountData.userName = "";
			AccountData.rememberLogin = false;
			AccountData.password = "";
			AccountData.loginType = 1;
		}
	}


	/**
	 * A repaintCount of 3 makes the buffered paint paths redraw their frame on the next paint.
	 */
	private static void setScreen(int mode) {
		screenMode = mode;
		GameState.repaintCount = 3;
	}


	public static void paintScreen(Graphics g) {
		String masked;
		String network;
		switch(screenMode) {
			case 0: /* HOME */
			{
				// The home screen rebuilds the back buffer on every call, not only when
				// repaintCount is set, then zeroes repaintCount before blitting.
				GameState.clearBuffer(GameState.bufferGraphics);
				GameState.drawBackdrop();
				TextDraw.setColors(GameState.bufferGraphics, -13559551, -2242154, 4);
				TextDraw.drawString(GameState.bufferGraphics, GameState.getText(0,AccountData.labelIds[2]), 125, 134, 0);
				TextDraw.setColors(GameState.bufferGraphics, -13559551, -2242154, 4);
				TextDraw.drawString(GameState.bufferGraphics, GameState.getText(0,AccountData.labelIds[0]), 78, 88, Graphics.RIGHT);
				TextDraw.drawString(GameState.bufferGraphics, GameState.getText(0,AccountData.labelIds[1]), 78, 113, Graphics.RIGHT);
				// All three fields start in the unfocused colour. Focus recolours the name or
				// password cell, but the checkbox case instead fills a rectangle and redraws its
				// label over it.
				int nameColor = -939524096;
				int passwordColor = -939524096;
				int checkColor = -939524096;
				if(focusRow == 0) {
					nameColor = -395174377;
				} else if(focusRow == 1) {
					passwordColor = -395174377;
				} else if(focusRow == 2) {
					GameState.bufferGraphics.setColor(-395174377);
					GameState.bufferGraphics.fillRect(125, 131, 48, 16);
					TextDraw.setColors(GameState.bufferGraphics, -9080, Widgets.OUTLINE, 4);
					TextDraw.drawString(GameState.bufferGraphics, GameState.getText(0,AccountData.labelIds[2]), 125, 134, 0);
				}
				TextDraw.setColors(GameState.bufferGraphics, 16777215, 16777215, 1);
				TextDraw.drawString(GameState.bufferGraphics, ConnectionState.statusText, 185, 134, 0);
				Widgets.drawCell(GameState.bufferGraphics, 81, 83, 108, 20, 199, -1, 262144, 8351853, 262144, false, nameColor);
				Widgets.drawCell(GameState.bufferGraphics, 81, 108, 108, 20, 199, -1, 262144, 8351853, 262144, false, passwordColor);
				Widgets.drawCell(GameState.bufferGraphics, 81, 133, 16, 16, 199, -1, 262144, 8351853, 262144, false, checkColor);
				if(AccountData.rememberLogin) {
					GameState.sprites.drawFrame(GameState.bufferGraphics, 65, 83, 135, 0);
				}
				if(AccountData.userName != null) {
					TextDraw.setColors(GameState.bufferGraphics, 16777215, 16777215, 1);
					TextDraw.drawAt(GameState.bufferGraphics, AccountData.userName, 95, 88);
				}
				// One asterisk per password character, so only the length shows; a null password
				// shows an empty field.
				masked = "";
				if(AccountData.password != null) {
					for(int i = 0; i < AccountData.password.length(); ++i) {
						masked = new StringBuffer().append(masked).append("*").toString();
					}
				}
				TextDraw.setColors(GameState.bufferGraphics, 16777215, 16777215, 1);
				TextDraw.drawAt(GameState.bufferGraphics, masked, 95, 115);
				network = GameState.useWap ? "WAP" : "NET";
				GameState.repaintCount = 0;
				// The buffer is blitted first, so the menu items, footer, arrows and chooser
				// dialog are drawn directly over it on g.
				g.drawImage(GameState.bufferImage, 0, 0, 0);
				Widgets.drawFooter(g, 4, 463);
				TextDraw.drawString(g, new StringBuffer().append(GameState.getText(656)).append(network).toString(), 120, 300, 1);
				int first = 0;
				// Five items are visible; first is the first visible index. With 8 items and selection
				// 6, first is 5, then pulled back to 3 so the window stays full (items 3–7).
				if(menuItems.length > 5) {
					first = selection <= 4 ? 0 : selection / 5 * 5;
					if(menuItems.length - first < 5) {
						first = menuItems.length - 5;
					}
				}
				for(int row = 0; row < 5 && row < menuItems.length - first; ++row) {
					TextDraw.setColors(g, -13032703, -9080, 4);
					// An entry is highlighted only when it is selected and focus is on the list
					// (focusRow 3).
					Widgets.drawMenuItem(g, GameState.getText(0,menuItems[row + first]), 95, 158 + row * 25, row + first == selection && focusRow == 3);
				}
				GameState.scrollArrows.tick();
				GameState.scrollArrows.draw(g, 120, 163, 2);
				GameState.scrollArrows.draw(g, 120, 278, 0);
				// Drawn last so the chooser overlays the whole home screen.
				if(AccountData.networkChooserOpen) {
					String[] networks = {"NET", "WAP"};
					String dialogTitle = GameState.getText(654);
					Widgets.drawChoiceDialog(g, GameState.getText(653), networks, cursor, 142, true, dialogTitle, true);
				}
				return;
			}
			case 1: /* SLOTS */
			{
				paintSlots(g);
				return;
			}
			case 2: /* INFO */
			{
				Widgets.drawTitleFrame(g, true, -1, 5, GameState.getText(0,165));
				TextDraw.setColors(g, 16777215, -16777216, -1);
				TextDraw.drawString(g, GameState.getText(0,72), 120, 52, Graphics.HCENTER | Graphics.TOP);
				TextDraw.setColors(g, Widgets.TEXT, -13870883, -1);
				GameState.drawBodyText(g, 120, 80, true, 17);
				return;
			}
			case 3: /* LIST */
			{
				paintList(g);
				return;
			}
			case 4: /* CONFIRM */
			{
				// The frame goes into the buffer only after setScreen or another change sets
				// repaintCount; later frames just blit it.
				if(GameState.repaintCount != 0) {
					Widgets.drawTitleFrame(GameState.bufferGraphics, true, 4, 5, GameState.getText(0,235));
					GameState.repaintCount = 0;
				}
				g.drawImage(GameState.bufferImage, 0, 0, 0);
				// Choice 0 exits the application in updateScreen, and choice 1 returns home.
				String[] choices = {GameState.getText(283), GameState.getText(252)};
				Widgets.drawChoiceDialog(g, GameState.getText(407), choices, selection, 150, true, GameState.getText(239), true);
				return;
			}
			case 6: /* SUB-MENU */
			{
				paintCommands(g);
				return;
			}
		}
	}

	/**
	 * Handles this frame's keys for the current screenMode. Each branch ends the method; break
	 * label leaves the nested menu switch and reaches the same end.
	 */
	public static void updateScreen() {
		label: {
			switch(screenMode) {
				case 0: /* HOME */
					// While the network chooser is open, it takes all home-screen keys.
					if(AccountData.networkChooserOpen) {
						if(GameState.isKeyPressed(GameState.UP_KEYS)) {
							if(cursor == 1) {
								--cursor;
							}
						} else if(GameState.isKeyPressed(GameState.DOWN_KEYS)) {
							if(cursor == 0) {
								++cursor;
							}
						} else if(GameState.isKeyPressed(196608)) {
							// Confirming with key mask 196608 stores the chooser's choice in
							// GameState.useWap and closes the chooser; back closes it without a
							// change.
							switch(cursor) {
								case 0:
									GameState.useWap = false;
									break;
								case 1:
									GameState.useWap = true;
									break;
							}
							AccountData.networkChooserOpen = false;
						} else if(GameState.isKeyPressed(GameState.BACK_KEY)) {
							AccountData.networkChooserOpen = false;
						}
					} else {
						prevSelection = selection;
						if(GameState.isKeyPressed(GameState.UP_KEYS)) {
							// UP moves focus up through the fields. From the list it returns to
							// the checkbox only when selection is 0; otherwise it steps the
							// selection up. For example, focusRow 3 with selection 0 becomes
							// focusRow 2.
							if(focusRow < 3 && focusRow > 0 || selection == 0 && focusRow == 3) {
								--focusRow;
							} else if(focusRow == 3) {
								if(selection == 0) {
									selection = menuItems.length - 1;
								} else {
									--selection;
								}
								if(prevSelection != selection) {
									selectionChanged = true;
								}
							}
						} else if(GameState.isKeyPressed(GameState.DOWN_KEYS)) {
							// DOWN moves focus down into the list, then steps the selection,
							// wrapping from the last entry to 0.
							if(focusRow < 3) {
								++focusRow;
							} else if(focusRow == 3) {
								if(selection == menuItems.length - 1) {
									selection = 0;
								} else {
									++selection;
								}
								if(prevSelection != selection) {
									selectionChanged = true;
								}
							}
						}
						// For example, selection 7 with 8 items gives 25 - 175 = -150, and the
						// clamp below raises it to 125 - 200 = -75. Selection 0 gives 25, which is
						// clamped to 0.
						if(selectionChanged) {
							selectionChanged = false;
							scrollTarget = 25 - selection * 25;
						}
						// Scrolling only applies when there are more than five entries, the number
						// visible at once.
						if(menuItems.length > 5) {
							if(scrollTarget > 0) {
								scrollTarget = 0;
							} else if(scrollTarget < 125 - 25*menuItems.length) {
								scrollTarget = 125 - 25*menuItems.length;
							}
							// ease the scroll position towards its target
							int i = Math.abs(scrollPos - scrollTarget) / 5 < 3 ? 3 : Math.abs(scrollPos - scrollTarget) / 4;
							if(scrollPos > scrollTarget) {
								scrollPos -= i;
								if(scrollPos <= scrollTarget) {
									scrollPos = scrollTarget;
								}
							} else if(scrollPos < scrollTarget) {
								scrollPos += i;
								if(scrollPos >= scrollTarget) {
									scrollPos = scrollTarget;
								}
							}
						}
						// What is activated depends on focus: 0 and 1 send ActionSender actions 0
						// and 1, 2 toggles remember-login, and 3 runs the selected menu entry.
						if(GameState.isKeyPressed(196608)) {
							if(focusRow == 0) {
								ActionSender.perform((byte) 0);
							} else if(focusRow == 1) {
								ActionSender.perform((byte) 1);
							} else if(focusRow == 2) {
								if(AccountData.rememberLogin) {
									AccountData.rememberLogin = false;
								} else {
									AccountData.rememberLogin = true;
								}
							} else if(focusRow == 3) {
								// Dispatches on the entry's text id, not its position; ids without
								// a case do nothing.
								switch(menuItems[selection]) {
									case 3:
										AccountData.setStage(16);
										GameState.stateRequested = true;
										break;
									case 6:
										AccountData.networkChooserOpen = true;
										break label;
									case 15:
										AccountData.setStage(5);
										break;
									case 16:
										ActionSender.perform((byte) 2);
										break;
									case 17:
										setScreen(6);
										subIndex = 0;
										break;
									case 71:
									{
										setScreen(1);
										// The slot's body text is loaded before the first slots
										// frame, so paintSlots has text to wrap.
										String s = GameState.getText(0,slotIds[slotIndex]);
										GameState.setBodyText(s, 190, 16);
										break;
									}
									case 72:
									{
										StringBuffer text = new StringBuffer(GameState.getText(0,titleIndex));
										// TextDraw 233 must have at least 4 characters. The version is
										// inserted at index 4 only when the fourth character
										// matches string 406.
										String fourthChar = String.valueOf(text.charAt(3));
										if(fourthChar.equals(GameState.getText(406))) {
											if(GameState.versionName != null) {
												text.insert(4, new StringBuffer().append(" v").append(GameState.versionName).toString());
											}
										}
										title = text.toString();
										GameState.setBodyText(title, 190,
												15);
										setScreen(2);
										break;
									}
									case 73:
										// Opens the settings list: MessageBuffer update 3, then
										// openList(0) builds the rows from the current settings.
										setScreen(3);
										MessageBuffer.update(false, 3);
										openList(0);
										break;
									case 74:
										// The confirm screen opens with the second choice (return
										// home) selected.
										selection = 1;
										setScreen(4);
										break;
									case 41:
									{
										// Refused while ByteUtil.busy. Any open connection is
										// dropped first, and loginReady records whether
										// loadCredentials succeeded before stage 3 is entered.
										boolean ready = true;
										if(ByteUtil.busy) {
											GameState.showMessage(GameState.getText(1426));
											break label;
										}
										if(GameState.net != null) {
											GameState.net.disconnect();
											GameState.net = null;
										}
										if(!AccountData.loadCredentials()) {
											String s = GameState.getText(1223);
											GameState.showMessage(s);
											ready = false;
										}
										GameState.loginReady = ready;
										if(ready) {
											MessageBuffer.update(false, 5);
											AccountData.setStage(3);
										}
										break label;
									}
									default:
										break label;
									case 42 :
									{
										// Unlike case 41, this checks the name and password
										// already in memory without reloading them, and leaves the
										// connection as it is.
										boolean ready = true;
										if(ByteUtil.busy) {
											String s = GameState.getText(1426);
											GameState.showMessage(s);
											break label;
										}
										if(AccountData.userName == null ||
												AccountData.password == null ||
												AccountData.userName.equals("") ||
												AccountData.password.equals("")) {
											ready = false;
										}
										if(ready) {
											AccountData.setStage(3);
										} else {
											String s = GameState.getText(1223);
											GameState.showMessage(s);
										}
										break label;
									}
								}
							}
						} else if(GameState.isKeyPressed(GameState.BACK_KEY)) {
							// On the home screen, back toggles the network choice directly without
							// opening the chooser.
							GameState.useWap = !GameState.useWap;
						}
					}
					return;
				case 1: /* SLOTS */
					updateSlots();
					return;
				case 2: /* INFO */
					if(GameState.isKeyPressed(GameState.BACK_KEY)) {
						setScreen(0);
						titleIndex = 233;
						GameState.repaintCount = 3;
					}
					// Text scrolling runs every frame, even on the frame that leaves the screen.
					GameState.scrollText(true);
					return;
				case 3: /* LIST */
					updateList();
					return;
				case 4: /* CONFIRM */
				{
					// The two choices wrap: UP from 0 goes to 1, and DOWN from 1 goes to 0.
					if(GameState.isKeyPressed(GameState.UP_KEYS)) {
						if(selection > 0) {
							--selection;
						} else {
							selection = 1;
						}
					} else if(GameState.isKeyPressed(GameState.DOWN_KEYS)) {
						if(selection < 1) {
							++selection;
						} else {
							selection = 0;
						}
					} else if(GameState.isKeyPressed(GameState.OK_KEYS)) {
						switch(selection) {
							case 0:
								// The exit URL is dispatched before shutdown.
								GameState.dispatch(GameState.exitUrl());
								ByteUtil.shutdown();
								break;
							case 1:
								selection = 0;
								setScreen(0);
								break;
						}
					} else if(GameState.isKeyPressed(GameState.BACK_KEY)) {
						selection = 0;
						setScreen(0);
					}
					return;
				}
				case 6: /* SUB-MENU */
				{
					// Each key sets repaintCount to 3, which paintCommands needs to redraw the
					// frame.
					if(GameState.isKeyPressed(GameState.UP_KEYS)) {
						if(subIndex == 0) {
							subIndex = commandIds.length - 1;
						} else {
							--subIndex;
						}
						GameState.repaintCount = 3;
					} else if(GameState.isKeyPressed(GameState.DOWN_KEYS)) {
						if(subIndex == commandIds.length - 1) {
							subIndex = 0;
						} else {
							++subIndex;
						}
						GameState.repaintCount = 3;
					} else if(GameState.isKeyPressed(196608)) {
						// Each command id maps to an ActionSender action code; 43 returns home.
						switch(commandIds[subIndex]) {
							case 18:
								ActionSender.perform((byte) 60);
								break;
							case 19:
								ActionSender.perform((byte) 61);
								break;
							case 10:
								ActionSender.perform((byte) 6);
								break;
							case 22:
								ActionSender.perform((byte) 62);
								break;
							case 23:
								ActionSender.perform((byte) 63);
								break;
							case 43:
								setScreen(0);
								break;
						}
						GameState.repaintCount = 3;
					} else if(GameState.isKeyPressed(GameState.BACK_KEY)) {
						setScreen(0);
					}
					return;
				}
				// Modes 7–10 take effect in one frame: they set a stage and move on to the
				// sub-menu.
				case 7:
					AccountData.setStage(12);
					setScreen(6);
					return;
				case 8:
					AccountData.setStage(13);
					setScreen(6);
					return;
				case 9:
					AccountData.setStage(14);
					setScreen(6);
					return;
				case 10:
					AccountData.setStage(15);
					setScreen(6);
					return;
			}
		}
	}

	/**
	 * slotIndex is clamped to 0–4 to match the five slotIds and barIds. TextDraw scrolls in 2 px steps
	 * and stops when textScroll + 16 reaches the measured height md[0].
	 */
	public static void updateSlots() {
		// Until input is ready no key is handled, and repeatDelay is not updated either.
		if(!GameState.isInputReady()) {
			return;
		}
		if(GameState.isKeyPressed(GameState.BACK_KEY)) {
			// When screen 44 is open, back resumes the game instead of going home.
			if(GameState.isScreenOpen(44)) {
				selection = 0;
				GameState.repaintCount = 3;
				GameState.resumeGame = true;
				GameState.gameRedrawMode = 3;
				GameState.returnToGame();
			} else {
				setScreen(0);
				titleIndex = 233;
				GameState.repaintCount = 3;
			}
		}
		if(GameState.isKeyPressed(GameState.LEFT_KEYS)) {
			GameState.repaintCount = 3;
			if(slotIndex > 0) {
				--slotIndex;
			}
			// The text is reloaded even when slotIndex was already at an edge and did not move.
			String s = GameState.getText(0,slotIds[slotIndex]);
			GameState.setBodyText(s, 190, 16);
		} else if(GameState.isKeyPressed(GameState.RIGHT_KEYS)) {
			GameState.repaintCount = 3;
			if(slotIndex < 4) {
				++slotIndex;
			}
			String s = GameState.getText(0,slotIds[slotIndex]);
			GameState.setBodyText(s, 190, 16);
		} else if(GameState.isKeyPressed(GameState.UP_KEYS)) {
			if(GameState.textScroll > 0) {
				GameState.textScroll -= 2;
			}
		} else if(GameState.isKeyPressed(GameState.DOWN_KEYS)) {
			// The text is rewrapped at width 210 on each DOWN press to get its current height.
			int[] md = TextLayout.wrap(GameState.bodyText, 210);
			if(GameState.textScroll + 16 < md[0]) {
				GameState.textScroll += 2;
			}
		}
		// repeatDelay starts at 200, so 18 - 200 = -182 and it keeps falling while the expression
		// stays at or below the text width.
		if(18 - repeatDelay <= TextDraw.stringWidth(GameState.getText(0,340))) {
			repeatDelay -= 2;
		} else {
			repeatDelay = 200;
		}
	}

	/**
	 * The frame and tabs are rebuilt into the buffer only when redrawMode is nonzero. TextDraw and
	 * arrows are drawn on top every frame.
	 */
	public static void paintSlots(Graphics g) {
		if(GameState.repaintCount != 0) {
			Widgets.drawTitleFrame(GameState.bufferGraphics, true, -1, 5, GameState.getText(0,165));
			Widgets.drawTabs(GameState.bufferGraphics, 10, 27, 220, 260, 20, 5, 16, slotIndex, barIds);
			GameState.repaintCount = 0;
			GameState.bufferGraphics.setColor(0);
		}
		g.drawImage(GameState.bufferImage, 0, 0, 0);
		TextDraw.setColors(g, Widgets.TEXT, -13870883, -1);
		// Wrapping runs every frame, so the arrows below reflect the current text and scroll.
		int[] md = TextLayout.wrap(GameState.bodyText, 210);
		TextLayout.draw(g, GameState.bodyText, md, 15, 72, GameState.textScroll, 16, 0, false);
		int h = GameState.sprites.frameHeight(94);
		GameState.scrollArrows.tick();
		if(GameState.textScroll > 0) {
			// Subtraction binds tighter than shift, so this is (240 - h) / 2.
			GameState.scrollArrows.draw(g, 240 - h >> 1, 72, 2);
		}
		if(GameState.textScroll + 16 < md[0]) {
			GameState.scrollArrows.draw(g, 240 - h >> 1, 280, 0);
		}
	}

	/**
	 * Rebuilds the frame only when repaintCount is exactly 3; the entries and their highlight are
	 * drawn over the blit every frame.
	 */
	private static void paintCommands(Graphics g) {
		if(GameState.repaintCount == 3) {
			Widgets.drawTitleFrame(GameState.bufferGraphics, true, 4, 5, GameState.getText(0,165));
			GameState.repaintCount = 0;
		}
		g.drawImage(GameState.bufferImage, 0, 0, 0);
		for(int i = 0; i < commandIds.length; ++i) {
			TextDraw.setColors(g, -4426732, Widgets.OUTLINE, 4);
			Widgets.drawMenuItem(g, GameState.getText(0,commandIds[i]), 70, 70 + i * 25, i == subIndex);
		}
	}

	/* Default values */
	public static void initSavedIndices() {
		// One value per grid-list row; each must index that row's choices. Rows 1 and 2 use
		// subLabels, so values 2 and 6 need at least 3 and 7 entries.
		byte[] defaults = {0, 2, 6, 2, 0};
		for(int i = 0; i < 5; i++) {
			savedIndices[i] = defaults[i];
		}
	}

	/**
	 * Type 0 builds rows from rowOrder and the current settings. Type 1 builds five fixed rows,
	 * and rowSelections becomes a copy of savedIndices: the confirm keeps the edits, the cancel drops them.
	 */
	public static void openList(int type) {
		listCursor = 0;
		menuType = type;
		if(type == 0) {
			// This may reset the settings in the cache to their defaults when stored values are
			// out of range.
			rowSelections = loadSelections();
			// The header depends on whether screen 43 is open; the same check decides where
			// confirm and back go.
			header = GameState.isScreenOpen(43) ? GameState.getText(405) : GameState.getText(0,165);
			int n = rowOrder.length;
			rowLabels = new String[n];
			rowValues = new String[n][];
			for(int i = 0; i < n; i++) {
				rowLabels[i] = labels[rowOrder[i]];
				// Each row gets its own copy of the choice strings.
				rowValues[i] = new String[labelsByGroup[rowOrder[i]].length];
				for(int j = 0; j < labelsByGroup[rowOrder[i]].length; j++) {
					rowValues[i][j] = labelsByGroup[rowOrder[i]][j];
				}
			}
		} else if(type == 1) {
			ItemGridScreen.enterScreen(false, true, true);
			header = GameState.getText(404);
			rowSelections = new byte[savedIndices.length];
			// Edits change only this copy; savedIndices changes only on confirm, so back discards
			// them.
			System.arraycopy(savedIndices, 0, rowSelections, 0, savedIndices.length);
			rowLabels = new String[5];
			rowLabels[0] = GameState.getText(408);
			rowLabels[1] = GameState.getText(409);
			rowLabels[2] = GameState.getText(410);
			rowLabels[3] = GameState.getExtraString(307);
			rowLabels[4] = GameState.getText(415);
			rowValues = new String[5][];
			rowValues[0] = new String[3];
			rowValues[0][0] = GameState.getText(1437);
			rowValues[0][1] = GameState.getText(1439);
			rowValues[0][2] = GameState.getExtraString(75);
			// Rows 1 and 2 share one array, so both offer the same choices.
			rowValues[1] = subLabels;
			rowValues[2] = subLabels;
			rowValues[3] = new String[3];
			rowValues[3][0] = GameState.getExtraString(308);
			rowValues[3][1] = GameState.getExtraString(309);
			rowValues[3][2] = GameState.getExtraString(310);
			rowValues[4] = new String[2];
			rowValues[4][0] = GameState.getText(416);
			rowValues[4][1] = GameState.getText(418);
		}
	}

	public static void paintList(Graphics g) {
		if(GameState.repaintCount == 3) {
			Widgets.drawTitleFrame(GameState.bufferGraphics, true, 4, 5, header);
			if(menuType != 1) {
				Widgets.drawPanel(GameState.bufferGraphics, 20, 40, 200, 210, false, "", false);
			}
			GameState.repaintCount = 0;
		}
		g.drawImage(GameState.bufferImage, 0, 0, 0);
		// These defaults describe the settings list, 12 rows of 28 px from y 45. The grid branch
		// overrides them to 6 rows of 23 px from y 145 for the scroll arrows.
		int visibleRows = 12, top = 45;
		int rowHeight = 28;
		if(menuType == 1) {
			ItemGridScreen.drawItemBar(g, GameState.getText(1443));
			int first = 0;
			// The window jumps straight to the last six rows once the cursor passes row 5; the
			// grid list's five rows keep first at 0.
			if(rowLabels.length > 6) {
				first = listCursor <= 5 ? 0 : rowLabels.length - 6;
			}
			Widgets.fillTitledPanel(g, 30, 90, 180, 20, 200, true, -1476395008, GameState.getText(617));
			Widgets.drawPanel(g, 30, 110, 180, 140, false, "", false);
			if(!inEditor) {
				GameState.drawHighlight(g, 40, 118 + (listCursor - first) * 23, 160, 23, true);
			}
			for(int row = 0; row < 6 && first + row < rowLabels.length; ++row) {
				if(listCursor == row + first && !inEditor) {
					TextDraw.setColors(g, -5041, Widgets.TEXT, -1);
				} else {
					TextDraw.setColors(g, Widgets.TEXT, Widgets.TEXT, -1);
				}
				TextDraw.drawString(g, rowLabels[first + row], 45, 118 + row * 23 + 11, Graphics.VCENTER);
				String value = rowValues[first + row][rowSelections[first + row]];
				int rowY = 118 + row * 23;
				int arrowHeight = GameState.sprites.frameHeight(94);
				// The two arrow frames sit at x 125 and 195, either side of the value centred at
				// 160, and are centred vertically in the 23 px row.
				GameState.sprites.drawFrameAt(94, 125, rowY + (23 - arrowHeight >> 1), 0);
				GameState.sprites.drawFrameAt(94, 195, rowY + (23 - arrowHeight >> 1), 1);
				TextDraw.drawString(g, value, 160, rowY + 11, Graphics.HCENTER | Graphics.VCENTER);
			}
			TextDraw.setColors(g, Ability.colors[1], Widgets.TEXT, -1);
			String hint;
			// In the editor the hint describes the grid cell under the cursor; otherwise it comes
			// from editHints for the current row and value.
			if(inEditor) {
				hint = ItemGridScreen.buildInfoText();
				GameState.drawCursor(g, GameState.cursorX, GameState.cursorY, ItemGridScreen.cursorWidth, ItemGridScreen.cursorWidth);
			} else {
				hint = MenuScreen.editHints[listCursor][rowSelections[listCursor]];
			}
			Widgets.drawLabelBox(g, 10, 260, 220, 21, hint);
			visibleRows = 6;
			top = 145;
			rowHeight = 23;
			TextDraw.setColors(GameState.bufferGraphics, -4426732, Widgets.OUTLINE, 4);
			if(inEditor) {
				TextDraw.drawString(g, GameState.getText(1449), 120, 320 - GameState.sprites.frameHeight(201) + 2 + 2, Graphics.HCENTER);
			} else {
				Widgets.drawCommandBar(g, GameState.getText(176), 120, 298, 0, 18, 301);
			}
		} else if(menuType == 0) {
			int first = 0;
			if(rowLabels.length > 12) {
				first = listCursor <= 11 ? 0 : rowLabels.length - 12;
			}
			GameState.drawHighlight(g, 30, 45 + (listCursor - first) * 28, 175, 28, true);
			for(int row = 0; row < 12 && first + row < rowLabels.length; ++row) {
				if(listCursor == row + first) {
					TextDraw.setColors(g, -5041, Widgets.TEXT, -1);
				} else {
					TextDraw.setColors(g, Widgets.TEXT, Widgets.TEXT, -1);
				}
				TextDraw.drawString(g, rowLabels[first + row], 35, 45 + row * 28 + 14, Graphics.VCENTER);
				TextDraw.drawString(g, rowValues[first + row][rowSelections[first + row]], 155, 45 + row * 28 + 14, Graphics.VCENTER);
			}
			// The hint is looked up by setting id through rowOrder, not by row number.
			Widgets.drawLabelBox(g, 10, 260, 220, 21, MenuScreen.hints[rowOrder[listCursor]][rowSelections[listCursor]]);
			Widgets.drawCommandBar(g, GameState.getText(176), 120, 298, 0, 18, 301);
		}
		// Arrows show only when rows exceed the visible count; each is hidden when the cursor is
		// at that end.
		if(rowLabels.length > visibleRows) {
			GameState.scrollArrows.tick();
			if(listCursor != 0) {
				GameState.scrollArrows.draw(g, 240 - GameState.sprites.frameWidth(94) >> 1, top - 13, 2);
			}
			if(listCursor < rowLabels.length - 1) {
				GameState.scrollArrows.draw(g, 240 - GameState.sprites.frameWidth(94) >> 1, top + visibleRows * rowHeight + 13, 0);
			}
		}
	}


	/**
	 * UP on the first row enters the grid editor in the item-grid list and wraps to the last row
	 * in the settings list; DOWN wraps from last to first. Key mask 65536 cycles the row's value,
	 * for example 0, 1, 2, 0 for three choices.
	 */
	private static void moveListCursor() {
		if(GameState.isKeyPressed(GameState.UP_KEYS)) {
			if(listCursor != 0) {
				--listCursor;
			} else if(menuType == 1) {
				inEditor = true;
			} else if(menuType == 0) {
				listCursor = rowLabels.length - 1;
			}
		} else if(GameState.isKeyPressed(GameState.DOWN_KEYS)) {
			if(listCursor == rowLabels.length - 1) {
				listCursor = 0;
			} else {
				++listCursor;
			}
		} else if(GameState.isKeyPressed(65536)) {
			if(rowSelections[listCursor] + 1 != rowValues[listCursor].length) {
				++rowSelections[listCursor];
			} else {
				rowSelections[listCursor] = 0;
			}
		}
	}


	public static void updateList() {
		if(!GameState.isInputReady()) {
			return;
		}
		if(menuType == 1) {
			if(!ItemGridScreen.locked) {
				ItemGridScreen.locked = true;
			}
			if(inEditor) {
				ItemGridScreen.handleGridInput();
				// Key 1 clears the selected grid slot to 0.
				if(GameState.isKeyPressed(1)) {
					ItemGridScreen.slotItems[ItemGridScreen.selectedIndex] = 0;
				}
			} else {
				moveListCursor();
			}
		} else if(menuType == 0) {
			moveListCursor();
		}
		// Key mask 131072 confirms. Settings are stored, sent and applied, with attributes sent
		// when screen 43 is open. The grid list sends the slot items and the inventory and keeps
		// the edited selections.
		if(GameState.isKeyPressed(131072)) {
			if(menuType == 0) {
				MenuScreen.active = true;
				saveSelections(rowSelections);
				MessageBuffer.update(true, 3);
				if(GameState.isScreenOpen(43)) {
					saveFlag = 1;
					GameState.net.sendAttributes();
				}
				MenuScreen.applySettings(false);
			} else if(menuType == 1) {
				ItemDef.reset();
				GameState.net.sendItemBatch(ItemGridScreen.slotItems);
				// The reference is shared, not copied; openList copies savedIndices again before
				// any further edit.
				savedIndices = rowSelections;
				MenuScreen.saveFlag = 1;
				GameState.net.sendInventory();
				ItemGridScreen.availableItems = null;
			}
			selection = 0;
			if(GameState.isScreenOpen(43)) {
				selection = 0;
				GameState.returnToGame();
				GameState.repaintCount = 3;
				GameState.resumeGame = true;
				GameState.gameRedrawMode = 3;
			} else {
				setScreen(0);
			}
		} else if(GameState.isKeyPressed(GameState.BACK_KEY)) {
			MessageBuffer.update(false, 3);
			if(GameState.isScreenOpen(43)) {
				selection = 0;
				GameState.repaintCount = 3;
				GameState.resumeGame = true;
				GameState.gameRedrawMode = 3;
				GameState.returnToGame();
			} else {
				setScreen(0);
			}
		}
	}


	/**
	 * Null and already listed enemies are ignored. Otherwise the oldest entries are removed from
	 * the front until the size is below GameState.limits[0], then the enemy is appended. With a
	 * limit of 3 and three entries, the first is dropped and the size stays 3.
	 */
	public static void addToHistory(Enemy enemy) {
		if(enemy == null || history.contains(enemy)) {
			return;
		}
		int limit = GameState.limits[0];
		while(history.size() >= limit) {
			history.removeElementAt(0);
		}
		history.addElement(enemy);
	}


	/**
	 * Returns the cached value for the setting id, or -1 when none is stored.
	 */
	public static int lookupValue(int key) {
		int result = -1;
		if(valueCache.get(new Integer(key)) != null) {
			result = ((Integer) valueCache.get(new Integer(key))).intValue();
		}
		return result;
	}


	/**
	 * Overwrites any value already stored for the key.
	 */
	public static void storeValue(int key, int value) {
		Integer k = new Integer(key);
		Integer v = new Integer(value);
		valueCache.put(k, v);
	}

}
