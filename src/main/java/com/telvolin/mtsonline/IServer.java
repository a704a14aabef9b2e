/*
 * Binder contract for a time-keeping service: it syncs and reads a server clock and adds, removes,
 * queries and clears timed calls that are keyed by a uuid, an int type and three string params.
 * Stub.asInterface gives callers either the in-process implementation or a Proxy. The Proxy writes
 * each call into a Parcel under a transaction code, and Stub.onTransact on the service side reads
 * the same fields in the same order and calls the abstract method. Every reply holds an exception
 * marker first and then the result, and booleans travel as 1 or 0 ints.
 */
package com.telvolin.mtsonline;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServer extends IInterface {
	
    abstract class Stub extends Binder implements IServer {

		/**
		 * attachInterface registers this object under the descriptor string, which lets
		 * asInterface find it locally; the string must match the token each Proxy writes.
		 */
		public Stub() {
			attachInterface(this, "com.telvolin.mtsonline.IServer");
		}
		
	    /**
	     * Returns null for a null binder. When the binder lives in this process,
	     * queryLocalInterface returns the Stub attached in the constructor and calls go straight
	     * to it without parceling; otherwise the binder is wrapped in a new Proxy, so every call
	     * becomes a transact.
	     */
	    public static IServer asInterface(IBinder obj) {	    	
	        if ((obj == null)) {
	            return null;
	        }
	        IInterface iin = obj.queryLocalInterface("com.telvolin.mtsonline.IServer");
	        
	        if (iin != null && (iin instanceof IServer)) {
	            return (IServer) iin;
	        }
	        return new Proxy(obj);
	    }
	    
	    @Override
		public IBinder asBinder() {
	        return this;
	    }
	    
	    /**
	     * Dispatches on the code sent by Proxy. For each known code it checks the interface token,
	     * reads the arguments in the order they were written, calls the implementation, and writes
	     * the no-exception marker before the result; unknown codes go to Binder's default
	     * handling.
	     */
	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	            throws RemoteException {
	        switch (code) {
	            // Answers the framework's descriptor query with the same string used in
	            // attachInterface; no token check applies to it.
	            case INTERFACE_TRANSACTION: {
	                reply.writeString("com.telvolin.mtsonline.IServer");
	                return true;
	            }
	            case TRANSACTION_syncTime: {
	                // enforceInterface throws SecurityException when the caller's token is not
	                // this descriptor, so a parcel built for another interface is rejected before
	                // any field is read.
	                data.enforceInterface("com.telvolin.mtsonline.IServer");
	                long _arg0 = data.readLong();
	                boolean _result = this.syncTime(_arg0);
	                reply.writeNoException();
	                // The result goes back as 1 or 0, and Proxy.syncTime turns any nonzero int
	                // into true.
	                reply.writeInt((_result ? 1 : 0));
	                return true;
	            }
	            case TRANSACTION_getServerTime: {
	                data.enforceInterface("com.telvolin.mtsonline.IServer");
	                // This code reads no arguments, and the reply holds only the exception marker
	                // and one long.
	                long _result = this.getServerTime();
	                reply.writeNoException();
	                reply.writeLong(_result);
	                return true;
	            }
	            case TRANSACTION_addTimeCall: {
	                // Field order here must match Proxy.addTimeCall: uuid, type, countdown,
	                // time, param1, param2, param3. Parcels carry no field names, so a swap fails
	                // without any error.
	                data.enforceInterface("com.telvolin.mtsonline.IServer");
	                String _arg0 = data.readString();
	                int _arg1 = data.readInt();
	                // The countdown flag crosses as an int, so any nonzero value becomes true;
	                // this matches the 1 or 0 that the Proxy writes.
	                boolean  _arg2 = (0 != data.readInt());
	                long     _arg3 = data.readLong();
	                String _arg4 = data.readString();
	                String _arg5 = data.readString();
	                String _arg6 = data.readString();
	                boolean _result = this.addTimeCall(_arg0, _arg1,_arg2,_arg3,_arg4,_arg5,_arg6);
	                reply.writeNoException();
	                reply.writeInt((_result ? 1 : 0));
	                return true;
	            }
	            case TRANSACTION_removeTimeCalls: {
	                // This is the same layout as addTimeCall but without the long time field.
	                // Treating one as the other shifts every following read by one field.
	                data.enforceInterface("com.telvolin.mtsonline.IServer");
	                String _arg0 = data.readString();
	                int _arg1 = data.readInt();
	                boolean  _arg2 = (0 != data.readInt());
	                String _arg3 = data.readString();
	                String _arg4 = data.readString();
	                String _arg5 = data.readString();
	                boolean _result = this.removeTimeCalls(_arg0, _arg1,_arg2,_arg3,_arg4,_arg5);
	                reply.writeNoException();
	                reply.writeInt((_result ? 1 : 0));
	                return true;
	            }
	            case TRANSACTION_getTimes: {
	                data.enforceInterface("com.telvolin.mtsonline.IServer");
	                // getTimes and getRemainTime read the same five-field key in the same order:
	                // uuid, type, param1, param2, param3, with no countdown int.
	                String _arg0 = data.readString();
	                int _arg1 = data.readInt();
	                String _arg2 = data.readString();
	                String _arg3 = data.readString();
	                String _arg4 = data.readString();
	                // A null array from getTimes is written with a negative length.
	                // createLongArray turns that back into null on the caller's side, so callers
	                // must allow for null as well as an empty array.
	                long[] _result = this.getTimes(_arg0, _arg1,_arg2,_arg3,_arg4);
	                reply.writeNoException();
	                // writeLongArray writes the length and then each element; for example, {3000,
	                // 7000} goes out as 2, 3000, 7000.
	                reply.writeLongArray(_result);
	                return true;
	            }
	            case TRANSACTION_getRemainTime: {
	                data.enforceInterface("com.telvolin.mtsonline.IServer");
	                String _arg0 = data.readString();
	                int _arg1 = data.readInt();
	                String _arg2 = data.readString();
	                String _arg3 = data.readString();
	                String _arg4 = data.readString();
	                long _result = this.getRemainTime(_arg0, _arg1,_arg2,_arg3,_arg4);
	                reply.writeNoException();
	                // The remaining time goes back as a raw long, and Proxy.getRemainTime reads it
	                // unchanged.
	                reply.writeLong(_result);
	                return true;
	            }
	            case TRANSACTION_clearTimeCalls: {
	            	data.enforceInterface("com.telvolin.mtsonline.IServer");
                	// No arguments are read, and the result uses the same 1 or 0 encoding as the
                	// other boolean calls.
                	boolean _result = this.clearTimeCalls();
                	reply.writeNoException();
                	reply.writeInt((_result ? 1 : 0));
                	return true;
            	}
	        }
	        return super.onTransact(code, data, reply, flags);
	    }
	    
	    /**
	     * Client-side half of each call, used when the service binder is in another process. Each
	     * method obtains two pooled Parcels, writes the token and then the arguments, and runs a
	     * synchronous transact with flags 0, so the caller blocks until the reply arrives. It then
	     * reads the reply.
	     */
	    private static class Proxy implements IServer {
	        private IBinder remote;

	        Proxy(IBinder remote) {
	            this.remote = remote;
	        }

	        @Override
	        public IBinder asBinder() {
	            return remote;
	        }
	        
	        @Override
	        public boolean syncTime(long time) throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            
	            try {
	                _data.writeInterfaceToken("com.telvolin.mtsonline.IServer");
	                _data.writeLong(time);
	                
	                remote.transact(Stub.TRANSACTION_syncTime, _data, _reply, 0);
	                // readException rethrows an exception the service reported in place of a
	                // result; it must come before readInt because the marker sits at the start of
	                // the reply.
	                _reply.readException();
	                return (0 != _reply.readInt());
	            } finally {
	                // Recycling in finally returns both Parcels to the pool even when transact or
	                // readException throws; neither may be used after this point.
	                _reply.recycle();
	                _data.recycle();
	            }
	        }
	        
	        @Override
	        public long getServerTime() throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            
	            try {
	                _data.writeInterfaceToken("com.telvolin.mtsonline.IServer");
	                // Only the interface token is sent, because Stub reads no fields for this
	                // code.
	                remote.transact(Stub.TRANSACTION_getServerTime, _data, _reply, 0);
	                _reply.readException();
	                long _result = _reply.readLong();
	                return _result;
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }
	        
	        @Override
	        public boolean addTimeCall(String uuid,int type,boolean countdown,long time,String param1,String param2,String param3) throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            
	            try {
	                _data.writeInterfaceToken("com.telvolin.mtsonline.IServer");
	                _data.writeString(uuid);
	                _data.writeInt(type);
	                // Written as an int because Stub reads it with readInt and compares it with
	                // zero.
	                _data.writeInt((countdown ? 1 : 0)); 
	                // time is the only long in this parcel, and it is written right after the
	                // countdown int, where Stub reads it.
	                _data.writeLong(time);
	                _data.writeString(param1);
	                _data.writeString(param2);
	                _data.writeString(param3);
	                
	                remote.transact(Stub.TRANSACTION_addTimeCall, _data, _reply, 0);
	                _reply.readException();
	                return (0 != _reply.readInt());
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }
	        
	        @Override
	        public boolean removeTimeCalls(String uuid,int type,boolean countdown,String param1,String param2,String param3) throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            
	            try {
	                _data.writeInterfaceToken("com.telvolin.mtsonline.IServer");
	                _data.writeString(uuid);
	                _data.writeInt(type);
	                _data.writeInt((countdown ? 1 : 0));
	                _data.writeString(param1);
	                _data.writeString(param2);
	                _data.writeString(param3);
	                
	                // Sent under TRANSACTION_removeTimeCalls so that Stub picks the six-field
	                // reading sequence.
	                remote.transact(Stub.TRANSACTION_removeTimeCalls, _data, _reply, 0);
	                _reply.readException();
	                return (0 != _reply.readInt());
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }
	        
	        @Override
	        public long[] getTimes(String uuid,int type,String param1,String param2,String param3) throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            
	            try {
	                _data.writeInterfaceToken("com.telvolin.mtsonline.IServer");
	                _data.writeString(uuid);
	                _data.writeInt(type);
	                _data.writeString(param1);
	                _data.writeString(param2);
	                _data.writeString(param3);
	                
	                remote.transact(Stub.TRANSACTION_getTimes, _data, _reply, 0);
	                _reply.readException();
	                // createLongArray reads a length and allocates a new array of that size, then
	                // fills it; for example, a length of 2 yields two longs.
	                long[] _result  = _reply.createLongArray();
	                return _result;
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }
	        
	        @Override
	        public long getRemainTime(String uuid,int type, String param1, String param2, String param3) throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            
	            try {
	                _data.writeInterfaceToken("com.telvolin.mtsonline.IServer");
	                _data.writeString(uuid);
	                _data.writeInt(type);
	                _data.writeString(param1);
	                _data.writeString(param2);
	                _data.writeString(param3);
	                
	                remote.transact(Stub.TRANSACTION_getRemainTime, _data, _reply, 0);
	                _reply.readException();
	                // The service's long is returned as is, with no check here for any special
	                // value.
	                long _result = _reply.readLong();
	                return _result;
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }
	        
	        @Override
	        public boolean clearTimeCalls() throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try {
	                // As with getServerTime, only the token is sent.
	                _data.writeInterfaceToken("com.telvolin.mtsonline.IServer");
	                remote.transact(Stub.TRANSACTION_clearTimeCalls, _data, _reply, 0);
	                _reply.readException();
	                // Any nonzero int from the service reads as true.
	                int result = _reply.readInt();
	                return result != 0;
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }
	    }
	    
	    /**
	     * The codes run consecutively from FIRST_CALL_TRANSACTION with offsets 0 to 6. Each must
	     * stay unique because onTransact chooses its reading sequence by code alone, and client
	     * and service must agree on every value.
	     */
	    static final int TRANSACTION_syncTime  		  = (IBinder.FIRST_CALL_TRANSACTION + 0);
	    static final int TRANSACTION_getServerTime 	  = (IBinder.FIRST_CALL_TRANSACTION + 1);
	    static final int TRANSACTION_addTimeCall   = (IBinder.FIRST_CALL_TRANSACTION + 2);
	    static final int TRANSACTION_removeTimeCalls  	  = (IBinder.FIRST_CALL_TRANSACTION + 3);
	    static final int TRANSACTION_getTimes 	  = (IBinder.FIRST_CALL_TRANSACTION + 4);
	    static final int TRANSACTION_getRemainTime 	  = (IBinder.FIRST_CALL_TRANSACTION + 5);
	    static final int TRANSACTION_clearTimeCalls 		  = (IBinder.FIRST_CALL_TRANSACTION + 6);
    }
    
    /** 设置一个时间戳
     * @return true/false
     * @throws RemoteException
     */
    public boolean syncTime(long time)throws RemoteException;
    
    /** 获得当前时间戳
     *
     * @return time tick
     * @throws RemoteException
     */
    public long getServerTime() throws RemoteException;
    
    /** 添加计时
     *
     * @return false
     * @throws RemoteException
     */
    public boolean addTimeCall(String uuid,int type,boolean countdown,long time,String param1,String param2,String param3)throws RemoteException;
    
    /** 移除匹配的计时
    *
    * @return true
    * @throws RemoteException
    */
    public boolean removeTimeCalls(String uuid,int type,boolean countdown,String param1,String param2,String param3)throws RemoteException;
    
    /** 获得第一个匹配计时的已用时间与剩余时间
     *
     * @return {elapsed, remaining}
     * @throws RemoteException
     */
    public long[] getTimes(String uuid,int type,String param1,String param2,String param3)throws RemoteException;
    
    /** 获得第一个匹配计时的剩余时间
    *
    * @return remaining time, -1 when nothing matches
    * @throws RemoteException
    */
    public long getRemainTime(String uuid,int type,String param1,String param2,String param3)throws RemoteException;
    
    /**
     * 清除所有计时
     *
     * @throws RemoteException
     */
    public boolean clearTimeCalls()throws RemoteException;
}
