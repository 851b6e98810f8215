/*
 * Plain holder of four int fields with no behaviour of its own.
 */
package com.bbpos.bbdevice001;

class PacketInfo {
	int id;
	int pulseWidth;
	int pulseCount; 
	int gap;
}
