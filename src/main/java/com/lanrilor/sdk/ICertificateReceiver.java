/*
 * Binder interface that passes a list of CertificateDefinition objects to a receiver, possibly in
 * another process, and gets the list back. asInterface returns the local object when the caller
 * and the Stub share a process, and otherwise wraps the binder in a Proxy that parcels the list
 * and sends transaction 1. Stub.onTransact unparcels the list, calls the implementation's
 * handleCertificates, then writes the list back, so changes the receiver makes to the list reach
 * the caller.
 */
package com.lanrilor.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.util.ArrayList;
import java.util.List;

public interface ICertificateReceiver extends IInterface
{
    public void handleCertificates(List<CertificateDefinition> certList) throws RemoteException;
    
    public static abstract class Stub extends Binder implements ICertificateReceiver
    {
        private static final String DESCRIPTOR = "com.lanrilor.sdk.ICertificateReceiver";
        static final int TRANSACTION_handleCertificates = 1;
        
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        
        public static ICertificateReceiver asInterface(IBinder obj)
        {
            if(obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface finds the object only when the Stub was created in this process,
            // and in that case calls skip parceling entirely.
            if(iin != null && iin instanceof ICertificateReceiver)
                return (ICertificateReceiver)iin;
            else
                return new Proxy(obj);
        }

        private static class Proxy implements ICertificateReceiver
        {
            private IBinder mRemote;
            
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            
            public IBinder asBinder()
            {
                return mRemote;
            }
            
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void handleCertificates(List<CertificateDefinition> certList) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(certList);
                    // Flags 0 make this a synchronous call that blocks until the receiver's
                    // handleCertificates returns.
                    mRemote.transact(Stub.TRANSACTION_handleCertificates, _data, _reply, 0);
                    _reply.readException();
                    // The list written back by the receiver overwrites the caller's certList
                    // entries, so the parameter works both ways.
                    _reply.readTypedList(certList, CertificateDefinition.CREATOR);
                }
                finally
                {
                     // Both parcels are recycled even when transact or readException throws.
                     _reply.recycle();
                     _data.recycle();
                }
            }
        }
        public IBinder asBinder()
        {
            return this;
        }
        

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch(code)
            {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_handleCertificates:
                // Throws if the caller's interface token does not match DESCRIPTOR, so a
                // transaction meant for another interface is not unparceled.
                data.enforceInterface(DESCRIPTOR);
                ArrayList<CertificateDefinition> certlist = data.createTypedArrayList(CertificateDefinition.CREATOR);
                this.handleCertificates(certlist);
                reply.writeNoException();
                reply.writeTypedList(certlist);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
