package com.dravator.paycorptransactlib;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Drives one transaction through the states in FactoryTransactionStateEnum. Each step either moves
 * on in the same call, waits for a device reply, or raises a factory event and returns to Idle.
 */
public class TransactionFactory implements DeviceEvents
{
	private final Context _context;

	private LoggedInUserResponse _userResponse;

	private FactoryTransactionStateEnum _transactionStatus;

	private TransactionClientResponse _transactionClientResponse;

	/**
	 * Threshold in hundredths, compared with the request Amount, which is the entered amount times
	 * 100. So 30000 stands for 300.00.
	 */
	private long _budgetAmount = 30000;

	private boolean _generateReversal = false;

	private boolean _emvRefund = false;

	private boolean _isUnsuccessfullReversal;

	private boolean _transactionCompletedResult;

	private boolean _signatureRequired = false;

	private byte[] _signatureImage;

	private boolean _deviceRefresh;

	private DeviceListenerEvents _device;

	private FactoryTransaction _factoryTransaction;

	private DeviceInformation _deviceInformation;

	private CardStatus _cardStatus;

	private OnlinePin _onlinePin;

	private Terminal _terminal;

	private boolean _fallBack;

	private long _lastSequence;

	private ArrayList<String> _cardApplications;

	private TransactionClientRequest _transactionClientRequest;

	private Transaction _transaction;

	private Transaction _tempTransaction;

	private Transaction _settlementTran;

	private final String _applicationVersion;

	private IsoAccountTypeEnum _accountSelected;

	private String _applicationLabel;

	private TransactionRepository _transactionRepository;

	private EmvTransactionResponse _emvTransactionResponse;

	private String _selectedBudget;

	private String _selectedApplication;

	private UserCredentials _userCredentials;

	private PrepaidMerchandiseResponse _prepaidMerchandiseResponse;

	/**
	 * Invoked by the factory to continue working until the end of the transaction process.
	 */
	private void ContinueEvent()
	{
		// Each state branch returns after setting the next state. Steps that continue at once call
		// this method recursively.
		LogStatus("ContinueEvent. " + "FactoryTransactionStateEnum" + " : " + _transactionStatus.name());

		// Marks fallback so a later swipe of a chip card is accepted as magstripe. Only the device
		// is reset here; its reply drives the next step.
		if (_transactionStatus == FactoryTransactionStateEnum.TransactionFallback)
		{
			_fallBack = true;

			try
			{
				_device.sendResetCommand(false);
			}
			catch (Exception ex)
			{
				LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device reset error occurred.");
			}

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.GetPrepaids)
		{
			PrepaidMerchandiseRequest prepaidMerchandiseRequest = new PrepaidMerchandiseRequest();
			prepaidMerchandiseRequest.Terminal = _terminal;
			// The trace number is left-padded to 6 digits, so 42 becomes "000042".
			prepaidMerchandiseRequest.InitialSystemsTraceAuditNumber = KSoapHelper.padLeft(String.valueOf(_lastSequence), "0", 6);

			try
			{
				GetPrepaidMerchandiseTask getPrepaidMerchandiseTask = new GetPrepaidMerchandiseTask();
				// Blocks for at most 60 seconds. A timeout or task failure lands in the catch.
				_prepaidMerchandiseResponse = (PrepaidMerchandiseResponse) getPrepaidMerchandiseTask
						.execute(_userCredentials, prepaidMerchandiseRequest, _context).get(60000, TimeUnit.MILLISECONDS);

				_transactionStatus = FactoryTransactionStateEnum.Idle;
				OnFactoryEvents(FactoryEventEnum.OnAvailablePrepaids, _prepaidMerchandiseResponse);
				return;
			}
			catch (Exception ex)
			{
				// On failure the caller still gets OnAvailablePrepaids, with IsSuccessful false.
				_prepaidMerchandiseResponse = new PrepaidMerchandiseResponse();
				LogError(ex, "TransactionFactory", "ContinueEvent", false, "");
				_prepaidMerchandiseResponse.IsSuccessful = false;
				_prepaidMerchandiseResponse.Message = "Failed calling the service.";

				_transactionStatus = FactoryTransactionStateEnum.Idle;
				OnFactoryEvents(FactoryEventEnum.OnAvailablePrepaids, _prepaidMerchandiseResponse);
				return;
			}
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionDeclined)
		{
			_transactionClientResponse = new TransactionClientResponse();
			_transactionClientResponse.IsSuccessful = false;
			_transactionClientResponse.Message = "Transaction declined";
			_transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionDeclined;
			_transactionClientResponse.DeclinedReason = "None";

			// _transaction may be null when the decline happened before a transaction was built.
			// The fallbacks report code "91" and message "Declined 91".
			_transactionClientResponse.Voucher = (_transaction != null ? ConversionHelpers.convert(_transaction.Voucher) : null);

			_transactionClientResponse.ApplicationIdentifier = (_transaction != null ? _transaction.ApplicationIdentifier : null);

			_transactionClientResponse.AuthorizationCode = (_transaction != null ? _transaction.DataAuthenticationCode : null);

			_transactionClientResponse.MerchantName = (_transaction != null ? _transaction.Terminal.Merchant.Name : null);

			_transactionClientResponse.TransactionAmount = (_transaction != null ? _transaction.Amount : 0);

			_transactionClientResponse.ResponseMessage = (_transaction != null ? _transaction.ResponseMessage : "Declined 91");

			_transactionClientResponse.TransactionDate = (_transaction != null ? _transaction.DateTime : ConversionHelpers.getCurrentDate());

			_transactionClientResponse.CardSequenceNumber = (_transaction != null ? _transaction.CardSequenceNumber : null);

			_transactionClientResponse.CardDataInputMode = (_transaction != null ? _transaction.CardDataInputMode.toString() : null);

			_transactionClientResponse.CardVerificationMethod = (_transaction != null ? _transaction.CardholderVerificationMethodResults : null);

			_transactionClientResponse.ResponseCode = (_transaction != null ? _transaction.ResponseCode : "91");

			_transactionClientResponse.OurReferenceNumber = (_transaction != null ? _transaction.RetrievalReferenceNumber : null);

			_transactionClientResponse.TerminalId = (_transaction != null ? _transaction.Terminal.TerminalId : null);

			_transactionClientResponse.MerchantId = (_transaction != null ? _transaction.Terminal.CardAcceptorId : null);

			// The state goes Idle before the event so the handler can start a new transaction. A
			// pending reversal aborts the device after the event.
			_transactionStatus = FactoryTransactionStateEnum.Idle;
			OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);

			if (_generateReversal)
			{
				try
				{
					_device.abortTransaction("Transaction Failed");
				}
				catch (Exception ex)
				{
					LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device abort error occurred.");
				}
			}

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionCancelled)
		{
			_transactionClientResponse = new TransactionClientResponse();
			_transactionClientResponse.IsSuccessful = false;
			_transactionClientResponse.Message = "Transaction cancelled";
			_transactionClientResponse.ResponseMessage = "Transaction cancelled";
			_transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionDeclined;
			_transactionClientResponse.DeclinedReason = "Transaction cancelled";
			_transactionClientResponse.Voucher = null;

			_transactionStatus = FactoryTransactionStateEnum.Idle;

			// When _deviceRefresh is set, no completion event is raised here. The device is reset
			// instead.
			if (_deviceRefresh)
			{
				try
				{
					_device.sendResetCommand(false);
				}
				catch (Exception ex)
				{
					LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device reset error occurred.");
				}
			}
			else
			{
				OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
			}

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionOnlineAuth)
		{
			// Cleared on every online pass. It is only filled when the request names a stored
			// transaction, and -1 means none.
			_transaction.PreviousTransaction = null;

			if (_transactionClientRequest.PreviousTransaction != -1)
			{
				TransactionItem previousTransaction = _transactionRepository.getItemById(_transactionClientRequest.PreviousTransaction);

				_transaction.PreviousTransaction = ConversionHelpers.convert(previousTransaction, _terminal, null, previousTransaction.SequenceNumber,
						_applicationVersion, _deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);

				// A refund must use the same masked PAN and amount as the original. A mismatch is
				// saved as declined with "58" without going online, so no reversal is needed.
				if (!previousTransaction.MaskedPan.equals(_transaction.MaskedPan))
				{
					_transaction.ResponseCode = "58";
					_transaction.Authorised = false;
					_transaction.ResponseMessage = "The same card must be used for a refund.";
					_generateReversal = false;

					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
					ContinueEvent();
					return;
				}

				// The stored amount is a string and is parsed before comparing.
				if (!Helpers.stringToLong(previousTransaction.Amount).equals(_transaction.Amount))
				{
					_transaction.ResponseCode = "58";
					_transaction.Authorised = false;
					_transaction.ResponseMessage = "The same amount must be used for a refund.";
					_generateReversal = false;

					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
					ContinueEvent();
					return;
				}

				// Stored flags are strings, and null counts as false. Only an authorised original
				// that was processed online with "00" may be referenced; anything else is declined
				// with "06".
				boolean authorised = previousTransaction.Authorised != null ? Boolean.valueOf(previousTransaction.Authorised) : false;
				boolean proccessedOnline = previousTransaction.ProccessedOnline != null ? Boolean.valueOf(previousTransaction.ProccessedOnline) : false;

				if (authorised && proccessedOnline && previousTransaction.ResponseCode.equals("00"))
				{
					TransactionResponse transactionResponse = null;

					try
					{
						OnStatusMessageEvent("Sending request online.");

						TransactionRequest transactionRequest = new TransactionRequest();
						transactionRequest.Transaction = _transaction;
						transactionRequest.Receipt = ConversionHelpers.convert(_transactionClientRequest.ReceiptClient, _applicationLabel);
						transactionRequest.AdditionalData = _transactionClientRequest.AdditionalData;

						TransactionResponseTask transactionTask = new TransactionResponseTask();
						transactionResponse =
								(TransactionResponse) transactionTask.execute(_userCredentials, transactionRequest, _context).get(60000, TimeUnit.MILLISECONDS);

						// A reply without a Transaction is handled as a failed connection.
						if (transactionResponse.Transaction == null)
							throw new Exception("Response was not obtained.");

					}
					catch (Exception ex)
					{
						LogError(ex, "TransactionFactory", "ContinueEvent", true, "Could not connect to the provider service.");

						_transaction.ResponseCode = "91";
						_transaction.Authorised = false;
						_transaction.ResponseMessage = "Unable to contact the service provider";
						// No answer means the outcome is unknown. _generateReversal makes
						// TransactionSaveToDb write a TimeoutReversal row as well.
						_generateReversal = true;

						_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
						ContinueEvent();
						return;
					}

					// The service's Transaction replaces the local one. Server AdditionalData is
					// kept when present, and the reply Message fills a missing ResponseMessage.
					_transaction = transactionResponse.Transaction;

					if (transactionResponse.AdditionalData != null)
						_transaction.AdditionalData = transactionResponse.AdditionalData;

					_tempTransaction = _transaction;
					if (_transaction.ResponseMessage == null)
						_transaction.ResponseMessage = transactionResponse.Message;

					// && binds tighter than ||, so this reads as (chip card and not a void and a
					// response code present) or an EMV refund. Those results go to
					// TransactionSettle so the card can see the issuer's answer. Everything else
					// is saved straight away.
					if (_transaction.CardDataInputMode == IsoCardDataInputModeEnum.IntegratedCircuitCard
							&& _transaction.TransactionType != TransactionTypesEnum.VoidTransaction && _transaction.ResponseCode != null || _emvRefund)
						_transactionStatus = FactoryTransactionStateEnum.TransactionSettle;
					else
						_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;

					ContinueEvent();
					return;
				}
				else
				{
					_transaction.ResponseCode = "06";
					_transaction.Authorised = false;
					_transaction.ResponseMessage = "Only succeeded transactions can be reversed.";
					_generateReversal = false;

					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
					ContinueEvent();
					return;
				}
			}
			else
			{
				TransactionResponse transactionResponse = null;

				try
				{
					OnStatusMessageEvent("Sending request online.");

					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.Transaction = _transaction;
					transactionRequest.Receipt = ConversionHelpers.convert(_transactionClientRequest.ReceiptClient, _applicationLabel);
					transactionRequest.AdditionalData = _transactionClientRequest.AdditionalData;

					TransactionResponseTask transactionTask = new TransactionResponseTask();
					transactionResponse = (TransactionResponse) transactionTask.execute(_userCredentials, transactionRequest, _context).get(60000, TimeUnit.MILLISECONDS);

					if (transactionResponse.Transaction == null)
						throw new Exception("Response was not obtained.");

				}
				catch (Exception ex)
				{
					LogError(ex, "TransactionFactory", "ContinueEvent", true, "Could not connect to the provider service.");

					_transaction.ResponseCode = "91";
					_transaction.Authorised = false;
					_transaction.ResponseMessage = "Unable to contact the service provider";
					_generateReversal = true;

					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
					ContinueEvent();
					return;
				}

				_transaction = transactionResponse.Transaction;

				if (transactionResponse.AdditionalData != null)
					_transaction.AdditionalData = transactionResponse.AdditionalData;

				_tempTransaction = _transaction;
				if (_transaction.ResponseMessage == null)
					_transaction.ResponseMessage = transactionResponse.Message;

				if (_transaction.CardDataInputMode == IsoCardDataInputModeEnum.IntegratedCircuitCard
						&& _transaction.TransactionType != TransactionTypesEnum.VoidTransaction && _transaction.ResponseCode != null || _emvRefund)
					_transactionStatus = FactoryTransactionStateEnum.TransactionSettle;
				else
					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;

				ContinueEvent();
				return;
			}

		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionBudget)
		{
			_transactionClientResponse = new TransactionClientResponse();
			_transactionClientResponse.IsSuccessful = true;
			_transactionClientResponse.Message = "Select Budget";
			_transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.SelectBudget;
			_transactionClientResponse.DeclinedReason = "None";
			_transactionClientResponse.CardApplications = null;
			// The event carries no payload. The flow resumes when the caller sets _selectedBudget
			// and moves the state to TransactionBudgetUserSelected.
			OnFactoryEvents(FactoryEventEnum.OnUserBudgetSelectionRequired, null);
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSaveToDb)
		{
			// The transaction row is stored first with parent -1. Settlement and reversal rows
			// then link to its Id, so this order must be kept.
			TransactionItem transactionItem = ConversionHelpers.convert(_transaction, _terminal, _transaction.Authorised, -1L);
			_transactionRepository.addItem(transactionItem);

			if (_settlementTran != null)
			{
				// The row just added is found again by retrieval reference, amount and masked PAN
				// to get its Id. That triple must pick out this row for the settlement link to be
				// right.
				TransactionItem transaction = _transactionRepository.getByReferenceData(transactionItem.RetrievalReferenceNumber, transactionItem.Amount, transactionItem.MaskedPan);

				_transactionRepository.addItem(ConversionHelpers.convert(_settlementTran, _terminal, false, transaction.Id));
			}

			if (_generateReversal)
			{
				TransactionItem transaction = _transactionRepository.getByReferenceData(transactionItem.RetrievalReferenceNumber, transactionItem.Amount, transactionItem.MaskedPan);

				// The reversal reuses _transaction itself, with a new type, sequence and
				// timestamp. The row is linked by Id to the row just saved. _transaction stays a
				// TimeoutReversal for the declined response that follows.
				_transaction.TransactionType = TransactionTypesEnum.TimeoutReversal;
				// Sequence numbers wrap at six digits, so 999999 becomes 0. This keeps the padded
				// trace number at 6 characters.
				_lastSequence = (_lastSequence + 1) % 1000000;
				_transaction.SequenceNumber = _lastSequence;
				_transaction.DateTime = ConversionHelpers.getCurrentDate();

				_transactionRepository.addItem(ConversionHelpers.convert(_transaction, _terminal, false, transaction.Id));
			}

			if (!_transaction.Authorised)
			{
				_transactionStatus = FactoryTransactionStateEnum.TransactionDeclined;
				ContinueEvent();
				return;
			}
			else
			{
				if (_signatureRequired)
					_transactionStatus = FactoryTransactionStateEnum.TransactionWaitSignature;
				else
				{
					switch (_transactionClientRequest.ReceiptClient.ReceiptChannel)
					{
						case Sms:
						case Email:
							_transactionStatus = FactoryTransactionStateEnum.TransactionSendReceipt;
							break;

						case None:
							_transactionStatus = FactoryTransactionStateEnum.TransactionApproved;
							break;
					}
				}

				ContinueEvent();
				return;
			}
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSettle)
		{
			// Only purchases and prepaid purchases, and not an initial DCC request, hand the
			// issuer response back to the card. Other types skip signature and are saved.
			if (_transaction.TransactionType != TransactionTypesEnum.Purchase
					&& _transaction.TransactionType != TransactionTypesEnum.PurchasePrepaidMerchandise
					|| _transactionClientRequest.IsDccInitialRequest)
			{
				_signatureRequired = false;

				if (!_transaction.Authorised)
				{
					// Declined non-purchase results set SaveToDb, then abort the device and
					// return. The device's reply is what resumes the flow.
					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;

					try
					{
						_device.abortTransaction("Completing refund");
					}
					catch (Exception ex)
					{
						LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device abort error occurred.");
					}

					return;
				}
				else
				{
					_transactionStatus = FactoryTransactionStateEnum.TransactionSaveToDb;
					ContinueEvent();
					return;
				}
			}

			EmvAuthorisationInfo emvAuthorisationInfo = new EmvAuthorisationInfo();
			emvAuthorisationInfo.AuthenticationData = _transaction.IssuerAuthenticationData;
			emvAuthorisationInfo.Authorised = _transaction.Authorised;
			// The device expects the response code in the 1993 form, while the service returns the
			// 1987 form.
			emvAuthorisationInfo.AuthResponseCode = ConversionHelpers.convertIso1987To1993(_transaction.ResponseCode);
			emvAuthorisationInfo.ScriptTemplate1 = _transaction.IssuerScriptTemplate1;
			emvAuthorisationInfo.ScriptTemplate2 = _transaction.IssuerScriptTemplate2;

			try
			{
				// No recursion follows; the device's reply after online processing drives the next
				// step.
				_device.sendOnlineProcess(emvAuthorisationInfo);
			}
			catch (Exception ex)
			{
				LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device send online error occurred.");
			}

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionWaitSignature)
		{
			_transactionClientResponse = new TransactionClientResponse();
			_transactionClientResponse.IsSuccessful = true;
			_transactionClientResponse.Message = "Signature required";
			_transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.SignatureRequired;
			_transactionClientResponse.DeclinedReason = "None";
			_transactionClientResponse.Voucher = ConversionHelpers.convert(_transaction.Voucher);

			OnFactoryEvents(FactoryEventEnum.OnUserSignatureRequired, null);
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSendReceipt)
		{
			// The completion event is raised before the receipt is sent. The receipt is then sent
			// on its own thread, so its outcome is only logged and never reaches the caller.
			_transactionStatus = FactoryTransactionStateEnum.TransactionApproved;

			ContinueEvent();

			// The thread reads _transaction, _transactionClientRequest and _applicationLabel when
			// it runs, not when it is created.
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						LogInformation("TransactionFactory", "ContinueEvent", "Sending receipt message.");

						SendReceiptRequest sendReceiptRequest = new SendReceiptRequest();
						sendReceiptRequest.Transaction = _transaction;
						sendReceiptRequest.Receipt = ConversionHelpers.convert(_transactionClientRequest.ReceiptClient, _applicationLabel);

						SendReceiptResponseTask sendReceiptResponseTask = new SendReceiptResponseTask();
						SendReceiptResponse sendReceiptResponse =
								(SendReceiptResponse) sendReceiptResponseTask.execute(_userCredentials, sendReceiptRequest, _context)
										.get(60000, TimeUnit.MILLISECONDS);

						if (sendReceiptResponse.IsSuccessful)
							LogInformation("TransactionFactory", "ContinueEvent", "Sending receipt message succeeded.");
						else
							LogInformation("TransactionFactory", "ContinueEvent", "Sending receipt message failed. Reason: + " + sendReceiptResponse.Message);

					}
					catch (Exception ex)
					{
						LogError(ex, "TransactionFactory", "ContinueEvent", false, "Failed to send the receipt.");
					}
				}
			});

			thread.start();
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionApproved)
		{
			// True only when the request AdditionalData exists, is non-empty and has a non-null
			// first item.
			boolean errorOnline =
					_transactionClientRequest.AdditionalData != null ?
					_transactionClientRequest.AdditionalData.size() > 0 ?
					_transactionClientRequest.AdditionalData.get(0) != null : false : false;

			// Detects a card that declined after the online approval. The transaction is EMV, was
			// approved online, and the device has not set _transactionCompletedResult. Request
			// AdditionalData with a non-null first item skips this path.
			if (_cardStatus != null && !_transactionCompletedResult && _transaction.Authorised && !_isUnsuccessfullReversal && !errorOnline
					&& _cardStatus.EmvCompatible)
			{
				LogInformation("TransactionFactory", "ContinueEvent",
						"Device declined transaction after online response received Ref : " + _transaction.RetrievalReferenceNumber);

				_isUnsuccessfullReversal = true;

				TransactionItem transactionItemNew;

				TransactionItem transactionItem = _transactionRepository.getByReferenceData(_transaction.RetrievalReferenceNumber,
						convertAmountToString(_transaction.Amount), _transaction.MaskedPan);

				// transactionItemNew is the same object as transactionItem, so PreviousTransaction
				// ends up pointing at the row's own Id. The row is rewritten with ProccessedOnline
				// "false".
				transactionItemNew = transactionItem;
				transactionItemNew.ProccessedOnline = "false";
				transactionItemNew.PreviousTransaction = transactionItem.Id;

				_transactionRepository.updateItem(transactionItemNew);

				String message = "Settlement failed. Transaction will be reversed.";

				_transactionClientResponse = new TransactionClientResponse();
				// _isUnsuccessfullReversal was set to true just above, so this response always
				// reports IsSuccessful false. The flag is cleared again before the event is
				// raised.
				_transactionClientResponse.IsSuccessful = !_isUnsuccessfullReversal;
				_transactionClientResponse.Message = message;
				_transactionClientResponse.ResponseCode = _transaction != null ? _transaction.ResponseCode : "NA";
				_transactionClientResponse.ResponseMessage = message;
				_transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionDeclined;
				_transactionClientResponse.Voucher = null;
				_transactionClientResponse.OurReferenceNumber = (_transaction != null ? _transaction.RetrievalReferenceNumber : "NA");

				if (_cardStatus != null && !_cardStatus.EmvCompatible)
					_deviceRefresh = true;

				_transactionStatus = FactoryTransactionStateEnum.Idle;
				_isUnsuccessfullReversal = false;
				_transactionCompletedResult = false;

				OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
			}
			else
			{
				_transactionClientResponse = new TransactionClientResponse();
				_transactionClientResponse.IsSuccessful = !_isUnsuccessfullReversal;
				_transactionClientResponse.Message = !_isUnsuccessfullReversal ? "Transaction approved." : "Transaction reversed.";
				_transactionClientResponse.TransactionClientAction = TransactionClientActionEnum.TransactionSuccessfull;
				_transactionClientResponse.DeclinedReason = "None";
				_transactionClientResponse.Voucher = ConversionHelpers.convert(_transaction.Voucher);

				_transactionClientResponse.ApplicationIdentifier = _transaction.ApplicationIdentifier;

				_transactionClientResponse.AuthorizationCode = _transaction.DataAuthenticationCode;

				_transactionClientResponse.MerchantName = _transaction.Terminal.Merchant.Name;

				_transactionClientResponse.TransactionAmount = _transaction.Amount;

				_transactionClientResponse.ResponseMessage = _transaction.ResponseMessage;

				_transactionClientResponse.TransactionDate = _transaction.DateTime;

				_transactionClientResponse.CardSequenceNumber = _transaction.CardSequenceNumber;

				_transactionClientResponse.CardDataInputMode = ConversionHelpers.cardDataInputModeToString(_transaction.CardDataInputMode);

				_transactionClientResponse.CardVerificationMethod = _transaction.CardholderVerificationMethodResults;

				_transactionClientResponse.ResponseCode = _transaction.ResponseCode;

				_transactionClientResponse.OurReferenceNumber = _transaction.RetrievalReferenceNumber;

				_transactionClientResponse.TerminalId = _transaction.Terminal.TerminalId;

				_transactionClientResponse.MerchantId = _transaction.Terminal.CardAcceptorId;

				_transactionClientResponse.AdditionalData = _transaction.AdditionalData;

				// Cards that are not EMV compatible set _deviceRefresh, which changes how a later
				// cancellation ends.
				if (_cardStatus != null && !_cardStatus.EmvCompatible)
					_deviceRefresh = true;

				_transactionStatus = FactoryTransactionStateEnum.Idle;
				_isUnsuccessfullReversal = false;
				_transactionCompletedResult = false;

				OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
			}

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionRequireChip)
		{
			try
			{
				_device.startCardEntry();
			}
			catch (Exception ex)
			{
				LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device start card entry error occurred.");
			}

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionEmv)
		{
			// Nothing happens until the device has supplied a response.
			if (_emvTransactionResponse == null)
				return;

			switch (_emvTransactionResponse.Response)
			{
				// Approved at either level is routed to the fallback branch, which resets the
				// device and waits.
				case Approved:
					_transactionStatus = FactoryTransactionStateEnum.TransactionFallback;
					break;

				case Declined:
					_transactionStatus = FactoryTransactionStateEnum.TransactionDeclined;
					break;

				case Cancelled:
					_transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
					break;

				default:
					switch (_emvTransactionResponse.State)
					{
						// The account is picked by a case-insensitive substring of the application
						// label. The checks run in this order, so "VISA CREDIT" gives Credit and a
						// label matching nothing gives Default.
						case DescisionRequiredTrm:
							if (_selectedApplication == null)
								_accountSelected = IsoAccountTypeEnum.Default;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("credit"))
								_accountSelected = IsoAccountTypeEnum.Credit;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("cheque"))
								_accountSelected = IsoAccountTypeEnum.Cheque;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("save"))
								_accountSelected = IsoAccountTypeEnum.Savings;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("universal"))
								_accountSelected = IsoAccountTypeEnum.Universal;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("investment"))
								_accountSelected = IsoAccountTypeEnum.Investment;
							else
								_accountSelected = IsoAccountTypeEnum.Default;

							_transaction =
									ConversionHelpers.convertForRefund(_emvTransactionResponse.AuthorisationResponse, _accountSelected, _transactionClientRequest,
											_terminal, _lastSequence, _transactionClientRequest.TipAmount, _applicationVersion,
											_deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);
							// _emvRefund forces the online result through TransactionSettle
							// whatever the card input mode.
							_emvRefund = true;
							_applicationLabel = _emvTransactionResponse.AuthorisationResponse.BasicTransaction.ApplicationLabel;

							_transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
							break;

						case Approved:
							_transactionStatus = FactoryTransactionStateEnum.TransactionFallback;
							break;

						case Declined:
							// A fresh Transaction is built so the declined branch has a message to
							// report.
							_transaction = new Transaction();
							_transaction.ResponseMessage = "Transaction declined by the device";
							_transactionStatus = FactoryTransactionStateEnum.TransactionDeclined;
							break;

						case OnlineAuthorisationRequired:
							if (_selectedApplication == null)
								_accountSelected = IsoAccountTypeEnum.Default;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("credit"))
								_accountSelected = IsoAccountTypeEnum.Credit;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("cheque"))
								_accountSelected = IsoAccountTypeEnum.Cheque;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("save"))
								_accountSelected = IsoAccountTypeEnum.Savings;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("universal"))
								_accountSelected = IsoAccountTypeEnum.Universal;
							else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("investment"))
								_accountSelected = IsoAccountTypeEnum.Investment;
							else
								_accountSelected = IsoAccountTypeEnum.Default;

							_transaction =
									ConversionHelpers.convertForRefund(_emvTransactionResponse.AuthorisationResponse, _accountSelected, _transactionClientRequest,
											_terminal, _lastSequence, _transactionClientRequest.TipAmount, _applicationVersion,
											_deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);
							_applicationLabel = _emvTransactionResponse.AuthorisationResponse.BasicTransaction.ApplicationLabel;

							// Only Credit or Default accounts are offered budget terms, and only
							// when the amount strictly exceeds _budgetAmount. For example 30001
							// goes to budget selection and 30000 goes online.
							if (_transaction.Account == IsoAccountTypeEnum.Credit || _transaction.Account == IsoAccountTypeEnum.Default)
								if (_transactionClientRequest.Amount > _budgetAmount)
								{
									_transactionStatus = FactoryTransactionStateEnum.TransactionBudget;
									break;
								}

							_transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
							break;

						// The device's application list is copied in its order. Later indexOf
						// lookups turn the user's choice back into a device index.
						case DescisionRequiredApplication:
							_cardApplications = new ArrayList<String>();
							_cardApplications.addAll(_emvTransactionResponse.Applications);
							_transactionStatus = FactoryTransactionStateEnum.TransactionSelectApplicationEmv;
							break;

						default:
							break;
					}
					break;
			}

			ContinueEvent();
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSelectApplicationMsr)
		{
			// A magstripe read that needs a PIN is sent to account selection first.
			if (_cardStatus.Track2Masked.IsPinRequired)
			{
				_transactionStatus = FactoryTransactionStateEnum.ApplicationSelection;
				ContinueEvent();
				return;
			}

			_transactionClientRequest = new TransactionClientRequest();

			// Entered amounts are in major units and become hundredths. For example "12.34"
			// becomes 1234.
			double amountPips = Helpers.stringToDouble(_factoryTransaction.Amount) * 100;
			double amountTip = Helpers.stringToDouble(_factoryTransaction.TipAmount) * 100;

			_transactionClientRequest.Amount = Helpers.doubleToLong(amountPips);
			_transactionClientRequest.TipAmount = Helpers.doubleToLong(amountTip);
			_transactionClientRequest.DateTimeStamp = ConversionHelpers.getCurrentDate();
			_transactionClientRequest.EmvTransActionType = ConversionHelpers.emvTransactionTypeCode(_factoryTransaction);
			_transactionClientRequest.Description = _factoryTransaction.Description;
			_transactionClientRequest.EmvTerminalRiskManagement = false;
			_transactionClientRequest.ReceiptClient = new ReceiptClientRequest();

			NotificationReceiptType notificationReceiptType = _factoryTransaction.NotificationReceiptType;

			if (notificationReceiptType != null)
			{
				// An empty receipt type name is written back as "None" on _factoryTransaction.
				// Unrecognised names send no receipt.
				if (Helpers.isEmpty(_factoryTransaction.NotificationReceiptType.Name))
					_factoryTransaction.NotificationReceiptType.Name = "None";

				if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("none"))
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
					_transactionClientRequest.ReceiptClient.Receiver = null;
				}
				else if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("sms"))
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Sms;
					_transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
				}
				else if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("email"))
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Email;
					_transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
				}
				else
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
					_transactionClientRequest.ReceiptClient.Receiver = null;
				}
			}
			else
			{
				_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
				_transactionClientRequest.ReceiptClient.Receiver = null;
			}

			_transactionClientRequest.TranType = _factoryTransaction.CurrentTransactionType;

			// PreviousTransaction is only set when a refund original was given.
			if (_factoryTransaction.RefundTransaction != null)
				_transactionClientRequest.PreviousTransaction = _factoryTransaction.RefundTransaction.Id;

			if (_factoryTransaction.VoucherTransaction != null)
			{
				_transactionClientRequest.PrepaidMerchandise = new LocalPrepaidMerchandise();
				_transactionClientRequest.PrepaidMerchandise.Description = _factoryTransaction.VoucherTransaction.Description;
				_transactionClientRequest.PrepaidMerchandise.NetworkId = _factoryTransaction.VoucherTransaction.NetworkId;
				_transactionClientRequest.PrepaidMerchandise.ProductId = _factoryTransaction.VoucherTransaction.ProductId;
				_transactionClientRequest.PrepaidMerchandise.ProductValue = _factoryTransaction.VoucherTransaction.ProductValue;
				_transactionClientRequest.PrepaidMerchandise.ProviderId = _factoryTransaction.VoucherTransaction.ProviderId;
				_transactionClientRequest.PrepaidMerchandise.ProviderName = _factoryTransaction.VoucherTransaction.ProviderName;
			}

			if (_factoryTransaction.AdditionalData != null)
			{
				if (_factoryTransaction.AdditionalData.size() > 0)
				{
					_transactionClientRequest.AdditionalData = _factoryTransaction.AdditionalData;
				}
			}

			_accountSelected = IsoAccountTypeEnum.Default;

			_transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;

			_transaction =
					ConversionHelpers
							.convertAsMagneticStripeRead(_cardStatus, _transactionClientRequest, _terminal, _onlinePin, _accountSelected, _lastSequence,
									_transactionClientRequest.TipAmount, _applicationVersion, _deviceInformation.SofwareInformation[0].Version,
									_deviceInformation.SofwareInformation[1].Version);

			ContinueEvent();

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionMsr)
		{
			// A swiped chip card is sent back to chip entry, unless a fallback has already
			// happened, in which case the swipe is accepted.
			if (_cardStatus.Track2Masked.IsChipCard)
			{
				if (!_fallBack)
					_transactionStatus = FactoryTransactionStateEnum.TransactionRequireChip;
				else
					_transactionStatus = FactoryTransactionStateEnum.TransactionSelectApplicationMsr;
			}
			else
			{
				_transactionStatus = FactoryTransactionStateEnum.TransactionSelectApplicationMsr;
			}

			ContinueEvent();
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSelectApplicationMsrMiuraUserApplication)
		{
			// Null and empty lists both fall back to the same three names.
			if (_cardApplications == null)
			{
				_cardApplications = new ArrayList<String>();
				_cardApplications.add("Credit");
				_cardApplications.add("Cheque");
				_cardApplications.add("Savings");
			}

			if (_cardApplications.size() == 0)
			{
				_cardApplications.add("Credit");
				_cardApplications.add("Cheque");
				_cardApplications.add("Savings");
			}

			OnFactoryEvents(FactoryEventEnum.OnUserApplicationSelectionRequired, _cardApplications);
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.ApplicationSelection)
		{
			if (_cardApplications == null)
			{
				_cardApplications = new ArrayList<String>();
				_cardApplications.add("Credit");
				_cardApplications.add("Cheque");
				_cardApplications.add("Savings");
			}

			if (_cardApplications.size() == 0)
			{
				_cardApplications.add("Credit");
				_cardApplications.add("Cheque");
				_cardApplications.add("Savings");
			}

			OnFactoryEvents(FactoryEventEnum.OnUserApplicationSelectionRequired, _cardApplications);
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSelectApplicationMsrMiuraUserApplicationSelected)
		{
			// A null or "Cancel" choice cancels. The abort's reply from the device drives the
			// TransactionCancelled branch.
			if (_selectedApplication == null || _selectedApplication.equals("Cancel"))
			{
				_transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
				try
				{
					_device.abortTransaction("Cancelled");
				}
				catch (Exception ex)
				{
					LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device abort error occurred.");
				}

				return;
			}
			else
			{
				_transactionClientRequest = new TransactionClientRequest();

				double amountPips = Helpers.stringToDouble(_factoryTransaction.Amount) * 100;
				double amountTip = Helpers.stringToDouble(_factoryTransaction.TipAmount) * 100;

				_transactionClientRequest.Amount = Helpers.doubleToLong(amountPips);
				_transactionClientRequest.TipAmount = Helpers.doubleToLong(amountTip);
				_transactionClientRequest.DateTimeStamp = ConversionHelpers.getCurrentDate();
				_transactionClientRequest.EmvTransActionType = ConversionHelpers.emvTransactionTypeCode(_factoryTransaction);
				_transactionClientRequest.Description = _factoryTransaction.Description;
				_transactionClientRequest.EmvTerminalRiskManagement = false;
				_transactionClientRequest.ReceiptClient = new ReceiptClientRequest();

				NotificationReceiptType notificationReceiptType = _factoryTransaction.NotificationReceiptType;

				if (notificationReceiptType != null)
				{
					if (Helpers.isEmpty(_factoryTransaction.NotificationReceiptType.Name))
						_factoryTransaction.NotificationReceiptType.Name = "None";

					if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("none"))
					{
						_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
						_transactionClientRequest.ReceiptClient.Receiver = null;
					}
					else if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("sms"))
					{
						_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Sms;
						_transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
					}
					else if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("email"))
					{
						_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Email;
						_transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
					}
					else
					{
						_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
						_transactionClientRequest.ReceiptClient.Receiver = null;
					}
				}
				else
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
					_transactionClientRequest.ReceiptClient.Receiver = null;
				}

				_transactionClientRequest.TranType = _factoryTransaction.CurrentTransactionType;

				if (_factoryTransaction.RefundTransaction != null)
					_transactionClientRequest.PreviousTransaction = _factoryTransaction.RefundTransaction.Id;

				if (_factoryTransaction.VoucherTransaction != null)
				{
					_transactionClientRequest.PrepaidMerchandise = new LocalPrepaidMerchandise();
					_transactionClientRequest.PrepaidMerchandise.Description = _factoryTransaction.VoucherTransaction.Description;
					_transactionClientRequest.PrepaidMerchandise.NetworkId = _factoryTransaction.VoucherTransaction.NetworkId;
					_transactionClientRequest.PrepaidMerchandise.ProductId = _factoryTransaction.VoucherTransaction.ProductId;
					_transactionClientRequest.PrepaidMerchandise.ProductValue = _factoryTransaction.VoucherTransaction.ProductValue;
					_transactionClientRequest.PrepaidMerchandise.ProviderId = _factoryTransaction.VoucherTransaction.ProviderId;
					_transactionClientRequest.PrepaidMerchandise.ProviderName = _factoryTransaction.VoucherTransaction.ProviderName;
				}

				if (_factoryTransaction.AdditionalData != null)
				{
					if (_factoryTransaction.AdditionalData.size() > 0)
					{
						_transactionClientRequest.AdditionalData = _factoryTransaction.AdditionalData;
					}
				}

				// _selectedApplication is non-null here; the null case was handled above.
				if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("credit"))
					_accountSelected = IsoAccountTypeEnum.Credit;
				else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("cheque"))
					_accountSelected = IsoAccountTypeEnum.Cheque;
				else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("save"))
					_accountSelected = IsoAccountTypeEnum.Savings;
				else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("universal"))
					_accountSelected = IsoAccountTypeEnum.Universal;
				else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("investment"))
					_accountSelected = IsoAccountTypeEnum.Investment;
				else
					_accountSelected = IsoAccountTypeEnum.Default;

				// No masked track 2 means a chip read, so the choice goes back to the device as an
				// application index. A magstripe read with PIN required resets the device instead.
				// Any other magstripe read goes online at once.
				if (_cardStatus.Track2Masked == null)
				{
					_transactionStatus = FactoryTransactionStateEnum.TransactionEmv;

					// indexOf matches with equals, so the selection must be exactly one of the
					// offered strings. The index is passed to the device, so _cardApplications
					// must keep the device's order.
					Integer applicationIndex = _cardApplications.indexOf(_selectedApplication);

					if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("credit"))
						_accountSelected = IsoAccountTypeEnum.Credit;
					else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("cheque"))
						_accountSelected = IsoAccountTypeEnum.Cheque;
					else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("save"))
						_accountSelected = IsoAccountTypeEnum.Savings;
					else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("universal"))
						_accountSelected = IsoAccountTypeEnum.Universal;
					else if (_selectedApplication.toLowerCase(Locale.ENGLISH).contains("investment"))
						_accountSelected = IsoAccountTypeEnum.Investment;
					else
						_accountSelected = IsoAccountTypeEnum.Default;

					// A choice not in the list cancels. The state is set before the abort so the
					// device's reply lands in the cancelled branch.
					if (applicationIndex == -1)
					{

						_transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
						try
						{
							_device.abortTransaction("Cancelled");
						}
						catch (Exception ex)
						{
							LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device abort error occurred.");
						}
					}
					else
					{
						_transactionStatus = FactoryTransactionStateEnum.TransactionEmv;

						try
						{
							_device.setApplication(applicationIndex);
						}
						catch (Exception ex)
						{
							LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device set application error occurred.");
						}
					}

					return;
				}
				else if (_cardStatus.Track2Masked.IsPinRequired)
				{
					try
					{
						_device.sendResetCommand(false);
					}
					catch (Exception ex)
					{
						LogError(ex, "TransactionFactory", "ContinueEvent", true, "Device reset error occurred.");
					}

					return;
				}
				else
				{
					_transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;

					_transaction =
							ConversionHelpers.convertAsMagneticStripeRead(_cardStatus, _transactionClientRequest, _terminal, _onlinePin, _accountSelected,
									_lastSequence, _transactionClientRequest.TipAmount, _applicationVersion, _deviceInformation.SofwareInformation[0].Version,
									_deviceInformation.SofwareInformation[1].Version);

					ContinueEvent();

					return;
				}
			}
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionBudgetUserSelected)
		{
			// A null budget cancels. Labels must match exactly, and any other text is treated as
			// Straight.
			if (_selectedBudget == null)
			{
				_transactionStatus = FactoryTransactionStateEnum.TransactionCancelled;
				ContinueEvent();
				return;
			}
			else
			{
				switch (_selectedBudget)
				{
					case "3 Months":
						_transaction.BudgetPeriod = BudgetPeriodEnum.ThreeMonths;
						break;

					case "6 Months":
						_transaction.BudgetPeriod = BudgetPeriodEnum.SixMonths;
						break;

					case "12 Months":
						_transaction.BudgetPeriod = BudgetPeriodEnum.TwelveMonths;
						break;

					case "24 Months":
						_transaction.BudgetPeriod = BudgetPeriodEnum.TwentyFourMonths;
						break;

					default:
						_transaction.BudgetPeriod = BudgetPeriodEnum.Straight;
						break;
				}

				_transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
				ContinueEvent();
				return;
			}
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionVoid)
		{
			_transactionClientRequest = new TransactionClientRequest();

			double amountPips = Helpers.stringToDouble(_factoryTransaction.Amount) * 100;
			double amountTip = Helpers.stringToDouble(_factoryTransaction.TipAmount) * 100;

			_transactionClientRequest.Amount = Helpers.doubleToLong(amountPips);
			_transactionClientRequest.TipAmount = Helpers.doubleToLong(amountTip);
			_transactionClientRequest.DateTimeStamp = ConversionHelpers.getCurrentDate();
			_transactionClientRequest.EmvTransActionType = ConversionHelpers.emvTransactionTypeCode(_factoryTransaction);
			_transactionClientRequest.Description = _factoryTransaction.Description;
			_transactionClientRequest.EmvTerminalRiskManagement = false;
			_transactionClientRequest.ReceiptClient = new ReceiptClientRequest();

			NotificationReceiptType notificationReceiptType = _factoryTransaction.NotificationReceiptType;

			if (notificationReceiptType != null)
			{
				if (Helpers.isEmpty(_factoryTransaction.NotificationReceiptType.Name))
					_factoryTransaction.NotificationReceiptType.Name = "None";

				if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("none"))
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
					_transactionClientRequest.ReceiptClient.Receiver = null;
				}
				else if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("sms"))
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Sms;
					_transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
				}
				else if (_factoryTransaction.NotificationReceiptType.Name.toLowerCase(Locale.ENGLISH).equals("email"))
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.Email;
					_transactionClientRequest.ReceiptClient.Receiver = _factoryTransaction.ReceiptDestination;
				}
				else
				{
					_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
					_transactionClientRequest.ReceiptClient.Receiver = null;
				}
			}
			else
			{
				_transactionClientRequest.ReceiptClient.ReceiptChannel = ReceiptChannelEnum.None;
				_transactionClientRequest.ReceiptClient.Receiver = null;
			}

			_transactionClientRequest.TranType = _factoryTransaction.CurrentTransactionType;

			if (_factoryTransaction.RefundTransaction != null)
				_transactionClientRequest.PreviousTransaction = _factoryTransaction.RefundTransaction.Id;

			if (_factoryTransaction.VoucherTransaction != null)
			{
				_transactionClientRequest.PrepaidMerchandise = new LocalPrepaidMerchandise();
				_transactionClientRequest.PrepaidMerchandise.Description = _factoryTransaction.VoucherTransaction.Description;
				_transactionClientRequest.PrepaidMerchandise.NetworkId = _factoryTransaction.VoucherTransaction.NetworkId;
				_transactionClientRequest.PrepaidMerchandise.ProductId = _factoryTransaction.VoucherTransaction.ProductId;
				_transactionClientRequest.PrepaidMerchandise.ProductValue = _factoryTransaction.VoucherTransaction.ProductValue;
				_transactionClientRequest.PrepaidMerchandise.ProviderId = _factoryTransaction.VoucherTransaction.ProviderId;
				_transactionClientRequest.PrepaidMerchandise.ProviderName = _factoryTransaction.VoucherTransaction.ProviderName;
			}

			if (_factoryTransaction.AdditionalData != null)
			{
				if (_factoryTransaction.AdditionalData.size() > 0)
				{
					_transactionClientRequest.AdditionalData = _factoryTransaction.AdditionalData;
				}
			}

			// A void needs PreviousTransaction to name a stored row. getItemById's result is used
			// without a null check.
			TransactionItem previousTransactionItem = _transactionRepository.getItemById(_transactionClientRequest.PreviousTransaction);
			Transaction previousTransaction =
					ConversionHelpers.convert(previousTransactionItem, _terminal, null, previousTransactionItem.SequenceNumber, _applicationVersion,
							_deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);
			// The original row is converted before it is marked "V" and re-dated.
			// previousTransaction therefore keeps the original type and time while the new void is
			// built from the changed row.
			previousTransactionItem.TransactionType = "V";
			previousTransactionItem.TransactionDateTime = ConversionHelpers.dateTimeToDbString(ConversionHelpers.getCurrentDate());

			_transaction =
					ConversionHelpers.convert(previousTransactionItem, _terminal, previousTransaction, _lastSequence, _applicationVersion,
							_deviceInformation.SofwareInformation[0].Version, _deviceInformation.SofwareInformation[1].Version);
			// No card is read for a void, so the receipt label comes from the stored account.
			_applicationLabel = ConversionHelpers.convert(_transaction.Account);

			_transactionStatus = FactoryTransactionStateEnum.TransactionOnlineAuth;
			ContinueEvent();
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.ReceiptResend)
		{
			ReceiptClientRequest receiptClientRequest = new ReceiptClientRequest();

			receiptClientRequest.ReceiptChannel = ConversionHelpers.convert(_factoryTransaction.NotificationReceiptType.Name);
			receiptClientRequest.Receiver = _factoryTransaction.ReceiptDestination;

			ResendReceipt resendReceipt = _factoryTransaction.ResendReceipt;
			// The receipt is rebuilt from the stored row found by reference, amount and masked
			// PAN.
			TransactionItem lastTransaction =
					_transactionRepository.getByReferenceData(resendReceipt.RetrievalReferenceNumber, resendReceipt.Amount, resendReceipt.MaskedPan);

			for (Terminal terminals : _userResponse.SignedInUser.Terminals)
			{
				// Serials are compared case-insensitively, ignoring their first four characters.
				// For example "ABCD1234" matches "wxyz1234". Both serials need at least four
				// characters or substring throws.
				if (terminals.SerialNumber.toUpperCase(Locale.ENGLISH).substring(4)
						.equals(_deviceInformation.SerialNumber.toUpperCase(Locale.ENGLISH).substring(4)))
				{
					_terminal = terminals;
					break;
				}
			}

			// The disconnect runs before the error event, so the caller sees the device already
			// gone.
			if (_terminal == null)
			{
				_device.disconnect();
				OnErrorEvent("The terminal number " + _deviceInformation.SerialNumber + " is not linked to your account.");
				return;
			}

			SendReceiptRequest sendReceiptRequest = new SendReceiptRequest();
			sendReceiptRequest.Receipt = ConversionHelpers.convert(receiptClientRequest, lastTransaction.Account);

			// Without device information the software versions are sent as empty strings.
			sendReceiptRequest.Transaction =
					ConversionHelpers.convert(lastTransaction, _terminal, null, lastTransaction.SequenceNumber, _applicationVersion,
							_deviceInformation == null ? "" : _deviceInformation.SofwareInformation[0].Version,
							_deviceInformation == null ? "" : _deviceInformation.SofwareInformation[1].Version);

			SendReceiptResponse sendReceiptResponse = null;

			try
			{
				SendReceiptResponseTask sendReceiptResponseTask = new SendReceiptResponseTask();
				sendReceiptResponse =
						(SendReceiptResponse) sendReceiptResponseTask.execute(_userCredentials, sendReceiptRequest, _context)
								.get(60000, TimeUnit.MILLISECONDS);
			}
			catch (Exception ex)
			{
				sendReceiptResponse = new SendReceiptResponse();
				sendReceiptResponse.IsSuccessful = false;
				sendReceiptResponse.Message = "Failed calling service.";
				LogError(ex, "TransactionFactory", "ContinueEvent", false, "");
			}

			_transactionClientResponse = new TransactionClientResponse();
			_transactionClientResponse.IsSuccessful = sendReceiptResponse.IsSuccessful;
			_transactionClientResponse.Message = sendReceiptResponse.IsSuccessful ? "Receipt successfully sent." : "Resending receipt failed.";
			_transactionClientResponse.ResponseMessage = sendReceiptResponse.IsSuccessful ? "Receipt successfully sent." : "Resending receipt failed.";

			_transactionStatus = FactoryTransactionStateEnum.Idle;
			OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);

			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.TransactionSaveSignature)
		{
			switch (_transactionClientRequest.ReceiptClient.ReceiptChannel)
			{
				case Sms:
				case Email:
					_transactionStatus = FactoryTransactionStateEnum.TransactionSendReceipt;
					break;

				case None:
					_transactionStatus = FactoryTransactionStateEnum.TransactionApproved;
					break;
			}

			// The state is completed first and the signature is uploaded afterwards in the
			// background as JPEG. Upload failures are only logged.
			ContinueEvent();

			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						LogInformation("TransactionFactory", "ContinueEvent", "Sending signature message.");

						SaveSignatureRequest saveSignatureRequest = new SaveSignatureRequest();

						saveSignatureRequest.Signature = new DigitalSignature();
						saveSignatureRequest.Signature.Signature = _signatureImage;
						saveSignatureRequest.Signature.SignatureMimeType = ImageMimeTypesEnum.Jpeg;
						saveSignatureRequest.Transaction = _transaction;

						SaveSignatureTask saveSignatureResponseTask = new SaveSignatureTask();
						SaveSignatureResponse saveSignatureResponse =
								(SaveSignatureResponse) saveSignatureResponseTask.execute(_userCredentials, saveSignatureRequest, _context)
										.get(60000, TimeUnit.MILLISECONDS);

						if (saveSignatureResponse.IsSuccessful)
							LogInformation("TransactionFactory", "ContinueEvent", "Sending signature message succeeded.");
						else
							LogInformation("TransactionFactory", "ContinueEvent", "Sending signature message failed. Reason: + "
									+ saveSignatureResponse.Message);

					}
					catch (Exception ex)
					{
						LogError(ex, "TransactionFactory", "ContinueEvent", false, "");
					}
				}
			});

			thread.start();
			return;
		}

		if (_transactionStatus == FactoryTransactionStateEnum.MandateTransaction)
		{
			try
			{
				MandateRequest mandateRequest = new MandateRequest();
				mandateRequest.MandateType = ConversionHelpers.convert(_factoryTransaction);
				// The mandate payload is the caller's AdditionalData, passed as is.
				mandateRequest.Requests = _factoryTransaction.AdditionalData;

				ProcessMandateTask processMandateTask = new ProcessMandateTask();
				MandateResponse mandateResponse =
						(MandateResponse) processMandateTask.execute(_userCredentials, mandateRequest, _context).get(60000, TimeUnit.MILLISECONDS);

				// A null mandate reply is treated as a failed call.
				if (mandateResponse == null)
				{
					throw new Exception();
				}

				_transactionClientResponse = new TransactionClientResponse();
				_transactionClientResponse.IsSuccessful = mandateResponse.IsSuccessful;
				_transactionClientResponse.Message =
						mandateResponse.IsSuccessful ? "Mandate submission succeeded." : "Mandate submission failed.";
				_transactionClientResponse.ResponseMessage =
						mandateResponse.IsSuccessful ? "Mandate submission succeeded." : "Mandate submission failed.";
				_transactionClientResponse.AdditionalData = mandateResponse.Responses;
				_transactionStatus = FactoryTransactionStateEnum.Idle;
				OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
			}
			catch (Exception ex)
			{
				LogError(ex, "TransactionFactory", "ContinueEvent", true, "Could not connect to the provider service.");

				_transaction.ResponseCode = "91";
				_transaction.Authorised = false;
				_transaction.ResponseMessage = "Unable to contact the service provider";
				_generateReversal = true;

				_transactionClientResponse = new TransactionClientResponse();
				_transactionClientResponse.IsSuccessful = false;
				_transactionClientResponse.Message = "Failed calling the mandate processing authority service.";
				_transactionClientResponse.ResponseMessage = "Failed calling the mandate processing authority service.";

				_transactionStatus = FactoryTransactionStateEnum.Idle;
				OnFactoryEvents(FactoryEventEnum.OnTransactionCompleted, _transactionClientResponse);
				return;
			}
		}

	}

}
