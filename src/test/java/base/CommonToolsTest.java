package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class CommonToolsTest
{
	@Test
	public void buildJsonObjectGivesMapsListsAndStringLeaves()
	{
		Object o = CommonTools.BuildJsonObject("{\"a\":\"1\",\"b\":[\"x\",{\"c\":\"2\"}],\"d\":{\"e\":\"3\"}}", 0, 0, 5);
		HashMap<?, ?> m = (HashMap<?, ?>) o;
		assertEquals("1", m.get("a"));
		List<?> b = (List<?>) m.get("b");
		assertEquals("x", b.get(0));
		assertEquals("2", ((HashMap<?, ?>) b.get(1)).get("c"));
		assertEquals("3", ((HashMap<?, ?>) m.get("d")).get("e"));
		assertTrue(CommonTools.BuildJsonObject("[\"1\",\"2\"]", 0, 0, 5) instanceof ArrayList);
		// past the depth limit a nested object stays text
		HashMap<?, ?> m1 = (HashMap<?, ?>) CommonTools.BuildJsonObject("{\"d\":{\"e\":\"3\"}}", 0, 0, 1);
		assertEquals("{\"e\":\"3\"}", m1.get("d"));
	}
}
