/*
 * Declares static native methods backed by the PayPassApi library and offers static callBack
 * methods that turn raw int and byte-array arguments into calls on a registered
 * JniPayPassListener. Listeners live in static fields, so one registration serves the whole
 * process and a later setter call replaces the earlier listener. Each callBack method does nothing
 * when no listener is set, and byte arrays are decoded as GBK text before being passed on.
 */
package com.selderix.paypassApi;

import android.util.Log;

import com.selderix.i9000s.api.emv.LogUtils;

import java.io.UnsupportedEncodingException;

public class PayPassApiJni {
	
	
	static JniCheckCardListener mJniCheckCardListener;
	/**
	 * Read by each callBack method at call time, so a listener set between callbacks takes effect
	 * from the next one.
	 */
	static JniPayPassListener mJniPayPassListener;
	
	//内核初始化
	public native static int  NativeInitialKernel();
	//设置配置参数
	public native static void NativeSetConfigInfor(int maxCapkNum,byte[] termPara,int paraLen);
	//内核开始寻找卡
	public native static void NativeCheckCard(int checkMode);
	//终止交易
	public native static void NativeAbortPayPass();
	//添加AID
	public native static int  NativeUpdateAID(byte[] StrAIDData,int len);
	//添加AID列表
	public native static int  NativeUpdateAIDList(byte[] StrAIDData,int len);
	//清除AID
	public native static int  NativeAIDClear();
	//清除AID列表
	public native static int  NativeAIDListClear();
	//添加CAPK
	public native static int  NativeUpdateCAPK(byte[] StrAIDData,int len);
	//删除CAPK
	public native static int  NativeDeleteCAPK(byte[] StrAIDData,int len);
	//清除所有CAPK
	public native static int  NativeCAPKClear();
	//获取标签值
	public native static int  NativeGetTagValue(int Tag,byte[] outdata);
	//清除内核交易日志
	public native static int  NativeClearKernelTransLog(int sLen,byte[] outAid,int aidLen);
	
	//获取密文二磁道数据
	public native static int NativeGetEncryptEmvTrack(byte[] enTrack2Data,int[] aidLen,byte[] outEnTrackData);
	//执行PayPass内核交易流程
	public native static void NativeProcessPayPassKernel(int TxnType,int TxnAmount,int OtherAmount,int CountryCode,int CurrencyCode,int TermDate,int TermTime,int ICCardImplySentFlag,int PortType);
    //获取Mstrip标志
	public native static int  NativeGetMstripFlag();
	
	//导入联机响应
	public native static int  NativeImportOnlineResp(int resultFirstGen,byte[] strRespCode,int RespCodeLen,byte[] emv71Data,int EmvDataLen);
	//导入PIN
	public native static int  NativeImportPin(byte[] strPIN,int PINTerminalFlag);
	
	//设置终端参数
	public native static int NativeSetTermPara(byte[] termPara,int paraLen);

	static{
		// Library load failures are caught as Error, so the class still initialises; a native
		// method called afterwards then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("PayPassApi");
			Log.d("PayPassSSSS","load  PayPassApi lib so OK");
		} catch (Error e) {
			e.printStackTrace();
			Log.e("PayPassSSSS","load  PayPassApi lib so fail="+e.toString());
			
		}
	}
	

    public interface JniCheckCardListener {
    };

    public interface JniPayPassListener {
    	/**
    	 * Receives only the low 8 bits of the int result that the callBack method gets.
    	 */
    	void onTransResult(byte tResult);
    	void onErrorInfor(int iErrorCode,String strErrorInfor);
    	void requestTipsConfirm(String strInfor);
    	void onRequestOnline();
    	void requestImportPin(int iPinType,int offLineTimes,String strPinData);
    	
    };
    
    
    public static void setCheckCardListener(JniCheckCardListener jniCheckCardListener) {
    	mJniCheckCardListener = jniCheckCardListener;
	};
	
	
	
	public static void setPayPassListener(JniPayPassListener jniPayPassListener) {
		mJniPayPassListener = jniPayPassListener;
	};
	
	
	 public static void callBackOnErrorInfor(int iErrorCode,byte[] errorInfor) {
        if (mJniPayPassListener != null) {
        	String strOnErrorInfor=null;
        	// If GBK decoding raises UnsupportedEncodingException, the exception is only printed
        	// and the listener is still called, with a null message.
        	try {
        		strOnErrorInfor=new String(errorInfor,"GBK");
        	} catch (UnsupportedEncodingException e) {
        		e.printStackTrace();
        	}
        	mJniPayPassListener.onErrorInfor(iErrorCode,strOnErrorInfor);
        }
    }
	 
	 public static void callBackRequestTipsConfirm(byte[] cInfor) {
	        if (mJniPayPassListener != null) {
	        	String strInfor=null;
	        	try {
	        		strInfor=new String(cInfor,"GBK");
	        	} catch (UnsupportedEncodingException e) {
	        		e.printStackTrace();
	        	}
	        	mJniPayPassListener.requestTipsConfirm(strInfor);
	        }
	 }
	 
	 
	 
	 
	 
	 public static void callBackOnTransResult(int tResult) {
	        if (mJniPayPassListener != null) {
	        	// Masking with 0xff keeps the low byte, and the cast then makes it signed: 0x1FF
	        	// becomes 0xFF, which arrives as -1.
	        	mJniPayPassListener.onTransResult((byte)(tResult&0xff));
	        }
	  }
	 
	 public static void callBackOnRequestOnline() {
		 // Logs before the listener check, so the request is recorded even when no listener is
		 // registered.
		 LogUtils.d("callBackOnRequestOnline request online ");
		 if (mJniPayPassListener != null) {
			 mJniPayPassListener.onRequestOnline();
		 }
	  }
	 
	 
	 public static void callBackRequestImportPin(int iPinType,int pinLen,byte[] strPinInfor) {
		 LogUtils.d("callBackRequestImportPin request import pin");
		 if (mJniPayPassListener != null) {
			 String pinData=null;
			 try {
				 pinData=new String(strPinInfor,"GBK");
			 } catch (UnsupportedEncodingException e) {
				 e.printStackTrace();
			 }
			 // pinLen is passed as the listener's second argument, offLineTimes; pinData is null
			 // when decoding fails.
			 mJniPayPassListener.requestImportPin(iPinType,pinLen,pinData);
		 }
	  }
	 
	
}
