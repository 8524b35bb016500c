/*
 * Contract for handing out a new object and taking one back.
 */
package net;

public interface IAllocManager
{
	 Object AllocNew();
	 void  FreeOne(Object obj);
}
