/*
 * Pairs a tender state with a display message and an optional result code, and maps the state onto
 * the listener's completion status.
 */
package com.adyen.adyenpos.generic;

import com.adyen.library.TransactionListener.CompletedStatus;
import com.adyen.services.posregister.PosResultCode;
import com.adyen.services.posregister.TenderStates;
import com.adyen.util.Text;

public class StateMessageResult{

	private TenderStates tenderStates;
	private String message;
	private PosResultCode resultCode;

	/**
	 * An empty or null message falls back to the state's enum name, for example APPROVED. If both
	 * are null, the message stays null.
	 */
	public StateMessageResult(TenderStates states, String message){
		super();
		tenderStates=states;
		if (!Text.isEmptyOrNull(message)){
			this.message=message;
		} else if (states!=null){
			this.message=states.name();
		}
	}

	public TenderStates getTenderStates(){
		return tenderStates;
	}

	/**
	 * Returns null when no state is set. APPROVED, CANCELLED and DECLINED map to their namesakes,
	 * and ERROR or any other state maps to ERROR.
	 */
	public CompletedStatus getCompletedStatus(){
		CompletedStatus status=null;
		if (tenderStates!=null){
			switch (tenderStates){
			case APPROVED:
				status=CompletedStatus.APPROVED;
				break;
			case CANCELLED:
				status=CompletedStatus.CANCELLED;
				break;
			case DECLINED:
				status=CompletedStatus.DECLINED;
				break;
			case ERROR:
				status=CompletedStatus.ERROR;
				break;
			default:
				status=CompletedStatus.ERROR;
				break;

			}
		}
		return status;
	}

	public String getMessage(){
		return message;
	}

	@Override
	public String toString(){
		return String.format("StateMessageResult[tenderStates:%s, message:%s]", tenderStates, message);
	}

	/**
	 * Null until setResultCode is called, since the constructor does not set it.
	 */
	public PosResultCode getResultCode(){
		return resultCode;
	}

	public void setResultCode(PosResultCode resultCode){
		this.resultCode = resultCode;
	}


}
