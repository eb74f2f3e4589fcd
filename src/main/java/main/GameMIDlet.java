/*
 * Holds the single MIDlet and its GameCanvas, and lets the canvas make itself the displayed
 * screen.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    private static GameMIDlet instance;
    public GameCanvas mainLogic;

    public GameMIDlet()
    {
        // instance is set before the canvas is built because the canvas constructor reaches
        // getInstance through setState and setScreen; set later, getInstance would construct
        // another MIDlet.
        instance = this;
        this.mainLogic = new GameCanvas();
    }

    public static synchronized GameMIDlet getInstance()
    {
        if (instance == null)
        {
            instance = new GameMIDlet();
        }
        return instance;
    }

    @Override
    public void startApp()
    {
    }

    @Override
    public void pauseApp()
    {
    }

    @Override
    public void destroyApp(boolean s)
    {
        // Called by the canvas loop thread once running is false.
        notifyDestroyed();
    }

    public void setDisplay(Displayable obj)
    {
        // Setting the shown canvas again would hide and show it, which pauses the game.
        if (Display.getDisplay(this).getCurrent() != obj)
        {
            Display.getDisplay(this).setCurrent(obj);
        }
    }
    /*
     * 跳转到WAP
     */
    public void wap(){
 try {
   String url="http://wap.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID";
   platformRequest(url);
  } catch (Exception ex) {
   ex.printStackTrace();
  }
 }
    public static void showDebug(String tag, String msg)
    {
    }
}
