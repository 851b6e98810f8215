// Stand-in for the terminal's MCU control service wrapper (routes the shared UART to the MCU or to
// the application processor). Only the members PosController calls; it keeps the mode it is set to.
package com.bbpos.bbdevice001;

import android.content.Context;

class McuController {

    enum UartMode { UART_FOR_MCU }

    private UartMode uartMode;

    McuController(Context context) {
    }

    synchronized void setUartMode(UartMode mode) {
        uartMode = mode;
    }
}
