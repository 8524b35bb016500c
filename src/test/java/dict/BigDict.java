package dict;

import java.util.List;

/**
 * A table larger than one 64 KiB pack block: <big> with one <item> a row.
 */
@DictFileName("dict/big")
public class BigDict extends CDictLoader
{
	@DictColumn(value = "big", elemName = "item")
	public List<DictItem> items;

	/** The file's text: 2000 rows. */
	public static String content()
	{
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<big>\n");
		// Each row is about 40 bytes, so 2000 rows make some 80000, past 65536.
		for (int i = 0; i < 2000; ++i)
			b.append("\t<item id=\"").append(i).append("\" name=\"item number ").append(i).append("\"/>\n");
		return b.append("</big>\n").toString();
	}
}
