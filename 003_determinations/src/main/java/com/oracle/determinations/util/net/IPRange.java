package com.oracle.determinations.util.net;

import com.oracle.determinations.util.text.StringUtils;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class validates that an input IP address is within a defined range of IP addresses
 * defined in CIDR notation as "cidrIPSpec/maskLengthBits".
 *
 * E.g.
 *
 * 1.1.1.1/24   => includes all addresses from 1.1.1.0 to 1.1.1.255
 *
 */
public class IPRange {

	private static final Logger LOGGER = LogManager.getLogger(IPRange.class);

	final private static String CIDR_PART_SPLITTER = "/";
	final private static int IPV4_BYTES = 4;
	final private static int IPV4_BITS = 32;
	final private static int IPV6_BYTES = 16;
	final private static int IPV6_BITS = 128;

	final private IPRangeInfo rangeInfo;

	public IPRange(String cidrRange) {
		LOGGER.debug("Constructing IP range validator for CIDR range definition: " + cidrRange);
		// Validate input
		if (StringUtils.isEmpty(cidrRange)) {
			throw new IllegalArgumentException("CIDR range definition cannot be empty");
		}
        // Split the CIDR into two parts- the IP address and the mask bit length
		String[] cidrParts = cidrRange.split(CIDR_PART_SPLITTER);
		if (cidrParts.length > 2) {
			throw new IllegalArgumentException("CIDR range definition cannot have multiple '" + CIDR_PART_SPLITTER + "' separators");
		}
		// Decode the IP address & mask bits supplied
		InetAddress cidrAddress = null;
		try {
			// getByName also accepts a host name and resolves it. In that case the range is built
			// from the address the name resolves to at construction time.
			cidrAddress = InetAddress.getByName(cidrParts[0]);
		} catch (UnknownHostException ex) {
			throw new IllegalArgumentException("CIDR range definition must start with a valid IP address");
		}
		// Work out if this is defining an IPV4 or IPV6 host
		boolean isIPv4 = cidrAddress instanceof Inet4Address;
        // Without a mask suffix the mask covers the whole address, whose length depends on the address type
		int cidrMaskLength = isIPv4 ? IPV4_BITS : IPV6_BITS;
		if (cidrParts.length == 2) {
			try {
				cidrMaskLength = Integer.parseInt(cidrParts[1]);
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("CIDR range definition mask length suffix must be numeric.");
			}
		}
		// Create the IPRangeInfo class appropriate for IPV4 or IPV6 address type
		this.rangeInfo = isIPv4 ? new IPv4RangeInfo(cidrAddress, cidrMaskLength) : new IPv6RangeInfo(cidrAddress, cidrMaskLength);
	}

	public boolean containsAddress(String ipAddress) throws UnknownHostException {
		return this.rangeInfo.containsAddress(InetAddress.getByName(ipAddress));
	}

	public boolean containsAddress(InetAddress inetAddress) {
		return this.rangeInfo.containsAddress(inetAddress);
	}

	private interface IPRangeInfo {
		public boolean containsAddress(InetAddress inetAddress);
	}

	private class IPv4RangeInfo implements IPRangeInfo {

		final private int firstAddress;
		final private int lastAddress;

		private IPv4RangeInfo(InetAddress cidrAddress, int cidrMaskLength) {
			// Validate input
			if (cidrMaskLength > IPV4_BITS) {
				throw new IllegalArgumentException("CIDR mask length cannot be greater than " + Integer.toString(IPV4_BITS) + " for IPv4 prefix");
			}
			// Make a mask with the leading mask bits set in it, e.g. mask 255.255.255.0 for /24 CIDR mask, 255.255.0.0 for /16 CIDR mask
			BigInteger maskValue = new BigInteger(1, ByteBuffer.allocate(IPV4_BYTES).putInt(0xFFFFFFFF).array()).not().shiftRight(cidrMaskLength);
			// Resolve specified address to its numeric value
			BigInteger cidrValue = new BigInteger(1, cidrAddress.getAddress());
			this.firstAddress = cidrValue.and(maskValue).intValue();
			this.lastAddress = cidrValue.or(maskValue.not()).intValue();
		}

		/**
		 * Evaluate if the supplied IPv4 address is within this range
		 */
		@Override
		public boolean containsAddress(InetAddress inetAddress) {
			byte[] addressBytes = inetAddress.getAddress();
			// A 16-byte IPv6 address never matches an IPv4 range.
			if (addressBytes.length != IPV4_BYTES) {
				return false;
			}
			int checkAddress = new BigInteger(1, addressBytes).intValue();
			LOGGER.debug("Checking IPv4 range: firstAddress=" + firstAddress + ", checkAddress=" + checkAddress + ", lastAddress=" + lastAddress);
			return (Integer.compareUnsigned(this.firstAddress, checkAddress) <= 0) && (Integer.compareUnsigned(checkAddress, this.lastAddress) <= 0);
		}
	}

	private class IPv6RangeInfo implements IPRangeInfo {

		final private BigInteger firstAddress;
		final private BigInteger lastAddress;

		private IPv6RangeInfo(InetAddress cidrAddress, int cidrMaskLength) {
			// Validate input
			if (cidrMaskLength > IPV6_BITS) {
				throw new IllegalArgumentException("CIDR mask length cannot be greater than " + Integer.toString(IPV6_BITS) + " for IPv6 prefix");
			}
			// A negative length would make the host mask below wider than 128 bits.
			if (cidrMaskLength < 0) {
				throw new IllegalArgumentException("CIDR mask length cannot be negative");
			}

			// Make a mask with the trailing host bits set in it (all bits after the prefix)
			BigInteger hostMask = BigInteger.ONE.shiftLeft(IPV6_BITS - cidrMaskLength).subtract(BigInteger.ONE);
			// Resolve specified address to its numeric value
			BigInteger cidrValue = new BigInteger(1, cidrAddress.getAddress());
			// For /64 the hostMask is 2^64-1, so first clears the low 64 bits and last sets them.
			// /128 gives a zero mask and a single-address range; /0 spans the whole space.
			this.firstAddress = cidrValue.andNot(hostMask);
			this.lastAddress = cidrValue.or(hostMask);
		}

		@Override
		public boolean containsAddress(InetAddress inetAddress) {
			byte[] addressBytes = inetAddress.getAddress();
			// Likewise a 4-byte IPv4 address never matches an IPv6 range.
			if (addressBytes.length != IPV6_BYTES) {
				return false;
			}
			BigInteger checkAddress = new BigInteger(1, addressBytes);
			LOGGER.debug("Checking IPv6 range: firstAddress=" + firstAddress + ", checkAddress=" + checkAddress + ", lastAddress=" + lastAddress);
			return (this.firstAddress.compareTo(checkAddress) <= 0) && (checkAddress.compareTo(this.lastAddress) <= 0);
		}

	}

}
