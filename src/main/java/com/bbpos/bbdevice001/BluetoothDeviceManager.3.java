package com.bbpos.bbdevice001;

import java.util.Hashtable;

// Command builders that validate the caller's input, encode it as TLV hex data and queue the
// resulting command on a background thread: display prompts, account selection, amount input
// and data encryption.
final class BluetoothDeviceManager {
  private static CommandQueue commandQueue;
  private static PosController listener;
  private static int commandIndex;
  private static ApduCommand pendingCommand;
  private final Object lock = new Object();


  /**
   * Builds and queues the display-prompt command on a new thread and returns at once. Failures are
   * reported through listener.reportError, never thrown. promptData (a hex String) and option (a
   * DisplayMode) are required, timeout is optional. Tags are appended in the order DF8522, DF8523,
   * DF8521.
   */
  void displayPrompt(final Hashtable<String,Object> messageTable) {
    new Thread(new Runnable() {
      public void run() {
        // The whole build runs under the lock, so resetting commandIndex, replacing pendingCommand
        // and enqueueing happen together for one call at a time.
        synchronized (lock) {
          // Returns without reporting anything if either readiness check fails.
          if (!isReady()) {
            return;
          }
          if (!isReadyForCommand()) {
            return;
          }
          String data = "";
          Object promptData = messageTable.get("promptData");
          if (promptData != null) {
            // A non-String value fails the same way as a String that is not valid hex.
            if (!(promptData instanceof String) || !HexUtil.isValidHex((String)promptData)) {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (promptData)");
              return;
            }
            String promptData_hexString = HexUtil.buildTlv(promptData, "DF8522");
            if (promptData_hexString != null) {
              data += promptData_hexString;
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid promptData");
              return;
            }
          } else {
            listener.reportError(PosController.ErrorCode.INPUT_INVALID, "promptData is missing");
            return;
          }

          Object option = messageTable.get("option");
          if (option != null) {
            if (!(option instanceof PosController.DisplayMode)) {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid option");
              return;
            }

            // Stored before the timeout is read, because the timeout step below branches on
            // listener.displayMode. It stays set even if a later step fails and no command is
            // queued.
            listener.displayMode = (PosController.DisplayMode)option;

            String option_hexString = HexUtil.buildTlv(option, "DF8523");
            if (option_hexString != null) {
              data += option_hexString;
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid option");
              return;
            }
          } else {
            listener.reportError(PosController.ErrorCode.INPUT_INVALID, "option is missing");
            return;
          }

          Object timeout = messageTable.get("timeout");
          if (timeout != null) {
            // In DISPLAY_ONLY_WITHOUT_TIMEOUT mode the caller's timeout is ignored and "0" is
            // encoded in its place.
            String timeout_hexString = (listener.displayMode == PosController.DisplayMode.DISPLAY_ONLY_WITHOUT_TIMEOUT ? HexUtil.buildTlv("0", "DF8521") : HexUtil.buildTlv(timeout, "DF8521"));
            if (timeout_hexString != null) {
              data += timeout_hexString;
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid timeout");
              return;
            }
          } else if (listener.displayMode == PosController.DisplayMode.DISPLAY_ONLY_WITHOUT_TIMEOUT) {
            String timeout_hexString =  HexUtil.buildTlv("0", "DF8521");
            if (timeout_hexString != null) {
              data += timeout_hexString;
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid timeout");
              return;
            }
          }

          // command
          commandIndex = 0;
          pendingCommand = new ApduCommand(CommandCodes.DISPLAY_PROMPT, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
          commandQueue.enqueue(pendingCommand);
        }
      }
    }).start();
  }

  /**
   * Queues a cancel command whose DF59 tag carries the command code of the display prompt being
   * cancelled.
   */
  void cancelDisplayPrompt() {
    new Thread(new Runnable() {
      public void run() {
        synchronized (lock) {
          if (!isReady()) {
            return;
          }
          if (!isReadyForCommand()) {
            return;
          }
          String data = "";
          String originalCommand_hexString = HexUtil.toHexString(CommandCodes.DISPLAY_PROMPT);
          // The TLV length counts bytes, not hex characters. A code that yields 4 hex characters
          // gives length 4/2 = 2, so the value is "DF59" + lengthToHex(2) + those 4 characters.
          String originalCommand_length_hexString = HexUtil.lengthToHex(originalCommand_hexString.length()/2);
          String originalCommand_value_hexString = "DF59"+ originalCommand_length_hexString + originalCommand_hexString;
          data += originalCommand_value_hexString;

          // command
          commandIndex = 0;
          pendingCommand = new ApduCommand(CommandCodes.CANCEL_DISPLAY_PROMPT, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
          commandQueue.enqueue(pendingCommand);
        }
      }
    }).start();
  }

  /**
   * Both numberOfAccountTypes and selectionTimeout are required. Every failure is reported with an
   * empty message.
   */
  void enableAccountSelection (final Hashtable<String,Object> messageTable) {
    new Thread(new Runnable() {
      public void run() {
        // command data
        synchronized (lock) {
          if (!isReady()) {
            return;
          }
          if (!isReadyForCommand()) {
            return;
          }
          String data = "";
          Object numberOfAccountTypes = messageTable.get("numberOfAccountTypes");
          if (numberOfAccountTypes == null) {
            // The key "numberOfAccounTypes" is read only when "numberOfAccountTypes" is absent, so
            // the correctly spelled key wins if both are present.
            numberOfAccountTypes = messageTable.get("numberOfAccounTypes");
          }
          if (numberOfAccountTypes != null) {
            String numberOfAccountTypes_hexString = HexUtil.buildTlv(numberOfAccountTypes, "DF860D");
            if (numberOfAccountTypes_hexString != null) {
              data += numberOfAccountTypes_hexString;
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "");
              return;
            }
          } else {
            listener.reportError(PosController.ErrorCode.INPUT_INVALID, "");
            return;
          }

          Object selectionTimeout = messageTable.get("selectionTimeout");
          if (selectionTimeout != null) {
            String selectionTimeout_hexString = HexUtil.buildTlv(selectionTimeout, "DF860B");
            if (selectionTimeout_hexString != null) {
              data += selectionTimeout_hexString;
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "");
              return;
            }
          } else {
            listener.reportError(PosController.ErrorCode.INPUT_INVALID, "");
            return;
          }

          // command
          commandIndex = 0;
          pendingCommand = new ApduCommand(CommandCodes.ENABLE_ACCOUNT_SELECTION, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
          commandQueue.enqueue(pendingCommand);
        }
      }
    }).start();
  }

  /**
   * Every field is optional except currencyCode, and currencyExponent when tips are used. Tags go
   * out in the order type, tips, exponent, currency characters, currency code, timeout, amount.
   */
  void enableInputAmount (final Hashtable<String,Object> messageTable) {
    new Thread(new Runnable() {
      public void run() {
        synchronized (lock) {
          if (!isReady()) {
            return;
          }
          if (!isReadyForCommand()) {
            return;
          }
          String data = "";
          // command data
          PosController.AmountType amountInputType = null;
          Object amountInputType_object = messageTable.get("amountInputType");
          if (amountInputType_object != null) {
            String amountInputType_hexString = HexUtil.buildTlv(amountInputType_object, "DF851E");
            if (amountInputType_hexString != null) {
              data += amountInputType_hexString;
              // Assigned only after its TLV was built, so the tips branches run only for a type
              // that encoded.
              amountInputType = (PosController.AmountType)amountInputType_object;
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid amountInputType");
              return;
            }
          }

          // Each of up to three tip amounts is optional, with tags DF852D, DF852E and DF852F in
          // that order.
          if (amountInputType == PosController.AmountType.AMOUNT_AND_TIPS) {
            Object tipsAmount_object;
            tipsAmount_object = messageTable.get("tipsAmount1");
            if (tipsAmount_object != null) {
              // One-slot array used as an out-parameter, so buildTlv can say why it returned null.
              // Codes 2, 4, 5 and 6 get their own messages. Any other failure gets the generic
              // one.
              int[] errorCode = new int[1];
              // Amounts are encoded against the caller's currencyCode and currencyExponent, so
              // those keys affect this TLV even though they are also appended separately below.
              String tipsAmount_hexString = HexUtil.buildTlv(tipsAmount_object, "DF852D", messageTable.get("currencyCode"), messageTable.get("currencyExponent"), errorCode);
              if (tipsAmount_hexString == null && errorCode[0] == 2) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "currencyCode is missing");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 4) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 5) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 6) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount1 pattern");
                return;
              } else if (tipsAmount_hexString != null) {
                data += tipsAmount_hexString;
              } else {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount1");
                return;
              }
            }

            tipsAmount_object = messageTable.get("tipsAmount2");
            if (tipsAmount_object != null) {
              int[] errorCode = new int[1];
              String tipsAmount_hexString = HexUtil.buildTlv(tipsAmount_object, "DF852E", messageTable.get("currencyCode"), messageTable.get("currencyExponent"), errorCode);
              if (tipsAmount_hexString == null && errorCode[0] == 2) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "currencyCode is missing");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 4) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 5) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 6) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount2 pattern");
                return;
              } else if (tipsAmount_hexString != null) {
                data += tipsAmount_hexString;
              } else {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount2");
                return;
              }
            }

            tipsAmount_object = messageTable.get("tipsAmount3");
            if (tipsAmount_object != null) {
              int[] errorCode = new int[1];
              String tipsAmount_hexString = HexUtil.buildTlv(tipsAmount_object, "DF852F", messageTable.get("currencyCode"), messageTable.get("currencyExponent"), errorCode);
              if (tipsAmount_hexString == null && errorCode[0] == 2) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "currencyCode is missing");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 4) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 5) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 6) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount3 pattern");
                return;
              } else if (tipsAmount_hexString != null) {
                data += tipsAmount_hexString;
              } else {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount3");
                return;
              }
            }
          } else if (amountInputType == PosController.AmountType.AMOUNT_AND_TIPS_IN_PERCENTAGE) {
            Object tipsPercentage_object;
            tipsPercentage_object = messageTable.get("tipsPercentage1");
            if (tipsPercentage_object != null) {
              String tipsPercentage_hexString = HexUtil.buildTlv(tipsPercentage_object, "DF8542");
              if (tipsPercentage_hexString != null) {
                data += tipsPercentage_hexString;
              } else {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsPercentage1");
                return;
              }
            }

            tipsPercentage_object = messageTable.get("tipsPercentage2");
            if (tipsPercentage_object != null) {
              String tipsPercentage_hexString = HexUtil.buildTlv(tipsPercentage_object, "DF8543");
              if (tipsPercentage_hexString != null) {
                data += tipsPercentage_hexString;
              } else {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsPercentage2");
                return;
              }
            }

            tipsPercentage_object = messageTable.get("tipsPercentage3");
            if (tipsPercentage_object != null) {
              String tipsPercentage_hexString = HexUtil.buildTlv(tipsPercentage_object, "DF8544");
              if (tipsPercentage_hexString != null) {
                data += tipsPercentage_hexString;
              } else {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsPercentage3");
                return;
              }
            }
          }

          // Set only once the 5F36 tag has been appended, and read below when the currency code is
          // encoded.
          boolean retrieveCurrencyExponent = false;

          Object currencyExponent = messageTable.get("currencyExponent");
          if (currencyExponent != null) {
            String currencyExponent_hexString = HexUtil.buildTlv(currencyExponent, "5F36");
            if (currencyExponent_hexString != null) {
              data += currencyExponent_hexString;
              retrieveCurrencyExponent = true;
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
              return;
            }
          } else if (amountInputType == PosController.AmountType.AMOUNT_AND_TIPS || amountInputType == PosController.AmountType.AMOUNT_AND_TIPS_IN_PERCENTAGE) {
            listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Missing currencyExponent");
            return;
          }

          Object currencyCharacters = messageTable.get("currencyCharacters");
          if (currencyCharacters != null) {
            String currencyCharacters_hexString = HexUtil.buildTlv(currencyCharacters, "DF32");
            if (currencyCharacters_hexString != null) {
              data += currencyCharacters_hexString;
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyCharacters");
              return;
            }
          }

          // The currency code is always required, even when no amount is given.
          Object currencyCode = messageTable.get("currencyCode");
          if (currencyCode != null) {
            String currencyCode_hexString = HexUtil.buildTlv(currencyCode, "5F2A");
            if (currencyCode_hexString != null) {
              // Only when the 5F36 exponent TLV was already appended above, the currency-code TLV
              // is cut before its first "5F36", so the exponent is not sent twice.
              if (retrieveCurrencyExponent) {
                currencyCode_hexString = currencyCode_hexString.substring(0, currencyCode_hexString.indexOf("5F36"));
              }
              data += currencyCode_hexString;
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyCode");
              return;
            }
          } else {
            listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Missing currencyCode");
            return;
          }

          Object setAmountTimeout = messageTable.get("setAmountTimeout");
          if (setAmountTimeout != null) {
            String setAmountTimeout_hexString = HexUtil.buildTlv(setAmountTimeout, "DF65");
            if (setAmountTimeout_hexString != null) {
              data += setAmountTimeout_hexString;
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid setAmountTimeout");
              return;
            }
          }

          // The amount is optional and is appended last, after all the currency tags.
          Object amount = messageTable.get("amount");
          if (amount != null) {
            int[] errorCode = new int[1];
            String amount_hexString = HexUtil.buildTlv(amount, "9F02", messageTable.get("currencyCode"), messageTable.get("currencyExponent"), errorCode);
            if (amount_hexString == null && errorCode[0] == 2) {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "currencyCode is missing");
              return;
            } else if (amount_hexString == null && errorCode[0] == 4) {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
              return;
            } else if (amount_hexString == null && errorCode[0] == 5) {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
              return;
            } else if (amount_hexString == null && errorCode[0] == 6) {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount1 pattern");
              return;
            } else if (amount_hexString != null) {
              data += amount_hexString;
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "Invalid amount");
              return;
            }
          }

          // command
          commandIndex = 0;
          pendingCommand = new ApduCommand(CommandCodes.ENABLE_INPUT_AMOUNT, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
          commandQueue.enqueue(pendingCommand);
        }
      }
    }).start();
  }

  /**
   * Two paths: with an audio device attached, the raw "data" string goes to processData and
   * nothing is queued. Otherwise a TLV command is built. Every validation failure here is reported
   * with an empty message.
   */
  void encryptDataWithSettings(final Hashtable<String,Object> messageTable) {
    new Thread(new Runnable() {
      public void run() {
        synchronized (lock) {
          if (!isReady()) {
            return;
          }
          if (PosController.audioDevice != null) {
            // Hashtable cannot hold null values, so containsKey here means the same as a non-null
            // get.
            if (messageTable.containsKey("data")) {
              try {
                // A non-String "data" value throws ClassCastException inside the try and is
                // reported as INPUT_INVALID. In this branch no command is ever queued.
                PosController.audioDevice.processData((String)messageTable.get("data"));
              } catch (Exception e) {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "");
              }
            } else {
              listener.reportError(PosController.ErrorCode.INPUT_INVALID, "");
            }

          } else {
            String data = "";
            // command data
            String method_hexString = HexUtil.buildTlv(CommandQueue.tagMap.get(commandQueue.getConnectionMode()), "DF39");
            data += method_hexString;

            Object plainData = messageTable.get("data");
            if (plainData != null) {
              String plainData_hexString =  HexUtil.buildTlv(plainData, "DF1E");
              if (plainData_hexString != null) {
                data += plainData_hexString;
              } else {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "");
                return;
              }
            }

            Object randomNumber = messageTable.get("randomNumber");
            if (randomNumber != null) {
              String randomNumber_hexString = HexUtil.buildTlv(randomNumber, "CA");
              if (randomNumber_hexString != null) {
                data += randomNumber_hexString;
              } else {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "");
                return;
              }
            }

            Object encryptionMethod = messageTable.get("encryptionMethod");
            Object encryptionKeySource = messageTable.get("encryptionKeySource");
            Object encryptionPaddingMethod = messageTable.get("encryptionPaddingMethod");
            Object macLength = messageTable.get("macLength");
            // The four encryption settings are encoded together in one TLV block when any of them
            // is given. The absent ones are passed as null.
            if (encryptionMethod != null || encryptionKeySource != null || encryptionPaddingMethod != null || macLength != null) {
              String encryption_hexString = HexUtil.buildEncryptionSettingsTlv(encryptionMethod, encryptionKeySource, encryptionPaddingMethod, macLength);
              if (encryption_hexString != null) {
                data += encryption_hexString;
              } else {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "");
                return;
              }
            }

            Object encWorkingKey = messageTable.get("encWorkingKey");
            Object kcvOfWorkingKey = messageTable.get("kcvOfWorkingKey");
            // kcvOfWorkingKey is read above but used only when encWorkingKey is present. It is
            // passed where other calls pass a tag.
            if (encWorkingKey != null) {
              String encWorkingKey_hexString = HexUtil.buildTlv(encWorkingKey, kcvOfWorkingKey);
              if (encWorkingKey_hexString != null) {
                data += encWorkingKey_hexString;
              } else {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "");
                return;
              }
            }

            Object keyUsage = messageTable.get("keyUsage");
            if (keyUsage != null) {
              String keyUsage_hexString = HexUtil.buildTlv(keyUsage, "DF5A");
              if (keyUsage_hexString != null) {
                data += keyUsage_hexString;
              } else {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "");
                return;
              }
            }

            Object initialVector = messageTable.get("initialVector");
            if (initialVector != null) {
              String initialVector_hexString = HexUtil.buildTlv(initialVector, "DF1D");
              if (initialVector_hexString != null) {
                data += initialVector_hexString;
              } else {
                listener.reportError(PosController.ErrorCode.INPUT_INVALID, "");
                return;
              }
            }

            // command
            commandIndex = 0;
            pendingCommand = new ApduCommand(CommandCodes.ENCRYPT_DATA_WITH_SETTINGS, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
            commandQueue.enqueue(pendingCommand);
          }
        }
      }
    }).start();
  }

}
