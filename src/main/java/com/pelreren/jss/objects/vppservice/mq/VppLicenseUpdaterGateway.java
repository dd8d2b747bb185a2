/*
 * Asynchronous entry points keyed by admin account id, for full updates, single-app updates with
 * the adam id sent as a message header, and initial import.
 */
package com.pelreren.jss.objects.vppservice.mq;

import java.util.Set;
import java.util.concurrent.Future;

import org.springframework.messaging.handler.annotation.Header;

public interface VppLicenseUpdaterGateway {

    Future<Set<Long>> updateLicenses(int adminID);

    Future<Set<Long>> updateLicensesForApp(int adminID, @Header("adamId") long adamID);

    Future<Void> performInitialImport(int adminID);

}
