/*
 * Runs the dial-pad tab of the calling app: a number field, a twelve-key keypad, call, chat,
 * backspace and show/hide buttons, and a list of recent numbers. onCreateView only inflates the
 * layout, and every onResume calls startDialpadPage to find the views again and attach fresh
 * listeners. Keys feed putNumber. The call button, the keyboard's Done action and the recents rows
 * all lead to handleUseVoip, which picks an in-app call, a native dial, a phone-to-phone request
 * or a callback from AppSettings.useVoip. Recents load on a background task into
 * PhoneService.recents and are then turned into map rows in recentsData for RecentsAdapter on the
 * main thread. Most state is shared through static fields of PhoneService, TabAct, AppFlags and
 * AppSettings.
 */
package app.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.CharacterPickerDialog;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.audio.AppFlags;
import app.audio.Initializer;
import app.opus.EditTextHelper;

import com.welravel.blacktievoipapp.Call;
import com.welravel.blacktievoipapp.Chat;
import com.welravel.blacktievoipapp.ChatInboxList;
import com.welravel.blacktievoipapp.ContactDetails;
import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.R;
import com.welravel.blacktievoipapp.TabAct;

import compat.ContextHelper;
import settings.AppSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Nearly every method wraps its whole body in try/catch and logs any Throwable through AppLog
 * instead of rethrowing. A failing step therefore leaves the screen part-built rather than
 * crashing the host activity.
 */
public final class PhoneFragment extends Fragment {
    /**
     * onCreate sets this and onDestroy clears it only while it still points at this object. An
     * older fragment being destroyed after a newer one was created leaves the newer reference in
     * place.
     */
    public static PhoneFragment instance;
    /**
     * Set in onCreateView by casting the host activity. The static RecentsAdapter has no link to
     * the fragment and reads this field to style its rows.
     */
    public static TabAct tabActivity;
	/**
	 * Found again on every startDialpadPage call. Each listener in this class reads and writes the
	 * dialed text through this field.
	 */
	public AutoCompleteTextView phoneNumberInput;
	/**
	 * Rebuilt on every startDialpadPage call, but always over the same recentsData list, so a new
	 * adapter shows whatever rows that list holds.
	 */
	public RecentsAdapter recentsAdapter = null;
	/**
	 * Kept as a field so the next startDialpadPage call can remove the earlier watcher. It stays
	 * null until the first call.
	 */
	public TextWatcher numberWatcher = null;
	/**
	 * Written by startChat and sent by startChatActivity as the Chat intent's "action" extra. The
	 * code sets "apisms", "nativesms", "voipsms" or "voipchat".
	 */
	public String chatType = "";
	public ImageButton digit0Button = null;
	public ImageButton digit1Button = null;
	public ImageButton digit2Button = null;
	public ImageButton digit3Button = null;
	public ImageButton digit4Button = null;
	public ImageButton digit5Button = null;
	public ImageButton digit6Button = null;
	public ImageButton digit7Button = null;
	public ImageButton digit8Button = null;
	public ImageButton digit9Button = null;
	public ImageButton starButton = null;
	public ImageButton hashButton = null;
	/**
	 * One flag per digit 0–9. The star and hash keys have no long-press action and so need no
	 * flag.
	 */
	public boolean skipDigit0Touch = false;
	public boolean skipDigit1Touch = false;
	public boolean skipDigit2Touch = false;
	public boolean skipDigit3Touch = false;
	public boolean skipDigit4Touch = false;
	public boolean skipDigit5Touch = false;
	public boolean skipDigit6Touch = false;
	public boolean skipDigit7Touch = false;
	public boolean skipDigit8Touch = false;
	public boolean skipDigit9Touch = false;
	public ImageButton callButton = null;
	/**
	 * These four keypad rows and recentsRow are switched as a group. Either all four rows are
	 * visible and the recents row is gone, or the other way round.
	 */
	public TableRow dialpadRow1 = null;
	public TableRow dialpadRow2 = null;
	public TableRow dialpadRow3 = null;
	public TableRow dialpadRow4 = null;
	public TableRow recentsRow = null;
	public ListView recentsList = null;
	public TextView ratingView = null;
	public Spinner didSpinner = null;
	public Vibrator vibrator = null;
	/**
	 * Each reconnect or populate run replaces the task held here. onSaveInstanceState and
	 * onDestroy cancel whatever is still running.
	 */
	public ReConnectTask reConnectTask = null;
	public PopulateRecentsTask populateTask = null;
	/**
	 * Not read or written anywhere in this class.
	 */
	public boolean unusedFlag = false;
	public View mainView = null;
	/**
	 * Backing list for RecentsAdapter. Each map holds the keys name, number, presence, blfimg,
	 * blfhint and icon_menu, matching the adapter's from-array. onPause empties it and
	 * populateRecentsList refills it in the order of PhoneService.recents.
	 */
	public final ArrayList<HashMap<String, Object>> recentsData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Works with lastRecentClickNumber to spot a second tap on the same recent entry within 6000
	 * ms.
	 */
	public long lastRecentClickTime = 0L;
	public String lastRecentClickNumber = "";
	/**
	 * Two separate 1000 ms throttles, both compared against AppLog.now(): one for the
	 * recent-details action, one for the call button.
	 */
	public long lastMenuClickTime = 0L;
	public long lastCallClickTime = 0L;
	/**
	 * Both belong to showCallAccessDialog. The flag lets it skip the spinner's first selection
	 * callback, and the string holds the access number the user picked.
	 */
	public boolean spinnerInitialized = false;
	public String selectedCallAccess = "";

	static {
		new ArrayList<>();
	}

	public PhoneFragment() {
		new ArrayList<>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate sits inside the try, so even a failure there is only logged.
		try {
			super.onCreate(savedInstanceState);
			
			// onResume writes the same timestamp again, so it tracks the latest time the phone tab
			// came up.
			PhoneService.lastPhoneStartTime = SystemClock.elapsedRealtime();
			
			instance = this;
	        
			// Background mode is turned off here, in onStart and in onResume, each time only when
			// the service and its stack both exist.
			if (PhoneService.instance != null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setBackgroundMode(false);
	        AppLog.getInstance().log(5, "EVENT, phone onCreate");
	        
	        // A custom-brand build with no stored username or password asks TabAct to restart and
	        // finishes the host activity. The return then skips all remaining setup.
	        if (AppFlags.customBrand) {
		        if (AppSettings.username==null || AppSettings.username.length()<=0 || AppSettings.password==null || AppSettings.password.length()<=0) {
		        	if (TabAct.instance!=null) TabAct.instance.restart("appstart_2");
		        	this.getActivity().finish();
		        	return;
		        }
	        }

			// Without a custom brand, fewer than one account and a check state below 2, an
			// AccountCheckRunnable is posted for 2000 ms later. Otherwise the state is raised to
			// at least 1. Example: accountCount 0 and state 0 schedule the check, while
			// accountCount 1 and state 0 only set the state to 1.
			if (!AppFlags.customBrand && TabAct.accountCount<1 && TabAct.accountCheckState<2) {
				try {
					new Handler().postDelayed(new AccountCheckRunnable(this), 2000);
				} catch (Throwable e) {
					AppLog.getInstance().logError(3,"phone CheckAccount", e);
				}
			} else {
				if (!AppFlags.customBrand && TabAct.accountCheckState<1) TabAct.accountCheckState=1;
			}
			
			// The setting comes back as a string and is compared with the literal "true"; any
			// other value leaves both modes as they are.
			if (AppLog.getInstance().getSetting("validprovisioning",false).equals("true")) {
				AppFlags.securityMode=4;
				AppFlags.connectionMode=2;
			}

			// This only records a start request when the user agent is not running yet. Nothing is
			// started from this call.
			if (!PhoneService.uaStarted) PhoneService.startUaRequested=true;
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone create", e);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Only the inflation happens here. The keypad, fields and listeners are wired in
			// startDialpadPage from onResume, so none of them work before the first resume.
			mainView = inflater.inflate(R.layout.phone, container, false);
			AppLog.getInstance().log(3, "EVENT, phone onCreateView");
			// A host that is not a TabAct makes this cast throw. The catch then logs and returns
			// null as the view.
			tabActivity = (TabAct) getActivity();
			if (PhoneService.instance == null) AppLog.getInstance().startPhoneService(getActivity(), "phone onCreateView");
			return mainView;
		} catch (Throwable e) {
			AppLog.getInstance().logError(3,"phone onCreateView", e);
			return null;
		}
	}
	
	@Override
	public void onResume() {
		try {
			super.onResume();
			PhoneService.lastPhoneStartTime = SystemClock.elapsedRealtime();
            // Runs before the pending-number and in-call checks below, because they rely on
            // phoneNumberInput and the listeners it sets up.
            startDialpadPage();  //it will restart service if needed
			if (PhoneService.instance != null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setBackgroundMode(false);
			// A number left in TabAct.pendingNumber is copied into the field once and then
			// cleared, so the next resume does not apply it again.
			String pendingNumber = TabAct.pendingNumber;
			if (pendingNumber!=null && pendingNumber.length()>0 && phoneNumberInput!=null) {
				phoneNumberInput.setText(TabAct.pendingNumber);
				TabAct.pendingNumber = "";
			}
			AppLog.getInstance().log(5, "EVENT, phone onResume");
			// While a call is active, resuming the tab brings the Call screen back with empty
			// number and type extras. Call.startedFromResume tells it that it was reopened this
			// way.
			if (PhoneService.isInCall) {
	        	AppLog.getInstance().log(3, "EVENT, phone onResume checkIfInCall = true, StartCallActivity called");
	            Call.startedFromResume = true;
				Intent i = new Intent(getActivity(), Call.class);
				i.putExtra("number", "");
				i.putExtra("type", "");
				i.putExtra("isvideocall", "false");
				startActivity(i);
			}

			// startDialpadPage has just built a new adapter, so it is attached again here together
			// with the long-press menu.
			if (recentsList != null) {
				recentsList.setAdapter(recentsAdapter);
				recentsList.setTextFilterEnabled(false);
				recentsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
						showListItemMenu(position);
						return true;
					}
				});
			}	

			AppLog.getInstance().log(5, "EVENT, phone resumed");

		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone onResume", e);
		}
	}
	
	@Override
	public void onPause() {
		try {
			super.onPause();
			// With isPhoneActive false, a populate task that finishes after this point drops its
			// result instead of touching the list.
			PhoneService.isPhoneActive = false;
			AppLog.getInstance().log(5, "EVENT, phone paused");
			// Emptying the rows and resetting the adapter leaves the visible list blank until
			// handlePopulateResult fills it again.
			recentsData.clear();
			if (recentsList != null) recentsList.setAdapter(recentsAdapter);
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone onPause", e);
		}
	}
	
	@Override
	public void onStart() {
		try {
			super.onStart();
			AppLog.getInstance().log(5, "EVENT, phone onStart");
			// startDialpadPage also sets this flag, so it is true both after onStart and after
			// each resume.
			PhoneService.isPhoneActive = true;
			if (PhoneService.instance != null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setBackgroundMode(false);
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone onStart", e);
		}
	}
	
	@Override
	public void onStop() {
		try {
			super.onStop();
			PhoneService.isPhoneActive = false;
			AppLog.getInstance().log(5, "EVENT, phone stopped");
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone onStop", e);
		}
	}
	
	@Override
	public void onDestroyView() {
		try {
			super.onDestroyView();
			// From here on getMainView returns null and logs an error. Any later view lookup fails
			// inside its caller's try block.
			mainView = null;
		} catch (Throwable e) {
			AppLog.getInstance().logError(3,"phone onDestroyView", e);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The comparison keeps a newer fragment's static reference if this older one is
			// destroyed after it.
			if (instance == this) instance = null;
			PhoneService.isPhoneActive = false;
			// Marks in the shared UiState that this fragment has been destroyed.
			UiState.phoneDestroyed = true;
			// Running tasks are cancelled only when the host activity is finishing. cancel(false)
			// does not interrupt the worker thread. The fields are cleared either way, so a task
			// that keeps running is no longer tracked here.
			if (populateTask != null && getActivity().isFinishing() && populateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				populateTask.cancel(false);
			}
			populateTask = null;
			if (reConnectTask != null && getActivity().isFinishing() && reConnectTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				reConnectTask.cancel(false);
			}
			reConnectTask = null;
			AppLog.getInstance().log(5, "EVENT, phone destroyed");
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone onDestroy", e);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration cfg) {
		try {
			// Only the base class handles the change; the fragment is not rebuilt here.
			super.onConfigurationChanged(cfg);
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone onConfigurationChanged", e);
		}
	}

	/**
	 * Wires up the whole screen and needs mainView from onCreateView. It runs on every resume and
	 * builds fresh listeners each time, so none are carried over from an earlier pass. An
	 * exception partway through stops the wiring at that step, and only the log records it.
	 */
	public void startDialpadPage() {
		try {
			AppLog.getInstance().prepareScreen(getActivity(),"");
			PhoneService.isPhoneActive = true;
			
			// The from keys map in order onto the view ids: name to R.id.name, number to
			// R.id.number, presence to the presence image, blfimg and blfhint to the BLF image and
			// hint, icon_menu to the menu icon.
			recentsAdapter = new RecentsAdapter(
			        getActivity(),
			        recentsData, 
			        new String[] { "name", "number", "presence", "blfimg", "blfhint", "icon_menu" }, 
			        new int[] {R.id.name, R.id.number, R.id.presence_recent, R.id.recent_img_ct_blf, R.id.recent_hint_blf, R.id.recent_menu}
			);

			TableLayout main_bg1 = (TableLayout)getMainView().findViewById(R.id.phone_background_1);
			AppLog.getInstance().applyBackground(getActivity(), main_bg1, 0);
			LinearLayout main_bg2 = (LinearLayout)getMainView().findViewById(R.id.phone_background_2);
			AppLog.getInstance().applyBackground(getActivity(), main_bg2, 0);
			
		    phoneNumberInput = (AutoCompleteTextView)getMainView().findViewById(R.id.phonenumber);
			
			LinearLayout ratingLayout = (LinearLayout)getMainView().findViewById(R.id.rating_layout);
			ratingView = (TextView)getMainView().findViewById(R.id.rating_view);
			// The hint is picked in order: brand 27, brand 60, any other custom brand, then the
			// default string resource.
			if (AppFlags.customBrand && AppFlags.brandId == 27) phoneNumberInput.setHint("ABC");
			else if (AppFlags.customBrand && AppFlags.brandId == 60) {
				phoneNumberInput.setHint("Enter # or Contact Name");
			} else if (AppFlags.customBrand) phoneNumberInput.setHint(getResources().getString(R.string.label_phone_nr_customized));
			else phoneNumberInput.setHint(getResources().getString(R.string.label_phone_nr));
			phoneNumberInput.setCursorVisible(true);
			// Left-aligned while empty. The text watcher centres the text once anything is typed
			// and sets it back to the left when the field is cleared.
			phoneNumberInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	        phoneNumberInput.setFocusable(true);
	        // Focus is requested now and again after 100 ms through a Handler, in case the first
	        // request is lost while the layout is still settling.
	        phoneNumberInput.requestFocus();
    		AppLog.getInstance().focusInput(getActivity(),phoneNumberInput, "DialpadStart");
	    	new Handler().postDelayed(new Runnable(){
	    	    public void run(){  
    				try {
	    	    		AppLog.getInstance().focusInput(getActivity(),phoneNumberInput, "DialpadStart from timer");
	    			} catch (Throwable e) {
	    				AppLog.getInstance().logError(2,"phone StartDialpadPage inner run", e);
	    	    	}
	    	    }
	    	}, 100);
	    	  
			// The watcher of an earlier resume is taken off first, so only one runs per keystroke.
			if (numberWatcher != null) phoneNumberInput.removeTextChangedListener(numberWatcher);
			// Only onTextChanged does any work. Setting the text inside it calls the watcher
			// again, but the shortened text has no newline, so the second pass just keeps the
			// centred layout.
			numberWatcher = new TextWatcher(){
			    public void afterTextChanged(Editable s) {
			    }
			    public void beforeTextChanged(CharSequence s, int start, int count, int after){
			    }
			    public void onTextChanged(CharSequence s, int start, int before, int count){
			    	// Any text that is not blank after trimming counts as input. Whitespace only
			    	// gets the same left-aligned layout as an empty field.
			    	if (s != null && s.toString()!=null && s.toString().trim().length()>0) {
					    phoneNumberInput.setFocusable(true);
					    phoneNumberInput.requestFocus();					
					    phoneNumberInput.setCursorVisible(true);
					    phoneNumberInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
			            //keep only the first line of a pasted multi-line number
						String str = s.toString();
						if (str != null) {
							str = str.trim();
			            	// After trim() a newline can no longer be first, so a positive index
			            	// means a line break after some content. Example: a pasted "123\n456"
			            	// becomes "123".
			            	if (str.indexOf("\n")>0) {
								str = str.substring(0, str.indexOf("\n"));
								if (str!=null && str.length()>0) phoneNumberInput.setText(str);
							}
						}
			    	} else {
			    		phoneNumberInput.setCursorVisible(true);
						phoneNumberInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL );
			    	}
			    } 
			};
			phoneNumberInput.addTextChangedListener(numberWatcher);
			// Done places a call only when the trimmed text is not empty. Returning false lets the
			// default editor-action handling run as well.
			phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_DONE) {
						String s = phoneNumberInput.getText().toString().trim();
		  				if (s!=null && s.length()>0) onCallClick();
					}
					return false;
				}
			});
	        
	        // Every key is looked up and styled the same way. styleButton gets 1 only for the call
	        // button and 0 for all others.
	        digit0Button = (ImageButton)getMainView().findViewById(R.id.btn0);
	        AppLog.getInstance().styleButton(getActivity(),digit0Button, 0);
	        digit1Button = (ImageButton)getMainView().findViewById(R.id.btn1);
	        AppLog.getInstance().styleButton(getActivity(),digit1Button, 0);
	        digit2Button = (ImageButton)getMainView().findViewById(R.id.btn2);
	        AppLog.getInstance().styleButton(getActivity(),digit2Button, 0);
	        digit3Button = (ImageButton)getMainView().findViewById(R.id.btn3);
	        AppLog.getInstance().styleButton(getActivity(),digit3Button, 0);
	        digit4Button = (ImageButton)getMainView().findViewById(R.id.btn4);
	        AppLog.getInstance().styleButton(getActivity(),digit4Button, 0);
	        digit5Button = (ImageButton)getMainView().findViewById(R.id.btn5);
	        AppLog.getInstance().styleButton(getActivity(),digit5Button, 0);
	        digit6Button = (ImageButton)getMainView().findViewById(R.id.btn6);
	        AppLog.getInstance().styleButton(getActivity(),digit6Button, 0);
	        digit7Button = (ImageButton)getMainView().findViewById(R.id.btn7);
	        AppLog.getInstance().styleButton(getActivity(),digit7Button, 0);
	        digit8Button = (ImageButton)getMainView().findViewById(R.id.btn8);
	        AppLog.getInstance().styleButton(getActivity(),digit8Button, 0);
	        digit9Button = (ImageButton)getMainView().findViewById(R.id.btn9);
	        AppLog.getInstance().styleButton(getActivity(),digit9Button, 0);
	        starButton = (ImageButton)getMainView().findViewById(R.id.btnast);
	        AppLog.getInstance().styleButton(getActivity(),starButton, 0);
	        hashButton = (ImageButton)getMainView().findViewById(R.id.btndiez);
	        AppLog.getInstance().styleButton(getActivity(),hashButton, 0);
			// Runs after all twelve key fields are assigned, since it receives the fragment and
			// not the single buttons.
			AppLog.getInstance().styleDialpad(this);
	        ImageButton showhideButton = (ImageButton)getMainView().findViewById(R.id.btn_showhide_numpad);
	        AppLog.getInstance().styleButton(getActivity(),showhideButton, 0);    
	        callButton = (ImageButton)getMainView().findViewById(R.id.btncall);
	        AppLog.getInstance().styleButton(getActivity(),callButton, 1);
	        ImageButton chatButton = (ImageButton)getMainView().findViewById(R.id.btnchat);
	        AppLog.getInstance().styleButton(getActivity(),chatButton, 0);
			
			AppLog.getInstance().initResources();
	        ImageButton backspaceButton = (ImageButton)getMainView().findViewById(R.id.btnbackspace);
	        AppLog.getInstance().styleButton(getActivity(),backspaceButton, 0);    
	        
	        // Theme 22 swaps in its own button images and text colours. The colour resource is
	        // written out as hex and parsed back, so an ARGB value like ff112233 goes through as
	        // "#ff112233".
	        int theme = AppLog.getInstance().getIntSetting("theme", 0, false);
	        if (theme == 22) {
	        	backspaceButton.setImageResource(R.drawable.btn_backspace_txt_grey);
	        	showhideButton.setImageResource(R.drawable.btn_numpad_txt_grey);
	        	callButton.setImageResource(R.drawable.btn_call_txt_green);
	        	chatButton.setImageResource(R.drawable.icon_message_grey);
	        	phoneNumberInput.setTextColor(Color.parseColor("#" + Integer.toHexString(ContextHelper.getColor(getActivity(),R.color.text_color_white_22))));
		        phoneNumberInput.setHintTextColor(Color.parseColor("#cccccc"));
	        }
	        
	        dialpadRow1 = (TableRow)getMainView().findViewById(R.id.row_dialpad_1);
	        dialpadRow2 = (TableRow)getMainView().findViewById(R.id.row_dialpad_2);
	        dialpadRow3 = (TableRow)getMainView().findViewById(R.id.row_dialpad_3);
	        dialpadRow4 = (TableRow)getMainView().findViewById(R.id.row_dialpad_4);
	        recentsRow = (TableRow)getMainView().findViewById(R.id.row_recents);
	        recentsList = (ListView)getMainView().findViewById(R.id.listrecents);
	        // At start the recents view replaces the keypad only when all four rows exist, recents
	        // are not empty, the stored keypad state is not 1 (missing counts as 0) and
	        // quick_access_list is 1 (missing counts as 1). On first launch the second read, with
	        // default -1, finds no value and stores "0".
	        if (dialpadRow1 != null && dialpadRow2 != null && dialpadRow3 != null && dialpadRow4 != null && PhoneService.recents!=null && PhoneService.recents.size()>0) {
		        if (AppLog.getInstance().getIntSetting("dialpad_last_state", 0, false)!=1 && AppLog.getInstance().getIntSetting("quick_access_list", 1, false)==1) {
				    dialpadRow1.setVisibility(View.GONE);
				    dialpadRow2.setVisibility(View.GONE);
				    dialpadRow3.setVisibility(View.GONE);
				    dialpadRow4.setVisibility(View.GONE);
				    recentsRow.setVisibility(View.VISIBLE);
			        if (AppLog.getInstance().getIntSetting("dialpad_last_state", -1, false)<0) AppLog.getInstance().putSetting("dialpad_last_state", "0");
					// Recents already held and not marked changed are shown straight from memory.
					// Otherwise a background task reloads them first.
					if (!PhoneService.recentsChanged && PhoneService.recents!=null && PhoneService.recents.size()>0) handlePopulateResult();
					else execPopulateTask();
		        } else if(AppLog.getInstance().getIntSetting("dialpad_last_state", -1, false)<0) {
		        	AppLog.getInstance().putSetting("dialpad_last_state", "0");
		        }
	        }
	        
	        getMainView().findViewById(R.id.phone_main_view);
		    LinearLayout didView = (LinearLayout)getMainView().findViewById(R.id.did_view);
		    didSpinner = (Spinner)getMainView().findViewById(R.id.did_list);
		    TableRow didSeparator = (TableRow)getMainView().findViewById(R.id.did_view_separator);

		    // The brand checks come after the generic styling and theme step, so their colours,
		    // images and hints override those.
		    if (AppFlags.brandId == 49) {
		    	showhideButton.setVisibility(View.GONE);
		    	chatButton.setVisibility(View.GONE);
				callButton.setBackgroundColor(Color.parseColor("#2A981B"));
			}
			
			if (AppFlags.brandId == 50) {
				chatButton.setImageResource(R.drawable.icon_recharge_dollar);
	            phoneNumberInput.setHint("Phone number");
	        }
			
			if (AppFlags.brandId == 59) {
				phoneNumberInput.setHint("Phone Number");
			}

			if (AppFlags.brandId == 72) {
				chatButton.setVisibility(View.GONE);
			}
			
			//Listeners
			callButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		try {
		    			AppLog.getInstance().log(5,"EVENT, phone StartDialpadPage call onclick");
		    			onCallClick();
		    			ratingView.setText(" ");
		    		} catch (Throwable e) {
		    			AppLog.getInstance().logError(3, "set onclick for view hyhfdsstyj", e);
		    		}
	    		}
	    	});
	
	        // Toggles between the keypad and the recents view and saves the choice: "0" for
	        // recents, "1" for keypad. startDialpadPage and populateRecentsList read it back on
	        // later visits.
	        showhideButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		try {
			        	if (dialpadRow1.getVisibility()==View.VISIBLE) {
						    dialpadRow1.setVisibility(View.GONE);
						    dialpadRow2.setVisibility(View.GONE);
						    dialpadRow3.setVisibility(View.GONE);
						    dialpadRow4.setVisibility(View.GONE);
						    recentsRow.setVisibility(View.VISIBLE);
							if (!PhoneService.recentsChanged && PhoneService.recents!=null && PhoneService.recents.size()>0) handlePopulateResult();
							else execPopulateTask();
							AppLog.getInstance().putSetting("dialpad_last_state", "0");
			    		} else {
			    			recentsRow.setVisibility(View.GONE);
						    dialpadRow1.setVisibility(View.VISIBLE);
						    dialpadRow2.setVisibility(View.VISIBLE);
						    dialpadRow3.setVisibility(View.VISIBLE);
						    dialpadRow4.setVisibility(View.VISIBLE);
							AppLog.getInstance().putSetting("dialpad_last_state", "1");
			    		}
		    		} catch (Throwable e) {
		    			AppLog.getInstance().logError(3, "set onclick for view mhgffdsvbvy77", e);
		    		}
	    		}
	    	});        
			
			// Name and number are read from the tapped row's text views, not from
			// PhoneService.recents.
			if (recentsList != null) recentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> adapter, View myView, int myItemInt, long mylng) {
					try {
					    AppLog.getInstance().log(5,"EVENT, phone RecentOnListItemClick");
					    
					    String name = "";
					    String number = "";
					    TextView textPhoneName = (TextView)myView.findViewById(R.id.name);
					    TextView textPhoneNumber = (TextView)myView.findViewById(R.id.number);
					    if (textPhoneName!=null) name = textPhoneName.getText().toString();
					    if (textPhoneNumber!=null) number = textPhoneNumber.getText().toString();
					    // populateRecentsList blanks the number when it equals the name, so the
					    // name is used instead. Example: a row with name "1001" and number ""
					    // dials "1001".
					    if (number == null || number.trim().length() <= 0) {
					    	if (name == null || name.trim().length() <= 0) number = "";
					    	else number = name;
					    }

					    if (number.length()>0) {
						    // With prefill on, the first tap stores the number in
						    // TabAct.pendingNumber. startCallActivity then puts it into the field
						    // and does not call. Example: a tap on "555" at 0 ms only fills the
						    // field, and a second tap on "555" at 3000 ms clears the pending
						    // number, so that call goes through.
						    if (AppSettings.prefillRecentNumber > 0) {
						        if (SystemClock.elapsedRealtime() - lastRecentClickTime < 6000 && lastRecentClickNumber.equals(number)) { //second tap on the same entry clears the prefill
						        	lastRecentClickNumber = "";
						        	TabAct.pendingNumber = "";
						        } else {
						        	TabAct.pendingNumber = number;
						        	lastRecentClickNumber = number;
						        }
						    }

						    handleUseVoip(number, false);      
						} else AppLog.getInstance().log(2,"ERROR,phone RecentOnListItemClick number NOT FOUND");

					    // Updated on every tap, including taps on rows where no number was found.
					    lastRecentClickTime = SystemClock.elapsedRealtime();

					} catch (Throwable e) {
						AppLog.getInstance().logError(2,"phone RecentOnListItemClick", e);
					} 
			    }
			});
			
			chatButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		try {
		    		    // Brand 50 swaps the chat key for the recharge dialog, matching the dollar
		    		    // icon set for it above.
		    		    if (AppFlags.brandId == 50) {
		    		    	showCreditRecharge();	
		    		    } else {
				    		AppLog.getInstance().log(5,"EVENT, phone StartDialpadPage chat onclick");
				    		onChatClick();
		    		    }
		    		} catch (Throwable e) {
		    			AppLog.getInstance().logError(3, "set onclick for view hghjysrrr", e);
		    		}
	    		}
	    	});
			
			//backspace
		    backspaceButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
	        		AppLog.getInstance().log(5,"EVENT, phone StartDialpadPage backspace onclick");
		    		try {
		    			// keypadfeedback defaults to 3. Only values 1 and 3 give vibration and
		    			// haptic feedback, and only when a vibrator was found.
		    			int keyPadFeedbackType = AppLog.getInstance().getIntSetting("keypadfeedback", 3, false);
		    			if (keyPadFeedbackType==1 || keyPadFeedbackType==3) {
		    				if (vibrator!=null) {
			    				vibrator.vibrate(30); //30ms
			    		        if (AppFlags.sdkInt() >= Build.VERSION_CODES.O_MR1) getView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			    		        else getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		    				}
	                	}
	
		    			// The last character of the trimmed text is removed. Clearing the field
		    			// and then appending puts the cursor at the end. Example: "12345" becomes
		    			// "1234", and an empty field stays unchanged.
		    			String str = phoneNumberInput.getText().toString().trim();
						if (str!=null && str.length()>0) {
							str=str.substring(0, str.length()-1); 
			    			phoneNumberInput.setText("");
			    			phoneNumberInput.append(str);
						}    		
		    		} catch (Throwable e) {
		    			AppLog.getInstance().logError(2, "btn_backspaceferwstrt", e);
		    		}
	    		}
	    	});
		    
		    // Returning true consumes the long press, so no click follows and the field is simply
		    // cleared.
		    backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
		    	public boolean onLongClick(View arg0) {
		    		int keyPadFeedbackType = AppLog.getInstance().getIntSetting("keypadfeedback", 3, false);
		    		if (keyPadFeedbackType==1 || keyPadFeedbackType==3) {
			    		vibrator.vibrate(30); //30ms
	                    getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                	}

	            	phoneNumberInput.setText("");
	                return true;
			    }
			});
	    	
		    //a long press sets the skip flag so that the following release does not also enter the digit
		    digit0Button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			if (event.getAction() == MotionEvent.ACTION_UP) {
				    	if (skipDigit0Touch) skipDigit0Touch = false;
				    	else putNumber("0");
	    			}
	    			return false;
	    		}
	    	});

		    digit1Button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			if (event.getAction() == MotionEvent.ACTION_UP) {
				    	if (skipDigit1Touch) skipDigit1Touch = false;
				    	else putNumber("1");
	    			}
	    			return false;
				}
	    	});

		    digit2Button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			if (event.getAction() == MotionEvent.ACTION_UP) {
				    	if (skipDigit2Touch) skipDigit2Touch = false;
				    	else putNumber("2");
	    			}
	    			return false;
				}
	    	});

		    digit3Button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			if (event.getAction() == MotionEvent.ACTION_UP) {
				    	if (skipDigit3Touch) skipDigit3Touch = false;
				    	else putNumber("3");
	    			}
	    			return false;
				}
	    	});

		    digit4Button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			if (event.getAction() == MotionEvent.ACTION_UP) {
				    	if (skipDigit4Touch) skipDigit4Touch = false;
				    	else putNumber("4");
	    			}
	    			return false;
				}
	    	});

		    digit5Button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			if (event.getAction() == MotionEvent.ACTION_UP) {
				    	if (skipDigit5Touch) skipDigit5Touch = false;
				    	else putNumber("5");
	    			}
	    			return false;
				}
	    	});

		    digit6Button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			if (event.getAction() == MotionEvent.ACTION_UP) {
				    	if (skipDigit6Touch) skipDigit6Touch = false;
				    	else putNumber("6");
	    			}
	    			return false;
				}
	    	});

		    digit7Button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			if (event.getAction() == MotionEvent.ACTION_UP) {
				    	if (skipDigit7Touch) skipDigit7Touch = false;
				    	else putNumber("7");
	    			}
	    			return false;
				}
	    	});

		    digit8Button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			if (event.getAction() == MotionEvent.ACTION_UP) {
				    	if (skipDigit8Touch) skipDigit8Touch = false;
				    	else putNumber("8");
	    			}
	    			return false;
				}
	    	});

		    digit9Button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			if (event.getAction() == MotionEvent.ACTION_UP) {
				    	if (skipDigit9Touch) skipDigit9Touch = false;
				    	else putNumber("9");
	    			}
	    			return false;
				}
	    	});

		    // Star and hash have no long-press action, so every release enters the character.
		    starButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			if (event.getAction() == MotionEvent.ACTION_UP) {
			    		putNumber("*");
	    			}
	    			return false;
				}
	    	});

		    hashButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			if (event.getAction() == MotionEvent.ACTION_UP) {
			    		putNumber("#");
	    			}
	    			return false;
				}
	    	});


		    // A long press on 0 enters "+". A long press on 1 dials voicemail, and 2–9 open a
		    // picker with that key's letters in lower and upper case.
		    digit0Button.setOnLongClickListener(new View.OnLongClickListener() {
		    	public boolean onLongClick(View arg0) {
			    	skipDigit0Touch = true;
			    	putNumber("+");
			    	return true;
			    }
			});
		    
		    digit1Button.setOnLongClickListener(new View.OnLongClickListener() {
		    	public boolean onLongClick(View arg0) {
			    	skipDigit1Touch = true;
		    		onVoicemailClick();
			    	return true;
			    }
			});
		    
		    digit2Button.setOnLongClickListener(new View.OnLongClickListener() {
		    	public boolean onLongClick(View arg0) {
			    	skipDigit2Touch = true;
			        showCharacterPicker("abcABC");
			    	return true;
			    }
			});
		    
		    digit3Button.setOnLongClickListener(new View.OnLongClickListener() {
		    	public boolean onLongClick(View arg0) {
			    	skipDigit3Touch = true;
			        showCharacterPicker("defDEF");
			    	return true;
			    }
			});
		    
		    digit4Button.setOnLongClickListener(new View.OnLongClickListener() {
		    	public boolean onLongClick(View arg0) {
			    	skipDigit4Touch = true;
			        showCharacterPicker("ghiGHI");
			    	return true;
			    }
			});
		    
		    digit5Button.setOnLongClickListener(new View.OnLongClickListener() {
		    	public boolean onLongClick(View arg0) {
			    	skipDigit5Touch = true;
			        showCharacterPicker("jklJKL");
			    	return true;
			    }
			});
		    
		    digit6Button.setOnLongClickListener(new View.OnLongClickListener() {
		    	public boolean onLongClick(View arg0) {
			    	skipDigit6Touch = true;
			        showCharacterPicker("mnoMNO");
		    	    return true;
			    }
			});
		    
		    digit7Button.setOnLongClickListener(new View.OnLongClickListener() {
		    	public boolean onLongClick(View arg0) {
			    	skipDigit7Touch = true;
			        showCharacterPicker("pqrsPQRS");
			    	return true;
			    }
			});
		    
		    digit8Button.setOnLongClickListener(new View.OnLongClickListener() {
		    	public boolean onLongClick(View arg0) {
			    	skipDigit8Touch = true;
			        showCharacterPicker("tuvTUV");
			    	return true;
			    }
			});
		    
		    digit9Button.setOnLongClickListener(new View.OnLongClickListener() {
		    	public boolean onLongClick(View arg0) {
			    	skipDigit9Touch = true;
			    	showCharacterPicker("wxyzWXYZ");
			    	return true;
			    }
			});
	        
		    // Android 12 and later get the vibrator from VibratorManager, older versions from the
		    // vibrator service. This is the last step of the setup, and the key handlers read it
		    // only when a key is pressed later.
		    if (AppFlags.sdkInt() >= Build.VERSION_CODES.S) {
		    	VibratorManager vm = (VibratorManager)getActivity().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
		    	vibrator = vm.getDefaultVibrator();
		    } else {
			    vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		    }
		    AppLog.getInstance().log(5, "EVENT, phone created");
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone start phone activity", e);
		}
	}
	
	public void showRatingWhileType() {
		try {
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone ShowRatingWhyleType", e);
		}
	}
	
	public void onCallClick() {
		try {
	        // The service timestamp is set before the throttle check, so it also records taps that
	        // are then ignored.
	        PhoneService.lastCallClickTime = SystemClock.elapsedRealtime();
		    AppLog.getInstance().log(5,"EVENT, phone CallOnClick");
		    String number = phoneNumberInput.getText().toString().trim();
		    String redialnr = AppLog.getInstance().getSetting("redial",false);
		    // With text, the number is dialed. With an empty field, the saved redial number is
		    // only put into the field and the user must tap again. With neither, err_msg_1 is
		    // logged.
		    if (number!=null && number.length()>0) {
		    	// Example: taps at 0 ms and 600 ms give a single call, while a third tap at 1200
		    	// ms goes through.
		    	if (AppLog.now() - lastCallClickTime < 1000) return; //ignore repeated taps within 1 second
		    	lastCallClickTime = AppLog.now();
			    
			    AppLog.getInstance().log(5,"EVENT, phone CallOnClick clicked");
			    handleUseVoip(number, false);
			} else if (redialnr.length() > 0) {
	    		phoneNumberInput.setText("");
	    		phoneNumberInput.append(redialnr);
		    } else AppLog.getInstance().log(1, getResources().getString(R.string.err_msg_1));
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone CallOnClick", e);
		}
	}

	public void onChatClick() {
		try {
	        String number = phoneNumberInput.getText().toString().trim();
	        // An empty field leads through startChat to startChatActivity with no number, which
	        // opens the chat inbox.
	        if (number!=null && number.length()>0) startChat(number);
	        else startChat("");
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone ChatOnClick", e);
		}
	}

	public void showCreditRecharge() {
			try {
				// Brand 27, or any recharge URL whose trimmed form does not start with "*", opens
				// the URL directly. Only a leading "*" leads to the coupon dialog below.
				if (AppFlags.brandId == 27) {
					AppLog.getInstance().openUrl(getActivity(), AppSettings.rechargeUrl, "");
	    			return;
				}
	            if (AppSettings.rechargeUrl.trim().indexOf("*")!=0) {
	            	AppLog.getInstance().openUrl(getActivity(), AppSettings.rechargeUrl, "");
	            	return;
	            }
				
				String title = getResources().getString(R.string.credit_recharge_title);
				String msg = getResources().getString(R.string.credit_recharge_msg);
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setMessage(msg);
		        builder.setCancelable(true);
		        final EditText input = new EditText(getActivity());
		        LinearLayout lout = new LinearLayout(getActivity());
		        ViewGroup.LayoutParams lParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		        input.setLayoutParams(lParam);
		        lout.setLayoutParams(lParam);
				lout.setPadding(10, 0, 10, 0);
		        lout.addView(input);
		        builder.setView(lout);
		        
		        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	AppLog.getInstance().log(5,"EVENT, phone CreditRecharge ok onclick");
		            	// The trimmed coupon is sent with the recharge URL through sendApiRequest.
		            	// An empty coupon only shows the err_msg_17 toast.
		            	String coupon = EditTextHelper.getTrimmedText(input);
				        if (coupon!=null && coupon.length()>0) {
				        	AppLog.getInstance().sendApiRequest(AppSettings.rechargeUrl, coupon, "", "", "", "Phone");
				        } else showToast(getResources().getString(R.string.err_msg_17));
		            }
		        });
		        builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new RechargeCancelListener());
		        AlertDialog alert11 = builder.create();
				alert11.setTitle(title);
				alert11.setIcon(R.drawable.dropdown);
				alert11.show();
				// Called after show(), once the dialog's window exists, to stretch it to full
				// width.
				alert11.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			} catch (Throwable e) {
				AppLog.getInstance().logError(2,"phone CreditRecharge", e);
			}
	    }

	/**
	 * The number is looked up in order: the stored "voicemail" setting, then
	 * AppFlags.voicemailNumber. If both are missing or empty, the dialog asks for a number and
	 * this call dials nothing. The saved number is used on the next long press of 1.
	 */
	public void onVoicemailClick() {
		try {
			String number = AppLog.getInstance().getSetting("voicemail", false);
			if (number.length() <= 0) {
				// PhoneService.getFlags() is called before each read of AppFlags.voicemailNumber.
				PhoneService.getFlags();
				if (AppFlags.voicemailNumber == null) {
					showVoicemailDialog();
					return;
				}
				PhoneService.getFlags();
				if (AppFlags.voicemailNumber.length() <= 0) {
					showVoicemailDialog();
					return;
				}
				PhoneService.getFlags();
				number = AppFlags.voicemailNumber;
			}
			handleUseVoip(number, false);
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone VoicemailOnClick", e);
		}
	}

	public void showVoicemailDialog() {
		try {
			String title = getResources().getString(R.string.sett_display_name_voicemail);
			String msg = getResources().getString(R.string.voicemail_msg);
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(msg);
	        builder.setCancelable(true);
	        final EditText input = new EditText(getActivity());
	        LinearLayout lout = new LinearLayout(getActivity());
	        ViewGroup.LayoutParams lParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	        
	        String server="";
	        String userAgent="";
	        // Both headers are read with index -1 from the user agent's current message. Each
	        // stays empty when there is no stack, user agent or current message.
	        if (PhoneService.instance != null && PhoneService.instance.sipStack!=null) {
	        	if (PhoneService.instance.sipStack.userAgent!=null && PhoneService.instance.sipStack.userAgent.currentMessage!=null) server = PhoneService.instance.sipStack.userAgent.getHeader(-1, "Server");
	        	if (PhoneService.instance.sipStack.userAgent!=null && PhoneService.instance.sipStack.userAgent.currentMessage!=null) userAgent = PhoneService.instance.sipStack.userAgent.getHeader(-1, "User-Agent");
	        }
	        //prefill the usual voicemail code for Asterisk and FreeSWITCH based servers
	        if ((userAgent!=null && (userAgent.indexOf("Asterisk")>=0 || userAgent.indexOf("FPBX")>=0 || userAgent.indexOf("FreePBX")>=0 || userAgent.indexOf("FreeSWITCH")>=0))
	        		|| ( server!=null && (server.indexOf("Asterisk")>=0 || server.indexOf("FPBX")>=0 || server.indexOf("FreePBX")>=0 || server.indexOf("FreeSWITCH")>=0) ) ) {
	        	input.setText("*97");
	        }
	        
	        input.setLayoutParams(lParam);
	        lout.setLayoutParams(lParam);
			lout.setPadding(10, 0, 10, 0);
	        lout.addView(input);
	        builder.setView(lout);
	        
    		builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
					AppLog.getInstance().log(5,"EVENT, phone SetVoceMailNumber ok onclick");
					// OK saves the trimmed text as the "voicemail" setting. An empty entry only
					// shows the err_msg_21 toast.
					String str = EditTextHelper.getTrimmedText(input);
                    if (str!=null && str.length()>0) {
                    	AppLog.getInstance().putSetting("voicemail", str);
                    } else showToast(getResources().getString(R.string.err_msg_21));
    			}
    		});
	        builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new VoicemailCancelListener());
	        AlertDialog alert11 = builder.create();
			alert11.setTitle(title);
			alert11.setIcon(R.drawable.dropdown);
			alert11.show();
			alert11.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Set after show() so that focusing the input opens the soft keyboard in the dialog's
			// window.
			input.setOnFocusChangeListener(new VoicemailFocusListener(alert11));
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone SetVoceMailNumber", e);
		}
	}

	public void showCharacterPicker(String chars) {
		try {
	        AppLog.getInstance().log(5,"EVENT, phone CharacterPicker dialpad "+chars+ " onlongclick");
			EditText editText = new EditText(getActivity());
		    LinearLayout.LayoutParams llParamWW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		    editText.setLayoutParams(llParamWW);
	    	// The picker gets a throwaway View and a null Editable, and onClick is overridden, so
	    	// a chosen character goes through putNumber like a keypress. That way it gets the same
	    	// feedback and DTMF as a normal key.
	    	CharacterPickerDialog characterPicker = new CharacterPickerDialog(getActivity(), new View(getActivity()), null, chars, false) {
            	public void onClick(View v) {
                    try { 
        	    		AppLog.getInstance().log(5,"EVENT, phone StartDialpadPage voicemail onclick");
	                    String charPressed = ((Button)v).getText().toString();
		            	// Only button labels of one or two characters are entered.
		            	if (charPressed!=null && charPressed.length()>0 && charPressed.length()<=2) putNumber(charPressed);
		            	dismiss();
                    } catch (Throwable e) {
            			AppLog.getInstance().logError(3, "set onclick for view gggczzzzz", e);
            		}
                }    
            };
            characterPicker.show();
			
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone CharacterPicker", e);
		}
	}

	public void putNumber(String dtmf) {
		try {
			AppLog.getInstance().log(5,"EVENT, phone PutNumber dialpad onclick");

			// keypadfeedback defaults to 3. 1 gives vibration only, 2 sends DTMF only, 3 does
			// both, and any other value does neither.
			int keyPadFeedbackType = AppLog.getInstance().getIntSetting("keypadfeedback", 3, false);
			if (keyPadFeedbackType==1 || keyPadFeedbackType==3) {
	    		vibrator.vibrate(30); //30ms

	    		if (AppFlags.sdkInt() >= Build.VERSION_CODES.O_MR1) getView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
	        	else getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
			
	    	String str = phoneNumberInput.getText().toString().trim();
			// Text that is blank after trimming is cleared before the append. Example: "  " plus
			// "5" becomes "5".
			if (str==null || str.length()<=0) phoneNumberInput.setText("");
			phoneNumberInput.append(dtmf);
			
			if (keyPadFeedbackType==2 || keyPadFeedbackType==3) {
	        	// The tone is sent with index -1 whenever a stack exists. Whether a call is up is
	        	// not checked here.
	        	if (PhoneService.instance != null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.sendDtmf(-1, dtmf);
            }
		
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone PutNumber", e);
		}
	}
	
	/**
	 * Returns mainView even when it is null and only logs. Callers chain findViewById on the
	 * result, and their own try blocks catch the failure.
	 */
	public View getMainView() {
		try {
	    	if (mainView==null) AppLog.getInstance().log(2,"ERROR, phone getFview main view is NULL");
		} catch (Throwable e) {
			AppLog.getInstance().logError(3,"phone getFview", e);
 		}
		return mainView;
	}

	public void showListItemMenu(final int position) {
		try {
			AppLog.getInstance().log(5, "EVENT, phone ListItemOptionsMenu click");
			// The position indexes PhoneService.recents directly. populateRecentsList builds the
			// rows in that same order, so row and entry match.
			if (position < 0 || position >= PhoneService.recents.size()) return;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String name = PhoneService.recents.get(position).get(0);
			final String number = PhoneService.recents.get(position).get(1);
			builder.setTitle(name);

			final CharSequence[] items;
			// Without video there are four items and item 3 is details. With video there are five:
			// item 3 is the video call and item 4 is details.
			boolean isValidAppLic=AppLog.getInstance().isVideoEnabled();
			if (!isValidAppLic) items = new CharSequence[4];
			else items = new CharSequence[5];
			items[0] = getResources().getString(R.string.call).trim();
			items[1] = getResources().getString(R.string.send_message).trim();
			items[2] = getResources().getString(R.string.recent_unpin).trim();
			if (!isValidAppLic) {
				items[3] = getResources().getString(R.string.recent_details).trim();
			} else {
				items[3] = getResources().getString(R.string.video_call).trim();
				items[4] = getResources().getString(R.string.recent_details).trim();
			}

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The action is found by matching the item's label, not its index, so the
					// shift caused by the optional video item has no effect.
					String curItem = items[item].toString().trim();
					AppLog.getInstance().log(5, "EVENT, phone ListItemOptionsMenu onclick: " + curItem);

					if (curItem.equals(getResources().getString(R.string.call).trim())) {
						handleUseVoip(number, false);
					} else if (curItem.equals(getResources().getString(R.string.send_message).trim())) {
						startChat(number);
					} else if (curItem.equals(getResources().getString(R.string.recent_unpin).trim())) {
						try {
							// The position is checked again because the recents list may change
							// while the menu is open.
							if(PhoneService.recents!=null && position>=0 && position<PhoneService.recents.size()) {
								String name = PhoneService.recents.get(position).get(0);
								String phoneNumber = PhoneService.recents.get(position).get(1);
								if (phoneNumber!=null && phoneNumber.length()>=1) {
									String ctid = Call.findContactId(phoneNumber);
									// The contact id must parse to zero or more and the contact
									// must be a favourite before it is unmarked. Setting
									// recentsChanged makes the list rebuild.
									if (AppLog.parseLong(ctid , -1L) >= 0L && AppLog.getInstance().isFavorite(ctid) ) {
										PhoneService.recentsChanged=true;  //to refresh instantly the recents view
										AppLog.getInstance().setFavorite(ctid, false);
									}
									
									// Pinned recents are parsed from storage once, on first use.
									// After that the list held in memory is used.
									if (!PhoneService.pinnedRecentsLoaded && AppLog.hasText(AppLog.getInstance().getPinnedRecentsData())) {
										PhoneService.pinnedRecents = AppLog.parseList(AppLog.getInstance().getPinnedRecentsData());
										PhoneService.pinnedRecentsLoaded=true;
									}
									if (PhoneService.pinnedRecents!=null && PhoneService.pinnedRecents.size()>0) {
										// Walks backwards so that removing an entry does not shift
										// the ones still to be checked. Every case-insensitive
										// match of the number is removed.
										for (int i=PhoneService.pinnedRecents.size()-1;i>=0;i--) {
											String pnum = PhoneService.pinnedRecents.get(i).get(1);
											if (pnum!=null && pnum.length()>=1 && pnum.equalsIgnoreCase(phoneNumber)) {
												PhoneService.pinnedRecents.remove(i);
												PhoneService.pinnedRecentsChanged=true;
												PhoneService.recentsChanged=true;  //to refresh instantly the recents view
											}
										}
									}
									// The list is reloaded with the refresh flag only when one of
									// the steps above changed something.
									if (PhoneService.recentsChanged) repopulate();
								} else {
									AppLog.getInstance().log(2, "ERROR, UnpinFromRecents phone number is NULL");
									showToast(getResources().getString(R.string.error_recent_unpin));
								}
							} else AppLog.getInstance().log(2, "ERROR, UnpinFromRecents invalid index: " + position);
						} catch (Throwable e) {
							AppLog.getInstance().logError(2, "phone UnpinFromRecents", e);
						}
					} else if (curItem.equals(getResources().getString(R.string.video_call).trim())) {
						handleUseVoip(number, true);
					} else if (curItem.equals(getResources().getString(R.string.recent_details).trim())) {
						onRecentMenuClick(null, position);
					} else {
						AppLog.getInstance().log(3, "ERROR, phone ListItemOptionsMenu - Undefined action for this value");
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone ListItemOptionsMenu", e);
		}
	}

	public void handleCallback(String dstnr, Activity activity) {
		try {
			AppLog.getInstance().log(5, "EVENT, phone Callback onclick");
			// A non-empty callback URL that does not start with "*" is opened as a page. A URL
			// with a leading "*" goes on to the dialog check below.
			if (AppSettings.callbackUrl.length() > 0  && AppSettings.callbackUrl.trim().indexOf("*")!=0) {
	            AppLog.getInstance().openUrl(getActivity(), AppSettings.callbackUrl, "");
	            return;
			}
			// The dialog needs a registered account and a URL of at least four characters.
			// Otherwise a callback access number longer than one character is dialed natively, and
			// failing that the call is placed in the app.
			if (PhoneService.isRegistered() && AppSettings.callbackUrl != null && AppSettings.callbackUrl.length() >= 4) {
				String title = activity.getResources().getString(R.string.menu_callback);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCancelable(true);
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.adialog_callback, (ViewGroup) activity.findViewById(R.id.root_layout));
				final EditText ownNrInput = (EditText) layout.findViewById(R.id.callback);
				final EditText dstNrInput = (EditText) layout.findViewById(R.id.destination);
				final TextView dstNrLabel = (TextView) layout.findViewById(R.id.destination_label);

				// The destination field and the last saved own number appear only when "[BNUM]"
				// occurs after the first character of the URL. Otherwise the dialog asks only for
				// the user's own number.
				if (AppSettings.callbackUrl.indexOf("[BNUM]") > 0) {
					dstNrLabel.setVisibility(View.VISIBLE);
					dstNrInput.setVisibility(View.VISIBLE);
					dstNrInput.requestFocus();
					if (dstnr != null && dstnr.trim().length() > 0) dstNrInput.setText(dstnr.trim());
					String lastNr = AppLog.getInstance().getSetting("last_callback_nr", false);
					if (lastNr.length() > 0) ownNrInput.setText(lastNr);
				}

				builder.setView(layout);
				builder.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new CallbackOkListener(ownNrInput, activity, dstNrInput));
				builder.setNegativeButton(activity.getResources().getString(R.string.btn_skip), new CallbackSkipListener());
				AlertDialog alert = builder.create();
				alert.setTitle(title);
				alert.setIcon(R.drawable.dropdown);
				alert.show();
				return;
			}
			if (AppSettings.callbackAccessNumber != null && AppSettings.callbackAccessNumber.length() > 1) {
				AppLog.getInstance().dialNative(AppSettings.callbackAccessNumber, getActivity());
				return;
			}
			startCallActivity(dstnr, false);
		} catch (Throwable e) {
			AppLog.getInstance().logError(2, "phone Callback", e);
		}
	}

	public void onAccessNumber() {
		try {
			// Without an access number nothing happens. Otherwise it is dialed natively when VoIP
			// is off, or routed like any typed number.
			if (AppSettings.accessNumber == null || AppSettings.accessNumber.length() < 1) return;
			if (!PhoneService.getFlags().isVoipEnabled()) AppLog.getInstance().dialNative(AppSettings.accessNumber, getActivity());
			else handleUseVoip(AppSettings.accessNumber, false);
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone AccessNumber", e);
		}
	}

	public void handleUseVoip(String number, boolean isVideoCall) {
		try {
	        AppLog.getInstance().log(5, "EVENT, phone HandleUsevoip number: " + number + "; isvideocall: " + Boolean.toString(isVideoCall) + "; usevoip: " + Integer.toString(AppSettings.useVoip));
			// Zero or a negative value always dials natively. Values 1 to 4 share one fallback
			// chain after their first check. When not registered, the number is dialed natively.
			// When registered with no access number, phone-to-phone is used if a URL is set, else
			// callback. When registered with an access number, "access[#]number" is dialed
			// natively. Values above 5 always call in the app.
			if (AppSettings.useVoip > 0) { //0 = native call only
				// Mode 1 places the in-app call when AppLog.canUseVoip allows it for this
				// activity.
				if (AppSettings.useVoip == 1) {
					if (AppLog.canUseVoip(getActivity())) startCallActivity(number, isVideoCall);
					else if (!PhoneService.isRegistered()) AppLog.getInstance().dialNative(number, getActivity());
					else if (AppSettings.accessNumber == null || AppSettings.accessNumber.length() <= 0) {
						if (AppSettings.phone2PhoneUrl != null && AppSettings.phone2PhoneUrl.length() > 0) {
							showPhone2Phone(number);
						} else
							handleCallback(number, getActivity());
					} else
						AppLog.getInstance().dialNative(AppSettings.accessNumber + "[#]" + number, getActivity());
				} else if (AppSettings.useVoip == 2) {
					// Mode 2 needs more than one registered account. Example: registered with
					// exactly one account, no access number and no phone-to-phone URL ends in
					// handleCallback.
					if (PhoneService.isRegistered() && PhoneService.getRegisteredAccountCount() > 1) startCallActivity(number, isVideoCall);
					else if (!PhoneService.isRegistered()) AppLog.getInstance().dialNative(number, getActivity());
					else if (AppSettings.accessNumber == null || AppSettings.accessNumber.length() <= 0) {
						if (AppSettings.phone2PhoneUrl != null && AppSettings.phone2PhoneUrl.length() > 0) {
							showPhone2Phone(number);
						} else
							handleCallback(number, getActivity());
					} else
						AppLog.getInstance().dialNative(AppSettings.accessNumber + "[#]" + number, getActivity());
				} else if (AppSettings.useVoip == 3) {
					// Mode 3 needs at least one registered account.
					if (PhoneService.isRegistered() && PhoneService.getRegisteredAccountCount() > 0) startCallActivity(number, isVideoCall);
					else if (!PhoneService.isRegistered()) AppLog.getInstance().dialNative(number, getActivity());
					else if (AppSettings.accessNumber == null || AppSettings.accessNumber.length() <= 0) {
						if (AppSettings.phone2PhoneUrl != null && AppSettings.phone2PhoneUrl.length() > 0)
							showPhone2Phone(number);
						else
							handleCallback(number, getActivity());
					} else
						AppLog.getInstance().dialNative(AppSettings.accessNumber + "[#]" + number, getActivity());
				} else if (AppSettings.useVoip == 4) {
					if (PhoneService.isRegistered() && PhoneService.getRegisteredAccountCount() >= 0) startCallActivity(number, isVideoCall);
					else if (!PhoneService.isRegistered()) AppLog.getInstance().dialNative(number, getActivity());
					else if (AppSettings.accessNumber == null || AppSettings.accessNumber.length() <= 0) {
						if (AppSettings.phone2PhoneUrl != null && AppSettings.phone2PhoneUrl.length() > 0)
							showPhone2Phone(number);
						else
							handleCallback(number, getActivity());
					} else
						AppLog.getInstance().dialNative(AppSettings.accessNumber + "[#]" + number, getActivity());
				} else if (AppSettings.useVoip == 5) {
					// Mode 5 calls in the app whenever it is registered, whatever the account
					// count.
					if (PhoneService.isRegistered()) startCallActivity(number, isVideoCall);
					else { //not registered: access number, then phone2phone, then callback, then native call
						if (AppSettings.accessNumber != null && AppSettings.accessNumber.length() > 0) {
							AppLog.getInstance().dialNative(AppSettings.accessNumber + "[#]" + number, getActivity());
						} else {
							if (AppSettings.phone2PhoneUrl != null && AppSettings.phone2PhoneUrl.length() > 0)
								showPhone2Phone(number);
							else if (AppSettings.callbackAccessNumber != null && AppSettings.callbackAccessNumber.length() > 0)
								handleCallback(number, getActivity());
							else
								AppLog.getInstance().dialNative(number, getActivity());
						}
					}
				} else startCallActivity(number, isVideoCall);
			} else AppLog.getInstance().dialNative(number, getActivity());
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone HandleUsevoip", e);
		}
	}

	public void showPhone2Phone(String phoneNrA) {
		try {
           // A URL that does not start with "*" is opened as a page. Only a leading "*" shows the
           // dialog.
           if (AppSettings.phone2PhoneUrl.trim().indexOf("*")!=0) {
        	   AppLog.getInstance().openUrl(getActivity(), AppSettings.phone2PhoneUrl, "");
               return;
           }

			String title = getResources().getString(R.string.phone2phone_title);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.adialog_p2p, (ViewGroup)getMainView().findViewById(R.id.root_layout));
			final EditText phoneNr1Input = (EditText)layout.findViewById(R.id.phoneA);
			final EditText phoneNr2Input = (EditText)layout.findViewById(R.id.phoneB);
			// The given number prefills the second field; the first is left for the user.
			if (phoneNrA != null && phoneNrA.length() > 0 ) phoneNr2Input.setText(phoneNrA);
			
			builder.setView(layout);
			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
        			AppLog.getInstance().log(5, "EVENT, phone Phone2Phone ok onclick");
 					String phoneNr1 = EditTextHelper.getTrimmedText(phoneNr1Input);
 					String phoneNr2 = EditTextHelper.getTrimmedText(phoneNr2Input);
                    // Each field needs at least two characters after trimming, checked in order,
                    // and each failure has its own toast. Only when both pass is the request sent.
                    if (phoneNr1 == null || phoneNr1.length() < 2) {
                    	showToast(getResources().getString(R.string.err_msg_18));
                    } else if (phoneNr2 == null || phoneNr2.length() < 2) {
                    	showToast(getResources().getString(R.string.err_msg_19));
                    } else {
                  		AppLog.getInstance().sendApiRequest(AppSettings.phone2PhoneUrl, "", phoneNr1, phoneNr2, "", "Phone");
                    }
	            }
	        });
			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new Phone2PhoneCancelListener());
			AlertDialog alert1 = builder.create();
			alert1.setTitle(title);
			alert1.setIcon(R.drawable.dropdown);
			alert1.show();
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone Phone2Phone", e);
		}
	}

	public void reConnect() {
		try {
			reConnectTask = null;
			// An AsyncTask can run only once, so every reconnect creates a new one.
			final ReConnectTask task = new ReConnectTask();
			reConnectTask = task;
			reConnectTask.execute();
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone ReConnect", e);
		}
	}
	
	public void showToast(String text) {
		try {
			// A long toast centred vertically on the screen; any failure is only logged.
			Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
	        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
			toast.show();
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone ShowToast", e);
		}
 	}
	
	/**
	 * Static, so it holds no reference to the fragment. The service is captured on the main thread
	 * in onPreExecute. The worker applies the stored account, stops the stack and restarts its
	 * user agent. onPostExecute then posts ReconnectFinishRunnable after 200 ms.
	 */
	public static final class ReConnectTask extends AsyncTask<Void, Void, Void> {
		public PhoneService phoneService = null;

		@Override
		public void onPreExecute() {
			try {
				AppLog.getInstance().log(5, "EVENT, phone ReConnectTask onPreExecute");
				phoneService = PhoneService.instance;
			} catch (Throwable e) {
				AppLog.getInstance().logError(2, "phone ReConnectTask onPreExecute", e);
			}
		}

		@Override
		public void onPostExecute(Void result) {
			try {
				new Handler().postDelayed(new ReconnectFinishRunnable(), 200);
			} catch (Throwable e) {
				AppLog.getInstance().logError(2, "phone ReConnectTask onPostExecute", e);
			}
		}
		
		@Override
		public Void doInBackground(Void... unused) {
			try {
				Thread.currentThread().setName("AsyncTask ReConnectTask");
				Initializer.init();
				// With no service when the task started, the account and stack steps are skipped
				// and only Initializer.init() runs.
				if (phoneService!=null) phoneService.applyStoredAccount();
				if (phoneService!=null && phoneService.sipStack!=null) {
					phoneService.sipStack.stop();
					if (phoneService.sipStack.userAgent!=null) phoneService.sipStack.userAgent.restart();
				}
			} catch (Throwable e) {
				AppLog.getInstance().logError(2, "phone ReConnectTask doInBackground", e);
			}
			return null;
		}
		
	}

	/**
	 * Differs from execPopulateTask only in setting refreshRequested, which is passed on as
	 * loadRecents' third argument.
	 */
	public void repopulate() {
		try {
			populateTask = null;
			final PopulateRecentsTask task = new PopulateRecentsTask();
			populateTask = task;
			populateTask.refreshRequested = true;
			populateTask.execute("");
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone Repopulate", e);
		}
	}
	
	public void execPopulateTask() {
		try {
			populateTask = null;
			PopulateRecentsTask pt = new PopulateRecentsTask();
			populateTask = pt;
			populateTask.execute("");
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone ExecPopulateTask", e);
		}
	}
	
	/**
	 * Not static, so it can reach getActivity and handlePopulateResult. The worker returns null
	 * when cancelled before or after loading. It returns "ok" otherwise, including after a caught
	 * exception, so the list is rebuilt from whatever was loaded.
	 */
	public final class PopulateRecentsTask extends AsyncTask<String, String, String> {
		public boolean refreshRequested=false;
		
		@Override    	
    	public void onPreExecute() {
    	}
		@Override    	
		public void onPostExecute(String result) {
	    	try {
	    		// A null result or a paused phone tab only cancels the progress display. The rows
	    		// are not rebuilt.
	    		if (!PhoneService.isPhoneActive || result==null) { 
	    			AppLog.getInstance().log(3, "EVENT, phone PopulateTask onPostExecute, activity has stopped");
               		AppLog.getInstance().cancelProgress(getActivity());
	    			return;
	    		}
				handlePopulateResult();
	    	} catch (Throwable e) {
	    		AppLog.getInstance().logError(2,"phone PopulateTask onPostExecute", e);
	    	}
    	}
		@Override
		public String doInBackground(String... args) {
			try {
				Thread.currentThread().setName("AsyncTask PopulateRecentsTask");
				Initializer.init();
				if (isCancelled()) {
					return null;
				}
				// Runs on the worker thread and fills PhoneService.recents, which
				// handlePopulateResult then reads on the main thread.
				AppLog.getInstance().loadRecents(getActivity(), false, refreshRequested);
				if (isCancelled()) {
					return null;
				}
		    } catch (Throwable e) {
                AppLog.getInstance().logError(2,"phone PopulateTask doInBackground", e);
		    } 
			return "ok";
		}
	}
	
	/**
	 * Builds the rows through populateRecentsList. It then notifies the adapter, attaches it again
	 * together with the long-press menu, and cancels the progress display on every path that gets
	 * this far.
	 */
	public void handlePopulateResult() {
		try {
    		if (!PhoneService.isPhoneActive) { 
    			AppLog.getInstance().log(3, "EVENT, phone HandlePopulateRecentsList, activity has stopped");
           		AppLog.getInstance().cancelProgress(getActivity());
    			return;
    		}
            
		    populateRecentsList();
			if (recentsList != null) {
		        recentsAdapter.notifyDataSetChanged();
				recentsList.setAdapter(recentsAdapter);
				recentsList.setTextFilterEnabled(false);
				recentsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
						showListItemMenu(position);
						return true;
					}
				});
				AppLog.getInstance().log(5, "EVENT, phone recent list populated");
	        }

       		AppLog.getInstance().cancelProgress(getActivity());
		} catch (Throwable e) {
            AppLog.getInstance().logError(2,"phone PopulateTask onPostExecute", e);
	    } 
	}
	
	/**
	 * step records how far the method got, so a logged exception shows the stage, for example
	 * "(12)" for a failure while reading an entry's number. The method returns at once when the
	 * quick list is off or for brand 49.
	 */
	public void populateRecentsList() {
		int step = 0;
		try {
			if (AppLog.getInstance().getIntSetting("quick_access_list", 1, false) == 0) return;
			if (AppFlags.brandId == 49) return;
			
			AppLog.getInstance().initResources();
			
			//add pending entries that are not yet in the recents list
        	if(PhoneService.pendingRecents!=null  && PhoneService.pendingRecents.size()>0) {
                // Each pending entry with both name and number is put at the front unless some
                // recent entry already has the same number, ignoring case. Example: recents
                // [A,111] with pending [B,222] and [C,111] gives [B,222],[A,111], and C is
                // skipped.
                for (int a=0;a < PhoneService.pendingRecents.size(); a++) {
                    List<String> rec2 = PhoneService.pendingRecents.get(a);
                    if(rec2==null || rec2.get(0)==null || rec2.get(1)==null) continue;
                    boolean exists=false;
                    for (int b=0;b < PhoneService.recents.size(); b++) {
                        if (PhoneService.recents.get(b)==null || PhoneService.recents.get(b).get(1)==null) continue;
                        if(PhoneService.recents.get(b).get(1).equalsIgnoreCase(rec2.get(1))) {
                            exists=true;
                            break;
                        }
                    }
                    if (!exists) PhoneService.recents.add(0, rec2);
                }
            }
			step = 1;
    		
	    	int nrOfEntries = 0;
            if (PhoneService.recents!=null && PhoneService.recents.size()>0) nrOfEntries = PhoneService.recents.size();
	    	AppLog.getInstance().log(3, "EVENT, phone PopulateRecentsList started: " + Integer.toString(nrOfEntries));
	    	step = 3;
	    	
			if (recentsRow == null || dialpadRow1 == null || dialpadRow2 == null || dialpadRow3 == null || dialpadRow4 == null) {
	    		AppLog.getInstance().log(2, "EVENT, phone PopulateRecentsList, stop because UI elements not are not yet initialized");
	    		return;
			}
			step = 4;
    		
			// With no entries and the keypad saved as open, the keypad is shown and nothing else
			// changes. In every other case the recents view is shown, and with no entries the
			// method returns before building rows.
			if (nrOfEntries < 1 && AppLog.getInstance().getIntSetting("dialpad_last_state", 0, false) == 1) { //dialpad enabled
				step = 5;
				recentsRow.setVisibility(View.GONE);
				dialpadRow1.setVisibility(View.VISIBLE);
				dialpadRow2.setVisibility(View.VISIBLE);
				dialpadRow3.setVisibility(View.VISIBLE);
				dialpadRow4.setVisibility(View.VISIBLE);
				return;
			}
			if (AppLog.getInstance().getIntSetting("dialpad_last_state", -1, false)<0) AppLog.getInstance().putSetting("dialpad_last_state", "0");
			step = 8;
			dialpadRow1.setVisibility(View.GONE);
			dialpadRow2.setVisibility(View.GONE);
			dialpadRow3.setVisibility(View.GONE);
			dialpadRow4.setVisibility(View.GONE);
			recentsRow.setVisibility(View.VISIBLE);
	    	
			if (nrOfEntries < 1) return;
			step = 9;
			
			// Cleared only here, just before the rebuild, so the loop's rows are the complete
			// list.
			recentsData.clear();
			step = 10;
			
			boolean visibleblf=AppLog.getInstance().isBlfVisible();
			int theme = AppLog.getInstance().getIntSetting("theme",0, false);
			
			for (int i = 0; i < nrOfEntries; i++) {
				step = 11;
				HashMap<String, Object> recentsBuffer = new HashMap<String, Object>();

				int presence;
				String blfhint="";
				
				String number = PhoneService.recents.get(i).get(1);
				step = 12;
				// The presence value may have a suffix after "_#_", which is cut off. Then "0" to
				// "5" map to offline, white, yellow, orange, red and green images, and anything
				// else to a spacer. Example: "3_#_x" becomes "3", which gives orange.
				String presenceState = PhoneService.presence.get(number);
		        if (presenceState!=null && presenceState.indexOf("_#_")>=0) presenceState = presenceState.substring(0, presenceState.indexOf("_#_"));
		        if (presenceState==null || presenceState.length()<1) {
		        	presence=R.drawable.spacer;
		        } else if (presenceState.equals("0")) {
		        	presence=R.drawable.presence_offline;
                } else if (presenceState.equals("1")) {
                	presence=R.drawable.presence_white;
                } else if (presenceState.equals("2")) {
            		presence=R.drawable.presence_yellow;
            	} else if (presenceState.equals("3")) {
            		presence=R.drawable.presence_orange;
            	} else if (presenceState.equals("4")) {
            		presence=R.drawable.presence_red;
            	} else if (presenceState.equals("5")) {
            		presence=R.drawable.presence_green;
            	} else {
            		presence=R.drawable.spacer;
            	}
				recentsBuffer.put("presence", presence);
				
				String name = PhoneService.recents.get(i).get(0);
				recentsBuffer.put("name", name);
				
				// A blank number tells the row click handler to use the name as the number.
				if (name.equals(number)) recentsBuffer.put("number", ""); //do not display number twice
	        	else recentsBuffer.put("number", number);
				
    	        // A known BLF state gets its image looked up by drawable name. If the name is
    	        // empty or no drawable matches, neither blfimg nor blfhint is put for that row.
    	        if (visibleblf && AppLog.getInstance().blfStates!=null && AppLog.getInstance().blfStates.containsKey(number)) {
    				String state = AppLog.getInstance().blfStates.get(number).get(0);
    				blfhint = AppLog.getInstance().getBlfHint(state);
    				String img = AppLog.getInstance().getBlfImage(state);
    				AppLog.getInstance().log(4, "EVENT, phone recentslist populate BLF for: " + number + "; state: " + state);
    				int resId = -1;
    				if (img.length() > 0) resId = getResources().getIdentifier(img, "drawable", getActivity().getPackageName());
    				if (resId > 0) {
    					recentsBuffer.put("blfimg", resId);
	    				recentsBuffer.put("blfhint", blfhint);
    				}
    	        } else {
    				recentsBuffer.put("blfimg", R.drawable.spacer);
    				recentsBuffer.put("blfhint", blfhint);
    	        }
 				// Theme 22 uses the grey menu icon and every other theme the default one.
 				if (theme == 22) recentsBuffer.put("icon_menu", R.drawable.menu_grey);
 				else recentsBuffer.put("icon_menu", R.drawable.menu);
        		
				recentsData.add(recentsBuffer);
			}
			step = 14;

			AppLog.getInstance().log(3, "EVENT, phone PopulateRecentsList finished");
		} catch (Throwable e) {
			AppLog.getInstance().logError(2, "phone PopulateRecentsList (" + step + ")", e);
		}
	}
	
	public void onRecentMenuClick(View v, int position) {
		try {
			// Repeated opens within 1000 ms are ignored, the same way the call button is
			// throttled.
			if (AppLog.now() - lastMenuClickTime < 1000) return; //ignore repeated taps within 1 second
			lastMenuClickTime = AppLog.now();
		    AppLog.getInstance().log(5,"EVENT, phone RecentMenuClickHandle onclick");
		    
			// A negative position means the call came from the row's menu view, and the row is
			// found from that view's parent. The details item of the long-press menu passes a real
			// position along with a null view.
			if (position < 0) {
				int pos = recentsList.getPositionForView((View) v.getParent());
				position = pos;
			}
			if (position < 0 || position >= PhoneService.recents.size()) return;
	
			phoneNumberInput.getText().toString();
			String name = PhoneService.recents.get(position).get(0);
			String number = PhoneService.recents.get(position).get(1);
			String contactId = Call.findContactId(number);
			// A matched contact opens details with its id, name and number. An unknown number
			// opens them with is_contact "false" and only the number.
			if (contactId!=null && contactId.length()>=1) {
				AppLog.getInstance().log(5, "EVENT, Phone RecentMenuClickHandle(contact) ctID: " + contactId + "; name: " + name + "; nr: " + number);
				Intent i = new Intent(getActivity(), ContactDetails.class);
				i.putExtra("contact_id", contactId);
				i.putExtra("is_contact", "true");
				i.putExtra("name", name);
				i.putExtra("number", number);
				startActivity(i);
			} else {
				AppLog.getInstance().log(5, "EVENT, Phone RecentMenuClickHandle name: " + name + "; nr: " + number);
				Intent i = new Intent(getActivity(), ContactDetails.class);
				i.putExtra("is_contact", "false");
				i.putExtra("number", number);
				startActivity(i);
			}
	    } catch (Throwable e) {
	    	AppLog.getInstance().logError(2,"phone RecentMenuClickHandle", e);
		}
	}

	/**
	 * Binds recentsData through SimpleAdapter, then adds the row background and a contact photo.
	 * Field 5 of each PhoneService.recents entry is the contact id used for the photo.
	 */
	public static final class RecentsAdapter extends SimpleAdapter {

		public RecentsAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to) {
			super(context, data, R.layout.phone_recent_row, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			try {
				v = super.getView(position, convertView, parent);
				if (v != null) {
					LinearLayout root = (LinearLayout)v.findViewById(R.id.phone_recent_row_layout);
					
					// Uses the static tabActivity, because this static class has no fragment
					// reference.
					AppLog.getInstance().applyRowBackground(tabActivity,root,3);
				}
			} catch (Throwable e) {
				AppLog.getInstance().logError(2, "phone SpecialAdapter getView", e);
				return v;
			}
			
			// Uses the freshly bound view when there is one, otherwise the recycled convertView.
			// If both are null, it logs and returns null.
			if (v != null || convertView == null) convertView = v;
			try {
				if (convertView == null) {
				    AppLog.getInstance().log(2, "ERROR, phone SpecialAdapter getView, view is NULL");
				    return null;
				}
				ImageView imageView = (ImageView) convertView.findViewById(R.id.recent_ct_img);
				// A row that already shows this entry's contact keeps its image, and no new photo
				// lookup is made for it; a row recycled for another contact loads that one's image.
				String shownContact = PhoneService.recents != null && position >= 0 && position < PhoneService.recents.size() ? PhoneService.recents.get(position).get(5) : null;
				// String.valueOf turns a missing id into "null". Two rows without an id therefore
				// share the tag "null", and a recycled row keeps its default image.
				if (imageView.getDrawable() != null && String.valueOf(shownContact).equals(imageView.getTag())) return convertView;
				imageView.setTag(String.valueOf(shownContact));
				boolean picunavailable=true;
	    		if (PhoneService.recents!=null && position>=0 && position<PhoneService.recents.size()) {
	    			String contactId = PhoneService.recents.get(position).get(5);
					// An id of "-1" or an empty id means no contact, and so does a missing photo.
					// All three lead to the default image, picked by whether TabAct's theme is
					// dark.
					if (contactId != null && contactId.length() > 0 && !contactId.equals("-1") ) {
						Bitmap picture = AppLog.getInstance().getContactPhoto(AppLog.parseLong(contactId, 0L));
			            if (picture!=null) {
		            		imageView.setImageBitmap(picture);
			            	picunavailable=false;
			            }
	                } 
	    		}
	            if (picunavailable) {
	            	if (!AppLog.getInstance().isDarkTheme(TabAct.instance)) imageView.setImageResource(R.drawable.default_contact_img_white);
	            	else imageView.setImageResource(R.drawable.default_contact_img_black);
	            }
			} catch (Throwable e) {
				AppLog.getInstance().logError(2, "phone SpecialAdapter getView", e);
			}
			return convertView;
		}
	}
	
	public void startCallActivity(final String nrvstring, boolean videocall) {
		try {
			AppLog.getInstance().log(5,"EVENT, phone StartCallActivity number: "+nrvstring);
			
		    // Both the video and the voice paths use the normalized number.
		    String nrvralt = AppLog.normalizeNumber(nrvstring);
		    // A video call goes straight to TabAct, before the pending-number step below.
		    if (videocall) {
		    	TabAct.instance.startVideoCall(nrvralt);
		    	return;
		    }
			
            String pendingNumber = TabAct.pendingNumber;
            // A pending number is put into the field and cleared, and the method returns without
            // calling. The recent-entry prefill uses this to fill the field on the first tap.
            if (pendingNumber!=null && pendingNumber.trim().length()>0) {
            	if (phoneNumberInput != null) phoneNumberInput.setText(TabAct.pendingNumber);
            	TabAct.pendingNumber = "";
            	phoneNumberInput.dismissDropDown(); //dismiss again after a short delay in case the first one has no effect
            	phoneNumberInput.postDelayed(new Runnable() {
                   @Override
            	   public void run() {
                	  try {
                		  phoneNumberInput.dismissDropDown();
                	  } catch (Throwable e) {
          				AppLog.getInstance().logError(2,"DismissDropDownRun", e);
                  	  }
                   }
            	}, 100);
            	return;
            }
            // The field is cleared just before the outgoing Call screen starts.
            if (phoneNumberInput != null) phoneNumberInput.setText("");
            
            Intent i = new Intent(getActivity(), Call.class);
			i.putExtra("number", nrvralt);
			i.putExtra("type", "outgoing");
			i.putExtra("isvideocall", videocall?"true":"false");
			startActivity(i);

		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone StartCallActivity", e);
		}
	}

	public void startChat(String aNumber) {
		try {
			aNumber = AppLog.normalizeNumber(aNumber);
			// A chatMode of zero or more chooses the type directly: 3, 4 and 5 give the SMS types
			// and any other value gives "voipchat". A negative mode tries the SMS API when a URL
			// of at least three characters is set.
			if (AppSettings.chatMode >= 0) {
				if (AppSettings.chatMode == 3) chatType = "apisms";
				else if (AppSettings.chatMode == 4) chatType = "nativesms";
				else if (AppSettings.chatMode == 5) chatType = "voipsms";
				else chatType = "voipchat";
			} else if ( AppSettings.smsApiUrl!=null && AppSettings.smsApiUrl.length()>=3) {
				String s = aNumber; //ignore a leading + when checking for a phone number
				// Everything up to and including the first "+" is dropped. Example: "+12 345 678"
				// becomes "12 345 678", ten digits and spaces, and goes to SMS chat, while "alice"
				// fails the pattern and opens a VoIP chat.
				if (s.indexOf("+")>=0) s = s.substring(s.indexOf("+")+1, s.length());
				
	    		String regex = "^[0-9 ]{6,20}$";
	    		if (s.matches(regex)) {
					AppLog.getInstance().startSmsChat(getActivity(), "phone", aNumber, false);
					return;
				}
				chatType = "voipchat";
			} else chatType = "voipchat";
			
			startChatActivity(aNumber, "");
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone StartChat", e);
		}
	}
	
	public void startChatActivity(String number, String intentMessage) {
		try {
			// Brand 51 opens a web chat page instead of any chat screen.
			if (AppFlags.brandId == 51) {
			    AppLog.getInstance().openUrl(getActivity(),"http://www.chat-portal.example/#sp-bottom", "Chat");
			    return;
			}
			
			AppLog.getInstance().log(4, "EVENT, phone StartChatActivity");
			// A number opens a chat with it as both address and display name. No number opens the
			// chat inbox.
			if (number!=null && number.length()>0) {
				Intent i = new Intent(getActivity(), Chat.class);
				i.putExtra("action", chatType);
				i.putExtra("tofrom", number);
				i.putExtra("tofromname", number);
				i.putExtra("message", intentMessage);
				startActivity(i);
			} else startActivity(new Intent(getActivity(), ChatInboxList.class));
		} catch (Throwable e) {
			AppLog.getInstance().logError(2,"phone StartChatActivity", e);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
			// cancel(false) does not stop the worker thread. It only makes the populate task's
			// isCancelled checks return null, and AsyncTask then skips onPostExecute.
			if (populateTask != null && populateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				populateTask.cancel(false);
			}
			if (reConnectTask != null && reConnectTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				reConnectTask.cancel(false);
			}			
        } catch (Throwable e) {
    		AppLog.getInstance().logError(3,"phone onSaveInstanceState", e);
    	}
	}

	public final class VoicemailFocusListener implements View.OnFocusChangeListener {
		private final AlertDialog alert11;
		public VoicemailFocusListener(AlertDialog pArg0) {
			alert11 = pArg0;
		}
		@Override
		public void onFocusChange(View arg0, boolean arg1) {
			// The soft keyboard is asked for only when focus is gained. Losing focus changes
			// nothing.
			if (arg1) alert11.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}
	
	/**
	 * An inner class, so it can use the fragment's showToast and getResources for its error
	 * message.
	 */
	public final class CallbackOkListener implements DialogInterface.OnClickListener {
		private final EditText ownNrInput;
		private final Activity activity;
		private final EditText dstNrInput;
		public CallbackOkListener(EditText pArg0, Activity pArg1, EditText pArg2) {
			ownNrInput = pArg0;
			activity = pArg1;
			dstNrInput = pArg2;
		}
		@Override
		public void onClick(DialogInterface dialog, final int whichButton) {
			try {
				AppLog.getInstance().log(5, "EVENT, phone Callback ok onclick");
				String ownNumber = EditTextHelper.getTrimmedText(ownNrInput);
				String destination = EditTextHelper.getTrimmedText(dstNrInput);
				// An own number shorter than two characters shows err_msg_1 and is not saved. A
				// valid one is stored as last_callback_nr for the next dialog, then sent with the
				// destination, or "" when that is null.
				if (ownNumber == null || ownNumber.length() < 2) {
					showToast(getResources().getString(R.string.err_msg_1));
					return;
				}
				AppLog.getInstance().putSetting("last_callback_nr", ownNumber);
				AppLog.getInstance().sendApiRequest(AppSettings.callbackUrl, "", ownNumber, destination == null ? "" : destination, "", "Phone");
			} catch (Throwable e) {
				AppLog.getInstance().logError(3, "CallBack set go onclick", e);
			}
		}
	}
	
	/**
	 * Empty handlers: clicking a dialog button already closes the dialog, so these need no code.
	 */
	public final class CallbackSkipListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	}
	
	public final class Phone2PhoneCancelListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	}
	
	public final class RechargeCancelListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	}
	
	public final class VoicemailCancelListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	}
	
	public final class CallAccessCancelListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	}
	
	public void showCallAccessDialog() {
		try {
			// A saved access number is dialed at once, and the dialog only appears while none is
			// saved.
			selectedCallAccess = AppLog.getInstance().getSetting("call_access",false);
			if (selectedCallAccess.length() > 0) {
				AppLog.getInstance().dialNative(selectedCallAccess, getActivity());
				return;
			}

			String title = getResources().getString(R.string.callaccess_title);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			String message = getResources().getString(R.string.callaccess_msg);
			dialogBuilder.setMessage(message);

			String list = getResources().getString(R.string.call_access_list).trim();
			Resources resources = getResources();
			int step = 1;
			int list_id;
			//the array resource id is looked up by the name given in call_access_list
			try {
				// If the name has no matching field, list_id falls back to 0. getStringArray
				// cannot resolve that, so the outer catch logs it and no dialog appears.
				Field f = ArrayResourceIds.class.getField(list);
				step = 2;
				list_id = f.getInt(null);
			} catch (Throwable e) {
				AppLog.getInstance().logError(3, "phone getResArrayId (" + Integer.toString(step) + ")", e);
				list_id = 0;
			}
			String entryArray[] = resources.getStringArray(list_id);
			if (entryArray == null || entryArray.length <= 0) return;
			final String entryArray2[] = new String[entryArray.length];
			// Each entry's value is the part before its first comma. Example: "123456,Local" shows
			// in full in the spinner but dials "123456". An entry without a comma that equals the
			// "not selected" label at position 0 or 1 gets an empty value.
			for (int i = 0; i < entryArray.length; i++) {
				if (entryArray[i] != null && entryArray[i].length() > 0) {
					int firstSeparatorPos = entryArray[i].indexOf(",");
					if (firstSeparatorPos >= 0)
						entryArray2[i] = entryArray[i].substring(0, firstSeparatorPos);
					else {
						if (i <= 1 && entryArray[i].equals(getResources().getString(R.string.arrays_not_selected)) )
							entryArray2[i] = "";
						else
							entryArray2[i] = entryArray[i];
					}
				}
			}

			LinearLayout lnr = new LinearLayout(getActivity());
			Spinner spn = new Spinner(getActivity());
			ViewGroup.LayoutParams lParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lnr.setLayoutParams(lParam);
			spn.setLayoutParams(lParam);
			lnr.setPadding(10, 0, 10, 0);
			ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
			groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spn.setAdapter(groupAdapter);
			// selectedCallAccess is always empty at this point, because a saved value would have
			// been dialed above, so the spinner starts at position 0.
			if (selectedCallAccess != null && selectedCallAccess.length() > 0) {
				for (int i = 0; i < entryArray.length; i++) {
					if (selectedCallAccess.equals(entryArray2[i])) {
						spn.setSelection(i);
						break;
					}
				}
			} else  spn.setSelection(0);
            
            for (int i = 0; i < entryArray.length; i++) {
            	groupAdapter.add(entryArray[i]);
            }
            lnr.addView(spn);
            dialogBuilder.setView(lnr);
            
    		dialogBuilder.setPositiveButton(getResources().getString(R.string.btn_save_and_call), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
					AppLog.getInstance().log(5, "EVENT, phone CallAccessNumber saveandcall onclick");
					
					// Save-and-call needs an entry picked through the spinner. With none picked it
					// shows err_msg_22 and saves nothing.
					if (selectedCallAccess != null && selectedCallAccess.length() > 0) {
						AppLog.getInstance().putSetting("call_access", selectedCallAccess);
						AppLog.getInstance().dialNative(selectedCallAccess, getActivity());
					} else {
						showToast(getResources().getString(R.string.err_msg_22));
					}
    			}
    		});
            dialogBuilder.setNegativeButton(getResources().getString(R.string.btn_cancel), new CallAccessCancelListener());

            AlertDialog alert11 = dialogBuilder.create();
            alert11.setTitle(title);
            alert11.setIcon(R.drawable.dropdown);
            alert11.show();
            
            spinnerInitialized=false; //the first selection event comes from creating the spinner
            spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    			AppLog.getInstance().log(5, "EVENT, phone CallAccessNumber spinner onitemselected");
	    			// After the skipped first callback, each selection maps its position to the
	    			// value part. Example: choosing position 2 sets selectedCallAccess to
	    			// entryArray2[2].
	    			if (spinnerInitialized) {
	    				selectedCallAccess = entryArray2[position];
	    			}
	    			spinnerInitialized=true;
			    }
			    @Override
			    public void onNothingSelected(AdapterView<?> arg0) {
			    }
            });
            
		} catch (Throwable e) {
			AppLog.getInstance().logError(2, "phone CallAccessNumber", e);
		}
	}
}
