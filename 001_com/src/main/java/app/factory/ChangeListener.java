/*
 * Declares three callbacks: an item was added, the list changed, an item was removed.
 */
package app.factory;

import nk.l_2;

public interface ChangeListener {

  void onAdd(uk.c_2 bindingList, l_2 item);

  void onChange(uk.c_2 bindingList, uk.c_2 oldList, kl.d_2 ch);

  void onRemove(uk.c_2 bindingList, l_2 item);

}
