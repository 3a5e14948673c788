/*
 * Checks that SubnetList.matchByIp picks the most specific matching subnet whatever order subnets
 * were added in, and returns null for none. It also checks that IpUtils.getNetPrefix keeps only
 * the given number of leading bits.
 */
package com.dorratra.fieldext.util.subnet;

import static org.junit.Assert.*;

import com.dorratra.fieldext.util.IpUtils;

import org.junit.Test;

/**
 * The subnet library (job 13).
 */
public class SubnetTest
{
    @Test
    public void matchByIpReturnsTheMostSpecificSubnetOrNull()
    {
        SubnetList subnets = new SubnetList();
        subnets.add(new Subnet("10.0.0.0/8", "corp"));
        subnets.add(new Subnet("10.1.2.0/24", "lab"));
        subnets.add(new Subnet("10.1.0.0/16", "site"));

        assertEquals("lab", subnets.matchByIp("10.1.2.77").getName());
        assertEquals("site", subnets.matchByIp("10.1.3.1").getName());
        assertEquals("corp", subnets.matchByIp("10.200.0.1").getName());
        assertNull(subnets.matchByIp("192.0.2.1"));
    }

    @Test
    public void netPrefixHandlesNoMaskAndTheTopBit()
    {
        assertEquals("0.0.0.0", IpUtils.getNetPrefix("203.0.113.38", 0));
        // With 20 bits, 113 (01110001) keeps its top four bits, giving 01110000, which is 112, and
        // the last octet becomes 0. 203 has its top bit set, which this case covers.
        assertEquals("203.0.112.0", IpUtils.getNetPrefix("203.0.113.38", 20));
        assertEquals("203.0.113.38", IpUtils.getNetPrefix("203.0.113.38", 32));
    }
}
