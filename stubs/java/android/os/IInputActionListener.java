/*
 * Stand-in for android.os.IInputActionListener, the onboard terminal ROM's binder callback for PIN
 * entry (not part of the Android SDK). Only what the project's callers use: onInputChanged and the
 * Stub they extend.
 */
package android.os;

public interface IInputActionListener extends IInterface {

    void onInputChanged(int userId, int newState, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements IInputActionListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
