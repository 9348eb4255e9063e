package com.belbeno.service.dhcp.common.impl;

import com.google.common.annotations.VisibleForTesting;
import com.belbeno.razor.collector.api.Event;
import com.belbeno.razor.common.data.Product;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.EventParser;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawValues;
import com.belbeno.service.common.msg.ICallback;
import com.belbeno.service.common.msg.MessageConnection;
import com.belbeno.service.dhcp.common.ServicePipelineEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class defines log parsing operations.
 */
public class LogParser {

     private static final Logger LOGGER = LoggerFactory.getLogger(LogParser.class);

    /**
     * Payload length from which the last line is kept for the next event of the same data source
     */
    private static final int MAX_LINE = 1024;

    /**
     * The message connection used to communicate with the pipeline.
     */
    private final MessageConnection<ServicePipelineEvent<CanonicalValues>> m_messageConnection;

    /**
     * The product settings extracted from the product
     */
    private ProductSettings m_settings;

    /**
     * The trailing line of the previous payload, kept per data source ID. It is removed at the
     * start of each non-empty put and stored again only when needsBuffer holds.
     */
    private final Map<String, String> m_eventBuffer = new HashMap<>();

    /**
     * Creates a new instance of log parser
     * @param product the product
     * @throws NullPointerException if supplied product is null
     */
    public LogParser(Product product) {
        Objects.requireNonNull(product, "The product cannot be null");
        this.m_messageConnection = new MessageConnection<>();
        this.m_settings = new ProductSettings(product);
    }

    /**
     * Parse the specified event.
     *
     * @param event the event being captured
     * @throws NullPointerException if the event is null
     */
    public void put(Event event) {
        Objects.requireNonNull(event, "The event cannot be null");

        // validate the payload
        String payload = (String) event.getPayload();
        // An empty or null payload returns before the buffer is touched, so a pending tail
        // survives until the next real payload.
        if (payload == null || payload.isEmpty()) {
            return;
        }

        // The held-over tail is placed in front of the new payload, so a line cut across two
        // events is read as one line.
        String sourceBuffer = m_eventBuffer.remove(event.getDataSourceId());
        if (Objects.isNull(sourceBuffer)) {
            sourceBuffer = payload;
        } else {
            sourceBuffer += payload;
        }

        // The tail is kept only when this payload reached MAX_LINE (1024) chars, the buffer
        // held more than one line and the payload did not end on a line break. A 1024-char
        // payload "x\nabc" keeps "abc", which is read only with the next payload. A single
        // 1024-char line with no break keeps nothing.
        String lastLine = sourceBuffer.substring(sourceBuffer.lastIndexOf('\n') + 1);
        boolean needsBuffer = payload.length() >= MAX_LINE && lastLine.length() < sourceBuffer.length()
                && !payload.endsWith("\n");
        if (needsBuffer) {
            m_eventBuffer.put(event.getDataSourceId(), lastLine);
            sourceBuffer = sourceBuffer.substring(0, sourceBuffer.length() - lastLine.length());
        }

        BufferedReader buffer = new BufferedReader(new StringReader(sourceBuffer));
        EventParser eventParser = EventParser.getDefaultInstance();

        try {
            String line;
            while (Objects.nonNull(line = buffer.readLine())) {
                // extract raw values
                try {
                    RawValues extracted = eventParser.extract(m_settings, line);
                    // transform raw values
                    CanonicalValues transformed = eventParser.transform(m_settings, extracted);

                    writeToLogger(" -> extracting transformed fields of the product {}", false, transformed);
                    sendMessages(new ServicePipelineEvent<>(event.getDataSourceId(), transformed));
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Could not convert {} into an event", line, e);
                }
            }

            buffer.close();
        } catch (IOException e) {
            LOGGER.warn("Failed read from event buffer", e);
        }
    }


    /**
     * Register a service with the parser.
     *
     * @param callback the callback being registered
     */
    public void registerService(ICallback<ServicePipelineEvent<CanonicalValues>> callback) {
        this.m_messageConnection.addMessageListener(callback);
    }


    /**
     * Unregister a service with the parser.
     *
     * @param callback the callback being unregistered
     */
    public void unregisterService(ICallback<ServicePipelineEvent<CanonicalValues>> callback) {
        this.m_messageConnection.removeMessageListener(callback);
    }

    /**
     * Send messages to listeners.
     *
     * @param pipelineEvent the event to send to listeners
     */
    public void sendMessages(ServicePipelineEvent<CanonicalValues> pipelineEvent) {
        this.m_messageConnection.sendMessage(pipelineEvent);
    }

    /**
     * Sets the product settings
     *
     * @param settings the set of product settings
     * @throws NullPointerException if specified settings is null
     */
    @VisibleForTesting
    void setProductSettings(ProductSettings settings) {
        this.m_settings = Objects.requireNonNull(settings, "Product settings cannot be null");
    }

    /**
     * Logs at trace level, or at info level when verbose.
     */
    private void writeToLogger(String message, boolean verbose, Object... inputs) {
        // Per-line output goes to trace unless verbose is set, so normal traffic does not flood
        // info.
        if (!verbose) {
            LOGGER.trace(message, inputs);
        } else {
            LOGGER.info(message, inputs);
        }
    }
}
