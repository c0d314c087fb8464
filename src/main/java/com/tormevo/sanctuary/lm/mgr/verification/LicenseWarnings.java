/*
 * Decides whether a license or subscription is close enough to expiry to warn about, and throttles
 * how often that warning reaches the callback. warnIfExpiring uses the two private day checks to
 * pick a day count, then reads and writes the product info's next-warning time so repeated calls
 * stay silent until that time passes. The other two helpers serve the verifier: one empties its
 * notification list, the other supplies the request language.
 */
package com.tormevo.sanctuary.lm.mgr.verification;

import com.tormevo.sanctuary.c8.ILicenseVerificationCallback;
import com.tormevo.sanctuary.lm.mgr.OrderedProductInfo;
import com.tormevo.sanctuary.lm.util.PathUtil;

import java.util.List;
import java.util.Locale;

public class LicenseWarnings
{
	/**
	 * Also true for zero or negative counts, so an already expired license wins over the
	 * subscription check and then produces no warning.
	 */
	private static boolean hasFewDaysLeft(OrderedProductInfo licenseInfo)
	{
		return licenseInfo.getDaysLeft() <= 30;
	}

	private static boolean subscriptionEndsSoon(OrderedProductInfo licenseInfo)
	{
		long nextInterval = licenseInfo.getSubscriptionExpirationDate();
		long now = System.currentTimeMillis();
		// Integer division truncates, so 30.9 days gives 30; an expiry already past gives a
		// negative count.
		long numDaysLeft = (nextInterval - now) / (1000 * 60 * 60 * 24);
		return numDaysLeft <= 30;
	}

	public static boolean warnIfExpiring(OrderedProductInfo licenseInfo,
		ILicenseVerificationCallback callback)
	{
		// Get number and type of days remaining
		boolean madeCall = false;
		long now = System.currentTimeMillis();
		boolean subscriptionLicense = false;
		int numDaysLeft = 0;
		if(hasFewDaysLeft(licenseInfo))
			numDaysLeft = licenseInfo.getDaysLeft();
		else if(subscriptionEndsSoon(licenseInfo))
		{
			subscriptionLicense = true;
			numDaysLeft = (int)((licenseInfo.getSubscriptionExpirationDate() - now) /
				(1000 * 60 * 60 * 24));

		}
		// Warnings become more frequent as the expiration date approaches.
		long nextTick = licenseInfo.getNextExpirationWarningTime();
		// Only acts when no warning time is stored (zero or less) or the stored time is already
		// past.
		if(!(nextTick > 0 && nextTick >= now))
		{
			// Zero or negative day counts never warn and leave the stored warning time unchanged.
			if(numDaysLeft > 0)
			{
				// The gap is a fraction of the days left, in whole days: 20 days left gives a
				// 10-day gap, 12 gives 4, and 5 gives 1.
				if(numDaysLeft <= 30 && numDaysLeft >= 16)
					nextTick = now + numDaysLeft / 2 * 1000 * 60 * 60 * 24;
				else if(numDaysLeft <= 15 && numDaysLeft >= 11)
					nextTick = now + numDaysLeft / 3 * 1000 * 60 * 60 * 24;
				else if(numDaysLeft <= 10 && numDaysLeft > 0)
					nextTick = now + 1000 * 60 * 60 * 24;

				String licenseName = licenseInfo.getCustomAttributeValue("pkgtitle");
				String message;
				int errorCode;

				// Code 57 marks a subscription ending, 58 a license ending.
				if(subscriptionLicense)
				{
					message = PathUtil.format(LicenseMessages.MSG_SUBSCRIPTION_EXPIRING, licenseName, numDaysLeft);
					errorCode = 57;
				}
				else
				{
					message = PathUtil.format(LicenseMessages.MSG_LICENSE_EXPIRING, licenseName, numDaysLeft);
					errorCode = 58;
				}
				if(callback != null)
					callback.onVerificationWarning(message, errorCode);
				licenseInfo.setNextExpiratationWarningTime(nextTick);
				madeCall = true;
			}
		}
		return madeCall;
	}

	public static void clearNotifications(List<ServiceNotification> notifications)
	{
		for (ServiceNotification notification : notifications)
		{
			VerificationRequest request = (VerificationRequest)notification;
		}
		notifications.clear();
	}

	public static String currentLanguage()
	{
		// Returns the default locale's language code, such as "en".
		return Locale.getDefault().getLanguage();
	}
}
