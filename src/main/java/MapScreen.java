/*
 * Drives two map views that share static state: phase 0 draws a HUD radar, scaling world positions
 * of agents, items, monsters and markers into a small box, plus the current area name; phase 1
 * shows a scrollable world map of linked nodes for travel. In phase 1 the constructor seeds the
 * selection from the current map through selectNode. After that, update passes input to
 * handleInput, which moves the cursor along node links, opens a confirm dialog, starts the travel
 * and eases the scroll offset toward the chosen node. render then blits the buffered frame and
 * draws the map through drawMap. initPositions must fill nodePositions before a phase 1 screen is
 * built or drawn.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * One instance serves one phase, but selection, scroll and menu state are static, so they carry
 * over between instances.
 */
public final class MapScreen
{
    /**
     * Sub-state of the world map: 1 browses nodes, 2 shows the travel confirm dialog, 3 is set
     * once travel has started, and 4 shows a notice that travel is locked; render and handleInput
     * have no case for 3, so nothing is drawn or handled there.
     */
    public static int mode;
    /**
     * 0 selects the radar HUD and 1 the world map; set once by the constructor.
     */
    private int phase = 0;
    /**
     * Node names, indexed like nodePositions; selectNode matches them against the current map
     * name, and drawMap prints one per node, so this array must not be longer than nodePositions.
     */
    public static String[] labels;

    /**
     * Node screen positions come from the bounds of frame 5 of cached image 20, one entry per
     * node, and not from the x and y columns of nodeTable.
     */
    public static void initPositions()
    {
        // Five ints per node: the four bounds values written by getFrameBounds, then the node
        // index.
        nodePositions = new int[nodeTable[0].length][5];
        for (int i = 0; i < entryPairs.length; i++)
        {
            ImageCache.get(20).getFrameBounds(5, i, nodePositions[i], 0);
            nodePositions[i][4] = i;
        }
    }

    /**
     * Chooses the starting node, centres the view on it with the scroll clamped to the map image,
     * and loads that node's description into the info text.
     */
    private static void selectNode()
    {
        // A saved entry index past the end of the table falls back to node 1 rather than failing
        // on the array lookups below.
        if (GameState.mapEntryIndex >= entryPairs.length)
        {
            GameState.mapEntryIndex = 1;
        }
        selectedIndex = GameState.mapEntryIndex;
        // A label equal to the current map name overrides the saved index; when several labels
        // match, the last one wins.
        for (int n = 0; n < labels.length; n++)
        {
            if (GameState.mapName.equals(labels[n]))
            {
                selectedIndex = n;
            }
        }
        // Scroll limits are the map frame's size minus fixed margins; together with the 220 pixel
        // viewport they bound how far the image may shift.
        maxX = ImageCache.get(20).frameWidth(5) - 158;
        maxY = ImageCache.get(20).frameHeight(5) - 76;
        // Puts the node about 110 pixels into the viewport, less 20. Example: maxX 400 and node x
        // 300 give startX -210, which is below 220 - 400 = -180, so it becomes -180; a positive
        // result becomes 0.
        int startX = 110 - nodePositions[selectedIndex][0] - 20;
        int startY = 110 - nodePositions[selectedIndex][1] - 20;
        startX = startX < (220 - maxX) ? 220 - maxX : startX;
        startY = startY < (220 - maxY) ? 220 - maxY : startY;
        scrollX = startX > 0 ? 0 : startX;
        scrollY = startY > 0 ? 0 : startY;
        // Makes the next handleInput set targetX and targetY to this node, so the eased scroll
        // does not pull toward an old target.
        needsRetarget = true;
        // Text group 6 is indexed by the node's text column plus one.
        String description = GameState.getText(6, nodeTable[0][selectedIndex][6] + 1);
        // Double newlines survive as paragraph breaks and single newlines, treated as wraps, are
        // dropped: a "*" placeholder holds the breaks while single newlines are removed, so any
        // "*" already in the text also ends up as a line break.
        description = StringUtil.replace(description, "\n\n", "*");
        description = StringUtil.replace(description, "\n", "");
        description = StringUtil.replace(description, "*", "\n");
        GameState.setInfoText(description, 200, 4);
    }

    public MapScreen(int state)
    {
        phase = state;
        // A non-zero count makes render redraw the title frame into the back buffer on its next
        // call.
        GameState.repaintCount = 3;
        switch (phase)
        {
            case 0:
            {
                return;
            }
            case 1:
            {
                mode = 1;
                // selectNode must run first, because handleInput reads selectedIndex and
                // needsRetarget to set the scroll target.
                selectNode();
                handleInput();
                return;
            }
        }
    }

    public final void render(Graphics g)
    {
        switch (phase)
        {
            case 0:
            {

                // 绘制数据
                {
                    // offsetX shifts the whole HUD sideways; the vertical origin stays at 0.
                    int mx = offsetX;
                    int my = 0;

                    // radar area
                    {
                        int[] area = new int[4];
                        // Bounds of frame 2, index 0 of the HUD sprite give the radar box; area
                        // holds x, y, width and height, and the clip keeps every icon and dot
                        // inside it.
                        GameState.hudSprite.getFrameBounds(2, 0, area, 0);
                        int x = mx + area[0];
                        int y = my + area[1];
                        int w = area[2];
                        int h = area[3];
                        g.setClip(x, y, w, h);

                        Widgets.drawPanel(g, mx + area[0], my + area[1], area[2], area[3], 50);
                        Widgets.drawPanel(g, x, y, w, h, 50);

                        for (int i = 0; i < BaseScreen.npcs.size(); i++)
                        {
                            FriendEntry agent = (FriendEntry) BaseScreen.npcs.elementAt(i);
                            // Only shown agents whose kind maps to an icon are drawn; any other
                            // kind is skipped before the palette is touched.
                            if (!agent.isShown())
                            {
                                continue;
                            }

                            int iconFrame;
                            switch (agent.kind)
                            {
                                case 0:
                                    iconFrame = 98;
                                    break;
                                case 1:
                                    iconFrame = 97;
                                    break;
                                case 2:
                                    iconFrame = 181;
                                    break;
                                case 4:
                                    // Kind 4 reuses a frame under palette 1; the palette is set
                                    // back to 0 after each drawn icon so the next icon and later
                                    // HUD drawing use the default.
                                    GameState.hudSprite.setPalette(1);
                                    iconFrame = 180;
                                    break;
                                default:
                                    continue;
                            }
                            // Scales the world position into the radar box, multiplying before
                            // dividing to keep integer precision. Example: posX 1200 of width
                            // 2400 in an 80 px box gives 40 - 2 = 38.
                            int posX = agent.posX * w / GameState.worldWidth - 2;
                            // Icons are clamped so they start inside the box: a negative x or y
                            // becomes 0 and an x past the width becomes width - 7; y has no upper
                            // clamp, so the clip trims icons near the bottom.
                            int posY = agent.posY * h / GameState.worldHeight - 10;
                            posX = posX < 0 ? 0 : (posX > w ? (w - 7) : posX);
                            posY = posY < 0 ? 0 : posY;
                            GameState.hudSprite.drawFrameAt(iconFrame, x + posX, y + posY, 0);
                            GameState.hudSprite
                                .setPalette(0);
                        }

                        // The radar bounds and clip are read again before the dot layers, which
                        // are drawn over the icons.
                        GameState.hudSprite.getFrameBounds(2, 0, area, 0);
                        x = mx + area[0];
                        y = my + area[1];
                        w = area[2];
                        h = area[3];
                        g.setClip(x, y, w, h);
                        g.setColor(0xffff00);
                        // The player dot swaps between 4 and 2 pixels on each render, so it
                        // pulses; subtracting half the size centres it, for example 2 pixels when
                        // the size is 4.
                        radarDotSize = radarDotSize == 4 ? 2 : 4;
                        g.fillRect(x + GameState.player.posX * w / GameState.worldWidth - (radarDotSize >> 1), y + GameState.player.posY * h / GameState.worldHeight - (radarDotSize >> 1), radarDotSize, radarDotSize);
                        g.setColor(0x1f88ff);
                        for (int i = 0; i < BaseScreen.npcs.size(); i++)
                        {
                            FriendEntry agent = (FriendEntry) BaseScreen.npcs.elementAt(i);
                            // This pass skips null entries, dead agents, agents in state 1 and
                            // hidden ones, and draws the rest as 2 pixel blue dots.
                            if (agent == null || agent.isDead() || agent.state == 1 || !agent.isShown())
                            {
                                continue;
                            }
                            g.fillRect(x + agent.posX * w / GameState.worldWidth, y + agent.posY * h / GameState.worldHeight, 2, 2);
                        }
                        for (int i = 0; i < BaseScreen.players.size(); i++)
                        {
                            Enemy agent = (Enemy) BaseScreen.players.elementAt(i);
                            if (agent == null || agent.isDead() || !agent.visible)
                            {
                                continue;
                            }

                            // A flashing enemy blinks green, shown on 3 of every 5 frames
                            // (frameCount % 5 of 0, 1 or 2), and takes none of the colours below.
                            if (agent.isFlashing())
                            {
                                if (GameState.frameCount % 5 < 3)
                                {
                                    g.setColor(0x17dc4a);
                                    g.fillRect(x + agent.posX * w / GameState.worldWidth, y + agent.posY * h / GameState.worldHeight, 2, 2);
                                }
                            }
                            else if (GameState.hasMapFlag(128) && BaseScreen.isEnemyHostile(agent) || Enemy.isTargeted(agent))
                            {
                                g.setColor(0xff0000);
                                g.fillRect(x + agent.posX * w / GameState.worldWidth, y + agent.posY * h / GameState.worldHeight, 2, 2);
                            }
                            else if (GameState.hasMapFlag(256) && !BaseScreen.isEnemyHostile(agent))
                            {
                                g.setColor(0xffff00);
                                g.fillRect(x + agent.posX * w / GameState.worldWidth, y + agent.posY * h / GameState.worldHeight, 2, 2);
                            }
                        }
                        for (int i = 0; i < GameState.objects.size(); i++)
                        {
                            ConfigBase obj = (ConfigBase) GameState.objects.elementAt(i);
                            // Only active type 4 objects get a blip: orange for rank 1, near-white
                            // otherwise; the last argument flips between 0 and 1 every two frames,
                            // so the blip animates.
                            if (obj.type == 4 && obj != null && ((Options) obj).active)
                            {
                                Options item = (Options) obj;
                                if (item.rank == 1)
                                {
                                    g.setColor(0xfcb050);
                                }
                                else
                                {
                                    g.setColor(0xfff0f0);
                                }

                                Widgets.drawBlip(g, x + item.posX * w / GameState.worldWidth, y + item.posY * h / GameState.worldHeight, (GameState.frameCount >> 1) % 2);
                            }
                        }

                        // Monsters are drawn only under flag 128, 256 or 1024; flag 512 alone shows
                        // nothing.
                        if (GameState.hasMapFlag(128) || GameState.hasMapFlag(256) || GameState.hasMapFlag(1024))
                        {
                            for (int i = 0; i < BaseScreen.monsters.size(); i++)
                            {
                                StatusPanel monster = (StatusPanel) BaseScreen.monsters.elementAt(i);
                                if (monster == null || monster.isDead())
                                {
                                    continue;
                                }
                                // Flag 512 adds green dots for non-hostile monsters; with only
                                // flag 256 set the loop runs but draws no monster dots.
                                if (GameState.hasMapFlag(512) && !BaseScreen.isMonsterHostile(monster))
                                {
                                    g.setColor(0xff00);
                                    g.fillRect(x + monster.posX * w / GameState.worldWidth, y + monster.posY * h / GameState.worldHeight, 2, 2);
                                }
                                // Hostile monsters are red under flag 128 or 1024; a monster can
                                // get both checks in one pass.
                                if (GameState.hasMapFlag(128) || GameState.hasMapFlag(1024))
                                {
                                    if (BaseScreen.isMonsterHostile(monster))
                                    {
                                        g.setColor(0xff0000);
                                        g.fillRect(x + monster.posX * w / GameState.worldWidth, y + monster.posY * h / GameState.worldHeight, 2, 2);
                                    }
                                }
                            }
                        }
                        // Each value in markers is read as an ItemSlot and drawn in its own colour
                        // at its world position; Hashtable enumeration order is unspecified, so
                        // overlapping markers may stack in any order.
                        if (markers != null && !markers.isEmpty())
                        {
                            Enumeration elements = markers.elements();
                            while (elements.hasMoreElements())
                            {
                                ItemSlot item = (ItemSlot) elements.nextElement();
                                g.setColor(item.color);
                                g.fillRect(x + item.x * w / GameState.worldWidth, y + item.y * h / GameState.worldHeight, 2, 2);
                            }
                        }
                    }

                    // name area
                    {
                        // The clip goes back to the full 240 by 320 screen so the name box outside
                        // the radar can be drawn.
                        g.setClip(0, 0, 240, 320);
                        TextDraw.setColors(g, 0xfff000, 0xff000000, 4);
                        String name = GameState.mapName;
                        int[] area = new int[4];
                        GameState.hudSprite.getFrameBounds(2, 1, area, 0);
                        // Flag 4096 prefixes the player's class name in brackets; a profession
                        // outside the names table is logged with text 663 and the plain map name
                        // is used.
                        if (GameState.hasMapFlag(4096))
                        {
                            if (GameState.player.profession >= 0 && GameState.player.profession < ClassTable.names.length)
                            {
                                name = "[" + ClassTable.names[GameState.player.profession] + "]" + name;
                            }
                            else
                            {
                                StringUtil.log(GameState.getText(663) + GameState.player.profession);
                            }
                        }
                        // The text is fitted into the bounds of HUD frame 2, index 1, clipped when
                        // wider than that box.
                        Widgets.drawClippedText(g, name, TextDraw.stringWidth(name), mx + area[0], my + area[1], area[2], TextDraw.stringHeight(name), false);
                    }
                }

                break;
            }
            case 1:
            {
                switch (mode)
                {
                    case 1:
                    case 2:
                    {

                        // The title frame goes into the shared back buffer only when a repaint was
                        // requested, then the count is cleared; every frame just blits the buffer
                        // and draws the map on top.
                        if (GameState.repaintCount != 0)
                        {
                            Graphics g2 = GameState.bufferGraphics;
                            Widgets.drawTitleFrame(g2, true, 4, 5, message);
                            GameState.repaintCount = 0;
                        }
                        g.drawImage(GameState.bufferImage, 0, 0, 0);
                        drawMap(g, scrollX, scrollY);

                        if (mode == 2)
                        {
                            // The two-option dialog highlights menuIndex; handleInput treats
                            // option 0 as travel and option 1 as going back to browsing.
                            Widgets.drawChoiceDialog(g, GameState.getText(0, 407), new String[] {GameState.getText(664), GameState.getText(252)}, menuIndex, 170, true, "\u63d0\u793a", true);
                        }
                        break;
                    }
                    case 4:
                    {
                        // The locked-travel view adds a HUD frame and two label boxes to the
                        // buffer, drawn once per repaint request like the title frame.
                        if (GameState.repaintCount != 0)
                        {
                            Graphics g2 = GameState.bufferGraphics;
                            Widgets.drawTitleFrame(g2, true, 4, -1, message);
                            g2.setClip(10, 30, 220, 220);
                            g2.setClip(0, 0, 240, 320);
                            GameState.hudSprite.drawFrame(g2, 92, 21, 212, 0);
                            Widgets.drawLabelBox(g2, 20, 50, 200, 21, GameState.getText(662));
                            Widgets.drawLabelBox(g2, 20, 190, 200, 21, GameState.getText(665));
                            GameState.repaintCount = 0;
                        }
                        g.drawImage(GameState.bufferImage, 0, 0, 0);
                        drawMap(g, scrollX, scrollY);
                        // The notice carries pendingText, which handleInput sets when travel is
                        // refused.
                        GameState.drawNotice(g, GameState.getText(0, 177), pendingText);
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void update()
    {
        // No state changes, including the scroll easing in handleInput, happen on calls where
        // input is not ready.
        if (!GameState.isInputReady())
        {
            return;
        }
        switch (phase)
        {
            case 0:
            {
                return;
            }
            case 1:
            {
                handleInput();
                break;
            }
        }
    }

    /**
     * Runs one step of the map's state machine for the current mode, then, if the mode is 1
     * afterwards, eases the scroll toward the selected node.
     */
    private void handleInput()
    {
        switch (mode)
        {
            case 1:
            {
                // The confirm key opens the travel dialog for the selected node.
                if (GameState.isKeyPressed(196608))
                {
                    GameState.repaintCount = 1;
                    mode = 2;
                }
                else
                {
                    if (GameState.isKeyPressed(GameState.BACK_KEY))
                    {
                        GameState.repaintCount = 1;
                        // Back closes the map menu; the break leaves the first switch, but the
                        // scroll step below still runs for mode 1.
                        GameState.closeMenu();
                        break;
                    }

                    GameState.enableInfoText(true);
                    boolean changed = false;
                    int preIndex;
                    // follow the neighbour links of the selected node (up, down, left, right)
                    if (GameState.isKeyPressed(GameState.UP_KEYS))
                    {
                        preIndex = selectedIndex;
                        // A link of -1 leaves the selection in place and marks nothing as changed.
                        // Directions are tested in the order up, down, left, right, each from the
                        // node the previous one reached, so two keys held together can move two
                        // steps in one call.
                        selectedIndex = nodeTable[0][selectedIndex][2] == -1 ? selectedIndex : nodeTable[0][selectedIndex][2];
                        if (preIndex != selectedIndex)
                        {
                            changed = true;
                            needsRetarget = true;
                        }
                    }
                    if (GameState.isKeyPressed(GameState.DOWN_KEYS))
                    {
                        preIndex = selectedIndex;
                        selectedIndex = nodeTable[0][selectedIndex][3] == -1 ? selectedIndex : nodeTable[0][selectedIndex][3];
                        if (preIndex != selectedIndex)
                        {
                            changed = true;
                            needsRetarget = true;
                        }
                    }
                    if (GameState.isKeyPressed(GameState.LEFT_KEYS))
                    {
                        preIndex = selectedIndex;
                        selectedIndex = nodeTable[0][selectedIndex][4] == -1 ? selectedIndex : nodeTable[0][selectedIndex][4];
                        if (preIndex != selectedIndex)
                        {
                            changed = true;
                            needsRetarget = true;
                        }
                    }
                    if (GameState.isKeyPressed(GameState.RIGHT_KEYS))
                    {
                        preIndex = selectedIndex;
                        selectedIndex = nodeTable[0][selectedIndex][5] == -1 ? selectedIndex : nodeTable[0][selectedIndex][5];
                        if (preIndex != selectedIndex)
                        {
                            changed = true;
                            needsRetarget = true;
                        }
                    }

                    // The description is rebuilt only when the node really changed, with the same
                    // newline handling as selectNode.
                    if (changed)
                    {
                        String description = GameState.getText(6, nodeTable[0][selectedIndex][6] + 1);
                        description = StringUtil.replace(description, "\n\n", "*");
                        description = StringUtil.replace(description, "\n", "");
                        description = StringUtil.replace(description, "*", "\n");
                        GameState.setInfoText(description, 200, 4);
                    }
                }
                break;
            }
            case 2:
            {
                // menuIndex is not reset when the dialog opens, so it starts on whichever option
                // was last highlighted.
                if (GameState.isKeyPressed(196608))
                {
                    GameState.repaintCount = 1;
                    switch (menuIndex)
                    {
                        case 0:
                        {
                            // When travel is locked the screen stays open in mode 4 and shows a
                            // notice instead of moving.
                            if (GameState.travelLocked)
                            {
                                mode = 4;
                                pendingText = GameState.getText(709);
                            }
                            else
                            {
                                // Movement and alert state are cleared and the scene reset before
                                // the node's destination level and entry point are read from
                                // columns 7 and 8.
                                GameState.player.stop();
                                Enemy.alerted = false;
                                GameState.resetScene();
                                int level = nodeTable[0][selectedIndex][7];
                                int entry = nodeTable[0][selectedIndex][8];
                                GameState.travelPending = true;
                                // Another level is loaded at the node's entry point and state 3 is
                                // entered; choosing the current level only shows a message.
                                if (GameState.currentLevel != level)
                                {
                                    GameState.levelReady = false;
                                    GameState.levelLoader.load(level, entry);
                                    GameState.setState(3);

                                }
                                else
                                {
                                    GameState.showMessage(GameState.getText(710));
                                }
                                if (GameState.autoSaveEnabled)
                                {
                                    GameState.autoSave();
                                }
                                // Mode 3 has no input or drawing case, so the screen stays idle
                                // once the menu is closed.
                                mode = 3;
                                GameState.closeMenu();
                            }
                            break;
                        }
                        case 1:
                        {
                            mode = 1;
                            break;
                        }
                    }
                }
                else
                {
                    // Up and down wrap between the two options, 0 and 1.
                    if (GameState.isKeyPressed(GameState.UP_KEYS))
                    {
                        if (menuIndex <= 0)
                        {
                            menuIndex = 1;
                        }
                        else
                        {
                            menuIndex--;
                        }
                    }
                    if (GameState.isKeyPressed(GameState.DOWN_KEYS))
                    {
                        if (menuIndex >= 1)
                        {
                            menuIndex = 0;
                        }
                        else
                        {

                            menuIndex++;
                        }
                    }
                }
                break;
            }
            case 4:
            {
                if (GameState.isKeyPressed(196608))
                {
                    // Leaving the notice asks for a full repaint and runs selectNode again, so the
                    // cursor and view return to the current map's node.
                    GameState.repaintCount = 3;
                    mode = 1;
                    selectNode();
                }
                break;
            }
        }
        switch (mode)
        {
            case 1:
            {
                // The target is kept between -(maxX - 220) and 0. The clamp runs before
                // retargeting, so a new target is clamped on the following call, before any
                // scrolling toward it.
                if (targetX > 0)
                {
                    targetX = 0;
                }
                else if ((targetX - 220) < -maxX)
                {
                    targetX = -(maxX - 220);
                }
                if (targetY > 0)
                {
                    targetY = 0;
                }
                else if ((targetY - 220) < -maxY)
                {
                    targetY = -(maxY - 220);
                }
                if (needsRetarget)
                {
                    // Uses the same centring as selectNode, so moving to a node first only sets
                    // the target and scrolling begins on the next call.
                    targetX = 110 - nodePositions[selectedIndex][0] - 20;
                    targetY = 110 - nodePositions[selectedIndex][1] - 20;
                    needsRetarget = false;
                }
                else
                {
                    // The step is a quarter of the remaining distance, but at least 3. Example: a
                    // gap of 100 gives 100 / 5 = 20, not below 3, so the step is 25; a gap of 12
                    // gives 2, so the step is 3. Overshoot snaps to the target.
                    stepX = Math.abs(scrollX - targetX) / 5 < 3 ? 3 : Math.abs(scrollX - targetX) / 4;
                    stepY = Math.abs(scrollY - targetY) / 5 < 3 ? 3 : Math.abs(scrollY - targetY) / 4;
                    if (scrollX > targetX)
                    {
                        scrollX -= stepX;
                        if (scrollX <= targetX)
                        {
                            scrollX = targetX;
                        }
                    }
                    else if (scrollX < targetX)
                    {
                        scrollX += stepX;
                        if (scrollX >= targetX)
                        {
                            scrollX = targetX;
                        }
                    }
                    if (scrollY > targetY)
                    {
                        scrollY -= stepY;
                        if (scrollY <= targetY)
                        {
                            scrollY = targetY;
                        }
                    }
                    else if (scrollY < targetY)
                    {
                        scrollY += stepY;
                        if (scrollY >= targetY)
                        {
                            scrollY = targetY;
                        }
                    }
                }
                break;
            }
        }
    }

    // each node: x, y, neighbour up, down, left, right, text index, destination level, entry point
    public static final int[][][] nodeTable = new int[][][] {{{349,348,4,7,1,10,0,100,1},
    {280,378,4,-1,2,0,1,101,1},
    {201,398,5,33,3,1,2,102,1}, 
    {129,387,6,32,-1,2,3,103,1},
    {298,299,48,1,5,0,4,104,1},
    {223,271,49,2,6,4,5,105,1},
    {133,270,-1,3,-1,5,6,106,1},
    {343,421,0,8,1,15,7,107,1},
    {321,518,7,9,33,16,8,108,1},
    {359,564,8,-1,34,24,9,109,1},
    {399,320,11,0,0,21,10,313,2},{367,256,12,10,-1,17,11,311,2},{364,186,-1,11,48,19,12,203,1},
    {464,213,19,18,17,20,13,300,2},{511,403,21,16,21,37,14,301,2},{430,450,21,-1,7,16,15,302,2},
    {489,491,14,24,15,22,16,303,2},{436,261,13,-1,11,18,17,304,2},{519,258,13,-1,17,46,18,305,2},
    {423,142,-1,13,12,20,19,306,2},{476,151,30,13,19,47,20,307,2},{470,371,-1,15,0,14,21,308,2},
    {1027,378,38,24,24,23,22,600,2},{567,528,37,22,22,44,23,601,2},{603,598,16,-1,9,22,24,602,2},
    {482,568,41,28,42,-1,25,700,2},{974,437,28,-1,27,-1,26,701,2}, {976,344,-1,-1,43,26,27,702,2},
    {1037,433,25,26,27,-1,28,703,2},{540,91,-1,47,30,31,29,800,2},{614,122,-1,20,51,29,30,801,2},
    {598,62,-1,53,29,56,31,802,2},{211,523,3,34,-1,33,32,900,2},{243,595,2,34,32,8,33,901,2},
    {130,547,33,-1,32,9,34,902,2},{722,312,54,36,45,39,35,100,0},{776,383,35,37,37,42,36,101,0},{784,446,45,23,38,36,37,102,0},
    {752,525,46,22,14,37,38,103,0},{815,254,40,42,35,40,39,104,0},{868,211,56,39,54,41,40,105,0},{952,253,57,25,40,-1,41,106,0},
    {685,361,35,43,36,27,42,107,0},{667,427,42,44,23,27,43,108,0},{573,437,43,-1,22,-1,44,109,0},{629,308,47,36,46,35,45,312,2},
    {581,277,47,38,18,45,46,310,2},{609,217,53,46,20,54,47,203,0}, {291,168,50,4,49,12,48,204,1},{212,175,52,5,-1,48,49,205,1}, {328,128,51,48,-1,19,50,206,1},{313,83,-1,50,52,29,51,207,1},
    {182,68,-1,49,-1,51,52,208,1},{648,165,31,47,47,55,53,204,0},{737,218,55,35,53,40,54,205,0}, {781,136,56,54,53,-1,55,206,0}, {822,72,-1,55,31,57,56,207,0},{920,61,-1,40,56,-1,57,208,0}},new int[0][]};

    /**
     * Only its length is read in this class, to bound initPositions and the saved entry index in
     * selectNode; its second column repeats the nodes' destination levels in node order.
     */
    private static int[][] entryPairs =
    {
        {0,100}, {0,101}, {0,102}, {0,103}, {0,104}, {0,105}, {0,106}, {0,107}, {0,108}, {0,109},
        {0,313},{0,311},{0,203},
        {0,300},{0,301},{0,302},{0,303},{0,304},{0,305},{0,306},{0,307},{0,308},
        {0,600},{0,601},{0,602},
        {0,700},{0,701},{0,702},{0,703},
        {0,800},{0,801},{0,802},
        {0,900},{0,901},{0,902}, {0,100},{0,101},{0,102}, {0,103},{0,104},{0,105}, {0,106},{0,107},{0,108},{0,109},
        {0,312}, {0,310}, {0,203},
        {0,204},{0,205},{0,206},{0,207},{0,208},
        {0,204},{0,205},{0,206},{0,207},{0,208},
    };

    /**
     * Scroll limits from selectNode, the map frame size minus fixed margins.
     */
    private static int maxX = 0;
    private static int maxY = 0;
    /**
     * Current map offset, eased toward targetX and targetY by handleInput and passed to drawMap;
     * the clamps keep it at or below 0.
     */
    private static int scrollX = 0;
    private static int scrollY = 0;

    private static int targetX = 0;
    private static int targetY = 0;
    /**
     * Starting step values only; handleInput recomputes both before each move.
     */
    private static int stepX = 10;
    private static int stepY = 10;
    private static int reserved = 0;

    private static int selectedIndex = 0;
    private static int menuIndex = 0;

    /**
     * Set when the selection changes; consumed by handleInput to recompute the target.
     */
    private static boolean needsRetarget = false;

    /**
     * Text for the travel-locked notice in mode 4.
     */
    private static String pendingText;

    private static void drawMap(Graphics g, int mapX, int mapY)
    {
        // Viewport of 220 by 220 pixels at 10, 30; the image and labels outside it are clipped.
        g.setClip(10, 30, 220, 220);
        switch (mode)
        {
            case 1:
            case 2:
            {
                ImageCache.get(20).draw(g, 5, 10 + mapX, 30 + mapY, 0, 0, 0);
                // The cursor sits 6 pixels up and left of the selected node's bounds origin, drawn
                // 52 pixels square.
                GameState.drawCursor(g, 10 + nodePositions[selectedIndex][0] - 6 + mapX, 30 + nodePositions[selectedIndex][1] - 6 + mapY, 52, 52);
                TextDraw.setColors(g, 0xFF1C120E, 0xFFE6BA39, 4);
                for (int i = 0; i < labels.length; i++)
                {
                    // Labels use scrollX and scrollY directly; callers pass those same values, so
                    // labels stay aligned with the image.
                    int textX = nodePositions[i][0] + 10 + scrollX + 20;
                    int textY = nodePositions[i][1] + 30 + scrollY;
                    // The label is centred on the node and moves by how far the third and fourth
                    // bounds values differ from 40. Example: bounds x 100 with value 60 give textX
                    // 100 + 10 + scroll + 20 + 20.
                    if (nodePositions[i][2] != 40)
                    {
                        textX += nodePositions[i][2] - 40;
                    }
                    if (nodePositions[i][3] != 40)
                    {
                        textY += nodePositions[i][3] - 40;
                    }
                    TextDraw.drawString(g, labels[i], textX, textY, Graphics.HCENTER | Graphics.BOTTOM);
                }
                g.setClip(0, 0, 240, 320);
                break;
            }
        }

        // The soft keys are drawn outside the mode switch, so mode 4 also shows them.
        g.setClip(0, 0, 240, 320);
        TextDraw.setColors(g, 0x00000000, 0xff2c58dd, -1);
        GameState.drawSoftKeys(g, 20, 254, true);
        g.setClip(0, 0, 240, 320);
    }
    /**
     * Filled by initPositions; selectNode, handleInput and drawMap index it by node, so it must be
     * built before any phase 1 screen.
     */
    private static int[][] nodePositions;

    /**
     * Extra radar dots keyed by any object; each value must be an ItemSlot, since the radar casts
     * it.
     */
    static Hashtable markers = new Hashtable();

    /**
     * Toggled between 4 and 2 by each radar render to make the player dot pulse.
     */
    private static int radarDotSize = 4;

    /**
     * Title text passed to the frame drawn into the back buffer.
     */
    public static String message;

    /**
     * Horizontal offset added to the radar and name boxes in phase 0.
     */
    public static short offsetX;

    public static short offsetY;   

}
