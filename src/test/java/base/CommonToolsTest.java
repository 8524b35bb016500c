/*
 * Checks CommonTools helpers against fixed example values. The JSON scan is checked for building
 * HashMaps and lists with string leaves. Sorted-list helpers are checked for the insert position
 * in ascending and descending order, and the weighted pick for reaching every index. Value helpers
 * are checked for number lists, SQL string stripping, hex output, IP packing, name IDs, MD5, and
 * server base time counted in seconds from 2010-01-01. The tests share no state.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * J20 JSON scan, J21 sorted insert position and weighted pick, J22 value helpers.
 */
public class CommonToolsTest
{
	@Test(timeout = 10000)
	public void buildJsonObjectGivesMapsListsAndStringLeaves()
	{
		// Every leaf comes back as a String. An empty object or array still yields an empty
		// HashMap or list, not null.
		Object o = CommonTools.BuildJsonObject("{\"a\":\"1\",\"b\":[\"x\",{\"c\":\"2\"}],\"d\":{\"e\":\"3\"},\"f\":{},\"g\":[]}", 0, 0, 5);
		HashMap<?, ?> m = (HashMap<?, ?>) o;
		assertEquals("1", m.get("a"));
		List<?> b = (List<?>) m.get("b");
		assertEquals("x", b.get(0));
		assertEquals("2", ((HashMap<?, ?>) b.get(1)).get("c"));
		assertEquals("3", ((HashMap<?, ?>) m.get("d")).get("e"));
		assertEquals(new HashMap<String, Object>(), m.get("f"));
		assertEquals(new ArrayList<Object>(), m.get("g"));
		// A top-level array gives a List, and text holding no JSON gives null.
		assertEquals(Arrays.asList("1", "2"), CommonTools.BuildJsonObject("[\"1\",\"2\"]", 0, 0, 5));
		assertNull(CommonTools.BuildJsonObject("no json", 0, 0, 5));
		// arrays inside arrays
		assertEquals(Map.of("m", List.of(List.of("1", "2"), List.of("3")), "k", "v"), CommonTools.BuildJsonObject("{\"m\":[[1,2],[3]],\"k\":\"v\"}", 0, 0, 5));
		assertEquals(List.of(List.of(List.of("1")), "2"), CommonTools.BuildJsonObject("[[[1]],2]", 0, 0, 5));
		// an object that does not parse ends the array scan
		assertEquals(List.of("1"), CommonTools.BuildJsonObject("[1,{\"a\"},2]", 0, 0, 5));
		// past the depth limit a nested object stays text
		HashMap<?, ?> m1 = (HashMap<?, ?>) CommonTools.BuildJsonObject("{\"d\":{\"e\":\"3\"}}", 0, 0, 1);
		assertEquals("{\"e\":\"3\"}", m1.get("d"));
	}

	/**
	 * Ascending order on boxed Integers; any other element type fails the cast.
	 */
	static final IFindCompare INT_ORDER = (a, b) -> Integer.compare((Integer) a, (Integer) b);

	@Test
	public void insertPositionsInSortedLists()
	{
		List<Integer> little = Arrays.asList(1, 3, 5, 7);
		// For [1,3,5,7], 6 goes before 7 at index 3. The equal value 5 also gives 3, that is after
		// the existing 5.
		assertEquals(3, CommonTools.getIndexLittleOrder(little, 6, -1, -1, INT_ORDER));
		assertEquals(3, CommonTools.getIndexLittleOrder(little, 5, -1, -1, INT_ORDER));
		// A value below all elements goes in front, and one above all goes at the size, 4.
		assertEquals(0, CommonTools.getIndexLittleOrder(little, 0, -1, -1, INT_ORDER));
		assertEquals(4, CommonTools.getIndexLittleOrder(little, 9, -1, -1, INT_ORDER));
		// Bounds 1 and 2 limit the search to [3,5], where 4 belongs at index 2.
		assertEquals(2, CommonTools.getIndexLittleOrder(little.toArray(new Integer[0]), 4, 1, 2, INT_ORDER));
		// A start index of 4 lies past the last element, so the result is -1.
		assertEquals(-1, CommonTools.getIndexLittleOrder(little, 4, 4, -1, INT_ORDER));
		assertEquals(0, CommonTools.getIndexLittleOrder(new ArrayList<Integer>(), 4, -1, -1, INT_ORDER));
		List<Integer> big = Arrays.asList(9, 7, 5);
		// In descending [9,7,5], 8 goes at index 1 and the equal 7 at 2, after the existing 7.
		assertEquals(1, CommonTools.getIndexBigOrder(big, 8, -1, -1, INT_ORDER));
		assertEquals(2, CommonTools.getIndexBigOrder(big, 7, -1, -1, INT_ORDER));
		assertEquals(3, CommonTools.getIndexBigOrder(big.toArray(new Integer[0]), 1, -1, -1, INT_ORDER));
		assertEquals(0, CommonTools.getIndexBigOrder(big, 10, -1, -1, INT_ORDER));
	}

	/** Thresholds 1..n of n: a roll r picks index r, so every index is picked. */
	static void checkEveryIndexPicked(int n)
	{
		int[] rates = new int[n];
		List<Integer> rateList = new ArrayList<Integer>();
		for (int i = 0; i < n; ++i)
		{
			rates[i] = i + 1;
			rateList.add(i + 1);
		}
		int[] counts = new int[n];
		for (int i = 0; i < 100 * n; ++i)
		{
			// Each round calls both the array and the List overload, so the counts add up the
			// picks of both.
			counts[CommonTools.getRandomPosFromRate(rates, n, n)]++;
			counts[CommonTools.getRandomPosFromRate(rateList, n, n)]++;
		}
		for (int i = 0; i < n; ++i)
			assertTrue("index " + i + " of " + n, counts[i] > 0);
	}

	@Test
	public void weightedPickReachesEveryIndex()
	{
		checkEveryIndexPicked(3);
		checkEveryIndexPicked(8);
		// An empty rate table gives -1, and a single entry is always index 0.
		assertEquals(-1, CommonTools.getRandomPosFromRate(new int[0], 10, 3));
		assertEquals(0, CommonTools.getRandomPosFromRate(new int[] { 5 }, 10, 1));
	}

	@Test
	public void valueHelpers() throws Exception
	{
		List<Number> l = new ArrayList<Number>();
		// The empty item between the commas becomes 0. Integer text stays an Integer while 2.5
		// becomes a Float, and the count 3 is returned.
		assertEquals(3, CommonTools.FillValueFromString("4,,2.5", l));
		assertEquals(Arrays.asList(4, 0, 2.5f), l);
		Integer[] a = new Integer[2];
		assertEquals(2, CommonTools.FillValueFromString("7,8", a, 2));
		assertArrayEquals(new Integer[] { 7, 8 }, a);
		// Items beyond the capacity of 2 are ignored, so 6 is dropped and 2 is returned.
		assertEquals(2, CommonTools.FillValueFromString("4,5,6", a, 2));
		assertArrayEquals(new Integer[] { 4, 5 }, a);
		assertEquals("name x OR 1=1 ", CommonTools.FuncPureSqlCmdString("name\\' x OR 1=1 -/**/-"));

		byte[] bytes = { 0x0a, (byte) 0xff, 0 };
		assertEquals("0aff00", CommonTools.bytesToHexString(bytes));
		assertEquals("0aff00", CommonTools.HexString(bytes));
		// An empty array gives null, not an empty string.
		assertNull(CommonTools.bytesToHexString(new byte[0]));

		int nIP = CommonTools.IPBytesToInt(new byte[] { (byte) 192, (byte) 168, 1, 2 });
		assertEquals(0xC0A80102, nIP);
		assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 1, 2 }, CommonTools.IPIntToBytes(nIP));
		// Only the round trip of the "1" variants is checked; their byte order is not asserted.
		assertEquals(nIP, CommonTools.IPBytesToInt1(CommonTools.IPIntToBytes1(nIP)));
		assertEquals("192.168.1.2", CommonTools.getIPAddressString(nIP));

		assertEquals(CommonTools.Name2ID("sword"), CommonTools.Name2ID("sword"));
		assertTrue(CommonTools.Name2ID("sword") != CommonTools.Name2ID("swore"));
		// The digest comes out as 32 lowercase hex digits.
		assertEquals("5d41402abc4b2a76b9719d911017c592", CommonTools.EncodeMD5String("hello"));
		// Seconds count from 2010-01-01 00:00:00, so 10 s later gives 10 and one day gives 86400.
		assertEquals(10, CommonTools.GetServerBaseTimeFromString("2010-01-01 00:00:10"));
		assertEquals(86400, CommonTools.GetServerBaseTimeFromString("2010-01-02 00:00:00"));
		// Text that does not parse as a time gives -1.
		assertEquals(-1, CommonTools.GetServerBaseTimeFromString("yesterday"));
	}
}
