/*
 * Entry that exposes both an integer ID and a string key.
 */
package dict;

public interface IDictHashMap
{
	public int getID();
	public String getKey();
}
