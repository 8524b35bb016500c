/*
 * Declares a settings table as public fields, each tagged with the element it is read from. For
 * lists, maps and arrays the tag also gives the child element, key and value names. The fields
 * cover scalars, an enum, capped values, arrays, lists, maps, a Point, a nested class, an inner
 * class needing this table as its enclosing instance, and a type that parses its own element. Two
 * hooks record a load: onTag keeps the value passed for the tag entry, and LoadDone sets notified.
 * The fields untouched and missing start with non-default values, so a later check can see whether
 * loading replaced them.
 */
package dict;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The settings table of the loader tests (src/test/resources/dict/test.xml).
 */
@DictFileName("dict/test")
@DictParentNode("config")
public class TestDict extends CDictLoader implements IDictNotify
{
	public enum Kind
	{
		KIND_A, KIND_B
	}

	/** An inner class, built with its enclosing table. */
	public class Inner
	{
		@DictColumn(value = "inner")
		public int n;

		/**
		 * Returns the enclosing table, letting a check confirm that an Inner was created against
		 * this TestDict rather than another instance.
		 */
		public TestDict outer()
		{
			return TestDict.this;
		}
	}

	/** A nested class that takes no enclosing instance. */
	public static class Reward implements IDictHashMap
	{
		@DictColumn(value = "reward")
		public int id;

		@Override
		public int getID()
		{
			return id;
		}

		@Override
		public String getKey()
		{
			return null;
		}
	}

	/** A field that reads its own element. */
	public static class Custom implements IDictLoader
	{
		public String text;

		@Override
		public boolean OnLoad(Element node) throws Exception
		{
			// Reads only the text attribute of the element it is handed and ignores everything
			// else inside that element.
			text = node.getAttribute("text");
			return true;
		}
	}

	@DictColumn(value = "config")
	public int level;
	@DictColumn(value = "config")
	public long big;
	@DictColumn(value = "config")
	public float rate;
	@DictColumn(value = "config", maxValue = 5)
	public String title;
	@DictColumn(value = "config")
	public Boolean open;
	@DictColumn(value = "config")
	public Kind kind;
	@DictColumn(value = "config", maxValue = 100)
	public int capped;
	@DictColumn(value = "config")
	public int untouched = 9;
	@DictColumn(value = "config")
	public int[] nums;
	@DictColumn(value = "config")
	public String[] names;
	@DictColumn(value = "ids", elemName = "id", valueName = "v")
	public List<Integer> ids;
	@DictColumn(value = "items", elemName = "item")
	public List<DictItem> items;
	@DictColumn(value = "inners", elemName = "inner")
	public List<Inner> inners;
	/**
	 * slots and packed share the child element, value and sort names and differ only in
	 * ArrayFillEmpty, so loading both shows what that setting changes for the same input shape.
	 */
	@DictColumn(value = "slots", elemName = "slot", valueName = "v", ArraySort = "idx", ArrayFillEmpty = 2)
	public List<Integer> slots;
	@DictColumn(value = "packed", elemName = "slot", valueName = "v", ArraySort = "idx")
	public List<Integer> packed;
	@DictColumn(value = "prices", elemName = "price", keyName = "k", valueName = "v")
	public HashMap<Integer, Integer> prices;
	@DictColumn(value = "catalog", elemName = "item")
	public HashMap<Integer, DictItem> catalog;
	@DictColumn(value = "arr", elemName = "item")
	public DictItem[] arr;
	@DictColumn(value = "pos")
	public Point pos;
	@DictColumn(value = "custom")
	public Custom custom;
	@DictColumn(value = "spawn")
	public DictItem spawn;
	@DictColumn(value = "sub")
	public Inner sub;
	@DictColumn(value = "reward")
	public Reward reward;
	@DictColumn(value = "rewards", elemName = "reward")
	public List<Reward> rewards;
	@DictColumn(value = "rewardMap", elemName = "reward")
	public HashMap<Integer, Reward> rewardMap;
	@DictColumn(value = "rewardArr", elemName = "reward")
	public Reward[] rewardArr;
	@DictColumn(value = "kinds", elemName = "k", valueName = "v")
	public List<Kind> kinds;
	@DictColumn(value = "missing", elemName = "m", valueName = "v")
	public List<Integer> missing = new ArrayList<Integer>(List.of(7));

	public String tag = null;
	public boolean notified = false;

	@DictMothod("tag")
	public void onTag(Element node, String szValue)
	{
		tag = szValue;
	}

	@Override
	public boolean LoadDone(Element node, CDictLoader l, Object param)
	{
		notified = true;
		return true;
	}
}
