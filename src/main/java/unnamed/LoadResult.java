/*
 * Public mutable record of a selector, a table of string rows and two flags.
 */
package unnamed;

public final class LoadResult {
    public boolean forSelectable;
    public String selector;
    public String[][] rows;
    public boolean dirty;
}
