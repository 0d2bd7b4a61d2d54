/*
 * Parses one search reply datagram into fixed-width fields and formats them for display. The
 * constructor skips a prefix as long as the response marker and copies the following bytes, in
 * order, into small per-field buffers. The getters turn each buffer into text or a number.
 * Two-byte fields are read as big-endian signed shorts. Single-byte fields are returned as signed
 * bytes, and toString prints them unsigned.
 */
package com.bixolon.mpos.config.util;

import java.nio.ByteBuffer;
import java.util.Formatter;

public final class NetworkSearchResponse
{
    private final ByteBuffer response;
    private final ByteBuffer macAddress     = ByteBuffer.allocate(6);
    private final ByteBuffer ipAddress      = ByteBuffer.allocate(4);
    private final ByteBuffer subnetMask     = ByteBuffer.allocate(4);
    private final ByteBuffer gateway        = ByteBuffer.allocate(4);
    private final ByteBuffer port           = ByteBuffer.allocate(2);
    private final byte baudrate;
    private final ByteBuffer version        = ByteBuffer.allocate(2);
    private final byte dhcp;
    private final ByteBuffer inactivityTime = ByteBuffer.allocate(2);
    private final byte https;
    
    /**
     * rawData must hold at least marker.length + 27 bytes, or a put throws
     * IndexOutOfBoundsException. The receiver always passes a 1024-byte buffer.
     */
    public NetworkSearchResponse(byte[] marker, byte[] rawData)
    {
        int offset = 0;
        
        // The prefix length comes from the marker. With the 4-byte "IMIN", the
        // MAC starts at offset 4 and the last field sits at offset 30, so 31 bytes are read. A
        // longer marker shifts every field. The received length is never checked, so a short reply
        // yields zeros from the unused buffer.
        response = ByteBuffer.allocate(marker.length);
        // Only the marker's length is used and its bytes are not compared, so the reply's own
        // first bytes are kept and shown by getResponse.
        response.put(rawData, offset, response.capacity()); offset += response.capacity(); 
        macAddress.put(rawData, offset, macAddress.capacity()); offset += macAddress.capacity();
        ipAddress.put(rawData, offset, ipAddress.capacity()); offset += ipAddress.capacity();
        subnetMask.put(rawData, offset, subnetMask.capacity()); offset += subnetMask.capacity();
        gateway.put(rawData, offset, gateway.capacity()); offset += gateway.capacity();
        port.put(rawData, offset, port.capacity()); offset += port.capacity();
        baudrate = rawData[offset];
        offset++;
        version.put(rawData, offset, version.capacity()); offset += version.capacity();
        dhcp = rawData[offset];
        offset++;
        inactivityTime.put(rawData, offset, inactivityTime.capacity()); offset += inactivityTime.capacity();
        https = rawData[offset];
    }
    
    public String getResponse()
    {
        // Decodes the prefix bytes with the platform default charset.
        return new String(response.array());
    }

    public String getMacAddress()
    {
        // Each byte becomes two lowercase hex digits, joined by colons, for example
        // "00:1a:2b:3c:4d:5e".
        return getHexString(macAddress.array(), ':');
    }

    public String getIpAddress()
    {
        return getString(ipAddress.array(), '.');
    }

    public String getSubnetMask()
    {
        return getString(subnetMask.array(), '.');
    }

    public String getGateway()
    {
        return getString(gateway.array(), '.');
    }

    public short getPort()
    {
        // getShort(0) is an absolute big-endian read, so the position left by put does not matter.
        // Bytes 0x23 0x8C give 9100, and values above 32767 come out negative.
        return port.getShort(0);
    }

    public byte getBaudrate()
    {
        return baudrate;
    }
    
    public short getVersion()
    {
        return version.getShort(0);
    }

    public byte getDhcp()
    {
        return dhcp;
    }

    public short getInactivityTime()
    {
        return inactivityTime.getShort(0);
    }

    public byte getHttps()
    {
        return https;
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("Response: [" + getResponse() + "]\n");
        buffer.append("MAC address: [" + getMacAddress() + "]\n");
        buffer.append("IP address: [" + getIpAddress() + "]\n");
        buffer.append("Subnet mask: [" + getSubnetMask() + "]\n");
        buffer.append("Gateway: [" + getGateway() + "]\n");
        buffer.append("Port: [" + getPort() + "]\n");
        // Masking prints the byte unsigned: 0x80 appears here as 128, although getBaudrate returns
        // -128.
        buffer.append("Baudrate: [" + (baudrate & 0xFF) + "]\n");
        buffer.append("Version: [" + getVersion() + "]\n");
        buffer.append("DHCP: [" + (dhcp & 0xFF) + "]\n");
        buffer.append("Inactivity time: [" + getInactivityTime() + "]\n");
        buffer.append("HTTPS: [" + (https & 0xFF) + "]\n");
        
        return buffer.toString();
    }

    private String getHexString(byte[] byteArray, char separator)
    {
        StringBuffer buffer = new StringBuffer();
        
        for (int i = 0; i < byteArray.length; ++i)
        {
            // %02x pads to two digits, so 0x0a gives "0a".
            buffer.append(new Formatter(new StringBuffer()).format("%02x", byteArray[i] & 0xFF).toString());
            // The separator is placed between bytes only, never after the last one.
            if (i < byteArray.length - 1)
            {
                buffer.append(separator);
            }
        }
        
        return buffer.toString(); 
    }
    
    private String getString(byte[] byteArray, char separator)
    {
        StringBuffer buffer = new StringBuffer();
        
        for (int i = 0; i < byteArray.length; ++i)
        {
            // Appends the masked byte as a decimal number, without padding.
            buffer.append(byteArray[i] & 0xFF);
            if (i < byteArray.length - 1)
            {
                buffer.append(separator);
            }
        }
        
        return buffer.toString(); 
    }
}
