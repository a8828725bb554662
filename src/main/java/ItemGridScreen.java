/*
 * Runs a screen that edits either the two rows of eight shortcut slots (slotGrid) or the single
 * eight-slot item bar (slotItems), with itemBarMode choosing which. A slot value carries a tag bit
 * for item, ability or action, and the low 28 bits (mask 268435455) hold the id. Input moves
 * through three focus levels held in panelMode: 0 is the slot row, 1 is the tab strip and 2 is the
 * list of candidates for the chosen tab. Confirming in the list writes the candidate into the
 * selected slot. Back on the slot row opens a save or discard choice, which either sends the rows
 * to the server or restores the snapshot taken on entry. drawScreen paints into
 * GameState.bufferGraphics, blits it, then draws tabs, text, cursor and any open dialog on top.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemGridScreen {
   /**
    * Width of the drawn cursor: 18 over a slot or list cell, 48 over a tab.
    */
   static int cursorWidth;
   /**
    * Selected slot; row is selectedIndex / 8 and column selectedIndex % 8. It ranges 0..15 on the
    * shortcut grid and 0..7 on the item bar.
    */
   static int selectedIndex = 0;
   /**
    * Focus level: 0 slot row, 1 tab strip, 2 candidate list.
    */
   private static byte panelMode;
   private static int tabIndex;
   /**
    * String ids for the three tabs: items (tab 0), abilities (tab 1, drawn by GameState.bag)
    * and actions (tab 2).
    */
   private static int[] tabLabelIds = new int[]{35, 318, 249};
   /**
    * Open overlay: 0 none, 1 save or discard choice, 2 ability info, 3 item description, 4 action
    * description.
    */
   private static int dialogType;
   static byte stateFlag = 0;
   /**
    * Action ids listed on tab 2; a list position maps to its id here, and 9 is absent.
    */
   private static int[] actionIds;
   /**
    * True when editing the item bar (slotItems) rather than the shortcut grid (slotGrid). It also
    * switches layout and which keys apply.
    */
   private static boolean itemBarMode;
   /**
    * While set, the slot row ignores row moves and its confirm key jumps to screen 59 instead of
    * opening the list.
    */
   static boolean locked;
   /**
    * Eight item bar entries; a value is 0x80000000 | item id, or 0 when the slot is empty.
    */
   static int[] slotItems;
   /**
    * Items whose quantity is nonzero, in ItemDef.all order; list positions index into it.
    */
   static ItemDef[] availableItems;
   /**
    * Two rows of eight tagged slot values; -1 marks an empty slot.
    */
   static int[][] slotGrid;
   /**
    * Copy of slotGrid made on a fresh entry, written back when the discard choice is taken.
    */
   private static int[][] savedSlotGrid;
   private static int menuCursor;
   private static int listCursor;
   /**
    * First list row shown; the list shows four rows of eight, so the first cell on screen is
    * scrollRow * 8.
    */
   private static int scrollRow;
   /**
    * One-element buffers handed to GameState.updateScrollArea on every list frame.
    */
   private static int[] rowBuffer;
   private static byte[] rowFlags;
   private static String[] menuLabels;
   /**
    * Inventory panel created on each fresh entry; refreshSlot updates ability counts held in it.
    */
   private static Inventory infoPanel;

   /**
    * Performs the shortcut action whose id is given, using the same ids as actionIds. It sets
    * menuRedrawCount before and after the switch so that the redraw is still pending after screens
    * opened by the cases.
    */
   static void onMenuAction(int action) {
      GameState.menuRedrawCount = 3;
      switch (action) {
         case 0:
            Quest.refreshDisplayStates();
            GameState.openScreen(57);
            break;
         case 1:
            GameState.openQuickPanel();
            break;
         case 2:
            GameState.openScreen(61);
            SlotScreen.onAction();
            break;
         case 3:
            GameState.openList(1, true);
            break;
         case 4:
            GameState.openScreen(52);
            break;
         case 5:
            GameState.prepareRequest();
            // prepareRequest must come before the send and waitForResponse after it, so the reply
            // is awaited for this request.
            GameState.net.sendByteInts1952((byte)2, 0, Assets.ids[0]);
            GameState.waitForResponse();
            break;
         case 6:
            GameState.openList(0, true);
            break;
         case 7:
            GameState.openScreen(54);
            // The key that opened the map is used: the map, made at its first paint, does not read it again.
            GameState.clearKeys();
            break;
         case 8:
            // Cycles the attack mode 0, 1, 2 and back to 0, then shows the text for the new mode.
            if (++Enemy.attackMode >= 3) {
               Enemy.attackMode = 0;
            }

            String label = "";
            switch (Enemy.attackMode) {
               case 0:
                  label = GameState.getText(1053);
                  break;
               case 1:
                  label = GameState.getText(1054);
                  break;
               case 2:
                  label = GameState.getText(1055);
            }

            GameState.showNotice(label);
            break;
         case 10:
            GameState.autoTarget = !GameState.autoTarget;
            break;
         case 11:
            GameState.net.sendCommand(10090);
            break;
         case 12:
            GameState.openSystemMenu();
            break;
         case 13:
            // Changes the display mode: 0 goes to 2, 2 goes to 1 and 1 goes to 2. The new value is
            // sent as a single byte.
            if (GameState.settings.displayMode == 0) {
               GameState.settings.displayMode = 2;
            } else if (GameState.settings.displayMode == 2) {
               GameState.settings.displayMode = 1;
            } else {
               ++GameState.settings.displayMode;
            }

            GameState.net.sendOption((byte) GameState.settings.displayMode);
            break;
         case 14:
            GameState.openDialog(4);
            break;
         case 15:
            GameState.openDialog(27);
      }

      GameState.menuRedrawCount = 3;
   }

   /**
    * Each construction resets both shared rows to their defaults.
    */
   public ItemGridScreen() {
      initSlotGrid();
   }

   // The high bits tag a slot's content: 0x80000000 item, 0x40000000 ability, 0x20000000 action.
   private static void initSlotGrid() {
      // Clears all sixteen slots to -1 before the fixed defaults below are written over them.
      for(int i = 0; i < 8; ++i) {
         slotGrid[0][i] = -1;
         slotGrid[1][i] = -1;
      }

      slotGrid[0][0] = -1;
      // Example of the tag layout: 1073742825 is 0x40000000 + 1001, ability 1001; 536870918 is
      // 0x20000000 + 6, action 6.
      slotGrid[0][1] = 1073742825;
      slotGrid[0][2] = 1073742830;
      slotGrid[0][3] = 536870918;
      // Item slot: the item tag OR'ed with the id from ItemDef.defaultId().
      slotGrid[0][4] = -2147483648 | ItemDef.defaultId();
      slotGrid[0][5] = 536870912;
      slotGrid[0][6] = 536870915;
      slotGrid[0][7] = 1073771872;
      slotGrid[1][0] = 536870914;
      slotGrid[1][1] = 536870919;
      slotGrid[1][2] = 536870916;
      slotGrid[1][3] = 536870917;
      slotGrid[1][4] = 536870918;
      slotGrid[1][5] = 536870912;
      slotGrid[1][6] = 536870922;
      slotGrid[1][7] = 536870913;
   }

   /**
    * Delegates as a fresh, unlocked entry with the bag layout applied.
    */
   public static void enterScreen(boolean openedFromMap) {
      enterScreen(true, false, false);
   }

   /**
    * Resets the cursor, tab, focus and dialog state and rebuilds the item list. With openedFromMap
    * it places GameState.bag at its list position and makes it the focused control. locking sets
    * locked for the slot row.
    */
   public static void enterScreen(boolean openedFromMap, boolean restoring, boolean locking) {
      if (openedFromMap) {
         GameState.bag.setLayout(4, 8, 33, 171);
         GameState.bag.selected = false;
         GameState.focused = GameState.bag;
      }

      setDialogMode(0);
      selectedIndex = 0;
      panelMode = 0;
      tabIndex = 0;
      listCursor = 0;
      cursorWidth = 18;
      GameState.detailShown = false;
      rebuildItemList();
      Ability.infoText = "";
      // rebuildItemList above has already set itemBarMode. A fresh entry turns it back off for the
      // shortcut grid and snapshots both rows so the discard choice can restore them. A restoring
      // entry keeps item bar mode, the earlier snapshot and the existing info panel.
      if (!restoring) {
         itemBarMode = false;

         for(int i = 0; i < 8; ++i) {
            savedSlotGrid[0][i] = slotGrid[0][i];
            savedSlotGrid[1][i] = slotGrid[1][i];
         }

         infoPanel = new Inventory(0, 16, 0);
         infoPanel.setLayout(3, 8, 34, 188);
      }

      locked = locking;
   }

   /**
    * Besides storing the overlay type, requests three repaints so that the overlay appears or
    * disappears at once.
    */
   private static void setDialogMode(int mode) {
      dialogType = mode;
      GameState.repaintCount = 3;
   }

   /**
    * Refills slotItems from item bar placements and availableItems from items with a nonzero
    * quantity. It also leaves tab 0 selected and itemBarMode set, which callers may change
    * afterwards.
    */
   private static void rebuildItemList() {
      slotItems = new int[8];
      tabIndex = 0;
      itemBarMode = true;
      ItemDef[] listed = new ItemDef[ItemDef.all.size()];
      int count = 0;

      ItemDef item;
      int i;
      for(i = 0; i < ItemDef.all.size(); ++i) {
         item = (ItemDef)ItemDef.all.elementAt(i);
         if (item != null && !item.isRestricted() && item.isOnBar() && item.barSlot() <= slotItems.length) {
            // barSlot is 1-based: an item on bar slot 3 goes into slotItems[2]. A later item with
            // the same slot overwrites an earlier one.
            slotItems[item.barSlot() - 1] = -2147483648 | item.id;
         }

         if (item != null && item.quantity != 0) {
            // listed is sized for every item and then trimmed to count below, so availableItems
            // has no trailing nulls.
            listed[count++] = item;
         }
      }

      availableItems = new ItemDef[count];

      for(i = 0; i < count; ++i) {
         availableItems[i] = listed[i];
      }

   }

   /**
    * Paints in two stages. Frames, slots and the list go into the back buffer, which is then drawn
    * to graphics. Tabs, scroll bar, info text, cursor and the dialog are drawn straight onto
    * graphics above it.
    */
   public static void drawScreen(Graphics graphics) {
      if (itemBarMode) {
         // The item bar has no tabs, so tab 0 is forced here on each paint.
         tabIndex = 0;
         Widgets.drawTitleFrame(GameState.bufferGraphics, true, -1, 43, GameState.getText(1060));
      } else {
         Widgets.drawTitleFrame(GameState.bufferGraphics, true, -1, 43, GameState.getText(0, 243));
         Widgets.drawFrame(GameState.bufferGraphics, 25, 163, 184, 96, 200, true, -1476395008);
         Widgets.drawLabelBox(GameState.bufferGraphics, 30, 40, 180, 21, GameState.getText(1062));
      }

      TextDraw.setColors(GameState.bufferGraphics, 16773329, 16773329, -1);
      if (itemBarMode) {
         drawItemBar(GameState.bufferGraphics, GameState.getText(1062));
      } else {
         drawSlotRow(GameState.bufferGraphics, slotGrid[0], (byte)0, 40, 72, false);
         drawSlotRow(GameState.bufferGraphics, slotGrid[1], (byte)1, 40, 92, false);
      }

      int cell;
      int firstCell;
      if (tabIndex == 1) {
         GameState.bag.paint(GameState.bufferGraphics);
      } else {
         if (itemBarMode) {
            Widgets.fillTitledPanel(GameState.bufferGraphics, 34, 91, 170, 20, 200, true, -1476395008, GameState.getText(615));
            Widgets.drawFrame(GameState.bufferGraphics, 34, 111, 170, 90, 200, true, -1476395008);
            GameState.setClipArea(GameState.bufferGraphics, 36, 116, 166, 80);
            // Each row holds eight cells, so the scroll row is shifted left by 3. For example,
            // scrollRow 1 starts at list index 8.
            firstCell = scrollRow << 3;

            // Draws 32 cells at a 20-pixel pitch. Cell 9 sits in column 1, row 1, that is at (40 +
            // 20, 117 + 20) on the item bar.
            for(cell = 0; cell < 32; ++cell) {
               int curIdx = firstCell + cell;
               ItemDef it;
               if (curIdx < availableItems.length && (it = availableItems[curIdx]) != null) {
                  GameState.drawSprite(ImageCache.get(25), GameState.bufferGraphics, it.iconIndex, 40 + cell % 8 * 20 + 1, 117 + cell / 8 * 20 + 1, 0);
               }

               // Frames are drawn only for list indices below 32, which is also where
               // moveCursorDown stops the cursor.
               if (curIdx < 32) {
                  Widgets.drawSlotFrame(GameState.bufferGraphics, 40 + cell % 8 * 20, 117 + cell / 8 * 20);
               }
            }

            GameState.setClipArea(GameState.bufferGraphics, 0, 0, 240, 320);
         } else {
            firstCell = scrollRow << 3;

            for(cell = 0; cell < 32; ++cell) {
               int curIdx = firstCell + cell;
               if (tabIndex == 0) {
                  ItemDef it;
                  if (curIdx < availableItems.length && (it = availableItems[curIdx]) != null) {
                     GameState.drawSprite(ImageCache.get(25), GameState.bufferGraphics, it.iconIndex, 33 + cell % 8 * 20 + 1, 171 + cell / 8 * 20 + 1, 0);
                  }
               } else if (tabIndex == 2 && curIdx < actionIds.length) {
                  // Action icons are frames 70 and up of image 25, offset by the action id.
                  GameState.drawSprite(ImageCache.get(25), GameState.bufferGraphics, 70 + actionIds[curIdx], 33 + cell % 8 * 20 + 1, 171 + cell / 8 * 20 + 1, 0);
               }

               if (curIdx < 32) {
                  Widgets.drawSlotFrame(GameState.bufferGraphics, 33 + cell % 8 * 20, 171 + cell / 8 * 20);
               }
            }
         }
      }

      int cellSize = GameState.sprites.frameWidth(150);
      int[] bounds = new int[4];
      GameState.sprites.getFrameBounds(18, 0, bounds, 0);
      // With focus on the tabs or the list, the slot row is dimmed except for the selected slot,
      // which gets a cursor or highlight. With focus on the slot row the list area is dimmed
      // instead.
      if (panelMode != 0) {
         int cellStep;
         if (itemBarMode) {
            // The item bar pitch comes from the width of sprite frame 150 plus a 2-pixel gap. The
            // grid uses a fixed 20.
            cellStep = GameState.sprites.frameWidth(150) + 2;
            GameState.drawCursor(GameState.bufferGraphics, 40 + selectedIndex % 8 * cellStep, 67 + selectedIndex / 8 * cellStep, cellSize, cellSize);

            for(cell = 0; cell < 8; ++cell) {
               if (cell != selectedIndex) {
                  ByteUtil.shade(GameState.bufferGraphics, 40 + cell % 8 * cellStep, 67 + cell / 8 * cellStep, cellSize, cellSize);
               }
            }
         } else {
            GameState.drawHighlight(GameState.bufferGraphics, 40 + selectedIndex % 8 * 20, 72 + selectedIndex / 8 * 20, 18, 18, false);

            for(cell = 0; cell < 16; ++cell) {
               if (cell != selectedIndex) {
                  ByteUtil.shade(GameState.bufferGraphics, 40 + cell % 8 * 20, 72 + cell / 8 * 20, 18, 18);
               }
            }
         }
      } else if (itemBarMode) {
         ByteUtil.shade(GameState.bufferGraphics, 40, 117, 158, 78);
      } else {
         ByteUtil.shade(GameState.bufferGraphics, 33, 171, 158, 78);
      }

      TextDraw.setColors(GameState.bufferGraphics, Widgets.TEXT, Widgets.OUTLINE, -1);
      TextDraw.setColors(GameState.bufferGraphics, -4426732, Widgets.OUTLINE, 4);
      if (itemBarMode && panelMode == 0) {
         TextDraw.drawString(GameState.bufferGraphics, GameState.getText(1449), 120, 320 - GameState.sprites.frameHeight(201) + 2 + 2, Graphics.HCENTER);
      } else if (!itemBarMode) {
         TextDraw.drawString(GameState.bufferGraphics, GameState.getText(644), 120, 320 - GameState.sprites.frameHeight(201) + 2 + 2, Graphics.HCENTER);
      }

      // The back buffer is complete at this point, so the repaint request is cleared before it is
      // drawn to the screen.
      GameState.repaintCount = 0;
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(GameState.bufferImage, 0, 0, 0);
      if (!itemBarMode) {
         String[] tabNames = new String[tabLabelIds.length];

         for(int i = 0; i < tabNames.length; ++i) {
            tabNames[i] = GameState.getText(0, tabLabelIds[i]);
         }

         // Tab names are looked up on each paint; the last argument highlights the strip while it
         // holds focus.
         Widgets.drawTabs(graphics, 209, 33, 163 - GameState.sprites.frameHeight(209), 6, 3, tabIndex, tabNames, 16, panelMode == 1);
      }

      if (tabIndex != 1) {
         if (itemBarMode) {
            // The scroll bar position is the cursor's row (listCursor / 8) out of 3.
            Widgets.drawScrollBar(graphics, 204, 117, 9, 72, listCursor / 8, 3);
         } else {
            Widgets.drawScrollBar(graphics, 195, 171, 9, 79, listCursor / 8, 3);
         }
      }

      TextDraw.setColors(graphics, Widgets.TEXT, Widgets.TEXT, -1);
      String info = "";
      if (itemBarMode) {
         info = buildInfoText();
      } else if (panelMode == 0) {
         // On the slot row, the info line names the slot's content according to its tag bit. An
         // item or ability that cannot be found, or an empty slot (-1 or 0), leaves it blank.
         int slotValue = slotGrid[selectedIndex / 8][selectedIndex % 8];
         if (slotValue != -1 && slotValue != 0) {
            if ((slotValue & -2147483648) != 0) {
               ItemDef item;
               if ((item = ItemDef.findById(slotValue &= 268435455)) != null) {
                  info = item.name;
               }
            } else if ((slotValue & 1073741824) != 0) {
               Ability ab;
               if ((ab = GameState.bag.findById(slotValue &= 268435455)) != null) {
                  info = ab.name;
               }
            } else if ((slotValue & 536870912) != 0 && (slotValue &= 268435455) < 16 && slotValue >= 0) {
               // Action names are text entries 348 + 2 * id. For example, action 5 uses entry 358,
               // and the action ids allowed here are 0..15.
               info = GameState.getText(0, 348 + (slotValue << 1));
            }
         }
      } else if (panelMode == 1) {
         info = "";
      } else {
         ItemDef it;
         switch(tabIndex) {
            case 0:
               if (listCursor < availableItems.length && (it = availableItems[listCursor]) != null) {
                  info = it.name;
               }
               break;
            case 1:
               info = Ability.infoText;
               break;
            case 2:
               if (listCursor < actionIds.length && actionIds[listCursor] >= 0) {
                  info = GameState.getText(0, 348 + (actionIds[listCursor] << 1));
               }
         }
      }

      if (itemBarMode) {
         Widgets.drawPanel(graphics, 25, 207, 186, 80, false, null, true);
         TextDraw.setColors(graphics, -597591, Widgets.OUTLINE, 4);
         Widgets.drawWrappedText(graphics, info, TextLayout.wrap(info, 176), 30, 212, 186, 70, 5, 16, false);
      } else {
         Widgets.drawLabelBox(graphics, 30, 115, 180, 21, info);
      }

      if (panelMode != 1) {
         GameState.drawCursor(graphics, GameState.cursorX, GameState.cursorY, cursorWidth, 18);
      }

      switch(dialogType) {
         case 0:
         default:
            break;
         case 1:
            Widgets.drawChoiceDialog(graphics, GameState.getText(1067), menuLabels, menuCursor, 135, true, GameState.getText(227), true);
            break;
         case 2:
            // The ability info was prepared by Inventory.showInfo when this dialog was opened.
            Inventory.paintInfo(graphics, 0, 0, -1, true);
            break;
         case 3:
            Widgets.drawPanel(graphics, 40, 114, 160, 92, false, null, true);
            int itemId = 0;
            if (panelMode == 0) {
               // On the item bar the id comes from slotItems rather than from slotGrid.
               itemId = slotGrid[selectedIndex / 8][selectedIndex % 8] & 268435455;
               if (itemBarMode) {
                  itemId = slotItems[selectedIndex] & 268435455;
               }
            } else if (panelMode == 2 && tabIndex == 0) {
               itemId = availableItems[listCursor].id;
            }

            ItemDef shownItem = ItemDef.findById(itemId);
            // While the item has no description yet, a placeholder is shown and a request for it
            // is sent. Because this runs on each paint, the request repeats until description is
            // set.
            info = new StringBuffer().append(GameState.getText(266)).append("...").toString();
            if (shownItem.description != null) {
               info = shownItem.description;
            } else {
               GameState.net.sendPair2505(0, shownItem.id);
            }

            TextDraw.setColors(graphics, -4426732, Widgets.OUTLINE, 4);
            Widgets.drawWrappedText(graphics, info, TextLayout.wrap(info, 150), 45, 119, 150, 82, 6, 16, false);
            break;
         case 4:
            Widgets.drawPanel(graphics, 40, 80, 160, 160, false, null, true);
            int actionId = 0;
            if (panelMode == 0) {
               actionId = slotGrid[selectedIndex / 8][selectedIndex % 8] & 268435455;
            } else if (panelMode == 2 && tabIndex == 2) {
               actionId = actionIds[listCursor];
            }

            // Action descriptions are the odd entry after the name, 349 + 2 * id. For example,
            // action 5 uses entry 359.
            info = GameState.getText(0, 349 + (actionId << 1));
            TextDraw.setColors(graphics, -4426732, Widgets.OUTLINE, 4);
            Widgets.drawWrappedText(graphics, info, TextLayout.wrap(info, 150), 45, 85, 150, 150, 11, 16, false);
      }

   }

   /**
    * Handles keys for the current frame according to the open dialog, and below that according to
    * panelMode. Most branches return once a key has been handled, so at most one change happens
    * per frame.
    */
   public static void handleInput() {
      switch(dialogType) {
         case 0:
            // Outside item bar mode, keys 2048 and 1024 move between the three tabs with
            // wraparound from any focus level. Each switch restarts the list at 0.
            if (GameState.isKeyPressed(2048) && !itemBarMode) {
               listCursor = 0;
               --tabIndex;
               tabIndex = tabIndex < 0 ? 2 : tabIndex;
               GameState.repaintCount = 3;
            } else if (GameState.isKeyPressed(1024) && !itemBarMode) {
               listCursor = 0;
               ++tabIndex;
               tabIndex = tabIndex > 2 ? 0 : tabIndex;
               GameState.repaintCount = 3;
            } else if (GameState.isKeyPressed(1)) {
               if (itemBarMode) {
                  tabIndex = 0;
                  slotItems[selectedIndex] = 0;
                  return;
               }

               // Chooses the detail dialog by tag bit: 3 for an item, 2 for an ability found in
               // the bag, 4 for an action. An empty slot opens nothing.
               if (panelMode == 0) {
                  int slotValue = slotGrid[selectedIndex / 8][selectedIndex % 8];
                  if (itemBarMode) {
                     slotValue = slotItems[selectedIndex];
                  }

                  if (slotValue != -1 && slotValue != 0) {
                     if ((slotValue & -2147483648) != 0) {
                        if (ItemDef.findById(slotValue & 268435455) != null) {
                           setDialogMode(3);
                        }
                     } else if ((slotValue & 1073741824) != 0) {
                        if ((Inventory.selectedGoods = GameState.bag.findById(slotValue & 268435455)) != null) {
                           Inventory.showInfo(false, null, null);
                           setDialogMode(2);
                        }
                     } else if ((slotValue & 536870912) != 0) {
                        setDialogMode(4);
                     }
                  }
               } else if (panelMode == 2 && tabIndex == 1) {
                  if (Inventory.selectedGoods != null) {
                     Inventory.showInfo(false, null, null);
                     setDialogMode(2);
                  }
               } else if (panelMode == 2 && tabIndex == 0) {
                  if (listCursor < availableItems.length && availableItems[listCursor] != null) {
                     setDialogMode(3);
                  }
               } else if (panelMode == 2 && tabIndex == 2 && listCursor < actionIds.length) {
                  setDialogMode(4);
               }

               return;
            }

            if (panelMode == 0) {
               handleGridInput();
            } else if (panelMode == 1) {
               // Tab strip focus: keys 4096 and 8192 cycle tabs, 32768 enters the list and back
               // returns to the slot row.
               cursorWidth = 48;
               if (GameState.isKeyPressed(4096)) {
                  --tabIndex;
                  tabIndex = tabIndex < 0 ? 2 : tabIndex;
                  GameState.repaintCount = 3;
               } else if (GameState.isKeyPressed(8192)) {
                  ++tabIndex;
                  tabIndex = tabIndex > 2 ? 0 : tabIndex;
                  GameState.repaintCount = 3;
               } else if (GameState.isKeyPressed(32768)) {
                  // Entering the list restarts it at the top.
                  panelMode = 2;
                  listCursor = 0;
                  scrollRow = 0;
                  // The ability tab hands its input to GameState.bag.
                  if (tabIndex == 1) {
                     GameState.bag.activate();
                     cursorWidth = 18;
                     return;
                  }

                  GameState.repaintCount = 3;
               } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                  panelMode = 0;
                  // Leaving the list or the tabs puts listCursor back on the selected slot index.
                  listCursor = selectedIndex;
                  GameState.repaintCount = 3;
                  return;
               }

               int tabHeight = GameState.sprites.frameHeight(209);
               int tabWidth = GameState.sprites.frameWidth(209);
               // Places the cursor on the current tab. Tabs are spaced by the tab sprite width
               // plus 6, starting at x 39.
               GameState.setCursor(39 + tabIndex * (tabWidth + 6), 163 - tabHeight);
            } else if (panelMode == 2) {
               cursorWidth = 18;
               // Key 16384 on the top list row leaves the list, going back to the slot row on the
               // item bar or to the tab strip otherwise.
               if (GameState.isKeyPressed(16384) && listCursor < 8) {
                  if (itemBarMode) {
                     panelMode = 0;
                  } else {
                     panelMode = 1;
                  }

                  GameState.repaintCount = 3;
                  return;
               }

               // Confirm assigns the candidate under listCursor to the selected slot. An error
               // message is shown, and the slot left unchanged, for an ability with flag 1 or 128,
               // an item with id 3001 or a restricted item on the bar, or an item with zero
               // quantity on the grid.
               if (GameState.isKeyPressed(65536)) {
                  boolean done = false;
                  if (tabIndex == 1) {
                     Ability newAbility;
                     if ((newAbility = GameState.bag.getSlot(listCursor)) != null) {
                        boolean hasFlag1 = newAbility == null || newAbility.hasFlag((short)1);
                        boolean hasFlag128 = newAbility == null || newAbility.hasFlag((short)128);
                        if (hasFlag1 || hasFlag128) {
                           GameState.showError(GameState.getText(1063));
                           return;
                        }

                        slotGrid[selectedIndex / 8][selectedIndex % 8] = 1073741824 | newAbility.id;
                        done = true;
                     }
                  } else {
                     ItemDef newItem;
                     if (tabIndex == 0) {
                        if (listCursor >= 0 && listCursor < availableItems.length && (newItem = availableItems[listCursor]) != null) {
                           if (itemBarMode) {
                              if (newItem.id != 3001 && !newItem.isRestricted()) {
                                 slotItems[selectedIndex] = -2147483648 | newItem.id;

                                 // Keeps each item on the bar only once: if the item placed in
                                 // slot 5 was already in slot 2, slot 2 is set to 0.
                                 for(int i = 0; i < slotItems.length; ++i) {
                                    if (i != selectedIndex && slotItems[i] == slotItems[selectedIndex]) {
                                       slotItems[i] = 0;
                                    }
                                 }

                                 done = true;
                              } else {
                                 GameState.showError(GameState.getText(1064));
                                 return;
                              }
                           } else if (newItem.quantity != 0) {
                              slotGrid[selectedIndex / 8][selectedIndex % 8] = -2147483648 | newItem.id;
                              done = true;
                           } else {
                              GameState.showError(GameState.getText(1065));
                              return;
                           }
                        }
                     } else if (tabIndex == 2 && listCursor >= 0 && listCursor < actionIds.length && actionIds[listCursor] >= 0) {
                        slotGrid[selectedIndex / 8][selectedIndex % 8] = 536870912 | actionIds[listCursor];
                        done = true;
                     }
                  }

                  // A completed assignment returns focus to the slot row so that the next slot can
                  // be chosen.
                  if (done) {
                     panelMode = 0;
                     listCursor = selectedIndex;
                     GameState.repaintCount = 3;
                     return;
                  }
               } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                  panelMode = 0;
                  listCursor = selectedIndex;
                  GameState.repaintCount = 3;
                  return;
               }

               if (tabIndex == 1) {
                  // Movement on the ability tab is delegated to GameState.bag, and its
                  // cursor is mirrored here.
                  GameState.bag.handleGridKey();
                  listCursor = GameState.bag.cursor;
               } else {
                  // Moves are a row (8) or a cell (1) in the list. The helpers below clamp the
                  // result to 0..31 and adjust scrollRow.
                  if (GameState.isKeyPressed(16384)) {
                     listCursor -= 8;
                     moveCursorUp();
                  } else if (GameState.isKeyPressed(32768)) {
                     GameState.repaintCount = 3;
                     listCursor += 8;
                     moveCursorDown();
                  } else if (GameState.isKeyPressed(4096)) {
                     --listCursor;
                     moveCursorUp();
                  } else if (GameState.isKeyPressed(8192)) {
                     ++listCursor;
                     moveCursorDown();
                  }

                  // Converts the list index to an on-screen cell. For example, listCursor 13 with
                  // scrollRow 1 is cell 5, column 5 of row 0.
                  int cell = listCursor - (scrollRow << 3);
                  if (itemBarMode) {
                     GameState.setCursor(40 + cell % 8 * 20, 117 + cell / 8 * 20);
                  } else {
                     GameState.setCursor(33 + cell % 8 * 20, 171 + cell / 8 * 20);
                  }
               }

               GameState.updateScrollArea(rowBuffer, rowFlags, 13, scrollRow * 20);
            }
            break;
         case 1:
            // The choice menu wraps at both ends. Key 196608 is 65536 | 131072, so either bit
            // confirms.
            int menuLen = menuLabels.length;
            int lastEntry = menuLen - 1;
            if (GameState.isKeyPressed(16384)) {
               menuCursor = menuCursor - 1 < 0 ? lastEntry : menuCursor - 1;
            }

            if (GameState.isKeyPressed(32768)) {
               menuCursor = menuCursor + 1 > lastEntry ? 0 : menuCursor + 1;
            }

            if (!GameState.isKeyPressed(196608)) {
               if (GameState.isKeyPressed(GameState.BACK_KEY)) {
                  menuCursor = 0;
                  setDialogMode(0);
               }

               return;
            }

            // Entry 0 saves. The item bar refreshes ItemDef bar state, sends slotItems and closes.
            // The grid sends slotGrid and closes.
            if (menuCursor == 0) {
               if (itemBarMode) {
                  panelMode = 0;
                  listCursor = selectedIndex;
                  ItemDef.refreshBar();
                  GameState.net.sendItemBatch(slotItems);
                  GameState.closeItemBarEditor();
                  return;
               }

               GameState.net.sendGrid1223(slotGrid);
               GameState.closeShortcutEditor();
            } else {
               if (!itemBarMode) {
                  // Any other entry discards: the grid rows are restored from the snapshot taken
                  // on entry. The item bar closes without sending.
                  for(int i = 0; i < 8; ++i) {
                     slotGrid[0][i] = savedSlotGrid[0][i];
                     slotGrid[1][i] = savedSlotGrid[1][i];
                  }

                  GameState.closeShortcutEditor();
               } else {
                  panelMode = 0;
                  listCursor = selectedIndex;
                  GameState.closeItemBarEditor();
               }

               GameState.repaintCount = 3;
            }
            break;
         case 2:
            // The ability info scrolls each frame until back or confirm closes it.
            Inventory.scrollInfo(false);
            if (!GameState.isKeyPressed(GameState.BACK_KEY) && !GameState.isKeyPressed(196608)) {
               return;
            }

            setDialogMode(0);
            return;
         case 3:
         case 4:
            if (!GameState.isKeyPressed(GameState.BACK_KEY) && !GameState.isKeyPressed(196608)) {
               return;
            }

            setDialogMode(0);
            break;
         default:
            return;
      }

   }

   /**
    * Draws eight cells at a pitch of 18, or 20 on screen 59, then each non-empty slot's icon and
    * its 1-based number. A cooldown overlay or meter is drawn only when selected is true, and the
    * calls in this class pass false.
    */
   public static void drawSlotRow(Graphics g, int[] slotRow, byte slotBarIndex, int startX, int startY, boolean selected) {
      long timeSeconds = GameState.currentTimeSeconds();
      int[] buttonDimensions = new int[4];
      int spacing = GameState.currentScreen() != 59 ? 18 : 20;
      GameState.sprites.getFrameBounds(18, 0, buttonDimensions, 0);
      g.setColor(16777215);

      int slot;
      for(slot = 0; slot < 8; ++slot) {
         Widgets.drawCell(g, startX + slot * spacing, startY, 18, 18, 199, -1, 5658709, -1, -1, false, -1);
      }

      for(slot = 0; slot < 8; ++slot) {
         if (slotRow[slot] != -1) {
            int x = startX + slot * spacing + 1;
            int y = startY + 1;
            boolean useMeter = false;
            int meterValue = 0;
            int meterMax = 0;
            long cooldown = 0L;
            long lastUsed = 0L;
            // Works out cooldown and lastUsed in seconds for the overlay, according to the slot's
            // tag bit.
            if ((slotRow[slot] & -2147483648) != 0) {
               ItemDef item;
               if ((item = ItemDef.findById(slotRow[slot] & 268435455)) != null) {
                  item.draw(g, x, y, false);
                  if (item.hasOwnCooldown()) {
                     cooldown = item.cooldown;
                  } else {
                     cooldown = ItemDef.sharedCooldown;
                  }

                  // The server's cooldown of the skill (Enemy.cooldownEnds, ms) ends cooldown seconds after the use.
                  Long end = (Long) Enemy.cooldownEnds.get(new Integer(item.id));
                  // When the server has an end time, lastUsed is that end in seconds minus the
                  // cooldown. For example, an end of 125000 ms with a cooldown of 5 gives 120.
                  lastUsed = end == null ? item.lastUsed : end.longValue() / 1000L - cooldown;
               }
            } else if ((slotRow[slot] & 1073741824) != 0) {
               Ability ab;
               if ((ab = GameState.bag.findById(slotRow[slot] & 268435455)) != null) {
                  ab.drawCount(g, x, y, GameState.bag.countById(ab.id), false, true);
                  // The bag item's cooldown and last use are kept in milliseconds.
                  cooldown = ab.cooldown / 1000L;
                  lastUsed = ab.lastUseTime / 1000L;
               }
            } else if ((slotRow[slot] & 536870912) != 0) {
               GameState.drawSprite(ImageCache.get(25), g, 70 + (slotRow[slot] & 268435455), x, y, 0);
               if ((slotRow[slot] & 268435455) == 10 && GameState.autoTarget) {
                  // The long cooldown beginning now keeps action 10 fully shaded while auto
                  // targeting is on.
                  cooldown = 100000L;
                  lastUsed = timeSeconds;
               } else if ((slotRow[slot] & 268435455) == 8) {
                  switch(Enemy.attackMode) {
                     case 0:
                        cooldown = 0L;
                        lastUsed = timeSeconds;
                        break;
                     case 1:
                        // Attack mode 1 shows a half-full overlay: a cooldown of 4 with 2 seconds
                        // elapsed gives 16 * 2 / 4 = 8 lines.
                        cooldown = 4L;
                        lastUsed = timeSeconds - 2L;
                        break;
                     case 2:
                        cooldown = 100000L;
                        lastUsed = timeSeconds;
                  }
               }

               // Action 13 shows a meter for the display mode instead of a cooldown: mode 1 gives
               // 0 lines, other modes give all 16.
               if ((slotRow[slot] & 268435455) == 13 && GameState.settings.displayMode > 0) {
                  useMeter = true;
                  meterMax = 2;
                  if (GameState.settings.displayMode == 1) {
                     meterValue = 0;
                  } else {
                     meterValue = 2;
                  }
               }
            }

            // The icon was drawn one pixel inside the cell; the overlay and number are placed from
            // the cell corner.
            --x;
            --y;
            if (selected) {
               if (useMeter) {
                  int lines;
                  // Meter lines are meterValue * 16 / meterMax; 0 draws nothing.
                  if ((lines = meterValue * 16 / meterMax) > 0 && lines <= 16) {
                     for(int line = 0; line < lines; ++line) {
                        if ((line - lines) % 2 == 0) {
                           ByteUtil.shade(g, x + 1, y + 2 + (16 - lines) + line, 16, 1);
                        }
                     }
                  }
               } else {
                  drawCooldownOverlay(g, x + 1, y + 2, timeSeconds, lastUsed, cooldown);
               }
            }

            TextDraw.setFont(30);
            TextDraw.drawString(g, new StringBuffer().append(slot + 1).append("").toString(), x + 1, y + 1, 0);
            TextDraw.setStyle((byte)1);
         }
      }

   }

   /**
    * Shades alternate rows from the bottom of a 16-pixel cell, in proportion to the cooldown still
    * left. A cooldown of 0 or less is skipped, which also avoids dividing by zero, and so is any
    * time at or past the end.
    */
   public static void drawCooldownOverlay(Graphics g, int x, int y, long currentTime, long lastUsed, long cooldownTime) {
      if (cooldownTime > 0L) {
         int elapsed;
         if ((elapsed = (int)(currentTime - lastUsed)) <= cooldownTime) {
            // Example: a cooldown of 10 with 3 seconds elapsed gives 16 * 7 / 10 = 11 lines. Rows
            // whose offset has the same parity as 11 are shaded, which is 5 one-pixel rows.
            int lines = (int)(16L * (cooldownTime - (long)elapsed) / cooldownTime);
            if (lines > 0 && lines <= 16) {
               for(int line = 0; line < lines; ++line) {
                  if ((line - lines) % 2 == 0) {
                     ByteUtil.shade(g, x, y + (16 - lines) + line, 16, 1);
                  }
               }

            }
         }
      }
   }

   /**
    * Draws each bar slot's item icon and number first, then the cell frames at y 67 over them.
    */
   public static void drawItemBar(Graphics g, String title) {
      Widgets.drawLabelBox(g, 30, 40, 180, 21, title);

      int i;
      for(i = 0; i < slotItems.length; ++i) {
         int x = 40 + i % 8 * 20;
         ItemDef item;
         if ((slotItems[i] & -2147483648) != 0 && (item = ItemDef.findById(slotItems[i] & 268435455)) != null) {
            item.draw(g, x + 1, 68, false);
         }

         TextDraw.setFont(30);
         TextDraw.drawString(g, new StringBuffer().append(i + 1).append("").toString(), x + 2, 69, 0);
         TextDraw.setStyle((byte)1);
      }

      for(i = 0; i < 8; ++i) {
         Widgets.drawCell(g, 40 + i * 20, 67, 18, 18, 199, -1, 5658709, -1, -1, false, -1);
      }

   }

   /**
    * Builds the description text for the item at the current focus: the selected slot on the slot
    * row, or the list entry on tab 0. It is empty when no item is found.
    */
   public static String buildInfoText() {
      String s = "";
      ItemDef activeItem = null;
      if (panelMode == 0) {
         int itemId = ItemGridScreen.slotGrid[selectedIndex / 8][selectedIndex % 8] & 268435455;
         if (itemBarMode) {
            itemId = slotItems[selectedIndex] & 268435455;
         }

         activeItem = ItemDef.findById(itemId);
      } else if (panelMode == 2 && tabIndex == 0 && availableItems != null && listCursor < availableItems.length) {
         activeItem = availableItems[listCursor];
      }

      if (activeItem != null) {
         // The placeholder is kept and a description request is sent until the item has one.
         s = new StringBuffer().append(GameState.getText(266)).append("...").toString();
         if (activeItem.description != null) {
            String shortDesc;
            if ((shortDesc = StringUtil.replace(activeItem.description, "\n", "\n")) == "" || shortDesc == null) {
               shortDesc = activeItem.description;
            }

            // Once loaded, the result is the name and the description, each preceded by the "^g"
            // code.
            s = new StringBuffer().append("^g").append(activeItem.name).append(":^g").append(shortDesc).toString();
         } else {
            GameState.net.sendPair2505(0, activeItem.id);
         }
      }

      return s;
   }

   /**
    * Handles keys on the slot row. Row moves apply only to the unlocked grid, since the bar has a
    * single row. Left and right moves clamp instead of wrapping: 0..15 on the grid and 0..7 on the
    * bar.
    */
   public static void handleGridInput() {
      cursorWidth = 18;
      if (locked) {
         // While locked, key 32768 clears MenuScreen.active in place of moving down a row.
         if (GameState.isKeyPressed(32768)) {
            MenuScreen.active = false;
         }
      } else if (!itemBarMode) {
         if (GameState.isKeyPressed(16384)) {
            if (selectedIndex - 8 >= 0) {
               selectedIndex -= 8;
            }
         } else if (GameState.isKeyPressed(32768) && selectedIndex + 8 < 16) {
            selectedIndex += 8;
         }
      }

      if (GameState.isKeyPressed(4096)) {
         --selectedIndex;
         selectedIndex = selectedIndex < 0 ? 0 : selectedIndex;
      } else if (GameState.isKeyPressed(8192)) {
         if (!itemBarMode) {
            ++selectedIndex;
            selectedIndex = selectedIndex >= 16 ? 15 : selectedIndex;
         } else {
            ++selectedIndex;
            selectedIndex = selectedIndex >= 8 ? 7 : selectedIndex;
         }
      }

      if (locked) {
         if (GameState.isKeyPressed(65536)) {
            // Confirming while locked opens screen 59 and unlocks. rebuildItemList then leaves
            // itemBarMode set.
            GameState.openScreen(59);
            locked = false;
            setDialogMode(0);
            rebuildItemList();
         }
      } else if (GameState.isKeyPressed(65536)) {
         if (itemBarMode) {
            panelMode = 2;
         } else {
            panelMode = 1;
         }

         GameState.repaintCount = 3;
         scrollRow = 0;
      } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
         GameState.repaintCount = 3;
         setDialogMode(1);
         menuCursor = 0;
         GameState.menuRedrawCount = 3;
      }

      if (GameState.isTouchInput()) {
         Widgets.cursorOffsetY = 13;
         Widgets.cursorOffsetX = -13;
      }

      if (itemBarMode) {
         GameState.setCursor(40 + selectedIndex % 8 * 20, 67 + selectedIndex / 8 * 20);
      } else {
         GameState.setCursor(40 + selectedIndex % 8 * 20, 72 + selectedIndex / 8 * 20);
      }

   }

   /**
    * Clamps a negative cursor to 0 and scrolls up one row when the cursor's row is above the first
    * visible row.
    */
   private static void moveCursorUp() {
      if (listCursor < 0) {
         listCursor = 0;
         scrollRow = 0;
      }

      int row;
      if ((row = listCursor / 8) < scrollRow && --scrollRow < 0) {
         scrollRow = 0;
      }

   }

   /**
    * Clamps the cursor to the last of the 32 list cells, 31, and sets scrollRow back to 0 when it
    * does so.
    */
   private static void moveCursorDown() {
      if (listCursor >= 32) {
         listCursor = 31;
         scrollRow = 0;
      }

      int row;
      // Scrolls down one row when the cursor's row is below the four visible rows, capping
      // scrollRow at 4.
      if ((row = listCursor / 8) >= scrollRow + 4 && row < 4) {
         GameState.repaintCount = 3;
         ++scrollRow;
         scrollRow = scrollRow > 4 ? 4 : scrollRow;
      }

   }

   /**
    * Copies the ability's current level from GameState.bag into the info panel's copy. It
    * does nothing before the first fresh enterScreen and always returns true.
    */
   public static boolean refreshSlot(int abilityId) {
      if (infoPanel != null) {
         // The level is narrowed to short to fit the count field of the panel's copy.
         short count = (short)GameState.bag.countById(abilityId);
         Ability slotAbility;
         if ((slotAbility = infoPanel.findById(abilityId)) != null) {
            slotAbility.count = count;
         }
      }

      return true;
   }

   static {
      cursorWidth = 0;
      dialogType = 0;
      // The action list offers ids 0..8 and 10..15; 9 is absent, and onMenuAction has no case for
      // it either.
      actionIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15};
      itemBarMode = false;
      locked = false;
      slotGrid = new int[2][8];
      savedSlotGrid = new int[2][8];
      menuCursor = 0;
      rowBuffer = new int[1];
      rowFlags = new byte[1];
      // The two choice menu entries; position 0 saves and position 1 discards in handleInput.
      menuLabels = new String[]{GameState.getText(1058), GameState.getText(1059)};
   }
}
