// Stand-in for the FME Server Java API's session pool: sessions are TCP connections to the server's relayer,
// and a relay is one JSON line on such a connection.
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;
import COM.elrolix.utility.MessageLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FMEServerSessionConnectionPool
{
    private final long expiryMillis_;
    private final List<Session> idle_ = new ArrayList<>();
    private final Thread cleanUpThread_ = new Thread(this::cleanUp, "FMEServerSessionConnectionPool clean-up");


    /**
     * A pool whose sessions are closed once idle for longer than expiry seconds.
     * This stand-in logs nothing: messageLogger is not used.
     */
    public FMEServerSessionConnectionPool(int expiry, MessageLogger messageLogger)
    {
        expiryMillis_ = expiry * 1000L;
        cleanUpThread_.setDaemon(true);
        cleanUpThread_.start();
    }


    /**
     * An idle session to the info's host and port, or a new one.
     * This stand-in takes no directives: they are not read.
     */
    public IFMEServerSession checkOut(IFMEServerConnectionInfo info, Map<String, String> directives)
        throws FMEServerException
    {
        closeIdle(expiryMillis_);
        synchronized (idle_) {
            for (Iterator<Session> it = idle_.iterator(); it.hasNext();) {
                Session session = it.next();
                if (session.info_ == info) {
                    it.remove();
                    if (session.isOpen()) {
                        return session;
                    }
                }
            }
        }
        try {
            return new Session(info, new Socket(info.getHost(), info.getPort()));
        }
        catch (IOException e) {
            throw new FMEServerException("cannot connect to " + info.getHost() + ":" + info.getPort(), e);
        }
    }


    public void stopCleanUpThread()
    {
        cleanUpThread_.interrupt();
        closeIdle(0);
    }


    private void cleanUp()
    {
        try {
            while (true) {
                Thread.sleep(Math.max(1000, expiryMillis_ / 2));
                closeIdle(expiryMillis_);
            }
        }
        catch (InterruptedException e) {
            // stopped by stopCleanUpThread
        }
    }


    /**
     * Closes the sessions idle for idleMillis or longer.
     */
    private void closeIdle(long idleMillis)
    {
        long now = System.currentTimeMillis();
        synchronized (idle_) {
            for (Iterator<Session> it = idle_.iterator(); it.hasNext();) {
                Session session = it.next();
                if (now - session.idleSince_ >= idleMillis) {
                    session.closeSocket();
                    it.remove();
                }
            }
        }
    }


    private record Relay(String name, Map<String, String> payload) implements IFMERelay
    {
    }


    private class Session implements IFMEServerSession, IFMERelayManager
    {
        private final IFMEServerConnectionInfo info_;
        private final Socket socket_;
        private long idleSince_;


        Session(IFMEServerConnectionInfo info, Socket socket)
        {
            info_ = info;
            socket_ = socket;
        }


        @Override
        public IFMERelayManager getRelayManager()
        {
            return this;
        }


        @Override
        public IFMERelay createRelay(String name, Map<String, String> payload)
        {
            return new Relay(name, payload);
        }


        @Override
        public void relayMessage(IFMERelay relay) throws FMEServerException
        {
            Relay message = (Relay) relay;
            String line = new JSONObject().put("relay", message.name()).put("payload", message.payload()) + "\n";
            try {
                OutputStream out = socket_.getOutputStream();
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            catch (IOException e) {
                closeSocket();
                throw new FMEServerException("relaying " + message.name() + " failed", e);
            }
        }


        /**
         * Hands this session back to the pool, unless its connection is closed.
         */
        @Override
        public void close()
        {
            if (!socket_.isClosed()) {
                idleSince_ = System.currentTimeMillis();
                synchronized (idle_) {
                    idle_.add(this);
                }
            }
        }


        /**
         * Whether the connection is still open at both ends: the relayer sends nothing,
         * so an end of stream means that it has closed the connection.
         */
        private boolean isOpen()
        {
            try {
                socket_.setSoTimeout(1);
                if (socket_.getInputStream().read() != -1) {
                    return true;
                }
            }
            catch (SocketTimeoutException e) {
                return true;
            }
            catch (IOException e) {
                // closed or reset
            }
            closeSocket();
            return false;
        }


        private void closeSocket()
        {
            try {
                socket_.close();
            }
            catch (IOException e) {
                // already unusable
            }
        }
    }
}
