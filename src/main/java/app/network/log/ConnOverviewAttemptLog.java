package app.network.log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Message for recordAttempt, built in invoke() from the kept attempt value.
 */
public final class ConnOverviewAttemptLog extends Lambda implements Function0 {
  public final int attempt;

  public ConnOverviewAttemptLog(int attempt) {
    super(0);
    this.attempt = attempt;
  }

  @Override
  public Object invoke() {
    return "log connection overview " + "a=" + this.attempt;
  }
}
