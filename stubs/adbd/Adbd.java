/*
 * Stand-in for the phone's Wireless debugging daemon (adbd), the device service the app's
 * phantom-process fix (data/PhantomFix.kt) talks to. Written from the wire format the app speaks
 * (data/AdbWire.kt, data/Spake2.kt); it answers only what the app sends.
 *
 *     java -cp conscrypt-openjdk-uber.jar stubs/adbd/Adbd.java STATE [CODE]
 *
 * Listens on 127.0.0.1, on two free ports:
 *   pairing  TLS 1.3, then SPAKE2 over Ed25519 keyed by the six-digit code followed by the TLS
 *            exporter value ("adb-label\0", 64 bytes), then PEER_INFO both ways in AES-128-GCM
 *            (HKDF-SHA256 key). A client whose PEER_INFO does not decrypt (a wrong code) is hung up
 *            on; the RSA key of one that pairs is kept.
 *   connect  CNXN answered by STLS, TLS 1.3 with the client's certificate, then CNXN for a paired
 *            key (AUTH for any other), then "exec:" streams. Their commands (separated by ";") run
 *            against the settings kept in STATE, a properties file: settings get/put,
 *            device_config get/put/set_sync_disabled_for_tests, echo.
 * Prints "PAIRING_PORT CONNECT_PORT CODE" as its first line; the code is random unless given, as
 * the phone shows a new one in its pairing dialog. Stops when its standard input closes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.conscrypt.Conscrypt;

public class Adbd {
    static final SecureRandom RANDOM = new SecureRandom();
    static final String[] TLS13 = {"TLSv1.3"};
    /** Moduli of the RSA keys that paired. */
    static final Set<BigInteger> PAIRED = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Adbd.java STATE [CODE]");
            System.exit(2);
        }
        Store store = new Store(new File(args[0]));
        String code = args.length > 1 ? args[1] : String.format("%06d", RANDOM.nextInt(1_000_000));
        SSLContext tls = tlsContext();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        SSLServerSocket pairing = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 8, loopback);
        pairing.setEnabledProtocols(TLS13);
        ServerSocket connect = new ServerSocket(0, 8, loopback);
        System.out.println(pairing.getLocalPort() + " " + connect.getLocalPort() + " " + code);
        System.out.flush();
        serve(pairing, s -> pair((SSLSocket) s, code));
        serve(connect, s -> session(s, tls, store));
        while (System.in.read() >= 0) { }
        System.exit(0);
    }

    interface Handler { void handle(Socket s) throws Exception; }

    static void serve(ServerSocket server, Handler handler) {
        Thread t = new Thread(() -> {
            while (true) {
                Socket s;
                try { s = server.accept(); } catch (IOException e) { return; }
                Thread c = new Thread(() -> {
                    try (s) { handler.handle(s); } catch (Exception e) { System.err.println("adbd: " + e); }
                });
                c.setDaemon(true);
                c.start();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Conscrypt TLS with a self-signed RSA certificate made by the JDK's keytool; any client certificate is let in. */
    static SSLContext tlsContext() throws Exception {
        File ks = File.createTempFile("adbd", ".p12");
        ks.delete();
        ks.deleteOnExit();
        char[] pass = "standin".toCharArray();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "adbd", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=adbd stand-in",
                "-validity", "3650", "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ctx = SSLContext.getInstance("TLSv1.3", Conscrypt.newProvider());
        ctx.init(kmf.getKeyManagers(), new TrustManager[] {anyClient}, null);
        return ctx;
    }

    // --- pairing -----------------------------------------------------------------------------

    static final byte SPAKE2_MSG = 0, PEER_INFO = 1;
    static final int PEER_INFO_SIZE = 8192;

    static void pair(SSLSocket s, String code) throws Exception {
        s.startHandshake();
        byte[] exported = Conscrypt.exportKeyingMaterial(s, "adb-label\0", null, 64);
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        byte[] password = concat(code.getBytes(StandardCharsets.US_ASCII), exported);
        Spake2 bob = new Spake2(password);
        byte[] theirs = readPacket(in, SPAKE2_MSG);
        writePacket(out, SPAKE2_MSG, bob.message);
        byte[] key = hkdf(bob.finish(theirs), "adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.US_ASCII), 16);
        byte[] peer;
        try {
            peer = gcm(Cipher.DECRYPT_MODE, key, 0, readPacket(in, PEER_INFO));
        } catch (GeneralSecurityException e) {
            System.err.println("adbd: pairing refused (wrong code)");
            return;
        }
        // Type 0: "<adb RSA public key, base64> <name>", NUL-padded.
        if (peer[0] == 0) {
            int end = 1;
            while (end < peer.length && peer[end] != 0) end++;
            String text = new String(peer, 1, end - 1, StandardCharsets.UTF_8);
            // Paired keys are held only in this process's memory, so every key must pair again
            // after a restart, unlike a phone's adbd, which keeps paired keys across reboots.
            PAIRED.add(modulusOf(Base64.getDecoder().decode(text.split(" ", 2)[0])));
            System.err.println("adbd: paired " + (text.contains(" ") ? text.substring(text.indexOf(' ') + 1) : ""));
        }
        byte[] mine = new byte[PEER_INFO_SIZE];
        mine[0] = 2; // device GUID
        byte[] guid = ("adb-standin-" + s.getLocalPort()).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(guid, 0, mine, 1, guid.length);
        writePacket(out, PEER_INFO, gcm(Cipher.ENCRYPT_MODE, key, 0, mine));
    }

    /** The modulus in adb's key blob: word count, n0inv, then the modulus, little-endian. */
    static BigInteger modulusOf(byte[] blob) {
        ByteBuffer b = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt(0);
        byte[] n = Arrays.copyOfRange(blob, 8, 8 + 4 * words);
        return le(n);
    }

    static byte[] readPacket(DataInputStream in, byte type) throws IOException {
        int version = in.readUnsignedByte(), t = in.readUnsignedByte(), len = in.readInt();
        if (version != 1 || t != type || len <= 0 || len > 16384) throw new IOException("bad pairing packet " + version + "/" + t + "/" + len);
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    static void writePacket(OutputStream out, byte type, byte[] payload) throws IOException {
        out.write(ByteBuffer.allocate(6).put((byte) 1).put(type).putInt(payload.length).array());
        out.write(payload);
        out.flush();
    }

    static byte[] gcm(int mode, byte[] key, long seq, byte[] data) throws GeneralSecurityException {
        byte[] nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(seq).array();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return c.doFinal(data);
    }

    /** HKDF-SHA256 (RFC 5869), zero salt. */
    static byte[] hkdf(byte[] ikm, byte[] info, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        ByteArrayOutputStream okm = new ByteArrayOutputStream();
        byte[] block = new byte[0];
        for (int i = 1; okm.size() < length; i++) {
            mac.update(block);
            mac.update(info);
            mac.update((byte) i);
            block = mac.doFinal();
            okm.write(block, 0, block.length);
        }
        return Arrays.copyOf(okm.toByteArray(), length);
    }

    /**
     * The server ("Bob") side of SPAKE2 over the Ed25519 group, in extended coordinates. The
     * password scalar is SHA-512(password) read little-endian, reduced mod L and lifted by a
     * multiple of L to a multiple of 8; the key is SHA-512 over the length-prefixed names,
     * messages, shared point and password hash.
     */
    static final class Spake2 {
        static final BigInteger P = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19));
        static final BigInteger L = BigInteger.TWO.pow(252).add(new BigInteger("27742317777372353535851937790883648493"));
        static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
        static final BigInteger D2 = D.shiftLeft(1).mod(P);
        static final BigInteger SQRT_M1 = BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
        static final Pt ZERO = new Pt(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO);
        /** The base point: y = 4/5, x even. */
        static final Pt BASE = decode(encodeY(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P)));
        static final Pt M = decode(hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"));
        static final Pt N = decode(hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"));
        static final byte[] CLIENT = "adb pair client\0".getBytes(StandardCharsets.US_ASCII);
        static final byte[] SERVER = "adb pair server\0".getBytes(StandardCharsets.US_ASCII);

        record Pt(BigInteger x, BigInteger y, BigInteger z, BigInteger t) { }

        final byte[] passwordHash;
        final BigInteger w, secret;
        final byte[] message;

        Spake2(byte[] password) throws GeneralSecurityException {
            passwordHash = MessageDigest.getInstance("SHA-512").digest(password);
            BigInteger v = le(passwordHash).mod(L);
            while (v.and(BigInteger.valueOf(7)).signum() != 0) v = v.add(L);
            w = v;
            byte[] r = new byte[64];
            RANDOM.nextBytes(r);
            secret = le(r).mod(L).shiftLeft(3);
            message = encode(add(mul(BASE, secret), mul(N, w)));
        }

        byte[] finish(byte[] clientMessage) throws GeneralSecurityException {
            Pt theirs = clientMessage.length == 32 ? decode(clientMessage) : null;
            if (theirs == null) throw new GeneralSecurityException("the client's SPAKE2 message is not a point");
            Pt unmasked = add(theirs, neg(mul(M, w)));
            byte[] shared = encode(mul(unmasked, secret));
            MessageDigest h = MessageDigest.getInstance("SHA-512");
            for (byte[] part : new byte[][] {CLIENT, SERVER, clientMessage, message, shared, passwordHash}) {
                h.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(part.length).array());
                h.update(part);
            }
            return h.digest();
        }

        static Pt add(Pt p, Pt q) {
            BigInteger a = p.y.subtract(p.x).multiply(q.y.subtract(q.x)).mod(P);
            BigInteger b = p.y.add(p.x).multiply(q.y.add(q.x)).mod(P);
            BigInteger c = p.t.multiply(D2).multiply(q.t).mod(P);
            BigInteger d = p.z.shiftLeft(1).multiply(q.z).mod(P);
            BigInteger e = b.subtract(a), f = d.subtract(c), g = d.add(c), h = b.add(a);
            return new Pt(e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P));
        }

        static Pt neg(Pt p) { return new Pt(p.x.negate().mod(P), p.y, p.z, p.t.negate().mod(P)); }

        static Pt mul(Pt p, BigInteger k) {
            Pt r = ZERO;
            for (int i = k.bitLength() - 1; i >= 0; i--) {
                r = add(r, r);
                if (k.testBit(i)) r = add(r, p);
            }
            return r;
        }

        static byte[] encode(Pt p) {
            BigInteger zi = p.z.modInverse(P);
            byte[] out = encodeY(p.y.multiply(zi).mod(P));
            if (p.x.multiply(zi).mod(P).testBit(0)) out[31] |= (byte) 0x80;
            return out;
        }

        static byte[] encodeY(BigInteger y) {
            byte[] be = y.toByteArray();
            byte[] out = new byte[32];
            for (int i = 0; i < Math.min(32, be.length); i++) out[i] = be[be.length - 1 - i];
            return out;
        }

        /** null unless the 32 bytes are a canonical encoding of a curve point. */
        static Pt decode(byte[] b) {
            boolean odd = (b[31] & 0x80) != 0;
            byte[] yb = b.clone();
            yb[31] &= 0x7f;
            BigInteger y = le(yb);
            if (y.compareTo(P) >= 0) return null;
            BigInteger yy = y.multiply(y).mod(P);
            BigInteger u = yy.subtract(BigInteger.ONE).mod(P);
            BigInteger v = D.multiply(yy).add(BigInteger.ONE).mod(P);
            BigInteger x = u.multiply(v.modInverse(P)).mod(P).modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
            BigInteger vxx = v.multiply(x).multiply(x).mod(P);
            if (!vxx.equals(u)) {
                if (!vxx.equals(u.negate().mod(P))) return null;
                x = x.multiply(SQRT_M1).mod(P);
            }
            if (x.signum() == 0 && odd) return null;
            if (x.testBit(0) != odd) x = P.subtract(x);
            return new Pt(x, y, BigInteger.ONE, x.multiply(y).mod(P));
        }

        static byte[] hex(String s) {
            byte[] b = new byte[s.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            return b;
        }
    }

    static BigInteger le(byte[] b) {
        byte[] be = new byte[b.length];
        for (int i = 0; i < b.length; i++) be[i] = b[b.length - 1 - i];
        return new BigInteger(1, be);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    // --- adb connection ----------------------------------------------------------------------

    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257, STLS = 0x534c5453;
    static final int VERSION = 0x01000001, STLS_VERSION = 0x01000000, MAX_DATA = 256 * 1024;

    record Msg(int cmd, int arg0, int arg1, byte[] data) { }

    static void session(Socket raw, SSLContext tls, Store store) throws Exception {
        DataInputStream plain = new DataInputStream(raw.getInputStream());
        if (readMsg(plain).cmd != CNXN) return;
        writeMsg(raw.getOutputStream(), STLS, STLS_VERSION, 0, new byte[0]);
        if (readMsg(plain).cmd != STLS) return;
        SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(raw, "127.0.0.1", raw.getPort(), true);
        s.setUseClientMode(false);
        s.setNeedClientAuth(true);
        s.setEnabledProtocols(TLS13);
        s.startHandshake();
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        BigInteger client = ((RSAPublicKey) s.getSession().getPeerCertificates()[0].getPublicKey()).getModulus();
        if (!PAIRED.contains(client)) {
            byte[] token = new byte[20];
            RANDOM.nextBytes(token);
            writeMsg(out, AUTH, 1, 0, token);
            return;
        }
        // The banner is fixed and lists only a product name and model; a phone's adbd also reports
        // its device name and a features= list, so a client that checks features finds none here.
        writeMsg(out, CNXN, VERSION, MAX_DATA, "device::ro.product.name=standin;ro.product.model=adbd stand-in;\0".getBytes(StandardCharsets.UTF_8));
        int nextId = 1;
        while (true) {
            Msg m;
            try { m = readMsg(in); } catch (IOException e) { return; }
            if (m.cmd != OPEN) continue; // OKAY and CLSE of finished streams
            String dest = new String(m.data, StandardCharsets.UTF_8).replace("\0", "");
            int theirs = m.arg0, mine = nextId++;
            // Only exec: streams are served; shell:, sync: and the other services a phone's adbd
            // opens are closed at once here.
            if (!dest.startsWith("exec:")) {
                writeMsg(out, CLSE, 0, theirs, new byte[0]);
                continue;
            }
            writeMsg(out, OKAY, mine, theirs, new byte[0]);
            byte[] result = store.run(dest.substring(5)).getBytes(StandardCharsets.UTF_8);
            for (int at = 0; at < result.length; at += MAX_DATA) {
                writeMsg(out, WRTE, mine, theirs, Arrays.copyOfRange(result, at, Math.min(result.length, at + MAX_DATA)));
                while (readMsg(in).cmd != OKAY) { }
            }
            writeMsg(out, CLSE, mine, theirs, new byte[0]);
        }
    }

    static Msg readMsg(DataInputStream in) throws IOException {
        byte[] h = new byte[24];
        in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        int cmd = b.getInt(), arg0 = b.getInt(), arg1 = b.getInt(), len = b.getInt();
        b.getInt(); // checksum
        if (b.getInt() != ~cmd) throw new IOException("bad adb message magic");
        if (len < 0 || len > 1024 * 1024) throw new IOException("bad adb message length " + len);
        byte[] data = new byte[len];
        in.readFully(data);
        return new Msg(cmd, arg0, arg1, data);
    }

    static void writeMsg(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd).array());
        out.write(data);
        out.flush();
    }

    // --- the phone's settings ----------------------------------------------------------------

    /**
     * settings (namespaces global, secure, system) and device_config values, kept in a properties
     * file as "settings.NS.KEY" and "device_config.NS.KEY"; a fresh file starts from a phone's
     * defaults (phantom-process limit 32, Wireless debugging on).
     */
    static final class Store {
        final File file;
        final Properties values = new Properties();

        Store(File file) throws IOException {
            this.file = file;
            if (file.isFile()) {
                try (FileInputStream in = new FileInputStream(file)) { values.load(in); }
            } else {
                values.setProperty("settings.global.adb_wifi_enabled", "1");
                values.setProperty("settings.global.development_settings_enabled", "1");
                values.setProperty("device_config.activity_manager.max_phantom_processes", "32");
                save();
            }
        }

        synchronized String run(String script) throws IOException {
            StringBuilder out = new StringBuilder();
            for (String command : script.split("[;\n]")) {
                // Words are split on whitespace with no quoting, so a quoted value that contains
                // spaces becomes several words and fails the length checks, unlike in a phone's
                // shell.
                String[] w = command.trim().split("\\s+");
                switch (w[0]) {
                    case "" -> { }
                    case "echo" -> out.append(String.join(" ", Arrays.copyOfRange(w, 1, w.length))).append('\n');
                    case "settings" -> settings(w, out);
                    case "device_config" -> deviceConfig(w, out);
                    // Only echo, settings and device_config are recognised; any other command
                    // prints this not-found line, where a phone's shell would actually run it.
                    default -> out.append("/system/bin/sh: ").append(w[0]).append(": inaccessible or not found\n");
                }
            }
            save();
            return out.toString();
        }

        void settings(String[] w, StringBuilder out) {
            // A --user option before the namespace is not accepted here and produces the usage
            // line, while the phone's settings command accepts it.
            boolean known = w.length > 3 && Set.of("global", "secure", "system").contains(w[2]);
            if (known && w[1].equals("get") && w.length == 4) {
                out.append(values.getProperty("settings." + w[2] + "." + w[3], "null")).append('\n');
            } else if (known && w[1].equals("put") && w.length == 5) {
                values.setProperty("settings." + w[2] + "." + w[3], w[4]);
            } else {
                out.append("usage: settings get|put NAMESPACE KEY [VALUE]\n");
            }
        }

        void deviceConfig(String[] w, StringBuilder out) {
            if (w.length == 4 && w[1].equals("get")) {
                out.append(values.getProperty("device_config." + w[2] + "." + w[3], "null")).append('\n');
            } else if (w.length == 5 && w[1].equals("put")) {
                values.setProperty("device_config." + w[2] + "." + w[3], w[4]);
            } else if (w.length == 3 && w[1].equals("set_sync_disabled_for_tests")
                    && Set.of("none", "persistent", "until_reboot").contains(w[2])) {
                values.setProperty("device_config.sync_disabled_for_tests", w[2]);
            } else {
                out.append("usage: device_config get|put NAMESPACE KEY [VALUE] | set_sync_disabled_for_tests MODE\n");
            }
        }

        void save() throws IOException {
            try (FileOutputStream o = new FileOutputStream(file)) { values.store(o, "adbd stand-in settings"); }
        }
    }
}
