package stub.tse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Stand-in for the signing core that both TSE stand-ins share: an EC key made at start, a
 * signature counter, transaction numbers and the signed log, exported as TAR. Not a certified TSE.
 */
public class SignedLog {

	public static final String ALGORITHM = "ecdsa-plain-SHA384";

	public static final long CAPACITY = 20000000L;

	private final KeyPair keys;

	private long signatureCounter = 0;

	private long transactionNumber = 0;

	private final List<Entry> entries = new ArrayList<>();

	public static class Entry {
		public final long signatureCounter;
		public final long transactionNumber;
		public final long logTime;
		public final String clientId;
		public final String operation;
		public final byte[] message;
		public final byte[] signature;

		Entry(long signatureCounter, long transactionNumber, long logTime, String clientId, String operation,
				byte[] message, byte[] signature) {
			this.signatureCounter = signatureCounter;
			this.transactionNumber = transactionNumber;
			this.logTime = logTime;
			this.clientId = clientId;
			this.operation = operation;
			this.message = message;
			this.signature = signature;
		}
	}

	public SignedLog() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp384r1"));
			this.keys = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] publicKey() {
		return keys.getPublic().getEncoded();
	}

	public byte[] serialNumber() {
		try {
			return MessageDigest.getInstance("SHA-256").digest(publicKey());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized long remainingSignatures() {
		return CAPACITY - signatureCounter;
	}

	public synchronized long nextTransactionNumber() {
		return ++transactionNumber;
	}

	/**
	 * Signs one log message (logTime in seconds) and appends it to the log.
	 */
	public synchronized Entry sign(String clientId, long transactionNumber, String operation, long logTime, String type,
			byte[] data) {
		long counter = signatureCounter + 1;
		String text = operation + ";" + clientId + ";" + transactionNumber + ";" + counter + ";" + logTime + ";" + type
				+ ";" + Base64.getEncoder().encodeToString(data);
		byte[] message = text.getBytes(StandardCharsets.UTF_8);
		try {
			Signature signer = Signature.getInstance("SHA384withECDSAinP1363Format");
			signer.initSign(keys.getPrivate());
			signer.update(message);
			Entry entry = new Entry(counter, transactionNumber, logTime, clientId, operation, message, signer.sign());
			signatureCounter = counter;
			entries.add(entry);
			return entry;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized List<Entry> select(Predicate<Entry> filter) {
		List<Entry> selected = new ArrayList<>();
		for (Entry entry : entries) {
			if (filter.test(entry)) {
				selected.add(entry);
			}
		}
		return selected;
	}

	/**
	 * One TAR member per log message: the signed message, a line break and its Base64 signature.
	 */
	public static byte[] tar(List<Entry> selected) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
			for (Entry entry : selected) {
				byte[] content = (new String(entry.message, StandardCharsets.UTF_8) + "\n"
						+ Base64.getEncoder().encodeToString(entry.signature)).getBytes(StandardCharsets.UTF_8);
				TarArchiveEntry member = new TarArchiveEntry("Unixt_" + entry.logTime + "_Sig-" + entry.signatureCounter
						+ "_Log-Tra_No-" + entry.transactionNumber + "_" + entry.operation + "_Client-" + entry.clientId + ".log");
				member.setSize(content.length);
				member.setModTime(entry.logTime * 1000L);
				tar.putArchiveEntry(member);
				tar.write(content);
				tar.closeArchiveEntry();
			}
		}
		return bytes.toByteArray();
	}

	public synchronized void reset() {
		entries.clear();
		signatureCounter = 0;
		transactionNumber = 0;
	}
}
