/*
 * Turns strings into items through a ValueParser and adds them to a FileBackedList. When the app
 * goes to the background or stops, it has the list run loadTags or loadImpressions, chosen by
 * tagLog, with the same parser.
 */
package app.push.connection;

import android.app.Activity;

import java.util.List;

import app.push.core.AppLifecycleTracker;

public class ValueStore<T> implements ResultListener<T>, AppLifecycleTracker.AppStateListener {
    public final FileBackedList<T> store;
    public final ValueParser<T> parser;
    public final boolean tagLog;

    public ValueStore(FileBackedList<T> fileBackedList, ValueParser<T> parser, boolean tagLog) {
        // Registration happens in the constructor, so each instance joins the tracker's listener
        // list, and nothing in the shown code removes it.
        AppLifecycleTracker.getInstance().listeners.add(this);
        this.store = fileBackedList;
        this.parser = parser;
        this.tagLog = tagLog;
    }

    @Override
    public void add(String key, String value) {
        this.store.add(this.parser.parseItemPair(key, value));
    }

    @Override
    public void addAll(List<T> items) {
        // addAll skips the parser, so the items must already be of type T.
        this.store.addAll(items);
    }

    @Override
    public void add(String key) {
        // Keys alone are stored as items too, through parseItem.
        this.store.add(this.parser.parseItem(key));
    }

    @Override
    public void onApplicationBackground(Activity activity) {
        // Stop and destroy are handled the same way; tagLog only chooses which load method runs.
        if (this.tagLog) {
            this.store.loadTags(this.parser);
        } else {
            this.store.loadImpressions(this.parser);
        }
    }

    @Override
    public void onApplicationStop(Activity activity) {
        // Only the background and stop events trigger a load; start and foreground do nothing.
        if (this.tagLog) {
            this.store.loadTags(this.parser);
        } else {
            this.store.loadImpressions(this.parser);
        }
    }

    @Override
    public void onApplicationStart(Activity activity) {
    }

    @Override
    public void onApplicationForeground(Activity activity) {
    }
}
