/*
 * Drives a card-payment terminal through the native EMV library and a contactless kernel. It
 * prepares the readers and stored key and application lists, polls the chip, stripe and tap
 * readers, and steps an inserted chip card through application choice, reading, authentication,
 * cardholder verification and risk analysis. Requests and results go to the host through the
 * EmvListener given to the constructor, and the host answers through the public select, send and
 * cancel methods. The steps share state in fields: g_iret holds cancel and confirm answers,
 * TransAmount, backamt and TransCurrCode hold the amounts, g_CVMTYPE holds the verification kind,
 * and g_checkCardRun records that checkCard already found a chip card. The usual order is
 * checkCard, startEmv, selectApplication, then the PIN or online-result calls.
 */
package com.selderix.i9000s.api.emv;

import android.app.Activity;
import android.content.Context;
import android.device.MagManager;
import android.device.SEManager;
import android.os.Bundle;
import android.util.Log;

import com.garsatix.UROPElibJni;
import com.selderix.i9000s.api.emv.ContantPara.AccountSelectionResult;
import com.selderix.i9000s.api.emv.ContantPara.CheckCardMode;
import com.selderix.i9000s.api.emv.ContantPara.CheckCardResult;
import com.selderix.i9000s.api.emv.ContantPara.CurrencyCharacter;
import com.selderix.i9000s.api.emv.ContantPara.DisplayText;
import com.selderix.i9000s.api.emv.ContantPara.EmvOption;
import com.selderix.i9000s.api.emv.ContantPara.Error;
import com.selderix.i9000s.api.emv.ContantPara.PinEntryResult;
import com.selderix.i9000s.api.emv.ContantPara.TerminalSettingStatus;
import com.selderix.i9000s.api.emv.ContantPara.TransactionResult;
import com.selderix.i9000s.api.emv.ContantPara.TransactionType;
import com.selderix.i9000s.api.emv.PayPassApi.NfcCardType;
import com.selderix.paypassApi.PayPassApiJni;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Also receives native callbacks: the constructor stores this instance in the static
 * EmvJni.mJniEmvListener, so when several instances exist, the last one constructed gets them.
 */
public class EmvApi implements EmvJni.JniEmvListener {

    private static final String ACTIVITY_TAG = "emvlog";
    /**
     * Static flag shared by all instances. checkCard sets it to 1 once a chip card's ATR is
     * accepted, and startEmv then skips its own chip-slot polling. checkCard and
     * checkMaginEMVfallBack reset it to 0 when they start.
     */
    public static int g_checkCardRun = 0;

    public static final int BUILD_INDIA = 0;
    public static final int BUILD_NORMAL = 1;

    public static final int BUILD_TYPE = BUILD_NORMAL ;

    /**
     * Passed as the first argument of initTrans in startEmv; this class only reads it.
     */
    public byte T9C = 0;
    /**
     * Amount in minor units. startEmv scales a decimal text by 100, while setAmount takes an
     * integer text as is; both feed initTrans.
     */
    public long TransAmount = 0;
    public long backamt;
    /**
     * Filled by AscToBcd from four ASCII digits, a leading '0' plus the three-digit currency code,
     * and then handed to setCurrencyCode.
     */
    public byte TransCurrCode[] = new byte[6];
    /**
     * Shared answer flag: 1 means cancel or refuse, 0 means go on. Before a synchronous listener
     * request, the code sets it to 1 and tests it as soon as the listener returns. The host must
     * call the matching send...Result(true) inside that callback, or the transaction ends as
     * CANCELED. selectApplication also stores AppSel's return code here.
     */
    public int g_iret = 0;

    /**
     * Holds the int returned by CVMStart or CVMContinue. It is compared with the byte codes below
     * and read again when deciding whether to ask for a signature.
     */
    public int g_CVMTYPE = 0;
    public PinEntryResult g_PinEntryPro;

    /**
     * These codes are ASCII digit characters, so they match native return values 48 to 52 ('0' to
     * '4'), not 0 to 4.
     */
    public byte _NEED_SIGNED = '0';
    public byte _NEED_SHOW_CERT = '1';
    public byte _NEED_INPUT_ONLINE_PIN = '2';
    public byte _NEED_INPUT_OFFPLAIN_PIN = '3';
    public byte _NEED_INPUT_OFFENCRY_PIN = '4';
    /**
     * Must be set through emv_setContext before any offline PIN entry, and must be an Activity,
     * because the PIN paths cast it to post work to the UI thread.
     */
    public Context mContext;
    private EmvListener mEmvListener;
    SEManager mSEManager;
    Bundle param;
    /**
     * Set to 1 for offline plain PIN and 2 for offline encrypted PIN. mPedInputListenerOFP reads
     * it to choose which native call receives the entered data.
     */
    int pinType = 0;


    /**
     * Stores the listener, registers for native callbacks and prepares the library. A device
     * without the data directory gets the built-in lists loaded on this call.
     */
    public EmvApi(EmvListener listener) {
        mEmvListener = listener;
        EmvJni.mJniEmvListener = this;
        // Whether this directory already exists decides, in initEmv, if the default AID and CAPK
        // lists are reloaded.
        String path = "/sdcard/UROPE/";
        initEmv(path);
    }
    /**
     * Counts failed chip resets in checkCard. When it reaches 3, NEED_FALLBACK is reported and a
     * swipe of a chip-marked stripe is accepted as MSR instead of being refused.
     */
    static int icoutMG = 0;

    /**
     * Stripe-only polling used after a chip card has no EMV applications. For up to 30 seconds it
     * reads the magnetic reader. It reports BAD_SWIPE and keeps polling for reads under 16 bytes,
     * and returns at once with MSR on a good swipe. It stops with an error on cancel and reports
     * TIMEOUT when the timer runs out.
     */
    private void checkMaginEMVfallBack() {
        Hashtable<String, String> rettable = new Hashtable<String, String>();
        MagManager mMagManager = new MagManager();
        icoutMG = 0;
        // Clears the cancel flag and the chip state so that a cancel from the earlier chip attempt
        // does not end this poll at once.
        g_iret = 0;
        g_checkCardRun = 0;
        int time_out = 30 * 1000;
        mMagManager.open();

        Funs.startTimer(time_out);
        do{
            byte StripInfo[] = new byte[1024];
            byte CardNumber[] = new byte[20];
            byte CardServiceCode[] = new byte[2];
            int iret;
            int allLen = 0;
            int tklen1 = 0;
            int i;
            // Set by cancelCheckCard (or any other cancel method) from another thread while this
            // loop runs.
            if (g_iret == 1) {
                onError(Error.DEVICE_BUSY, "cancel");
                mMagManager.close();
                return;
            }
            iret = mMagManager.checkCard();
            if (iret == 0) {
                allLen = mMagManager.getAllStripInfo(StripInfo);
                // Reads StripInfo[1] as the length of the first block and takes the card number
                // from offset tklen1+4. It scans up to 23 bytes for '=' (0x3D). Example: with
                // tklen1 = 0 and a 16-digit number, '=' is found at i = 16, 16 bytes are copied,
                // and the service-code digit is read at 4+16+5 = 25, past the separator and the
                // four characters after it. With no '=' the loop ends at i = 24 and 20 bytes are
                // copied.
                if(allLen > 8){
                    tklen1 = StripInfo[1] & 0xFF;
                    for (i = 1; i < 24; i++) {
                        if (StripInfo[tklen1 + 4 + i] == 0x3D)
                            break;
                    }
                    System.arraycopy(StripInfo, tklen1 + 4, CardNumber, 0, Math.min(i, CardNumber.length));
                    CardServiceCode[0] = StripInfo[tklen1 + 4 + i + 5];
                }
                // Reads shorter than 16 bytes are refused, but the loop goes on, so the cardholder
                // can swipe again within the same 30 seconds.
                if (allLen < 16) {
                    rettable = new Hashtable<String, String>();
                    onReturnCheckCardResult(CheckCardResult.BAD_SWIPE, rettable);
                }else{
                    rettable = new Hashtable<String, String>();
                    rettable.put("StripInfo",Funs.bytes2HexString(StripInfo, allLen));
                    // CardNumber is zero-filled past the digits, and String.trim drops those NUL
                    // characters because it removes every leading and trailing char at or below
                    // U+0020.
                    rettable.put("CardNo",new String(CardNumber).trim());
                    onReturnCheckCardResult(CheckCardResult.MSR, rettable);
                    mMagManager.close();
                    return;
                }
            }
        } while( Funs.checkTimer() != 0);
        // Reached only when the timer expires. rettable is still the empty table or the one from
        // the last bad swipe.
        mMagManager.close();
        Log.i("maxlog","time out");
        onReturnCheckCardResult(CheckCardResult.TIMEOUT, rettable);
    }

    /**
     * Maps the error codes of CreateAppLists and AppSel to transaction results, and any unknown
     * code to SELECT_APP_FAIL. Code -216 also starts the stripe fallback, and this method returns
     * only after that fallback ends.
     */
    private void process_selectAppRet(int iret) {
        switch (iret) {
            case -230:
                onReturnTransactionResult(TransactionResult.SELECT_APP_FAIL);
                break;
            case -217:
                onReturnTransactionResult(TransactionResult.APPLICATION_BLOCKED_APP_FAIL);
                break;
            case -214:
                onReturnTransactionResult(TransactionResult.CARD_BLOCKED_APP_FAIL);
                break;
            case -216:
                onReturnTransactionResult(TransactionResult.NO_EMV_APPS);
                // Blocks until the chip card leaves the slot before the magnetic poll begins.
                onCheckCardisOut();
                checkMaginEMVfallBack();

                break;
            default:
                onReturnTransactionResult(TransactionResult.SELECT_APP_FAIL);
                break;
        }
        return;
    }

    /**
     * Hands the data directory to the library and opens the chip, contactless, stripe and PIN
     * devices. When the directory already existed, it returns 0 right after opening. Otherwise it
     * empties both stores, loads the built-in CAPK and AID records, and sets the terminal
     * configuration. The value returned is then the last updateAID result.
     */
    private int initEmv(String path) {
        // Hex text, two characters per byte, turned into binary TLV records by AscToBcd before
        // loading.
        String[] strCAPK = {
                "9F0605A0000003339F220103DF050420241231DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26BF010131DF070101"
        };
        String[] strAID = {
                "9F0608A000000333010101DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000001000000DF1906000001000000DF2006000001000000DF2106000001000000","9F0608A000000333010102DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000001000000DF1906000001000000DF2006000001000000DF2106000001000000","9F0608A000000333010103DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000001000000DF1906000001000000DF2006000001000000DF2106000001000000"
        };
        String str = path;
        int init = 0;
        int ret = 0;

        File f = new File(str);
        // A missing directory means first use: it is created and init stays 0, so the defaults
        // below are loaded.
        if (!f.exists()) {
            f.mkdirs();
        }else{
            init = 1;
        }
        UROPElibJni.SETPath(str.getBytes(), str.getBytes().length);
        byte [] strvers = new byte[100];
        ret = UROPElibJni.GetVers(strvers);

        UROPElibJni.GMax3250Open();
        UROPElibJni.ICCOpen();
        UROPElibJni.PIccOpen();
        UROPElibJni.MagCardOpen();
        UROPElibJni.PEDatasInit();

        // already initialised before: keep the stored AID/CAPK lists
        if(init == 1)
            return 0;

        // Both stores are emptied first, so after this block they hold only the entries in the two
        // arrays.
        ret = UROPElibJni.ClearAID();
        ret = UROPElibJni.ClearCAPK();
        for(int i=0;i<strCAPK.length;i++)
        {
            String capk = strCAPK[i];
            byte [] bcapk = capk.getBytes();
            // Half-length buffer because two hex characters make one byte; for example, the four
            // characters "9F06" become two bytes.
            byte [] bncapk = new byte[bcapk.length/2];
            Funs.AscToBcd(bncapk,bcapk,bcapk.length);
            ret = UROPElibJni.updateCAPK(bncapk,bncapk.length);
            Log.i(ACTIVITY_TAG,"updateCAPK ret:" + ret);

        }
        for(int i=0;i<strAID.length;i++)
        {
            String tag = strAID[i];
            byte [] btag = tag.getBytes();
            byte [] bntag = new byte[btag.length/2];
            Funs.AscToBcd(bntag,btag,btag.length);
            ret = UROPElibJni.updateAID(bntag,bntag.length);

        }

        byte[] caps = new byte[]{(byte) 0xE0, (byte) 0xE1, (byte) 0xC8};
        byte[] emvcaps = new byte[]{(byte) 0x60, (byte) 0x00, (byte) 0xF0, (byte) 0xA0, (byte) 0x01};
        byte[] mch = "12345678".getBytes();
        byte[] terc = new byte[]{(byte) 0x03, (byte) 0x56};
        byte[] ter = "88888888".getBytes();
        byte[] countryCode = new byte[]{3, 86};


        byte emvhook = (byte) 1;
        byte termtype = (byte) 0x22;
        byte supportPBOC = (byte) 2;
        byte needOnline = (byte) 1;
        byte aidhook = (byte) 1;
        byte bNeedTermConfig = (byte) 1;
        byte supportAidLen = (byte) 0;
        // Terminal id "88888888", merchant id "12345678", terminal type 0x22, the caps and emvcaps
        // bytes, and the online flag go to the library. The other flag arguments are passed as 0.
        UROPElibJni.initTermConfig(ter, mch, new byte[6],
                termtype,
                caps, emvcaps, (byte) 0, (byte) 0, (byte) 0,
                needOnline, (byte) 0, (byte) 0, (byte) 0, (byte) 0
        );
        // Any exception from the native call is printed and otherwise ignored, so initialisation
        // carries on to the return.
        try {
            UROPElibJni.doit();// calling a C function
        } catch (Exception e) {
            System.out.println("In Java:\n\t" + e);
        }
        return ret;
    }

    /**
     * Appends one TLV record to strTlvs at offset and returns the next free offset. It writes a
     * two-byte tag, then a length (one byte below 128, else 0x81 followed by the byte), then the
     * value decoded from hex text. Example: tag 0x9F09 with "0020" writes 9F 09 02 00 20 and
     * returns offset+5. A 144-byte value under 0xDF02 is written as DF 02 81 90 followed by the
     * 144 bytes. Only two-byte tags can be written, and a null strvals throws
     * NullPointerException.
     */
    public static int tag_str_toTLV( byte[] strTlvs, int offset, int tag,String strvals) {

        int len = strvals.length();
        byte[] vals = Funs.StrToHexByte(strvals);
        strTlvs[offset++] = (byte) ((tag >> 8) & 0xFF);
        strTlvs[offset++] = (byte) ((tag) & 0xFF);
        len /= 2;
        if (0x80 <= len) {
            strTlvs[offset++] = (byte) (0x81);
            strTlvs[offset++] = (byte) ((len) & 0xFF);
        } else {
            strTlvs[offset++] = (byte) ((len) & 0xFF);

        }

        System.arraycopy(vals, 0, strTlvs, offset, len);
        offset += len;
        return offset;
    }


    /**
     * Builds a contact CAPK record in a fixed tag order, with a fixed constant under 0xDF05, and
     * loads it into the library. All six records must fit in the 300-byte buffer, or arraycopy
     * throws.
     */
    public static void updateCAPK(CAPK capk) {
        byte[] strTlvs = new byte[300];
        int offset = 0;
        offset = tag_str_toTLV(strTlvs,offset,0x9f06,capk.rid);
        offset = tag_str_toTLV(strTlvs,offset,0x9f22,capk.index);
        offset = tag_str_toTLV(strTlvs,offset,0xdf04,capk.exponent);
        offset = tag_str_toTLV(strTlvs,offset,0xdf05,"20301231");
        offset = tag_str_toTLV(strTlvs,offset,0xdf02,capk.modulus);
        offset = tag_str_toTLV(strTlvs,offset,0xdf03,capk.checksum);

        UROPElibJni.updateCAPK(strTlvs,offset);
    }

    /**
     * Builds the contactless CAPK text through CapkData, converts the hex text to bytes, and loads
     * it into the contactless kernel. Returns the kernel's result code.
     */
    public static int updateCAPK_nfc(CAPK capk) {

        CapkData capkdata = new  CapkData();
        capkdata.setStrRid_9F06(capk.rid);
        capkdata.setStrIndex_DF33(capk.index);
        capkdata.setStrMode_DF34(capk.modulus);
        capkdata.setStrExp_DF35(capk.exponent);
        byte [] bnfcCAPK = capkdata.formTLVFormat().getBytes();
        byte [] btnfcCAPK = new byte[bnfcCAPK.length/2];
        Funs.AscToBcd(btnfcCAPK,bnfcCAPK,bnfcCAPK.length);
        int iRet = 0;

        iRet = PayPassApiJni.NativeUpdateCAPK(btnfcCAPK,btnfcCAPK.length);
        Log.d(ACTIVITY_TAG,"updateCAPK iRet: "+iRet);
        return iRet;
    }


    /**
     * Collects the contactless card data after a tap. It walks the tag list and appends, for each
     * tag the kernel can supply, the tag, a one-byte length and the value as hex text into strtag.
     * It also fetches the encrypted track and KSN, and passes all three to onReturnNfcCardData.
     * Returns -1, without calling the listener, when no tag had a value.
     */
    private int returnNfcCardData(){

        // tags to collect, parsed into tag values by Funs.byteToInt
        byte[] tagLst = new byte[]{
                (byte) 0x9f, 0x02,//Amount authorised
                (byte) 0x9f, 0x03,
                (byte) 0x9f, 0x26,
                0x5f, 0x24,
                (byte) 0x82,
                0x50,
                0x5f, 0x34,
                (byte) 0x9f, 0x36,
                (byte) 0x9f, 0x07,
                (byte) 0x9f, 0x09,
                (byte) 0x9f, 0x27,
                (byte) 0x9f, 0x34,
                (byte) 0x84,
                (byte) 0x9f, 0x1e,
                (byte) 0x9f, 0x10,
                (byte) 0x9f, 0x33,
                (byte) 0x9f, 0x1a,
                (byte) 0x9f, 0x35,
                (byte) 0x95,
                (byte) 0x9f, 0x53,
                0x5f, 0x2a,
                (byte) 0x9a,
                (byte) 0x9c,
                (byte) 0x9f, 0x37,
                (byte) 0x9f, 0x41,
                (byte) 0x9f, 0x63,
                (byte) 0x98,
                0x4f,
                0x5f, 0x20,
                (byte) 0x9f, 0x1d,
        };
        // Example of the text built below: tag 0x9F02 returned with 6 bytes adds "9F0206" followed
        // by 12 hex characters; tag 0x82 with 2 bytes adds "8202" followed by 4.
        Log.i("paypassApi","getNfcCardData---");
        byte [] strtag = new byte[1024];
        byte [] val = new byte[10];
        byte [] hexBuf = new byte[10];
        byte [] lenval = new byte[10];
        byte [] strvals = new byte[256];
        byte [] strTrackAll = new byte[512];
        int strpos = 0;

        int [] nlst = new int[tagLst.length];
        int iSize = Funs.byteToInt(tagLst,nlst);

        for(int i=0;i<iSize;i++){
            byte tagValue[] = new byte[256];
            int iRet = PayPassApiJni.NativeGetTagValue(nlst[i], tagValue);

            // Missing tags (0 or a negative return) are skipped, as are values of 256 bytes or
            // more, which would not fit the 256-byte strvals copy.
            if((iRet<=0)||(iRet>=256))
                continue;

            //获取key
            if(nlst[i] >0xFF ){
                // Tags above 0xFF take four hex characters, split into high and low bytes (0x9F26
                // gives "9F26"); single-byte tags take two (0x82 gives "82").
                val[0] = (byte) ((nlst[i]>> 8) & 0xFF);
                val[1] = (byte) ((nlst[i]>> 0) & 0xFF);
                Funs.BcdToAsc(hexBuf, val,4);
                System.arraycopy(hexBuf, 0, strtag, strpos, 4);
                strpos+=4;
            }
            else
            {
                val[0] = (byte) ((nlst[i]) & 0xFF);
                Funs.BcdToAsc(hexBuf, val,2);
                System.arraycopy(hexBuf, 0, strtag, strpos, 2);
                strpos+=2;

            }

            //获取长度
            lenval[0] = (byte) ((iRet>> 0) & 0xFF);
            // The length is one bare byte in two hex characters (8 gives "08"), with no 0x81
            // prefix, unlike tag_str_toTLV.
            Funs.BcdToAsc(hexBuf, lenval,2);
            System.arraycopy(hexBuf, 0, strtag, strpos, 2);
            strpos+=2;
            //获取数据
            System.arraycopy(tagValue, 0, strvals, 0, iRet);
            // Writes iRet*2 characters, two per value byte, before the copy into strtag.
            Funs.BcdToAsc(strTrackAll, strvals, iRet*2);
            System.arraycopy(strTrackAll, 0, strtag, strpos, iRet*2);
            strpos+=(iRet*2);
        }

        if ( 0== strpos)
            return -1;

        byte [] datas = new byte[200];
        int [] ilen = new int[2];
        byte []ksns = new byte[20];
        // Fills datas with up to 200 bytes of encrypted track data, ilen[0] with its byte count,
        // and ksns. Only the first 10 KSN bytes are reported below.
        PayPassApiJni.NativeGetEncryptEmvTrack(datas, ilen, ksns);

        String tags=new String(strtag);
        // Cuts the text to the characters actually written; the rest of the 1024-byte buffer is
        // zeros.
        tags = tags.substring(0,strpos);
        Hashtable<String, String> rettable = new Hashtable<String, String>();
        rettable.put("EMVDATA", tags);
        rettable.put("KSN",Funs.bytes2HexString(ksns,10));
        rettable.put("TRACKDATA", Funs.bytes2HexString(datas, ilen[0]));
        onReturnNfcCardData(rettable);
        return 0;
    }

    /**
     * Starts a chip transaction from the host's option map. It sets the amounts, currency and
     * chip-slot timeout, waits for an inserted card unless checkCard already found one, and opens
     * the transaction in the library. It then builds the candidate application list, splitting the
     * names at CR LF, and asks the host to pick one. The host continues with
     * selectApplication(index); every failure is reported and ends the call.
     */
    public void startEmv(Hashtable<String, Object> data) {
        g_iret = 0;
        EmvOption emvOption = (EmvOption)(data.get("emvOption"));
        boolean bforceOnline = false;
        // A missing option, or any value other than these two, leaves force-online off.
        if (emvOption == EmvOption.START) {
            bforceOnline = false;
        } else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
            bforceOnline = true;
        }

        if (data.containsKey("amount")) {
            // Decimal major units scaled to minor units. Math.round absorbs binary error: "0.29"
            // gives 28.999999999999996 after multiplying, which rounds to 29; "12.34" gives 1234.
            TransAmount = Math.round(Double.parseDouble(data.get("amount").toString()) * 100);
        } else {
            // The host must answer synchronously: setAmount inside the callback fills TransAmount,
            // and cancelSetAmount sets g_iret, which ends the start here.
            onRequestSetAmount();
            if (g_iret == 1) {
                return;
            }
        }

        if (data.containsKey("cashbackAmount")) {
            backamt = Math.round(Double.parseDouble(data.get("cashbackAmount").toString()) * 100);
        }else
        {
            backamt = 0;
        }
        // This timeout is in seconds, unlike checkCard's, which is in milliseconds. Only values
        // from 1 to 99 are used: 45 gives 45000 ms, while 0 or 120 keep 30000 ms.
        long read_timeout = 30;
        if (data.containsKey("checkCardTimeout")) {

            read_timeout = (long) Double.parseDouble(data.get("checkCardTimeout").toString());
        }

        // The code must have at least three characters. It is padded to four with a leading '0',
        // so "156" becomes "0156".
        if (data.containsKey("currencyCode")) {
            String cuc = (String)data.get("currencyCode");
            byte [] buc = cuc.getBytes();
            byte [] ascitd = new byte[6];
            ascitd[0] = '0';
            for(int i=0;i<3;i++)
            {
                ascitd[i+1] = buc[i];
            }

            Funs.AscToBcd(TransCurrCode,ascitd,4);
            UROPElibJni.setCurrencyCode(TransCurrCode);
        }

        // Skipped when checkCard already reported INSERTED_CARD. A swipe-only or tap-only mode
        // never matches the insert test below, so that loop then ends only by timeout or cancel.
        if (g_checkCardRun == 0) {
            CheckCardMode checkMode = CheckCardMode.SWIPE_OR_INSERT;
            CheckCardResult ccrslt = CheckCardResult.NO_CARD;
            if (data.containsKey("checkCardMode")) {
                checkMode = (CheckCardMode) data.get("checkCardMode");
            }
            int iret = 0;
            byte[] dataOut = new byte[4];
            int time_out = 30 * 1000;
            if ((read_timeout > 0) &&  (read_timeout < 100)) {
                time_out = (int)read_timeout * 1000;
            }
            Funs.startTimer(time_out);
            while (true) {
                try {
                    // Polls every 100 ms. The timeout and cancel checks come after the card test,
                    // so a card present on the first pass wins.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (checkMode == CheckCardMode.SWIPE_OR_INSERT || checkMode == CheckCardMode.INSERT || checkMode == CheckCardMode.INSERT_OR_TAP || checkMode == CheckCardMode.SWIPE_OR_INSERT_OR_TAP) {
                    iret = UROPElibJni.ICCCheck(dataOut);
                    if (iret == 0) {
                        ccrslt = CheckCardResult.INSERTED_CARD;
                        break;
                    }
                }
                if (Funs.checkTimer() == 0) {
                    onError(Error.DEVICE_BUSY, "time out");
                    return;
                }
                if (g_iret == 1) {
                    onError(Error.DEVICE_BUSY, "cancel");
                    return;
                }
            }
        }
        // The third argument is 1 only for START_WITH_FORCE_ONLINE; the amount and cashback are in
        // minor units.
        UROPElibJni.initTrans(T9C,(byte)1,(bforceOnline ? (byte)1 : (byte)0),(byte)0,(byte)0,(byte)0,TransAmount,backamt);
        int ret = UROPElibJni.CreateAppLists();
        if( ret != 0)
        {
            // These two codes turn into a prompt to use the magnetic stripe and end the call; any
            // other nonzero code goes through process_selectAppRet, which for -216 runs the stripe
            // fallback.
            if((ret == -201)||(ret == -202)){
                onRequestDisplayText(DisplayText.USE_MAG_STRIPE);
            }else
            {
                process_selectAppRet(ret);
            }
            return;
        }
        byte[] strApps = new byte[256];
        // Only the first two bytes, CR LF, are used as the name separator.
        byte[]  SEPARATORS =new byte [5];
        SEPARATORS[0] = 0x0d;
        SEPARATORS[1] = 0x0a;
        byte[] strApp = new byte[50];
        int al=0;
        int iarr = strApps.length;
        int ipos = 0;
        ArrayList<String> appList = new ArrayList<String>();
        // A return of 0 means the library built no list. Otherwise strApps holds names separated
        // by CR LF.
        int iret = UROPElibJni.GetManyApps(strApps);
        if(iret == 0){
            onReturnTransactionResult(TransactionResult.NO_EMV_APPS);
            return;
        }
        int i;
        // Each pass finds the next CR LF from ipos, copies the name before it and moves past it.
        // Example: "APP1\r\nAPP2\r\n" gives al = 4, name "APP1", ipos = 6, then al = 10, name
        // "APP2", ipos = 12. At most 7 names are taken, and each must fit the 50-byte strApp.
        for (i = 0; i < 7; i++) {
            al = Funs.findSub(strApps, ipos, iarr, SEPARATORS, 2);
            if(al == -1)
                break;
            int len = al-ipos;
            Arrays.fill(strApp, (byte)0);
            System.arraycopy(strApps,ipos,strApp,0,len);
            byte[] b_temp = new byte[len];
            System.arraycopy(strApp,0, b_temp,0,len);
            String Appname = new String(b_temp);
            ipos += (len + 2);
            appList.add(Appname);
        }
        // i stays 0 when the first search finds no separator, so no name could be read.
        if (i == 0) {
            onReturnTransactionResult(TransactionResult.NO_EMV_APPS);
            return;
        }
        /* Notify APP lists.*/
        g_iret = 1;
        // g_iret stays 1 while the host chooses. selectApplication overwrites it with AppSel's
        // result.
        onRequestSelectApplication(appList);
    }

    /**
     * Asks the library for the next verification step after a PIN result and dispatches it like
     * selectApplication does after CVMStart. An online PIN goes to the host, and an offline plain
     * or encrypted PIN opens the secure keyboard. Any other code, including 0, goes to risk
     * analysis. Always returns 0; outcomes reach the host through callbacks.
     */
    public int procCVMcontinue() {
        int iret = 0;
        int icvm = 0;
        icvm = UROPElibJni.CVMContinue();
        iret = icvm;
        Log.i("maxlog","procCVMcontinue:" + iret);
        if (icvm != 0)// emv_CVMContinue() return StatusFlg)
        {
            g_CVMTYPE = icvm;// save g_CMVTYPE
            if (g_CVMTYPE == _NEED_INPUT_ONLINE_PIN) {
                onRequestPinEntry(ContantPara.PinEntrySource.KEYPAD);
                return 0;
            } else if (g_CVMTYPE == _NEED_INPUT_OFFPLAIN_PIN) {
                this.emv_proc_offplain();
                return 0;
            } else if (g_CVMTYPE == _NEED_INPUT_OFFENCRY_PIN) {
                this.emv_proc_offencryp();
                return 0;
            }
        }
        this.emv_proc_afterEnterPin();
        return 0;
    }

    /* OFFLINE PLAIN PIN. */
    public void emv_proc_offplain() {
        // Offline plain PIN: shows the system secure keyboard with a 60-second timeout and the
        // listed PIN lengths. The result comes back later in mPedInputListenerOFP, which uses
        // pinType 1 to route it.
        pinType = 1;
        mSEManager = new SEManager();
        param = new Bundle();
        param.putInt("KeyUsage", 3);
        param.putInt("PINKeyNo", 1);
        param.putInt("pinAlgMode", 1);
        param.putString("cardNo", "6210817200002086930");
        param.putBoolean("sound", true);
        param.putBoolean("onlinePin", false);
        param.putBoolean("FullScreen", true);
        param.putLong("timeOutMS", 60000);
        param.putString("supportPinLen", "0,4,5,6,7,8,9,10,11,12");
        param.putString("title", "Security Keyboard");
        param.putString("message", "Please Enter PIN \n (offline plain)");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSEManager.getPinBlockEx(param, mPedInputListenerOFP);
            }
        });
    }

    /**
     * Must be called with an Activity before a card can reach an offline PIN step.
     */
    public void emv_setContext(Context ctx) {
        mContext = ctx;
    }

    /* OFFLINE ENCRYPT PIN. */
    public void emv_proc_offencryp() {
        // Same keyboard flow as emv_proc_offplain, but with pinType 2 and a different prompt. Both
        // share one listener.
        pinType = 2;
        mSEManager = new SEManager();
        param = new Bundle();
        param.putInt("KeyUsage", 3);
        param.putInt("PINKeyNo", 1);
        param.putInt("pinAlgMode", 1);
        param.putString("cardNo", "6210817200002086930");
        param.putBoolean("sound", true);
        param.putBoolean("onlinePin", false);
        param.putBoolean("FullScreen", true);
        param.putLong("timeOutMS", 60000);
        param.putString("supportPinLen", "0,4,5,6,7,8,9,10,11,12");
        param.putString("title", "Security Keyboard");
        param.putString("message", "Please Enter PIN \n (offline encrypt)");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSEManager.getPinBlockEx(param, mPedInputListenerOFP);
            }
        });
    }

    /**
     * ret 0 hands the entered data to the library's plain or encrypted call, chosen by pinType,
     * and then resumes verification. ret 1 ends the transaction as CANCELED_OR_TIMEOUT. Other ret
     * values report nothing.
     */
    private SEManager.PedInputListener mPedInputListenerOFP = new SEManager.PedInputListener() {
        @Override
        public void onChanged(int ret, int len, byte[] data) {
            if (ret == 0) {
                if (pinType == 1) {
                    UROPElibJni.ProcOfflinePlantPin(data, len);
                    procCVMcontinue();
                } else if (pinType == 2) {
                    UROPElibJni.ProcEncryptPin(data, len);
                    procCVMcontinue();
                }
            } else if (ret == 1) {
                onReturnTransactionResult(TransactionResult.CANCELED_OR_TIMEOUT);
            }
        }
    };

    /* AFTER OFFLINE PIN. */
    public void emv_proc_afterEnterPin() {
        // Final step of a chip transaction: ProcRiskActAnalyse decides the outcome. 204 ends
        // APPROVED without going online, after a signature prompt when the verification code was
        // '0'. 223 sends the field 55 data to the host and waits for sendOnlineProcessResult. -229
        // and -225 are DECLINED, and every other code is TERMINATED.
        int iret = 0;
        byte[] tagout = new byte[12];

        iret = UROPElibJni.ProcRiskActAnalyse();
        if (iret == 204)
        {
             // Tag 0x9F79 is read only to log that it is present; its value is not used further.
             int l = UROPElibJni.GetTlv(0x9f79, tagout);
             if(l>0){
                 Log.i("GetF55ForOnlineTx:","UROPElibJni.GetTlv(0x9f79)");
             }

            if (g_CVMTYPE == _NEED_SIGNED)// need signed
            {
                onRequestDisplayText(ContantPara.DisplayText.APPROVED_PLEASE_SIGN);
            }
            onReturnTransactionResult(ContantPara.TransactionResult.APPROVED);

        } else if (iret == 223)
        {
            /* ONLINE. */
            int[] len = new int[2];
            // Up to 520 bytes. len[0] gives the byte count, so the hex text passed to the host is
            // twice that long.
            byte[] f55 = new byte[520];
            String ascf55;
            iret = UROPElibJni.GetF55ForOnlineTx(f55, len);
            if (iret == 0) {
                ascf55 = Funs.bytes2HexString(f55, len[0]);
                onRequestOnlineProcess(ascf55, null);
            } else {
                onReturnTransactionResult(ContantPara.TransactionResult.DECLINED);
            }
        } else if (iret == -229)
        {
            onReturnTransactionResult(ContantPara.TransactionResult.DECLINED);
        } else if (iret == -225)
        {
            onReturnTransactionResult(ContantPara.TransactionResult.DECLINED);
        } else {
            onReturnTransactionResult(ContantPara.TransactionResult.TERMINATED);
        }
    }

    /**
     * Returns the library's value for a tag as hex text, or "" when GetTlv returns -1. Example:
     * 0x9F02 with 6 bytes gives 12 hex characters.
     */
    public String getValByTag(int itag) {
        int len = 0;
        String valTag = "";

        byte[] strtmp = new byte[256];

        len = UROPElibJni.GetTlv(itag, strtmp);

        if (len == -1)
            return valTag;

        valTag = Funs.bytes2HexString(strtmp, len);
        return valTag;
    }

    /**
     * Joins tag, length and value into one hex TLV text for each tag name given in hex, skipping
     * tags with no value. Example: ["9F02","82"] with values "000000001234" and "3C00" gives
     * "9F0206000000001234" + "82023C00". Tag names keep the case they were given in. Lengths are
     * padded to two hex digits, with no long form. A name that is not hex throws
     * NumberFormatException.
     */
    public String getTlvByTagLists(List<String> taglst) {
        int tag = 0;
        int ia = 0;

        String valTlv = "";
        String head = "";
        String f3 = "";
        String value = "";

        for (ia = 0; ia < taglst.size(); ia++) {
            f3 = taglst.get(ia);
            tag = Integer.parseInt(f3, 16);
            value = getValByTag(tag);
            if (value.isEmpty())
                continue;

            head = valTlv + f3;
            // Byte count as hex text: 12 hex characters give 6, which becomes "6" and is padded to
            // "06" below.
            f3 = Integer.toHexString(value.length() / 2);

            if (f3.length() < 2) {
                head = head + "0";
                f3 = head + f3;
            } else {
                f3 = head + f3;
            }


            valTlv = f3 + value;
        }
        return valTlv;
    }

    public void sendTerminalTime(String time) {
        return;

    }
    /*
     * Send Amount and Currency Code
     * _amount :交易金额
     * _cashbackAmount : 无现金返现金额
     * _currencyCode: 货币代码
     * _transactionType:交易类型
     * _characters:  货币符号
     */

    public boolean setAmount(String _amount, String _cashbackAmount, String _currencyCode, TransactionType _transactionType, CurrencyCharacter[] _characters) {
        // Both amounts must be integer texts in minor units: "1234" works, while "12.34" makes
        // Long.valueOf throw. The transaction type and characters are not read. Always returns
        // true once it finishes.
        TransAmount = Long.valueOf(_amount);
        backamt = Long.valueOf(_cashbackAmount);

        byte[] buc = _currencyCode.getBytes();
        byte[] ascitd = new byte[6];
        ascitd[0] = '0';
        for (int i = 0; i < 3; i++) {
            ascitd[i + 1] = buc[i];
        }

        Funs.AscToBcd(TransCurrCode, ascitd, 4);
        UROPElibJni.setCurrencyCode(TransCurrCode);

        return true;
    }

    public void cancelSetAmount() {
        // Seen by the next g_iret test: the card-polling loops check it on each pass, and startEmv
        // checks it right after onRequestSetAmount returns.
        g_iret = 1;
    }

    public void cancelCheckCard() {
        g_iret = 1;
    }

    /*
     * Send selection result of the application selection requested to application.
     * _index: application selected index
     */
    public void selectApplication(int _index) {

        // Runs the chip steps after the host picks an application. It selects and reads the
        // application, asks the host to confirm the card number, and authenticates the card. It
        // then processes restrictions, asks for final confirmation and starts cardholder
        // verification, so PIN entry, keyboard or risk analysis follows. Both confirmations are
        // synchronous: the host must answer inside the callback.
        int iret = 0;
        int appRet = 0;
        int icvm;


        // AppSel's code also goes into g_iret, so a successful select leaves the flag 0.
        g_iret = UROPElibJni.AppSel(_index);
        appRet = g_iret;
        if (g_iret != 0) {
            process_selectAppRet(appRet);
            return;
        }


        iret = UROPElibJni.ReadApp();
        if (iret != 0) {
            onReturnTransactionResult(TransactionResult.INVALID_ICC_DATA);
            return;
        }
        // Preset to refuse; only sendConfirmCardnoResult(true) during the callback lets the flow
        // reach card authentication.
        g_iret = 1;
        onRequestConfirmCardno();
        if (g_iret == 1) {
            onReturnTransactionResult(TransactionResult.CANCELED);
            return;
        }

        iret = UROPElibJni.CardAuth();// emv_cardauth() return StatusFlg
        if (iret != 0) {// emv_cardauth() return StatusFlg error
            onReturnTransactionResult(TransactionResult.TERMINATED);
            return;
        }

        UROPElibJni.ProcRestric();
        g_iret = 1;
        onRequestFinalConfirm();
        if (g_iret == 1) {
            onReturnTransactionResult(TransactionResult.CANCELED);
            return;
        }

        // Cleared so that a signature decision later cannot see an earlier transaction's
        // verification type.
        g_CVMTYPE = 0;
        icvm = UROPElibJni.CVMStart();// emv_CVMStart() return CVMTYP
        if (icvm != 0)// emv_CVMStart() return StatusFlg)
        {
            g_CVMTYPE = icvm;// save g_CMVTYPE
            if (g_CVMTYPE == _NEED_INPUT_ONLINE_PIN) {
                onRequestPinEntry(ContantPara.PinEntrySource.KEYPAD);
                return;
            } else if (g_CVMTYPE == _NEED_INPUT_OFFPLAIN_PIN) {
                this.emv_proc_offplain();
                return;
            } else if (g_CVMTYPE == _NEED_INPUT_OFFENCRY_PIN) {
                this.emv_proc_offencryp();
                return;
            }
        }
        // Reached when CVMStart returns 0 or a code other than the three PIN kinds.
        this.emv_proc_afterEnterPin();
        return;
    }

    public void cancelSelectApplication() {
        g_iret = 1;
    }

    public void sendConfirmCardnoResult(boolean _result) {
        // true gives 0 (go on), false gives 1; selectApplication tests the flag right after
        // onRequestConfirmCardno returns.
        if (_result) {
            g_iret = 0;
        } else if (_result == false) {
            g_iret = 1;
        }
    }

    public void sendFinalConfirmResult(boolean _result) {
        // Same mapping as sendConfirmCardnoResult, read after onRequestFinalConfirm returns.
        if (_result) {
            g_iret = 0;
        } else if (_result == false) {
            g_iret = 1;
        }
    }

    public void sendFinalConfirmResult(boolean result, String errMsg) {
        // Behaves exactly like the one-argument form; the message plays no part.
        if (result) {
            g_iret = 0;
        } else if (result == false) {
            g_iret = 1;
        }
    }

    public int sendOnlineProcessResult(String _onlineResult) {
        // The host's response is hex text, and its byte count is half the character count:
        // "8A023030" is 4 bytes. A library result of 0 approves (with a signature prompt when the
        // verification code was '0'); anything else declines. The library code is returned.
        byte[] strRecvF55 = Funs.StrToHexByte(_onlineResult);
        int iret = UROPElibJni.SetProcF55(strRecvF55, _onlineResult.length() / 2);
        if (iret == 0) {
            /*deal signdata*/
            if (g_CVMTYPE == _NEED_SIGNED)// need signed
            {
                onRequestDisplayText(DisplayText.APPROVED_PLEASE_SIGN);
            }
            onReturnTransactionResult(TransactionResult.APPROVED);

        } else {
            onReturnTransactionResult(TransactionResult.DECLINED);
        }
        return iret;
    }

    public void enableInputAmount(Hashtable<String, Object> data) {
        return;
    }

    public void disableInputAmount() {
        return;
    }

    public void cancelPinEntry() {
        // Reports CANCELED at once and also sets g_iret, so any later flag test sees a cancel.
        g_PinEntryPro = PinEntryResult.CANCEL;
        Log.i("maxlog","PinEntryResult.CANCEL");
        g_iret = 1;
        onReturnTransactionResult(TransactionResult.CANCELED);
    }

    public void sendPinEntryResult(String pinBlock) {
        // Marks the PIN as entered with SetPinCVR(1) and then lets the library pick the next
        // verification step.
        g_PinEntryPro = PinEntryResult.ENTERED;
        UROPElibJni.SetPinCVR(1);
        this.procCVMcontinue();
    }

    public void bypassPinEntry() {
        // Marks the PIN as bypassed with SetPinCVR(2) before continuing verification.
        g_PinEntryPro = PinEntryResult.BYPASS;
        UROPElibJni.SetPinCVR(2);
        this.procCVMcontinue();
    }

    // waits until the inserted card has been removed
    public void onCheckCardisOut() {
        // Blocks the calling thread, polling every 100 ms until ICCCheck returns nonzero. There is
        // no timeout, so it returns only after the slot stops reporting a card.
        byte[] dataOut = new byte[100];
        int iret = 0;
        do {
            iret = UROPElibJni.ICCCheck(dataOut);
            Log.i("maxlog","ICCCheck 222 ret:" + iret);
            if(iret != 0){
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }while(true);
    }

    /* Hardware*/

    public void checkCard(Hashtable<String, Object> data) {
        // Waits for any card until the timeout. The timeout is in milliseconds, 1000 to 60000,
        // default 30000. Each pass checks the chip slot, then cancel, then the stripe reader, then
        // contactless, then the timer; each result goes through onReturnCheckCardResult. A chip
        // card with an accepted ATR sets g_checkCardRun for startEmv. Failed chip reads raise
        // icoutMG until fallback to stripe is allowed.
        int iret;
        byte[] dataOut = new byte[100];
        int allLen = 0;
        int tklen1 = 0;
        int i;

        MagManager mMagManager = new MagManager();
        Hashtable<String, String> rettable = new Hashtable<String, String>();
        icoutMG = 0;
        g_iret = 0;
        g_checkCardRun = 0;
        mMagManager.open();
        // Opens the contactless reader again before polling it with PIccCheck below.
        UROPElibJni.PIccOpen();
        Log.d(ACTIVITY_TAG, "UROPElibJni.PIccOpen");
        int ret = 0;
        long time_out = 1000 * 30;
        if (data.containsKey("checkCardTimeout")) {
            time_out = Long.valueOf(data.get("checkCardTimeout").toString());
        }
        // Out-of-range values fall back to 30000: 90000 or 500 become 30000, and 45000 is kept.
        // The value must parse as a whole number, or Long.valueOf throws.
        if ((time_out > 1000 * 60) || (time_out < 1000 * 1)) {
            time_out = 1000 * 30;
        }
        Funs.startTimer(time_out);
        do {
            ret = UROPElibJni.ICCCheck(dataOut);

            if (ret != 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                byte[] atrbuf = new byte[100];
                int[] atrlen = new int[10];
                int iatr = UROPElibJni.IccReset(atrbuf, atrlen);
                if (iatr == 0) {
                    ATR atr = new ATR();
                    // A nonzero result means ATR rejects the card. The counter jumps straight to
                    // 3, so the next chip-marked swipe is taken as MSR.
                    iatr = atr.checkATR(atrbuf, atrlen[0]);
                    Log.i("emvlog", "checkATR iret:" + iatr);

                    if (iatr != 0) {
                        icoutMG = 3;
                        onReturnCheckCardResult(CheckCardResult.NEED_FALLBACK, rettable);
                        onCheckCardisOut();
                        // continue skips the stripe, tap and timer checks for this pass, after the
                        // card has been removed.
                        continue;
                    } else {
                        icoutMG = 0;
                        g_checkCardRun = 1;
                        rettable = new Hashtable<String, String>();
                        onReturnCheckCardResult(CheckCardResult.INSERTED_CARD, rettable);
                        break;
                    }
                } else {
                    // Reset failed: the card must be removed, and the third such failure in a row
                    // (icoutMG reaching 3) also reports NEED_FALLBACK.
                    rettable = new Hashtable<String, String>();
                    onReturnCheckCardResult(CheckCardResult.NOT_ICC, rettable);
                    onCheckCardisOut();
                    icoutMG++;
                    if (icoutMG >= 3) {
                        rettable = new Hashtable<String, String>();
                        onReturnCheckCardResult(CheckCardResult.NEED_FALLBACK, rettable);
                    }
                }
            }
            byte StripInfo[] = new byte[1024];
            byte CardNumber[] = new byte[20];
            byte CardServiceCode[] = new byte[2];
            if (g_iret == 1) {
                onError(Error.DEVICE_BUSY, "cancel");
                mMagManager.close();
                return;
            }

            allLen = 0;
            tklen1 = 0;
            iret = mMagManager.checkCard();
            if (iret == 0) {
                allLen = mMagManager.getAllStripInfo(StripInfo);
                if(allLen > 8){
                    tklen1 = StripInfo[1] & 0xFF;
                    for (i = 1; i < 24; i++) {
                        if (StripInfo[tklen1 + 4 + i] == 0x3D)
                            break;
                    }
                    System.arraycopy(StripInfo, tklen1 + 4, CardNumber, 0, Math.min(i, CardNumber.length));
                    CardServiceCode[0] = StripInfo[tklen1 + 4 + i + 5];
                }
                Log.i(ACTIVITY_TAG, "mMagManager.checkCard allLen:" + allLen);
                if (allLen < 16) {
                    rettable = new Hashtable<String, String>();
                    onReturnCheckCardResult(CheckCardResult.BAD_SWIPE, rettable);
                } else {
                    // service code starting with 2 or 6: chip card, ask for ICC unless fallback is due
                    if ((CardServiceCode[0] == 0x32) || (CardServiceCode[0] == 0x36)) {
                        if (icoutMG >= 3) {
                            icoutMG = 0;
                            rettable = new Hashtable<String, String>();
                            rettable.put("StripInfo",Funs.bytes2HexString(StripInfo, allLen));
                            rettable.put("CardNo",new String(CardNumber).trim());
                            onReturnCheckCardResult(CheckCardResult.MSR, rettable);
                            break;
                        }
                        rettable = new Hashtable<String, String>();
                        onReturnCheckCardResult(CheckCardResult.USE_ICC_CARD, rettable);
                    } else {

                        rettable = new Hashtable<String, String>();
                        rettable.put("StripInfo",Funs.bytes2HexString(StripInfo, allLen));
                        rettable.put("CardNo",new String(CardNumber).trim());
                        onReturnCheckCardResult(CheckCardResult.MSR, rettable);
                        break;
                    }
                }
            }

            // Only reports that a contactless card is present, with an empty table; the tap
            // transaction is not run here.
            ret = UROPElibJni.PIccCheck();
            if (ret == 0) {
                Hashtable<String, String> taptable = new Hashtable<String, String>();
                Log.i("emvlog", "card is ContantPara.CheckCardResult.TAP_CARD_DETECTED---");
                onReturnCheckCardResult(CheckCardResult.TAP_CARD_DETECTED, taptable);
                break;
            }
            if (Funs.checkTimer() == 0) {
                Log.i("maxlog","time out");
                // rettable here is whatever the last refused read left, possibly empty.
                onReturnCheckCardResult(CheckCardResult.TIMEOUT, rettable);
                break;
            }
        } while (true);
        mMagManager.close();
    }

    public void powerOnIcc(Hashtable<String, Object> data) {
        // Only opens the chip device; no onReturnPowerOnIccResult is sent.
        UROPElibJni.ICCOpen();
        return;
    }

    public void powerOffIcc() {
        UROPElibJni.ICCClose();
        return;
    }


    public void sendApdu(Hashtable<String, Object> data) {
        // "apdu" is hex text and "apduLength" must be an Integer holding its byte count. For
        // example, "00A4040000" goes with 5. Without "apdu" a zero buffer is sent, and without
        // "apduLength" the length is 0.
        byte[] apdudata = new byte[300];
        int len = 0;
        if (data.containsKey("apdu")) {
            apdudata = Funs.StrToHexByte(data.get("apdu").toString());
        }

        if (data.containsKey("apduLength")) {
            len = (Integer) data.get("apduLength");

        }

        int iret = 0;


        iret = UROPElibJni.sendApdu(apdudata, len);
        // A send failure is reported as a transaction result, DEVICE_ERROR, not through
        // onReturnApduResult.
        if (iret != 0) {
            onReturnTransactionResult(ContantPara.TransactionResult.DEVICE_ERROR);
            return;
        }

        byte[] response = new byte[300];
        int[] isw = new int[5];
        iret = UROPElibJni.responseApdu(response, isw);
        // isw[0] is taken as the response byte count, and the reported length is the hex length
        // halved.
        String data_response = Funs.bytes2HexString(response, isw[0]);
        Hashtable<String, Object> rettable = new Hashtable<String, Object>();
        rettable.put("apdu", data_response);
        rettable.put("apduLength", new Integer(data_response.length() / 2));
        onReturnApduResult(true, rettable);
    }

    public void readTerminalSetting(String tag) {
        byte[] stinfo = new byte[100];

        // Tag as hex text. When the second byte is nonzero, the first two bytes form the tag;
        // otherwise only the first byte is used. Example: "9F1A" gives 0x9F1A, logged as 40730.
        byte[] btag = Funs.StrToHexByte(tag);

        int itag = 0;
        if (btag[1] != 0)// tw len2
        {
            itag = ((btag[0] & 0XFF) << 8 | (btag[1] & 0xFF));
        } else {
            itag = (btag[0] & 0xFF);
        }
        Log.i("maxlog","readTerminalSetting itag:" + itag);
        int len = UROPElibJni.EmvGetTerminalSeting(itag, stinfo);

        // Decodes exactly len bytes from the library buffer and always reports SUCCESS.
        String str = new String(stinfo, 0, len);
        Log.d(ACTIVITY_TAG, "EmvGetTerminalSeting:" + str);
        onReturnReadTerminalSettingResult(TerminalSettingStatus.SUCCESS, str);
    }

    public void updateTerminalSetting(String tlvdata) {

        // Unlike the other update paths, the text is passed as raw characters with no hex-to-byte
        // conversion, together with its character count.
        byte[] strlst = tlvdata.getBytes();

        UROPElibJni.EmvUpdateTerminalSetting(strlst, tlvdata.length());
        return;

    }

    public void getCAPKList() {
        // Returns at once; no onReturnCAPKList is sent.
        return;
    }


    /*
     * Get the details of CAPK
     */
    public void getCAPKDetail(String strrid) {
        // Returns at once; no onReturnCAPKDetail is sent.
        return;
    }


    /*
     * operationType: 1: update AID, 2: update AID list, 3: clear AID, 4: clear AID list
     */
    public boolean updateAID(int operationType, String strAID) {
        // All four operations go to the contactless kernel, not the contact library. Operations 1
        // and 2 convert the hex text to bytes first, and any other operation number gives -1.
        // Returns true only when the kernel returns 0.
        Log.d("cllog", "updateAID:" + strAID);
        int iRet = 0;
        boolean bRet = false;
        if (operationType == 1) {
            byte[] strbTAid = strAID.getBytes();
            byte[] aidBytes = new byte[strbTAid.length / 2];
            Funs.AscToBcd(aidBytes, strbTAid, strbTAid.length);
            iRet = PayPassApiJni.NativeUpdateAID(aidBytes, aidBytes.length);
        } else if (operationType == 2) {
            byte[] strbTAid = strAID.getBytes();
            byte[] aidBytes = new byte[strbTAid.length / 2];
            Funs.AscToBcd(aidBytes, strbTAid, strbTAid.length);
            iRet = PayPassApiJni.NativeUpdateAIDList(aidBytes, aidBytes.length);
        } else if (operationType == 3)
            iRet = PayPassApiJni.NativeAIDClear();
        else if (operationType == 4)
            iRet = PayPassApiJni.NativeAIDListClear();
        else
            iRet = -1;

        // Only a kernel result of 0 counts as success.
        if (iRet == 0) {
            bRet = true;
        } else {
            bRet = false;
        }

        return bRet;
    }

    /*
     * Builds the contactless AID TLV for the given card type and stores it via updateAID.
     */
    public boolean updateAID_NFC(Hashtable<String, Object> data) {

        // Maps the "nfcCardType" text to one of three kernel AID formats; any other text returns
        // false. Keys read without a containsKey test go in as null when absent, while the
        // optional keys are set only when present.
        String nfcparam = (String) data.get("nfcCardType");
        NfcCardType nfcCardType;

        if ("MasterCard".equals(nfcparam)) {
            nfcCardType = NfcCardType.MasterCard;
        } else if ("VisaCard".equals(nfcparam)) {
            nfcCardType = NfcCardType.VisaCard;
        } else if ("AmexCard".equals(nfcparam)) {
            nfcCardType = NfcCardType.AmexCard;
        } else {
            nfcCardType = NfcCardType.ErrorType;
        }


        boolean bRet = false;
        if (nfcCardType == NfcCardType.MasterCard) {

            // For the first type, OnDeviceCVM defaults to the NoOnDeviceCVM value when its key is
            // absent. The result is stored as one AID through updateAID(1, ...).
            MAidData maidData = new MAidData();
            maidData.setStrApplicationIdentifier_9F06((String) data.get("ApplicationIdentifier"));

            if (data.containsKey("AcquirerIdentifier"))
                maidData.setStrAcquirerIdentifier_9F01((String) data.get("AcquirerIdentifier"));
            if (data.containsKey("AdditionalTerminalCapabilities"))
                maidData.setStrAdditionalTerminalCapabilities_9F40((String) data.get("AdditionalTerminalCapabilities"));

            maidData.setStrApplicationVersionNumber_9F09((String) data.get("ApplicationVersionNumber"));

            if (data.containsKey("CardDataInputCapability"))
                maidData.setStrCardDataInputCapability_DF8117((String) data.get("CardDataInputCapability"));
            if (data.containsKey("KernelConfiguration"))
                maidData.setStrKernelConfiguration_DF811B((String) data.get("KernelConfiguration"));
            maidData.setStrCVMCapabilityPerCVMRequired_DF8118((String) data.get("CVMCapabilityPerCVMRequired"));
            if (data.containsKey("CVMCapabilityPerNoCVMRequired"))
                maidData.setStrCVMCapabilityPerNoCVMRequired_DF8119((String) data.get("CVMCapabilityPerNoCVMRequired"));

            maidData.setStrDefaultUDOL_DF811A((String) data.get("DefaultUDOL"));
            maidData.setStrReaderContactlessFloorLimit_DF8123((String) data.get("ReaderContactlessFloorLimit"));
            maidData.setStrNoOnDeviceCVM_DF8124((String) data.get("NoOnDeviceCVM"));
            if (data.containsKey("OnDeviceCVM"))
                maidData.setStrOnDeviceCVM_DF8125((String) data.get("OnDeviceCVM"));
            else
                maidData.setStrOnDeviceCVM_DF8125(maidData.getStrNoOnDeviceCVM_DF8124());

            maidData.setStrReaderCVMRequiredLimit_DF8126((String) data.get("ReaderCVMRequiredLimit"));
            maidData.setStrTerminalActionCodesOnLine_DF8122((String) data.get("TerminalActionCodesOnLine"));
            maidData.setStrTerminalActionCodesDenial_DF8121((String) data.get("TerminalActionCodesDenial"));
            maidData.setStrTerminalActionCodesDefault_DF8120((String) data.get("TerminalActionCodesDefault"));
            maidData.setStrTerminalRiskManagement_9F1D((String) data.get("TerminalRiskManagement"));//9F1D
            maidData.setStrTerminalCountryCode_9F1A((String) data.get("TerminalCountryCode")); //9F1A:country code
            bRet = updateAID(1, maidData.formTLVFormat());

        } else if (nfcCardType == NfcCardType.VisaCard) {
            // The second type takes its qualifiers, limits, limit switch and floor limit from the
            // map.
            VAidData vaidData = new VAidData();
            vaidData.setStrApplicationIdentifier_9F06((String) data.get("ApplicationIdentifier"));
            vaidData.setStrTerminalTransactionQualifiers_9F66((String) data.get("TerminalTransactionQualifiers"));
            vaidData.setStrTransactionLimit_9F92810D((String) data.get("TransactionLimit"));
            vaidData.setStrFloorLimit_9F92810F((String) data.get("FloorLimit"));
            vaidData.setStrCvmRequiredLimit_9F92810E((String) data.get("CvmRequiredLimit"));
            vaidData.setStrLimitSwitch_9F92810A((String) data.get("LimitSwitch"));
            vaidData.setStrEmvTerminalFloorLimit_9F1B((String) data.get("EmvTerminalFloorLimit"));
            bRet = updateAID(1, vaidData.formTLVFormat());
        } else if (nfcCardType == NfcCardType.AmexCard) {
            // The third type adds the terminal limit, version, action codes and random-selection
            // value to the same kind of limit fields.
            AmexAidData amexAidData = new AmexAidData();
            amexAidData.setStrApplicationIdentifier_9F06((String) data.get("ApplicationIdentifier"));
            amexAidData.setTerminalTransactionQualifiers_9F6E((String) data.get("TerminalTransactionQualifiers"));
            amexAidData.SetTerminallimit_9F6D((String) data.get("Terminallimit"));
            amexAidData.setStrTransactionLimit_9F92810D((String) data.get("Transactionlimit"));
            amexAidData.setStrFloorLimit_9F92810F((String) data.get("FloorLimit"));
            amexAidData.setStrCvmRequiredLimit_9F92810E((String) data.get("CvmRequiredLimit"));
            amexAidData.setStrLimitSwitch_9F92810A((String) data.get("LimitSwitch"));
            amexAidData.setStrEmvTerminalFloorLimit_9F1B((String) data.get("EmvTerminalFloorLimit"));
            amexAidData.setStrApplicationVersion_9F09((String) data.get("ApplicationVersion"));
            amexAidData.setStrTerminalActionCodesOnLine_DF8122((String) data.get("TerminalActionCodesOnLine"));
            amexAidData.setStrTerminalActionCodesDenial_DF8121((String) data.get("TerminalActionCodesDenial"));
            amexAidData.setStrTerminalActionCodesDefault_DF8120((String) data.get("TerminalActionCodesDefault"));
            amexAidData.SetStrAmexRandom_9F928102((String) data.get("AmexRandom"));
            bRet = updateAID(1, amexAidData.formTLVFormat());
        } else
            bRet = false;

        return bRet;
    }

    public void findCAPKLocation(Hashtable<String, String> data) {
        // Returns at once; no onReturnCAPKLocation is sent.
        return;
    }

    public void getEmvReportList() {
        return;
    }

    public void getEmvReport(String strname) {
        return;
    }

    public void readAID(String aid) {
        return;
    }

    public void updateAID1(Hashtable<String, String> data) {
        // Builds a contact AID record from the map and loads it into the library. Each key used
        // must be present, because tag_str_toTLV throws on a null value.
        byte[] strTlvs = new byte[300];
        int offset = 0;
        offset = tag_str_toTLV(strTlvs,offset,0x9f06,data.get("aid"));
        offset = tag_str_toTLV(strTlvs,offset,0x9f09,data.get("appVersion"));
        String str = data.get("defaultTDOL");
        offset = tag_str_toTLV(strTlvs,offset,0xdf14,data.get("defaultDDOL"));
        offset = tag_str_toTLV(strTlvs,offset,0xdf20,data.get("contactlessTransactionLimit"));
        offset = tag_str_toTLV(strTlvs,offset,0xdf21,data.get("contactlessCVMRequiredLimit"));
        offset = tag_str_toTLV(strTlvs,offset,0xdf19,data.get("contactlessFloorLimit"));
        str = data.get("terminalFloorLimit");
        offset = tag_str_toTLV(strTlvs,offset,0x9f1b,str);
        UROPElibJni.updateAID(strTlvs,offset);

    }

    public void updateAID(Hashtable<String, String> data) {
        // Contact AID record with 0xDF01 fixed to "00", plus the three action codes, the DDOL and
        // the floor limit, all as hex text from the map.
        byte[] strTlvs = new byte[300];
        int offset = 0;
        offset = tag_str_toTLV(strTlvs,offset,0x9f06,data.get("aid"));
        offset = tag_str_toTLV(strTlvs,offset,0x9f09,data.get("appVersion"));
        offset = tag_str_toTLV(strTlvs,offset,0xdf01,"00");
        offset = tag_str_toTLV(strTlvs,offset,0xdf11,data.get("contactTACDefault"));
        offset = tag_str_toTLV(strTlvs,offset,0xdf13,data.get("contactTACDenial"));
        offset = tag_str_toTLV(strTlvs,offset,0xdf12,data.get("contactTACOnline"));
        offset = tag_str_toTLV(strTlvs,offset,0xdf14,data.get("defaultDDOL"));
        offset = tag_str_toTLV(strTlvs,offset,0x9f1b,data.get("terminalFloorLimit"));
        UROPElibJni.updateAID(strTlvs,offset);
    }

    public void clearAID() {
        UROPElibJni.ClearAID();
    }

    public void clearCAPK() {
        UROPElibJni.ClearCAPK();
    }

    @Override
    public void onRequestTerminalTime() {
        // This method and all the forwarders below call the host only when a listener was given;
        // with none, events are dropped without notice.
        if (mEmvListener != null) {
            mEmvListener.onRequestTerminalTime();
        }
    }

    public void onRequestSetAmount() {
        if (mEmvListener != null) {
            mEmvListener.onRequestSetAmount();
        }
    }

    public void onReturnAmountConfirmResult(boolean b) {
        if (mEmvListener != null) {
            mEmvListener.onReturnAmountConfirmResult(b);
        }
    }

    public void onWaitingForCard(CheckCardMode checkcardmode) {
        if (mEmvListener != null) {
            mEmvListener.onWaitingForCard(checkcardmode);
        }
    }

    public void onReturnCancelCheckCardResult(boolean b) {
        if (mEmvListener != null) {
            mEmvListener.onReturnCancelCheckCardResult(b);
        }
    }

    void onReturnCheckCardResult(CheckCardResult checkcardresult, Hashtable<String, String> data) {
        if (mEmvListener != null) {
            mEmvListener.onReturnCheckCardResult(checkcardresult, data);
        }
    }

    void onRequestSelectApplication(ArrayList<String> applicationlablelist) {
        if (mEmvListener != null) {
            mEmvListener.onRequestSelectApplication(applicationlablelist );
        }
    }

    void onRequestPinEntry(ContantPara.PinEntrySource s) {
        if (mEmvListener != null) {
            mEmvListener.onRequestPinEntry(s);
        }
    }

    void onRequestConfirmCardno() {
        if (mEmvListener != null) {
            mEmvListener.onRequestConfirmCardno();
        }
    }

    void onRequestFinalConfirm() {
        if (mEmvListener != null) {
            mEmvListener.onRequestFinalConfirm();
        }
    }

    void onRequestOnlineProcess(String string, String errMsg) {
        if (mEmvListener != null) {
            mEmvListener.onRequestOnlineProcess(string, errMsg);
        }
    }

    void onReturnBatchData(String string) {
        if (mEmvListener != null) {
            mEmvListener.onReturnBatchData(string);
        }
    }

    void onReturnReversalData(String string) {
        if (mEmvListener != null) {
            mEmvListener.onReturnReversalData(string);
        }
    }

    void onReturnTransactionResult(TransactionResult transactionresult) {
        if (mEmvListener != null) {
            mEmvListener.onReturnTransactionResult(transactionresult);
        }
    }

    void onRequestDisplayText(DisplayText s) {
        if (mEmvListener != null) {
            mEmvListener.onRequestDisplayText(s);
        }
    }

    void onRequestClearDisplay() {
        if (mEmvListener != null) {
            mEmvListener.onRequestClearDisplay();
        }
    }

    void onReturnEnableInputAmountResult(boolean b) {
        if (mEmvListener != null) {
            mEmvListener.onReturnEnableInputAmountResult(b);
        }
    }

    void onReturnDisableInputAmountResult(boolean b) {
        if (mEmvListener != null) {
            mEmvListener.onReturnDisableInputAmountResult(b);
        }
    }

    void onReturnAmount(Hashtable<String, String> data) {
        if (mEmvListener != null) {
            mEmvListener.onReturnAmount(data);
        }
    }

    void onReturnEnableAccountSelectionResult(boolean b) {
        if (mEmvListener != null) {
            mEmvListener.onReturnEnableAccountSelectionResult(b);
        }
    }

    /**
     * Empty body: calling it has no effect.
     */
    void onReturnDisableInputAmountResult2222(boolean b) {

    }

    void onReturnAccountSelectionResult(AccountSelectionResult accountselectionresult, int i) {
        if (mEmvListener != null) {
            mEmvListener.onReturnAccountSelectionResult(accountselectionresult, i);
        }
    }

    void onReturnEmvCardDataResult(boolean b, String string) {
        if (mEmvListener != null) {
            mEmvListener.onReturnEmvCardDataResult(b, string);
        }
    }

    void onReturnEmvCardNumber(boolean b, String string) {
        if (mEmvListener != null) {
            mEmvListener.onReturnEmvCardNumber(b, string);
        }
    }


    void onReturnPowerOnIccResult(boolean b, String string, String string1, int i) {
        if (mEmvListener != null) {
            mEmvListener.onReturnPowerOnIccResult(b, string, string1, i);
        }
    }

    void onReturnPowerOffIccResult(boolean b) {
        if (mEmvListener != null) {
            mEmvListener.onReturnPowerOffIccResult(b);
        }
    }

    void onReturnApduResult(boolean b, Hashtable<String, Object> data) {
        if (mEmvListener != null) {
            mEmvListener.onReturnApduResult(b, data);
        }
    }

    void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalsettingstatus, String tlvDataList) {
        if (mEmvListener != null) {
            mEmvListener.onReturnReadTerminalSettingResult(terminalsettingstatus, tlvDataList);
        }
    }

    void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalsettingstatus) {
        if (mEmvListener != null) {
            mEmvListener.onReturnUpdateTerminalSettingResult(terminalsettingstatus);
        }
    }

    void onReturnCAPKList(List<CAPK> CAPKList) {
        if (mEmvListener != null) {
            mEmvListener.onReturnCAPKList(CAPKList);
        }
    }

    void onReturnCAPKDetail(CAPK capk) {
        if (mEmvListener != null) {
            mEmvListener.onReturnCAPKDetail(capk);
        }
    }

    void onReturnCAPKLocation(String string) {
        if (mEmvListener != null) {
            mEmvListener.onReturnCAPKLocation(string);
        }
    }

    void onReturnUpdateCAPKResult(boolean b) {
        if (mEmvListener != null) {
            mEmvListener.onReturnUpdateCAPKResult(b);
        }
    }

    void onReturnEmvReportList(Hashtable<String, String> Reportinfos) {
        if (mEmvListener != null) {
            mEmvListener.onReturnEmvReportList(Reportinfos);
        }
    }

    void onReturnEmvReport(String string) {
        if (mEmvListener != null) {
            mEmvListener.onReturnEmvReport(string);
        }
    }

    void onReturnReadAIDResult(Hashtable<String, String> data) {
        if (mEmvListener != null) {
            mEmvListener.onReturnReadAIDResult(data);
        }
    }

    void onReturnUpdateAIDResult(Hashtable<String, String> data) {
        if (mEmvListener != null) {
            mEmvListener.onReturnUpdateAIDResult(data);
        }
    }

    void onError(Error error, String string) {
        if (mEmvListener != null) {
            mEmvListener.onError(error, string);
        }
    }

    public void onNFCrequestTipsConfirm(String nfcmsg) {
        if (mEmvListener != null) {
            mEmvListener.onNFCrequestTipsConfirm(nfcmsg);
        }
    }


    public void onReturnNfcCardData(Hashtable<String, String> data) {
        if (mEmvListener != null) {
            mEmvListener.onReturnNfcCardData(data);
        }
    }

    public void onNFCrequestOnline() {
        // The card data goes out first, so the host gets onReturnNfcCardData before
        // onNFCrequestOnline. If no tag had a value, only the online request arrives.
        int iret = returnNfcCardData();

        if (mEmvListener != null) {
            mEmvListener.onNFCrequestOnline();
        }
    }

    public void onNFCTransResult(byte result) {
        // For kernel results 1 and 4 the card data is sent before the result itself.
        if ((result == 4)  || (result == 1)){
            int iret = returnNfcCardData();
        }

        if (mEmvListener != null) {
            LogUtils.d("onTransResult result=" + result);
            mEmvListener.onNFCTransResult(result);
        }
    }
    public void onNFCErrorInfor(int errorId, String result) {
        if (mEmvListener != null) {
            mEmvListener.onNFCErrorInfor(errorId, result);
        }
    }
    public void onNFCrequestImportPin(int type, int lasttime, String amt) {
        Log.i("cllog","requestImportPin");
        if (mEmvListener != null) {
            mEmvListener.onNFCrequestImportPin(type, lasttime, amt);
        }
    }

    public String getEMVLibVers(){
       byte [] bver = new byte[100];
        // GetVers fills the buffer and returns the length that is turned into text.
        int len = UROPElibJni.GetVers(bver);
        return new String(bver,0,len);
    }
    public String getEMVjarVers(){
        // Fixed text defined in this class, independent of the native library.
        String jarver = "EMV2-nfc-jar V1.1.1";
        return jarver;
    }
    public int CheckKeyStatus(){
        return UROPElibJni.CheckKeyStatus();
    }
    public void LogOutEnable(int flg){
        UROPElibJni.LogOutEnable(flg);
    }


}
