package dev.ivo.aigateway;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SharedMemory;

/**
 * Local AIDL bridge for bound clients on the same device.
 *
 * <p>Callers need {@code dev.ivo.aigateway.permission.USE_GATEWAY}.
 */
public interface IGatewayService extends IInterface {
  /** Returns the local gateway catalog as JSON. */
  String listModels() throws RemoteException;

  /**
   * Runs one generation through the local gateway.
   *
   * @param canvasW requested canvas width in pixels
   * @param canvasH requested canvas height in pixels
   */
  String run(String prompt, SharedMemory optionalCanvasRgba8, int canvasW, int canvasH)
      throws RemoteException;

  /** Local IPC default implementation. */
  class Default implements IGatewayService {
    @Override public String listModels() {
      return null;
    }

    @Override public String run(
        String prompt, SharedMemory optionalCanvasRgba8, int canvasW, int canvasH) {
      return null;
    }

    /** Local default binder implementation. */
    @Override public IBinder asBinder() {
      return null;
    }
  }

  /** Binder stub for {@link IGatewayService}. */
  abstract class Stub extends Binder implements IGatewayService {
    /** Constructs the binder local object. */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Casts an {@link IBinder} to an {@link IGatewayService} interface,
     * generating a proxy if needed.
     */
    public static IGatewayService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A non-null local interface means the caller is in this process, so the stub is returned
      // as-is and calls skip parceling.
      if (iin != null && iin instanceof IGatewayService) {
        return (IGatewayService) iin;
      }
      return new Proxy(obj);
    }

    /** Retrieves this local object as a binder interface. */
    @Override public IBinder asBinder() {
      return this;
    }

    @Override public boolean onTransact(
        int code,
        Parcel data,
        Parcel reply,
        int flags)
        throws RemoteException {
      String descriptor = DESCRIPTOR;
      // Only app-defined call codes carry the interface token, so system codes such as
      // INTERFACE_TRANSACTION are answered without enforceInterface.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code) {
        case INTERFACE_TRANSACTION: {
          // INTERFACE_TRANSACTION replies with the bare descriptor and no exception header, which
          // is what the binder framework reads back.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_listModels: {
          String result = this.listModels();
          reply.writeNoException();
          reply.writeString(result);
          return true;
        }
        case TRANSACTION_run: {
          // Reads must follow the Proxy's write order exactly: prompt, presence flag plus
          // SharedMemory, width, height. Any reordering misreads every later field.
          String _arg0;
          _arg0 = data.readString();
          android.os.SharedMemory _arg1;
          _arg1 = _Parcel.readTypedObject(data, android.os.SharedMemory.CREATOR);
          int _arg2;
          _arg2 = data.readInt();
          int _arg3;
          _arg3 = data.readInt();
          String result = this.run(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeString(result);
          return true;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    private static class Proxy implements IGatewayService {
      private IBinder mRemote;

      /** Constructs a proxy for the remote implementation. */
      Proxy(IBinder remote) {
        mRemote = remote;
      }

      /** Retrieves the remote object as a binder interface. */
      @Override public IBinder asBinder() {
        return mRemote;
      }

      /** Returns the descriptor of the interface implemented by the proxy. */
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override public String listModels() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_listModels, data, reply, 0);
          reply.readException();
          result = reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override public String run(
          String prompt,
          SharedMemory optionalCanvasRgba8,
          int canvasW,
          int canvasH)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;
        try {
          // The token must be written first, because the stub's enforceInterface reads it before
          // anything else.
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(prompt);
          _Parcel.writeTypedObject(data, optionalCanvasRgba8, 0);
          data.writeInt(canvasW);
          data.writeInt(canvasH);
          mRemote.transact(Stub.TRANSACTION_run, data, reply, 0);
          // This rethrows an exception recorded by the remote side before the result string is
          // read.
          reply.readException();
          result = reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }
    }
    /**
     * These codes are the wire contract. Inserting or reordering methods shifts them and breaks
     * clients built against the old numbering.
     */
    static final int TRANSACTION_listModels = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_run = (IBinder.FIRST_CALL_TRANSACTION + 1);
  }
  /** System name of the local AIDL interface. */
  static final String DESCRIPTOR = "dev.ivo.aigateway.IGatewayService";

  /**
   * Helper class used to parcel complex objects.
   */
  class _Parcel {
    private static <T extends Parcelable> void writeTypedObject(
        Parcel parcel, T value, int parcelableFlags) {
      // A leading int flag (1 present, 0 absent) lets a null canvas travel and come back as null.
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }

    private static <T> T readTypedObject(
        Parcel parcel, Parcelable.Creator<T> creator) {
      if (parcel.readInt() != 0) {
        return creator.createFromParcel(parcel);
      } else {
        return null;
      }
    }
  }
}
