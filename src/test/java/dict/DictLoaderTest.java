/*
 * Checks that CDictLoader fills annotated fields from XML. Before any test, test.xml is copied
 * from the classpath into a temporary root directory, CPackFileTool is pointed at that root, and
 * pack 0 is activated with null. The tests load TestDict from its file, a static-only table from
 * the same file, and a table of lists built from an XML string parsed in place. A null name loads
 * the table's own file, and a name with no file makes Loader return false. checkTestDict holds
 * every assertion on a loaded TestDict.
 */
package dict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import file.CPackFileTool;
import file.CPackageBase;

/**
 * J14: CDictLoader subclasses filled from an XML file found through CPackFile under the root path.
 */
public class DictLoaderTest
{
	/** Lists of arrays and of maps, and a list whose elements name their class. */
	public static class ListDict extends CDictLoader
	{
		/**
		 * Each <g> under <groups> holds its own nested <groups>, and those inner <g> rows form one
		 * DictItem array in the list.
		 */
		@DictColumn(value = "groups", elemName = "g")
		public List<DictItem[]> groups;
		/**
		 * Each <shop> under <shops> becomes one map of its <item> rows, keyed by the id attribute.
		 */
		@DictColumn(value = "shops", name = "shop", elemName = "item", keyName = "id")
		public List<HashMap<Integer, DictItem>> shops;
		/**
		 * The cls attribute of each row names the class to create for it.
		 */
		@DictColumn(value = "typed", elemName = "item", className = "cls")
		public List<DictItem> typed;
	}

	@BeforeClass
	public static void writeFiles() throws Exception
	{
		File root = Files.createTempDirectory("dict").toFile();
		root.deleteOnExit();
		new File(root, "dict").mkdir();
		try (InputStream in = DictLoaderTest.class.getResourceAsStream("/dict/test.xml"))
		{
			// The resource is copied so the loader finds dict/test.xml under the root path, as it
			// would in a real deployment.
			Files.write(new File(root, "dict/test.xml").toPath(), in.readAllBytes());
		}
		CPackFileTool.g_FuncSetRootFilePath(root.getPath());
		// Runs once for the whole class, so every test sees the same root path and active pack.
		CPackageBase.SetActivatePacket(0, null);
	}

	/**
	 * Public and static, so a TestDict loaded some other way can be checked against the same
	 * values.
	 */
	public static void checkTestDict(TestDict d)
	{
		assertEquals(5, d.level);
		assertEquals(123456789012L, d.big);
		assertEquals(1.5f, d.rate, 0);
		assertEquals("abcde...", d.title);
		assertEquals(Boolean.TRUE, d.open);
		assertEquals(TestDict.Kind.KIND_B, d.kind);
		assertEquals(100, d.capped);
		assertEquals(9, d.untouched);
		assertArrayEquals(new int[] { 4, 5, 6 }, d.nums);
		assertArrayEquals(new String[] { "a", "b" }, d.names);
		assertEquals(List.of(1, 16, 3), d.ids);
		assertEquals("shield", d.items.get(1).name);
		assertEquals(2, d.items.size());
		assertEquals(8, d.inners.get(1).n);
		assertEquals(List.of(5, 5, 5, 8), d.slots);
		assertEquals(List.of(5, 8), d.packed);
		assertEquals(Map.of(1, 100, 2, 200), d.prices);
		assertEquals("axe", d.catalog.get(4).name);
		assertEquals(2, d.arr.length);
		assertEquals("ring", d.arr[1].name);
		assertEquals(new Point(3, 4), d.pos);
		assertEquals("raw", d.custom.text);
		assertEquals("orc", d.spawn.name);
		assertEquals(List.of(7), d.missing);
		assertEquals(3, d.sub.n);
		// outer() returns the loaded dict itself, so the nested object is bound to the table that
		// owns it.
		assertSame(d, d.sub.outer());
		assertEquals(11, d.reward.id);
		assertEquals(12, d.rewards.get(0).id);
		assertEquals(13, d.rewardMap.get(13).id);
		assertEquals(14, d.rewardArr[0].id);
		assertEquals(List.of(TestDict.Kind.KIND_B, TestDict.Kind.KIND_A), d.kinds);
		assertEquals("hello", d.tag);
		assertTrue(d.notified);
	}

	@Test
	public void loaderFillsTheAnnotatedFields()
	{
		TestDict d = new TestDict();
		// The cast selects the String overload over the Element one.
		assertTrue(d.Loader((String) null, false));
		checkTestDict(d);
	}

	/** Only static fields are read for a table marked OnlyStatic. */
	@DictFileName(value = "dict/test", OnlyStatic = true)
	@DictParentNode("config")
	public static class StaticDict extends CDictLoader
	{
		@DictColumn(value = "config")
		static int level;
		@DictColumn(value = "config")
		int capped;
	}

	@Test
	public void onlyStaticAndMissingFile()
	{
		StaticDict d = new StaticDict();
		assertTrue(d.Loader((String) null, false));
		// The static field is filled, while instance field capped stays 0 because the table is
		// marked OnlyStatic.
		assertEquals(5, StaticDict.level);
		assertEquals(0, d.capped);
		// No file exists under dict/none, so loading fails with false.
		assertFalse(new TestDict().Loader("dict/none", false));
	}

	@Test
	public void listsOfArraysMapsAndNamedClasses() throws Exception
	{
		String szXml = "<t><groups><g><groups><g id='1'/><g id='2'/></groups></g><g><groups><g id='3'/></groups></g></groups>"
				+ "<shops><shop><item id='4'/><item id='5' name='e'/></shop><shop><item id='6'/></shop></shops>"
				+ "<typed><item cls='dict.DictItem' id='7'/></typed></t>";
		ListDict d = new ListDict();
		// The Element overload reads an already parsed root, so no file lookup is involved.
		assertTrue(d.Loader(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(szXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement(), false));
		assertEquals(2, d.groups.size());
		// The first group is [1,2], so index 1 has id 2; the second group holds only id 3.
		assertEquals(2, d.groups.get(0)[1].id);
		assertEquals(3, d.groups.get(1)[0].id);
		assertEquals(2, d.shops.size());
		// The first shop maps ids 4 and 5, and only 5 has a name, "e".
		assertEquals("e", d.shops.get(0).get(5).name);
		assertEquals(6, d.shops.get(1).get(6).id);
		assertEquals(7, d.typed.get(0).id);
	}
}
