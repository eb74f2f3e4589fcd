/*
 * Shows a minimap of areas grouped into regions, read from a resource. The map is centred on the
 * selected area, and the player can move between linked neighbours with the arrow keys. postUpdate
 * loads the tables once this screen is current and the canvas is not transitioning, then sets
 * transitioning. update and paint do nothing until that flag is set. The right soft key clears the
 * tables and returns to one of two screens, chosen by mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameCanvas;
import main.GameConfig;
import main.GameScene;

public final class MinimapScreen extends GameScene {

	private short[][] areaCoords;			//区域坐标及相邻区域
	private byte[][] areaLinks;			//各地区包含的区域
	private String[] areaNames;				//地区名称
	
	private byte currentRegion;			//当前所处地区
	private byte selectedArea;			//当前选中区域
	private short offsetX;					//X轴偏移
	private short offsetY;					//Y轴偏移
	private short mapHeight;				//地图高度
	
	private int highlightColor;			//高亮颜色
	private byte blinkCounter;				//闪烁计数器
	
	byte startArea;						//开始区域
	byte mode;								//模式 0或1，决定关闭后返回的界面
	
	public MinimapScreen(GameCanvas canvas) {
		this.areaCoords = null;
		this.areaLinks = null;
		this.areaNames = null;
		
		this.currentRegion = -1;
		this.mapHeight = 296;
		this.highlightColor = 0xff0000;
		this.blinkCounter = 0;
		
		this.canvas = canvas;
	}
	
	private void clearData() {
		areaCoords = null;
		areaLinks = null;
		areaNames = null;
	}
	
	/**
	 * Moves current toward target by at most step without overshooting, e.g. 0 toward 45 by 20
	 * gives 20, then 40, then 45.
	 */
	private static int moveTowards(int current, int target, int step) {
		if (target > current) {
			if (target - current < step) {
				current = target;
			} else {
				current += step;
			}
		} else if (target < current) {
			if (current - target < step) {
				current = target;
			} else {
				current -= step;
			}
		}
		return current;
	}
	
	/**
	 * Each coordinate unit is 7 px across and 5 px down, so a 7 by 5 cell gives an 84 by 30 box.
	 * The name is split into chunks of up to 5 characters, and each chunk is drawn i*16/5 px
	 * lower, i.e. 0, 16, 32.
	 */
	private void drawAreaNode(Graphics g, boolean selected, byte cellWidth, byte cellHeight, byte padding, int areaIndex, String[] areaNames) {
		int x = (areaCoords[areaIndex][0] * 7 - 1) + offsetX;
		int y = (areaCoords[areaIndex][1] * 5 - 1) + offsetY;
		int width = cellWidth * 12;
		int height = cellHeight * 6;
		
		if (selected) {
			g.setColor(0x05645f);
		} else {
			g.setColor(0x3266a0);
		}
		g.fillRect(x - 1, y - 1, width + 2, height + 2);
		
		if (selected) {
			g.setColor(0x00dbff);
		} else {
			g.setColor(0x9afffd);
		}
		g.drawRect(x, y, width, height);
		
		byte nameLength = (byte) areaNames[areaIndex].length();
		g.setColor(0xffff00);
		for (byte i = 0; i < nameLength; i += 5) {
			byte endIndex = (byte) Math.min(nameLength, i + 5);
			String nameSubstring = areaNames[areaIndex].substring(i, endIndex);
			DialogBox.drawString(g, nameSubstring, (areaCoords[areaIndex][0] * 7 + 21) + offsetX + 20, (areaCoords[areaIndex][1] * 5 + offsetY) + i * 16 / 5 + 4, 0x11);
		}
		
		// The blink counter only advances while the selected node is drawn, wrapping from 10 back
		// to 0.
		if (selected) {
			blinkCounter++;
			if (blinkCounter >= 10) {
				blinkCounter = 0;
			}
		}
	}
	
	public final void paint(Graphics g) {
		// Nothing is drawn until postUpdate has loaded the tables and set transitioning.
		if (!canvas.transitioning) {
			return;
		}
		
		g.setColor(0x72f0ff);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		Painter.drawFrame(g, canvas.gameEngine.images[0], canvas.gameEngine.frameWidth, canvas.gameEngine.frameHeight, 0, 120, 160, 0);
		
		String[] areaNames = GameCore.mapNames;
		g.setColor(highlightColor);
		
		// currentRegion stays -1 when postUpdate found no region containing startArea.
		if (currentRegion == -1) {
			DialogBox.drawString(g, "未知区域", 120, 150, 0x11);
		} else {
			if (currentRegion != -1) {
				DialogBox.drawString(g, this.areaNames[currentRegion] + " - " + areaNames[selectedArea], 120, 5, 0x11);
			}
			
			// Clips node drawing to the map panel so boxes scrolled off the panel are cut.
			g.setClip(3, 31, GameConfig.screenWidth - 6, 264);
			
			// Target offsets centre the selected area, e.g. x=10 gives 120-70-25=25. The view then
			// eases toward it by 20 px per frame horizontally and 15 px vertically.
			short offsetX = (short) (120 - this.areaCoords[selectedArea][0] * 7 - 25);
			this.offsetX = (short) moveTowards(this.offsetX, offsetX, 20);
			short offsetY = (short) (mapHeight / 2 - this.areaCoords[selectedArea][1] * 5 - 25);
			this.offsetY = (short) moveTowards(this.offsetY, offsetY, 15);
			
			for (byte i = 0; i < this.areaLinks[currentRegion].length; i++) {
				byte areaIndex = this.areaLinks[currentRegion][i];
				// Areas with an empty coordinate row are skipped.
				if (this.areaCoords[areaIndex].length > 0) {
					drawAreaNode(g, false, (byte) 7, (byte) 5, (byte) 5, areaIndex, areaNames);
				}
			}
			
			// The selected node is drawn last so its highlight sits on top of the others.
			drawAreaNode(g, true, (byte) 7, (byte) 5, (byte) 5, selectedArea, areaNames);
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		}
		
		canvas.gameEngine.drawOverlay(g, 2);
	}
	
	public final void postUpdate() {
		if (canvas.currentScreen != this || canvas.transitioning) {
			return;
		}

		byte[] mapData = canvas.gameEngine.readResource("/date/minimap");
		// The shared read cursor is reset so the three table reads below consume the resource in
		// order.
		Painter.readPos = 0;
		this.areaCoords = Painter.readShortTable(mapData, 0);
		this.areaLinks = Painter.readByteTable(mapData);
		this.areaNames = Painter.readStringTable(mapData);

		this.currentRegion = -1;
		this.selectedArea = 0;
		
		for (byte i = 0; i < this.areaLinks.length; i++) {
			for (byte j = 0; j < this.areaLinks[i].length; j++) {
				// The inner break only stops this region's scan, so if startArea is listed in
				// several regions, the last one scanned is kept.
				if (this.startArea != this.areaLinks[i][j]) {
					continue;
				}
				this.currentRegion = i;
				this.selectedArea = this.startArea;
				this.offsetX = (short) (120 - this.areaCoords[this.selectedArea][0] * 5 - 15);
				this.offsetY = (short) (mapHeight - this.areaCoords[this.selectedArea][1] * 5 - 15);
				break;
			}
		}
		
		if (mode == 1) {
			canvas.gameEngine.images = new Image[1];
			canvas.gameEngine.images[0] = Painter.loader.loadImage("/img/ui/menu.kng");
			canvas.gameEngine.loadMenuFrames();
		}
		canvas.transitioning = true;
	}

	public final void update() {
		if (!canvas.transitioning) {
			return;
		}
		
		if (GameCanvas.isUpKey(this.heldKey) || GameCanvas.isDownKey(this.heldKey) || GameCanvas.isLeftKey(this.heldKey) || GameCanvas.isRightKey(this.heldKey)) {
			int keyCode = this.heldKey;
			// Key codes -1 to -4 give indices 0 to 3, and the neighbour is read at index i+2 of
			// the area's row.
			byte[] keyArray = {-1, -2, -3, -4};
			byte i = 0;
			while (true) {
				if (i < keyArray.length) {
					if (keyCode != keyArray[i]) {
						i++;
						continue;
					}
					
					// 相邻区域保存在坐标之后，依次为上、下、左、右
					if (this.areaCoords[this.selectedArea].length >= 6 && this.areaCoords[this.selectedArea][i + 2] != -1) {
						this.selectedArea = (byte) this.areaCoords[this.selectedArea][i + 2];
					}
					break;
				}
				break;
			}
		} else if (GameCanvas.isRightSoftKey(this.heldKey)) {
			// Mode 0 returns to state 8 and resets the option screen. Otherwise it returns to
			// state 11 and resets the menu. Either way the tables are dropped and reloaded on the
			// next open.
			if (mode == 0) {
				clearData();
				canvas.setState(8);
				canvas.transitioning = true;
				canvas.optionScreen.reset();
			} else {
				clearData();
				canvas.setState(11);
				canvas.transitioning = true;
				canvas.gameEngine.resetMenu();
			}
		}
		
		// Clearing the held key means one press moves the selection only once.
		this.heldKey = -100;
	}
	
	public final void step() {
		update();
		postUpdate();
	}
}
