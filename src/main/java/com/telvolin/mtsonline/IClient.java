/*
 * Binder contract with a single call, report, which carries a uuid, an int type and three strings
 * and returns a boolean. Stub is the receiving side: onTransact decodes a parcel and calls the
 * implementation. Proxy is the sending side: it writes the same fields in the same order and calls
 * transact. asInterface picks between the two.
 */
package com.telvolin.mtsonline;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IClient extends IInterface {
	
    abstract class Stub extends Binder implements IClient {

		public Stub() {
			attachInterface(this, "com.telvolin.mtsonline.IClient");
		}
		
	    /**
	     * Returns null for a null binder. A binder in the same process yields the attached Stub,
	     * so calls skip parceling; any other binder is wrapped in a new Proxy.
	     */
	    public static IClient asInterface(IBinder obj) {	    	
	        if ((obj == null)) {
	            return null;
	        }
	        IInterface iin = obj.queryLocalInterface("com.telvolin.mtsonline.IClient");
	        
	        if (iin != null && (iin instanceof IClient)) {
	            return (IClient) iin;
	        }
	        return new Proxy(obj);
	    }
	    
	    @Override
		public IBinder asBinder() {
	        return this;
	    }
	    
	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	            throws RemoteException {
	        switch (code) {
	            case INTERFACE_TRANSACTION: {
	                reply.writeString("com.telvolin.mtsonline.IClient");
	                return true;
	            }
	            case TRANSACTION_report: {
	                // enforceInterface checks the token that Proxy writes with
	                // writeInterfaceToken; a mismatch throws SecurityException before any field is
	                // read.
	                data.enforceInterface("com.telvolin.mtsonline.IClient");
	                String _arg0 = data.readString();
	                int _arg1 = data.readInt();
	                String _arg2 = data.readString();
	                String _arg3 = data.readString();
	                String _arg4 = data.readString();
	                boolean _result = this.report(_arg0,_arg1,_arg2,_arg3,_arg4);
	                reply.writeNoException();
	                // The boolean travels as 1 or 0, and Proxy.report reads any nonzero int as
	                // true.
	                reply.writeInt((_result ? 1 : 0));
	                return true;
	            }
	           
	        }
	        return super.onTransact(code, data, reply, flags);
	    }
	    
	    private static class Proxy implements IClient {
	        private IBinder remote;

	        Proxy(IBinder remote) {
	            this.remote = remote;
	        }

	        @Override
	        public IBinder asBinder() {
	            return remote;
	        }
	        
	        @Override
	        public boolean report(String uuid,int type,String param1,String param2,String param3) throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            
	            try {
	                _data.writeInterfaceToken("com.telvolin.mtsonline.IClient");
	                _data.writeString(uuid);
	                _data.writeInt(type);
	                _data.writeString(param1);
	                _data.writeString(param2);
	                _data.writeString(param3);
	                
	                remote.transact(Stub.TRANSACTION_report, _data, _reply, 0);
	                // readException rethrows an exception the remote side reported; it must run
	                // before readInt because the marker comes first in the reply.
	                _reply.readException();
	                return (0 != _reply.readInt());
	            } finally {
	                // The finally block recycles both Parcels even when transact throws; neither
	                // may be used afterwards.
	                _reply.recycle();
	                _data.recycle();
	            }
	        }
	     }
	    
	    /**
	     * Stub's switch and Proxy both use this code, so the two sides must agree on its value.
	     */
	    static final int TRANSACTION_report = (IBinder.FIRST_CALL_TRANSACTION + 0);

    }
    
    /** 
     * 接收json消息
     *
     * @return true/false
     */
    public boolean report(String uuid,int type,String param1,String param2,String param3)throws RemoteException;
}
