/*
 * Two-stage work queue of intrusive singly linked nodes. Producer threads append to the set list
 * under m_SetLock, while a processing pass walks the proc list and keeps or drops each node.
 * ProcEnd then makes the kept nodes, followed by everything pushed meanwhile, the next proc list.
 * A pass is GetFirstProcItem, then GetNextProcItem until it returns null, then ProcEnd; the
 * proc-list fields are used without any lock, so these pass calls must not overlap each other.
 * Dropped nodes go onto a free list guarded by m_FreeLock, and PopFreeItem hands them out again
 * before it asks the allocator for new ones.
 */
package base;

public class CDoubleLink<T extends CDoubleLink_Item>
{
	   protected IDoubleAlloc<T> m_AllocFunc = null;		
	   protected T m_pSetLst;			// 新加入的节点链表
	   protected T m_pSetLstTail;		// 新加入链表的尾节点
	   protected int m_nSetCount;

	   protected T m_pProcLst;			// 待处理的节点链表
	   protected T m_FreeLst;			// 空闲节点链表
	   protected int m_nProcCount;
	   protected T m_pCurrItem;			// 当前处理的节点
	   protected T m_pProcList2;			// 本轮处理后保留的节点链表
	   protected T m_pProcTail2;			// 保留链表的尾节点
	   
	   protected boolean m_bExternRecy;	// 为 true 时移除的节点由外部回收

	   protected  Object m_SetLock = new Object();
	   protected  Object m_FreeLock = new Object();
	   
	   protected int m_dwCacheCount;
	   protected int m_dwCacheMaxCount;

	   //Constructor
	   public CDoubleLink( IDoubleAlloc<T> func )
	   {
			m_AllocFunc = func;

		   	m_dwCacheCount = 0;
			m_dwCacheMaxCount = 0;

			m_nSetCount = 0;
			m_nProcCount = 0;

		   	m_bExternRecy = false;

		   	m_pSetLstTail = null;
		   	m_pProcTail2 = null;
		   	m_pProcList2 = null;
		   	m_pCurrItem = null;
		   	
		   	m_pSetLst = null;
		   	m_pProcLst = null;
		   	m_FreeLst = null;
	   }
	   
	   /**
	    * Frees nodes through their own Release instead of recycling them; the free list is emptied
	    * too, so later PopFreeItem calls allocate anew.
	    */
	   public void  Release()
	   {
	      synchronized( m_SetLock )
	      {	      
	         while( m_pSetLst != null )
	         {
	            // The next link is saved first because Release sets _pNext to null.
	            T pItem = (T) m_pSetLst._pNext;
	            
	            m_pSetLst.Release();
	            m_pSetLst = pItem;
	         }	      	      
	      }      

	      {	      
	         while( m_pProcLst != null )
	         {
	            T pItem = (T) m_pProcLst._pNext;
	            
	            m_pProcLst.Release();
	            
	            m_pProcLst = pItem;
	         }	      	      
	      }
	      	         
	      {
	         synchronized( m_FreeLock )	      
	         {
	            while( m_FreeLst != null )
	            {
	               T pItem = (T) m_FreeLst._pNext;
				
	               m_FreeLst.Release();
	               m_FreeLst = pItem;
	            }
	         }
		  }
		  
	      m_pSetLstTail = null;
	      m_pProcList2 = null;
	      m_pProcTail2 = null;
	      m_pCurrItem = null;

	      m_nSetCount = 0;
	      m_nProcCount = 0;
	   }
	   
	   /**
	    * Like Release, but each pending or queued node goes through RecyFreeItem, so its in-link
	    * count drops and it can be handed out again.
	    */
	   public void CloseAllRequest()
	   {
	      synchronized( m_SetLock )	  
	      {	      
	         while( m_pSetLst != null )
	         {
	            // Saved first, since RecyFreeItem overwrites _pNext when it links the node into
	            // the free list.
	            T pItem = (T) m_pSetLst._pNext;
	          
	            RecyFreeItem( m_pSetLst );
	            m_pSetLst = pItem;
	         }
	      }
	      
	      while( m_pProcLst != null )
	      {
	         T pItem = (T) m_pProcLst._pNext;
	         RecyFreeItem( m_pProcLst );
	         m_pProcLst = pItem;
	      }
	      
	      m_pSetLstTail = null;
	      m_pProcList2 = null;
	      m_pProcTail2 = null;
	      m_pCurrItem = null;

	      m_nSetCount = 0;
	      m_nProcCount = 0;
	   }
	   
	   // 从空闲链表取节点，没有时用分配函数新建
	   public T PopFreeItem()
	   {
	      T pItem = null;
	   	  synchronized( m_FreeLock )
	      {
	         if ( m_FreeLst != null )    
	         {
	            pItem = m_FreeLst;
	            m_FreeLst = (T) m_FreeLst._pNext;
	         }    
	      }
	         
	      if ( pItem == null )
	      {
	         // With no allocator and an empty free list the caller gets null.
	         if ( m_AllocFunc == null)
	         {
	           return null;  
	         }
	         
	         pItem = m_AllocFunc.allocNew();
	         // With a cache limit of zero, the flag the allocator set is left as it is.
	         if ( m_dwCacheMaxCount != 0 )
	         {
	            // At most m_dwCacheMaxCount items are cached: with a max of 2, the counts 0 and 1
	            // pass. The count is kept under m_FreeLock, as producers allocate at once.
	            synchronized( m_FreeLock )
	            {
	               if ( m_dwCacheCount >= m_dwCacheMaxCount )
	               {
	                  pItem._bNeedToFree = true;
	               }
	               else
	               {
	                  pItem._bNeedToFree = false;
	                  m_dwCacheCount++;
	               }
	            }
	         }
	      }
	      
	      return pItem;   
	   }
	      
	   // 回收节点到空闲链表
	   public void RecyFreeItem( T pItem )
	   {
	      // Undoes one InLink from PushItem, so IsInLink turns false once every push of the node
	      // is matched.
	      pItem.OutLink();  
	      
	      // Items within the cache go back onto the free list; those marked _bNeedToFree are
	      // dropped from all lists.
	      if ( !pItem._bNeedToFree )
	      {
	         synchronized( m_FreeLock )
	         		{	    
	         		    if ( m_FreeLst != null )    
	         		    {
	         		      pItem._pNext = m_FreeLst;
	         		      m_FreeLst = pItem;
	         		    }    
	         		    else
	         		    {
	         		      pItem._pNext = null;
	         		      m_FreeLst = pItem;
	         		    }
	         		 }   
	      }
	   }
	      
	   //bCheckOnly   : 为 true 时拒绝已在链表中的节点
	   public boolean PushItem( T pItem, boolean bCheckOnly)
	   {
	      // A node whose in-link count is above zero is refused only when bCheckOnly is set.
	      if ( bCheckOnly && pItem.IsInLink() )
	      {
	         return  false;
	      }
	      // InLink happens before the lock is taken and is undone when the duplicate-tail check
	      // below returns false.
	      pItem.InLink();
	   	      
	      synchronized( m_SetLock )	  
	   	  {	    
	         if ( m_pSetLst == null )	      
	         {
	            pItem._pNext = null;
	            m_pSetLst = pItem;
	            m_pSetLstTail = pItem;
	         }
	         else
	         {
	            pItem._pNext = null;
	            // Only the current tail is compared, so this catches the same node pushed twice in
	            // a row.
	            if( m_pSetLstTail == pItem )
	            {
	               pItem.OutLink();
	               return false;
	            }
	         
	             m_pSetLstTail._pNext = pItem;
	             m_pSetLstTail = pItem;
	         }
	      	m_nSetCount++;
	      }
	      return true;   	
	   }
	   
	   // 取待处理链表的第一个节点
	   public T GetFirstProcItem()
	   {
	      m_pProcList2 = null;
	      m_pProcTail2 = null;

	      // The returned node is already unlinked from the proc list; GetNextProcItem later keeps
	      // or recycles it.
	      m_pCurrItem = m_pProcLst;
	      if ( m_pProcLst == null )
	         return  null;
	  	  m_pProcLst = (T) m_pProcLst._pNext;
		  return m_pCurrItem;
	   }
	   
	   // 取下一个待处理节点
	   //bRemoveCurItem : 是否移除当前节点，不移除时保留到下一轮
	   public T GetNextProcItem(boolean bRemoveCurItem  )
	   {
	   	   // bRemoveCurItem decides the fate of the node returned by the previous call. Example:
	   	   // proc list A, B, C; GetFirstProcItem gives A, GetNextProcItem(false) keeps A and gives
	   	   // B, GetNextProcItem(true) drops B and gives C, GetNextProcItem(false) keeps C and
	   	   // returns null, leaving the kept list A, C.
	   	   if ( m_pCurrItem != null )
	   	   {
	   		   if ( bRemoveCurItem )
	   		   {
	   			   // With m_bExternRecy set, the node is only uncounted here; it is neither
	   			   // recycled nor OutLinked.
	   			   if ( !m_bExternRecy )
	   				   RecyFreeItem( m_pCurrItem );                       
	   			   m_nProcCount--;
	   		   }
	   		   else
	   		   {
	   			   if ( m_pProcList2 == null )
	   			   {
	   				   m_pCurrItem._pNext = null;
	   				   m_pProcList2 = m_pCurrItem ;
	   				   m_pProcTail2 = m_pCurrItem;
	   			   }
	   			   else
	   			   {
	   				   m_pCurrItem._pNext = null;
	   				   m_pProcTail2._pNext = m_pCurrItem;
	   				   m_pProcTail2 = m_pCurrItem;
	   			   }
	   		   }
	   	   }
	   	
	   	   m_pCurrItem = m_pProcLst;
	   	   if ( m_pProcLst == null )
	   		   return  null;
	   	   
	   	   m_pProcLst = (T) m_pProcLst._pNext;
		   return m_pCurrItem;
	   }
	   
	   
	   // 结束本轮处理：保留的节点在前，新加入的节点接在后面
	   public void  ProcEnd()
	   {
	      // Call only after GetNextProcItem has returned null: m_pProcLst is replaced, not
	      // appended to, so nodes not yet fetched would leave the queue.
	      synchronized( m_SetLock )	  
	      {
	         if ( m_pProcTail2 != null )
	         {
	            // Kept nodes come first, then those pushed during the pass; kept A, C and pushed D
	            // give A, C, D.
	            m_pProcTail2._pNext = m_pSetLst;
	            m_pProcLst = m_pProcList2;
	            
	            m_pProcList2 = null;
	            m_pProcTail2 = null;
	         }
	         else
	            m_pProcLst = m_pSetLst;
	         
	         // m_pSetLstTail is left as is; PushItem resets it whenever the set list is empty.
	         m_pSetLst = null;
	         
	         m_nProcCount += m_nSetCount;
	         m_nSetCount = 0;
	      }
	   }
	}
