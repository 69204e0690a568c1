/*
 * Finds cameras by sending a fixed 72-byte search datagram through the broadcast discovery base
 * class, with port 14675 used both to send and to receive. Each reply is read as fixed-offset,
 * zero-terminated text fields and becomes a settings map with the type, the reported IP and
 * default credentials. Replies lacking the MyIP= marker at bytes 66 to 70 return null.
 */
package com.norteto.cms.plugin.brickom;

import com.norteto.cms.device.skeleton.BroadcastDiscoveryProvider;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BrickcomDiscoveryProvider extends BroadcastDiscoveryProvider
{
    protected byte[] getSearchMessage(int trials)
      {
        // Every byte not set below stays zero.
        byte[] s=new byte[72];
        
        // "WIPCF" header followed by the search request marker
        s[0]=0x57;s[1]=0x49;s[2]=0x50;s[3]=0x43;s[4]=0x46;
        s[16]=0x6e;
        
        return s;
      }
    
    protected int getSearchPort() { return 14675; }
    
    protected Integer getReceivePort() { return 14675;  }
    
    protected Map<String, String> parseResponseMessage(InetAddress address, byte[] data)
      { 
        // Both fields end at the first zero byte, because readStringPadded is called with
        // terminator 0.
        String model=readStringPadded(data,0,18);
        String name=readStringPadded(data,0,322);
        
        if (model.equals("") && model.equals(name)) return null; 
        
        byte[] myIpMarker = new byte[] { 0x4d,0x79,0x49,0x50,0x3d }; //MyIP=
        
         // Short replies are rejected before the marker is compared with bytes 66 to 70.
         if (data.length < 71) return null;
         if (!Arrays.equals(myIpMarker, Arrays.copyOfRange(data, 66, 71))) return null;
        // The IP text starts right after the marker, at offset 71.
        String ip=readStringPadded(data,0,71);
        
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("type", BrickcomPlugin.NAME);
        metadata.put("address", ip);
        metadata.put("username", "admin");
        metadata.put("password", "admin");
        return metadata;
      }
    
    protected int getResponseMessageLength() { return  932;   } 
    
    protected String[] characterizingKeys() { return new String[] { "type", "address" }; }
    
    protected String getIp() {
        return "234.2.2.9";
    }
    
/** Reads characters starting at {@code offset} until the terminator byte {@code terminator} or the end of {@code data}. */
public static String readStringPadded(byte[] data, int terminator, int offset){
int i=0;
String text="";
    // A negative offset or one past the end yields ""; each byte becomes one char, so bytes
    // '1','0',0 give "10".
    for(int x=offset;x>=0 && x<data.length && data[x]!=terminator;x++){
        text+=Character.toString((char)data[x]);
    }
return text;
}

}
