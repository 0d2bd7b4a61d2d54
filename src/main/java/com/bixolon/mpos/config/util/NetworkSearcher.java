/*
 * Finds network printers by UDP broadcast. For each chosen medium, one socket is bound to a fixed
 * local port and shared by two tasks: a sender that repeats the request every 500 ms, and a
 * receiver that parses every reply. search runs all tasks on a thread pool under one time limit.
 * It then collects the IP address of each parsed reply into a set, stores that set as
 * MPosNetwork's cache and returns a read-only view of it. A task ends when it is cancelled at the
 * limit, when its receive times out, or when its partner task closes the shared socket.
 */
package com.bixolon.mpos.config.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class NetworkSearcher
{
    private static final String TAG = NetworkSearcher.class.getSimpleName();
    private static final boolean D = false; // D means debug

    /**
     * Local ports are bound explicitly, so a second search started while one is running fails with
     * a SocketException when it binds.
     */
    private static final int WIRED_LOCAL_PORT = 48780;
    private static final int WIRED_REMOTE_PORT = 48781;
    private static final String WIRED_SEARCH_REQUEST = "FIND";
    private static final String WIRED_SEARCH_RESPONSE = "IMIN";
    private static final int WIRELESS_LOCAL_PORT = 9000;
    private static final int WIRELESS_REMOTE_PORT = 3337;
    private static final String WIRELESS_SEARCH_REQUEST = "__[I_F]__[PRT_REG]";
    private static final String WIRELESS_SEARCH_RESPONSE = "__[I_F]__[REG_RSP]";
    private static final int SLEEP_TIME = 500;
    
    public static final byte SEARCH_WIFI     = 0x01;
    public static final byte SEARCH_ETHERNET = 0x02;
    
    public NetworkSearcher()
    {
    }
    
    public Set<CharSequence> search(int timeout, byte searchMode) throws SocketException, InterruptedException
    {
        List<Callable<Void>> taskList = new LinkedList<Callable<Void>>();
        // Both receivers add to this list, at the same time and possibly still after invokeAll has
        // returned, so it is safe for concurrent adds and its iteration reads a snapshot.
        final List<NetworkSearchResponse> searchResponseList = new CopyOnWriteArrayList<NetworkSearchResponse>();
        
        // The mode bits may be combined. With neither bit set, no tasks are created, and the cache
        // is replaced by an empty set.
        if ((searchMode & SEARCH_ETHERNET) == SEARCH_ETHERNET)
        {
            // Binding throws SocketException if the port is already in use; MPosNetwork turns that
            // into a null result.
            DatagramSocket socket = new DatagramSocket(WIRED_LOCAL_PORT);
            taskList.add(new SenderCallable(socket, WIRED_SEARCH_REQUEST.getBytes(), WIRED_REMOTE_PORT));
            taskList.add(new ReceiverCallable(socket, WIRED_SEARCH_RESPONSE.getBytes(), timeout, searchResponseList));
        }

        if ((searchMode & SEARCH_WIFI) == SEARCH_WIFI)
        {
            DatagramSocket socket = new DatagramSocket(WIRELESS_LOCAL_PORT);
            taskList.add(new SenderCallable(socket, WIRELESS_SEARCH_REQUEST.getBytes(), WIRELESS_REMOTE_PORT));
            taskList.add(new ReceiverCallable(socket, WIRELESS_SEARCH_RESPONSE.getBytes(), timeout, searchResponseList));
        }
        
        ExecutorService executorService = Executors.newCachedThreadPool();

        try
        {
            // invokeAll waits until every task finishes or the limit passes, then cancels
            // unfinished tasks by interrupting them. The sender's sleep then throws, its finally
            // closes the socket, and the receive blocked on that socket fails as well.
            List<Future<Void>> futureList = executorService.invokeAll(taskList, timeout, TimeUnit.MILLISECONDS);
            Set<CharSequence> searchedAddressSet = new HashSet<CharSequence>();
            
            for (Future<Void> future : futureList)
            {
                try
                {
                    // get only reports how each task ended: cancelled at the limit, or failed with
                    // an exception such as a receive timeout or a closed socket. Both are expected
                    // ends and are ignored, because the results come from the shared list.
                    future.get();
                }
                catch (CancellationException e)
                {
                }
                catch (ExecutionException e)
                {
                }
            }
            
            for (NetworkSearchResponse searchResponse : searchResponseList)
            {
                // Replies are keyed by their IP string, so a printer that answers on both media or
                // answers more than once is counted once.
                searchedAddressSet.add(searchResponse.getIpAddress());
            }
            
            // The set is stored before returning, so MPosNetwork's cache holds the modifiable set
            // that sits behind the returned view.
            MPosNetwork.setSearchedAddress(searchedAddressSet);
            
            return Collections.unmodifiableSet(searchedAddressSet);
        }
        finally
        {
            executorService.shutdown();
            // Waits for the pool threads to exit and retries each time a wait times out. An
            // interrupt ends the waiting early.
            for (boolean terminated = false; !terminated; )
            {
                try
                {
                    terminated = executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e)
                {
                    break;
                }
            }
        }
    }
    
    
    
    private class SenderCallable implements Callable<Void>
    {
        final DatagramSocket socket;
        final byte[] data;
        final int remotePort;
        
        public SenderCallable(DatagramSocket socket, byte[] data, int remotePort)
        {
            this.socket = socket;
            this.data = data;
            this.remotePort = remotePort;
        }

        @Override
        public Void call() throws Exception
        {
            this.socket.setBroadcast(true);
            // Sending to the limited broadcast address needs setBroadcast(true) first. The system
            // property mpos.search.address names another address (127.0.0.1 for a local hub).
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length,
                    InetAddress.getByName(System.getProperty("mpos.search.address", "255.255.255.255")), remotePort);
            
            try
            {
                // Sends once every SLEEP_TIME ms until interrupted. An interrupt that arrives
                // during the sleep throws InterruptedException, which ends the loop too.
                while (! Thread.currentThread().isInterrupted())
                {
                    socket.send(datagramPacket);
                    Thread.sleep(SLEEP_TIME);
               }
            }
            finally
            {
                // Closing the socket here also ends the receiver that shares it.
                socket.close();
            }

            return null;
        }
    }
    
    private class ReceiverCallable implements Callable<Void>
    {
        final DatagramSocket socket;
        final byte[] responseMarker;
        final int timeout;
        final List<NetworkSearchResponse> searchResponseList;
        
        public ReceiverCallable(DatagramSocket socket, byte[] responseMarker, int timeout, List<NetworkSearchResponse> searchResponseList)
        {
            this.socket = socket;
            this.responseMarker = responseMarker;
            this.timeout = timeout;
            this.searchResponseList = searchResponseList;
        }

        @Override
        public Void call() throws Exception
        {
            // receive throws SocketTimeoutException after timeout ms with no datagram, which ends
            // the task. Each reply that arrives starts a new wait.
            socket.setSoTimeout(timeout);
            try
            {
                while (! Thread.currentThread().isInterrupted())
                {
                    NetworkSearchResponse searchResponse;
                    // At most 1024 bytes of a datagram are kept; receive discards anything beyond
                    // that.
                    byte[] rawData = new byte[1024];
                    DatagramPacket datagramPacket = new DatagramPacket(rawData, 1024);
                    
                    socket.receive(datagramPacket);
                    searchResponse = new NetworkSearchResponse(this.responseMarker, rawData);
                    // The list is shared with search, which reads it after the tasks have been
                    // cancelled.
                    this.searchResponseList.add(searchResponse);
               }
            }
            finally
            {
                // Closing the socket here also stops the sender on it, whose next send then
                // throws.
                socket.close();
            }
            return null;
        }
    }
}
