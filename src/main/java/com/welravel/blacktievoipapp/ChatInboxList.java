/*
 * Activity listing SMS and chat conversations stored as files in app storage, with one row per
 * file showing the peer, a contact name and an unread count. Each resume calls createInboxList,
 * which builds a fresh adapter over listItems and starts PopulateListTask. That task's background
 * populateList scans the files, refills the static parallel lists chatFileNames and chatTypes, and
 * posts the new rows to the UI thread; onPause empties listItems again. When nothing is found, the
 * task opens a new chat screen and closes the inbox. Tapping a row clears that peer's unread count
 * in PhoneService and opens Chat, and the menu's only item deletes all listed conversation files.
 */
package com.welravel.blacktievoipapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.audio.AppFlags;
import app.audio.Initializer;
import app.gui.AppLog;
import settings.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatInboxList extends ListActivity {
	public ChatInboxAdapter adapter = null;
	public TextView emptyView = null;
	public Button newMessageButton = null;
	/**
	 * Last created inbox. onDestroy clears it only while it still points at this activity, and the
	 * adapter passes it when styling row backgrounds.
	 */
	public static ChatInboxList instance = null;
	/**
	 * Chat kind passed as "action" to Chat by startChatActivity; startChat sets it from the
	 * settings.
	 */
	public String chatType = "";
	
	/**
	 * File names of the listed conversations, in row order. Each populateList rebuilds it, and the
	 * clear-history dialog deletes exactly these files.
	 */
	public static ArrayList chatFileNames = null;
	/**
	 * Holds "sms" or "chat" per file, filled in the same order as chatFileNames so onListItemClick
	 * can read it by row position.
	 */
	public static ArrayList chatTypes = null;
	
    /**
     * Backs the adapter. populateList replaces its rows on the UI thread.
     */
    public final ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
    
	@Override
    public final void onTrimMemory(final int trimLevel) {
		super.onTrimMemory(trimLevel);
		if (PhoneService.instance != null) {
			PhoneService.instance.handleTrimMemory(trimLevel, "smsinboxlist");
		}
    }
    
	/**
	 * Runs populateList off the UI thread and then attaches the adapter. A "no" result (no
	 * conversations, or a row that failed) sends the user straight to a new chat.
	 */
	public final class PopulateListTask extends AsyncTask<String, Integer, String> {
	    @Override
	    public final void onPreExecute() {
	    }
	    @Override
	    public final String doInBackground(String... param) {
	    	try {
	    		Thread.currentThread().setName("AsyncTask CreateSmsInboxList");
				// Initializer.init runs in the background before any file is read.
				Initializer.init();
				// A cancelled task returns null, so onPostExecute attaches the adapter without
				// starting a chat.
				if (isCancelled()) {
					return null;
				}
	    		return populateList();
	    	}
	    	catch (Throwable th) {
				AppLog.getInstance().logError(2, "smsinboxlist PopulateTask doInBackground", th);
				// Errors here yield "ok", so a failed background step never opens a new chat.
				return "ok";
	    	}
	    }
	    @Override
	    public final void onPostExecute(final String result) {
        	try {
        		if (result != null && result.equals("no")) {
        			emptyView.setText("");
			    	// Passing true makes startChatActivity finish the inbox, so going back from
			    	// the new chat does not return to an empty list.
			    	startChat(true);
        		}
    	    	setListAdapter(adapter);
    			registerForContextMenu(getListView());
    			getListView().setTextFilterEnabled(true);
    			AppLog.getInstance().log(5, "EVENT, smsinboxlist PopulateTask list populated");
			}
	    	catch (Throwable th) {
				AppLog.getInstance().logError(2, "smsinboxlist PopulateTask onPostExecute", th);
			}
	    }
	}
	
    /**
     * Row adapter binding the name, peer_number, new_msg_count and msg_type keys to the
     * chat_inbox_row views, adding a themed background and a contact photo per row.
     */
    public final static class ChatInboxAdapter extends SimpleAdapter {
    	public ChatInboxAdapter(final Context context, final List<? extends Map<String, ?>> data, final String[] from, final int[] to) {
    		super(context, data, R.layout.chat_inbox_row, from, to);
    	}
    	
		@Override
		public final View getView(final int position, final View footerView, @SuppressWarnings("rawtypes") final ViewGroup parent) {
			try {
				View view = null;
				LinearLayout rowLayout = null;
				ImageView contactImageView = null;
				TextView peerNumberView = null;
				
				// super.getView binds the four columns first, so peer_number already holds the
				// peer when it is read below.
				view = super.getView(position, footerView, parent);
				
				if (view != null) {
					rowLayout = (LinearLayout)view.findViewById(R.id.chat_inbox_row_layout);
					AppLog.getInstance().applyRowBackground(instance, rowLayout, 3);
				}
				
				if (view == null) {
					AppLog.getInstance().log(2, "ERROR, chatinboxlist SpecialAdapter getView, view is NULL");
					return null;
				}
				
				contactImageView = ((ImageView)view.findViewById(R.id.chatinbox_ct_img));
				peerNumberView = (TextView)view.findViewById(R.id.peer_number);
				String contactId = "";
				String peer = "";
				if (peerNumberView != null) {
					peer = peerNumberView.getText().toString();
					if (peer == null) {
						peer = "";
					}
				}
				boolean photoLoaded = false;
				if (peer.length() > 0) {
					if (AppLog.contactNames != null) {
						String displayName = AppLog.contactNames.get(peer);
						// cached entries hold "name_*_contactId"
						if (displayName == null || displayName.length() < 1 || displayName.indexOf("_*_") < 1) {
							// Without a cached id, Call.findContactId is asked again each time
							// this row is drawn.
							String lookedUpId = Call.findContactId(peer);
							if (lookedUpId != null) {
								contactId = lookedUpId;
							}
						}
						else {
							// For example, "Ann_*_42" gives "42"; the + 3 skips the "_*_" marker.
							contactId = displayName.substring(displayName.indexOf("_*_") + 3);
						}
					}
					
					if (contactId == null || contactId.trim().length() < 1) {
						// The id "-1" fails the non-negative check below, so a peer without a
						// contact gets the default image.
						contactId = "-1";
					}
					contactId = contactId.trim();
				}
				
				// photoLookupCache maps a contact id to the time no photo was found for it. A
				// found photo is never cached, so it is looked up again on every draw.
				if (AppLog.isValidNumber(contactId) && AppLog.parseLong(contactId, -1) >= 0) {
					if (AppLog.photoLookupCache == null) {
						AppLog.photoLookupCache = new HashMap<String, Long>();
					}
					final long now = AppLog.now();
					if (AppLog.photoLookupCache.containsKey(contactId)) {
						final long lastFetchTime = AppLog.photoLookupCache.get(contactId);
						// retry contacts without photo after 30 days
						if (lastFetchTime <= 0 || (now - lastFetchTime) > 2592000000L) {
							AppLog.photoLookupCache.remove(contactId);
							AppLog.photoCacheDirty = true;
						}
					}
					else {
						final Uri contactUri = AppLog.getInstance().getContactPhotoUri(AppLog.parseLong(contactId, -1));
						if (contactUri != null) {
							photoLoaded = true;
							contactImageView.setImageURI(contactUri);
						}
						else {
							// A miss is stored with the current time, so the query is skipped for
							// the next 30 days.
							AppLog.photoLookupCache.put(contactId, now);
							AppLog.photoCacheDirty = true;
						}
					}
				}
				
				if (photoLoaded == false) {
					// The default image follows TabAct's theme, dark or light.
					if (AppLog.getInstance().isDarkTheme(TabAct.instance)) {
						contactImageView.setImageResource(R.drawable.default_contact_img_black);
					}
					else {
						contactImageView.setImageResource(R.drawable.default_contact_img_white);
					}
				}
				
				return view;
			}
			catch (Throwable th) {
				AppLog.getInstance().logError(2, "smsinboxlist SpecialAdapter getView", th);
				return null;
			}
		}
    }
    
    /**
     * With no listed conversations, a toast shows err_msg_24 and no dialog opens. Otherwise a
     * confirmation dialog deletes every file in chatFileNames and rebuilds the list in place.
     */
    public final void showClearHistoryDialog() {
		try {
			if (chatFileNames == null || chatFileNames.size() <= 0) {
				final String alertMessage = getResources().getString(R.string.err_msg_24);
				try {
					Toast toast = Toast.makeText(this, alertMessage, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
				catch (Throwable th) {
					AppLog.getInstance().logError(2, "smsinboxlist ShowToast", th);
				}
				return;
			}
			final String title = getResources().getString(R.string.menu_chat_clear_history);
			final String message = getResources().getString(R.string.delete_all_chat_alert);
			AlertDialog.Builder builder = null;
			AlertDialog dialog = null;
			builder = new AlertDialog.Builder(ChatInboxList.this);
			builder.setMessage(message);
			// Not cancelable, so the back key does not close it; only the two buttons do.
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					AppLog.getInstance().log(5, "EVENT, smsinboxlist ClearAllHistory ok onclick");
					// Deletes by the stored file names, as listed by the last populateList.
					for (int i = 0; i < chatFileNames.size(); i++) {
						AppLog.deleteChat((String)chatFileNames.get(i));
					}
					try {
						// Cleared before populateList, so the deleted rows are gone even when no
						// conversation is left to list.
						listItems.clear();
						setListAdapter(adapter);
						// Here populateList runs on the UI thread, so its runOnUiThread step
						// applies the new rows at once, before the adapter is set again on the
						// next line.
						populateList();
						setListAdapter(adapter);
						registerForContextMenu(getListView());
						getListView().setTextFilterEnabled(true);
					}
					catch (Throwable th) {
						AppLog.getInstance().logError(2, "smsinboxlist list refresh", th);
					}
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new ClearHistoryCancelListener());
			dialog = builder.create();
			dialog.setTitle(title);
			dialog.setIcon(R.drawable.icon_warning);
			dialog.show();
		}
		catch (Throwable th) {
			AppLog.getInstance().logError(3, "smsinboxlist ClearHistoryAlert", th);
		}
    }
    
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        try {
        	// Item id 0 is the only id onMenuItemSelected handles itself.
        	menu.add(0, 0, 0, R.string.menu_chat_clear_history).setIcon(null);
        }
        catch (Throwable th) {
			AppLog.getInstance().logError(3, "smsinboxlist onCreateOptionsMenu", th);
		}
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public final boolean onMenuItemSelected(final int featureId, final MenuItem item) {
    	try {
            switch (item.getItemId()) {
            // Id 0 is the clear-history item added in onCreateOptionsMenu.
            case 0:
            	showClearHistoryDialog();
            	return true;
            default:
            	return super.onMenuItemSelected(featureId, item);
            }
        }
    	catch (Throwable th) {
			AppLog.getInstance().logError(3, "smsinboxlist onMenuItemSelected", th);
			return false;
		}
    }
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        try {
        	super.onCreate(savedInstanceState);
            AppLog.getInstance().trackScreen(this);
            AppLog.getInstance().prepareScreen(this, "");
            setContentView(R.layout.chat_inbox_list);
			AppLog.applyTheme(this);
            AppLog.getInstance().trackScreen(this);
            emptyView = (TextView)this.findViewById(R.id.sms_list_empty);
            instance = ChatInboxList.this;
            PhoneService.inboxState = 1;
            newMessageButton = (Button)findViewById(R.id.new_message);
            AppLog.getInstance().styleButton(this, newMessageButton, 0);
            newMessageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
	            	AppLog.getInstance().log(5, "EVENT, smsinboxlist onCreate newmessage onclick");
	            	// Passing false keeps the inbox open under the new chat.
	            	startChat(false);
				}
            });
        }
        catch (Throwable th) {
			AppLog.getInstance().logError(2, "smsinboxlist onCreate", th);
		}
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public final String populateList() {
        try {
        	AppLog.getInstance().log(5, "EVENT, smsinboxlist populateList START");
        	final String[] fileNames = getFilesDir().list();
        	if (fileNames != null) {
        		chatFileNames = new ArrayList();
        		chatTypes = new ArrayList();
        		for (int i = 0; i < fileNames.length; i++) {
        			// A file counts when its name contains "chata___" or "smsa___" and contains
        			// PhoneService.ownNumber at an index above 0.
        			if ((fileNames[i] != null && fileNames[i].length() > 0) && (fileNames[i].indexOf("chata___") >= 0 || 
        					fileNames[i].indexOf("smsa___") >= 0) && fileNames[i].indexOf(PhoneService.ownNumber) > 0) {
        				chatFileNames.add(fileNames[i]);
        			}
        		}
        		if (chatFileNames == null) {
        			return "no";
        		}
        		
        		final int length = chatFileNames.size();
        		if (length > 0) {
        			if (chatFileNames == null) {
        				return "no";
        			}
        			String[] chatFiles = new String[length];
	        		for (int i = 0; i < length; i++) {
	        			// The peer comes from the file name. For example, with own number 100,
	        			// "smsa___100___200.txt" loses ".txt", then "smsa___" (type "sms"), then
	        			// "100___", leaving "200". The "___" + own number replace covers names
	        			// where the own number comes second.
	        			chatFiles[i] = ((String)chatFileNames.get(i)).replace(".txt", "");
	        			if (chatFiles[i].indexOf("smsa___") >= 0) {
	        				chatFiles[i] = chatFiles[i].replace("smsa___", "");
							chatTypes.add("sms");
	        			}
						if (chatFiles[i].indexOf("chata___") >= 0) {
							chatFiles[i] = chatFiles[i].replace("chata___", "");
							chatTypes.add("chat");
	        			}
						chatFiles[i] = chatFiles[i].replace(PhoneService.ownNumber + "___", "");
						chatFiles[i] = chatFiles[i].replace("___" + PhoneService.ownNumber, "");
	        		}
	        		
	        		if (AppLog.contactNames == null) {
	        			// logStartup runs when the contact-name cache is not loaded yet, because
	        			// the loop below reads AppLog.contactNames directly.
	        			AppLog.getInstance().logStartup();
	        		}
	        		
	        		boolean dirty = false;
	        		final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
	        		for (int j = 0; j < length; j++) {
	        			String displayName = null;
	        			try {
	        				// Cached names may carry "_*_contactId", and only the part before the
	        				// marker is shown.
	        				displayName = AppLog.contactNames.get(chatFiles[j]);
        					if (displayName != null && displayName.length() >= 1) {
        						if (displayName.indexOf("_*_") > 0) {
        							displayName = displayName.substring(0, displayName.indexOf("_*_"));
        						}
        					}
        					else {
        						// On a cache miss, the name is looked up, suffixed with " - " and
        						// cached. dirty then triggers a single flushLogs after the loop.
        						displayName = Call.getContactName(chatFiles[j], true);
        						if (displayName != null && displayName.length() > 0) {
        							displayName += " - ";
            						if (chatFiles[j] != null && chatFiles[j].length() > 0 && displayName != null && displayName.length() > 0) {
            		        			AppLog.contactNames.put(chatFiles[j], displayName);
            		        			dirty = true;
            						}
    	        				}
        						else {
            						displayName = "";
        						}
        					}
        					// A name that contains the peer number is dropped, so the row does not
        					// show the number twice.
        					if (displayName != null && displayName.indexOf(chatFiles[j]) >= 0) {
        						displayName = "";
        					}
        					if (displayName != null && displayName.length() > 0) {
        						// Every non-empty name ends with " - ", for example "Ann" becomes
        						// "Ann - ".
        						if (displayName.indexOf(" - ") < 1) {
	        						displayName += " - ";
        						}
        					}
        					if (displayName == null) {
        						displayName = "";
        					}
        					
        					final HashMap map = new HashMap();
        					
        					if (((String)chatTypes.get(j)).equals("sms")) {
		        				String newMessagesText = "";
		        				// Unread text is "(n " + new_msg + ")" from
		        				// PhoneService.smsNewCounts, so a count of 3 gives "(3 …)". A zero
		        				// or missing count shows nothing.
		        				if (PhoneService.smsNewCounts.get(chatFiles[j]) != null && ((Integer)PhoneService.smsNewCounts.get(chatFiles[j])).intValue() > 0) {
		        					newMessagesText = "(" + Integer.toString(((Integer)PhoneService.smsNewCounts.get(chatFiles[j])).intValue()) + 
		        							" " + getResources().getString(R.string.new_msg) + ")";
		        				}
		        				
		        				map.put("name", displayName);
		        				map.put("peer_number", chatFiles[j]);
		        				map.put("new_msg_count", "" + newMessagesText);
		        				map.put("msg_type", getResources().getString(R.string.msg_type_sms));
        					}
        					else {
		        				String newMessagesText = "";
		        				// Chat rows take their unread count from chatNewCounts in the same
		        				// way.
		        				if (PhoneService.chatNewCounts.get(chatFiles[j]) != null && ((Integer)PhoneService.chatNewCounts.get(chatFiles[j])).intValue() > 0) {
		        					newMessagesText = "(" + Integer.toString(((Integer)PhoneService.chatNewCounts.get(chatFiles[j])).intValue()) + 
		        							" " + getResources().getString(R.string.new_msg) + ")";
		        				}
		        				
		        				map.put("name", displayName);
		        				map.put("peer_number", chatFiles[j]);
		        				map.put("new_msg_count", "" + newMessagesText);
		        				map.put("msg_type", getResources().getString(R.string.msg_type_chat));
        					}
				                
				            rows.add(map);
				        }
	        			catch (Throwable th) {
            				AppLog.getInstance().logError(2, "smsinboxlist populateList", th);
            				// One failing row aborts the whole list with "no", and no rows are
            				// posted.
            				return "no";
            			}
	        		}
				        
	        		if (dirty) {
	        			AppLog.getInstance().flushLogs();
	        		}
	        		// The rows replace listItems' rows on the UI thread, together with the adapter, so
	        		// the list never sees its data change unnotified and a later task doesn't add them twice.
	        		runOnUiThread(new Runnable() {
	        			public void run() {
	        				listItems.clear();
	        				listItems.addAll(rows);
	        				setListAdapter(adapter);
	        			}
	        		});
	        		return "ok";
        		}
        	}
		}
		catch (Throwable th) {
			AppLog.getInstance().logError(2, "smsinboxlist populateList", th);
			return "no";
		}
        
        // Reached when the listing was null or no file matched.
        AppLog.getInstance().log(5, "EVENT, smsinboxlist populateList FINISHED");
		return "no";
    }
    
    @Override
    public final void onResume() {
        try {
        	super.onResume();
        	if (AppFlags.isLogging) { }
        	PhoneService.lastResumeTime = SystemClock.elapsedRealtime();
        	PhoneService.chatInboxVisible = true;
        	AppLog.getInstance().log(5, "EVENT, smsinboxlist resumed");
        	// The adapter and list are rebuilt on every resume, after onPause has emptied listItems.
        	createInboxList();
        }
        catch (Throwable th) {
			AppLog.getInstance().logError(2, "smsinboxlist resume", th);
		}
    }
    
    @Override
    public final void onUserInteraction() {
		try {
			if (AppFlags.isLogging) { }
			// Records the time of each touch for PhoneService.
			PhoneService.lastInteractionTime = SystemClock.elapsedRealtime();
		}
		catch (Throwable th) {
			AppLog.getInstance().logError(3, "smsinboxlist onUserInteraction", th);
		}
    }
    
    @Override
    public final void onDestroy() {
    	try {
	    	super.onDestroy();
	    	// Clears instance only if no newer inbox has replaced it.
	    	if (instance == this) {
	    		instance = null;
	    	}
	    	PhoneService.chatInboxVisible = false;
	    	AppLog.getInstance().log(5, "EVENT, smsinboxlist destroyed");
    	}
    	catch (Throwable th) {
			AppLog.getInstance().logError(2, "smsinboxlist onDestroy", th);
		}
    }
    
    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
    	try {
	    	super.onConfigurationChanged(newConfig);
    	}
    	catch (Throwable th) {
			AppLog.getInstance().logError(2, "smsinboxlist onConfigurationChanged", th);
		}
    }
    
    /**
     * Builds a new adapter over the shared listItems, so rows that populateList posts later show
     * through it, then starts the background load.
     */
    public final void createInboxList() {
    	try {
    		PhoneService.chatInboxVisible = true;
    		AppLog.getInstance().log(5, "EVENT, smsinboxlist created");
    		adapter = new ChatInboxAdapter(this, listItems, new String[] { "name", "peer_number", "new_msg_count", "msg_type" },
					new int[] { R.id.name, R.id.peer_number, R.id.new_msg_count, R.id.msg_type });
		    new PopulateListTask().execute("");
		    AppLog.getInstance().log(5, "EVENT, smsinboxlist created FINISHED");
    	}
    	catch (Throwable th) {
			AppLog.getInstance().logError(2, "smsinboxlist CreateSmsInboxList", th);
		}
    }
    
    @Override
	public final void onPause() {
    	try {
    		super.onPause();
    		PhoneService.chatInboxVisible = true;
    		AppLog.getInstance().log(5, "EVENT, smsinboxlist paused");
    		// Rows are emptied on pause and reloaded by onResume.
    		listItems.clear();
    		setListAdapter(adapter);
    		AppLog.getInstance().log(5, "EVENT, smsinboxlist destroyed");
		}
    	catch (Throwable th) {
    		AppLog.getInstance().logError(2, "smsinboxlist destroy", th);
		}
	}
	
    @Override
	public final void onListItemClick(final ListView list, final View view, final int position, final long id) {
		try {
			super.onListItemClick(list, view, position, id);
			AppLog.getInstance().log(4, "EVENT, smsinboxlist onListItemClick");
			
			// Relies on the row position matching the order in chatTypes, which populateList
			// keeps.
	        // The peer is the one the tapped row shows: populateList took it from the file name,
	        // with the own number removed on either side.
	        final String peer = (String)listItems.get(position).get("peer_number");
			if (((String)chatTypes.get(position)).equals("sms") && PhoneService.smsNewCounts.get(peer) != null) {
	    		PhoneService.smsNewCounts.remove(peer);
	        }
			if (((String)chatTypes.get(position)).equals("chat") && PhoneService.chatNewCounts.get(peer) != null) {
	    		PhoneService.chatNewCounts.remove(peer);
	        }

	        final Intent intent = new Intent(ChatInboxList.this, Chat.class);
			intent.putExtra("action", (String)chatTypes.get(position));
			intent.putExtra("tofrom", peer);
			intent.putExtra("tofromname", peer);
			intent.putExtra("message", "");
			startActivity(intent);
		}
		catch (Throwable th) {
			AppLog.getInstance().logError(3, "smsinboxlist onListItemClick", th);
		}
	}
	
    @Override
    public final void onRestart() {
    	try {
    		super.onRestart();
    		PhoneService.chatInboxVisible = true;
    		AppLog.getInstance().log(5, "EVENT, smsinboxlist restarted");
		}
    	catch (Throwable th) {
    		AppLog.getInstance().logError(2, "smsinboxlist onRestart", th);
		}
	}
	
    @Override
    public final void onStop() {
    	try {
    		super.onStop();
    		PhoneService.chatInboxVisible = true;
    		AppLog.getInstance().log(5, "EVENT, smsinboxlist stopped");
		}
    	catch (Throwable th) {
    		AppLog.getInstance().logError(2, "smsinboxlist stop", th);
		}
	}
    
    /**
     * Picks the chat kind from AppSettings.chatMode: 3 gives apisms, 4 nativesms, 5 voipsms, and
     * any other non-negative mode voipchat. With a negative mode, an SMS API URL of at least 3
     * characters hands over to AppLog.startSmsChat instead; otherwise the kind is voipchat. The
     * chat starts with no peer and no message.
     */
    public final void startChat(final boolean closeOnBack) {
    	try {
    		if (AppSettings.chatMode >= 0) {
    			if (AppSettings.chatMode == 3) {
    				chatType = "apisms";
    			}
    			else if (AppSettings.chatMode == 4) {
    				chatType = "nativesms";
    			}
    			else if (AppSettings.chatMode == 5) {
    				chatType = "voipsms";
    			}
    			else {
    				chatType = "voipchat";
    			}
    		}
    		else if (AppSettings.smsApiUrl != null && AppSettings.smsApiUrl.length() >= 3) {
    			AppLog.getInstance().startSmsChat(ChatInboxList.this, "inbox", "", closeOnBack);
        		return;
    		}
    		else {
    			chatType = "voipchat";
    		}
    		startChatActivity("", "", closeOnBack);
    	}
    	catch (Throwable th) {
    		AppLog.getInstance().logError(2, "phone StartChat", th);
    	}
    }
    
	public final void startChatActivity(final String peer, final String message, final boolean closeOnBack) {
		try {
			AppLog.getInstance().log(4, "EVENT, smsinboxlist StartChatActivity");
			final Intent intent = new Intent(ChatInboxList.this, Chat.class);
			intent.putExtra("action", chatType);
			intent.putExtra("tofrom", peer);
			intent.putExtra("tofromname", peer);
			intent.putExtra("message", message);
			startActivity(intent);
			// closeOnBack finishes the inbox after launching the chat, so the inbox leaves the
			// back stack.
			if (closeOnBack) {
				finish();
			}
		}
		catch (Throwable th) {
			AppLog.getInstance().logError(2, "smsinboxlist StartChatActivity", th);
		}
	}
}
