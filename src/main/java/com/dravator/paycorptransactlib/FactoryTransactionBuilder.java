package com.dravator.paycorptransactlib;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * FactoryTransactionBuilder represents the class which assist in the process of building a transaction request.
 */
public class FactoryTransactionBuilder
{
    /**
     * Every create call replaces both fields. attachNotificationReceipt and getFactoryTransaction
     * act on whichever request was built last.
     */
    private static FactoryTransactionBuilder _builder;
    private static FactoryTransaction _factoryTransaction;

    /**
     * Creates a purchase request.
     *
     * @param amount The base amount.
     * @param tipAmount The tip amount. Can be null, empty or zero.
     * @param description A brief description of the purchase. This information will be displayed on the device.
     *
     * @return A FactoryTransactionBuilder object.
     */
    public static FactoryTransactionBuilder createPurchase(String amount, String tipAmount, String description ) {
        _builder = new FactoryTransactionBuilder();
        _factoryTransaction = new FactoryTransaction();
        _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.Purchase;

        // A null tip becomes "0.00" so that Double.valueOf below gets a value to parse.
        if (tipAmount == null)
        {
            tipAmount = "0.00" ;
        }

        Double TipAmount = Double.valueOf(tipAmount);
        // With a tip of zero or less, Amount is amount plus tip, reformatted through Helpers. A
        // positive tip leaves the amount string as given and keeps the tip in its own field, e.g.
        // "10.00" with "2.00" stores Amount "10.00" and TipAmount "2.00".
        if (TipAmount <= 0)
        {
            double dAmount = Helpers.stringToDouble(amount);
            double dTip = Helpers.stringToDouble(tipAmount);
            double dAmountAndTip = dAmount + dTip;
            _factoryTransaction.Amount = Helpers.doubleToString(dAmountAndTip);
            _factoryTransaction.TipAmount = tipAmount;
        }
        else
        {
            _factoryTransaction.Amount = amount;
            _factoryTransaction.TipAmount = tipAmount;
        }

        _factoryTransaction.Description = description;
        return _builder;
    }

    /**
     * Attaches a receipt notification type to the transaction request.
     *
     * @param notificationReceiptType The type of notification, e.g. SMS, Email and None.
     * @param destination The mobile number or email address for SMS and Email notification respectively. For no notification, send empty string.
     *
     * @return A FactoryTransaction object if the notification receipt type is successfully attached.
     */
    public static FactoryTransaction attachNotificationReceipt(NotificationReceiptType notificationReceiptType, String destination)
    {
        // Only works after a create call has set both fields. Otherwise a stack trace is logged
        // and null is returned; no exception reaches the caller.
        if (_builder != null && _factoryTransaction != null)
        {
            // A null type is stored as a new "None" type with an empty destination.
            if (notificationReceiptType == null)
            {
                // set to none
                NotificationReceiptType receiptType = new NotificationReceiptType();
                receiptType.Name = "None";
                _factoryTransaction.NotificationReceiptType = receiptType;
                _factoryTransaction.ReceiptDestination = "";
            }
            else
            {
                _factoryTransaction.NotificationReceiptType = notificationReceiptType;

                // The name is lower-cased with Locale.ENGLISH so the comparison does not depend on
                // the device locale. Either a "none" type or an empty destination ends as "None"
                // with an empty destination.
                if (notificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("none") || Helpers.isEmpty(destination))
                {
                    NotificationReceiptType receiptType = new NotificationReceiptType();
                    receiptType.Name = "None";
                    _factoryTransaction.NotificationReceiptType = receiptType;
                    _factoryTransaction.ReceiptDestination = "";
                }
                else if (notificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("sms"))
                {
                    NotificationReceiptType receiptType = new NotificationReceiptType();
                    receiptType.Name = "SMS";
                    _factoryTransaction.NotificationReceiptType = receiptType;
                    _factoryTransaction.ReceiptDestination = destination;
                }
                else
                {
                    NotificationReceiptType receiptType = new NotificationReceiptType();
                    receiptType.Name = "Email";
                    _factoryTransaction.NotificationReceiptType = receiptType;
                    _factoryTransaction.ReceiptDestination = destination;
                }
            }
            return _factoryTransaction;
        }
        else
        {
            // The exception is thrown and caught only to print its stack trace. The caller sees
            // null. This pattern repeats in every failure branch below.
            try
            {
                throw new Exception("FactoryTransactionBuilder not instantiated.");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Creates a prepaid purchase request.
     *
     * @param amount The base amount.
     * @param tipAmount The tip amount. Can be null, empty or zero.
     * @param description A brief description of the purchase. This information will be displayed on the device.
     * @param voucherTransaction The VoucherTransaction object obtained from Voucher API.
     * @param notificationReceiptType The NotificationReceiptType object. Either SMS or Email for notification of prepaid code to the customer.
     * @param destination The mobile number or email address for SMS and Email notification respectively. Receipt is not optional, must not be empty nor null.
     *
     * @return A FactoryTransactionBuilder object.
     */
    public static FactoryTransactionBuilder createPrepaid(String amount, String tipAmount, String description, VoucherTransaction voucherTransaction, NotificationReceiptType notificationReceiptType, String destination)
    {
        _builder = new FactoryTransactionBuilder();
        _factoryTransaction = new FactoryTransaction();
        _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.PurchasePrepaidMerchandise;
        // Prepaid requests are the only ones here marked as VAS.
        _factoryTransaction.IsVas = true;

        if (tipAmount == null)
        {
            tipAmount = "0.00";
        }

        Double TipAmount = Double.valueOf(tipAmount);
        if (TipAmount <= 0)
        {
            double dAmount = Helpers.stringToDouble(amount);
            double dTip = Helpers.stringToDouble(tipAmount);
            double dAmountAndTip = dAmount + dTip;
            _factoryTransaction.Amount = Helpers.doubleToString(dAmountAndTip);
            _factoryTransaction.TipAmount = tipAmount;
        }
        else
        {
            _factoryTransaction.Amount = amount;
            _factoryTransaction.TipAmount = tipAmount;
        }

        _factoryTransaction.Description = description;
        _factoryTransaction.VoucherTransaction = new VoucherTransaction();
        _factoryTransaction.VoucherTransaction = voucherTransaction;

        // Both statics are already replaced at this point. After a null return,
        // getFactoryTransaction still yields this half-built request.
        if (notificationReceiptType != null)
        {
            if (notificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("none"))
            {
                try
                {
                    throw new Exception("NotificationReceiptType of None not supported for prepaid purchases.");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
            else if (destination == null)
            {
                try
                {
                    throw new Exception("Destination expected.");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
            else
            {
                // It's fine. Attach notification
                _factoryTransaction = attachNotificationReceipt(notificationReceiptType, destination);
                // attachNotificationReceipt returns the same object here because both statics were
                // set above.
                return _builder;
            }
        }
        else
        {
            try
            {
                throw new Exception("NotificationReceiptType required.");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Creates a refund transaction request.
     *
     * @param description A brief description of the refund.
     * @param parentTransactionItem The TransactionItem object of the transaction that needs to be refunded.
     *
     * @return A FactoryTransactionBuilder object.
     */
    public static FactoryTransactionBuilder createReversal(String description, TransactionItem parentTransactionItem)
    {
        _builder = new FactoryTransactionBuilder();
        _factoryTransaction = new FactoryTransaction();

        // The caller's item is changed in place: a null TipAmount or Amount becomes "0.00".
        if (parentTransactionItem != null)
        {
            // Ensure that fields that need to be there, are present.
            if (parentTransactionItem.TipAmount == null) parentTransactionItem.TipAmount = "0.00";
            if (parentTransactionItem.Amount == null) parentTransactionItem.Amount = "0.00";

            // Get tipamount without dividing by 100 when it is 0.00
            Double tipAmount = parentTransactionItem.TipAmount.equals("0.00") ? KSoapHelper.stringToDouble(parentTransactionItem.TipAmount) : KSoapHelper.stringDeviderToDouble(parentTransactionItem.TipAmount, 100.0);
            // Get amount without dividing by 100 when it is 0.00
            double origAmount = Double.valueOf(parentTransactionItem.Amount.equals("0.00") ? KSoapHelper.stringToDouble(parentTransactionItem.Amount) : KSoapHelper.stringDeviderToDouble(parentTransactionItem.Amount, 100.0));

            // Get the amount for the refund by subtracting the tip amount from the total amount.
            double newAmount = origAmount - tipAmount;

            // Set up object model.
            _factoryTransaction.Amount = KSoapHelper.doubleToStringFormat(newAmount);
            // Values other than "0.00" are read in cents and divided by 100. For example, Amount
            // "1250" and TipAmount "250" give 12.5 and 2.5, so the refund Amount is 10.0 before
            // formatting.
            _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.Refund;
            _factoryTransaction.Description = description;
            _factoryTransaction.TipAmount = KSoapHelper.doubleToStringFormat(tipAmount);
            _factoryTransaction.RefundTransaction = new RefundTransaction();
            _factoryTransaction.RefundTransaction.Amount = KSoapHelper.doubleToStringFormat(newAmount);
            _factoryTransaction.RefundTransaction.RetrievalReferenceNumber = parentTransactionItem.RetrievalReferenceNumber;
            _factoryTransaction.RefundTransaction.Id = String.valueOf(parentTransactionItem.Id);

            return _builder;
        }
        else
        {
            try
            {
                throw new Exception("TransactionItem required.");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Creates a void transaction request.
     *
     * @param description A brief description of the void purchase.
     * @param parentTransactionItem The TransactionItem object of the transaction that needs to be voided.
     *                              Ensure that the TransactionItem object has the following fields filled; TipAmount, Amount and RetrievalReferenceNumber.
     *                              Fill the MaskedPan field of the TransactionItem object if card was swiped or contact-less, or dipped.
     *
     * @return A FactoryTransactionBuilder object.
     */
    public static FactoryTransactionBuilder createVoid(String description, TransactionItem parentTransactionItem)
    {
        _builder = new FactoryTransactionBuilder();
        _factoryTransaction = new FactoryTransaction();

        if (parentTransactionItem != null)
        {
            // Ensure that fields that need to be there, are present.
            if (parentTransactionItem.TipAmount == null) parentTransactionItem.TipAmount = "0.00";
            if (parentTransactionItem.Amount == null) parentTransactionItem.Amount = "0.00";

            // Get tipamount without dividing by 100 when it is 0.00
            Double tipAmount = parentTransactionItem.TipAmount.equals("0.00") ? KSoapHelper.stringToDouble(parentTransactionItem.TipAmount) : KSoapHelper.stringDeviderToDouble(parentTransactionItem.TipAmount, 100.0);
            // Get amount without dividing by 100 when it is 0.00
            double origAmount = Double.valueOf(parentTransactionItem.Amount.equals("0.00") ? KSoapHelper.stringToDouble(parentTransactionItem.Amount) : KSoapHelper.stringDeviderToDouble(parentTransactionItem.Amount, 100.0));

            // Get the amount for the refund by subtracting the tip amount from the total amount.
            double newAmount = origAmount - tipAmount;

            // Set up object model.
            _factoryTransaction.Amount = KSoapHelper.doubleToStringFormat(newAmount);
            // The fields match createReversal except for this type and the MaskedPan copied below.
            _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.VoidTransaction;
            _factoryTransaction.Description = description;
            _factoryTransaction.TipAmount = KSoapHelper.doubleToStringFormat(tipAmount);
            _factoryTransaction.RefundTransaction = new RefundTransaction();
            _factoryTransaction.RefundTransaction.Amount = KSoapHelper.doubleToStringFormat(newAmount);
            _factoryTransaction.RefundTransaction.RetrievalReferenceNumber = parentTransactionItem.RetrievalReferenceNumber;
            _factoryTransaction.RefundTransaction.Id = String.valueOf(parentTransactionItem.Id);

            // Set up the masked pan ** Important for MSR and EMV **
            _factoryTransaction.RefundTransaction.MaskedPan = parentTransactionItem.MaskedPan;

            return _builder;
        }
        else
        {
            try
            {
                throw new Exception("TransactionItem required.");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Creates a mandate T1 transaction request.
     *
     * @param description A brief description of the purchase.
     * @param ttRequests An array list of strings that contain transaction requests.
     *
     * @return A FactoryTransactionBuilder object.
     */
    public static FactoryTransactionBuilder createMandateT1(String description, ArrayList<String> ttRequests)
    {
        _builder = new FactoryTransactionBuilder();
        _factoryTransaction = new FactoryTransaction();

        // A null or empty list logs a stack trace and returns null. The statics still hold a new,
        // empty FactoryTransaction.
        if(ttRequests != null)
        {
            if (ttRequests.size() > 0)
            {
                _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.MandateT1;
                // Mandate and pre-auth requests carry no amount of their own. The requests travel
                // in AdditionalData.
                _factoryTransaction.Amount = "0.00";
                _factoryTransaction.TipAmount = "0.00";

                _factoryTransaction.Description = description;

                _factoryTransaction.AdditionalData = new ArrayList<String>();
                // The caller's list is stored by reference, so later changes to it show up in the
                // request.
                _factoryTransaction.AdditionalData = ttRequests;
                return _builder;
            }
            else
            {
                try
                {
                    throw new Exception("ttRequests required.");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        else
        {
            try
            {
                throw new Exception("ttRequests required.");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Creates a mandate T2 transaction request.
     *
     * @param description A brief description of the purchase.
     * @param ttRequests An array list of strings that contain transaction requests.
     *
     * @return A FactoryTransactionBuilder object.
     */
    public static FactoryTransactionBuilder createMandateT2(String description, ArrayList<String> ttRequests)
    {
        _builder = new FactoryTransactionBuilder();
        _factoryTransaction = new FactoryTransaction();

        if(ttRequests != null)
        {
            if (ttRequests.size() > 0)
            {
                _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.MandateT2;
                _factoryTransaction.Amount = "0.00";
                _factoryTransaction.TipAmount = "0.00";

                _factoryTransaction.Description = description;

                _factoryTransaction.AdditionalData = new ArrayList<String>();
                _factoryTransaction.AdditionalData = ttRequests;
                return _builder;
            }
            else
            {
                try
                {
                    throw new Exception("ttRequests required.");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        else
        {
            try
            {
                throw new Exception("ttRequests required.");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Creates a mandate T3 transaction request.
     *
     * @param description A brief description of the purchase.
     * @param ttRequests An array list of strings that contain transaction requests.
     *
     * @return A FactoryTransactionBuilder object.
     */
    public static FactoryTransactionBuilder createMandateT3(String description, ArrayList<String> ttRequests)
    {
        _builder = new FactoryTransactionBuilder();
        _factoryTransaction = new FactoryTransaction();

        if(ttRequests != null)
        {
            if (ttRequests.size() > 0)
            {
                _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.MandateT3;
                _factoryTransaction.Amount = "0.00";
                _factoryTransaction.TipAmount = "0.00";

                _factoryTransaction.Description = description;

                _factoryTransaction.AdditionalData = new ArrayList<String>();
                _factoryTransaction.AdditionalData = ttRequests;
                return _builder;
            }
            else
            {
                try
                {
                    throw new Exception("ttRequests required.");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        else
        {
            try
            {
                throw new Exception("ttRequests required.");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Creates a pre auth transaction request.
     *
     * @param description A brief description of the purchase.
     * @param preAuthRequests An array list of strings that contain transaction requests.
     *
     * @return A FactoryTransactionBuilder object.
     */
    public static FactoryTransactionBuilder createPreAuth(String description, ArrayList<String> preAuthRequests)
    {
        _builder = new FactoryTransactionBuilder();
        _factoryTransaction = new FactoryTransaction();

        if(preAuthRequests != null)
        {
            if (preAuthRequests.size() > 0)
            {
                // Pre-auth requests are sent with the PreAuthT3 type.
                _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.PreAuthT3;
                _factoryTransaction.Amount = "0.00";
                _factoryTransaction.TipAmount = "0.00";

                _factoryTransaction.Description = description;

                _factoryTransaction.AdditionalData = new ArrayList<String>();
                _factoryTransaction.AdditionalData = preAuthRequests;
                return _builder;
            }
            else
            {
                try
                {
                    throw new Exception("preAuthRequests required.");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        else
        {
            try
            {
                throw new Exception("preAuthRequests required.");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Creates a DCC exchange request.
     *
     * @param amount The base amount.
     * @param description A brief description of the dcc exchange request. This information will be displayed on the device.
     *
     * @return A FactoryTransactionBuilder object.
     */
    public static FactoryTransactionBuilder createDccExchangeRequest(String amount, String description)
    {
        _builder = new FactoryTransactionBuilder();
        _factoryTransaction = new FactoryTransaction();
        // Amount is normalised through Helpers. The raw string is still used for the Base24 amount
        // below.
        double dAmount = Helpers.stringToDouble(amount);
        _factoryTransaction.Amount = Helpers.doubleToString(dAmount);
        _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.DccExchangeRequest;
        _factoryTransaction.TipAmount = "0.00";
        _factoryTransaction.Description = description;

        ArrayList<String> ttRequests = new ArrayList<String>();

        DccMessageParser ttRequest = new DccMessageParser();
        // Separators are removed, so the amount is read with two decimal places. Amount must not
        // be null, and it needs exactly two decimals: "12.50" gives "1250", but "12.5" gives
        // "125".
        String formattedAmount = amount.replace(".","").replace(",","");

        DccBase24Parser tt = new DccBase24Parser();
        tt.setISS_DESIGNATOR("00");
        tt.setCNV_RATE_NEUTRAL("00000000");
        tt.setCNV_RATE_EFFECTIVE("00000000");
        tt.setSAVED_CRNCY_CDE("710");
        tt.setPCNT_MARK_UP_SIGN("0");
        tt.setPCNT_MARK_UP("0000");
        tt.setCONVERTED_AMT_1_DEC_PLACE("0");
        tt.setCONVERTED_AMT_1("00");
        tt.setCONVERTED_AMT_2("00");
        tt.setSAVED_AMT_1_DEC_PLACE("2");
        tt.setSAVED_AMT_1(formattedAmount);
        tt.setSAVED_AMT_2("00");


        ttRequest.Base24S3 = tt.getMessage();
        // Each request gets a fresh GUID.
        ttRequest.TenderDetailGUID = UUID.randomUUID().toString();
        ttRequest.SerialNumbers = "15CT280217CT280LNNKMSEBE104";
        ttRequest.SERVICE = "DCC";
        // Stage "1" is the exchange request. createDccFinancialRequest sends stage "2".
        ttRequest.RequestStage = "1";
        ttRequests.add(ttRequest.toString());

        _factoryTransaction.AdditionalData = new ArrayList<String>();
        _factoryTransaction.AdditionalData = ttRequests;

        NotificationReceiptType notificationReceiptType = new NotificationReceiptType();
        notificationReceiptType.Name = "None";
        // Must run after both statics are set, or it returns null. The return value is ignored
        // because the call updates _factoryTransaction directly.
        attachNotificationReceipt(notificationReceiptType, null);

        return _builder;
    }

    /**
     * Creates a DCC financial request.
     *
     * @param amount The base amount.
     * @param description A brief description of the dcc financial request. This information will be displayed on the device.
     * @param isBin Flag to indicate if the base 24 information from the dcc exchange request is attached to the request.
     * @param base24S3 The base 24 equivalent information string gotten from the dcc exchange request. This is used when isBin is at TRUE.
     * @param txrefNO The reference number of the initial dcc request.
     *
     * @return A FactoryTransactionBuilder object.
     */
    public static FactoryTransactionBuilder createDccFinancialRequest(String amount, String description, Boolean isBin, String base24S3, String txrefNO)
    {
        _builder = new FactoryTransactionBuilder();
        _factoryTransaction = new FactoryTransaction();
        double dAmount = Helpers.stringToDouble(amount);
        _factoryTransaction.Amount = Helpers.doubleToString(dAmount);
        _factoryTransaction.CurrentTransactionType = TransactionTypesEnum.DccFinancialRequest;
        _factoryTransaction.TipAmount = "0.00";
        _factoryTransaction.Description = description;
        // Links this financial request to the exchange request it follows.
        _factoryTransaction.DccInitialRefNumber = txrefNO;

        ArrayList<String> ttRequests = new ArrayList<String>();

        DccMessageParser parser = new DccMessageParser();
        String formattedAmount = amount.replace(".","").replace(",","");

        DccBase24Parser base24S3Parser = new DccBase24Parser();
        // isBin must not be null, because unboxing a null Boolean throws NullPointerException.
        // When it is false, no Base24S3 is attached.
        if(isBin){
            base24S3Parser.setMessage(base24S3);
            // setMessage must run first so the BIN currency fields hold the values parsed from
            // base24S3. Those values then replace the description and saved currency code before
            // the message is rebuilt.
            base24S3Parser.setBIN_CRNCY_DESCR(base24S3Parser.BIN_CRNCY_ALPHA_CDE);
            base24S3Parser.setSAVED_CRNCY_CDE(base24S3Parser.BIN_CRNCY_CDE);
            parser.Base24S3 = base24S3Parser.getMessage();
        }

        parser.TenderDetailGUID = UUID.randomUUID().toString();
        parser.SerialNumbers = "15CT280217CT280LNNKMSEBE104";
        parser.SERVICE = "RETL";
        // Stage "2" follows the exchange request's stage "1".
        parser.RequestStage = "2";
        ttRequests.add(parser.toString());

        _factoryTransaction.AdditionalData = new ArrayList<String>();
        _factoryTransaction.AdditionalData = ttRequests;

        NotificationReceiptType notificationReceiptType = new NotificationReceiptType();
        notificationReceiptType.Name = "None";
        attachNotificationReceipt(notificationReceiptType, null);

        return _builder;
    }

    /**
     * Returns the FactoryTransaction object of the last FactoryTransaction request created.
     * @return A FactoryTransaction object.
     */
    public static FactoryTransaction getFactoryTransaction()
    {
        // Null before any create call. After a failed create call, this is the half-built request.
        return _factoryTransaction;
    }
}
