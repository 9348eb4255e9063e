/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in 004_common. */
package com.belbeno.razor.parsing;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawValues;

public class EventParser {
    public static EventParser getDefaultInstance() {
        return INSTANCE;
    }

    public RawValues extract(ProductSettings settings, String line) {
        throw new UnsupportedOperationException("Not yet written");
    }

    public CanonicalValues transform(ProductSettings settings, RawValues rawValues) {
        throw new UnsupportedOperationException("Not yet written");
    }

    private static final EventParser INSTANCE = new EventParser();
}
