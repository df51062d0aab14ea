/*
 * Serves request/reply over JMS. Each message on AlertCmdQueue carries a "url" string property.
 * onMessage first fetches that URL over HTTP through fetch. It then sends the body back as a
 * TextMessage to the request's JMSReplyTo, using a connection from the container's java:/JmsXA
 * factory. fetch turns any failure into an empty string, so a failed fetch still gets a reply. A
 * failure of the lookup, the connection or the send is only logged.
 */
package com.ericsson.neptune.alerts.ejb;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * Answers the Aggregator's requests on queue/AlertCmdQueue: fetches the request's "url"
 * property and replies to its JMSReplyTo with a TextMessage holding the body, or an empty body
 * where the fetch fails.
 */
@MessageDriven(activationConfig = {
    @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
    @ActivationConfigProperty(propertyName = "destination", propertyValue = "AlertCmdQueue")
})
public class AlertCmdResponder implements MessageListener {

    private static final Logger logger = Logger.getLogger(AlertCmdResponder.class);
    // Timeout in milliseconds, used both for connecting and for each read of the response, so a
    // stalled server holds the listener for at most 10 s per step.
    private static final int TIMEOUT = 10000;

    public void onMessage(Message request) {
        try {
            // The fetch runs before any JMS resource is opened. A missing url property yields
            // null, and fetch's catch turns that into an empty body.
            String body = fetch(request.getStringProperty("url"));
            ConnectionFactory factory = (ConnectionFactory) new InitialContext().lookup("java:/JmsXA");
            Connection connection = factory.createConnection();
            try {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                session.createProducer(request.getJMSReplyTo()).send(session.createTextMessage(body));
            } finally {
                // Closing the connection in finally releases it even when creating the session or
                // sending fails. Its session and producer are closed along with it.
                connection.close();
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so onMessage returns normally whatever
            // fails.
            logger.error("Cannot answer the alert request", e);
        }
    }

    private String fetch(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads the whole body into memory, then decodes it as UTF-8 whatever charset the
                // response declares.
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            } finally {
                // Runs after try-with-resources has closed the stream, releasing the HTTP
                // connection.
                conn.disconnect();
            }
        } catch (Exception e) {
            // HttpURLConnection.getInputStream throws for an error status such as 404 or 500, so
            // error pages end up here and the caller gets "" instead of their text.
            logger.warn("Cannot fetch alerts from " + url + ": " + e);
            return "";
        }
    }
}
