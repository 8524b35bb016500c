package dict;

/**
 * A table row as a caller declares one, for lists, maps, arrays and nested objects.
 */
public class DictItem implements IDictHashMap
{
	@DictColumn(value = "item")
	public int id;
	@DictColumn(value = "item")
	public String name;

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public String getKey()
	{
		// Rows give no string key, only their id.
		return null;
	}
}
