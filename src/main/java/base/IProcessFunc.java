/*
 * Callback that performs an action on one item object.
 */
package base;

public interface IProcessFunc {
	public void Process(Object item);

}
