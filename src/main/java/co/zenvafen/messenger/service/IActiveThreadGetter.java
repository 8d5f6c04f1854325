package co.zenvafen.messenger.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import co.zenvafen.messenger.core.Tread;

/**
 * Interface, in the shape of an AIDL one, through which a bound screen tells NotifierService which
 * thread the user is looking at.
 */
public interface IActiveThreadGetter extends IInterface {

    /**
     * Base for local implementations; the binder is the object itself.
     */
    public static abstract class Stub extends Binder implements IActiveThreadGetter {
        /**
         * The interface's full name, as AIDL uses. attachInterface ties it to this object, so
         * queryLocalInterface with it returns the object itself.
         */
        private static final String DESCRIPTOR = "co.zenvafen.messenger.service.IActiveThreadGetter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * @return the thread on screen, or null when none is.
     */
    public Tread getActiveThread() throws RemoteException;
}
