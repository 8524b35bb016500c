/*
 * Hook called with a DOM element, a CDictLoader and a parameter, returning a boolean.
 */
package dict;

import org.w3c.dom.Element;

public interface IDictNotify {
	public boolean LoadDone(Element node, CDictLoader l, Object param);

}
