package com.pelreren.jss.objects.system.sso;

import com.pelreren.jss.utils.TimeProvider;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Reports whether the SSO keystore's certificate is expired or within the warning period.
 */
public class SSOCertificateExpirationCalculator {

  // the period before a certificate expires where it will be considered 'expiring'. This is set to just over 1 month.
  private static final int WARNING_PERIOD_IN_DAYS = 31;

  private final SSOKeystoreHelper keystoreHelper;
  private final TimeProvider timeProvider;

  public SSOCertificateExpirationCalculator(SSOKeystoreHelper keystoreHelper) {
    this(keystoreHelper, new TimeProvider());
  }

  /**
   * Package-private so a fixed TimeProvider can be supplied in place of the real clock.
   */
  SSOCertificateExpirationCalculator(SSOKeystoreHelper keystoreHelper, TimeProvider timeProvider) {
    this.keystoreHelper = keystoreHelper;
    this.timeProvider = timeProvider;
  }

  public boolean isSSOCertificateExpiring() {
    // With no certificates this is never expiring. A missing expiry date gives -1 days, which
    // counts as expiring.
    return !keystoreHelper.getCertificates().isEmpty() && getDaysUntilSSOCertificateExpired() <= WARNING_PERIOD_IN_DAYS;
  }

  public boolean isSSOCertificateExpired() {
    if (!keystoreHelper.getCertificates().isEmpty()) {
      Date certExpireDate = keystoreHelper.getSSOCertificateExpirationDate();

      if (certExpireDate == null) {
        // A keystore with certificates but no readable expiry date is treated as expired.
        return true;
      }

      DateTime certExpireDateTime = new DateTime(certExpireDate);
      // the checked time is truncated to milliseconds as that is what the expiry date is using as the highest unit.
      // i.e. if now is a millisecond after the expiry date, then we consider the cert is expired.
      return !certExpireDateTime.isAfter(timeProvider.now().toInstant());
    }
    // No certificates means nothing can expire.
    return false;
  }

  public int getDaysUntilSSOCertificateExpired() {
    Date certExpireDate = keystoreHelper.getSSOCertificateExpirationDate();
    if (certExpireDate == null) {
      return -1;
    }
    // Counts whole days only, e.g. 31 days and 23 hours until expiry gives 31, so still within the
    // warning period.
    return Days.daysBetween(timeProvider.now(), new DateTime(certExpireDate)).getDays();
  }
}
