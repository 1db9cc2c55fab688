package unnamed;

/**
 * Plain data holder with public fields and no behaviour.
 */
public final class LoadResult {
    public boolean visible;
    public String title;
    public String[][] rows;
    public boolean dirty;
}
