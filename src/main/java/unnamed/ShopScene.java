/*
 * Runs the shop scene in four canvas states: 39 is the buy/sell/leave menu, 40 buys from a fixed
 * stock list, 41 sells from the player's owned list, and 42 browses owned items to use them. The
 * state is switched and transitioning is cleared in update; on the same step, postUpdate sees
 * transitioning false, loads that state's images into gameEngine.mapRows, rebuilds the detail box
 * and sets transitioning true again. paint and update do nothing while transitioning is false.
 * Buying and selling share one cursor (gameEngine.memberIndex), one quantity
 * (gameEngine.tileYBase) and the three-stage step field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.Assets;
import main.GameCanvas;
import main.GameConfig;
import main.GameScene;

/**
 * 商店界面：购买、贩卖物品
 */
public final class ShopScene extends GameScene {
    private boolean loaded = false;

    /**
     * Description box for the highlighted item; refreshDetail replaces it whenever the cursor or
     * list changes, and paint draws it under the grid.
     */
    private DialogBox detailPanel;

    // 准备绘制的物品栏格子坐标
    private static final short[][] slotPositions = {{15, 82}, {52, 82}, {89, 82}, {126, 82},
        {163, 82}, {200, 82}, {15, 128}, {52, 128}, {89, 128}, {126, 128}, {163, 128},
        {200, 128}, {15, 174}, {52, 174}, {89, 174}, {126, 174}, {163, 174}, {200, 174}
    };

    // 物品价格
    private static short[][] prices = {{200, 800, 2000, 5000, 2000, 800, 5000, 2000, 1000, 2000,
        1000, 2500}, {300, 600, 900, 300, 600, 900, 600, 900, 600, 900}, {0, 0, 0, 0, 0, 108, 385,
        3230, 7277, 8060, 13452, 15596, 19896, 24717, 72, 257, 2153, 4851, 5373, 8968, 10397, 13264,
        16478, 1615, 4030, 9948, 1076, 2686, 6632, 2019, 5037, 12435, 5047, 12594, 31089}};
    /**
     * Maps an equipment item id to its column in the equipment icon strip, so several ids share an
     * icon; for example ids 5 to 13 all use column 0 and ids 32 to 34 use column 5.
     */
    private static byte[] slotIcons = {-1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2,
        2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5};

    private byte mode = 0;
    public byte itemType = 0; // 类别
    public byte menuIndex = 0;

    /**
     * Purchase or sale stage: 0 picks an item, 1 picks a quantity, 2 asks for confirmation. OK
     * advances one stage, the right soft key goes back one, and a finished trade resets it to 0.
     */
    private byte step = 0;

    // 各商店出售的物品编号
    private final static byte[][] itemIds = {{0, 1,
        3, 4, 6, 7, 8, 9, 10, 11}, {5, 6,
            7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
            17, 18, 19, 20, 21, 22}, {23, 24, 25, 26, 27, 28, 29,
        30, 31, 32, 33, 34}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};

    public ShopScene(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Draws the screen for the current state, then the player's money on top. Nothing is drawn
     * until postUpdate has loaded the images the state needs and set transitioning.
     */
    public final void paint(Graphics g) {
        if (!canvas.transitioning) {
            return;
        }

        switch (canvas.state) {
            case 39: {
                // Three labels for menu rows 0 to 2; the row matching gameEngine.cursor is drawn
                // in cyan and the rest in white.
                String text[] = {" \u8d2d  \u4e70 ", " \u8d29  \u5356 ", " \u79bb  \u5f00 "};
                for (int j = 0, len = text.length; j < len; j++) {
                    Painter.drawFrame(g, canvas.gameEngine.sheet, canvas.gameEngine.sprites, canvas.gameEngine.frames, 3, 120,
                            110 + j * 40, 0);
                    if (j == canvas.gameEngine.cursor) {
                        g.setColor(0x00ffff);
                    } else {
                        g.setColor(0xffffff);
                    }
                    DialogBox.drawString(g, text[j], 120, 98 + j * 42, 0x11);
                }
                canvas.gameEngine.drawOverlay(g, 1);
                break;
            }
            case 40: {    // 商店买货
                g.setColor(0x72F0FF);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // Draws frames 0 and 28 of the menu sheet loaded in state 39 as the shared
                // background for the buy, sell and item screens.
                Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                        canvas.gameEngine.frameHeight, 0, 120, 160, 0);
                Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                        canvas.gameEngine.frameHeight, 28, 120, 160, 0);

                ShopScene shop = this;
                Graphics g2 = g;
                // One slot per stock entry of the chosen shop, using slotPositions in order; each
                // icon is a 27×27 cell cut at x = 27 × icon index (item id 3 gives x 81).
                for (int j = 0, len = shop.itemIds[shop.menuIndex].length; j < len; j++) {
                    // 装备类通过图标索引表取图标
                    if (shop.itemType == 2) {
                        Painter.drawRegion(g2, shop.canvas.gameEngine.mapRows[0],
                                27 * shop.slotIcons[shop.itemIds[shop.menuIndex][j]], 0, 27,
                                27, 0, slotPositions[j][0] - 1, slotPositions[j][1] + 1,
                                0x24);
                    } else {
                        Painter
                                .drawRegion(g2, shop.canvas.gameEngine.mapRows[0],
                                27 * shop.itemIds[shop.menuIndex][j], 0, 27, 27, 0,
                                slotPositions[j][0] - 1, slotPositions[j][1] + 1, 0x24);
                    }
                    // The selection marker from mapRows[1] is drawn only over the slot under the
                    // cursor, offset 3 px left and 4 px down from the slot origin.
                    if (j == shop.canvas.gameEngine.memberIndex) {
                        Painter.drawImageAt(g2, shop.canvas.gameEngine.mapRows[1],
                                slotPositions[shop.canvas.gameEngine.memberIndex][0] - 3,
                                slotPositions[shop.canvas.gameEngine.memberIndex][1] + 4, 0x24);
                    }
                }
                // 画当前选择物品的中文名称
                Painter.drawText(
                        g2,
                        GameConfig.itemGroupNames[shop.itemType][shop.itemIds[shop.menuIndex][shop.canvas.gameEngine.memberIndex]],
                        120, GameConfig.screenHeight - 110, 0x20305B, 0x96E300, 4);

                // 物品描述框内容
                shop.detailPanel.drawText(g2);

                // Quantity popup for stages 1 and 2, built from the three /img/buy images loaded
                // in postUpdate, with the chosen count and the total cost. Buying 3 of an item
                // priced 800 shows 2400.
                if (step > 0) {
                    Painter.drawImageAt(g, canvas.gameEngine.mapRows[2], 120,
                            GameConfig.screenHeight / 4, 0x11);
                    Painter.drawImageAt(g, canvas.gameEngine.mapRows[3], 90, GameConfig.screenHeight / 4 + 32, 0x11);
                    Painter.drawImageAt(g, canvas.gameEngine.mapRows[4], 72, GameConfig.screenHeight / 4 + 54, 0x11);
                    Painter.drawImageMirrored(g, canvas.gameEngine.mapRows[4], 160, GameConfig.screenHeight / 4 + 54, 0x11);
                    g.setColor(0x16599C);
                    DialogBox.drawString(g, canvas.gameEngine.tileYBase + " 个", 120, 130, 0x11);
                    Painter.drawNumber(g, Assets.fonts[0], 0, String.valueOf(prices[itemType][itemIds[menuIndex][canvas.gameEngine.memberIndex]] * canvas.gameEngine.tileYBase), 128, 112, 1);
                }
                // Confirmation prompt shown only at stage 2, over the quantity popup, which is
                // still drawn because step is greater than 0.
                if (step == 2) {
                    Painter.drawFrame(g, canvas.gameEngine.sheet, canvas.gameEngine.sprites, canvas.gameEngine.frames, 3, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - 20,
                            0);
                    g.setColor(0xffffff);
                    DialogBox.drawString(g, "确定购买吗?", GameConfig.screenWidth >> 1, GameConfig.screenHeight / 2 - 30, 0x11);
                }
                canvas.gameEngine.drawOverlay(g, 0);
                break;
            }
            case 41: {    // 商店卖物
                g.setColor(0x72F0FF);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                        canvas.gameEngine.frameHeight, 0, 120, 160, 0);
                Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                        canvas.gameEngine.frameHeight, 28, 120, 160, 0);
                // With an empty owned list, only the "nothing to choose" frame is drawn, so
                // drawItemList never reads an element that does not exist.
                if (canvas.gameEngine.itemLists[itemType].size() <= 0) {
                    Painter.drawFrame(g, canvas.gameEngine.sheet, canvas.gameEngine.sprites, canvas.gameEngine.frames, 4, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - 20,
                            0);
                    g.setColor(0xffffff);
                    DialogBox.drawString(g, "没有物品选择", GameConfig.screenWidth >> 1, 130, 0x11);
                } else {
                    drawItemList(g);
                }
                if (step > 0) {
                    Painter.drawImageAt(g, canvas.gameEngine.mapRows[2], 120, GameConfig.screenHeight / 4, 0x11);
                    Painter.drawImageAt(g, canvas.gameEngine.mapRows[3], 90, GameConfig.screenHeight / 4 + 32, 0x11);
                    Painter.drawImageAt(g, canvas.gameEngine.mapRows[4], 72, GameConfig.screenHeight / 4 + 54, 0x11);
                    Painter.drawImageMirrored(g, canvas.gameEngine.mapRows[4], 160, GameConfig.screenHeight / 4 + 54, 0x11);
                    g.setColor(0x16599C);
                    DialogBox.drawString(g, canvas.gameEngine.tileYBase + " 个", 120, 130, 0x11);
                    // Sale value uses integer division after multiplying: 3 of an item priced 300
                    // gives 900 / 4 = 225, and 1 priced 72 gives 18.
                    Painter.drawNumber(g, Assets.fonts[0], 0, String.valueOf(prices[itemType][((int[])canvas.gameEngine.itemLists[itemType].elementAt(canvas.gameEngine.memberIndex))[0]] * canvas.gameEngine.tileYBase / 4), 128, 112, 1);
                }
                if (step == 2) {
                    Painter.drawFrame(g, canvas.gameEngine.sheet, canvas.gameEngine.sprites, canvas.gameEngine.frames, 3, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - 20,
                            0);
                    g.setColor(0xffffff);
                    DialogBox.drawString(g, "确定要卖吗?", GameConfig.screenWidth >> 1, GameConfig.screenHeight / 2 - 30, 0x11);
                }
                canvas.gameEngine.drawOverlay(g, 0);
                break;
            }
            case 42: {    // 选择装备&使用
                g.setColor(0x72F0FF);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                        canvas.gameEngine.frameHeight, 0, 120, 160, 0);
                Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth,
                        canvas.gameEngine.frameHeight, 28, 120, 160, 0);
                // Same empty-list guard as the sell screen; this screen has no quantity popup,
                // because postUpdate loads only two images for it.
                if (canvas.gameEngine.itemLists[itemType].size() <= 0) {    // 没有物品
                    Painter.drawFrame(g, canvas.gameEngine.sheet, canvas.gameEngine.sprites, canvas.gameEngine.frames, 4, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - 20,
                            0);
                    g.setColor(0xffffff);
                    DialogBox.drawString(g, "没有物品选择", GameConfig.screenWidth >> 1, 130, 0x11);
                } else {
                    drawItemList(g);
                }
                canvas.gameEngine.drawOverlay(g, 0);
                break;
            }
        }



        // 画持有的金钱
        if (canvas != null && canvas.gameEngine != null) {
            // The clip limits the menu sheet, drawn at an offset, to a 26×19 window beside the
            // money figure. The full-screen clip must be restored before the number is drawn, or
            // the number would be clipped too.
            g.setClip(84, GameConfig.screenHeight - DialogBox.lineBase - 6, 26, 19);
            Painter.drawImageAt(g, canvas.gameEngine.images[0], 25, GameConfig.screenHeight
                    - DialogBox.lineBase - 6 - 164, 0x14);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // gameEngine.money is the money that buying deducts and selling adds.
            Painter.drawNumber(g, Assets.fonts[0], 0, String.valueOf(canvas.gameEngine.money), 120, GameConfig.screenHeight - DialogBox.lineBase - 5, 1);
        }
    }

    /**
     * Runs once per state entry: only while this scene is current and transitioning is false. It
     * resets both cursors, loads the state's images into gameEngine fields and sets transitioning,
     * which lets paint and update run.
     */
    public final void postUpdate() {
        if (canvas.currentScreen == this && !canvas.transitioning) {
            canvas.gameEngine.memberIndex = 0;
            canvas.gameEngine.cursor = 0;
            switch (canvas.state) {
                case 39:
                    // The menu sheet is stored in images[0] and is not reloaded by states 40
                    // and 41, so those states rely on having been entered from state 39.
                    canvas.gameEngine.images = new Image[1];
                    canvas.gameEngine.images[0] = Painter.loader.loadImage("/img/ui/menu.kng");
                    canvas.gameEngine.loadMenuFrames();
                    canvas.transitioning = true;
                    break;
                case 40:
                case 41:
                    // 加载物品图标，包括可选物品列表图标和当前物品的图标
                    canvas.gameEngine.mapRows = new Image[5];
                    if (itemType == 0) {
                        canvas.gameEngine.mapRows[0] = Painter.loader.loadImage("/img/item/item.kng"); // 道具图标
                    } else if (itemType == 1) {
                        canvas.gameEngine.mapRows[0] = Painter.loader.loadImage("/img/datum/datum.kng"); // 资料图标
                    } else if (itemType == 4 || itemType == 2) {
                        canvas.gameEngine.mapRows[0] = Painter.loader.loadImage("/img/equip/equip.kng"); // 装备图标
                    }
                    canvas.gameEngine.mapRows[1] = Painter.loader.loadImage("/img/gamemenu/select.kng"); // 勾选图标
                    for (int i = 0; i < 3; i++) {
                        // 弹出称重按键框
                        canvas.gameEngine.mapRows[i + 2] = Painter.loader.loadImage("/img/buy/0" + i + ".kng");
                    }
                    canvas.gameEngine.memberIndex = 0;    // 刚进来默认选择第一个物品
                    // Rebuilds the detail box now that the cursor is back at 0 and the state is 40
                    // or 41, so it describes the first item.
                    refreshDetail();
                    canvas.transitioning = true;
                    break;
                case 42:
                    // 加载物品图标，包括可选物品列表图标和当前物品的图标
                    canvas.gameEngine.mapRows = new Image[2];
                    if (itemType == 0) {
                        canvas.gameEngine.mapRows[0] = Painter.loader.loadImage("/img/item/item.kng");    // 道具图标
                    } else if (itemType == 1) {
                        canvas.gameEngine.mapRows[0] = Painter.loader.loadImage("/img/datum/datum.kng"); // 资料图标
                    } else if (itemType == 4) {
                        canvas.gameEngine.mapRows[0] = Painter.loader.loadImage("/img/equip/equip.kng");    // 装备图标
                    }
                    canvas.gameEngine.mapRows[1] = Painter.loader.loadImage("/img/gamemenu/select.kng");    // 勾选图标
                    refreshDetail();
                    canvas.transitioning = true;
                    break;
            }
        }
    }

    /**
     * Handles the one key stored in heldKey for the current state, then clears it, so each press
     * acts once. States change by setting canvas.state and clearing transitioning, leaving image
     * loading to postUpdate.
     */
    public final void update() {
        if (!canvas.transitioning) {
            return;
        }
        switch (canvas.state) {
            case 39: {
                if (GameCanvas.isUpKey(heldKey)) {
                    // The post-decrement test wraps the three-row menu: at row 0, up gives 2; at
                    // row 2, down gives 0.
                    if (canvas.gameEngine.cursor-- == 0) {
                        canvas.gameEngine.cursor = 2;
                    }
                } else if (GameCanvas.isDownKey(heldKey)) {
                    if (canvas.gameEngine.cursor++ == 2) {
                        canvas.gameEngine.cursor = 0;
                    }
                } else if (GameCanvas.isRightSoftKey(heldKey)) {
                    // Leaving for state 11 reloads the face images and drops the item icons held
                    // in mapRows.
                    canvas.setState(11);
                    canvas.transitioning = true;
                    canvas.gameEngine.resetMenu();
                    canvas.gameEngine.mapRows = null;
                } else if (GameCanvas.isOkKey(heldKey)) {
                    if (canvas.gameEngine.cursor == 0) {
                        canvas.state = 40;    // 切换窗口到买东西
                        canvas.transitioning = false;
                        // 根据选择值设置买物品种类
                        if (menuIndex == 0) {
                            itemType = 0; // 道具
                        } else if (menuIndex == 1 || menuIndex == 2) {
                            itemType = 2; // 装备
                        } else if (menuIndex == 3) {
                            itemType = 1;
                        } // 资料
                    } else if (canvas.gameEngine.cursor == 1) {
                        canvas.state = 41;    // 切换窗口到卖东西
                        canvas.transitioning = false;
                        // 根据选择值设置卖物品种类
                        if (menuIndex == 0) {
                            itemType = 0; // 道具
                        } else if (menuIndex == 1 || menuIndex == 2) {
                            itemType = 2; // 装备
                        } else if (menuIndex == 3) {
                            itemType = 1;
                        } // 资料
                    } else if (canvas.gameEngine.cursor == 2) {
                        canvas.setState(11);
                        canvas.transitioning = true;
                        canvas.gameEngine.resetMenu();
                        canvas.gameEngine.mapRows = null;
                    }
                }
                break;
            }
            case 40:    // 买货&称重量
                // In state 40, max2 of 99 lets the buy quantity run from 1 to 99 whatever stock is
                // on show.
                moveCursor(itemIds[menuIndex].length, 99);

                // The right soft key is ignored while a message dialog is open; there, only OK
                // acts, and it closes the dialog.
                if (GameCanvas.isRightSoftKey(heldKey) && canvas.spriteManager.text == null) {
                    // 在选择物品阶段则离开商店，否则返回上一步
                    if (step == 0) {
                        canvas.setState(11);
                        canvas.transitioning = true;
                        canvas.gameEngine.resetMenu();
                        canvas.gameEngine.mapRows = null;
                    } else {
                        step--;
                    }
                } else if (GameCanvas.isOkKey(heldKey)) {
                    if (canvas.spriteManager.text != null) {
                        canvas.spriteManager.text = null;
                        break;
                    }
                    // 选择物品 -> 选择数量 -> 确认购买
                    switch (step) {
                        case 0:
                            step = 1;
                            // The quantity restarts at 1 every time an item is picked.
                            canvas.gameEngine.tileYBase = 1;
                            break;
                        case 1:
                            step = 2;
                            break;
                        case 2: {
                            // 确认购买
                            if (canvas.gameEngine.money >= prices[itemType][itemIds[menuIndex][canvas.gameEngine.memberIndex]] * canvas.gameEngine.tileYBase) {
                                canvas.gameEngine.money -= prices[itemType][itemIds[menuIndex][canvas.gameEngine.memberIndex]] * canvas.gameEngine.tileYBase; // 消耗金钱
                                Painter.addItem(canvas.gameEngine.itemLists[itemType], itemIds[menuIndex][canvas.gameEngine.memberIndex], canvas.gameEngine.tileYBase);
                                canvas.spriteManager = new DialogBox(canvas, "谢谢爷赏脸,购买成功", true);
                                step = 0;
                            } else {
                                canvas.spriteManager = new DialogBox(canvas, "钱不够快滚,起什么哄", true);
                                step = 0;
                            }
                            break;
                        }
                    }
                }
                break;

            case 41:    // 卖货&称重量
                // Owned entries are int arrays whose element 0 is the item id and element 1 the
                // held count; that count becomes the sell quantity limit, so a player holding 4
                // can sell at most 4.
                if (canvas.gameEngine.itemLists[itemType].size() > 0) {
                    moveCursor(canvas.gameEngine.itemLists[itemType].size(), ((int[]) canvas.gameEngine.itemLists[itemType].elementAt(
                            canvas.gameEngine.memberIndex))[1]);
                }

                if (GameCanvas.isRightSoftKey(heldKey) && canvas.spriteManager.text == null) {
                    // 在选择物品阶段则离开商店，否则返回上一步
                    if (step == 0) {
                        canvas.setState(11);
                        canvas.transitioning = true;
                        canvas.gameEngine.resetMenu();
                        canvas.gameEngine.mapRows = null;
                    } else {
                        step--;
                    }
                } else if (GameCanvas.isOkKey(heldKey) && canvas.gameEngine.itemLists[itemType].size() > 0) {
                    if (canvas.spriteManager.text != null) {
                        canvas.spriteManager.text = null;
                        break;
                    }
                    // 选择物品 -> 选择数量 -> 确认出售
                    switch (step) {
                        case 0:
                            step = 1;
                            canvas.gameEngine.tileYBase = 1;
                            break;
                        case 1:
                            step = 2;
                            break;
                        case 2: {
                            // 确认出售
                            canvas.gameEngine.money += (prices[itemType][((int[]) canvas.gameEngine.itemLists[itemType].elementAt(canvas.gameEngine.memberIndex))[0]] * canvas.gameEngine.tileYBase / 4); // 加金钱
                            Painter.removeItem(canvas.gameEngine.itemLists[itemType], ((int[]) canvas.gameEngine.itemLists[itemType].elementAt(canvas.gameEngine.memberIndex))[0], canvas.gameEngine.tileYBase);
                            // The thank-you dialog appears only if something is left to sell.
                            if (canvas.gameEngine.itemLists[itemType].size() > 0) {
                                canvas.spriteManager = new DialogBox(canvas, "您很不情愿的卖了老底", true);
                            }
                            // Pulls the cursor back when removal shortened the list: with 4
                            // entries and the cursor on index 3, selling the whole stack leaves 3
                            // entries and moves the cursor to 2.
                            if (canvas.gameEngine.memberIndex > canvas.gameEngine.itemLists[itemType].size() - 1) {
                                canvas.gameEngine.memberIndex = (short) (canvas.gameEngine.itemLists[itemType].size() - 1);
                            }
                            refreshDetail();
                            step = 0;
                            break;
                        }
                    }
                }
                break;

            case 42:
                if (canvas.gameEngine.itemLists[itemType].size() > 0) {
                    // The quantity limit is 0 here because this screen never enters stage 1.
                    moveCursor(canvas.gameEngine.itemLists[itemType].size(), 0);
                }

                // Back returns to state 8 and refreshes the option screen, instead of leaving for
                // state 11 as the shop screens do.
                if (GameCanvas.isRightSoftKey(heldKey) && canvas.spriteManager.text == null) {
                    // 返回菜单
                    canvas.setState(8);
                    canvas.transitioning = true;
                    canvas.optionScreen.reset();
                } else if (GameCanvas.isOkKey(heldKey) && (canvas.gameEngine.itemLists[itemType].size() > 0 || canvas.spriteManager.text != null)) {
                    if (canvas.spriteManager.text != null) {
                        canvas.spriteManager.text = null;
                        break;
                    }
                    // 道具类回到菜单使用，其他提示到人物菜单装备
                    if (itemType == 0 && (((int[]) canvas.gameEngine.itemLists[itemType].elementAt(canvas.gameEngine.memberIndex))[0] != 4 && ((int[]) canvas.gameEngine.itemLists[itemType].elementAt(canvas.gameEngine.memberIndex))[0] != 5 && ((int[]) canvas.gameEngine.itemLists[itemType].elementAt(canvas.gameEngine.memberIndex))[0] != 6)) {
                        canvas.setState(8);
                        canvas.transitioning = true;
                        canvas.gameEngine.menuState = 11;
                        canvas.gameEngine.cursor = 0;
                        canvas.optionScreen.phase = 0;
                    } else {
                        canvas.spriteManager = new DialogBox(canvas, "请在\"人物\"菜单下装备", true);
                        break;
                    }
                }
                break;
        }
        // Resets the stored key so the same press is not handled again on the next step.
        heldKey = -100;
    }

    /**
     * update runs first, so a state change made by a key press has its images loaded by postUpdate
     * in the same step, before the next paint.
     */
    public final void step() {
        update();
        postUpdate();
    }

    // 画物品列表
    private final void drawItemList(Graphics g) {
        // Lays out the owned list for the current category in slotPositions order, with each
        // icon's count at the slot's top-right and the marker on the cursor slot. It then draws
        // the highlighted item's name and the detail box; callers invoke it only when the list is
        // non-empty.
        int size = canvas.gameEngine.itemLists[itemType].size();
        for (int i = 0; i < size; i++) {
            // 装备类通过图标索引表取图标
            if (itemType == 4 || itemType == 2) {
                Painter.drawRegion(g, canvas.gameEngine.mapRows[0], 27 * slotIcons[((int[]) canvas.gameEngine.itemLists[itemType].elementAt(i))[0]], 0, 27, 27, 0, slotPositions[i][0] - 1, slotPositions[i][1] + 1, 0x24);
            } else {
                Painter.drawRegion(g, canvas.gameEngine.mapRows[0], 27 * ((int[]) canvas.gameEngine.itemLists[itemType].elementAt(i))[0], 0, 27, 27, 0, slotPositions[i][0] - 1, slotPositions[i][1] + 1, 0x24);
            }
            // Two-digit counts start 6 px further left so they stay inside the slot: a count of 12
            // in slot 0 starts at x 33 instead of 39.
            if (((int[]) canvas.gameEngine.itemLists[itemType].elementAt(i))[1] >= 10) {
                Painter.drawNumber(g, Assets.fonts[1], 1, String.valueOf(((int[]) canvas.gameEngine.itemLists[itemType].elementAt(i))[1]), slotPositions[i][0] + 24 - 6, slotPositions[i][1], 4);
            } else {
                Painter.drawNumber(g, Assets.fonts[1], 1, String.valueOf(((int[]) canvas.gameEngine.itemLists[itemType].elementAt(i))[1]), slotPositions[i][0] + 24, slotPositions[i][1], 4);
            }
            if (i == canvas.gameEngine.memberIndex) {
                Painter.drawImageAt(g, canvas.gameEngine.mapRows[1], slotPositions[canvas.gameEngine.memberIndex][0] - 3, slotPositions[canvas.gameEngine.memberIndex][1] + 4, 0x24);
            }
        }


        // The owned equipment list (itemType 4) takes names from row 2, the same row the equipment
        // shop uses.
        if (itemType == 4) {
            // 画当前选择物品的中文名称
            Painter.drawText(g, GameConfig.itemGroupNames[2][((int[]) canvas.gameEngine.itemLists[itemType].elementAt(canvas.gameEngine.memberIndex))[0]], 120, GameConfig.screenHeight - 63, 0x20305B, 0x96E300, 1);
        } else {
            // 画当前选择物品的中文名称
            Painter.drawText(g, GameConfig.itemGroupNames[itemType][((int[]) canvas.gameEngine.itemLists[itemType].elementAt(canvas.gameEngine.memberIndex))[0]], 120, GameConfig.screenHeight - 63, 0x20305B, 0x96E300, 1);
        }
        detailPanel.drawText(g);
    }

    /**
     * 用户按方向键移动选择或改变数量
     *
     * @param max 物品数量
     * @param max2 可选数量的上限
     */
    private final void moveCursor(int max, int max2) {
        // In stage 0, left and right move through the list and wrap at the ends; up and down move
        // by six (one grid row) only while staying in range. In stage 1, left and right change the
        // quantity within 1 to max2. No arrow key acts while a dialog is open. With 10 items,
        // right on index 9 goes to 0, down from 2 goes to 8, and down from 5 stays, because 11 is
        // past 9.
        if (GameCanvas.isLeftKey(heldKey) && canvas.spriteManager.text == null) {
            if (step == 0) {
                if (canvas.gameEngine.memberIndex-- == 0) {
                    canvas.gameEngine.memberIndex = (short) (max - 1);
                }
            } else if (step == 1) {
                if (canvas.gameEngine.tileYBase != 1) {
                    canvas.gameEngine.tileYBase--;
                }
            }
        } else if (GameCanvas.isRightKey(heldKey) && canvas.spriteManager.text == null) {
            if (step == 0) {
                if (canvas.gameEngine.memberIndex++ == max - 1) {
                    canvas.gameEngine.memberIndex = 0;
                }
            } else if (step == 1) {
                if (canvas.gameEngine.tileYBase != max2) {
                    canvas.gameEngine.tileYBase++;
                }
            }
        } else if (GameCanvas.isUpKey(heldKey) && canvas.spriteManager.text == null) {
            if (step == 0 && canvas.gameEngine.memberIndex - 6 >= 0) {
                canvas.gameEngine.memberIndex -= 6;
            }
        } else if (GameCanvas.isDownKey(heldKey) && canvas.spriteManager.text == null) {
            if (step == 0 && canvas.gameEngine.memberIndex + 6 <= max - 1) {
                canvas.gameEngine.memberIndex += 6;
            }
        }
        // Runs after every key, moved or not, so the detail box always matches the cursor.
        refreshDetail();
    }

    /**
     * Rebuilds the description box at x 10, y 216, inset 10 px from each side. In state 40 the
     * text comes from the shop stock; in states 41 and 42 it comes from the owned entry under the
     * cursor. An empty owned list leaves the previous box in place.
     */
    public final void refreshDetail() {
        if (canvas.state == 40) { // 买货用
            detailPanel = new DialogBox(canvas, GameConfig.itemEffectTexts[itemType][itemIds[menuIndex][canvas.gameEngine.memberIndex]], true, 10, 216, GameConfig.screenWidth - 20, 0);
        } else if (canvas.state == 41 || canvas.state == 42) { // 卖货&装备用
            if (canvas.gameEngine.itemLists[itemType].size() > 0) {
                // Owned equipment reads effect texts from row 2, matching the name lookup in
                // drawItemList.
                if (itemType == 4) { // 装备类用
                    detailPanel = new DialogBox(canvas, GameConfig.itemEffectTexts[2][((int[]) canvas.gameEngine.itemLists[itemType].elementAt(canvas.gameEngine.memberIndex))[0]], true, 10, 216, GameConfig.screenWidth - 20, 0);
                } else {
                    detailPanel = new DialogBox(canvas, GameConfig.itemEffectTexts[itemType][((int[]) canvas.gameEngine.itemLists[itemType].elementAt(canvas.gameEngine.memberIndex))[0]], true, 10, 216, GameConfig.screenWidth - 20, 0);
                }
            }
        }
    }
}
