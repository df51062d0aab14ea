/*
 * Runs alert recovery commands as HTTP POST requests on a fixed pool of ten threads. recover and
 * recoverAll turn RecoveryOption objects into FixRecoveryOptionTask callables. Each callable
 * resolves the option URL, posts the option's parameters as a JSON object and yields the HTTP
 * status code as a string, or an empty string on failure. Only options of type Command become
 * tasks. stop shuts the pool down, after which the pool rejects new submissions.
 */
package com.ericsson.neptune.alerts.ejb;

import com.ericsson.neptune.alerts.entity.RecoveryOption;
import com.ericsson.neptune.alerts.entity.RecoveryOptionType;
import com.sysavio.neptune.alerts.service.IAlertsRecoveryService;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ejb.Local;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.jboss.ejb3.annotation.Service;

@Service(objectName="Neptune:service=com.sysavio.neptune.alerts.service.IAlertsRecoveryService")
@Local(IAlertsRecoveryService.class)
public class AlertsRecoveryService implements IAlertsRecoveryService {
    private static final Logger logger = Logger.getLogger(AlertsRecoveryService.class);
    private static final String DEFAULT_BASE_URL = "https://localhost:8443";
    private ExecutorService executorService;
    /**
     * Timeouts in milliseconds: 30 s to connect and 60 s to wait for the response.
     */
    private int connTimeout = 30000;
    private int readTimeout = 60000;

    public AlertsRecoveryService() {
        executorService = Executors.newFixedThreadPool(10);
    }

    public Future<String> recover(RecoveryOption recoveryOption) {
        return executorService.submit(createFixRecoveryOptionTask(recoveryOption));
    }

    /**
     * invokeAll blocks until every task has finished; the futures follow the order of the kept
     * tasks, so when options are skipped, positions no longer match the input list.
     */
    public List<Future<String>> recoverAll(List<RecoveryOption> recoveryOptions) throws InterruptedException {
        List<FixRecoveryOptionTask> tasks = new ArrayList<FixRecoveryOptionTask>();
        for (RecoveryOption option : recoveryOptions) {
            FixRecoveryOptionTask task = createFixRecoveryOptionTask(option);
            if (task != null) {
                tasks.add(task);
            }
        }
        return executorService.invokeAll(tasks);
    }

    private FixRecoveryOptionTask createFixRecoveryOptionTask(RecoveryOption option) {
        // Returns null for a null option, an option that is not a Command, or a URL that isn't
        // valid URI syntax; only the last case is logged.
        if (option == null || option.getType() != RecoveryOptionType.Command) {
            return null;
        }
        try {
            return new FixRecoveryOptionTask(option.getUrl(), option.getParameters());
        } catch (Exception e) {
            logger.error("An error occured while creating the FixRecoveryOptionTask for RecoveryOption: " + option + ", Error: " + e);
            return null;
        }
    }

    public void stop() {
        // shutdownNow interrupts running tasks and drops queued ones.
        executorService.shutdownNow();
    }

    private final class FixRecoveryOptionTask implements Callable<String> {
        private String url;
        private Map<String, String> params;

        /**
         * A relative URL such as a bare path gets the default local HTTPS base prepended; an
         * absolute URL is kept unchanged.
         */
        public FixRecoveryOptionTask(String url, Map<String, String> parameters) throws URISyntaxException {

            URI uri = new URI(url);
            if (uri.isAbsolute()) {
                this.url = url;
            } else {
                this.url = DEFAULT_BASE_URL + url;
            }

            this.params = parameters;
        }

        public String call() throws Exception {
            return sendRecoveryRequest();
        }

        private String sendRecoveryRequest() {
            logger.info("Executing recovery request for Url: " + url + ", params: " + params);
            HttpURLConnection conn = null;
            try {
                URL url = new URL(this.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(connTimeout);
                conn.setReadTimeout(readTimeout);

                ObjectMapper mapper = new ObjectMapper();
                // The parameter map becomes a single JSON object with the map's keys and values; a
                // null map is written as null.
                String jsonString = mapper.writeValueAsString(params);

                OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                osw.write(jsonString);
                // Closing the writer completes the request body before the response code is
                // requested.
                osw.close();

                // Only 200 is logged as success; any other code is still returned to the caller.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { // Alarm cleared
                                                     // successfully
                    logger.info("Alert recovery URL: " + url + ", returned successfully.");
                } else {
                    logger.info("Alert recovery URL:" + url + " connection failed: HTTP error code : " + conn.getResponseCode()
                            + " response message:" + conn.getResponseMessage());
                }

                // The status is returned as text, for example "200" or "404"; repeated
                // getResponseCode calls reuse the response already read.
                return Integer.toString(conn.getResponseCode());

            } catch (SocketTimeoutException e) {
                // A connect or read timeout is logged apart from other failures; both cases reach
                // the empty-string result.
                logger.error(url + " connection timed out:" + e.getMessage());
            } catch (Exception e) {
                logger.error("Error occurred sending recover request to url: " + url + ", parameters: " + params + ", Error: " + e);
            } finally {
                if (conn != null) {
                    // disconnect runs after success and failure alike.
                    conn.disconnect();
                }
            }
            // An empty string means no status was obtained, whether from a timeout, a malformed
            // URL, or an I/O or serialization error.
            return "";
        }
    }
}
