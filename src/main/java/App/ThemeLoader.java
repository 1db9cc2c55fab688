/*
 * Background thread that swaps the color theme: run maps themeId 1 to 3 to an XML resource, passes
 * its stream to d.loadTheme, records the new d.currentTheme and posts a code 8 command so the
 * canvas updates every component.
 */
package App;

import java.io.InputStream;

import unnamed.InputEvent;

final class ThemeLoader extends Thread
{
    private final int themeId;

    ThemeLoader(int themeType)
    {
        themeId = themeType;
    }

    /**
     * Returns at once when themeId equals d.currentTheme.
     */
    public final void run()
    {
        if (themeId == d.currentTheme)
        {
            return;
        }

        String themePath = null;

        switch (themeId)
        {
        case 1:
            themePath = "/Adefault.xml";
            break;

        case 2:
            themePath = "/Ablack.xml";
            break;

        case 3:
            themePath = "/Apink.xml";
            break;
        }

        InputStream in = null;

        try
        {
            // The leading slash makes each path absolute from the classpath root rather than
            // relative to the class's package.
            d.loadTheme(in = Class.forName("App.d").getResourceAsStream(themePath));
            // Set only after loading succeeds; on an exception run returns without posting the
            // refresh command.
            d.currentTheme = themeId;
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e) {}
            }
        }

        // Code 8 makes the canvas update every component so the new colors take effect.
        InputEvent evt = new InputEvent();
        evt.type = 10;
        evt.code = 8;
        CommandQueue.getInstance().post(evt);
    }
}
