/*
 * Shared Function0 that builds the session-start debug message, reading the session id from
 * SessionManager each time it is invoked.
 */
package app.network.log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SessionStartLog extends Lambda implements Function0 {
  public static final SessionStartLog INSTANCE = new SessionStartLog();

  public SessionStartLog() {
    super(0);
  }

  @Override
  public Object invoke() {
    return "api start sessionId=" + SessionManager.INSTANCE.getSessionId();
  }
}
