package de.mibetix.tse;

import java.io.IOException;
import java.util.Date;

/**
 * Contract for a socket connection to a Tse. The getters return values held on this side, so they
 * reflect the last connect() rather than the device's live state.
 */
public interface ITse {

	/**
	 * <p>
	 * Diese Funktion baut einen Socket als Verbindung auf. Fuehrt eine
	 * Initialisierung und einen Test des Zertifikates durch.
	 * </p>
	 *
	 * @throws IOException
	 */
	public void connect() throws IOException;

	/**
	 * <p>
	 * Diese Funktion schliesst den Socket.
	 * </p>
	 *
	 */
	public void close();

	/**
	 * <p>
	 * Diese Funktion schickt einen Befehl an die Tcp, Socket muss verbunden
	 * sein.
	 * </p>
	 *
	 * @param command
	 *            zu uebertragener Befehl
	 */
	public void sendCommand(Object command);

	/**
	 * <p>
	 * Diese Funktion prueft, ob eine Verbindung zum Tcp hergestellt ist.
	 * </p>
	 *
	 * @return true - Tcp verbunden, false - Tcp nicht verbunden
	 */
	public boolean isConnected();

	/**
	 * <p>
	 * Diese Funktion prueft, ob die Tcp initialisiert ist.
	 * </p>
	 *
	 * @return true - Tse initialisiert, false - Tse nicht initialisiert
	 */
	public boolean isInitialized();

	/**
	 * <p>
	 * Diese Funktion ist ein lokaler Getter fuer die Signaturart.
	 * </p>
	 *
	 * @return Signaturart
	 */
	public String getSignatureAlgorithm();

	/**
	 * <p>
	 * Diese Funktion ist ein lokaler Getter fuer die Revison der Tse.
	 * </p>
	 *
	 * @return Tse Revision
	 */
	public String getVersion();

	/**
	 * <p>
	 * Diese Funktion ist ein lokaler Getter fuer das Zeitformat.
	 * </p>
	 *
	 * @return Timeformat
	 */
	public String getTimeFormat();

	/**
	 * <p>
	 * Diese Funktion ist ein lokaler Getter fuer die Zertifakatsgueltigkeit.
	 * </p>
	 *
	 * @return Ablaufdatum Zertifikat
	 */
	public Date getCertificateExpirationDate();

	/**
	 * <p>
	 * Diese Funktion ist ein lokaler Getter fuer die verbleibenden Signaturen.
	 * </p>
	 *
	 * @return verbleibene Signaturen
	 */
	public Long getRemainingSignatures();

	/**
	 * <p>
	 * Diese Funktion ist ein lokaler Getter fuer die Seriennummer des
	 * Zertifikats.
	 * </p>
	 *
	 * @return Seriennummer
	 */
	public String getSerialNumber();

	/**
	 * <p>
	 * Diese Funktion ist ein lokaler Getter fuer den Public Key des
	 * Zertifikates.
	 * </p>
	 *
	 * @return Public Key
	 */
	public String getPublicKey();

	/**
	 * Like connect(), this surfaces transport failures as IOException.
	 */
	public void testConnection() throws IOException;

	/**
	 * Each call takes its own input type, so an admin input cannot be passed where a time admin or
	 * host input is expected without a compile error.
	 */
	public TseGetChallengeResponse getChallenge(TseGetChallengeInput input)
			throws IOException;

	/**
	 * Opening and closing a session are separate calls, each with its own input type; log out with
	 * the method that matches the role that was authenticated.
	 */
	public TseResponse authenticateUserForAdmin(
			TseAuthenticateUserForAdminInput input) throws IOException;

	public TseResponse authenticateUserForTimeAdmin(
			TseAuthenticateUserForTimeAdminInput input) throws IOException;

	public TseResponse authenticateHost(TseAuthenticateHostInput input)
			throws IOException;

	public TseResponse logOutUserForAdmin(TseLogOutForAdminInput input)
			throws IOException;

	public TseResponse logOutUserForTimeAdmin(TseLogOutForTimeAdminInput input)
			throws IOException;

	public TseResponse deauthenticateHost(TseDeauthenticateHostInput input)
			throws IOException;

}
