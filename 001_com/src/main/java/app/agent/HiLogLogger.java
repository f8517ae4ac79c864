/*
 * Builds a logger from a HiLogOptions bundle: tag, length limit, app id and enabled flag configure
 * the HiLogAbility, while level, extra handlers and an optional default output configure the
 * inherited logger.
 */
package app.agent;

import com.huawei.agconnect.apms.hilog.HiLogAbility;

import java.util.ArrayList;
import java.util.List;

public class HiLogLogger extends AbstractLogger {

  public final HiLogAbility hiLog;
  public LogOutput handler;

  public HiLogLogger(HiLogOptions options) {
    hiLog =
        new HiLogAbility(options.tag, options.maxLength, options.appId, options.enabled);
    settings.level = options.logLevel;
    if (options.handlers != null) {
      // Null entries in the options list are skipped, so only real handlers are added.
      for (LogHandler handler : (List<LogHandler>) options.handlers) {
        if (handler != null) {
          handlers.add(handler);
        }
      }
    }
    // A null default leaves the handler field null.
    if (options.defaultHandler != null) {
      this.handler = options.defaultHandler;
    }
  }

  public static class HiLogOptions {

    public int logLevel = 2;
    public String tag;
    public int maxLength = 4096;
    public String appId;
    public boolean enabled;
    public final List handlers = new ArrayList();
    public LogOutput defaultHandler;

  }
}
