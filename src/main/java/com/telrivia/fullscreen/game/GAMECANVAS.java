/*
 * Provides an abstract full-screen GameCanvas whose key callbacks turn negative codes into
 * positive ones and forward them to uppercase hooks that subclasses override. getGameAction maps
 * raw codes, translated codes and number keys to actions. The reported size is fixed at 176 by 205
 * whatever the display.
 */
package com.telrivia.fullscreen.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas 
{
	public GAMECANVAS(boolean suppressKeyEvents)
	{
		super(suppressKeyEvents);
		this.setFullScreenMode(true);
	}
	
	// Motorola reports navigation and soft keys as negative codes; make them positive
	private int translateMotoKey(int keyCode)
	{
		switch (keyCode)
		{
			case     -22: return 22;
			case     -21: return 21;
			case     -20: return 20;
			case     -6: return 6;
			case     -5: return 5;
			case     -2: return 2;
			case     -1: return 1;
		}

		// Any other code passes through unchanged, so -7 stays -7.
		return keyCode;
	}

	public void KEYPRESSED  (int keyCode) { }
	public void keyPressed  (int keyCode) { this.KEYPRESSED  (translateMotoKey(keyCode)); }
	
	public void KEYRELEASED (int keyCode) { }
	public void keyReleased (int keyCode) { this.KEYRELEASED (translateMotoKey(keyCode)); }

	public void KEYREPEATED  (int keyCode) { }
	public void keyRepeated  (int keyCode)
	{
		this.KEYREPEATED(translateMotoKey(keyCode));
	}

	// Maps raw and translated key codes directly to game actions
	public int getGameAction(int keyCode)
	{
		switch (keyCode)
		{
			// Codes 21 and 22, and their negatives, map to 0, meaning no action.
			case     -22: case 22: return 0;
			case     -21: case 21: return 0;
			case     -20: case 20: case Canvas.KEY_NUM5: return Canvas.FIRE;
			case     -6: case 6: case Canvas.KEY_NUM8: return Canvas.DOWN;
			case     -5: case 5: case Canvas.KEY_NUM6: return Canvas.RIGHT;
			case     -2: case 2: case Canvas.KEY_NUM4: return Canvas.LEFT;
			case     -1: case 1: case Canvas.KEY_NUM2: return Canvas.UP;
		}
		// The platform may throw for invalid codes; that case becomes 0.
		try
		{
			return super.getGameAction(keyCode);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
    public int getWidth()
    {
        return 176;
    }
    
    public int getHeight()
    {
        return 205;
    }
}
