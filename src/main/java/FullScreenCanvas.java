/*
 * Abstract canvas that turns on full-screen mode when built and reports a fixed 176 by 204 size.
 */
import com.telrivia.fullscreen.game.GAMECANVAS;

public abstract class FullScreenCanvas extends GAMECANVAS
{
    public FullScreenCanvas()
    {
        super(false); 
        setFullScreenMode(true);
    }
    
    public int getWidth()
    {
        return 176;
    }
    
    public int getHeight()
    {
        return 204;
    }
}
