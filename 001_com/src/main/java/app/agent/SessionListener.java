/*
 * Callback contract through which implementers are handed a Session object.
 */
package app.agent;

import com.huawei.agconnect.apms.util.Session;

public interface SessionListener {
  void onSession(Session session);
}
