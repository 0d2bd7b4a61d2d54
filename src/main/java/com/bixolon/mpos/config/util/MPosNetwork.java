/*
 * Runs and caches printer searches on the local network. getNetworkPrinters chooses by option
 * between three paths: return the cached address set, ping each cached address and keep only those
 * that reply, or start a NetworkSearcher broadcast. A broadcast search blocks for up to the static
 * timeout and stores its result back through setSearchedAddress. The cached set and the timeout
 * are static, so every caller and every search reads and replaces the same values.
 */
package com.bixolon.mpos.config.util;

import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Set;

public final class MPosNetwork extends Thread
{
    private static final String TAG = MPosNetwork.class.getSimpleName();
    private static final boolean D = false; // D means debug

    
    /**
     * Options for getNetworkPrinters: 0 reads the cache only, 1 pings the cached addresses and
     * searches only when the cache is empty, and 2 always searches.
     */
    public static final int SEARCH_WIFI_SETTINGS_NEVER = 0;
    public static final int SEARCH_WIFI_IF_NO_DEVICE = 1;
    public static final int SEARCH_WIFI_ALWAYS = 2;
    /**
     * Search time in milliseconds. getNetworkPrinters turns any value of 0 or below into 3000 and
     * keeps it.
     */
    public static int timeout;
    /**
     * Holds the IP strings found by the last search or ping check. Each update replaces the whole
     * set rather than merging into it.
     */
    static Set<CharSequence> searchedAddressSet = new HashSet<CharSequence>();
    
    
    /**************************************************************************************
     * Sets WiFi search options
     * @param ipSearch
     * @param imilliSeconds
     **************************************************************************************/
    public static void setWifiSearchOption(float ipSearch, float imilliSeconds)
    {
    	timeout = (int)ipSearch * (int)imilliSeconds * 1000;
    }
    
    /**************************************************************************************
     * Sets Searched Address
     * @param iSearchedAddress
     **************************************************************************************/
    public static void setSearchedAddress(Set<CharSequence> iSearchedAddress)
    {
    	// Stores the given set object itself, so later changes the caller makes to it show up in
    	// the cache.
    	searchedAddressSet = iSearchedAddress;
    }
    
    
    /**************************************************************************************
     * Gets Searched Address
     * @return Set of Searched Address
     **************************************************************************************/
    public static Set<CharSequence> getSearchedAddress()
    {
    	return searchedAddressSet;
    }
    
    
    /**************************************************************************************
     * Method: getNetworkPrinters
     * Description: Returns a set of the network printers. This method blocks the current thread
     * @return A set of the network printers. 
     **************************************************************************************/
    public static Set<CharSequence> getNetworkPrinters(int iOption)
    {
        // The default is written back to the static field, so it also applies to later calls.
        if (timeout <= 0)
            timeout = 3000;

        switch (iOption)
        {
            case SEARCH_WIFI_SETTINGS_NEVER:
                if (MPosNetwork.getSearchedAddress() != null)
                {
                    return MPosNetwork.getSearchedAddress();
                }
                else
                {
                    return null;
                }
                
            case SEARCH_WIFI_IF_NO_DEVICE:
                // Cached addresses are pinged one after another, so a silent address can hold up
                // the call for the whole ping wait before the next one is tried.
                if (! MPosNetwork.getSearchedAddress().isEmpty()) {
                    String[] responseAddressList = new String[MPosNetwork.getSearchedAddress().size()];
                    responseAddressList = MPosNetwork.getSearchedAddress().toArray(responseAddressList);

                    for (int i = 0; i < (MPosNetwork.getSearchedAddress().size()); i++) {
                        //ping address
                    	if (testPing(responseAddressList[i],3) != 0) 
                    	{
                            // A failed address is marked null so the next loop skips it. For
                            // example, a cache of {A, B} where only B is silent becomes {A}.
                            responseAddressList[i] = null;
                    	}
                    }

                    Set<CharSequence> responseCheckedAddressSet = new HashSet<CharSequence>();
                    for (int j = 0; j < (MPosNetwork.getSearchedAddress().size()); j++)
                    {
                        if (responseAddressList[j] != null) {
                        	responseCheckedAddressSet.add(responseAddressList[j]);
                        }
                    }
                    // If every ping fails the cache becomes empty, and the next call with this
                    // option runs a full search.
                    MPosNetwork.setSearchedAddress(responseCheckedAddressSet);

                    return responseCheckedAddressSet;
                }

                // No known device: search, and on failure try once more below
                try
                {
                    NetworkSearcher networkSearcher = new NetworkSearcher();
                    // Both the Wi-Fi and the Ethernet bits are set, so one call searches both
                    // media.
                    return networkSearcher.search(timeout, (byte)(NetworkSearcher.SEARCH_WIFI | NetworkSearcher.SEARCH_ETHERNET));
                }
                catch (SocketException e)
                {
                }
                catch (InterruptedException e)
                {
                }
                
            case SEARCH_WIFI_ALWAYS:
                try
                {
                    NetworkSearcher networkSearcher = new NetworkSearcher();
                    return networkSearcher.search(timeout, (byte)(NetworkSearcher.SEARCH_WIFI | NetworkSearcher.SEARCH_ETHERNET));
                }
                catch (SocketException e)
                {
                }
                catch (InterruptedException e)
                {
                }
                // a local search port is busy: no result
                return null;

            default:
                // Any option other than 0, 1 or 2 is rejected here.
                throw new InvalidParameterException ("Specified parameter is not supported."); 
        }
    }
    
    private static int testPing(String IPAddress, int timeout) {

    	// The given timeout is passed to ping's -W option.
    	String[] cmd = { "ping", "-c", "1", "-W", String.valueOf(timeout), IPAddress };
    	Runtime run = Runtime.getRuntime();
    	Process proc = null;
    	
        try {
            proc = run.exec(cmd);
        } catch (IOException e) {
            Log.d("runtime.exec()", e.getMessage());
            // ping could not be started, so no reply arrived
            return -1;
        }

        try {
            proc.waitFor();
        } catch (InterruptedException e) {
            Log.d("proc.waitFor", e.getMessage());
        }
    	
    	// An exit value of 0 means ping got a reply; any other value counts as no reply.
    	return proc.exitValue();
	}
}
