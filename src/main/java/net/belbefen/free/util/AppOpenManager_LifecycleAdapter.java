/*
 * Passes the process lifecycle's ON_START event to AppOpenManager.onStart and ignores other
 * events. When a MethodCallsLogger is given, onStart runs only if the logger approves the call.
 */
package net.belbefen.free.util;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
   final AppOpenManager owner;

   AppOpenManager_LifecycleAdapter(AppOpenManager owner) {
      this.owner = owner;
   }

   @Override
   public final void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
      boolean hasLogger = logger != null;
      if (!onAny) {
         if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
               owner.onStart();
            }
         }
      }
   }
}
