/*
 * Reports the P2PE error kind and whether PIN, SRED and P2PE are ready. Every flag starts false.
 */
package com.dravator.paycorptransactlib;

public class P2PeStatus {
	public P2PeErrorEnum Error;
	public boolean PinReady = false;
	public boolean SredReady = false;
	public boolean P2peReady = false;
}
