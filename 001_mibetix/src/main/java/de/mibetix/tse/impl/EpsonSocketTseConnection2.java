/*
 * Drives a signing device over TCP by sending length-framed JSON commands and decoding framed
 * replies, with one background worker thread doing all device work. Callers hand TseTransaction or
 * TseCmdBackupTar objects to sendCommand. The worker in run() takes them from the shared queue
 * and, between commands, walks a small state machine that refreshes device information, runs
 * setup, client registration, self-tests and clock updates. Every step opens its own socket,
 * unlocks access with enableTseAccess, runs its commands through transact or transactData, then
 * relocks with disableTseAccess before closing the socket. Device information read along the way
 * is copied into cacheTseStatus, which the public getters read under the same lock.
 */
package de.mibetix.tse.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.mibetix.tse.TseAuthenticateHostFunction;
import de.mibetix.tse.TseAuthenticateHostInput;
import de.mibetix.tse.TseAuthenticateUserForAdminFunction;
import de.mibetix.tse.TseAuthenticateUserForAdminInput;
import de.mibetix.tse.TseAuthenticateUserForTimeAdminFunction;
import de.mibetix.tse.TseAuthenticateUserForTimeAdminInput;
import de.mibetix.tse.TseCmdBackupTar;
import de.mibetix.tse.TseCmdBackupTarResponse;
import de.mibetix.tse.TseExportFilteredByTransactionNumberIntervalFunction;
import de.mibetix.tse.TseExportFilteredByTransactionNumberIntervalInput;
import de.mibetix.tse.TseFactoryResetFunction;
import de.mibetix.tse.TseFinalizeExportFunction;
import de.mibetix.tse.TseFinalizeExportInput;
import de.mibetix.tse.TseFinishTransactionFunction;
import de.mibetix.tse.TseFinishTransactionInput;
import de.mibetix.tse.TseFinishTransactionResponse;
import de.mibetix.tse.TseFunction;
import de.mibetix.tse.TseGetAuthenticatedUserListFunction;
import de.mibetix.tse.TseGetAuthenticatedUserListInput;
import de.mibetix.tse.TseGetChallengeFunction;
import de.mibetix.tse.TseGetChallengeInput;
import de.mibetix.tse.TseGetChallengeResponse;
import de.mibetix.tse.TseGetExportDataFunction;
import de.mibetix.tse.TseGetExportDataResponse;
import de.mibetix.tse.TseGetLastTransactionResponseFunction;
import de.mibetix.tse.TseGetLastTransactionResponseInput;
import de.mibetix.tse.TseGetLastTransactionResponseResponse;
import de.mibetix.tse.TseGetRegisteredClientListFunction;
import de.mibetix.tse.TseGetRegisteredClientListOutput;
import de.mibetix.tse.TseGetRegisteredClientListResponse;
import de.mibetix.tse.TseGetStorageInfoFunction;
import de.mibetix.tse.TseGetStorageInfoResponse;
import de.mibetix.tse.TseInformation;
import de.mibetix.tse.TseRegisterClientFunction;
import de.mibetix.tse.TseRegisterClientInput;
import de.mibetix.tse.TseResponse;
import de.mibetix.tse.TseRunTSESelfTestFunction;
import de.mibetix.tse.TseSetupFunction;
import de.mibetix.tse.TseSetupInput;
import de.mibetix.tse.TseStartTransactionFunction;
import de.mibetix.tse.TseStartTransactionInput;
import de.mibetix.tse.TseStartTransactionResponse;
import de.mibetix.tse.TseStatus;
import de.mibetix.tse.TseTransaction;
import de.mibetix.tse.TseTransactionResult;
import de.mibetix.tse.TseUpdateTimeFunction;
import de.mibetix.tse.TseUpdateTimeInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class EpsonSocketTseConnection2 extends EpsonTseConnection {
  
  /**
   * Converts Date values to and from JSON strings with millisecond precision and a literal Z
   * suffix, always in UTC. Both methods are synchronized because they share one SimpleDateFormat
   * instance, which must not be used by several threads at once.
   */
  public class GsonUTCDateAdapter implements  JsonSerializer<Date>,JsonDeserializer<Date> {

    private final DateFormat dateFormat;

    public GsonUTCDateAdapter() {      
      dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.GERMAN);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));  // dates are formatted and parsed in UTC
    }

    @Override
    public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
        return new JsonPrimitive(dateFormat.format(date));
    }

    @Override
    public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        try {
            // A parse failure is rethrown as JsonParseException, so it surfaces from gson.fromJson
            // inside the response parser and ends the running exchange with an exception.
            return dateFormat.parse(jsonElement.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);               
        }
    }
  }  
    
  /**
   * Identity used for time-admin login, client registration, transactions, clock updates and
   * exports; run() checks that the device lists it among its registered clients.
   */
  protected String clientId = null;
  // admin PIN and PUK: settings tse.pin and tse.puk of the JVM, these values when unset
  protected final static String pin = System.getProperty("tse.pin", "12395");
  protected final static String puk = System.getProperty("tse.puk", "123956");
  protected String host;
  protected int port;
  private boolean stop = false;
  /**
   * Commands waiting for the worker. Producers add under the queue lock and notify; the worker
   * removes index 0, so commands run in arrival order.
   */
  private Vector<Object> queue = new Vector<Object>();
  /**
   * Second-precision UTC format used to parse the log times of transactions and the certificate
   * expiration date reported by the device; the static block below fixes its zone to UTC.
   */
  private static SimpleDateFormat tseDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMAN);

  static {
    tseDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Latest device details copied by cacheTseInformation; the object also serves as the lock that
   * keeps the getters from seeing a half-written update.
   */
  private final TseStatus cacheTseStatus = new TseStatus();

  /**
   * Serializes every outgoing command and deserializes every JSON reply. HTML escaping is off, so
   * characters such as < > & = reach the device literally instead of as unicode escapes.
   */
  protected Gson gson = new GsonBuilder()
      .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
      .disableHtmlEscaping()
      .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
      .create();

  /**
   * Only stores the target; no connection is made until a step of the worker opens its own socket.
   */
  public EpsonSocketTseConnection2(String host, int port, String clientId) throws IOException {
    this.host = host;
    this.port = port;
    this.clientId = clientId;
  }

  /**
   * Starts the worker thread that runs run(), also after close(). No socket is opened here; each
   * step opens its own.
   */
  public void connect() throws IOException {
    // Clearing stop lets a worker be started again after close(); calling connect twice starts two
    // workers that share the same queue.
    stop = false;
    Thread t = new Thread(this);
    t.start();
  }

  public void close() {
    // The notify wakes a worker sitting in its 50 ms wait on the queue, so it rechecks stop
    // sooner; stop is only tested at the top of the worker loop, so a step already running is
    // finished first.
    stop = true;
    synchronized (queue) {
      queue.notifyAll();
    }
  }

  /**
   * Enqueues a command and blocks the caller on that command's own monitor for up to 60 s. The
   * monitor is held from before the enqueue until wait releases it, so another thread can only
   * notify the command once the caller is already waiting; an interrupt ends the wait silently.
   */
  public void sendCommand(Object command) {
    synchronized(command) {
      synchronized(queue) {
        queue.add(command);
        queue.notifyAll();
      }
      try {
        command.wait(60000);
      } catch (InterruptedException e) {
      } 
    }
  }  

  public boolean isConnected() {
    // Returns true regardless of any socket, since no connection is kept open between steps.
    return true;
  }

  /**
   * Asks the device for its registered client ids and returns them as a set; a reply of another
   * type raises IOException, and a null list gives an empty set.
   */
  protected HashSet<String> listRegisteredClientIds(Socket socket) throws Exception {
    HashSet<String> registeredClientIds = new HashSet();
    TseResponse response = transact(socket, new TseGetRegisteredClientListFunction());
    if (!(response instanceof TseGetRegisteredClientListResponse)) {
      throw new IOException("invalid response");
    }
    TseGetRegisteredClientListResponse r = (TseGetRegisteredClientListResponse)response;
    TseGetRegisteredClientListOutput o = r.getOutput();
    System.err.println(r);
    if (o.getRegisteredClientIdList() != null) {
      registeredClientIds.addAll(o.getRegisteredClientIdList());
    }
    return registeredClientIds;
  }
 
  public void testConnection() throws IOException {
  }

  /**
   * The 500 ms read timeout makes blocked reads return periodically, so the read loops can check
   * their overall deadlines.
   */
  protected Socket openSocket() throws IOException {
    Socket socket = new Socket(host, port);
    socket.setSoTimeout(500);
    return socket;
  }

  // frame: header, little-endian length (payload + 4), 'I' and three zero bytes, JSON payload
  private byte[] composeMessage(String json) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    bout.write(0x1c);
    bout.write(0x28);
    bout.write('P');

    // The length field counts UTF-8 bytes, not characters, so non-ASCII text lengthens the frame.
    byte[] bjson = json.getBytes("UTF-8");

    // Example: the JSON {} is 2 bytes, so len is 6 and the length bytes are 6 then 0. Only 16 bits
    // are written, so a payload must stay within 65531 bytes to fit the field.
    int len = bjson.length + 4;
    bout.write(len & 0xff);
    bout.write((len >> 8) & 0xff);

    bout.write('I');
    bout.write(0);
    bout.write(0);
    bout.write(0);

    bout.write(bjson);

    return bout.toByteArray();
  }
  
  /**
   * Wraps a decoded reply so that a finished frame with a null payload can be told apart from the
   * null the parser returns while a frame is still incomplete.
   */
  private class JsonResponse {
    private Object response;

    public JsonResponse(Object response) {
      this.response = response;
    }

    public Object getResponse() {
      return response;
    }

    public void setResponse(Object response) {
      this.response = response;
    }
  }

  /**
   * Incremental decoder for one reply frame. Its state, expected length and collected bytes
   * persist across calls, so a frame split over several socket reads is put together before it is
   * handed to Gson as responseClass.
   */
  private class JsonResponseParser {
    private int state = 0;
    private int bytesExpected = 0;
    private ByteArrayOutputStream bresp = new ByteArrayOutputStream();
    private Class<?> responseClass;

    public JsonResponseParser(Class<?> responseClass) {
      this.responseClass = responseClass;
    }

    /**
     * Feeds len bytes of buf through the state machine and returns a JsonResponse as soon as the
     * payload is complete; bytes after the end of the frame in the same buffer are not looked at.
     */
    public JsonResponse parseResponse(byte[] buf, int len) throws IOException {
      int ch;
      ByteArrayInputStream bin = new ByteArrayInputStream(buf, 0, len);
      while (-1 < (ch = bin.read())) {        
        switch (state) {
          // Bytes before the first S are skipped, which lets the parser resynchronise over
          // leftover data in the stream.
          case 0:
            if ('S' == ch) {
              state = 1;
            }
            break;
          case 1:
            if ('\'' == ch) {
              state = 2;
            }
            break;
          // The two bytes after the quote are skipped without being checked.
          case 2:
            state = 3;
            break;
          case 3:
            state = 4;
            break;
          // The payload length is little-endian: low byte first, then high byte. Example: bytes
          // 0x2A then 0x01 give 42 + 256 = 298 payload bytes.
          case 4:
            bytesExpected = ch & 0xff;
            state = 5;
            break;
          case 5:
            bytesExpected += (ch & 0xff) << 8;
            if (bytesExpected > 0) {
              state = 6;
            } else {
              // State 98 matches no case, so a zero length leaves every later byte unread and the
              // call keeps returning null.
              state = 98;
            }
            break;
          case 6:
            bresp.write(ch);
            bytesExpected--;
            if (bytesExpected == 0) {
              if (bresp.size() > 0) {
                String srs = new String(bresp.toByteArray(), "UTF-8");
                System.err.println(srs);
                // The payload is decoded as UTF-8 and mapped onto responseClass; malformed JSON
                // throws from here out of transact.
                return new JsonResponse(gson.fromJson(srs, responseClass));
              } else {
                return new JsonResponse(null);
              }
            }
        }
      }
      System.err.println();
      // Null tells the caller the frame is not finished yet and more bytes must be fed in.
      return null;
    }
  }

  /**
   * Same framing as JsonResponseParser, but returns the raw payload bytes undecoded so the caller
   * can run its own parsing over them.
   */
  private class DataResponseParser {
    private int state = 0;
    private int bytesExpected = 0;
    private ByteArrayOutputStream bresp = new ByteArrayOutputStream();

    public DataResponseParser() {
    }

    public byte[] parseResponse(byte[] buf, int len) throws IOException {
      int ch;
      ByteArrayInputStream bin = new ByteArrayInputStream(buf, 0, len);
      while (-1 < (ch = bin.read())) {        
        switch (state) {
          case 0:
            if ('S' == ch) {
              state = 1;
            }
            break;
          case 1:
            if ('\'' == ch) {
              state = 2;
            }
            break;
          case 2:
            state = 3;
            break;
          case 3:
            state = 4;
            break;
          case 4:
            bytesExpected = ch & 0xff;
            state = 5;
            break;
          case 5:
            bytesExpected += (ch & 0xff) << 8;
            if (bytesExpected > 0) {
              state = 6;
            } else {
              state = 98;
            }
            break;
          case 6:
            bresp.write(ch);
            bytesExpected--;
            if (bytesExpected == 0) {
              // Resetting to state 0 would let the next frame header be recognised, but
              // transactData builds a new parser for every call.
              state = 0;
              return bresp.toByteArray();
            }
        }
      }
      return null;
    }
  }

  /**
   * Sends one command and waits up to 40 s for its reply frame, which is decoded as the class
   * named by message.getResponseClassName(). A missing class becomes an IOException, and so does
   * running out of time.
   */
  public TseResponse transact(Socket socket, TseFunction message) throws IOException {

    long timeout = System.currentTimeMillis() + 40000;
    OutputStream out = socket.getOutputStream();
    InputStream in = socket.getInputStream();

    String jsmsg = gson.toJson(message);
    System.err.println(jsmsg);
    byte[] msg = composeMessage(jsmsg);
    // The request is written and flushed before any reading starts, so only bytes sent after this
    // point count towards the reply.
    out.write(msg);
    out.flush();

    byte[] buf = new byte[8192];
    int bytes = 0;

    try { 
      JsonResponseParser parser = new JsonResponseParser(Class.forName(message.getResponseClassName()));
      do {
        try {
          // Each read blocks for at most the socket's read timeout; a timeout just prints a dot
          // and the loop checks the deadline again.
          bytes = in.read(buf);
          if (bytes > 0) {
            JsonResponse o = parser.parseResponse(buf, bytes);
            if (o != null) {
              // Once a full frame is decoded, the single byte 6 is written back to the device
              // before the reply is returned.
              out.write(6);
              // The decoded object is cast to TseResponse, so a response class outside that
              // hierarchy fails here with ClassCastException.
              return (TseResponse)o.getResponse();
            }
          }
        } catch (SocketTimeoutException ex) {
          System.err.print(".");
        }
      } while (System.currentTimeMillis() <= timeout);

      throw new IOException("timed out.");
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }

  /**
   * Like transact, but returns the raw payload of the first complete frame instead of decoding it;
   * the 100000-byte buffer lets large export chunks arrive in fewer reads.
   */
  public byte[] transactData(Socket socket, TseFunction message) throws IOException {

    long timeout = System.currentTimeMillis() + 40000;
    OutputStream out = socket.getOutputStream();
    InputStream in = socket.getInputStream();

    String jsmsg = gson.toJson(message);
    System.err.println(jsmsg);
    byte[] msg = composeMessage(jsmsg);
    out.write(msg);
    out.flush();

    byte[] buf = new byte[100000];
    int bytes = 0;

    try { 
      DataResponseParser parser = new DataResponseParser();
      do {
        try {
          bytes = in.read(buf);
          if (bytes > 0) {
            byte[] data = parser.parseResponse(buf, bytes);
            if (data != null) {
              out.write(6);
              return data;
            }
          }
        } catch (SocketTimeoutException ex) {
          System.err.print("." + in.available());
        }
      } while (System.currentTimeMillis() <= timeout);

      throw new IOException("timed out.");
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Reads one more frame without sending a request, for collecting further data on a reply already
   * requested; deadline, answer byte and error wrapping match the overload above.
   */
  public byte[] transactData(Socket socket) throws IOException {

    long timeout = System.currentTimeMillis() + 40000;
    OutputStream out = socket.getOutputStream();
    InputStream in = socket.getInputStream();

    byte[] buf = new byte[100000];
    int bytes = 0;

    try { 
      DataResponseParser parser = new DataResponseParser();
      do {
        try {
          bytes = in.read(buf);
          if (bytes > 0) {
            byte[] data = parser.parseResponse(buf, bytes);
            if (data != null) {
              out.write(6);
              return data;
            }
          }
        } catch (SocketTimeoutException ex) {
          System.err.print("." + in.available());
        }
      } while (System.currentTimeMillis() <= timeout);

      throw new IOException("timed out.");
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  /**
   * Discards only the bytes already available when called and never waits for more; read errors
   * are ignored.
   */
  public void flush(Socket socket) {
    try {
      InputStream in = socket.getInputStream(); 
      int i = in.available();
      if (i > 0) {
        for (int k = 0; k < i; k++) {
          in.read();
        }
        return;
      }
    } catch (IOException e) {
    }
  }

  /**
   * Checks a short fixed reply: three exact leading bytes in order, then any fourth byte, which
   * completes it. State persists across reads, so the reply may arrive split over several of them.
   */
  private class TseAccessResponseParser {
    private int state = 0;

    public TseAccessResponseParser() {
    }

    public Boolean parseResponse(byte[] buf, int len) throws IOException {
      int ch;
      ByteArrayInputStream bin = new ByteArrayInputStream(buf, 0, len);
      while (-1 < (ch = bin.read())) {        
        switch (state) {
          case 0:
            if (0x37 == ch) {
              state = 1;
            } else {
              // Any other byte ends the exchange at once with IOException carrying the received
              // value.
              throw new IOException("invalid response from device. (" + ch);
            }
            break;
          case 1:
            if (0x5c == ch) {
              state = 2;
            } else {
              throw new IOException("invalid response from device. (" + ch);
            }
            break;
          case 2:
            if (0x30 == ch) {
              state = 3;
            } else {
              throw new IOException("invalid response from device. (" + ch);
            }
            break;
          case 3:
            state = 4;
            return Boolean.TRUE;
        }
      }
      return null;
    }
  }

  // device command that opens access to the TSE; disableTseAccess sends the closing variant
  public boolean enableTseAccess(Socket socket) throws IOException {
    // Waits at most 10 s for the reply, far shorter than the 40 s JSON exchanges.
    long timeout = System.currentTimeMillis() + 10000;
    OutputStream out = socket.getOutputStream();
    InputStream in = socket.getInputStream();

    ByteArrayOutputStream msgOut = new ByteArrayOutputStream();
    msgOut.write(0x10);
    msgOut.write(0x14);
    msgOut.write(0x06);
    msgOut.write(0x01);
    msgOut.write(0x03);
    msgOut.write(0x01);
    msgOut.write(0x03);
    msgOut.write(0x14);
    msgOut.write(0x01);
    msgOut.write(0x06);
    msgOut.write(0x02);
    msgOut.write(0x08);
    out.write(msgOut.toByteArray());

    byte[] buf = new byte[8];
    int bytes = 0;
    TseAccessResponseParser parser = new TseAccessResponseParser();      
    do { 
      bytes = 0;
      try {
        // bytes is reset before every read and timeouts are caught, so an idle interval is not
        // mistaken for data and only the deadline ends the wait.
        bytes = in.read(buf);
      } catch (SocketTimeoutException e) {}
      if (bytes > 0) {
        Boolean b = parser.parseResponse(buf, bytes);
        if (b != null) {
          // The parser only yields TRUE or null or throws, so a return here is always true and
          // failure always shows as an exception.
          return b.booleanValue();
        }
      }
    } while (System.currentTimeMillis() <= timeout);
    throw new IOException("timed out.");
  }


  /**
   * Sends the same 12 bytes as enableTseAccess except the fifth, which is 0x01 instead of 0x03,
   * and waits up to 10 s for the same short reply. Read timeouts are not caught here, so a silent
   * device ends the call with SocketTimeoutException; since callers run this in finally blocks,
   * such an exception replaces any earlier one.
   */
  public void disableTseAccess(Socket socket) throws IOException {
    long timeout = System.currentTimeMillis() + 10000;
    OutputStream out = socket.getOutputStream();
    InputStream in = socket.getInputStream();

    ByteArrayOutputStream msgOut = new ByteArrayOutputStream();
    msgOut.write(0x10);
    msgOut.write(0x14);
    msgOut.write(0x06);
    msgOut.write(0x01);
    msgOut.write(0x01);
    msgOut.write(0x01);
    msgOut.write(0x03);
    msgOut.write(0x14);
    msgOut.write(0x01);
    msgOut.write(0x06);
    msgOut.write(0x02);
    msgOut.write(0x08);
    out.write(msgOut.toByteArray());

    byte[] buf = new byte[8];
    int bytes = 0;
    TseAccessResponseParser parser = new TseAccessResponseParser();
    do { 
      bytes = in.read(buf);
      if (bytes > 0) {
        Boolean b = parser.parseResponse(buf, bytes);
        if (b != null) {
          return;
        }
      }
    } while (System.currentTimeMillis() <= timeout);
    throw new IOException("timed out.");
  }
  
  /**
   * Returns false and scanForMountPoint below returns null whatever the device state is.
   */
  public boolean isInitialized() {
    return false;
  }

  /**
   * These getters read the values last copied by cacheTseInformation; until a step has read device
   * information they return whatever the new TseStatus holds.
   */
  public String getSignatureAlgorithm() {
    synchronized (cacheTseStatus) {
      return cacheTseStatus.getSignatureAlgorithm();
    }
  }

  public String getVersion() {
    synchronized (cacheTseStatus) {
      return cacheTseStatus.getVersion();
    }
  }

  public String getTimeFormat() {
    synchronized (cacheTseStatus) {
      return cacheTseStatus.getTimeFormat();
    }
  }

  public Date getCertificateExpirationDate() {
    synchronized (cacheTseStatus) {
      return cacheTseStatus.getCertificateExpirationDate();
    }
  }

  public Long getRemainingSignatures() {
    synchronized (cacheTseStatus) {
      return cacheTseStatus.getRemainingSignatures();
    }
  }

  public String getSerialNumber() {
    synchronized (cacheTseStatus) {
      return cacheTseStatus.getSerialNumber();
    }
  }

  public String getPublicKey() {
    synchronized (cacheTseStatus) {
      return cacheTseStatus.getPublicKey();
    }
  }
  
  public String scanForMountPoint() {
    return null;
  }
  
  
  /**
   * Wraps the device information from the storage-info reply and derives from its string fields
   * whether setup is needed and whether the self-test has passed; the three boolean flags are only
   * what callers set.
   */
  protected class EpsonInfo {

    private boolean registerClientRequired;

    private boolean loginAdminRequired;

    private boolean loginTimeAdminRequired;

    private TseInformation tseInformation;

    public EpsonInfo(TseInformation tseInformation) {
      this.tseInformation = tseInformation;
    }

    /**
     * True only when the initialization state equals UNINITIALIZED, ignoring case; missing
     * information or a missing state gives false.
     */
    public boolean isSetupRequired() {
      if (this.tseInformation != null 
          && this.tseInformation.getTseInitializationState() != null 
          && this.tseInformation.getTseInitializationState().equalsIgnoreCase("UNINITIALIZED")) {
        return true;
      }
      return false;
    }

    public boolean isRegisterClientRequired() {
      return registerClientRequired;
    }

    public void setRegisterClientRequired(boolean registerClientRequired) {
      this.registerClientRequired = registerClientRequired;
    }

    /**
     * The self-test flag arrives as a string, so only a case-insensitive match of true counts as
     * passed; null counts as not passed.
     */
    public boolean hasPassedSelfTest() {
      if (this.tseInformation != null 
          && this.tseInformation.getHasPassedSelfTest() != null 
          && this.tseInformation.getHasPassedSelfTest().equalsIgnoreCase("true")) {
        return true;
      }
      return false;
    }

    public boolean isLoginAdminRequired() {
      return loginAdminRequired;
    }

    public void setLoginAdminRequired(boolean loginAdminRequired) {
      this.loginAdminRequired = loginAdminRequired;
    }

    public boolean isLoginTimeAdminRequired() {
      return loginTimeAdminRequired;
    }

    public void setLoginTimeAdminRequired(boolean loginTimeAdminRequired) {
      this.loginTimeAdminRequired = loginTimeAdminRequired;
    }
    
    /**
     * Returns an empty string instead of null when no information is held, so it can be printed
     * safely.
     */
    public String toString() {
      if (this.tseInformation == null) {
        return "";
      }
      else { 
        return tseInformation.toString();
      }
    }

    public TseInformation getTseInformation() {
      return tseInformation;
    }

    public void setTseInformation(TseInformation tseInformation) {
      this.tseInformation = tseInformation;
    }


  }
  
  /**
   * Reads the storage info and wraps its TseInformation. A reply of another type raises
   * IOException; its result code is not checked here, only logged.
   */
  protected EpsonInfo getEpsonInfo(Socket socket) throws Exception {
    TseResponse response;
    TseGetStorageInfoFunction tseGetStorageInfo = new TseGetStorageInfoFunction();
    response = transact(socket, tseGetStorageInfo);
    if (!(response instanceof TseGetStorageInfoResponse)) {
      throw new IOException("invalid response");
    }
    TseGetStorageInfoResponse r = (TseGetStorageInfoResponse)response;
    System.err.println("INFO " + response);
    return new EpsonInfo(r.getOutput().getTseInformation());
  }

  /**
   * Requests the list of users authenticated as Admin and only logs it; getTimeAdminUsers below
   * does the same for TimeAdmin.
   */
  protected void getAdminUsers(Socket socket) throws Exception {
    TseFunction f;
    TseResponse response;
    f = new TseGetAuthenticatedUserListFunction(
        new TseGetAuthenticatedUserListInput("Admin", ""));      
    response = transact(socket, f);
    System.err.println("USERS " + response);
  }

  protected void getTimeAdminUsers(Socket socket) throws Exception {
    TseFunction f;
    TseResponse response;
    f = new TseGetAuthenticatedUserListFunction(
        new TseGetAuthenticatedUserListInput("TimeAdmin", ""));      
    response = transact(socket, f);
    System.err.println("USERS " + response);
  }

  /**
   * Runs the device self-test and throws IOException carrying the result code unless it is
   * EXECUTION_OK, ignoring case.
   */
  protected void epsonSelfTest(Socket socket) throws Exception {
    TseRunTSESelfTestFunction tseRunTSESelfTestFunction = new TseRunTSESelfTestFunction();
    TseResponse response = transact(socket, tseRunTSESelfTestFunction);
    System.err.println("SELFTEST RESPONSE: " + response.getResult());
    if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
      throw new IOException("SelfTest: " + response.getResult());
    }
  }

  /**
   * Challenge-response login of a client as time admin. The result code is checked before the
   * reply type, so an error reply reports its code rather than invalid response.
   */
  protected void loginTimeAdmin(Socket socket, String clientId, String pin) throws Exception {
    TseResponse response;

    TseGetChallengeFunction tseGetChallenge = new TseGetChallengeFunction(new TseGetChallengeInput(clientId));
    response = transact(socket, tseGetChallenge);
    if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {        
      throw new IOException("getChallenge: " + response.getResult());
    }
    if (!(response instanceof TseGetChallengeResponse)) {
      throw new IOException("getChallenge: invalid response");        
    }
    TseGetChallengeResponse tseGetChallengeResponse = (TseGetChallengeResponse)response;
    String challenge = tseGetChallengeResponse.getOutput().getChallenge();
    System.err.println("" + challenge);
    // The answer is the Base64 of SHA-256 over the challenge bytes followed by the bytes of a
    // fixed ASCII constant; getBytes() uses the platform default charset.
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(challenge.getBytes());
    md.update("EPSONKEY".getBytes());
    String hash = new String(Base64.getEncoder().encode(md.digest()));
    // The login needs the same clientId that requested the challenge, the PIN and the computed
    // hash.
    TseAuthenticateUserForTimeAdminFunction tseAuthenticateUserForTimeAdminFunction = new TseAuthenticateUserForTimeAdminFunction(new TseAuthenticateUserForTimeAdminInput(clientId, pin, hash));
    response = transact(socket, tseAuthenticateUserForTimeAdminFunction);
    System.err.println("LOGIN RESPONSE: " + response.getResult());
    if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
      throw new IOException("TimeAdminLogin: " + response.getResult());
    }
  }

  /**
   * Same challenge-response as the administrator login, but authenticates as host with no PIN, and
   * only the reply type of the challenge is checked, not its result code.
   */
  private void loginHost(Socket socket) throws Exception {
    TseResponse response;

    TseGetChallengeFunction tseGetChallenge = new TseGetChallengeFunction(new TseGetChallengeInput("Administrator"));
    response = transact(socket, tseGetChallenge);
    if (!(response instanceof TseGetChallengeResponse)) {
      throw new IOException("getChallenge: invalid response");        
    }
    TseGetChallengeResponse tseGetChallengeResponse = (TseGetChallengeResponse)response;
    String challenge = tseGetChallengeResponse.getOutput().getChallenge();
    System.err.println("" + challenge);
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(challenge.getBytes());
    md.update("EPSONKEY".getBytes());
    String hash = new String(Base64.getEncoder().encode(md.digest()));
    TseAuthenticateHostFunction tseAuthenticateHostFunction = new TseAuthenticateHostFunction(new TseAuthenticateHostInput("Administrator", hash));
    response = transact(socket, tseAuthenticateHostFunction);
    System.err.println("LOGIN RESPONSE: " + response.getResult());
    if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
      throw new IOException("TimeAdminLogin: " + response.getResult());
    }
  }
  
  /**
   * Sends the current clock as UTC with second precision; a fresh SimpleDateFormat is made per
   * call, so nothing is shared with other threads.
   */
  protected void setTime(Socket socket, String clientId) throws Exception {
    Date date = new Date();
    String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    SimpleDateFormat sdf = new SimpleDateFormat(ISO_FORMAT);
    TimeZone utc = TimeZone.getTimeZone("UTC");
    sdf.setTimeZone(utc);
    String time = sdf.format(date);
    TseResponse response = transact(socket, new TseUpdateTimeFunction(new TseUpdateTimeInput(clientId, time, Boolean.TRUE)));
    if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
      throw new IOException("SetTime: " + response.getResult());
    }        
  }
  
  /**
   * Returns the number of the last transaction recorded for clientId; run() treats a null number
   * as nothing to export.
   */
  protected Long getLastTransactionNumber(Socket socket, String clientId) throws Exception {
    TseResponse response = transact(socket, new TseGetLastTransactionResponseFunction(new TseGetLastTransactionResponseInput(clientId)));
    if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {        
      throw new IOException("getLastTransactionResponse: " + response.getResult());
    }
    if (!(response instanceof TseGetLastTransactionResponseResponse)) {
      throw new IOException("Invalid Response: " + response);        
    }
    TseGetLastTransactionResponseResponse tResponse = (TseGetLastTransactionResponseResponse)response;
    return tResponse.getOutput().getTransactionNumber();    
  }
  
  /**
   * Exports the transactions from startTransactionNumber to endTransactionNumber into file f and
   * returns 0 once the device reports the export complete. Chunks are Base64-decoded and appended
   * as they arrive; every other ending throws IOException after the finally block has closed the
   * export and the file.
   */
  protected Long backupTar(
      Socket socket, 
      String clientId, 
      Long startTransactionNumber, 
      Long endTransactionNumber, 
      File f) throws Exception {
    // Any open export is finalized first, so the filtered export starts from a clean device state;
    // its outcome is only logged.
    TseResponse response3 = transact(socket, new TseFinalizeExportFunction(new TseFinalizeExportInput(false)));
    System.err.println(">> FIN " + response3);
    
    TseResponse response = transact(
        socket, 
        new TseExportFilteredByTransactionNumberIntervalFunction(new TseExportFilteredByTransactionNumberIntervalInput(clientId, 
            startTransactionNumber, endTransactionNumber)));
    if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {        
      throw new IOException("backupTar: " + response.getResult());
    }

    EpsonSocketTseConnectionTest.TseGetExportDataResponseJsonParser parser = new EpsonSocketTseConnectionTest.TseGetExportDataResponseJsonParser(gson);
    // retries counts only the waits while the device is still searching, at most 30 of them, so at
    // one second each about half a minute.
    int retries = 0;
    // Holds the time of the last progress, not a deadline; it is reset whenever a chunk or a
    // search notice arrives.
    long timeout = System.currentTimeMillis();
    
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(f);
      while (retries < 30) {
        byte[] data;
        // While the parser reports ready, a fresh export-data request is sent; otherwise the loop
        // only reads the next frame and feeds it to the same parser.
        if (parser.isReady()) {
          data = transactData(socket, new TseGetExportDataFunction());                
        }
        else {
          data = transactData(socket);
        }
        parser.parse(data);
        if (parser.isReady()) {
          TseGetExportDataResponse tseGetExportDataResponse = parser.toTseGetExportDataResponse();
          if (tseGetExportDataResponse.getResult().equals("EXECUTION_OK")) {
            String exportStatus = tseGetExportDataResponse.getOutput().getExportStatus();
            // EXPORT_INCOMPLETE_SEARCHING means no data yet, so the loop waits one second, clears
            // the parser and asks again.
            if (exportStatus.equalsIgnoreCase("EXPORT_INCOMPLETE_SEARCHING")) {
              // retry only if exportStatus equals EXPORT_INCOMPLETE_SEARCHING
              try {
                Thread.sleep(1000);
              } catch (InterruptedException e) {
              }
              parser.reset();
              retries++;
              timeout = System.currentTimeMillis();
              continue;
            }
            else if (exportStatus.equalsIgnoreCase("EXPORT_INCOMPLETE")) {
              // export ongoing
              byte[] exportData = Base64.getDecoder().decode(tseGetExportDataResponse.getOutput().getExportData().getBytes());
              fos.write(exportData);
              fos.flush();
              parser.reset();
              timeout = System.currentTimeMillis();
              continue;
            }
            else if (exportStatus.equalsIgnoreCase("EXPORT_COMPLETE")) {
              byte[] exportData = Base64.getDecoder().decode(tseGetExportDataResponse.getOutput().getExportData().getBytes());
              fos.write(exportData);
              fos.flush();
              fos.close();
              parser.reset();
              return 0L;
            }
          }
          // Any other result code or export status leaves the loop and ends in the timed-out
          // exception below.
          break;
        }
        else if (System.currentTimeMillis() - timeout > 180 * 1000l) {
          break;
        }
      }
    }
    finally {
      try {
        // Runs on every exit, including success and exceptions, so the device never stays in
        // export mode; a failure here is only printed.
        TseResponse response4 = transact(socket, new TseFinalizeExportFunction(new TseFinalizeExportInput(false)));
        System.err.println(">> FIN " + response4);
      }
      catch (Exception ignore) {
        ignore.printStackTrace();
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
        }
      }
    }
    throw new IOException("backupTar: timed out");
  }

  /**
   * Signs one message: starts a transaction, finishes it with the Base64 of the message's UTF-8
   * bytes, and builds the result from both replies. Each reply must report EXECUTION_OK and be of
   * the expected type, or IOException is thrown.
   */
  protected TseTransactionResult transact(Socket socket, String clientId, String messageType, String message) throws Exception {
    // The three further start fields are sent as empty strings.
    TseResponse response = transact(socket, new TseStartTransactionFunction(new TseStartTransactionInput(clientId, "", "", "")));
    if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
      throw new IOException("Start Trans: " + response.getResult());
    }
    if (!(response instanceof TseStartTransactionResponse)) {
      throw new IOException("Invalid Response: " + response);
    }
    TseStartTransactionResponse stResponse = (TseStartTransactionResponse)response;

    String messageBase64 = new String(Base64.getEncoder().encode(message.getBytes(StandardCharsets.UTF_8)));
    TseResponse response2 = transact(socket, new TseFinishTransactionFunction(new TseFinishTransactionInput(clientId, stResponse.getOutput().getTransactionNumber(), messageBase64, messageType, "")));
    if (!response2.getResult().equalsIgnoreCase("EXECUTION_OK")) {
      throw new IOException("Finish Trans: " + response2.getResult());
    }

    if (!(response2 instanceof TseFinishTransactionResponse)) {
      throw new IOException("Invalid Response: " + response2);
    }

    TseFinishTransactionResponse ftResponse = (TseFinishTransactionResponse)response2;

    TseTransactionResult tseTransactionResult = new TseTransactionResult();
    System.err.println("st " + stResponse.getOutput());
    System.err.println("ft " + ftResponse.getOutput());
    // Log times come back with second precision in UTC, so start and end timestamps carry no
    // milliseconds.
    tseTransactionResult.setStartTs(tseDateFormat.parse(stResponse.getOutput().getLogTime()));
    tseTransactionResult.setEndTs(tseDateFormat.parse(ftResponse.getOutput().getLogTime()));
    // The signature counter is narrowed to int, so values above Integer.MAX_VALUE would wrap.
    tseTransactionResult.setSignatureCount(ftResponse.getOutput().getSignatureCounter().intValue());
    tseTransactionResult.setTransactionNo(stResponse.getOutput().getTransactionNumber());
    // Re-encodes the signature from standard Base64 to URL-safe Base64 without padding. Example:
    // ab+/cw== becomes ab-_cw, since + turns into -, / into _ and the padding is dropped.
    tseTransactionResult.setSignature(
        Base64.getUrlEncoder().withoutPadding().encodeToString(Base64.getDecoder().decode(ftResponse.getOutput().getSignature().getBytes())));
    return tseTransactionResult;
  }

  /**
   * Registers clientId with the device; it must run after an administrator login on the same
   * socket, as run() does, and a non-OK result raises IOException.
   */
  protected void registerClient(Socket socket, String clientId) throws Exception {
    TseResponse response = transact(socket, new TseRegisterClientFunction(new TseRegisterClientInput(clientId)));
    if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
      throw new IOException("Start Trans: " + response.getResult());
    }
  }

  /**
   * Challenge-response login as Administrator with the PIN. It follows the same hash recipe and
   * the same order of result and type checks as loginTimeAdmin.
   */
  protected void loginAdministrator(Socket socket, String pin) throws Exception {
    TseResponse response;

    TseGetChallengeFunction tseGetChallenge = new TseGetChallengeFunction(new TseGetChallengeInput("Administrator"));
    response = transact(socket, tseGetChallenge);
    if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {        
      throw new IOException("getChallenge: " + response.getResult());
    }
    if (!(response instanceof TseGetChallengeResponse)) {
      throw new IOException("getChallenge: invalid response");        
    }
    TseGetChallengeResponse tseGetChallengeResponse = (TseGetChallengeResponse)response;
    System.err.println(tseGetChallengeResponse);
    String challenge = tseGetChallengeResponse.getOutput().getChallenge();
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(challenge.getBytes());
    md.update("EPSONKEY".getBytes());
    String hash = new String(Base64.getEncoder().encode(md.digest()));
    TseAuthenticateUserForAdminFunction tseAuthenticateUserForAdminFunction = new TseAuthenticateUserForAdminFunction(
        new TseAuthenticateUserForAdminInput("Administrator", pin, hash));
    response = transact(socket, tseAuthenticateUserForAdminFunction);
    System.err.println("LOGIN RESPONSE: " + response.getResult());
    if (!response.getResult().equalsIgnoreCase("EXECUTION_OK")) {
      throw new IOException("TimeAdminLogin: " + response.getResult());
    }
  }

  /**
   * The PIN is passed for both of the last two setup fields; the result is only logged, so a
   * failed setup is not reported to the caller.
   */
  protected void setup(Socket socket, String puk, String pin) throws Exception {
    TseResponse response;

    TseSetupFunction tseSetup = new TseSetupFunction(new TseSetupInput(puk, pin, pin));
    response = transact(socket, tseSetup);
    System.err.println("SETUP RESPONSE " + response.getResult());
  }

  /**
   * Sends a factory reset and only logs the result; a non-OK result does not throw.
   */
  protected void factoryReset(Socket socket) throws Exception {
    TseResponse response;

    TseFactoryResetFunction tseFactoryReset = new TseFactoryResetFunction();
    response = transact(socket, tseFactoryReset);
    System.err.println("FACTORY RESET RESPONSE " + response.getResult());
  }
    
  /**
   * Copies device details into the cache under its lock; a null argument changes nothing. Version
   * and time format are fixed values, and a ParseException on the expiration date leaves those two
   * updated and the remaining fields as they were.
   */
  private void cacheTseInformation(EpsonInfo i) throws ParseException {
    if (i != null) {        
      synchronized (cacheTseStatus) {
        cacheTseStatus.setVersion("1.0.0");
        cacheTseStatus.setTimeFormat("unixTime");
        cacheTseStatus.setCertificateExpirationDate(tseDateFormat.parse(i.getTseInformation().getCertificateExpirationDate()));
        cacheTseStatus.setRemainingSignatures(i.getTseInformation().getRemainingSignatures());
        cacheTseStatus.setSerialNumber(i.getTseInformation().getSerialNumber());
        cacheTseStatus.setSignatureAlgorithm(i.getTseInformation().getSignatureAlgorithm());
        cacheTseStatus.setPublicKey(i.getTseInformation().getTsePublicKey());        
      }
    }
  }

  /**
   * 12 hours, that is 43,200,000 ms, between self-tests started by the state machine.
   */
  public final static long MILLIS_BETWEEN_SELF_TEST = 12 * 60 * 60 * 1000l;
  /**
   * 30 minutes, that is 1,800,000 ms, between clock updates.
   */
  public final static long MILLIS_BETWEEN_SET_TIME = 30 * 60 * 1000l;
  /**
   * Worker state: 0 idle and handling commands, 1 refresh info, 2 setup, 3 register client, 4
   * self-test, 5 set time. Each step sets its follow-up state before doing I/O, so a failure still
   * moves on.
   */
  private int state = 0;
  
  /**
   * Worker loop: checks stop on every pass, runs one step of the state machine and repeats. Each
   * step uses a fresh socket guarded by enable/disable access, and exceptions are printed, never
   * thrown out of the loop.
   */
  public void run() {
    System.err.println("EPSON UP");
    
    // All schedules start at 0, so the first pass refreshes information, and the self-test and
    // clock update follow as soon as they are found due.
    long nextInfo = 0;
    long nextSelfTest = 0;
    long nextSetTime = 0;
    int prevState = 0;

    while (!stop) {
      if (this.state != prevState) {
        System.err.println("STATE CHANGE " + prevState + " --> " + this.state);
        prevState = this.state;
      }

      switch (state) {
        case 0 : 
          // Refreshing information takes priority over queued commands whenever it is due.
          if (nextInfo < System.currentTimeMillis()) {
            state = 1;
            continue;
          } else {

            Object command = null;
            // Takes at most one command per pass; with an empty queue it waits up to 50 ms, so
            // stop and the info schedule are rechecked often.
            synchronized (queue) {
              if (queue.size() > 0) {
                command = queue.remove(0);
              } else {
                try {
                  queue.wait(50);
                } catch (InterruptedException e) {
                }
              }
            }
            if (command != null) {
              // A transaction needs the time-admin login; device information is read on the same
              // socket first so the cache and the result get the current key, algorithm and serial
              // number.
              if (command instanceof TseTransaction) {              
                TseTransaction tseTransaction = (TseTransaction) command;
                
                Socket socket = null;
                try {
                  socket = new Socket(host, port);
                  socket.setSoTimeout(500);
                  enableTseAccess(socket);
                  try {
                    EpsonInfo i = getEpsonInfo(socket);
                    cacheTseInformation(i);
                    loginTimeAdmin(socket, this.clientId, pin);
                    TseTransactionResult tseTransactionResult = transact(socket, clientId, tseTransaction.getType(), tseTransaction.getData());
                    // Public key and serial number are re-encoded from standard Base64 to URL-safe
                    // Base64 without padding, the same way as the signature.
                    tseTransactionResult.setPublicKey(Base64.getUrlEncoder().withoutPadding().encodeToString(Base64.getDecoder().decode(i.getTseInformation().getTsePublicKey().getBytes())));
                    tseTransactionResult.setSignatureAlgorithm(i.getTseInformation().getSignatureAlgorithm());
                    tseTransactionResult.setTimeFormat("unixTime");
                    tseTransactionResult.setSerialNo(Base64.getUrlEncoder().withoutPadding().encodeToString(Base64.getDecoder().decode(i.getTseInformation().getSerialNumber().getBytes())));
                    System.err.println("TRANS " + tseTransactionResult);
                    tseTransaction.setTseTransactionResult(tseTransactionResult);
                  }
                  catch (Exception e) {
                    e.printStackTrace();
                  }
                  finally {
                    // Access is relocked even when the signing failed, before the socket is
                    // closed.
                    disableTseAccess(socket);
                  }
                }
                catch (Exception ex) {
                  ex.printStackTrace();
                }
                finally {
                  tseTransaction.setTseTransactionResult(null);                  
                  if (socket != null) {
                    try {
                      socket.close();
                    } catch (IOException e) {
                    }
                  }
                }
              }
              else if (command instanceof TseCmdBackupTar) {
                // A backup needs the administrator login and exports everything from the stored
                // start number up to the device's last transaction.
                TseCmdBackupTar tseCmdBackupTar = (TseCmdBackupTar) command;
                Socket socket = null;
                try {
                  socket = new Socket(host, port);
                  socket.setSoTimeout(500);
                  enableTseAccess(socket);
                  try {
                    EpsonInfo i = getEpsonInfo(socket);
                    cacheTseInformation(i);
                    loginAdministrator(socket, pin);
                    Long transactionNo = getLastTransactionNumber(socket, this.clientId);
                    if (transactionNo != null) {
                      // The next backup starts one past the last exported number, so consecutive
                      // backups neither overlap nor leave gaps.
                      Long startNextBackup = transactionNo + 1;
                      System.out.println(transactionNo);
                      Long startNo = 0L;
                      byte[] lastState = tseCmdBackupTar.getLastState();
                      // lastState holds the start number as eight big-endian bytes; with no state,
                      // or when decoding throws, the export starts at 0.
                      if (lastState != null) {
                        try {
                          startNo = bytesToLong(lastState);
                        }
                        catch (IOException e) {                          
                        }
                      }
                      // Example: lastState decodes to 41 and the device's last number is 57, so 41
                      // to 57 are exported and 58 is stored as the next state.
                      backupTar(socket, this.clientId, startNo, transactionNo, tseCmdBackupTar.getFile());
                      TseCmdBackupTarResponse resp = new TseCmdBackupTarResponse();
                      resp.setNo(startNextBackup);
                      resp.setLastState(longToBytes(startNextBackup));
                      tseCmdBackupTar.setTseCmdBackupTarResponse(resp);
                      System.err.println("" + startNextBackup);
                    }
                  }
                  catch (Exception e) {
                    e.printStackTrace();
                  }
                  finally {
                    disableTseAccess(socket);
                  }
                }
                catch (Exception ex) {
                  ex.printStackTrace();
                }
                finally {
                  tseCmdBackupTar.setTseCmdBackupTarResponse(null);
                  if (socket != null) {
                    try {
                      socket.close();
                    } catch (IOException e) {
                    }
                  }
                }
                tseCmdBackupTar.setTseCmdBackupTarResponse(null);
              }
            }
          }
          break;

        case 1:
          // Falls back to idle first, so any failure below returns to command handling.
          this.state = 0;        
          Socket socket = null;
          try {
            try {
              socket = new Socket(host, port);
              socket.setSoTimeout(500);
              enableTseAccess(socket);
              try {
                EpsonInfo i = getEpsonInfo(socket);
                cacheTseInformation(i);
                // An uninitialized device goes to setup. The break leaves the switch after the
                // finally blocks have relocked access, closed the socket and scheduled the next
                // refresh, skipping the checks further down.
                if (i.getTseInformation().getTseInitializationState() != null && i.getTseInformation().getTseInitializationState().equalsIgnoreCase("UNINITIALIZED")) {
                  state = 2;
                  break;
                } else if (!i.hasPassedSelfTest()) {
                  epsonSelfTest(socket);
                  nextSelfTest = System.currentTimeMillis() + MILLIS_BETWEEN_SELF_TEST;
                }
                loginAdministrator(socket, pin);
                HashSet<String> registeredClientIds = listRegisteredClientIds(socket);
                System.err.println(" REGISTERED " + registeredClientIds);
                System.err.println(" I " + clientId);
                // A client id the device does not list goes to registration, again skipping the
                // checks below.
                if (!registeredClientIds.contains(clientId)) {
                  state = 3;
                  break;
                }
                System.err.println(i);
              }
              catch (Exception e) {
                e.printStackTrace();
              }
              finally {
                disableTseAccess(socket);
              }
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
            finally {
              if (socket != null) {
                try {
                  socket.close();
                } catch (IOException e) {
                }
              }
            }
            
            // Only one of the two is chosen per refresh; state 4 always continues with 5, so a due
            // self-test is followed by a clock update as well.
            if (nextSelfTest < System.currentTimeMillis()) {
              state = 4;
            }
            else if (nextSetTime < System.currentTimeMillis()) {
              state = 5;
            }
          }
          finally {
            // Runs whatever happened above, so the next refresh is 15 minutes, that is 900,000 ms,
            // away.
            nextInfo = System.currentTimeMillis() + 15 * 60 * 1000l;
          }
          break;
        
        case 2:
          // Registration follows setup whether or not setup succeeded.
          this.state = 3;        
          socket = null;
          try {
            socket = new Socket(host, port);
            socket.setSoTimeout(500);
            enableTseAccess(socket);
            try {
              setup(socket, puk, pin);
            }  
            catch (Exception e) {
              e.printStackTrace();
            }
            finally {
              disableTseAccess(socket);
            }
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
          finally {
            if (socket != null) {
              try {
                socket.close();
              } catch (IOException e) {
              }
            }
          }
          break;
      
        case 3:
          // Without success the step continues to the clock update; after a successful
          // registration it goes back to state 1 so the device state is checked again.
          this.state = 5;        
          socket = null;
          try {
            socket = new Socket(host, port);
            socket.setSoTimeout(500);
            enableTseAccess(socket);
            try {
              loginAdministrator(socket, pin);
              registerClient(socket, this.clientId);
              state = 1;
            }  
            catch (Exception e) {
              e.printStackTrace();
            }
            finally {
              disableTseAccess(socket);
            }
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
          finally {
            if (socket != null) {
              try {
                socket.close();
              } catch (IOException e) {
              }
            }
          }
          break;
          
        case 4:
          // The self-test is always followed by a clock update, and its next run is scheduled even
          // if this one failed.
          this.state = 5;        
          socket = null;
          try {
            socket = new Socket(host, port);
            socket.setSoTimeout(500);
            enableTseAccess(socket);
            try {
              epsonSelfTest(socket);
            }  
            catch (Exception e) {
              e.printStackTrace();
            }
            finally {
              disableTseAccess(socket);
            }
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
          finally {
            if (socket != null) {
              try {
                socket.close();
              } catch (IOException e) {
              }
            }
            nextSelfTest = System.currentTimeMillis() + MILLIS_BETWEEN_SELF_TEST;
          }
          break;
        
        case 5:
          // After the clock update the worker returns to idle, and the next update is scheduled
          // even on failure.
          this.state = 0;        
          socket = null;
          try {
            socket = new Socket(host, port);
            socket.setSoTimeout(500);
            enableTseAccess(socket);
            try {
              loginTimeAdmin(socket, this.clientId, pin);
              setTime(socket, clientId);
            }  
            catch (Exception e) {
              e.printStackTrace();
            }
            finally {
              disableTseAccess(socket);
            }
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
          finally {
            if (socket != null) {
              try {
                socket.close();
              } catch (IOException e) {
              }
            }
            nextSetTime = System.currentTimeMillis() + MILLIS_BETWEEN_SET_TIME;
          }
          break;
      }
    }
    System.err.println("EPSON DOWN");
  }

  /**
   * Encodes the number as eight big-endian bytes, most significant first; null gives null.
   * Example: 58 becomes seven zero bytes followed by 0x3A.
   */
  protected static byte[] longToBytes(Long no) {
    if (no == null) {
      return null;
    }
    else {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write((int)((no >> 56) & 0xff));
      out.write((int)((no >> 48) & 0xff));
      out.write((int)((no >> 40) & 0xff));
      out.write((int)((no >> 32) & 0xff));
      out.write((int)((no >> 24) & 0xff));
      out.write((int)((no >> 16) & 0xff));
      out.write((int)((no >> 8) & 0xff));
      out.write((int)(no & 0xff));
      return out.toByteArray();
    }      
  }
  
  /**
   * Decodes eight big-endian bytes written by longToBytes; null gives null. Bytes past the eighth
   * are ignored, and in a shorter array read() returns -1, which masks to 0xff in the missing
   * positions.
   */
  protected static Long bytesToLong(byte[] bytes) throws IOException {
    if (bytes == null) {
      return null;
    }
    else {
      ByteArrayInputStream in = new ByteArrayInputStream(bytes);
      long l;
      l =  (long) (in.read() & 0xff) << 56;
      l += (long) (in.read() & 0xff) << 48;
      l += (long) (in.read() & 0xff) << 40;
      l += (long) (in.read() & 0xff) << 32;
      l += (long) (in.read() & 0xff) << 24;
      l += (in.read() & 0xff) << 16;
      l += (in.read() & 0xff) << 8;
      l += (in.read() & 0xff);
      return Long.valueOf(l);    
    }
  }
}
