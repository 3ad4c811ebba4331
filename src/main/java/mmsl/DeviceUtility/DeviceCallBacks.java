/*
 * Declares the event callbacks an implementing class receives from device code: connection
 * results, finger-positioning prompts, scan and verification outcomes, many distinct error
 * conditions, incoming data payloads, and smart card, swipe and print status. Almost every method
 * takes no argument, so the choice of method is itself the message.
 */
package mmsl.DeviceUtility;

public interface DeviceCallBacks {
	

	/**
	 * Connection result pair, one method for success and one for failure.
	 */
	public void onConnectComplete();
	public void onConnectionFailed();
	
	public void onPlaceFinger();
	public void onMoveFingerUP();
	public void onMoveFingerDown();
	public void onMoveFingerRight();
	public void onMoveFingerLeft();
	public void onPressFingerHard();
	/**
	 * Unlike the other positioning prompts, this one carries a message string.
	 */
	public void onLatentFingerHard(String message);
	public void onRemoveFinger();
	
	public void onFingeracquisitioncompeted(String message);
	/**
	 * The command code and verification status arrive as plain ints whose values this interface
	 * does not define.
	 */
	public void onFingerScanStarted(int CommandCode);
	public void onVerificationSuccessful(int iVerificationStatus);
	public void onVerificationfailed();
	
	
	public void onFalseFingerDetected();
	public void onCorruptDataRecieved();
	public void onCorruptDataSent();
	public void onInternalFPModuleCommunicationerror();
	public void onFingerTooMoist();
	public void onNoResponseFromCard();
	public void onCardNotSupported();
	public void onCommandNotSupported();
	public void onInvalidCommand();
	public void onErrorOccured();
	public void onParameterOutofRange();
	public void onFingerPrintTimeout();
	public void onCancelledCommand();
	public void onSameFinger();
	public void onCommandRecievedWhileProcessing();
	public void onCommandRecievedWhileAnotherRunning();
	public void onCryptographicError();
	public void onOperationNotSupported();
	
	
	/**
	 * Payload callbacks deliver raw byte arrays, except magnetic stripe data, which arrives as a
	 * String.
	 */
	public void onTemplateRecieved(byte[] templateData);
	public void onFingerImageRecieved(byte[] FingerImage);
	public void onSmartCardDataRecieved(byte[] cardData) ;
	public void onCPUSmartCardCommandDataRecieved(byte[] cardData);
	public void onMSRDataRecieved(String msrData);
	
	
	public void onNoSmartCardFound();
	public void onSmartCardPresent();
	public void onWriteToSmartCardSuccessful();
	public void onErrorReadingSmartCard();
	public void onErrorOccuredWhileProccess();
	public void onErrorWritingSmartCard();
	public void onNoData();
	public void onImproveSwipe();
	/**
	 * Printer conditions, ending with a success indication for a completed print.
	 */
	public void onOutofPaper();
	public void onPlatenOpen();
	public void onHighHeadTemperature();
	public void onLowHeadTemperature();
	public void onImproperVoltage();
	public void onSuccessfulPrintIndication();
	

}
