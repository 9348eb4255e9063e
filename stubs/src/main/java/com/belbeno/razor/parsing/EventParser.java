/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.parsing;

import com.belbeno.razor.common.data.AddressValue;
import com.belbeno.razor.common.data.HostNameValue;
import com.belbeno.razor.common.data.IpAddressValue;
import com.belbeno.razor.common.data.MacAddressValue;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawValues;

import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one DHCP log line of a product: the Microsoft DHCP server audit log (CSV, bare or behind a
 * syslog header) or ISC dhcpd syslog lines. A line it cannot read throws IllegalArgumentException.
 */
public class EventParser {
    public static EventParser getDefaultInstance() {
        return INSTANCE;
    }

    public RawValues extract(ProductSettings settings, String line) {
        RawValues raw = new RawValues();
        String vendor = settings.getProduct().getVendor();
        if (MICROSOFT.equals(vendor)) {
            // ID,Date,Time,Description,IP Address,Host Name,MAC Address,... (more fields follow)
            Matcher m = MS_LINE.matcher(line);
            if (!m.find()) {
                throw new IllegalArgumentException("Not a Microsoft DHCP audit log event: " + line);
            }
            raw.put("datetime", m.group(2) + " " + m.group(3));
            raw.put("ip", m.group(5));
            raw.put("host", m.group(6));
            raw.put("mac", m.group(7));
        } else if (ISC.equals(vendor)) {
            Matcher m = ISC_ACK_OFFER.matcher(line);
            if (!m.find()) {
                m = ISC_REQUEST.matcher(line);
                if (!m.find()) {
                    throw new IllegalArgumentException("Not an ISC dhcpd lease event: " + line);
                }
            }
            raw.put("ip", m.group(1));
            raw.put("mac", m.group(2));
            raw.put("host", m.group(3));
            Matcher header = SYSLOG_HEADER.matcher(line);
            if (header.find()) {
                raw.put("datetime", header.group(1).replaceAll(" +", " "));
            }
        } else {
            throw new IllegalArgumentException("No log format for vendor " + vendor);
        }
        return raw;
    }

    public CanonicalValues transform(ProductSettings settings, RawValues rawValues) {
        CanonicalValues values = new CanonicalValues();
        boolean microsoft = MICROSOFT.equals(settings.getProduct().getVendor());
        try {
            String ip = rawValues.get("ip");
            if (!isEmpty(ip)) {
                if (microsoft) {
                    // The audit log's address field: an AddressValue that holds the IP when it is one
                    values.put(CanonicalField.SOURCE_ADDRESS, new AddressValue(isIp(ip) ? new IpAddressValue(ip) : null));
                } else if (isIp(ip)) {
                    values.put(CanonicalField.DESTINATION_IP, new IpAddressValue(ip));
                } else {
                    throw new IllegalArgumentException("Not an IP address: " + ip);
                }
            }
            if (!isEmpty(rawValues.get("host"))) {
                values.put(CanonicalField.SOURCE_HOSTNAME, new HostNameValue(rawValues.get("host")));
            }
            if (!isEmpty(rawValues.get("mac"))) {
                values.put(CanonicalField.ASSET_MAC, new MacAddressValue(rawValues.get("mac")));
            }
            String datetime = rawValues.get("datetime");
            if (!isEmpty(datetime)) {
                LocalDateTime time = microsoft ? LocalDateTime.parse(datetime, MS_DATE)
                        : LocalDateTime.parse(datetime + " " + Year.now(), SYSLOG_DATE);
                values.put(CanonicalField.DATETIME, time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            }
        } catch (RuntimeException e) {
            throw e instanceof IllegalArgumentException ? (IllegalArgumentException) e : new IllegalArgumentException(e.getMessage(), e);
        }
        return values;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static boolean isIp(String value) {
        return value.matches("\\d{1,3}(\\.\\d{1,3}){3}|[0-9A-Fa-f]*:[0-9A-Fa-f:.]*");
    }

    private static final String MICROSOFT = "Microsoft";
    private static final String ISC = "ISC";
    /** The event fields; the MAC must be followed by the next comma, so a line cut after it is not read. */
    private static final Pattern MS_LINE = Pattern.compile(
            "(?:^|[\\s:])(\\d+),(\\d{1,2}/\\d{1,2}/\\d{2,4}),(\\d{1,2}:\\d{2}:\\d{2}),([^,]*),([^,]*),([^,]*),([^,]*),");
    private static final Pattern ISC_ACK_OFFER = Pattern.compile("DHCP(?:ACK|OFFER) on (\\S+) to (\\S+)(?: \\(([^)]*)\\))? via ");
    private static final Pattern ISC_REQUEST = Pattern.compile("DHCPREQUEST for (\\S+)(?: \\([^)]*\\))? from (\\S+)(?: \\(([^)]*)\\))? via ");
    private static final Pattern SYSLOG_HEADER = Pattern.compile("^(?:<\\d+>)?([A-Z][a-z]{2} +\\d{1,2} \\d{2}:\\d{2}:\\d{2}) ");
    private static final DateTimeFormatter MS_DATE = DateTimeFormatter.ofPattern("M/d/[yyyy][yy] H:mm:ss", Locale.ENGLISH);
    private static final DateTimeFormatter SYSLOG_DATE = DateTimeFormatter.ofPattern("MMM d HH:mm:ss yyyy", Locale.ENGLISH);
    private static final EventParser INSTANCE = new EventParser();
}
