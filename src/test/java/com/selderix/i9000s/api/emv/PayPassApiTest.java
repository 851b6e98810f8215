package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsatix.kernel.CardSlots;
import com.garsatix.kernel.TestCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The contactless kernel through PayPassApi, over the kernel stand-in. */
@RunWith(TerminalTestRunner.class)
public class PayPassApiTest {
    private RecordingListener listener;
    private PayPassApi payPass;

    @Before
    public void setUp() {
        CardSlots.clear();
        listener = new RecordingListener();
        payPass = new PayPassApi(0, "terminal");
        TermParaData term = new TermParaData();
        term.setTermCode_9F1A("0710");
        payPass.setTermPara(term);
        // Clearing first means only the record loaded next is known to the kernel.
        payPass.updateAID(3, "");
        VAidData visa = new VAidData();
        // updateAID returns true when the record is accepted.
        assertTrue(payPass.updateAID(1, visa.formTLVFormat()));
        CardSlots.tap(TestCard.visaChip());
    }

    @Test
    public void tapGoesOnlineAndTakesTheIssuersAnswer() {
        payPass.processPayPassKernel(purchase(2000), listener);
        assertEquals("onNFCrequestOnline", listener.last());
        String emv = listener.nfcData.get("EMVDATA");
        // purchase(2000) appears as 9F02 06 000000002000, and currency 710 as 5F2A 02 0710.
        assertTrue(emv, emv.contains("9F0206000000002000") && emv.contains("9F1A020710")
                && emv.contains("5F2A020710") && emv.contains("9F270180") && emv.contains("4F07A0000000031010"));
        assertEquals(20, listener.nfcData.get("KSN").length());
        assertEquals(48, listener.nfcData.get("TRACKDATA").length());

        // Response code "00" gives result 1 and changes 9F27 to 40. "51" on the next purchase
        // gives result 2.
        payPass.importOnlineResp(0, "", "00");
        assertEquals("onNFCTransResult 1", listener.last());
        assertEquals("40", payPass.GetEmvCLTagValue(0x9F27));

        payPass.processPayPassKernel(purchase(2000), listener);
        payPass.importOnlineResp(0, "", "51");
        assertEquals("onNFCTransResult 2", listener.last());
    }

    @Test
    public void asksForThePinAboveTheCvmLimit() {
        listener.reaction = e -> {
            if (e.startsWith("onNFCrequestImportPin")) {
                // The PIN is answered from inside the request: a two-digit PIN is refused and a
                // four-digit one accepted. 15000 lies above the record's CVM limit, which is why a
                // PIN is asked for at all.
                assertFalse(payPass.importPin("12"));
                assertTrue(payPass.importPin("1234"));
            }
        };
        payPass.processPayPassKernel(purchase(15000), listener);
        assertEquals("onNFCrequestImportPin 1 0 PIN for 15000", listener.events.get(0));
        assertEquals("onNFCrequestOnline", listener.last());
        // CVM results starting with 02 record the online PIN.
        assertEquals("020000", payPass.GetEmvCLTagValue(0x9F34));
    }

    @Test
    public void noCardInTheFieldTerminates() {
        // With no card in the field, the error comes first and the transaction then ends with
        // result 3.
        CardSlots.takeAway();
        payPass.processPayPassKernel(purchase(2000), listener);
        assertEquals("onNFCErrorInfor -1 No card in the field", listener.events.get(0));
        assertEquals("onNFCTransResult 3", listener.last());
    }

    @Test
    public void aMastercardRecordCarriesTheTerminalCapabilitiesAndQualifiersSet() {
        MAidData master = new MAidData();
        master.setStrTerminalCapabilities_9F33("E0F8C8");
        master.setStrTerminalTransactionQualifiers_9F66("B6004000");
        String record = master.formTLVFormat();
        // The length byte follows the value's size: 03 for the three-byte 9F33 value, 04 for the
        // four-byte 9F66 value.
        assertTrue(record, record.contains("9F3303E0F8C8") && record.contains("9F6604B6004000"));
        assertTrue(payPass.updateAID(1, record));
    }

    /**
     * The amount is given in minor units and the currency as a number, for example 710 becomes
     * 5F2A 0710.
     */
    static PayPassTransData purchase(int cents) {
        PayPassTransData data = new PayPassTransData();
        data.setiAmount(cents);
        data.setTransCurrCode(710);
        return data;
    }
}
