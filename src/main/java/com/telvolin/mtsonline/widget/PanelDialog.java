/*
 * Hosts a drawing panel split into numbered pages, each stored as a JSON file and a PNG in the
 * responses directory, named from fileName and pageIndex. Button clicks drive undo, redo, eraser,
 * clear, a popup for pen color and width that is built on first use, page switching and adding
 * pages. Switching pages and closing save on a background thread behind a loading dialog and then
 * post a message to messageHandler. The left and right paths also reload the panel from the new
 * page's JSON before posting. Touches go to the panel view, and Back undoes a stroke.
 */
package com.telvolin.mtsonline.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.NetworkUtil;

import java.io.File;

import org.json.JSONException;

public class PanelDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private String fileName;
	private int pageIndex;

	/**
	 * Builds the current page's JSON path from the current pageIndex. For example, fileName "a"
	 * with pageIndex 2 gives the responses dir + "a-2.j". The PNG path below follows the same
	 * pattern.
	 */
	public String getJsonPath()
	{
		return FileUtils.getResponsesDir() + fileName + "-" + pageIndex + ".j";
	}

	private PanelView panelView;

	protected PanelDialog(Context context)
	{
		super(context);
	}
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        panelView.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void	show()
    {
        super.show();
    }

    @Override
    public void dismiss()
    {
        try
        {
        	showLoading(getContext().getString(R.string.wait));
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					savePage();
					messageHandler.obtainMessage(1).sendToTarget();
				}
			}).start();
        }
        catch(Exception ex)
        {
        	hideLoading();
        }
    }

	/**
	 * Writes nothing unless the panel reports changes. Otherwise it creates the responses
	 * directory if needed (mkdir makes only one level) and writes the JSON, then the PNG, for the
	 * current pageIndex. Errors are logged and not thrown, so callers always go on to their next
	 * step.
	 */
	public void savePage()
	{
		try
		{
			if (panelView.getModify())
			{
		    	String newContent=panelView.getJSONArray().toString();

		        File filePath=new File(FileUtils.getResponsesDir());
		        if (!filePath.exists()) filePath.mkdir();
		    	FileUtils.writeFile(getJsonPath(), newContent);
				FileUtils.savePng(panelView.getBitmap(), getImagePath());
			}
		}
		catch (Exception ex)
		{
			FileLog.logException("Panel", ex);
		}
	}

	private String getImagePath()
	{
		return FileUtils.getResponsesDir() + fileName + "-" + pageIndex + ".png";
	}

	@Override
    public void onBackPressed()
    {
		panelView.undo();
    }

	/**
	 * Preview line whose height is set to the chosen stroke width and whose background shows the
	 * chosen color.
	 */
	View strokeLine;

	/**
	 * The color popup opens below this view with a 2 dp vertical offset.
	 */
	View anchorView;
	PopupWindow colorPopup;
	
	SeekBar strokeSeekBar;
	
	ImageView closeButton;
	
	View colorSwatch1, colorSwatch2, colorSwatch3, colorSwatch4, colorSwatch5, colorSwatch6, colorSwatch7, colorSwatch8;
	
	TextView pageIndicator;

	@Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
	        case R.id.panel_saveclose:
	        	dismiss();
	            break;

	        case R.id.panel_back:
	            panelView.undo();
	            break;
	
	        case R.id.panel_next:
	            panelView.redo();
	            break;
	
	        case R.id.panel_eraserset:
	            panelView.resetColor();
	            break;
	
	        case R.id.panel_clear:
                panelView.clear();
	            break;

	        case R.id.panel_handset:
	        	// The popup is built once and cached; later palette taps only toggle its
	        	// visibility.
	        	if (colorPopup == null)
		        {
	        		View popupView=LayoutInflater.from(getContext()).inflate(R.layout.popu_handset, null);
	        		closeButton=(ImageView)popupView.findViewById(R.id.popu_handset_close);
	        		colorSwatch1=popupView.findViewById(R.id.popu_handset_color1);
	        		colorSwatch2=popupView.findViewById(R.id.popu_handset_color2);
	        		colorSwatch3=popupView.findViewById(R.id.popu_handset_color3);
	        		colorSwatch4=popupView.findViewById(R.id.popu_handset_color4);
	        		colorSwatch5=popupView.findViewById(R.id.popu_handset_color5);
	        		colorSwatch6=popupView.findViewById(R.id.popu_handset_color6);
	        		colorSwatch7=popupView.findViewById(R.id.popu_handset_color7);
	        		colorSwatch8=popupView.findViewById(R.id.popu_handset_color8);
	        		strokeLine=popupView.findViewById(R.id.popu_handset_line);
	        		strokeSeekBar=(SeekBar)popupView.findViewById(R.id.popu_handset_seekbar);
	        		
	        		closeButton.setOnClickListener(this);
	        		colorSwatch1.setOnClickListener(this);
	        		colorSwatch2.setOnClickListener(this);
	        		colorSwatch3.setOnClickListener(this);
	        		colorSwatch4.setOnClickListener(this);
	        		colorSwatch5.setOnClickListener(this);
	        		colorSwatch6.setOnClickListener(this);
	        		colorSwatch7.setOnClickListener(this);
	        		colorSwatch8.setOnClickListener(this);
	        		strokeSeekBar.setOnSeekBarChangeListener(this);
	        		// Widths range from 1 to 50, since onProgressChanged ignores 0. The listener
	        		// is already set, so setting progress to 1 gives the preview line and the pen
	        		// a starting width of 1.
	        		strokeSeekBar.setMax(50);
	        		strokeSeekBar.setProgress(1);
	
	        		colorPopup = new PopupWindow(popupView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	        		colorPopup.setOutsideTouchable(true);
	        		colorPopup.showAsDropDown(anchorView, 0, NetworkUtil.dpToPx(getContext(), 2));
		        }
		        else
		        {
		        	if (colorPopup.isShowing())
		        		colorPopup.dismiss();
		        	else
		        		colorPopup.showAsDropDown(anchorView, 0, NetworkUtil.dpToPx(getContext(), 2));
		        }
	        	
	        	// Runs on every palette tap, whether the tap opened or closed the popup.
	        	panelView.applyTagColor();
	            break;
	        case R.id.popu_handset_close:
	            if (colorPopup != null) colorPopup.dismiss();
	            break;
	            
	        case R.id.popu_handset_color1:
	        case R.id.popu_handset_color2:
	        case R.id.popu_handset_color3:
	        case R.id.popu_handset_color4:
	        case R.id.popu_handset_color5:
	        case R.id.popu_handset_color6:
	        case R.id.popu_handset_color7:
	        case R.id.popu_handset_color8:
	        	// Each swatch carries its RGB hex value in its tag
	        	String colorString=view.getTag().toString();
	        	// For example, a tag of "FF0000" gives opaque red. A tag that is not a valid hex
	        	// color makes parseColor throw.
	        	int color=Color.parseColor("#"+colorString);
				
	        	panelView.setCurrentColor(color);
	        	// The chosen color is stored both as the panel's current color and in the panel
	        	// view's tag. colorPreview must be set before any swatch is tapped.
	        	panelView.setTag(color);
	        	strokeLine.setBackgroundColor(color);
	        	colorPreview.setBackgroundColor(color);
	        	
	            break;
	
	        case R.id.panel_left:
	        	// The order matters: savePage runs while pageIndex still points at the old page,
	        	// so the old page's files are written before the index moves and the new page's
	        	// JSON is loaded.
	        	if (pageIndex>0)
	        	{
		        	try
		        	{
		        		showLoading(getContext().getString(R.string.wait));
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								savePage();
	
								//Load Last Page JSON
								pageIndex--;
								try
								{
							    	// If the JSON fails to parse, the error is only printed; the
							    	// index has already changed and the handler is still notified.
							    	panelView.loadJson(getJsonPath());
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
	
								// Message 0 marks the end of a page switch, unlike message 1 sent
								// after the save on close.
								messageHandler.sendEmptyMessage(0);
							}
						}).start();
		        	}
		        	catch(Exception ex)
		        	{
		        		hideLoading();
		        	}
	        	}
	            break;
	
	        case R.id.panel_right:
	        	// With pageCount 3, moving right works only from indices 0 and 1.
	        	if (pageIndex+1<pageCount)
	        	{
		        	try
		        	{
		        		showLoading(getContext().getString(R.string.wait));
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								savePage();
								
								//Load Next Page JSON
								pageIndex++;
								try
								{
							    	panelView.loadJson(getJsonPath());
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
	
								messageHandler.sendEmptyMessage(0);
							}
						}).start();
		        	}
		        	catch(Exception ex)
		        	{
		        		hideLoading();
		        	}
	        	}
	            break;
	        case R.id.panel_add:
	        	if (pageCount<maxPages)
	        	{
	        		// Unlike page switching, this save runs on the calling thread and shows no
	        		// loading dialog.
	        		savePage();
	
	        		pageIndex=pageCount;
	    			panelView.setJsonPath(getJsonPath());
	    			panelView.clearCanvas();
	
					// The new page goes after the last one: with a count of 4 the index becomes 4 and
					// the count 5, from whichever page the add was tapped.
					pageCount=pageIndex+1;
	    			// The indicator is one-based, so after adding a fifth page it reads "5/5".
	    			pageIndicator.setText((pageIndex+1)+"/"+pageCount);
	        	}
	        	else
	        		AlertUtils.showShortToast(getContext(), "已超过最大页数");
	            break;
        }
    }

    LoadingDialog loadingDialog;

    /**
     * If a loading dialog is already visible, only its text changes; otherwise AlertUtils opens a
     * new one, which is stored for hideLoading.
     */
    protected void showLoading(String msg)
    {
        if (loadingDialog != null&&loadingDialog.isShowing()) loadingDialog.setMessage(msg);
        else loadingDialog = AlertUtils.showProgressDialog(getContext(), msg);
    }

    protected void hideLoading()
    {
        // Clearing the field means the next showLoading always opens a fresh dialog.
        if (loadingDialog != null) loadingDialog.dismiss();

        loadingDialog = null;
    }
    
    /**
     * maxPages caps pageCount when adding a page, and pageCount is the upper bound for moving
     * right.
     */
    int maxPages, pageCount;
    View colorPreview;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
    	// Progress 0 is skipped, so the line and pen keep their last width. Any other value sets
    	// the preview line's height in pixels and the pen size to the same number.
    	if (progress!=0)
        {
	    	ViewGroup.LayoutParams layoutParams=strokeLine.getLayoutParams();
	        layoutParams.height=progress;
	        strokeLine.setLayoutParams(layoutParams);
	        panelView.setCurrentSize(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
    
    /**
     * Receives message 0 after a page switch and message 1 after the save on close, both sent from
     * worker threads.
     */
    Handler messageHandler;
}
