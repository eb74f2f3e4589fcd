/*
 * Hosts the game's screens on one full-screen canvas and drives them from its own loop thread.
 * Each frame steps the dialog box and the current scene, repaints, then sleeps to hold
 * GameConfig.frameMillis per frame. setState maps a state number to a screen id, and setScreen
 * builds that screen, caches it and makes it current. Key events are translated and written into
 * the current scene's pressedKey and heldKey. Hiding the canvas stops scene stepping and music
 * until key 0 is pressed, and a separate record store keeps one flag saying whether a game was
 * saved.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import unnamed.DialogBox;
import unnamed.GameCore;
import unnamed.GameScreen;
import unnamed.ShopScene;
import unnamed.MainMenu;
import unnamed.MissionScreen;
import unnamed.Options;
import unnamed.Painter;
import unnamed.MinimapScreen;
import unnamed.SkillTable;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * -1 until setScreen first runs, so the constructor's setState(46) differs from it and
     * switches screen.
     */
    private int screenId = -1;
    private boolean running = false;
    public MainMenu mainMenu;
    public GameCore gameScreen;
    public DialogBox spriteManager;
    public SkillTable stageScreen;
    public GameScreen optionScreen;
    public ShopScene helpScreen;
    public MinimapScreen shopScreen;
    public MissionScreen rankScreen;
    public boolean transitioning = false;
    public int state = -1;
    private long frameTime = 0L;
    public BgmPlayer music;
    public Draw gameEngine;
    /** The engine under the name the event scripts use. */
    public Draw data;
    public GameScene currentScreen;
    /**
     * Read by keyReleased: its last element becomes the held key, and an empty vector means no key
     * is held.
     */
    private Vector keyStack = new Vector();
    private boolean paused;
    /**
     * Frames left before music resumes after unpausing; key 0 sets it to 60 when it ends the
     * pause.
     */
    private int pauseTimer;
    public boolean hasSaved;
    private long lastTime = 0L;

    /**
     * Order matters: gameEngine must exist before setState, which resets its frameCounter, and
     * setState(46) shows an Options screen through setScreen.
     */
    public GameCanvas()
    {

        setFullScreenMode(true);
        Painter.createAssets();

        this.music = new BgmPlayer();
        this.data = this.gameEngine = new Draw(this);
        this.mainMenu = new MainMenu(this);
        this.spriteManager = new DialogBox(this);
        this.setState(46);
        Draw.resetCursors();
        this.gameEngine.setMode(0);
        this.running = true;
        // The loop thread starts before the saved flag is loaded, so the first frames may still see
        // hasSaved as false.
        new Thread(this).start();

        try
        {
            // "baxianHR" holds a single record, id 1, with a boolean flag: a game has been saved.
            RecordStore rs=RecordStore.openRecordStore("baxianHR", true);
            // A store with no records leaves hasSaved false.
            if (rs.getNumRecords() != 0)
            {
                //如果存在
                ByteArrayInputStream bais=new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis=new DataInputStream(bais);
                //读入数据
                this.hasSaved=dis.readBoolean();
                //关闭结构
                dis.close();
                bais.close();
            }
            rs.closeRecordStore();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the saved flag as record 1, adding it the first time and overwriting it after that.
     */
    public final void saveHasSaved()
    {
        try
        {
            RecordStore rs=RecordStore.openRecordStore("baxianHR", true);

            // The flag is the single byte of DataOutputStream.writeBoolean, the form the
            // constructor reads back with readBoolean.
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            DataOutputStream dos=new DataOutputStream(baos);
            //写入数据
            dos.writeBoolean(hasSaved);
            //得到写入的二进制数据,将其写入RMS中
            byte[] dado=baos.toByteArray();
            //如果尚无数据,增加,否则设置
            if (rs.getNumRecords() == 0)
                rs.addRecord(dado, 0, dado.length);
            else
                rs.setRecord(1, dado, 0, dado.length);
            //关闭数据结构
            dos.close();
            baos.close();

            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Drops the map data and the screens setScreen builds lazily so they are rebuilt on next use,
     * then makes a fresh Draw engine and reloads its UI images; mainMenu, shopScreen and
     * rankScreen are kept.
     */
    public final void resetGame()
    {
        if (this.gameScreen != null)
        {
            this.gameScreen.tileDefs = null;
            this.gameScreen.groundLayer = null;
            this.gameScreen.upperLayer = null;
            this.gameScreen.blockMap = null;
            // Each tile image slot is cleared before gameScreen is dropped and garbage collection
            // is requested.
            for (int i = 0; i < this.gameScreen.tileImages.length; i++)
            {
                this.gameScreen.tileImages[i] = null;
            }

            this.gameScreen = null;
        }
        this.gameEngine = null;
        this.stageScreen = null;
        this.helpScreen = null;
        this.optionScreen = null;
        System.gc();
        this.data = this.gameEngine = new Draw(this);
        Draw.resetCursors();
        this.gameEngine.setMode(0);
        this.mainMenu.advanceLoad();
        this.gameEngine.init();
        this.gameEngine.sysButton = Painter.loader.loadImages("/img/ui/sysbutton", 2);
        Assets.fonts = Painter.loader.loadImages("/img/num/", 3);
        this.mainMenu.loadStep = 19;
    }

    public final void refresh()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Each pass steps, repaints and waits, then handles the automatic message dismissal and the
     * music resume countdown; when running is false the loop ends and the MIDlet is destroyed.
     */
    public final void run()
    {
        try
        {
            while (this.running)
            {
                long t = System.currentTimeMillis();
                // While paused only the pause screen is drawn, and no scene or message steps.
                if (!this.paused)
                {
                    // 更新对话框
                    this.spriteManager.step();
                    // 更新当前场景
                    this.currentScreen.step();
                }
                // 刷新
                repaint();
                serviceRepaints();
                // 统计自上帧到现在的间隔
                this.lastTime = System.currentTimeMillis();
                // frameTime covers stepping and painting only. Example: with frameMillis 80 and a
                // 30 ms frame the thread sleeps 50 ms; a frame of 80 ms or more does not sleep.
                this.frameTime = (this.lastTime - t);
                // 控制最高帧率
                if (this.frameTime < GameConfig.frameMillis)
                {
                    Thread.sleep(GameConfig.frameMillis - this.frameTime);
                }

                // A message shown while gameScreen is in mode 6, or after the dialog is dismissed,
                // is cleared on its own once its text is ready, and gameScreen returns to mode 0
                // with saveDeclined set.
                if ((!this.paused) && (this.gameScreen != null) && (this.spriteManager != null) && ((this.gameScreen.mode == 6) || (this.spriteManager.dismissed)) && (this.spriteManager.text != null) && (Painter.textReady))
                {

                    // The first test uses frameCounter before its increment, so the message clears
                    // after about 51 frames; with a pressed key (not -100) the incremented value
                    // only has to pass 20, about 21 frames from 0.
                    if ((this.gameEngine.frameCounter++ > 50) || ((this.gameEngine.frameCounter > 20) && (this.currentScreen != null) && (this.currentScreen.pressedKey != -100)))
                    {

                        this.spriteManager.text = null;
                        this.gameEngine.frameCounter = 0;
                        this.gameScreen.mode = 0;
                        this.gameScreen.saveDeclined = true;
                    }

                }

                // pauseTimer counts down only while unpaused: from 60 it reaches 1 after 59 frames
                // and the next frame replays currentTrack, so music returns about 60 frames after
                // unpausing.
                if (this.pauseTimer == 1)
                {
                    this.music.playMusic(this.music.currentTrack);
                    this.pauseTimer = 0;
                }
                if ((!this.paused) && (this.pauseTimer > 0))
                    this.pauseTimer--;
            }
            GameMIDlet.getInstance().destroyApp(true);
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Makes this canvas the display and picks the scene for the id. Screens 3 to 8 are built on
     * first use and then reused; id 46 builds a new Options each time; id 1 and ids without a case
     * keep the current scene but still set screenId.
     */
    public final void setScreen(int screen)
    {
        GameMIDlet.getInstance().setDisplay(this);

        this.screenId = screen;
        System.out.println("displayCanvas1111111===================" + this.screenId);
        switch (this.screenId)
        {
        case 0:
            this.currentScreen = this.mainMenu;
            break;
        case 1:
            break;
        case 3:
            if (this.optionScreen == null)
            {
                this.optionScreen = new GameScreen(this);
            }
            this.currentScreen = this.optionScreen;
            break;
        case 4:
            if (this.gameScreen == null)
            {
                this.gameScreen = new GameCore(this);
            }
            this.currentScreen = this.gameScreen;
            break;
        case 5:
            if (this.stageScreen == null)
            {
                this.stageScreen = new SkillTable(this);
            }
            this.currentScreen = this.stageScreen;
            break;
        case 6:
            if (this.helpScreen == null)
            {
                this.helpScreen = new ShopScene(this);
            }
            this.currentScreen = this.helpScreen;
            break;
        case 7:
            if (this.shopScreen == null)
            {
                this.shopScreen = new MinimapScreen(this);
            }
            this.currentScreen = this.shopScreen;
            break;
        case 8:
            if (this.rankScreen == null)
            {
                this.rankScreen = new MissionScreen(this);
            }
            this.currentScreen = this.rankScreen;
            break;
		case 46:
			this.currentScreen = new Options(this);
			break;
        }
    }

    // 抬键
    public final void keyReleased(int k)
    {
        // The released key k is not used; heldKey falls back to the top of keyStack, or to -100,
        // the no-key value.
        if (this.keyStack.size() == 0)
        {
            this.currentScreen.heldKey = -100;
            return;
        }
        Integer currentKey = (Integer)this.keyStack.lastElement();
        this.currentScreen.heldKey = currentKey.intValue();
    }

    // 按下键
    public final void keyPressed(int k)
    {
        // Digit keys 2, 4, 6, 8 and 5 become the codes that isUpKey, isLeftKey, isRightKey,
        // isDownKey and isOkKey also accept, so scenes see one code per direction.
        if (k == 50)
            k = -1;
        else if (k == 52)
            k = -3;
        else if (k == 54)
            k = -4;
        else if (k == 56)
            k = -2;
        else if (k == 53)
        {
            k = -5;
        }
        // While paused every key is swallowed; only code 48, the digit 0 key, resumes and starts
        // the music countdown.
        if (this.paused)
        {
            if (k == 48)
            {
                this.paused = false;

                this.pauseTimer = 60;
            }
            return;
        }
        // During a level-up display a key only advances it and never reaches the scene.
        if ((this.gameScreen != null) && (this.gameScreen.levelUpTimer != 0))
        {
            this.gameScreen.nextLevelUp();
            return;
        }
        // The key is stored as both pressedKey and heldKey; keyReleased later changes only
        // heldKey.
        this.currentScreen.pressedKey = k;
        this.currentScreen.heldKey = k;
    }

    public final void paint(Graphics g)
    {
        try
        {
            g.setFont(DialogBox.font);
            // The pause screen is drawn alone, covering the whole screen.
            if (this.paused)
            {
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                Painter.drawText(g, "游戏暂停", 120, 160, 6636321, 16702650, 1);

                Painter.drawText(g, "按0键继续", 120, GameConfig.screenHeight - DialogBox.lineBase - 5, 6636321, 16702650, 1);

                return;
            }

            // Otherwise the scene is drawn first, the dialog box on top, and the level-up overlay
            // only while no dialog text is shown.
            if (this.currentScreen != null)
            {
                this.currentScreen.paint(g);
            }
            if (this.spriteManager != null)
            {
                this.spriteManager.paint(g);
            }
            if ((this.gameScreen != null) && (this.spriteManager.text == null))
            {
                this.gameScreen.paintLevelUp(g);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resets transitioning and the engine frame counter, maps the state to a screen id, and
     * switches only when that id differs. Example: state 21 gives screen 5, the SkillTable; a
     * state with no case, such as 7 or 20, keeps the current screen.
     */
    public final void setState(int state)
    {
        this.transitioning = false;
        this.state = state;
        this.gameEngine.frameCounter = 0;
        int screen = this.screenId;
        System.out.println("state=====" + this.state);
        switch (this.state)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5: 
            screen = 0;
            break;
        case 19:
            screen = 4;
            break;
        case 9:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            screen = 4;
            break;
        case 22:
        case 23:
        case 24:
        case 25:
        case 21:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
            screen = 5;
            break;
        case 39:
        case 40:
        case 41:
        case 42:
            screen = 6;
            break;
        case 8:
            screen = 3;
            break;
        case 46:
        	screen = 46;
            break;
        case 10:
            screen = 7;
            break;
        case 43:
        case 44:
            screen = 8;
            break;
        }

        if (screen != this.screenId)
        {
            setScreen(screen);
        }
    }

    /**
     * Each key test accepts both the translated code and the raw digit code, so it gives the same
     * answer for values from before or after keyPressed's mapping; isOkKey also accepts -6.
     */
    public static boolean isDownKey(int k)
    {
        if ((k == -2) || (k == 56))
        {
            return true;
        }

        return false;
    }

    public static boolean isOkKey(int k)
    {
        if ((k == -5) || (k == -6) || (k == 53))
        {
            return true;
        }

        return false;
    }

    public static boolean isLeftKey(int k)
    {
        if ((k == -3) || (k == 52))
        {
            return true;
        }

        return false;
    }

    public static boolean isRightKey(int k)
    {
        if ((k == -4) || (k == 54))
        {
            return true;
        }

        return false;
    }

    public static boolean isUpKey(int k)
    {
        if ((k == -1) || (k == 50))
        {
            return true;
        }

        return false;
    }

    public static boolean isRightSoftKey(int k)
    {
        if (k == -7)
        {
            return true;
        }

        return false;
    }

    public final void showNotify()
    {
    }

    /**
     * Pausing is skipped on the Options screen, and showNotify does nothing, so after a hide play
     * resumes only when key 0 is pressed.
     */
    public final void hideNotify()
    {
        if (!(this.currentScreen instanceof Options))
        {
            this.paused = true;
            if (this.music != null)
            {
                this.music.stopMusic();
            }
            System.out.println("111111 ");
        }
    }
}
