/*
 * Subclasses supply the socket and the wire protocol through four abstract hooks; this class only
 * chains them in send and wraps one command in each public session method. Each call runs
 * openSocket, enableTseAccess, transact, disableTseAccess and close in that order, with the last
 * two in finally blocks. No state is kept between calls, so one call never reuses another's
 * socket.
 */
package de.mibetix.tse.impl;

import de.mibetix.tse.AbstractTse;
import de.mibetix.tse.TseAuthenticateHostFunction;
import de.mibetix.tse.TseAuthenticateHostInput;
import de.mibetix.tse.TseAuthenticateUserForAdminFunction;
import de.mibetix.tse.TseAuthenticateUserForAdminInput;
import de.mibetix.tse.TseAuthenticateUserForTimeAdminFunction;
import de.mibetix.tse.TseAuthenticateUserForTimeAdminInput;
import de.mibetix.tse.TseDeauthenticateHostFunction;
import de.mibetix.tse.TseDeauthenticateHostInput;
import de.mibetix.tse.TseFunction;
import de.mibetix.tse.TseGetChallengeFunction;
import de.mibetix.tse.TseGetChallengeInput;
import de.mibetix.tse.TseGetChallengeResponse;
import de.mibetix.tse.TseLogOutForAdminFunction;
import de.mibetix.tse.TseLogOutForAdminInput;
import de.mibetix.tse.TseLogOutForTimeAdminFunction;
import de.mibetix.tse.TseLogOutForTimeAdminInput;
import de.mibetix.tse.TseResponse;

import java.io.IOException;
import java.net.Socket;

/**
 * The session calls of ITse for the networked TSE. Each call opens a socket of its own, enables
 * TSE access, sends its command, disables access and closes the socket, as the worker's steps do;
 * the device's answer is returned as it came, error results included.
 */
public abstract class EpsonTseConnection extends AbstractTse {

  /**
   * Called once per send, so every command gets a new socket, which send closes.
   */
  protected abstract Socket openSocket() throws IOException;

  /**
   * Writes one function and reads its reply; the concrete response type is expected to follow the
   * function's response class name.
   */
  public abstract TseResponse transact(Socket socket, TseFunction message) throws IOException;

  public abstract boolean enableTseAccess(Socket socket) throws IOException;

  public abstract void disableTseAccess(Socket socket) throws IOException;

  /**
   * The nested finally blocks keep the order fixed: if transact throws, access is still disabled
   * on the open socket, and the socket is closed afterwards, before the exception propagates.
   */
  protected TseResponse send(TseFunction function) throws IOException {
    Socket socket = openSocket();
    try {
      enableTseAccess(socket);
      try {
        return transact(socket, function);
      }
      finally {
        disableTseAccess(socket);
      }
    }
    finally {
      socket.close();
    }
  }

  /**
   * The cast relies on transact returning the class that TseGetChallengeFunction names,
   * TseGetChallengeResponse.
   */
  public TseGetChallengeResponse getChallenge(TseGetChallengeInput input) throws IOException {
    return (TseGetChallengeResponse)send(new TseGetChallengeFunction(input));
  }

  /**
   * Each of these calls returns the reply typed as plain TseResponse because its function names
   * TseResponse; callers must inspect getResult, since a wrong PIN comes back as
   * ERROR_AUTHENTICATION_FAILED, not as an exception.
   */
  public TseResponse authenticateUserForAdmin(TseAuthenticateUserForAdminInput input) throws IOException {
    return send(new TseAuthenticateUserForAdminFunction(input));
  }

  public TseResponse authenticateUserForTimeAdmin(TseAuthenticateUserForTimeAdminInput input) throws IOException {
    return send(new TseAuthenticateUserForTimeAdminFunction(input));
  }

  public TseResponse authenticateHost(TseAuthenticateHostInput input) throws IOException {
    return send(new TseAuthenticateHostFunction(input));
  }

  public TseResponse logOutUserForAdmin(TseLogOutForAdminInput input) throws IOException {
    return send(new TseLogOutForAdminFunction(input));
  }

  public TseResponse logOutUserForTimeAdmin(TseLogOutForTimeAdminInput input) throws IOException {
    return send(new TseLogOutForTimeAdminFunction(input));
  }

  public TseResponse deauthenticateHost(TseDeauthenticateHostInput input) throws IOException {
    return send(new TseDeauthenticateHostFunction(input));
  }
}
