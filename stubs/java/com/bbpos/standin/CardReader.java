// Stand-in for the card reader hardware that PosController drives (over Bluetooth 2, BLE, serial,
// USB or the audio jack). It speaks the project's reader protocol (frame, ids and reply tags as
// com.bbpos.bbdevice001.CommandCodes defines them), holds the cards presented to it (TestCard),
// its settings, AID table, CAPKs, keys and transaction reports, and computes every reply from the
// command it gets and that state.
//
// Use: new CardReader(); attach it to the host's streams (attach), to a push link (attach with
// only an OutputStream, then ReaderLink.receive) or to the audio jack (attachAudio); present a card
// with swipe / insert / tap; type on its keypad with enterPin / enterAmount / enterPhoneNumber /
// selectAccount / pressButton; setModel(Model.PRINTER) makes it a reader with a receipt printer. Per link, under Robolectric:
//  - Bluetooth 2: attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()),
//    then PosController.connectBluetooth2Socket(device, socket).
//  - BLE: attach(pipeToHost) and, in the app's GATT callback, link.receive(each written chunk) and
//    notify the lock handed to connectBluetooth4Device.
//  - Serial: SerialLine line = SerialLine.open(); System.setProperty(SerialConnection.PORT_PROPERTY,
//    line.path()); attach(line.fromHost(), line.toHost()); PosController.startSerial().
//  - USB: add UsbPort.device(...) to the UsbManager (shadowOf(usbManager).addOrUpdateUsbDevice), then
//    after startUsbPort, UsbPort.attach(reader, shadowOf(connection).getOutgoingDataStream(), a stream
//    that passes each write to shadowOf(connection).writeIncomingData); the connection is the one
//    UsbManager.openDevice returned.
//  - Audio jack: AudioJack jack = attachAudio(); ShadowAudioTrack.addAudioDataListener((t, d, f) ->
//    jack.heard(d)); ShadowAudioRecord.setSource(a source whose readInByteArray returns jack.read(...));
//    a sticky HEADSET_PLUG broadcast with state 1 and microphone 1; PosController.startAudio().
package com.bbpos.standin;

import com.bbpos.bbdevice001.ApduCommand;
import com.bbpos.bbdevice001.Checksum;
import com.bbpos.bbdevice001.CommandCodes;
import com.bbpos.bbdevice001.PosController;
import com.bbpos.bbdevice001.TlvItem;
import com.bbpos.bbdevice001.TlvParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CardReader {

    /** How a card is presented. */
    public enum Presentation { SWIPE, INSERT, TAP }

    /** The reader's model: a card reader, or one with a receipt printer, which reports its fuller device info. */
    public enum Model { CARD_READER, PRINTER }

    /**
     * The reader's master key (the ANSI X9.24 test key): keys sent to it (INJECT_SESSION_KEY,
     * UPDATE_SYMMETRIC_KEY, a server working key) come encrypted under it (DESede ECB), each with a
     * check value of the key's encryption of eight zero bytes; its own working keys derive from it.
     */
    public static final String MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";
    private static final byte[] BASE_KEY = TestCard.hex(MASTER_KEY);
    private static final String TRACK_KSN = "FFFF9876543210";
    private static final String EMV_KSN = "FFFF9876543211";
    private static final String PIN_KSN = "FFFF9876543212";
    private static final int MAX_PACKET = 1024;
    private static final int LED_COUNT = 4;

    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "card-reader");
            t.setDaemon(true);
            return t;
        }
    });
    private final SecureRandom random = new SecureRandom();

    // ------------------------------------------------------------ state (touched on exec only)
    private ReaderLink link;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Map<String, byte[]> lastReplies = new HashMap<String, byte[]>();
    private boolean powered = true;
    private int batteryMv = 4000;
    private boolean charging = false;
    private boolean hasKeypad = false;
    private boolean paperOut = false;
    private Model model = Model.CARD_READER;
    private int receiptsPrinted = 0;
    private final String serialNumber = "SR00012345";
    private final String firmwareVersion = "9.00.14.10";
    private int trackCounter = 0;
    private int emvCounter = 0;
    private int pinCounter = 0;
    private byte[] sessionKey;
    private final Map<Integer, byte[]> injectedKeys = new HashMap<Integer, byte[]>();
    private final Map<String, byte[]> workingKeys = new HashMap<String, byte[]>();
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private final Map<String, Map<String, String>> aids = new LinkedHashMap<String, Map<String, String>>();
    private final List<Map<String, String>> capks = new ArrayList<Map<String, String>>();
    private final List<String[]> reports = new ArrayList<String[]>();
    private final Map<String, String> commandTable = new LinkedHashMap<String, String>();
    private final int[] leds = new int[LED_COUNT];
    private byte[] terminalTime;
    private String pinPadButtons = "";
    private boolean accountSelection = false;
    private long accountTimeout = 30;

    private TestCard card;
    private Presentation presentation;
    private String typedPin;
    private String typedAmount;
    private String typedPhone;
    private Integer typedAccount;
    private Boolean pressedButton;

    private Flow flow;
    private Flow promptFlow;
    private Flow printFlow;

    public CardReader() {
        settings.put("9F1A", "0826");
        settings.put("5F2A", "0826");
        settings.put("5F36", "02");
        settings.put("9F33", "E0F8C8");
        settings.put("9F35", "22");
        settings.put("9F40", "F000F0A001");
        settings.put("9F1B", "00000000");
        settings.put("DF8238", "");
        settings.put("DF8209", "");
        settings.put("DF820A", "");
        settings.put("DF8214", "");
        settings.put("DF8212", "00000000");
        String[][] table = {{"A0000000041010", "0002"}, {"A0000000043060", "0002"}, {"A0000000031010", "008C"}};
        for (int i = 0; i < table.length; i++) {
            Map<String, String> aid = new LinkedHashMap<String, String>();
            aid.put("9F06", table[i][0]);
            aid.put("9F09", table[i][1]);
            aid.put("9F1B", "00000000");
            aid.put("DF8120", "0000000000");
            aid.put("DF8121", "0000000000");
            aid.put("DF8122", "0000000000");
            aid.put("97", "9F0802");
            aid.put("9F49", "9F3704");
            aid.put("DF24", "000000100000");
            aid.put("DF26", "000000003000");
            aid.put("DF23", "000000000000");
            aids.put(String.format(Locale.ENGLISH, "%08X", i + 1), aid);
        }
        addCapk("A000000004", "F1", 1);
        addCapk("A000000003", "92", 2);
    }

    // ------------------------------------------------------------ public API

    /** Joins the reader to the host by a pair of streams; replaces any earlier link. */
    public ReaderLink attach(InputStream fromHost, OutputStream toHost) {
        ReaderLink l = new ReaderLink(this, fromHost, toHost);
        use(l);
        return l;
    }

    /** Joins the reader to the host; the host's bytes come in through the link's receive. */
    public ReaderLink attach(OutputStream toHost) {
        return attach(null, toHost);
    }

    /** Joins the reader to the host's audio jack. */
    public AudioJack attachAudio() {
        return new AudioJack(this);
    }

    /** Ends the link. */
    public void detach() {
        exec.execute(new Runnable() {
            public void run() {
                if (link != null) {
                    link.close();
                    link = null;
                }
            }
        });
    }

    public void swipe(TestCard c) {
        present(c, Presentation.SWIPE);
    }

    public void insert(TestCard c) {
        present(c, Presentation.INSERT);
    }

    public void tap(TestCard c) {
        present(c, Presentation.TAP);
    }

    public void removeCard() {
        exec.execute(new Runnable() {
            public void run() {
                if (card != null) {
                    card.powerOff();
                }
                card = null;
                presentation = null;
                if (flow != null) {
                    flow.cardChanged();
                }
            }
        });
    }

    /** The cardholder types a PIN on the reader's keypad. */
    public void enterPin(final String pin) {
        keyed(new Runnable() {
            public void run() {
                typedPin = pin;
            }
        });
    }

    /** The cardholder keys an amount ("12.50") on the reader. */
    public void enterAmount(final String amount) {
        keyed(new Runnable() {
            public void run() {
                typedAmount = amount;
            }
        });
    }

    /** The cardholder keys a phone number on the reader. */
    public void enterPhoneNumber(final String number) {
        keyed(new Runnable() {
            public void run() {
                typedPhone = number;
            }
        });
    }

    /** The cardholder chooses an account type on the reader (when the host enabled account selection). */
    public void selectAccount(final int accountType) {
        keyed(new Runnable() {
            public void run() {
                typedAccount = accountType;
            }
        });
    }

    /** The cardholder presses the confirm (true) or cancel (false) button. */
    public void pressButton(final boolean confirm) {
        keyed(new Runnable() {
            public void run() {
                pressedButton = confirm;
            }
        });
    }

    /** Whether the reader has its own PIN keypad (else the PIN is taken on the phone). */
    public void setKeypad(final boolean keypad) {
        exec.execute(new Runnable() {
            public void run() {
                hasKeypad = keypad;
            }
        });
    }

    /** Battery voltage in millivolts: below 3500 is low, below 3400 critically low. */
    public void setBatteryVoltage(final int millivolts) {
        exec.execute(new Runnable() {
            public void run() {
                batteryMv = millivolts;
            }
        });
    }

    /** The printer runs out of paper (or its cover opens). */
    public void setPaperOut(final boolean out) {
        exec.execute(new Runnable() {
            public void run() {
                paperOut = out;
            }
        });
    }

    /** Which model this reader is; choose it before the host connects (a card reader by default). */
    public void setModel(final Model m) {
        exec.execute(new Runnable() {
            public void run() {
                model = m;
            }
        });
    }

    // ------------------------------------------------------------ link side

    void use(final ReaderLink l) {
        exec.execute(new Runnable() {
            public void run() {
                if (link != null && link != l) {
                    link.close();
                }
                link = l;
                received.reset();
                sessionKey = null;
                powered = true;
            }
        });
    }

    void onBytes(final ReaderLink from, final byte[] chunk) {
        exec.execute(new Runnable() {
            public void run() {
                if (from != link) {
                    return;
                }
                received.write(chunk, 0, chunk.length);
                while (true) {
                    byte[] buf = received.toByteArray();
                    if (buf.length < 5) {
                        return;
                    }
                    int len = ((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF);
                    if (len > 8192) {
                        received.reset();
                        badFrame(buf);
                        return;
                    }
                    if (buf.length < 6 + len) {
                        return;
                    }
                    received.reset();
                    received.write(buf, 6 + len, buf.length - 6 - len);
                    byte[] frame = Arrays.copyOf(buf, 6 + len);
                    if (Checksum.cal(Arrays.copyOf(frame, 5 + len)) != frame[5 + len]) {
                        badFrame(frame);
                    } else {
                        onFrame(new ApduCommand(frame));
                    }
                }
            }
        });
    }

    private void badFrame(byte[] frame) {
        send(new ApduCommand(new byte[] {frame[0], frame[1]}, status(), (byte) 15, new byte[0]).toBytes());
    }

    private byte status() {
        return (byte) (batteryMv < 3400 ? 2 : batteryMv < 3500 ? 1 : 0);
    }

    private void send(byte[] frame) {
        if (link != null) {
            link.send(frame);
        }
    }

    /** A reply or event frame: result 0, status from the battery. */
    private void reply(byte[] id, String payloadHex) {
        replyResult(id, 0, payloadHex);
    }

    private void replyResult(byte[] id, int result, String payloadHex) {
        byte[] frame = new ApduCommand(id, status(), (byte) result, TestCard.hex(payloadHex)).toBytes();
        lastReplies.put(TestCard.toHex(id), frame);
        send(frame);
    }

    private void ack() {
        send(new ApduCommand(CommandCodes.ACK_COMMAND, status(), (byte) 0, new byte[0]).toBytes());
    }

    private void keyed(final Runnable input) {
        exec.execute(new Runnable() {
            public void run() {
                input.run();
                if (flow != null) {
                    flow.keyed();
                }
                if (promptFlow != null) {
                    promptFlow.keyed();
                }
            }
        });
    }

    private void present(final TestCard c, final Presentation how) {
        exec.execute(new Runnable() {
            public void run() {
                card = c;
                presentation = how;
                if (flow != null) {
                    flow.cardChanged();
                }
            }
        });
    }

    // ------------------------------------------------------------ dispatch

    private static boolean is(byte[] id, byte[] code) {
        return Arrays.equals(id, code);
    }

    private void onFrame(ApduCommand cmd) {
        if (!powered) {
            return;
        }
        byte[] id = cmd.getCommandId();
        if (cmd.getResultCode() == 15 && lastReplies.containsKey(TestCard.toHex(id))) {
            // The host got our reply corrupted: the same reply again.
            send(lastReplies.get(TestCard.toHex(id)));
            return;
        }
        byte[] payload = cmd.getPayload();
        if (sessionKey != null && payload.length > 0) {
            byte[] plain = decryptPayload(payload);
            if (plain == null || (!wellFormed(plain) && wellFormed(payload))) {
                // Sent in the clear: the host has reset its session.
                sessionKey = null;
            } else {
                payload = plain;
            }
        }
        Map<String, String> req = decode(TestCard.toHex(payload));

        if (startsFlow(id) && flow != null) {
            replyResult(id, 11, tlv("DF59", TestCard.toHex(flow.id)));
            return;
        }
        ack();

        if (is(id, CommandCodes.GET_DEVICE_INFO) || is(id, CommandCodes.START_USB)) {
            reply(id, deviceInfo(req.get("DF0A")));
        } else if (is(id, CommandCodes.STATUS_REQUEST) || is(id, CommandCodes.SEND_DEVICE_STATUS)) {
            reply(id, tlv("C1", "00") + tlv("D8", String.format(Locale.ENGLISH, "%04X", batteryMv)) + tlv("D9", charging ? "01" : "00"));
        } else if (is(id, CommandCodes.POWER_DOWN)) {
            reply(id, "");
            endFlow();
            powered = false;
        } else if (is(id, CommandCodes.ENTER_STANDBY_MODE)) {
            reply(id, "");
            endFlow();
        } else if (is(id, CommandCodes.LED_CONTROL)) {
            reply(id, ledControl(payload));
        } else if (is(id, CommandCodes.DIRECT_COMMAND)) {
            if (payload.length > 0) {
                // A whole frame in the payload runs as if it came on its own.
                ApduCommand inner = innerFrame(payload);
                reply(id, tlv("C1", inner == null ? "01" : "00"));
                if (inner != null && !is(inner.getCommandId(), CommandCodes.DIRECT_COMMAND)) {
                    onFrame(inner);
                }
                return;
            }
            boolean stopped = flow instanceof PinFlow;
            if (stopped) {
                endFlow();
            }
            reply(id, tlv("C1", stopped ? "00" : "01"));
        } else if (is(id, CommandCodes.PACKET_SIZE_TEST)) {
            packetSizeTest(id, req);
        } else if (is(id, CommandCodes.LOAD_DATA)) {
            loadData(id, req);
        } else if (is(id, CommandCodes.CHECK_CARD) || is(id, CommandCodes.CHECK_CARD_SERIAL)) {
            startFlow(new CheckCardFlow(id, req));
        } else if (is(id, CommandCodes.CANCEL) || is(id, CommandCodes.CANCEL_SERIAL)) {
            cancel(id, req.get("DF59"));
        } else if (is(id, CommandCodes.CANCEL_ENTRY_CMD)) {
            boolean had = flow != null;
            endFlow();
            reply(id, tlv("C1", had ? "00" : "01"));
        } else if (is(id, CommandCodes.START_NFC_DETECTION)) {
            startFlow(new NfcFlow(id, req, payload));
        } else if (is(id, CommandCodes.STOP_NFC_DETECTION)) {
            boolean detected = card != null && presentation == Presentation.TAP;
            if (flow instanceof NfcFlow) {
                endFlow();
            }
            if (detected) {
                // the answer says the tapped card was taken away: it is no longer there
                card = null;
                presentation = null;
            }
            reply(id, tlv("C1", ord(detected ? PosController.CardStatus.CARD_REMOVED : PosController.CardStatus.WAITING_FOR_CARD)));
        } else if (is(id, CommandCodes.FORMAL_EXCHANGE)) {
            reply(id, nfcExchange(req));
        } else if (is(id, CommandCodes.RF_TRANSMISSION)) {
            byte[] atr = card != null && presentation != Presentation.SWIPE ? card.powerOn() : null;
            reply(id, atr == null ? tlv("C1", "01") : tlv("C1", "00") + tlv("C8", TestCard.toHex(atr)));
        } else if (is(id, CommandCodes.ICC_TRANSLATION)) {
            reply(id, tlv("C1", card != null && card.powerOff() ? "00" : "01"));
        } else if (is(id, CommandCodes.SEND_APDU)) {
            String apdu = req.get("DF14");
            if (apdu == null || card == null || !card.isPowered()) {
                reply(id, tlv("C1", "01"));
            } else {
                reply(id, tlv("C1", "00") + tlv("C8", TestCard.toHex(card.transmit(TestCard.hex(apdu)))));
            }
        } else if (is(id, CommandCodes.GET_EMV_CARD_DATA)) {
            reply(id, emvCardData());
        } else if (is(id, CommandCodes.START_EMV)) {
            startFlow(new EmvFlow(id, req));
        } else if (is(id, CommandCodes.SET_AMOUNT) || is(id, CommandCodes.SELECT_APPLICATION)
                || is(id, CommandCodes.ONLINE_PROCESS_RESULT) || is(id, CommandCodes.FINAL_CONFIRM_RESULT)
                || is(id, CommandCodes.PIN_ENTRY_RESULT) || is(id, CommandCodes.PIN_ENTRY)) {
            if (flow == null || !flow.host(id, req)) {
                if (is(id, CommandCodes.PIN_ENTRY_RESULT)) {
                    // No entry running: the PIN is encrypted for the host as it is.
                    reply(id, pinResult(req.get("DF28"), req.get("DF03")));
                } else {
                    replyResult(id, 12, "");
                }
            }
        } else if (is(id, CommandCodes.SET_TERMINAL_TIME)) {
            String time = req.get("DF04");
            if (time == null || time.length() != 12) {
                replyResult(id, 12, "");
            } else {
                terminalTime = TestCard.hex(time);
                reply(id, tlv("DF04", time));
            }
        } else if (is(id, CommandCodes.ENABLE_INPUT_AMOUNT)) {
            startFlow(new AmountEntryFlow(id, req));
        } else if (is(id, CommandCodes.ENABLE_ACCOUNT_SELECTION)) {
            accountSelection = req.containsKey("DF860B") || req.containsKey("DF860D");
            accountTimeout = req.containsKey("DF860B") ? number(req.get("DF860B")) : 30;
            reply(id, tlv("C1", accountSelection ? "00" : "01"));
        } else if (is(id, CommandCodes.GET_PHONE_NUMBER)) {
            startFlow(new PhoneFlow(id));
        } else if (is(id, CommandCodes.START_PIN_ENTRY) || is(id, CommandCodes.SECONDARY_PIN_ENTRY)) {
            startFlow(new PinFlow(id, req));
        } else if (is(id, CommandCodes.ENCRYPT_PIN)) {
            String pin = req.containsKey("DF28") ? pinDigits(req.get("DF28")) : null;
            if (pin == null || !pin.matches("[0-9]{4,12}")) {
                reply(id, tlv("C1", "01"));
            } else {
                reply(id, tlv("C1", "00") + epbTlvs(pin, req.get("DF03")));
            }
        } else if (is(id, CommandCodes.SET_PIN_PAD_BUTTONS) || is(id, CommandCodes.SET_PIN_PAD_BUTTONS_SERIAL)) {
            reply(id, tlv("C1", setButtons(req.get("DF850C"), req.get("DF850D")) ? "00" : "01"));
        } else if (is(id, CommandCodes.SEND_PIN_KEY)) {
            // DD 04 00000000, then the key bytes with no tag of their own
            req.put("key", TestCard.toHex(Arrays.copyOfRange(payload, Math.min(6, payload.length), payload.length)));
            reply(id, tlv("C1", flow instanceof PinFlow && flow.host(id, req) ? "00" : "01"));
        } else if (is(id, CommandCodes.READ_SETTING)) {
            reply(id, readSettings(req));
        } else if (is(id, CommandCodes.UPDATE_SETTING)) {
            reply(id, updateSettings(req));
        } else if (is(id, CommandCodes.INJECT_SESSION_KEY)) {
            reply(id, injectKey(req));
        } else if (is(id, CommandCodes.UPDATE_SYMMETRIC_KEY)) {
            reply(id, tlv("C1", updateKeys(req) ? "00" : "01"));
        } else if (is(id, CommandCodes.LOAD_UNIFIED_KEY_BUNDLE)) {
            boolean ok = payload.length > 0 && payload.length % 8 == 0;
            if (ok) {
                workingKeys.put("bundle", payload);
            }
            reply(id, tlv("C1", ok ? "00" : "01"));
        } else if (is(id, CommandCodes.ENCRYPT_DATA_WITH_SETTINGS)) {
            reply(id, encryptData(req));
        } else if (is(id, CommandCodes.GET_CAPK_LIST)) {
            StringBuilder sb = new StringBuilder();
            for (Map<String, String> capk : capks) {
                sb.append(capkTlv(capk));
            }
            reply(id, sb.toString());
        } else if (is(id, CommandCodes.GET_CAPK_DETAIL)) {
            Map<String, String> capk = findCapk("DF824A", req.get("DF824A"), null, null);
            if (capk == null) {
                replyResult(id, 12, "");
            } else {
                reply(id, capkTlv(capk));
            }
        } else if (is(id, CommandCodes.FIND_CAPK_LOCATION)) {
            Map<String, String> capk = findCapk("DF824B", req.get("DF824B"), "9F22", req.get("9F22"));
            reply(id, capk == null ? tlv("C1", "01") : tlv("DF824A", capk.get("DF824A")));
        } else if (is(id, CommandCodes.UPDATE_CAPK)) {
            reply(id, tlv("C1", updateCapk(req) ? "00" : "01"));
        } else if (is(id, CommandCodes.GET_EMV_REPORT)) {
            String index = req.get("DF24");
            int i = index == null ? -1 : (int) number(index);
            if (i < 0 || i >= reports.size()) {
                replyResult(id, 12, "");
            } else {
                reply(id, tlv("C8", reports.get(i)[1]));
            }
        } else if (is(id, CommandCodes.GET_EMV_REPORT_LIST)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < reports.size() && i < 0x7F; i++) {
                sb.append(tlv(String.format(Locale.ENGLISH, "DF87%02X", i + 1), reports.get(i)[0]));
            }
            reply(id, sb.toString());
        } else if (is(id, CommandCodes.INIT_SESSION)) {
            initSession(id, req.get("DF8640"));
        } else if (is(id, CommandCodes.DISPLAY_PROMPT)) {
            if (promptFlow != null) {
                replyResult(id, 11, tlv("DF59", TestCard.toHex(promptFlow.id)));
            } else {
                promptFlow = new PromptFlow(id, req);
                promptFlow.start();
            }
        } else if (is(id, CommandCodes.CANCEL_DISPLAY_PROMPT)) {
            if (promptFlow != null) {
                promptFlow.end();
                promptFlow = null;
                reply(id, tlv("C1", ord(PosController.ConfirmResult.CANCELLED_BY_COMMAND)));
            } else {
                reply(id, tlv("C1", ord(PosController.ConfirmResult.DISPLAY_END)));
            }
        } else if (is(id, CommandCodes.REPRINT_RECEIPT)) {
            printFlow = new PrintFlow(id, req);
            printFlow.start();
        } else if (is(id, CommandCodes.PRINT_DATA)) {
            if (printFlow == null) {
                printFlow = new PrintFlow(CommandCodes.REPRINT_RECEIPT, new HashMap<String, String>());
            }
            printFlow.host(id, req);
        } else {
            replyResult(id, 13, "");
        }
    }

    private static ApduCommand innerFrame(byte[] frame) {
        if (frame.length < 6) {
            return null;
        }
        int len = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
        if (frame.length != 6 + len || Checksum.cal(Arrays.copyOf(frame, 5 + len)) != frame[5 + len]) {
            return null;
        }
        return new ApduCommand(frame);
    }

    private static boolean startsFlow(byte[] id) {
        return is(id, CommandCodes.CHECK_CARD) || is(id, CommandCodes.CHECK_CARD_SERIAL) || is(id, CommandCodes.START_EMV)
                || is(id, CommandCodes.START_NFC_DETECTION) || is(id, CommandCodes.START_PIN_ENTRY)
                || is(id, CommandCodes.SECONDARY_PIN_ENTRY) || is(id, CommandCodes.ENABLE_INPUT_AMOUNT)
                || is(id, CommandCodes.GET_PHONE_NUMBER);
    }

    private void startFlow(Flow f) {
        flow = f;
        f.start();
    }

    private void endFlow() {
        if (flow != null) {
            flow.end();
            flow = null;
        }
    }

    private void cancel(byte[] id, String target) {
        boolean done = false;
        if (target != null && flow != null && flow.cancel(TestCard.hex(target))) {
            flow = null;
            done = true;
        } else if (target != null && accountSelection && is(TestCard.hex(target), CommandCodes.ACCOUNT_SELECTION)) {
            accountSelection = false;
            done = true;
        }
        reply(id, (target == null ? "" : tlv("DF59", target)) + tlv("C1", done ? "00" : "01"));
    }

    // ------------------------------------------------------------ flows

    /** A command that runs for a while: waits for a card, the cardholder or the host. */
    private abstract class Flow {
        final byte[] id;
        private ScheduledFuture<?> timer;

        Flow(byte[] id) {
            this.id = id;
        }

        abstract void start();

        void cardChanged() {
        }

        void keyed() {
        }

        /** A host command that belongs to this flow; false when it does not. */
        boolean host(byte[] cmd, Map<String, String> req) {
            return false;
        }

        /** The host cancels the command named; false when this flow is not it. */
        boolean cancel(byte[] target) {
            if (!is(target, id)) {
                return false;
            }
            end();
            return true;
        }

        void timeout() {
        }

        void arm(long seconds) {
            disarm();
            if (seconds <= 0) {
                return;
            }
            timer = exec.schedule(new Runnable() {
                public void run() {
                    if (flow == Flow.this || promptFlow == Flow.this || printFlow == Flow.this) {
                        timeout();
                    }
                }
            }, seconds, TimeUnit.SECONDS);
        }

        void disarm() {
            if (timer != null) {
                timer.cancel(false);
                timer = null;
            }
        }

        void end() {
            disarm();
            if (flow == this) {
                flow = null;
            }
        }

        /** Ends the flow with its own reply. */
        void finish(String payloadHex) {
            end();
            reply(id, payloadHex);
        }
    }

    private static boolean allows(int mode, Presentation how) {
        PosController.CheckCardMode[] modes = PosController.CheckCardMode.values();
        String name = mode >= 0 && mode < modes.length ? modes[mode].name() : "SWIPE_OR_INSERT_OR_TAP";
        return name.contains(how.name());
    }

    private class CheckCardFlow extends Flow {
        private final int mode;
        private final long timeout;

        CheckCardFlow(byte[] id, Map<String, String> req) {
            super(id);
            mode = req.containsKey("DF0E") ? (int) number(req.get("DF0E")) : PosController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP.ordinal();
            timeout = req.containsKey("DF60") ? number(req.get("DF60")) : 30;
        }

        void start() {
            reply(CommandCodes.ON_WAITING_FOR_CARD, tlv("C1", String.format(Locale.ENGLISH, "%02X", mode)));
            arm(timeout);
            cardChanged();
        }

        void cardChanged() {
            if (card == null || presentation == null || !allows(mode, presentation)) {
                return;
            }
            TestCard c = card;
            if (presentation == Presentation.SWIPE) {
                // A swipe is momentary: this one is used up.
                card = null;
                presentation = null;
                if (!c.hasStripe) {
                    finish(tlv("C1", ord(PosController.CardDetectResult.BAD_SWIPE)));
                    return;
                }
                finish(tlv("C1", ord(PosController.CardDetectResult.MCR)) + cardTlvs(c, true));
            } else if (presentation == Presentation.INSERT) {
                finish(tlv("C1", ord(c.hasChip ? PosController.CardDetectResult.INSERTED_CARD : PosController.CardDetectResult.NOT_ICC)));
            } else {
                if (!c.contactless) {
                    return;
                }
                finish(tlv("C1", ord(PosController.CardDetectResult.TAP_CARD_DETECTED)) + cardTlvs(c, false)
                        + tlv("C8", chipData(c)));
            }
        }

        void timeout() {
            finish(tlv("C1", ord(PosController.CardDetectResult.NO_CARD)));
        }
    }

    private class NfcFlow extends Flow {
        private final long timeout;
        private final List<String> merchants = new ArrayList<String>();

        NfcFlow(byte[] id, Map<String, String> req, byte[] payload) {
            super(id);
            timeout = req.containsKey("DF60") ? number(req.get("DF60")) : 30;
            // one E6 per VAS merchant asked for, DF8611 its id
            for (TlvItem item : TlvParser.parse(payload)) {
                if (item.tag.equals("E6") && decode(item.value).containsKey("DF8611")) {
                    merchants.add(decode(item.value).get("DF8611"));
                }
            }
        }

        void start() {
            arm(timeout);
            cardChanged();
        }

        void cardChanged() {
            if (card == null || presentation != Presentation.TAP) {
                return;
            }
            if (!card.contactless) {
                finish(tlv("C1", ord(PosController.CardStatus.CARD_NOT_SUPPORTED)));
                return;
            }
            card.powerOn();
            StringBuilder vas = new StringBuilder();
            for (String merchant : merchants) {
                String data = card.passData(merchant);
                if (data != null) {
                    vas.append(tlv("E6", tlv("DF8611", merchant) + tlv("C8", data)));
                }
            }
            finish(tlv("C1", ord(PosController.CardStatus.CARD_DETECTED)) + tlv("C2", TestCard.toHex(card.maskedPan().getBytes()))
                    + tlv("C8", chipData(card)) + vas);
        }

        void timeout() {
            finish(tlv("C1", ord(PosController.CardStatus.TIMEOUT)));
        }
    }

    /** PIN on the reader's keypad (START_PIN_ENTRY), or keyed through SEND_PIN_KEY. */
    private class PinFlow extends Flow {
        private final long timeout;
        private final String pan;
        private final StringBuilder keys = new StringBuilder();

        PinFlow(byte[] id, Map<String, String> req) {
            super(id);
            timeout = req.containsKey("DF61") ? number(req.get("DF61")) : 30;
            pan = req.get("DF03");
        }

        void start() {
            arm(timeout);
            keyed();
        }

        void keyed() {
            if (typedPin != null) {
                String pin = typedPin;
                typedPin = null;
                finish(pinResult(toDigitsHex(pin), pan));
            }
        }

        boolean host(byte[] cmd, Map<String, String> req) {
            if (is(cmd, CommandCodes.PIN_ENTRY)) {
                finish(tlv("C1", ord(PosController.PinEntryError.BYPASS)));
                reply(cmd, tlv("C1", "00"));
                return true;
            }
            if (is(cmd, CommandCodes.SEND_PIN_KEY)) {
                String dd = req.get("key");
                if (dd.length() < 2) {
                    return false;
                }
                int key = Integer.parseInt(dd.substring(dd.length() - 2), 16);
                if (key >= 0x30 && key <= 0x39) {
                    keys.append((char) key);
                } else if (key == 0x0D && keys.length() > 0) {
                    String pin = keys.toString();
                    keys.setLength(0);
                    exec.execute(new Runnable() {
                        public void run() {
                            if (flow == PinFlow.this) {
                                finish(pinResult(toDigitsHex(pin), pan));
                            }
                        }
                    });
                } else if (key == 0x08 && keys.length() > 0) {
                    keys.setLength(keys.length() - 1);
                } else {
                    return false;
                }
                return true;
            }
            return false;
        }

        boolean cancel(byte[] target) {
            if (!is(target, CommandCodes.PIN_ENTRY) && !is(target, CommandCodes.SECONDARY_PIN_ENTRY) && !is(target, id)) {
                return false;
            }
            end();
            return true;
        }

        void timeout() {
            finish(tlv("C1", ord(PosController.PinEntryError.TIMEOUT)));
        }
    }

    private class AmountEntryFlow extends Flow {
        private final long timeout;
        private final int exponent;

        AmountEntryFlow(byte[] id, Map<String, String> req) {
            super(id);
            timeout = req.containsKey("DF65") ? number(req.get("DF65")) : 30;
            exponent = req.containsKey("5F36") ? (int) number(req.get("5F36")) : 2;
        }

        void start() {
            reply(id, tlv("C1", "00"));
            arm(timeout);
            keyed();
        }

        void keyed() {
            if (typedAmount == null) {
                return;
            }
            String amount = typedAmount;
            typedAmount = null;
            String digits = minorUnits(amount, exponent);
            if (digits == null) {
                return;
            }
            finish(tlv("9F02", digits) + tlv("5F36", String.format(Locale.ENGLISH, "%02X", exponent)));
        }

        boolean cancel(byte[] target) {
            return is(target, CommandCodes.INPUT_AMOUNT) && super.cancel(target);
        }

        void timeout() {
            finish(tlv("C1", "01"));
        }
    }

    private class PhoneFlow extends Flow {
        PhoneFlow(byte[] id) {
            super(id);
        }

        void start() {
            arm(60);
            keyed();
        }

        void keyed() {
            if (typedPhone != null) {
                String number = typedPhone;
                typedPhone = null;
                finish(tlv("CE", TestCard.toHex(number.getBytes())));
            }
        }

        boolean cancel(byte[] target) {
            return is(target, CommandCodes.START_GET_PHONE_NUMBER) && super.cancel(target);
        }

        void timeout() {
            finish(tlv("C1", "01"));
        }
    }

    private class PromptFlow extends Flow {
        private final int mode;
        private final long timeout;

        PromptFlow(byte[] id, Map<String, String> req) {
            super(id);
            mode = req.containsKey("DF8523") ? (int) number(req.get("DF8523")) : 0;
            timeout = req.containsKey("DF8521") ? number(req.get("DF8521")) : 0;
        }

        void start() {
            reply(id, "");
            pressedButton = null;
            if (mode != PosController.DisplayMode.DISPLAY_ONLY_WITHOUT_TIMEOUT.ordinal()) {
                arm(timeout > 0 ? timeout : 1);
            }
        }

        void keyed() {
            if (pressedButton != null && mode == PosController.DisplayMode.DISPLAY_WITH_CONFIRM_BUTTONS.ordinal()) {
                boolean ok = pressedButton;
                pressedButton = null;
                done(ok ? PosController.ConfirmResult.CONFIRM_BUTTON_PRESSED : PosController.ConfirmResult.CANCEL_BUTTON_PRESSED);
            }
        }

        void timeout() {
            done(mode == PosController.DisplayMode.DISPLAY_WITH_CONFIRM_BUTTONS.ordinal()
                    ? PosController.ConfirmResult.BUTTON_CONFIRMATION_TIMEOUT : PosController.ConfirmResult.DISPLAY_END);
        }

        private void done(PosController.ConfirmResult result) {
            disarm();
            promptFlow = null;
            reply(id, tlv("C1", ord(result)));
        }
    }

    /** Receipts: the reader asks for each one (REPRINT_RECEIPT) and prints the blocks it is sent. */
    private class PrintFlow extends Flow {
        private final int receipts;
        private final boolean reprint;
        private int receipt = 0;
        private int nextBlock = 0;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        PrintFlow(byte[] id, Map<String, String> req) {
            super(id);
            receipts = req.containsKey("DF19") ? (int) number(req.get("DF19")) : 1;
            reprint = req.containsKey("DF19");
        }

        void start() {
            reply(id, tlv("CD", String.format(Locale.ENGLISH, "%02X", receipt)) + tlv("C1", reprint ? "01" : "00"));
        }

        boolean host(byte[] cmd, Map<String, String> req) {
            String block = req.get("DF8222");
            String last = req.get("DF8223");
            String bytes = req.get("DF1C");
            if (block == null || last == null || bytes == null || number(block) != nextBlock) {
                printFlow = null;
                reply(cmd, tlv("C1", ord(PosController.PrintResult.WRONG_PRINTER_COMMAND)));
                return true;
            }
            byte[] b = TestCard.hex(bytes);
            data.write(b, 0, b.length);
            nextBlock++;
            if (number(block) < number(last)) {
                reply(cmd, tlv("DF8222", block));
                return true;
            }
            PosController.PrintResult result = paperOut ? PosController.PrintResult.NO_PAPER_OR_COVER_OPENED
                    : data.size() == 0 ? PosController.PrintResult.WRONG_PRINTER_COMMAND : PosController.PrintResult.SUCCESS;
            reply(cmd, tlv("DF8222", block));
            reply(cmd, tlv("C1", ord(result)));
            data.reset();
            nextBlock = 0;
            receipt++;
            receiptsPrinted += result == PosController.PrintResult.SUCCESS ? 1 : 0;
            if (result == PosController.PrintResult.SUCCESS && receipt < receipts) {
                start();
            } else {
                printFlow = null;
            }
            return true;
        }
    }

    /** One EMV transaction, from card entry to the transaction result. */
    private class EmvFlow extends Flow {
        private final boolean forceOnline;
        private final int mode;
        private final Map<String, String> req;
        private String amount;
        private String cashback;
        private String currency;
        private String txType;
        private TestCard chipCard;
        private List<String[]> apps = new ArrayList<String[]>();
        private String[] app;
        private Map<String, String> record = new HashMap<String, String>();
        private String aip = "";
        private String epb;
        private String epbKsn;
        private String unpredictable;
        private String onlineTlv = "";
        private String stage = "card";

        EmvFlow(byte[] id, Map<String, String> req) {
            super(id);
            this.req = req;
            forceOnline = req.containsKey("DF20") && number(req.get("DF20")) == PosController.EmvOption.START_WITH_FORCE_ONLINE.ordinal();
            mode = req.containsKey("DF0E") ? (int) number(req.get("DF0E")) : PosController.CheckCardMode.INSERT_OR_TAP.ordinal();
            takeAmount(req);
            if (req.containsKey("DF04") && req.get("DF04").length() == 12) {
                terminalTime = TestCard.hex(req.get("DF04"));
            }
            unpredictable = req.containsKey("CA") && req.get("CA").length() >= 8 ? req.get("CA").substring(0, 8) : randomHex(4);
        }

        private void takeAmount(Map<String, String> r) {
            if (r.containsKey("9F02")) {
                amount = r.get("9F02");
                cashback = r.get("9F03");
                currency = r.containsKey("5F2A") ? r.get("5F2A") : settings.get("5F2A");
                txType = r.containsKey("9C") ? r.get("9C") : "00";
            }
        }

        private long timeout(String tag) {
            return req.containsKey(tag) ? number(req.get(tag)) : 30;
        }

        void start() {
            reply(CommandCodes.ON_WAITING_FOR_CARD, tlv("C1", String.format(Locale.ENGLISH, "%02X", mode)));
            arm(timeout("DF60"));
            cardChanged();
        }

        void cardChanged() {
            if (stage.equals("card")) {
                if (card == null || presentation == null || presentation == Presentation.SWIPE || !allows(mode, presentation)) {
                    return;
                }
                if (presentation == Presentation.TAP && !card.contactless) {
                    return;
                }
                chipCard = card;
                chipCard.newTransaction();
                if (chipCard.powerOn() == null) {
                    result(PosController.EmvResult.NOT_ICC, "");
                    return;
                }
                apps = selectPse();
                if (apps.isEmpty()) {
                    result(PosController.EmvResult.NO_EMV_APPS, "");
                    return;
                }
                if (amount == null) {
                    stage = "amount";
                    reply(CommandCodes.ON_REQUEST_SET_AMOUNT, "");
                    arm(timeout("DF65"));
                } else {
                    chooseApplication();
                }
            } else if (card != chipCard && !stage.equals("online")) {
                result(PosController.EmvResult.ICC_CARD_REMOVED, "");
            }
        }

        boolean host(byte[] cmd, Map<String, String> r) {
            if (is(cmd, CommandCodes.SET_AMOUNT) && stage.equals("amount")) {
                if (!r.containsKey("9F02")) {
                    reply(cmd, tlv("C1", "01"));
                    return true;
                }
                takeAmount(r);
                reply(cmd, tlv("C1", "00"));
                chooseApplication();
                return true;
            }
            if (is(cmd, CommandCodes.SELECT_APPLICATION) && stage.equals("select")) {
                int i = r.containsKey("DF24") ? (int) number(r.get("DF24")) : -1;
                if (i < 0 || i >= apps.size()) {
                    reply(cmd, tlv("C1", ord(PosController.SelectionResult.INVALID_SELECTION)) + tlv("DF24", r.containsKey("DF24") ? r.get("DF24") : "FF"));
                    return true;
                }
                reply(cmd, tlv("C1", ord(PosController.SelectionResult.SUCCESS)) + tlv("DF24", String.format(Locale.ENGLISH, "%02X", i)));
                readApplication(apps.get(i));
                return true;
            }
            if (is(cmd, CommandCodes.PIN_ENTRY_RESULT) && stage.equals("pin")) {
                String pin = r.containsKey("DF28") ? pinDigits(r.get("DF28")) : null;
                if (pin == null || pin.length() < 4 || pin.length() > 12) {
                    reply(cmd, tlv("C1", ord(PosController.PinEntryError.WRONG_PIN_LENGTH)));
                    return true;
                }
                String result = pinResult(r.get("DF28"), record.get("5A"));
                Map<String, String> parsed = decode(result);
                epb = parsed.get("CB");
                epbKsn = parsed.get("C7");
                reply(cmd, result);
                finalConfirm();
                return true;
            }
            if (is(cmd, CommandCodes.PIN_ENTRY) && stage.equals("pin")) {
                reply(cmd, tlv("C1", "00"));
                finalConfirm();
                return true;
            }
            if (is(cmd, CommandCodes.FINAL_CONFIRM_RESULT) && stage.equals("confirm")) {
                if (!"00".equals(r.get("DE"))) {
                    end();
                    chipCard.powerOff();
                    reply(cmd, tlv("C1", ord(PosController.EmvResult.CANCELED)));
                    return true;
                }
                reply(cmd, "");
                firstAc();
                return true;
            }
            if (is(cmd, CommandCodes.ONLINE_PROCESS_RESULT) && stage.equals("online")) {
                onlineResult(cmd, r.containsKey("DF3B") ? r.get("DF3B") : "");
                return true;
            }
            return false;
        }

        boolean cancel(byte[] target) {
            // cancelCheckCard names CHECK_CARD: it stops the card read of a transaction as of a card check
            boolean mine = is(target, id) || is(target, CommandCodes.CHECK_CARD) || is(target, CommandCodes.CHECK_CARD_SERIAL)
                    || (is(target, CommandCodes.SET_AMOUNT) && stage.equals("amount"))
                    || (is(target, CommandCodes.SELECT_APPLICATION) && stage.equals("select"))
                    || ((is(target, CommandCodes.PIN_ENTRY) || is(target, CommandCodes.SECONDARY_PIN_ENTRY)) && stage.equals("pin"));
            if (!mine) {
                return false;
            }
            result(PosController.EmvResult.CANCELED, "");
            return true;
        }

        void timeout() {
            // With no host answer in time, onlineResult gets no tags and requests an AAC. The
            // result is then DECLINED unless the card answers with a TC anyway. An EMV kernel that
            // cannot go online instead runs default action analysis with the action codes, and
            // that may request a TC.
            if (stage.equals("online")) {
                // The host never answered: the card declines the transaction offline.
                onlineResult(CommandCodes.START_EMV, "");
                return;
            }
            result(PosController.EmvResult.TIMEOUT, "");
        }

        private List<String[]> selectPse() {
            List<String[]> list = new ArrayList<String[]>();
            String pse = TestCard.toHex((chipCard.contactless && presentation == Presentation.TAP ? "2PAY.SYS.DDF01" : "1PAY.SYS.DDF01").getBytes());
            byte[] rsp = chipCard.transmit(TestCard.hex("00A40400" + String.format(Locale.ENGLISH, "%02X", pse.length() / 2) + pse + "00"));
            String r = TestCard.toHex(rsp);
            if (!r.endsWith("9000")) {
                return list;
            }
            // Application entries are read from the BF0C template in the FCI of the SELECT answer,
            // for the contact directory (1PAY.SYS.DDF01) as for the contactless one. An EMV kernel
            // reads a contact PSE's entries with READ RECORD from the directory file that the FCI
            // names. When there is no PSE, it builds the candidate list from its own AIDs instead.
            // Here a card whose SELECT answer holds no such template ends the flow with
            // NO_EMV_APPS.
            String fci = find(r.substring(0, r.length() - 4), "6F", "A5", "BF0C");
            for (TlvItem entry : TlvParser.parse(fci == null ? "" : fci)) {
                if (entry.tag.equals("61")) {
                    Map<String, String> e = decode(entry.value);
                    String label = e.containsKey("50") ? new String(TestCard.hex(e.get("50"))) : e.get("4F");
                    list.add(new String[] {e.get("4F"), label});
                }
            }
            return list;
        }

        private void chooseApplication() {
            // One entry is chosen without asking, and several are offered in the card's order. EMV
            // application selection also weighs each entry's priority indicator (tag 87) and asks
            // the cardholder when that indicator requires confirmation; neither is read here.
            if (apps.size() == 1) {
                readApplication(apps.get(0));
                return;
            }
            stage = "select";
            StringBuilder labels = new StringBuilder();
            for (String[] a : apps) {
                labels.append(tlv("CC", TestCard.toHex(a[1].getBytes())));
            }
            reply(CommandCodes.ON_REQUEST_SELECT_APPLICATION, labels.toString());
            arm(timeout("DF64"));
        }

        private void readApplication(String[] chosen) {
            app = chosen;
            String sel = TestCard.toHex(chipCard.transmit(TestCard.hex("00A40400" + String.format(Locale.ENGLISH, "%02X", chosen[0].length() / 2) + chosen[0] + "00")));
            if (!sel.endsWith("9000")) {
                result(PosController.EmvResult.SELECT_APP_FAIL, "");
                return;
            }
            // The GPO data has a fixed layout whatever the card asks for: amount, terminal
            // country, currency, date, transaction type byte and unpredictable number. An EMV
            // kernel builds it from the PDOL (9F38) in the card's FCI, or sends an empty 83
            // template when there is none. A card that expects another order or length gets
            // different values in each place.
            String pdol = amount + settings.get("9F1A") + currency + today() + txType.substring(0, 2) + unpredictable;
            String gpo = TestCard.toHex(chipCard.transmit(TestCard.hex("80A80000" + String.format(Locale.ENGLISH, "%02X", pdol.length() / 2 + 2)
                    + "83" + String.format(Locale.ENGLISH, "%02X", pdol.length() / 2) + pdol + "00")));
            if (!gpo.endsWith("9000")) {
                result(PosController.EmvResult.CONDITION_NOT_SATISFIED, "");
                return;
            }
            aip = decode(find(gpo.substring(0, gpo.length() - 4), "77")).get("82");
            // Only record 1 of SFI 1 is read (P2 0C). An EMV kernel reads every record listed in
            // the Application File Locator of the GPO answer. Data held in any other record is
            // never seen here, so a PAN or expiry kept elsewhere ends the flow with
            // MISSING_MANDATORY_DATA.
            String rec = TestCard.toHex(chipCard.transmit(TestCard.hex("00B2010C00")));
            if (!rec.endsWith("9000")) {
                result(PosController.EmvResult.INVALID_ICC_DATA, "");
                return;
            }
            record = decode(find(rec.substring(0, rec.length() - 4), "70"));
            if (!record.containsKey("5A") || !record.containsKey("5F24")) {
                result(PosController.EmvResult.MISSING_MANDATORY_DATA, "");
                return;
            }
            if (accountSelection) {
                // the cardholder chooses the account on the reader (selectAccount)
                stage = "account";
                arm(accountTimeout);
                keyed();
            } else {
                verifyCardholder();
            }
        }

        private void verifyCardholder() {
            // Contact cards always take an online PIN; contactless ones above the CVM limit.
            boolean pin = presentation != Presentation.TAP || Long.parseLong(amount) > cvmLimit(app[0]);
            // The card's CVM list (8E) is not read. Whether a PIN is asked for depends only on how
            // the card was presented and, for a tap, on the amount against DF26 of the first AID
            // table entry whose 9F06 matches. With no matching entry the limit is 0, so any tapped
            // amount above zero needs a PIN. With the default table, a tapped 000000005000 on
            // A0000000041010 exceeds 3000 and takes a PIN. An EMV kernel works through the CVM
            // list, which can also name offline PIN, signature or no CVM.
            if (pin) {
                stage = "pin";
                arm(timeout("DF61"));
                if (hasKeypad) {
                    reply(CommandCodes.ON_REQUEST_PIN_ENTRY_A, "");
                    keyed();
                } else {
                    reply(CommandCodes.ON_REQUEST_PIN_ENTRY_B, "");
                }
            } else {
                finalConfirm();
            }
        }

        void keyed() {
            if (stage.equals("account") && typedAccount != null) {
                reply(CommandCodes.ENABLE_ACCOUNT_SELECTION, tlv("C1", ord(PosController.SelectionResult.SUCCESS))
                        + tlv("CD", String.format(Locale.ENGLISH, "%02X", typedAccount)));
                typedAccount = null;
                verifyCardholder();
            } else if (stage.equals("pin") && hasKeypad && typedPin != null) {
                String pin = typedPin;
                typedPin = null;
                String result = pinResult(toDigitsHex(pin), record.get("5A"));
                Map<String, String> parsed = decode(result);
                epb = parsed.get("CB");
                epbKsn = parsed.get("C7");
                reply(CommandCodes.PIN_ENTRY_RESULT, result);
                finalConfirm();
            }
        }

        private void finalConfirm() {
            stage = "confirm";
            reply(CommandCodes.ON_REQUEST_FINAL_CONFIRM, "");
            arm(timeout("DF68"));
        }

        private void firstAc() {
            // Only the floor limit and the force-online option decide which cryptogram is
            // requested first. EMV terminal risk management also runs random transaction selection
            // and velocity checks, and terminal action analysis weighs the issuer and terminal
            // action codes against the TVR; none of this happens here. With the default 9F1B of
            // 00000000 the floor is 0, so every transaction requests an ARQC (0x80) unless 9F1B is
            // changed.
            long floor = Long.parseLong(settings.get("9F1B"), 16);
            // terminal risk management: an amount at or above the floor limit goes online
            boolean online = forceOnline || Long.parseLong(amount) >= floor;
            String ac = generateAc(online ? 0x80 : 0x40);
            if (ac == null) {
                result(PosController.EmvResult.ICC_CARD_REMOVED, "");
                return;
            }
            Map<String, String> acData = decode(ac);
            onlineTlv = transactionTlv(acData);
            int cid = Integer.parseInt(acData.get("9F27"), 16) & 0xC0;
            if (cid == 0x80) {
                stage = "online";
                reply(CommandCodes.ON_REQUEST_ONLINE_PROCESS, tlv("C8", onlineTlv));
                arm(timeout("DF67"));
            } else if (cid == 0x40) {
                result(PosController.EmvResult.APPROVED, tlv("C8", onlineTlv));
            } else {
                result(PosController.EmvResult.DECLINED, tlv("C8", onlineTlv));
            }
        }

        private void onlineResult(byte[] cmd, String hostTlv) {
            Map<String, String> host = decode(hostTlv);
            String arc = host.get("8A");
            boolean approved = arc != null && (arc.equals("3030") || arc.equals("3038") || arc.equals("3130") || arc.equals("3131"));
            end();
            if (card != chipCard) {
                String rev = approved ? tlv("C9", onlineTlv) : "";
                report(PosController.EmvResult.ICC_CARD_REMOVED);
                reply(cmd, tlv("C1", ord(PosController.EmvResult.ICC_CARD_REMOVED)) + tlv("C8", onlineTlv) + rev);
                return;
            }
            // Only the authorisation response code (8A) of the host's reply is used. Issuer
            // authentication data (91) is not sent to the card by EXTERNAL AUTHENTICATE or with
            // the second GENERATE AC. Issuer scripts (71, 72) are not run. An EMV kernel does all
            // of these when the host sends them.
            String ac = generateAc(approved ? 0x40 : 0x00);
            Map<String, String> acData = decode(ac == null ? "" : ac);
            String batch = transactionTlv(acData) + (arc == null ? "" : tlv("8A", arc));
            int cid = acData.containsKey("9F27") ? Integer.parseInt(acData.get("9F27"), 16) & 0xC0 : 0;
            PosController.EmvResult result = cid == 0x40 ? PosController.EmvResult.APPROVED : PosController.EmvResult.DECLINED;
            // Approved by the host but declined by the card: the host must reverse it.
            String rev = approved && result != PosController.EmvResult.APPROVED ? tlv("C9", onlineTlv) : "";
            onlineTlv = batch;
            report(result);
            chipCard.powerOff();
            reply(cmd, tlv("C1", ord(result)) + tlv("C8", batch) + rev);
        }

        private String generateAc(int type) {
            if (card != chipCard) {
                return null;
            }
            // The GENERATE AC data has one fixed layout for both the first and the second
            // cryptogram: amount, other amount (or twelve zeros), country, five zero bytes,
            // currency, date, type byte and unpredictable number. An EMV kernel builds the first
            // from the card's CDOL1 (8C) and the second from CDOL2 (8D).
            String cdol = amount + (cashback == null ? "000000000000" : cashback) + settings.get("9F1A") + "0000000000"
                    + currency + today() + txType.substring(0, 2) + unpredictable;
            String rsp = TestCard.toHex(chipCard.transmit(TestCard.hex("80AE" + String.format(Locale.ENGLISH, "%02X", type) + "00"
                    + String.format(Locale.ENGLISH, "%02X", cdol.length() / 2) + cdol + "00")));
            if (!rsp.endsWith("9000")) {
                return null;
            }
            return find(rsp.substring(0, rsp.length() - 4), "77");
        }

        private String transactionTlv(Map<String, String> ac) {
            StringBuilder sb = new StringBuilder();
            sb.append(tlv("5A", record.get("5A"))).append(tlv("5F24", record.get("5F24")));
            if (record.containsKey("5F34")) {
                sb.append(tlv("5F34", record.get("5F34")));
            }
            if (record.containsKey("57")) {
                sb.append(tlv("57", record.get("57")));
            }
            if (record.containsKey("5F20")) {
                sb.append(tlv("5F20", record.get("5F20")));
            }
            sb.append(tlv("4F", app[0])).append(tlv("50", TestCard.toHex(app[1].getBytes())));
            sb.append(tlv("82", aip)).append(tlv("9F02", amount));
            if (cashback != null) {
                sb.append(tlv("9F03", cashback));
            }
            sb.append(tlv("5F2A", currency)).append(tlv("9C", txType.substring(0, 2))).append(tlv("9A", today()));
            sb.append(tlv("9F21", nowTime())).append(tlv("9F1A", settings.get("9F1A"))).append(tlv("9F37", unpredictable));
            // Tag 95 is a fixed value here; it is not set from the outcome of any step of this
            // flow.
            sb.append(tlv("9F33", settings.get("9F33"))).append(tlv("9F35", settings.get("9F35"))).append(tlv("95", "0000008000"));
            for (String tag : new String[] {"9F26", "9F27", "9F36", "9F10"}) {
                if (ac.containsKey(tag)) {
                    sb.append(tlv(tag, ac.get(tag)));
                }
            }
            // C4 the masked PAN (F in the middle), 9F12 the application's name, 9B what was
            // performed (cardholder verification when a PIN was taken, card and terminal risk
            // management), C2 the track 2 data (or PAN) and the application, as TLV (57 or 5A, and
            // 4F), encrypted under the next EMV KSN, C0 that KSN
            String pan = panDigits(record.get("5A"));
            StringBuilder masked = new StringBuilder(pan.substring(0, 6));
            while (masked.length() < pan.length() - 4) {
                masked.append('F');
            }
            masked.append(pan.substring(pan.length() - 4));
            if (masked.length() % 2 != 0) {
                masked.append('F');
            }
            sb.append(tlv("C4", masked.toString())).append(tlv("9F12", TestCard.toHex(app[1].getBytes())));
            // No offline data authentication (SDA, DDA or CDA) is run in this flow, so the 0x80
            // bit of 9B is never set. The CAPKs this reader holds serve only the CAPK commands and
            // never check a card. An EMV kernel authenticates the card when both the card's AIP
            // and the terminal support a method.
            sb.append(tlv("9B", String.format(Locale.ENGLISH, "%02X00", (epb != null ? 0x40 : 0) | 0x28)));
            String sredKsn = ksn(EMV_KSN, ++emvCounter);
            byte[] sred = TestCard.hex((record.containsKey("57") ? tlv("57", record.get("57")) : tlv("5A", record.get("5A"))) + tlv("4F", app[0]));
            sb.append(tlv("C2", TestCard.toHex(encrypt(deriveKey(sredKsn), sred)))).append(tlv("C0", sredKsn));
            if (epb != null) {
                sb.append(tlv("99", epb)).append(tlv("C1", epbKsn));
            }
            return sb.toString();
        }

        private void report(PosController.EmvResult result) {
            reports.add(new String[] {ord(result) + amount + today(), onlineTlv});
        }

        /** Ends the transaction with START_EMV's own reply. */
        private void result(PosController.EmvResult result, String extra) {
            end();
            if (chipCard != null) {
                chipCard.powerOff();
            }
            if (result == PosController.EmvResult.APPROVED || result == PosController.EmvResult.DECLINED) {
                report(result);
            }
            reply(id, tlv("C1", ord(result)) + extra);
        }
    }

    private long cvmLimit(String aid) {
        for (Map<String, String> entry : aids.values()) {
            if (aid.equals(entry.get("9F06")) && entry.containsKey("DF26")) {
                return Long.parseLong(entry.get("DF26"));
            }
        }
        return 0;
    }

    // ------------------------------------------------------------ single replies

    private String deviceInfo(String tagList) {
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("D3", "0E");
        info.put("D4", "02");
        info.put("D6", TestCard.toHex("1.0".getBytes()));
        info.put("D7", TestCard.toHex(firmwareVersion.getBytes()));
        info.put("D8", String.format(Locale.ENGLISH, "%04X", batteryMv));
        info.put("D9", charging ? "01" : "00");
        info.put("DA", "00");
        info.put("DB", "01");
        info.put("DF05", ksn(TRACK_KSN, trackCounter));
        info.put("DF06", ksn(EMV_KSN, emvCounter));
        info.put("DF07", ksn(PIN_KSN, pinCounter));
        info.put("DF12", TestCard.toHex(serialNumber.getBytes()));
        info.put("DF3F", "01");
        info.put("DF31", TestCard.toHex(Arrays.copyOf(sha1(serialNumber.getBytes()), 8)));
        if (model == Model.PRINTER) {
            // A printer reader also answers these tags of the host's DF0A list: its further versions,
            // its terminal settings, keypad, and printer and paper status.
            info.put("DF8239", TestCard.toHex("BL 1.02".getBytes()));   // boot loader version
            info.put("DF40", TestCard.toHex("L1 4.3d".getBytes()));     // EMV level 1 kernel version
            info.put("DF5D", TestCard.toHex("L2 4.3h".getBytes()));     // EMV level 2 kernel version
            info.put("DF5E", TestCard.toHex("CL 3.1.2".getBytes()));    // contactless kernel version
            info.put("DF25", TestCard.toHex("PR 1.05".getBytes()));     // printer firmware version
            info.put("DF10", settings.get("9F1A"));                      // terminal country code
            info.put("DF0F", settings.get("5F2A"));                      // transaction currency code
            info.put("DF826E", settings.get("9F33"));                    // terminal capabilities
            info.put("DF8328", settings.get("9F35"));                    // terminal type
            info.put("DF8237", settings.get("9F1B"));                    // terminal floor limit
            info.put("DF08", hasKeypad ? "01" : "00");                   // PIN keypad fitted
            info.put("DF8349", printFlow != null ? "01" : "00");         // printer busy
            info.put("DF834A", paperOut ? "01" : "00");                  // paper out (or cover open)
            info.put("DF834F", String.format(Locale.ENGLISH, "%04X", receiptsPrinted)); // receipts printed
        }
        StringBuilder sb = new StringBuilder();
        List<String> tags = tagList == null ? new ArrayList<String>(info.keySet()) : tagNames(tagList);
        for (String tag : tags) {
            if (info.containsKey(tag)) {
                sb.append(tlv(tag, info.get(tag)));
            }
        }
        return sb.toString();
    }

    private String ledControl(byte[] payload) {
        boolean ok = true;
        for (TlvItem item : TlvParser.parse(payload)) {
            if (!item.tag.equals("E5")) {
                continue;
            }
            Map<String, String> led = decode(item.value);
            int index = led.containsKey("DF8614") ? (int) number(led.get("DF8614")) : -1;
            int mode = led.containsKey("DF8615") ? (int) number(led.get("DF8615")) : -1;
            if (index < 0 || index >= LED_COUNT || mode < 0 || mode >= PosController.LedMode.values().length) {
                ok = false;
                continue;
            }
            leds[index] = mode;
        }
        StringBuilder states = new StringBuilder();
        for (int m : leds) {
            states.append(String.format(Locale.ENGLISH, "%02X", m));
        }
        return tlv("C1", ok ? "00" : "01") + tlv("C8", states.toString());
    }

    private void packetSizeTest(byte[] id, Map<String, String> req) {
        long size = req.containsKey("DF39") ? number(req.get("DF39")) : 0;
        String filler = req.containsKey("DF45") ? req.get("DF45") : "";
        byte[] f = TestCard.hex(filler);
        for (int i = 0; i < f.length; i++) {
            if (f[i] != (byte) i) {
                replyResult(id, 12, "");
                return;
            }
        }
        long taken = Math.min(size, MAX_PACKET);
        reply(id, tlv("DF39", String.format(Locale.ENGLISH, "%04X", taken)));
    }

    private void loadData(byte[] id, Map<String, String> req) {
        String data = req.get("DF2B");
        if (data == null) {
            replyResult(id, 12, "");
            return;
        }
        String label = req.containsKey("DF2E") ? req.get("DF2E") : "";
        String key = label + (req.containsKey("DF4F") ? req.get("DF4F") : "");
        String stored = commandTable.containsKey(key) && !req.containsKey("DF2E") ? commandTable.get(key) + data : data;
        commandTable.put(key, stored);
        reply(id, tlv("C8", stored));
    }

    private String cardTlvs(TestCard c, boolean stripe) {
        String ksn = ksn(TRACK_KSN, ++trackCounter);
        String encTrack2 = TestCard.toHex(encrypt(deriveKey(ksn), c.track2().getBytes()));
        return tlv("C2", TestCard.toHex(c.maskedPan().getBytes())) + tlv("C3", TestCard.toHex(c.expiry.getBytes()))
                + tlv("C4", TestCard.toHex(c.serviceCode.getBytes())) + tlv("C5", TestCard.toHex(c.name.getBytes()))
                + tlv("C6", encTrack2) + tlv("C7", ksn);
    }

    /** The chip's application data as the reader reads it (SELECT, GPO, READ RECORD). */
    private String chipData(TestCard c) {
        // As in EmvFlow, the GPO data has a fixed layout with a zero amount, and only record 1 of
        // SFI 1 is read, whatever the card's PDOL and AFL name. The first application stored on
        // the card is selected directly, with no directory select.
        c.newTransaction();
        if (c.powerOn() == null || c.applications.isEmpty()) {
            return "";
        }
        TestCard.Application a = c.applications.get(0);
        c.transmit(TestCard.hex("00A40400" + String.format(Locale.ENGLISH, "%02X", a.aid.length() / 2) + a.aid + "00"));
        String pdol = "000000000000" + settings.get("9F1A") + settings.get("5F2A") + today() + "00" + randomHex(4);
        c.transmit(TestCard.hex("80A80000" + String.format(Locale.ENGLISH, "%02X", pdol.length() / 2 + 2) + "83"
                + String.format(Locale.ENGLISH, "%02X", pdol.length() / 2) + pdol + "00"));
        String rec = TestCard.toHex(c.transmit(TestCard.hex("00B2010C00")));
        if (!rec.endsWith("9000")) {
            return tlv("4F", a.aid);
        }
        return tlv("4F", a.aid) + find(rec.substring(0, rec.length() - 4), "70");
    }

    private String emvCardData() {
        if (card == null || presentation == Presentation.SWIPE || !card.hasChip) {
            return tlv("C1", "01");
        }
        String data = chipData(card);
        Map<String, String> d = decode(data);
        String pan = d.containsKey("5A") ? d.get("5A").replace("F", "") : "";
        return tlv("C2", TestCard.toHex(pan.getBytes())) + tlv("C8", data);
    }

    private String nfcExchange(Map<String, String> req) {
        if (card == null || presentation != Presentation.TAP || !card.contactless) {
            return tlv("C1", "01");
        }
        if (req.containsKey("DF8358")) {
            return tlv("C1", "00") + tlv("C8", TestCard.toHex(card.readNdef()));
        }
        if (req.containsKey("DF8359")) {
            card.writeNdef(TestCard.hex(req.get("DF8359")));
            return tlv("C1", "00");
        }
        if (req.containsKey("DF8501")) {
            int block = (int) number(req.get("DF8501"));
            byte[] key = TestCard.hex(req.containsKey("DF8500") ? req.get("DF8500") : "");
            if (req.containsKey("DF850A")) {
                return tlv("C1", card.writeBlock(block, key, TestCard.hex(req.get("DF850A"))) ? "00" : "01");
            }
            byte[] data = card.readBlock(block, key);
            return data == null ? tlv("C1", "01") : tlv("C1", "00") + tlv("C8", TestCard.toHex(data));
        }
        if (req.containsKey("DF8509")) {
            card.powerOn();
            return tlv("C1", "00") + tlv("C8", TestCard.toHex(card.transmit(TestCard.hex(req.get("DF8509")))));
        }
        return tlv("C1", "01");
    }

    private String pinResult(String digitsHex, String pan) {
        String pin = digitsHex == null ? null : pinDigits(digitsHex);
        if (pin == null || pin.length() < 4 || pin.length() > 12) {
            return tlv("C1", ord(PosController.PinEntryError.WRONG_PIN_LENGTH));
        }
        return tlv("C1", ord(PosController.PinEntryError.ENTERED)) + epbTlvs(pin, pan);
    }

    /** CB the ISO 9564 format 0 PIN block encrypted under the PIN key of the next PIN KSN, C7 that KSN. */
    private String epbTlvs(String pin, String panField) {
        String pan = panField == null ? "" : panDigits(panField);
        StringBuilder block = new StringBuilder(String.format(Locale.ENGLISH, "0%X", pin.length())).append(pin);
        while (block.length() < 16) {
            block.append('F');
        }
        String right = pan.length() > 1 ? pan.substring(0, pan.length() - 1) : "";
        right = right.length() > 12 ? right.substring(right.length() - 12) : right;
        while (right.length() < 12) {
            right = "0" + right;
        }
        byte[] p = TestCard.hex(block.toString());
        byte[] a = TestCard.hex("0000" + right);
        for (int i = 0; i < 8; i++) {
            p[i] ^= a[i];
        }
        String ksn = ksn(PIN_KSN, ++pinCounter);
        return tlv("CB", TestCard.toHex(encrypt(deriveKey(ksn), p))) + tlv("C7", ksn);
    }

    /** DF28 carries one byte per digit (01 02 03 04), or ASCII digits. */
    private static String pinDigits(String hex) {
        StringBuilder sb = new StringBuilder();
        byte[] b = TestCard.hex(hex);
        for (byte x : b) {
            int v = x & 0xFF;
            if (v <= 9) {
                sb.append((char) ('0' + v));
            } else if (v >= 0x30 && v <= 0x39) {
                sb.append((char) v);
            } else {
                return null;
            }
        }
        return sb.toString();
    }

    private static String toDigitsHex(String pin) {
        StringBuilder sb = new StringBuilder();
        for (char ch : pin.toCharArray()) {
            sb.append(String.format(Locale.ENGLISH, "%02X", ch - '0'));
        }
        return sb.toString();
    }

    /** A PAN given as ASCII hex or as BCD (5A). */
    private static String panDigits(String field) {
        if (field.matches("(3[0-9])+")) {
            return new String(TestCard.hex(field));
        }
        return field.replace("F", "");
    }

    private boolean setButtons(String names, String coords) {
        if (names == null || coords == null) {
            return false;
        }
        int count = new String(TestCard.hex(names)).split(",").length;
        if (coords.length() != count * 16) {
            return false;
        }
        pinPadButtons = names + coords;
        return true;
    }

    private String readSettings(Map<String, String> req) {
        List<String> tags = tagNames(req.containsKey("DF0A") ? req.get("DF0A") : "");
        Map<String, String> source = settings;
        String index = req.get("DF837C");
        if (index != null) {
            source = aids.get(index);
            if (source == null) {
                return tlv("DF837C", index);
            }
        }
        StringBuilder sb = new StringBuilder(index == null ? "" : tlv("DF837C", index));
        for (String tag : tags) {
            if (source.containsKey(tag)) {
                sb.append(tlv(tag, source.get(tag)));
            }
        }
        return sb.toString();
    }

    private static final List<String> READ_ONLY = Arrays.asList("D3", "D4", "D6", "D7", "D8", "D9", "DA", "DB", "DF05", "DF06",
            "DF07", "DF12", "DF31", "DF3F");

    private static int fixedLength(String tag) {
        if (tag.equals("9F1A") || tag.equals("5F2A")) {
            return 2;
        } else if (tag.equals("9F35") || tag.equals("5F36")) {
            return 1;
        } else if (tag.equals("9F33")) {
            return 3;
        } else if (tag.equals("9F1B")) {
            return 4;
        } else if (tag.equals("9F40") || tag.startsWith("DF812")) {
            return 5;
        } else if (tag.equals("DF24") || tag.equals("DF26") || tag.equals("DF23")) {
            return 6;
        }
        return -1;
    }

    private String updateSettings(Map<String, String> req) {
        String body = req.containsKey("E0") ? req.get("E0") : req.get("E1");
        if (body == null) {
            return tlv("C1", ord(PosController.TlvError.INVALID_TLV_FORMAT));
        }
        List<TlvItem> items = TlvParser.parse(body);
        if (items.isEmpty()) {
            return tlv("C1", ord(PosController.TlvError.INVALID_TLV_FORMAT));
        }
        Map<String, String> target = settings;
        StringBuilder sb = new StringBuilder();
        for (TlvItem item : items) {
            PosController.TlvError error = PosController.TlvError.SUCCESS;
            if (item.tag.equals("DF837C")) {
                if (!aids.containsKey(item.value)) {
                    aids.put(item.value, new LinkedHashMap<String, String>());
                }
                target = aids.get(item.value);
            } else if (READ_ONLY.contains(item.tag)) {
                error = PosController.TlvError.TAG_NOT_ALLOWED_TO_ACCESS;
            } else if (fixedLength(item.tag) > 0 && item.value.length() / 2 != fixedLength(item.tag)) {
                error = PosController.TlvError.INVALID_LENGTH;
            } else {
                target.put(item.tag, item.value);
            }
            sb.append(tlv(item.tag, ord(error)));
        }
        return sb.toString();
    }

    private String injectKey(Map<String, String> req) {
        String index = req.get("DF47");
        String enc = req.get("DF4A");
        String kcv = req.get("DF4B");
        if (index == null || enc == null || (enc.length() != 32 && enc.length() != 16)) {
            return tlv("C1", "01");
        }
        byte[] key = decrypt(BASE_KEY, TestCard.hex(enc));
        if (kcv != null && !TestCard.toHex(encrypt(key, new byte[8])).startsWith(kcv.toUpperCase(Locale.ENGLISH))) {
            return tlv("C1", "01");
        }
        injectedKeys.put((int) number(index), key);
        return tlv("C1", "00") + tlv("C7", ksn(EMV_KSN, emvCounter));
    }

    private boolean updateKeys(Map<String, String> req) {
        boolean any = false;
        for (String tag : new String[] {"DF8255", "DF8254", "DF8256"}) {
            String enc = req.get(tag);
            if (enc == null) {
                continue;
            }
            if (enc.length() != 32) {
                return false;
            }
            workingKeys.put(tag, decrypt(BASE_KEY, TestCard.hex(enc)));
            any = true;
        }
        return any;
    }

    private String encryptData(Map<String, String> req) {
        String dataHex = req.get("DF1E");
        if (dataHex == null) {
            return tlv("C1", "01");
        }
        byte[] data = TestCard.hex(dataHex);
        int method = req.containsKey("DF8261") ? (int) number(req.get("DF8261")) : 0;
        int source = req.containsKey("DF8262") ? (int) number(req.get("DF8262")) : 0;
        int padding = req.containsKey("DF8263") ? (int) number(req.get("DF8263")) : 0;
        int macLength = req.containsKey("DF8264") ? (int) number(req.get("DF8264")) : 4;
        PosController.RandomNumberMode keySource = PosController.RandomNumberMode.values()[Math.min(source, PosController.RandomNumberMode.values().length - 1)];
        String ksn = ksn(EMV_KSN, ++emvCounter);
        byte[] key;
        if (keySource == PosController.RandomNumberMode.BY_SERVER_16_BYTES_WORKING_KEY
                || keySource == PosController.RandomNumberMode.BY_SERVER_8_BYTES_WORKING_KEY) {
            String wk = req.get("DF8257");
            if (wk == null || wk.length() % 16 != 0) {
                return tlv("C1", "01");
            }
            key = decrypt(BASE_KEY, TestCard.hex(wk));
            if (key.length == 8) {
                key = TestCard.concat(key, key);
            }
            String kcv = req.get("DF8258");
            if (kcv != null && !TestCard.toHex(encrypt(key, new byte[8])).startsWith(kcv.toUpperCase(Locale.ENGLISH))) {
                return tlv("C1", "01");
            }
        } else if (keySource == PosController.RandomNumberMode.STORED_IN_DEVICE_16_BYTES_KEY) {
            key = injectedKeys.containsKey(0) ? injectedKeys.get(0) : deriveKey(ksn);
        } else {
            byte[] rnd = TestCard.hex(req.containsKey("CA") ? req.get("CA") : "");
            key = deriveKey(ksn);
            for (int i = 0; i < rnd.length && i < key.length; i++) {
                key[i] ^= rnd[i];
            }
        }
        byte[] iv = TestCard.hex(req.containsKey("DF1D") ? req.get("DF1D") : "");
        try {
            PosController.EncryptionMode m = PosController.EncryptionMode.values()[method];
            byte[] out;
            switch (m) {
                case TDES_ECB:
                case TDES_CBC:
                    out = cipher("DESede/" + (m == PosController.EncryptionMode.TDES_ECB ? "ECB" : "CBC") + "/NoPadding",
                            key24(key), pad(data, 8, padding), iv.length == 8 ? iv : new byte[8], m == PosController.EncryptionMode.TDES_CBC);
                    break;
                case AES_ECB:
                case AES_CBC:
                    out = cipher("AES/" + (m == PosController.EncryptionMode.AES_ECB ? "ECB" : "CBC") + "/NoPadding",
                            Arrays.copyOf(key, 16), pad(data, 16, padding), iv.length == 16 ? iv : new byte[16], m == PosController.EncryptionMode.AES_CBC);
                    break;
                default:
                    out = Arrays.copyOf(mac(m, key, data), Math.max(1, Math.min(8, macLength)));
                    break;
            }
            return tlv("C1", "00") + tlv("C8", TestCard.toHex(out)) + tlv("C7", ksn);
        } catch (GeneralSecurityException | ArrayIndexOutOfBoundsException e) {
            return tlv("C1", "01");
        }
    }

    private static byte[] pad(byte[] data, int block, int method) {
        if (method == PosController.PaddingMethod.PKCS7.ordinal()) {
            int n = block - data.length % block;
            byte[] out = Arrays.copyOf(data, data.length + n);
            Arrays.fill(out, data.length, out.length, (byte) n);
            return out;
        }
        int len = data.length % block == 0 && data.length > 0 ? data.length : (data.length / block + 1) * block;
        return Arrays.copyOf(data, len);
    }

    private static byte[] mac(PosController.EncryptionMode m, byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] padded;
        if (m == PosController.EncryptionMode.MAC_METHOD_2) {
            padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
            padded[data.length] = (byte) 0x80;
        } else {
            padded = pad(data, 8, PosController.PaddingMethod.ZERO_PADDING.ordinal());
        }
        byte[] k1 = Arrays.copyOf(key, 8);
        if (m == PosController.EncryptionMode.MAC_ANSI_X9_9) {
            byte[] c = cipher("DES/CBC/NoPadding", k1, padded, new byte[8], true);
            return Arrays.copyOfRange(c, c.length - 8, c.length);
        }
        if (m == PosController.EncryptionMode.MAC_ANSI_X9_19) {
            byte[] c = cipher("DES/CBC/NoPadding", k1, padded, new byte[8], true);
            byte[] last = Arrays.copyOfRange(c, c.length - 8, c.length);
            Cipher d = Cipher.getInstance("DES/ECB/NoPadding");
            d.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES"));
            last = d.doFinal(last);
            return cipher("DES/ECB/NoPadding", k1, last, null, false);
        }
        byte[] c = cipher("DESede/CBC/NoPadding", key24(key), padded, new byte[8], true);
        return Arrays.copyOfRange(c, c.length - 8, c.length);
    }

    private static byte[] cipher(String transformation, byte[] key, byte[] data, byte[] iv, boolean useIv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(transformation);
        String alg = transformation.substring(0, transformation.indexOf('/'));
        SecretKeySpec spec = new SecretKeySpec(key, alg);
        if (useIv) {
            c.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
        } else {
            c.init(Cipher.ENCRYPT_MODE, spec);
        }
        return c.doFinal(data);
    }

    private void initSession(byte[] id, String vendorToken) {
        if (vendorToken == null || vendorToken.length() != 32) {
            replyResult(id, 12, "");
            return;
        }
        byte[] key = new byte[16];
        random.nextBytes(key);
        String sessionId = randomHex(8);
        byte[] encKey;
        try {
            encKey = cipher("DESede/CBC/NoPadding", key24(TestCard.hex(vendorToken)), key, new byte[8], true);
        } catch (GeneralSecurityException e) {
            replyResult(id, 12, "");
            return;
        }
        reply(id, tlv("DF8641", sessionId) + tlv("DF8642", TestCard.toHex(encKey)));
        sessionKey = key;
    }

    private byte[] decryptPayload(byte[] payload) {
        if (payload.length % 8 != 0) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key24(sessionKey), "DESede"), new IvParameterSpec(new byte[8]));
            byte[] plain = c.doFinal(payload);
            int pad = plain[plain.length - 1] & 0xFF;
            if (pad < 1 || pad > 8) {
                return null;
            }
            return Arrays.copyOf(plain, plain.length - pad);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    // ------------------------------------------------------------ CAPK

    private void addCapk(String rid, String index, int location) {
        byte[] modulus = new byte[128];
        byte[] seed = sha1((rid + index).getBytes());
        for (int i = 0; i < modulus.length; i++) {
            modulus[i] = (byte) (seed[i % seed.length] ^ i);
        }
        modulus[0] |= (byte) 0x80;
        Map<String, String> capk = new LinkedHashMap<String, String>();
        capk.put("DF824B", rid);
        capk.put("9F22", index);
        capk.put("DF824A", String.format(Locale.ENGLISH, "%02X", location));
        capk.put("DF824E", TestCard.toHex(modulus));
        capk.put("DF824D", "03");
        capk.put("DF8250", String.format(Locale.ENGLISH, "%04X", modulus.length * 8));
        capk.put("DF824F", capkChecksum(capk));
        capks.add(capk);
    }

    private static String capkChecksum(Map<String, String> capk) {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-1");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        for (String tag : new String[] {"DF824B", "9F22", "DF824E", "DF824D"}) {
            sha.update(TestCard.hex(capk.get(tag)));
        }
        return TestCard.toHex(sha.digest());
    }

    private String capkTlv(Map<String, String> capk) {
        StringBuilder sb = new StringBuilder();
        for (String tag : new String[] {"DF824F", "DF824D", "9F22", "DF824A", "DF824E", "DF824B", "DF8250"}) {
            sb.append(tlv(tag, capk.get(tag)));
        }
        return tlv("E7", sb.toString());
    }

    private Map<String, String> findCapk(String tag, String value, String tag2, String value2) {
        if (value == null) {
            return null;
        }
        for (Map<String, String> capk : capks) {
            if (value.equalsIgnoreCase(capk.get(tag)) && (tag2 == null || (value2 != null && value2.equalsIgnoreCase(capk.get(tag2))))) {
                return capk;
            }
        }
        return null;
    }

    private boolean updateCapk(Map<String, String> req) {
        Map<String, String> capk = new LinkedHashMap<String, String>();
        for (String tag : new String[] {"DF824F", "DF824D", "9F22", "DF824A", "DF824E", "DF824B", "DF8250"}) {
            if (!req.containsKey(tag)) {
                return false;
            }
            capk.put(tag, req.get(tag).toUpperCase(Locale.ENGLISH));
        }
        if (!capkChecksum(capk).equals(capk.get("DF824F"))) {
            return false;
        }
        Map<String, String> old = findCapk("DF824A", capk.get("DF824A"), null, null);
        if (old != null) {
            capks.remove(old);
        }
        capks.add(capk);
        return true;
    }

    // ------------------------------------------------------------ helpers

    private static String ord(Enum<?> e) {
        return String.format(Locale.ENGLISH, "%02X", e.ordinal());
    }

    private static String tlv(String tag, String valueHex) {
        return TestCard.tlv(tag, valueHex == null ? "" : valueHex);
    }

    /** One level of TLV as tag to value (upper-case hex). */
    private static Map<String, String> decode(String hex) {
        Map<String, String> map = new HashMap<String, String>();
        for (TlvItem item : TlvParser.parse(hex == null ? "" : hex.toUpperCase(Locale.ENGLISH))) {
            if (!map.containsKey(item.tag)) {
                map.put(item.tag, item.value);
            }
        }
        return map;
    }

    /** True when the bytes are TLV items end to end. */
    private static boolean wellFormed(byte[] data) {
        int used = 0;
        for (TlvItem item : TlvParser.parse(data)) {
            int len = item.value.length() / 2;
            used += item.tag.length() / 2 + (len < 0x80 ? 1 : len < 0x100 ? 2 : 3) + len;
        }
        return used == data.length;
    }

    /** The value reached through nested templates, or null. */
    private static String find(String hex, String... path) {
        String current = hex;
        for (String tag : path) {
            if (current == null) {
                return null;
            }
            current = decode(current).get(tag);
        }
        return current;
    }

    /** Tag names of a run of tags without lengths ("9F029F03"). */
    private static List<String> tagNames(String hex) {
        List<String> tags = new ArrayList<String>();
        byte[] b = TestCard.hex(hex == null ? "" : hex.toUpperCase(Locale.ENGLISH));
        int i = 0;
        while (i < b.length) {
            int start = i;
            if ((b[i++] & 0x1F) == 0x1F) {
                while (i < b.length && (b[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i > b.length) {
                break;
            }
            tags.add(TestCard.toHex(Arrays.copyOfRange(b, start, i)));
        }
        return tags;
    }

    private static long number(String hex) {
        if (hex == null || hex.isEmpty()) {
            return 0;
        }
        return Long.parseLong(hex.length() > 15 ? hex.substring(hex.length() - 15) : hex, 16);
    }

    /** An amount keyed as "12.50" in minor units, 12 digits; null when it is not an amount. */
    private static String minorUnits(String amount, int exponent) {
        if (!amount.matches("[0-9]+(\\.[0-9]+)?")) {
            return null;
        }
        java.math.BigDecimal v = new java.math.BigDecimal(amount).movePointRight(exponent);
        if (v.scale() > 0 && v.stripTrailingZeros().scale() > 0) {
            return null;
        }
        String digits = v.toBigInteger().toString();
        return digits.length() > 12 ? null : String.format(Locale.ENGLISH, "%12s", digits).replace(' ', '0');
    }

    private String today() {
        if (terminalTime != null) {
            return String.format(Locale.ENGLISH, "%02d%02d%02d", terminalTime[0], terminalTime[1], terminalTime[2]);
        }
        return new java.text.SimpleDateFormat("yyMMdd", Locale.ENGLISH).format(new java.util.Date());
    }

    private String nowTime() {
        if (terminalTime != null) {
            return String.format(Locale.ENGLISH, "%02d%02d%02d", terminalTime[3], terminalTime[4], terminalTime[5]);
        }
        return new java.text.SimpleDateFormat("HHmmss", Locale.ENGLISH).format(new java.util.Date());
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return TestCard.toHex(b);
    }

    private static String ksn(String base, int counter) {
        // The counter fills the low 20 bits after an E nibble and wraps to zero past 0xFFFFF, so
        // KSNs repeat after that many uses. Every counter value is used, whereas DUKPT skips
        // counter values with more than ten one bits. Example: ksn(PIN_KSN, 1) gives
        // FFFF9876543212E00001.
        return base + String.format(Locale.ENGLISH, "E%05X", counter & 0xFFFFF);
    }

    /** The working key of one KSN: its last eight bytes and their complement, each encrypted under the base key. */
    private static byte[] deriveKey(String ksn) {
        // This is not the ANSI X9.24 DUKPT derivation. DUKPT turns the base key and KSN into an
        // initial key and then steps through the counter's set bits to reach a future key. Here
        // the KSN's bytes 2 to 9 are used directly, so a host running DUKPT with the same base key
        // and KSN gets a different key. decryptUnder gives the matching one.
        byte[] tail = Arrays.copyOfRange(TestCard.hex(ksn), 2, 10);
        byte[] inv = new byte[8];
        for (int i = 0; i < 8; i++) {
            inv[i] = (byte) ~tail[i];
        }
        return TestCard.concat(encrypt(BASE_KEY, tail), encrypt(BASE_KEY, inv));
    }

    /** Data the reader encrypted under a KSN (hex), decrypted with that KSN's working key, as a host holding the base key does. */
    public static byte[] decryptUnder(String ksn, byte[] data) {
        return decrypt(deriveKey(ksn), data);
    }

    private static byte[] key24(byte[] key16) {
        byte[] k = new byte[24];
        System.arraycopy(key16, 0, k, 0, 16);
        System.arraycopy(key16, 0, k, 16, 8);
        return k;
    }

    private static byte[] encrypt(byte[] key16, byte[] data) {
        try {
            return cipher("DESede/ECB/NoPadding", key24(key16), pad(data, 8, PosController.PaddingMethod.ZERO_PADDING.ordinal()), null, false);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decrypt(byte[] key16, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key24(key16), "DESede"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
