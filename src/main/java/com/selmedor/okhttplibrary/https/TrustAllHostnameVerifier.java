/*
 * A HostnameVerifier whose verify returns true for every hostname and session, without consulting
 * the session at all.
 */
package com.selmedor.okhttplibrary.https;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * 支持Https
 * 信任所有主机名(注意：此类可能存在安全问题，在生产环境中慎用)
 */

public class TrustAllHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        return true;//不校验主机名
    }
}
