/*
 * Keeps subnets ordered most specific first by SubnetComparator, so matchByIp returns the
 * narrowest subnet whose prefix equals the address masked to that subnet's bits, or null.
 */
package com.dorratra.fieldext.util.subnet;

import com.dorratra.fieldext.util.IpUtils;

import java.util.TreeSet;

public class SubnetList extends TreeSet<Subnet> {
	
	public SubnetList() {
		super(new SubnetComparator());
	}
	
	public Subnet matchByIp(String ipaddr) {
		
		Subnet retVal = null;
		for(Subnet net:this) {
			if(net.netPrefix.equals(IpUtils.getNetPrefix(ipaddr, net.getMaskBits()))) {
				retVal = net;
				break;
			}
		}
		
		return retVal;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for(Subnet net:this) {
			buf.append(net).append("\n");
		}
		return buf.toString();
	}
}
