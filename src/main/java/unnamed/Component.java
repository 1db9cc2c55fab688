package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Widget contract: show, hide, focus, input, paint and update.
 */
public interface Component {
   void show();
   void setListener(KeyState listener);

   boolean handleInput(InputEvent event);

   void hide();
   boolean requestFocus(boolean debug);

   boolean isVisible();

   void setEnabled(boolean enabled);

   boolean isEnabled();
   
   void paint(Graphics g);
   void update();
}
