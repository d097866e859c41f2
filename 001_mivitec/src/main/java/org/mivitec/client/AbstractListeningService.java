/*
 * Runs a background accept loop for services that take incoming peer connections. init first calls
 * prepareToListen and then starts an Acceptor on a container thread. The Acceptor asks the
 * container to accept with the configured timeout until the container is disposed, and subclasses
 * serve each request in handleConnection. Timeouts are reported and retried at once, while other
 * failures also sleep, with the sleep doubling each time.
 */
package org.mivitec.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPResponse;

public abstract class AbstractListeningService extends AbstractService {
    
    public class Acceptor implements Runnable {
        
        @Override
        public void run() {
            // Back-off delay in milliseconds: consecutive failures sleep 1000, 2000, 4000 and so
            // on, capped at 60000 by the catch below.
            long delay = 1000;
            while (!isDisposed()) {
                try { 
                    beforeAcceptConnection();
                    getContainer().accept(getConnectionTimeout());
                    // A successful accept resets the back-off so the next failure sleeps only one
                    // second again.
                    delay = 1000;
                } catch (SocketTimeoutException ste) {
                    // A timeout only means no peer arrived, so the loop reports it and retries
                    // without sleeping or growing the delay.
                    try { handleConnectionError(ste); } catch (Exception ex2) {}
                } catch (Exception ex) {
                    // back off exponentially on repeated failures, up to one minute
                    try { 
                        handleConnectionError(ex);
                        if (!isDisposed()) Thread.sleep(delay);
                    } catch (Exception ex2) {}
                    delay = Math.min(2*delay, 60000);
                }
            }              
        }
    }
    
    protected void prepareToListen() { }
    protected void beforeAcceptConnection() { }
    
    protected void handleConnectionError(Exception ex) {
        log("Error accepting connection", ex);
    }
        
    @Override
    public abstract void handleConnection(final InetAddress acceptedAddress,
                                         final HTTPRequest requestFromPeer, 
                                         final HTTPResponse responseToPeer)
    throws IOException;
    
    
    protected int getConnectionTimeout() { return 2*60*1000; }
                        
    public void init() {
       prepareToListen();   
       startThreadFor("Service Listener Thread", new Acceptor());
    }
}
