/*
 * Defines the binder interface to the download service and how calls cross processes. Stub runs in
 * the service and unpacks each incoming transaction onto the three abstract methods. Proxy runs in
 * a client and packs each call into a Parcel sent through the remote IBinder. Both sides use the
 * same descriptor string as the interface token and the same three transaction codes, so the order
 * of writes in Proxy must match the reads in onTransact. asInterface returns the local object when
 * the binder lives in the caller's process and wraps it in a Proxy otherwise.
 */
package jp.co.brinevik.xplayer1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * <p>ダウンロードサービスとのインターフェース
 */
public interface IDownloadService extends IInterface {

    /**
     * Across processes the list travels through Parcel.writeList and readArrayList, so its
     * elements must be types a Parcel can write.
     */
    @SuppressWarnings("rawtypes")
    public List getDownloads() throws RemoteException;
    public void registerCallback(IDownloadServiceCallback callback) throws RemoteException;
    public void unregisterCallback(IDownloadServiceCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IDownloadService {

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface finds it for
            // callers in the same process.
            attachInterface(this, "jp.co.brinevik.xplayer1.IDownloadService");
        }

        public static IDownloadService asInterface(IBinder obj) {
            // A null binder gives a null interface.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("jp.co.brinevik.xplayer1.IDownloadService");
            if (iin != null && iin instanceof IDownloadService) {
                return (IDownloadService) iin;
            } else {
                return new IDownloadService.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION answers a descriptor query. Each method code first checks the
            // token that Proxy wrote, and enforceInterface throws SecurityException on a mismatch.
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString("jp.co.brinevik.xplayer1.IDownloadService");
                return true;
            case TRANSACTION_getDownloads:
                data.enforceInterface("jp.co.brinevik.xplayer1.IDownloadService");

                List _result = getDownloads();
                // writeNoException comes before the result, matching Proxy's readException
                // followed by readArrayList.
                reply.writeNoException();
                reply.writeList(_result);
                return true;
            case TRANSACTION_registerCallback:
                data.enforceInterface("jp.co.brinevik.xplayer1.IDownloadService");
                // Turns the strong binder from the parcel into a callback through the callback
                // interface's DownloadServiceStub.asInterface before passing it on.
                registerCallback(IDownloadServiceCallback.DownloadServiceStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_unregisterCallback:
                data.enforceInterface("jp.co.brinevik.xplayer1.IDownloadService");
                unregisterCallback(IDownloadServiceCallback.DownloadServiceStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            default:
                // Any other code goes to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements IDownloadService {

            /**
             * Fallback that Proxy uses when transact returns false. It stays null unless assigned
             * and is read through getDefaultImpl.
             */
            public static IDownloadService sDefaultImpl;

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @SuppressWarnings("rawtypes")
            @Override
            public final List getDownloads() throws RemoteException {

                List _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("jp.co.brinevik.xplayer1.IDownloadService");
                    // A false return means the call was not handled remotely. The default
                    // implementation takes the call only if one is set; otherwise the reply is
                    // still read.
                    boolean _status = remote.transact(Stub.TRANSACTION_getDownloads, _data, _reply, 0);
                    if (!_status && IDownloadService.Stub.getDefaultImpl() != null) {
                        return IDownloadService.Stub.getDefaultImpl().getDownloads();
                    }
                    _reply.readException();
                    // Rebuilds the elements with this class's loader. The finally block recycles
                    // both parcels even when readException throws.
                    _result = _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void registerCallback(IDownloadServiceCallback callback) throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("jp.co.brinevik.xplayer1.IDownloadService");
                    // A null callback is sent as a null binder, so the service side receives
                    // whatever asInterface makes of null.
                    _data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
                    boolean _status = remote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    if (!_status && IDownloadService.Stub.getDefaultImpl() != null) {
                        IDownloadService.Stub.getDefaultImpl().registerCallback(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void unregisterCallback(IDownloadServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("jp.co.brinevik.xplayer1.IDownloadService");
                    _data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
                    boolean _status = remote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    if (!_status && IDownloadService.Stub.getDefaultImpl() != null) {
                        IDownloadService.Stub.getDefaultImpl().unregisterCallback(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and must stay in step between Stub and Proxy,
         * since both switch on them.
         */
        static final int TRANSACTION_getDownloads = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public static IDownloadService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

    }

}
