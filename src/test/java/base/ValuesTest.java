/*
 * Checks that CProtobufSerialize turns a protobuf message into nested maps and back without loss,
 * and that it reflects a plain object into a flat map. It also checks CUint32Time's packed 32-bit
 * time in both directions. The test message fills each kind of field once: int, string, a long
 * beyond 32 bits, double, bool, bytes, an enum, a nested message, and repeated messages, ints and
 * strings. Time checks trace one fixed date through parsing, field access, formatting and
 * millisecond or Date round trips.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.google.protobuf.ByteString;

import gametest.TestMessageProto.CMsgTest;
import gametest.TestMessageProto.CMsgTestItem;
import gametest.TestMessageProto.TEST_KIND;

/**
 * J19 protobuf and maps, J23 packed 32-bit time.
 */
public class ValuesTest
{
	/**
	 * Mixes public, private, static, package-private, boxed and nested fields. The assertion on
	 * the resulting map shows which ones the reflection takes.
	 */
	public static class Plain
	{
		public int a = 1;
		private long b = 2;
		public static int s = 3;
		public Inner in = new Inner();
		Integer i = 4;
		String t = "t";
	}

	public static class Inner
	{
		public float c = 1.5f;
	}

	@Test
	public void protobufToMapAndBack() throws Exception
	{
		// 1L << 40 needs more than 32 bits, so any truncation to int would break the final
		// equality.
		CMsgTest msg = CMsgTest.newBuilder().setNValue(5).setSzText("text").setLValue(1L << 40).setFValue(2.5).setBFlag(true)
				.setBufData(ByteString.copyFromUtf8("bytes")).setEKind(TEST_KIND.KIND_B)
				.setCItem(CMsgTestItem.newBuilder().setNId(1).setSzName("one"))
				.addCItems(CMsgTestItem.newBuilder().setNId(2)).addCItems(CMsgTestItem.newBuilder().setNId(3).setSzName("three"))
				.addNValues(7).addNValues(8).addSzNames("x").addSzNames("y").build();
		Map<String, Object> map = new HashMap<String, Object>();
		// Passing true nests the fields under the message name "CMsgTest". The false call further
		// down leaves them at the top level, and bytes fields come out as UTF-8 strings.
		CProtobufSerialize.SerialProtobufObj(map, msg, HashMap::new, ArrayList::new, true);
		Map<?, ?> body = (Map<?, ?>) map.get("CMsgTest");
		assertEquals(5, body.get("nValue"));
		assertEquals("bytes", body.get("bufData"));
		assertEquals(List.of("x", "y"), body.get("szNames"));
		assertEquals("one", ((Map<?, ?>) body.get("cItem")).get("szName"));
		CMsgTest.Builder b = CMsgTest.newBuilder();
		// Reads the nested form back; comparing the whole message proves every field survived.
		CProtobufSerialize.DeserializeProtobufObj(b, map);
		assertEquals(msg, b.build());
		// repeated bytes both ways; an enum given by its name or by its number
		CMsgTest bufs = CMsgTest.newBuilder().addBufList(ByteString.copyFromUtf8("p")).addBufList(ByteString.copyFromUtf8("q")).build();
		map.clear();
		CProtobufSerialize.SerialProtobufObj(map, bufs, HashMap::new, ArrayList::new, false);
		assertEquals(List.of("p", "q"), map.get("bufList"));
		b = CMsgTest.newBuilder();
		CProtobufSerialize.DeserializeProtobufObj(b, map);
		assertEquals(bufs, b.build());
		b = CMsgTest.newBuilder();
		CProtobufSerialize.DeserializeProtobufObj(b, new HashMap<String, Object>(Map.of("eKind", "KIND_B")));
		assertEquals(TEST_KIND.KIND_B, b.getEKind());
		// Enum number 0 selects KIND_A, and reusing b shows the earlier KIND_B is overwritten.
		CProtobufSerialize.DeserializeProtobufObj(b, new HashMap<String, Object>(Map.of("eKind", 0)));
		assertEquals(TEST_KIND.KIND_A, b.getEKind());

		Map<String, Object> plain = new HashMap<String, Object>();
		CProtobufSerialize.SerialObjData(plain, new Plain());
		// Static s is left out. The nested Inner's c is flattened into the same map, while private
		// b and package-private i and t are included.
		assertEquals(Map.of("a", 1, "b", 2L, "c", 1.5f, "i", 4, "t", "t"), plain);
	}

	@Test
	public void packedTime()
	{
		int t = CUint32Time.g_GetUInt32TimerFromString("2024-03-15 13:45:30");
		assertEquals(2024, CUint32Time.GetYearFromUInt32Timer(t));
		// Months are 0-based as in Calendar, so March reads as Calendar.MARCH, which is 2.
		assertEquals(Calendar.MARCH, CUint32Time.GetMonthFromUInt32Timer(t));
		assertEquals(15, CUint32Time.GetDayFromUInt32Timer(t));
		assertEquals(13, CUint32Time.GetHourFromUInt32Timer(t));
		assertEquals(45, CUint32Time.GetMinuteFromUInt32Timer(t));
		assertEquals(30, CUint32Time.GetSecondFromUInt32Timer(t));
		assertEquals("2024-03-15 13:45:30", CUint32Time.g_GetStringFromU32Time(t));
		// Both round trips, through milliseconds and through Date, return the same packed value.
		assertEquals(t, CUint32Time.g_GetCurUInt32TimerFromMS(CUint32Time.g_GetMSFromUInt32Time(t)));
		assertEquals(t, CUint32Time.g_GetCurUInt32Timer(CUint32Time.GetDateFromUInt32Timer(t)));
		// Text that is not a time gives 0.
		assertEquals(0, CUint32Time.g_GetUInt32TimerFromString("not a time"));
		// shifts roll over into the next fields
		assertEquals("2024-03-15 14:00:30", CUint32Time.g_GetStringFromU32Time(CUint32Time.getNewTime(t, 0, 0, 0, 0, 15, 0)));
		assertEquals("2025-01-01 00:00:00", CUint32Time.g_GetStringFromU32Time(
				CUint32Time.getNewTime(CUint32Time.g_GetUInt32TimerFromString("2024-12-31 23:59:59"), 0, 0, 0, 0, 0, 1)));
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, 15);
		// The day begins at local midnight of the same date.
		assertEquals(c.getTimeInMillis(), CUint32Time.g_getDayBeginMSFromUInt32Time(t));
		// whole seconds, with no milliseconds from the clock
		c.set(2024, Calendar.MARCH, 15, 13, 45, 30);
		assertEquals(c.getTimeInMillis(), CUint32Time.g_GetMSFromUInt32Time(t));
		assertEquals(c.getTime(), CUint32Time.GetDateFromUInt32Timer(t));
		// The current time uses the same yyyy-MM-dd HH:mm:ss layout.
		assertTrue(CUint32Time.g_GetCurStringTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
