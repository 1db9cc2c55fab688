/*
 * Single shared event queue: GameCanvas drains it each update, and GameCanvas and ThemeLoader post
 * commands to it.
 */
package App;

import unnamed.EventQueue;

public final class CommandQueue extends EventQueue
{
    private static final CommandQueue instance = new CommandQueue();

    public static final CommandQueue getInstance() { return instance; }

    private CommandQueue() {}
}
