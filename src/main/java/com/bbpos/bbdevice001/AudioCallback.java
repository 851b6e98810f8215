/*
 * Receives the audio-jack driver's events and relays each one to a PosController method. Driver
 * enums become PosController enums through byName, which matches constant names and falls back to
 * a value chosen per event. CAPK records are copied into CapkEntry objects by toEntry. The only
 * state of its own is ready: onRequestReady sets it, and no method here clears it.
 */
package com.bbpos.bbdevice001;

import com.bbpos.device.AudioDeviceListener;
import com.bbpos.device.AudioEnumMapper;
import com.bbpos.device.CapkInfo;
import com.bbpos.device.DeviceTypes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Listener of the audio-jack reader that startEmvWithData creates: hands each event on to the
 * PosController's callback of the same meaning. ready turns true once the reader is enabled.
 */
final class AudioCallback implements AudioDeviceListener {

    /**
     * Target of every forwarded event; it is fixed at construction, so one callback serves one
     * PosController.
     */
    private final PosController controller;
    /**
     * volatile, so a thread checking it sees the write made on the thread that runs
     * onRequestReady.
     */
    volatile boolean ready = false;

    AudioCallback(PosController controller) {
        this.controller = controller;
    }

    /**
     * Scans type's constants in declaration order for one whose name() equals value.name(). A
     * driver constant with a same-named PosController constant maps to it, and anything else
     * yields fallback. value must not be null, since its name() is called before any check.
     */
    private static <E extends Enum<E>> E byName(Class<E> type, Enum<?> value, E fallback) {
        for (E e : type.getEnumConstants()) {
            if (e.name().equals(value.name())) {
                return e;
            }
        }
        return fallback;
    }

    @Override
    public void onRequestReady() {
        ready = true;
    }

    @Override
    public void onDevicePlugged() {
        controller.onAudioPlugged();
    }

    @Override
    public void onDeviceUnplugged() {
        controller.onAudioUnplugged();
    }

    @Override
    public void onNoDeviceDetected() {
        controller.onDeviceNotReady();
    }

    @Override
    public void onSessionInitialized() {
        controller.onSessionInitialized();
    }

    @Override
    public void onError(AudioEnumMapper.ErrorCode errorCode, String message) {
        // Driver error codes without a same-named ErrorCode arrive as UNKNOWN; the message passes
        // unchanged.
        controller.onError(byName(PosController.ErrorCode.class, errorCode, PosController.ErrorCode.UNKNOWN), message);
    }

    @Override
    public void onAutoConfigError(AudioEnumMapper.AudioAutoConfigError error) {
        // Auto-configuration errors are reported as an interruption, and an unmatched name becomes
        // INTERRUPTED.
        controller.onInterrupted(byName(PosController.InterruptReason.class, error, PosController.InterruptReason.INTERRUPTED));
    }

    @Override
    public void onDeviceHere(boolean isHere) {
        controller.onDeviceHere(isHere);
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        controller.onReturnDeviceInfo(deviceInfo);
    }

    @Override
    public void onReturnKsnData(Hashtable<String, String> ksnData) {
        // KSN data uses the same PosController callback as device info, so both kinds of table
        // arrive through onReturnDeviceInfo.
        controller.onReturnDeviceInfo(ksnData);
    }

    @Override
    public void onCardData(DeviceTypes.CardReadStatus status, Hashtable<String, String> cardData) {
        // NONE is tested first and always gives NO_CARD. Every other status goes by name, and a
        // status with no same-named result is reported as MCR.
        PosController.CardDetectResult result = status == DeviceTypes.CardReadStatus.NONE ? PosController.CardDetectResult.NO_CARD
                : byName(PosController.CardDetectResult.class, status, PosController.CardDetectResult.MCR);
        controller.onCardDetected(result, cardData);
    }

    @Override
    public void onRequestSetAmount() {
        controller.onRequestSetAmount();
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> applications) {
        // Applications go on in the driver's order, together with a fixed true flag.
        controller.onSelectionList(applications, true);
    }

    @Override
    public void onRequestCardRemoval() {
        controller.onRequestRemoveCard();
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        controller.onRequestOnlineProcess(tlv);
    }

    @Override
    public void onRequestTerminalTime() {
        controller.onRequestTerminalTime();
    }

    @Override
    public void onRequestFinalConfirm() {
        controller.onRequestFinalConfirm();
    }

    @Override
    public void onDisplayMessage(DeviceTypes.DisplayMessage message) {
        // There is no named fallback here: an unmatched message becomes whichever constant
        // DisplayMessage declares first, so reordering that enum changes this result.
        controller.onDisplayMessage(byName(PosController.DisplayMessage.class, message, PosController.DisplayMessage.values()[0]));
    }

    @Override
    public void onRequestClearDisplay() {
        controller.onRequestClearDisplay();
    }

    @Override
    public void onEmvStatus(DeviceTypes.EmvResult result, Hashtable<String, String> data) {
        // Only the result crosses over, and the data table is dropped. An unmatched result is
        // reported as DEVICE_ERROR.
        controller.onEmvResult(byName(PosController.EmvResult.class, result, PosController.EmvResult.DEVICE_ERROR));
    }

    @Override
    public void onReturnBatchData(String tlv) {
        controller.onReturnBatchData(tlv);
    }

    @Override
    public void onReturnReversalData(String tlv) {
        controller.onReturnReversalData(tlv);
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
        controller.onReturnEmvCardDataResult(isSuccess, tlv);
    }

    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
        controller.onReturnEmvCardNumber(isSuccess, cardNumber);
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        controller.onReturnPowerOffIccResult(isSuccess);
    }

    @Override
    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> result) {
        controller.onReturnEncryptPinResult(isSuccess, result);
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result) {
        controller.onReturnEncryptDataResult(isSuccess, result);
    }

    @Override
    public void onPowerDown() {
        controller.onPowerDown();
    }

    @Override
    public void onTlvResult(DeviceTypes.TlvResult result, String tlv) {
        // Unmatched TLV results become INVALID_TLV_FORMAT, and the TLV text goes on unchanged.
        controller.onTlvResult(byName(PosController.TlvError.class, result, PosController.TlvError.INVALID_TLV_FORMAT), tlv);
    }

    @Override
    public void onReturnEmvReport(String report) {
        controller.onReturnEmvReport(report);
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> reports) {
        controller.onReturnEmvReportList(reports);
    }

    @Override
    public void onReturnCAPKList(List<CapkInfo> capks) {
        // Builds a new list in the driver's order. capks must not be null and must hold no null
        // entry, because toEntry reads each entry's fields.
        List<CapkEntry> entries = new ArrayList<CapkEntry>();
        for (CapkInfo capk : capks) {
            entries.add(toEntry(capk));
        }
        controller.onReturnCAPKList(entries);
    }

    @Override
    public void onCapkStatus(CapkInfo capk) {
        // A single CAPK's status is reported through onReturnCapkEntry, the per-entry form of the
        // list callback.
        controller.onReturnCapkEntry(toEntry(capk));
    }

    @Override
    public void onReturnCAPKLocation(String location) {
        controller.onReturnCAPKLocation(location);
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        controller.onReturnUpdateCAPKResult(isSuccess);
    }

    /**
     * Copies the seven CAPK fields without conversion; a field added to both types needs a line
     * here too.
     */
    private static CapkEntry toEntry(CapkInfo capk) {
        CapkEntry entry = new CapkEntry();
        entry.location = capk.location;
        entry.rid = capk.rid;
        entry.index = capk.index;
        entry.exponent = capk.exponent;
        entry.modulus = capk.modulus;
        entry.checksum = capk.checksum;
        entry.size = capk.size;
        return entry;
    }
}
