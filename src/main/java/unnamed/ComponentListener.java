package unnamed;

/**
 * Callbacks that receive the KeyState when a component is attached, detached or refreshed.
 */
public interface ComponentListener {
    void onAttached(KeyState keyState);

    void onDetached(KeyState keyState);

    void onRefresh(KeyState keyState);
}
