/*
 * Holds the process-wide current session id in a static field; startSession replaces it, and the
 * log builders compare their captured id against it to drop reports from an older session.
 */
package app.network.log;

import app.util.Cipher;
import app.util.DebugLog;

import kotlin.text.StringsKt;

import java.util.UUID;

public final class SessionManager {
  public static final SessionManager INSTANCE = new SessionManager();
  public static String sessionId = "";

  // new session id: first 16 chars of the ciphered random UUID
  public final void startSession() {
    String uuid = UUID.randomUUID().toString();
    sessionId = StringsKt.take(Cipher.INSTANCE.encrypt(uuid), 16);
    DebugLog.logMessage("session", SessionStartLog.INSTANCE);
  }

  public final String getSessionId() {
    return sessionId;
  }
}
