package com.dorratra.fieldext.util.subnet;

public class Subnet {
	final String cidrStr;
	final int maskBits;
	final String netPrefix;
	final String name;
	
	public Subnet(String cidr, String netName) {
		this.cidrStr = cidr;
		this.name = netName;
		
		String[] parts = cidrStr.split("/");
		// Kept as written; matching compares it as text.
		this.netPrefix = parts[0];
		this.maskBits = Integer.parseInt(parts[1]);
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getMaskBits() {
		return this.maskBits;
	}
	
	public String getNetPrefix() {
		return this.netPrefix;
	}
	
	@Override
	public String toString() {
		return getName() + ": " + this.cidrStr;
	}
	
}
