package com.belravan.android.sdkservice.devicesession;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.belravan.android.sdkservice.devicesession.device.LSDeviceConnection;

/** <code>LSSessionConnectionResultListener</code> is a callback interface to provide access to status
 * callbacks on {@link LSDeviceSession} transactions.
 * 
 *
 */
public interface LSSessionConnectionResultListener extends IInterface {

	public static abstract class Stub extends Binder implements LSSessionConnectionResultListener {

		/**
		 * Proxy writes this string as the first token of every call, and enforceInterface checks
		 * it on receipt. Both sides must use the identical string, or the receiving side rejects
		 * the call.
		 */
		private static final String DESCRIPTOR = "com.belravan.android.sdkservice.devicesession.LSSessionConnectionResultListener";

		/**
		 * These codes are the wire identity of each callback and are shared by Stub and Proxy.
		 * Renumbering one breaks any peer still using the old value.
		 */
		static final int TRANSACTION_onSessionConnectionResult = 1;

		static final int TRANSACTION_onSessionInitialized = 2;

		static final int TRANSACTION_onSessionPaused = 3;

		static final int TRANSACTION_onSessionResumed = 4;

		static final int TRANSACTION_onSessionStarted = 5;

		static final int TRANSACTION_onSessionStopped = 6;

		public Stub() {
			// Registering this object as the local interface is what lets asInterface hand it back
			// directly when caller and callee share a process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder from this process returns the Stub itself, so calls
		 * skip parceling. Any other binder gets wrapped in a Proxy.
		 */
		public static LSSessionConnectionResultListener asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof LSSessionConnectionResultListener))
				return (LSSessionConnectionResultListener) iin;
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query without touching the callbacks.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			// Every case reads in exactly the order Proxy writes: result as an int, a presence
			// int, the object if present, then the string. Reordering either side misreads all
			// later fields.
			case TRANSACTION_onSessionConnectionResult: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				if (0 != data.readInt())
					_arg0 = true;
				else
					_arg0 = false;
				LSDeviceConnection _arg1;
				// A zero marker means the sender passed null. Only a nonzero marker leads into
				// CREATOR, which consumes the object's bytes.
				if (0 != data.readInt())
					_arg1 = com.belravan.android.sdkservice.devicesession.device.LSDeviceConnection.CREATOR
							.createFromParcel(data);
				else
					_arg1 = null;
				String _arg2 = data.readString();
				onSessionConnectionResult(_arg0, _arg1, _arg2);
				// Lets the caller's readException return normally. An exception thrown by the
				// callback before this line is not answered here.
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_onSessionInitialized: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				if (0 != data.readInt())
					_arg0 = true;
				else
					_arg0 = false;
				// The remaining callbacks carry an LSDeviceSession instead of an
				// LSDeviceConnection, so they use that class's CREATOR.
				LSDeviceSession _arg1;
				if (0 != data.readInt())
					_arg1 = com.belravan.android.sdkservice.devicesession.LSDeviceSession.CREATOR
							.createFromParcel(data);
				else
					_arg1 = null;
				String _arg2 = data.readString();
				onSessionInitialized(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_onSessionPaused: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				if (0 != data.readInt())
					_arg0 = true;
				else
					_arg0 = false;
				LSDeviceSession _arg1;
				if (0 != data.readInt())
					_arg1 = com.belravan.android.sdkservice.devicesession.LSDeviceSession.CREATOR
							.createFromParcel(data);
				else
					_arg1 = null;
				String _arg2 = data.readString();
				onSessionPaused(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_onSessionResumed: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				if (0 != data.readInt())
					_arg0 = true;
				else
					_arg0 = false;
				LSDeviceSession _arg1;
				if (0 != data.readInt())
					_arg1 = com.belravan.android.sdkservice.devicesession.LSDeviceSession.CREATOR
							.createFromParcel(data);
				else
					_arg1 = null;
				String _arg2 = data.readString();
				onSessionResumed(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_onSessionStarted: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				if (0 != data.readInt())
					_arg0 = true;
				else
					_arg0 = false;
				LSDeviceSession _arg1;
				if (0 != data.readInt())
					_arg1 = com.belravan.android.sdkservice.devicesession.LSDeviceSession.CREATOR
							.createFromParcel(data);
				else
					_arg1 = null;
				String _arg2 = data.readString();
				onSessionStarted(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_onSessionStopped: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				if (0 != data.readInt())
					_arg0 = true;
				else
					_arg0 = false;
				LSDeviceSession _arg1;
				if (0 != data.readInt())
					_arg1 = com.belravan.android.sdkservice.devicesession.LSDeviceSession.CREATOR
							.createFromParcel(data);
				else
					_arg1 = null;
				String _arg2 = data.readString();
				onSessionStopped(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not listed above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements LSSessionConnectionResultListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void onSessionConnectionResult(boolean result, LSDeviceConnection connection, String status)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token must be written first because enforceInterface reads it before
					// anything else.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((result) ? (1) : (0)));
					// The presence int lets the receiving side restore a null argument as null.
					if (connection != null) {
						_data.writeInt(1);
						connection.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeString(status);
					// Flags 0 makes this a blocking two-way call. It returns only after the remote
					// onTransact has finished.
					mRemote.transact(Stub.TRANSACTION_onSessionConnectionResult, _data, _reply, 0);
					// Rethrows an exception the remote side wrote into the reply, so a remote
					// failure surfaces here.
					_reply.readException();
				} finally {
					// Both parcels are recycled on success and on failure alike. Neither may be
					// used after this block.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onSessionInitialized(boolean initialized, LSDeviceSession oldSession, String info)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((initialized) ? (1) : (0)));
					if (oldSession != null) {
						_data.writeInt(1);
						oldSession.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeString(info);
					mRemote.transact(Stub.TRANSACTION_onSessionInitialized, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onSessionPaused(boolean result, LSDeviceSession oldSession, String info)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((result) ? (1) : (0)));
					if (oldSession != null) {
						_data.writeInt(1);
						oldSession.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeString(info);
					mRemote.transact(Stub.TRANSACTION_onSessionPaused, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onSessionResumed(boolean result, LSDeviceSession session, String info) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((result) ? (1) : (0)));
					if (session != null) {
						_data.writeInt(1);
						session.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeString(info);
					mRemote.transact(Stub.TRANSACTION_onSessionResumed, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onSessionStarted(boolean result, LSDeviceSession session, String info) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((result) ? (1) : (0)));
					if (session != null) {
						_data.writeInt(1);
						session.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeString(info);
					mRemote.transact(Stub.TRANSACTION_onSessionStarted, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onSessionStopped(boolean result, LSDeviceSession session, String info) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((result) ? (1) : (0)));
					if (session != null) {
						_data.writeInt(1);
						session.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeString(info);
					mRemote.transact(Stub.TRANSACTION_onSessionStopped, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/** This callback is invoked with the success/fail status of an LSDeviceSession Connection request.
	 * @param connectionResult true if the session connected successfully, false on failure
	 * @param deviceConnection null or the <code>LSDeviceConnection</code> once a session connected
	 * @param statusReason a string representing the circumstances which led to connection
	 * @throws RemoteException
	 */
	public void onSessionConnectionResult(boolean connectionResult, LSDeviceConnection deviceConnection,
			String statusReason) throws RemoteException;

	/** This callback is invoked with the result of an <code>LSDeviceSession</code> initialization.
	 * @param initializationResult true if the session init was successful, false on failure.
	 * @param oldSession null or the <code>LSDeviceSession</code> that was initialized.
	 * @param statusReason a string representing the circumstances which led to initialization
	 * @throws RemoteException
	 */
	void onSessionInitialized(boolean initializationResult, LSDeviceSession oldSession, String statusReason)
			throws RemoteException;

	/** This callback is invoked with the success/fail status of an LSDeviceSession Pause request.
	 * @param pauseResult true if the session paused, false on failure
	 * @param oldSession null or the <code>LSDeviceSession</code> once a session paused
	 * @param statusReason a string representing the circumstances which led to pause
	 * @throws RemoteException
	 */
	public void onSessionPaused(boolean pauseResult, LSDeviceSession oldSession, String statusReason)
			throws RemoteException;

	/** This callback is invoked with the success/fail status of an LSDeviceSession Resume request.
	 * @param resumeResult true if the session resumed successfully, false on failure
	 * @param session  null or the <code>LSDeviceSession</code> once a session is resumed
	 * @param statusMessage a string representing the circumstances which led to resume
	 * @throws RemoteException
	 */
	public void onSessionResumed(boolean resumeResult, LSDeviceSession session, String statusMessage)
			throws RemoteException;

	/** This callback is invoked with the success/fail result of an <code>LSDeviceSession</code> start request.
	 * 
	 * @param startResult true if the session started successfully, false on failure
	 * @param session the started <code>LSDeviceSession</code> 
	 * @param statusMessage the message regarding the status of the start request
	 * @throws RemoteException
	 */
	public void onSessionStarted(boolean startResult, LSDeviceSession session, String statusMessage)
			throws RemoteException;

	/** This callback is invoked with the success/fail status of an <code>LSDeviceSession</code> Stop request.
	 * @param stopResult true if the session stopped, false on failure
	 * @param session null or the <code>LSDeviceSession</code> once a session stopped
	 * @param statusReason a string representing the circumstances which led to stop
	 * @throws RemoteException
	 */
	public void onSessionStopped(boolean stopResult, LSDeviceSession session, String statusReason)
			throws RemoteException;

}
