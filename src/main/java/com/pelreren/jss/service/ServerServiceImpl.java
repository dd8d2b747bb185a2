/*
 * Regenerates the server's SSL keystore and, only if that succeeds, records an edit event against
 * the Tomcat settings for the requesting account; a failure throws a SystemException instead.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.exception.SystemException;
import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.service.ServerService;
import com.pelreren.jss.objectmanagement.CRUDObjectHistory;
import com.pelreren.jss.objects.system.tomcat.TomcatSettings;
import com.pelreren.jss.objects.system.tomcat.TomcatSettingsHelper;
import com.pelreren.jss.utils.ServerUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerServiceImpl extends CoreServiceImpl implements ServerService
{

  @Autowired
  private TomcatSettingsHelper tomcatSettingsHelper;

  @Override
  public void createNewSslKeyStore(Account coreAccount)
  {
    // Converts the core account into the user account type that the settings helper and the
    // history call both take.
    com.pelreren.jss.objects.user.Account account = getAccount(coreAccount);
    TomcatSettings settings = tomcatSettingsHelper.read(0, account);
    boolean success = ServerUtils.createNewKeystore();

    if (success)
    {
      // No event is written on failure, so the history lists only completed regenerations.
      CRUDObjectHistory.addEvent(settings, account, "Edited SSL Certificate");
    }
    else
    {
      throw new SystemException("Unable to generate SSL Certificate");
    }
  }
}
