/*
 * Holds the latest aggregated alerts and schedules the job that refreshes them. start reads
 * wait_time and poll_interval from settings and, unless the interval is 0, schedules an Aggregator
 * on a one-thread JobScheduler; each Aggregator run then calls setAlerts. The accessors are
 * synchronized because the job thread writes the list while callers read it.
 */
package com.ericsson.neptune.alerts.ejb;

import com.ericsson.neptune.alerts.entity.Alert;
import com.ericsson.neptune.alerts.entity.AlertsSummary;
import com.ericsson.neptune.alerts.entity.SeverityType;
import com.sysavio.neptune.alerts.service.IAlertsAggregationService;
import com.sysavio.neptune.configuration.settings.service.ISettingsService;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.Service;

@Service(objectName="Neptune:service=com.sysavio.neptune.alerts.service.IAlertAggregationService")
@Local(IAlertsAggregationService.class)
public class AlertsAggregationService implements IAlertsAggregationService {
	private static final Logger logger = Logger.getLogger(AlertsAggregationService.class);	
    int waitTime = 0; //start the job as soon as the jboss infrastructure is ready , default 
    int pollInterval = 0; // don't execute the job if 0 intervals
    @EJB
    private ISettingsService settingsService;	
    
    List<Alert> alerts;	

	public void start() throws Exception {
		// Both values must be numeric strings; a missing one throws, and start ends without
		// scheduling.
		waitTime = Integer.parseInt((String) settingsService.getProperties("com.ericsson.cms.neptune.uialerts.timeinterval").get("wait_time"));
        pollInterval = Integer.parseInt((String) settingsService.getProperties("com.ericsson.cms.neptune.uialerts.timeinterval").get("poll_interval"));
        if(pollInterval == 0 ) return;
        JobScheduler scheduler = new JobScheduler(1);
        scheduler.schedule(new Aggregator(), waitTime, pollInterval);
        // The log treats pollInterval as milliseconds, so 60000 is reported as 60 secs.
        logger.info("... Alert aggregation job scheduled every " + pollInterval/1000 + " secs");
    }	

	public synchronized AlertsSummary getSummary() {
	    AlertsSummary sum = new AlertsSummary();
	    // Before the first poll, or when there are no alerts, a fresh summary is returned without
	    // setting any totals.
	    if(alerts == null || alerts.isEmpty()) return sum;
	   
		int errors = 0, warnings = 0, informationals = 0;	    
		// Severities other than these three are not counted in any total.
		for(Alert alert: alerts) {
			if(alert.getSeverity() == SeverityType.Error)  
				errors++;
			else if(alert.getSeverity() == SeverityType.Warning) 
				warnings++;
			else if(alert.getSeverity() == SeverityType.Informational)
				informationals++; 
		}		
		sum.setTotalErrors(errors);
		sum.setTotalWarnings(warnings);
		sum.setTotalInformationals(informationals);
	    return sum;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public synchronized List<Alert> getAlerts() {
		return this.alerts;
	}

	@Override
	public synchronized void setAlerts(List<Alert> alerts) {
		// Copies into a new list, so later changes to the caller's list don't alter the stored
		// alerts.
		this.alerts = new ArrayList<Alert>();
		this.alerts.addAll(alerts);
	}
}
