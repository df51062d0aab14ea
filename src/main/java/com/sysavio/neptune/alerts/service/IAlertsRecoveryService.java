package com.sysavio.neptune.alerts.service;

import com.ericsson.neptune.alerts.entity.RecoveryOption;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Runs the Command recovery options of alerts.
 */
public interface IAlertsRecoveryService {

    /** @return The HTTP status of the option's request, or "" if it failed. */
    Future<String> recover(RecoveryOption recoveryOption);

    /** Runs the Command options among those given and waits for them all. */
    List<Future<String>> recoverAll(List<RecoveryOption> recoveryOptions) throws InterruptedException;

    void stop();
}
