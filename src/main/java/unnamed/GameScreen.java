package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.Assets;
import main.GameCanvas;
import main.GameConfig;
import main.GameScene;

public final class GameScreen extends GameScene {

    /**
     * Tip text box for the slot page (6), the equipment picker (7) and the skill tree (10). paint
     * only calls drawText on it; showEquipTip, showUpgradeTip and showSkillTip replace it whenever
     * the highlighted entry changes.
     */
    private DialogBox messageBox;
    private boolean loaded = false;
    /**
     * Vertical scroll of the skill tree in pixels, subtracted from every icon, number, marker and
     * panel y in paint. moveGeniusCursor only ever sets it to 0 or 184, and the back key zeroes it
     * on leaving the tree. Being static, it is kept across instances.
     */
    private static short scrollOffset = 0;
    /**
     * Backdrop set for the skill tree, drawn by Painter.random(0, 2) when the tree opens.
     * loadBackdrops reads the files for it, and drawBackdrop paints styles 0, 1 and 2 and nothing
     * for any other value.
     */
    private static byte backdropStyle = 0;
    /**
     * True while the 'add this skill?' prompt is on screen. The next OK spends the point, the back
     * key only closes the prompt, and moveGeniusCursor ignores direction keys until it clears.
     */
    private boolean skillConfirm = false;
    /**
     * Backdrop images for the current skill-tree style: three for style 0 and two otherwise. They
     * are set to null with the other tree resources when the tree closes, so drawBackdrop may only
     * run while menuState is 10.
     */
    private Image[] backdrops;
    /**
     * Loaded each time state 8 is entered, and drawn twice on the member page.
     */
    private Image shopImage;
    // Treasure level needed to open each skill-tree slot, per character
    private static final byte[][] levelCaps = {
        {1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 9},
        {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8},
        {1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 9},
        {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 9}};
    /**
     * Highest learnedLevels value per character (row) and tree slot (column). Reaching it shows
     * the max-level line and stops the OK handler from offering another point. It also makes
     * showSkillTip read effect values at index max - 1, and a cap of 1 drops the next-level line
     * from the tip.
     */
    private static final byte[][] maxLevels = {
        {15, 10, 15, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 3},
        {15, 10, 10, 10, 10, 10, 15, 15, 10, 10, 10, 4, 1, 10, 1},
        {15, 10, 15, 10, 10, 5, 10, 15, 10, 10, 10, 4, 10, 4, 5},
        {15, 10, 15, 10, 10, 5, 10, 15, 15, 10, 5, 10, 5, 5, 5}};
    // Prerequisite slots for each skill-tree slot
    private static final byte[][][] statIndexes = {
        {{0}, {0}, {0}, {0}, {0}, {3, 4}, {4}, {2}, {7}, {7}, {5}, {9}, {8, 10}, {10}, {13}},
        {{0}, {0}, {0}, {0}, {2}, {3, 4}, {2}, {5, 6}, {6}, {3}, {0}, {9, 10}, {8}, {9}, {12}},
        {{0}, {0}, {0}, {2}, {2}, {3}, {4}, {4, 0}, {6}, {7}, {5}, {9}, {10, 8}, {12}, {10}},
        {{0}, {0}, {0}, {2}, {2}, {4}, {4}, {5}, {6}, {3}, {8}, {7, 9}, {10}, {9}, {13}}};
    // Level each prerequisite slot must reach
    private static final byte[][][] statRequirements = {
        {{0}, {0}, {0}, {0}, {5}, {3, 1}, {1}, {1}, {1}, {3}, {3}, {1}, {1, 3}, {3}, {1}},
        {{0}, {0}, {0}, {0}, {1}, {3, 1}, {3}, {1, 3}, {1}, {5}, {0}, {1, 3}, {3}, {3}, {1}},
        {{0}, {0}, {0}, {1}, {1}, {3}, {1}, {1, 5}, {1}, {3}, {3}, {1}, {1, 3}, {3}, {6}},
        {{0}, {0}, {0}, {1}, {1}, {1}, {1}, {1}, {3}, {6}, {3}, {3, 1}, {1}, {5}, {3}}};
    /**
     * Equipment slot chosen on page 6 (0 clothes, 1 shoes, 2 accessory). The picker writes
     * equipSlots[(unitType << 2) + slotIndex + 1], and showUpgradeTip uses this slot to pick which
     * stat it compares.
     */
    private static byte slotIndex = 0;
    // Per party member: amount healed so far and total amount to heal
    private short[][] upgradeProgress;
    /**
     * Set by the first OK on 'back to main menu' and cleared by the second OK or by the back key.
     * While it is set, update returns early for every key except OK and the right soft key, and
     * paint draws the prompt over the system tab.
     */
    private boolean exitConfirm;
    /**
     * Id of a consumable whose last unit was just used, or -2 when none is marked. While an id is
     * marked, the next OK on the use screen shows the used-up message and leaves for state 42
     * instead of using another item.
     */
    private byte lastConsumable = -2;
    /**
     * Use-screen stage: 0 waits for input, 1 runs the heal count-up inside paint, and 2 marks a
     * non-heal item as just used until the next step resets it to 0. The party cursor and the back
     * key act only in stage 0.
     */
    public byte phase = 0;
    /**
     * Counted up by each drawFadePanel call and zeroed when the skill tree opens.
     */
    private int panelTick = 0;
    private int fadeStep = 5;
    /**
     * ARGB fill of the skill details panel. Alpha 0x88 (136 of 255) makes it roughly half
     * transparent once drawRGB blends it with processAlpha set.
     */
    private int fadeColor = 0x88000000;
    /**
     * Pixel strip reused across frames by drawFadePanel. It is reallocated only when its size
     * changes and is released when the skill tree closes.
     */
    private int[] panelPixels = null;
    /**
     * Number of strips drawFadePanel stacks. With 20, the strip height is 38 / 20 + 1 = 2, which
     * gives a panel 40 pixels high.
     */
    private int panelRows = 20;
    private int pendingFrames = 0;
    /**
     * Accessory tips indexed directly by item id: row 0 says what an accessory adds, row 1 what
     * removing it takes away. Ids 0 to 22 map to empty strings and ids 23 to 34 carry text, which
     * is why showUpgradeTip reads row 0 only for ids above 22.
     */
    private String[][] statTexts = {
        {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "物防提升 <5" + 76 + ">,需要 <6" + 18 + "> 级",
            "物防提升 <5" + 136 + ">,需要 <6" + 33 + "> 级",
            "物防提升 <5" + 212 + ">,需要 <6" + 55 + "> 级",
            "法防提升 <5" + 76 + ">,需要 <6" + 18 + "> 级",
            "法防提升 <5" + 136 + ">,需要 <6" + 33 + "> 级",
            "法防提升 <5" + 212 + ">,需要 <6" + 55 + "> 级",
            "提升血量 <5" + 456 + ">,需要 <6" + 18 + "> 级",
            "提升血量 <5" + 816 + ">,需要 <6" + 33 + "> 级",
            "提升血量 <5" + 1272 + ">,需要 <6" + 55 + "> 级",
            "暴击提升<5" + "15" + "%>,需要<618>级",
            "暴击提升<5" + "30" + "%>,需要<633>级",
            "暴击提升<5" + "50" + "%>,需要<6" + "1" + ">级"},
        {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "物防减少 <4" + 76 + ">", "物防减少 <4" + 136 + ">", "物防减少 <4" + 212 + ">",
            "法防减少 <4" + 76 + ">", "法防减少 <4" + 136 + ">", "法防减少 <4" + 212 + ">",
            "减少血量 <4" + 456 + ">", "减少血量 <4" + 816 + ">", "减少血量 <4" + 1272 + ">",
            "暴击降低<4" + "15" + "%>", "暴击降低<4" + "30" + "%>", "暴击降低<4" + "50" + "%>"}
    };

    /**
     * Only stores the canvas. Images and lists are loaded later by postUpdate, and both paint and
     * update wait for canvas.transitioning before touching them.
     */
    public GameScreen(GameCanvas cv) {
        canvas = cv;
    }

    /**
     * Draws only in canvas.state 8, and only after postUpdate has set canvas.transitioning. Every
     * page uses the menu sheet images[0] and its frame size, gameEngine.menuState picks the page,
     * and drawOverlay is painted last on top of whatever the page drew.
     */
    public final void paint(Graphics g) {
        switch (canvas.state) {
            case 8:
                if (canvas.transitioning) {
                    // Tab labels: character, quests, treasure, items, system. Their order matches
                    // menuState 0 to 4.
                    String[] tabs = {"人物", "任务", "法宝", "物品", "系统"};
                    g.setColor(0x72F0FF);
                    // Every tab starts from a full-screen fill plus frames 0 and 1 of the menu
                    // sheet.
                    g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                            canvas.gameEngine.frameHeight, 0, 120, 160, 0);
                    Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                            canvas.gameEngine.frameHeight, 1, 120, 160, 0);
                    int tabCount = tabs.length;
                    for (int i = 0; i < tabCount; i++) {
                        // Only menuState 0 to 4 can match here, so on the deeper pages (5 and up)
                        // no tab is highlighted.
                        if (i == canvas.gameEngine.menuState) {
                            g.setColor(0xFFFF00);
                        } else {
                            g.setColor(0xC2D6F0);
                        }
                        // Tabs sit 42 pixels apart starting at x 19: 19, 61, 103, 145 and 187.
                        DialogBox.drawString(g, tabs[i], 19 + i * 42, GameConfig.screenHeight - 26, 36);
                    }
                    // Values 0 to 4 are the tabs. 5 to 7 are the member, slot and equipment-list
                    // pages, 10 is the skill tree, 11 the consumable screen, and 12 reuses the
                    // items layout. Any other value draws only the tab bar.
                    switch (canvas.gameEngine.menuState) {
                        case 0: {
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 3, 120, 160, 0);
                            // Character tab: one card per roster entry (itemLists[6]), stacked 60
                            // pixels apart from y 35. The roster position serves as both the party
                            // index and the portrait index.
                            int size = canvas.gameEngine.itemLists[6].size();
                            for (int i = 0; i < size; i++) {
                                drawPartyCard(g, 8, 35 + i * 60, i, i);
                            }
                            break;
                        }
                        case 1: {
                            // Quest and map rows. OK on row 0 opens state 43 and on row 1 opens
                            // state 10.
                            String[] labels = {"   任     务   ", "   地     图   "};
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 16, 120, 160, 0);
                            // The highlight frame follows the cursor in 40-pixel steps, as the
                            // labels do, but sits 8 pixels lower than the first label.
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 17, 120, 114 + canvas.gameEngine.cursor * 40, 0);
                            int count = labels.length;
                            for (int i = 0; i < count; i++) {
                                if (i == canvas.gameEngine.cursor) {
                                    g.setColor(0xFFFF00);
                                } else {
                                    g.setColor(0xC2D6F0);
                                }
                                DialogBox.drawString(g, labels[i], 120, 106 + i * 40, 17);
                            }
                            break;
                        }
                        case 2: {
                            // Treasure tab: one backing frame per roster entry, 58 pixels apart,
                            // then the frame for the entry under the cursor.
                            int size = canvas.gameEngine.itemLists[6].size();
                            for (int i = 0; i < size; i++) {
                                Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                        canvas.gameEngine.frameHeight, 21, 120, 160 + i * 58, 0);
                            }
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 22, 120, 160 + canvas.gameEngine.cursor * 58, 0);
                            int size2 = canvas.gameEngine.itemLists[6].size();
                            for (int i = 0; i < size2; i++) {
                                // images[1 + size + i] holds the '_' pictures, which update loads
                                // on entering this tab. With four members they sit at indexes 5 to
                                // 8.
                                Painter.drawImage(g, canvas.gameEngine.images[1 + canvas.gameEngine.itemLists[6].size() + i], GameConfig.screenWidth / 4 - 18, 42 + i * 58, 17);
                                if (i == canvas.gameEngine.cursor) {
                                    g.setColor(0xFFFF00);
                                } else {
                                    g.setColor(0xC2D6F0);
                                }
                                // Each row names the id stored in entry 0 of the character's
                                // four-entry equipSlots block (characterId << 2), looked up in
                                // itemGroupNames[2], followed by the member's rank.
                                DialogBox.drawString(g, (new StringBuffer()).append(GameConfig.itemGroupNames[2][canvas.gameEngine.equipSlots[((int[]) canvas.gameEngine.itemLists[6].elementAt(i))[0] << 2]]).append("  ").append(canvas.gameScreen.party[i].rank).append(" 级").toString(), 152, 50 + i * 58, 17);
                            }
                            break;
                        }
                        case 3:
                        case 12: {
                            // Items rows: props, armour, accessories, materials. The same four
                            // rows serve menuState 12.
                            String[] labels = {"   道     具   ", "   防     具   ", "   饰     品   ", "   材     料   "};
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 26, 120, 160, 0);
                            // Highlight frame steps 36 pixels per row, matching the label spacing.
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 27, 120, 160 + canvas.gameEngine.cursor * 36, 0);
                            int count = labels.length;
                            for (int i = 0; i < count; i++) {
                                if (i == canvas.gameEngine.cursor) {
                                    g.setColor(0xFFFF00);
                                } else {
                                    g.setColor(0xC2D6F0);
                                }
                                DialogBox.drawString(g, labels[i], 120, 104 + i * 36, 17);
                            }
                            break;
                        }
                        case 4: {
                            // System rows: continue, save, music, help, back to main menu.
                            String[] labels = {"继续游戏", "保存游戏", "游戏音乐", "游戏帮助", "回主菜单"};
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 30, 120, 124, 0);
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 30, 120, 160, 0);
                            // Highlight frame starts at y 124 and moves 36 pixels per row.
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 31, 120, 124 + canvas.gameEngine.cursor * 36, 0);
                            int count = labels.length;
                            for (int i = 0; i < count; i++) {
                                if (i == canvas.gameEngine.cursor) {
                                    g.setColor(0xFFFF00);
                                } else {
                                    g.setColor(0xC2D6F0);
                                }
                                // The music row changes wording only while highlighted. With
                                // GameConfig.debugMode set it reads 'sound off', the action OK
                                // then takes; otherwise it reads 'sound on'.
                                if (canvas.gameEngine.cursor == 2) {
                                    if (GameConfig.debugMode) {
                                        labels[2] = "声音关闭";
                                    } else {
                                        labels[2] = "声音打开";
                                    }
                                }
                                DialogBox.drawString(g, labels[i], 120, 68 + i * 36, 17);
                            }
                            // Confirmation box from the shared sprite sheet, centred on screen
                            // over the system list.
                            if (exitConfirm) {
                                Painter.drawFrame(g, canvas.gameEngine.sheet, canvas.gameEngine.sprites,
                                        canvas.gameEngine.frames, 5, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 0);
                                DialogBox.drawString(g, "回主菜单吗？", 120, 150, 17);
                            }
                            break;
                        }
                        case 5: {
                            String[] pages = {"属 性", "装 备"};
                            // Member page. memberIndex picks the roster entry, and the cursor rows
                            // are 0 stats, 1 equipment and 2 the rest/fight toggle.
                            drawPanelFrame(g);
                            drawMemberCard(g, canvas.gameEngine.memberIndex, canvas.gameEngine.memberIndex);
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 10, 120, 160, 0);
                            // images[1 + 2 * size + memberIndex] holds the '__' pictures that OK
                            // on the character tab loads. With four members they occupy indexes 9
                            // to 12.
                            Painter.drawImage(g, canvas.gameEngine.images[1 + (canvas.gameEngine.itemLists[6].size() << 1) + canvas.gameEngine.memberIndex], 170, 21, 17);
                            Painter.drawImage(g, shopImage, 120, 22, 20);
                            // The same image is drawn a second time, mirrored,
                            // right-aligned at x = 220.
                            Painter.drawImageMirrored(g, shopImage, 220 - shopImage.getWidth(), 22, 20);
                            // Rows 0 and 2 both show the five combat stats of party[memberIndex],
                            // with row 2 adding extra frames; row 1 lists the three equipment
                            // slots.
                            switch (canvas.gameEngine.cursor) {
                                case 0: {
                                    String[] statNames = {"物理攻击", "物理防御", "法术攻击", "法术防御", "回合回怒"};
                                    int[] values = {
                                        canvas.gameScreen.party[canvas.gameEngine.memberIndex].atk, canvas.gameScreen.party[canvas.gameEngine.memberIndex].def, canvas.gameScreen.party[canvas.gameEngine.memberIndex].mag, canvas.gameScreen.party[canvas.gameEngine.memberIndex].mdef, canvas.gameScreen.party[canvas.gameEngine.memberIndex].rageRegen
                                    };
                                    Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                            canvas.gameEngine.frameHeight, 6, 120, 160, 0);
                                    g.setColor(0xFFFF00);
                                    for (int i = 0; i < statNames.length; i++) {
                                        DialogBox.drawString(g, statNames[i], 92, 147 + i * 24, 36);
                                        // Numbers sit 17 pixels above their labels' y and step 24
                                        // pixels per row, as the labels do.
                                        Painter.drawNumber(g, Assets.fonts[2], 2, String.valueOf(values[i]), 176, 130 + i * 24, 1);
                                    }
                                    break;
                                }
                                case 1: {
                                    String[] slotNames = {"衣 服:", "鞋 子:", "饰 品:"};
                                    Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                            canvas.gameEngine.frameHeight, 7, 120, 160, 0);
                                    // Three slot rows 30 pixels apart, with slot names at x 93 and
                                    // item names centred at x 174.
                                    for (int i = 0; i < 3; i++) {
                                        Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                                canvas.gameEngine.frameHeight, 8, 150, 136 + i * 30, 0);
                                        g.setColor(0xC2D6F0);
                                        DialogBox.drawString(g, slotNames[i], 93, 126 + i * 30, 20);
                                        // Equipped ids come from equipSlots[(unitType << 2) + i +
                                        // 1], skipping entry 0 of the block; for unitType 2 the
                                        // shoes row reads index 10. An id of 0 means the slot is
                                        // empty.
                                        if (canvas.gameEngine.equipSlots[(canvas.gameScreen.party[canvas.gameEngine.memberIndex].unitType << 2) + i + 1] == 0) {
                                            DialogBox.drawString(g, "无 装 备", 174, 126 + i * 30, 17);
                                        } else {
                                            DialogBox.drawString(g, GameConfig.itemGroupNames[2][canvas.gameEngine.equipSlots[(canvas.gameScreen.party[canvas.gameEngine.memberIndex].unitType << 2) + i + 1]], 174, 126 + i * 30, 17);
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    String[] statNames = {"物理攻击", "物理防御", "法术攻击", "法术防御", "回合回怒"};
                                    int[] values = {
                                        canvas.gameScreen.party[canvas.gameEngine.memberIndex].atk, canvas.gameScreen.party[canvas.gameEngine.memberIndex].def, canvas.gameScreen.party[canvas.gameEngine.memberIndex].mag, canvas.gameScreen.party[canvas.gameEngine.memberIndex].mdef, canvas.gameScreen.party[canvas.gameEngine.memberIndex].rageRegen
                                    };
                                    Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                            canvas.gameEngine.frameHeight, 6, 120, 160, 0);
                                    Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                            canvas.gameEngine.frameHeight, 10, 120, 101, 0);
                                    Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                            canvas.gameEngine.frameHeight, 11, 120, 160, 0);
                                    Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                            canvas.gameEngine.frameHeight, 10, 120, 130, 0);
                                    g.setColor(0xFFFF00);
                                    for (int i = 0; i < statNames.length; i++) {
                                        DialogBox.drawString(g, statNames[i], 92, 147 + i * 24, 36);
                                        Painter.drawNumber(g, Assets.fonts[2], 2, String.valueOf(values[i]), 176, 130 + i * 24, 1);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Only two page labels exist. The third row, the rest/fight toggle, is
                            // drawn separately below.
                            int pageCount = pages.length;
                            for (int i = 0; i < pageCount; i++) {
                                if (i == canvas.gameEngine.cursor) {
                                    // The highlighted label goes through Painter.drawText in
                                    // yellow; the others are plain strings in the idle colour.
                                    Painter.drawText(g, pages[i], 32, 145 + i * 30, 8765, 0xFFFF00, 0);
                                } else {
                                    g.setColor(0xC2D6F0);
                                    DialogBox.drawString(g, pages[i], 32, 145 + i * 30, 36);
                                }
                            }
                            // Roster flag [1] is 0 for a fighting member and 1 for a resting one.
                            // The row shows the action OK would take: 'rest' for a fighter,
                            // 'fight' for a resting member.
                            if (canvas.gameEngine.cursor == 2) {
                                if (((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[1] == 0) {
                                    Painter.drawText(g, "休 战", 32, 205, 8765, 0xFFFF00, 0);
                                } else {
                                    Painter.drawText(g, "出 手", 32, 205, 8765, 0xFFFF00, 0);
                                }
                            } else {
                                g.setColor(0xC2D6F0);
                                if (((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[1] == 0) {
                                    DialogBox.drawString(g, "休 战", 32, 205, 36);
                                } else {
                                    DialogBox.drawString(g, "出 手", 32, 205, 36);
                                }
                            }
                            break;
                        }
                        case 6: {
                            // Slot page: the same header as the member page, with the three slots
                            // selectable by the cursor and the slot tip from showEquipTip
                            // underneath.
                            String[] slotNames = {"衣 服:", "鞋 子:", "饰 品:"};
                            String[] pages = {"属 性", "装 备"};
                            drawPanelFrame(g);
                            drawMemberCard(g, canvas.gameEngine.memberIndex, canvas.gameEngine.memberIndex);
                            Painter.drawImage(g, canvas.gameEngine.images[1 + (canvas.gameEngine.itemLists[6].size() << 1) + canvas.gameEngine.memberIndex], 174, 21, 17);
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 7, 120, 160, 0);
                            for (int i = 0; i < 3; i++) {
                                Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                        canvas.gameEngine.frameHeight, 8, 150, 136 + i * 30, 0);
                                if (i == canvas.gameEngine.cursor) {
                                    g.setColor(0xFFFF00);
                                } else {
                                    g.setColor(0xC2D6F0);
                                }
                                DialogBox.drawString(g, slotNames[i], 93, 126 + i * 30, 20);
                                // This page reads the block by roster character id ([0] << 2); for
                                // character 1 the accessory row (i = 2) reads index 7.
                                if (canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + i + 1] == 0) {
                                    DialogBox.drawString(g, "无 装 备", 174, 126 + i * 30, 17);
                                } else {
                                    DialogBox.drawString(g, GameConfig.itemGroupNames[2][canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + i + 1]], 174, 126 + i * 30, 17);
                                }
                            }
                            int pageCount = pages.length;
                            for (int i = 0; i < pageCount; i++) {
                                g.setColor(0xC2D6F0);
                                DialogBox.drawString(g, pages[i], 32, 145 + i * 30, 36);
                            }
                            // The equipment page label is always drawn highlighted here, since
                            // this page is opened from it.
                            Painter.drawText(g, pages[1], 32, 175, 8765, 0xFFFF00, 0);
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 15, 120, 160, 0);
                            // Tip built by showEquipTip for the highlighted slot.
                            messageBox.drawText(g);
                            break;
                        }
                        case 7:
                            // Equipment picker: three visible rows of itemLists[4], built by
                            // collectEquipType for the slot in slotIndex, with the comparison tip
                            // from showUpgradeTip.
                            drawPanelFrame(g);
                            drawMemberCard(g, canvas.gameEngine.memberIndex, canvas.gameEngine.memberIndex);
                            Painter.drawImage(g, canvas.gameEngine.images[1 + (canvas.gameEngine.itemLists[6].size() << 1) + canvas.gameEngine.memberIndex], 170, 21, 17);
                            for (int i = 0; i < 3; i++) {
                                Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                        canvas.gameEngine.frameHeight, 13, 120, 140 + i * 30, 0);
                            }
                            // List text starts at x 117, y 129, lined up with the row frames drawn
                            // at 140 + row * 30.
                            drawItemList(g, 117, 129);
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 15, 120, 160, 0);
                            messageBox.drawText(g);
                            break;
                        case 10: {
                            // Icon per skill-tree slot; values over 100 come from the character's own strip
                            byte[][] iconIds = {
                                {101, 10, 102, 23, 17, 103, 8, 11, 20, 5, 21, 4, 104, 2, 15},
                                {101, 10, 102, 23, 1, 103, 18, 20, 5, 21, 13, 19, 104, 3, 16},
                                {101, 10, 102, 23, 7, 2, 12, 103, 20, 5, 21, 0, 104, 19, 3},
                                {101, 10, 102, 23, 6, 22, 103, 20, 5, 21, 9, 104, 14, 15, 3}};
                            // Top-left corner of each of the 15 slot icons per character, on
                            // columns x 33, 105 and 177. Rows run down to y 417, further than one
                            // screen holds, which is what scrollOffset is for.
                            short[][][] iconPositions = {
                                {{105, 45}, {33, 85}, {177, 85}, {33, 133}, {105, 133}, {33, 181},
                                    {105, 181}, {177, 181}, {105, 229}, {177, 229}, {33, 277}, {177, 277},
                                    {105, 325}, {33, 369}, {33, 417}},
                                {{33, 45}, {33, 85}, {177, 85}, {33, 125}, {105, 125}, {105, 173}, {177, 173},
                                    {105, 221}, {177, 221}, {33, 261}, {105, 261}, {105, 309}, {177, 309},
                                    {33, 357}, {177, 357}},
                                {{177, 45}, {33, 85}, {105, 85}, {33, 133}, {105, 133}, {33, 181}, {105, 181},
                                    {177, 181}, {105, 229}, {177, 229}, {33, 277}, {177, 277}, {105, 325},
                                    {105, 373}, {33, 417}},
                                {{33, 45}, {33, 85}, {105, 85}, {33, 133}, {105, 133}, {105, 181}, {177, 181},
                                    {105, 229}, {177, 229}, {33, 277}, {177, 277}, {105, 325}, {177, 325},
                                    {33, 365}, {33, 413}}};
                            // In the tree, cursor still holds the roster position chosen on the
                            // treasure tab and memberIndex is the highlighted slot (0 to 14). The
                            // character id is read from that roster entry each time.
                            drawBackdrop(g);
                            // Frame 42 + character id draws that character's tree background,
                            // shifted by the scroll.
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 42 + ((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0], 120, 160 - scrollOffset, 0);
                            // Fifteen slots per character, matching the 15-entry rows of the slot
                            // tables.
                            for (int i = 0; i < iconPositions[0].length; i++) {
                                // Ids above 100 index the character's own strip (id 103 takes
                                // 27-pixel column 3); lower ids index the shared strip. Icons are
                                // inset 2 pixels inside their cell.
                                if (iconIds[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i] > 100) {
                                    Painter.drawRegion(g, canvas.gameEngine.geniusImages[0], 27 * (iconIds[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i] - 100), 0, 27, 27, 0, iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i][0] + 2, iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i][1] + 2 - scrollOffset, 20);
                                } else {
                                    Painter.drawRegion(g, canvas.gameEngine.geniusImages[1], 27 * iconIds[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i], 0, 27, 27, 0, iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i][0] + 2, iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i][1] + 2 - scrollOffset, 20);
                                }
                                // The lock overlay is drawn over the icon once for each
                                // prerequisite if the treasure level counters[8 + character] is
                                // below levelCaps, or if that prerequisite has no level. Slots
                                // whose prerequisite list is {0} name slot 0 itself, so they stay
                                // locked until slot 0 has a point.
                                for (int j = 0; j < statIndexes[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i].length; j++) {
                                    if (canvas.gameEngine.counters[8 + ((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]] < levelCaps[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i] || canvas.gameEngine.learnedLevels[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + statIndexes[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i][j]] <= 0) {
                                        Painter.drawImage(g, canvas.gameEngine.geniusImages[2], iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i][0] + 2, iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i][1] + 2 - scrollOffset, 20);
                                    }
                                }
                                // Levels of 10 or more are drawn 6 pixels further left than single
                                // digits so both fit the icon's corner. A level of 0 draws no
                                // number.
                                if (canvas.gameEngine.learnedLevels[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + i] >= 10) {
                                    Painter.drawNumber(g, Assets.fonts[1], 1, String.valueOf(canvas.gameEngine.learnedLevels[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + i]), iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i][0] + 28 - 6, iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i][1] + 28 - scrollOffset, 4);
                                } else if (canvas.gameEngine.learnedLevels[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + i] > 0 && canvas.gameEngine.learnedLevels[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + i] <= 9) {
                                    Painter.drawNumber(g, Assets.fonts[1], 1, String.valueOf(canvas.gameEngine.learnedLevels[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + i]), iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i][0] + 28, iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][i][1] + 28 - scrollOffset, 4);
                                }
                            }
                            // The selection marker, the last image loaded in postUpdate, goes at
                            // the highlighted slot's corner without the 2-pixel inset.
                            Painter.drawImage(g, canvas.gameEngine.images[canvas.gameEngine.images.length - 1], iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][0], iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][1] - scrollOffset, 20);
                            // The header band is painted after the icons so that icons scrolled
                            // above y 34 are covered. It then shows the character's unspent
                            // points.
                            g.setColor(0x205888);
                            g.fillRect(0, 0, GameConfig.screenWidth, 34);
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 41, 120, 160, 0);
                            g.setColor(0xFFFF00);
                            DialogBox.drawString(g, (new StringBuffer()).append("剩余 ").append(canvas.gameEngine.remainingPoints[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]]).append(" 点").toString(), 120, 6, 17);
                            // The details panel appears only when subState is exactly 5.
                            // moveGeniusCursor resets it to 1 and step counts it up to 5 over four
                            // frames, while a dialog or a refused OK pushes it past 5 and hides
                            // the panel.
                            if (canvas.gameEngine.subState == 5) {
                                short panelY;
                                // The panel goes above icons lower than y 220 on screen and below
                                // the rest. A slot at y 277 with no scroll has 277 > 220, so the
                                // strips start at 235 and the text at 237; a slot at y 133 puts
                                // both at 167.
                                if (iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][1] - scrollOffset > 220) {
                                    drawFadePanel(g, (byte) 0, false, 16, iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][1] - scrollOffset - 42);
                                    panelY = (short) (iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][1] - scrollOffset - 40);
                                } else {
                                    drawFadePanel(g, (byte) 0, false, 16, iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][1] - scrollOffset + 34);
                                    panelY = (short) (iconPositions[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][1] - scrollOffset + 34);
                                }
                                // At the cap only the max-level line is shown. Otherwise the panel
                                // lists the character-level, treasure-level and prerequisite
                                // requirements, each green when met and red when not.
                                if (canvas.gameEngine.learnedLevels[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + canvas.gameEngine.memberIndex] == maxLevels[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex]) {
                                    g.setColor(0x00FF00);
                                    DialogBox.drawString(g, "已达到最高等级", 120, panelY + 9, 17);
                                } else {
                                    // Green or red shows whether the character level
                                    // (counters[character]) meets the derived requirement in
                                    // skillTotals.
                                    if (canvas.gameEngine.counters[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]] >= canvas.gameEngine.skillTotals[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + canvas.gameEngine.memberIndex]) {
                                        g.setColor(0x00FF00);
                                    } else {
                                        g.setColor(0xFF0000);
                                    }
                                    // Character level needed for the next point, taken from
                                    // skillTotals as last refreshed by showSkillTip or the OK
                                    // handler.
                                    DialogBox.drawString(g, (new StringBuffer()).append("人物等级").append(canvas.gameEngine.skillTotals[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + canvas.gameEngine.memberIndex]).append("级").toString(), 18, panelY, 20);
                                    // The treasure-level check uses counters[8 + character], the
                                    // same test that draws the lock overlay.
                                    if (canvas.gameEngine.counters[8 + ((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]] < levelCaps[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex]) {
                                        g.setColor(0xFF0000);
                                    } else {
                                        g.setColor(0x00FF00);
                                    }
                                    DialogBox.drawString(g, (new StringBuffer()).append("法宝等级").append(levelCaps[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex]).append("级").toString(), GameConfig.screenWidth - 16 - 1, panelY, 24);
                                    // Up to two prerequisites are shown, the first at x 17 and the
                                    // second at x 223, each with its own anchor, mirroring the two
                                    // requirement lines above them.
                                    short[] requirementX = {17, 223};
                                    int[] requirementAnchors = {20, 24};
                                    for (int i = 0; i < statIndexes[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex].length; i++) {
                                        // A requirement of 0 marks an entry with no condition, so
                                        // it is not listed.
                                        if (statRequirements[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][i] > 0) {
                                            if (canvas.gameEngine.learnedLevels[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + statIndexes[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][i]] >= statRequirements[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][i]) {
                                                g.setColor(0x00FF00);
                                            } else {
                                                g.setColor(0xFF0000);
                                            }
                                            DialogBox.drawString(g, (new StringBuffer()).append(GameConfig.skillNames[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][statIndexes[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][i]]).append(" ").append(statRequirements[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][i]).append("级").toString(), requirementX[i], panelY + 18, requirementAnchors[i]);
                                        }
                                    }
                                }
                            }
                            // Frame 7 of the shared sprite sheet forms the bottom bar behind the
                            // skill tip.
                            Painter.drawFrame(g, canvas.gameEngine.sheet, canvas.gameEngine.sprites,
                                    canvas.gameEngine.frames, 7, 120, GameConfig.screenHeight - 26, 0);
                            messageBox.drawText(g);
                            // Confirmation box for spending a skill point, raised by the OK
                            // handler once every requirement has passed.
                            if (skillConfirm) {
                                Painter.drawFrame(g, canvas.gameEngine.sheet, canvas.gameEngine.sprites,
                                        canvas.gameEngine.frames, 4, 120, 140, 0);
                                g.setColor(0);
                                DialogBox.drawString(g, "确定加此技能吗?", 120, 130, 17);
                            }
                            break;
                        }
                        case 11: {
                            // Heal animation: count up to the amount, then apply it
                            if (upgradeProgress[canvas.gameEngine.cursor][0] < upgradeProgress[canvas.gameEngine.cursor][1]) {
                                // Each paint adds one thirtieth of the amount, so an amount of 300
                                // climbs in steps of 10 over 30 frames.
                                upgradeProgress[canvas.gameEngine.cursor][0] += upgradeProgress[canvas.gameEngine.cursor][1] / 30;
                            } else {
                                // Once the count reaches the amount, the whole amount is added to
                                // hp and to points[unitType + 4], hit points are capped, and the
                                // screen returns to phase 0.
                                canvas.gameScreen.party[canvas.gameEngine.cursor].hp += upgradeProgress[canvas.gameEngine.cursor][1];
                                // points[id + 4] adds up the healing applied to the member.
                                // It is set to -1 when hit points are capped at the maximum.
                                canvas.gameEngine.points[canvas.gameScreen.party[canvas.gameEngine.cursor].unitType + 4] += upgradeProgress[canvas.gameEngine.cursor][1];
                                if (canvas.gameScreen.party[canvas.gameEngine.cursor].hp > canvas.gameScreen.party[canvas.gameEngine.cursor].maxHp) {
                                    canvas.gameScreen.party[canvas.gameEngine.cursor].hp = canvas.gameScreen.party[canvas.gameEngine.cursor].maxHp;
                                    canvas.gameEngine.points[canvas.gameScreen.party[canvas.gameEngine.cursor].unitType + 4] = -1;
                                }
                                upgradeProgress[canvas.gameEngine.cursor][1] = 0;
                                upgradeProgress[canvas.gameEngine.cursor][0] = 0;
                                phase = 0;
                            }
                            // Ends early when the growing bar would pass the maximum. With hp 900
                            // of 1000 and a heal of 300 in steps of 10, it stops at a count of
                            // 110, sets hp to 1000 and marks points[unitType + 4] with -1.
                            if (canvas.gameScreen.party[canvas.gameEngine.cursor].hp + upgradeProgress[canvas.gameEngine.cursor][0] > canvas.gameScreen.party[canvas.gameEngine.cursor].maxHp) {
                                canvas.gameScreen.party[canvas.gameEngine.cursor].hp = canvas.gameScreen.party[canvas.gameEngine.cursor].maxHp;
                                canvas.gameEngine.points[canvas.gameScreen.party[canvas.gameEngine.cursor].unitType + 4] = -1;
                                upgradeProgress[canvas.gameEngine.cursor][1] = 0;
                                upgradeProgress[canvas.gameEngine.cursor][0] = 0;
                                phase = 0;
                            }
                            g.setColor(0x72F0FF);
                            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 0, 120, 160, 0);
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 3, 120, 160, 0);
                            Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                                    canvas.gameEngine.frameHeight, 29, 120, 64 + canvas.gameEngine.cursor * 60, 0);
                            // Cards for every party member, 60 pixels apart, with the cursor frame
                            // at 64 + cursor * 60.
                            int memberCount = canvas.gameScreen.party.length;
                            for (int i = 0; i < memberCount; i++) {
                                Painter.drawImage(g, canvas.gameEngine.images[i + 1], 12, 82 + i * 60, 36);
                                Painter.drawNumber(g, Assets.fonts[0], 0, String.valueOf(canvas.gameScreen.party[i].level), 76, 63 + i * 60, 1);
                                // The hit-point bar shows hp plus the amount counted so far, so it
                                // fills during the animation while the number text still shows the
                                // stored hp.
                                Painter.drawBar(g, 140, 47 + i * 60, canvas.gameScreen.party[i].hp + upgradeProgress[i][0], canvas.gameScreen.party[i].maxHp, 0, 81, 9);
                                // Experience needed for the next level is 2L² + 40L + 108, so
                                // level 5 needs 50 + 200 + 108 = 358.
                                Painter.drawBar(g, 140, 68 + i * 60, canvas.gameScreen.party[i].exp, 2 * canvas.gameScreen.party[i].level * canvas.gameScreen.party[i].level + 40 * canvas.gameScreen.party[i].level + 108, 2, 81, 9);
                                Painter.drawNumber(g, Assets.fonts[1], 1, String.valueOf((new StringBuffer()).append(canvas.gameScreen.party[i].hp).append("/").append(canvas.gameScreen.party[i].maxHp).toString()), 168, 37 + i * 60, 1);
                                Painter.drawNumber(g, Assets.fonts[1], 1, String.valueOf((new StringBuffer()).append(canvas.gameScreen.party[i].exp).append("/").append(2 * canvas.gameScreen.party[i].level * canvas.gameScreen.party[i].level + 40 * canvas.gameScreen.party[i].level + 108).toString()), 168, 58 + i * 60, 1);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Drawn last so that it sits over every page.
                    canvas.gameEngine.drawOverlay(g, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads resources for a newly shown screen. It acts only when this screen is current and
     * transitioning is still false, then sets transitioning so that it stays idle while update and
     * paint take over. Cursor and memberIndex are zeroed first, whatever the state.
     */
    public final void postUpdate() {
        if (canvas.currentScreen == this && !canvas.transitioning) {
            canvas.gameEngine.memberIndex = 0;
            canvas.gameEngine.cursor = 0;
            switch (canvas.state) {
                case 8: {
                    loaded = false;
                    // Image layout for a roster of n: 0 the menu sheet, 1..n portraits, n+1..2n
                    // the '_' pictures, 2n+1..3n the '__' pictures, and the last slot the
                    // selection marker. With n = 4 that is 14 slots; the '_' and '__' ones are
                    // filled later, on demand.
                    canvas.gameEngine.images = new Image[2 + canvas.gameEngine.itemLists[6].size() * 3];
                    canvas.gameEngine.images[0] = Painter.loader.loadImage("/img/ui/menu.kng");
                    canvas.gameEngine.images[canvas.gameEngine.images.length - 1] = Painter.loader.loadImage("/img/gamemenu/select.kng");
                    shopImage = Painter.loader.loadImage("/img/buy/02.kng");
                    canvas.gameEngine.loadMenuFrames();
                    byte count = (byte) canvas.gameEngine.itemLists[6].size();
                    for (byte i = 0; i < count; i++) {
                        canvas.gameEngine.images[i + 1] = Painter.loader.loadImage((new StringBuffer()).append("/img/gamemenu/").append(((int[]) canvas.gameEngine.itemLists[6].elementAt(i))[0]).append(".kng").toString());
                    }
                    // One [counted, total] pair per roster entry for the heal animation. It is
                    // recreated, and so zeroed, every time the menu opens.
                    upgradeProgress = new short[canvas.gameEngine.itemLists[6].size()][2];
                    canvas.gameEngine.menuState = 0;
                    // The menu always opens on the character tab.
                    canvas.transitioning = true;
                    return;
                }
                // For state 10 only the menu sheet is loaded; paint draws nothing for that state.
                case 10:
                    loaded = false;
                    canvas.gameEngine.images = new Image[1];
                    canvas.gameEngine.images[0] = Painter.loader.loadImage("/img/ui/menu.kng");
                    canvas.gameEngine.loadMenuFrames();
                    canvas.transitioning = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles at most one key per step, and sets heldKey to -100 once the key has been handled.
     * Direction keys and the right soft key are ignored while a dialog shows text. OK is not
     * ignored, so pages can use it to dismiss dialogs.
     */
    public final void update() {
        if (!canvas.transitioning) {
            return;
        }
        switch (canvas.state) {
            case 8: {
                // While the exit prompt is up, only OK (confirm) and the right soft key (cancel)
                // get through.
                if (exitConfirm && !GameCanvas.isOkKey(heldKey) && !GameCanvas.isRightSoftKey(heldKey)) {
                    return;
                }
                if (GameCanvas.isLeftKey(heldKey) && canvas.spriteManager.text == null) {
                    switch (canvas.gameEngine.menuState) {
                        case 5:
                            // Member page: left moves to the previous roster member, wrapping from
                            // 0 to the last.
                            if (--canvas.gameEngine.memberIndex < 0) {
                                canvas.gameEngine.memberIndex = (byte) (canvas.gameEngine.itemLists[6].size() - 1);
                            }
                            break;
                        // These pages have no horizontal movement.
                        case 6:
                        case 7:
                        case 11:
                        case 12:
                            break;
                        // In the tree every direction key moves between slots and rebuilds the
                        // tip.
                        case 10:
                            moveGeniusCursor(heldKey);
                            showSkillTip();
                            break;
                        default:
                            // On the tabs, the post-decrement makes left from tab 0 wrap to 4. The
                            // cursor restarts at 0 on the new tab.
                            if (canvas.gameEngine.menuState-- == 0) {
                                canvas.gameEngine.menuState = 4;
                            }
                            canvas.gameEngine.cursor = 0;
                            // Entering the treasure tab loads each missing '_' picture into
                            // images[1 + size + i]; pictures already loaded are kept.
                            if (canvas.gameEngine.menuState == 2) {
                                byte count = (byte) canvas.gameEngine.itemLists[6].size();
                                for (byte i = 0; i < count; i++) {
                                    if (canvas.gameEngine.images[i + 1 + canvas.gameEngine.itemLists[6].size()] == null) {
                                        canvas.gameEngine.images[i + 1 + canvas.gameEngine.itemLists[6].size()] = Painter.loader.loadImage((new StringBuffer()).append("/img/gamemenu/_").append(((int[]) canvas.gameEngine.itemLists[6].elementAt(i))[0]).append(".kng").toString());
                                    }
                                }
                            }
                            break;
                    }
                } else if (GameCanvas.isRightKey(heldKey) && canvas.spriteManager.text == null) {
                    switch (canvas.gameEngine.menuState) {
                        case 5:
                            // Right moves forward, wrapping from the last roster member to 0.
                            if (++canvas.gameEngine.memberIndex > canvas.gameEngine.itemLists[6].size() - 1) {
                                canvas.gameEngine.memberIndex = 0;
                            }
                            break;
                        case 6:
                        case 7:
                        case 11:
                        case 12:
                            break;
                        case 10:
                            moveGeniusCursor(heldKey);
                            showSkillTip();
                            break;
                        default:
                            // The post-increment makes right from tab 4 wrap to 0.
                            if (canvas.gameEngine.menuState++ == 4) {
                                canvas.gameEngine.menuState = 0;
                            }
                            canvas.gameEngine.cursor = 0;
                            if (canvas.gameEngine.menuState == 2) {
                                byte count = (byte) canvas.gameEngine.itemLists[6].size();
                                for (byte i = 0; i < count; i++) {
                                    if (canvas.gameEngine.images[i + 1 + canvas.gameEngine.itemLists[6].size()] == null) {
                                        canvas.gameEngine.images[i + 1 + canvas.gameEngine.itemLists[6].size()] = Painter.loader.loadImage((new StringBuffer()).append("/img/gamemenu/_").append(((int[]) canvas.gameEngine.itemLists[6].elementAt(i))[0]).append(".kng").toString());
                                    }
                                }
                            }
                            break;
                    }
                } else if (GameCanvas.isUpKey(heldKey) && canvas.spriteManager.text == null) {
                    // Up wraps each list at its own size: 2 quest rows, one row per roster member
                    // on the treasure tab, 4 item rows, 5 system rows, 3 member-page rows and 3
                    // slots.
                    switch (canvas.gameEngine.menuState) {
                        case 1:
                            if (--canvas.gameEngine.cursor < 0) {
                                canvas.gameEngine.cursor = 1;
                            }
                            break;
                        case 2:
                            if (--canvas.gameEngine.cursor < 0) {
                                canvas.gameEngine.cursor = (byte) (canvas.gameEngine.itemLists[6].size() - 1);
                            }
                            break;
                        case 3:
                        case 12:
                            if (--canvas.gameEngine.cursor < 0) {
                                canvas.gameEngine.cursor = 3;
                            }
                            break;
                        case 4:
                            if (--canvas.gameEngine.cursor < 0) {
                                canvas.gameEngine.cursor = 4;
                            }
                            break;
                        case 5:
                            if (--canvas.gameEngine.cursor < 0) {
                                canvas.gameEngine.cursor = 2;
                            }
                            break;
                        case 6:
                            if (--canvas.gameEngine.cursor < 0) {
                                canvas.gameEngine.cursor = 2;
                            }
                            // The slot tip follows the highlighted slot.
                            showEquipTip();
                            break;
                        case 7:
                            if (canvas.gameEngine.cursor != 0) {
                                canvas.gameEngine.cursor--;
                            } else {
                                // Wrapping from the top selects the last entry and scrolls so the
                                // last three rows show. With 5 entries the cursor becomes 4 and
                                // listScroll 2, showing rows 2 to 4.
                                canvas.gameEngine.cursor = (byte) (canvas.gameEngine.itemLists[4].size() - 1);
                                canvas.gameEngine.listScroll = (byte) (canvas.gameEngine.itemLists[4].size() < 3 ? 0 : canvas.gameEngine.itemLists[4].size() - 3);
                            }
                            // Keeps the cursor inside the three visible rows when moving up past
                            // the first row shown.
                            if (canvas.gameEngine.cursor < canvas.gameEngine.listScroll) {
                                canvas.gameEngine.listScroll = canvas.gameEngine.cursor;
                            }
                            // The comparison tip follows the highlighted candidate.
                            showUpgradeTip();
                            break;
                        case 10:
                            moveGeniusCursor(heldKey);
                            showSkillTip();
                            break;
                        case 11:
                            // The party cursor moves only while no heal is running. The
                            // post-decrement makes up from 0 wrap to the last member.
                            if (phase == 0 && canvas.gameEngine.cursor-- == 0 && canvas.spriteManager.text == null) {
                                canvas.gameEngine.cursor = (byte) (canvas.gameScreen.party.length - 1);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (GameCanvas.isDownKey(heldKey) && canvas.spriteManager.text == null) {
                    switch (canvas.gameEngine.menuState) {
                        case 1:
                            if (++canvas.gameEngine.cursor > 1) {
                                canvas.gameEngine.cursor = 0;
                            }
                            break;
                        case 2:
                            if (++canvas.gameEngine.cursor > canvas.gameEngine.itemLists[6].size() - 1) {
                                canvas.gameEngine.cursor = 0;
                            }
                            break;
                        case 3:
                        case 12:
                            if (++canvas.gameEngine.cursor > 3) {
                                canvas.gameEngine.cursor = 0;
                            }
                            break;
                        case 4:
                            if (++canvas.gameEngine.cursor > 4) {
                                canvas.gameEngine.cursor = 0;
                            }
                            break;
                        case 5:
                            if (++canvas.gameEngine.cursor > 2) {
                                canvas.gameEngine.cursor = 0;
                            }
                            break;
                        case 6:
                            if (++canvas.gameEngine.cursor > 2) {
                                canvas.gameEngine.cursor = 0;
                            }
                            showEquipTip();
                            break;
                        case 7:
                            // Down from the last entry wraps to the top and resets the scroll.
                            if (canvas.gameEngine.cursor != canvas.gameEngine.itemLists[4].size() - 1) {
                                canvas.gameEngine.cursor++;
                            } else {
                                canvas.gameEngine.cursor = 0;
                                canvas.gameEngine.listScroll = 0;
                            }
                            // Scrolls once the cursor passes the third visible row: with
                            // listScroll 0 and cursor 3, listScroll becomes 1 and rows 1 to 3
                            // show.
                            if (canvas.gameEngine.cursor >= 3 + canvas.gameEngine.listScroll) {
                                canvas.gameEngine.listScroll = (short) (canvas.gameEngine.cursor - 3 + 1);
                            }
                            showUpgradeTip();
                            break;
                        case 10:
                            moveGeniusCursor(heldKey);
                            showSkillTip();
                            break;
                        case 11:
                            // Down from the last party member wraps to 0, again only while no heal
                            // is running.
                            if (phase == 0 && canvas.gameEngine.cursor++ == canvas.gameScreen.party.length - 1 && canvas.spriteManager.text == null) {
                                canvas.gameEngine.cursor = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (GameCanvas.isRightSoftKey(heldKey) && canvas.spriteManager.text == null) {
                    switch (canvas.gameEngine.menuState) {
                        case 4:
                            // An open exit prompt is closed before the menu itself can be left.
                            if (exitConfirm) {
                                exitConfirm = false;
                                break;
                            }
                            // Leaves the menu and resumes the game (state 11).
                            canvas.gameEngine.memberIndex = 0;
                            canvas.gameEngine.cursor = 0;
                            canvas.setState(11);
                            canvas.gameEngine.resetMenu();
                            break;
                        case 5:
                            // The member page returns to the character tab with the cursor at the
                            // top.
                            canvas.gameEngine.menuState = 0;
                            canvas.gameEngine.memberIndex = 0;
                            canvas.gameEngine.cursor = 0;
                            break;
                        case 6:
                            // The slot page returns to the member page with the equipment row
                            // selected.
                            canvas.gameEngine.menuState = 5;
                            canvas.gameEngine.cursor = 1;
                            break;
                        case 7:
                            // The picker returns to the slot page saved when the slot was chosen,
                            // and refreshes its tip.
                            reset();
                            showEquipTip();
                            break;
                        case 10: {
                            // Back first closes only the skill confirmation, restarting the panel
                            // delay.
                            if (skillConfirm) {
                                skillConfirm = false;
                                canvas.gameEngine.subState = 1;
                                break;
                            }
                            // Leaving the tree zeroes the scroll and restores the treasure-tab
                            // position saved on entry. It then releases the tree images, backdrops
                            // and panel buffer, re-applies equipment for indexes 0 to 3, and asks
                            // for a garbage collection.
                            scrollOffset = 0;
                            reset();
                            canvas.gameEngine.geniusImages = null;
                            backdrops = null;
                            panelPixels = null;
                            for (int i = 0; i < 4; i++) {
                                canvas.gameScreen.applyEquipment(i);
                            }
                            System.gc();
                            break;
                        }
                        case 11:
                            // Leaves only when neither a heal animation nor the just-used stage is
                            // active, and goes to state 42 with the first bag entry selected.
                            if (phase == 0) {
                                canvas.setState(42);
                                canvas.transitioning = true;
                                canvas.gameEngine.memberIndex = 0;
                                canvas.helpScreen.refreshDetail();
                                // Moving to another screen clears the used-up marker, but only
                                // when the bag is empty or the selected item is still in stock.
                                if (canvas.gameEngine.itemLists[0].size() == 0 || ((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[1] > 0) {
                                    lastConsumable = -2;
                                }
                            }
                            break;
                        // Items sub-menu 12 returns to the system tab.
                        case 12:
                            canvas.gameEngine.menuState = 4;
                            canvas.gameEngine.memberIndex = 0;
                            canvas.gameEngine.cursor = 0;
                            break;
                        // Back on tabs 0 to 3, or on any page without its own case, resumes the
                        // game.
                        default:
                            canvas.gameEngine.memberIndex = 0;
                            canvas.gameEngine.cursor = 0;
                            canvas.setState(11);
                            canvas.gameEngine.resetMenu();
                            break;
                    }
                } else if (GameCanvas.isOkKey(heldKey)) {
                    switch (canvas.gameEngine.menuState) {
                        case 0: {
                            byte count = (byte) canvas.gameEngine.itemLists[6].size();
                            for (byte i = 0; i < count; i++) {
                                // Loads each missing '__' picture for the member page, saves the
                                // tab position, and opens the member page on the first roster
                                // member.
                                if (canvas.gameEngine.images[i + 1 + (canvas.gameEngine.itemLists[6].size() << 1)] == null) {
                                    canvas.gameEngine.images[i + 1 + (canvas.gameEngine.itemLists[6].size() << 1)] = Painter.loader.loadImage((new StringBuffer()).append("/img/gamemenu/__").append(((int[]) canvas.gameEngine.itemLists[6].elementAt(i))[0]).append(".kng").toString());
                                }
                            }
                            saveCursor();
                            canvas.gameEngine.menuState = 5;
                            canvas.gameEngine.cursor = 0;
                            canvas.gameEngine.memberIndex = 0;
                            break;
                        }
                        // Row 1 opens the map (state 10), starting at the current map id; row 0
                        // opens the quest screen (state 43). Both save the tab position first.
                        case 1:
                            if (canvas.gameEngine.cursor == 1) {
                                saveCursor();
                                canvas.setState(10);
                                canvas.shopScreen.mode = 0;
                                canvas.shopScreen.startArea = canvas.gameScreen.mapId;
                                break;
                            }
                            saveCursor();
                            canvas.setState(43);
                            canvas.rankScreen.variant = 0;
                            break;
                        case 2:
                            saveCursor();
                            canvas.gameEngine.menuState = 10;
                            // Opens the tree for the roster entry under the cursor. It loads that
                            // character's icon strip, the shared strip and the lock overlay,
                            // resets the panel fade values, builds the tip, and starts subState
                            // and the slot (memberIndex) at 0.
                            canvas.gameEngine.geniusImages = new Image[3];
                            canvas.gameEngine.geniusImages[0] = Painter.loader.loadImage((new StringBuffer()).append("/img/genius/").append(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]).append(".kng").toString());
                            canvas.gameEngine.geniusImages[1] = Painter.loader.loadImage("/img/genius/genius.kng");
                            canvas.gameEngine.geniusImages[2] = Painter.loader.loadImage("/img/genius/nocanuse.kng");
                            // loadBackdrops must fill the array before paint's drawBackdrop reads
                            // it on the next frame.
                            backdropStyle = (byte) Painter.random(0, 2);
                            loadBackdrops(backdropStyle);
                            panelTick = 0;
                            fadeStep = 5;
                            fadeColor = 0x88000000;
                            showSkillTip();
                            canvas.gameEngine.subState = 0;
                            canvas.gameEngine.memberIndex = 0;
                            break;
                        case 3:
                            // Items tab: every row opens state 42 with a list type. The armour and
                            // accessory rows first fill itemLists[4] from the bag with
                            // collectEquips.
                            saveCursor();
                            canvas.setState(42);
                            if (canvas.gameEngine.cursor == 0) {
                                canvas.helpScreen.itemType = 0;
                            } else if (canvas.gameEngine.cursor == 1) {
                                canvas.helpScreen.itemType = 4;
                                collectEquips(0);
                            } else if (canvas.gameEngine.cursor == 2) {
                                canvas.helpScreen.itemType = 4;
                                collectEquips(1);
                            } else if (canvas.gameEngine.cursor == 3) {
                                canvas.helpScreen.itemType = 1;
                            }
                            break;
                        // System rows: resume, save, music toggle, help, exit.
                        case 4:
                            switch (canvas.gameEngine.cursor) {
                                case 0:
                                    if (!exitConfirm) {
                                        canvas.gameEngine.memberIndex = 0;
                                        canvas.gameEngine.cursor = 0;
                                        canvas.setState(11);
                                        canvas.gameEngine.resetMenu();
                                    }
                                    break;
                                case 1:
                                    // Saves only when no dialog is open, then shows the 'saved'
                                    // message. step closes that message once its text is fully
                                    // shown and subState has counted to 50.
                                    if (canvas.spriteManager.text == null) {
                                        canvas.gameScreen.saveGame();
                                        canvas.spriteManager = new DialogBox(canvas, "游戏保存完毕!", true);
                                    }
                                    break;
                                case 2:
                                    // GameConfig.debugMode serves as the music switch here. When
                                    // set, music is on, so OK clears it and stops the music; when
                                    // clear, OK sets it and starts the current map's track.
                                    if (GameConfig.debugMode) {
                                        GameConfig.debugMode = false;
                                        canvas.music.stopMusic();
                                        break;
                                    }
                                    GameConfig.debugMode = true;
                                    canvas.music.playMusic(GameCore.mapMusic[canvas.gameScreen.mapId]);
                                    break;
                                case 3:
                                    canvas.setScreen(0);
                                    // The help text is split to fit the screen width less 20
                                    // pixels.
                                    canvas.mainMenu.helpLines = MainMenu.splitText("帮助#n凡人吕洞宾踏上了修炼成仙的搞笑旅程#n按键提示#n2468键或导航键控制移动#n0键查看小地图#n1、3键查看主线支线任务#n7键使用驾鹤飞行(需要条件)#n9键更换队长 #n5键对话 #n左键查看人物详细信息及主菜单", GameConfig.screenWidth - 20);
                                    canvas.mainMenu.action = 5822194;
                                    // The page count rounds up: 23 lines at 10 per page give 2 + 1
                                    // = 3 pages.
                                    canvas.mainMenu.pageCount = canvas.mainMenu.helpLines.length / canvas.mainMenu.linesPerPage + (canvas.mainMenu.helpLines.length % canvas.mainMenu.linesPerPage == 0 ? 0 : 1);
                                    // Sets canvas.state directly rather than through setState,
                                    // after setScreen(0) has switched screens.
                                    canvas.state = 3;
                                    break;
                                case 4:
                                    // The second OK on 'exit' drops the party and map sprite
                                    // arrays, resets subState and the menu, and goes to state 5.
                                    // The first OK only raises the prompt.
                                    if (exitConfirm) {
                                        canvas.gameScreen.party = null;
                                        canvas.gameScreen.trapSprites = null;
                                        canvas.gameScreen.itemSprites = null;
                                        canvas.gameScreen.npcSprites = null;
                                        canvas.gameEngine.subState = 0;
                                        canvas.setState(5);
                                        canvas.gameEngine.resetMenu();
                                        exitConfirm = false;
                                        break;
                                    }
                                    exitConfirm = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            // Row 1 opens the slot page with the first slot selected and its tip
                            // built.
                            if (canvas.gameEngine.cursor == 1) {
                                canvas.gameEngine.menuState = 6;
                                canvas.gameEngine.cursor = 0;
                                showEquipTip();
                            } else if (canvas.gameEngine.cursor == 2) {
                                // Resting a fighter is refused when every other member already
                                // rests: with 4 members, 3 resting means this is the last fighter.
                                // So this toggle never rests the last fighter.
                                if (((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[1] == 0) {
                                    int resting = 0;
                                    for (int i = 0; i < canvas.gameEngine.itemLists[6].size(); i++) {
                                        if (((int[]) canvas.gameEngine.itemLists[6].elementAt(i))[1] == 1) {
                                            resting++;
                                        }
                                    }
                                    if (resting >= canvas.gameEngine.itemLists[6].size() - 1) {
                                        canvas.spriteManager = new DialogBox(canvas, "大家都休战，谁去砍怪啊？", true);
                                        canvas.spriteManager.dismissed = true;
                                    } else {
                                        ((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[1] = 1;
                                    }
                                } else {
                                    // Recalling a resting member is refused once 3 already fight,
                                    // so this toggle cannot bring a fourth member into battle.
                                    int fighting = 0;
                                    for (int i = 0; i < canvas.gameEngine.itemLists[6].size(); i++) {
                                        if (((int[]) canvas.gameEngine.itemLists[6].elementAt(i))[1] == 0) {
                                            fighting++;
                                        }
                                    }
                                    if (fighting >= 3) {
                                        canvas.spriteManager = new DialogBox(canvas, "同时只能3个人参战！", true);
                                        canvas.spriteManager.dismissed = true;
                                    } else {
                                        ((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[1] = 0;
                                    }
                                }
                            }
                            break;
                        case 6:
                            // Saves this page (state 6, with the slot in cursor) so that the
                            // picker's back key and every completed change return here. Slot 0, 1
                            // or 2 lists equipment types 2, 3 or 4.
                            saveCursor();
                            collectEquipType(canvas.gameEngine.cursor + 2);
                            // Kept so the picker writes and compares the right slot once cursor is
                            // reused for the list row.
                            slotIndex = (byte) canvas.gameEngine.cursor;
                            canvas.gameEngine.menuState = 7;
                            canvas.gameEngine.cursor = 0;
                            canvas.gameEngine.listScroll = 0;
                            showUpgradeTip();
                            break;
                        case 7:
                            // The first OK closes an open dialog without acting.
                            if (canvas.spriteManager.text != null) {
                                canvas.spriteManager.text = null;
                                break;
                            }
                            // The 'no equipment' row unequips: the worn item goes back into the
                            // bag, the slot becomes 0, the slot page is restored and the member's
                            // stats are recomputed.
                            if (((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0] == 0) {
                                if (canvas.gameEngine.equipSlots[(canvas.gameScreen.party[canvas.gameEngine.memberIndex].unitType << 2) + slotIndex + 1] != 0) {
                                    Painter.addItem(canvas.gameEngine.itemLists[2], canvas.gameEngine.equipSlots[(canvas.gameScreen.party[canvas.gameEngine.memberIndex].unitType << 2) + slotIndex + 1], 1);
                                    canvas.gameEngine.equipSlots[(canvas.gameScreen.party[canvas.gameEngine.memberIndex].unitType << 2) + slotIndex + 1] = 0;
                                    reset();
                                    canvas.gameScreen.party[canvas.gameEngine.memberIndex].recalc(canvas.gameEngine.baseStats, canvas.gameEngine.points, canvas.gameEngine.equipSlots);
                                    showEquipTip();
                                } else {
                                    canvas.spriteManager = new DialogBox(canvas, "无装备可以卸载", true);
                                }
                            } else if (canvas.gameScreen.party[canvas.gameEngine.memberIndex].level >= GameConfig.equipLevels[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]]) {
                                // Equipping needs the member's level to reach equipLevels for the
                                // item. An empty slot just takes the item out of the bag; an
                                // occupied slot swaps, putting the worn item back first. Either
                                // way reset returns to the slot page, so one OK completes the
                                // change.
                                if (canvas.gameEngine.equipSlots[(canvas.gameScreen.party[canvas.gameEngine.memberIndex].unitType << 2) + slotIndex + 1] == 0) {
                                    canvas.gameEngine.equipSlots[(canvas.gameScreen.party[canvas.gameEngine.memberIndex].unitType << 2) + slotIndex + 1] = (byte) ((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0];
                                    Painter.removeItem(canvas.gameEngine.itemLists[2], ((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0], 1);
                                    reset();
                                    canvas.gameScreen.party[canvas.gameEngine.memberIndex].recalc(canvas.gameEngine.baseStats, canvas.gameEngine.points, canvas.gameEngine.equipSlots);
                                } else {
                                    Painter.addItem(canvas.gameEngine.itemLists[2], canvas.gameEngine.equipSlots[(canvas.gameScreen.party[canvas.gameEngine.memberIndex].unitType << 2) + slotIndex + 1], 1);
                                    Painter.removeItem(canvas.gameEngine.itemLists[2], ((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0], 1);
                                    canvas.gameEngine.equipSlots[(canvas.gameScreen.party[canvas.gameEngine.memberIndex].unitType << 2) + slotIndex + 1] = (byte) ((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0];
                                    reset();
                                    canvas.gameScreen.party[canvas.gameEngine.memberIndex].recalc(canvas.gameEngine.baseStats, canvas.gameEngine.points, canvas.gameEngine.equipSlots);
                                    showEquipTip();
                                }
                            } else {
                                // If the level is too low, the dialog says so and nothing changes.
                                canvas.spriteManager = new DialogBox(canvas, "级别不够!无法装备", true);
                            }
                            break;
                        case 10: {
                            // The skill index is character * 15 + slot, so character 2, slot 7
                            // gives 37.
                            int skillIndex = ((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + canvas.gameEngine.memberIndex;
                            if (skillConfirm) {
                                // Once confirmed, the slot's level goes up, a point is spent, and
                                // the character level needed for the following point is
                                // recomputed.
                                canvas.gameEngine.learnedLevels[skillIndex]++;
                                canvas.gameEngine.remainingPoints[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]]--;
                                canvas.gameEngine.skillTotals[skillIndex] = (byte) (Assets.skillBase[skillIndex] + canvas.gameEngine.learnedLevels[skillIndex] * GameConfig.skillCosts[canvas.gameEngine.memberIndex]);
                                skillConfirm = false;
                                canvas.gameEngine.subState = 1;
                            } else {
                                // The requirement is refreshed before any check so that it matches
                                // the current learned level. With no levels learned it equals
                                // Assets.skillBase.
                                canvas.gameEngine.skillTotals[skillIndex] = (byte) (Assets.skillBase[skillIndex] + canvas.gameEngine.learnedLevels[skillIndex] * GameConfig.skillCosts[canvas.gameEngine.memberIndex]);
                                // The checks run only below the cap and with no dialog open, in
                                // this order: treasure level, prerequisites, character level, free
                                // points. The first one that fails shows its message.
                                if (canvas.gameEngine.learnedLevels[skillIndex] < maxLevels[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex] && canvas.spriteManager.text == null) {
                                    if (canvas.gameEngine.counters[8 + ((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]] < levelCaps[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex] && canvas.spriteManager.text == null) {
                                        canvas.spriteManager = new DialogBox(canvas, (new StringBuffer()).append("法宝等级提升到 <6").append(levelCaps[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex]).append("> 级,才能开启此项").toString(), true);
                                    } else {
                                        // Prerequisites already met are skipped. A requirement of
                                        // 0 passes for any non-negative level.
                                        for (int i = 0; i < statIndexes[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex].length; i++) {
                                            if (canvas.gameEngine.learnedLevels[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + statIndexes[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][i]] >= statRequirements[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][i]) {
                                                continue;
                                            }
                                            // With one prerequisite the message names it; with two
                                            // it names both, whichever of them failed. In both
                                            // cases handling stops here.
                                            if (statRequirements[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][i] > 0 && statIndexes[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex].length == 1) {
                                                canvas.spriteManager = new DialogBox(canvas, (new StringBuffer()).append("<4").append(GameConfig.skillNames[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][statIndexes[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][0]]).append(">需要<4").append(statRequirements[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][0]).append(">级,才能开启此项").toString(), true);
                                                return;
                                            }
                                            if (statRequirements[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][i] > 0 && statIndexes[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex].length == 2) {
                                                canvas.spriteManager = new DialogBox(canvas, (new StringBuffer()).append("<4").append(GameConfig.skillNames[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][statIndexes[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][0]]).append(">需要<4").append(statRequirements[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][0]).append(">级,").append("<4").append(GameConfig.skillNames[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][statIndexes[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][1]]).append(">需要<4").append(statRequirements[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][1]).append("级>").append(",才能开启此项").toString(), true);
                                                return;
                                            }
                                        }
                                        // The character level counters[character] must reach
                                        // skillTotals. If points remain, the confirmation opens,
                                        // and the break skips the subState change below.
                                        if (canvas.gameEngine.counters[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]] >= canvas.gameEngine.skillTotals[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + canvas.gameEngine.memberIndex]) {
                                            if (canvas.gameEngine.remainingPoints[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]] != 0) {
                                                skillConfirm = true;
                                                break;
                                            }
                                            canvas.spriteManager = new DialogBox(canvas, "技能点数不足,请升级人物等级", true);
                                        } else {
                                            canvas.spriteManager = new DialogBox(canvas, "人物级别不足,请练级", true);
                                        }
                                    }
                                    // 6 is past 5, so the details panel stays hidden while the
                                    // message shows. step keeps counting subState up for as long
                                    // as text is present.
                                    canvas.gameEngine.subState = 6;
                                } else if (Painter.textReady && canvas.gameEngine.subState > 13) {
                                    canvas.spriteManager.text = null;
                                    canvas.gameEngine.subState = 1;
                                }
                            }
                            // The tip is rebuilt after every OK here so it shows the new level.
                            showSkillTip();
                            break;
                        }
                        case 11:
                            if (phase == 0) {
                                // A dialog left open by the previous use is closed by this OK
                                // first.
                                if (canvas.spriteManager.text != null) {
                                    canvas.spriteManager.text = null;
                                    break;
                                }
                                // The last unit of the marked item was used earlier, so this
                                // reports it and leaves for the item list (state 42).
                                if (lastConsumable >= 0) {
                                    canvas.spriteManager = new DialogBox(canvas, "此道具已经吃光了", true);
                                    canvas.setState(42);
                                    canvas.transitioning = true;
                                    canvas.helpScreen.refreshDetail();
                                    if (canvas.gameEngine.itemLists[0].size() == 0 || ((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[1] > 0) {
                                        lastConsumable = -2;
                                    }
                                    break;
                                }
                                // Ids below 7 are healing items, except 4 and 6, which are refused
                                // outside battle. Ids 7 and up go to applyItem.
                                if (((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[0] < 7) {
                                    if (((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[0] != 4 && ((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[0] != 6) {
                                        // No healing is done at full hit points.
                                        if (canvas.gameScreen.party[canvas.gameEngine.cursor].hp == canvas.gameScreen.party[canvas.gameEngine.cursor].maxHp) {
                                            canvas.spriteManager = new DialogBox(canvas, "吃不了了,别喂了!", true);
                                            break;
                                        }
                                        upgradeProgress[canvas.gameEngine.cursor][0] = 0;
                                        // The heal amount is taken from itemAmounts for the item
                                        // id. paint then animates it while phase is 1.
                                        upgradeProgress[canvas.gameEngine.cursor][1] = GameConfig.itemAmounts[((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[0]];
                                        phase = 1;
                                        // A count of 1 before removal means this use empties the
                                        // stack, so the id is marked for the used-up message.
                                        if (((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[1] == 1) {
                                            lastConsumable = (byte) ((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[0];
                                        }
                                        Painter.removeItem(canvas.gameEngine.itemLists[0], ((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[0], 1);
                                        // On this screen memberIndex indexes itemLists[0]. If the
                                        // removal shortened the list past it, memberIndex moves to
                                        // the new last entry, and an emptied bag gives -1.
                                        if (canvas.gameEngine.memberIndex > canvas.gameEngine.itemLists[0].size() - 1) {
                                            canvas.gameEngine.memberIndex = (byte) (canvas.gameEngine.itemLists[0].size() - 1);
                                        }
                                        break;
                                    }
                                    canvas.spriteManager = new DialogBox(canvas, "只能在战斗中使用", true);
                                    break;
                                }
                                // Non-healing items take effect at once. Stage 2 then blocks the
                                // cursor and back key until the next step.
                                applyItem();
                                if (((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[1] == 1) {
                                    lastConsumable = (byte) ((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[0];
                                }
                                Painter.removeItem(canvas.gameEngine.itemLists[0], ((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[0], 1);
                                if (canvas.gameEngine.memberIndex > canvas.gameEngine.itemLists[0].size() - 1) {
                                    canvas.gameEngine.memberIndex = (byte) (canvas.gameEngine.itemLists[0].size() - 1);
                                }
                                phase = 2;
                                canvas.spriteManager = new DialogBox(canvas, "已使用此物品", true);
                            }
                            break;
                        case 12:
                            // Items sub-menu 12 opens state 40 with the chosen row; armour and
                            // accessories share list type 2.
                            saveCursor();
                            canvas.setState(40);
                            canvas.helpScreen.menuIndex = (byte) canvas.gameEngine.cursor;
                            if (canvas.gameEngine.cursor == 0) {
                                canvas.helpScreen.itemType = 0;
                            } else if (canvas.gameEngine.cursor == 1 || canvas.gameEngine.cursor == 2) {
                                canvas.helpScreen.itemType = 2;
                            } else if (canvas.gameEngine.cursor == 3) {
                                canvas.helpScreen.itemType = 1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Consumes the key so that it acts only once.
                heldKey = -100;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Per-frame order: input, then resource loading, then timed state changes under the canvas
     * lock, then the tree's panel-delay counter.
     */
    public final void step() {
        update();
        postUpdate();
        synchronized (canvas) {
            switch (canvas.state) {
                case 8:
                    switch (canvas.gameEngine.menuState) {
                        case 4:
                            // The save message closes once subState, counted once per frame after
                            // the text is fully shown, had reached 50; subState is then zeroed.
                            // The tree uses the same counter.
                            if (canvas.gameEngine.cursor == 1 && canvas.spriteManager.text != null && Painter.textReady && canvas.gameEngine.subState++ >= 50) {
                                canvas.spriteManager.text = null;
                                canvas.gameEngine.subState = 0;
                            }
                            break;
                        case 11:
                            // Stage 2 lasts one step after a non-heal item is used.
                            if (phase == 2) {
                                phase = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        if (canvas.transitioning) {
            switch (canvas.state) {
                case 8:
                    switch (canvas.gameEngine.menuState) {
                        case 10:
                            // Counts the panel delay up to 5.
                            if (canvas.gameEngine.subState < 5) {
                                canvas.gameEngine.subState++;
                            }
                            // While a dialog shows, subState keeps rising past 5. This hides the
                            // panel and lets the OK handler wait until it passes 13 before
                            // dismissing.
                            if (canvas.spriteManager.text != null) {
                                canvas.gameEngine.subState++;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Card for the character tab. y is the card top, member indexes party, and portrait selects
     * images[portrait + 1].
     */
    private void drawPartyCard(Graphics g, int x, int y, int member, int portrait) {
        Painter.drawImage(g, canvas.gameEngine.images[portrait + 1], 12, y + 47, 36);
        // Two-digit levels shift 4 pixels left to stay on the same badge.
        if (canvas.gameScreen.party[member].level >= 10) {
            Painter.drawNumber(g, Assets.fonts[0], 0, String.valueOf(canvas.gameScreen.party[member].level), 72, y + 28, 1);
        } else {
            Painter.drawNumber(g, Assets.fonts[0], 0, String.valueOf(canvas.gameScreen.party[member].level), 76, y + 28, 1);
        }
        Painter.drawBar(g, 140, y + 12, canvas.gameScreen.party[member].hp, canvas.gameScreen.party[member].maxHp, 0, 81, 9);
        // Needed experience is 2L² + 40L + 108, so level 10 needs 200 + 400 + 108 = 708.
        Painter.drawBar(g, 140, y + 33, canvas.gameScreen.party[member].exp, 2 * canvas.gameScreen.party[member].level * canvas.gameScreen.party[member].level + 40 * canvas.gameScreen.party[member].level + 108, 2, 81, 9);
        Painter.drawNumber(g, Assets.fonts[1], 1, String.valueOf((new StringBuffer()).append(canvas.gameScreen.party[member].hp).append("/").append(canvas.gameScreen.party[member].maxHp).toString()), 168, y + 2, 1);
        Painter.drawNumber(g, Assets.fonts[1], 1, String.valueOf((new StringBuffer()).append(canvas.gameScreen.party[member].exp).append("/").append(2 * canvas.gameScreen.party[member].level * canvas.gameScreen.party[member].level + 40 * canvas.gameScreen.party[member].level + 108).toString()), 168, y + 23, 1);
    }

    /**
     * Fixed-position header card for the member, slot and picker pages, with narrower 72-pixel
     * bars.
     */
    private void drawMemberCard(Graphics g, int member, int portrait) {
        Painter.drawImage(g, canvas.gameEngine.images[portrait + 1], 42, 96, 36);
        if (canvas.gameScreen.party[member].level >= 10) {
            Painter.drawNumber(g, Assets.fonts[0], 0, String.valueOf(canvas.gameScreen.party[member].level), 16, 84, 1);
        } else {
            Painter.drawNumber(g, Assets.fonts[0], 0, String.valueOf(canvas.gameScreen.party[member].level), 20, 84, 1);
        }
        Painter.drawBar(g, 143, 63, canvas.gameScreen.party[member].hp, canvas.gameScreen.party[member].maxHp, 0, 72, 9);
        Painter.drawBar(g, 143, 84, canvas.gameScreen.party[member].exp, 2 * canvas.gameScreen.party[member].level * canvas.gameScreen.party[member].level + 40 * canvas.gameScreen.party[member].level + 108, 2, 72, 9);
        Painter.drawNumber(g, Assets.fonts[1], 1, String.valueOf((new StringBuffer()).append(canvas.gameScreen.party[member].hp).append("/").append(canvas.gameScreen.party[member].maxHp).toString()), 160, 54, 1);
        Painter.drawNumber(g, Assets.fonts[1], 1, String.valueOf((new StringBuffer()).append(canvas.gameScreen.party[member].exp).append("/").append(2 * canvas.gameScreen.party[member].level * canvas.gameScreen.party[member].level + 40 * canvas.gameScreen.party[member].level + 108).toString()), 168, 74, 1);
    }

    /**
     * Common background for pages 5 to 7: a full fill, frames 0 and 4, a dark inner rectangle 140
     * pixels high, then frame 5 on top.
     */
    private void drawPanelFrame(Graphics g) {
        g.setColor(0x72F0FF);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                canvas.gameEngine.frameHeight, 0, 120, 160, 0);
        Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                canvas.gameEngine.frameHeight, 4, 120, 160, 0);
        g.setColor(0x226A8F);
        g.fillRect(30, 126, GameConfig.screenWidth - 60, 140);
        Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                canvas.gameEngine.frameHeight, 5, 120, 160, 0);
    }

    /**
     * Holds one saved position only, and each call overwrites the last. That is why the member and
     * slot pages return with explicit menuState values rather than through reset.
     */
    private void saveCursor() {
        canvas.gameEngine.savedState = canvas.gameEngine.menuState;
        canvas.gameEngine.savedMember = canvas.gameEngine.memberIndex;
        canvas.gameEngine.savedCursor = canvas.gameEngine.cursor;
    }

    /**
     * Restores menuState, memberIndex and cursor as saveCursor left them. It is called when
     * leaving the picker or the tree and after each equipment change.
     */
    final void reset() {
        canvas.gameEngine.menuState = canvas.gameEngine.savedState;
        canvas.gameEngine.memberIndex = canvas.gameEngine.savedMember;
        canvas.gameEngine.cursor = canvas.gameEngine.savedCursor;
    }

    /**
     * Allocates a fresh array on every call, so every image is loaded anew. Files are named
     * '/bj/<style>_<i>.kng', so style 1 reads '/bj/1_0.kng' and '/bj/1_1.kng'.
     */
    private void loadBackdrops(int style) {
        if (style == 0) {
            backdrops = new Image[3];
        } else {
            backdrops = new Image[2];
        }
        byte count = (byte) backdrops.length;
        for (byte i = 0; i < count; i++) {
            if (backdrops[i] == null) {
                backdrops[i] = Painter.loader.loadImage((new StringBuffer()).append("/bj/").append(style).append("_").append(i).append(".kng").toString());
            }
        }
    }

    /**
     * Each style fills a base colour, places image 0 at the top-left, and places its bottom image
     * at the lower-left with a mirrored copy at the lower-right. Style 0 adds a second strip 6
     * pixels above the bottom.
     */
    private void drawBackdrop(Graphics g) {
        switch (backdropStyle) {
            case 0:
                g.setColor(0xC19E88);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                Painter.drawImage(g, backdrops[0], 0, 0, 20);
                Painter.drawImage(g, backdrops[1], 0, GameConfig.screenHeight - 6, 36);
                Painter.drawImage(g, backdrops[2], 0, GameConfig.screenHeight, 36);
                Painter.drawImageMirrored(g, backdrops[2], GameConfig.screenWidth, GameConfig.screenHeight, 40);
                return;
            case 1:
                g.setColor(0x485081);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                Painter.drawImage(g, backdrops[0], 0, 0, 20);
                Painter.drawImage(g, backdrops[1], 0, GameConfig.screenHeight, 36);
                Painter.drawImageMirrored(g, backdrops[1], GameConfig.screenWidth, GameConfig.screenHeight, 40);
                return;
            case 2:
                g.setColor(0x79C40F);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                Painter.drawImage(g, backdrops[0], 0, 0, 20);
                Painter.drawImage(g, backdrops[1], 0, GameConfig.screenHeight, 36);
                Painter.drawImageMirrored(g, backdrops[1], GameConfig.screenWidth, GameConfig.screenHeight, 40);
                break;
            default:
                break;
        }
    }

    // Translucent panel behind the skill details, drawn row by row from a shared pixel buffer
    private void drawFadePanel(Graphics g, byte style, boolean highlighted, int x, int y) {
        // The panel is 208 pixels wide at x 16; y is its top.
        int color = fadeColor;
        int rows = panelRows;
        // With the default 20 rows the strip height is 38 / 20 + 1 = 2, so 20 strips cover 40
        // pixels and the buffer holds 2 * 208 = 416 pixels.
        int rowHeight = 38 / rows + 1;
        int size = rowHeight * 208;
        // The buffer is rebuilt only when the strip size changes, so most frames only draw.
        if (panelPixels == null || panelPixels.length != size) {
            panelPixels = new int[size];
        }
        // Refilling is skipped when the first pixel already has the colour, which holds after the
        // first frame as long as fadeColor is unchanged.
        if (panelPixels[0] != color) {
            for (int i = 0; i < panelPixels.length; i++) {
                panelPixels[i] = color;
            }
        }
        // drawRGB with processAlpha true blends the translucent colour over the tree instead of
        // copying it.
        for (int i = 0; i < rows; i++) {
            g.drawRGB(panelPixels, 0, 208, 16, i * rowHeight + y, 208, rowHeight, true);
        }
        g.setColor(0xFFFFFF);
        // White outline one pixel outside the 208 by 40 fill.
        g.drawRoundRect(15, y - 1, 210, 40, 2, 2);
        panelTick++;
    }

    // Direction keys arrive as -1..-4 and pick the neighbouring slot from the table
    private void moveGeniusCursor(int key) {
        // Direction keys do nothing while the skill confirmation is open.
        if (skillConfirm) {
            return;
        }
        // neighbours[character][slot][direction] is the slot reached. For character 0, slot 3 at
        // (33,133) maps to slot 1 above, slot 5 below, itself at the left edge and slot 4 to its
        // right, so the entries read up, down, left, right. An entry equal to the slot means no
        // move.
        byte[][][] neighbours = {{{0, 1, 1, 2}, {0, 3, 1, 2}, {0, 7, 1, 2}, {1, 5, 3, 4}, {0, 6, 3, 2}, {3, 10, 5, 6},
                {4, 8, 5, 7}, {2, 9, 6, 7}, {6, 12, 10, 7}, {7, 11, 8, 9}, {5, 13, 10, 11}, {9, 12, 10, 11},
                {8, 13, 10, 11}, {10, 14, 13, 12}, {13, 14, 14, 14}},
                {{0, 1, 0, 2}, {0, 3, 1, 2}, {0, 6, 1, 2}, {1, 9, 3, 4}, {2, 5, 3, 2}, {4, 7, 3, 6}, {2, 8, 5, 6},
                {5, 10, 9, 8}, {6, 12, 7, 8}, {3, 13, 9, 10}, {7, 11, 9, 8}, {10, 13, 8, 12}, {8, 14, 11, 12},
                {9, 13, 13, 14}, {12, 14, 13, 14}},
                {{0, 7, 2, 0}, {0, 3, 1, 2}, {0, 4, 1, 0}, {1, 5, 3, 4}, {2, 6, 3, 7}, {3, 10, 5, 6}, {4, 8, 5, 7},
                {0, 9, 6, 7}, {6, 12, 5, 9}, {7, 11, 8, 9}, {5, 14, 10, 11}, {9, 12, 10, 11}, {8, 13, 10, 11},
                {12, 14, 14, 13}, {10, 14, 14, 13}},
                {{0, 2, 0, 2}, {0, 3, 1, 2}, {0, 4, 1, 2}, {1, 9, 3, 4}, {2, 5, 3, 6}, {4, 7, 3, 6}, {4, 8, 5, 6},
                {5, 11, 3, 8}, {6, 10, 7, 8}, {3, 13, 9, 10}, {8, 12, 9, 10}, {7, 13, 9, 12}, {10, 12, 11, 12},
                {9, 14, 13, 11}, {13, 14, 14, 14}}};
        // Key -1 becomes index 0 and key -4 index 3.
        int direction = -key - 1;
        // Only an actual move restarts the panel delay.
        if (canvas.gameEngine.memberIndex != neighbours[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][direction]) {
            canvas.gameEngine.subState = 1;
        }
        canvas.gameEngine.memberIndex = neighbours[((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0]][canvas.gameEngine.memberIndex][direction];
        // Each character's tree fits in two views. Landing on a listed lower slot while at the top
        // scrolls down 184 pixels; landing on a listed upper slot while scrolled returns to 0. For
        // character 0, slot 12 at y 325 is then drawn at 141.
        if (((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] == 0) {
            if ((canvas.gameEngine.memberIndex == 8 || canvas.gameEngine.memberIndex == 9 || canvas.gameEngine.memberIndex == 10 || canvas.gameEngine.memberIndex == 12) && scrollOffset == 0) {
                scrollOffset = 184;
                return;
            }
            if ((canvas.gameEngine.memberIndex == 7 || canvas.gameEngine.memberIndex == 6 || canvas.gameEngine.memberIndex == 5 || canvas.gameEngine.memberIndex == 8 || canvas.gameEngine.memberIndex == 9) && scrollOffset == 184) {
                scrollOffset = 0;
                return;
            }
        } else if (((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] == 1) {
            if ((canvas.gameEngine.memberIndex == 12 || canvas.gameEngine.memberIndex == 9 || canvas.gameEngine.memberIndex == 10 || canvas.gameEngine.memberIndex == 8) && scrollOffset == 0) {
                scrollOffset = 184;
                return;
            }
            if ((canvas.gameEngine.memberIndex == 3 || canvas.gameEngine.memberIndex == 7 || canvas.gameEngine.memberIndex == 8) && scrollOffset == 184) {
                scrollOffset = 0;
                return;
            }
        } else if (((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] == 2) {
            if ((canvas.gameEngine.memberIndex == 14 || canvas.gameEngine.memberIndex == 11 || canvas.gameEngine.memberIndex == 12 || canvas.gameEngine.memberIndex == 10) && scrollOffset == 0) {
                scrollOffset = 184;
                return;
            }
            if ((canvas.gameEngine.memberIndex == 8 || canvas.gameEngine.memberIndex == 5 || canvas.gameEngine.memberIndex == 9) && scrollOffset == 184) {
                scrollOffset = 0;
                return;
            }
        } else if (((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] == 3) {
            if ((canvas.gameEngine.memberIndex == 13 || canvas.gameEngine.memberIndex == 11 || canvas.gameEngine.memberIndex == 10 || canvas.gameEngine.memberIndex == 9) && scrollOffset == 0) {
                scrollOffset = 184;
                return;
            }
            if ((canvas.gameEngine.memberIndex == 5 || canvas.gameEngine.memberIndex == 3 || canvas.gameEngine.memberIndex == 6) && scrollOffset == 184) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Builds the slot's tip: the name, the effect text around value * skillLevels, the rage cost
     * if the slot has cost entries, and a next-level line. Before that it refreshes skillTotals
     * for the slot.
     */
    private void showSkillTip() {
        int group = ((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0];
        short slot = canvas.gameEngine.memberIndex;
        // A slot with no rage costs gets neither the cost nor the next-level line, because the
        // next-level line is appended inside the cost text.
        int costCount = SkillTable.rageCosts[group][slot].length;
        // Index of the last level's values, used once the slot is capped.
        int maxIndex = maxLevels[group][slot] - 1;
        byte learned = canvas.gameEngine.learnedLevels[group * 15 + slot];
        int skillIndex = ((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.cursor))[0] * 15 + canvas.gameEngine.memberIndex;
        // The character-level requirement for the next point is derived as base + learned *
        // skillCosts[slot], narrowed to a byte. For example, base 5 with 3 learned and a cost of 4
        // gives 5 + 12 = 17. paint and the OK handler compare counters[character] against this
        // value.
        canvas.gameEngine.skillTotals[skillIndex] = (byte) (Assets.skillBase[skillIndex] + canvas.gameEngine.learnedLevels[skillIndex] * GameConfig.skillCosts[canvas.gameEngine.memberIndex]);
        if (canvas.gameEngine.learnedLevels[group * 15 + slot] == maxLevels[group][slot]) {
            messageBox = new DialogBox(canvas, (new StringBuffer()).append("<6").append(GameConfig.skillNames[group][slot]).append(">: ").append(GameConfig.skillEffectTexts[group][slot][0]).append(GameConfig.skillValues[group][slot][maxIndex] * GameConfig.skillLevels[group * 15 + slot]).append(GameConfig.skillEffectTexts[group][slot][1]).append(costCount == 0 ? "" : (new StringBuffer()).append("，消耗怒气<2").append(SkillTable.rageCosts[group][slot][maxIndex]).append(">点").toString()).toString(), true, 6, 270, 220, 0);
        } else {
            // Current values use index learned - 1 and next-level values use index learned. With 0
            // learned both lines show index 0, the first level; with 3 learned they show indexes 2
            // and 3. Slots capped at 1 omit the next-level line.
            messageBox = new DialogBox(canvas, (new StringBuffer()).append("<6").append(GameConfig.skillNames[group][slot]).append(">: ").append(GameConfig.skillEffectTexts[group][slot][0]).append(GameConfig.skillValues[group][slot][learned == 0 ? 0 : learned - 1] * GameConfig.skillLevels[group * 15 + slot]).append(GameConfig.skillEffectTexts[group][slot][1]).append(costCount == 0 ? "" : (new StringBuffer()).append("，消耗怒气<2").append(SkillTable.rageCosts[group][slot][learned == 0 ? 0 : learned - 1]).append(">点").append(maxLevels[group][slot] == 1 ? "" : (new StringBuffer()).append("\n(下一级)").append(GameConfig.skillEffectTexts[group][slot][0]).append(GameConfig.skillValues[group][slot][learned] * GameConfig.skillLevels[group * 15 + slot]).append(GameConfig.skillEffectTexts[group][slot][1]).append(costCount == 0 ? "" : (new StringBuffer()).append("，消耗怒气<2").append(SkillTable.rageCosts[group][slot][learned]).append(">点").toString()).toString()).toString()).toString(), true, 6, 270, 220, 0);
        }
        messageBox.setSpeed((byte)2);
    }

    /**
     * Fills itemLists[4] with bag items of one kind. kind 0 takes items of equipKinds 2 or
     * 3, kind 1 of equipKinds 4. Quantities are copied, and an empty bag leaves the list empty.
     */
    private void collectEquips(int kind) {
        // Rebuilt from scratch on each call, so no entries from an earlier list remain.
        canvas.gameEngine.itemLists[4].removeAllElements();
        if (canvas.gameEngine.itemLists[2].size() > 0) {
            int size = canvas.gameEngine.itemLists[2].size();
            for (int i = 0; i < size; i++) {
                // Armour (kind 0) accepts equipKinds 2 and 3, the types the picker uses for
                // clothes and shoes, so both share one list here.
                if (kind == 0 && (GameConfig.equipKinds[((int[]) canvas.gameEngine.itemLists[2].elementAt(i))[0]] == 2 || GameConfig.equipKinds[((int[]) canvas.gameEngine.itemLists[2].elementAt(i))[0]] == 3)) {
                    Painter.addItem(canvas.gameEngine.itemLists[4], ((int[]) canvas.gameEngine.itemLists[2].elementAt(i))[0], ((int[]) canvas.gameEngine.itemLists[2].elementAt(i))[1]);
                } else if (kind == 1 && GameConfig.equipKinds[((int[]) canvas.gameEngine.itemLists[2].elementAt(i))[0]] == 4) {
                    Painter.addItem(canvas.gameEngine.itemLists[4], ((int[]) canvas.gameEngine.itemLists[2].elementAt(i))[0], ((int[]) canvas.gameEngine.itemLists[2].elementAt(i))[1]);
                }
            }
        }
    }

    /**
     * Applies non-healing items to party[cursor]. Ids 7 to 10 each add 2 to one of the four
     * scoreBoard columns for the member's unitType, and id 11 adds one skill point to both
     * remainingPoints[unitType] and [unitType + 4]. Other ids change nothing here.
     */
    private void applyItem() {
        switch (((int[]) canvas.gameEngine.itemLists[0].elementAt(canvas.gameEngine.memberIndex))[0]) {
            case 7:
                GameConfig.scoreBoard[canvas.gameScreen.party[canvas.gameEngine.cursor].unitType][0] += 2;
                break;
            case 8:
                GameConfig.scoreBoard[canvas.gameScreen.party[canvas.gameEngine.cursor].unitType][1] += 2;
                break;
            case 9:
                GameConfig.scoreBoard[canvas.gameScreen.party[canvas.gameEngine.cursor].unitType][2] += 2;
                break;
            case 10:
                GameConfig.scoreBoard[canvas.gameScreen.party[canvas.gameEngine.cursor].unitType][3] += 2;
                break;
            case 11:
                canvas.gameEngine.remainingPoints[canvas.gameScreen.party[canvas.gameEngine.cursor].unitType]++;
                canvas.gameEngine.remainingPoints[canvas.gameScreen.party[canvas.gameEngine.cursor].unitType + 4]++;
                // Byte overflow wraps negative; clamp to the maximum instead
                if (canvas.gameEngine.remainingPoints[canvas.gameScreen.party[canvas.gameEngine.cursor].unitType] < 0) {
                    canvas.gameEngine.remainingPoints[canvas.gameScreen.party[canvas.gameEngine.cursor].unitType] = 127;
                    canvas.gameEngine.remainingPoints[canvas.gameScreen.party[canvas.gameEngine.cursor].unitType + 4] = 127;
                }
                break;
            default:
                break;
        }
        // Recomputes every member from baseStats, points and equipSlots after the change.
        if (canvas.gameScreen.party != null) {
            for (int i = 0; i < canvas.gameScreen.party.length; i++) {
                canvas.gameScreen.party[i].recalc(canvas.gameEngine.baseStats, canvas.gameEngine.points, canvas.gameEngine.equipSlots);
            }
        }
    }

    /**
     * Lists bag items of equipKinds type (slot 0, 1 or 2 gives type 2, 3 or 4). The "no
     * equipment" row, id 0, is always first, so the size check that follows always passes.
     */
    private void collectEquipType(int type) {
        // Starts clean, so each call lists only the requested type.
        canvas.gameEngine.itemLists[4].removeAllElements();
        Painter.addItem(canvas.gameEngine.itemLists[4], 0, 1);
        if (canvas.gameEngine.itemLists[4].size() > 0) {
            int size = canvas.gameEngine.itemLists[2].size();
            for (int i = 0; i < size; i++) {
                // Item ids and counts are narrowed to byte here before being looked up and copied.
                if (GameConfig.equipKinds[(byte) ((int[]) canvas.gameEngine.itemLists[2].elementAt(i))[0]] == type) {
                    Painter.addItem(canvas.gameEngine.itemLists[4], (byte) ((int[]) canvas.gameEngine.itemLists[2].elementAt(i))[0], (byte) ((int[]) canvas.gameEngine.itemLists[2].elementAt(i))[1]);
                }
            }
        }
    }

    /**
     * Draws up to three rows starting at listScroll. Text rows are 30 pixels apart from y, and row
     * frames 30 pixels apart from 140.
     */
    private void drawItemList(Graphics g, int x, int y) {
        if (canvas.gameEngine.itemLists[4].size() > 0) {
            // With listScroll 2, row 3 is the second visible row: its frame is at 170 and its text
            // at y + 30.
            for (byte row = (byte) canvas.gameEngine.listScroll; row < canvas.gameEngine.listScroll + 3 && row < canvas.gameEngine.itemLists[4].size(); row++) {
                if (row == canvas.gameEngine.cursor) {
                    Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                            canvas.gameEngine.frameHeight, 12, 120, 140 + (row - canvas.gameEngine.listScroll) * 30, 0);
                    g.setColor(0xFFFF00);
                } else {
                    g.setColor(0xC2D6F0);
                }
                byte itemId;
                // Id 0, the 'no equipment' row, is centred on x without a count. Real items shift
                // 20 pixels left, with 'x count' ending at x + 50.
                if ((itemId = (byte) ((int[]) canvas.gameEngine.itemLists[4].elementAt(row))[0]) == 0) {
                    DialogBox.drawString(g, GameConfig.itemGroupNames[2][itemId], x, y + (row - canvas.gameEngine.listScroll) * 30, 17);
                } else {
                    DialogBox.drawString(g, GameConfig.itemGroupNames[2][itemId], x - 20, y + (row - canvas.gameEngine.listScroll) * 30, 17);
                    DialogBox.drawString(g, (new StringBuffer()).append("x ").append(String.valueOf(((int[]) canvas.gameEngine.itemLists[4].elementAt(row))[1])).toString(), x + 50, y + (row - canvas.gameEngine.listScroll) * 30, 24);
                }
            }
        }
    }

    /**
     * Builds the tip for the slot under the cursor, reading the character's block through the
     * roster id. Clothes show physical defence (bonusStats column 2) and the required level, shoes
     * magic defence (column 3), and accessories their row-0 statTexts line. Empty slots show a
     * joke line instead: no clothes, no trousers or no accessory.
     */
    private final void showEquipTip() {
        switch (canvas.gameEngine.cursor) {
            case 0:
                if (canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + canvas.gameEngine.cursor + 1] == 0) {
                    messageBox = new DialogBox(canvas, "没穿衣服,有点惨", true, 50, 225, 220, 0);
                } else {
                    messageBox = new DialogBox(canvas, (new StringBuffer()).append("物防提升 <5").append(GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + canvas.gameEngine.cursor + 1]][2]).append("> 点,等级 <6").append(GameConfig.equipLevels[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + canvas.gameEngine.cursor + 1]]).append("> 级").toString(), true, 16, 225, 220, 0);
                }
                break;
            case 1:
                if (canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + canvas.gameEngine.cursor + 1] == 0) {
                    messageBox = new DialogBox(canvas, "没穿裤子,有点冷", true, 50, 225, 220, 0);
                } else {
                    messageBox = new DialogBox(canvas, (new StringBuffer()).append("法防提升 <5").append(GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + canvas.gameEngine.cursor + 1]][3]).append("> 点,等级 <6").append(GameConfig.equipLevels[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + canvas.gameEngine.cursor + 1]]).append("> 级").toString(), true, 16, 225, 220, 0);
                }
                break;
            case 2:
                if (canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + canvas.gameEngine.cursor + 1] == 0) {
                    messageBox = new DialogBox(canvas, "没有饰品,有点穷", true, 50, 225, 220, 0);
                } else {
                    messageBox = new DialogBox(canvas, statTexts[0][canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + canvas.gameEngine.cursor + 1]], true, 16, 225, 220, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Compares the highlighted candidate with what slotIndex's slot holds now. Clothes compare
     * bonusStats column 2 and shoes column 3. A higher value shows the gain and the level needed,
     * an equal one 'no change', and a lower one the loss, with the level needed unless the
     * candidate is the unequip row.
     */
    private final void showUpgradeTip() {
        switch (slotIndex) {
            case 0:
                // If the worn value is 136 and the candidate's is 212, the tip shows a gain of 212
                // - 136 = 76.
                if (GameConfig.bonusStats[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]][2] > GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]][2]) {
                    messageBox = new DialogBox(canvas, (new StringBuffer()).append("物防提升 <5").append(GameConfig.bonusStats[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]][2] - GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]][2]).append(">,需要 <6").append(GameConfig.equipLevels[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]]).append("> 级").toString(), true, 20, 225, 220, 0);
                } else if (GameConfig.bonusStats[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]][2] == GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]][2]) {
                    messageBox = new DialogBox(canvas, "没有任何变化", true, 60, 225, 220, 0);
                }
                if (GameConfig.bonusStats[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]][2] < GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]][2]) {
                    // The unequip row (id 0) has no level to show, so only the loss is given.
                    if (((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0] == 0) {
                        messageBox = new DialogBox(canvas, (new StringBuffer()).append("物防减少 <4").append(GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]][2] - GameConfig.bonusStats[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]][2]).append(">").toString(), true, 40, 225, 200, 0);
                    } else {
                        messageBox = new DialogBox(canvas, (new StringBuffer()).append("物防减少 <4").append(GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]][2] - GameConfig.bonusStats[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]][2]).append(">,需要 <6").append(GameConfig.equipLevels[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]]).append("> 级").toString(), true, 20, 225, 220, 0);
                    }
                }
                break;
            case 1:
                if (GameConfig.bonusStats[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]][3] > GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]][3]) {
                    messageBox = new DialogBox(canvas, (new StringBuffer()).append("法防提升 <5").append(GameConfig.bonusStats[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]][3] - GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]][3]).append(">,需要 <6").append(GameConfig.equipLevels[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]]).append("> 级").toString(), true, 20, 225, 220, 0);
                }
                if (GameConfig.bonusStats[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]][3] == GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]][3]) {
                    messageBox = new DialogBox(canvas, "没有任何变化", true, 60, 225, 220, 0);
                }
                if (GameConfig.bonusStats[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]][3] < GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]][3]) {
                    if (((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0] == 0) {
                        messageBox = new DialogBox(canvas, (new StringBuffer()).append("法防减少 <4").append(GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]][3] - GameConfig.bonusStats[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]][3]).append(">").toString(), true, 40, 225, 200, 0);
                    } else {
                        messageBox = new DialogBox(canvas, (new StringBuffer()).append("法防减少 <4").append(GameConfig.bonusStats[canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]][3] - GameConfig.bonusStats[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]][3]).append(">,需要 <6").append(GameConfig.equipLevels[((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]]).append("> 级").toString(), true, 20, 225, 220, 0);
                    }
                }
                break;
            case 2:
                // Accessories use fixed texts: the unequip row shows the row-1 loss text for the
                // worn id, ids above 22 show their row-0 gain text, and other ids keep the tip
                // already shown.
                if (((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0] == 0) {
                    messageBox = new DialogBox(canvas, statTexts[1][canvas.gameEngine.equipSlots[(((int[]) canvas.gameEngine.itemLists[6].elementAt(canvas.gameEngine.memberIndex))[0] << 2) + slotIndex + 1]], true, 20, 225, 200, 0);
                } else if (((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0] > 22) {
                    messageBox = new DialogBox(canvas, statTexts[0][((int[]) canvas.gameEngine.itemLists[4].elementAt(canvas.gameEngine.cursor))[0]], true, 20, 225, 200, 0);
                }
                break;
            default:
                break;
        }
    }
}
