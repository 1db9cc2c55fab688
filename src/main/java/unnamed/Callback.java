/*
 * A single action with no arguments, which a caller runs through invoke().
 */
package unnamed;

public interface Callback {
   void invoke();
}
