/*
 * Entry point of the MIDlet. The constructor fills TextRenderer's shared font slots and sets a
 * 40-pixel header height. The first startApp call runs startGame, which creates the MainMenuCanvas
 * and loads the splash image. It then shows screen state 15 for two seconds and state 16 for four
 * seconds by repainting in busy loops. Finally it calls loadSplash, sets state 0 and starts a
 * thread running the canvas, stored in loader.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class CityBuilder extends MIDlet implements CommandListener,Runnable
{
    public Display display;
    public MainMenuCanvas canvas;
    public Thread loader;

    public CityBuilder()
    {
        display = Display.getDisplay(this);
        
        TextRenderer.fontSmall = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        TextRenderer.fontMedium = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
        TextRenderer.fontLarge = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
        TextRenderer.headerHeight = 40;
    }

    public void startApp()
    {
        // loader is assigned only at the end of startGame, so a later startApp after a pause skips
        // the intro and starts no second canvas thread.
        if (loader == null)
            startGame();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    { 
    }

    public void quit()
    {
        destroyApp(false);
        notifyDestroyed();
    }

    public void startGame()
    {
        System.gc();
        if (canvas == null)
        {
            canvas = new MainMenuCanvas(this);
            canvas.screenState = 15;
            display.setCurrent(canvas);
        }
        
        try
        {
            // A missing or unreadable image is ignored, and the slot at splashIndex keeps whatever
            // it already held.
            canvas.splashImages[canvas.splashIndex] = Image.createImage("/img/splash.png");
        }
        catch (IOException e)
        {
        }
        canvas.screenState = 15;
        canvas.repaint();
        canvas.initMenuText();

        long now = System.currentTimeMillis();
        // Both loops block the caller while repainting: first 2000 ms of state 15, then 4000 ms of
        // state 16.
        while(System.currentTimeMillis() - now < 2000)
        {
            canvas.screenState = 15;
            canvas.repaint();
        }

        now = System.currentTimeMillis();
        while(System.currentTimeMillis() - now < 4000)
        {
            canvas.screenState = 16;
            canvas.repaint();
        }

        canvas.loadSplash();

        canvas.screenState = 0;
        
        loader = new Thread(canvas);
        while(!loader.isAlive())
            loader.start();

        display.setCurrent(canvas);
        canvas.repaint();
        display.setCurrent(canvas);
    }


    public void commandAction(Command c, Displayable s)
    {		
    }

    public void run()
    {
    }

}
