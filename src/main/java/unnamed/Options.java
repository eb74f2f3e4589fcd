package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameCanvas;
import main.GameConfig;
import main.GameScene;

/**
 * The first screen: it asks whether to play with sound. The left soft key or fire answers yes,
 * the right soft key no; the answer becomes the sound switch when the main menu loads.
 */
public final class Options extends GameScene {

    public static boolean defaultDebugMode = false;

    public Options(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        Painter.drawText(g, "是否开启声音？", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - 10, 0xFFFFFF, 0x20305B, 1);
        Painter.drawText(g, "是", 5, GameConfig.screenHeight - DialogBox.lineBase - 5, 0xFFFFFF, 0x20305B, 0);
        Painter.drawText(g, "否", GameConfig.screenWidth - 5, GameConfig.screenHeight - DialogBox.lineBase - 5, 0xFFFFFF, 0x20305B, 4);
    }

    /**
     * heldKey is reset to -100 at the end, so each press is acted on only once.
     */
    public final void update() {
        if (GameCanvas.isOkKey(this.heldKey) || GameCanvas.isRightSoftKey(this.heldKey)) {
            defaultDebugMode = GameCanvas.isOkKey(this.heldKey);
            this.canvas.setState(0);
        }
        this.heldKey = -100;
    }

    public final void postUpdate() {
    }
}
