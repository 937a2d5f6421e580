/*
 * Accepts TCP connections on a server socket and hands each one to a pooled worker, which keeps
 * passing the socket's stream to the configured LogEventHandler together with the Processor and
 * this collector as the metadata source. The setters must be called before init, which binds the
 * socket, creates poolSize + 1 threads, sets open and submits the accept loop itself as one of the
 * pool's tasks. The open flag is read by the accept loop and by every worker, and close clears it
 * before stopping the pool and the socket. Metadata maps pushed in through the set, add and
 * replace methods are stored in a concurrent map, optionally summarised, and forwarded to the
 * handler.
 */
package org.talend.ipaas.rt.dsrunner.pax.logging.enhancer;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.handlers.LogEventHandler;
import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.metadata.MetadataAccumulator;
import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.processors.Processor;

public class Log4JSocketCollector<T> implements LogsMetadataProvider<T>,
        Closeable, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(Log4JSocketCollector.class);

    private MetadataAccumulator<T> metadataAccumulator;

    private ServerSocket server;
    private boolean open;

    private ExecutorService executor;

    private LogEventHandler<T> logEventHandler;

    private Map<String, T> logsMetadata = new ConcurrentHashMap<String, T>();

    private T summarizedLogsMetadata;

    private Processor processor;

    private String host;
    private int port;
    private int poolSize;
    private boolean compactOSGiLogging;

    @Override
    public void run() {
        // open is checked only between accepts, so once close clears it, the loop ends on the next
        // failed or returned accept.
        while (open) {
            Socket socket;
            try {
                socket = server.accept();
                if (LOG.isDebugEnabled()) {
                    InetAddress address =socket.getInetAddress();
                    LOG.debug("Receiving Log Event from {}", address);
                }
                // Each connection holds one pool thread until its reader finishes, so with one
                // thread taken by this loop at most poolSize connections are read at once and
                // later ones wait in the executor's queue.
                executor.submit(new LogEventProcessor(socket, this));
            } catch (IOException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Can not receive Log Event", e);
                }
            }
        }
    }

    private boolean isOpen() {
        return open;
    }

    /**
     * An inner class, so every connection reads through the collector's current handler, processor
     * and open flag.
     */
    public class LogEventProcessor implements Runnable {
        private Socket socket;
        private LogsMetadataProvider<T> logsMetadataProvider;

        public LogEventProcessor(Socket socket, LogsMetadataProvider<T> logsMetadataProvider) {
            this.socket = socket;
            this.logsMetadataProvider = logsMetadataProvider;
        }

        @Override
        public void run() {
            try (InputStream is = socket.getInputStream()) {
                // Each handle call reads from the stream, and this loop repeats it until close
                // clears open or the stream throws; an EOF or socket error means the client
                // disconnected and is logged only at debug, while any other exception ends this
                // connection with a warning.
                while (isOpen()) {
                    logEventHandler.handle(is, processor, logsMetadataProvider);
                }
            } catch(EOFException | SocketException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Log client closed the connection.", e);
                }
            } catch (Exception e) {
                LOG.warn("Exception receiving Log Event.", e);
            }

            // Reached on every exit from the read loop, so the socket is closed however the
            // connection ended.
            try {
                socket.close();
            } catch (IOException e2) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Error closing socket", e2);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Cleared first so the accept loop and the readers stop at their next check of open.
        open = false;
        try {
            executor.shutdown();
            try {
                // Running tasks get up to two seconds; an interrupt during the wait is ignored and
                // shutdownNow then tries to stop whatever is still running or queued.
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            executor.shutdownNow();
        } catch (Exception e) {
            LOG.warn("Error shutting down server");
        }
        // server is still null if init never ran or the socket could not be created.
        if (server != null) {
            server.close();
        }
    }
    
    public MetadataAccumulator<T> getMetadataAccumulator() {
		return metadataAccumulator;
	}
    
    public void setMetadataAccumulator(MetadataAccumulator<T> metadataAccumulator) {
		this.metadataAccumulator = metadataAccumulator;
	}

    /**
     * Replaces the whole stored map; the summary is built only when compactOSGiLogging is on,
     * which then requires metadataAccumulator to be set, and the handler is refreshed with
     * reinitialize true; a null map changes nothing.
     */
    public void setLogsMetadata(Map<String, T> logsCollectionMetadata) {
        if (logsCollectionMetadata != null) {
            logsMetadata.clear();
            logsMetadata.putAll(logsCollectionMetadata);

            summarizedLogsMetadata = compactOSGiLogging
                    ? metadataAccumulator.summarizeLogsMetaData(logsCollectionMetadata)
                    : null;

            logEventHandler.refreshLogMetaData(logsCollectionMetadata, true);
        }
    }

    /**
     * Merges into the stored map without clearing it; the summary is computed from the incoming
     * map alone, and the handler is refreshed with reinitialize false.
     */
    public void addLogsMetadata(Map<String, T> logsCollectionMetadata) {
        if (logsCollectionMetadata != null) {
            logsMetadata.putAll(logsCollectionMetadata);

            summarizedLogsMetadata = compactOSGiLogging
                    ? metadataAccumulator.summarizeLogsMetaData(logsCollectionMetadata)
                    : null;

            logEventHandler.refreshLogMetaData(logsCollectionMetadata, false);
        }
    }

    /**
     * Same merge and summary as addLogsMetadata, but the handler receives the map through
     * replaceLogMetaData.
     */
    public void replaceLogsMetadata(Map<String, T> logsCollectionMetadata) {
        if (logsCollectionMetadata != null) {
            logsMetadata.putAll(logsCollectionMetadata);

            summarizedLogsMetadata = compactOSGiLogging
                    ? metadataAccumulator.summarizeLogsMetaData(logsCollectionMetadata)
                    : null;

            logEventHandler.replaceLogMetaData(logsCollectionMetadata);
        }
    }

    @Override
    public Map<String, T> getLogsMetadata() {
        return logsMetadata;
    }

    @Override
    public T getSummarizedLogsMetadata() {
        // Null whenever compactOSGiLogging is off.
        return summarizedLogsMetadata;
    }

    public void init() throws Exception {
        // The backlog is 50 pending connections; a null address binds the socket to every local
        // address.
        server = new ServerSocket(port, 50, getHostAddress());
        // +1 for the Server thread itself
        executor = Executors.newFixedThreadPool(poolSize + 1);
        open = true;
        executor.submit(this);
    }

    private InetAddress getHostAddress() throws UnknownHostException {
        // A null, blank or "*" host selects the wildcard address; any other value is resolved by
        // name, and an UnknownHostException propagates out of init.
        return (host == null || host.trim().isEmpty() || "*".equals(host)) ? null : InetAddress
                .getByName(host);
    }

    public LogEventHandler<T> getLogEventHandler() {
        return logEventHandler;
    }

    public void setLogEventHandler(LogEventHandler<T> logEventHandler) {
        this.logEventHandler = logEventHandler;
    }

    public Processor getProcessor() {
        return processor;
    }

    public void setProcessor(Processor processor) {
        this.processor = processor;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public boolean isCompactOSGiLogging() {
        return compactOSGiLogging;
    }

    public void setCompactOSGiLogging(boolean compactOSGiLogging) {
        this.compactOSGiLogging = compactOSGiLogging;
    }
}
