/*
 * Runs a two-way sync between the diary's local database and a SOAP web service on a background
 * thread. onPreExecute opens the database and shows the progress bar. doInBackground fills in
 * missing GUIDs and pushes local deletions. It then sends SyncData with every entry's GUID, update
 * time and media count, plus the device's categories and tags; the reply fills the upload and
 * download GUID lists and applies category, tag and entry deletions. Only when both steps succeed
 * does it upload the requested entries, download the offered ones, upload photos the server lacks
 * and fetch photos missing on disk. Most failures only record error_message and the run continues;
 * onPostExecute closes the database, shows the last recorded error and refreshes the list.
 */
package app.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.diary.crypto.Base64Coder;
import app.diary.db.add_record_collection;
import app.diary.db.dbinterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Takes no parameters and returns nothing; results travel through the instance fields, which
 * onPostExecute reads on the UI thread. The login and password are static, so constructing another
 * instance replaces the credentials that every instance's later requests send.
 */
class uploadentries extends AsyncTask<Void, Void, Void>{

	private static String user_login;
	private static String user_password;

	/**
	 * Each pair gives the element name of a request, created under Funcs.NAMESPACE, and the SOAP
	 * action passed to transport.call for that same request.
	 */
	private static String METHOD_NAME_UpdateEntry = "UpdateEntry";
	private static String SOAP_ACTION_UpdateEntry = "SampleDev.PrivateDiary.Service/UpdateEntry";

	private static String METHOD_NAME_SyncData = "SyncData";
	private static String SOAP_ACTION_SyncData = "SampleDev.PrivateDiary.Service/SyncData";

	private static String METHOD_NAME_GetEntry = "GetEntry";
	private static String SOAP_ACTION_GetEntry = "SampleDev.PrivateDiary.Service/GetEntry";

	public static String METHOD_NAME_DeleteItems = "DeleteItems";
	public static String SOAP_ACTION_DeleteItems = "SampleDev.PrivateDiary.Service/DeleteItems";
	
	public static String METHOD_NAME_UploadImage = "UploadImage";
	public static String SOAP_ACTION_UploadImage = "SampleDev.PrivateDiary.Service/UploadImage";
	
	public static String METHOD_NAME_DownloadImage = "DownloadImage";
	public static String SOAP_ACTION_DownloadImage = "SampleDev.PrivateDiary.Service/DownloadImage";

	public static String METHOD_NAME_CheckMediaFiles = "CheckMediaFiles";
	public static String SOAP_ACTION_CheckMediaFiles = "SampleDev.PrivateDiary.Service/CheckMediaFiles";
	
	/**
	 * Created in onPreExecute and closed in onPostExecute, so the private sync methods can only
	 * run from doInBackground.
	 */
	private dbinterface dba = null;
	/**
	 * Ends with a separator, so a bare file name from the server can be appended directly;
	 * isInsideMediaDir checks candidate files against the canonical form of this path.
	 */
	private String DiaryMediaDir = Environment.getExternalStorageDirectory() + File.separator + "PrivateDiary" + File.separator + "Media" + File.separator;

	private RelativeLayout progress_layout;
	private TextView textView_count,textView_procent, textView_information;

	/**
	 * entriesCount holds the size of the list the current phase walks. entriesForDeletingCount is
	 * set by SyncData and read by DownloadEntries to choose isUpdateEntries. dialogProgressCount
	 * is reset to 0 at the start of each phase.
	 */
	private int entriesCount = 0, entriesForDeletingCount = 0, dialogProgressCount = 0;
	/**
	 * Parallel lists: the entry GUID at index i of each ...EntrieGuidArray belongs to the file at
	 * index i of its partner list, so both must always be appended or replaced together.
	 */
	private ArrayList<String> UploadIdsArray, DownloadServerIdsArray, UploadImagesArray,UploadImagesEntrieGuidArray,
	DownloadImagesArray, DownloadImagesEntrieGuidArray;

	private ProgressBar mProgressBar;
	/**
	 * When false, the progress bar and the dialog are never touched, so mProgressBar may then be
	 * null.
	 */
	private Boolean with_interface = true;
	/**
	 * isUpdateEntries decides whether onPostExecute reloads the list. isAppIsDestroyed, set
	 * through SetAppIsDestoryed, makes onPostExecute skip all UI work.
	 */
	private boolean isUpdateEntries = true, isAppIsDestroyed = false;
	private Activity mainAct;
	/**
	 * An empty error_message means success, and later failures overwrite earlier ones. error_code
	 * is set only when SyncData gets a non-"1" result code; while it stays empty, onPostExecute
	 * replaces any non-credential message with the generic service-unavailable text.
	 */
	private String error_code = "", error_message = "";

	public uploadentries (String user_login, String user_password, Activity mainAct, Boolean with_interface, ProgressBar mProgressBar) {
		uploadentries.user_login = user_login;
		uploadentries.user_password = user_password;
		this.mainAct = mainAct;
		this.mProgressBar = mProgressBar;
		this.with_interface = with_interface;

		// An AsyncTask executes once, so each sync run starts with these lists empty.
		UploadIdsArray = new ArrayList<String>();
		DownloadServerIdsArray = new ArrayList<String>();
		UploadImagesArray = new ArrayList<String>();
		UploadImagesEntrieGuidArray = new ArrayList<String>();
		DownloadImagesArray = new ArrayList<String>();
		DownloadImagesEntrieGuidArray = new ArrayList<String>();

	}

	/**
	 * Sends every queued (entry GUID, file value) pair to CheckMediaFiles. On a success reply it
	 * replaces both upload lists with the pairs the server returns, so UploadImages sends only
	 * those; for example, three queued photos and one returned pair mean a single upload. The
	 * values sent are the stored ones UploadEntries queued (a path or a content uri), and the
	 * returned values are resolved again as paths by UploadImages. On a transport failure, a fault
	 * or a -1 code the lists stay as they were, and every queued photo is uploaded.
	 */
	private void CheckMediaFilesOnServer () {
		String media_file_name;

		if (UploadImagesArray.size() > 0) {

			SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_CheckMediaFiles);
			request.addProperty("user_login",user_login);
			request.addProperty("user_password",user_password);
			
			SoapObject MediaFiles = new SoapObject(Funcs.NAMESPACE, "media_files");
			request.addProperty("media_files",MediaFiles);

			SoapObject Media_File;
			for (int i = 0; i < UploadImagesArray.size(); i++) {
				media_file_name = UploadImagesArray.get(i);

				Media_File = new SoapObject(Funcs.NAMESPACE, "media_file");
				Media_File.addProperty("EntryGuid", UploadImagesEntrieGuidArray.get(i));
				Media_File.addProperty("MediafileName", media_file_name);
				MediaFiles.addProperty("media_file",Media_File);
			}

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// All seven requests in this class use these same SOAP 1.1 envelope settings, so a
			// change here must be matched in the other six.
			envelope.implicitTypes = true;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			envelope.encodingStyle = SoapEnvelope.XSD;

			// Separates a failed HTTP call from a bad reply: getResponse is read only when the
			// call itself returned.
			Boolean isServerAnswerForInvoke = true;

			HttpTransportSE transport = new HttpTransportSE(Funcs.URL);
			try {
				transport.call(SOAP_ACTION_CheckMediaFiles, envelope);
			} catch (Exception e) {
				e.printStackTrace();
				error_message = e.getMessage();
				isServerAnswerForInvoke = false;
			}
			SoapObject soapResponse = null;
			if (isServerAnswerForInvoke) {
				try {
					soapResponse = (SoapObject)envelope.getResponse();
				} catch (SoapFault fault) {
					// A fault leaves soapResponse null, so the result handling below is skipped
					// and the lists are kept.
					error_message =  fault.getMessage();
				}
			}

			if (soapResponse != null) {
				if (soapResponse.getPropertyCount() > 0) {
					// Only "-1" counts as failure here; any other result code, including a missing
					// one, is taken as success.
					String resultcode = String.valueOf(soapResponse.getProperty("Resultcode"));
					if (resultcode.equals("-1")) {
						error_message = String.valueOf(soapResponse.getProperty("Resultmessage"));
					} 
					else {
						UploadImagesArray = new ArrayList<String>();
						UploadImagesEntrieGuidArray = new ArrayList<String>();
						SoapObject mediaFiles = (SoapObject)soapResponse.getProperty("MediaFiles");
						SoapObject mediaFile; 
						for(int i = 0; i < mediaFiles.getPropertyCount(); i++) {
							mediaFile = (SoapObject)mediaFiles.getProperty(i);
							UploadImagesArray.add(String.valueOf((mediaFile.getPropertySafely("MediafileName")).toString()));
							UploadImagesEntrieGuidArray.add(String.valueOf((mediaFile.getPropertySafely("EntryGuid")).toString()));
						}
					}
				}
			}

		}

	}

	/**
	 * Pushes locally recorded deletions (type and value pairs) to DeleteItems. The local rows are
	 * removed only after the server confirms, so a failed attempt is retried on the next sync.
	 * Returns true when there is nothing to delete or the server accepted the batch. It returns
	 * false after a transport failure, a fault, an empty reply or a -1 code, and doInBackground
	 * then skips the rest of the sync.
	 */
	private Boolean DeleteItems () throws SoapFault {
		Boolean result = false;

		Cursor DeletedItems = dba.DeletedItems_select();
		if (DeletedItems != null) {
			if (DeletedItems.getCount() > 0) {
				SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_DeleteItems);
				request.addProperty("user_login",user_login);
				request.addProperty("user_password",user_password);

				SoapObject deleted_items = new SoapObject(Funcs.NAMESPACE, "deleted_items");
				request.addProperty("deleted_items",deleted_items);		

				SoapObject deleted_item;
				// After the last row, moveToNext leaves the position equal to the count, which
				// ends this loop; for 3 rows the positions visited are 0, 1 and 2.
				int j = DeletedItems.getCount();
				DeletedItems.moveToFirst();
				while (DeletedItems.getPosition() < j) {
					deleted_item = new SoapObject(Funcs.NAMESPACE, "deleted_item");
					deleted_items.addProperty("deleted_item",deleted_item);	
					deleted_item.addProperty("Item_type", DeletedItems.getString(DeletedItems.getColumnIndex("type"))); 
					deleted_item.addProperty("Item_value", DeletedItems.getString(DeletedItems.getColumnIndex("value")));
					DeletedItems.moveToNext();
				}

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.implicitTypes = true;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				envelope.encodingStyle = SoapEnvelope.XSD;
				HttpTransportSE transport = new HttpTransportSE(Funcs.URL);

				Boolean isServerAnswerForInvoke = true;
				try {
					transport.call(SOAP_ACTION_DeleteItems, envelope);
				} catch (Exception e) {
					e.printStackTrace();
					error_message = e.getMessage();
					isServerAnswerForInvoke = false;
				}
				SoapObject soapResponse = null;
				if (isServerAnswerForInvoke) {
					try {
						soapResponse = (SoapObject)envelope.getResponse();
					} catch (SoapFault fault) {
						error_message = fault.getMessage();
					}
				}
				if (soapResponse != null) {
					if (soapResponse.getPropertyCount()>0) {
						String resultcode = String.valueOf(soapResponse.getProperty("Resultcode"));
						if (resultcode.equals("-1")) {
							result = false; 
							error_message = String.valueOf(soapResponse.getProperty("Resultmessage"));
						} 
						else {
							// Rewinds the same cursor to remove each confirmed row locally, keyed
							// by its value column.
							DeletedItems.moveToFirst();
							while (DeletedItems.getPosition() < j) {
								dba.DeletedItems_delete(DeletedItems.getString(DeletedItems.getColumnIndex("value")));
								DeletedItems.moveToNext();
							}	
							result = true;
						}
					}
				}
			}
			else {
				// An empty deletion list counts as success, so SyncData still runs.
				result = true;
			}

		}
		DeletedItems.close();

		return result;

	}

	/**
	 * For each GUID the server offered, calls GetEntry and updates the local record with that
	 * GUID, or inserts it if there is none. It then rebuilds the record's add-records from the
	 * server's list and queues any photo not yet on disk for DownloadImage. Unlike most calls
	 * here, getResponse is not guarded, so a SoapFault ends the remaining sync through
	 * doInBackground's catch.
	 */
	private void DownloadEntries () throws SoapFault {

		entriesCount = DownloadServerIdsArray.size();
		dialogProgressCount = 0;

		if (entriesCount > 0) {
			// The list reloads when entries were downloaded. Otherwise it reloads only if SyncData
			// deleted local entries.
			isUpdateEntries = true;
			for (int j = 0; j < entriesCount; j++) {
				SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_GetEntry);
				request.addProperty("user_login",user_login);
				request.addProperty("user_password",user_password);
				request.addProperty("entry_guid",DownloadServerIdsArray.get(j));

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.implicitTypes = true;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				envelope.encodingStyle = SoapEnvelope.XSD;
				HttpTransportSE transport = new HttpTransportSE(Funcs.URL);

				Boolean isServerAnswerForInvoke = true;
				try {
					transport.call(SOAP_ACTION_GetEntry, envelope);
				} catch (Exception e) {
					e.printStackTrace();
					error_message = e.getMessage();
					isServerAnswerForInvoke = false;
				}
				SoapObject soapResponse = null;
				if (isServerAnswerForInvoke) {
					soapResponse = (SoapObject)envelope.getResponse();
				}

				int row_id = 0;
				if (soapResponse != null) {
					if (soapResponse.getPropertyCount() > 0) {
						String resultcode = String.valueOf(soapResponse.getProperty("Resultcode"));
						if (resultcode.equals("-1")) {
							error_message = String.valueOf(soapResponse.getProperty("Resultmessage"));
						} 
						else {
							SoapObject Entry = (SoapObject)soapResponse.getProperty("Entry");

							String entry_guid = String.valueOf((Entry.getPropertySafely("Entry_Guid")).toString());
							// A non-numeric Date or Upd_Time throws NumberFormatException, which
							// doInBackground's general catch records.
							long date = Long.valueOf((Entry.getPropertySafely("Date")).toString());
							String note_title = Entry.getPropertySafely("Note_title").toString();
							// The code treats the literal text anyType{} as an empty field, for
							// both the title and the text.
							if (note_title.equals("anyType{}")) {note_title = "";}
							String note_text = Entry.getPropertySafely("Note_text").toString();
							if (note_text.equals("anyType{}")) {note_text = "";}
							String category = Entry.getPropertySafely("Category").toString();
							long upd_time = Long.valueOf((Entry.getPropertySafely("Upd_Time")).toString());

							// The code treats 0 as "no local record with this GUID", which leads
							// to an insert.
							row_id = Funcs.GetIDByGuid(dba, entry_guid);
							
							if (row_id != 0) {
								dba.Records_update(row_id, date, note_title, note_text, category, upd_time);
							}
							else {
								row_id = (int)dba.Records_insert(0,date, note_title, note_text, category, upd_time, entry_guid);
							}
							// Clears the record's add-records before re-adding the server's list,
							// so any local extras missing from that list are dropped.
							dba.RecordsADD_deleteByRecord(row_id);
							SoapObject Add_Entries = (SoapObject)Entry.getProperty("Add_Entries");
							SoapObject Add_Entry;
							for(int i = 0; i < Add_Entries.getPropertyCount(); i++) {
								Add_Entry = (SoapObject)Add_Entries.getProperty(i);

								String type = String.valueOf((Add_Entry.getPropertySafely("Type")).toString());
								String value = String.valueOf((Add_Entry.getPropertySafely("Value")).toString());

								if (type.equals("photo")) {
									// The photo value is a bare name joined onto the media
									// directory. A name that resolves outside it, such as
									// "../x.jpg", is skipped entirely and not stored.
									File file = new File(DiaryMediaDir + value);
									if (!isInsideMediaDir(file)) {
										continue;
									}
									// Only files absent from disk are queued, and each is paired
									// with its entry GUID for the DownloadImage request.
									if (!file.exists()) {
										DownloadImagesArray.add(value);
										DownloadImagesEntrieGuidArray.add(entry_guid);
									}
									// The stored value becomes an absolute path; for example,
									// "a.jpg" is stored as the media directory path followed by
									// a.jpg.
									value = file.getAbsolutePath();
								}

								dba.RecordsADD_insert(0, row_id, type, value);

							}
						}
					}
				}

			}
		}
		else {
			if (entriesForDeletingCount == 0) {
				isUpdateEntries = false;
			}
			else {
				isUpdateEntries = true;
			}

		}
	}

	/**
	 * Fetches each queued photo with DownloadImage, decodes the Base64 reply and writes it into
	 * the media directory. When the call throws, a fault is raised, the reply is empty or carries
	 * -1, or the write fails, the entry's stored update time is set to 0 through
	 * Records_update_updatetime.
	 */
	private void DownloadImage() {
		String image_name;
		dialogProgressCount = 0;

		if (DownloadImagesArray.size() > 0) {
			for (int j = 0; j < DownloadImagesArray.size(); j++) {
				SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_DownloadImage);
				request.addProperty("user_login",user_login);
				request.addProperty("user_password",user_password);
				request.addProperty("entry_guid",DownloadImagesEntrieGuidArray.get(j));
				image_name = DownloadImagesArray.get(j);
				request.addProperty("image_name",image_name);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.implicitTypes = true;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				envelope.encodingStyle = SoapEnvelope.XSD;
				HttpTransportSE transport = new HttpTransportSE(Funcs.URL);

				Boolean isServerAnswerForInvoke = true;
				try {
					transport.call(SOAP_ACTION_DownloadImage, envelope);
				} catch (Exception e) {
					dba.Records_update_updatetime(DownloadImagesEntrieGuidArray.get(j), 0);
					e.printStackTrace();
					error_message = e.getMessage();
					isServerAnswerForInvoke = false;
				}
				if (isServerAnswerForInvoke) {
					SoapObject soapResponse = null;
					try {
						soapResponse = (SoapObject)envelope.getResponse();
					} catch (SoapFault fault) {
						dba.Records_update_updatetime(DownloadImagesEntrieGuidArray.get(j), 0);
						error_message = fault.getMessage();
					}
					if (soapResponse != null) {

						if (soapResponse.getPropertyCount() > 0) {
							String resultcode = String.valueOf(soapResponse.getProperty("Resultcode"));

							if (resultcode.equals("-1")) {
								dba.Records_update_updatetime(DownloadImagesEntrieGuidArray.get(j), 0);
								error_message = String.valueOf(soapResponse.getProperty("Resultmessage"));
							} 
							else {

								String image = soapResponse.getPropertySafely("Image").toString();

								try {
									// The name is checked again before writing. A path outside the
									// media directory is turned into FileNotFoundException and
									// handled like a failed write.
									File file = new File (DiaryMediaDir + DownloadImagesArray.get(j));
									if (!isInsideMediaDir(file)) {
										throw new FileNotFoundException(file.getPath());
									}
									// try-with-resources closes the stream even when the write
									// throws; decodeLines accepts Base64 split into lines, the
									// form encodeLines produces in UploadImages.
									try (FileOutputStream fileOuputStream = new FileOutputStream (file)) {
										fileOuputStream.write(Base64Coder.decodeLines(image));
									}
								} catch (FileNotFoundException e) {
									dba.Records_update_updatetime(DownloadImagesEntrieGuidArray.get(j), 0);
									error_message = e.getMessage();
								} catch (IOException e) {
									dba.Records_update_updatetime(DownloadImagesEntrieGuidArray.get(j), 0);
									error_message = e.getMessage();
								}


							}
						}
						else {
							dba.Records_update_updatetime(DownloadImagesEntrieGuidArray.get(j), 0);
						}
					}
				}
			}	
		}
	}

	/**
	 * Sends the device's inventory and applies the server's answer. Success requires a result code
	 * of exactly "1", which is stricter than the "-1" check in the other calls. On success it
	 * fills UploadIdsArray and DownloadServerIdsArray for UploadEntries and DownloadEntries. It
	 * also inserts and renames categories and tags, and deletes entries, categories and tags, in
	 * that order. A SoapFault from getResponse propagates to doInBackground, and the method then
	 * returns nothing.
	 */
	private Boolean SyncData () throws SoapFault {

		Boolean result = false;

		SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_SyncData);
		request.addProperty("user_login",user_login);
		request.addProperty("user_password",user_password);

		SoapObject device_entries = new SoapObject(Funcs.NAMESPACE, "device_entries");
		request.addProperty("device_entries",device_entries);		

		Cursor Records = dba.RecordsIDs_select(false);
		if (Records != null) {
			if (Records.getCount() > 0) {
				int i = Records.getCount();

				// Local entry rows plus Funcs.Synced; for example, 10 rows with Synced at 5 sends
				// 15. The count is added only when at least one row exists.
				int EntriesCount = i + Funcs.Synced;
				request.addProperty("EntriesCount", EntriesCount);

				SoapObject entry_update_time;
				String guid;
				Records.moveToFirst();
				while (Records.getPosition() < i) {
					guid = Records.getString(Records.getColumnIndex("guid"));
					entry_update_time = new SoapObject(Funcs.NAMESPACE, "entry_update_time");
					entry_update_time.addProperty("Guid", guid); 
					entry_update_time.addProperty("Update_Time", Records.getLong(Records.getColumnIndex("upd_time")));
					// MediaCount is sent per entry alongside its update time.
					entry_update_time.addProperty("MediaCount", Funcs.GetEntryMediaCount(dba, guid));
					device_entries.addProperty("entry_update_time",entry_update_time);	
					Records.moveToNext();
				}
			}
		}
		Records.close();

		SoapObject device_categories = new SoapObject(Funcs.NAMESPACE, "device_categories");
		request.addProperty("device_categories",device_categories);		

		Cursor Category = dba.Categories_select(false);    
		if (Category != null) {
			if (Category.getCount() > 0) {
				SoapObject category;

				Category.moveToFirst();
				while (Category.getPosition() < Category.getCount()) {
					category = new SoapObject(Funcs.NAMESPACE, "category");
					device_categories.addProperty("category",category);			
					category.addProperty("Category_name", Category.getString(Category.getColumnIndex("category_name")));
					category.addProperty("Category_guid", Category.getString(Category.getColumnIndex("guid")));
					Category. moveToNext();
				}				
			}
		}
		// The ishash flag is always sent as 1.
		request.addProperty("ishash", 1);
		Category.close();

		SoapObject device_tags = new SoapObject(Funcs.NAMESPACE, "device_tags");
		request.addProperty("device_tags",device_tags);		

		Cursor Tag = dba.Tags_select(false);    
		if (Tag != null) {
			if (Tag.getCount() > 0) {
				SoapObject tag;

				Tag.moveToFirst();
				while (Tag.getPosition() < Tag.getCount()) {
					tag = new SoapObject(Funcs.NAMESPACE, "tag");
					device_tags.addProperty("tag",tag);			
					tag.addProperty("Tag_name", Tag.getString(Tag.getColumnIndex("tag_name")));
					tag.addProperty("Tag_guid", Tag.getString(Tag.getColumnIndex("guid")));
					Tag. moveToNext();
				}				
			}
		}	

		Tag.close();

		// Settings.Secure.ANDROID_ID identifies this device to the service.
		String android_id = Settings.Secure.getString(mainAct.getContentResolver(),Settings.Secure.ANDROID_ID); 
		request.addProperty("DeviceId", android_id);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		envelope.encodingStyle = SoapEnvelope.XSD;
		HttpTransportSE transport = new HttpTransportSE(Funcs.URL);

		Boolean isServerAnswerForInvoke = true;
		try {
			transport.call(SOAP_ACTION_SyncData, envelope);
		} catch (Exception e) {
			e.printStackTrace();
			error_message = e.getMessage();
			isServerAnswerForInvoke = false;
		}
		SoapObject soapResponse = null;
		if (isServerAnswerForInvoke) {
			soapResponse = (SoapObject)envelope.getResponse();
		}

		if (soapResponse != null) {

			if (soapResponse.getPropertyCount() > 0) {

				String result_string = String.valueOf(soapResponse.getProperty("Resultcode"));
				// error_code is filled only on this branch, which lets onPostExecute show the
				// server's own message instead of the generic one.
				if (!result_string.equals("1")) {
					result = false; 
					error_code = String.valueOf(soapResponse.getProperty("Resultcode"));
					error_message = String.valueOf(soapResponse.getProperty("Resultmessage"));
				} 
				else {
					// вернем массив ИД для загрузки на сервер
					SoapObject Upload_to_server = (SoapObject)soapResponse.getProperty("Upload_to_server");
					for(int i = 0; i < Upload_to_server.getPropertyCount(); i++) {
						UploadIdsArray.add(String.valueOf(Upload_to_server.getProperty(i).toString()));
					}

					//вернем массив ИД для загрузки с сервера
					SoapObject Download_from_server = (SoapObject)soapResponse.getProperty("Download_from_server");
					for(int i = 0; i < Download_from_server.getPropertyCount(); i++) {
						DownloadServerIdsArray.add(String.valueOf(Download_from_server.getProperty(i).toString()));
					}

					// вернем массив на Download категорий
					SoapObject Download_categories = (SoapObject)soapResponse.getProperty("Download_categories");
					SoapObject Download_category; 
					for(int i = 0; i < Download_categories.getPropertyCount(); i++) {
						Download_category = (SoapObject)Download_categories.getProperty(i);
						dba.Category_insert(String.valueOf(Download_category.getPropertySafely("Category_name").toString()), String.valueOf(Download_category.getPropertySafely("Category_guid").toString()));
					}

					// вернем массив на Download тэгов
					SoapObject Download_tags = (SoapObject)soapResponse.getProperty("Download_tags");
					SoapObject Download_tag; 
					for(int i = 0; i < Download_tags.getPropertyCount(); i++) {
						Download_tag = (SoapObject)Download_tags.getProperty(i);
						dba.Tag_insert(0, String.valueOf(Download_tag.getPropertySafely("Tag_name").toString()), String.valueOf(Download_tag.getPropertySafely("Tag_guid").toString()));
					}

					// вернем массив на Обновление категорий
					SoapObject Update_categories = (SoapObject)soapResponse.getProperty("Update_categories");
					SoapObject Update_category; 
					for(int i = 0; i < Update_categories.getPropertyCount(); i++) {
						Update_category = (SoapObject)Update_categories.getProperty(i);
						dba.Category_update_Guid(String.valueOf(Update_category.getPropertySafely("Category_name").toString()), String.valueOf(Update_category.getPropertySafely("Category_guid").toString()));
					}

					// вернем массив на Обновление тэгов
					SoapObject Update_tags = (SoapObject)soapResponse.getProperty("Update_tags");
					SoapObject Update_tag; 
					for(int i = 0; i < Update_tags.getPropertyCount(); i++) {
						Update_tag = (SoapObject)Update_tags.getProperty(i);
						dba.Tag_update_Guid(0, String.valueOf(Update_tag.getPropertySafely("Tag_name").toString()), String.valueOf(Update_tag.getPropertySafely("Tag_guid").toString()));
					}

					//  Удаление записей из Delete_entry
					SoapObject Delete_entry = (SoapObject)soapResponse.getProperty("Delete_entry");
					int row_id;
					// Kept for DownloadEntries, which still reloads the list when entries were
					// only deleted.
					entriesForDeletingCount = Delete_entry.getPropertyCount();
					for(int i = 0; i < Delete_entry.getPropertyCount(); i++) {

						// The record row is deleted first, but its add-records are read and
						// removed afterwards, so the photo paths are still available. Only paths
						// containing "PrivateDiary" are deleted from disk.
						row_id = Funcs.GetIDByGuid(dba, String.valueOf(Delete_entry.getProperty(i).toString()));
						dba.Records_delete(row_id);
						
						for (String file_path : new add_record_collection (dba).GetAddRecordsValueArray (row_id, "photo")) {
							if (file_path.contains("PrivateDiary")) {
								File file = new File (file_path);
								if (file.exists()) {
									file.delete();
								}
							}
						}

						dba.RecordsADD_deleteByRecord (row_id);

					}

					//  Удаление категорий из Delete_category
					SoapObject Delete_category = (SoapObject)soapResponse.getProperty("Delete_category");
					SoapObject Category_delete;
					for(int i = 0; i < Delete_category.getPropertyCount(); i++) {
						Category_delete = (SoapObject)Delete_category.getProperty(i);
						dba.Category_delete_by_name(String.valueOf(Category_delete.getPropertySafely("Category_name").toString()));
					}

					//  Удаление тэгов из Delete_tag
					SoapObject Delete_tag = (SoapObject)soapResponse.getProperty("Delete_tag");
					SoapObject Tag_delete;
					for(int i = 0; i < Delete_tag.getPropertyCount(); i++) {
						Tag_delete = (SoapObject)Delete_tag.getProperty(i);
						dba.Tag_delete_by_name(String.valueOf(Tag_delete.getPropertySafely("Tag_name").toString()));
						// Removing a tag also strips every "Tag" add-record with that name,
						// whichever entry holds it.
						dba.RecordsADD_delete_By_Value("Tag",String.valueOf(Tag_delete.getPropertySafely("Tag_name").toString()));
					}
					result = true;					
				}
			}
		}
		return result;
	}

	/**
	 * For each GUID the server asked for, reads the local record and its add-records and sends
	 * them with UpdateEntry. A GUID with no local row is skipped. Photos are queued in the upload
	 * lists with their full stored value, while the request itself carries only the file name.
	 * Failures only record error_message, and there is no retry within this run.
	 */
	private void UploadEntries () throws SoapFault {
		entriesCount = UploadIdsArray.size();
		dialogProgressCount = 0;

		if (entriesCount > 0) {

			for (int i = 0; i < entriesCount; i++) {
				Cursor Records = dba.Records_select_By_GUID(UploadIdsArray.get(i), false);
				if (Records != null) {
					if (Records.getCount() > 0) {

						Records.moveToFirst();
						SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_UpdateEntry);
						request.addProperty("user_login",user_login);
						request.addProperty("user_password",user_password);
						request.addProperty("entry_guid",UploadIdsArray.get(i));
						request.addProperty("date",Records.getString(Records.getColumnIndex("date")));
						request.addProperty("note_title", Records.getString(Records.getColumnIndex("note_title")));
						request.addProperty("note_text", Records.getString(Records.getColumnIndex("note_text")));
						request.addProperty("category", Records.getString(Records.getColumnIndex("category")));
						request.addProperty("upd_time",Records.getString(Records.getColumnIndex("upd_time")));

						SoapObject add_entries = new SoapObject(Funcs.NAMESPACE, "add_entries");
						request.addProperty("add_entries",add_entries);	

						// Add-records are fetched by the record's local _id, not by its GUID.
						Cursor addRecords = dba.RecordsADD_Select_By_Record_ID(Records.getInt(Records.getColumnIndex("_id")));
						SoapObject add_entry;
						String type;
						addRecords.moveToFirst();
						while (addRecords.getPosition() < addRecords.getCount()) {
							type = addRecords.getString(addRecords.getColumnIndex("type"));
							String value = addRecords.getString(addRecords.getColumnIndex("value"));

							add_entry = new SoapObject(Funcs.NAMESPACE, "add_entry");
							// Entry_Guid is always sent empty; the parent request carries
							// entry_guid.
							add_entry.addProperty("Entry_Guid", "");
							if (type.equals("photo")) {
								UploadImagesArray.add(value);
								UploadImagesEntrieGuidArray.add(UploadIdsArray.get(i));
								// A media uri is named by its file, the name UploadImages uploads it under.
								String realPath = value.startsWith("content://") ? Funcs.getRealPathFromURI(Uri.parse(value), mainAct) : null;
								if (realPath != null) value = realPath;
								value = value.substring(value.lastIndexOf("/") + 1, value.length()).replace("%20", " ");
							}

							add_entry.addProperty("Type", type);
							add_entry.addProperty("Value", value);
							add_entries.addProperty("add_entry",add_entry);	
							addRecords.moveToNext();
						}
						addRecords.close();

						SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
						envelope.implicitTypes = true;
						envelope.dotNet = true;
						envelope.setOutputSoapObject(request);
						envelope.encodingStyle = SoapEnvelope.XSD;
						HttpTransportSE transport = new HttpTransportSE(Funcs.URL);


						Boolean isServerAnswerForInvoke = true;
						try {
							transport.call(SOAP_ACTION_UpdateEntry, envelope);
						} catch (Exception e) {
							e.printStackTrace();
							error_message = e.getMessage();
							isServerAnswerForInvoke = false;
						}
						SoapObject soapResponse = null;
						if (isServerAnswerForInvoke) {
							try {
								soapResponse = (SoapObject)envelope.getResponse();
							} catch (SoapFault fault) {
								error_message = fault.getMessage();
							}
						}

						if (soapResponse != null) {
							if (soapResponse.getPropertyCount() > 0) {
								String result_string_warning = String.valueOf(soapResponse.getProperty("Resultcode"));
								if (result_string_warning.equals("-1")) {
									error_message = String.valueOf(soapResponse.getProperty("Resultmessage"));
								} 
							}
						}
					}
				}
				Records.close();
			}

		}
	}

	/**
	 * First asks CheckMediaFilesOnServer to narrow the queue, then uploads each remaining photo.
	 * Each photo is resolved to a path, loaded through showImageFunc with 2000 by 2000 bounds,
	 * scaled so its longer side is at most 1200 px, compressed to JPEG, Base64-encoded and sent
	 * with UploadImage. On a call failure, a fault, an empty reply or a -1 code, the entry's
	 * update time is set to the current time.
	 */
	private void UploadImages() {
		String image_name;
		byte[] b;
		Bitmap originalImage;
		String imagePath;
		dialogProgressCount = 0;

		if (UploadImagesArray.size() > 0) {
			CheckMediaFilesOnServer ();
		}

		if (UploadImagesArray.size() > 0) {

			originalImage = null;
			for (int j = 0; j < UploadImagesArray.size(); j++) {
				b=null;
				imagePath = UploadImagesArray.get(j);
				try {
					if (imagePath.startsWith("content://")) {
						imagePath = Funcs.getRealPathFromURI(Uri.parse(imagePath), mainAct);
					}
					else {
						imagePath = imagePath.replace("file://", "").replace("%20", " ");
					}
					originalImage = Funcs.showImageFunc(imagePath, 2000, 2000);

				} catch (Exception e) {
					// Any load failure, including a uri that does not resolve, records a message
					// and skips only this photo.
					error_message = "Image: " + imagePath + " not exist";
					originalImage = null;
				}
				if (originalImage != null) {
					int quality = 99;
					int bitmap_width = originalImage.getWidth();
					int bitmap_height = originalImage.getHeight();

					float factor;
					// images larger than 1200 px on a side are scaled down before upload
					if (bitmap_width > 1200 || 
							bitmap_height > 1200) {

						// The factor is based on the longer side; for example, 3000x2000 gives
						// 1200/3000 = 0.4 and a 1200x800 result at quality 92. Unscaled images
						// keep quality 99.
						if (originalImage.getWidth() > originalImage.getHeight()) {
							factor = (float) 1200 / (float) bitmap_width;  
						}
						else {
							factor = (float) 1200 / (float) bitmap_height;
						}

						bitmap_width = Math.round(bitmap_width * factor);
						bitmap_height = Math.round(bitmap_height * factor);
						originalImage = Bitmap.createScaledBitmap(originalImage, bitmap_width, bitmap_height, false);
						quality = 92;

					}

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					originalImage.compress(Bitmap.CompressFormat.JPEG, quality, bos);
					b = bos.toByteArray();
					String base64_File = Base64Coder.encodeLines(b);

					// Derived the same way as the Value UploadEntries sent for this photo, so the
					// uploaded name matches the entry's add-record.
					image_name = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length());
					String entry_guid = UploadImagesEntrieGuidArray.get(j);

					SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_UploadImage);
					request.addProperty("user_login",user_login);
					request.addProperty("user_password",user_password);
					request.addProperty("entry_guid",entry_guid);
					request.addProperty("image_name",image_name);
					request.addProperty("image_source",base64_File);

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.implicitTypes = true;
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					envelope.encodingStyle = SoapEnvelope.XSD;
					HttpTransportSE transport = new HttpTransportSE(Funcs.URL);


					Boolean isServerAnswerForInvoke = true;
					try {
						transport.call(SOAP_ACTION_UploadImage, envelope);
					} catch (Exception e) {
						dba.Records_update_updatetime(entry_guid, System.currentTimeMillis());
						e.printStackTrace();
						error_message = e.getMessage();
						isServerAnswerForInvoke = false;
					}
					if (isServerAnswerForInvoke) {
						SoapObject soapResponse = null;
						try {
							soapResponse = (SoapObject)envelope.getResponse();
						} catch (SoapFault e) {
							dba.Records_update_updatetime(entry_guid, System.currentTimeMillis());
							error_message = e.getMessage();
						}
						if (soapResponse != null) {
							if (soapResponse.getPropertyCount() > 0) {
								String resultcode = String.valueOf(soapResponse.getProperty("Resultcode"));
								if (resultcode.equals("-1")) {
									error_message = String.valueOf(soapResponse.getProperty("Resultmessage"));
									dba.Records_update_updatetime(entry_guid, System.currentTimeMillis());
								} 
							}
							else {
								dba.Records_update_updatetime(entry_guid, System.currentTimeMillis());
							}
						}
					}

					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();

					}

					// Frees the bitmap before the next photo is loaded, since each iteration
					// decodes a fresh one.
					originalImage.recycle();
					originalImage = null;
				}
			}
		}
	}

	/**
	 * Called from outside while the task runs, so that onPostExecute leaves the UI alone once the
	 * activity is gone.
	 */
	public void SetAppIsDestoryed (boolean IsAppIsDestroyed) {
		this.isAppIsDestroyed = IsAppIsDestroyed;
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test. The appended separator stops
	 * a sibling such as "Media2/x.jpg" from matching "Media". An IOException counts as outside.
	 */
	private boolean isInsideMediaDir(File file) {
		try {
			String base = new File(DiaryMediaDir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Order matters. GUIDs are filled first because every request identifies items by GUID, and a
	 * false result from DeleteItems skips everything after it. UploadImages must follow
	 * UploadEntries, which queues the photos, and DownloadImage must follow DownloadEntries, which
	 * queues the missing files.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		try {

			Funcs.MakeGUIDS(dba);
			Funcs.MakeCategoriesGUIDS(dba);
			Funcs.MakeTagsGUIDS(dba);

			Boolean sync = DeleteItems(); //удаление удаленного
			if (sync) {
				sync = SyncData(); //Синхронизация
			}
			if (sync) {
				UploadEntries();
				DownloadEntries();
				UploadImages();
				DownloadImage();
			}

		} catch (SoapFault e) {
			// Any exception here is only recorded; the task returns normally, so onPostExecute
			// still runs and resets Funcs.isSyncing.
			e.printStackTrace();
			error_message = e.getMessage();
		}
		catch (Exception e) {
			e.printStackTrace();
			error_message = e.getMessage();
		}
		return null;
	}

	/**
	 * Runs on the UI thread. A null message, which getMessage can return, is replaced before its
	 * length is read. For credential errors the dialog offers CHANGE, which opens sign_in, and
	 * CANCEL. Other errors without error_code are shown as the generic service message, so only
	 * SyncData's server errors reach the user verbatim.
	 */
	@Override    
	protected void onPostExecute(Void result1) {

		dba.close();
		if (error_message == null) {error_message = "Unrecognized error.";}
		if (with_interface && !isAppIsDestroyed) {
			mProgressBar.setVisibility(View.GONE);

			if (error_message.length()>0) {

				isUpdateEntries = false;

				if (with_interface) { 
					AlertDialog Question = new AlertDialog.Builder(mainAct).create();          	
					Question.setTitle(mainAct.getResources().getString(R.string.Warning));
					String btn_caption = "OK";
					if (error_message.contains("Invalid username or password")) {
						btn_caption = mainAct.getResources().getString(R.string.change).toUpperCase(Locale.getDefault());
					}
					else
						if (error_code.length() <= 0) {
							error_message = mainAct.getResources().getString(R.string.ServiceIsUnavailable);
						}

					// The listener reads error_message when clicked; only the credential case
					// navigates, and any other click just closes the dialog.
					Question.setButton(AlertDialog.BUTTON_POSITIVE, btn_caption, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (error_message.contains("Invalid username or password")) {
								Intent myIntent = new Intent();
								myIntent.setClass(mainAct,sign_in.class);
								mainAct.startActivity(myIntent);
							}
						}
					});

					if (error_message.contains("Invalid username or password")) {
						Question.setButton(AlertDialog.BUTTON_NEGATIVE, mainAct.getResources().getString(R.string.CancelString).toUpperCase(Locale.getDefault()), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					}

					Question.setMessage(error_message);              
					Question.show();
				}
			}
			// Reached only when no error cleared the flag and local data changed; the cast
			// requires mainAct to be the main activity.
			if (isUpdateEntries) {
				((main)mainAct).ShowList ();
			}


		}
		Log.e("SYNC", "STOP THREAD");
		// Cleared on every path, including when the UI part is skipped, so a new sync can start.
		Funcs.isSyncing = false;

	}
	/**
	 * Runs on the UI thread before doInBackground, so dba exists when the background work begins.
	 * The http.keepAlive property applies process-wide and is set only in interface mode.
	 */
	@Override    
	protected void onPreExecute() {
		dba = new dbinterface(mainAct);
		Funcs.isSyncing = true;
		Log.e("SYNC", "START THREAD");
		if (with_interface) {
			mProgressBar.setVisibility(View.VISIBLE);  
			System.setProperty("http.keepAlive", "false");
		}
	}
}
