package unnamed;

/**
 * Callbacks that receive the KeyState when a key is pressed, released or held down.
 */
public interface ComponentListener {
    void onKeyPressed(KeyState keyState);

    void onKeyReleased(KeyState keyState);

    void onKeyHeld(KeyState keyState);
}
