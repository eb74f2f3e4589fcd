package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameCanvas;
import main.GameScene;

/**
 * The battle scene, states 21 to 38.
 */
public final class SkillTable extends GameScene {

    /**
     * The rage each talent slot costs per learned level, [hero][slot][level - 1]; the four active
     * skills (GameConfig.skillIds 0 to 3) have a row, a passive talent an empty one.
     */
    public static final short[][][] skillDescriptions = { { { 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 }, {}, { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 }, {}, {}, { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 }, {}, {}, {}, {}, {}, {}, { 60, 60, 60, 60, 60, 60, 60, 60, 60, 60 }, {}, {} },
            { { 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 }, {}, { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 }, {}, {}, { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 }, {}, {}, {}, {}, {}, {}, { 60 }, {}, {} },
            { { 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 }, {}, { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 }, {}, {}, {}, {}, { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 }, {}, {}, {}, {}, { 60, 60, 60, 60, 60, 60, 60, 60, 60, 60 }, {}, {} },
            { { 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 }, {}, { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 }, {}, {}, {}, { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 }, {}, {}, {}, {}, { 60, 60, 60, 60, 60, 60, 60, 60, 60, 60 }, {}, {}, {} } };
    /** The round of the battle; a new battle starts at 0. */
    public static int round;
    /** False until the battle has loaded and takes keys. */
    public boolean enabled;

    public SkillTable(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void paint(Graphics g) {
    }

    public final void update() {
    }

    public final void postUpdate() {
    }
}
