/*
 * Records the borrow state of licenses as protocol events arrive, then forwards every event to a
 * delegate handler. handleProtocolEvent switches on the protocol method code. For some codes it
 * updates the product info's last-used flag and asks the SlipManager to persist it, falling back
 * to a zero-id license if that fails. The borrowing field is set by method 0 and cleared by method
 * 2, so it carries state that method 10 reads. Each call ends by forwarding to the delegate with
 * status 0, or 2 for unlisted codes.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.EventHandler;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.ServerHeartbeat;
import com.tormevo.sanctuary.el.ProtocolEventHandler;

/**
 * Event handler that records the state of borrowed licenses before passing
 * each event on to a delegate handler.
 * 
 */
public class BorrowerEventHandler implements EventHandler, ProtocolEventHandler {
	private SlipManager manager;
	private EventHandler delegate;
	/**
	 * Only method 10 reads this flag, so its in-use result can be true only after a method 0 and
	 * before a method 2.
	 */
	private boolean borrowing = false;

	public BorrowerEventHandler(SlipManager manager, EventHandler delegate) {
		this.manager = manager;
		this.delegate = delegate;
	}

	/**
	 * If the manager throws, the license id is set to 0 and that license becomes the product's
	 * borrower.
	 */
	private void applyBorrow(OrderedProductInfo keyInfo, NetworkedLicense license, boolean checkedIn) {
		keyInfo.setLastUsed(checkedIn);
		try {
			manager.touchBorrower(keyInfo, checkedIn);
		} catch (SlipException slipException) {
			license.setLicenseId(0);
			keyInfo.changeBorrower(license);
		}
	}

	private void storeBorrow(OrderedProductInfo keyInfo, NetworkedLicense license) {
		keyInfo.setLastUsed(true);
		try {
			manager.storeBorrower(keyInfo);
		} catch (SlipException slipException) {
			license.setLicenseId(0);
			keyInfo.changeBorrower(license);
		}
	}

	@Override
	public int handleProtocolEvent(int protocolMethod, NetworkedLicense license, ServerHeartbeat heartbeat) {
		int handledStatus = 0;
		final OrderedProductInfo keyInfo;
		switch (protocolMethod) {
		// These codes update nothing and reach the delegate with status 0.
		case -1 :
		case 5 :
		case 15 :
			break;

		case 0 :
			// borrowing types 1 and 2 are tracked; only type 1 with a limit counts as in use
			if (license.getBorrowingType() == NetworkedLicense.BORROW_AUTO ||
                    license.getBorrowingType() == NetworkedLicense.BORROW_MANUAL) {
				// An auto-borrowed license with limit 3 is marked in use; a manual one, or an auto
				// one with limit 0, is not.
				applyBorrow((OrderedProductInfo) license.getProductInfo(), 
					license, license.getBorrowingType() == NetworkedLicense.BORROW_AUTO && 
						license.getBorrowingLimit() > 0);
			}
			borrowing = true; break;

		case 2 :
			if (license.getBorrowingType() == NetworkedLicense.BORROW_AUTO && 
					license.getBorrowingLimit() > 0) {
				applyBorrow((OrderedProductInfo) license.getProductInfo(), license, true);
				// Event 1010 is forwarded first, and its result becomes the status sent with the
				// method 2 event.
				handledStatus = handleEvent(
					1010, license, heartbeat, handledStatus);
			}
			borrowing = false; break;

		case 10 :
			if (license.getBorrowingType() == NetworkedLicense.BORROW_AUTO ||
					license.getBorrowingType() == NetworkedLicense.BORROW_MANUAL) {
				applyBorrow((OrderedProductInfo) license.getProductInfo(), license,
					borrowing && license.getBorrowingType() == NetworkedLicense.BORROW_AUTO && 
						license.getBorrowingLimit() > 0);
			}
			break;

		case 16 :
			keyInfo = (OrderedProductInfo) license.getProductInfo();
			// The borrower is replaced before storeBorrow, so the manager stores the new license.
			keyInfo.changeBorrower(license);
			storeBorrow(keyInfo, license);
			break;
			
		default :
			// Unlisted codes still reach the delegate, flagged with status 2.
			handledStatus = 2;
		}
		
		return handleEvent(protocolMethod, license, heartbeat, handledStatus);
	}

	@Override
	public int handleEvent(int id, NetworkedLicense license, ServerHeartbeat heartbeat, int code) {
		return delegate.handleEvent(id, license, heartbeat, code);
	}
}
