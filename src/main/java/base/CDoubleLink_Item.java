package base;

public class CDoubleLink_Item 
{
	   public CDoubleLink_Item _pNext;		// 下一个节点
	   public boolean _bNeedToFree;

	   /**
	    * Counts how many times InLink was called; InLink and OutLink are synchronized, so
	    * producer and consumer threads lose no count.
	    */
	   protected volatile int _nInLink;		// 入链次数
	   
	   public CDoubleLink_Item()
	   {
	      _pNext = null;

	      _bNeedToFree = false;
	      _nInLink = 0;
	   }
	   
	   public synchronized void InLink()
	   { 
		   _nInLink++;
	   }
	   public synchronized void OutLink() 
	   { 
		   _nInLink--;
	   }
	   public boolean IsInLink()
	   {
		   if( _nInLink > 0 )
			   return true;
		   return false;
	   }

	   public void  Release()
	   { 
		   _pNext = null; 
	   }
}
