/*
 * Carries download events from a download service to a client over Binder IPC. The service side
 * calls a Proxy, which writes the interface token and the arguments into a Parcel and sends them
 * by transaction code. On the client side, DownloadServiceStub.onTransact checks the token, reads
 * the arguments back in the same order and calls the subclass's implementation. asInterface
 * decides which of the two a caller gets for a given IBinder.
 */
package jp.co.brinevik.xplayer1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * <p>ダウンロードサービスからのコールバック
 */
public interface IDownloadServiceCallback extends IInterface {

    /**
     * On the wire, id, contentLength and downloadedSize are written and read in this order, as a
     * string and two longs.
     */
    public void onDownloadProgress(String id, long contentLength, long downloadedSize) throws RemoteException;
    public void onDownloadComplete(String id) throws RemoteException;
    public void onAllDownloadsComplete() throws RemoteException;
    public void onDownloadError(String id) throws RemoteException;

    /**
     * Binder base for the client side that receives the callbacks.
     */
    public static abstract class DownloadServiceStub extends Binder implements IDownloadServiceCallback {

        /**
         * The token that obtain writes and enforceInterface checks; both sides must use the same
         * string or every call is rejected.
         */
        private static final String DESCRIPTOR = "jp.co.brinevik.xplayer1.IDownloadServiceCallback";

        /**
         * The codes are numbered from FIRST_CALL_TRANSACTION in declaration order, and Proxy and
         * onTransact must agree on them; renumbering one breaks calls from any peer still using
         * the old values.
         */
        static final int TRANSACTION_onDownloadProgress = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDownloadComplete = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onAllDownloadsComplete = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onDownloadError = (IBinder.FIRST_CALL_TRANSACTION + 3);

        public DownloadServiceStub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can return it directly within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In-process callers get the local object directly. Remote callers get a Proxy.
         */
        public static IDownloadServiceCallback asInterface(IBinder obj) {
            // A null binder gives a null callback rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object is used as is, so calls skip parceling entirely.
            if (iin != null && iin instanceof IDownloadServiceCallback) {
                return (IDownloadServiceCallback) iin;
            }
            return new DownloadServiceStub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onDownloadProgress:
                // Each case checks the interface token before reading, so a Parcel built for
                // another interface fails here instead of being misread.
                data.enforceInterface(DESCRIPTOR);
                String id = data.readString();
                long contentLength = data.readLong();
                // Java evaluates arguments left to right, so the second readLong after
                // contentLength yields downloadedSize.
                onDownloadProgress(id, contentLength, data.readLong());
                // Writes the no-exception marker that Proxy.transact reads back with
                // readException.
                reply.writeNoException();
                return true;
            case TRANSACTION_onDownloadComplete:
                data.enforceInterface(DESCRIPTOR);
                onDownloadComplete(data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_onAllDownloadsComplete:
                data.enforceInterface(DESCRIPTOR);
                onAllDownloadsComplete();
                reply.writeNoException();
                return true;
            case TRANSACTION_onDownloadError:
                data.enforceInterface(DESCRIPTOR);
                onDownloadError(data.readString());
                reply.writeNoException();
                return true;
            default:
                // Unknown codes go to Binder's default handling, which reports them as not
                // handled.
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements IDownloadServiceCallback {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            /**
             * Every outgoing Parcel starts with the interface token that onTransact checks with
             * enforceInterface.
             */
            private Parcel obtain() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            /**
             * Runs code on the remote and rethrows an exception it reported.
             */
            private void transact(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous, so the caller blocks until the remote
                    // onTransact has returned.
                    remote.transact(code, _data, _reply, 0);
                    // Throws here if the remote side wrote an exception instead of the
                    // no-exception marker.
                    _reply.readException();
                } finally {
                    // Both Parcels are recycled even on failure, so callers must not touch _data
                    // after passing it in.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void onDownloadProgress(String id, long contentLength, long downloadedSize) throws RemoteException {
                Parcel _data = obtain();
                _data.writeString(id);
                _data.writeLong(contentLength);
                _data.writeLong(downloadedSize);
                transact(TRANSACTION_onDownloadProgress, _data);
            }

            @Override
            public final void onDownloadComplete(String id) throws RemoteException {
                Parcel _data = obtain();
                _data.writeString(id);
                transact(TRANSACTION_onDownloadComplete, _data);
            }

            @Override
            public final void onAllDownloadsComplete() throws RemoteException {
                transact(TRANSACTION_onAllDownloadsComplete, obtain());
            }

            @Override
            public final void onDownloadError(String id) throws RemoteException {
                Parcel _data = obtain();
                _data.writeString(id);
                transact(TRANSACTION_onDownloadError, _data);
            }
        }
    }
}
