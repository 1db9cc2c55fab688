/*
 * Mutable event record of type, code, payload and priority that handlers fill in, reuse and reset
 * with clear.
 */
package unnamed;

public class InputEvent {

    public int type;

    public int code;

    public Object data;

    public int priority;

    public final void clear() {
        this.type = 0;
        this.code = 0;
        this.priority = 0;
        this.data = null;
    }

}
