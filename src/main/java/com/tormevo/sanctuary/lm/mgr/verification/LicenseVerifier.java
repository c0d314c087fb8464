/*
 * Checks the subscription licenses held by a slip manager against a remote verification service
 * and applies the results. A check starts in checkLicensesFor, which picks the matching
 * subscription products that are due. It then hands them to verifyLicenses, which sends one
 * ClientLicenseInfo per product together with this host's session id, name and address. If the
 * call throws, handleOfflineGrace moves non-primary products into an offline grace period and
 * warns or demands shutdown. Otherwise processResponses writes any signed slip the server
 * returned, reschedules each product and records notifications in a list shared by these steps,
 * which is later copied into the caller's list. verifySerials runs a separate serial check that
 * only records an error when the service cannot be reached.
 */
package com.tormevo.sanctuary.lm.mgr.verification;

import com.tormevo.sanctuary.c8.IDebugLicenseVerificationCallback;
import com.tormevo.sanctuary.c8.ILicenseVerificationCallback;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.lm.mgr.OrderedProductInfo;
import com.tormevo.sanctuary.lm.mgr.SignedSlip;
import com.tormevo.sanctuary.lm.mgr.SlipException;
import com.tormevo.sanctuary.lm.mgr.SlipManager;
import com.tormevo.sanctuary.lm.mgr.verification.VerificationRequest.NextStep;
import com.tormevo.sanctuary.lm.mgr.verification.VerificationRequest.Severity;
import com.tormevo.sanctuary.lm.util.LicenseLocator;
import com.tormevo.sanctuary.lm.util.PathUtil;
import com.tormevo.sanctuary.srs.v8.common.TextCodec;
import com.tormevo.sanctuary.srs.v8.server.services.data.ClientLicenseInfo;
import com.tormevo.sanctuary.srs.v8.server.services.data.SimpleMachineInfo;
import com.tormevo.sanctuary.srs.v8.server.services.licenseverification.LicenseVerificationResponse;
import com.tormevo.sanctuary.srs.v8.server.services.licenseverification.LicenseVerificationServices;
import com.tormevo.sanctuary.srs.v8.server.services.licenseverification.SerialVerificationInfo;
import com.tormevo.sanctuary.util.EncodingUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import webservice.client.ServiceFactory;

public class LicenseVerifier{

  /**
   * Mutable holder passed into applySlipUpdate so it can report that a slip was written, apart
   * from its int result, which only tells success or failure.
   */
  public class UpdateFlag{
    private boolean updated;
    public UpdateFlag(boolean updated)
    {
      this.updated = updated;
    }
    public boolean isUpdated()
    {
      return updated;
    }
    public void setUpdated(boolean updated)
    {
      this.updated = updated;
    }
  }

  /**
   * Held as a private Vector copy of the list given to the constructor, so later changes to the
   * caller's list do not alter which products are checked.
   */
  private List<Integer> productIds;
  private SlipManager slipManager;
  private ILicenseVerificationCallback callback;
  private IDebugLicenseVerificationCallback debugCallback;

  /**
   * When true, a freshly written slip replaces the serial in the slip manager at once by removing
   * the serial and importing the new file.
   */
  private boolean autoReplaceSlips;

  /**
   * Shared by processResponses, handleOfflineGrace and notifyCallbacks; every entry added in this
   * class is a VerificationRequest, which copyNotifications and notifyCallbacks rely on when they
   * cast the list.
   */
  private List<ServiceNotification> notifications;

  /**
   * Read from the slip manager in initSession and sent to the service as the machine id; it also
   * appears in the debug text when a download fails.
   */
  private int sessionId;
  private String hostName;
  private String hostId;

  /**
   * Joins the slip manager's product set and add-on set into one array; a null add-on set just
   * leaves the products alone.
   */
  private OrderedProductInfo[] getAllProductInfos()
  {
    OrderedProductInfo[] productInfos = (OrderedProductInfo[])slipManager.getProductInfoSet();
    ArrayList<OrderedProductInfo> aggregate = new ArrayList(Arrays.asList(productInfos));
    OrderedProductInfo[] addons = (OrderedProductInfo[])slipManager.getAddOnInfoSet();
    if(addons != null)
    {
      aggregate.addAll(Arrays.asList(addons));
    }
    return aggregate.toArray(new OrderedProductInfo[aggregate.size()]);
  }

  /**
   * Same as getAllProductInfos but limited to one serial, so one serial can yield several
   * products, including add-ons.
   */
  private OrderedProductInfo[] getProductInfosForSerial(String serial)
  {
    OrderedProductInfo[] productInfos = (OrderedProductInfo[])slipManager.getProductInfoSet(serial);
    ArrayList<OrderedProductInfo> aggregate = new ArrayList(Arrays.asList(productInfos));
    OrderedProductInfo[] addons = (OrderedProductInfo[])slipManager.getAddOnProductInfoSet(serial);
    if(addons != null)
    {
      aggregate.addAll(Arrays.asList(addons));
    }
    return aggregate.toArray(new OrderedProductInfo[aggregate.size()]);
  }

  /**
   * A null or empty serial list means every known product, not none.
   */
  private OrderedProductInfo[] getProductInfosForSerials(List<String> serials)
  {
    if(serials == null || serials.size() == 0)
    {
      return getAllProductInfos();
    }
    ArrayList productInfos = new ArrayList();
    for(String serial : serials)
    {
      productInfos.addAll(Arrays.asList(getProductInfosForSerial(serial)));
    }
    return (OrderedProductInfo[])productInfos.toArray(new OrderedProductInfo[productInfos.size()]);
  }

  /**
   * Collects the serial strings of the slip manager's unregistered serials, in the order that set
   * returns them.
   */
  private String[] getUnregisteredSerials()
  {
    ArrayList serials = new ArrayList();
    for(SerialNumber sn : slipManager.getUnregisteredSerialSet())
    {
      serials.add(sn.getSerial());
    }
    return (String[])serials.toArray(new String[serials.size()]);
  }

  /**
   * Widens each byte to a char holding its unsigned value, so byte -1 becomes char 255 and no
   * platform charset is involved, before TextCodec decodes the text.
   */
  private String bytesToString(byte[] data)
  {
    //widen every byte to a char of the same value before converting
    char[] chars = new char[data.length];
    for(int i = 0; i < data.length ; i++)
    {
      chars[i] = (char)(data[i] & 0xFF);
    }
    return TextCodec.decode(new String(chars));
  }

  /**
   * Keeps only the last path segment of the server-supplied name, checking both '/' and '\\', so
   * "a/b\\c.slp" becomes "c.slp"; the slip always lands directly inside slipRepo.
   */
  private String repoSlipPath(String slipRepo, String fileName)
  {
    String name = fileName;
    if(name != null)
    {
      name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
      // File.getName strips any separator the platform still treats as one, after the manual split
      // above.
      name = new File(name).getName();
    }
    return PathUtil.ensureTrailingSeparator(slipRepo) + name;
  }

  /**
   * Parses the slip text and checks its signature before writing; a failed check throws code 7013
   * and nothing is written, while an I/O failure while writing becomes code 7002.
   */
  private void writeVerifiedSlip(String slipContent, String slipFilePath) throws SanctException{
    try{
      SignedSlip slip = new SignedSlip(slipContent);
      if(!slip.verify())
      {
        throw new SlipException(7013);
      }
      slip.writeSlipToFile(new File(slipFilePath));
    }catch(IOException e){
      throw new SlipException(7002);
    }catch(SanctException e){
      throw e;
    }
  }

  /**
   * Returns 0 when the response carries no slip content or the slip was written, and -1 when
   * writing or importing failed; updateFlag is set only after a successful write.
   */
  private int applySlipUpdate(LicenseVerificationResponse lvr, OrderedProductInfo prodInfo, UpdateFlag updateFlag)
  {
    boolean updateWarningShown = false;
    boolean updateSucceeded = true;
    String oldSlipPath = null;
    if(lvr != null && lvr.getSlip() != null && lvr.getSlip().getFileContent() != null)
    {
      // Prefers the license directory found for the manager's lock type and falls back to the slip
      // import directory when none is found.
      String slipRepo = LicenseLocator.findLicenseDirectory(slipManager.getLockType(), 1);
      if(slipRepo == null){ slipRepo = slipManager.getSlipImportDir().getPath(); }

      // The product's stored path wins; only products without one get a path built from the
      // server's file name.
      String slipFilePath = prodInfo.getCustomAttributeValue("slipFilePath");
      if(slipFilePath == null || slipFilePath.length() == 0)
      {
        //No slipFilePath defined yet, so we create one.
        slipFilePath = repoSlipPath(slipRepo, lvr.getSlip().getFileName());
      }
      String slipFileExt = PathUtil.getExtension(slipFilePath);
      String slipFileDir = PathUtil.getDirectoryPart(slipFilePath);
      // A stored .txt or .eml path is not overwritten: the update goes to the repository under the
      // server's name, and the old file is deleted afterwards, for example "C:\\lic\\a.txt" is
      // replaced by slipRepo plus the new name.
      if(PathUtil.equalsIgnoreCasePath(slipFileExt, ".txt") || PathUtil.equalsIgnoreCasePath(slipFileExt, ".eml"))
      {
        //remember the old slip file so it can be deleted once the update is written.
        oldSlipPath = slipFilePath;
        slipFilePath = repoSlipPath(slipRepo, lvr.getSlip().getFileName());
      }
      else if (slipFileDir.length() == 0)
      {
        //This is a known slip, but for a path we do not know about.
        //For safety reasons, we will put the license update to our know path (SlipRepo)
        slipFilePath = PathUtil.ensureTrailingSeparator(slipRepo) + slipFilePath;
      }
      // Checked because the branches above may leave a path that is still empty, in which case
      // nothing is written.
      if(slipFilePath != null && slipFilePath.length() > 0)
      {
        try
        {
          // Order matters: the slip is verified and written before any debug note, flag or import,
          // so a failure at any of these steps is caught below and leaves updateFlag as it stood.
          writeVerifiedSlip(bytesToString(EncodingUtil.decode(lvr.getSlip().getFileContent())), slipFilePath);
          if(this.debugCallback != null)
          {
            debugCallback.onLicenseUpdate(PathUtil.format("[%s] DEBUG: A license for this product was recently updated.  Please note that new licenses are available through this update.", new Object[]{ PathUtil.formatWithLong("%tc",PathUtil.currentTimeMillis()) }), false);
          }
          updateFlag.setUpdated(true);
          if(autoReplaceSlips)
          {
            // The old serial is dropped before the new file is imported, so the manager does not
            // hold both; importing from slipFilePath reads back the file just written.
            slipManager.removeSerial(lvr.getSerialNumber());
            slipManager.importSlip(new File(slipFilePath), false, false);
          }
        }
        catch(Exception e)
        {
          if(this.debugCallback != null)
          {
            String errorMessage = PathUtil.format("[%s] DEBUG: The license update procedure failed to download a license. Please attempt to download using the following serial number %s at %s",
                                                       PathUtil.formatWithLong("%tc",PathUtil.currentTimeMillis()),
                                                       lvr.getSerialNumber(),
                                                       PathUtil.format("https://reg.acme.example/srs6/activation.jsp?serialNumber=%s&key=%d", lvr.getSerialNumber(), sessionId)
                                                       );
            debugCallback.exceptionOccurred(errorMessage, e);
          }
          updateSucceeded = false;
          updateWarningShown = true;
        }
      }
      // The old .txt or .eml slip is deleted only when the new one was written and imported
      // without error, so a failed update keeps the previous license on disk.
      if(oldSlipPath != null && oldSlipPath.length() > 0 && !updateWarningShown)
      {
        deleteFile(oldSlipPath);
      }
      // Recomputed from the warning flag, so the result reflects only a caught exception while
      // writing or importing.
      updateSucceeded = !updateWarningShown;
    }
    return updateSucceeded ? 0 : -1;
  }

  /**
   * Ignores null or empty paths and duplicates, keeping the list usable as a set of distinct
   * files.
   */
  private void addIfAbsent(List<String> paths, String testPath)
  {
    if(testPath == null || testPath.length() == 0) return;
    if(paths.contains(testPath)) return;
    paths.add(testPath);
  }

  /**
   * Appends a fresh VerificationRequest for each stored notification, so the caller's list does
   * not share objects with this verifier's list.
   */
  private void copyNotifications(List<ServiceNotification> notificationsTarget)
  {
    if(notificationsTarget == null) return;
    for(VerificationRequest localNotification : (List<VerificationRequest>)(List)this.notifications)
    {
      notificationsTarget.add(new VerificationRequest(localNotification.getSeverity(), localNotification.getTitle(), localNotification.getCode(), localNotification.getNextStep(), localNotification.isSilent()));
    }
  }

  /**
   * Writes nothing unless a debug callback is set; each response produces three lines giving its
   * serial, error code (0 meaning success) and error text.
   */
  private void logVerificationResponses(LicenseVerificationResponse[] responses, long timeToComplete)
  {
    if(this.debugCallback != null)
    {
      debugCallback.debugMessage(PathUtil.format("[%s] DEBUG: Call to verify license service has been made. Timer: %d millis.", PathUtil.formatWithLong("%tc", PathUtil.currentTimeMillis()), timeToComplete));
      for(LicenseVerificationResponse resp : responses)
      {
        debugCallback.debugMessage(PathUtil.format("[%s] DEBUG: Service Response For Serial %s:", PathUtil.formatWithLong("%tc", PathUtil.currentTimeMillis()), resp.getSerialNumber()));
        debugCallback.debugMessage(PathUtil.format("[%s] DEBUG: Service Response Error Code (0 - Succeeds): %d", PathUtil.formatWithLong("%tc", PathUtil.currentTimeMillis()), new Integer(resp.getErrorCode()) ) );
        debugCallback.debugMessage(PathUtil.format("[%s] DEBUG: Service Response Error Message: %s", PathUtil.formatWithLong("%tc", PathUtil.currentTimeMillis()), resp.getErrorDesc() ) );
      }
    }
  }

  /**
   * Returns how many slips were written across all responses; notifications from earlier runs are
   * handed to LicenseWarnings.clearNotifications before any new ones are added.
   */
  private int processResponses(LicenseVerificationResponse[] responses)
  {
    //This is for us to report back if we find no errors, but there was a update. We need
    //to ensure we inform the user that there were no updates found.
    int errorFound = 0;
    int licenceUpdates = 0;
    String finalDest = LicenseLocator.findLicenseDirectory(slipManager.getLockType(), 1);
    if(finalDest == null){ finalDest = slipManager.getSlipImportDir().getPath(); }
    LicenseWarnings.clearNotifications(this.notifications);

    for(LicenseVerificationResponse lvr : responses)
    {
      // Collects the distinct slip paths touched for this response, so a file shared by several
      // products is written once and can be deleted by handleFailedResponse.
      ArrayList<String> changedFiles = new ArrayList<String>();
      //get ProductInfo(s) for this license.
      OrderedProductInfo[] tempProductInfos = getProductInfosForSerial(lvr.getSerialNumber());
      //check for license issues
      if(lvr.getErrorCode() != 0)
      {
        errorFound++;
      }
      //we need to apply a slip update if there is one available
      int slipUpdateResult = 0;
      // slipUpdateResult carries over from one product to the next within a response, which lets a
      // failed write be retried for the following product even when it shares the same path.
      for(OrderedProductInfo op : tempProductInfos)
      {
        String slipFilePath = op.getCustomAttributeValue("slipFilePath");
        // A response without a slip names no file, so a product kept without one has no path.
        if((slipFilePath == null || slipFilePath.length() == 0) && lvr.getSlip() != null)
        {
          //No slipFilePath defined yet, so we create one.
          slipFilePath = repoSlipPath(finalDest, lvr.getSlip().getFileName());
        }
        //only update a file once, unless the previous update attempt failed.
        if(changedFiles.size() == 0 || changedFiles.indexOf(slipFilePath) < 0 || slipUpdateResult != 0)
        {
          // A new flag per attempt, so licenceUpdates counts each successful write once.
          UpdateFlag updateFlag = new UpdateFlag(false);
          slipUpdateResult = applySlipUpdate(lvr, op, updateFlag);
          if(updateFlag.isUpdated()){ licenceUpdates++; }
        }
        // The path is recorded even when no write happened, so later products with the same path
        // skip the write while the last result was 0.
        addIfAbsent(changedFiles, slipFilePath);
        // A failed update moves the product into the offline state, with next time 0 and possibly
        // a grace period; a success schedules the next check one interval ahead.
        updateVerificationSchedule(op, slipUpdateResult != 0);
        // A failed update asks the server for an upgrade check on the next call through
        // toClientLicenseInfos.
        op.setForceUpgradeCheck((slipUpdateResult != 0));
      }

      //now we handle errors that come without a slip update
      handleFailedResponse(lvr, changedFiles);
      // Returns immediately and has no effect on the result.
      ignoreResponse(lvr);
      changedFiles.clear();
    }
    // Example: two responses with error code 0 and no slip give 0 updates and 0 errors, so a
    // silent "no updates" warning is added before the callback is told.
    if(licenceUpdates == 0 && errorFound == 0)
    {
      addNoUpdatesWarning();
    }
    notifyCallbacks();
    return licenceUpdates;
  }

  /**
   * Severity WARNING with NextStep NONE is exactly the pair notifyCallbacks reports as a warning.
   */
  private void addNoUpdatesWarning()
  {
    VerificationRequest req = new VerificationRequest(Severity.WARNING,
      "There were no license updates found related to licenses on your system.",
      0, NextStep.NONE, true);
    this.notifications.add(req);
  }

  /**
   * Acts only on a non-zero error code with no slip that ReturnCodes marks as special; it adds a
   * shutdown error and deletes every existing file among the paths gathered for this response.
   */
  private void handleFailedResponse(LicenseVerificationResponse lvr, List<String> changedFiles)
  {
    if(lvr.getErrorCode() != 0 && lvr.getSlip() == null && ReturnCodes.isSpecialCode(lvr.getErrorCode()))
    {
      VerificationRequest req = new VerificationRequest(Severity.ERROR, lvr.getErrorDesc(), lvr.getErrorCode(), NextStep.SHUTDOWN, true);
      this.notifications.add(req);
      for(String fileName : changedFiles)
      {
        if(fileExists(fileName))
        {
          deleteFile(fileName);
        }
      }
    }
  }

  /**
   * The boolean result of File.delete is not checked, so a file that cannot be removed is left in
   * place without notice.
   */
  private void deleteFile(String oldSlipPath)
  {
    File myFile = new File(oldSlipPath);
    myFile.delete();
  }

  private boolean fileExists(String fileName)
  {
    File myFile = new File(fileName);
    return myFile.exists();
  }

  private void ignoreResponse(LicenseVerificationResponse lvr)
  {
    return; //for now we don't check for ignored serial codes.
  }

  /**
   * Sorts the stored notifications by severity and next step, then reports to the callback only
   * the first error with shutdown, or when there is none, the first warning with no next step.
   */
  private void notifyCallbacks()
  {
    ArrayList<VerificationRequest> shutDown = new ArrayList<VerificationRequest>();
    ArrayList<VerificationRequest> restart = new ArrayList<VerificationRequest>();
    ArrayList<VerificationRequest> warning = new ArrayList<VerificationRequest>();
    try
    {
      for(VerificationRequest v : (List<VerificationRequest>)(List)notifications)
      {
        // Entries with other pairs, such as an ERROR with NextStep NONE, match no branch and are
        // never reported here.
        if(v.getSeverity() == Severity.ERROR && v.getNextStep() == NextStep.SHUTDOWN)
        {
          shutDown.add(v);
        }
        else if (v.getSeverity() == Severity.UPDATE && v.getNextStep() == NextStep.RESTART)
        {
          restart.add(v);
        }
        else if (v.getSeverity() == Severity.WARNING && v.getNextStep() == NextStep.NONE)
        {
          warning.add(v);
        }
      }

      if(callback != null)
      {
        if(shutDown.size() > 0)
        {
          VerificationRequest vr = shutDown.get(0);
          // vr came from the shutdown list, so the last argument is always true.
          callback.onVerificationError(vr.getTitle(), vr.getCode(), (vr.getNextStep()==NextStep.SHUTDOWN)? true : false);
        }
        else if(warning.size() > 0)
        {
          VerificationRequest vr = warning.get(0);
          callback.onVerificationWarning(vr.getTitle(), vr.getCode());
        }
      }
    }
    finally
    {
      warning.clear();
      restart.clear();
      shutDown.clear();
    }
  }

  private void handleSerialInfos(List<ServiceNotification> notificationsTarget, SerialVerificationInfo[] serialInfos)
  {
    //serial verification results are currently not evaluated.
  }

  /**
   * Called when the service call throws; a deadline of 0 or in the future gives a warning with
   * that date, -1 means only primary licenses were sent, and a past deadline gives a shutdown
   * error.
   */
  private void handleOfflineGrace(ClientLicenseInfo[] infos)
  {
    // Computed before the callback check, so products are moved into the offline state even when
    // no callback is set.
    long graceDeadline = computeGraceDeadline(infos);
    LicenseWarnings.clearNotifications(this.notifications);
    if(callback != null)
    {
      if(graceDeadline == 0L || graceDeadline > System.currentTimeMillis())
      {
        // With a deadline of 0 the date printed is whatever PathUtil.formatDate makes of 0.
        String graceDeadlineStr = PathUtil.formatDate("dd/MM/yyyy", graceDeadline);
        VerificationRequest vr = new VerificationRequest(Severity.WARNING,
          PathUtil.format("This license requires that this machine can access Acme licensing servers while using the product.  You have until %s to reconnect at which point the product will shutdown.", new Object[]{ graceDeadlineStr }),
          100, NextStep.NONE, true);
        this.notifications.add(vr);
        callback.onVerificationWarning(PathUtil.format("This license requires that this machine can access Acme licensing servers while using the product.  You have until %s to reconnect at which point the product will shutdown.", new Object[]{ graceDeadlineStr }), 100);
      }
      else if(graceDeadline == -1L)
      {
        if(this.debugCallback != null)
        {
          debugCallback.debugMessage(PathUtil.format("[%s] DEBUG: The connection to SRS failed.  This is a primary license, therefore this connection error is ignored.", new Object[]{ PathUtil.formatWithLong("%tc",PathUtil.currentTimeMillis()) }));
        }
      }
      else
      {
        // Reached only for a deadline that has already passed and is neither 0 nor -1.
        VerificationRequest vr = new VerificationRequest(Severity.ERROR,
                                   "This license requires that this machine can access Acme licensing servers while using the product.  The offline grace period for this product has expired.",
                                   100, NextStep.SHUTDOWN, true);
        this.notifications.add(vr);
        callback.onVerificationError("This license requires that this machine can access Acme licensing servers while using the product.  The offline grace period for this product has expired.", 100, true);
      }
    }
  }

  /**
   * Adds its error only to the caller's list, not to this verifier's notifications, and does
   * nothing when that list is null.
   */
  private void addUnreachableError(List<ServiceNotification> notificationsTarget, Exception e)
  {
    if(notificationsTarget == null) return;
    VerificationRequest vr = new VerificationRequest(Severity.ERROR,
        "The Acme licensing servers could not be reached from this machine.  Additional serial number details can be found by going to: https://reg.acme.example/srs6/activation.jsp",
        100, NextStep.NONE, true);
    notificationsTarget.add(vr);
    return;
  }

  /**
   * Returns -1 when every license is primary, otherwise the latest grace deadline over all
   * non-primary products.
   */
  private long computeGraceDeadline(ClientLicenseInfo[] infos)
  {
    // The running maximum; example deadlines 500 then 300 give 500 after the first product, and
    // 300 is raised to 500 at the second.
    long largestGrace = -1;
    long graceDeadline = -1;

    for(ClientLicenseInfo i : infos)
    {
      if(i.isPrimary()) continue;
      OrderedProductInfo[] deps = getProductInfosForSerial(i.getSerialNumber());
      for(OrderedProductInfo dep : deps)
      {
        // Each non-primary product is moved into the offline state first, which starts its grace
        // period if it has none yet, so the deadline read below is the one now in force.
        updateVerificationSchedule(dep, true);
        graceDeadline = dep.getSubscriptionGracePeriodExpiratation();
        // A product with no grace deadline falls back to its next verification time, which the
        // transition above has just set to 0.
        if(graceDeadline == 0)
        {
          graceDeadline = dep.getNextVerificationTime();
        }
        if(largestGrace > graceDeadline)
        {
          graceDeadline = largestGrace;
        }
        largestGrace = graceDeadline;
      }
    }
    return graceDeadline;
  }

  /**
   * Offline: the next time is set to 0, so checkLicensesFor treats the product as due, and a
   * non-primary machine without a grace deadline gets one at now plus interval; online: the next
   * time becomes now plus interval and a non-primary machine's deadline is cleared.
   */
  private void updateVerificationSchedule(OrderedProductInfo prodInfo, boolean isOfflineTransition)
  {
    long licenseVerificationInterval = prodInfo.getLicenseVerificationInterval();
    long nextTime = System.currentTimeMillis() + licenseVerificationInterval;

    if(isOfflineTransition)
    {
      prodInfo.setNextVerificationTime(0);
      // Starting the grace period only when none is set keeps repeated offline passes from pushing
      // the deadline further out.
      if(prodInfo.getSubscriptionGracePeriodExpiratation() == 0 && !prodInfo.isPrimarySubscriptionMachine())
      {
        prodInfo.setSubscriptionGracePeriodExpiratation(nextTime);
      }
    }
    else
    {
      prodInfo.setNextVerificationTime(nextTime);
      if(!prodInfo.isPrimarySubscriptionMachine())
      {
        prodInfo.setSubscriptionGracePeriodExpiratation(0L);
      }
    }
  }

  /**
   * Online scheduling for one product, with the same effect as a successful response in
   * processResponses.
   */
  private void scheduleNextVerification(OrderedProductInfo prodInfo)
  {
    updateVerificationSchedule(prodInfo, false);
  }

  /**
   * The session id is kept at 0 when there is no slip manager; host name and address are looked up
   * on every construction.
   */
  private void initSession()
  {
    if(this.slipManager != null)
    {
      this.sessionId = slipManager.getSessionId();
    }
    this.hostName = PathUtil.getLocalHostName();
    this.hostId = PathUtil.getLocalHostAddress(this.hostName);
  }

  public LicenseVerifier(List<Integer> productIds, SlipManager slipManager, ILicenseVerificationCallback callback,
                         IDebugLicenseVerificationCallback debugCallback, boolean autoReplaceSlips)
  {
    this.productIds = new Vector(productIds);
    this.slipManager = slipManager;
    this.callback = callback;
    this.debugCallback = debugCallback;
    this.autoReplaceSlips = autoReplaceSlips;

    this.notifications = new Vector();
    this.sessionId = 0;
    // Runs after every field is set, since it reads slipManager.
    initSession();
  }

  public LicenseVerifier(List<Integer> productIds, SlipManager slipManager, ILicenseVerificationCallback callback,
                         IDebugLicenseVerificationCallback debugCallback)
  {
    this(productIds, slipManager, callback, debugCallback, false);
  }

  public LicenseVerifier(List<Integer> productIds, SlipManager slipManager, ILicenseVerificationCallback licenseCallback)
  {
    this(productIds, slipManager, licenseCallback, null);
  }

  /**
   * Example: product ids 3 and 7 give "ProductID=>3,ProductID=>7"; an empty list gives an empty
   * string.
   */
  public String describeProductIds()
  {
    StringBuffer idList = new StringBuffer();
    for(int pid : productIds)
    {
      if(idList.length() > 0)
      {
        idList.append(',');
      }
      idList.append("ProductID=>").append(pid);
    }
    return idList.toString();
  }

  /**
   * Ready means a slip manager is present and, when checkProductIds is true, at least one product
   * id is configured.
   */
  public boolean checkReady(boolean checkProductIds)
  {
    boolean result = true;
    result = slipManager != null;
    if(result && checkProductIds)
    {
      result = (this.productIds != null && !this.productIds.isEmpty());
    }
    return result;
  }

  public boolean isReady()
  {
    return checkReady(true);
  }

  /**
   * Returns the number of slips written, which stays 0 when the service call fails and the offline
   * path runs instead.
   */
  public int verifyLicenses(OrderedProductInfo[] productInfos)
  {
    int licenseUpdates = 0;
    Exception failure = null;
    LicenseVerificationResponse[] responses = null;
    // Falls back to "en" when LicenseWarnings reports no language.
    String language = LicenseWarnings.currentLanguage();
    if(language == null) language = "en";

    SimpleMachineInfo minfo = new SimpleMachineInfo(Integer.toString(sessionId), hostName, hostId);
    ClientLicenseInfo[] clientInfos = toClientLicenseInfos(productInfos);
    try
    {
      LicenseVerificationServices service = ServiceFactory.create("https://license.acme.example/srs6/serv/urn:verificationservices.wsdl", LicenseVerificationServices.class);
      if(service != null)
      {
        //call server side here to retrieve licensing info for this sessioned host and his/her serials
        long timer = System.currentTimeMillis();
        // The elapsed time is measured around this call alone and is shown only in debug output.
        responses = service.verifyLicense(minfo, clientInfos, language);
        timer = System.currentTimeMillis() - timer;
        logVerificationResponses(responses, timer);
      }
    }
    catch(Exception e)
    {
      failure = e;
    }
    try
    {
      if(failure != null)
      {
        handleOfflineGrace(clientInfos);
      }
      else
      {
        licenseUpdates = processResponses(responses);
      }
      // The manager is synchronised after both the online and offline paths, since both change
      // product schedules; a SlipException here is discarded and the count is returned anyway.
      slipManager.synch();
    }
    catch(SlipException e){}
    return licenseUpdates;
  }

  /**
   * One client record per product in the given order, carrying serial, primary flag, contact,
   * random key, expiration and the force-upgrade flag set after a failed update.
   */
  private ClientLicenseInfo[] toClientLicenseInfos(OrderedProductInfo[] productInfos)
  {
    ArrayList<ClientLicenseInfo> clientInfos = new ArrayList();
    for(OrderedProductInfo prodInfo : productInfos)
    {
      ClientLicenseInfo clientInfo = new ClientLicenseInfo(
                                       prodInfo.getSerialNo(),
                                       prodInfo.isPrimarySubscriptionMachine(),
                                       prodInfo.getContactId(),
                                       prodInfo.getRandomKey(),
                                       prodInfo.getSubscriptionExpirationDate(),
                                       prodInfo.getForceUpgradeCheck());
      clientInfos.add(clientInfo);
    }
    return clientInfos.toArray(new ClientLicenseInfo[clientInfos.size()]);
  }

  /**
   * Empties the map when it has entries; null or empty maps are left as they are.
   */
  private void clearPending(HashMap<String, OrderedProductInfo> pendingModifications)
  {
    if(pendingModifications == null || pendingModifications.size() == 0)
    {
      return;
    }
    pendingModifications.clear();
  }

  /**
   * Returns the number of slips written; returns 0 at once when the serials match no products.
   */
  public int checkLicensesFor(List<ServiceNotification> notificationsTarget, boolean hardVerification, List<String> serials)
  {
    int updateCount = 0;
    // A null or empty serial list means all products and add-ons known to the slip manager.
    OrderedProductInfo[] productInfos = getProductInfosForSerials(serials);
    if(productInfos == null || productInfos.length == 0)
    {
      return updateCount;
    }
    HashMap<String,OrderedProductInfo> modifiedLicenses = new HashMap();

    boolean verifyAll = false;
    int licenseCount = 0;//this is to check if this product was licensed or not.
    long earliestVerification = 0L;
    for(OrderedProductInfo prodInfo : productInfos)
    {
      // A product qualifies when it is a subscription that is not enterprise, temporary or trial,
      // its own or host product id is configured, and it has days left unless hardVerification is
      // set.
      if(prodInfo != null && prodInfo.isSubscription() && !prodInfo.isEnterpriseInfo() && !prodInfo.isTemporary() && !prodInfo.isTrial()
      && (productIds.contains(new Integer(prodInfo.getProductId())) || productIds.contains(new Integer(prodInfo.getHostProductId()))) && (prodInfo.getDaysLeft() > 0 || hardVerification))
      {
        licenseCount++;
        // Once one product's expiry warning has returned true, no further products are checked for
        // an expiry warning in this call.
        if(!verifyAll)
        {
          verifyAll = LicenseWarnings.warnIfExpiring(prodInfo, callback);
        }

        //This is our proposed license throttling mechanism. We do not throttle if hardVerification is triggered
        //(i.e. checkLicensesOptionally(..., true) is called).
        if((hardVerification || prodInfo.getNextVerificationTime() == 0) || (System.currentTimeMillis() >= prodInfo.getNextVerificationTime()) || (prodInfo.getNextVerificationTime() > System.currentTimeMillis() + prodInfo.getLicenseVerificationInterval()))
        {
          // Products are sent once per serial, and the first qualifying product for a serial is
          // the one kept.
          if(!modifiedLicenses.containsKey(prodInfo.getSerialNo()))
          {
            modifiedLicenses.put(prodInfo.getSerialNo(), prodInfo);
          }
        }
        else
        {
          // Keeps the largest next-verification time among the products not yet due; example times
          // 100 and 250 leave 250.
          if(earliestVerification < prodInfo.getNextVerificationTime())
          {
            earliestVerification = prodInfo.getNextVerificationTime();
          }
        }
      }
    }
    // Reported only through the debug callback, when no product passed the filter.
    if(this.debugCallback != null)
    {
      if(licenseCount == 0)
      {
        debugCallback.noLicensesFor(productIds);
      }
    }
    // The service is called only when at least one product is due; otherwise notifications left by
    // the previous verification are still what gets copied below.
    if(modifiedLicenses.size() > 0)
    {
      Collection infoPool = modifiedLicenses.values();
      updateCount = verifyLicenses((OrderedProductInfo[])infoPool.toArray(new OrderedProductInfo[infoPool.size()]));
    }
    else if(this.debugCallback != null)
    {
      if(earliestVerification > 0)
      {
        debugCallback.debugMessage(PathUtil.format("[%s] DEBUG: No license verification call is necessary at this time.  Next verification call will be made on %s.",
          PathUtil.formatWithLong("%tc", PathUtil.currentTimeMillis()), PathUtil.formatDate(earliestVerification)));
      }
    }
    //now we process the servicing notifications
    if(notificationsTarget != null)
    {
      copyNotifications(notificationsTarget);
    }

    // Clears the map, whose product objects were already updated in place during verification.
    clearPending(modifiedLicenses);
    return updateCount;
  }

  /**
   * Checks every known product rather than a chosen set of serials.
   */
  public int checkLicensesOptionally(List<ServiceNotification> notificationsTarget, boolean hardVerification)
  {
    return checkLicensesFor(notificationsTarget, hardVerification, null);
  }

  /**
   * Throttled check: only products whose verification time is due are sent.
   */
  public int checkLicenses(List<ServiceNotification> notificationsTarget)
  {
    return checkLicensesOptionally(notificationsTarget, false);
  }

  /**
   * Runs the throttled check without copying notifications to a caller's list.
   */
  public int checkLicensesQuietly()
  {
    return checkLicenses(null);
  }

  /**
   * Replaces the callback used by later checks and by notifyCallbacks.
   */
  public void setCallback(ILicenseVerificationCallback licenseCallback)
  {
    this.callback = licenseCallback;
  }

  /**
   * A null serial array checks the slip manager's unregistered serials; when the service is
   * reached, the returned serial information is passed to handleSerialInfos, which leaves it
   * unused.
   */
  public void verifySerials(List<ServiceNotification> notificationsTarget, String[] serials)
  {
    Exception failure = null;
    SerialVerificationInfo[] serialInfos = null;
    if(serials == null)
    {
      serials = getUnregisteredSerials();
    }
    String lcode = LicenseWarnings.currentLanguage();
    if(lcode == null)
    {
      lcode = "en";
    }
    try
    {
      LicenseVerificationServices service = ServiceFactory.create("https://license.acme.example/srs6/serv/urn:verificationservices.wsdl", LicenseVerificationServices.class);
      if(service != null)
      {
        serialInfos = service.verifySerial(serials, lcode);
      }
    }
    catch(Exception e)
    {
      failure = e;
    }
    try
    {
      if(failure != null)
      {
        // Only a thrown exception adds the unreachable error; a null service leaves serialInfos
        // null with no notification.
        addUnreachableError(notificationsTarget, failure);
      }
      else
      {
        handleSerialInfos(notificationsTarget, serialInfos);
      }
      slipManager.synch();
    }
    catch(SlipException e){}
  }

  /**
   * Shorthand for checking every unregistered serial.
   */
  public void verifyAllSerials(List<ServiceNotification> notificationsTarget)
  {
    verifySerials(notificationsTarget, null);
  }

}
