package com.dravator.paycorptransactlib.example;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.bbpos.standin.CardReader;
import com.bbpos.standin.TestCard;
import com.dravator.gateway.GatewayStub;
import com.dravator.paycorptransactlib.DeviceInformation;
import com.dravator.paycorptransactlib.FactoryEvents;
import com.dravator.paycorptransactlib.FactoryTransactionBuilder;
import com.dravator.paycorptransactlib.PrepaidMerchandiseResponse;
import com.dravator.paycorptransactlib.PrinterStatusEnum;
import com.dravator.paycorptransactlib.ServiceConfigurationEnum;
import com.dravator.paycorptransactlib.TransactionClientResponse;
import com.dravator.paycorptransactlib.TransactionFactory;
import com.dravator.paycorptransactlib.UserAuthRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The host app's part, run under Robolectric by ExampleMain: starts the gateway and card-reader
 * stand-ins, points the library at the gateway through its stored ServiceUrl, logs in, connects the
 * paired reader, runs a chip sale and answers what the library asks, printing each event.
 */
public class ExampleApp extends AppCompatActivity implements FactoryEvents {

    /** The paired reader: the Bluetooth socket the library opens to it leads to the reader stand-in. */
    @Implements(BluetoothDevice.class)
    public static class PairedReader extends ShadowBluetoothDevice {
        /**
         * Robolectric creates the shadow instances itself, so the activity's reader reaches them
         * through this static field. It must be set before connect is called.
         */
        static CardReader reader;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            // The socket's output sink receives what the library writes, and the input feeder
            // carries the reader's replies back to the library's input stream.
            reader.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            return socket;
        }
    }

    private final CardReader reader = new CardReader();
    private GatewayStub gateway;
    private TransactionFactory factory;
    /**
     * Written from the completion callback and polled by ExampleMain's loop. Being volatile makes
     * the write visible to the polling thread.
     */
    volatile boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompatActivity needs an AppCompat theme, and the theme has to be set before
        // super.onCreate.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        try {
            gateway = GatewayStub.start();
        } catch (IOException e) {
            // onCreate cannot throw the checked IOException, so a failed gateway start becomes an
            // unchecked error.
            throw new IllegalStateException(e);
        }
        PairedReader.reader = reader;
        reader.setKeypad(true);
        // commit() writes synchronously, so ServiceDomain and ServiceUrl are already stored when
        // the factory is built on the next line and reads its configuration.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("ServiceDomain", "QA").putString("ServiceUrl", gateway.getUrl()).commit();

        factory = new TransactionFactory(this, false, ServiceConfigurationEnum.QA);
        factory.setChangeListener(this);
        UserAuthRequest login = new UserAuthRequest();
        login.UserName = "demo.merchant";
        login.Password = "Demo#2024";
        System.out.println("login: " + factory.authenticate(login).Message);
        // Takes the first available device. With the single bonded reader set up by ExampleMain,
        // that is the reader; with none, next() throws.
        BluetoothDevice paired = factory.getExternalDevices().AvailableDevices.values().iterator().next();
        System.out.println("connecting to " + paired.getName());
        // The sale does not start here. It continues once the library reports device information.
        factory.connect(paired);
    }

    @Override
    public void OnDeviceInformationEvent(DeviceInformation information) {
        System.out.println("device information: serial " + information.SerialNumber);
        // The card and PIN are placed on the reader before the purchase starts, so they are ready
        // when the library asks for them.
        reader.insert(TestCard.chip());
        reader.enterPin("1234");
        factory.startTransaction(FactoryTransactionBuilder.createPurchase("350.00", null, "Example sale"));
    }

    @Override
    public void OnUserApplicationSelectionRequiredEvent(ArrayList<String> options) {
        System.out.println("application required: " + options);
        // Always picks the first offered application.
        factory.continueTransactionApplication(options.get(0));
    }

    @Override
    public void OnUserBudgetSelectionRequiredEvent(boolean value) {
        System.out.println("budget required");
        factory.continueTransactionBudget("3 Months");
    }

    @Override
    public void OnUserSignatureRequiredEvent(boolean value) {
        System.out.println("signature required");
        // A small fixed byte array serves as the signature image.
        factory.continueTransactionSignature(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
    }

    @Override
    public void OnTransactionCompletedEvent(TransactionClientResponse response) {
        System.out.println("transaction completed: " + response.ResponseCode + " " + response.ResponseMessage
                + " reference " + response.OurReferenceNumber);
        // Teardown runs before finished is set, so ExampleMain's loop cannot end while the factory
        // or gateway are still open.
        factory.disconnect();
        factory.dispose();
        gateway.stop();
        finished = true;
    }

    /**
     * The remaining events are only logged. None of them changes the flow.
     */
    @Override public void OnConnectEvent(boolean isConnected) { System.out.println("connected: " + isConnected); }
    @Override public void OnDisConnectEvent(boolean isDisConnected) { System.out.println("disconnected"); }
    @Override public void OnErrorEvent(String value) { System.out.println("error: " + value); }
    @Override public void OnBatteryStatusLowEvent(int value) { System.out.println("battery low: " + value); }
    @Override public void OnAvailablePrepaidsReceivedEvent(PrepaidMerchandiseResponse response) { System.out.println("prepaids"); }
    @Override public void OnPrintDataCancelledEvent(boolean value) { System.out.println("print cancelled"); }
    @Override public void OnPrinterOperationEndEvent(boolean value) { System.out.println("print ended"); }
    @Override public void OnReturnPrinterResultEvent(PrinterStatusEnum value) { System.out.println("print result: " + value); }
    @Override public void OnStatusMessageEvent(String value) { System.out.println("status: " + value); }
}
