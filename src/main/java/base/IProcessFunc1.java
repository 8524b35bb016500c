/*
 * Callback that receives an extra parameter object alongside each item.
 */
package base;

public interface IProcessFunc1 {
	public void Process(Object param, Object item);
}
