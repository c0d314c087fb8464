/*
 * Keeps one process-wide check-in policy: a single parent product that supports check-in, its
 * grace period, a recorded action per product, and the client's state and last server response.
 * setParentLicense marks the chosen product through a custom attribute, and getCheckinGracePeriod
 * reads that product's grace-period attribute and clamps it. keepLicense and reaquireLicense
 * record actions in the same map that the action getters read. Every instance method synchronizes
 * on the singleton, so calls from several threads see one consistent parent and map.
 */
package com.tormevo.sanctuary.c8;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CheckinPolicy {

	public static final String CHECKIN_POLICY_PARENT = "check_in.parent"; 
	private static final String SUPPORT_CHECK_IN = "support.check-in";
	private static final String CHECKIN_GRACE_PERIOD = "cigp";
	
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms (30 minutes); the minimum below is 600,000 ms (10 minutes),
	 * and any configured value must fall inside this range.
	 */
	private long maxGracePeriod = 1000 * 60 * 30;
	private long minGracePeriod = 1000 * 60 * 10;
	
	private static CheckinPolicy INSTANCE = new CheckinPolicy();
	
	private Product parentLicense;
	private ClientState clientState;
	private ServerResponse serverResponse;

	/**
	 * Keyed by Product object rather than product ID, so a lookup finds an entry only for a key
	 * that Product's equals and hashCode treat as the same.
	 */
	private Map productActions = new HashMap();
	
	public static final String Yes = "Yes";
	private static final String NO = "No";
	private static final String SUPPORT_CHECK_IN_ENABLED = "1";
	
	private CheckinPolicy() {
		
	}

	public static CheckinPolicy getInstance() {
		return INSTANCE;
	}
		
	/**
	 * Associate product with this policy
	 * 
	 * @param product
	 */
	public synchronized void setParentLicense(Product product) {
		
		// The old parent is marked No before the new product is checked, so a rejected product
		// still unmarks the old one while the field keeps pointing at it; a null argument clears
		// the parent.
		if (parentLicense != null) {
			//reset attributes
			parentLicense.setCustomAttribute(CHECKIN_POLICY_PARENT, NO);
		}
		
		if (product == null) {
			parentLicense = null;
			return;
		}
		
		//validate attribute value.
		if (!SUPPORT_CHECK_IN_ENABLED.equals(product.getCustomAttributeValue(SUPPORT_CHECK_IN))) {
			return;
		}
		
		product.setCustomAttribute(CHECKIN_POLICY_PARENT, Yes);
		this.parentLicense = product;
	}
	
	public synchronized Product getParentLicense() {
		return parentLicense;
	}
	
	/**
	 * Reads the product's own attribute and does not compare it with the stored parent, so any
	 * product still marked Yes counts.
	 */
	public synchronized boolean isParentLicense(Product product){
		return (product != null && Yes.equals(product.getCustomAttributeValue(CHECKIN_POLICY_PARENT)));
	}
	
	/**
	 * Get check-in grace period in milliseconds
	 * 
	 * @return long grace period in milliseconds
	 */
	public synchronized long getCheckinGracePeriod() {
		// Starts at the maximum, so a missing parent, a missing attribute or a non-numeric value
		// all yield 1,800,000. Example: 900000 stays 900000, while 60000 (below 600,000) becomes
		// 1,800,000.
		long gp = maxGracePeriod;
		if (parentLicense != null && parentLicense.getCustomAttributeValue(CHECKIN_GRACE_PERIOD) != null) {
			try {
				gp = Long.parseLong(parentLicense.getCustomAttributeValue(CHECKIN_GRACE_PERIOD));
			} catch (NumberFormatException nfe) { /*ignore*/ }
			if (gp > maxGracePeriod || gp < minGracePeriod) {
				gp = maxGracePeriod;
			}
		}
		return gp; 
	}
	
	public synchronized CheckinPolicyAction getCheckinPolicyAction() {
		CheckinPolicyAction a = CheckinPolicyAction.NONE;
		if (parentLicense != null) {
			// NONE is returned only when there is no parent; a parent with no recorded action
			// yields null from the map.
			a = (CheckinPolicyAction) productActions.get(parentLicense);
		}
		return a;
	}
	
	public synchronized CheckinPolicyAction getCheckinPolicyAction(Product p) {
		CheckinPolicyAction a = CheckinPolicyAction.NONE;
		if (p != null) {
			a = (CheckinPolicyAction) productActions.get(p);
		}
		return a;
	}
	
	public synchronized void setCheckinPolicyAction(CheckinPolicyAction action) {
		if (parentLicense != null) {
			productActions.put(parentLicense, action);
		}
	}
	
	public synchronized void setCheckinPolicyAction(Product p, CheckinPolicyAction action) {
		if (p != null) {
			productActions.put(p, action);
		}
	}
	
	public synchronized ClientState getClientState() {
		return clientState;
	}
	
	public synchronized void setClientState(ClientState s) {
		clientState = s;
	}
	
	public synchronized ServerResponse getServerResponse() {
		return serverResponse;
	}
	
	public synchronized void setServerResponse(ServerResponse r) {
		serverResponse = r;
	}
	
	public synchronized void keepLicense() {
		// Only an ACTIVE client is moved to SUSPENDED, and only then is KEEPLICENSE recorded; any
		// other state leaves everything unchanged.
		if (getClientState() == ClientState.ACTIVE) {
			setClientState(ClientState.SUSPENDED);
			setCheckinPolicyAction(parentLicense, CheckinPolicyAction.KEEPLICENSE);
		}
	}
	
	public synchronized void reaquireLicense() {
		
		setCheckinPolicyAction(parentLicense, CheckinPolicyAction.REACQUIRELICENSE);
		// Also overwrites every product already in the map, so all previously tracked products are
		// set to reacquire, not only the parent.
		Iterator i = productActions.keySet().iterator();
		while (i.hasNext()) {
			setCheckinPolicyAction((Product)i.next(), CheckinPolicyAction.REACQUIRELICENSE);
		}
	}
	
	//Server response
	public static enum ServerResponse {
		INACTIVE			(false, false, false),
		ACTIVE			(true, false, false),
		KEEP_SUSPENDED	(false, true, false),
		FINISHED			(false, false, true);
		
		static ServerResponse defaultResponse = ServerResponse.INACTIVE;
		
		private boolean active;
		private boolean suspended;
		private boolean finished;
		
		private ServerResponse(boolean a, boolean s, boolean f) {
			this.active = a;
			this.suspended = s;
			this.finished = f;
		}

		/**
		 * Returns the constant whose three flags all match; a combination no constant has, such as
		 * (true, true, false), falls back to INACTIVE.
		 */
		public static ServerResponse get(boolean a, boolean s, boolean f) {
			ServerResponse res = ServerResponse.INACTIVE;
			ServerResponse[] values = ServerResponse.values();
			
			for (int i=0;i<values.length;i++) {
				ServerResponse next = values[i];
				if (next.active == a && next.suspended == s && next.finished == f) {
					res = next;
					break;
				}	
			}
			
			return res;
		}
	}
	
	//Client side states
	public static enum ClientState {
		INACTIVE				(false, false, false),
		ACTIVE			(true, false, false),
		SUSPENDED			(true, true, false),
		FINISHED			(false, false, true);
		
		private boolean active;
		private boolean suspended;
		private boolean finished;
		
		private ClientState(boolean a, boolean s, boolean f) {
			this.active = a;
			this.suspended = s;
			this.finished = f;
		}
		
		public boolean isActive() {
			return active;
		}

		public boolean isSuspended() {
			return suspended;
		}

		public boolean isFinished() {
			return finished;
		}

		/**
		 * Any pair not listed gives INACTIVE. For example, SUSPENDED with anything other than
		 * KEEP_SUSPENDED, or ACTIVE with KEEP_SUSPENDED, both drop to INACTIVE, while FINISHED
		 * with ACTIVE returns to ACTIVE.
		 */
		public static ClientState getNextState(ClientState current, ServerResponse action) {
			ClientState ns = ClientState.INACTIVE;
			
			if (current == ClientState.INACTIVE) {
				if (action == ServerResponse.ACTIVE) {
					ns = ClientState.ACTIVE;
				}
			}
			else if (current == ClientState.ACTIVE) {
				// defaultResponse is INACTIVE, so an inactive server reply keeps an ACTIVE client
				// ACTIVE; changing defaultResponse changes this transition.
				if (action == ServerResponse.defaultResponse) {
					ns = ClientState.ACTIVE;
				}
				else if (action == ServerResponse.FINISHED) {
					ns = ClientState.FINISHED;
				}
			}
			else if (current == ClientState.SUSPENDED) {
				if (action == ServerResponse.KEEP_SUSPENDED) {
					ns = ClientState.SUSPENDED;
				}
			}
			else if (current == ClientState.FINISHED) {
				if (action == ServerResponse.INACTIVE) {
					ns = ClientState.INACTIVE;
				}
				else if (action == ServerResponse.ACTIVE) {
					ns = ClientState.ACTIVE;
				}
			}
			
			return ns;
		}
	}
	
	//Processing actions
	public static enum CheckinPolicyAction {
		NONE,
		KEEPLICENSE,
		REACQUIRELICENSE,
		FORCESHUTDOWN
	};
}
