/*
 * Starts the app: the constructor creates GameCanvas and starts it, startApp puts its canvas on
 * the display and activates it, and destroyApp stops it and ends the midlet.
 */
package App;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ConnectionManager;
import unnamed.GameThread;

public class Main extends MIDlet
{
    public Main()
    {
        d.midlet = this;
        (d.canvas = new GameCanvas()).start();
    }

    public final void exit()
    {
        try
        {
            destroyApp(true);
        }
        catch (Exception e) {}
    }

    protected void destroyApp(boolean unconditional)
    {
        // The stop flag is set before connections stop and the midlet reports its destruction.
        GameThread.stopRequested = true;
        ConnectionManager.getInstance().stop();
        notifyDestroyed();
    }

    protected void pauseApp() {}

    protected void startApp()
    {
        Display display = Display.getDisplay(this);

        // On a later startApp the current displayable is kept, so the canvas is set only when
        // nothing is shown.
        if (display.getCurrent() != null)
        {
            display.setCurrent(display.getCurrent());
        }
        else
        {
            display.setCurrent(d.canvas.getCanvas());
        }

        d.canvas.activate();
    }
}
