package com.oracle.determinations.antivirus.clamav;

import com.oracle.determinations.util.metrics.VirusScannerMetricsCollector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * ClamAVSocketClient is a simple client for the ClamAV service daemon.
 * 
 * <p>ClamAVSocketClient connects to clamd (a.k.a. just "clam") and provides
 * all functionality of the ClamAVClient.
 * 
 * @see com.oracle.determinations.antivirus.clamav.ClamAVClient
 * @apiNote This class makes a new socket connection for each request.
 */
final class ClamAVSocketClient implements ClamAVClient {

  /**
   * Shared read-only command bytes, used by every thread. Their position is never moved because
   * writeBuffer reads them through a duplicate.
   */
  private static final ByteBuffer PING_BYTES;
  private static final ByteBuffer VERSION_BYTES;
  private static final ByteBuffer STATS_BYTES;
  private static final ByteBuffer RELOAD_BYTES;
  private static final ByteBuffer INSTREAM_BYTES;
  
  private static final int DEFAULT_CLAMD_PORT = 3310;
  private static final int DEFAULT_SOCKET_TIMEOUT = 5000;
  private static final int CHUNK_LEN = 8192;

  private static ByteBuffer readOnlyASCIIBuffer(String text) {
    return ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII))
                     .asReadOnlyBuffer();
  }
  
  static {
    // clamd commands with a leading 'z' end in a NUL, and so do clamd's replies to them.
    // parseResult strips that trailing NUL.
    PING_BYTES = readOnlyASCIIBuffer("zPING\0");
    VERSION_BYTES = readOnlyASCIIBuffer("zVERSION\0");
    STATS_BYTES = readOnlyASCIIBuffer("zSTATS\0");
    RELOAD_BYTES = readOnlyASCIIBuffer("zRELOAD\0");
    INSTREAM_BYTES = readOnlyASCIIBuffer("zINSTREAM\0");
  }

  private final String serverName;

  private final int serverPort;

  private final int timeout;

  /**
   * Creates a new client for the server at the location indicated by the string serverAddress.
   * 
   * @param serverAddress host name or ip address with optional (colon-separated) port number
   * @throws IllegalArgumentException if non-null serverAddress is invalid
   */
  public ClamAVSocketClient(String serverAddress) {
    // "host:3310" gives "host" and port 3310. "[::1]:3310" gives "[::1]", brackets kept, and 3310.
    // "[::1]" has its last ':' before the ']', so it keeps the default port. A leading ':' (index
    // 0) is not taken as a port separator.
    int portIdx = serverAddress.lastIndexOf(':');
    int ip6Idx = serverAddress.lastIndexOf(']');
    if (portIdx > 0 && ip6Idx < portIdx) {
      String serverPort = serverAddress.substring(portIdx + 1);
      this.serverName = serverAddress.substring(0, portIdx);
      // A non-numeric port throws NumberFormatException, which is an IllegalArgumentException.
      this.serverPort = Integer.parseInt(serverPort);
    } else {
      this.serverName = serverAddress;
      this.serverPort = DEFAULT_CLAMD_PORT;
    }
    this.timeout = DEFAULT_SOCKET_TIMEOUT;
    // Port 0 passes this check.
    if (this.serverPort < 0 || this.serverPort > 65535) {
      throw new IllegalArgumentException("port number out of range");
    }
  }

  /**
   * Creates a new client for the server at the location indicated by the string serverAddress.
   * 
   * @param serverAddress host name or ip address with optional (colon-separated) port number
   * @param timeout socket timeout (in milliseconds, zero no timeout)
   * @throws IllegalArgumentException if non-null serverAddress is invalid or timeout out of range
   */
  public ClamAVSocketClient(String serverAddress, int timeout) {
    int portIdx = serverAddress.lastIndexOf(':');
    int ip6Idx = serverAddress.lastIndexOf(']');
    if (portIdx > 0 && ip6Idx < portIdx) {
      String serverPort = serverAddress.substring(portIdx + 1);
      this.serverName = serverAddress.substring(0, portIdx);
      this.serverPort = Integer.parseInt(serverPort);
    } else {
      this.serverName = serverAddress;
      this.serverPort = DEFAULT_CLAMD_PORT;
    }
    this.timeout = timeout;
    if (this.serverPort < 0 || this.serverPort > 65535) {
      throw new IllegalArgumentException("port number out of range");
    }
    // Zero means reads block with no limit; the range check caps the timeout at one minute.
    if (timeout < 0 || timeout > 60000) {
      throw new IllegalArgumentException("socket timeout out of range");
    }
  }

  /**
   * Creates a new client for the specified host, port and socket timeout.
   * 
   * @param serverName name or ip address of the server
   * @param serverPort port number
   * @param timeout socket timeout (in milliseconds, zero no timeout)
   * @throws NullPointerException if serverName is null
   * @throws IllegalArgumentException if any argument is out of range
   */
  public ClamAVSocketClient(String serverName, int serverPort, int timeout) {
    this.serverName = Objects.requireNonNull(serverName);
    this.serverPort = serverPort;
    this.timeout = timeout;
    if (serverPort < 0 || serverPort > 65535) {
      throw new IllegalArgumentException("port number out of range");
    }
    if (timeout < 0 || timeout > 60000) {
      throw new IllegalArgumentException("socket timeout out of range");
    }
  }

  /**
   * Returns true if the server is live and responsive.
   * 
   * @return true if the server answers with PONG
   * @throws ClamAVServiceException if a problem occurs
   */
  @Override
  public boolean ping() throws ClamAVServiceException {
    return "PONG".equals(simpleRequest(PING_BYTES));
  }
  
  /**
   * Returns the version and build of the server itself.
   * 
   * @return the server version string
   * @throws ClamAVServiceException if a problem occurs
   */
  @Override
  public String version() throws ClamAVServiceException {
    return simpleRequest(VERSION_BYTES);
  }
  
  /**
   * Returns server statistics.
   * 
   * @return the statistics report
   * @throws ClamAVServiceException if a problem occurs
   */
  public String stats() throws ClamAVServiceException {
    return simpleRequest(STATS_BYTES);
  }
  
  /**
   * Reloads the internal virus databases.
   * 
   * @return true if the server answers with RELOADING
   * @throws ClamAVServiceException if a problem occurs
   */
  public boolean reload() throws ClamAVServiceException {
    return "RELOADING".equals(simpleRequest(RELOAD_BYTES));
  }
  
  /**
   * Scans an array of bytes stored in the given ByteBuffer.
   * 
   * <p><strong>Note:</strong> the ByteBuffer is rewound and read up to its limit.
   * 
   * @param buff a ByteBuffer
   * @return the response
   * @throws ClamAVServiceException if a problem occurs
   */
  @Override
  public StreamResponse stream(ByteBuffer buff) throws ClamAVServiceException {
    VirusScannerMetricsCollector.Context metricsContext = VirusScannerMetricsCollector.getInstance().startContext();
    // Each call opens its own connection. Closing either socket stream also closes the socket.
    try (Socket socket = openSocket()) {
      // Every INSTREAM chunk starts with a 4-byte big-endian (network order) length.
      ByteBuffer bbLen = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
      // The scan always starts at index 0, whatever the caller's position, and moves the position
      // to the limit.
      buff.rewind();
      try (OutputStream os = socket.getOutputStream()) {
        writeBuffer(os, INSTREAM_BYTES);
        try (InputStream is = socket.getInputStream()) {
          // Header and payload share one array so each chunk goes out in a single write.
          final byte[] temp = new byte[CHUNK_LEN + 4];
          final Thread currentThread = Thread.currentThread();
          while (buff.hasRemaining()) {
            // 20000 bytes go out as chunks of 8192, 8192 and 3616, followed by the zero
            // terminator. An empty buffer sends only the terminator.
            int len = Math.min(CHUNK_LEN, buff.remaining());
            bbLen.rewind();
            bbLen.putInt(len);
            bbLen.flip();
            bbLen.get(temp, 0, 4);
            buff.get(temp, 4, len);
            os.write(temp, 0, len+4);
            // isInterrupted does not clear the flag, so the caller still sees the interrupt.
            if (currentThread.isInterrupted()) {
              metricsContext.observeFailure();
              return StreamResponse.INTERRUPTED;
            }
            if (is.available() > 0) {
              // the server answered before the whole stream was sent
              StreamResponse response = parseStreamResponse(is);
              metricsContext.observeResponse(response);
              return response;
            }
          }
          // a zero-length chunk terminates the stream
          bbLen.rewind();
          bbLen.putInt(0);
          // array() always writes all four bytes, whatever the buffer's position.
          os.write(bbLen.array());
          os.flush();
          StreamResponse response = parseStreamResponse(is);
          metricsContext.observeResponse(response);
          return response;
        }
      }
    } catch (SocketException ex) {
      metricsContext.observeFailure();
      throw new ClamAVServiceException(
          "Connection error - is the service running and configured? " + ex.getMessage(), ex);
    } catch (IOException ex) {
      metricsContext.observeFailure();
      throw new ClamAVServiceException("IO exception: " + ex.getMessage(), ex);
    }
  }

  /**
   * Streams bytes from the given InputStream and scans them. 
   * 
   * @param stream the stream
   * @return the response
   * @throws ClamAVServiceException if a problem occurs
   */
  @Override
  public StreamResponse stream(InputStream stream) throws ClamAVServiceException {
    VirusScannerMetricsCollector.Context metricsContext = VirusScannerMetricsCollector.getInstance().startContext();
    try (Socket socket = openSocket()) {
      ByteBuffer bbLen = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
      try (OutputStream os = socket.getOutputStream()) {
        writeBuffer(os, INSTREAM_BYTES);
        try (InputStream is = socket.getInputStream()) {
          final byte[] temp = new byte[CHUNK_LEN + 4];
          final Thread currentThread = Thread.currentThread();
          // Data is read straight in after the 4-byte header slot.
          int len = stream.read(temp, 4, CHUNK_LEN);
          while (len >= 0) {
            // A zero-byte read is skipped, because an empty chunk would tell the server the stream
            // has ended. The caller's stream is read to its end but never closed here.
            if (len > 0) {
              bbLen.rewind();
              bbLen.putInt(len);
              bbLen.flip();
              bbLen.get(temp, 0, 4);
              os.write(temp, 0, len+4);
            }
            if (currentThread.isInterrupted()) {
              metricsContext.observeFailure();
              return StreamResponse.INTERRUPTED;
            }
            if (is.available() > 0) {
              // the server answered before the whole stream was sent
              StreamResponse response = parseStreamResponse(is);
              metricsContext.observeResponse(response);
              return response;
            }
            len = stream.read(temp, 4, CHUNK_LEN);
          }
          // a zero-length chunk terminates the stream
          bbLen.rewind();
          bbLen.putInt(0);
          os.write(bbLen.array());
          os.flush();
          StreamResponse response = parseStreamResponse(is);
          metricsContext.observeResponse(response);
          return response;
        }
      }
    } catch (SocketException ex) {
      metricsContext.observeFailure();
      throw new ClamAVServiceException(
          "Connection error - is the service running and configured? " + ex.getMessage(), ex);
    } catch (IOException ex) {
      metricsContext.observeFailure();
      throw new ClamAVServiceException("IO exception: " + ex.getMessage(), ex);
    }
  }

  /**
   * Sends one fixed command and returns the whole reply. Any IOException, including a timeout,
   * becomes a ClamAVServiceException.
   */
  private String simpleRequest(ByteBuffer command) throws ClamAVServiceException {
    VirusScannerMetricsCollector.Context metricsContext = VirusScannerMetricsCollector.getInstance().startContext();
    try (Socket socket = openSocket()) {
      String result;
      try (OutputStream os = socket.getOutputStream()) {
        writeBuffer(os, command);
        try (InputStream is = socket.getInputStream()) {
          result = parseResult(is);
        }
      }
      metricsContext.observeSuccess();
      return result;
    } catch (IOException ex) {
      metricsContext.observeFailure();
      throw new ClamAVServiceException("IO exception: " + ex.getMessage(), ex);
    }
  }

  /**
   * The timeout covers reads only. Connecting uses the platform default with no explicit limit.
   */
  private Socket openSocket() throws IOException {
    Socket sock = new Socket(this.serverName, this.serverPort);
    sock.setSoTimeout(this.timeout);
    return sock;
  }
  
  /**
   * Copies from index 0 up to the limit of a duplicate, so the shared command buffers are never
   * changed.
   */
  private static void writeBuffer(OutputStream os, ByteBuffer bb) throws IOException {
    final byte[] temp = new byte[bb.limit()];
    bb.duplicate().get(temp);
    os.write(temp);
  }

  private static StreamResponse parseStreamResponse(InputStream is) throws IOException {
    return new StreamResponse(parseResult(is));
  }
    
  /**
   * Reads until the server closes the connection, so a server that stays open ends in a read
   * timeout. Decoding each chunk separately is only correct because US-ASCII is one byte per char.
   */
  private static String parseResult(InputStream is) throws IOException {
    StringBuilder builder = new StringBuilder();
    byte[] buff = new byte[1024];
    int sz = is.read(buff);
    while (sz >= 0) {
      builder.append(new String(buff, 0, sz, StandardCharsets.US_ASCII));
      sz = is.read(buff);
    }
    // drop the trailing NUL terminator of the reply
    int len = builder.length();
    if (len > 0 && builder.charAt(len-1) == '\0') {
      builder.setLength(len-1);
    }
    return builder.toString();
  }
}
