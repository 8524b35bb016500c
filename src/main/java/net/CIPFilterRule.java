/*
 * One IP filter rule: an address plus a CIDR prefix length, where -1 means none was set.
 */
package net;

public class CIPFilterRule
{
       public CIPFilterRule()
       {
    	   m_nCIDR = -1;
       }

       public String m_szIPAddress;
       public int    m_nCIDR;
}
