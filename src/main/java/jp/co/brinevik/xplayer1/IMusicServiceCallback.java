/*
 * Defines one Binder interface that carries both calls to a music service (registering and
 * unregistering a callback, asking whether playback is running) and the playback events sent back
 * to the client (track change, pause, stop, position). A caller gets either the local
 * MusicServiceStub or a Proxy from asInterface. The Proxy parcels the arguments and sends them by
 * transaction code. onTransact checks the token once, reads the arguments in the same order and
 * dispatches to the subclass. Only isPlaying returns data; every other call carries just the
 * no-exception marker back.
 */
package jp.co.brinevik.xplayer1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * <p>音楽サービスとのインターフェース。サービスへの呼び出し（登録・解除・再生状態）と、
 * サービスからのコールバックを一つのインターフェースで受け持つ。
 * クラス名がそのままサービスへの接続アクションになる。
 */
public interface IMusicServiceCallback extends IInterface {

    public void registerCallback(IMusicServiceCallback callback) throws RemoteException;
    public void unregisterCallback(IMusicServiceCallback callback) throws RemoteException;
    public void onTrackChanged(String path, String title, String coverUrl) throws RemoteException;
    public void onPause() throws RemoteException;
    public void onStop() throws RemoteException;
    public void onPositionChanged(int duration, int progress) throws RemoteException;
    public boolean isPlaying() throws RemoteException;

    public static abstract class MusicServiceStub extends Binder implements IMusicServiceCallback {

        private static final String DESCRIPTOR = "jp.co.brinevik.xplayer1.IMusicServiceCallback";

        /**
         * The seven codes must stay consecutive from registerCallback to isPlaying, because
         * onTransact uses that range to decide which codes belong to this interface.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onTrackChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onPause = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onStop = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onPositionChanged = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_isPlaying = (IBinder.FIRST_CALL_TRANSACTION + 6);

        public MusicServiceStub() {
            // Registers this object under DESCRIPTOR so asInterface returns it directly to callers
            // within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In-process callers get the local object directly. Remote callers get a Proxy.
         */
        public static IMusicServiceCallback asInterface(IBinder obj) {
            // A null binder gives a null interface; registerCallback and unregisterCallback can
            // therefore receive null when the sender passed no callback.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object is used as is, so in-process calls skip parceling.
            if (iin != null && iin instanceof IMusicServiceCallback) {
                return (IMusicServiceCallback) iin;
            }
            return new MusicServiceStub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the interface's range go to Binder's default handling before
            // enforceInterface runs, so the token check below is done once for every known code.
            if (code < TRANSACTION_registerCallback || code > TRANSACTION_isPlaying) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
            case TRANSACTION_registerCallback:
                // The callback travels as a strong binder and is wrapped again through
                // asInterface; on the service side this is normally a Proxy back to the client.
                registerCallback(asInterface(data.readStrongBinder()));
                break;
            case TRANSACTION_unregisterCallback:
                unregisterCallback(asInterface(data.readStrongBinder()));
                break;
            case TRANSACTION_onTrackChanged:
                // The strings are read in the order Proxy wrote them: path, title, then coverUrl.
                String path = data.readString();
                String title = data.readString();
                onTrackChanged(path, title, data.readString());
                break;
            case TRANSACTION_onPause:
                onPause();
                break;
            case TRANSACTION_onStop:
                onStop();
                break;
            case TRANSACTION_onPositionChanged:
                // duration is read first and progress second, matching the Proxy's write order.
                int duration = data.readInt();
                onPositionChanged(duration, data.readInt());
                break;
            // Only TRANSACTION_isPlaying reaches here, because the range check above already sent
            // every other code away. It must write the no-exception marker before the result,
            // since the Proxy reads them in that order.
            default:
                boolean playing = isPlaying();
                reply.writeNoException();
                // The boolean goes out as an int, 1 or 0; the Proxy treats any non-zero value as
                // true.
                reply.writeInt(playing ? 1 : 0);
                return true;
            }
            // The shared ending for all void calls writes only the no-exception marker.
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements IMusicServiceCallback {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            /**
             * Each outgoing Parcel begins with the token that onTransact checks.
             */
            private Parcel obtain() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            /**
             * Runs code on the remote and rethrows an exception it reported. The returned reply
             * must be recycled by the caller.
             */
            private Parcel transact(int code, Parcel _data) throws RemoteException {
                // On success the caller owns the reply and must recycle it, as every method below
                // does.
                Parcel _reply = Parcel.obtain();
                try {
                    remote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    // The request Parcel is always recycled here, whether the call succeeds or
                    // fails.
                    _data.recycle();
                }
                return _reply;
            }

            @Override
            public final void registerCallback(IMusicServiceCallback callback) throws RemoteException {
                Parcel _data = obtain();
                // A null callback is sent as a null binder; the receiving side then passes null to
                // registerCallback.
                _data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
                transact(TRANSACTION_registerCallback, _data).recycle();
            }

            @Override
            public final void unregisterCallback(IMusicServiceCallback callback) throws RemoteException {
                Parcel _data = obtain();
                _data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
                transact(TRANSACTION_unregisterCallback, _data).recycle();
            }

            @Override
            public final void onTrackChanged(String path, String title, String coverUrl) throws RemoteException {
                Parcel _data = obtain();
                _data.writeString(path);
                _data.writeString(title);
                _data.writeString(coverUrl);
                transact(TRANSACTION_onTrackChanged, _data).recycle();
            }

            @Override
            public final void onPause() throws RemoteException {
                // Calls with no arguments send only the interface token.
                transact(TRANSACTION_onPause, obtain()).recycle();
            }

            @Override
            public final void onStop() throws RemoteException {
                transact(TRANSACTION_onStop, obtain()).recycle();
            }

            @Override
            public final void onPositionChanged(int duration, int progress) throws RemoteException {
                Parcel _data = obtain();
                _data.writeInt(duration);
                _data.writeInt(progress);
                transact(TRANSACTION_onPositionChanged, _data).recycle();
            }

            @Override
            public final boolean isPlaying() throws RemoteException {
                // The reply is already past the exception marker, so the next int is the playing
                // flag.
                Parcel _reply = transact(TRANSACTION_isPlaying, obtain());
                try {
                    return _reply.readInt() != 0;
                } finally {
                    // Recycled after readInt has returned, even when the read throws.
                    _reply.recycle();
                }
            }
        }
    }
}
