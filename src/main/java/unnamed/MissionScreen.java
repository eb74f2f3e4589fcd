/*
 * Shows a two-page mission log. State 43 shows the current story mission's title and description.
 * State 44 lists accepted branch quests from gameEngine.branchLists[5] three rows at a time, with
 * the selected quest's description below. The canvas transitioning flag acts as a loaded marker:
 * postUpdate runs while it is false, loads header images, sets the initial selection, builds the
 * DialogBox and then sets it, and only after that do paint and update act. Left or right swaps
 * pages, up and down walk the branch list with wraparound, and the right soft key leaves to a
 * screen chosen by variant.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameCanvas;
import main.GameConfig;
import main.GameScene;

public final class MissionScreen extends GameScene {

    /**
     * Selects where the screen returns to. 0 goes back to state 8 and expects images[0] to be
     * loaded already; 1 loads its own menu background and goes back to state 11.
     */
    public byte variant = 0;
    /**
     * Holds the description for the current page. It is rebuilt by createStoryDialog or
     * createBranchDialog whenever the page or the branch selection changes, and it is drawn by
     * paint.
     */
    private DialogBox dialog;
    /**
     * Story missions indexed by gameEngine.storyIndex, each a {title, description} pair. Row 0 is
     * an empty pair. Spans written as "<2...>" are passed to DialogBox unchanged.
     */
    private static String[][] storyTexts = new String[][] {
            new String[]{"", ""}, new String[] { "前往后山", "从杏花村<2西面>出去，到<2后山>砍柴" },
            new String[] { "砍柴", "到枯树前，<2按5键>砍下柴火" }, new String[] { "回家", "柴已经砍好，快<2回家>吧" },
            new String[] { "警讯", "韩湘子赶来说自己的家着火了，快回去看看吧" },
            new String[] { "法宝升级", "听从太上老君的指挥，<2穿过试炼地地图>，法宝升级后，就<2去花家>吧" },
            new String[] { "无能村长", "欺软怕硬的村长不肯主持公道，看来只能靠自己<2去找花无能>了" },
            new String[] { "收拾残局", "<2离开花无能家>，考虑今后该怎么办" },
            new String[] { "踏上征程", "为了赚到足够的钱重建家园，吕洞宾和韩湘子一起<2向杏花县进发>了" },
            new String[] { "逃出火坑", "没想到刚到杏花县就被关了起来，赶快想办法<2逃出去>吧" },
            new String[] { "追寻如仙", "如仙姑娘自己跑到了<2杏花县西的山洞>，快去追上她吧" },
            new String[] { "进洞寻宝", "何仙姑加入了队伍，前往<2山洞深处>寻找夜明珠吧" },
            new String[] { "前往菊花楼", "如花楼刚有了点起色，权无法就又来捣乱，去<2杏花县南的菊花楼>去教训一下他吧" },
            new String[] { "教训权无法", "在菊花楼前帮助了奇怪的要饭人，接下来就到<2菊花楼里>看看权无法在做什么吧" },
            new String[] { "前往小瓜村", "小瓜村出现了可疑的情况，跟何仙姑一起去小瓜村查看一下吧" },
            new String[] { "到达小瓜村",
                    "小瓜村被银矿山排放的毒水污染，村长希望吕洞宾能去<2村子西南的矿山>调查一下" },
            new String[] { "如仙的礼物", "拿到了何仙姑小时候留下来的物品，可以向<2小瓜村西南的银矿山>前进了" },
            new String[] { "探探风声", "听到路人的警告，吕洞宾决定自己孤身一人<2前往矿山内>探听一下消息" },
            new String[] { "逃出牢笼",
                    "吕洞宾在韩湘子和铁拐李的帮助下逃了出来，到<2矿山门口>去找银无命算账" },
            new String[] { "返回县城", "帮助小瓜村解决了问题，悄悄<2返回杏花县城>吧" },
            new String[] { "展览大会", "杏花县竟发现了曹操墓！去<2县城里>参观一下出土文物的展览吧" },
            new String[] { "前往曹操墓", "灾情严重，赶快<2到杏花县东南的古墓>去找县官权无天" },
            new String[] { "滥支冒用",
                    "权无天把朝廷救灾的钱办了曹操墓的展览，快<2到古墓里>去找他问个究竟吧" },
            new String[] { "东海扬波", "与太上老君对话，<2去蓬莱>追赶马上要成仙的权无天吧" },
            new String[] { "房子的复仇", "没想到花无能也来到了蓬莱，打败他花了不少时间，<2前面>还会有谁挡路呢？" },
            new String[] { "如花的复仇", "又遇到了权无法，看来这个贪官把他的七大姑八大姨都带来了,接下来......" },
            new String[] { "小瓜的复仇", "打败了银无命，<2南天门>已经近在眼前了" },
            new String[] { "蓬莱逍遥游", "恭喜您<2通关整个游戏>，请期待我们的后续作品" }};
    /**
     * Branch quests indexed by the id held in element 0 of each branchLists[5] entry, each a
     * {title, description} pair. There are 20 rows, so ids must stay within 0 to 19 or the lookups
     * in paint and createBranchDialog throw.
     */
    private static String[][] branchTexts = new String[][] {
            new String[] { "失踪惊魂", "村里的雷大叔一家三口都失踪了，赶快去<2村外>找找他们吧" },
            new String[] { "成名之路", "在<2去杏花县的路上>，帮村里的小凤仙妹妹找到<2缺祖德>，询问成名之路" },
            new String[] { "反恐需要", "跟随好事者一起去城门边" },
            new String[] { "相亲感言", "帮大妈进<2旁边的屋子>看看她女儿的相亲怎么样了" },
            new String[] { "疑难杂症", "到<2道具店>里看看是怎么医治听力不好的病人的" },
            new String[] { "不许涨价", "去<2杏花县西>找卖牛肉面的白大爷，问问他为什么不进城来卖牛肉面了" },
            new String[] { "还在吗？", "帮门卫问问奇怪的老大爷为什么总来纠缠不休" }, new String[] { "青天大老爷", "陪老人一同回杏花县里讨个公道" },
            new String[] { "小贩的感慨", "小女孩的母亲去买菜了，半天还没有回来，帮她到<2前面>的路上去看一下吧" },
            new String[] { "无公害爆炸", "为了找到银矿山爆炸污染水源的证据，需要到矿山内找到他们使用的<2炸药>" },
            new String[] { "素质不高", "进<2旁边的屋子里>查看“被逼疯”的老奶奶" }, new String[] { "遗言", "到<2旁边的屋子里>慰问病重的老爷爷" },
            new String[] { "灾民的荣誉", "<2过去>慰问并帮助正在哭泣的大嫂" },
            new String[] { "帮倒忙", "遇到一个奇怪的偷包子贼，<2以后注意打听他的消息吧>。" },
            new String[] { "衙门告状", "到了县城之后，帮大婶<2到杏花县南的衙门递交状纸吧>。" },
            new String[] { "肉包子", "拿了掌柜的钱，<2出如花楼>去买做包子的材料吧。" },
            new String[] { "父女寻药", "帮小妹妹去<2杏花县西北采人参>" },
            new String[] { "保卫瓜田", "准备好了之后，<2跟小瓜村长对话>,参加保卫瓜田的战斗" },
            new String[] { "寻药的结局", "快<2回杏花县北>把人参交给小妹妹吧。" },
            new String[] { "卖药的结局", "<2回杏花县北>向小妹妹回复吧。" } };

    /**
     * Only stores the canvas; images and the dialog do not exist until postUpdate runs.
     */
    public MissionScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Both pages draw the cyan background, menu frame 0 at (120,160), a dark panel, a second frame
     * and a header image. They differ in panel top and height, frame index (18 or 40) and header
     * image.
     */
    public final void paint(Graphics g) {
        if (!this.canvas.transitioning) {
            return;
        }
        switch (this.canvas.state) {
            case 43: {
                g.setColor(0x72f0ff);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                Painter.drawFrame(g, this.canvas.gameEngine.images[0], this.canvas.gameEngine.frameWidth,
                        this.canvas.gameEngine.frameHeight, 0, 120, 160, 0);
                g.setColor(0x226a8f);
                g.fillRect(30, 110, GameConfig.screenWidth - 60, 156);
                Painter.drawFrame(g, this.canvas.gameEngine.images[0], this.canvas.gameEngine.frameWidth,
                        this.canvas.gameEngine.frameHeight, 18, 120, 160, 0);
                Painter.drawImage(g, this.canvas.gameEngine.missionImages[0], 120, 31, 17);
                // The title reads the same storyIndex row whose description createStoryDialog
                // placed in the dialog.
                Painter.drawText(g, storyTexts[this.canvas.gameEngine.storyIndex][0], 120, 64, 0x20305b, 0x96e300,
                        1);
                this.dialog.drawText(g);
                break;
            }
            case 44: {
                g.setColor(0x72f0ff);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                Painter.drawFrame(g, this.canvas.gameEngine.images[0], this.canvas.gameEngine.frameWidth,
                        this.canvas.gameEngine.frameHeight, 0, 120, 160, 0);
                g.setColor(0x226a8f);
                g.fillRect(30, 132, GameConfig.screenWidth - 60, 134);
                Painter.drawFrame(g, this.canvas.gameEngine.images[0], this.canvas.gameEngine.frameWidth,
                        this.canvas.gameEngine.frameHeight, 40, 120, 160, 0);
                Painter.drawImage(g, this.canvas.gameEngine.missionImages[1], 120, 31, 17);
                // An empty list shows a fixed notice in place of rows and skips the dialog, which
                // holds empty text in that case anyway.
                if (this.canvas.gameEngine.branchLists[5].size() > 0) {
                    // each entry is {branch id, progress}; progress above 1 means completed
                    for (int i = (byte) this.canvas.gameEngine.listScroll; (i < (this.canvas.gameEngine.listScroll
                            + 3))
                            && (i < this.canvas.gameEngine.branchLists[5].size()); ++i) {
                        // Visible rows run from listScroll up to two past it and stop at the list
                        // end. Each row is 20 pixels below the one before, starting at y 60, so
                        // with listScroll 2, entry 3 is drawn at y 80.
                        byte id = (byte) ((int[]) this.canvas.gameEngine.branchLists[5].elementAt(i))[0];
                        byte flag = (byte) ((int[]) this.canvas.gameEngine.branchLists[5].elementAt(i))[1];
                        // The selected row goes through drawText with two colours, gray for
                        // completed quests and dark blue for open ones. Other rows use a plain
                        // single-colour string, gray when completed and black otherwise.
                        if (i == this.canvas.gameEngine.selectedIndex) {
                            if (flag >= 2) {
                                Painter.drawText(g, branchTexts[id][0] + "(已完成)", 120,
                                        60 + ((i - this.canvas.gameEngine.listScroll) * 20), 13092807, 7829367,
                                        1);
                            } else {
                                Painter.drawText(g, branchTexts[id][0], 120,
                                        60 + ((i - this.canvas.gameEngine.listScroll) * 20), 2109531, 9888512, 1);
                            }
                        } else if (flag >= 2) {
                            g.setColor(13092807);
                            DialogBox.drawString(g, branchTexts[id][0] + "(已完成)", 120,
                                    60 + ((i - this.canvas.gameEngine.listScroll) * 20), 17);
                        } else {
                            g.setColor(0);
                            DialogBox.drawString(g, branchTexts[id][0], 120,
                                    60 + ((i - this.canvas.gameEngine.listScroll) * 20), 17);
                        }
                    }
                    this.dialog.drawText(g);
                } else {
                    g.setColor(0);
                    DialogBox.drawString(g, "没有接到任何分支任务", 120, 180, 17);
                }
                break;
            }
        }
        // Drawn after either page's contents, so it sits on top of them.
        this.canvas.gameEngine.drawOverlay(g, 2);
    }

    public final void postUpdate() {
        // Loads at most once per visit: it returns when another screen is current or when loading
        // already finished and set transitioning.
        if ((this.canvas.currentScreen != this) || (this.canvas.transitioning)) {
            return;
        }
        // Every visit starts at the top of the list; the branch case below may move the selection
        // to the newest entry.
        this.canvas.gameEngine.listScroll
                = this.canvas.gameEngine.selectedIndex = 0;
        // Variant 1 has to load the menu background itself. Variant 0 relies on images[0] already
        // being loaded.
        if (this.variant == 1) {
            this.canvas.gameEngine.images
                    = new Image[1];
            this.canvas.gameEngine.images[0] = Painter.loader.loadImage("/img/ui/menu.kng");
            this.canvas.gameEngine.loadMenuFrames();
        }
        // Both header images are loaded whichever page opens first, because left and right later
        // switch pages without reloading.
        this.canvas.gameEngine.missionImages = new Image[2];
        this.canvas.gameEngine.missionImages[0] = Painter.loader.loadImage("/img/mission/0.kng");
        this.canvas.gameEngine.missionImages[1] = Painter.loader.loadImage("/img/mission/1.kng");
        if (this.canvas.state == 43) {
            createStoryDialog();
        } else {
            // Opens the branch page on the newest entry, with the window scrolled so that entry is
            // the bottom visible row. For example, with 5 entries, selectedIndex is 4 and
            // listScroll is 2.
            if (this.canvas.gameEngine.branchLists[5].size() > 0) {
                this.canvas.gameEngine.selectedIndex
                        = (byte) (this.canvas.gameEngine.branchLists[5].size() - 1);
                this.canvas.gameEngine.listScroll = (byte) (this.canvas.gameEngine.branchLists[5].size() < 3 ? 0
                        : (this.canvas.gameEngine.branchLists[5].size() - 3));
            }
            createBranchDialog();
        }
        // Marks loading as done, which enables paint and update and stops this method from loading
        // again.
        this.canvas.transitioning = true;
    }

    /**
     * Handles one key per call, read from heldKey. The right soft key is checked first, so leaving
     * takes priority over every other key.
     */
    public final void update() {
        if (!this.canvas.transitioning) {
            return;
        }
        if (GameCanvas.isRightSoftKey(this.heldKey)) {
            // Variant 0 hands back to state 8 and resets the option screen. Variant 1 hands back
            // to state 11, resets the menu and drops this screen's reference to missionImages.
            if (this.variant == 0) {
                this.canvas.setState(8);
                this.canvas.transitioning = true;
                this.canvas.optionScreen.reset();
            } else {
                this.canvas.setState(11);
                this.canvas.transitioning = true;
                this.canvas.gameEngine.resetMenu();
                this.canvas.gameEngine.missionImages = null;
            }
        } else if (!GameCanvas.isLeftKey(this.heldKey) && !GameCanvas.isRightKey(this.heldKey)) {
            // Up and down only act on the branch page when it has at least one entry; on the story
            // page they are consumed with no effect.
            if (GameCanvas.isUpKey(this.heldKey)) {
                if ((this.canvas.state == 44)
                        && (this.canvas.gameEngine.branchLists[5].size() > 0)) {
                    if (this.canvas.gameEngine.selectedIndex != 0) {
                        this.canvas.gameEngine.selectedIndex--;
                    } else {
                        // Moving up from the first entry wraps to the last and scrolls so it is
                        // the bottom row. With 5 entries this gives selectedIndex 4 and listScroll
                        // 2.
                        this.canvas.gameEngine.selectedIndex = (byte) (this.canvas.gameEngine.branchLists[5].size() - 1);
                        this.canvas.gameEngine.listScroll = (byte) (this.canvas.gameEngine.branchLists[5].size() < 3
                                ? 0
                                : (this.canvas.gameEngine.branchLists[5].size() - 3));
                    }
                    // Moving up past the top visible row scrolls by one, so the selection becomes
                    // the new top row.
                    if (this.canvas.gameEngine.selectedIndex < this.canvas.gameEngine.listScroll) {
                        this.canvas.gameEngine.listScroll = this.canvas.gameEngine.selectedIndex;
                    }
                    createBranchDialog();
                }
            } else if (GameCanvas.isDownKey(this.heldKey)) {
                if ((this.canvas.state == 44)
                        && (this.canvas.gameEngine.branchLists[5].size() > 0)) {
                    if (this.canvas.gameEngine.selectedIndex != this.canvas.gameEngine.branchLists[5].size() - 1) {
                        this.canvas.gameEngine.selectedIndex++;
                    } else {
                        // Moving down from the last entry wraps to the first and scrolls back to
                        // the top.
                        this.canvas.gameEngine.listScroll = 0;
                        this.canvas.gameEngine.selectedIndex = 0;
                    }
                    // This scrolls so the selected row becomes the bottom of the 3-row window. For
                    // example, with listScroll 0 and selectedIndex 3, listScroll becomes 1.
                    if (this.canvas.gameEngine.selectedIndex >= (3 + this.canvas.gameEngine.listScroll)) {
                        this.canvas.gameEngine.listScroll = (short) ((this.canvas.gameEngine.selectedIndex
                                - 3) + 1);
                    }
                    createBranchDialog();
                }
            }
        } else if (this.canvas.state != 43) {
            // Any left or right key flips between the pages. Going to the story page rebuilds the
            // story text; going to the branch page keeps the current selectedIndex and listScroll.
            this.canvas.state = 43;
            createStoryDialog();
        } else {
            this.canvas.state = 44;
            createBranchDialog();
        }
        // Clears the key to -100 so the same press is not handled again on the next call.
        this.heldKey = -100;
    }

    /**
     * Runs update before postUpdate. On the first tick update returns early and postUpdate loads,
     * so input is handled from the next tick on.
     */
    public final void step() {
        this.update();
        this.postUpdate();
    }

    /**
     * Builds the box for the storyIndex description, using 100 where the branch box uses 135, to
     * match the story panel that starts higher.
     */
    private void createStoryDialog() {
        this.dialog = new DialogBox(this.canvas, storyTexts[this.canvas.gameEngine.storyIndex][1],
                true, 14, 100, GameConfig.screenWidth - 30, 0);
    }

    private void createBranchDialog() {
        // With no branches an empty DialogBox is still created, so dialog is never null and never
        // keeps a description from the other page.
        if (this.canvas.gameEngine.branchLists[5].size() == 0) {
            this.dialog = new DialogBox(this.canvas, "", true, 14, 135, GameConfig.screenWidth - 30, 0);
            return;
        }
        // Looks up the description through the id of the entry at selectedIndex, so selectedIndex
        // must be a valid list index here; postUpdate and the up/down handling keep it within 0 to
        // size-1.
        this.dialog = new DialogBox(this.canvas,
                branchTexts[((int[]) this.canvas.gameEngine.branchLists[5]
                .elementAt(this.canvas.gameEngine.selectedIndex))[0]][1], true, 14, 135, GameConfig.screenWidth - 30,
                0);
    }
}
