package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * J16 request manager, J17 run queue, J18 producer/consumer link.
 */
public class QueuesTest
{
	@Test(timeout = 10000)
	public void requestManagerRunsPooledRequests() throws Exception
	{
		CRequestManager<IRequest> m = new CRequestManager<IRequest>();
		// Init returns 0; "db" is the value each callback gets first, and false runs requests only
		// inside Process.
		assertEquals(0, m.Init(-1, "db", false, "global", 0));
		List<String> runs = new ArrayList<String>();
		List<IRequest> done = new ArrayList<IRequest>();
		// A runs again while it returns false; B is done at once
		IRequestCallbck a = (db, lTime, r) -> {
			// The parameters come back in push order, and again on every run.
			runs.add("A" + r.PopOneParam() + r.PopOneParam() + db);
			// GetRunCount counts earlier runs, 0 on the first, so A runs three times in all.
			if (r.GetRunCount() < 2)
				return false;
			done.add(r);
			return true;
		};
		assertTrue(m.PushRequest(0, a, "ctx", 1, 2));
		// B returns true at once, so it runs only once.
		assertTrue(m.PushRequest(0, (db, lTime, r) -> runs.add("B" + r.GetContext()) && done.add(r), "ctxB"));
		m.Process(1);
		assertEquals(List.of("A12db", "BctxB"), runs);
		m.Process(2);
		m.Process(3);
		assertEquals(List.of("A12db", "BctxB", "A12db", "A12db"), runs);
		// the finished requests went back to the pool and are handed out again
		assertTrue(done.contains(m.PopFreeRequest()));
		assertTrue(done.contains(m.PopFreeRequest()));

		// timed requests run in one pass once their start times have passed, one in the future does not
		runs.clear();
		int nNow = CommonTools.GetServerBaseTime(null);
		// Timed requests run in start-time order, not push order: past20 before past10.
		assertTrue(m.PushTimeRequest(0, (db, lTime, r) -> runs.add("past10"), nNow - 10, null));
		assertTrue(m.PushTimeRequest(0, (db, lTime, r) -> runs.add("past20"), nNow - 20, null));
		assertTrue(m.PushTimeRequest(0, (db, lTime, r) -> runs.add("future"), nNow + 3600, null));
		m.Process(10000);
		m.Process(20000);
		assertEquals(List.of("past20", "past10"), runs);
		// a kept request that moves its start time later waits for it, the next one still runs
		CRequestManager<IRequest> k = new CRequestManager<IRequest>();
		k.Init(-1, null, false, null, 0);
		List<String> kRuns = new ArrayList<String>();
		assertTrue(k.PushTimeRequest(0, (db, lTime, r) -> {
			// Returning false keeps the request, and the later start time keeps it from running in
			// the next two passes.
			r.setStartTime(nNow + 3600);
			return !kRuns.add("moved");
		}, nNow - 5, null));
		assertTrue(k.PushTimeRequest(0, (db, lTime, r) -> kRuns.add("due"), nNow - 1, null));
		for (int i = 1; i <= 3; ++i)
			k.Process(i * 10000);
		assertEquals(List.of("moved", "due"), kRuns);

		// the limit of outstanding requests
		m.SetMaxRequestCount(11);
		for (int i = 0; i < 10; ++i)
			assertTrue(m.PushRequest(0, (db, lTime, r) -> false, null));
		assertFalse(m.PushRequest(0, (db, lTime, r) -> false, null));
		// The limit holds for other first arguments too.
		assertFalse(m.PushRequest(1, (db, lTime, r) -> true, null));

		// producers push while Process recycles: no count is lost, so the limit still holds exactly
		CRequestManager<IRequest> c = new CRequestManager<IRequest>();
		c.Init(-1, null, false, null, 0);
		Thread[] producers = new Thread[4];
		for (int i = 0; i < producers.length; ++i)
		{
			producers[i] = new Thread(() -> {
				for (int j = 0; j < 25000; ++j)
					c.PushRequest(0, (db, lTime, r) -> true, null);
			});
			producers[i].start();
		}
		// The main thread recycles requests while the producers are still pushing.
		for (Thread t : producers)
			while (t.isAlive())
				c.Process(0);
		// A last pass runs what was pushed after the loop's final Process.
		c.Process(0);
		c.SetMaxRequestCount(11);
		int nAccepted = 0;
		while (nAccepted < 20 && c.PushRequest(0, (db, lTime, r) -> false, null))
			++nAccepted;
		// Exactly 11 accepted shows the count went back to 0 after all 100000 pushes.
		assertEquals(11, nAccepted);

		// its own thread processes the requests
		CRequestManager<IRequest> t = new CRequestManager<IRequest>();
		// true gives the manager its own thread, named "backRequestThread".
		t.Init(-1, null, true, null, 0);
		// Written from that thread and read here, hence the concurrent list.
		List<String> threadRuns = new CopyOnWriteArrayList<String>();
		t.PushRequest(0, (db, lTime, r) -> threadRuns.add(Thread.currentThread().getName()), null);
		while (threadRuns.isEmpty())
			Thread.sleep(10);
		assertEquals("backRequestThread", threadRuns.get(0));
	}

	static class Item implements IRunQueueItem
	{
		final long m_lID;
		final List<String> m_cLog;

		Item(long lID, List<String> log)
		{
			m_lID = lID;
			m_cLog = log;
		}

		public void Process(long t64Now)
		{
			m_cLog.add("run" + m_lID);
		}

		public int getRuntime()
		{
			return 0;
		}

		public long getID()
		{
			return m_lID;
		}

		public void onAddedIntoRunQueue()
		{
			m_cLog.add("in" + m_lID);
		}

		public void OnRemoveFromRunQueue()
		{
			m_cLog.add("out" + m_lID);
		}
	}

	@Test
	public void runQueueAddsReplacesRemovesAndProcesses()
	{
		CRunQueueBase<Item> q = new CRunQueueBase<Item>();
		List<String> log = new ArrayList<String>();
		Item a = new Item(1, log), b = new Item(2, log), a2 = new Item(1, log);
		assertTrue(q.Add(a, false, null));
		assertTrue(q.Add(b, false, null));
		// A second item with an existing ID is refused unless forced, and so is a negative ID.
		assertFalse(q.Add(a2, false, null));
		assertFalse(q.Add(new Item(-1, log), false, null));
		q.Process(0);
		// The hooks fire on Add; Process then runs the items in adding order.
		assertEquals(List.of("in1", "in2", "run1", "run2"), log);

		log.clear();
		List<Object> failed = new ArrayList<Object>();
		// The forced replace hands the old item to funFail.
		assertTrue(q.Add(a2, true, failed::add));
		assertEquals(List.of(a), failed);
		assertSame(a2, q.Get(1));
		assertTrue(q.Remove(2));
		assertFalse(q.Remove(2));
		q.Process(0);
		// The replace logs out1 then in1; after removing 2 only a2 runs.
		assertEquals(List.of("out1", "in1", "out2", "run1"), log);

		log.clear();
		assertTrue(q.Remove(a2));
		assertFalse(q.Remove(a2));
		List<Object> seen = new ArrayList<Object>();
		// Nothing is left, so the function is never called.
		q.ProcessFunc(0, null, (o, c) -> seen.add(o));
		assertEquals(List.of("out1"), log);
		assertTrue(seen.isEmpty());

		// a forced replace without funFail takes the old item out of the run list too
		log.clear();
		assertTrue(q.Add(new Item(3, log), false, null));
		q.Process(0);
		assertTrue(q.Add(new Item(3, log), true, null));
		q.Process(0);
		// The old item is taken out, so only one run3 follows the replace.
		assertEquals(List.of("in3", "run3", "out3", "in3", "run3"), log);
	}

	static class Node extends CDoubleLink_Item
	{
		int n;
	}

	@Test
	public void doubleLinkKeepsRemovesAndReusesItems()
	{
		CDoubleLink<Node> link = new CDoubleLink<Node>(Node::new);
		List<Node> nodes = new ArrayList<Node>();
		for (int i = 0; i < 3; ++i)
		{
			Node n = link.PopFreeItem();
			n.n = i;
			nodes.add(n);
			assertTrue(link.PushItem(n, true));
		}
		// An item already linked is refused, head or tail, whatever the flag.
		assertFalse(link.PushItem(nodes.get(0), true));
		assertFalse(link.PushItem(nodes.get(2), false));
		link.ProcEnd();
		// one round: keep 0 and 2, remove 1
		List<Integer> seen = new ArrayList<Integer>();
		for (Node n = link.GetFirstProcItem(); n != null; n = link.GetNextProcItem(n.n == 1))
			seen.add(n.n);
		assertEquals(List.of(0, 1, 2), seen);
		Node n3 = link.PopFreeItem();
		// The removed item went back to the free list and is handed out next.
		assertSame(nodes.get(1), n3);
		n3.n = 3;
		link.PushItem(n3, true);
		link.ProcEnd();
		// the kept items come first, the new one after them
		seen.clear();
		for (Node n = link.GetFirstProcItem(); n != null; n = link.GetNextProcItem(true))
			seen.add(n.n);
		assertEquals(List.of(0, 2, 3), seen);
		// the refused repeat of the tail left no link count behind
		assertTrue(link.PushItem(nodes.get(2), true));
	}
}
