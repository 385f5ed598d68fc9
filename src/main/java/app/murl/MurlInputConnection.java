/*
 * Turns input method edits into key events for the native engine instead of keeping its own
 * editable buffer. Each edit copies targetText into currentText and then changes targetText:
 * applyDiff handles composing or committed strings and deleteCodePoints handles deletions.
 * sendTextDiff then emits the backspaces and UTF-32 code points that turn the old text into the
 * new. lastComposing and the composing region link successive setComposingText and commitText
 * calls, so a changing composition replaces itself rather than piling up. targetText changes only
 * while the view is running, and each override also passes the call on to BaseInputConnection.
 */
package app.murl;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;

public class MurlInputConnection extends BaseInputConnection {
    public MurlGLView glView;
    public boolean active;
    /**
     * The composing string already applied to targetText. The next setComposingText or commitText
     * diffs against it, and an empty value means nothing is pending.
     */
    public String lastComposing;
    /**
     * The text the engine should hold once all sent keys are processed.
     */
    public String targetText;
    /**
     * Snapshot of targetText taken at the start of each edit, the old side that sendTextDiff
     * compares against.
     */
    public String currentText;
    /**
     * Region from setComposingRegion, kept as start <= end. A non-zero length makes the next
     * setComposingText delete that many chars first.
     */
    public int composingStart;
    public int composingEnd;

    public MurlInputConnection(MurlGLView glView, boolean fullEditor) {
        super(glView, fullEditor);
        this.glView = glView;
        this.active = false;
        this.lastComposing = "";
        this.targetText = "";
        this.currentText = "";
        this.composingStart = this.composingEnd = 0;
    }

    @Override
    public boolean beginBatchEdit() {
        return super.beginBatchEdit();
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        return super.clearMetaKeyStates(states);
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        if(text != null) {
            text.toString();
        }
        return super.commitCompletion(text);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        toNonNullString(text);
        if(glView.isRunning()) {
            currentText = targetText;
            // The committed text replaces the pending composition. With lastComposing "helo" and
            // commit "hello", "hel" is kept and the tail "o" is swapped for "lo".
            applyDiff(lastComposing, toNonNullString(text));
            sendTextDiff();
        }
        lastComposing = "";
        composingStart = composingEnd = 0;
        return super.commitText(text, newCursorPosition);
    }

    public final String toNonNullString(CharSequence text) {
        return text == null || text.length() == 0 ? "" : text.toString();
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        if(glView.isRunning()) {
            currentText = targetText;
            // Only text before the cursor is removed from targetText; afterLength reaches just the
            // base class.
            deleteCodePoints(beforeLength);
            sendTextDiff();
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean endBatchEdit() {
        return super.endBatchEdit();
    }

    @Override
    public boolean finishComposingText() {
        // Ending the composition keeps its text in targetText and forgets the pending string and
        // region.
        lastComposing = "";
        composingStart = composingEnd = 0;
        synchronized (this) {
            active = false;
        }
        return super.finishComposingText();
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        return super.getCursorCapsMode(reqModes);
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        if(request != null) {
            request.toString();
        }
        return super.getExtractedText(request, flags);
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        return super.getTextAfterCursor(n, flags);
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        return super.getTextBeforeCursor(n, flags);
    }

    @Override
    public boolean performContextMenuAction(int id) {
        return super.performContextMenuAction(id);
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        return super.performEditorAction(editorAction);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        if(data != null) {
            data.toString();
        }
        return super.performPrivateCommand(action, data);
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        return super.reportFullscreenMode(enabled);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        if(event != null) {
            event.toString();
        }
        return super.sendKeyEvent(event);
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        if(glView.isRunning()) {
            // The region is stored ordered, so (5, 2) becomes start 2, end 5.
            if(start < end) {
                composingStart = start;
                composingEnd = end;
            } else {
                composingStart = end;
                composingEnd = start;
            }
            // Clearing lastComposing makes the next setComposingText delete the region instead of
            // diffing against older text.
            lastComposing = "";
        }
        return super.setComposingRegion(start, end);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        toNonNullString(text);
        if(glView.isRunning()) {
            currentText = targetText;
            // The region's length is cut from the end of targetText, e.g. region (2, 5) deletes
            // three chars. Because lastComposing is then empty, the new text is appended in full.
            int rangeLength = composingEnd - composingStart;
            if(rangeLength > 0) {
                deleteCodePoints(rangeLength);
                lastComposing = "";
            }
            applyDiff(lastComposing, toNonNullString(text));
            sendTextDiff();
            composingStart = composingEnd = 0;
        }
        lastComposing = toNonNullString(text);
        return super.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean setSelection(int start, int end) {
        return super.setSelection(start, end);
    }

    // Replaces the part of targetText that came from source with the differing tail of target
    public final void applyDiff(String source, String target) {
        // compareCount counts code points while index advances in chars, so surrogate pairs are
        // stepped over whole.
        int compareCount = Math.min(source.codePointCount(0, source.length()), target.codePointCount(0, target.length()));
        int index = 0;
        for(int i = 0; i < compareCount; i++) {
            int codePoint = source.codePointAt(index);
            if(codePoint == target.codePointAt(index)) {
                index += Character.charCount(codePoint);
            } else {
                break;
            }
        }
        // Drops from targetText's end the chars of source past the common prefix. E.g. source
        // "help" and target "held" drop "p" and append "d". A negative length is clamped to 0.
        int keepLength = Math.max(targetText.length() - (source.length() - index), 0);
        targetText = targetText.substring(0, keepLength);
        targetText = targetText + target.substring(index, target.length());
    }

    // Sends backspaces and code points that turn currentText into targetText
    public final void sendTextDiff() {
        int sourceCount = currentText.length();
        int sourceLength = currentText.codePointCount(0, sourceCount);

        int targetCount = targetText.length();
        int targetLength = targetText.codePointCount(0, targetCount);

        int compareCount = Math.min(sourceLength, targetLength);
        int index = 0;
        int i;

        for(i = 0; i < compareCount; i++) {
            int codePoint = currentText.codePointAt(index);
            if(codePoint == targetText.codePointAt(index)) {
                index += Character.charCount(codePoint);
            } else {
                break;
            }
        }

        // i is the code point length of the common prefix, so each differing code point of
        // currentText costs one KEYCODE_DEL.
        int deleteCount = sourceLength - i;
        for(int j = 0; j < deleteCount; j++) {
            MurlJniBridge.KeyboardInputCode(glView.nativeHandle, KeyEvent.KEYCODE_DEL);
        }

        // index already points past the common prefix in targetText, so only its differing tail is
        // sent. E.g. "cat" to "cart" sends one delete, then "r" and "t".
        for(; i < targetLength; i++) {
            int codePoint = targetText.codePointAt(index);
            MurlJniBridge.KeyboardInputUTF32(glView.nativeHandle, codePoint);
            index += Character.charCount(codePoint);
        }
    }

    /**
     * Removes trailing code points but counts n in chars, so a surrogate pair uses two of it. With
     * n = 1 on a trailing pair, the whole pair is still dropped.
     */
    public final void deleteCodePoints(int n) {
        if(targetText.length() > 0) {
            while(n > 0 && targetText.length() > 0) {
                int charCount = targetText.length();
                int lastCodePointLength = Character.charCount(targetText.codePointBefore(charCount));
                if(lastCodePointLength == 0) {
                    break;
                }
                targetText = targetText.substring(0, targetText.length() - lastCodePointLength);
                n -= lastCodePointLength;
            }
        }
    }

    public synchronized boolean isActive() {
        return active;
    }
}
