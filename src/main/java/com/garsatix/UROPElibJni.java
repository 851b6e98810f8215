/*
 * Declares static native methods backed by the UVOPEV300 library, which is loaded once when the
 * class is first initialised. The class has no fields and no Java logic, so every call goes
 * straight to native code. Inputs are byte arrays passed with separate lengths, and a few methods
 * take int arrays, the form Java offers for a value a native call can write back.
 */
package com.garsatix;

public class UROPElibJni{
	 static{
		 System.loadLibrary("UVOPEV300");
	}   
	
	
	/**
	 * The path arrives as raw bytes with an explicit length, so len, not the array size, is what
	 * the native side is told.
	 */
	public native static void SETPath(byte[] tempPath, int len);
	public native static void LogOutEnable(int enable);
	public native static int GMax3250Open();
	public native static int ICCCheck(byte[] IccErr);
	public native static int ICCOpen();
	/**
	 * AtrLen is an int array because a Java int argument is passed by value; an array element is
	 * the only slot native code could write a length into.
	 */
	public native static  int IccReset(byte[] atr, int[] AtrLen);
	public native static int ICCClose();
	public native static int MagCardOpen();
	public native static int PIccCheck();
	public native static int PIccOpen();
	
	public native static int sendApdu(byte[] apdu_comm, int lenofcmd);	

	/**
	 * The same int-array form as AtrLen is used here for len, and below for F55Len.
	 */
	public native static int responseApdu(byte[] apdu_resp, int[] len);	
	
	public native static int ClearAID();
	
	public native static int ClearCAPK();
	
	public native static int updateAID(byte[] AidInfo, int lenInfo);
	
	public native static int updateCAPK(byte[] CapkInfo, int LenInfo);
	
	public native static int initTermConfig(byte[]TerminalId, byte[] MerchantId, byte[]  AcquirerID,
            int TerminalType, byte[] TerminalCaps, byte[]  ExTerminalCaps, byte VelocityCheck,
            byte ReferCurrCon, byte ReferCurrCode, byte ForceOnline, byte ForceAccept, byte GetDataPIN,
            byte SurportPSESel, byte  TargetRation);
	
	public native static int initTrans(byte Trans_Type, byte Currency_Exp, byte ForceOnline, byte PbocLog, byte QPSLog,  byte IssuerRef, long TranAmount, long OtherAmount);	
	
	public native static void PEDatasInit();

	public native static int GetTlv(int byTag, byte[] data);
	
	public native static int ProcOfflinePlantPin(byte[] Random, int RandomLen);
	
	public native static int ProcEncryptPin(byte[] ksn, int ksnlen);
	

	public native static int CreateAppLists();
	
	public native static int GetManyApps(byte[] AppInfo);
	
	public native static int AppSel(int bAppIdx);

	public native static int ReadApp();
	
	public native static int CardAuth();
	
	public native static void ProcRestric();
	
	public native static int CVMStart();
	
	public native static int CVMContinue();
    
	public native static void SetPinCVR(int CvrFlag);
	
	public native static int ProcRiskActAnalyse();
	
	public native static int GetF55ForOnlineTx(byte[] F55data, int[] F55Len);
	
	public native static int SetProcF55(byte[] F55data, int F55Len);
	
	public native static int setCurrencyCode(byte[] CurrencyCode);
	
	public native static int EmvGetTerminalSeting(int tag, byte[] F95data);
	
	public native static int EmvUpdateTerminalSetting(byte[] TermSett, int Len);
	
	public native static int GetVers(byte[] Vers);
	
	public native static int CheckKeyStatus();
	
    /**
     * IllegalArgumentException is unchecked, so this throws clause does not force callers to catch
     * it.
     */
    public native static void doit() throws IllegalArgumentException;
    
 
}
