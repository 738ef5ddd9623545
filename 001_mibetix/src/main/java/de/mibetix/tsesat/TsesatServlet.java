package de.mibetix.tsesat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.mibetix.tse.ITse;
import de.mibetix.tse.TseCmdBackupTar;
import de.mibetix.tse.TseCmdBackupTarResponse;
import de.mibetix.tse.TseStatus;
import de.mibetix.tse.TseTransaction;
import de.mibetix.tse.TseTransactionResult;
import de.mibetix.tse.impl.EpsonSocketTseConnection2;
import de.mibetix.tse.impl.SwissbitTse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.filechooser.FileSystemView;

@WebServlet("/tse/*")
public class TsesatServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Writes Dates as UTC strings with milliseconds and reads them back the same way. Both methods
     * are synchronized because SimpleDateFormat keeps mutable state and one Gson instance, with
     * one adapter, is shared by all request threads. A string that does not match the pattern
     * becomes a JsonParseException, which Gson passes up to the caller.
     */
    public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        private final DateFormat dateFormat;

        public GsonUTCDateAdapter() {
            // The trailing 'Z' in the pattern is a quoted literal, not a zone field, so the
            // formatter's zone has to be UTC for the suffix to hold: a Date at 12:00 in a UTC+1
            // zone is written as ...T11:00:00.000Z.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.GERMAN);
            // This is the important line ;)
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat.format(date));
        }

        @Override
        public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                return dateFormat.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }

    /**
     * Shared by all requests and produces pretty-printed JSON; Date fields of TseStatus and
     * TseResponse go through the registered GsonUTCDateAdapter.
     */
    protected Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).setPrettyPrinting().create();

    /**
     * A one-element array that serves both as the slot for the current device and as the lock
     * object. The reference inside can be set to null or to a new device while every thread still
     * synchronises on the same monitor.
     */
    private ITse[] tseHolder = new ITse[1];
    private byte[] puk;
    private byte[] pin;
    /**
     * Holds type, mount point and client id; it is filled at init and replaced as a whole by a
     * configure POST.
     */
    private TseConfiguration tseConfiguration = new TseConfiguration();

    @Override
    public void destroy() {
        // Closes the device connection before the container discards the servlet.
        disconnectTse();
        super.destroy();
    }

    /**
     * Can be called more than once: an empty slot does nothing. Clearing the slot is required
     * because connectTse only builds a device when the slot is null.
     */
    private void disconnectTse() {
        synchronized (tseHolder) {

            if (tseHolder[0] != null) {
                tseHolder[0].close();
                tseHolder[0] = null;
            }
        }
    }

    @Override
    public void init() throws ServletException {
        super.init();
        // Must run before connectTse, which reads tseConfiguration. A failed connect is only
        // printed, so the servlet still starts; status then reports configured=false until a
        // configure POST succeeds.
        loadTseConfiguration();
        try {
            connectTse();
        } catch (Exception ign) {
            ign.printStackTrace();
        }
    }

    private void loadTseConfiguration() {

        // The config directory is a sibling of catalina.base and is created if absent. A missing
        // file raises FileNotFoundException, which is caught here, so every field stays null.
        File dir = new File(System.getProperty("catalina.base"), "../config");
        dir.mkdirs();
        File f = new File(dir, "tse.properties");
        Properties p = new Properties();
        InputStreamReader ir = null;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(f);
            ir = new InputStreamReader(fi, "UTF-8");
            p.load(ir);
            // A key missing from the file leaves the matching field null.
            tseConfiguration.setType(p.getProperty("type"));
            tseConfiguration.setMountPoint(p.getProperty("mountPoint"));
            tseConfiguration.setClientId(p.getProperty("clientId"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException ign) {
                }
            }
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException ign) {
                }
            }
        }
    }

    /**
     * Rewrites tse.properties from tseConfiguration, using the same directory rule as
     * loadTseConfiguration, so a later init reloads what a successful connect chose.
     */
    private void storeTseConfiguration() {

        File dir = new File(System.getProperty("catalina.base"), "../config");
        dir.mkdirs();
        File f = new File(dir, "tse.properties");
        Properties p = new Properties();
        OutputStreamWriter ow = null;
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(f);
            ow = new OutputStreamWriter(fo, "UTF-8");
            // Keys are written only when both type and clientId are set; otherwise the file is
            // rewritten with no keys, and the next init connects nothing. mountPoint is optional
            // in the file.
            if (tseConfiguration.getType() != null && tseConfiguration.getClientId() != null) {
                p.setProperty("type", tseConfiguration.getType());
                if (tseConfiguration.getMountPoint() != null) {
                    p.setProperty("mountPoint", tseConfiguration.getMountPoint());
                }
                p.setProperty("clientId", tseConfiguration.getClientId());
            }

            System.err.println(p);

            p.store(ow, "");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ow != null) {
                try {
                    ow.close();
                } catch (IOException ign) {
                }
            }
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException ign) {
                }
            }
        }
    }

    /**
     * Does nothing while a device is held, so applying a new configuration needs disconnectTse
     * first. An unknown or null type, or an incomplete configuration, leaves the slot null without
     * any error.
     */
    public void connectTse() throws IOException {
        System.out.println("connectTse");
        synchronized (tseHolder) {
            if (tseHolder[0] == null) {
                System.out.println(tseConfiguration.getType());

                if (tseConfiguration.getType() != null) {
                    switch (tseConfiguration.getType().toLowerCase(Locale.ROOT)) {
                        case "epson":

                            // The socket-based type needs a client id that is not blank once
                            // trimmed, plus a mount point; otherwise nothing is connected.
                            if (tseConfiguration.getClientId() != null) {
                                String clientId = tseConfiguration.getClientId().trim();
                                if (!clientId.isEmpty() && tseConfiguration.getMountPoint() != null) {

                                    // mount point holds "host:port"
                                    String p = tseConfiguration.getMountPoint().replace(':', '\t');
                                    // Splitting on the tab that replaced ':' turns "somehost:8009"
                                    // into ["somehost", "8009"]. A value with no colon, or with
                                    // more than one colon, does not give exactly two parts, so no
                                    // device is created.
                                    String[] ap = p.split("\t");

                                    if (ap.length == 2) {
                                        String host = ap[0];
                                        int port = 0;
                                        try {
                                            // The configuration is stored only after the port
                                            // parses and before the connect attempt, so a
                                            // configuration whose connect fails is still saved. A
                                            // port that does not parse becomes an IOException
                                            // naming it; init and configure both catch and print
                                            // that exception.
                                            port = Integer.parseInt(ap[1]);

                                            storeTseConfiguration();

                                            tseHolder[0] = new EpsonSocketTseConnection2(host, port, clientId);
                                            tseHolder[0].connect();

                                        } catch (NumberFormatException ex) {
                                            throw new IOException("invalid port number: " + ap[1]);
                                        }
                                    }

                                }
                            }

                            break;
                        case "swissbit":
                            System.out.println("1 " + tseConfiguration);
                            // The volume-based type uses the configured mount point only if it is
                            // among the volumes detected right now. Otherwise it falls back to the
                            // first detected volume. If none is detected, nothing is stored or
                            // connected.
                            List<String> mountpoints = listSwissbitTses();
                            System.out.println(mountpoints);
                            String mountpoint = null;

                            if (tseConfiguration.getMountPoint() != null) {
                                for (String mp : mountpoints) {
                                    if (mp.equals(tseConfiguration.getMountPoint())) {
                                        mountpoint = tseConfiguration.getMountPoint();
                                        break;
                                    }
                                }
                            }
                            System.out.println("2 " + tseConfiguration);
                            if (mountpoint == null && mountpoints.size() > 0) {
                                mountpoint = mountpoints.get(0);
                            }
                            System.out.println("2 " + tseConfiguration);

                            if (mountpoint != null) {
                                // The chosen volume is written back so that status and the stored
                                // file both show the mount point actually in use.
                                tseConfiguration.setMountPoint(mountpoint);
                                System.out.println("3 " + tseConfiguration);
                                storeTseConfiguration();
                                tseHolder[0] = new SwissbitTse(mountpoint, tseConfiguration.getClientId());
                                tseHolder[0].connect();
                            }

                            break;
                    }
                }
            }
        }
    }

    protected void downloadTar() {

    }

    protected void getTseInfo() {

    }

    protected void startTransaction() {

    }

    protected void updateTransaction() {

    }

    /**
     * Prints the detected volumes to stderr, for a check outside the servlet container.
     */
    public static void main(String[] args) {
        System.err.println(listSwissbitTses());
    }

    /**
     * Scans the filesystem roots and keeps those whose display name starts with "swissbit",
     * ignoring case. Each match is returned in drive-letter form: the text before the first colon
     * plus ":", so a root "E:\" becomes "E:". Roots with no colon, such as "/", are never added,
     * and the list can be empty.
     */
    protected static List<String> listSwissbitTses() {
        List<String> tses = new ArrayList<>();
        for (File f : File.listRoots()) {
            String volumeLabel = FileSystemView.getFileSystemView().getSystemDisplayName(f);
            if (volumeLabel != null && volumeLabel.toLowerCase().startsWith("swissbit")) {
                String p = f.getAbsolutePath();
                int col = p.indexOf(":");
                if (col > 0) {
                    tses.add(p.substring(0, col) + ":");
                }
            }
        }
        return tses;
    }

    /**
     * Gson fills these fields by name from the JSON of a configure POST. toString leaves out
     * clientId.
     */
    private class TseConfiguration {

        private String type;
        private String mountPoint;
        private String clientId;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getMountPoint() {
            return mountPoint;
        }

        public void setMountPoint(String mountPoint) {
            this.mountPoint = mountPoint;
        }

        @Override
        public String toString() {
            return "TseConfiguration [type=" + type + ", mountPoint=" + mountPoint + "]";
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }
    }

    /**
     * configured reflects only whether a device object exists in the slot, not whether the
     * configuration is complete. Readings are queried only when the device reports itself
     * connected, so a disconnected device yields just the configuration fields and the two flags.
     */
    private TseStatus getStatus() {
        TseStatus tseStatus = new TseStatus();
        if (tseConfiguration.getType() != null) {
            tseStatus.setType(tseConfiguration.getType());
        }
        if (tseConfiguration.getClientId() != null)
        {
            tseStatus.setClientId(tseConfiguration.getClientId());
        }
        if (tseConfiguration.getMountPoint() != null) {
            tseStatus.setMountPoint(tseConfiguration.getMountPoint());
        }

        synchronized (tseHolder) {
            if (tseHolder[0] == null) {

                tseStatus.setConfigured(false);
            } else {
                tseStatus.setConfigured(true);

                tseStatus.setConnected(tseHolder[0].isConnected());

                if (tseStatus.isConnected()) {
                    tseStatus.setSignatureAlgorithm(tseHolder[0].getSignatureAlgorithm());
                    tseStatus.setVersion(tseHolder[0].getVersion());
                    tseStatus.setTimeFormat(tseHolder[0].getTimeFormat());
                    tseStatus.setCertificateExpirationDate(tseHolder[0].getCertificateExpirationDate());
                    tseStatus.setRemainingSignatures(tseHolder[0].getRemainingSignatures());
                    tseStatus.setSerialNumber(tseHolder[0].getSerialNumber());
                    tseStatus.setPublicKey(tseHolder[0].getPublicKey());
                }
            }
        }
        return tseStatus;
    }

    /**
     * Returns the current configuration as JSON and ignores both arguments.
     */
    private String transact(HttpServletRequest request, HttpServletResponse response) {

        return gson.toJson(tseConfiguration);

    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The URI is split on "/", so "/ctx/tse/status" gives ["", "ctx", "tse", "status"]. Index
        // 0 is the empty part before the leading slash, index 1 the context path, index 2 must be
        // "tse", and index 3 is the action. This assumes exactly one context-path segment, and any
        // other shape ends in 400.
        String p = request.getRequestURI();
        String[] ap = p.split("/");
        int pos = 0;
        loop: for (String sp : ap) {
            // Lowercasing and trimming let "STATUS" or " status" match as well.
            String param = sp.toLowerCase().trim();
            if (pos > 1) {
                if (pos == 2) {
                    if (!param.equals("tse")) {
                        break loop;
                    }
                } else if (pos == 3) {

                    if (param.equals("status")) {

                        TseStatus status = getStatus();

                        response.setCharacterEncoding("utf-8");
                        response.setContentType("application/json");
                        // no-cache makes clients fetch fresh device readings on every poll.
                        response.setHeader("cache-control", "no-cache");
                        response.getWriter().println(gson.toJson(status));
                        return;

                    }

                    break loop;
                }
            }
            pos++;
        }

        response.sendError(HttpServletResponse.SC_BAD_REQUEST);

    }

    /**
     * The JSON reply of a successful transact. code is 0 on success, and the two Date fields are
     * written in UTC by GsonUTCDateAdapter.
     */
    private class TseResponse {
        private Integer code;
        private String tseTransaction;
        private Date tseStart;
        private Date tseStop;
        private String tseSerial;
        private String tseSignature;
        private String tseTimeFormat;
        private String tseHashAlg;

        private String tsePublicKey;

        private String posId;
        private Date firstOrder;

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public String getTseTransaction() {
            return tseTransaction;
        }

        public void setTseTransaction(String tseTransaction) {
            this.tseTransaction = tseTransaction;
        }

        public Date getTseStart() {
            return tseStart;
        }

        public void setTseStart(Date tseStart) {
            this.tseStart = tseStart;
        }

        public Date getTseStop() {
            return tseStop;
        }

        public void setTseStop(Date tseStop) {
            this.tseStop = tseStop;
        }

        public String getTseSerial() {
            return tseSerial;
        }

        public void setTseSerial(String tseSerial) {
            this.tseSerial = tseSerial;
        }

        public String getTseSignature() {
            return tseSignature;
        }

        public void setTseSignature(String tseSignature) {
            this.tseSignature = tseSignature;
        }

        public String getTseTimeFormat() {
            return tseTimeFormat;
        }

        public void setTseTimeFormat(String tseTimeFormat) {
            this.tseTimeFormat = tseTimeFormat;
        }

        public String getTseHashAlg() {
            return tseHashAlg;
        }

        public void setTseHashAlg(String tseHashAlg) {
            this.tseHashAlg = tseHashAlg;
        }

        public String getTsePublicKey() {
            return tsePublicKey;
        }

        public void setTsePublicKey(String tsePublicKey) {
            this.tsePublicKey = tsePublicKey;
        }

        public String getPosId() {
            return posId;
        }

        public void setPosId(String posId) {
            this.posId = posId;
        }

        public Date getFirstOrder() {
            return firstOrder;
        }

        public void setFirstOrder(Date firstOrder) {
            this.firstOrder = firstOrder;
        }

    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF maps
     * negative bytes into 0..255, so (byte)-1 gives "FF" and 10 gives "0A". An empty array gives
     * "". The result is the name field that hexToBytes decodes later.
     */
    protected static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Inverse of bytesToHex; it accepts digits in either case. "0aFF" decodes as 0*16+10 = 10 and
     * 15*16+15 = 255, giving {10, -1}. An odd length is rejected before any decoding, any
     * character outside 0-9/A-F throws, and "" gives an empty array.
     */
    protected static byte[] hexToBytes(String s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (s.length() % 2 == 1) {
            throw new Exception("odd length");
        }
        for (int i = 0; i < s.length(); i += 2) {
            int val = 0;
            char c = s.charAt(i);
            char d = Character.toUpperCase(c);
            int v = 0;
            if (d >= '0' && d <= '9') {
                v = d - '0';
            } else if (d >= 'A' && d <= 'F') {
                v = 10 + d - 'A';
            } else {
                throw new Exception("invalid char " + c);
            }

            val = v * 16;

            c = s.charAt(i + 1);
            d = Character.toUpperCase(c);
            v = 0;
            if (d >= '0' && d <= '9') {
                v = d - '0';
            } else if (d >= 'A' && d <= 'F') {
                v = 10 + d - 'A';
            } else {
                throw new Exception("invalid char " + c);
            }
            val += v;

            out.write(val);

        }

        return out.toByteArray();
    }

    /**
     * Parses backup names written by the backup action into client id, creation time and the
     * device state to resume from. The constructor throws on any name that does not fit, so
     * callers can skip such files.
     */
    private class TarFileName {
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

        private String clientId;
        private Date creationDate;
        private byte[] state;

        public String getClientId() {
            return clientId;
        }

        public Date getCreationDate() {
            return creationDate;
        }

        public byte[] getState() {
            return state;
        }

        // expects "<clientId>_<timestamp>_<hex state>.tar"
        public TarFileName(File f) throws Exception {
            String n = f.getName();
            // The extension after the last dot must be "tar", ignoring case. An unfinished
            // "x.tar.temp" has the extension "temp" and is rejected, so a temp file is never taken
            // as the previous backup.
            int p = n.lastIndexOf('.');
            if (p > 0) {
                String e = n.substring(p + 1);
                if (e.equalsIgnoreCase("tar")) {
                    n = n.substring(0, p);
                    // With underscores turned into tabs, "kasse_<timestamp>_0A1B.tar" splits into
                    // client id "kasse", the timestamp and state {0x0A, 0x1B}. Parts after the
                    // third are ignored, so the name only parses as intended when the client id
                    // contains no underscore.
                    n = n.replace('_', '\t');
                    String[] an = n.split("\t");
                    if (an.length >= 3) {
                        this.clientId = an[0];
                        // A timestamp or hex part that does not parse throws out of the
                        // constructor, and the file is skipped by getPreviousBackup.
                        this.creationDate = sdf.parse(an[1]);
                        this.state = hexToBytes(an[2]);
                    } else {
                        throw new Exception("invalid name " + f.getAbsolutePath());
                    }
                } else {
                    throw new Exception("invalid name " + f.getAbsolutePath());
                }
            } else {
                throw new Exception("invalid name " + f.getAbsolutePath());
            }
        }

        @Override
        public String toString() {
            return "TarFileName [clientId=" + clientId + ", creationDate=" + creationDate + ", state=" + Arrays.toString(state) + "]";
        }

    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first. A child name
     * that contains separators or ".." and lands anywhere other than directly in dir returns
     * false.
     */
    private static boolean isDirectChild(File dir, File f) throws IOException {
        File parent = f.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    /**
     * Walks the whole tree under dir recursively and returns the backup with the latest creation
     * time encoded in its name. On equal times the one found first is kept. Files whose names do
     * not parse are printed and skipped, and the result is null when nothing matches.
     */
    protected TarFileName getPreviousBackup(File dir, TarFileName last) {
        for (File f : dir.listFiles()) {
            if (!f.getName().equals(".") && !f.getName().equals("..")) {
                if (f.isDirectory()) {
                    TarFileName tar = getPreviousBackup(f, last);
                    if (tar != null) {
                        last = tar;
                    }
                } else {
                    try {
                        TarFileName tar = new TarFileName(f);
                        if (last == null) {
                            last = tar;
                        } else if (last.getCreationDate().getTime() < tar.getCreationDate().getTime()) {
                            last = tar;
                        }
                    } catch (Exception ign) {
                        ign.printStackTrace();
                        System.err.println("ign " + ign);
                    }
                }
            }
        }
        return last;
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        System.err.println("POST");

        // Uses the same segment positions as doGet, but a segment other than "tse" at index 2 is
        // answered with 400 here. The actions are configure, transact and backup; setup and
        // register are accepted but write nothing; any other action gets 400.
        String p = request.getRequestURI();
        String[] ap = p.split("/");
        int pos = 0;
        loop: for (String sp : ap) {
            String param = sp.toLowerCase().trim();
            if (pos > 1) {
                if (pos == 2) {
                    if (!param.equals("tse")) {
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        break loop;
                    }
                } else if (pos == 3) {

                    System.err.println(param);

                    if (param.equals("configure")) {
                        // The form parameter "json" is mapped by field name onto TseConfiguration,
                        // for example {"type":"swissbit","clientId":"kasse"}.
                        String json = request.getParameter("json");
                        System.err.println("json " + json);
                        TseConfiguration conf = gson.fromJson(json, TseConfiguration.class);
                        System.err.println("CONF " + conf);

                        // The type is compared ignoring case. Only the two known types replace the
                        // configuration and reconnect; any other type leaves the current
                        // configuration and device untouched, but the status is still returned.
                        if (conf.getType().equalsIgnoreCase("epson")) {
                            // The order matters: the new configuration must be in place and the
                            // old device released before connectTse, which does nothing while a
                            // device is held. Connection errors are only printed, and the returned
                            // status shows the outcome.
                            tseConfiguration = conf;
                            disconnectTse();
                            try {
                                connectTse();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (conf.getType().equalsIgnoreCase("swissbit")) {

                            tseConfiguration = conf;
                            disconnectTse();
                            try {
                                connectTse();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }

                        TseStatus tseStatus = getStatus();
                        response.setCharacterEncoding("utf-8");
                        response.setContentType("application/json");
                        response.setHeader("cache-control", "no-cache");
                        response.getWriter().println(gson.toJson(tseStatus));

                        return;

                    } else if (param.equals("setup") || param.equals("register")) {

                    } else if (param.equals("transact")) {

                        // The clientId, data and type parameters are copied into a TseTransaction.
                        // It is sent under the lock so that only one command reaches the device at
                        // a time, and the result is read back from the same object.
                        TseTransactionResult tseTransactionResult = null;

                        String clientId = request.getParameter("clientId");

                        synchronized (tseHolder) {
                            if (tseHolder[0] != null) {
                                TseTransaction tseTransaction = new TseTransaction();
                                tseTransaction.setClientId(clientId);
                                tseTransaction.setData(request.getParameter("data"));
                                tseTransaction.setType(request.getParameter("type"));

                                System.err.println("TSE TRANS " + tseTransaction);

                                tseHolder[0].sendCommand(tseTransaction);
                                tseTransactionResult = tseTransaction.getTseTransactionResult();

                                System.err.println("TSE TRANS " + tseTransactionResult);
                            }

                        }

                        response.setHeader("cache-control", "no-cache");
                        response.setCharacterEncoding("utf-8");
                        response.setContentType("application/json");

                        // Both a missing device and a command that yields no result are answered
                        // with code -3.
                        if (tseTransactionResult == null) {
                            response.getWriter().println("{\"code\": -3}");
                            response.getWriter().flush();
                            return;
                        }

                        TseResponse tseResponse = new TseResponse();

                        tseResponse.setCode(0);
                        tseResponse.setTseTimeFormat(tseTransactionResult.getTimeFormat());
                        tseResponse.setTseHashAlg(tseTransactionResult.getSignatureAlgorithm());
                        tseResponse.setTseStart(tseTransactionResult.getStartTs());
                        tseResponse.setTseStop(tseTransactionResult.getEndTs());
                        // The transaction number is turned into a string by concatenation.
                        tseResponse.setTseTransaction(tseTransactionResult.getTransactionNo() + "");
                        tseResponse.setTsePublicKey(tseTransactionResult.getPublicKey());
                        tseResponse.setTseSignature(tseTransactionResult.getSignature());
                        tseResponse.setTseSerial(tseTransactionResult.getSerialNo());

                        tseResponse.setTsePublicKey(tseTransactionResult.getPublicKey());
                        tseResponse.setTseHashAlg(tseTransactionResult.getSignatureAlgorithm());

                        // posId echoes the clientId sent with the request.
                        tseResponse.setPosId(clientId);

                        response.getWriter().println(gson.toJson(tseResponse));
                        response.getWriter().flush();

                        return;

                    } else if (param.equals("backup")) {

                        response.setHeader("cache-control", "no-cache");
                        response.setCharacterEncoding("utf-8");
                        response.setContentType("application/json");

                        // A backup lands in root/<directory>/<year>-<MM>/<DD>/. It is first
                        // written as <clientId>_<timestamp>.tar.temp and renamed to
                        // <clientId>_<timestamp>_<hex state>.tar once the device answers.
                        String clientId = request.getParameter("clientId");

                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat sdfts = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SS");
                        // Calendar months count from 0, hence the +1: MONTH 2 is written as "03",
                        // and day 7 as "07". The fields come from the default time zone.
                        String subdir1 = String.format("%d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
                        String subdir2 = String.format("%02d", c.get(Calendar.DAY_OF_MONTH));

                        // backups stay inside ${catalina.base}/../backup, beside the configuration
                        File root = new File(System.getProperty("catalina.base"), "../backup");
                        // The directory parameter is resolved under root. The canonical result
                        // must start with root's canonical path, or the request gets 400 before
                        // anything is created.
                        File dir = new File(root, request.getParameter("directory"));
                        if (!dir.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath())) {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return;
                        }
                        dir.mkdirs();
                        // The previous backup is looked up across the whole directory tree before
                        // the new subdirectories are made. Its state becomes the last state of the
                        // command; when there is none, no last state is set.
                        TarFileName last = getPreviousBackup(dir, null);
                        System.err.println("Previous tar " + last);
                        File dir1 = new File(dir, subdir1);
                        File dir2 = new File(dir1, subdir2);
                        dir2.mkdirs();

                        String fn = clientId + "_" + sdfts.format(c.getTime());
                        String n = fn + ".tar.temp";

                        File tar = new File(dir2, n);
                        // clientId is part of the file name, so a name that would resolve outside
                        // dir2 gets 400 before the device is involved.
                        if (!isDirectChild(dir2, tar)) {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return;
                        }
                        TseCmdBackupTar tseCmdBackupTar = new TseCmdBackupTar();
                        tseCmdBackupTar.setFile(tar);
                        System.err.println("Last " + last);
                        if (last != null) {
                            tseCmdBackupTar.setLastState(last.getState());
                        }

                        TseCmdBackupTarResponse tseCmdBackupTarResponse = null;
                        synchronized (tseHolder) {
                            if (tseHolder[0] != null) {

                                tseHolder[0].sendCommand(tseCmdBackupTar);
                                tseCmdBackupTarResponse = tseCmdBackupTar.getTseCmdBackupTarResponse();
                            }
                        }

                        // No device or no response gives code -3, and the temp file is deleted so
                        // that nothing unfinished stays behind.
                        if (tseCmdBackupTarResponse == null) {
                            response.getWriter().println("{\"code\": -3}");
                            response.getWriter().flush();
                            tar.delete();
                        } else {
                            // The returned state is hex-encoded into the third name field, which
                            // TarFileName decodes when the next backup looks for its predecessor.
                            String code = bytesToHex(tseCmdBackupTarResponse.getLastState());
                            System.out.println("Startcode " + code);

                            // the final name carries the start state for the next incremental backup
                            File tarF = new File(dir2, fn + "_" + code + ".tar");
                            boolean rename = tar.renameTo(tarF);
                            System.out.println("Renamed " + rename);
                            // Code 0 is sent once the device has answered; the rename outcome is
                            // only printed.
                            response.getWriter().println("{\"code\": 0}");
                            response.getWriter().flush();

                        }

                    } else {
                        // An unknown action gets 400 and ends the segment loop.
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        break loop;
                    }
                }
            }
            pos++;
        }

    }
}
