/*
 * Server that listens for a DNode and can be shut down.
 */
package dnode;

import java.io.IOException;

public interface DNodeServer {
		public void listen(final DNode<?> dNode) throws Exception;

    /**
     * Shutdown the server.
     */
    public void shutdown() throws IOException;
}
