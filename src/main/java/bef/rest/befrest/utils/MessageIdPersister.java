package bef.rest.befrest.utils;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Ids of the most recently received messages, kept across restarts in BefrestPreferences.
 */
public class MessageIdPersister {
    private static final String PREF_LAST_RECEIVED_MESSAGES = "PREF_LAST_RECEIVED_MESSAGES";
    private static final int MAX_IDS = 100;
    private final LinkedHashSet<String> ids = new LinkedHashSet<>();

    public MessageIdPersister() {
        // Ids are stored joined by commas, oldest first, as save writes them.
        String saved = BefrestPreferences.getString(PREF_LAST_RECEIVED_MESSAGES, "");
        if (!TextUtils.isEmpty(saved))
            ids.addAll(Arrays.asList(saved.split(",")));
    }

    public synchronized boolean contains(String id) {
        return ids.contains(id);
    }

    /**
     * The oldest id is forgotten once more than MAX_IDS are held.
     */
    public synchronized void add(String id) {
        // Adding an id that is already held keeps its old place, so it is not treated as newer.
        ids.add(id);
        Iterator<String> oldest = ids.iterator();
        // Insertion order makes the iterator start at the oldest id. With 101 ids, the first one
        // added is dropped.
        while (ids.size() > MAX_IDS) {
            oldest.next();
            oldest.remove();
        }
    }

    public synchronized void save() {
        // Changes live only in memory until this is called.
        BefrestPreferences.saveString(PREF_LAST_RECEIVED_MESSAGES, TextUtils.join(",", ids));
    }
}
