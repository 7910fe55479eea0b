package app.network.log;

import g.b0.d.l_2;

public final class SessionStartLog extends l_2 implements g.b0.c.a {
  public static final SessionStartLog INSTANCE = new SessionStartLog();

  public SessionStartLog() {
    super(0);
  }

  @Override
  public Object b() {
    // Reads the session id each time the message is produced.
    return "api start sessionId=" + SessionManager.access$getSessionId$p(SessionManager.INSTANCE);
  }
}
