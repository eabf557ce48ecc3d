/*
 * Shows the account's call history as a filtered list, with per-row playback of call recordings.
 * onResume waits 110 ms, loads PhoneService.callLogList if it is not yet loaded, then calls
 * updateCallLogList. updateCallLogList builds a CallLogAdapter over listData and calls
 * populateList. populateList copies the filtered entries into the static historyList and adds one
 * row map per kept entry to listData. Clicks, long clicks, record playback and the adapter all
 * read historyList by list position, so it must stay index-aligned with listData. The filter is
 * kept in the "historyfilter" setting, and PhoneService.callLogSelection can narrow the rows to
 * given numbers.
 */
package app.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.welravel.blacktievoipapp.Call;
import com.welravel.blacktievoipapp.CallLogDetails;
import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.R;
import com.welravel.blacktievoipapp.TabAct;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.fragment.app.ListFragment;

public final class CallLogFragment extends ListFragment {
	/**
	 * Static so the static CallLogAdapter can pass it to applyRowBackground; set from the hosting
	 * activity in onCreateView.
	 */
	public static TabAct tabActivity;
	/**
	 * Set in onCreate; onDestroy clears it only if it still points to this fragment, so a newer
	 * instance is not erased.
	 */
	public static CallLogFragment instance;
	public TextView emptyView = null;
	public ImageView recordButton = null;
	public View mainView = null;
	/**
	 * One map per visible row, keyed by the adapter's "from" names; the adapter holds this same
	 * list, so clearing or filling it changes what the list shows.
	 */
	public final ArrayList<HashMap<String, Object>> listData = new ArrayList<>();
	/**
	 * The entries currently shown, in row order. Fields as read here: 0 name, 1 number, 2 date, 3
	 * type, 4 duration, 5 recording file, 6 account name. populateList replaces it with a new list
	 * and onDestroy sets it to null.
	 */
	public static ArrayList<List<String>> historyList = new ArrayList<>();
	/**
	 * Row of the last record click; -1 means no click yet, so the first click always starts
	 * playback.
	 */
	public int lastPosition = -1;
	/**
	 * Together with lastPosition, decides whether the next click on the same row starts or stops
	 * playback.
	 */
	public boolean playing = true;
	public android.os.Handler uiHandler = null;
	public RecResetRunnable recResetTimer = new RecResetRunnable();
	
	/**
	 * Puts the normal record icon back after onRecordClick has shown the pressed image for 100 ms.
	 */
	final class RecResetRunnable implements Runnable {
		@Override
		public final void run() {
			try {
				recordButton.setImageResource(R.drawable.btn_callrec);
			} catch (Throwable err) {
				AppLog.getInstance().logError(2, "calloglist on UiTimer2 run", err);
			}
		}
	}
	
	@Override
	public final void onCreate(Bundle bundle) {
		try {
			super.onCreate(bundle);
			PhoneService.lastResumeTime = android.os.SystemClock.elapsedRealtime();
			instance = this;
		} catch (Throwable err) {
			AppLog.getInstance().logError(2, "calloglist onCreate", err);
		}
	}
	
	/**
	 * Writes nothing into the bundle and does not call super, so no state of this fragment is
	 * saved.
	 */
	@Override
	public final void onSaveInstanceState(Bundle bundle) {
		
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			AppLog.getInstance().log(3, "EVENT, calloglist onViewCreated");
			// Builds the list as soon as the view exists; onResume builds it again after its
			// delay.
			updateCallLogList();
		} catch (Throwable err) {
			AppLog.getInstance().logError(3, "calloglist onViewCreated", err);
		}
	}
	
	@Override
	public final View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			mainView = inflater.inflate(R.layout.call_log_list, container, false);
			AppLog.getInstance().showLoading(getActivity(), "");
			AppLog.getInstance().log(3, "EVENT, calloglist onCreateView");
			tabActivity = (TabAct)getActivity();
			// Starts the phone service here if it is not running, because updateCallLogList and
			// playback read PhoneService.instance.
			if (PhoneService.instance == null) {
				AppLog.getInstance().startPhoneService(getActivity(), "calloglist onCreateView");
			}
			return mainView;
		} catch (Throwable err) {
			AppLog.getInstance().logError(3, "calloglist onCreateView", err);
			// With no view returned, mainView stays null and updateCallLogList fails at its
			// findViewById step.
			return null;
		}
	}
	
	@Override
	public final void onDestroy() {
		try {
			super.onDestroy();
			if (instance == this) {
				instance = null;
			}
			lastPosition = 0;
			playing = true;
			// historyList is static, so it is emptied and dropped here; populateList creates a new
			// one before the list is used again.
			if (historyList != null) {
				historyList.clear();
			}
			historyList = null;
			PhoneService.isCallLogVisible = false;
			AppLog.getInstance().log(5, "EVENT, calloglist destroyed");
		} catch (Throwable err) {
			AppLog.getInstance().logError(2, "calloglist onDestroy", err);
		}
	}
	
	@Override
	public final void onDestroyView() {
		try {
			super.onDestroyView();
			if (mainView != null) {
				mainView = null;
				AppLog.getInstance().log(3, "EVENT, calloglist onDestroyView");
			}
		} catch (Throwable err) {
			AppLog.getInstance().logError(3, "calloglist onDestroyView", err);
		}
	}
	
	@Override
	public final void onPause() {
		try {
			super.onPause();
			// The visibility flag is set and then cleared, so a paused list always ends up marked
			// as not visible.
			PhoneService.isCallLogVisible = true;
			AppLog.getInstance().log(5, "EVENT, calloglist paused");
			PhoneService.isCallLogVisible = false;
			// Installs an adapter over the emptied listData, so the paused list shows no rows
			// until the next rebuild.
			SimpleAdapter myListAdapter = new CallLogAdapter(getActivity(), listData,
										  new String[] { "call_type", "name", "number", "date", "recording", "duration", "account_name" },
										  new int[] { R.id.call_type, R.id.name, R.id.number, R.id.date, R.id.callrec, R.id.duration, R.id.account_name });
			listData.clear();
			setListAdapter(myListAdapter);
		} catch (Throwable err) {
			AppLog.getInstance().logError(2, "calloglist destroy", err);
		}
	}
	
	@Override
	public final void onResume() {
		try {
			super.onResume();
			PhoneService.isCallLogVisible = true;
			PhoneService.lastResumeTime = android.os.SystemClock.elapsedRealtime();
			AppLog.getInstance().log(5, "EVENT, calloglist resumed");
			// Tab tags are read now, so refreshTabs receives the tabs as they were at resume and
			// not as they are 110 ms later.
			final String currentTab = TabAct.tagCurrent;
			final String previousTab = TabAct.tagPrevious;
			new android.os.Handler().postDelayed(new Runnable() {
				@Override
				public final void run() {
					try {
						// Loads the stored log only once, and only for a registered account; later
						// resumes reuse PhoneService.callLogList.
						if (!PhoneService.contactsLoaded && AppLog.isRegistered(AppLog.getInstance().getAccount())) {
							String account = AppLog.getInstance().getAccount();
							PhoneService.callLogList = AppLog.loadCallLogs(account);
							PhoneService.contactsLoaded = true;
						}
						updateCallLogList();
						if (TabAct.instance != null) {
							TabAct.instance.refreshTabs(currentTab, previousTab);
						}
					} catch (Throwable err) {
						AppLog.getInstance().logError(2, "calloglist resume inner run", err);
					}
				}
			}, 110);
		} catch (Throwable err) {
			AppLog.getInstance().logError(2, "calloglist resume", err);
		}
	}
	
	@Override
	public final void onStop() {
		try {
			super.onStop();
			PhoneService.isCallLogVisible = true;
			AppLog.getInstance().log(5, "EVENT, calloglist stopped");
			// An empty selection means populateList shows every number again after the fragment is
			// stopped.
			PhoneService.callLogSelection = "";
		} catch (Throwable err) {
			AppLog.getInstance().logError(2, "calloglist stop", err);
		}
	}
	
	@Override
	public final void onConfigurationChanged(android.content.res.Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Throwable err) {
			AppLog.getInstance().logError(2, "calloglist onConfigurationChanged", err);
		}
	}
	
	/**
	 * On OK, clears the in-memory log, the shown list and the stored log of the current account,
	 * then rebuilds the rows. Cancel only logs the choice.
	 */
	public final void confirmClearCallLog() {
		try {
			String title = getContext().getString(R.string.call_log_clear);
			String body = getContext().getString(R.string.call_log_clear_msg);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(body);
			builder.setCancelable(true);
			builder.setPositiveButton(getContext().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int id) {
					AppLog.getInstance().log(5, "EVENT, calloglist ClearCallLog ok onclick");
					PhoneService.callLogList.clear();
					historyList.clear();
					String account = AppLog.getInstance().getAccount();
					AppLog.clearCallLogs(account);
					updateCallLogList();
					refreshList();
				}
			});
			builder.setNegativeButton(getContext().getString(R.string.btn_cancel), new ClearCancelListener());
			AlertDialog alert = builder.create();
			alert.setTitle(title);
			alert.setIcon(R.drawable.icon_warning);
			alert.show();
		} catch (Throwable err) {
			AppLog.getInstance().logError(2, "calloglist ClearCallLog", err);
		}
	}
	
	/**
	 * Item indexes 0 to 3 (all, missed, incoming, outgoing) are the same codes that populateList
	 * reads from "historyfilter".
	 */
	public final void showFilterDialog() {
		try {
			AppLog.getInstance().log(5, "EVENT, calloglist FilterPopup exec");
			int switchValue = 0;
			final CharSequence[] items = new String[4];
			items[0] = getContext().getString(R.string.call_log_all);
			items[1] = getContext().getString(R.string.call_log_missed);
			items[2] = getContext().getString(R.string.call_log_incoming);
			items[3] = getContext().getString(R.string.call_log_outgoing);
			int filter = AppLog.getInstance().getIntSetting("historyfilter", 0, false);
			// A stored value outside 0 to 3 leaves "all" preselected.
			switch (filter) {
				case 0:
					switchValue = 0;
					break;
				case 1:
					switchValue = 1;
					break;
				case 2:
					switchValue = 2;
					break;
				case 3:
					switchValue = 3;
					break;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getContext().getString(R.string.call_log_filter_title));
			builder.setSingleChoiceItems(items, switchValue, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int item) {
					// The chosen index is stored as text, so picking "incoming" writes "2", and
					// the list is rebuilt with that filter.
					if (item == 0) {
						AppLog.getInstance().putSetting("historyfilter", "0");
					} else {
						if (item == 1) {
							AppLog.getInstance().putSetting("historyfilter", "1");
						} else {
							if (item == 2) {
								AppLog.getInstance().putSetting("historyfilter", "2");
							} else {
								if (item == 3) {
									AppLog.getInstance().putSetting("historyfilter", "3");
								}
							}
						}
					}
					String selectedItem = Integer.toString(item);
					AppLog.getInstance().log(5, "EVENT, calloglist FilterPopup selected: " + selectedItem);
					refreshList();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getContext().getString(R.string.btn_cancel), new DismissClickListener());
			AlertDialog filterDialog = builder.create();
			filterDialog.show();
		} catch (Throwable err) {
			AppLog.getInstance().logError(2, "calloglist Filter", err);
		}
	}
	
	/**
	 * Rebuilds the rows from the current PhoneService.callLogList and filter without touching the
	 * record-button state.
	 */
	public final void refreshList() {
		try {
			SimpleAdapter myListAdapter = new CallLogAdapter(getActivity(), listData,
										  new String[] { "call_type", "name", "number", "date", "recording", "duration", "account_name" },
										  new int[] { R.id.call_type, R.id.name, R.id.number, R.id.date , R.id.callrec, R.id.duration, R.id.account_name });
			listData.clear();
			setListAdapter(myListAdapter);
			populateList();
			setListAdapter(myListAdapter);
			getListView().setOnCreateContextMenuListener(this);
			getListView().setTextFilterEnabled(false);
		} catch (Throwable err) {
			AppLog.getInstance().logError(2, "calloglist list refresh", err);
		}
	}
	
	public final void updateCallLogList() {
		// step is appended to the error log to tell which stage failed
		int step = 1;
		try {
			PhoneService.isCallLogVisible = true;
			step = 2;
			try {
				if (mainView == null) {
					AppLog.getInstance().log(2, "ERROR, calloglist getFview main view is NULL");
				}
			} catch (Throwable err) {
				AppLog.getInstance().logError(3, "calloglist getFview", err);
			}
			// If mainView is null this throws, and the outer catch logs step 2.
			emptyView = (TextView)mainView.findViewById(R.id.call_log_empty);
			if (PhoneService.isRecording && (PhoneService.instance != null)) {
				step = 3;
				PhoneService.instance.refreshState();
			}
			step = 4;
			AppLog.getInstance().log(5, "EVENT, calloglist created");
			step = 5;
			// The adapter is made before populateList fills listData; it keeps a reference to the
			// list, so the rows added later are shown.
			SimpleAdapter myListAdapter = new CallLogAdapter(getActivity(), listData,
										  new String[] { "call_type", "name", "number", "date", "recording", "duration", "account_name" },
										  new int[] { R.id.call_type, R.id.name, R.id.number, R.id.date, R.id.callrec, R.id.duration, R.id.account_name });
			step = 6;
			if (listData != null) {
				listData.clear();
			}
			step = 7;
			populateList();
			step = 8;
			ListView list = getListView();
			step = 9;
			setListAdapter(myListAdapter);
			step = 10;
			getListView().setOnCreateContextMenuListener(this);
			step = 11;
			list.setTextFilterEnabled(false);
			step = 12;

			// The dialog title is the entry's name. The first option is "edit contact" when the
			// number already matches a contact and "save to contact" otherwise, and the second
			// option deletes. Returning true consumes the long click, so onListItemClick does not
			// also fire.
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public final boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(historyList.get(position).get(0));
						CharSequence[] items = new CharSequence[2];
						String number = historyList.get(position).get(1);
						boolean matchFound = Call.getContactName(number, false).length() > 0;
						if (matchFound) {
							items[0] = getContext().getString(R.string.calllog_edit_ct).trim();
						} else {
							items[0] = getContext().getString(R.string.calllog_save_to_ct).trim();
						}
						items[1] = getContext().getString(R.string.calllog_delete).trim();
						builder.setItems(items, new ItemOptionsListener(CallLogFragment.this, items, number, position));
						builder.create().show();
					} catch (Throwable err) {
						AppLog.getInstance().logError(2, "calloglist ListItemOptionsMenu", err);
					}
					return true;
				}
			});
		} catch (Throwable err) {
			AppLog.getInstance().logError(2, "calloglist CreateCallLogList " + step, err);
		}
	}
	
	@Override
	public final void onListItemClick(ListView listView, View l, int position, long id) {
		try {
			AppLog.getInstance().log(4, "EVENT, calloglist onListItemClick");
			// Opens CallLogDetails with the name, number, date and type of the clicked entry; a
			// position past historyList is only logged.
			if (position < historyList.size()) {
				Intent intent = new Intent(getActivity(), CallLogDetails.class);
				intent.putExtra("name", historyList.get(position).get(0));
				intent.putExtra("number", historyList.get(position).get(1));
				intent.putExtra("date", historyList.get(position).get(2));
				intent.putExtra("type", historyList.get(position).get(3));
				startActivity(intent);
			} else {
				int size = historyList.size();
				AppLog.getInstance().log(2, "ERROR, calloglist onListItemClick ArrayOutOfBounds, position: " + Integer.toString(position) + "; callLog.length: " + Integer.toString(size));
			}
		} catch (Throwable err) {
			AppLog.getInstance().logError(3, "calloglist onListItemClick", err);
		}
	}
	
	/**
	 * Type codes: "0" outgoing, "1" incoming, "2" and "3" missed. Filter 1 keeps types "2" and
	 * "3", filter 2 keeps "1", filter 3 keeps "0", and any other filter keeps everything. For
	 * example, filter 2 over types "0","1","2" keeps only the "1" entry.
	 */
	public final void populateList() {
		try {
			// The empty text depends on the whole log and not on the filtered rows, so a filter
			// that hides every entry shows a blank list without the message.
			if (PhoneService.callLogList.size() <= 0) {
				emptyView.setText(getContext().getString(R.string.no_call_log));
			} else {
				emptyView.setText("");
			}
			int selectedFilter = AppLog.getInstance().getIntSetting("historyfilter", 0, false);
			if (historyList != null) {
				historyList.clear();
			}
			historyList = null;
			// The new list holds references to the entry lists of PhoneService.callLogList, so the
			// adapter's type rewrite also changes the source log.
			historyList = new ArrayList<>();
			for (int t = 0; t < PhoneService.callLogList.size(); t++) {
				if ((selectedFilter != 1 || PhoneService.callLogList.get(t).get(3).equals("2") ||
											  PhoneService.callLogList.get(t).get(3).equals("3")) &&
						(selectedFilter != 2 || PhoneService.callLogList.get(t).get(3).equals("1")) &&
						(selectedFilter != 3 || PhoneService.callLogList.get(t).get(3).equals("0"))) {
					
					historyList.add(PhoneService.callLogList.get(t));
				}
			}
			String[] selectionList = null;
			int selectionCount = 0;
			// The selection is a comma-separated list of numbers. selectionCount is 1 for a single
			// non-empty number and 2 for several; "111,222" gives 2, and only entries whose number
			// is in that list stay.
			if (PhoneService.callLogSelection != null && PhoneService.callLogSelection.length() > 0) {
				selectionList = PhoneService.callLogSelection.split(",");
				if (selectionList != null && selectionList.length > 0) {
					if (selectionList.length == 1 && selectionList[0] != null && selectionList[0].length() > 0) {
						selectionCount = 1;
					} else {
						if (selectionList.length > 1) {
							selectionCount = 2;
							for (int x = 0; x < selectionList.length; x++) {
								if (selectionList[x] == null) {
									selectionList[x] = "";
								}
							}
						}
					}
				}
			}
			int debugModeLevel = AppLog.getMode();
			String accountName = "";
			boolean skipItem;
			for (int i = 0; i < historyList.size(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				String number = historyList.get(i).get(1);
				if (number == null) {
					number = "";
				}
				if (selectionCount == 1) {
					if (!selectionList[0].equals(number)) {
						// Removing and stepping i back re-reads the same index, so historyList
						// keeps only the entries that got a row in listData.
						historyList.remove(i--);
						continue;
					}
				} else {
					if (selectionCount > 1) {
						skipItem = true;
						for (int x = 0; x < selectionList.length; x++) {
							if (selectionList[x].equals(number)) {
								skipItem = false;
								break;
							}
						}
						if (skipItem) {
							historyList.remove(i--);
							continue;
						}
					}
				}
				String callType = historyList.get(i).get(3);
				String duration = historyList.get(i).get(4);
				String recording = historyList.get(i).get(5);
				String name = historyList.get(i).get(0);
				String date = historyList.get(i).get(2);
				if (callType == null) {
					callType = "";
				}
				if (duration == null) {
					duration = "0";
				}
				if (recording == null) {
					recording = "";
				}
				if (name == null) {
					name = "";
				}
				if (date == null) {
					date = "0";
				}
				// The account name is shown only when AppLog.getMode() is above 1 and the entry
				// has a seventh field.
				if (debugModeLevel > 1) {
					accountName = "";
					if (historyList.get(i).size() > 6) {
						accountName = historyList.get(i).get(6);
						if (accountName == null) {
							accountName = "";
						}
						accountName = accountName.trim();
					}
				} else {
					accountName = "";
				}
				int durationInt = 0;
				if (duration.length() > 0) {
					// Colons are removed before parsing, so "1:05" becomes 105. The value is used
					// only to test whether it is above zero.
					durationInt = AppLog.parseInt(duration.replace(":", ""), 0);
				}
				Integer callTypeImgSrc;
				// An outgoing call with zero or unparsable duration gets the failed icon; every
				// type other than "0" and "1" gets the missed icon.
				if (callType.equals("0")) {
					if (durationInt <= 0) {
						// outgoing - failed
						callTypeImgSrc = R.drawable.icon_call_outgoing_failed;
					} else {
						// outgoing
						callTypeImgSrc = R.drawable.icon_call_outgoing;
					}
				} else {
					if (callType.equals("1")) {
						// incoming
						callTypeImgSrc = R.drawable.icon_call_incoming;
					} else {
						if (callType.equals("2")) {
							// incoming - missed
							callTypeImgSrc = R.drawable.icon_call_missed;
						} else {
							if (callType.equals("3")) {
								// incoming - missed
								callTypeImgSrc = R.drawable.icon_call_missed;
							} else {
								// any other type
								callTypeImgSrc = R.drawable.icon_call_missed;
							}
						}
					}
				}
				map.put("call_type", callTypeImgSrc);
				Integer playimg = R.drawable.spacer;
				// The play icon appears only when the call lasted and a recording file is named;
				// otherwise a spacer keeps the column width.
				if (durationInt > 0 && recording.length() > 0) {
					playimg = R.drawable.btn_callrec;
				}
				map.put("recording", playimg);
				if (duration.length() > 0) {
					map.put("duration", getContext().getString(R.string.call_duration) + " " + duration);
				} else {
					map.put("duration", "");		
				}
				// A name equal to the number is blanked, so the number is not shown twice.
				if (name.equals(number)) {
					name = "";
				}
				map.put("name", name);
				map.put("number", number);
				// When no account name applies, the key is left out of the row map.
				if (accountName.length() > 0) {
					map.put("account_name", accountName);
				}
				// The stored date is parsed as a long, defaulting to 0, before formatting.
				String dateString = AppLog.formatDate(AppLog.parseLong(date, 0));
				map.put("date", "" + dateString);
				listData.add(map);
			}
		} catch (Throwable err) {
			AppLog.getInstance().logError(2, "calloglist populateList", err);
		}
	}
	
	/**
	 * The row position comes from the clicked view's parent, and the parent's first child is the
	 * icon that is shown pressed. Clicking a new row always starts playback. Repeated clicks on
	 * the same row alternate: for row 2, the first click starts (playing becomes false), the
	 * second stops (playing becomes true), and the third starts again.
	 */
	public final void onRecordClick(View v) {
		try {
			int position = getListView().getPositionForView((View)v.getParent());
			AppLog.getInstance().log(5, "EVENT, calloglist RecClickHandle onclick, position: " + Integer.toString(position));
			@SuppressWarnings("cast")
			LinearLayout ll = (LinearLayout)v.getParent();
			@SuppressWarnings("cast")
			ImageView imgBtn = (ImageView)ll.getChildAt(0);
			recordButton = imgBtn;
			recordButton.setImageResource(R.drawable.btn_callrec_pressed);
			try {
				if (uiHandler == null) {
					uiHandler = new android.os.Handler();
				}
				uiHandler.removeCallbacks(recResetTimer);
				uiHandler.postDelayed(recResetTimer, 100);
			} catch (Throwable err) {
				AppLog.getInstance().logError(2, "calloglist StartUiTimer2", err);
			}
			String fileName = historyList.get(position).get(5);
			boolean start = true;
			if (!(lastPosition < 0 || lastPosition != position)) {
				start = playing;
			}
			playing = !start;
			lastPosition = position;
			// The toggle state changes even when no file or player is available, so the next click
			// still alternates.
			if (fileName != null && fileName.length() > 0 && PhoneService.instance != null && PhoneService.instance.player != null) {
				AppLog.getInstance().log(2, "EVENT, calloglist playback call recording, start: " + Boolean.toString(start) + "; filename: " + fileName);
				PhoneService.instance.player.play(fileName, start);
			}
		} catch (Throwable err) {
			AppLog.getInstance().logError(2, "calloglist RecClickHandle", err);
		}
	}
	
	/**
	 * Inflates call_log_row for each row and highlights missed calls that have not been seen yet.
	 */
	public static final class CallLogAdapter extends SimpleAdapter {
		public CallLogAdapter(Context context, List<? extends Map<String, ?>> data, String[] from, int[] to) {
			super(context, data, R.layout.call_log_row, from, to);
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			int step = 0;
			View vw = null;
			try {
				vw = super.getView(position, convertView, parent);
			} catch (Throwable err) {
				AppLog.getInstance().logError(2, "calloglist SpecialAdapter getView (" + step + ")", err);
				// If SimpleAdapter fails, no view is returned for this row.
				return null;
			}
			if (vw == null && convertView != null) {
				vw = convertView;
			}
			try {
				step = 1;
				// Past the end of historyList the plain row is returned without the highlight or
				// row background.
				if (position >= historyList.size()) {
					AppLog.getInstance().log(2, "WARNING, calloglist SpecialAdapter getView position is bigger than historyTmp.size()");
					return vw;
				}
				step = 2;
				String callType = historyList.get(position).get(3);
				// A type "2" entry is tinted and rewritten to "3" in the shared entry, so it is
				// highlighted only the first time it is drawn; later redraws treat it as type "3"
				// and clear the tint.
				if (callType.equals("2")) {
					step = 3;
					List histList = historyList.get(position);
					histList.set(3, "3");
					step = 4;
					vw.setBackgroundColor(0x30ff7500);
				} else if (vw != null) {
					// A recycled row drops the highlight of the call it showed before.
					vw.setBackground(null);
				}
				if (vw == null) {
					return vw;
				}
				step = 6;
				LinearLayout ll = (LinearLayout)vw.findViewById(R.id.call_log_row_layout);
				step = 7;
				AppLog.getInstance().applyRowBackground(tabActivity, ll, 3);
			} catch (Throwable err) {
				AppLog.getInstance().logError(2, "calloglist SpecialAdapter getView (" + step + ")", err);
			}
			return vw;
		}
	}
}
