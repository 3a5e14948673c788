package com.dorratra.fieldext.util;

/**
 * Static helpers converting dotted-decimal IPv4 strings to and from 32-bit ints and computing
 * network prefixes.
 */
public class IpUtils {
	/**
    Get the network prefix.
    
    Example:
    getNetPrefix("10.0.10.47", 24) -> "10.0.10.0"
    
    @param ipaddr an ip address as a string, such as "10.0.2.47"
    @param maskBits e.g. 24 for a /24 network.
    @return the network prefix with masked-out bits set to 0
    */
    public static String getNetPrefix(String ipaddr, int maskBits) {
            return getNetPrefix(ipStringToInt(ipaddr), maskBits);
    }
    
    /**
    Get the network prefix.
    
    Example:
    getNetPrefix("10.0.1.47", 24) -> "10.0.1.0"
    
    @param ipaddr an ip address as a 32 bit int
    @param maskBits e.g. 24 for a /24 network.
    @return the network prefix with masked-out bits set to 0
    */
    public static String getNetPrefix(int ipaddr, int maskBits) {
            // a shift by 32 is a no-op in Java, so /0 needs its own mask
            int netmask = maskBits == 0 ? 0 : 0xffffffff << (32 - maskBits);
            int netPartInt = ipaddr & netmask;
            // Unsigned shifts plus 0xff keep every octet in 0..255 even when the top bit of the
            // address is set.
            return (netPartInt >>> 24 & 0xff) + "." + (netPartInt >>> 16 & 0xff) + "."
                    + (netPartInt >>> 8 & 0xff) + "." + (netPartInt & 0xff);
    }
    
    /**
    Convert IP address from dotted decimal format, e.g. "203.0.113.38" 
    to an int 
    
    @param ipaddr a string containing a dotted decimal format ip address
    */
    public static int ipStringToInt(String ipaddr) {
            String[] addressBytes = ipaddr.split("\\.");
            int ip = 0;
            // Only the first four parts are read; fewer than four throws
            // ArrayIndexOutOfBoundsException, a non-numeric part NumberFormatException.
            for(int j = 0;j < 4;j++) {
                    ip <<= 8;
                    ip |= Integer.parseInt(addressBytes[j]);
            }
            return ip;
    }
}
