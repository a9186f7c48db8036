// Stand-in for jUPnP's Android module AndroidUpnpServiceConfiguration: the default jUPnP transport
// (Jetty client, a servlet stream server with its own Jetty server per stack, so several stacks can
// share a process) on the loopback interface only: 127.0.0.1 for HTTP and datagrams, and SSDP
// multicast joined and sent on lo.
package org.jupnp.android;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.DatagramIOConfigurationImpl;
import org.jupnp.transport.impl.DatagramIOImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.DatagramProcessor;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.Router;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {
    private final Server jetty = new Server();

    public AndroidUpnpServiceConfiguration() {
        super(0, 0, false);
    }

    @Override
    public StreamClient createStreamClient() {
        return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new ServletContainerAdapter() {
            @Override
            public void setExecutorService(ExecutorService executorService) {
            }

            @Override
            public int addConnector(String host, int port) throws IOException {
                ServerConnector connector = new ServerConnector(jetty);
                connector.setHost(host);
                connector.setPort(port);
                connector.open();
                jetty.addConnector(connector);
                return connector.getLocalPort();
            }

            @Override
            public void registerServlet(String contextPath, Servlet servlet) {
                ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
                context.setContextPath(contextPath == null || contextPath.isEmpty() ? "/" : contextPath);
                ServletHolder holder = new ServletHolder(servlet);
                holder.setAsyncSupported(true);
                context.addServlet(holder, "/*");
                jetty.setHandler(context);
            }

            @Override
            public void startIfNotRunning() {
                try {
                    if (!jetty.isStarted() && !jetty.isStarting()) {
                        jetty.start();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void stopIfRunning() {
                try {
                    jetty.stop();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, networkAddressFactory.getStreamListenPort()));
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                // jUPnP's own NetworkAddressFactoryImpl skips loopback interfaces; this stub turns
                // that around and accepts only a loopback interface that is up, so the stack binds
                // to lo and never to a real network.
                return iface.isLoopback() && iface.isUp();
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                return address instanceof Inet4Address && address.isLoopbackAddress();
            }
        };
    }

    @Override
    public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
        return new DatagramIOImpl(new DatagramIOConfigurationImpl()) {
            @Override
            public synchronized void init(InetAddress bindAddress, int bindPort, Router router, DatagramProcessor processor)
                    throws InitializationException {
                super.init(bindAddress, bindPort, router, processor);
                try {
                    socket.setNetworkInterface(NetworkInterface.getByInetAddress(bindAddress));
                } catch (SocketException e) {
                    throw new InitializationException("no multicast on " + bindAddress, e);
                }
            }
        };
    }
}
