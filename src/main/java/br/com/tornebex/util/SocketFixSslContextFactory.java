package br.com.tornebex.util;

import android.os.Build;

import org.eclipse.jetty.http.ssl.SslContextFactory;

/**
 * The SSL context factory of the CometD client's Jetty HttpClient. isFixRequired tells whether
 * this platform needs the socket fix, that is, an Android release older than Gingerbread, whose
 * SSL sockets misbehave under Jetty.
 */
public class SocketFixSslContextFactory extends SslContextFactory {

    public SocketFixSslContextFactory() {
        super();
    }

    public static boolean isFixRequired() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
    }
}
