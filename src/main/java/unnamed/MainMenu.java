/*
 * Runs the title sequence as a GameScene driven by canvas.state: a black intro (0), a stepped
 * loading screen with a progress bar (1), a save check that picks the next state (2), loading of
 * six menu images (5), and the animated menu (3). postUpdate acts only while canvas.transitioning
 * is false and update only while it is true, so that flag passes control between loading and key
 * input. loadStep is shared: it first counts load steps, then counts intro animation frames in
 * drawMenu up to 19, and update ignores keys until it reaches 19. From the menu the player can
 * start or continue a game, page through help or about text built by splitText, toggle sound, or
 * confirm quitting on a logo screen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Assets;
import main.GameCanvas;
import main.GameConfig;
import main.GameMIDlet;
import main.GameScene;
import main.SaveStore;

public final class MainMenu extends GameScene 
{
	/**
	 * The OK handler matches the selected label by its text, so a changed label needs the same
	 * change in its equals check. Array order sets the selection index; index 1 is the item drawn
	 * greyed while hasSave is true.
	 */
	private static final String[] menuItems = {
		"新 游 戏", "继续游戏", "更多游戏",
		"声    音", "游戏帮助", "游戏关于", "退出游戏"
	};

	/**
	 * -1 means the menu is showing. Any other value means a text page is open, and drawMenu also
	 * uses this value as that page's background colour.
	 */
	public int action = -1;
	public StringBuffer[] helpLines;
	/**
	 * Rows of text per help or about page. Three line heights are reserved for margins and the
	 * page indicator.
	 */
	public int linesPerPage = GameConfig.screenHeight / DialogBox.lineBase - 3;
	private int pageIndex;
	public int pageCount;

	/**
	 * Starts at -1 because postUpdate calls advanceLoad, which increments it, before any load step
	 * runs. advanceLoad sets it back to 0 at the end of loading, and drawMenu then reuses it as an
	 * animation frame counter.
	 */
	public byte loadStep = -1;
	private byte loadTotal = 0;

	private boolean blinkOn = false;
	/**
	 * Set to true when the save read in step returns -1 in its first byte. In that case "新 游 戏"
	 * starts at once without asking, and "继续游戏" does nothing.
	 */
	public boolean hasSave = true;

	private SaveStore saveStore;
	/**
	 * While true, left and right toggle GameConfig.debugMode instead of moving the selection, and
	 * drawMenu shows the on/off label in place of the item.
	 */
	private boolean editingOption = false;

	private int holdFrames = 2;//显示多少帧
	private int fadeFrames = 2;//动画帧
	private int frameCount = 0;//当前帧
	/**
	 * While set, update reacts only to keys -6 and -7, and paint skips overlays 1 and 0.
	 */
	private boolean showingLogo;//是否显示logo
	private String[] dialogText = {
		"确认是否退出游戏？"
	};

	private Image logoImage;

	private int screenWidth = GameConfig.screenWidth;
	private int screenHeight = GameConfig.screenHeight;

	/**
	 * The SaveStore is bound to the same canvas that the menu drives.
	 */
	public MainMenu(GameCanvas canvas) 
	{
		this.canvas = canvas;
		this.saveStore = new SaveStore(canvas);
	}
	//进度条
	public static void drawProgressBar(Graphics g, int current, int total, int x, int y) 
	{
		// With a zero total nothing is drawn, which is the case on the first state-1 frame before
		// advanceLoad sets loadTotal.
		if (total > 0) 
		{
			y -= 28;
			// The bar has a margin of one ninth of the screen width on each side. For example, a
			// width of 240 gives 240 - (26 << 1) = 188.
			int width = GameConfig.screenWidth - (GameConfig.screenWidth / 9 << 1);
			// Scaling by 100 before dividing by total keeps precision in integer maths. With width
			// 188, total 8 and current 4: 18800 / 8 = 2350, and 2350 * 4 / 100 = 94, which is half
			// the bar.
			int percentage = 100 * width;
			percentage = percentage / total;
			percentage = percentage * current / 100;
			g.setColor(17495);
			g.fillRect(x , y + 12, width, 5);
			g.setColor(7077875);
			g.fillRect(x, y + 12, percentage, 5);
		}
	}

	public final void postUpdate() 
	{
		// Does nothing while another screen is current or while update owns input, so a load step
		// runs at most once per call.
		if (this.canvas.currentScreen != this || this.canvas.transitioning) 
		{
			return;
		}

		// Each pass that gets past the guard sets the default highlight: the first item when
		// hasSave is true, otherwise "继续游戏".
		if (this.hasSave) 
		{
			this.canvas.gameEngine.selection = 0;
		} 
		else 
		{
			this.canvas.gameEngine.selection = 1;
		}

		this.canvas.gameEngine.frameCounter = 0;
		// Set before the switch; advanceLoad clears it again, so the next postUpdate call runs the
		// next load step.
		this.canvas.transitioning = true;

		switch (this.canvas.state) 
		{
			case 1:
				this.advanceLoad();
				break;
			case 5:
				// Cleared while the six images load, then set once state 3 is reached, so from
				// then on postUpdate returns early and update takes key input.
				this.canvas.transitioning = false;

				this.canvas.gameEngine.images = new Image[6];
				for (int i = 0; i < 6; i++) 
				{
					this.canvas.gameEngine.images[i] = Painter.loader
					.loadImage("/img/menu/" + i + ".kng");
				}

				this.canvas.state = 3;
				this.canvas.transitioning = true;
				break;
		}
	}

	public final void paint(Graphics g) 
	{
		switch (this.canvas.state) 
		{
			case 0:
				// With holdFrames and fadeFrames both 2, frames 0 to 3 draw black and increment
				// frameCount. The frame that sees 4 switches to state 1 without drawing.
				if (this.frameCount != 0 && this.frameCount != this.fadeFrames && this.frameCount == this.holdFrames + this.fadeFrames)
				{
					this.canvas.setState(1);
					break;
				}
				g.setColor(0);
				g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				this.frameCount++;
				break;
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				System.out.println("loadStep===" + this.loadStep);
				// The bar shows how far advanceLoad has moved through its loadTotal steps.
				drawProgressBar(g, this.loadStep, this.loadTotal, GameConfig.screenWidth / 9,GameConfig.screenHeight - 10);
				break;
			case 3:
				this.drawMenu(g);
				break;
			case 5:
				g.setColor(0);
				g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				break;
		}
		// Overlay 1 is drawn on the plain menu, 2 over a text page, and 0 while a dialog or sound
		// editing is open. The logo screen gets overlay 1 or 0 suppressed.
		if (this.action == -1 && this.canvas.spriteManager.text == null && !this.editingOption) 
		{
			if(!showingLogo){
				this.canvas.gameEngine.drawOverlay(g, 1);
			}
		} 
		else 
		{
			if(action != -1){
				this.canvas.gameEngine.drawOverlay(g, 2);
			}else{
				if(!showingLogo){
					this.canvas.gameEngine.drawOverlay(g, 0);
				}
			}
		}
	}

	public final void step() 
	{
		super.step();

		switch (this.canvas.state) 
		{
			case 2:
				// GameConfig.debugMode is the flag the sound option toggles: true plays track 0
				// and false stops music.
				GameConfig.debugMode = Options.defaultDebugMode;

				this.canvas.music.playMusic(0);

				this.saveStore.record(2, null, 0);
				byte[] result2 = this.saveStore.record(
						2, null, 1);

				this.saveStore.record(0, null,
						4);
				// Any first byte other than -1 leads to the menu image load (state 5) with "继续游戏"
				// preselected. A value of -1 goes straight to state 14.
				if (result2[0] != -1)
				{
					this.canvas.setState(5);
					this.hasSave = false;
					this.canvas.gameEngine.selection = 1;
				}
				else
				{
					this.canvas.setState(14);
					this.hasSave = true;
				}
				break;
		}
	}

	public final void update() 
	{
		if (this.canvas.transitioning) 
		{
			switch (this.canvas.state) 
			{
				case 3:
					// Keys are ignored until the intro animation in drawMenu has pushed loadStep
					// to 19.
					if (this.loadStep >= 19) 
					{
						if(this.showingLogo)
						{
							// 退出确认画面
							if (this.heldKey == -6) 
							{
								// On the quit confirmation, -6 ends the application and -7 returns
								// to the menu.
								GameMIDlet.getInstance().destroyApp(true);
							}
							else if(this.heldKey == -7)
							{
								this.showingLogo = false;
							}
						}
						else
						{
							if (this.action != -1)
							{
								// 翻页
								if (canvas.isRightKey(this.heldKey))
								{
									// Paging is clamped to 0 through pageCount - 1, so it does not
									// wrap.
									this.pageIndex++;
									if (this.pageIndex > (this.pageCount - 1))
									{
										this.pageIndex = this.pageCount - 1;
									}
								} 
								else if (canvas.isLeftKey(this.heldKey)) 
								{
									this.pageIndex--;
									if (this.pageIndex < 0)
									{
										this.pageIndex = 0;
									}
								} 
								else if (canvas.isRightSoftKey(this.heldKey))
								{
									// When action holds 5822194, closing the page also switches to
									// screen 3 and state 8.
									if (this.action == 5822194) 
									{
										this.canvas.setScreen(3);
										this.canvas.state = 8;
									}

									// Closing a page clears helpLines and resets to page 0, so the
									// next page opens at its start.
									this.action = -1;
									this.pageIndex = 0;
									this.helpLines = null;
								}
							}
							else if (canvas.isLeftKey(this.heldKey)
									&& this.canvas.spriteManager.text == null) 
							{
								// Either direction flips the sound flag, so left and right behave
								// the same while editing.
								if (this.editingOption) 
								{
									if (GameConfig.debugMode)
									 {
										GameConfig.debugMode = false;
									} 
									else 
									{
										GameConfig.debugMode = true;
									}
								} 
								else if (this.canvas.gameEngine.selection-- == 0) 
								{
									// The post-decrement compares the old value, so leaving index
									// 0 wraps to the last item, 6. For example, 0 becomes -1 and
									// is then overwritten with 6.
									this.canvas.gameEngine.selection = (byte) (MainMenu.menuItems.length-1);
								}
							} 
							else if (canvas.isRightKey(this.heldKey)
									&& this.canvas.spriteManager.text == null) 
							{
								if (this.editingOption) 
								{
									if (GameConfig.debugMode)
									{
										GameConfig.debugMode = false;
									}
									else
									{
										GameConfig.debugMode = true;
									}
								} 
								else if (this.canvas.gameEngine.selection++ == MainMenu.menuItems.length-1) 
								{
									// Likewise, moving right from index 6 wraps back to 0.
									this.canvas.gameEngine.selection = 0;
								}
							} 
							else if (canvas.isOkKey(this.heldKey)) 
							{
								if (menuItems[this.canvas.gameEngine.selection].equals("新 游 戏")) 
								{
									// Runs when a confirmation dialog is up and Painter.textReady
									// is set. The dialog comes from the else branch below, so the
									// second OK press on "新 游 戏" confirms: it resets the game,
									// writes records in mode 3 and enters state 14.
									if (this.canvas.spriteManager.text != null && Painter.textReady) 
									{
										this.canvas.spriteManager.text = null;
										this.canvas.resetGame();
										this.canvas.setState(14);
										this.hasSave = true;

										this.saveStore.record(
												2,
												null, 3);
										this.saveStore.sharedRecord(
												1,
												null, 3);

										this.canvas.gameEngine.selection = 0; 
										this.canvas.gameEngine.subState = 0;
									}
									else if (this.hasSave) 
									{
										// When no save was found, it sets the gameScreen mode and
										// warp fields, enters state 18 and drops the menu images.
										this.canvas.gameScreen.mode = 2;
										// 弹出框坐标设定
										this.canvas.gameScreen.warpMap = 14;
										this.canvas.gameScreen.warpX = 3;
										// 弹出框大小
										this.canvas.gameScreen.warpY = 7;
										this.canvas.gameScreen.warpDir = 3;
										this.canvas.setState(18);
										this.canvas.gameEngine.images = null;
									}
									else 
									{
										// 弹出确认框
										this.canvas.spriteManager = new DialogBox(this.canvas, "是否要删除旧的存档?",true);
									}
								}
								else if (this.menuItems[this.canvas.gameEngine.selection].equals("继续游戏"))
								{
									// Acts only when the save read succeeded, that is, when
									// hasSave is false.
									if (!hasSave) 
									{
										this.canvas.setState(15);
										this.canvas.gameEngine.images = null;

										this.canvas.gameEngine.selection = 0; 
										this.canvas.gameEngine.subState = 0;
									}
								} 
								else if (this.menuItems[this.canvas.gameEngine.selection].equals("更多游戏")) 
								{
									GameMIDlet.getInstance().wap();
								}
								else if (this.menuItems[this.canvas.gameEngine.selection].equals("游戏帮助")) 
								{
									// 显示帮助
									this.action = 5822193;
									// Each "#n" marker starts a new line, and the text wraps to 20
									// pixels less than the screen width.
									this.helpLines = MainMenu
											.splitText(
														"帮助" + "#n凡人吕洞宾踏上了修炼成仙的搞笑旅程"
																+ "#n按键提示" + "#n2468键或导航键控制移动"
																+ "#n0键查看小地图" + "#n1、3键查看主线支线任务"
																+ "#n7键使用驾鹤飞行(需要条件)"
																+ "#n9键更换队长 "
																+ "#n5键对话 "
																+ "#n左键查看人物详细信息及主菜单",
																GameConfig.screenWidth - 20);
									// This is a ceiling division. For example, 11 lines with 9 per
									// page gives 11 / 9 + 1 = 2 pages.
									this.pageCount = this.helpLines.length
											/ this.linesPerPage
											+ (this.helpLines.length
													% this.linesPerPage == 0 ? 0 : 1);
								} 
								else if (this.menuItems[this.canvas.gameEngine.selection].equals("游戏关于")) 
								{
									this.action = 5822193;
									this.helpLines = MainMenu
											.splitText(
														"关于"
																+ "#n青木数码工作室为爆笑八仙2(青木)游戏的软件著作权人。青木数码工作室授权蓝川网络工作室在中国大陆从事本游戏的商业运营。蓝川网络工作室同时负责处理本游戏运营的相关客户服务及技术支持。"
																+ "#n客服邮箱：" + "#nservice@publisher.example"
																+ "#n客服电话：" + "#n000-0000000",
																GameConfig.screenWidth - 20);
									this.pageCount = this.helpLines.length
											/ this.linesPerPage
											+ (this.helpLines.length
													% this.linesPerPage == 0 ? 0 : 1);
								} 
								else if (this.menuItems[this.canvas.gameEngine.selection].equals("声    音"))
								{
									//设置音乐
									if (this.editingOption) 
									{
										// The second OK press leaves editing and applies the
										// chosen setting at once by starting or stopping music.
										this.editingOption = false;
										if (GameConfig.debugMode){
											this.canvas.music.playMusic(0);
										}else {
											this.canvas.music.stopMusic();
										}
									} 
									else 
									{
										this.editingOption = true;
									}
								} 
								else if (this.menuItems[this.canvas.gameEngine.selection].equals("退出游戏")) 
								{
									// Switches to the logo confirmation screen. From then on
									// update only checks keys -6 and -7 until -7 clears
									// showingLogo.
									this.showLogo();

									if (this.canvas.spriteManager.text != null && Painter.textReady) 
									{
										this.canvas.spriteManager.text = null;
										if (this.hasSave)
										{
											this.saveStore.record(
																				2,
																				null, 3);
											this.saveStore.sharedRecord(
																				1,
																				null, 3);
										}

										this.showLogo();
									}
								}
							}
							else if (canvas.isRightSoftKey(this.heldKey))
							{
								// Order of priority: an open dialog closes first, then sound
								// editing ends and the setting is applied.
								if (this.canvas.spriteManager.text != null) 
								{
									this.canvas.spriteManager.text = null;
								} 
								else if (this.action != -1) 
								{
									this.action = -1;
									this.canvas.spriteManager.showPrompt = true;
								}
								else if (this.editingOption) 
								{
									this.editingOption = false;
									if (GameConfig.debugMode){
										this.canvas.music.playMusic(0);
									}else {
										this.canvas.music.stopMusic();
									}
								}
							}
						}
						// Consumes the key, so a held key acts only once until heldKey is set
						// again.
						this.heldKey = -100;
					}
					break;
			}
		}
	}

	public final void advanceLoad() 
	{
		this.canvas.transitioning = false;

		// There are eight steps, but only steps 0 to 2 load anything. Steps 3 to 7 only move the
		// progress bar.
		this.loadTotal = 8;

		if (this.loadStep == 0) 
		{
			this.canvas.gameEngine.init();
		} 
		else if (this.loadStep == 1) 
		{
			this.canvas.gameEngine.sysButton = Painter.loader.loadImages("/img/ui/sysbutton", 2);
		}
		else if (this.loadStep == 2)
		{
			Assets.fonts = Painter.loader.loadImages("/img/num/", 3);
		} 
		else if (this.loadStep == 8) 
		{
			// Step 8 sets loadStep to -1, and the increment below then makes it 0, ready for
			// drawMenu to count intro frames. State 2 hands over to step for the save check.
			this.loadStep = -1;
			this.canvas.state = 2;
		}

		this.loadStep++;
	}

	private final void drawMenu(Graphics g) 
	{
		// The quit confirmation replaces the whole menu, and its prompt lines are centred
		// vertically around mid-screen.
		if(showingLogo)
		{
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.drawImage(logoImage, 0,0,20);
			
			g.setColor(0x00ffffff);
            for(int i = 0; i < dialogText.length; i++)
            {//文字
                // Anchor 17 is TOP|HCENTER. Each line is lineBase + 2 pixels below the previous
                // one.
                g.drawString(dialogText[i], GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - dialogText.length * DialogBox.lineBase / 2 + i * (DialogBox.lineBase + 2), 17);
            }
            
            // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, which put the labels in the two
            // bottom corners.
            g.drawString("确定", 5, GameConfig.screenHeight - 5, 36);
            g.drawString("返回", GameConfig.screenWidth - 5, GameConfig.screenHeight - 5, 40);
            return;
		}
		//主页Y轴偏移
		short[] offsetY = { -90, 140, 213, 206, 213, 211, 213 };
		// A text page covers the screen and shows only the rows of the current page.
		if (this.action != -1)
		{
			g.setColor(this.action);
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.fillRect(0,
					0, GameConfig.screenWidth,
					GameConfig.screenHeight);
			g.setColor(0);
			int offsetSY = 0;
			// Page p shows rows p * linesPerPage up to, but not including, (p + 1) * linesPerPage,
			// stopping early on the last page.
			int index = this.pageIndex * this.linesPerPage;
			for (; index < this.helpLines.length
					&& index < (this.pageIndex + 1) * this.linesPerPage; index++)
			{
				Painter.drawText(g, this.helpLines[index].toString(), 120,
						DialogBox.lineBase + offsetSY * DialogBox.lineBase, 0x131313,
						0xfefefe, 1);
				offsetSY++;
			}
			// The indicator is 1-based, for example "1/2".
			Painter.drawText(g, (this.pageIndex + 1) + "/" + this.pageCount,
					120, GameConfig.screenHeight - DialogBox.lineBase - 5, 0x131313,
					0xfefefe, 1);
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		} 
		else 
		{
			g.setColor(0);
			g.fillRect(0, 0, GameConfig.screenWidth,GameConfig.screenHeight);
			// The background image is drawn at x 0 and again mirrored at x 120.
			Painter.drawImageAligned(g, this.canvas.gameEngine.images[0], 0,0, Graphics.TOP | Graphics.LEFT);
			
			Painter.drawImageMirrored(g, this.canvas.gameEngine.images[0], 120,0, Graphics.TOP | Graphics.LEFT);
			
			// Intro frame 18 skips this layer, so it flickers once before staying.
			if(loadStep == 17 || loadStep > 18){
				Painter.drawImageAligned(g, this.canvas.gameEngine.images[2],120, 0,Graphics.TOP | Graphics.LEFT);
				
				Painter.drawImageMirrored(g, this.canvas.gameEngine.images[2],0,0,Graphics.TOP | Graphics.LEFT);
				
				Painter.drawImageMirrored(g, this.canvas.gameEngine.images[2],120,142,Graphics.TOP | Graphics.LEFT);
				
				Painter.drawImageMirrored(g, this.canvas.gameEngine.images[2],0,142,Graphics.TOP | Graphics.LEFT);
			}
			
			if(loadStep == 2){
				// On frame 2 the title pieces are drawn at entry positions, and from frame 3 on at
				// their final positions.
				Painter.drawImageAligned(g,Assets.titleImages[3], 120,  178,Graphics.TOP | Graphics.HCENTER);
				Painter.drawImageAligned(g,Assets.titleImages[0], GameConfig.screenWidth + 20 , 82 , Graphics.TOP | Graphics.HCENTER);
				Painter.drawImageAligned(g,Assets.titleImages[2], -2, 72, Graphics.TOP | Graphics.HCENTER);
				Painter.drawImageAligned(g,Assets.titleImages[1], 120, -58, Graphics.TOP | Graphics.HCENTER);
			}
			
			if(loadStep > 3){
				Painter.drawImageAligned(g, this.canvas.gameEngine.images[3], 126, -32,Graphics.TOP | Graphics.HCENTER);
			}
			if (loadStep > 2) 
			{
				Painter.drawImageAligned(g,
						Assets.titleImages[3], 134,  - 34,Graphics.TOP | Graphics.HCENTER);
				Painter.drawImageAligned(g, Assets.titleImages[0],GameConfig.screenWidth - 47 , 82, Graphics.TOP | Graphics.HCENTER);
				Painter.drawImageAligned(g, Assets.titleImages[2], 54, 72, Graphics.TOP | Graphics.HCENTER);
				Painter.drawImageAligned(g, Assets.titleImages[1], 92, GameConfig.screenHeight / 4 +34,Graphics.TOP | Graphics.HCENTER);
			}

			if (loadStep < 10 && loadStep >= 4) 
			{
				// From frame 4 to frame 9 this layer moves through offsetY[0] to offsetY[5]: -90,
				// 140, 213, 206, 213, 211.
				Painter.drawImageAligned(g, this.canvas.gameEngine.images[5],0, offsetY[loadStep - 4], Graphics.TOP | Graphics.LEFT);
			}

			if (loadStep >= 10) 
			{
				// From frame 10 it rests at 213 - 20 = 193.
				Painter.drawImageAligned(g,
						this.canvas.gameEngine.images[5], 0,
						offsetY[6] - 20, Graphics.TOP | Graphics.LEFT);
			}
			// images[4] steps between y 8, 188 and 206 over frames 11 to 15, then stays at 188.
			if (loadStep == 11) 
			{
				Painter.drawImageAligned(g, this.canvas.gameEngine.images[4],146, 8, Graphics.TOP | Graphics.LEFT);
			}

			if (loadStep == 12 || loadStep == 14 || loadStep > 15)
			{
				Painter.drawImageAligned(g,this.canvas.gameEngine.images[4], 148, 188, Graphics.TOP | Graphics.LEFT);
			}

			if (loadStep == 13 || loadStep == 15) 
			{
				Painter.drawImageAligned(g,
						this.canvas.gameEngine.images[4], 148, 206,Graphics.TOP | Graphics.LEFT);
			}

			// Counting stops at 19, the frame at which update starts accepting keys.
			if (this.loadStep != 19)
			{
				this.loadStep++;
			}

			if (this.loadStep == 19) 
			{
				// 菜单项两侧箭头的横坐标
				int arrowX = (this.screenWidth - Painter.measureText("更多游戏", Font.getFont(0, 0, 8))) / 2 - 5;
				// Toggles on every paint, so the arrows shift outward by one pixel on alternate
				// frames. For example, a screen width of 240 and a text width of 48 give arrowX =
				// 96 - 5 = 91.
				this.blinkOn = !this.blinkOn;

				if (this.blinkOn) 
				{
					Painter.drawImageAligned(g, this.canvas.gameEngine.images[1],
							arrowX - this.canvas.gameEngine.images[1].getWidth(),
							this.screenHeight - 30 + (DialogBox.lineBase - this.canvas.gameEngine.images[1].getHeight())/2 , Graphics.TOP | Graphics.LEFT);
					Painter.drawImageMirrored(g, this.canvas.gameEngine.images[1],
							this.screenWidth - arrowX,
							this.screenHeight - 30 + (DialogBox.lineBase - this.canvas.gameEngine.images[1].getHeight())/2, Graphics.TOP | Graphics.LEFT);
				} 
				else 
				{
					Painter.drawImageAligned(g, this.canvas.gameEngine.images[1],
							arrowX - this.canvas.gameEngine.images[1].getWidth() - 1,
							this.screenHeight - 30 + (DialogBox.lineBase - this.canvas.gameEngine.images[1].getHeight())/2 , Graphics.TOP | Graphics.LEFT);
					Painter.drawImageMirrored(g, this.canvas.gameEngine.images[1],
							this.screenWidth - arrowX + 1,
							this.screenHeight - 30 + (DialogBox.lineBase - this.canvas.gameEngine.images[1].getHeight())/2, Graphics.TOP | Graphics.LEFT);
				}

				if (!this.editingOption) 
				{
					// With hasSave true, "继续游戏" (index 1) is drawn once with grey as the second
					// colour.
					if (this.hasSave && this.canvas.gameEngine.selection == 1) 
					{
						if(menuItems[this.canvas.gameEngine.selection].equals("更多游戏"))
						{
							Painter.drawText(g,
									menuItems[this.canvas.gameEngine.selection],
									120, GameConfig.screenHeight - 30 ,0xff0000,0x96a6a7,1);
						}
						else
						{
							Painter.drawText(g,
									menuItems[this.canvas.gameEngine.selection],
									120, GameConfig.screenHeight - 30, 0,
									0x96a6a7,1);
						}
						
					} 
					else 
					{
						// Any other selected item is drawn five times, at its centre and one pixel
						// to each side, with yellow as the second colour. "更多游戏" alone uses red as
						// the first colour.
						if(menuItems[this.canvas.gameEngine.selection].equals("更多游戏"))
						{
							Painter.drawText(g,
									menuItems[this.canvas.gameEngine.selection],
									121, GameConfig.screenHeight - 30 ,0xff0000,0xf5f500,1);
							Painter.drawText(g,
									menuItems[this.canvas.gameEngine.selection],
									119, GameConfig.screenHeight - 30 ,0xff0000,0xf5f500,1);
							Painter.drawText(g,
									menuItems[this.canvas.gameEngine.selection],
									120, GameConfig.screenHeight - 30+1 ,0xff0000,0xf5f500,1);
							Painter.drawText(g,
									menuItems[this.canvas.gameEngine.selection],
									120, GameConfig.screenHeight - 30-1 ,0xff0000,0xf5f500,1);
							Painter.drawText(g,
									menuItems[this.canvas.gameEngine.selection],
									120, GameConfig.screenHeight - 30 ,0xff0000,0xf5f500,1);
						}
						else
						{
							Painter.drawText(g,
									menuItems[this.canvas.gameEngine.selection],
									121, GameConfig.screenHeight - 30 , 0,0xf5f500,1);
							Painter.drawText(g,
									menuItems[this.canvas.gameEngine.selection],
									119, GameConfig.screenHeight - 30 , 0,0xf5f500,1);
							Painter.drawText(g,
									menuItems[this.canvas.gameEngine.selection],
									120, GameConfig.screenHeight - 30+1 , 0,0xf5f500,1);
							Painter.drawText(g,
									menuItems[this.canvas.gameEngine.selection],
									120, GameConfig.screenHeight - 30-1 , 0,0xf5f500,1);
							Painter.drawText(g,
									menuItems[this.canvas.gameEngine.selection],
									120, GameConfig.screenHeight - 30 , 0,0xf5f500,1);
						}
						
					}
				}

			}
			// Drawn whatever the frame, at the row where the selected item would sit.
			if(this.editingOption){
				if(GameConfig.debugMode){
					Painter.drawText(g, "打   开", 120, GameConfig.screenHeight-30, 0, 0xf5f500, 1);
				}else{
					Painter.drawText(g, "关   闭", 120, GameConfig.screenHeight-30, 0, 0xf5f500, 1);
				}
				
			}
		}
	}

	public static StringBuffer[] splitText(String src, int maxWidth) 
	{
		// A scratch array that limits the result to 80 lines.
		StringBuffer[] helpLines = new StringBuffer[80];
		StringBuffer helpBuffer = new StringBuffer();
		StringBuffer copy = new StringBuffer(src);
		short length = (short) src.length();
		byte curWidth = 0;

		// The width of one two-character marker. A line may grow by this amount for each marker
		// counted in curWidth.
		byte sharpWidth = (byte) Painter.measureText("#0", Font.getFont(0, 0, 8));
		byte lineIndex = -1;
		boolean newLine = false;
		String color = "";
		int i = 0;
		for (; i < length; i++) 
		{
			// A "#n" marker ends the current line and is removed from the copy, not added to the
			// output.
			if (copy.charAt(0) == '#' && copy.charAt(1) == 'n')
			{
				if (copy.charAt(1) == 'n') 
				{
					newLine = true;
				} 
				else 
				{
					color = "#" + copy.charAt(1);
					helpBuffer.append(color);
					curWidth++;
				}
				copy.deleteCharAt(0);
				copy.deleteCharAt(0);
				// Together with the loop step, this skips both marker characters, because i
				// indexes the original string.
				i++;
			} 
			else 
			{
				helpBuffer.append(copy.charAt(0));

				// A maxWidth of 0 turns wrapping off, and every character is appended.
				if (maxWidth != 0 && Painter.measureText(helpBuffer.toString(),
									Font.getFont(0, 0, 8)) <= maxWidth + sharpWidth * curWidth) 
				{
					copy.deleteCharAt(0);
				} 
				else if(maxWidth != 0)
				{
					// 超出宽度，退回该字符并换行
					i--;
					// The character that overflowed is removed again. Together with i-- it is
					// retried on the next iteration at the start of a new line.
					helpBuffer.deleteCharAt(helpBuffer.length() - 1);
					newLine = true;
				}
				else 
				{
					copy.deleteCharAt(0);
				}

				// Flushes the last partial line once the final character is consumed.
				if (i == length - 1 && !newLine) 
				{
					newLine = true;
				}
			}

			if (newLine) 
			{
				lineIndex++;
				curWidth = (byte) (color.length() == 0 ? 0 : 1);
				newLine = false;

				// The buffer is stored as is and a fresh one is started. For example, "帮助#n按键提示"
				// yields "帮助" then "按键提示".
				helpLines[lineIndex] = helpBuffer;
				helpBuffer = new StringBuffer();
				helpBuffer.append(color);
			}
		}

		// Trims the result to the lines actually filled. Empty input gives an empty array.
		StringBuffer[] lines = new StringBuffer[lineIndex + 1];
		System.arraycopy(helpLines, 0, lines, 0, lineIndex + 1);

		return lines;
	}

	/**
	 * Reloads the logo image each time the confirmation is shown.
	 */
	private void showLogo(){
		showingLogo = true;
		logoImage = Painter.loadImage("/logo/last.png");
	}
}
