package com.dorratra.fieldext.util.subnet;

import java.util.Comparator;

public class SubnetComparator implements Comparator<Subnet> {
	// The compare function sorts by the number of mask bits, then
	// by the underlying netPrefix. The effect of this is subnets
	// will be sorted by most specific (highest maskBits) to least
	// specific, so that ranges containing ranges will be checked
	// more specific range first.
	public int compare(Subnet net1, Subnet net2) {
		
		/* Higher number of mask bits is a smaller network. */
		if(net1.getMaskBits() > net2.getMaskBits()) {
			return -1;
		}
		else if(net1.getMaskBits() < net2.getMaskBits()) {
			return 1;
		}
		else {
			// Plain string order, not numeric; equal mask and prefix return 0, so a TreeSet keeps
			// only the first of such subnets, whatever their names.
			return net1.getNetPrefix().compareTo(net2.getNetPrefix());
		}
	}
}
