/*
 * Callbacks for pointer presses, drags and releases at x, y positions.
 */
package unnamed;

public abstract interface PointerListener
{
  public abstract void pointerPressed(int x, int y);

  public abstract void pointerDragged(int x, int y);

  public abstract void pointerReleased(int x, int y);
}
