/*
 * Exercises alert aggregation and recovery end to end: a local HTTP provider serves alerts read
 * from a JSON file, an Aggregator run polls it, and the tests check the aggregated list, the
 * per-severity summary and the answers of recovery calls. The second test polls, recovers some
 * alerts, then polls again to see the recovered ones drop out.
 */
package neptune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ericsson.neptune.alerts.ejb.Aggregator;
import com.ericsson.neptune.alerts.entity.Alert;
import com.ericsson.neptune.alerts.entity.AlertsSummary;
import com.ericsson.neptune.alerts.entity.RecoveryOption;
import com.ericsson.neptune.alerts.entity.RecoveryOptionType;
import com.sysavio.neptune.alerts.service.IAlertsAggregationService;
import com.sysavio.neptune.alerts.service.IAlertsRecoveryService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.Test;

import standin.AlertProviderStandIn;

public class AlertsTest {

    /**
     * Base address of the provider that the second test starts on this same port.
     */
    private static final String PROVIDER = "http://localhost:18189";

    /**
     * Builds a recovery option whose single parameter names the alert to recover.
     */
    private static RecoveryOption option(RecoveryOptionType type, String url, String alertId) {
        RecoveryOption option = new RecoveryOption();
        option.setType(type);
        option.setUrl(url);
        option.setParameters(Collections.singletonMap("alertId", alertId));
        return option;
    }

    @Test
    public void startWithoutPollIntervalSchedulesNothing() throws Exception {
        IAlertsAggregationService aggregation = Container.bean("AlertsAggregationService");
        aggregation.start();
        // No thread named JobScheduler may exist, which is how the test tells that start without a
        // poll interval scheduled no job.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("JobScheduler")));
        assertEquals("test", Aggregator.readInitProperties().getProperty("product"));
    }

    @Test
    public void pollsFillTheAlertsAndRecoveryClearsThem() throws Exception {
        IAlertsAggregationService aggregation = Container.bean("AlertsAggregationService");
        IAlertsRecoveryService recovery = Container.bean("AlertsRecoveryService");
        long now = System.currentTimeMillis();
        File file = new File("target/test-alerts.json");
        // The old alert is raised 30 days back: 30L*24*3600*1000 = 2,592,000,000 ms, beyond int
        // range, hence the long literal.
        Files.write(file.toPath(), ("[{\"id\":\"e1\",\"severity\":\"Error\",\"message\":\"down\",\"raised\":" + now + "},"
                + "{\"id\":\"e2\",\"severity\":\"Error\",\"raised\":" + now + "},"
                + "{\"id\":\"w1\",\"severity\":\"Warning\",\"raised\":" + now + "},"
                + "{\"id\":\"i1\",\"severity\":\"Informational\",\"raised\":" + now + ",\"recoveryOptions\":"
                + "[{\"name\":\"fix\",\"type\":\"Command\",\"url\":\"" + PROVIDER + "/recover\",\"parameters\":{\"alertId\":\"i1\"}}]},"
                + "{\"id\":\"old\",\"severity\":\"Error\",\"raised\":" + (now - 30L * 24 * 3600 * 1000) + "}]").getBytes());
        AlertProviderStandIn provider = new AlertProviderStandIn(18189, file);
        try {
            new Aggregator().run();
            List<Alert> alerts = aggregation.getAlerts();
            // The 30-day-old alert is expected to be gone from the list; the other four keep file
            // order.
            assertEquals(Arrays.asList("e1", "e2", "w1", "i1"), alerts.stream().map(Alert::getId).collect(Collectors.toList()));
            assertEquals("down", alerts.get(0).getMessage());
            AlertsSummary summary = aggregation.getSummary();
            // Counts e1 and e2 as errors, w1 as a warning and i1 as informational; the old alert
            // is not counted.
            assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(summary.getTotalErrors(), summary.getTotalWarnings(),
                    summary.getTotalInformationals()));

            RecoveryOption fix = alerts.get(3).getRecoveryOptions().get(0);
            // The first recovery of i1 is expected to answer 200, and the same option run again to
            // answer 404.
            assertEquals("200", recovery.recover(fix).get());
            assertEquals("404", recovery.recover(fix).get());
            // Nothing listens on port 1, and the failed call is expected to yield an empty result
            // rather than an exception.
            assertEquals("", recovery.recover(option(RecoveryOptionType.Command, "http://localhost:1/recover", "e1")).get());
            List<Future<String>> results = recovery.recoverAll(Arrays.asList(
                    option(RecoveryOptionType.Command, PROVIDER + "/recover", "e2"),
                    option(RecoveryOptionType.Link, PROVIDER + "/recover", "e1"),
                    option(RecoveryOptionType.Command, PROVIDER + "/recover", "nope")));
            // Only two futures come back: the Link option is expected not to run, and the unknown
            // alert nope answers 404.
            assertEquals(2, results.size());
            assertEquals("200", results.get(0).get());
            assertEquals("404", results.get(1).get());

            new Aggregator().run();
            // After a second poll e2 and i1 are gone, while e1 stays because its only Command
            // recovery went to the dead port.
            assertEquals(Arrays.asList("e1", "w1"), aggregation.getAlerts().stream().map(Alert::getId).collect(Collectors.toList()));
            assertEquals(1, aggregation.getSummary().getTotalErrors());
            assertEquals(0, aggregation.getSummary().getTotalInformationals());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            provider.stop();
        }
    }
}
