package com.bbpos.bbdevice001;

/** Kept by BluetoothDeviceManager; the frames themselves wait in CommandQueue. */
final class PacketQueue {
}
