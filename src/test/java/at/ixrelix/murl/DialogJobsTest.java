/*
 * Opens the engine's system dialogs through MurlJniBridge, then presses, cancels or closes them.
 * For each one it checks the SystemDialogClosed call sent back with the dialog id and a result.
 * Button labels are added per dialog id before opening. Robolectric's main looper is idled by
 * hand, so each step that posts to the UI thread is followed by idle.
 */
package at.ixrelix.murl;

import static at.ixrelix.murl.EngineRun.await;
import static at.ixrelix.murl.EngineRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The engine's system dialogs: built by MurlActivityBase.onCreateDialog, closed back to the engine. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
  private EngineRun run;

  @Before
  public void start() throws InterruptedException { run = new EngineRun(); }

  @After
  public void stop() { run.close(); }

  /** Creates a dialog with the buttons, opens it and returns the dialog shown. */
  private AlertDialog open(int id, String... buttons) {
    for (String label : buttons)
      MurlJniBridge.AddSystemDialogButton(run.handle, id, label);
    // OpenSystemDialog returns 1, yet the dialog shows only once the UI thread has run.
    assertEquals(1, MurlJniBridge.OpenSystemDialog(run.handle, id));
    idle();
    // This is still the previous dialog when nothing opened, which noButtonsGiveNoDialog relies
    // on.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String label(AlertDialog dialog, int which) {
    return String.valueOf(dialog.getButton(which).getText());
  }

  @Test
  public void systemDialogReportsTheButtonPressed() throws InterruptedException {
    int id = MurlJniBridge.CreateSystemDialog(run.handle, "Bonus", "Take it?");
    AlertDialog dialog = open(id, "No", "Yes");
    assertEquals("Bonus", String.valueOf(shadowOf(dialog).getTitle()));
    assertEquals("Take it?", String.valueOf(shadowOf(dialog).getMessage()));
    // With two buttons, the first added is negative and the second positive.
    assertEquals("No", label(dialog, DialogInterface.BUTTON_NEGATIVE));
    assertEquals("Yes", label(dialog, DialogInterface.BUTTON_POSITIVE));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // The result is the pressed button's index in add order, so Yes gives 1.
    assertEquals(List.of(id, 1), await("SystemDialogClosed", 1));
    MurlJniBridge.DestroySystemDialog(run.handle, id);
    // Destroying removes the id from pendingDialogs.
    assertNull(run.platform.dialogManager.pendingDialogs.get(id));
  }

  @Test
  public void oneAndThreeButtonsMapToResultsByIndex() throws InterruptedException {
    int one = MurlJniBridge.CreateSystemDialog(run.handle, "One", "");
    AlertDialog dialog = open(one, "OK");
    // A single button is the positive one, with result 0.
    assertEquals("OK", label(dialog, DialogInterface.BUTTON_POSITIVE));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(List.of(one, 0), await("SystemDialogClosed", 1));

    int[] buttons = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE };
    int three = MurlJniBridge.CreateSystemDialog(run.handle, "Three", "");
    dialog = open(three, "A", "B", "C");
    for (int i = 0; i < 3; i++) {
      // Reopening the same id without new labels shows A, B and C again.
      if (i > 0)
        dialog = open(three);
      assertEquals("ABC".substring(i, i + 1), label(dialog, buttons[i]));
      dialog.getButton(buttons[i]).performClick();
      idle();
      // await counts every close so far, including the one from the first dialog, hence 2 + i.
      assertEquals(List.of(three, i), await("SystemDialogClosed", 2 + i));
    }
  }

  @Test
  public void cancelAndCloseReportNoButton() throws InterruptedException {
    int id = MurlJniBridge.CreateSystemDialog(run.handle, "T", "M");
    // A cancel reports -1.
    open(id, "OK").cancel();
    idle();
    assertEquals(List.of(id, -1), await("SystemDialogClosed", 1));

    AlertDialog dialog = open(id);
    // CloseSystemDialog returns 1, dismisses the dialog and also reports -1.
    assertEquals(1, MurlJniBridge.CloseSystemDialog(run.handle, id));
    idle();
    assertEquals(false, dialog.isShowing());
    assertEquals(List.of(id, -1), await("SystemDialogClosed", 2));
  }

  @Test
  public void noButtonsGiveNoDialog() {
    int id = MurlJniBridge.CreateSystemDialog(run.handle, "T", "M");
    Dialog before = ShadowDialog.getLatestDialog();
    // Without buttons, opening shows nothing.
    open(id);
    assertSame(before, ShadowDialog.getLatestDialog());
  }
}
