/*
 * Reads a follower's name and talk lines from a keyed payload. It accepts only the three fields
 * listed, schema 1, a name of 1 to 16 characters, and one or two non-empty lines of at most 120
 * characters each.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/// Follower name and one or two lines of talk.
final class AndroidFollowerTalk {
    final String name;
    final List<String> lines;

    AndroidFollowerTalk(byte[] payload) throws IOException {
        Map<String, Object> document = ServiceSaveProtocol.object(payload, 4096);
        ServiceSaveProtocol.keys(document, "schema", "name", "lines");
        ServiceSaveProtocol.number(document, "schema", 1, 1);
        name = AccountJson.string(document, "name");
        AccountProtocol.require(!name.isEmpty() && name.length() <= 16);
        AccountProtocol.require(document.get("lines") instanceof List);
        ArrayList<String> values = new ArrayList<>();
        for (Object item : (List<?>) document.get("lines")) {
            AccountProtocol.require(item instanceof String && !((String) item).isEmpty()
                    && ((String) item).length() <= 120);
            values.add((String) item);
        }
        // Each line passed its own check in the loop, so only the count is checked here: zero or
        // three lines fail.
        AccountProtocol.require(!values.isEmpty() && values.size() <= 2);
        lines = Collections.unmodifiableList(values);
    }
}
