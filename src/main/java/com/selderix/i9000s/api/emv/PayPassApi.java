/*
 * Wraps a native contactless payment kernel reached only through static PayPassApiJni calls,
 * turning Java strings and hashtables into byte buffers for it and turning the tag values it
 * returns into hex strings. The constructor sends configuration first; setTermPara, updateAID and
 * updateCAPK then load terminal, application and key data, and processPayPassKernel registers this
 * object as the JNI listener and starts a transaction. Native callbacks arrive through the two
 * implemented listener interfaces and are passed to the EmvListener held in mPayPassListener. That
 * field stays null until processPayPassKernel gets valid input, so callbacks before then are
 * dropped. Several paths, among them onRequestOnline and onTransResult with result 1 or 4, first
 * gather card data with returnNfcCardData and send it to the listener as a hashtable.
 */
package com.selderix.i9000s.api.emv;

import android.text.TextUtils;
import android.util.Log;

import com.selderix.paypassApi.PayPassApiJni;

import java.util.Hashtable;

/**
 * The listener field is overwritten by each processPayPassKernel call, and the static
 * setPayPassListener points native callbacks at whichever instance called it last, so one instance
 * serves one transaction at a time.
 */
public class PayPassApi implements
        PayPassApiJni.JniCheckCardListener,
        PayPassApiJni.JniPayPassListener {
    public static final int BUILD_INDIA = 0;
    public static final int BUILD_NORMAL = 1;
    public static final int BUILD_TYPE = BUILD_NORMAL;

    /**
     * Used by updateAID(Hashtable) to map the "nfcCardType" string. ErrorType is the starting
     * value and stays when the string matches none of the three names, which makes that method
     * return false.
     */
    public enum NfcCardType {
        MasterCard,
        VisaCard,
        AmexCard,
        ErrorType,
    }

    /**
     * Set only in processPayPassKernel. Every forwarding callback below checks it for null first.
     */
    private EmvListener mPayPassListener;
    /**
     * Holds the NativeInitialKernel result from the latest processPayPassKernel call; it is -1
     * before any call.
     */
    private int iRet = -1;

    /**
     * Sends the configuration to native code before any other kernel call can be made. A null
     * strConfigInformation throws NullPointerException at getBytes.
     */
    public PayPassApi(int iConfigInforType, String strConfigInformation) {
        LogUtils.d("path=" + strConfigInformation);

        byte[] Infor = null;
        int InforLen;

        // getBytes uses the platform default charset, so InforLen is a byte count and can exceed
        // the character count for non-ASCII text.
        Infor = strConfigInformation.getBytes();
        InforLen = Infor.length;
        PayPassApiJni.NativeSetConfigInfor(iConfigInforType, Infor, InforLen);

        // The version is a fixed literal and is only logged here.
        String VerStr = getEMVjarVers();
        Log.d("nfclog", "VerStr:" + VerStr);

    }

    /**
     * Builds an ASCII-hex TLV string from a fixed tag list: for each tag with a value it writes
     * the tag in hex, a two-character length, then the value in hex. It returns -1 and calls no
     * listener when no tag had a value. Otherwise it fetches the encrypted track and KSN, sends
     * EMVDATA, KSN and TRACKDATA to onReturnNfcCardData and returns 0. No caller in this class
     * reads the return value.
     */
    private int returnNfcCardData() {

        // Packed tag bytes. Funs.byteToInt splits them into tag numbers, and its return value
        // bounds the loop over iTags.
        byte[] DataList = {(byte) 0x9f, (byte) 0x02, (byte) 0x9f, (byte) 0x03,
                (byte) 0x9f, (byte) 0x26, (byte) 0x5f, (byte) 0x24,
                (byte) 0x82, (byte) 0x50, (byte) 0x5f, (byte) 0x34,
                (byte) 0x9f, (byte) 0x36, (byte) 0x9f, (byte) 0x07,
                (byte) 0x9f, (byte) 0x09, (byte) 0x9f, (byte) 0x27,
                (byte) 0x9f, (byte) 0x34, (byte) 0x84, (byte) 0x9f,
                (byte) 0x1e, (byte) 0x9f, (byte) 0x10, (byte) 0x9f,
                (byte) 0x33, (byte) 0x9f, (byte) 0x1a, (byte) 0x9f,
                (byte) 0x35, (byte) 0x95, (byte) 0x9f, (byte) 0x53,
                (byte) 0x5f, (byte) 0x2a, (byte) 0x9a, (byte) 0x9c,
                (byte) 0x9f, (byte) 0x37, (byte) 0x9f, (byte) 0x41,
                (byte) 0x9f, (byte) 0x63, (byte) 0x98, (byte) 0x4f,
                (byte) 0x5f, (byte) 0x20, (byte) 0x9f, (byte) 0x1d,};

        int index = 0;
        int iTagCnt;
        byte[] TagBuffer;
        byte[] p_TagLenBuff = new byte[10];
        byte[] HexBuffer = new byte[10];
        byte[] p_TagLenBuff1 = new byte[10];
        byte[] ValueBuffer = new byte[256];
        byte[] ValueHex = new byte[512];


        int DataIndex = 0;
        int TagLen;

        Log.i("paypassApi", "getNfcCardData---");

        TagBuffer = new byte[1024];

        // Sized by byte count. That is enough because every tag takes at least one byte.
        int[] iTags = new int[DataList.length];
        iTagCnt = Funs.byteToInt(DataList, iTags);

        DataIndex = 0;
        for (index = 0; index < iTagCnt; index++) {
            byte[] TagValue = new byte[256];
            TagLen = PayPassApiJni.NativeGetTagValue(iTags[index], TagValue);

            // Zero or negative means the kernel has no value, and the one-byte length written
            // below can hold at most 255, so both cases are skipped.
            if (TagLen <= 0 || TagLen >= 256)
                continue;
            TagLen = 0xff & TagLen;

            // A two-byte tag becomes four hex characters, a one-byte tag two. The count passed to
            // BcdToAsc is in output characters, two per byte. For example, 0x9F02 puts bytes 9F
            // and 02 into p_TagLenBuff and appends "9F02", so DataIndex grows by 4.
            if (iTags[index] > 0xFF) {
                p_TagLenBuff[0] = (byte) ((iTags[index] >> 8) & 0xFF);
                p_TagLenBuff[1] = (byte) ((iTags[index] >> 0) & 0xFF);
                Funs.BcdToAsc(HexBuffer, p_TagLenBuff, 4);
                System.arraycopy(HexBuffer, 0, TagBuffer, DataIndex, 4);
                DataIndex += 4;
            } else {
                p_TagLenBuff[0] = (byte) (iTags[index] & 0xFF);
                Funs.BcdToAsc(HexBuffer, p_TagLenBuff, 2);
                System.arraycopy(HexBuffer, 0, TagBuffer, DataIndex, 2);
                DataIndex += 2;
            }

            // The length takes two characters, so a 6-byte value writes "06".
            p_TagLenBuff1[0] = (byte) TagLen;
            Funs.BcdToAsc(HexBuffer, p_TagLenBuff1, 2);
            System.arraycopy(HexBuffer, 0, TagBuffer, DataIndex, 2);
            DataIndex += 2;
            // ValueHex holds 512 characters, twice the largest accepted 255-byte value. TagLen is
            // doubled so that DataIndex advances by characters. A tag such as 9F02 with 6 bytes
            // adds 4 + 2 + 12 = 18 characters.
            System.arraycopy(TagValue, 0, ValueBuffer, 0, TagLen);
            TagLen *= 2;
            Funs.BcdToAsc(ValueHex, ValueBuffer, TagLen);
            System.arraycopy(ValueHex, 0, TagBuffer, DataIndex, TagLen);
            DataIndex += TagLen;
        }

        Log.i("paypassApi", "iBufferLen :" + DataIndex);

        // Zero means no tag had a value. The method returns before the track is fetched or the
        // listener is called.
        if (DataIndex == 0) {
            return -1;
        }

        byte[] EncTrackData = new byte[200];
        int[] EncTrackLen = new int[2];
        byte[] KSN = new byte[20];
        // Fills EncTrackData, puts its length in EncTrackLen[0] and fills KSN. The KSN is
        // hex-encoded from its first 10 bytes, and the track from EncTrackLen[0] bytes.
        PayPassApiJni.NativeGetEncryptEmvTrack(EncTrackData, EncTrackLen, KSN);

        // Decodes the whole 1024-byte buffer, then trims it to what was written. Every written
        // byte is an ASCII hex digit, so the character count equals DataIndex.
        String result = new String(TagBuffer).substring(0, DataIndex);

        Hashtable<String, String> hashtable = new Hashtable<>();
        hashtable.put("EMVDATA", result);
        hashtable.put("KSN", Funs.bytes2HexString(KSN, 10));
        hashtable.put("TRACKDATA", Funs.bytes2HexString(EncTrackData, EncTrackLen[0]));

        Log.i("paypassApi", "onReturnNfcCardData");
        this.onReturnNfcCardData(hashtable);
        return 0;
    }

    /**
     * @param payPassListener      NFC内核交易监听
     * @param payPassTransData     非接交易输入数据
     */
    public void processPayPassKernel(PayPassTransData payPassTransData,
                                     EmvListener payPassListener) {
        // With either argument null it logs and returns before the listener is stored or
        // registered, so any earlier listener stays in place.
        if (payPassListener == null || payPassTransData == null) {
            LogUtils.e("payPassListener == null || payPassTransData==null");
            return;
        }
        // The listener is stored and this object registered before the kernel starts, so callbacks
        // raised during the transaction find a target.
        mPayPassListener = payPassListener;
        PayPassApiJni.setPayPassListener(this);
        // A negative init result ends the call here and no callback is made, so the caller is told
        // nothing.
        iRet = PayPassApiJni.NativeInitialKernel();
        if (iRet < 0) {
            return;
        }

        // The country code comes from the terminal parameters (9F1A of setTermPara).
        java.util.Date now = new java.util.Date();
        // Date and time come from the same Date, so both describe one instant. parseInt drops
        // leading zeros: a time of "093015" is passed as 93015.
        PayPassApiJni.NativeProcessPayPassKernel(
                payPassTransData.getbTranstype(),
                payPassTransData.getiAmount(),
                payPassTransData.getiAountBack(),
                0,
                payPassTransData.getTransCurrCode(),
                Integer.parseInt(new java.text.SimpleDateFormat("yyMMdd").format(now)),
                Integer.parseInt(new java.text.SimpleDateFormat("HHmmss").format(now)),
                0,
                0);
    }

    public void endPayPass() {

    }

    /**
     * Only forwards the abort to native code. Any result reaches the caller through the listener
     * callbacks below.
     */
    public void abortPayPass() {
        PayPassApiJni.NativeAbortPayPass();
    }


    /**
     * A null or empty string returns false with no native call. Otherwise the hex text is turned
     * into bytes and sent with sectionIndex. The native result is not read, so true means only
     * that the call was made.
     */
    public boolean clearKernelTransLog(int sectionIndex, String strTransLog) {
        byte[] p_Buff;
        int Len;

        if (TextUtils.isEmpty(strTransLog)) {
            return false;
        }

        p_Buff = Funs.StrToHexByte(strTransLog);
        Len = p_Buff.length;
        PayPassApiJni.NativeClearKernelTransLog(sectionIndex, p_Buff, Len);
        return true;
    }

    /**
     * Writes raw binary TLV into ReadBuffer: a 1- to 3-byte tag, one length byte, then the value.
     * It returns the bytes written, 0 if no tag had a value. ReadBuffer must hold up to 4 + 255
     * bytes per tag, because nothing here checks its size. For example, 9F02 with 6 bytes takes 9.
     */
    public int readKernelData(byte[] TagList, byte[] ReadBuffer) {
        int[] iTags;
        byte[] TagBuffer;
        int TagLen;
        int RetLen;
        int i, iTagCnt;

        iTags = new int[TagList.length];
        iTagCnt = Funs.byteToInt(TagList, iTags);
        RetLen = 0;
        for (i = 0; i < iTagCnt; i++) {

            TagBuffer = new byte[256];
            TagLen = PayPassApiJni.NativeGetTagValue(iTags[i], TagBuffer);
            if (TagLen <= 0 || TagLen >= 0x100) {
                continue;
            }
            TagLen = 0xff & TagLen;

            // A three-byte tag writes its top byte first and then falls through to the two-byte
            // branch. 0xDF8117 thus writes DF, 81 and 17, and RetLen grows by 3 before the length
            // byte.
            if (iTags[i] > 0xFFFF) {
                ReadBuffer[RetLen++] = (byte) ((iTags[i] >> 16) & 0xFF);
            }
            if (iTags[i] > 0xFF) {
                ReadBuffer[RetLen] = (byte) ((iTags[i] >> 8) & 0xFF);
                ReadBuffer[++RetLen] = (byte) ((iTags[i] >> 0) & 0xFF);
                RetLen++;
            } else {
                ReadBuffer[RetLen] = (byte) (iTags[i] & 0xFF);
                RetLen++;
            }

            // 获取Tag的长度
            ReadBuffer[RetLen] = (byte) TagLen;
            RetLen++;
            // 获取Data
            System.arraycopy(TagBuffer, 0, ReadBuffer, RetLen, TagLen);
            RetLen += TagLen;

        }
        return RetLen;
    }

    /**
     * Builds a readable string of "TAG=VALUE, " entries for the given tags and appends "00C0="
     * with the KSN and ", 00C2=" with the encrypted track, all in hex. It returns null when no tag
     * had a value. The listener receives only KSN and TRACKDATA here, not EMVDATA.
     */
    public String readKernelDataFormat1(byte[] TagList) {

        int[] iTags;
        byte[] TagBuffer;
        String retu;
        int len;
        byte[] ValueHex = new byte[512];
        byte[] ValueBuffer = new byte[256];
        byte[] retbuffer = new byte[1024];
        byte[] EmvBuffer = new byte[10];
        byte[] TagHex = new byte[10];
        int RetLen = 0;
        int TagLen;
        int i, iTagCnt;

        iTags = new int[TagList.length];
        iTagCnt = Funs.byteToInt(TagList, iTags);
        RetLen = 0;
        for (i = 0; i < iTagCnt; i++) {
            TagBuffer = new byte[256];
            TagLen = PayPassApiJni.NativeGetTagValue(iTags[i], TagBuffer);
            if (TagLen <= 0 || TagLen >= 0x100) {
                continue;
            }
            TagLen = 0xff & TagLen;

            // For a three-byte tag the top byte goes out first as two characters, and the lower
            // two bytes follow below as four.
            if (iTags[i] > 0xFFFF) {
                EmvBuffer[0] = (byte) ((iTags[i] >> 16) & 0xFF);
                Funs.BcdToAsc(TagHex, EmvBuffer, 2);
                System.arraycopy(TagHex, 0, retbuffer, RetLen, 2);
                RetLen += 2;
            }
            // A one-byte tag gets a zero high byte, because the expression on the else side always
            // yields 0, so tag 0x50 is written as "0050". Tags of two or three bytes write their
            // lower two bytes here.
            if (iTags[i] > 0xFF) {

                EmvBuffer[0] = (byte) ((iTags[i] >> 8) & 0xFF);
                EmvBuffer[1] = (byte) ((iTags[i] >> 0) & 0xFF);
            } else {
                EmvBuffer[0] = (byte) ((iTags[i] >> 8) & 0x00);
                EmvBuffer[1] = (byte) (iTags[i] & 0xFF);
            }
            Funs.BcdToAsc(TagHex, EmvBuffer, 4);
            System.arraycopy(TagHex, 0, retbuffer, RetLen, 4);
            RetLen += 4;

            // 分割字节
            retbuffer[RetLen++] = 0x3D;

            // 获取Data
            System.arraycopy(TagBuffer, 0, ValueBuffer, 0, TagLen);

            // The value of tag 0x50 is copied as raw bytes, so it reads as text in the result and
            // RetLen grows by TagLen rather than twice that. Other tags are hex-encoded: 9F02 with
            // 6 bytes adds "9F02=", 12 hex characters and ", ", which is 19 characters.
            if (iTags[i] == 0x50) {
                System.arraycopy(ValueBuffer, 0, retbuffer, RetLen, TagLen);
                RetLen += TagLen;
            } else {
                len = TagLen * 2;
                Funs.BcdToAsc(ValueHex, ValueBuffer, len);
                System.arraycopy(ValueHex, 0, retbuffer, RetLen, len);

                RetLen += len;
            }

            retbuffer[RetLen++] = 0x2C;
           retbuffer[RetLen++] = 0x20;


        }

        if (RetLen == 0) {
            return null;
        }

        byte[] EncTrackData = new byte[200];
        int[] EncTrackLen = new int[2];
        byte[] KSN = new byte[20];
        PayPassApiJni.NativeGetEncryptEmvTrack(EncTrackData, EncTrackLen, KSN);

        // The substring keeps only the written part of the 1024-byte buffer before the KSN and
        // track entries are added.
        retu = new String(retbuffer).substring(0, RetLen) + "00C0=";
        retu += Funs.bytes2HexString(KSN, 10);
        retu += ", 00C2=";
        retu += Funs.bytes2HexString(EncTrackData, EncTrackLen[0]);

        Hashtable<String, String> hashtable = new Hashtable<>();
        hashtable.put("KSN", Funs.bytes2HexString(KSN, 10));
        hashtable.put("TRACKDATA", Funs.bytes2HexString(EncTrackData, EncTrackLen[0]));
        this.onReturnNfcCardData(hashtable);
        return retu;
    }

    /**
     * A null or empty PIN returns false with no native call. The byte array comes from the default
     * charset, but the length passed is pin.length(), the character count. True only when native
     * returns 0.
     */
    public boolean importPin(String pin) {
        byte[] btPin;
        int nRet;

        if (TextUtils.isEmpty(pin)) {
            return false;
        }
        btPin = pin.getBytes();
        nRet = PayPassApiJni.NativeImportPin(btPin, pin.length());
        if (nRet == 0)
            return true;
        else
            return false;
    }

    public boolean importMsgConfirmRes(boolean option) {
        return true;
    }

    public int GetMstripFlag() {
        return PayPassApiJni.NativeGetMstripFlag();
    }

    /**
     * Triggers returnNfcCardData, which sends the collected card data to the listener when any tag
     * has a value.
     */
    public void sendPinEntryResult(String PIN) {

        returnNfcCardData();
    }

    public void cancelPinEntry() {

        Log.i("apilog", "PinEntryResult.CANCEL");
    }

    /**
     * Takes the same path as sendPinEntryResult: card data is gathered and sent to the listener.
     */
    public void bypassPinEntry() {

        returnNfcCardData();
    }

    /**
     * Raises the PIN request to the listener again, with type 0, 0 tries left and message "0", as
     * if the kernel had asked.
     */
    public void ProcOnlinePinAgain() {
        requestImportPin(0, 0, "0");

    }

    /**
     * An empty or null Script or iAuthSata is passed as a null array with length 0. Note that the
     * native call takes the status before the script data, the reverse of this method's
     * parameters.
     */
    public void importOnlineResp(int iAuthResult, String Script, String iAuthSata) {

        byte[] btIssuerData = null;
        int iIssuerDataLen = 0;
        byte[] btIssuerSta = null;
        int iIssuerStaLen = 0;

        if (!TextUtils.isEmpty(Script)) {
            btIssuerData = Script.getBytes();
            iIssuerDataLen = btIssuerData.length;
        }

        if (!TextUtils.isEmpty(iAuthSata)) {
            btIssuerSta = iAuthSata.getBytes();
            iIssuerStaLen = btIssuerSta.length;
        }
        PayPassApiJni.NativeImportOnlineResp(iAuthResult, btIssuerSta, iIssuerStaLen, btIssuerData,
                iIssuerDataLen);
    }

    /**
     * Picks a branch from the "nfcCardType" string. A missing or unknown type returns false with
     * no native call. Each branch fills an AID object from the hashtable and sends its
     * formTLVFormat() string through updateAID with flag 1, returning that result. Keys checked
     * with containsKey are optional; others are read directly and give null when absent. A value
     * that is not a String throws ClassCastException.
     */
    public boolean updateAID(Hashtable<String,Object> data) {
        NfcCardType nNFCCardType = NfcCardType.ErrorType;
        String strCadrdType = (String) data.get("nfcCardType");
        boolean nRet = false;

        if("MasterCard".equals(strCadrdType))
        {
            nNFCCardType = NfcCardType.MasterCard;
        }
        else if("VisaCard".equals(strCadrdType))
        {
            nNFCCardType = NfcCardType.VisaCard;
        }
        else if("AmexCard".equals(strCadrdType))
        {
            nNFCCardType = NfcCardType.AmexCard;
        }

        if(nNFCCardType == NfcCardType.MasterCard)
        {
            MAidData mAidData = new MAidData();
            mAidData.setStrApplicationIdentifier_9F06((String) data.get("ApplicationIdentifier"));

            if(true == data.containsKey("AcquirerIdentifier")) {
                mAidData.setStrAcquirerIdentifier_9F01((String) data.get("AcquirerIdentifier"));
            }

            if(true == data.containsKey("AdditionalTerminalCapabilities")) {
                mAidData.setStrAdditionalTerminalCapabilities_9F40((String) data.get("AdditionalTerminalCapabilities"));
            }

            mAidData.setStrApplicationVersionNumber_9F09((String) data.get("ApplicationVersionNumber"));

            if(true == data.containsKey("CardDataInputCapability")) {
                mAidData.setStrCardDataInputCapability_DF8117((String) data.get("CardDataInputCapability"));
            }

            if(true == data.containsKey("KernelConfiguration")) {
                mAidData.setStrKernelConfiguration_DF811B((String) data.get("KernelConfiguration"));
            }

            mAidData.setStrCVMCapabilityPerCVMRequired_DF8118((String) data.get("CVMCapabilityPerCVMRequired"));

            if(true == data.containsKey("CVMCapabilityPerNoCVMRequired")) {
                mAidData.setStrCVMCapabilityPerNoCVMRequired_DF8119((String) data.get("CVMCapabilityPerNoCVMRequired"));
            }

            mAidData.setStrDefaultUDOL_DF811A((String) data.get("DefaultUDOL"));
            mAidData.setStrReaderContactlessFloorLimit_DF8123((String) data.get("ReaderContactlessFloorLimit"));
            mAidData.setStrNoOnDeviceCVM_DF8124((String) data.get("NoOnDeviceCVM"));

            // When OnDeviceCVM is absent it takes the NoOnDeviceCVM value set above, so that
            // setter must stay earlier in this branch.
            if(true == data.containsKey("OnDeviceCVM")) {
                mAidData.setStrOnDeviceCVM_DF8125((String) data.get("OnDeviceCVM"));
            }
            else{
                mAidData.setStrOnDeviceCVM_DF8125(mAidData.getStrNoOnDeviceCVM_DF8124());
            }

            mAidData.setStrReaderCVMRequiredLimit_DF8126((String) data.get("ReaderCVMRequiredLimit"));
            mAidData.setStrTerminalActionCodesOnLine_DF8122((String) data.get("TerminalActionCodesOnLine"));
            mAidData.setStrTerminalActionCodesDenial_DF8121((String) data.get("TerminalActionCodesDenial"));
            mAidData.setStrTerminalActionCodesDefault_DF8120((String) data.get("TerminalActionCodesDefault"));
            mAidData.setStrTerminalRiskManagement_9F1D((String) data.get("TerminalRiskManagement"));
            mAidData.setStrTerminalCountryCode_9F1A((String) data.get("TerminalCountryCode"));

            nRet = updateAID(1,mAidData.formTLVFormat());
        }
        else if(nNFCCardType == NfcCardType.VisaCard)
        {
            VAidData vAidData = new VAidData();
            vAidData.setStrApplicationIdentifier_9F06((String) data.get("ApplicationIdentifier"));
            vAidData.setStrTerminalTransactionQualifiers_9F66((String)data.get("TerminalTransactionQualifiers"));
            vAidData.setStrTransactionLimit_9F92810D((String)data.get("TransactionLimit"));
            vAidData.setStrFloorLimit_9F92810F((String)data.get("FloorLimit"));
            vAidData.setStrCvmRequiredLimit_9F92810E((String)data.get("CvmRequiredLimit"));
            vAidData.setStrLimitSwitch_9F92810A((String)data.get("LimitSwitch"));
            vAidData.setStrEmvTerminalFloorLimit_9F1B((String)data.get("EmvTerminalFloorLimit"));
            nRet = updateAID(1,vAidData.formTLVFormat());
        }
        else if( nNFCCardType == NfcCardType.AmexCard)
        {
            AmexAidData amexAid_data = new AmexAidData();

            amexAid_data.setStrApplicationIdentifier_9F06((String)data.get("ApplicationIdentifier"));
            amexAid_data.setTerminalTransactionQualifiers_9F6E((String)data.get("TerminalTransactionQualifiers"));
            amexAid_data.SetTerminallimit_9F6D((String)data.get("Terminallimit"));
            amexAid_data.setStrTransactionLimit_9F92810D((String)data.get("Transactionlimit"));
            amexAid_data.setStrFloorLimit_9F92810F((String)data.get("FloorLimit"));
            amexAid_data.setStrCvmRequiredLimit_9F92810E((String)data.get("CvmRequiredLimit"));
            amexAid_data.setStrLimitSwitch_9F92810A((String)data.get("LimitSwitch"));
            amexAid_data.setStrEmvTerminalFloorLimit_9F1B((String)data.get("EmvTerminalFloorLimit"));
            amexAid_data.setStrApplicationVersion_9F09((String)data.get("ApplicationVersion"));
            amexAid_data.setStrTerminalActionCodesOnLine_DF8122((String)data.get("TerminalActionCodesOnLine"));
            amexAid_data.setStrTerminalActionCodesDenial_DF8121((String)data.get("TerminalActionCodesDenial"));
            amexAid_data.setStrTerminalActionCodesDefault_DF8120((String)data.get("TerminalActionCodesDefault"));
            amexAid_data.SetStrAmexRandom_9F928102((String)data.get("AmexRandom"));
            nRet = updateAID(1,amexAid_data.formTLVFormat());
        }

        return nRet;
    }


    /**
     * Flag 1 sends the hex text to NativeUpdateAID and flag 2 to NativeUpdateAIDList. Flags 3 and
     * 4 clear and ignore the string except in the log. Any other flag gives false. The result is
     * true only when native returns 0.
     */
    public boolean updateAID(int iUpdateFlag,String strAidInfor) {
        Log.d("cllog", "updateAID:" + strAidInfor);
        boolean nRet = false;
        int iCount;
        if (iUpdateFlag == 0x01) {
            byte[] btAidInfor;
            btAidInfor = strAidInfor.getBytes();
            // The ASCII hex text packs two characters per byte, so a 10-character string gives a
            // 5-byte buffer.
            byte[] btInByte = new byte[btAidInfor.length / 2];
            Funs.AscToBcd(btInByte, btAidInfor, btAidInfor.length);
            iCount = PayPassApiJni.NativeUpdateAID(btInByte, btInByte.length);

        } else if (iUpdateFlag == 0x02) {
            byte[] btAidInfor;
            btAidInfor = strAidInfor.getBytes();
            byte[] btInByte = new byte[btAidInfor.length / 2];
            Funs.AscToBcd(btInByte, btAidInfor, btAidInfor.length);
            iCount = PayPassApiJni.NativeUpdateAIDList(btInByte, btInByte.length);

        } else if (iUpdateFlag == 0x03) {
             iCount = PayPassApiJni.NativeAIDClear();
        } else if (iUpdateFlag == 0x04) {
            iCount = PayPassApiJni.NativeAIDListClear();

        } else {
            iCount = -1;
        }

        if (iCount == 0) {
            nRet = true;
        }

        return nRet;
    }

    /**
     * Each of Rid, Index, Modulus and Exponent is required, and the first one missing returns
     * false before any native call. Hashtable holds no null values, so a present key always has a
     * non-null value.
     */
    public boolean updateCAPK(Hashtable<String, Object> CapkInfor) {
        boolean Ret;
        CapkData capkData = new CapkData();
        if(true == CapkInfor.containsKey("Rid"))
        {
            capkData.setStrRid_9F06((String) CapkInfor.get("Rid"));
        }
        else
        {
            return false;
        }

        if(true == CapkInfor.containsKey("Index"))
        {
            capkData.setStrIndex_DF33((String) CapkInfor.get("Index"));
        }
        else
        {
            return false;
        }

        if(true == CapkInfor.containsKey("Modulus"))
        {
            capkData.setStrMode_DF34((String) CapkInfor.get("Modulus"));
        }
        else
        {
            return false;
        }

        if(true == CapkInfor.containsKey("Exponent"))
        {
            capkData.setStrExp_DF35((String) CapkInfor.get("Exponent"));
        }
        else
        {
            return false;
        }

        Ret = updateCAPK(1,capkData.formTLVFormat());
        Log.d("emvlog", "updateCAPK: "+ Ret);
        return Ret;
    }

    /**
     * Flag 1 adds or updates a key, flag 2 deletes the one described and flag 3 clears them all.
     * Any other flag leaves iCount at -1, which logs and returns false. As in updateAID, hex text
     * becomes half as many bytes.
     */
    public boolean updateCAPK(int iUpdateFlag, String strCapkInfor) {

        boolean bRet = false;
        int iCount = -1;
        if (iUpdateFlag == 1) {
            byte[] btCapkInfor;
            btCapkInfor = strCapkInfor.getBytes();
            byte[] btInByte = new byte[btCapkInfor.length / 2];
            Funs.AscToBcd(btInByte, btCapkInfor, btCapkInfor.length);
            iCount = PayPassApiJni.NativeUpdateCAPK(btInByte, btInByte.length);

        } else if (iUpdateFlag == 2) {
            byte[] btCapkInfor;
            btCapkInfor = strCapkInfor.getBytes();
            byte[] btInByte = new byte[btCapkInfor.length / 2];
            Funs.AscToBcd(btInByte, btCapkInfor, btCapkInfor.length);
            iCount = PayPassApiJni.NativeDeleteCAPK(btInByte, btInByte.length);

        } else if (iUpdateFlag == 3) {
            iCount = PayPassApiJni.NativeCAPKClear();
        }

        if (iCount == 0) {
            bRet = true;
        } else {
            LogUtils.e("iRet =%d" + iCount);
        }

        return bRet;
    }

    /**
     * Builds one hex TLV string of 14 tags in fixed order. Each tag is followed by a two-character
     * length in bytes (hex characters / 2) and the value, and the whole is wrapped as "7F00" plus
     * a two-digit total length before going to NativeSetTermPara. Every getter must return
     * non-null, or length() throws NullPointerException.
     */
    public void setTermPara(TermParaData termParaData) {
        String TermParaBuffer = new String();
        String TermParaBuffer1 = new String();

        String TermCode = termParaData.getTermCode_9F1A();

        TermParaBuffer = TermParaBuffer + "9F1A";
        // Values under 16 bytes get "0" and one hex digit. A value "1234" is 2 bytes, so the
        // string gets "9F1A" + "02" + "1234".
        if ((TermCode.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermCode.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (TermCode.length() / 2 / 16 + "") + (TermCode.length() / 2 % 16 + "");
        }
        TermParaBuffer = TermParaBuffer + TermCode;

        TermParaBuffer1 = termParaData.getTermTpye_9F35();
        TermParaBuffer = TermParaBuffer + "9F35";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (TermParaBuffer1.length() / 2 / 16 + "") + (TermParaBuffer1.length() / 2 % 16 + "");
        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        TermParaBuffer1 = termParaData.getTermCap_9F33();
        TermParaBuffer = TermParaBuffer + "9F33";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (TermParaBuffer1.length() / 2 / 16 + "") + (TermParaBuffer1.length() / 2 % 16 + "");
        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        TermParaBuffer1 = termParaData.getTermAddCap_9F40();
        TermParaBuffer = TermParaBuffer + "9F40";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (TermParaBuffer1.length() / 2 / 16 + "") + (TermParaBuffer1.length() / 2 % 16 + "");
        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        TermParaBuffer1 = termParaData.getPosEntryMode_9F39();
        TermParaBuffer = TermParaBuffer + "9F39";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (TermParaBuffer1.length() / 2 / 16 + "") + (TermParaBuffer1.length() / 2 % 16 + "");
        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        TermParaBuffer1 = termParaData.getAcquirerIdentifier_9F01();
        TermParaBuffer = TermParaBuffer + "9F01";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (TermParaBuffer1.length() / 2 / 16 + "") + (TermParaBuffer1.length() / 2 % 16 + "");
        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        TermParaBuffer1 = termParaData.getIFDsn_9F1E();
        TermParaBuffer = TermParaBuffer + "9F1E";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (TermParaBuffer1.length() / 2 / 16 + "") + (TermParaBuffer1.length() / 2 % 16 + "");
        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        TermParaBuffer1 = termParaData.getMerchantCategoryCode_9F15();
        TermParaBuffer = TermParaBuffer + "9F15";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            // The two digits are the length's high and low hex nibbles: a 20-byte value gives "1"
            // and "4", that is "14".
            TermParaBuffer = TermParaBuffer + (Integer.toHexString(TermParaBuffer1.length() / 2 / 16)) + (Integer.toHexString(TermParaBuffer1.length() / 2 % 16));
        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        TermParaBuffer1 = termParaData.getMerchantIdentifier_9F16();
        TermParaBuffer = TermParaBuffer + "9F16";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (Integer.toHexString(TermParaBuffer1.length() / 2 / 16)) + (Integer.toHexString(TermParaBuffer1.length() / 2 % 16));

        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        TermParaBuffer1 = termParaData.getMerchantName_9F4E();
        TermParaBuffer = TermParaBuffer + "9F4E";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (Integer.toHexString(TermParaBuffer1.length() / 2 / 16)) + (Integer.toHexString(TermParaBuffer1.length() / 2 % 16));
        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        TermParaBuffer1 = termParaData.getTerminalId_9F1C();
        TermParaBuffer = TermParaBuffer + "9F1C";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (Integer.toHexString(TermParaBuffer1.length() / 2 / 16)) + (Integer.toHexString(TermParaBuffer1.length() / 2 % 16));
        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        TermParaBuffer1 = termParaData.getTag_9F918401();
        TermParaBuffer = TermParaBuffer + "9F918401";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (Integer.toHexString(TermParaBuffer1.length() / 2 / 16)) + (Integer.toHexString(TermParaBuffer1.length() / 2 % 16));
        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        TermParaBuffer1 = termParaData.getTag_9F918404();
        TermParaBuffer = TermParaBuffer + "9F918404";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (Integer.toHexString(TermParaBuffer1.length() / 2 / 16)) + (Integer.toHexString(TermParaBuffer1.length() / 2 % 16));
        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        TermParaBuffer1 = termParaData.getTag_DF69();
        TermParaBuffer = TermParaBuffer + "DF69";
        if ((TermParaBuffer1.length() / 2) < 16) {
            TermParaBuffer = TermParaBuffer + "0" + Integer.toHexString(TermParaBuffer1.length() / 2);
        } else {
            TermParaBuffer = TermParaBuffer + (Integer.toHexString(TermParaBuffer1.length() / 2 / 16)) + (Integer.toHexString(TermParaBuffer1.length() / 2 % 16));
        }
        TermParaBuffer = TermParaBuffer + TermParaBuffer1;

        // The total length covers every tag written above, counted in bytes. An inner string of
        // 100 hex characters is 50 bytes and gives "3" + "2" = "32".
        String length = (Integer.toHexString(TermParaBuffer.length() / 2 / 16)) + "" + (Integer.toHexString(TermParaBuffer.length() / 2 % 16));
        String sTermPara = "7F00" + length + TermParaBuffer;
        LogUtils.d("strTermPara=" + sTermPara);
        byte[] p_Buff = Funs.StrToHexByte(sTermPara);
        PayPassApiJni.NativeSetTermPara(p_Buff, p_Buff.length);
    }

    /**
     * Shared by returnNfcCardData and readKernelDataFormat1. It passes the data on only when a
     * listener has been set.
     */
    public void onReturnNfcCardData(Hashtable<String,String> Result) {
        if (mPayPassListener != null) {
            mPayPassListener.onReturnNfcCardData(Result);
        }
    }


    @Override
    public void requestTipsConfirm(String strMessage) {
        if (mPayPassListener != null) {
            mPayPassListener.onNFCrequestTipsConfirm(strMessage);
        }
    }

    /**
     * Card data goes out before the online request, so the listener already has EMVDATA, KSN and
     * TRACKDATA when it is asked to go online.
     */
    @Override
    public void onRequestOnline() {
        returnNfcCardData();
        if (mPayPassListener != null) {
            mPayPassListener.onNFCrequestOnline();
        }
    }

    /**
     * Returns null when the kernel reports a length outside 1 to 255. Otherwise it returns that
     * many bytes of the value in hex.
     */
    public String GetEmvCLTagValue(int iTagIndex) {
        byte[] TagValue;
        int ValueLen;
        String StrTagValue = null;

        TagValue = new byte[256];
        ValueLen = PayPassApiJni.NativeGetTagValue(iTagIndex, TagValue);
        if (ValueLen > 0 && ValueLen < 256)
            StrTagValue = Funs.bytes2HexString(TagValue, ValueLen);
        return StrTagValue;
    }

    @Override
    public void onTransResult(byte ucResult) {
        // Only results 1 and 4 gather and send card data. Every result is then passed on to the
        // listener.
        if (ucResult == 4 || ucResult == 1) {
            returnNfcCardData();
        }
        if (mPayPassListener != null) {
            LogUtils.d("onTransResult result=" + ucResult);
            mPayPassListener.onNFCTransResult(ucResult);
        }

    }

    @Override
    public void onErrorInfor(int iErrorID, String strErrMsg) {
        if (mPayPassListener != null) {
            mPayPassListener.onNFCErrorInfor(iErrorID, strErrMsg);
        }

    }

    @Override
    public void requestImportPin(int iType, int iLeftTimes, String strMessage) {
        Log.i("cllog", "requestImportPin");
        if (mPayPassListener != null) {
            mPayPassListener.onNFCrequestImportPin(iType, iLeftTimes, strMessage);
        }

    }

    /**
     * Fixed string that the constructor only logs.
     */
    public String getEMVjarVers() {

        return "NFC-L2-jar V1.1.1";

    }

}
