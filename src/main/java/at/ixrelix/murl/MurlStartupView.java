/*
 * Shows the startup image and, once a configuration is attached, reports its laid-out size and the
 * window's focus state to it.
 */
package at.ixrelix.murl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

//=========================================================
// MURL BOOTSTRAP VIEW IMPLEMENTATION (Android)
//=========================================================

public class MurlStartupView extends ImageView
{
  public MurlConfiguration configuration;
  public boolean windowFocused;

  public MurlStartupView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public MurlStartupView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
  }

  @Override public void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);

    isShown();
    // Nothing is reported until configuration is set. Size is the layout rectangle, e.g. left 0
    // and right 720 give w = 720, and focus is resent with it so the configuration gets both
    // together.
    if(configuration != null)
    {
      // update view size

      int w = right - left;
      int h = bottom - top;
      configuration.SetViewSize(w, h);

      // pass on window focus

      configuration.WindowFocusChanged(windowFocused);
    }
  }

  /**
   * Takes the spec's size for AT_MOST and EXACTLY specs and the suggested minimum otherwise,
   * ignoring the image's own size.
   */
  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    setMeasuredDimension(
      getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
      getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)
    );
  }

  @Override public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    // Stored for the next layout, and passed on to the configuration now.
    windowFocused = hasFocus;
    if(configuration != null)
      configuration.WindowFocusChanged(hasFocus);
  }

}
