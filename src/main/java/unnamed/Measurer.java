/*
 * Abstract measuring strategy over a scroll container, a size array and an expand flag.
 */
package unnamed;

public abstract class Measurer {
	protected abstract int measure(
			ScrollContainer container, int[] sizes, boolean expand);
}
