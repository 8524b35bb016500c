/*
 * Item run with the current time, with hooks for queue add and removal.
 */
package base;

public interface IRunQueueItem {
	public void Process(long t64Now);
	public int getRuntime();
	public long getID();
	public void onAddedIntoRunQueue();
	public void OnRemoveFromRunQueue();
	
	
}
