/*
 * SSL socket factory that wraps a default TLS context and restricts every socket it creates to
 * TLSv1.2. Each createSocket overload passes its arguments straight to the delegate and then runs
 * the result through enableTls12, while the cipher suite queries go to the delegate unchanged.
 */
package app.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends javax.net.ssl.SSLSocketFactory {

    public final SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        final SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make SSLContext use the installed
        // defaults.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    public static Socket enableTls12(Socket socket) {
        // Sockets that are not SSLSockets come back unchanged; an SSLSocket has every protocol
        // except TLSv1.2 disabled, so a server lacking TLSv1.2 fails the handshake.
        if(socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }

    @Override
    public final String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }

    @Override
    public final String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

    @Override
    public final Socket createSocket() throws IOException { return enableTls12(delegate.createSocket()); }

    @Override
    public final Socket createSocket(Socket source, String host, int port, boolean autoClose) throws IOException { return enableTls12(delegate.createSocket(source, host, port, autoClose)); }

    @Override
    public final Socket createSocket(String host, int port) throws IOException { return enableTls12(delegate.createSocket(host, port)); }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return enableTls12(delegate.createSocket(host, port, localHost, localPort)); }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException { return enableTls12(delegate.createSocket(host, port)); }

    @Override
    public final Socket createSocket(InetAddress address, int localPort, InetAddress localAddress, int localPort2) throws IOException { return enableTls12(delegate.createSocket(address, localPort, localAddress, localPort2)); }
}
