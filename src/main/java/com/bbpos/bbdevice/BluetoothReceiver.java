package com.bbpos.bbdevice;

/**
 * The command the controller is waiting on a reply for, when that reply needs more than the
 * listener call: which kind it was, a step within it, and the data it was sent with (the tags of
 * a terminal setting read). Busy while a kind is set; reset() when the reply has been handed on.
 */
class BluetoothReceiver {
	enum CommandType {
		GET_CAPK_LIST,
		GET_CAPK_DETAIL,
		FIND_CAPK_LOCATION,
		REMOVE_CAPK,
		UPDATE_CAPK,
		READ_TERMINAL_SETTING,
		START_EMV,
		SEND_COMMAND_SPOC_DIRECTLY
	}

	private CommandType commandType;
	private int step;
	private String commandData = "";

	BluetoothReceiver() {
		reset();
	}

	synchronized void reset() {
		commandType = null;
		step = 0;
		commandData = "";
	}

	synchronized boolean isBusy() {
		return commandType != null;
	}

	synchronized void setCommandType(CommandType type) {
		setCommandType(type, 0);
	}

	synchronized void setCommandType(CommandType type, int step) {
		startCommand(type, step, "");
	}

	synchronized void startCommand(CommandType type, int step, String data) {
		this.commandType = type;
		this.step = step;
		this.commandData = (data == null) ? "" : data;
	}

	synchronized CommandType getCommandType() {
		return commandType;
	}

	synchronized String getCommandData() {
		return commandData;
	}

	/** The kind and step, for the busy error message. */
	synchronized String getCurrentCommand() {
		return commandType == null ? "NONE" : commandType + (step == 0 ? "" : " (step " + step + ")");
	}
}
