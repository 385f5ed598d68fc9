package app.push.connection;

import android.app.Activity;

import java.util.List;

import app.push.core.AppLifecycleTracker;

public class ValueStore<T> implements ResultListener<T>, AppLifecycleTracker.AppStateListener {
    public final FileBackedList<T> store;
    public final ValueParser<T> parser;
    public final boolean instant;

    public ValueStore(FileBackedList<T> fileBackedList, ValueParser<T> parser2, boolean inapp) {
        // Registers itself with ActivityTracker on construction; nothing here removes it.
        AppLifecycleTracker.getInstance().listeners.add(this);
        this.store = fileBackedList;
        this.parser = parser2;
        this.instant = inapp;
    }

    @Override
    public void onResult(String code, String result) {
        this.store.add(this.parser.parseItemPair(code, result));
    }

    @Override
    public void onBatch(List<T> results) {
        this.store.addAll(results);
    }

    @Override
    public void onError(String errors) {
        // Errors are stored as items too, through parseItem.
        this.store.add(this.parser.parseItem(errors));
    }

    @Override
    public void onApplicationBackground(Activity activity) {
        // Stop and destroy are handled the same way; instant only chooses which load method runs.
        if (this.instant) {
            this.store.loadTags(this.parser);
        } else {
            this.store.loadImpressions(this.parser);
        }
    }

    @Override
    public void onApplicationStop(Activity activity) {
        if (this.instant) {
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
