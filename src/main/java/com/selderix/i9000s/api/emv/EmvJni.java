package com.selderix.i9000s.api.emv;

public class EmvJni {
    /**
     * Static, so one listener serves the whole process; a new assignment replaces the old one, and
     * while it is null the callback is ignored.
     */
    static JniEmvListener mJniEmvListener;

    public interface JniEmvListener{
        void onRequestTerminalTime();
    }

    // forwards the terminal time request to the registered listener, if any
    public static void callBackOnRequestTerminalTime(){
        if(mJniEmvListener != null){
            mJniEmvListener.onRequestTerminalTime();
        }
    }
}
