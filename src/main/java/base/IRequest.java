/*
 * Contract for a request that carries several things. Init sets its callback and context. It also
 * holds a run counter, a start time and an owning CRequestManager. A parameter buffer has push and
 * pop operations, with separate read and write positions moved by SeekRead and SeekWrite. Hooks
 * run as the request leaves or re-enters a pool.
 */
package base;

import java.util.List;

public interface IRequest {
	public enum SEEK{
	  SEEK_SET,
	  SEEK_END,
	  SEEK_CUR
	};
	
	public void Init(IRequestCallbck f,Object context);
	public IRequestCallbck GetCallback();
	public int GetRunCount();
	public Object GetContext();
	public int getStartTime();
	public void setStartTime( int time );
	public void ResetRead();
    public CRequestManager<?> getParent();
    public <T extends IRequest> void SetParent(CRequestManager<T> t,Object param);
    public List<Object> getParamBuf();
	public boolean PushOneParem(Object t);
	public Object PopOneParam();
	public boolean PushParam(Object[] t, int count);
	public boolean PopParam(Object[] t, int count);
	/**
	 * whence picks the origin that offset is measured from: the start, the end or the current
	 * position.
	 */
	public int SeekRead(int offset, SEEK whence);
	public int SeekWrite(int offset, SEEK whence);
	
	public void ResetCount();
	
	public void AddRunCount();
	
	public boolean isInPool();
	/**
	 * 当被POP出来使用时被调用
	 */
	public void OnPopFromPool();
	
	/**
	 * 当被放回池中时被调用
	 */
	 void OnPutintoPool();
}
