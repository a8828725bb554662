import javax.microedition.lcdui.Graphics;

/**
 * Character slot screen.
 *
 * Switches between several views: a start view, a login view, the slot list,
 * an option menu for the chosen slot, and a message view.
 */
public final class SlotScreen {

    /**
     * 0 sends action 0x12 and 1 opens the slot list. Other values do nothing.
     */
    public static int pendingAction = -1;

    /** Character entry grid: 2-D array [page][slot] of SaveRecord. */
    public static SaveRecord[][] saveGrid;

    /** Current page index. */
    private static int currentPage;

    /** Total page count. */
    public static int pageCount;

    /** User name and password shown on the login view. */
    static String userName, password;

    /** Highlighted row on the current page. */
    private static int cursorRow;

    /** Cursor of the view 3 menu. */
    private static int optionIndex = 0;

    /**
     * This picks the view in paint and handleKeys (0-5). optionIndex is only the cursor of the
     * view 3 menu.
     */
    private static int screenState = 0;

    private static int panelY, panelWidth, panelX;

    static int menuLeft;

    static int menuRight;

    static int menuTop;

    static int menuBottom;

    static String labelText4;

    static String labelText2;

    static String labelText3;

    static String labelText1;

    static int optionHeight;

    static int optionRowX;

    static int labelX;

    static int optionRowY;

    /** TextDraw ids of the option menu entries. */
    static int[] optionTextIds;

    // ==================== Static initialization ====================

    static {
        panelY = 176;
        panelWidth = 187;
        // This centres the panel across 320 pixels: (320 - 187) >> 1 = 66.
        panelX = (320 - panelWidth) >> 1;
        // The length of this array sets how many entries the view 3 menu cycles through.
        optionTextIds = new int[]{342, 256, 44};
    }

    /**
     * Returns the SaveRecord for the given page and slot index,
     * or null if the grid index is out of range.
     */
    static SaveRecord getRecord(int page, int slot) {
        // Null covers a missing grid, a page or slot out of range, and a page not yet filled in.
        if (page >= 0 && saveGrid != null) {
            if (saveGrid.length > page) {
            	if (saveGrid[page] == null) {
        			return null;
        		}
            	 
                if ((saveGrid[page].length > slot) && (slot >= 0))
                    return saveGrid[page][slot];
            }
        }
        return null;
    }

    /**
     * Resets the grid state.
     */
    static void resetState() {
        // Dropping the grid means every page is fetched again next time.
        cursorRow = 0;
        currentPage = 0;
        pageCount = 0;
        saveGrid = null;
    }

    /**
     * Runs pendingAction as the screen opens or the list comes: the list (but over the notice of
     * view 5, which stays until back) asks for its first page when it holds none.
     */
    public static void onAction() {
        if (pendingAction == 0) {
            ActionSender.perform((byte) 0x12);
        } else if (pendingAction == 1 && screenState != 5) {
            setScreen(2);
            if (saveGrid == null) {
                GameState.net.sendPair844(0, 10);
            }
        }
    }

    static void setScreen(int screen) {
        screenState = screen;
        // Every view change goes through here so that the key delay is set together with the view.
        GameState.keyDelay = 3;
    }

    public static void paint(Graphics graphics) {
        switch (screenState) {
            case 0:
                drawHeader(graphics);

                Widgets.drawPanel(graphics,
                    30, 70, 180, 75,
                    false, "", false);
                GameState.titleSprite.drawFrameAt(40, 22, 146, 0);

                Widgets.drawPanel(graphics,
                    30, 170, 180, 105,
                    false, "", false);
                TextDraw.setColors(graphics, 16577506, 16577506, -1);
                TextDraw.drawString(graphics,
                    GameState.getText(0, 252),
                    120, 50, Graphics.HCENTER);
                TextDraw.drawString(graphics,
                    GameState.getText(0, 254),
                    120, 150, Graphics.HCENTER);
                break;

            case 1:
                drawHeader(graphics);

                GameState.titleSprite.drawFrameAt(40, 25, 89, 0);
                TextDraw.setStyle((byte) 1);
                TextDraw.setColors(graphics, Widgets.TEXT, 0, -1);
                TextDraw.drawString(graphics,
                    GameState.getText(0, 254),
                    120, 95, Graphics.HCENTER | Graphics.TOP);

                int textX = 25 + GameState.font.getHeight();
                int textY  = 120;

                graphics.setColor(Widgets.TEXT);
                graphics.setFont(GameState.font);
                graphics.drawString(userName, 120, 68, Graphics.HCENTER | Graphics.TOP);

                // Password is drawn one character at a time, wrapping to a new line
                for (int remaining = password.length(); remaining > 0; --remaining) {
                    if (textX >= (216 - GameState.font.getHeight())) {
                        textX = 20 + GameState.font.getHeight();
                        textY += GameState.font.getHeight();
                    }
                    int offset = password.length() - remaining;
                    graphics.drawSubstring(password, offset, 1, textX, textY,
                        Graphics.TOP | Graphics.LEFT);
                    textX += GameState.font.substringWidth(password, offset, 1);
                }
                break;

            case 2:
                drawHeader(graphics);

                // Character slot selection list: 10 slots per page, each 20 px
                Widgets.drawRows(graphics,
                    30, 84, panelWidth, 200, 10);

                // Ten rows of 20 pixels each, starting at y 84, end at 284 above the page text.
                // This count matches the cursor clamp at 9 and the page size passed to requestSlots.
                for (int i = 0; i < 10; i++) {
                    // Highlight the currently selected slot
                    if (cursorRow == i) {
                        Widgets.drawSelection(graphics,
                            30, 84 + i * 20, panelWidth, 20);
                    }

                    SaveRecord rec = getRecord(currentPage, i);
                    if (rec != null) {
                        graphics.setColor(Widgets.TEXT);
                        TextDraw.setStyle((byte) 0);
                        TextDraw.drawString(graphics,
                            rec.name,
                            120, 84 + i * 20 + 5, Graphics.HCENTER);
                        TextDraw.setStyle((byte) 1);
                    }
                }

                // Reset text state
                TextDraw.setColors(graphics, Widgets.TEXT, 0, -1);

                // Page indicator (if more than one page)
                if (pageCount > 1) {
                    // currentPage is 0-based, so 1 is added for display.
                    Widgets.drawCommandBar(graphics,
                        StringUtil.format(
                            GameState.getText(284),
                            String.valueOf(currentPage + 1),
                            String.valueOf(pageCount)),
                        120, 295,
                        0, 18, 298);
                }
                break;

            case 3:
                Widgets.drawMenu(graphics, 0, optionTextIds, 135, optionIndex, true, true);
                break;

            case 4:
                break;

            case 5:
                if (GameState.player.state == 0) {
                    GameState.drawNotice(graphics,
                        GameState.getText(0, 177),
                        GameState.getText(0, 260),
                        GameState.getText(0, 261));
                } else {
                    GameState.drawNotice(graphics,
                        GameState.getText(0, 177),
                        GameState.getText(0, 262));
                }
                break;
        }
    }

    public static void handleKeys() {
        if (!GameState.isInputReady()) return;

        switch (screenState) {
            case 0:
                if (GameState.isKeyPressed(196608)) {
                    ActionSender.perform((byte) 0x12);
                } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                    GameState.closeScreen();
                }
                return;

            case 1:
                if (GameState.isKeyPressed(196608)) {
                    // A login is sent only when both fields are non-empty and not "0". The screen
                    // closes either way.
                    if (userName != null && !"".equals(userName) && !"0".equals(userName)
                        && password != null && !"".equals(password) && !"0".equals(password)) {
                        GameState.net.sendIdStrings830(GameState.player.id, userName, password);
                    } else {
                        // Nothing went out: the screen opens again on its start, where the form is.
                        setScreen(0);
                    }
                    GameState.closeScreen();
                } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                    GameState.closeScreen();
                }
                return;

            case 2:
                if (GameState.isKeyPressed(GameState.UP_KEYS)) {
                    // The row cursor stops at 0 and 9, while the page keys below wrap around.
                    if (--cursorRow < 0) cursorRow = 0;
                } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
                    if (++cursorRow >= 10) cursorRow = 9;
                } else if (GameState.isKeyPressed(1024)) {
                    // Page forward (next page)
                    cursorRow = 0;
                    currentPage++;
                    if (currentPage >= pageCount) currentPage = 0;
                    // saveGrid needs an entry for every page. A null entry means that page has not
                    // arrived, so it is requested with a loading display.
                    if (saveGrid != null && saveGrid[currentPage] == null) {
                        GameState.showLoading();
                        GameState.net.sendPair844(currentPage, 10);
                    }
                } else if (GameState.isKeyPressed(2048)) {
                    // Page backward (previous page)
                    cursorRow = 0;
                    currentPage--;
                    if (currentPage < 0) currentPage = pageCount - 1;
                    if (saveGrid != null && saveGrid[currentPage] == null) {
                        GameState.showLoading();
                        GameState.net.sendPair844(currentPage, 10);
                    }
                } else if (GameState.isKeyPressed(196608)) {
                    // Open the option menu for the highlighted slot
                    SaveRecord rec = getRecord(currentPage, cursorRow);
                    if (rec != null) {
                        setScreen(3);
                    }
                } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                    GameState.closeScreen();
                    resetState();
                }
                return;

            case 3: {
                int optCount = SlotScreen.optionTextIds.length;
                int maxIdx = optCount - 1;

                // Unlike the slot list, the menu cursor wraps at both ends.
                if (GameState.isKeyPressed(GameState.UP_KEYS)) {
                    optionIndex--;
                    if (optionIndex < 0) optionIndex = maxIdx;
                } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
                    optionIndex++;
                    if (optionIndex > maxIdx) optionIndex = 0;
                }

                if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                    optionIndex = 0;
                    setScreen(2);
                    return;
                }
                if (GameState.isKeyPressed(196608)) {
                    SaveRecord rec = getRecord(currentPage, cursorRow);
                    // Nothing happens if the highlighted slot has no record.
                    if (rec == null) return;

                    switch (optionIndex) {
                        case 0:
                            optionIndex = 0;
                            GameState.showLoading();
                            // The view is back on the slot list before the select request goes
                            // out.
                            setScreen(2);
                            GameState.net.sendValue846(rec.id);
                            return;

                        case 1:
                            optionIndex = 0;
                            // View 5 is set before the screen closes, so view 5 is what shows if
                            // the screen is opened again.
                            setScreen(5);
                            GameState.net.sendValue831(rec.id);
                            GameState.setLoadingText(GameState.getText(600));
                            GameState.closeScreen();
                            return;

                        case 2:
                            optionIndex = 0;
                            setScreen(2);
                            return;
                    }
                }
                return;
            }

            case 4:
                // Both keys return to the slot list.
                if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                    setScreen(2);
                } else if (GameState.isKeyPressed(196608)) {
                    setScreen(2);
                }
                return;

            case 5:
                if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                    GameState.closeScreen();
                    setScreen(2);
                }
                break;
        }
    }

    /**
     * Draws the background frame, the title sprite and the title text.
     */
    private static void drawHeader(Graphics graphics) {
        if (screenState == 5) {
            Widgets.drawTitleFrame(graphics,
                true, -1, 5, GameState.getText(0, 85));
        } else {
            Widgets.drawTitleFrame(graphics,
                true, 4, 5, GameState.getText(0, 85));
        }
        GameState.titleSprite.drawFrameAt(78, 0, 0, 0);
        
        TextDraw.setColors(graphics, Widgets.TEXT, 0, -1);
        TextDraw.drawString(graphics,
            GameState.getText(601),
            120, 50, Graphics.HCENTER | Graphics.TOP);
    }
}
