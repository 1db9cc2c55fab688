package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Widget contract: prepare, per-frame tick, focus, input, paint and update.
 */
public interface Component {
   void prepare();
   void handleKeys(KeyState keyState);

   boolean handleInput(InputEvent event);

   void tick();
   boolean requestFocus(boolean focus);

   boolean isVisible();

   void setEnabled(boolean enabled);

   boolean isEnabled();
   
   void paint(Graphics g);
   void update();
}
