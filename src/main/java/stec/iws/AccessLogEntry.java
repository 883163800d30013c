package stec.iws;

//
// one request, as RequestHandler fills it in for the access log
//
public final class AccessLogEntry
{
    public String remoteAddress;
    public String remoteHost;
    public String remoteUser;
    public String host;
    public String localAddress;
    public String requestMethod;
    public String baseURI;
    public String requestURI;
    public String queryString;
    public String userAgent;
    public String referer;
    public String protocol;
    public String serverService;

    public long timestamp;      // ms since 1970, when the request ended
    public long contentLength;  // bytes sent
    public long requestLength;  // bytes received
    public long responseTime;   // ms

    public int port;
    public int statusCode;
    public int errorCode;
}
