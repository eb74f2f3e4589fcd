/*
 * Base for each screen the canvas runs: key slots that GameCanvas fills, with -100 meaning no key,
 * and step running update then postUpdate.
 */
package main;

import javax.microedition.lcdui.Graphics;

public abstract class GameScene
{
	public int pressedKey;
	public int heldKey;
	public GameCanvas canvas;

	public GameScene()
	{
		this.pressedKey = -100;
		this.heldKey = -100;
		this.canvas = null;
	}

	public final void clearKey()
	{
		this.heldKey = -100;
	}

	public void step()
	{
		update();
		postUpdate();
	}

	public abstract void paint(Graphics g);

	public abstract void update();

	public abstract void postUpdate();
}
