/*
 * Polls the configured alert providers over JMS and hands the combined result to the aggregation
 * service. run, the Runnable entry point, sends one request message per provider setting group to
 * the alert command queue. Each request carries the provider URL with a startTime query parameter
 * and names a temporary queue as its reply destination. The code then drains JSON replies from
 * that queue until none arrives within responseTimeout, turns each reply into Alert objects and
 * replaces the service's alert list with the combined list. Any exception aborts the whole poll,
 * so the service keeps the alerts from the last completed poll.
 */
package com.ericsson.neptune.alerts.ejb;

import com.ericsson.neptune.alerts.entity.Alert;
import com.sysavio.neptune.alerts.service.IAlertsAggregationService;
import com.sysavio.neptune.configuration.settings.entity.SettingGroup;
import com.sysavio.neptune.configuration.settings.service.ISettingsService;
import com.sysavio.neptune.settings.ejb.dao.SettingsDefinitionDAO;
import com.sysavio.neptune.util.InjectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

public class Aggregator implements Runnable 
{ 
    private static final String            PROPERTIES_FILE = "conf/neptune/alerts.properties";
    private static final String            INSTALL_FOLDER_PROPERTY = "com.sysavio.cms.product.dir"; 
    private static final Logger   		   logger = Logger.getLogger(Aggregator.class);
	/**
	 * Milliseconds each receive waits for the next reply; the loop ends at the first wait that
	 * times out, so a reply arriving later is not collected.
	 */
	private int responseTimeout = 10000;
	private String alertQueueName = "queue/AlertCmdQueue";
	IAlertsAggregationService	        alertsAggregationService;
	ISettingsService                    configService; 	
	
	/**
	 * Aggregator is created with new rather than by the container, so both services are fetched
	 * through InjectionUtil by their local JNDI names instead of being injected.
	 */
	public Aggregator() {
	   alertsAggregationService = InjectionUtil.injectInstance("cms/AlertsAggregationService/local", IAlertsAggregationService.class);
	   configService = InjectionUtil.injectInstance("cms/SettingsService/local", ISettingsService.class);
	}

	public void run() {
 	   pollAlertProviders();
	}

	private void pollAlertProviders() {
		Context ic=null; 
		QueueSession qSession = null;
		QueueConnection qCon = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");  		
		
		try {
			ic = new InitialContext();		
			QueueConnectionFactory qcf = (QueueConnectionFactory) ic.lookup("java:/JmsXA");
			
			qCon = qcf.createQueueConnection();
			qSession = qCon.createQueueSession(true, Session.SESSION_TRANSACTED);					
			Queue qReq = (Queue) ic.lookup(alertQueueName);
			QueueSender qSender = qSession.createSender(qReq);
			qSender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			// Reply queue set as JMSReplyTo on every request; it exists only as long as the
			// connection that the finally block closes.
			final Queue qRes = qSession.createTemporaryQueue();
			
			for (SettingGroup g : SettingsDefinitionDAO.getInstance().findSettingDefinitionsByParentPath("com.ericsson.cms.neptune.uialerts") ){
				
				/* every provider group with a non-empty provider.url gets a request for the alerts
				 * raised since the start of the configured time interval; relative urls are
				 * resolved against the local server. Replies come back on a temporary queue.
				 */
				logger.debug(g.getPath());
				logger.debug(configService.getProperties(g.getPath()));
				// A group with a missing or empty provider.url is not polled.
				String providerURL = (String) configService.getProperties(g.getPath()).get("provider.url");
				if(providerURL == null || providerURL.isEmpty()) continue;								
				// time_interval is parsed as a whole number of days; a missing or non-numeric
				// value throws and aborts the poll.
				String duration_days = (String) configService.getProperties("com.ericsson.cms.neptune.uialerts.timeinterval").get("time_interval");					
				// The 24L makes the product a long, so large day counts don't overflow int; for
				// example, time_interval "3" subtracts 259,200,000 ms from now.
				Date dateBefore = new Date(System.currentTimeMillis() - Integer.parseInt(duration_days) * 24L * 3600 * 1000);					
				// Only the calendar day is kept and the time is set to midnight, so the window
				// starts at the beginning of that day.
				StringBuilder start_time = new StringBuilder(dateFormat.format(dateBefore.getTime()))									
			              .append(" 00:00:00");
				
			    // don't care about the end time for now				    
				StringBuilder url = new StringBuilder();
				URI urlTemp = new URI(providerURL); 			
				// An absolute URL is used as given; a relative one is prefixed with the local
				// server's HTTPS base.
				if(urlTemp.isAbsolute()) {
				    url = url.append(urlTemp);
				    logger.debug(url);
				}
				else {
					url = url.append("https://localhost:8443").append(urlTemp);
				}
				String timeParam = "startTime";
				
				// URLEncoder turns the space into + and each colon into %3A, so the parameter
				// arrives as yyyy-MM-dd+00%3A00%3A00.
				url.append("?").append(timeParam).append("=").append(URLEncoder.encode(start_time.toString(),"UTF-8"));
				
								
				// The message has no body; the target URL travels in the string property "url".
				ObjectMessage message = qSession.createObjectMessage();	            
				message.setJMSReplyTo(qRes);
				message.setStringProperty("url", url.toString());
				qSender.send(qReq, message);
			}
			// The connection must be started before the consumer can receive; sending works on an
			// unstarted connection.
			qCon.start();					   
		    
			MessageConsumer qReceiver = qSession.createConsumer(qRes);
		    Message response;
		    List<Alert> allAlerts = new ArrayList();
		    // receive returns null when nothing arrives within responseTimeout, and that is the
		    // only exit from the loop.
		    while( (response = qReceiver.receive(responseTimeout)) != null ) {
		    	// A reply that is not a TextMessage throws ClassCastException, which abandons
		    	// every alert collected so far.
		    	TextMessage res = (TextMessage)response;
			   	logger.debug("Recv Json String from MDB:" + res.getText());
			   	String jSonString = res.getText();
				if(jSonString == null || jSonString.isEmpty()) continue;
			    List<Alert> componentAlertList = getAlertsFromJsonString(jSonString);
			   	logger.debug("List of Alerts: " + componentAlertList.toString() );
			   	allAlerts.addAll(componentAlertList);
		    }
			logger.debug("Total # of alerts from polled alert providers: " + allAlerts.size());			 
		    // Replaces rather than merges the stored alerts; when no provider replies, an empty
		    // list is stored.
		    alertsAggregationService.setAlerts(allAlerts);	    		
		    
		} catch (Exception e) {
		    // Failures in lookup, sending, receiving or parsing all land here, so setAlerts is
		    // skipped.
		    logger.error("Exception while sending the event", e);
		} finally {
			try {
				if(null != qSession) { qSession.close(); }
				if(null != qCon) { qCon.close(); }
				if(null != ic) { ic.close(); }
			} catch (Exception e) {
			   logger.error("Failed to close the JMS session and context",e);	
			}
		}
	}	
 
	/**
	 * Reads a JSON array into a List of Alert through a collection JavaType; malformed JSON throws
	 * to the caller.
	 */
	private List<Alert> getAlertsFromJsonString(String jsonString) throws Exception{
		ObjectMapper mapper = new ObjectMapper();
		JavaType type = mapper.getTypeFactory().constructCollectionType(List.class, Alert.class);
		return mapper.readValue(jsonString, type);
	}	
	
	/**
	 * Loads alerts.properties from the conf folder under the installation directory, which comes
	 * from the system property or a fixed default path; if the file can't be read, this logs at
	 * debug level and returns an empty Properties.
	 */
	public static Properties readInitProperties() {
		Properties props = new Properties();
		InputStream is = null;
		String optFolder=System.getProperty(INSTALL_FOLDER_PROPERTY);
		if (optFolder==null)
			optFolder="/opt/sysavio/cms";
		try {
			File f = new File(optFolder, PROPERTIES_FILE);
			is = new FileInputStream(f);
			props.load(is);
		} catch (IOException e) {
			logger.debug("Can not load properties from " + PROPERTIES_FILE, e); 
		} finally {
			if (is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.error("Can not close input stream for properties file " + PROPERTIES_FILE, e);
				}
			}
		}
		return props;
	}	
	

}
