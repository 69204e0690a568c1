/*
 * Finds cameras on the local network through the broadcast discovery skeleton. It supplies a
 * 72-byte search message, port 14675 for both sending and receiving, a 932-byte reply length and
 * the multicast group 234.2.2.9. Each accepted reply becomes a metadata map of the kind
 * BrickcomPlugin.newDevice takes, and the "type" and "address" keys tell devices apart.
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
        String anStr=readStringPadded(data,0,18);
        String t1=anStr,
               t2=readStringPadded(data,0,322);
        
        // A reply with no text at either offset 18 or offset 322 is dropped as empty.
        if (t1.equals("") && t1.equals(t2)) return null; 
        
        byte[] Mys = new byte[] { 0x4d,0x79,0x49,0x50,0x3d }; //MyIP=
        
         if (data.length < 71) return null;
         // Bytes 66 to 70 must match the marker, and the address text starts right after it at
         // offset 71, read up to the first zero byte.
         if (!Arrays.equals(Mys, Arrays.copyOfRange(data, 66, 71))) return null;
        String IPs=readStringPadded(data,0,71);
        
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("type", BrickcomPlugin.NAME);
        metadata.put("address", IPs);
        // Discovered devices start with these fixed credentials, which the provider later uses for
        // both the HTTP ping and the RTSP stream.
        metadata.put("username", "admin");
        metadata.put("password", "admin");
        return metadata;
      }
    
    protected int getResponseMessageLength() { return  932;   } 
    
    protected String[] characterizingKeys() { return new String[] { "type", "address" }; }
    
    protected String getIp() {
        return "234.2.2.9";
    }
    
/** Reads characters starting at {@code off} until the terminator byte {@code cc} or the end of {@code b}. */
public static String readStringPadded(byte[] b, int cc, int off){
int i=0;
String y="";
    // The bounds test also ends the loop at once for a negative or too-large offset, which returns
    // an empty string. Each byte becomes one char with no charset decoding.
    for(int x=off;x>=0 && x<b.length && b[x]!=cc;x++){
        y+=Character.toString((char)b[x]);
    }
return y;
}

}
