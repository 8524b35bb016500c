/*
 * Callback invoked with a context, a long parameter and the request, returning a boolean.
 */
package base;

public interface IRequestCallbck {
	public boolean invoke(Object context,long lParam, IRequest r) throws Exception;
}
