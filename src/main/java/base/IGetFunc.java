/*
 * Callback that returns an element of type T for an integer index.
 */
package base;

public interface IGetFunc<T>
{
     T get(int nIndex);
}
