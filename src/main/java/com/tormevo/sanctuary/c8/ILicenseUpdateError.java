package com.tormevo.sanctuary.c8;

/**
 * An error of a license update, filed under a license identifier or "global". Its toString is its
 * text form.
 */
public interface ILicenseUpdateError extends IESlipRenewalError {
}
