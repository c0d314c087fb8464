/*
 * Checks subscription licenses held by the slip manager against a remote verification service and
 * applies the results. verifyProducts filters product infos, issues at most one expiry warning,
 * keeps one due info per serial and passes those to verifyLicenses. A reply is handled by
 * processResponses, which writes returned signed slips, reschedules each info and collects results
 * in the shared notifications list before dispatching one to the callback; a failed call goes
 * instead to the offline grace-period logic. Both paths end with slipManager.synch, and the
 * collected results may then be copied to a caller's list.
 */
package com.tormevo.sanctuary.lm.mgr.verification;

import com.tormevo.sanctuary.c8.IDebugLicenseVerificationCallback;
import com.tormevo.sanctuary.c8.ILicenseVerificationCallback;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.lm.mgr.OrderedProductInfo;
import com.tormevo.sanctuary.lm.mgr.SignedSlip;
import com.tormevo.sanctuary.lm.mgr.SignedSlipFile;
import com.tormevo.sanctuary.lm.mgr.SlipException;
import com.tormevo.sanctuary.lm.mgr.SlipManager;
import com.tormevo.sanctuary.lm.mgr.verification.ServiceNotification;
import com.tormevo.sanctuary.lm.util.LicenseLocator;
import com.tormevo.sanctuary.lm.util.PathUtil;
import com.tormevo.sanctuary.srs.v8.common.TextCodec;
import com.tormevo.sanctuary.srs.v8.server.services.data.ClientLicenseInfo;
import com.tormevo.sanctuary.srs.v8.server.services.data.SimpleMachineInfo;
import com.tormevo.sanctuary.srs.v8.server.services.licenseverification.LicenseVerificationResponse;
import com.tormevo.sanctuary.srs.v8.server.services.licenseverification.LicenseVerificationServices;
import com.tormevo.sanctuary.srs.v8.server.services.licenseverification.SerialVerificationInfo;
import com.tormevo.sanctuary.util.ByteUtil;
import webservice.client.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class LicenseVerifier
{
	private List<Integer>                productIds;
	private String                       productIdsText;
	private String                       productIdsDigest;
	private List<ServiceNotification>    notifications;
	private IDebugLicenseVerificationCallback  debugCallback;
	private ILicenseVerificationCallback callback;
	private SlipManager                  slipManager;
	private boolean                      reimportSlips;
	private int                          sessionId;

	/**
	 * Mutable out-parameter that lets updateSlip report a written slip alongside its integer
	 * result.
	 */
	public class UpdateFlag
	{
		private boolean updated;

		public UpdateFlag(boolean update)
		{
			updated = update;
		}

		public boolean getUpdated()
		{
			return updated;
		}
		public void setUpdated(boolean update)
		{
			updated = update;
		}
	}

	/**
	 * Merges base product infos with add-on infos; the add-on set may be null and then adds
	 * nothing.
	 */
	private OrderedProductInfo[] getAllProductInfos()
	{
		OrderedProductInfo[] productInfos = (OrderedProductInfo[])slipManager
			.getProductInfoSet();
		List<OrderedProductInfo> allInfos = new ArrayList<OrderedProductInfo>(Arrays
			.asList(productInfos));
		OrderedProductInfo[] addOnInfos = (OrderedProductInfo[])slipManager
			.getAddOnInfoSet();
		if(addOnInfos != null)
			allInfos.addAll(Arrays.asList(addOnInfos));
		return allInfos.toArray(new OrderedProductInfo[allInfos.size()]);
	}

	/**
	 * Same merge for one serial: its product infos plus at most one add-on info.
	 */
	private OrderedProductInfo[] getProductInfos(String serialNumber)
	{
		OrderedProductInfo[] productInfos = (OrderedProductInfo[])slipManager
			.getProductInfoSet(serialNumber);
		List<OrderedProductInfo> allInfos = new ArrayList<OrderedProductInfo>(Arrays
			.asList(productInfos));
		OrderedProductInfo addOnInfo = (OrderedProductInfo)slipManager
			.getAddOnProductInfo(serialNumber);
		if(addOnInfo != null) allInfos.add(addOnInfo);
		return allInfos.toArray(new OrderedProductInfo[allInfos.size()]);
	}

	private String[] getUnregisteredSerials()
	{
		List<String> serialsList = new ArrayList<String>();
		SerialNumber[] serials = slipManager.getUnregisteredSerialSet();
		for (int i = 0; i < serials.length; i++)
			serialsList.add(serials[i].getSerial());
		return serialsList.toArray(new String[serialsList.size()]);
	}

	private String bytesToString(byte[] bytes)
	{
		char[] chars = new char[bytes.length];
		for (int ii = 0; ii < bytes.length; ++ii)
			chars[ii] = (char)(bytes[ii] & 0xff);
		return TextCodec.decode(new String(chars));
	}

	private void writeVerifiedSlip(String content, String path)
		throws SanctException
	{
		try
		{
			SignedSlip slip = new SignedSlipFile(content);
			// A slip whose signature check fails is rejected with code 7013 and never written.
			if(!slip.verify())
				throw new SlipException(7013);
			slip.writeSlipToFile(new File(path));
		}
		catch(IOException e)
		{
			// Write failures surface as code 7002.
			throw new SlipException(7002);
		}
		catch(SanctException e)
		{
			throw e;
		}
	}

	/**
	 * Returns 0 when a slip was written or the response carried no slip content, and -1 when
	 * decoding, writing or re-importing failed; updated is set only after a successful write.
	 */
	private int updateSlip(LicenseVerificationResponse response,
		OrderedProductInfo info, UpdateFlag updated)
	{
		int ignoreErrorCode = 0;
		String extraFilePath = null;
		if(response != null && response.getSlip() != null && response.getSlip()
			.getFileContent() != null)
		{
			String newFilePath;
			// Falls back to the slip manager's import directory when the locator finds no license
			// directory.
			String licensePath = LicenseLocator.findLicenseDirectory(slipManager
				.getLockType(), 1);
			if(licensePath == null)
				licensePath = slipManager.getSlipImportDir().getPath();

			String slipFile = info.getCustomAttributeValue("slipFilePath");
			if(slipFile == null || slipFile.length() == 0)
				slipFile = PathUtil.ensureTrailingSeparator(licensePath) + response
					.getSlip().getFileName();
			String extension = PathUtil.getExtension(slipFile);
			String directory = PathUtil.getDirectoryPart(slipFile);
			if(PathUtil.equalsIgnoreCasePath(extension, ".txt") ||
				PathUtil.equalsIgnoreCasePath(extension, ".eml"))
			{
				// A text or mail file is replaced by the slip's own file name and
				// removed once the slip has been written.
				extraFilePath = slipFile;
				newFilePath = PathUtil.ensureTrailingSeparator(licensePath) + response
					.getSlip().getFileName();
			}
			else
			{
				// Other slips are overwritten in place; a bare name such as "a.slip" is placed
				// under the license directory.
				newFilePath = slipFile;
				if(directory.length() == 0)
				{
					licensePath = PathUtil.ensureTrailingSeparator(licensePath);
					newFilePath = licensePath + newFilePath;
				}
			}

			if(newFilePath != null && newFilePath.length() > 0)
			{
				try
				{
					String content = bytesToString(ByteUtil.convert(response.getSlip().
						getFileContent()));
					writeVerifiedSlip(content, newFilePath);
					if(debugCallback != null)
					{
						debugCallback.onLicenseUpdate(PathUtil.format(
							"[%s] DEBUG: A license for this product was recently updated.  Please note that new licenses are available through this update.",
							PathUtil.formatWithLong("%tc", PathUtil
							.currentTimeMillis())), false);
					}
					updated.setUpdated(true);
					// Drops the serial's old data and imports the new file so the slip manager
					// reflects what was just written.
					if(reimportSlips)
					{
						slipManager.removeSerial(response.getSerialNumber());
						slipManager.importSlip(new File(newFilePath), false, false);
					}
				}
				catch(Exception e)
				{
					// update unsuccessful -- nothing to do but move along
					if(debugCallback != null)
					{
						debugCallback.exceptionOccurred(PathUtil.format(
							"[%s] DEBUG: The license update procedure failed to download a license. Please attempt to download using the following serial number %s at %s",
							PathUtil.formatWithLong("%tc", PathUtil.currentTimeMillis()),
							response.getSerialNumber(), PathUtil.format(
							"https://reg.acme.example/srs6/activation.jsp?serialNumber=%s&key=%d", response
							.getSerialNumber(), sessionId)), e);
					}
					// We had some exception, indicate that the return value is an
					// error.
					ignoreErrorCode = -1;
				}
			}
			// A failed write keeps the old text or mail file, so no copy of the license is lost.
			if(extraFilePath != null && extraFilePath.length() > 0 &&
				ignoreErrorCode != -1)
			{
				// Only delete this if our new slip file had no errors writing.
				deleteFile(extraFilePath);
			}
		}
		return ignoreErrorCode;
	}

	/**
	 * Skips null or empty names and duplicates, so each slip path is kept once.
	 */
	private void addUnique(List<String> fileNames, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(!fileNames.contains(fileName))
				fileNames.add(fileName);
		}
	}

	/**
	 * Copies each entry into a new VerificationResult so the caller's list stays intact when the
	 * internal list is cleared on the next run.
	 */
	private void copyNotifications(List<ServiceNotification> notificationData)
	{
		if(notificationData == null)
			return;
		for (ServiceNotification notification : notifications)
		{
			VerificationResult result = (VerificationResult)notification;
			notificationData.add(new VerificationResult(result.getSeverity(), result
				.getMessage(), result.getCode(), result.getAction(), result
				.isRestartRequired()));
		}
	}

	/**
	 * Logs only when a debug callback exists: the call duration, then each response's serial,
	 * error code and description.
	 */
	private void logServiceResponses(LicenseVerificationResponse[] responses,
		long duration)
	{
		if(debugCallback != null)
		{
			debugCallback.debugMessage(PathUtil.format(
				"[%s] DEBUG: Call to verify license service has been made. Timer: %d millis.",
				PathUtil.formatWithLong("%tc", PathUtil
				.currentTimeMillis()), duration));
			for (LicenseVerificationResponse response : responses)
			{
				debugCallback.debugMessage(PathUtil.format(
					"[%s] DEBUG: Service Response For Serial %s:",
					PathUtil.formatWithLong("%tc", PathUtil
					.currentTimeMillis()), response.getSerialNumber()));
				debugCallback.debugMessage(PathUtil.format(
					"[%s] DEBUG: Service Response Error Code (0 - Succeeds): %d",
					PathUtil.formatWithLong("%tc",
					PathUtil.currentTimeMillis()), response.getErrorCode()));
				debugCallback.debugMessage(PathUtil.format(
					"[%s] DEBUG: Service Response Error Message: %s",
					PathUtil.formatWithLong(
					"%tc", PathUtil.currentTimeMillis()), response.getErrorDesc()));
			}
		}
	}

	private void processResponses(LicenseVerificationResponse[] responses)
	{
		int updateErrors = 0;
		int updateCount = 0;
		// The internal list is reset per batch, so only this batch's results are dispatched.
		LicenseWarnings.clearNotifications(notifications);
		for (LicenseVerificationResponse response : responses)
		{
			List<String> updatedSlips = new ArrayList<String>();
			OrderedProductInfo[] infos = getProductInfos(response.getSerialNumber());
			if(response.getErrorCode() != 0)
				updateErrors ++;
			int lastResult = 0;
			for (OrderedProductInfo info : infos)
			{
				String slipPath = info.getCustomAttributeValue("slipFilePath");
				// A slip path already written for this response is skipped unless the previous
				// update failed; with two infos sharing path P, a successful first write skips the
				// second, while a failed one retries it.
				if(updatedSlips.size() == 0 || updatedSlips.indexOf(slipPath) < 0 ||
					lastResult != 0)
				{
					UpdateFlag updateFlag = new UpdateFlag(false);
					lastResult = updateSlip(response, info, updateFlag);
					if(updateFlag.getUpdated())
						updateCount++;
				}
				addUnique(updatedSlips, slipPath);
				// A failed update schedules the info as offline and forces an upgrade check on the
				// next request.
				scheduleVerification(info, lastResult != 0);
				info.setForceUpgradeCheck(lastResult != 0);
			}
			addServerErrorAndCleanup(response, updatedSlips);
			ignoreResponse(response);
			updatedSlips.clear();
		}
		// Adds the "no updates" warning only when no slip was written and no response carried an
		// error code.
		if(updateCount == 0 && updateErrors == 0)
			addNoLicenseWarning();
		dispatchNotifications();
	}

	private void addNoLicenseWarning()
	{
		VerificationResult result = new VerificationResult(VerificationResult
			.Severity.WARNING,
			"There were no license updates found related to licenses on your system.", 0,
			VerificationResult.Action.NONE, true);
		notifications.add(result);
	}

	private void addServerErrorAndCleanup(LicenseVerificationResponse response,
		List<String> updatedSlips)
	{
		// Applies only to error responses without a slip whose code StatusCodes.isRecoverable
		// accepts; the slip files collected for that response are then deleted.
		if(response.getErrorCode() != 0 && response.getSlip() == null &&
			StatusCodes.isRecoverable(response.getErrorCode()))
		{
			VerificationResult result = new VerificationResult(VerificationResult
				.Severity.ERROR, response.getErrorDesc(), response.getErrorCode(),
				VerificationResult.Action.SHUTDOWN, true);
			notifications.add(result);
			// Remove the slips from consideration. The user should not be allowed
			// to continue to make use of them.
			for (String slipFile : updatedSlips)
			{
				if(fileExists(slipFile))
					deleteFile(slipFile);
			}
		}
	}

	private void deleteFile(String slipFile)
	{
		new File(slipFile).delete();
	}

	private boolean fileExists(String slipFile)
	{
		return new File(slipFile).exists();
	}

	private void ignoreResponse(LicenseVerificationResponse response)
	{
	}

	private void dispatchNotifications()
	{
		// Sorts results by severity and action pair; combinations outside the three pairs are left
		// out.
		List<VerificationResult> errorShutdowns = new ArrayList<VerificationResult>();
		List<VerificationResult> updateRestarts = new ArrayList<VerificationResult>();
		List<VerificationResult> warnings = new ArrayList<VerificationResult>();
		for (ServiceNotification notification : notifications)
		{
			VerificationResult result = (VerificationResult)notification;
			if(result.getSeverity() == VerificationResult.Severity.ERROR &&
				result.getAction() == VerificationResult.Action.SHUTDOWN)
				errorShutdowns.add(result);
			else if(result.getSeverity() == VerificationResult.Severity.UPDATE &&
				result.getAction() == VerificationResult.Action.RESTART)
				updateRestarts.add(result);
			else if(result.getSeverity() == VerificationResult.Severity.WARNING &&
				result.getAction() == VerificationResult.Action.NONE)
				warnings.add(result);
		}
		try
		{
			if(callback != null)
			{
				// An error-shutdown result takes precedence over warnings, and only the first of
				// its kind reaches the callback, so a dispatch makes at most one call.
				if(errorShutdowns.size() > 0)
				{
					VerificationResult entry = errorShutdowns.get(0);
					callback.onVerificationError(entry.getMessage(), entry.getCode(),
						entry.getAction() == VerificationResult.Action.SHUTDOWN);
				}
				else if(warnings.size() > 0)
				{
					VerificationResult entry = warnings.get(0);
					callback.onVerificationWarning(entry.getMessage(), entry.getCode());
				}
			}
		}
		finally
		{
			warnings.clear();
			updateRestarts.clear();
			errorShutdowns.clear();
		}
	}

	private void applySerialInfos(List<ServiceNotification> notificationData,
		SerialVerificationInfo[] serialInfos)
	{
	}

	/**
	 * Runs when the service could not be reached; nothing is reported without a callback.
	 */
	private void handleGracePeriod(ClientLicenseInfo[] infos)
	{
		String expirationString;
		long latestExpirationDate =  computeGracePeriodExpiry(infos);
		if(callback != null)
		{
			// A result of -1 means no non-primary license was found, so it lands here and only
			// logs a debug message.
			if(latestExpirationDate != 0 && latestExpirationDate <= System
				.currentTimeMillis())
			{
				if(latestExpirationDate != -1)
				{
					VerificationResult entry = new VerificationResult(
						VerificationResult.Severity.ERROR,
						"This license requires that this machine can access Acme licensing servers while using the product.  The offline grace period for this product has expired.",
						100, VerificationResult.Action.SHUTDOWN, true);
					notifications.add(entry);
					callback.onVerificationError(
						"This license requires that this machine can access Acme licensing servers while using the product.  The offline grace period for this product has expired.",
						100, true);
				}
				else
				{
					if(debugCallback != null)
					{
						debugCallback.debugMessage(PathUtil.format(
							"[%s] DEBUG: The connection to SRS failed.  This is a primary license, therefore this connection error is ignored.",
							PathUtil.formatWithLong("%tc", PathUtil
							.currentTimeMillis())));
					}
				}
			}
			else
			{
				// A future expiry produces a warning showing the date; the error case instead adds
				// a shutdown result with code 100.
				expirationString = PathUtil.formatLong("dd/mm/yyyy",
					latestExpirationDate);
				VerificationResult entry = new VerificationResult(VerificationResult
					.Severity.WARNING, PathUtil.format(
					"This license requires that this machine can access Acme licensing servers while using the product.  You have until %s to reconnect at which point the product will shutdown.",
					expirationString),
					100, VerificationResult.Action.NONE, true);
				notifications.add(entry);
				callback.onVerificationWarning(PathUtil.format(
					"This license requires that this machine can access Acme licensing servers while using the product.  You have until %s to reconnect at which point the product will shutdown.",
					expirationString),
					100);
			}
		}
	}

	/**
	 * Records an unreachable service in the caller's list with code 100 and no action; the
	 * exception itself is not used.
	 */
	private void addServerUnreachable(List<ServiceNotification> notificationData,
		Exception e)
	{
		if(notificationData == null)
			return;
		notificationData.add(new VerificationResult(VerificationResult.Severity.ERROR,
			"The Acme licensing servers could not be reached from this machine.  Additional serial number details can be found by going to: https://reg.acme.example/srs6/activation.jsp",
			100, VerificationResult.Action.NONE, true));
	}

	/**
	 * Returns the latest grace-period end over the product infos of non-primary licenses, using
	 * the next verification time where no grace period is set; with values 5000 and then 3000 the
	 * result stays 5000, and with no non-primary license it is -1.
	 */
	private long computeGracePeriodExpiry(ClientLicenseInfo[] infos)
	{
		long latestExpirationDate = -1;
		long expirationDate;
		for (ClientLicenseInfo info : infos)
		{
			// Store the latest date of available grace periods.
			if(!info.isPrimary())
			{
				OrderedProductInfo[] productInfos = getProductInfos(info
					.getSerialNumber());
				for (OrderedProductInfo pinfo : productInfos)
				{
					expirationDate = pinfo
						.getSubscriptionGracePeriodExpiratation();
					if(expirationDate == 0)
						expirationDate = pinfo.getNextVerificationTime();
					// Keep only the latest grace period.
					if(latestExpirationDate > expirationDate)
						expirationDate = latestExpirationDate;
					latestExpirationDate = expirationDate;
					// The expiry is read before this call, so a grace period it starts now is not
					// counted in this run's result.
					scheduleVerification(pinfo, true);
				}
			}
		}
		return latestExpirationDate;
	}

	private void scheduleVerification(OrderedProductInfo info, boolean offline)
	{
		long interval = info.getLicenseVerificationInterval();
		long nextTime = System.currentTimeMillis() + interval;

		if(offline)
		{
			// Make sure we still connect even if we're offline
			info.setNextVerificationTime(0);
			// A grace period starts only once, so repeated offline runs cannot push its end
			// further out.
			if(info.getSubscriptionGracePeriodExpiratation() == 0)
			{
				if(!info.isPrimarySubscriptionMachine())
				{
					// Set the grace period expiration time to now + the license verification interval.
					info.setSubscriptionGracePeriodExpiratation(nextTime);
				}
			}
		}
		else
		{
			// Set our next valid verification time.
			info.setNextVerificationTime(nextTime);
			// Primary subscription machines keep their grace-period value; the others have it
			// cleared once verification succeeds.
			if(!info.isPrimarySubscriptionMachine())
				info.setSubscriptionGracePeriodExpiratation(0);
		}
	}

	private void scheduleNextVerification(OrderedProductInfo info)
	{
		scheduleVerification(info, false);
	}

	/**
	 * Must run after slipManager is set; it also fills the product id text and digest that are
	 * sent with every verification request.
	 */
	private void initSession()
	{
		if(slipManager != null)
			sessionId = slipManager.getSessionId();
		productIdsText = PathUtil.describeProductIds();
		productIdsDigest = PathUtil.getLocalHostAddress(productIdsText);
	}

	public LicenseVerifier(List<Integer> productIds, SlipManager slipManager,
		ILicenseVerificationCallback callback,
		IDebugLicenseVerificationCallback debugCallback, boolean reimportSlips)
	{
		// Copies the caller's list, so later changes to it do not affect this verifier.
		this.productIds = new Vector<Integer>(productIds);
		this.slipManager = slipManager;
		this.callback = callback;
		this.debugCallback = debugCallback;
		this.reimportSlips = reimportSlips;
		this.notifications = new Vector<ServiceNotification>();
		this.sessionId = 0;
		initSession();
	}


	public LicenseVerifier(List<Integer> productIds, SlipManager slipManager,
		ILicenseVerificationCallback callback,
		IDebugLicenseVerificationCallback debugCallback)
	{
		this(productIds, slipManager, callback, debugCallback, false);
	}

	public LicenseVerifier(List<Integer> productIds, SlipManager slipManager,
		ILicenseVerificationCallback callback)
	{
		this(productIds, slipManager, callback, null);
	}

	/**
	 * For ids 3 and 7 this gives "ProductID=>3,ProductID=>7"; an empty list gives "".
	 */
	public String describeProductIds()
	{
		StringBuffer buffer = new StringBuffer();
		for (Integer productIdObj : productIds)
		{
			int productId = productIdObj.intValue();
			if(buffer.length() > 0)
				buffer.append(',');
			buffer.append("ProductID=>").append(productId);
		}
		return buffer.toString();
	}

	/**
	 * A slip manager is always needed; with retriever set, at least one product id is needed too.
	 */
	public boolean isUsable(boolean retriever)
	{
		boolean usable = slipManager != null;
		if (usable && retriever)
			usable = productIds != null && !productIds.isEmpty();
		return usable;
	}

	public boolean isUsable()
	{
		return isUsable(true);
	}

	public void verifyLicenses(OrderedProductInfo[] infos)
	{
		LicenseVerificationResponse[] responses = null;
		Exception serviceException = null;
		// Falls back to "en" when no language code is available.
		String language = LicenseWarnings.currentLanguage();
		if(language == null)
			language = "en";
		SimpleMachineInfo machineInfo = new SimpleMachineInfo(Integer.toString
			(sessionId), productIdsText, productIdsDigest);
		ClientLicenseInfo[] clientLicenseInfos = toClientLicenseInfos(infos);
		try
		{
			LicenseVerificationServices service =
				ServiceFactory.createService(
				"https://license.acme.example/srs6/serv/urn:verificationservices.wsdl",
				LicenseVerificationServices.class);
			if(service != null)
			{
				long timer = System.currentTimeMillis();
				responses = service.verifyLicense(machineInfo, clientLicenseInfos,
					language);
				long duration = System.currentTimeMillis() - timer;
				logServiceResponses(responses, duration);
			}
		}
		catch(Exception e)
		{
			serviceException = e;
		}
		try
		{
			if(serviceException != null)
				handleGracePeriod(clientLicenseInfos);
			else
				processResponses(responses);
			// Saves the product info changes made above; a SlipException from processing or synch
			// is caught here and ends the call without a report.
			slipManager.synch();
		}
		catch(SlipException e)
		{
		}
	}

	/**
	 * Builds one request entry per product info, in the same order.
	 */
	private ClientLicenseInfo[] toClientLicenseInfos(OrderedProductInfo[] infos)
	{
		List<ClientLicenseInfo> clientInfos = new ArrayList<ClientLicenseInfo>();
		for (OrderedProductInfo info : infos)
		{
			clientInfos.add(new ClientLicenseInfo(
				info.getSerialNo(),
				info.isPrimarySubscriptionMachine(),
				info.getContactId(),
				info.getRandomKey(),
				info.getSubscriptionExpirationDate(),
				info.getForceUpgradeCheck()));
		}
		return clientInfos.toArray(new ClientLicenseInfo[clientInfos.size()]);
	}

	private void clearMap(HashMap<String, OrderedProductInfo> infoMap)
	{
		if(infoMap == null || infoMap.size() == 0)
			return;
		infoMap.clear();
	}

	public void verifyProducts(List<ServiceNotification> notificationData,
		boolean replicate)
	{
		OrderedProductInfo[] productInfos = getAllProductInfos();
		if(productInfos == null || productInfos.length == 0)
			return;
		HashMap<String, OrderedProductInfo> productInfoMap =
			new HashMap<String, OrderedProductInfo>();
		boolean expirationWarningIssued = false;
		int processed = 0;
		long nextVerificationDate = 0;

		for (OrderedProductInfo info : productInfos)
		{
			// Skips null, non-subscription, enterprise, temporary and trial infos, infos whose
			// product and host product ids are both absent from productIds, and expired ones
			// unless replicate is set; && binds tighter than ||, so replicate only overrides the
			// expiry test.
			if(info == null || !info.isSubscription() || info.isEnterpriseInfo() ||
				info.isTemporary() || info.isTrial() || !(productIds.contains(new Integer
				(info.getProductId())) || productIds.contains(new Integer(info
				.getHostProductId()))) || info.getDaysLeft() <= 0 && !replicate)
				continue;
			processed ++;
			// Stops checking once one warning has gone out, so a call issues at most one expiry
			// warning.
			if(!expirationWarningIssued)
				expirationWarningIssued = LicenseWarnings
					.warnIfExpiring(info, callback);
			// An info is not due only when its next time lies in the future within one interval:
			// with a 7-day interval, 3 days ahead is skipped, but 10 days ahead, zero, a past time
			// or replicate mode all verify now.
			if(!replicate && info.getNextVerificationTime() != 0 && System
				.currentTimeMillis() < info.getNextVerificationTime() && info
				.getNextVerificationTime() <= System.currentTimeMillis() + info
				.getLicenseVerificationInterval())
			{
				// Remember the latest pending verification time for the debug message.
				if(nextVerificationDate < info.getNextVerificationTime())
					nextVerificationDate = info.getNextVerificationTime();
			}
			else
			{
				// Keeps the first due info per serial, so each serial is sent to the service once.
				if(!productInfoMap.containsKey(info.getSerialNo()))
					productInfoMap.put(info.getSerialNo(), info);
			}
		}

		if(debugCallback != null && processed == 0)
			debugCallback.noLicensesFor(productIds);
		if(productInfoMap.size() > 0)
		{
			Collection<OrderedProductInfo> infos = productInfoMap.values();
			verifyLicenses(infos.toArray(new OrderedProductInfo[0]));
		}
		else
		{
			if(debugCallback != null && nextVerificationDate > 0)
			{
				debugCallback.debugMessage(PathUtil.format(
					"[%s] DEBUG: No license verification call is necessary at this time.  Next verification call will be made on %s.",
					PathUtil.formatWithLong("%tc",
					PathUtil.currentTimeMillis()), PathUtil.formatDate
					(nextVerificationDate)));
			}
		}
		// Results are copied only after the service call, so the caller sees this run's
		// notifications.
		if(notificationData != null)
			copyNotifications(notificationData);
		clearMap(productInfoMap);
	}

	public void verify(List<ServiceNotification> notificationData)
	{
		verifyProducts(notificationData, false);
	}

	public void verifyNow()
	{
		verify(null);
	}

	public void setCallback(ILicenseVerificationCallback icallback)
	{
		callback = icallback;
	}

	public void verifySerials(List<ServiceNotification> notificationData)
	{
		verifySerials(notificationData, (String[])null);
	}

	/**
	 * A null serial array means every unregistered serial known to the slip manager; a failed call
	 * records an unreachable-server entry in the caller's list, otherwise the results go to
	 * applySerialInfos.
	 */
	public void verifySerials(List<ServiceNotification> notificationData,
		String[] serialNumbers)
	{
		SerialVerificationInfo[] serialInfos = null;
		Exception serviceException = null;
		if(serialNumbers == null)
			serialNumbers = getUnregisteredSerials();
		String language = LicenseWarnings.currentLanguage();
		if(language == null)
			language = "en";
		try
		{
			LicenseVerificationServices service =
				ServiceFactory.createService(
				"https://license.acme.example/srs6/serv/urn:verificationservices.wsdl",
				LicenseVerificationServices.class);
			if(service != null)
				serialInfos = service.verifySerial(serialNumbers, language);
		}
		catch(Exception e)
		{
			serviceException = e;
		}
		try
		{
			if(serviceException != null)
				addServerUnreachable(notificationData, serviceException);
			else
				applySerialInfos(notificationData, serialInfos);
			slipManager.synch();
		}
		catch(SlipException e)
		{
		}
	}
}
