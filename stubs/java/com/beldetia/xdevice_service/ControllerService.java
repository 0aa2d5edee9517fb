// Plain stand-in for the controller service app (com.beldetia.xdevice_service), not the real service: it only records what clients send and hands host- or test-supplied packets to the registered listeners.
package com.beldetia.xdevice_service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.beldetia.vr.vrcore.controller.api.ControllerEventPacket2;
import com.beldetia.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.beldetia.vr.vrcore.controller.api.IControllerListener;
import com.beldetia.vr.vrcore.controller.api.IControllerService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ControllerService extends Service {
  private static final class Registration {
    final String packageName;
    final IControllerListener listener;

    Registration(String packageName, IControllerListener listener) {
      this.packageName = packageName;
      this.listener = listener;
    }
  }

  private final Map<Integer, Registration> listeners = new HashMap<>();
  private final Map<Integer, int[]> lastMessages = new HashMap<>();
  private volatile int initializedWith = -1;

  private final IControllerService.Stub binder = new IControllerService.Stub() {
    @Override
    public int initialize(int version) {
      initializedWith = version;
      return 0;
    }

    @Override
    public boolean registerListener(int handle, String packageName, IControllerListener listener) {
      if (listener == null) {
        return false;
      }
      synchronized (listeners) {
        listeners.put(handle, new Registration(packageName, listener));
      }
      return true;
    }

    @Override
    public boolean unregisterListener(String packageName) {
      boolean removed = false;
      synchronized (listeners) {
        for (Iterator<Registration> it = listeners.values().iterator(); it.hasNext(); ) {
          Registration r = it.next();
          if (r.packageName == null ? packageName == null : r.packageName.equals(packageName)) {
            it.remove();
            removed = true;
          }
        }
      }
      return removed;
    }

    @Override
    public int sendMessage(int handle, int msg, int wParam, int lParam) {
      synchronized (listeners) {
        lastMessages.put(handle, new int[] {msg, wParam, lParam});
        return listeners.containsKey(handle) ? 0 : -1;
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /** The listener registered for handle, or null. */
  public IControllerListener getListener(int handle) {
    synchronized (listeners) {
      Registration r = listeners.get(handle);
      return r == null ? null : r.listener;
    }
  }

  /** The last {msg, wParam, lParam} sent for handle, or null. */
  public int[] getLastMessage(int handle) {
    synchronized (listeners) {
      int[] m = lastMessages.get(handle);
      return m == null ? null : m.clone();
    }
  }

  /** The value passed to initialize, or -1 if it was never called. */
  public int getInitializedWith() {
    return initializedWith;
  }

  /** Hands packet to the listener of handle; false when none is registered. */
  public boolean deliver(int handle, ControllerEventPacket2 packet) throws RemoteException {
    IControllerListener l = getListener(handle);
    if (l == null) {
      return false;
    }
    l.onControllerEventPacket2(packet);
    return true;
  }

  public boolean deliverStateChanged(int handle, int state) throws RemoteException {
    IControllerListener l = getListener(handle);
    if (l == null) {
      return false;
    }
    l.onControllerStateChanged(handle, state);
    return true;
  }

  public boolean deliverRecentered(int handle, ControllerOrientationEvent event) throws RemoteException {
    IControllerListener l = getListener(handle);
    if (l == null) {
      return false;
    }
    l.onControllerRecentered(event);
    return true;
  }
}
