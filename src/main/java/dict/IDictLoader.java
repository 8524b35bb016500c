/*
 * Hook that reads itself from a DOM Element, reports success and may throw.
 */
package dict;

import org.w3c.dom.Element;

public interface IDictLoader {
	public boolean OnLoad(Element node)throws Exception;

}
